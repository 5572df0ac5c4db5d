/*
 * Writes small sample files for the tests: CR2 and ARW as TIFF with the false byte-order flag, NEF
 * with the big-endian true flag and a Nikon maker note holding its own TIFF, and a JPEG whose EXIF
 * is written through ExifInterface. Each raw method creates its IFDs and preview blobs on a Tiff
 * builder, fills their entries, links them to one another by reference, then builds the file and
 * writes it. The previews are solid-colour JPEGs from Tiff.jpeg, red for the small one and blue
 * for the large one, so a test can tell which one it got. The values set here are the ones
 * ReadersTest and ViewerTest assert.
 */
package com.zalmevo.thumbnailer.io.items;

import android.graphics.Color;
import android.media.ExifInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small camera files laid out as cameras write them, around JPEGs made at test time: the small
 * preview 160x120 (red), the large one 640x480 (blue).
 */
public final class RawSamples {
	/**
	 * Kept in EXIF's colon form; ViewerTest expects it shown as 17.05.2024 14:03:21.
	 */
	public static final String DATE = "2024:05:17 14:03:21";
	public static final String OWNER = "Jane Doe";
	public static final String COMMENT = "Harbour at dusk";
	/**
	 * Preview sizes; the five-argument cr2 can be given another large size.
	 */
	public static final int SMALL_W = 160, SMALL_H = 120, LARGE_W = 1280, LARGE_H = 960;

	private RawSamples() {
	}

	/** GPS: 0 none, 1 latitude and longitude, 2 latitude only. */
	public static void cr2(String path, int orientation, int gps) throws IOException {
		// Uses the default large preview size.
		cr2(path, orientation, gps, LARGE_W, LARGE_H);
	}

	/** The same with a large preview of the given size. */
	public static void cr2(String path, int orientation, int gps, int largeW, int largeH) throws IOException {
		// Bytes placed after the 8-byte TIFF header: the CR marker, then version 2.
		byte[] cr = { 'C', 'R', 2, 0, 0, 0, 0, 0 };
		Tiff t = new Tiff(false, Tiff.header(false, cr), 0);
		// Entries point at these IFDs by reference: ifd1 is chained after ifd0 and holds the small
		// preview, while exif hangs off ifd0 and maker hangs off exif.
		Tiff.Ifd ifd0 = t.ifd(), ifd1 = t.ifd(), exif = t.ifd(), maker = t.ifd();
		Tiff.Ifd gpsIfd = gps > 0 ? t.ifd() : null;
		byte[] small = t.blob(Tiff.jpeg(SMALL_W, SMALL_H, Color.RED));
		byte[] large = t.blob(Tiff.jpeg(largeW, largeH, Color.BLUE));
		// IFD0 carries the large preview's offset and length, the orientation passed in, and links
		// to EXIF and, when asked for, to GPS.
		ifd0.ascii(0x010F, "Canon").ascii(0x0110, "Canon EOS 5D Mark III").ref(0x0111, large)
				.add(0x0112, Tiff.SHORT, 1, (long) orientation).longV(0x0117, large.length).ref(0x8769, exif);
		if (gpsIfd != null) ifd0.ref(0x8825, gpsIfd);
		ifd0.next(ifd1);
		ifd1.ref(0x0201, small).longV(0x0202, small.length);
		// Exposure 1/250, f-number 28/10, ISO 400, focal length 50/1 and dimension tags 5760 and
		// 3840. The exposure bias is signed: -1 & 0xFFFFFFFFL stores 4294967295, the 32-bit
		// pattern of -1, which the reader gives back as -1 over 3.
		exif.rational(0x829A, false, 1, 250).rational(0x829D, false, 28, 10).add(0x8822, Tiff.SHORT, 1, 3L)
				.add(0x8827, Tiff.SHORT, 1, 400L).ascii(0x9003, DATE).rational(0x9204, true, -1 & 0xFFFFFFFFL, 3)
				.add(0x9209, Tiff.SHORT, 1, 16L).rational(0x920A, false, 50, 1).ref(0x927C, maker)
				.undefined(0x9286, userComment(new byte[8], COMMENT)).longV(0xA002, 5760).longV(0xA003, 3840);
		// The reader takes index 7 as FocusMode, 11 as EasyMode, 23 as LongFocal and 24 as
		// ShortFocal, which ReadersTest checks as 2, 1, 105 and 24.
		int[] settings = new int[40];
		settings[7] = 2; // AI Focus AF
		settings[11] = 1; // manual
		settings[23] = 105;
		settings[24] = 24;
		int[] shot = new int[30];
		shot[7] = 1; // daylight
		// The owner goes in as a fixed 32-byte ASCII field with a count of 32.
		maker.shorts(0x0001, settings).shorts(0x0004, shot).add(0x0009, Tiff.ASCII, 32, padded(OWNER, 32));
		if (gpsIfd != null) {
			// Latitude reference N with 51, 30 and 4500/100, that is 51° 30' 45".
			gpsIfd.add(0x0001, Tiff.ASCII, 2, "N\0".getBytes(StandardCharsets.US_ASCII))
					.rational(0x0002, false, 51, 1, 30, 1, 4500, 100);
			// With gps 1 the longitude W 0, 7, 3900/100 is added; with gps 2 it is left out, and
			// readers must cope without it.
			if (gps == 1)
				gpsIfd.add(0x0003, Tiff.ASCII, 2, "W\0".getBytes(StandardCharsets.US_ASCII))
						.rational(0x0004, false, 0, 1, 7, 1, 3900, 100);
		}
		Tiff.write(path, t.build());
	}

