package com.zalmevo.thumbnailer.raw;

/**
 * One 12-byte TIFF directory entry: tag, type, count and the raw 4-byte value/offset field.
 */
public class IFDEntry {
	protected int tagID;
	protected int type;
	protected long dataLength;
	protected long pointer;

	public IFDEntry(int tag, int t, long count, long valueOrOffset) {
		tagID = tag;
		type = t;
		dataLength = count;
		pointer = valueOrOffset;
	}

	public int GetTagID() {
		return tagID;
	}

	/** The count of values, e.g. the length of an ASCII string with its NUL. */
	public long GetDataLength() {
		return dataLength;
	}

	/** The 4-byte field as stored, read in the file's byte order: an offset, or the value inline. */
	public long GetPointer() {
		return pointer;
	}
}
