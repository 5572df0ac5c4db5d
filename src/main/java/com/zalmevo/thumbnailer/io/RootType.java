/*
 * Enumerates the kinds of storage root: internal or external SD, USB storage, a plain folder, or
 * an MTP device.
 */
package com.zalmevo.thumbnailer.io;

public enum RootType { INTERNAL_SD, EXTERNAL_SD, USB_STORAGE, FOLDER, MTP };
