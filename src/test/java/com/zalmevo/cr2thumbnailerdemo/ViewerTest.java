/*
 * Drives the image viewer end to end under Robolectric. Each test writes six CR2 files into a
 * temporary folder, registers RemoteService's binder, opens that folder in the browser by tapping
 * each path segment, taps one image and starts ImagePreview with the intent the browser asked for.
 * Assertions then read the viewer's views, its latest toast, the files it writes and the preview's
 * image matrix. Preferences change how the viewer starts, so a test commits them before calling
 * view(). The last two tests skip the browser and start ImagePreview_alone from a file URI, as
 * another app would.
 */
package com.zalmevo.cr2thumbnailerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.RawSamples;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * A fresh temporary folder for each test, so files written by one test never show up in the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Folder holding the six sample CR2 files; its absolute path is also the route that view()
	 * taps through in the browser.
	 */
	private File photos;
	/**
	 * Kept after view() so a test can hand the viewer's result back to the browser and drive the
	 * browser again.
	 */
	private Cr2ThumbnailerDemo browser;
	/**
	 * Controller of the viewer under test, kept so a test can take it through pause, stop and
	 * destroy.
	 */
	private ActivityController<ImagePreview> viewer;
	private ImagePreview v;

	/**
	 * Only IMG_0001 is turned, with orientation 6, and carries latitude and longitude; IMG_0002 to
	 * IMG_0006 use orientation 1 and have no GPS.
	 */
	@Before
	public void photos() throws Exception {
		photos = tmp.newFolder("photos");
		RawSamples.cr2(new File(photos, "IMG_0001.CR2").getPath(), 6, 1);
		for (int i = 2; i <= 6; i++) RawSamples.cr2(new File(photos, "IMG_000" + i + ".CR2").getPath(), 1, 0);
	}

	/** Opens the folder in the browser, taps the image, and starts the viewer it asks for. */
	private void view(String name) {
		// Registers the service's binder first, so binds made while the browser sets up find it.
		Host.bindRemoteService();
		browser = Robolectric.buildActivity(Cr2ThumbnailerDemo.class).setup().get();
		Host.settle(200);
		// A path such as /tmp/x/photos loses its leading slash and splits into tmp, x and photos,
		// which are tapped in turn so the browser walks down from the root one folder at a time.
		for (String seg : photos.getAbsolutePath().substring(1).split("/")) Drive.tap(browser, seg);
		// Waits until the folder's files are read, because the image cell must exist before it is
		// tapped.
		Drive.awaitWork();
		Drive.tap(browser, name);
		// The browser only asks for the viewer through an intent; the test checks the target class
		// and then starts that activity itself.
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), intent.getComponent().getClassName());
		viewer = Robolectric.buildActivity(ImagePreview.class, intent);
		v = show(viewer);
	}

	/** Starts the viewer; its window gains focus once it shows, as on a device. */
	private static <T extends Activity> T show(ActivityController<T> c) {
		c.setup().windowFocusChanged(true);
		// Runs whatever setup and the focus change posted until the main looper stays quiet for
		// 200 ms.
		Host.settle(200);
		return c.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the x scale of the preview's image matrix, which the tests take as the current fit or
	 * zoom level.
	 */
	private float scale() {
		float[] m = new float[9];
		((ImageView) v.findViewById(R.id.imgPreview)).getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/**
	 * Cell indexes of the viewer's toolbar in order, seven in all, matching the count passed as
	 * the last argument to Drive.tapCell.
	 */
	private static final int PREV = 0, SAVE = 1, SEND = 2, INFO = 3, BACKUP = 4, ZOOM = 5, NEXT = 6;

	@Test
	public void showsThePreviewTurnedAndFittedWithItsInfoAndCaptureOverlay() {
		// The capture-info overlay stays off unless this preference is committed before the viewer
		// starts.
		Host.prefs().edit().putBoolean("pref_captureinfo", true).commit();
		view("IMG_0001.CR2");
		ImageView img = (ImageView) v.findViewById(R.id.imgPreview);
		android.graphics.Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals(b.getWidth() * 4, b.getHeight() * 3); // the 4:3 preview turned by orientation 6
		// The fitted scale is the smaller of the two ratios; for example a 960 x 1280 bitmap gives
		// 320/960 = 0.333 against 470/1280 = 0.367, so its width limits the fit.
		assertEquals(Math.min(320f / b.getWidth(), 470f / b.getHeight()), scale(), 0.001);

		assertEquals("IMG_0001.CR2", text(v, R.id.txtPreviewName));
		// The stored date 2024:05:17 14:03:21 is shown day first, with dots.
		assertEquals("17.05.2024 14:03:21", text(v, R.id.txtPreviewDateTime));
		// The sample's dimension tags hold 5760 and 3840; for the turned image they are shown as
		// 3840 x 5760.
		assertEquals("3840 x 5760", text(v, R.id.txtPreviewImageDimension));
		assertEquals("1/250", text(v, R.id.txtPreviewExposureTime));
		assertEquals("f/2.8", text(v, R.id.txtPreviewFNumber));
		assertEquals("400", text(v, R.id.txtPreviewISO));
		assertEquals("AI Focus AF", text(v, R.id.txtPreviewFocus));
		// Focal length 50/1, followed by the maker note's short and long focal lengths, 24 and
		// 105, in brackets.
		assertEquals("50 mm (24-105)", text(v, R.id.txtPreviewFocalLength));
		assertEquals("No", text(v, R.id.txtPreviewFlash));
		assertEquals("Daylight", text(v, R.id.txtPreviewWhite));
		assertEquals("Aperture priority", text(v, R.id.txtPreviewExposureProgram));
		// The stored rationals 51, 30, 4500/100 and 0, 7, 3900/100 give the 45 and 39 seconds
		// shown.
		assertEquals("51.0\u00b0 30.0' 45.0\" N / 0.0\u00b0 7.0' 39.0\" W", text(v, R.id.txtPreviewGPS));
		assertEquals("Canon EOS 5D Mark III", text(v, R.id.txtPreviewCamera));
		assertEquals(RawSamples.OWNER, text(v, R.id.txtPreviewArtist));
		assertEquals(RawSamples.COMMENT, text(v, R.id.txtPreviewComment));

		assertEquals(View.VISIBLE, v.findViewById(R.id.linCaptureInfo).getVisibility());
		assertEquals("IMG_0001.CR2", text(v, R.id.lblCaptureInfo1));
		// Exposure 1/250 and f-number 28/10, shown as 2.8, together with ISO 400.
		assertEquals("1/250 @ f/2.8, ISO 400", text(v, R.id.lblCaptureInfo3));
	}

	@Test
	public void aTapShowsTheToolbarWhichHidesItselfAfterAWhile() {
		view("IMG_0002.CR2");
		View bar = v.findViewById(R.id.linButtonToolbar);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		Drive.tapAt(v, 160, 100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Advancing the looper's clock by 9 seconds runs the delayed hide; this only checks that
		// the delay is no longer than 9 s.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void withToolbarButtonsOnlyTheOuterCellsStayAndAnswer() {
		// With this preference the Next cell shows a button while Save does not, and a tap on the
		// Next cell still moves on.
		Host.prefs().edit().putBoolean("pref_toolbarbuttons", true).commit();
		view("IMG_0002.CR2");
		assertEquals(View.VISIBLE, v.findViewById(R.id.tbtnNext).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.tbtnSave).getVisibility());
		Drive.tapCell(v, NEXT, 7);
		assertEquals("IMG_0003.CR2", text(v, R.id.txtPreviewName));
	}

	@Test
	public void previousAndNextGoThroughTheReadImagesOfThePage() {
		view("IMG_0001.CR2");
		// Shows the toolbar with a tap on the picture before its cells are tapped.
		Drive.tapAt(v, 160, 100);
		// On the first image Previous stays where it is and says so in a toast.
		Drive.tapCell(v, PREV, 7);
		assertEquals("This is the first image", ShadowToast.getTextOfLatestToast());
		// Each Next moves one file on, from IMG_0002 through IMG_0005.
		for (int i = 2; i <= 5; i++) {
			Drive.tapCell(v, NEXT, 7);
			assertEquals("IMG_000" + i + ".CR2", text(v, R.id.txtPreviewName));
		}
		Drive.tapCell(v, NEXT, 7); // IMG_0006 was not read in the demo
		assertEquals("This is the last image", ShadowToast.getTextOfLatestToast());
		assertEquals("IMG_0005.CR2", text(v, R.id.txtPreviewName));
	}

	@Test
	public void infoOpensThePanelAndPinchZoomDragAndZoomCellWork() {
		view("IMG_0002.CR2");
		Drive.tapAt(v, 160, 100);
		Drive.tapCell(v, INFO, 7);
		assertEquals(View.VISIBLE, v.findViewById(R.id.linPreview).getVisibility());
		Drive.tapAt(v, 160, 100);
		// A second tap on the picture hides the info panel that Info opened.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.linPreview).getVisibility());

		// The fitted scale, the base for the zoom checks below.
		float fit = scale();
		View img = v.findViewById(R.id.imgPreview);
		// Two fingers spread from 40 to 120 px apart, a factor of 120/40 = 3, so the scale should
		// triple.
		pinch(img, 40, 120);
		assertEquals(3 * fit, scale(), 0.01);
		float[] m = new float[9];
		((ImageView) img).getImageMatrix().getValues(m);
		Drive.touch(img, MotionEvent.ACTION_DOWN, 160, 200);
		// A 30 px drag to the right, from x 160 to 190, must move MTRANS_X by exactly 30 at the
		// zoomed scale.
		Drive.touch(img, MotionEvent.ACTION_MOVE, 190, 200);
		Drive.touch(img, MotionEvent.ACTION_UP, 190, 200);
		float[] m2 = new float[9];
		((ImageView) img).getImageMatrix().getValues(m2);
		assertEquals(m[Matrix.MTRANS_X] + 30, m2[Matrix.MTRANS_X], 0.01);

		Drive.tapAt(v, 160, 100);
		// The Zoom cell brings the picture back to the fitted scale.
		Drive.tapCell(v, ZOOM, 7);
		assertEquals(fit, scale(), 0.001);
	}

	/**
	 * Sends a two-finger gesture centred on x 160, y 200. The first finger goes down at 160 -
	 * from/2, the second goes down so that the two are from apart, one move spreads them to apart,
	 * then the second finger lifts, and the first lifts at 160 - to/2. For from 40 and to 120 the
	 * fingers start at 140 and 180 and end at 100 and 220.
	 */
	private static void pinch(View view, float from, float to) {
		// Every event in the gesture shares this down time and event time.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[0].id = 0;
		pp[1].id = 1;
		Drive.touch(view, MotionEvent.ACTION_DOWN, 160 - from / 2, 200);
		// ORing 1 shifted by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one that goes
		// down or up.
		for (float[] d : new float[][] { { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from },
				{ MotionEvent.ACTION_MOVE, to }, { MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to } }) {
			MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			pc[0].x = 160 - d[1] / 2;
			pc[1].x = 160 + d[1] / 2;
			pc[0].y = pc[1].y = 200;
			// Two pointers, with no meta or button state, a precision of 1 on both axes, and zero
			// for device, edge flags, source and flags.
			MotionEvent e = MotionEvent.obtain(t, t, (int) d[0], 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(e);
			// Returns the event to MotionEvent's pool once it has been dispatched.
			e.recycle();
		}
		Drive.touch(view, MotionEvent.ACTION_UP, 160 - to / 2, 200);
	}

	@Test
	public void saveCellWritesTheJpegAndBackReturnsTheFolderToTheBrowser() throws Exception {
		// showsavetopath makes Save ask for a folder, and rememberlastpath_save keeps the chosen
		// folder for the next save.
		Host.prefs().edit().putBoolean("pref_showsavetopath", true).putBoolean("pref_rememberlastpath_save", true).commit();
		File dest = tmp.newFolder("saved");
		view("IMG_0002.CR2");
		Drive.tapAt(v, 160, 100);
		Drive.tapCell(v, SAVE, 7);
		AlertDialog d = Drive.dialog();
		Drive.type(d, dest.getPath());
		Drive.press(d, AlertDialog.BUTTON_POSITIVE);
		// Waits for the save to finish before its toast and file are checked.
		Drive.awaitWork();
		assertEquals("1 images saved", ShadowToast.getTextOfLatestToast());
		// The saved file takes the original's name in lower case, with .jpg.
		assertTrue(new File(dest, "img_0002.jpg").exists());

		// Back finishes the viewer, leaving behind the result intent it set.
		v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(v.isFinishing());
		// Delivers the viewer's result to the browser as the reply to the activity it started for
		// a result.
		shadowOf(browser).receiveResult(shadowOf(browser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(v).getResultIntent());
		Drive.longPress(browser, "IMG_0003.CR2", "Save");
		// The browser's Save dialog now holds the folder chosen in the viewer, with a trailing
		// slash.
		assertEquals(dest.getPath() + "/", ((EditText) shadowOf(Drive.dialog()).getView()).getText().toString());
	}

	@Test
	public void aDestroyedViewerUnbindsAndStopsTheService() {
		view("IMG_0002.CR2");
		// a helper of an earlier test may be finalized and unbind too, so only this one's is counted
		int unbound = shadowOf(v.getApplication()).getUnboundServiceConnections().size();
		// Runs the whole teardown, since the unbind happens on the destroy path.
		viewer.pause().stop().destroy();
		assertEquals(unbound + 1, shadowOf(v.getApplication()).getUnboundServiceConnections().size());
		// Destroying the viewer also stops RemoteService, which shows up as the next stopped
		// service.
		assertEquals(RemoteService.class.getName(), shadowOf(v.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aFinishWhoseStartCameBeforeTheViewerStillEndsTheSave() {
		view("IMG_0002.CR2");
		// Sends the service's broadcast with its SENDER and COMMAND extras straight to the viewer,
		// with no save begun from it; the toast with 0 images shows the viewer still closed the
		// save.
		v.sendBroadcast(new Intent("RemoteService").putExtra("SENDER", 10003).putExtra("COMMAND", 2203));
		ShadowLooper.idleMainLooper();
		assertEquals("0 images saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendCellHandsTheJpegToAChooser() {
		view("IMG_0002.CR2");
		Drive.tapAt(v, 160, 100);
		Drive.tapCell(v, SEND, 7);
		Drive.awaitWork();
		// The first shared file must not be empty, so the JPEG was written before the chooser got
		// it.
		assertTrue(Drive.sharedFiles(v).get(0).length() > 0);
	}

	@Test
	public void backupCellCopiesTheOriginal() throws Exception {
		File dest = tmp.newFolder("backup");
		// The backup folder is stored with its trailing slash.
		Host.prefs().edit().putString("pref_backuppath", dest.getPath() + "/").commit();
		view("IMG_0002.CR2");
		Drive.tapAt(v, 160, 100);
		Drive.tapCell(v, BACKUP, 7);
		Drive.awaitWork();
		assertEquals("1 images saved", ShadowToast.getTextOfLatestToast());
		// The backup must match the original CR2 byte for byte, not be a converted image.
		assertArrayEquals(Files.readAllBytes(new File(photos, "IMG_0002.CR2").toPath()),
				Files.readAllBytes(new File(dest, "IMG_0002.CR2").toPath()));
	}

	@Test
	public void anotherAppOpensARawFileWhosePathHoldsASpace() throws Exception {
		File f = new File(photos, "my photo.NEF");
		RawSamples.nef(f.getPath(), 1);
		Host.bindRemoteService();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		// Uri.fromFile encodes the space as %20, so the viewer has to decode the path to find the
		// file.
		assertTrue(intent.getData().getEncodedPath().contains("%20"));
		// Starts the standalone viewer straight from a VIEW intent, with the service's binder
		// registered first.
		ImagePreview_alone alone = show(Robolectric.buildActivity(ImagePreview_alone.class, intent));
		assertEquals("my photo.NEF", text(alone, R.id.txtPreviewName));
		assertNotNull(((ImageView) alone.findViewById(R.id.imgPreview)).getDrawable());
		Drive.tapAt(alone, 160, 100);
		Drive.tapCell(alone, 2, 5); // info
		assertEquals(View.VISIBLE, alone.findViewById(R.id.linPreview).getVisibility());
	}

	@Test
	public void anotherTypeGivesTheUnknownFormatToast() throws Exception {
		File f = new File(photos, "photo.jpg");
		RawSamples.jpg(f.getPath(), "0.01");
		Host.bindRemoteService();
		ImagePreview_alone alone = show(Robolectric.buildActivity(ImagePreview_alone.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))));
		// A JPEG is not read by the standalone viewer: it gives the unknown-format toast and
		// leaves the image empty.
		assertEquals("Unknown image format", ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) alone.findViewById(R.id.imgPreview)).getDrawable());
	}
}
