package com.zalmevo.thumbnailer.io;

import com.zalmevo.thumbnailer.raw.IFDEntry;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base of the TIFF readers: reads unsigned and signed integers, strings, rationals and directory
 * entries from a RandomAccessFile in the given byte order. Reading past the end throws.
 */
public class BinaryFile {
	protected String filename;
	protected String fileonly;

	public BinaryFile(String file) {
		filename = file;
		fileonly = new File(file).getName();
	}

	private long ReadUnsigned(RandomAccessFile rd, int bytes, Endian e) throws IOException {
		byte[] b = new byte[bytes];
		rd.readFully(b);
		long v = 0;
		for (int i = 0; i < bytes; i++) {
			int k = (e == Endian.BIG) ? i : bytes - 1 - i;
			v = (v << 8) | (b[k] & 0xFF);
		}
		return v;
	}

	public long Read_Int8(RandomAccessFile rd, Endian e) throws IOException {
		return ReadUnsigned(rd, 1, e);
	}

	public long Read_Int16(RandomAccessFile rd, Endian e) throws IOException {
		return ReadUnsigned(rd, 2, e);
	}

	public long Read_SInt16(RandomAccessFile rd, Endian e) throws IOException {
		return (short) ReadUnsigned(rd, 2, e);
	}

	public long Read_Int32(RandomAccessFile rd, Endian e) throws IOException {
		return ReadUnsigned(rd, 4, e);
	}

	/** The bytes in file order, whatever the byte order, with the NUL bytes left out. */
	public String Read_String(RandomAccessFile rd, int len, Endian e) throws IOException {
		byte[] b = new byte[len];
		rd.readFully(b);
		StringBuilder sb = new StringBuilder(len);
		for (byte c : b) {
			if (c != 0) sb.append((char) (c & 0xFF));
		}
		return sb.toString();
	}

	public Rational64 Read_Rational64(RandomAccessFile rd, Endian e) throws IOException {
		long num = Read_Int32(rd, e);
		return new Rational64(num, Read_Int32(rd, e));
	}

	public Rational64 Read_SRational64(RandomAccessFile rd, Endian e) throws IOException {
		long num = (int) Read_Int32(rd, e);
		return new Rational64(num, (int) Read_Int32(rd, e));
	}

	public IFDEntry Read_IFDEntry(RandomAccessFile rd, Endian e) throws IOException {
		int tag = (int) Read_Int16(rd, e);
		int type = (int) Read_Int16(rd, e);
		long count = Read_Int32(rd, e);
		return new IFDEntry(tag, type, count, Read_Int32(rd, e));
	}
}
