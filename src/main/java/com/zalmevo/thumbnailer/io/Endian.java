package com.zalmevo.thumbnailer.io;

/**
 * Byte order of a TIFF structure. ImageInfo parcels the ordinal, so add new kinds only at the end.
 */
public enum Endian { LITTLE, BIG, UNKNOWN };
