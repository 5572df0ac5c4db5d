package com.zalmevo.cr2thumbnailerdemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android starts it, under Robolectric: the application, then the launcher
 * activity. It prints what the screen shows and writes a PNG of the window to target/launch.png.
 * Run it with the README's start command; -Dlaunch.folder=DIR opens the folder browser in DIR
 * (through the app's remember-last-folder preferences), -Dlaunch.camera=DIR starts the camera
 * browser with the stand-in camera (stubs/) pointed at DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("launch.folder", "");
		if (folder.length() > 0) {
			SharedPreferences.Editor e = Host.prefs().edit();
			e.putBoolean("pref_rememberlastusedfolder", true);
			e.putString("pref_lastusedfolder", folder);
			e.commit();
		}
		String camera = System.getProperty("launch.camera", "");
		if (camera.length() > 0) System.setProperty("camera.folder", camera);
		Host.bindRemoteService();
		Class<? extends Activity> screen = camera.length() > 0 ? Cr2ThumbnailerMTPDemo.class : Cr2ThumbnailerDemo.class;
		Activity a = Robolectric.buildActivity(screen).setup().get();
		Host.settle(1500);
		show(a);
	}

	static void show(Activity a) throws Exception {
		TextView path = (TextView) a.getActionBar().getCustomView().findViewById(R.id.txtFolderViewFolder);
		System.out.println("Path: " + path.getText());
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		ListAdapter ad = grid.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View cell = ad.getView(i, null, grid);
			StringBuilder line = new StringBuilder("  [" + i + "]");
			for (int id : new int[] { R.id.txtFileItem_med_Name, R.id.txtFileItem_med_Date, R.id.txtFileItem_med_Info }) {
				TextView t = (TextView) cell.findViewById(id);
				if (t.getVisibility() == View.VISIBLE && t.length() > 0) line.append(" ").append(t.getText());
			}
			System.out.println(line);
		}
		// A device stamps each frame with its time; the grid's layout animation runs on it.
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 3; frame++) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			b.eraseColor(0);
			root.draw(new Canvas(b));
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		}

		FileOutputStream out = new FileOutputStream("target/launch.png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/launch.png");
	}
}