	public static void nef(String path, int flash) throws IOException {
		// A big-endian header with nothing after it, and offsets counted from the start of the
		// file.
		Tiff t = new Tiff(true, Tiff.header(true, new byte[0]), 0);
		// sub0 holds the large preview and sub1 the raw size; IFD0 lists both by offset.
		Tiff.Ifd ifd0 = t.ifd(), sub0 = t.ifd(), sub1 = t.ifd(), exif = t.ifd();
		byte[] large = t.blob(Tiff.jpeg(LARGE_W, LARGE_H, Color.BLUE));

		// Nikon maker note: "Nikon\0", version, then its own big-endian TIFF whose offsets count
		// from that header.
		byte[] prefix = { 'N', 'i', 'k', 'o', 'n', 0, 2, 0x10, 0, 0 };
		byte[] mhead = new byte[prefix.length + 8];
		System.arraycopy(prefix, 0, mhead, 0, prefix.length);
		System.arraycopy(Tiff.header(true, new byte[0]), 0, mhead, prefix.length, 8);
		Tiff m = new Tiff(true, mhead, prefix.length);
		Tiff.Ifd mifd = m.ifd(), preview = m.ifd();
		byte[] small = m.blob(Tiff.jpeg(SMALL_W, SMALL_H, Color.RED));
		// White balance AUTO and focus AF-S as ASCII, while 0x0011 links the maker note's own
		// preview IFD, which holds the small preview.
		mifd.ascii(0x0005, "AUTO").ascii(0x0007, "AF-S").ref(0x0011, preview);
		preview.ref(0x0201, small).longV(0x0202, small.length);

		// Stands in for the two sub-IFD offsets and is filled once offsetOf can give them.
		byte[] sub = new byte[8];
		ifd0.ascii(0x010F, "NIKON CORPORATION").ascii(0x0110, "NIKON D850").add(0x0112, Tiff.SHORT, 1, 1L)
				.add(0x014A, Tiff.LONG, 2, sub).ref(0x8769, exif).ascii(0x9003, DATE);
		sub0.ref(0x0201, large).longV(0x0202, large.length);
		// The raw size 8256 x 5504; ReadersTest reads 8256 as ImageWidth.
		sub1.longV(0x0100, 8256).longV(0x0101, 5504);
		// The built maker-note TIFF goes in whole as undefined bytes, so its offsets stay relative
		// to its own header; the user comment uses the ASCII charset prefix.
		exif.rational(0x829A, false, 1, 125).rational(0x829D, false, 56, 10).add(0x8822, Tiff.SHORT, 1, 2L)
				.add(0x8827, Tiff.SHORT, 1, 800L).rational(0x9204, true, 2, 3).add(0x9209, Tiff.SHORT, 1, (long) flash)
				.rational(0x920A, false, 85, 1).undefined(0x927C, m.build())
				.undefined(0x9286, userComment("ASCII\0\0\0".getBytes(StandardCharsets.US_ASCII), COMMENT));
		// The offsets are written big-endian, so an offset of 0x0120 becomes the bytes 0, 0, 0x01,
		// 0x20.
		int s0 = t.offsetOf(sub0), s1 = t.offsetOf(sub1);
		byte[] offs = { (byte) (s0 >> 24), (byte) (s0 >> 16), (byte) (s0 >> 8), (byte) s0, (byte) (s1 >> 24), (byte) (s1 >> 16), (byte) (s1 >> 8), (byte) s1 };
		System.arraycopy(offs, 0, sub, 0, 8);
		// Built only after the sub-IFD offsets are in place.
		Tiff.write(path, t.build());
	}

