/*
 * Checks the item readers against files written by RawSamples. Each test writes a sample into a
 * temporary folder, builds the matching item, calls ReadData(true) and compares fields of its
 * ImageInfo with the values the sample put there. The raw tests also check that the file is no
 * longer held open after reading and, through assertPictures, that a thumbnail and a decodable
 * large preview come out at the expected sizes. The last tests cover GPS without a longitude, a
 * JPEG without exposure, a scrambled small preview and a rational with a zero denominator.
 */
package com.zalmevo.thumbnailer.io.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Robolectric's application, which is in place before this field is set.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private String file(String name) {
		return new File(dir.getRoot(), name).getAbsolutePath();
	}

	/** Whether this process still holds a handle on the file (Linux's /proc/self/fd). */
	private static boolean isOpen(String path) throws IOException {
		// Made canonical so that it compares with the targets of the fd links.
		String target = new File(path).getCanonicalPath();
		// Each entry is a link to a file the process has open; this needs a /proc file system, and
		// where there is none listFiles returns null.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor closed between the listing and this read throws and is skipped.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(target)) return true;
			} catch (IOException gone) {
			}
		}
		return false;
	}

	/** isRead, the thumbnail, and the large preview written and decodable at its size. */
	private static void assertPictures(ImageItem item, int thumbW, int thumbH) {
		// The thumbnail's expected sizes are passed in, so a turned image can expect its width and
		// height swapped.
		assertTrue(item.isRead());
		Bitmap thumb = item.GetThumbnail();
		assertNotNull(thumb);
		assertEquals(thumbW, thumb.getWidth());
		assertEquals(thumbH, thumb.getHeight());
		// The file at GetLargePreviewImagePath must decode at 1280 x 960, which shows it holds the
		// large preview and not the small one.
		assertTrue(item.CreateLargePreviewImage(true));
		Bitmap large = BitmapFactory.decodeFile(item.GetLargePreviewImagePath());
		assertNotNull(large);
		assertEquals(RawSamples.LARGE_W, large.getWidth());
		assertEquals(RawSamples.LARGE_H, large.getHeight());
	}

	@Test
	public void cr2ReadsPreviewsExifAndCanonMakerNote() throws Exception {
		RawSamples.cr2(file("IMG_0001.CR2"), 6, 0);
		CR2Item item = new CR2Item(ctx, file("IMG_0001.CR2"), "/");
		item.ReadData(true);
		// ReadData must not leave its file open.
		assertFalse(isOpen(file("IMG_0001.CR2")));

		assertPictures(item, RawSamples.SMALL_H, RawSamples.SMALL_W); // turned by orientation 6
		ImageInfo i = item.GetImageInfo();
		assertEquals("Canon", i.CameraMaker);
		assertEquals("Canon EOS 5D Mark III", i.CameraModel);
		assertEquals(RawSamples.DATE, i.CaptureDate);
		assertEquals(6, i.Orientation);
		assertEquals(1, i.ExposureTime_Num);
		assertEquals(250, i.ExposureTime_Deno);
		assertEquals(28, i.FNumber_Num);
		assertEquals(10, i.FNumber_Deno);
		assertEquals(3, i.ExposureProgram);
		assertEquals(400, i.ISO);
		// The bias comes back signed, -1 over 3, from the unsigned pattern that RawSamples wrote.
		assertEquals(-1, i.ExposureBias_Num);
		assertEquals(3, i.ExposureBias_Deno);
		assertEquals(16, i.Flash);
		assertEquals(50, i.FocalLength_Num);
		assertEquals(5760, i.ImageWidth);
		assertEquals(RawSamples.OWNER, i.Owner);
		assertEquals(RawSamples.COMMENT, i.Comment);
		// These four come from the Canon settings array at indexes 7, 11, 24 and 23, and white
		// balance comes from the shot array's index 7.
		assertEquals(2, i.FocusMode);
		assertEquals(1, i.EasyMode);
		assertEquals(24, i.ShortFocal);
		assertEquals(105, i.LongFocal);
		assertEquals(1, i.WhiteBalance);
		// No GPS IFD was written (gps 0), so the latitude stays empty.
		assertEquals("", i.GPS_Latitude);
	}

	@Test
	public void nefReadsSubIfdPreviewMakerNotePreviewAndInlineShorts() throws Exception {
		RawSamples.nef(file("DSC_0001.NEF"), 1);
		NEFItem item = new NEFItem(ctx, file("DSC_0001.NEF"), "/");
		item.ReadData(true);
		assertFalse(isOpen(file("DSC_0001.NEF")));

		// The NEF's small preview comes from the maker note's preview IFD, and the large one comes
		// from sub0.
		assertPictures(item, RawSamples.SMALL_W, RawSamples.SMALL_H);
		ImageInfo i = item.GetImageInfo();
		assertEquals("NIKON CORPORATION", i.CameraMaker);
		assertEquals("NIKON D850", i.CameraModel);
		assertEquals(RawSamples.DATE, i.CaptureDate);
		assertEquals(1, i.Orientation);
		assertEquals(125, i.ExposureTime_Deno);
		assertEquals(56, i.FNumber_Num);
		assertEquals(2, i.ExposureProgram);
		assertEquals(800, i.ISO);
		assertEquals(2, i.ExposureBias_Num);
		assertEquals(85, i.FocalLength_Num);
		assertEquals(1, i.Flash); // a fired flash, taken from the high half as the other shorts
		// Read from sub1's 8256, not from the preview.
		assertEquals(8256, i.ImageWidth);
		// Nikon gives white balance and focus as text, so the string fields are filled instead.
		assertEquals("AUTO", i.Whitebalance_s);
		assertEquals("AF-S", i.FocusMode_s);
		assertEquals(RawSamples.COMMENT, i.Comment);
	}

	@Test
	public void arwReadsPreviewsExifAndGpsFromIfd0() throws Exception {
		RawSamples.arw(file("DSC00001.ARW"));
		ArwItem item = new ArwItem(ctx, file("DSC00001.ARW"), "/");
		item.ReadData(true);
		assertFalse(isOpen(file("DSC00001.ARW")));

		assertPictures(item, RawSamples.SMALL_W, RawSamples.SMALL_H);
		ImageInfo i = item.GetImageInfo();
		assertEquals("SONY", i.CameraMaker);
		assertEquals("ILCE-7M3", i.CameraModel);
		assertEquals(RawSamples.DATE, i.CaptureDate);
		assertEquals(60, i.ExposureTime_Deno);
		assertEquals(4, i.FNumber_Num);
		assertEquals(100, i.ISO);
		assertEquals(35, i.FocalLength_Num);
		assertEquals(RawSamples.COMMENT, i.Comment);
		// Zero over 1 seconds shows as 0.0, and 3000/100 shows as 30.0.
		assertEquals("33.0\u00b0 52.0' 0.0\" S", i.GPS_Latitude);
		assertEquals("151.0\u00b0 12.0' 30.0\" E", i.GPS_Longitude);
	}

	@Test
	public void cr2GpsFromIfd0WithInlineRefs() throws Exception {
		RawSamples.cr2(file("gps.cr2"), 1, 1);
		CR2Item item = new CR2Item(ctx, file("gps.cr2"), "/");
		item.ReadData(true);
		// The two-byte refs N and W fit in their entries, so they are stored inline rather than at
		// an offset.
		assertEquals("51.0\u00b0 30.0' 45.0\" N", item.GetImageInfo().GPS_Latitude);
		assertEquals("0.0\u00b0 7.0' 39.0\" W", item.GetImageInfo().GPS_Longitude);
	}

	@Test
	public void cr2GpsWithoutLongitudeReadsNoneFromOtherTags() throws Exception {
		RawSamples.cr2(file("lat.cr2"), 1, 2);
		CR2Item item = new CR2Item(ctx, file("lat.cr2"), "/");
		item.ReadData(true);
		assertEquals("51.0\u00b0 30.0' 45.0\" N", item.GetImageInfo().GPS_Latitude);
		// Without longitude tags the longitude reads as zeros with an empty reference letter,
		// while the latitude is unaffected.
		assertEquals("0.0\u00b0 0.0' 0.0\" ", item.GetImageInfo().GPS_Longitude);
	}

	@Test
	public void jpgReadsExifAndTheNearestShutterSpeed() throws Exception {
		// 0.004 s is 1/250, so the reader gives 1 over 250.
		RawSamples.jpg(file("IMG_0002.JPG"), "0.004");
		JPGItem item = new JPGItem(ctx, file("IMG_0002.JPG"), "/");
		item.ReadData(true);

		assertTrue(item.isRead());
		ImageInfo i = item.GetImageInfo();
		assertEquals("Canon", i.CameraMaker);
		assertEquals("Canon PowerShot G7 X", i.CameraModel);
		assertEquals(RawSamples.DATE, i.CaptureDate);
		assertEquals(1, i.ExposureTime_Num);
		assertEquals(250, i.ExposureTime_Deno);
		assertEquals(28, i.FNumber_Num);
		assertEquals(10, i.FNumber_Deno);
		assertEquals(200, i.ISO);
		assertEquals(88, i.FocalLength_Num);
		assertEquals(1, i.Flash);
		// JPEG GPS shows whole numbers, unlike the raw readers: 2400/100 gives 24".
		assertEquals("48\u00b0 51' 24\" N", i.GPS_Latitude);
	}

	@Test
	public void jpgWithoutExposureReadsTheOtherTags() throws Exception {
		// The exposure tag is left out.
		RawSamples.jpg(file("IMG_0003.JPG"), null);
		JPGItem item = new JPGItem(ctx, file("IMG_0003.JPG"), "/");
		item.ReadData(true);

		ImageInfo i = item.GetImageInfo();
		assertEquals("Canon", i.CameraMaker);
		assertEquals(200, i.ISO);
		// A missing exposure leaves the denominator at 0, while the other tags are still read.
		assertEquals(0, i.ExposureTime_Deno);
	}

	@Test
	public void scrambledSmallPreviewIsStillMade() throws Exception {
		RawSamples.cr2(file("IMG_0004.CR2"), 1, 0);
		CR2Item item = new CR2Item(ctx, file("IMG_0004.CR2"), "/");
		item.ReadData(true);
		// The flag is set after reading, so only the call below runs with it.
		item.GetImageInfo().isScrambled = 1;

		// The method is handed an open file, which try-with-resources closes.
		try (RandomAccessFile rd = new RandomAccessFile(file("IMG_0004.CR2"), "r")) {
			Bitmap b = item.GetImageInfo().GetSmallPreviewImage(rd, true);
			assertNotNull(b);
			// Orientation 1, so the width stays at 160.
			assertEquals(RawSamples.SMALL_W, b.getWidth());
		}
	}

	/** The viewers show exposure and f-number through Rational64 with the denominator first. */
	@Test
	public void rationalWithZeroDenominatorShowsNothing() {
		// With a zero denominator, s1 gives an empty string and s2 gives a dash.
		assertEquals("", new Rational64(0, 5).GetRational_s1());
		assertEquals("-", new Rational64(0, 5).GetRational_s2());
	}
}
