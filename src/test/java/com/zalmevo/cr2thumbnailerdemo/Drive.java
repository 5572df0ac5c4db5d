/*
 * Static helpers that drive the browsers' grid, menus, dialogs and viewer the way a user does, for
 * both test classes. Labels are read by building each cell through the adapter, and tap() pages
 * through next-page cells until the label shows up. cell() selects, measures and lays out the grid
 * so the target child exists before it is clicked. Every action ends with Host.settle, so posted
 * work runs before the next assertion, and awaitWork() waits until no progress dialog is in front.
 */
package com.zalmevo.cr2thumbnailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.FileItemType;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Drives the browsers' screens as a user does: taps, long presses, menus and dialog buttons. */
public final class Drive {
	/**
	 * Only static helpers; no instances.
	 */
	private Drive() {
	}

	public static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridView1);
	}

	public static List<FileItem> items(Activity a) {
		List<FileItem> l = new ArrayList<FileItem>();
		GridView g = grid(a);
		// Every adapter item is cast to FileItem, so this fits the folder and camera grids only.
		for (int i = 0; i < g.getAdapter().getCount(); i++) l.add((FileItem) g.getAdapter().getItem(i));
		return l;
	}

	/** The label of each cell as the grid shows it. */
	public static List<String> labels(Activity a) {
		List<String> l = new ArrayList<String>();
		// Labels of hidden text views come back as null, so the list may hold nulls.
		for (int i = 0; i < grid(a).getAdapter().getCount(); i++) l.add(cellText(a, i, R.id.txtFileItem_med_Name));
		return l;
	}

	public static String cellText(Activity a, int pos, int id) {
		View cell = grid(a).getAdapter().getView(pos, null, grid(a));
		TextView t = (TextView) cell.findViewById(id);
		// Returning null for a hidden field lets tests assert that a setting such as the date is
		// off.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	public static int position(Activity a, String label) {
		int p = labels(a).indexOf(label);
		// The failure message lists the labels shown, to tell which cell was missing.
		assertTrue("no cell " + label + " in " + labels(a), p >= 0);
		return p;
	}

	/** Whether the folder browser shows a next-page cell, as the last one. */
	private static boolean onPageBeforeLast(Activity a) {
		int n = grid(a).getAdapter().getCount();
		// An empty grid has no last item, so it counts as having no next page.
		Object last = n > 0 ? grid(a).getAdapter().getItem(n - 1) : null;
		return last instanceof FileItem && ((FileItem) last).GetType() == FileItemType.PageNext;
	}

	/** Brings the cell into the grid's window and returns its view. */
	private static View cell(Activity a, int pos) {
		GridView g = grid(a);
		// After the selection the grid is measured and laid out again at its current size, so its
		// children match the window that shows pos.
		g.setSelection(pos);
		g.measure(View.MeasureSpec.makeMeasureSpec(g.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(g.getHeight(), View.MeasureSpec.EXACTLY));
		g.layout(g.getLeft(), g.getTop(), g.getRight(), g.getBottom());
		// Children are indexed from the first visible position: for pos 105 with 100 first
		// visible, child 5.
		View v = g.getChildAt(pos - g.getFirstVisiblePosition());
		assertNotNull(v);
		return v;
	}

	public static void tap(Activity a, String label) {
		// While the label is not on this page and the last cell is the next-page cell, that cell
		// is clicked; with 120 extra folders the first page shows 101 cells and the label may be
		// further on.
		while (!labels(a).contains(label) && onPageBeforeLast(a)) {
			int next = grid(a).getAdapter().getCount() - 1;
			// Position and id are both the index, as the grid's item click expects here.
			grid(a).performItemClick(cell(a, next), next, next);
			Host.settle(300);
		}
		int p = position(a, label);
		grid(a).performItemClick(cell(a, p), p, p);
		Host.settle(300);
	}

	/** A long press on the cell, then the entry of the context menu with that title. */
	public static void longPress(Activity a, String label, String entry) {
		int p = position(a, label);
		// performLongClick returns true only when a listener handled it, which opens the context
		// menu.
		assertTrue(cell(a, p).performLongClick());
		Host.settle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		// The context menu appears as the latest dialog; its list is found by searching the decor
		// view.
		ListView list = findList(d.getWindow().getDecorView());
		assertNotNull("no context menu", list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are matched by their String.valueOf, the same text the menu shows.
			if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				Host.settle(300);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/**
	 * Depth-first; the first ListView found wins.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	public static void menu(Activity a, int id) {
		// clickMenuItem returns false when no item has that id, which fails the test.
		assertTrue(shadowOf(a).clickMenuItem(id));
		Host.settle(300);
	}

	/** The dialog in front now (not a progress dialog). */
	public static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
		assertTrue("no dialog in front", d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog));
		return (AlertDialog) d;
	}

	public static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		Host.settle(300);
	}

	public static void type(AlertDialog d, String text) {
		// The dialog's custom view is expected to be the EditText itself.
		EditText e = (EditText) shadowOf(d).getView();
		e.setText(text);
	}

	public static void pickItem(AlertDialog d, String item) {
		ListView l = d.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (item.equals(String.valueOf(l.getAdapter().getItem(i)))) {
				shadowOf(d).clickOnItem(i);
				Host.settle(300);
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Runs the main looper until no progress dialog is in front. */
	public static void awaitWork() {
		// The condition holds when the latest dialog is not a progress dialog or is no longer
		// showing; Host.runUntil gives up after 20000 ms.
		assertTrue("work did not end", Host.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		}, 20000));
		// A further settle lets the results the work posted reach the grid.
		Host.settle(200);
	}

	public static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with meta state 0; the event is recycled after
		// dispatch.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	public static void tapAt(Activity a, float x, float y) {
		View img = a.findViewById(R.id.imgPreview);
		touch(img, MotionEvent.ACTION_DOWN, x, y);
		touch(img, MotionEvent.ACTION_UP, x, y);
		Host.settle(200);
	}

	/** A tap on toolbar cell k of n, decoded by the viewer from its position. */
	public static void tapCell(Activity a, int k, int n) {
		View img = a.findViewById(R.id.imgPreview);
		View bar = a.findViewById(R.id.linButtonToolbar);
		// x is the center of cell k of n: width 700, n 7, k 6 gives 6.5 × 100 = 650; y is the
		// middle of the toolbar at the image's bottom edge.
		tapAt(a, (k + 0.5f) * img.getWidth() / n, img.getHeight() - bar.getHeight() / 2f);
	}

	public static List<String> sorted(String[] names) {
		List<String> l = new ArrayList<String>(java.util.Arrays.asList(names));
		java.util.Collections.sort(l);
		return l;
	}

	/** The files the activity last handed to a chooser: JPEGs sent with ACTION_SEND_MULTIPLE. */
	public static List<File> sharedFiles(Activity a) {
		// The chooser must wrap an ACTION_SEND_MULTIPLE of image/jpeg; each stream Uri is turned
		// back into a File from its path.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		List<File> l = new ArrayList<File>();
		for (Object u : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) l.add(new File(((Uri) u).getPath()));
		return l;
	}
}
