/*
 * Robolectric tests of the MTP browser and its image viewer, driven through a camera whose storage
 * is a temporary folder named by the camera.folder system property. camera() builds an "SD"
 * storage with six CR2 samples and a JPEG in DCIM plus one CR2 at its top, and unplug() clears the
 * property again. connect() binds the remote service and builds the browser, openDcim() taps down
 * to DCIM, and view() builds the viewer from the intent the browser started. Both controllers are
 * kept in fields so back() can hand control from the viewer to the browser again. Drive performs
 * every tap, menu choice and wait for a progress dialog.
 */
package com.zalmevo.cr2thumbnailerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraBrowserTest {
	/**
	 * A fresh directory for each test, removed afterwards, so files written by one test never
	 * reach another.
	 */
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
		// Six samples IMG_0001 to IMG_0006; with the JPEG as IMG_0007 the listing also holds an
		// image that is not a CR2.
		for (int i = 1; i <= 6; i++) RawSamples.cr2(new File(dcim, "IMG_000" + i + ".CR2").getPath(), 1, 0);
		RawSamples.jpg(new File(dcim, "IMG_0007.JPG").getPath(), "0.01");
		// A CR2 outside DCIM, so the storage-wide counts in the info dialog differ from the DCIM
		// listing.
		RawSamples.cr2(new File(card, "TOP.CR2").getPath(), 1, 0);
		// Must be set before connect(); the test that clears it first sees no camera at all.
		System.setProperty("camera.folder", cam.getPath());
	}

	@After
	public void unplug() {
		// Cleared so the next test starts without a camera unless its own setup sets one.
		System.clearProperty("camera.folder");
	}

	private void connect() {
		// The remote service is bound before the activity is built and set up.
		Host.bindRemoteService();
		controller = Robolectric.buildActivity(Cr2ThumbnailerMTPDemo.class).setup();
		a = controller.get();
		// Runs the work the activity posted while starting, so the first listing is on screen.
		Host.settle(300);
	}

	private String path() {
		// The current path is the text of the folder label in the action bar's custom view.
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
		// "..." is the up cell and comes first in every listing below the device.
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
		// Thumbnail cache names are the lowercased file name with ".s.jp_"; its width must equal
		// the small sample's.
		File thumb = new File(a.getExternalCacheDir(), "img_0001.s.jp_");
		assertEquals(RawSamples.SMALL_W, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
		// The background reader takes only the first five images, so IMG_0006 never gets a cached
		// thumbnail.
		assertFalse(new File(a.getExternalCacheDir(), "img_0006.s.jp_").exists()); // the demo reads 5

		Drive.tap(a, "...");
		assertEquals(Arrays.asList("...", "DCIM", "TOP.CR2"), Drive.labels(a));
		// The back key also goes up one level, here from SD to the storage list of the camera.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle(200);
		assertEquals(Arrays.asList("...", "SD"), Drive.labels(a));
	}
	@Test
	public void storageInfoShowsCapacityAndTheShareOfEachKind() {
		connect();
		Drive.tap(a, "Stand-in camera");
		Drive.tap(a, "SD");
		Drive.awaitWork();
		// Menu item 6 opens the storage info dialog.
		Drive.menu(a, 6);
		AlertDialog d = Drive.dialog();
		assertEquals("Stand-in camera - SD", ((TextView) d.findViewById(R.id.txtStorInfo_Name)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.txtStorInfo_Cap)).getText().toString().endsWith("Byte"));
		assertTrue(((TextView) d.findViewById(R.id.txtStorInfo_Free)).getText().toString().contains("%)"));
		// Seven CR2 files: the six in DCIM plus TOP.CR2, so the count covers the whole storage and
		// not only the folder shown.
		assertTrue(((TextView) d.findViewById(R.id.txtStorInfo_cr2Files)).getText().toString().startsWith("7 ("));
		assertTrue(((TextView) d.findViewById(R.id.txtStorInfo_jpgFiles)).getText().toString().startsWith("1 ("));
		assertNotNull(d.findViewById(R.id.vieStorInfo_Chart).getBackground());
	}

	/** Taps the image; the browser downloads it and asks for the viewer, which is started. */
	private MTP_ImagePreview view(String name) {
		Drive.tap(a, name);
		// Pops the intent the browser started after downloading the image.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MTP_ImagePreview.class.getName(), intent.getComponent().getClassName());
		// The browser is paused before the viewer is built, as the system does when a new activity
		// comes to the front.
		controller.pause();
		org.robolectric.android.controller.ActivityController<MTP_ImagePreview> c = Robolectric.buildActivity(MTP_ImagePreview.class, intent);
		// Window focus is delivered explicitly because setup() alone does not give it.
		c.setup().windowFocusChanged(true);
		viewer = c;
		Host.settle(300);
		return c.get();
	}

	private org.robolectric.android.controller.ActivityController<Cr2ThumbnailerMTPDemo> controller;
	private org.robolectric.android.controller.ActivityController<MTP_ImagePreview> viewer;

	/**
	 * Sends back to the viewer, pauses and stops it, then resumes the browser, so the browser runs
	 * its return path as on a device.
	 */
	private void back() {
		viewer.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.pause().stop();
		controller.resume();
		Host.settle(200);
	}

	private static String text(MTP_ImagePreview v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void aReadImageOpensInTheViewerWhichAsksTheBrowserForTheNext() {
		// Keeps the viewer's toolbar shown, so tapCell can hit its buttons.
		Host.prefs().edit().putBoolean("pref_toolbaralways", true).commit();
		openDcim();
		MTP_ImagePreview v = view("IMG_0001.CR2");
		assertEquals("IMG_0001.CR2", text(v, R.id.txtPreviewName));
		// The exposure time comes from the sample's metadata, 1/250 s.
		assertEquals("1/250", text(v, R.id.txtPreviewExposureTime));
		assertNotNull(((android.widget.ImageView) v.findViewById(R.id.imgPreview)).getDrawable());
		// Cell 6 of 7 is the next button; the viewer asks the browser for the next image,
		// IMG_0002.
		Drive.tapCell(v, 6, 7);
		Drive.awaitWork();
		assertEquals("IMG_0002.CR2", text(v, R.id.txtPreviewName));
		Drive.tapCell(v, 0, 7);
		Drive.awaitWork();
		Drive.tapCell(v, 0, 7);
		Drive.awaitWork();
		assertEquals("IMG_0001.CR2", text(v, R.id.txtPreviewName));
	}

	@Test
	public void theViewerGetsTheToolbarAndCacheSettings() {
		// Both settings travel to the viewer as intent extras, checked below.
		Host.prefs().edit().putBoolean("pref_toolbarbuttons", true).putBoolean("pref_clearcache_folder", true).commit();
		openDcim();
		Drive.tap(a, "IMG_0001.CR2");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("PREF_TOOLBARBUTTONS", false));
		assertTrue(intent.getBooleanExtra("PREF_CLEARCACHEFOLDER", false));
		MTP_ImagePreview v = Robolectric.buildActivity(MTP_ImagePreview.class, intent).setup().get();
		assertEquals(android.view.View.VISIBLE, v.findViewById(R.id.tbtnNext).getVisibility());
		// With toolbar buttons on, next is visible while save stays invisible.
		assertEquals(android.view.View.INVISIBLE, v.findViewById(R.id.tbtnSave).getVisibility());
	}

	@Test
	public void viewerSaveAndBackupWriteTheJpegAndTheOriginal() throws Exception {
		File saved = tmp.newFolder("saved"), backup = tmp.newFolder("backup");
		Host.prefs().edit().putBoolean("pref_toolbaralways", true).putString("pref_savetopath", saved.getPath() + "/")
				.putString("pref_backuppath", backup.getPath() + "/").commit();
		openDcim();
		MTP_ImagePreview v = view("IMG_0002.CR2");
		// The number of dialogs shown so far; the save's progress dialog is the next one, at this
		// index.
		int shown = ShadowDialog.getShownDialogs().size();
		// Cell 1 of 7 is save; it writes the full-size JPEG to the save path.
		Drive.tapCell(v, 1, 7);
		Drive.awaitWork();
		assertEquals("1 images saved", ShadowToast.getTextOfLatestToast());
		// The saved JPEG has the large preview's width.
		assertEquals(RawSamples.LARGE_W, BitmapFactory.decodeFile(new File(saved, "img_0002.jpg").getPath()).getWidth());

		// Cancel pressed as the job ends leaves the next save whole.
		((ProgressDialog) ShadowDialog.getShownDialogs().get(shown)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleted so the second save has to write the file again.
		new File(saved, "img_0002.jpg").delete();
		ShadowToast.reset();
		Drive.tapCell(v, 1, 7);
		Drive.awaitWork();
		assertEquals("1 images saved", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(saved, "img_0002.jpg").exists());
		// Cell 4 of 7 is backup, which copies the original CR2 byte for byte; its toast carries no
		// count.
		Drive.tapCell(v, 4, 7);
		Drive.awaitWork();
		assertEquals("images saved", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(new File(card, "DCIM/IMG_0002.CR2").toPath()),
				Files.readAllBytes(new File(backup, "IMG_0002.CR2").toPath()));
	}

	@Test
	public void aViewerWhoseDownloadIsGoneTakesATouch() {
		openDcim();
		Drive.tap(a, "IMG_0003.CR2");
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The downloaded copy in the cache is removed before the viewer is built.
		assertTrue(new File(a.getExternalCacheDir(), "IMG_0003.CR2").delete());
		MTP_ImagePreview v = Robolectric.buildActivity(MTP_ImagePreview.class, intent).setup().get();
		// Even without its image the viewer must show its toolbar on a touch.
		Drive.tapAt(v, 160, 100);
		assertTrue(v.findViewById(R.id.linButtonToolbar).getVisibility() == android.view.View.VISIBLE);
	}

	@Test
	public void multiselectBeforeACameraIsAttachedDoesNothing() {
		// Without the property no camera is attached, so multiselect (menu 5) leaves the grid
		// empty.
		System.clearProperty("camera.folder");
		connect();
		Drive.menu(a, 5);
		assertEquals(0, Drive.grid(a).getAdapter().getCount());
	}

	@Test
	public void viewerSendHandsTheJpegToAChooserOnceAfterTheViewerCameBack() {
		Host.prefs().edit().putBoolean("pref_toolbaralways", true).commit();
		openDcim();
		view("IMG_0003.CR2");
		// Opening and closing the viewer once before sending checks that a viewer coming back
		// handles the send request only one time.
		back();
		MTP_ImagePreview v = view("IMG_0003.CR2");
		// Cell 2 of 7 is send.
		Drive.tapCell(v, 2, 7);
		Drive.awaitWork();
		assertTrue(Drive.sharedFiles(v).get(0).length() > 0);
		// No second activity was started after the chooser.
		assertEquals(null, shadowOf(v).getNextStartedActivity()); // the request was handled once
	}

	@Test
	public void saveFromTheOptionsMenuWritesTheSelectionAsJpegs() throws Exception {
		File saved = tmp.newFolder("saved");
		Host.prefs().edit().putString("pref_savetopath", saved.getPath() + "/").commit();
		openDcim();
		// Menu 5 turns on multiselect; the next taps select images instead of opening them.
		Drive.menu(a, 5);
		Drive.tap(a, "IMG_0001.CR2");
		Drive.tap(a, "IMG_0002.CR2");
		Drive.menu(a, 20); // invert: the other read images
		Drive.menu(a, 17);
		Drive.awaitWork();
		// Only IMG_0001 to IMG_0005 were read, so inverting the selection of 1 and 2 leaves 3, 4
		// and 5: three JPEGs.
		assertEquals("3 images saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("img_0003.jpg", "img_0004.jpg", "img_0005.jpg"), Drive.sorted(saved.list()));
	}

	@Test
	public void sendFromTheContextMenuHandsTheJpegToAChooser() {
		openDcim();
		// Send from the context menu shares the one image as img_0004.jpg.
		Drive.longPress(a, "IMG_0004.CR2", "Send");
		Drive.awaitWork();
		assertEquals("img_0004.jpg", Drive.sharedFiles(a).get(0).getName());
	}

	@Test
	public void backupCopiesTheOriginalWithoutAskingWhenOnlyTheSavePathIsAsked() throws Exception {
		File backup = tmp.newFolder("backup");
		// Asking for the save path is on, yet backup writes to the backup path without a dialog.
		Host.prefs().edit().putBoolean("pref_showsavetopath", true).putString("pref_backuppath", backup.getPath() + "/").commit();
		openDcim();
		Drive.longPress(a, "IMG_0005.CR2", "Backup");
		Drive.awaitWork();
		assertEquals("1 images saved", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(new File(card, "DCIM/IMG_0005.CR2").toPath()),
				Files.readAllBytes(new File(backup, "IMG_0005.CR2").toPath()));
	}

	@Test
	public void deleteRemovesTheObjectFromTheCameraAndTheGrid() {
		openDcim();
		Drive.longPress(a, "IMG_0002.CR2", "Delete");
		// The confirmation dialog must be answered with yes before anything is deleted.
		Drive.press(Drive.dialog(), AlertDialog.BUTTON_POSITIVE);
		Drive.awaitWork();
		assertFalse(new File(card, "DCIM/IMG_0002.CR2").exists());
		assertFalse(Drive.labels(a).contains("IMG_0002.CR2"));
	}

	@Test
	public void unpluggingTheCameraShowsTheToastAndCloses() {
		connect();
		// The current security manager is kept so the finally block can restore it for the other
		// tests.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				// If the activity calls System.exit on unplugging, this throws instead of ending
				// the test JVM.
				throw new SecurityException("the process would end here");
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			// The same broadcast the system sends when a USB device is detached.
			a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
			Host.settle(200);
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("The camera was disconnected", ShadowToast.getTextOfLatestToast());
		// The activity finished after showing the toast.
		assertTrue(a.isFinishing());
	}
}
