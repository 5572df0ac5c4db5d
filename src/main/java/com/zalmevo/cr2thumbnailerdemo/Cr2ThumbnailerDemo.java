/*
 * Browses device folders in a paged thumbnail grid of raw image files and hands them to a preview
 * screen and to batch file operations. Folder navigation builds a full sorted listing in fulllist,
 * BuildSubPage cuts one page of it into fileslist, and RefreshItems wraps that page in a fresh
 * FileItemAdapter. Image items of the page are queued to a background looper thread that reads
 * each file and posts it back to a main-thread handler, which updates the adapter and closes the
 * progress dialog once the queue is empty. Delete, save, share and backup run through BitmapIO and
 * report progress by broadcasts that messageReceiver turns into dialog progress, selection updates
 * and toasts, but only while the activity is resumed.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevo.thumbnailer.gui.AnimationSetScroll;
import com.zalmevo.thumbnailer.gui.ExtraConst;
import com.zalmevo.thumbnailer.gui.MenuConst;
import com.zalmevo.thumbnailer.gui.PrefConst;
import com.zalmevo.thumbnailer.io.RootType;
import com.zalmevo.thumbnailer.io.items.ArwItem;
import com.zalmevo.thumbnailer.io.items.CR2Item;
import com.zalmevo.thumbnailer.io.items.DirectoryItem;
import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.GotoParentItem;
import com.zalmevo.thumbnailer.io.items.ImageItem;
import com.zalmevo.thumbnailer.io.items.JPGItem;
import com.zalmevo.thumbnailer.io.items.NEFItem;
import com.zalmevo.thumbnailer.io.items.PageNextItem;
import com.zalmevo.thumbnailer.io.items.PagePrevItem;
import com.zalmevo.thumbnailer.io.items.RootItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Calls that exist only from API 11 on, such as the action bar and setShowAsAction, are reached
 * only when isHoneycomb is true; the annotation keeps lint from flagging them for older targets.
 */
@TargetApi(11)
public class Cr2ThumbnailerDemo extends Activity {

	/**
	 * Set to this in onCreate; the broadcast receiver uses it to build its dialogs and toasts.
	 */
	protected Context mContext;

	/**
	 * Cast from the application context in onCreate, so the application class has to be GlobalVars
	 * or a subclass of it, otherwise the cast throws ClassCastException.
	 */
	private GlobalVars glob = null;

	/**
	 * In lite mode only the first inLiteListLimit image items of a page are read, and unread
	 * images can be neither opened nor selected, and they get no context menu actions.
	 */
	private boolean isLite = true;
	/**
	 * When true, onCreate finishes the activity once the clock is past a fixed end date.
	 */
	private boolean isTimeLimited = false;
	/**
	 * Counts the image items queued on the current page; reset whenever a listing or a page is
	 * built.
	 */
	private int inLiteList = 0;
	private int inLiteListLimit = 5;
	/**
	 * ARW and NEF items are listed and treated as images only when these flags are set; JPG items
	 * are listed by ShowSubDirectory alone, and only when showJPG is set.
	 */
	private boolean showNEF = false;
	private boolean showARW = false;
	private boolean showJPG = false;
	
	/**
	 * inMaxListLimit is the page size: BuildSubPage shows entries page*100 up to (page+1)*100 of
	 * fulllist, and inMaxList caps how many image items of a page are queued for reading.
	 */
	private int inMaxList = 0;
	private int inMaxListLimit = 100;

	/**
	 * Shared by the read queue and by file operations: ReadFiles shows an indeterminate dialog,
	 * messageReceiver replaces it with a horizontal one per operation, and mAdapterSetHandler and
	 * the end messages dismiss whatever dialog the field holds at that moment.
	 */
	private ProgressDialog pd;

	private GridView gridview;

	/**
	 * _pref_clearcache makes onDestroy empty the external cache directory; _pref_clearcache_folder
	 * is passed to ReadData, to the large preview and to the save, share and backup calls.
	 */
	private boolean _pref_clearcache = false;
	private boolean _pref_clearcache_folder = false;
	private boolean _pref_haptic = false;
	private boolean _pref_toolbaralways = false;
	private boolean _pref_toolbarbuttons = false;
	private boolean _pref_captureinfo = false;

	/**
	 * Both paths start as /sdcard/, but SetDefaultPreferences replaces them with the external
	 * storage root before ReadPreferences loads the stored values.
	 */
	private String _pref_savetopath = "/sdcard/";
	private boolean _pref_showsavetopath = false;
	private String _pref_backuppath = "/sdcard/";
	private boolean _pref_showbackuppath = false;
	private boolean _pref_overwritebackup = true;

	private boolean _pref_smallthumbs = false;
	private boolean _pref_showdate = false;
	private boolean _pref_showcaptureinfo = false;
	private boolean _pref_showresizing = false;

	/**
	 * JPEG quality handed to save, share and the preview screen.
	 */
	private int _pref_jpgquality = 90;

	/**
	 * With a remember option on, save or backup targets the last destination reported by a started
	 * operation or returned by the viewer, instead of the preference path.
	 */
	private boolean _pref_rememberlastpath_save = false;
	private boolean _pref_rememberlastpath_backup = false;
	private boolean _pref_rememberlastusedfolder = false;
	/**
	 * Stored by each RefreshItems call and reopened by Initialize when
	 * _pref_rememberlastusedfolder is set.
	 */
	private String _pref_lastUsedFolder = "";
	private String lastDestPath_Save = "";
	private String lastDestPath_Backup = "";

	/**
	 * Go-up item of the folder shown; the back key and RefreshItems read it. Its path is the shown
	 * folder itself, not the parent.
	 */
	protected GotoParentItem currentParent;

	/** The grid view adapter. */
	protected FileItemAdapter adapter2;

	/** List of files in a folder. */
	protected List<FileItem> fileslist;
	/**
	 * Whole sorted listing of the folder shown, go-up item first; fileslist holds only the current
	 * page of it plus the page cells.
	 */
	protected List<FileItem> fulllist;

	/** List of multiselected files. */
	protected List<FileItem> multiselect_fileslist;

	/** Multiselection switch. */
	protected boolean _multiselect = false;

	/**
	 * Zero-based page index into fulllist; ShowSubDirectory and ShowParentDirectory reset it to 0.
	 */
	protected int page = 0;

	private Vibrator vibr = null;
	/**
	 * Milliseconds of haptic feedback when multiselect is toggled.
	 */
	private static int vibratedelay = 50;

	/**
	 * Shows the current path; the back key treats the text / as the root list and finishes there.
	 */
	private TextView txtFolderViewFolder;

	/**
	 * Tallies of one operation from messageReceiver; the end message of save or backup reports one
	 * of them, and end and cancel messages reset both.
	 */
	private int files_saved_count = 0;
	private int files_notsaved_count = 0;

	/**
	 * Handler of the reader thread's looper; volatile because it is assigned on that thread while
	 * onCreate spins until it is non-null.
	 */
	private volatile Handler mChildHandler;
	/**
	 * Image items of the current page waiting to be read; ReadFiles turns each into one message
	 * for the reader thread.
	 */
	protected List<ImageItem> threadinglist;

	/**
	 * Main-thread handler that receives an item once the reader thread has read it.
	 */
	private Handler mAdapterSetHandler;

	/**
	 * True from API 11: an action bar with a multiselect action instead of the full-screen layout
	 * with its own multiselect button.
	 */
	private boolean isHoneycomb = false;

	// Honeycomb actionbar
	private MenuItem mnuMultiselect;

	/**
	 * Runs delete, save, share and backup; their results come back as broadcasts to
	 * messageReceiver.
	 */
	private BitmapIO bmpIO;

