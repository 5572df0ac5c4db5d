package com.zalmevo.cr2thumbnailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

	@Test
	public void startsWithTheFoldersOfTheRoot() {
		ActivityController<Cr2ThumbnailerDemo> c = Robolectric.buildActivity(Cr2ThumbnailerDemo.class).setup();
		ShadowLooper.idleMainLooper();
		Cr2ThumbnailerDemo a = c.get();

		TextView path = (TextView) a.getActionBar().getCustomView().findViewById(R.id.txtFolderViewFolder);
		assertEquals("/", path.getText().toString());

		List<String> expected = new ArrayList<String>();
		for (File f : new File("/").listFiles())
			if (f.isDirectory()) expected.add(f.getName());
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			shown.add(((FileItem) grid.getAdapter().getItem(i)).GetFilenameOnly());
		assertEquals(expected.size(), shown.size());
		assertTrue(shown.containsAll(expected));
	}
}
