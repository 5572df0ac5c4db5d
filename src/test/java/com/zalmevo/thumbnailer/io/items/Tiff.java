package com.zalmevo.thumbnailer.io.items;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out a TIFF structure as cameras write it: a header, IFDs whose entries hold their value
 * inline when it fits in 4 bytes and point to data after the IFD otherwise, and blobs (JPEGs,
 * maker notes) that entries point to. Offsets count from {@code origin} (a Nikon maker note's
 * own header lies 10 bytes into it).
 */
public final class Tiff {
	public static final int ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5, UNDEFINED = 7, SRATIONAL = 10;

	private final boolean big;
	private final byte[] head;
	private final int origin;
	private final List<Object> parts = new ArrayList<Object>();
	private final Map<Object, Integer> at = new IdentityHashMap<Object, Integer>();

	public Tiff(boolean bigEndian, byte[] head, int origin) {
		this.big = bigEndian;
		this.head = head;
		this.origin = origin;
	}

	/** A plain TIFF header: byte order, 42 and IFD0 right after it, then extra header bytes. */
	public static byte[] header(boolean bigEndian, byte[] extra) {
		Tiff t = new Tiff(bigEndian, new byte[0], 0);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(bigEndian ? 'M' : 'I');
		o.write(bigEndian ? 'M' : 'I');
		t.u16(o, 42);
		t.u32(o, 8 + extra.length);
		o.write(extra, 0, extra.length);
		return o.toByteArray();
	}

	public final class Ifd {
		final List<Object[]> entries = new ArrayList<Object[]>();
		Ifd next;

		public Ifd next(Ifd n) {
			next = n;
			return this;
		}

		/** payload: a Long held inline, a byte[] of data, or a part whose offset is the value. */
		public Ifd add(int tag, int type, long count, Object payload) {
			entries.add(new Object[] { tag, type, count, payload });
			return this;
		}

		public Ifd ascii(int tag, String s) {
			byte[] b = (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
			return add(tag, ASCII, b.length, b);
		}

		public Ifd shorts(int tag, int... v) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (int x : v) u16(o, x);
			return add(tag, SHORT, v.length, o.toByteArray());
		}

		public Ifd longV(int tag, long v) {
			return add(tag, LONG, 1, v);
		}

		public Ifd rational(int tag, boolean signed, long... numDeno) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (long x : numDeno) u32(o, x);
			return add(tag, signed ? SRATIONAL : RATIONAL, numDeno.length / 2, o.toByteArray());
		}

		public Ifd undefined(int tag, byte[] b) {
			return add(tag, UNDEFINED, b.length, b);
		}

		public Ifd ref(int tag, Object part) {
			return add(tag, LONG, 1, part);
		}

		int size() {
			int s = 2 + 12 * entries.size() + 4;
			for (Object[] e : entries)
				if (e[3] instanceof byte[] && ((byte[]) e[3]).length > 4) s += (((byte[]) e[3]).length + 1) & ~1;
			return s;
		}
	}

	public Ifd ifd() {
		Ifd i = new Ifd();
		parts.add(i);
		return i;
	}

	public byte[] blob(byte[] b) {
		parts.add(b);
		return b;
	}

	/** The offset of a part, as the file's entries give it. */
	public int offsetOf(Object part) {
		layout();
		return at.get(part);
	}

	private int layout() {
		int pos = head.length;
		for (Object p : parts) {
			at.put(p, pos - origin);
			pos += p instanceof Ifd ? ((Ifd) p).size() : (((byte[]) p).length + 1) & ~1;
		}
		return pos;
	}

	public byte[] build() {
		layout();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(head, 0, head.length);
		for (Object p : parts) {
			if (p instanceof byte[]) {
				byte[] b = (byte[]) p;
				o.write(b, 0, b.length);
				if ((b.length & 1) != 0) o.write(0);
				continue;
			}
			Ifd ifd = (Ifd) p;
			int data = at.get(ifd) + 2 + 12 * ifd.entries.size() + 4;
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			u16(o, ifd.entries.size());
			for (Object[] e : ifd.entries) {
				u16(o, (Integer) e[0]);
				u16(o, (Integer) e[1]);
				u32(o, (Long) e[2]);
				Object v = e[3];
				if (v instanceof Long) {
					if ((Integer) e[1] == SHORT) {
						u16(o, (Long) v);
						u16(o, 0);
					} else u32(o, (Long) v);
				} else if (v instanceof byte[] && ((byte[]) v).length <= 4) {
					byte[] b = (byte[]) v;
					o.write(b, 0, b.length);
					for (int i = b.length; i < 4; i++) o.write(0);
				} else if (v instanceof byte[]) {
					byte[] b = (byte[]) v;
					u32(o, data + d.size());
					d.write(b, 0, b.length);
					if ((b.length & 1) != 0) d.write(0);
				} else u32(o, at.get(v));
			}
			u32(o, ifd.next == null ? 0 : at.get(ifd.next));
			byte[] db = d.toByteArray();
			o.write(db, 0, db.length);
		}
		return o.toByteArray();
	}

	void u16(ByteArrayOutputStream o, long v) {
		if (big) {
			o.write((int) (v >> 8));
			o.write((int) v);
		} else {
			o.write((int) v);
			o.write((int) (v >> 8));
		}
	}

	void u32(ByteArrayOutputStream o, long v) {
		if (big) {
			u16(o, v >> 16);
			u16(o, v);
		} else {
			u16(o, v);
			u16(o, v >> 16);
		}
	}

	/** A solid-colour JPEG of the given size, made by the platform's encoder. */
	public static byte[] jpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	public static void write(String path, byte[] b) throws IOException {
		FileOutputStream f = new FileOutputStream(path);
		f.write(b);
		f.close();
	}
}