	/**
	 * Order matters here: preferences have to be loaded before Initialize picks the layout and the
	 * listing, and the reader thread has to be running before Initialize can queue reads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK level is parsed from its string form, e.g. "11" gives true.
		isHoneycomb = Integer.parseInt(Build.VERSION.SDK) >= 11;

		if (!isHoneycomb) {			
			// remove titlebar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);		
		}

		mContext = this;

		glob = (GlobalVars) getApplicationContext();

		bmpIO = new BitmapIO(this);

		// Compares the current time with a fixed end date and finishes the activity once it has
		// passed.
		if (isTimeLimited) {
			long msTime = System.currentTimeMillis();
			Date curDateTime = new Date(msTime);
			Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
			Date endDateTime = new Date(112, 4, 31);
			calendar.setTime(endDateTime);
			if (curDateTime.after(endDateTime)) {
				Toast.makeText(this, "Demo version has expired !",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		System.gc();

		// Defaults are written only for keys still absent, so the read that follows sees either
		// the user's values or these defaults.
		SetDefaultPreferences();
		ReadPreferences();

		vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		threadinglist = new ArrayList<ImageItem>();

		// Created on the main thread, so handleMessage runs there and may touch the adapter and
		// the dialog. The dialog closes at the first result handled after the reader thread has
		// taken the last queued what-0 message from its queue.
		mAdapterSetHandler = new Handler() {
			public void handleMessage(Message msg) {
				ImageItem nef = (ImageItem) msg.obj;
				adapter2.SetItem(nef);
				if (pd != null) {
					if (!mChildHandler.hasMessages(0)) {
						pd.dismiss();
					}
				}
			}
		};

		// Initialize may list a folder straight away, and ReadFiles queues nothing until this
		// thread has created mChildHandler, so it is awaited here.
		RawReaderThread t = new RawReaderThread();
		t.start();
		while (mChildHandler == null)
			Thread.yield();

		// Created before Initialize, whose listing, paging and click paths use them.
		multiselect_fileslist = new ArrayList<FileItem>();
		fulllist = new ArrayList<FileItem>();

		Initialize();
	}

	@Override
	protected void onDestroy() {
		// Quits the reader looper so its thread ends; messages still queued are dropped.
		mChildHandler.getLooper().quit();
		if (bmpIO != null) {
			bmpIO.finalize();
		}
		// Runs before super.onDestroy and deletes only when _pref_clearcache is set.
		ClearCacheDir();
		super.onDestroy();
	}

	// Progress messages of file operations
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO);
		// From API 33 a receiver registered at runtime has to state whether it is exported; not
		// exported means broadcasts from other apps are not delivered.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(messageReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, filter);
		}
	}

	@Override
	public void onPause() {
		// Paired with onResume, so progress broadcasts are handled only while the activity is in
		// the foreground.
		unregisterReceiver(messageReceiver);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// At the root list (header text /) back finishes; otherwise it goes up one level from
		// currentParent, whose path is the folder shown. Other keys return false and get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (txtFolderViewFolder.getText().equals("/")) {
				finish();
			} else {
				if (currentParent != null)
					ShowParentDirectory(currentParent);
			}

			handled = true;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Request code DIALOG_PREFERENCES matches the Preferences start in onOptionsItemSelected.
		case ExtraConst.DIALOG_PREFERENCES: // Preferences
		{
			// Both cache flags are cleared and then set again from the stored values by
			// ReadPreferences.
			_pref_clearcache = false;
			_pref_clearcache_folder = false;
			// The thumbnail size keeps its old value because the grid layout is chosen only in
			// Initialize, and the adapter that RefreshItems builds has to match that layout.
			boolean dummy = _pref_smallthumbs;
			ReadPreferences();
			_pref_smallthumbs = dummy;
			// Rebuilds the adapter so the date and capture-info options apply to the page shown.
			RefreshItems();

			break;
		}

		// Request code DIALOG_IMAGE_FULLSCREEN matches the ImagePreview start in onItemClick.
		case ExtraConst.DIALOG_IMAGE_FULLSCREEN: // Image viewer
		{
			// The viewer returns the last save and backup destinations it used; a null result
			// intent raises NullPointerException, which is caught and leaves both unchanged.
			try {
				lastDestPath_Backup = data
						.getStringExtra("VAL_LASTDESTPATH_BACKUP");
				lastDestPath_Save = data
						.getStringExtra("VAL_LASTDESTPATH_SAVE");
			} catch (Exception ex) {
			}
			System.gc();
			break;
		}

		}
	}

	// ****************************************************************************************************************************
	// Preferences //
	// ****************************************************************************************************************************
	private void SetDefaultPreferences() {
		// Both destinations default to the external storage root with a trailing slash.
		_pref_savetopath = Environment.getExternalStorageDirectory() + "/";
		_pref_backuppath = _pref_savetopath;
		_pref_jpgquality = 90;

		SharedPreferences _sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		if (!_sharedPreferences.contains("pref_savetopath")) {
			final SharedPreferences.Editor prefEdit = _sharedPreferences.edit();
			prefEdit.putString("pref_savetopath", _pref_savetopath);
			prefEdit.commit();
		}

		if (!_sharedPreferences.contains("pref_backuppath")) {
			final SharedPreferences.Editor prefEdit = _sharedPreferences.edit();
			prefEdit.putString("pref_backuppath", _pref_backuppath);
			prefEdit.commit();
		}

		if (!_sharedPreferences.contains("pref_jpgquality")) {
			final SharedPreferences.Editor prefEdit = _sharedPreferences.edit();
			// Stored as a string because ReadPreferences reads it with getString and parses it.
			prefEdit.putString("pref_jpgquality", "90");
			prefEdit.commit();
		}
	}

	/**
	 * Written with commit, which stores synchronously; RefreshItems calls this on each listing.
	 */
	private void SavePreference_LastFolder() {
		SharedPreferences _sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		final SharedPreferences.Editor prefEdit = _sharedPreferences.edit();
		prefEdit.putString("pref_lastusedfolder", _pref_lastUsedFolder); // last
																			// folder
		prefEdit.commit();
	}

	private void ReadPreferences() {
		SharedPreferences _sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Boolean options default to false, the paths fall back to /sdcard/ when their keys are
		// absent, and the last-used folder falls back to /.
		_pref_clearcache = _sharedPreferences.getBoolean("pref_clearcache",
				false);
		_pref_clearcache_folder = _sharedPreferences.getBoolean(
				"pref_clearcache_folder", false);
		_pref_haptic = _sharedPreferences.getBoolean("pref_haptic", false);
		_pref_toolbaralways = _sharedPreferences.getBoolean(
				"pref_toolbaralways", false);
		_pref_toolbarbuttons = _sharedPreferences.getBoolean(
				"pref_toolbarbuttons", false);
		_pref_captureinfo = _sharedPreferences.getBoolean("pref_captureinfo",
				false);

		_pref_savetopath = _sharedPreferences.getString("pref_savetopath",
				"/sdcard/");
		_pref_showsavetopath = _sharedPreferences.getBoolean(
				"pref_showsavetopath", false);
		_pref_backuppath = _sharedPreferences.getString("pref_backuppath",
				"/sdcard/");
		_pref_showbackuppath = _sharedPreferences.getBoolean(
				"pref_showbackuppath", false);
		_pref_smallthumbs = _sharedPreferences.getBoolean("pref_smallthumbs",
				false);
		_pref_showcaptureinfo = _sharedPreferences.getBoolean(
				"pref_showcaptureinfo", false);
		_pref_showdate = _sharedPreferences.getBoolean("pref_showdate", false);
		_pref_showresizing = _sharedPreferences.getBoolean(
				"pref_showresizing", false);
		// A stored value that is not a number keeps the previous quality.
		try {
			String s = _sharedPreferences.getString("pref_jpgquality", "90");
			_pref_jpgquality = Integer.parseInt(s);
		} catch (Exception ex) {
		}

		_pref_rememberlastpath_save = _sharedPreferences.getBoolean(
				"pref_rememberlastpath_save", false);
		_pref_rememberlastpath_backup = _sharedPreferences.getBoolean(
				"pref_rememberlastpath_backup", false);
		_pref_rememberlastusedfolder = _sharedPreferences.getBoolean(
				"pref_rememberlastusedfolder", false);
		_pref_lastUsedFolder = _sharedPreferences.getString(
				"pref_lastusedfolder", "/");

	}

