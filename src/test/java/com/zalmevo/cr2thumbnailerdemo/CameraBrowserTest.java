package com.zalmevo.cr2thumbnailerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.RawSamples;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File card;
	private Cr2ThumbnailerMTPDemo a;

	@Before
	public void camera() throws Exception {
		File cam = tmp.newFolder("camera");
		card = new File(cam, "SD");
		File dcim = new File(card, "DCIM");
		dcim.mkdirs();
		for (int i = 1; i <= 6; i++) RawSamples.cr2(new File(dcim, "IMG_000" + i + ".CR2").getPath(), 1, 0);
		RawSamples.jpg(new File(dcim, "IMG_0007.JPG").getPath(), "0.01");
		RawSamples.cr2(new File(card, "TOP.CR2").getPath(), 1, 0);
		System.setProperty("camera.folder", cam.getPath());
	}

	@After
	public void unplug() {
		System.clearProperty("camera.folder");
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void connect() {
		Host.bindRemoteService();
		a = Robolectric.buildActivity(Cr2ThumbnailerMTPDemo.class).setup().get();
		Host.settle(300);
	}

	private String path() {
		return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.txtFolderViewFolder)).getText().toString();
	}

	/** Taps the camera, its storage and the DCIM folder. */
	private void openDcim() {
		connect();
		Drive.tap(a, "Stand-in camera");
		Drive.tap(a, "SD");
		Drive.awaitWork();
		Drive.tap(a, "DCIM");
		Drive.awaitWork();
	}

	@Test
	public void connectsAndBrowsesTheCameraWithThumbnailsFromIt() {
		connect();
		assertEquals(Arrays.asList("Stand-in camera"), Drive.labels(a));
		Drive.tap(a, "Stand-in camera");
		assertEquals(Arrays.asList("...", "SD"), Drive.labels(a));
		Drive.tap(a, "SD");
		Drive.awaitWork();
		assertEquals("Stand-in camera/SD/", path());
		assertEquals(Arrays.asList("...", "DCIM", "TOP.CR2"), Drive.labels(a));
		Drive.tap(a, "DCIM");
		Drive.awaitWork();
		assertEquals("Stand-in camera/SD/DCIM/", path());
		assertEquals(Arrays.asList("...", "IMG_0001.CR2", "IMG_0002.CR2", "IMG_0003.CR2", "IMG_0004.CR2", "IMG_0005.CR2",
				"IMG_0006.CR2", "IMG_0007.JPG"), Drive.labels(a));
		File thumb = new File(a.getExternalCacheDir(), "img_0001.s.jp_");
		assertEquals(RawSamples.SMALL_W, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
		assertFalse(new File(a.getExternalCacheDir(), "img_0006.s.jp_").exists()); // the demo reads 5

		Drive.tap(a, "...");
		assertEquals(Arrays.asList("...", "DCIM", "TOP.CR2"), Drive.labels(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle(200);
		assertEquals(Arrays.asList("...", "SD"), Drive.labels(a));
	}
}