	public static void arw(String path) throws IOException {
		Tiff t = new Tiff(false, Tiff.header(false, new byte[0]), 0);
		Tiff.Ifd ifd0 = t.ifd(), ifd1 = t.ifd(), exif = t.ifd(), gps = t.ifd();
		byte[] small = t.blob(Tiff.jpeg(SMALL_W, SMALL_H, Color.RED));
		byte[] large = t.blob(Tiff.jpeg(LARGE_W, LARGE_H, Color.BLUE));
		// The ARW keeps its GPS linked from IFD0, next to EXIF.
		ifd0.ascii(0x010F, "SONY").ascii(0x0110, "ILCE-7M3").add(0x0112, Tiff.SHORT, 1, 1L).ref(0x0201, large)
				.longV(0x0202, large.length).ref(0x8769, exif).ref(0x8825, gps).next(ifd1);
		ifd1.ref(0x0201, small).longV(0x0202, small.length);
		exif.rational(0x829A, false, 1, 60).rational(0x829D, false, 4, 1).add(0x8822, Tiff.SHORT, 1, 1L)
				.add(0x8827, Tiff.SHORT, 1, 100L).ascii(0x9003, DATE).rational(0x9204, true, 0, 1)
				.add(0x9209, Tiff.SHORT, 1, 0L).rational(0x920A, false, 35, 1)
				.undefined(0x9286, userComment(new byte[8], COMMENT));
		// S 33° 52' 0" and E 151° 12' 30", the last from 3000/100.
		gps.add(0x0001, Tiff.ASCII, 2, "S\0".getBytes(StandardCharsets.US_ASCII)).rational(0x0002, false, 33, 1, 52, 1, 0, 1)
				.add(0x0003, Tiff.ASCII, 2, "E\0".getBytes(StandardCharsets.US_ASCII)).rational(0x0004, false, 151, 1, 12, 1, 3000, 100);
		Tiff.write(path, t.build());
	}

	/** A JPEG with EXIF written by android.media.ExifInterface; exposure as a decimal string. */
	public static void jpg(String path, String exposure) throws IOException {
		// Writes a plain JPEG first; ExifInterface then opens it, and saveAttributes rewrites it
		// with the tags.
		Tiff.write(path, Tiff.jpeg(LARGE_W, LARGE_H, Color.GREEN));
		ExifInterface e = new ExifInterface(path);
		e.setAttribute(ExifInterface.TAG_MAKE, "Canon");
		e.setAttribute(ExifInterface.TAG_MODEL, "Canon PowerShot G7 X");
		e.setAttribute(ExifInterface.TAG_DATETIME, DATE);
		// A null exposure leaves the tag out, which jpgWithoutExposureReadsTheOtherTags relies on.
		e.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposure);
		e.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
		e.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
		e.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "88/10");
		e.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
		e.setAttribute(ExifInterface.TAG_FLASH, "1");
		// 48° 51' 24" N.
		e.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2400/100");
		e.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,300/100");
		e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		e.saveAttributes();
	}

	/**
	 * Puts the 8-byte character code in front of the ASCII text; the readers must drop this prefix
	 * and give back the text alone.
	 */
	private static byte[] userComment(byte[] charset, String text) {
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		byte[] b = new byte[charset.length + t.length];
		System.arraycopy(charset, 0, b, 0, charset.length);
		System.arraycopy(t, 0, b, charset.length, t.length);
		return b;
	}

	/**
	 * Copies s into a zero-filled array of len bytes; if s is longer than len, arraycopy throws.
	 */
	private static byte[] padded(String s, int len) {
		byte[] b = new byte[len];
		byte[] t = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, t.length);
		return b;
	}
}