	// ****************************************************************************************************************************
	// Init //
	// ****************************************************************************************************************************
	private void Initialize() {
		// The layout is fixed here; a later preference change keeps _pref_smallthumbs unchanged so
		// adapter and layout stay matched.
		if (_pref_smallthumbs) {
			setContentView(R.layout.filesgrid_s);
		} else {
			setContentView(R.layout.filesgrid);
		}

		// Before API 11 the layout's own bar holds the path label and the multiselect button; from
		// API 11 the path label is inflated into the action bar's custom view, right-aligned, and
		// multiselect becomes a menu action.
		if (!isHoneycomb) {
			ImageView imgButtonMultiselect = (ImageView) findViewById(R.id.imgbtnMultiselect);
			imgButtonMultiselect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Multiselect_Switch();
				}
			});

			txtFolderViewFolder = (TextView) findViewById(R.id.txtFolderViewFolder);
		} else {
			View cust = getLayoutInflater().inflate(R.layout.txtfolderpath,
					null);
			txtFolderViewFolder = (TextView) cust
					.findViewById(R.id.txtFolderViewFolder);

			ActionBar bar = getActionBar();
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			bar.setCustomView(cust, lp);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		gridview = (GridView) findViewById(R.id.gridView1);
		gridview.setLayoutAnimation(AnimationSetScroll.GetScrollController());

		// Kept because inside the listener this refers to the listener, while the Intent needs the
		// activity.
		Cr2ThumbnailerDemo demo = this;

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Clicks past the end of the page list are ignored.
				if (fileslist.size() > position) {
					FileItem fi = (FileItem) parent.getItemAtPosition(position);
					switch (fi.GetType()) {
					// Page cells only change the page; the listing in fulllist stays as it is.
					case PagePrev: {
						page--;
						BuildSubPage();
						break;
					}
					case PageNext: {
						page++;
						BuildSubPage();
						break;
					}
					// Roots and folders both open as a new listing, and leaving a folder ends
					// multiselect.
					case ROOT: {
						ShowSubDirectory(fi);
						Multiselect_Disable();
						break;
					}
					case DIRECTORY: {
						ShowSubDirectory(fi);
						Multiselect_Disable();
						break;
					}
					case GOTOPARENT: {
						ShowParentDirectory(fi);
						Multiselect_Disable();
						break;
					}
					// These cases have no break: a NEF item continues to the ARW check and then to
					// the CR2 code, an ARW item to the CR2 code, so a disabled type returns before
					// the image handling.
					case NEF:
					    {
	                        if (!showNEF) return;
	                    }
					case ARW:
                    {
					    if (!showARW) return;                        
                    }
					case CR2: // SHOW IMAGE
					{
						// In multiselect a tap toggles the item, matched by full path: tapping a
						// selected item removes it and clears its mark, tapping another adds and
						// marks it. An unread item is first read on the main thread unless lite
						// mode forbids it.
						if (_multiselect) {
							int iFound = -1;
							ImageItem cr2 = (ImageItem) fi;
							if (!cr2.isRead()) {
								if (isLite)
									return;

								cr2.ReadData(_pref_clearcache_folder);
								adapter2.SetItem(cr2);
							}

							for (int i = 0; i < multiselect_fileslist.size(); i++) {
								ImageItem mI = (ImageItem) multiselect_fileslist
										.get(i);
								if (mI.GetFilepath().equals(
										cr2.GetFilepath())) {
									iFound = i;
									break;
								}
							}

							if (iFound > -1) {
								multiselect_fileslist.remove(iFound);
								cr2.SetSelected(false);
								adapter2.SetItem(cr2);
							} else {
								cr2.SetSelected(true);
								multiselect_fileslist.add(cr2);
								adapter2.SetItem(cr2);
							}
						} else {
							// Outside multiselect the first tap on an unread item only reads it
							// and redraws the cell; once read, a tap builds the large preview and
							// opens the viewer.
							ImageItem cr2 = (ImageItem) fi;
							if (!cr2.isRead()) {
								if (isLite)
									return;

								cr2.ReadData(_pref_clearcache_folder);
								adapter2.SetItem(cr2);
							} else {
								File fif = new File(cr2.GetFilepath());
								if (fif != null && fif.exists()) {
									cr2.CreateLargePreviewImage(_pref_clearcache_folder);

									// A null path means no large preview was produced, and nothing
									// opens.
									String tmpFile = cr2.GetLargePreviewImagePath();
									if (tmpFile != null) {
										Intent intent = new Intent(demo, ImagePreview.class);
										intent.putExtra(ExtraConst.VAL_IMAGEINFO, cr2.GetImageInfo());

										// The viewer gets the images of this page only, and only
										// those already read, e.g. a page of 40 CR2 files of which
										// 5 are read in lite mode passes 5 entries.
										List<ImageInfo> imlist = new ArrayList<ImageInfo>();
										for (int i = 0; i < fileslist.size(); i++) {
											if ((fileslist.get(i).GetType().equals(FileItemType.CR2) || 
											       (showARW && fileslist.get(i).GetType().equals(FileItemType.ARW)) ||
                                                   (showNEF && fileslist.get(i).GetType().equals(FileItemType.NEF)))
											    && ((ImageItem) fileslist.get(i)).isRead()) {
												imlist.add(((ImageItem) fileslist.get(i)).GetImageInfo());
											}
										}

										intent.putExtra("PREF_JPGQUALITY",
												_pref_jpgquality);

										intent.putExtra("PREF_SHOWRESIZING",
												_pref_showresizing);
										intent.putExtra(
												"PREF_CLEARCACHEFOLDER",
												_pref_clearcache_folder);

										intent.putExtra("PREF_BACKUPPATH",
												_pref_backuppath);
										intent.putExtra(
												"PREF_SHOWBACKUPPATH",
												_pref_showbackuppath);
										intent.putExtra(
												"PREF_REMEMBERLASTPATH_BACKUP",
												_pref_rememberlastpath_backup);
										// The remembered destinations go along with the
										// preferences; onActivityResult takes back the ones the
										// viewer ends with.
										intent.putExtra("LASTPATH_BACKUP",
												lastDestPath_Backup);

										intent.putExtra("PREF_SAVETOPATH",
												_pref_savetopath);
										intent.putExtra("PREF_SHOWSAVETOPATH",
												_pref_showsavetopath);
										intent.putExtra(
												"PREF_REMEMBERLASTPATH_SAVE",
												_pref_rememberlastpath_save);
										intent.putExtra("LASTPATH_SAVE",
												lastDestPath_Save);

										intent.putExtra("PREF_HAPTIC",
												_pref_haptic);
										intent.putExtra("PREF_TOOLBARBUTTONS",
												_pref_toolbarbuttons);
										intent.putExtra("PREF_TOOLBARALWAYS",
												_pref_toolbaralways);
										intent.putExtra("PREF_CAPTUREINFO",
												_pref_captureinfo);
										

										intent.putExtra("IMAGEINFOLIST", (Parcelable[]) imlist.toArray(new ImageInfo[imlist.size()]));
										intent.putParcelableArrayListExtra("IMAGEINFOLIST", (ArrayList<? extends Parcelable>) imlist);

										// The result comes back to onActivityResult with code
										// DIALOG_IMAGE_FULLSCREEN, carrying the last save and backup paths.
										startActivityForResult(intent, ExtraConst.DIALOG_IMAGE_FULLSCREEN);
									}
								}
							}
						}
						break;
					}
					default:
						break;
					}
				}
			}
		});

		// Long presses on grid cells open the context menu built in onCreateContextMenu.
		registerForContextMenu(gridview);

		// DrawRoots goes through RefreshItems, which stores / as the last folder; the saved value
		// is put back so the remembered folder can be reopened below.
		String tmp = _pref_lastUsedFolder;

		DrawRoots();

		_pref_lastUsedFolder = tmp;

		// The remembered folder is opened with / as its root path; going up returns to the root
		// list once the go-up path equals that root.
		if (_pref_rememberlastusedfolder) {
			DirectoryItem dir = new DirectoryItem(this, _pref_lastUsedFolder,
					"/");
			ShowSubDirectory(dir);
		}

		show_changelog();
	}

	// ****************************************************************************************************************************
	// Menuhandler //
	// ****************************************************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added here once; onPrepareOptionsMenu decides before each display which of
		// them are visible.
		menu.add(0, MenuConst.CNT_INVERT, 0, getString(R.string.mnu_invert)).setIcon(
				android.R.drawable.ic_menu_revert);

		menu.add(0, MenuConst.CNT_IMAGE_DELETE, 0, getString(R.string.mnu_delete)).setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(0, MenuConst.CNT_IMAGE_SAVE, 0, getString(R.string.mnu_save)).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, MenuConst.CNT_IMAGE_SEND, 0, getString(R.string.mnu_send)).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, MenuConst.CNT_IMAGE_SAVE_ORIG, 0, getString(R.string.mnu_backup)).setIcon(
				R.drawable.ic_menu_archive);

		menu.add(0, MenuConst.MENU_CLEARCACHE, 0, getString(R.string.mnu_clearcache)).setIcon(
				android.R.drawable.ic_menu_delete);

		menu.add(0, MenuConst.MENU_PROPERTY, 0, getString(R.string.mnu_props)).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, MenuConst.MENU_ABOUT, 0, getString(R.string.mnu_about)).setIcon(
				android.R.drawable.ic_menu_help);

		menu.add(0, MenuConst.MENU_QUIT, 0, getString(R.string.mnu_quit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		// Only from API 11 does the menu carry the multiselect action, shown permanently in the
		// action bar; mnuMultiselect lets the multiselect methods swap its icon.
		if (isHoneycomb) {
			mnuMultiselect = menu.add(0, MenuConst.MENU_MULTISELECT, 0, "Multiselect");
			mnuMultiselect.setIcon(R.drawable.ic_menu_mark);
			mnuMultiselect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Batch actions need multiselect on and at least one selected file, e.g. entering
		// multiselect with nothing picked shows Invert, Properties, About, Quit and the
		// multiselect action only. Clear cache stays hidden.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == MenuConst.CNT_INVERT) {
				menu.getItem(i).setVisible(_multiselect);
			}
			if (menu.getItem(i).getItemId() == MenuConst.CNT_IMAGE_DELETE) {
				menu.getItem(i).setVisible(
						_multiselect && multiselect_fileslist.size() > 0);
			}
			if (menu.getItem(i).getItemId() == MenuConst.CNT_IMAGE_SAVE) {
				menu.getItem(i).setVisible(
						_multiselect && multiselect_fileslist.size() > 0);
			}
			if (menu.getItem(i).getItemId() == MenuConst.CNT_IMAGE_SEND) {
				menu.getItem(i).setVisible(
						_multiselect && multiselect_fileslist.size() > 0);
			}
			if (menu.getItem(i).getItemId() == MenuConst.CNT_IMAGE_SAVE_ORIG) {
				menu.getItem(i).setVisible(
						_multiselect && multiselect_fileslist.size() > 0);
			}

			if (menu.getItem(i).getItemId() == MenuConst.MENU_ABOUT) {
				menu.getItem(i).setVisible(true);
			}

			if (menu.getItem(i).getItemId() == MenuConst.MENU_PROPERTY) {
				menu.getItem(i).setVisible(true);
			}
			if (menu.getItem(i).getItemId() == MenuConst.MENU_CLEARCACHE) {
				menu.getItem(i).setVisible(false);
			}
			if (menu.getItem(i).getItemId() == MenuConst.MENU_QUIT) {
				menu.getItem(i).setVisible(true);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Batch cases act on multiselect_fileslist; ok and failed broadcasts remove files from it,
		// and the end message clears it through Multiselect_Disable.
		boolean handled = false;

		switch (item.getItemId()) {
		case MenuConst.MENU_ABOUT: {
			about();
			handled = true;
			break;
		}
		case MenuConst.MENU_QUIT: {
			finish();
			handled = true;
			break;
		}
		case MenuConst.MENU_PROPERTY: {
			startActivityForResult(new Intent(getApplicationContext(),
					Preferences.class), ExtraConst.DIALOG_PREFERENCES);
			handled = true;
			break;
		}
		case MenuConst.MENU_MULTISELECT: {
			Multiselect_Switch();
			handled = true;
			break;
		}
		case MenuConst.CNT_IMAGE_DELETE: {
			// SENDER_THUMBNAILER tags the operation, so its progress broadcasts reach messageReceiver.
			bmpIO.DeleteFiles(multiselect_fileslist, ExtraConst.SENDER_THUMBNAILER);
			handled = true;
			break;
		}
		case MenuConst.CNT_IMAGE_SAVE: {
			// An empty remembered path is first seeded from the preference; it is used only when
			// the remember option is on, e.g. with remember off the target is _pref_savetopath.
			if (lastDestPath_Save.equals("")) {
				lastDestPath_Save = _pref_savetopath;
			}
			bmpIO.SaveFiles(multiselect_fileslist,
					_pref_rememberlastpath_save ? lastDestPath_Save
							: _pref_savetopath, _pref_showsavetopath,
					_pref_showresizing, _pref_clearcache_folder, _pref_jpgquality, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}
		case MenuConst.CNT_IMAGE_SEND: {
			bmpIO.ShareFiles(multiselect_fileslist, _pref_showresizing, _pref_clearcache_folder, _pref_jpgquality, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}
		case MenuConst.CNT_IMAGE_SAVE_ORIG: {
			if (lastDestPath_Backup.equals("")) {
				lastDestPath_Backup = _pref_backuppath;
			}
			bmpIO.BackupFiles(multiselect_fileslist,
					_pref_rememberlastpath_backup ? lastDestPath_Backup
							: _pref_backuppath, _pref_showbackuppath,
					_pref_clearcache_folder, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}
		case MenuConst.CNT_INVERT: {
			InvertSelection();
			handled = true;
			break;
		}
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The long-pressed cell's position picks the item from the current adapter.
		FileItem fi = (FileItem) adapter2
				.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

		// Image entries get the four file actions and folders a single backup action; the actions
		// are hidden while multiselect is on, since the options menu covers the selection then.
		if (fi.GetType().equals(FileItemType.CR2) || 
		        (showARW && fi.GetType().equals(FileItemType.ARW)) ||
		         (showNEF && fi.GetType().equals(FileItemType.NEF))) {
			ImageItem ii = (ImageItem) fi;
			// In lite mode only images already read get the actions.
			if ((ii.isRead() && isLite) || (!isLite)) {
				menu.setHeaderTitle(getString(R.string.lbl_cr2_File));

				menu.add(0, MenuConst.CNT_IMAGE_DELETE, 0, getString(R.string.mnu_delete)).setVisible(
						!_multiselect);
				menu.add(0, MenuConst.CNT_IMAGE_SAVE, 0, getString(R.string.mnu_save)).setVisible(
						!_multiselect);
				menu.add(0, MenuConst.CNT_IMAGE_SEND, 0, getString(R.string.mnu_send)).setVisible(
						!_multiselect);
				menu.add(0, MenuConst.CNT_IMAGE_SAVE_ORIG, 0, getString(R.string.mnu_backup)).setVisible(
						!_multiselect);
			}
		} else if (fi.GetType().equals(FileItemType.DIRECTORY)) {
			menu.add(0, MenuConst.CNT_FOLDER_BACKUP, 0, getString(R.string.mnu_backup)).setVisible(
					!_multiselect);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Each single-file case wraps the item in a one-element list and uses the same BitmapIO
		// call and sender tag as the batch menu.
		FileItem fi = (FileItem) adapter2.getItem(info.position);

		boolean handled = false;

		switch (item.getItemId()) {

		case MenuConst.CNT_IMAGE_DELETE: // delete
		{
			List<FileItem> lstDel = new ArrayList<FileItem>();
			lstDel.add(fi);

			bmpIO.DeleteFiles(lstDel, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}

		case MenuConst.CNT_IMAGE_SAVE: // save
		{
			List<FileItem> lst = new ArrayList<FileItem>();
			lst.add(fi);

			if (lastDestPath_Save.equals("")) {
				lastDestPath_Save = _pref_savetopath;
			}
			bmpIO.SaveFiles(lst,
					_pref_rememberlastpath_save ? lastDestPath_Save
							: _pref_savetopath, _pref_showsavetopath,
					_pref_showresizing, _pref_clearcache_folder, _pref_jpgquality, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}

		case MenuConst.CNT_IMAGE_SEND: // share
		{
			List<FileItem> lstSha = new ArrayList<FileItem>();
			lstSha.add(fi);
			bmpIO.ShareFiles(lstSha, _pref_showresizing, _pref_clearcache_folder, _pref_jpgquality, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}

		case MenuConst.CNT_IMAGE_SAVE_ORIG: // backup
		{
			List<FileItem> lstBac = new ArrayList<FileItem>();
			lstBac.add(fi);

			if (lastDestPath_Backup.equals("")) {
				lastDestPath_Backup = _pref_backuppath;
			}
			bmpIO.BackupFiles(lstBac,
					_pref_rememberlastpath_backup ? lastDestPath_Backup
							: _pref_backuppath, _pref_showbackuppath,
					_pref_clearcache_folder, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}

		case MenuConst.CNT_FOLDER_BACKUP: // backup folder
		{
			if (lastDestPath_Backup.equals("")) {
				lastDestPath_Backup = _pref_backuppath;
			}
			// Backs up the raw files of the long-pressed folder, not the selection.
			bmpIO.BackupFiles(GetRawItemsFromFolder(fi),
					_pref_rememberlastpath_backup ? lastDestPath_Backup
							: _pref_backuppath, _pref_showbackuppath,
					_pref_clearcache_folder, ExtraConst.SENDER_THUMBNAILER);

			handled = true;
			break;
		}

		}
		return handled;
	}

	/**
	 * Builds new items for the folder's files in the order CR2, then enabled ARW, then enabled
	 * NEF, each group sorted by SortList; JPG files are left out.
	 */
	private List<FileItem> GetRawItemsFromFolder(FileItem fi) {
		List<FileItem> lstBacFolder = new ArrayList<FileItem>();

		List<String> items = SortList(fi.GetFiles(FileItemType.CR2));
		for (String s : items) {
			CR2Item ci = new CR2Item(this, s, fi.GetRootpath());
			lstBacFolder.add(ci);
		}
		
		if (showARW) {
            items = SortList(fi.GetFiles(FileItemType.ARW));
            for (String s : items) {
                ArwItem arw = new ArwItem(this, s, fi.GetRootpath());
                lstBacFolder.add(arw);
            }       
        }
		
		if (showNEF) {
            items = SortList(fi.GetFiles(FileItemType.NEF));
            for (String s : items) {
                NEFItem nef = new NEFItem(this, s, fi.GetRootpath());
                lstBacFolder.add(nef);
            }
        }

		return lstBacFolder;
	}

	/**
	 * Looks up the entry by file name only, ignoring case, e.g. IMG_1.CR2 matches img_1.cr2; the
	 * first match is dropped from the page, the full listing, the selection and the adapter, so a
	 * delete needs no relisting.
	 */
	private void RemoveFromList(String filename) {
		int iFound = -1;
		for (int i = 0; i < fileslist.size(); i++) {
			FileItem mI = fileslist.get(i);
			if (mI.GetFilenameOnly().toLowerCase().equals(filename.toLowerCase())) {
				iFound = i;
				break;
			}
		}

		if (iFound > -1) {
			FileItem f = fileslist.get(iFound);
			fulllist.remove(f);
			multiselect_fileslist.remove(f);
			adapter2.RemoveItem(f);
			fileslist.remove(iFound);
		}
	}

	/**
	 * Matches by file name, while RemoveFromMultiSelect2 matches by full path; both unmark the
	 * cell through the adapter by file name.
	 */
	private void RemoveFromMultiSelect(String filename) {
		int iFound = -1;
		for (int i = 0; i < multiselect_fileslist.size(); i++) {
			ImageItem mI = (ImageItem) multiselect_fileslist.get(i);
			if (mI.GetFilenameOnly().toLowerCase().equals(filename.toLowerCase())) {
				iFound = i;
				break;
			}
		}

		if (iFound > -1) {
			multiselect_fileslist.remove(iFound);
			adapter2.SetItemMarked(filename, false);
		}
	}

	private void RemoveFromMultiSelect2(String filename) {
		int iFound = -1;
		String f = "";
		for (int i = 0; i < multiselect_fileslist.size(); i++) {
			ImageItem mI = (ImageItem) multiselect_fileslist.get(i);
			if (mI.GetFilepath().toLowerCase().equals(filename.toLowerCase())) {
				iFound = i;
				// Keeps the name of the matched entry because the adapter marks cells by file
				// name, not by path.
				f = mI.GetFilenameOnly();
				break;
			}
		}

		if (iFound > -1) {
			multiselect_fileslist.remove(iFound);
			adapter2.SetItemMarked(f, false);
		}
	}

	// ****************************************************************************************************************************
	// About & Changelog //
	// ****************************************************************************************************************************
	public void about() {
		// A missing package entry leaves the placeholder version text.
		String strVersion = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			strVersion = "Version " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
			strVersion = "Version -.-";
		}

		View messageView = getLayoutInflater().inflate(R.layout.about, null,
				false);
		TextView textViewA = (TextView) messageView
				.findViewById(R.id.about_version);
		textViewA.setText(strVersion);

		WebView webHelp = (WebView) messageView.findViewById(R.id.webView6);
		String webDataFile = getString(R.string.app_helpfile_cr2_demo);
		// The help page URL comes from a string resource and loads into the dialog's WebView.
		webHelp.loadUrl(webDataFile);

		TextView textView = (TextView) messageView
				.findViewById(R.id.about_credits);
		int defaultColor = textView.getTextColors().getDefaultColor();
		textView.setTextColor(defaultColor);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.app_name_cr2_demo);
		builder.setView(messageView);
		builder.create();
		builder.show();
	}

	/**
	 * Stores the new version code before showing the dialog, so a version code shows its changelog
	 * once, e.g. a stored 0 and code 7 shows it and stores 7.
	 */
	public void show_changelog() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			String versionName = packageInfo.versionName;

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			int viewedChangelogVersion = settings.getInt(
					PrefConst.PREF_VERSION_VIEWED, 0);

			if (viewedChangelogVersion < versionCode) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(PrefConst.PREF_VERSION_VIEWED, versionCode);
				editor.commit();
				changelog(versionName);
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {

		}
	}

	public void changelog(String versionname) {
		View view = LayoutInflater.from(this).inflate(R.layout.changelog, null);
		new AlertDialog.Builder(this)
				.setTitle("Changelog " + versionname)
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setView(view)
				.setNegativeButton(getString(R.string.lbl_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Deletes the files directly in the external cache directory; a subfolder that is not empty
	 * stays, because File.delete does not remove it.
	 */
	private void ClearCacheDir() {
		if (_pref_clearcache) {
			String tmpPath = getExternalCacheDir().getAbsolutePath();

			File file = new File(tmpPath);
			File[] files = file.listFiles();
			for (File f : files) {
				f.delete();
			}
		}
	}

	// ****************************************************************************************************************************
	// Files //
	// ****************************************************************************************************************************
	private void ShowParentDirectory(FileItem fi) {
		// Going up resets paging and the lite counters like a new listing does.
		page = 0;
		inLiteList = 0;
		inMaxList = 0;

		File fif = new File(fi.GetFilepath());
		if (fif == null) {
			Toast.makeText(this, R.string.lbl_foldernotreadable,
					Toast.LENGTH_SHORT).show();
		} else {
			// A folder that no longer exists sends the user back to the root list.
			if (!fif.exists()) {
				DrawRoots();
			} else {
				if (!fif.canRead()) {
					Toast.makeText(this, R.string.lbl_foldernotreadable,
							Toast.LENGTH_SHORT).show();
				} else {
					threadinglist.clear();
					fileslist.clear();
					fulllist.clear();
					System.gc();
					// fi is the go-up item whose path is the folder being left; if that folder is
					// already the root it came from, the root list is shown instead, e.g. leaving
					// /storage with root /storage draws the roots.
					if (fi.GetFilepath() != null
							&& !fi.GetFilepath().equals(fi.GetRootpath())) {
						// The parent gets the same order as ShowSubDirectory: go-up item, folders,
						// CR2, then enabled ARW and NEF; JPG files are not listed here.
						DirectoryItem fi2 = new DirectoryItem(this, fi.GetParentFilepath(), fi.GetRootpath());
						txtFolderViewFolder.setText(fi2.GetFilepath());

						GotoParentItem pi = new GotoParentItem(this, fi2.GetFilepath(), fi2.GetRootpath());

						fulllist.add(pi);

						List<String> items = SortList(fi2.GetDirectories());
						for (String s : items) {
							DirectoryItem di = new DirectoryItem(this, s,
									fi2.GetRootpath());
							fulllist.add(di);
						}

						items = SortList(fi2.GetFiles(FileItemType.CR2));
						for (String s : items) {
							CR2Item ci = new CR2Item(this, s, fi2.GetRootpath());
							fulllist.add(ci);
						}
						
						if (showARW) {
				               items = SortList(fi2.GetFiles(FileItemType.ARW));
				               for (String s : items) {
				                   ArwItem ci = new ArwItem(this, s, fi2.GetRootpath());
				                   fulllist.add(ci);
				               }       
				        }
						
						if (showNEF) {
						       items = SortList(fi2.GetFiles(FileItemType.NEF));
						       for (String s : items) {
						           NEFItem ci = new NEFItem(this, s, fi2.GetRootpath());
						           fulllist.add(ci);
						       }
						}

						currentParent = pi;

						// Opens the page holding the folder just left and scrolls to it.
						BuildParentPage(fi);
					} else {
						DrawRoots();
					}
				}
			}
		}
	}

	/**
	 * Same checks as ShowParentDirectory, but fi itself is listed.
	 */
	private void ShowSubDirectory(FileItem fi) {
		page = 0;
		inLiteList = 0;
		inMaxList = 0;

		File fif = new File(fi.GetFilepath());
		if (fif == null) {
			Toast.makeText(this, R.string.lbl_foldernotreadable,
					Toast.LENGTH_SHORT).show();
		} else {
			if (!fif.exists()) {
				DrawRoots();
			} else {
				if (!fif.canRead()) {
					Toast.makeText(this, R.string.lbl_foldernotreadable,
							Toast.LENGTH_SHORT).show();
				} else {
					txtFolderViewFolder.setText(fi.GetFilepath());

					threadinglist.clear();
					fileslist.clear();
					fulllist.clear();
					System.gc();

					// The go-up item carries this folder's own path; clicking it lists this
					// folder's parent.
					GotoParentItem pi = new GotoParentItem(this, fi.GetFilepath(), fi.GetRootpath());

					fulllist.add(pi);

					List<String> items = SortList(fi.GetDirectories());
					for (String s : items) {
						DirectoryItem di = new DirectoryItem(this, s, fi.GetRootpath());
						fulllist.add(di);
					}

					items = SortList(fi.GetFiles(FileItemType.CR2));
					for (String s : items) {
						CR2Item ci = new CR2Item(this, s, fi.GetRootpath());
						fulllist.add(ci);
					}
					
					if (showARW) {
					       items = SortList(fi.GetFiles(FileItemType.ARW));
					       for (String s : items) {
					           ArwItem ci = new ArwItem(this, s, fi.GetRootpath());
					           fulllist.add(ci);
					       }       
					}
					
					if (showNEF) {
                           items = SortList(fi.GetFiles(FileItemType.NEF));
                           for (String s : items) {
                               NEFItem ci = new NEFItem(this, s, fi.GetRootpath());
                               fulllist.add(ci);
                           }
                    }
					
					if (showJPG) {
                           items = SortList(fi.GetFiles(FileItemType.JPG));
                           for (String s : items) {
                               JPGItem ci = new JPGItem(this, s, fi.GetRootpath());
                               fulllist.add(ci);
                           }
                    }

					currentParent = pi;

					BuildSubPage();
				}
			}
		}
	}

	/**
	 * Dividing the folder's index by the page size picks the page, e.g. the folder left at index
	 * 234 with 100 per page opens page 2, where it sits at position 35 counting the Prev cell as
	 * 0.
	 */
	private void BuildParentPage(FileItem fiOld) {
		Multiselect_Disable();

		inLiteList = 0;
		inMaxList = 0;

		threadinglist.clear();
		fileslist.clear();
		System.gc();

		int posOld = -1;
		for (int i = 0; i < fulllist.size(); i++) {
			FileItem fi = fulllist.get(i);
			// Matched by full path; if the folder is not found, page stays at the 0 set by
			// ShowParentDirectory.
			if (fi.GetFilepath().equals(fiOld.GetFilepath())) {
				posOld = i;
				break;
			}
		}
		if (posOld > -1) {
			page = posOld / inMaxListLimit;
		}

		BuildSubPage();
		// The position comes from the adapter that BuildSubPage just built and is checked against
		// the grid's count before scrolling.
		int pos = adapter2.GetItemPos(fiOld);
		if (pos > -1 && pos < gridview.getCount()) {
			gridview.setSelection(pos);
		}
	}

	/**
	 * Builds fileslist for the current page, rebuilds the adapter and queues the page's image
	 * items for reading; a page change drops the selection.
	 */
	private void BuildSubPage() {
		Multiselect_Disable();

		inLiteList = 0;
		inMaxList = 0;

		threadinglist.clear();
		fileslist.clear();
		System.gc();

		// A page past the end is pulled back, e.g. 250 entries and page 3 gives 300 >= 250, so
		// page becomes 2.
		if (page * inMaxListLimit >= fulllist.size()) {
			page = fulllist.size() / inMaxListLimit;
		}

		// E.g. with 250 entries page 1 shows a Prev cell, entries 100 to 199 and a Next cell; page
		// 2 shows Prev and entries 200 to 249 only.
		if (page > 0) {
			PagePrevItem prevI = new PagePrevItem(this, "", "", page - 1);
			fileslist.add(prevI);
		}

		int iStart = page * inMaxListLimit;
		int iEnd = Math.min(fulllist.size(), (page + 1) * inMaxListLimit);

		for (int i = iStart; i < iEnd; i++) {
			FileItem fi = fulllist.get(i);
			fileslist.add(fi);

			// Only image items count against the limits; folders are listed regardless. In lite
			// mode the check comes before the count, so the first five image items of the page are
			// queued and the rest stay unread.
			if ((isLite && (inLiteList < inLiteListLimit)) || (!isLite)) {

				if (inMaxList < inMaxListLimit) {
					if (fi.GetType().equals(FileItemType.CR2) || 
					        (showARW && fi.GetType().equals(FileItemType.ARW)) || 
					        showNEF && fi.GetType().equals(FileItemType.NEF)) {
						inLiteList++;
						inMaxList++;
					}
					if (fi.GetType().equals(FileItemType.CR2) || 
	                        (showARW && fi.GetType().equals(FileItemType.ARW)) ||
					        showNEF && fi.GetType().equals(FileItemType.NEF)
	                        ) {
						ImageItem cr2 = (ImageItem) fi;
						// Selection marks are cleared because building the page ends multiselect.
						cr2.SetSelected(false);
						threadinglist.add(cr2);
					}
				}
			}
		}

		if (fulllist.size() > iEnd) {
			PageNextItem nextI = new PageNextItem(this, "", "", page + 1);
			fileslist.add(nextI);
		}

		// The adapter is rebuilt before reading starts, so reader results land in the new adapter.
		RefreshItems();
		ReadFiles();
	}
	

	private boolean IsinMultiselect(FileItem fi) {
		for (FileItem f : multiselect_fileslist) {
			if (f.GetType().equals(FileItemType.CR2)) {
				if (fi.GetFilepath() == f.GetFilepath()) {
					return true;
				}
			}
		}
		return false;
	}

	// ****************************************************************************************************************************
	// Read files //
	// ****************************************************************************************************************************
	private void ReadFiles() {
		// Pending reads of an earlier page are dropped first; a read the thread is already doing
		// still posts its result.
		if (mChildHandler != null) {
			mChildHandler.removeMessages(0);

			if (threadinglist.size() > 0) {
				// The dialog is indeterminate and cannot be cancelled; mAdapterSetHandler closes
				// it. A page without image items shows none.
				pd = ProgressDialog.show(this, "", getString(R.string.lbl_inProgress), true, false);
			}

			for (ImageItem ci : threadinglist) {
				// Each item is one what-0 message, the code that removeMessages and hasMessages
				// look for.
				Message msg = mChildHandler.obtainMessage(0);
				msg.obj = ci;
				mChildHandler.sendMessage(msg);
			}
		}
	}

	// ****************************************************************************************************************************
	// Folder listing //
	// ****************************************************************************************************************************
	private void DrawRoots() {
		// Lists the directories directly under /, sorted ignoring case, as root entries; fulllist
		// is left as it is, so the roots are not paged.
		inLiteList = 0;
		inMaxList = 0;

		fileslist = new ArrayList<FileItem>();

		List<String> realRoots = new ArrayList<String>();
		File fmnt = new File("/");
		File[] fsub = fmnt.listFiles();
		for (File f : fsub) {
			if (f != null) {
				if (f.exists()) {
					if (f.isDirectory()) {
						realRoots.add(f.getAbsolutePath());
					}
				}
			}
		}

		for (String sr : SortList(realRoots)) {
			fileslist.add(new RootItem(this, sr, RootType.FOLDER));
		}

		// This header text is what onKeyDown tests to finish at the root level.
		txtFolderViewFolder.setText("/");
		RefreshItems();
	}

	private void RefreshItems() {
		// The adapter gets an array-backed copy of the page, so removals from fileslist do not
		// reach it; that is why RemoveFromList also calls adapter2.RemoveItem.
		FileItem[] arr = fileslist.toArray(new FileItem[fileslist.size()]);

		// The first entry decides the saved last folder. The go-up item carries the current
		// folder's path, and a root entry gives "/". Past the first page the page cell leads, so
		// the folder's go-up item stands in for it.
		FileItem f = fileslist.get(0).GetType() == FileItemType.PagePrev ? currentParent : fileslist.get(0);

		// Root entries save /, e.g. the root list saves / while a folder page whose go-up item
		// holds /mnt/sd saves /mnt/sd.
		if (f != null && !f.isRoot()) {
			_pref_lastUsedFolder = f.GetFilepath();
		} else {
			_pref_lastUsedFolder = "/";
		}

		SavePreference_LastFolder();

		adapter2 = new FileItemAdapter(this, Arrays.asList(arr),
				_pref_smallthumbs, _pref_showdate, _pref_showcaptureinfo);
		gridview.setLayoutAnimation(AnimationSetScroll.GetScrollController());

		gridview.setAdapter(adapter2);
	}

	/**
	 * Sorts a copy, ignoring case, e.g. b.CR2 and A.cr2 come out as A.cr2, b.CR2; the returned
	 * list is fixed-size.
	 */
	private List<String> SortList(List<String> list) {
		String[] arr = list.toArray(new String[list.size()]);
		Arrays.sort(arr, new Comparator<String>() {
			public int compare(String f1, String f2) {
				return f1.toLowerCase().compareTo(f2.toLowerCase());
			}
		});
		return Arrays.asList(arr);
	}

	// ****************************************************************************************************************************
	// Multiselect //
	// ****************************************************************************************************************************
	private void Multiselect_Enable() {
		// Entering multiselect starts with an empty selection and swaps the icon on whichever
		// control exists: the layout button before API 11, the action bar item from API 11.
		_multiselect = true;
		multiselect_fileslist.clear();

		ImageView imgButtonMultiselect = (ImageView) findViewById(R.id.imgbtnMultiselect);
		if (imgButtonMultiselect != null) {
			imgButtonMultiselect
					.setImageResource(R.drawable.ic_menu_clear_playlist);
		}

		if (mnuMultiselect != null) {
			mnuMultiselect.setIcon(R.drawable.ic_menu_clear_playlist);
		}
	}

	private void Multiselect_Disable() {
		_multiselect = false;
		// Called on each page build and folder change and after operations end, so a selection is
		// dropped whenever the page is rebuilt.
		multiselect_fileslist.clear();

		ImageView imgButtonMultiselect = (ImageView) findViewById(R.id.imgbtnMultiselect);
		if (imgButtonMultiselect != null) {
			imgButtonMultiselect.setImageResource(R.drawable.ic_menu_mark);
		}

		if (mnuMultiselect != null) {
			mnuMultiselect.setIcon(R.drawable.ic_menu_mark);
		}
	}

	private void Multiselect_Switch() {
		// Haptic feedback only when the preference is on.
		if (vibr != null && _pref_haptic)
			vibr.vibrate(vibratedelay);

		// deselect all
		for (int i = 0; i < adapter2.getCount(); i++) {
			// Only CR2 cells are unmarked here.
			FileItem mI = (FileItem) adapter2.getItem(i);
			if (mI.GetType() == FileItemType.CR2) {
				((CR2Item) mI).SetSelected(false);
				adapter2.SetItem(mI);
			}
		}

		multiselect_fileslist.clear();
		if (_multiselect) {
			Multiselect_Disable();
		} else {
			Multiselect_Enable();
		}
	}

	private void InvertSelection() {
		// The list is replaced by the selection the adapter returns after inverting its marks.
		multiselect_fileslist = adapter2.InvertSelection();
	}

	// ****************************************************************************************************************************
	// Multithreading //
	// ****************************************************************************************************************************
	class RawReaderThread extends Thread {
		/**
		 * The looper has to be prepared before the Handler is created so the handler binds to this
		 * thread; assigning mChildHandler is what releases onCreate's wait. ReadData runs here,
		 * off the main thread, and each read item goes back through mAdapterSetHandler.
		 */
		@Override
		public void run() {
			setName("RawReaderThread");
			Looper.prepare();
			mChildHandler = new Handler() {
				public void handleMessage(Message msg) {
					ImageItem cr2 = (ImageItem) msg.obj;
					cr2.ReadData(_pref_clearcache_folder);
					Message toMain = mAdapterSetHandler.obtainMessage();
					toMain.obj = cr2;
					mAdapterSetHandler.sendMessage(toMain);
				}
			};
			// Processes messages until onDestroy quits the looper.
			Looper.loop();
		}
	}

	// ****************************************************************************************************************************
	// Incoming file operation messages //
	// ****************************************************************************************************************************
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		// A start message opens a progress dialog, per-file messages advance it and update the
		// lists, and end messages close it and report.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(ExtraConst.ACT_MTPSERVICEBMPIO)) {
				Bundle extra = intent.getExtras();
				int cmd = extra.getInt(ExtraConst.VAL_COMMAND);
				int sender = extra.getInt(ExtraConst.VAL_SENDER);

				// Only operations started from this activity use SENDER_THUMBNAILER, and only their
				// broadcasts are handled.
				if (sender == ExtraConst.SENDER_THUMBNAILER) {
					switch (cmd) {
					// operation started: save, share, backup, delete
					case ExtraConst.REC_SAVE_STARTED:
					case ExtraConst.REC_SHARE_STARTED:
					case ExtraConst.REC_BACKUP_STARTED:
					case ExtraConst.REC_DELETE_STARTED: {
						// TOTAL becomes the bar maximum, e.g. 12 files give a bar of 12 steps.
						int cntmax = extra.getInt(ExtraConst.VAL_TOTAL);
						String destpath = extra.getString(ExtraConst.VAL_DESTPATH);

						if (destpath != null) {
							File f = new File(destpath);
							// Only save and backup starts update a remembered destination.
							// This happens only when the folder exists and the matching remember
							// option is on.
							if (cmd == ExtraConst.REC_SAVE_STARTED && f.exists()
									&& _pref_rememberlastpath_save) {
								lastDestPath_Save = destpath;
							}
							if (cmd == ExtraConst.REC_BACKUP_STARTED && f.exists()
									&& _pref_rememberlastpath_backup) {
								lastDestPath_Backup = destpath;
							}
						}

						// Each operation gets a new determinate dialog with max TOTAL, and each
						// file message moves it on by one. Cancel calls StopAll for SENDER_THUMBNAILER.
						pd = new ProgressDialog(mContext);

						pd.setButton(mContext.getString(R.string.lbl_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										bmpIO
												.StopAll(ExtraConst.SENDER_THUMBNAILER);
									}
								});
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.setTitle("");
						pd.setMessage(getString(R.string.lbl_inProgress));
						pd.setIndeterminate(false);
						// Not cancelable by the back key; the Cancel button is what stops the
						// operation.
						pd.setCancelable(false);
						pd.setMax(cntmax);
						pd.show();
						break;
					}
					// file processed
					case ExtraConst.REC_SAVE_OK:
					case ExtraConst.REC_SHARE_OK:
					case ExtraConst.REC_BACKUP_OK: {
						String filename = extra.getString(ExtraConst.VAL_FILE);
						// A processed file leaves the selection whether it succeeded or not,
						// matched by file name.
						RemoveFromMultiSelect(filename);
						if (pd != null)
							pd.incrementProgressBy(1);
						files_saved_count++;
						break;
					}
					// file failed
					case ExtraConst.REC_SAVE_FAILED:
					case ExtraConst.REC_SHARE_FAILED:
					case ExtraConst.REC_BACKUP_FAILED: {
						String filename = extra.getString(ExtraConst.VAL_FILE);
						RemoveFromMultiSelect(filename);
						if (pd != null)
							pd.incrementProgressBy(1);
						files_notsaved_count++;
						break;
					}
					// save or backup finished
					case ExtraConst.REC_SAVE_ENDED:
					case ExtraConst.REC_BACKUP_ENDED: {
						Multiselect_Disable();
						if (pd != null)
							pd.dismiss();
						// The toast reports failures if there are any, else the count saved, e.g.
						// 8 saved and 2 failed shows 2 with the not-saved text.
						if (files_notsaved_count > 0) {
							Toast.makeText(
									mContext,
									files_notsaved_count + " "
											+ mContext
													.getString(R.string.lbl_saved_not_images),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									mContext,
									files_saved_count
											+ " "
											+ mContext
													.getString(R.string.lbl_saved_images),
									Toast.LENGTH_SHORT).show();
						}
						files_notsaved_count = 0;
						files_saved_count = 0;
						break;
					}

					// reset counters
					case ExtraConst.REC_SAVE_CANCELED:
					case ExtraConst.REC_SHARE_CANCELED:
					case ExtraConst.REC_BACKUP_CANCELED:
					case ExtraConst.REC_DELETE_CANCELED: {
						// Only the tallies are reset here.
						files_notsaved_count = 0;
						files_saved_count = 0;
						break;
					}

					// share finished, hand the files to a chooser
					case ExtraConst.REC_SHARE_ENDED: {
						// The list holds the paths of the files prepared for sharing; each becomes
						// a file URI in one ACTION_SEND_MULTIPLE intent of type image/jpeg,
						// offered through a chooser.
						String[] lst = extra.getStringArray(ExtraConst.VAL_SHAREDFILES);

						Multiselect_Disable();
						if (pd != null)
							pd.dismiss();
						files_notsaved_count = 0;
						files_saved_count = 0;

						if (lst != null) {
							ArrayList<Uri> uris = new ArrayList<Uri>();
							Intent share = new Intent(
									Intent.ACTION_SEND_MULTIPLE);
							share.setType("image/jpeg");
							for (String sh : lst) {
								Uri u = Uri.fromFile(new File(sh));
								uris.add(u);
							}
							share.putParcelableArrayListExtra(
									Intent.EXTRA_STREAM, uris);
							startActivity(Intent.createChooser(share,
									"Share Image"));
						}
						break;
					}

					// file deleted
					case ExtraConst.REC_DELETE_OK: {
						String fdel = extra.getString(ExtraConst.VAL_FILE);
						// Deleted and failed files alike leave the page listing, matched by file
						// name.
						RemoveFromList(fdel);
						if (pd != null)
							pd.incrementProgressBy(1);
						files_saved_count++;
						break;
					}

					// file not deleted
					case ExtraConst.REC_DELETE_FAILED: {
						String fdelf = extra.getString(ExtraConst.VAL_FILE);
						RemoveFromList(fdelf);
						if (pd != null)
							pd.incrementProgressBy(1);
						files_notsaved_count++;
						break;
					}
					// delete finished
					case ExtraConst.REC_DELETE_ENDED: {
						// Delete shows no count toast; it closes the dialog and resets the
						// tallies.
						Multiselect_Disable();
						if (pd != null)
							pd.dismiss();
						files_notsaved_count = 0;
						files_saved_count = 0;
						break;
					}

					}
				}
			}
		}
	};
}
