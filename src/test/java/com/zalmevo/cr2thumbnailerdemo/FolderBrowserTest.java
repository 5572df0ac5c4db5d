/*
 * Robolectric tests of the folder browser, Cr2ThumbnailerDemo, over a temporary photos folder that
 * each test starts with seven CR2 samples and a sub folder holding two more. start() binds the
 * remote service and builds the activity; open() starts it and taps from "/" down to a folder,
 * path segment by segment. Preferences are written through Host.prefs() before start() or open(),
 * so the activity reads them as it starts. The tests cover browsing and paging, background reading
 * of the first five images, selection, save, send, backup and delete, the about and changelog
 * dialogs, and the settings applied on return, at the next start or at exit.
 */
package com.zalmevo.cr2thumbnailerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.zalmevo.thumbnailer.gui.PrefConst;
import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.ImageItem;
import com.zalmevo.thumbnailer.io.items.RawSamples;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File photos;
	private ActivityController<Cr2ThumbnailerDemo> controller;
	private Cr2ThumbnailerDemo a;

	@Before
	public void photos() throws Exception {
		photos = tmp.newFolder("photos");
		// Seven samples, so IMG_0006 and IMG_0007 lie beyond the five images read in the
		// background.
		for (int i = 1; i <= 7; i++) RawSamples.cr2(new File(photos, "IMG_000" + i + ".CR2").getPath(), 1, 0);
		File sub = new File(photos, "sub");
		sub.mkdir();
		// The two files in sub are what the folder backup copies.
		RawSamples.cr2(new File(sub, "A.CR2").getPath(), 1, 0);
		RawSamples.cr2(new File(sub, "B.CR2").getPath(), 1, 0);
	}

	private void start() {
		Host.bindRemoteService();
		controller = Robolectric.buildActivity(Cr2ThumbnailerDemo.class).setup();
		a = controller.get();
		// Runs the work posted at start-up, so the first listing is shown.
		Host.settle(200);
	}

	/** Starts at "/" and taps down to the folder. */
	private void open(File folder) {
		start();
		// The leading "/" is dropped before splitting: "/tmp/junit1/photos" gives tmp, junit1 and
		// photos, each tapped in turn.
		for (String seg : folder.getAbsolutePath().substring(1).split("/")) Drive.tap(a, seg);
		Drive.awaitWork();
	}

	private String path() {
		return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.txtFolderViewFolder)).getText().toString();
	}

	private void select(String... names) {
		// Menu 5 turns on multiselect; each following tap toggles a cell instead of opening it.
		Drive.menu(a, 5);
		for (String n : names) Drive.tap(a, n);
	}

	@Test
	public void startsWithTheFoldersOfTheRoot() {
		start();
		assertEquals("/", path());
		List<String> expected = new ArrayList<String>();
		// Only the root's directories are expected; the browser lists them in its own order, so
		// just size and content are compared.
		for (File f : new File("/").listFiles())
			if (f.isDirectory()) expected.add(f.getName());
		List<String> shown = Drive.labels(a);
		assertEquals(expected.size(), shown.size());
		assertTrue(shown.containsAll(expected));
	}

	@Test
	public void browseOpensFoldersAndGoesBackUp() {
		open(photos);
		assertEquals(photos.getPath(), path());
		// The up cell first, then the folder, then the images.
		assertEquals(Arrays.asList("...", "sub", "IMG_0001.CR2", "IMG_0002.CR2", "IMG_0003.CR2", "IMG_0004.CR2",
				"IMG_0005.CR2", "IMG_0006.CR2", "IMG_0007.CR2"), Drive.labels(a));

		Drive.tap(a, "sub");
		assertEquals(new File(photos, "sub").getPath(), path());
		Drive.awaitWork();
		Drive.tap(a, "...");
		assertEquals(photos.getPath(), path());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle(200);
		// Back goes up to the parent folder, not back through the folders visited.
		assertEquals(tmp.getRoot().getPath(), path());
		while (!path().equals("/")) {
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Host.settle(200);
		}
		// Back at "/" has not finished the activity; the next back at the root does.
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void pagesOfAHundredAndBackToThePageOfTheFolderLeft() throws Exception {
		// 120 folders d000 to d119, so the listing no longer fits one page of 100.
		for (int i = 0; i < 120; i++) new File(photos, String.format("d%03d", i)).mkdir();
		open(photos);
		// One page holds 100 entries plus the next-page cell.
		assertEquals(101, Drive.items(a).size()); // 100 entries and the next-page cell
		// The next-page cell has an empty label, so tapping "" opens the second page.
		Drive.tap(a, "");
		assertEquals("d099", Drive.labels(a).get(1));
		// the last folder saved is the folder shown, not the page cell's empty path
		assertEquals(photos.getPath(), Host.prefs().getString("pref_lastusedfolder", null));

		// d110 lies on the second page; after going down and back up, the browser returns to that
		// page and not to the first.
		Drive.tap(a, "d110");
		Drive.tap(a, "...");
		assertTrue(Drive.labels(a).contains("d110"));
		assertEquals("d099", Drive.labels(a).get(1));
	}

	@Test
	public void firstFiveImagesReadInTheBackgroundWithDateAndCaptureInfo() {
		// Date, capture info and small thumbnails are set before start, so the first listing uses
		// them.
		Host.prefs().edit().putBoolean("pref_showdate", true).putBoolean("pref_showcaptureinfo", true).putBoolean("pref_smallthumbs", true).commit();
		start();
		for (String seg : photos.getAbsolutePath().substring(1).split("/")) Drive.tap(a, seg);
		// The reading runs behind a progress dialog that the taps leave in front.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Drive.awaitWork();

		List<FileItem> items = Drive.items(a);
		// Index 0 is "...", 1 is "sub"; indexes 2 to 6 are IMG_0001 to IMG_0005, read, while 7 and
		// 8 stay unread: i = 7 is IMG_0006, false.
		for (int i = 2; i < items.size(); i++) assertEquals(i < 7, ((ImageItem) items.get(i)).isRead());
		int p = Drive.position(a, "IMG_0001.CR2");
		// Date and capture info come from the sample's metadata and are shown under the thumbnail.
		assertEquals("17.05.2024 14:03:21", Drive.cellText(a, p, R.id.txtFileItem_med_Date));
		assertEquals("1/250 @ f/2.8, ISO 400", Drive.cellText(a, p, R.id.txtFileItem_med_Info));
		ImageView img = (ImageView) Drive.grid(a).getAdapter().getView(p, null, Drive.grid(a)).findViewById(R.id.imgFileItem_med_Image);
		// The cell shows the item's own thumbnail bitmap, the same instance.
		assertSame(items.get(p).GetThumbnail(), ((BitmapDrawable) img.getDrawable()).getBitmap());
		// The small layout's image is 72 dp high, converted to pixels with the screen density,
		// within half a pixel.
		assertEquals(72 * a.getResources().getDisplayMetrics().density, img.getLayoutParams().height, 0.5); // small layout

		Drive.tap(a, "IMG_0006.CR2"); // unread in the demo: it neither opens nor reads
		assertNull(shadowOf(a).getNextStartedActivity());
		// Index 7 is IMG_0006, still unread after the tap.
		assertFalse(((ImageItem) Drive.items(a).get(7)).isRead());
	}

	@Test
	public void multiselectAndInvertTakeReadImagesOnly() {
		open(photos);
		select("IMG_0001.CR2", "IMG_0002.CR2", "IMG_0006.CR2");
		// IMG_0006 is unread, so the tap on it selects nothing.
		assertEquals(Arrays.asList(true, true, false, false, false, false, false), selection());
		Drive.menu(a, 20);
		// Invert flips only the read images: 3, 4 and 5 become selected while 6 and 7 stay off.
		assertEquals(Arrays.asList(false, false, true, true, true, false, false), selection());
	}

	private List<Boolean> selection() {
		List<Boolean> l = new ArrayList<Boolean>();
		for (FileItem f : Drive.items(a))
			if (f instanceof ImageItem) l.add(((ImageItem) f).GetSelected());
		return l;
	}

	@Test
	public void saveAsksPathFolderAndSizeThenWritesScaledJpegsWithExif() throws Exception {
		// With both prompts on, save asks for the path and then for the size.
		Host.prefs().edit().putBoolean("pref_showsavetopath", true).putBoolean("pref_showresizing", true).commit();
		File dest = new File(tmp.getRoot(), "out");
		open(photos);
		select("IMG_0001.CR2", "IMG_0002.CR2");
		Drive.menu(a, 17);
		AlertDialog d = Drive.dialog();
		Drive.type(d, dest.getPath());
		// out does not exist yet, so after the path the browser asks whether to create it.
		Drive.press(d, AlertDialog.BUTTON_POSITIVE);
		Drive.press(Drive.dialog(), AlertDialog.BUTTON_POSITIVE); // create the folder
		// The size dialog lists widths; 1024 pixels sets the width of each JPEG.
		Drive.pickItem(Drive.dialog(), "1024 pixels");
		Drive.awaitWork();

		assertEquals("2 images saved", ShadowToast.getTextOfLatestToast());
		for (String n : new String[] { "img_0001.jpg", "img_0002.jpg" }) {
			Bitmap b = BitmapFactory.decodeFile(new File(dest, n).getPath());
			assertEquals(1024, b.getWidth());
			assertEquals(768, b.getHeight());
			ExifInterface exif = new ExifInterface(new File(dest, n).getPath());
			assertEquals("Canon", exif.getAttribute(ExifInterface.TAG_MAKE));
			assertEquals(2.8, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 0.001);
			// 0.004 s is the 1/250 exposure written into the JPEG's EXIF.
			assertEquals(0.004, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 0.0001);
		}
	}

	@Test
	public void saveScalesALongPreviewAndCountsAFileItCannotWrite() throws Exception {
		// The preview is rewritten with 6000 and 400, so at 1600 pixels wide the height checked
		// below is 400 × 1600 / 6000 = 106.7, within the delta of 1.
		RawSamples.cr2(new File(photos, "IMG_0001.CR2").getPath(), 1, 0, 6000, 400);
		File dest = tmp.newFolder("out");
		// A folder named like the second JPEG makes that write fail, which the toast counts as not
		// saved.
		new File(dest, "img_0002.jpg").mkdir(); // a folder where the second JPEG would go
		Host.prefs().edit().putString("pref_savetopath", dest.getPath() + "/").putBoolean("pref_showresizing", true).commit();
		open(photos);
		select("IMG_0001.CR2", "IMG_0002.CR2");
		Drive.menu(a, 17);
		Drive.pickItem(Drive.dialog(), "1600 pixels");
		Drive.awaitWork();

		assertEquals("1 images not saved", ShadowToast.getTextOfLatestToast());
		Bitmap b = BitmapFactory.decodeFile(new File(dest, "img_0001.jpg").getPath());
		assertEquals(1600, b.getWidth());
		assertEquals(106, b.getHeight(), 1);
	}

	@Test
	public void saveFromTheContextMenuCopiesTheEmbeddedPreview() throws Exception {
		File dest = tmp.newFolder("out");
		Host.prefs().edit().putString("pref_savetopath", dest.getPath() + "/").commit();
		open(photos);
		// Without resizing, save from the context menu writes the embedded preview byte for byte.
		Drive.longPress(a, "IMG_0003.CR2", "Save");
		Drive.awaitWork();

		assertEquals("1 images saved", ShadowToast.getTextOfLatestToast());
		ImageItem item = (ImageItem) Drive.items(a).get(Drive.position(a, "IMG_0003.CR2"));
		assertArrayEquals(Files.readAllBytes(new File(item.GetLargePreviewImagePath()).toPath()),
				Files.readAllBytes(new File(dest, "img_0003.jpg").toPath()));
	}

	@Test
	public void sendHandsJpegsFromTheShareFolderToAChooser() {
		open(photos);
		Drive.longPress(a, "IMG_0002.CR2", "Send");
		Drive.awaitWork();

		List<File> files = Drive.sharedFiles(a);
		assertEquals(1, files.size());
		File shared = files.get(0);
		// Send writes the JPEG to a share folder inside the external cache, named img_0002.jpg.
		assertEquals(new File(a.getExternalCacheDir(), "share/img_0002.jpg"), shared);
		assertEquals(RawSamples.LARGE_W, BitmapFactory.decodeFile(shared.getPath()).getWidth());
	}

	@Test
	public void backupCopiesTheOriginals() throws Exception {
		File dest = tmp.newFolder("backup");
		Host.prefs().edit().putString("pref_backuppath", dest.getPath() + "/").commit();
		open(photos);
		select("IMG_0004.CR2", "IMG_0005.CR2");
		// Menu 21 is backup, which copies the selected originals to the backup path.
		Drive.menu(a, 21);
		Drive.awaitWork();

		assertEquals("2 images saved", ShadowToast.getTextOfLatestToast());
		for (String n : new String[] { "IMG_0004.CR2", "IMG_0005.CR2" })
			assertArrayEquals(Files.readAllBytes(new File(photos, n).toPath()), Files.readAllBytes(new File(dest, n).toPath()));
	}

	@Test
	public void folderBackupCopiesEachCr2OfTheFolder() throws Exception {
		File dest = tmp.newFolder("backup");
		Host.prefs().edit().putString("pref_backuppath", dest.getPath() + "/").commit();
		open(photos);
		// A long press on a folder backs up each CR2 in it, here A.CR2 and B.CR2.
		Drive.longPress(a, "sub", "Backup");
		Drive.awaitWork();

		assertEquals("2 images saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("A.CR2", "B.CR2"), Drive.sorted(dest.list()));
	}

	@Test
	public void deleteAfterYesRemovesTheFileFromDiskAndGrid() {
		open(photos);
		Drive.longPress(a, "IMG_0002.CR2", "Delete");
		// Nothing is deleted until the confirmation is answered with yes.
		Drive.press(Drive.dialog(), AlertDialog.BUTTON_POSITIVE);
		Drive.awaitWork();

		assertFalse(new File(photos, "IMG_0002.CR2").exists());
		assertFalse(Drive.labels(a).contains("IMG_0002.CR2"));
		// Only the chosen file goes; its neighbours stay on disk.
		assertTrue(new File(photos, "IMG_0001.CR2").exists());
	}

	@Test
	public void aboutShowsTheVersionAndTheHelpPage() {
		start();
		// Menu 1 opens the about dialog.
		Drive.menu(a, 1);
		AlertDialog d = Drive.dialog();
		assertEquals("Version 1.0", ((TextView) d.findViewById(R.id.about_version)).getText().toString());
		WebView web = (WebView) d.findViewById(R.id.webView6);
		// The help page is loaded from the app's assets into the dialog's WebView.
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void changelogShowsOncePerVersion() {
		start();
		assertTrue(Drive.dialog().isShowing());
		// After the changelog was shown the version code 1 is stored, so the next start does not
		// show it again.
		assertEquals(1, Host.prefs().getInt(PrefConst.PREF_VERSION_VIEWED, 0));
		controller.pause().stop().destroy();
		// Clears the dialogs recorded so far, so the null check below sees only dialogs from the
		// second start.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void changedPreferencesApplyOnReturn() {
		open(photos);
		// Menu 3 opens the settings; the date is still off before they change.
		Drive.menu(a, 3);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertNull(Drive.cellText(a, Drive.position(a, "IMG_0001.CR2"), R.id.txtFileItem_med_Date));
		Preferences p = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		((CheckBoxPreference) p.findPreference("pref_showdate")).setChecked(true);
		p.finish();
		// Delivering the result as the settings screen closes makes the browser read the changed
		// preference and redraw the cells.
		shadowOf(a).receiveResult(settings, 0, null);
		Host.settle(200);
		assertEquals("17.05.2024 14:03:21", Drive.cellText(a, Drive.position(a, "IMG_0001.CR2"), R.id.txtFileItem_med_Date));
	}

	@Test
	public void theLastFolderOpensAtTheNextStart() {
		// With this preference on, the folder shown is saved and opened again at the next start.
		Host.prefs().edit().putBoolean("pref_rememberlastusedfolder", true).commit();
		open(new File(photos, "sub"));
		controller.pause().stop().destroy();
		start();
		assertEquals(new File(photos, "sub").getPath(), path());
	}

	@Test
	public void theCacheIsClearedAtExitWhenSet() {
		Host.prefs().edit().putBoolean("pref_clearcache", true).commit();
		open(photos);
		// Reading the images filled the cache before quitting.
		assertTrue(a.getExternalCacheDir().list().length > 0);
		// Menu 2 quits; with pref_clearcache on, the cache is emptied once the activity is
		// destroyed.
		Drive.menu(a, 2); // Quit
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, a.getExternalCacheDir().list().length);
	}
}
