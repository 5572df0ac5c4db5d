/*
 * An Android activity that browses the storage of a USB MTP device as a thumbnail grid, and lets
 * the user preview, delete, save, share or back up the images on it. Each move through device,
 * storage and folder levels rebuilds hShownMTPItems and a fresh adapter. Images whose thumbnails
 * are not cached go to a looper thread, which fetches them and posts each finished item back
 * through mAdapterSetHandler. File operations pass their item list and target path to worker
 * threads through shared fields; the threads report progress as ACT_MTPSERVICEBMPIO broadcasts,
 * which messageReceiver turns into progress dialogs and toasts. The preview activity asks for next
 * or previous images and for object details with ACT_MTPSERVICEMAIN broadcasts, and gets its
 * answers on ACT_MTPSERVICEPREVIEW.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevo.thumbnailer.gui.AnimationSetScroll;
import com.zalmevo.thumbnailer.gui.ExtraConst;
import com.zalmevo.thumbnailer.gui.MenuConst;
import com.zalmevo.thumbnailer.io.FileHelper;
import com.zalmevo.thumbnailer.io.RootType;
import com.zalmevo.thumbnailer.io.items.ArwItem_Reader;
import com.zalmevo.thumbnailer.io.items.CR2Item_Reader;
import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.JPGItem_Reader;
import com.zalmevo.thumbnailer.io.items.MTP_DeviceItem;
import com.zalmevo.thumbnailer.io.items.MTP_FileItem;
import com.zalmevo.thumbnailer.io.items.MTP_GotoParentItem;
import com.zalmevo.thumbnailer.io.items.MTP_StorageItem;
import com.zalmevo.thumbnailer.io.items.NEFItem_Reader;
import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

@TargetApi(12)
public class Cr2ThumbnailerMTPDemo extends Activity {
    /**
     * Action of the broadcast that mUsbAttachReceiver listens for; the USB permission result has
     * to arrive with this same action string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Length in milliseconds of the haptic pulse passed to Vibrator.vibrate when multiselect is
     * toggled and the haptic preference is on.
     */
    private static int vibratedelay = 50;
    protected Context mContext;
    /**
     * Application object cast to GlobalVars; every MTP read, delete and connection call in this
     * activity goes through it.
     */
    private GlobalVars glob;
    private TextView txtFolderViewFolder;
    private GridView gridview;
    private Handler mSaveHandler;
    private Handler mShareHandler;
    private Handler mChildHandler;
    private Handler mAdapterSetHandler;
    
    private Handler mAdapterEditHandler;
    private Handler mAdapterRemoveHandler;
    private Handler mDeleteHandler;
    private Handler mBackupHandler;
    /**
     * Progress dialog shared by the thumbnail queue and by all file operations; each new operation
     * replaces the reference, and several paths check it for null before dismissing it.
     */
    private ProgressDialog pd;
    private BitmapIO bmpIO;
    /**
     * Items for the next worker thread to process, set just before that thread starts; a null list
     * makes a thread return at once.
     */
    private List<MTP_FileItem> lstFileIO;
    /**
     * Destination folder for save and backup threads, always ending in a slash after the path
     * dialogs; delete and share set it to null.
     */
    private String sFileIODestPath;
    private Vibrator vibr;

    /**
     * Every object read from the current storage, keyed by object id as a string; folder listings
     * are filtered from this map by parent id.
     */
    private LinkedHashMap<String, MTP_FileItem> hAllMTPItems;
    /**
     * The items of the level now on screen, in insertion order, so a go-to-parent item put first
     * stays first; next and previous navigation in the preview follows this order.
     */
    private LinkedHashMap<String, MTP_FileItem> hShownMTPItems;
    /**
     * Items of the current folder that have no cached thumbnail yet; HandleThreadingList queues
     * each of them to the reader thread.
     */
    protected ArrayList<MTP_FileItem> threadinglist;
    
    /**
     * When true, only the first inLiteListLimit supported images of a folder are enabled and
     * queued for thumbnails; the rest are listed but stay disabled.
     */
    private boolean isLite = true;
    private boolean isTimeLimited = false;
    /**
     * Counts supported images enabled in the current folder; reset at the start of every folder
     * change.
     */
    private int inLiteList = 0;
    private int inLiteListLimit = 5;
    /**
     * Gates NEF handling in clicks, context menus, decoding and cache clearing; ARW clicks need
     * this flag as well as showARW.
     */
    private boolean showNEF = false;
    private boolean showARW = false;
    
    // --- Preferences Items ---
    private boolean _pref_clearcache = false;
    private boolean _pref_clearcache_folder = false;
	private boolean _pref_haptic = false;
	private boolean _pref_toolbaralways = false;
	private boolean _pref_toolbarbuttons = false;
	private boolean _pref_captureinfo = false;
	/**
	 * Placeholder only: SetDefaultPreferences replaces it with the external storage root, and
	 * ReadPreferences then reads the stored value.
	 */
	private String _pref_savetopath = "/sdcard/";
	private boolean _pref_showsavetopath = false;
	private String _pref_backuppath = "/sdcard/";
	private boolean _pref_showbackuppath = false;
	private boolean _pref_overwritebackup = true;
	private boolean _pref_rememberlastpath_save = false;
	private boolean _pref_rememberlastpath_backup = false;
	/**
	 * Last folder used for saving; an empty string makes Save_MTPFiles fall back to the preference
	 * path before use.
	 */
	private String lastDestPath_Save = "";
	private String lastDestPath_Backup = "";
	private boolean _pref_smallthumbs = false;
	private boolean _pref_showdate = false;
	private boolean _pref_showcaptureinfo = false;
	private boolean _pref_showresizing = false;
	/**
	 * JPEG quality passed to the preview and to the save and share writers; it stays at its
	 * default when the stored string does not parse.
	 */
	private int _pref_jpgquality = 90;

    // --- Other Stuff ---
	private int files_saved_count = 0;
	private int files_notsaved_count = 0;
	/**
	 * While true, a tap toggles an item's selection instead of opening it, and the options menu
	 * shows the actions that work on the selection.
	 */
	protected boolean _multiselect = false;
    private MenuItem mnuMultiselect;
    private boolean isHoneycomb_MR1 = false;
    /**
     * Set from the cancel button of a progress dialog; worker threads check it between items,
     * clear it and broadcast a canceled notice.
     */
    private boolean th_cancel = false;
    /**
     * Target size for saving or sharing, taken from the resize dialog; 0 is used when no resizing
     * is asked for or the chosen value does not parse.
     */
    private int th_resize = 0;
    /**
     * Rebuilt by RefreshItems and by the USB permission receiver; selection, next and previous
     * lookups and context menus all read its item map.
     */
    protected MTP_FileItemAdapter adapter2;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reads the legacy string SDK field; below API 12, the first level with the USB host and
        // MTP classes this activity uses, the process exits right after a toast.
        isHoneycomb_MR1 = ((Integer.parseInt(Build.VERSION.SDK)>=12));
        if (!isHoneycomb_MR1){
          	Toast.makeText(this, R.string.app_honeycomb_mr1, Toast.LENGTH_SHORT).show();
           	System.exit(0);
        }
                
        mContext = this;
        glob = (GlobalVars)getApplicationContext();
        bmpIO = new BitmapIO(this);
        
        // --- Test Timelimit ---
        if (isTimeLimited){
    	    // Runs only when isTimeLimited is true: compares the current time with a fixed end
    	    // date and finishes the activity once that date has passed.
    	    long msTime = System.currentTimeMillis();  
    	    Date curDateTime = new Date(msTime);
    	    Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
    	    Date endDateTime = new Date(2012-1900,4,31);  // YEAR-1900, MONTH-0, DAY
    	    calendar.setTime(endDateTime);
    	    if(curDateTime.after(endDateTime)){
    	       Toast.makeText(this, "Demo version has expired !", Toast.LENGTH_SHORT).show();
    	       finish();
    	    }	
        }
		
        System.gc();

        // --- Set Preferences to local Vars ---
        SetDefaultPreferences();
        // Defaults are written first, so this read finds stored paths and quality; Initialize,
        // which runs later, needs _pref_smallthumbs to choose its layout.
        ReadPreferences();
        vibr = (Vibrator)  getSystemService(Context.VIBRATOR_SERVICE);
        
        // The maps must exist before Initialize, because its RefreshItems hands hShownMTPItems to
        // the new adapter.
        hAllMTPItems = new LinkedHashMap<String, MTP_FileItem>();
        hShownMTPItems = new LinkedHashMap<String, MTP_FileItem>();
        threadinglist = new ArrayList<MTP_FileItem>();
        
        Initialize();
        
        // The attach receiver handles USB permission results and the detach receiver ends the
        // activity; both stay registered until onDestroy.
        registerReceiver(mUsbAttachReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        registerReceiver(mUsbDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending to these
        // receivers.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiverMTP, new IntentFilter(ExtraConst.ACT_MTPSERVICEMAIN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiverMTP, new IntentFilter(ExtraConst.ACT_MTPSERVICEMAIN));
        }
      
        // --- SetList Handler ---
        mAdapterSetHandler = new Handler() {
            // Created on the main thread, so this handler runs on the UI looper; the reader thread
            // sends each item whose thumbnail is ready to it.
            @Override
            public void handleMessage(Message msg) {
                // Updates one grid cell, then dismisses the progress dialog only when the reader
                // thread has no further requests queued under what 0.
                if (msg.obj!=null) {
                    MTP_FileItem nef = (MTP_FileItem) msg.obj;
                    adapter2.SetItem(nef);
                    if (pd!=null){
                        if (!mChildHandler.hasMessages(0)){ // Close ProgressDialog if no more Messages to Handle
                            pd.dismiss();
                        }
                    }
                }
            }
        };

        // Runs its own looper and sets mChildHandler; until that happens, HandleThreadingList
        // queues nothing.
        new CR2ReaderThread().start();			// Start RAWReader Thread
        
        // -- Init USB/MTP Stuff ---
        glob.Read_USBDevices();
    }
    
    @Override
    protected void onDestroy() {
    	// Unregisters the receivers that onCreate registered; messageReceiver has already been
    	// unregistered in onPause.
    	unregisterReceiver(messageReceiverMTP);
    	unregisterReceiver(mUsbAttachReceiver);
    	unregisterReceiver(mUsbDetachReceiver);
        // Quitting the reader looper ends CR2ReaderThread; queued thumbnail requests are dropped.
        if (mChildHandler!=null){
            mChildHandler.getLooper().quit();
        }
        if (bmpIO != null) {
            bmpIO.finalize();
        }
        // Deletes cached files under the rules in ClearCacheDir before the MTP connection is
        // closed.
        ClearCacheDir();

        glob.CloseConnection();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	// Progress broadcasts are received only while this activity is in the foreground, from
    	// onResume until onPause.
    	unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag variant exists from API 33; older levels use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO));
        }
    }

   
    // ==============================================================================================
    // ===   Preferences
    // ==============================================================================================
    
    private void ReadPreferences(){
        // Copies each stored preference into its field; a missing key gives the default shown
        // here.
        SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());    	
        _pref_clearcache = _sharedPreferences.getBoolean("pref_clearcache",false);
        _pref_clearcache_folder = _sharedPreferences.getBoolean("pref_clearcache_folder",false);
        _pref_haptic = _sharedPreferences.getBoolean("pref_haptic",false);
        _pref_toolbaralways = _sharedPreferences.getBoolean("pref_toolbaralways",false);
        _pref_toolbarbuttons = _sharedPreferences.getBoolean("pref_toolbarbuttons",false);
        _pref_captureinfo = _sharedPreferences.getBoolean("pref_captureinfo",false);
        _pref_savetopath = _sharedPreferences.getString("pref_savetopath","/sdcard/");
        _pref_showsavetopath = _sharedPreferences.getBoolean("pref_showsavetopath",false);
        _pref_backuppath = _sharedPreferences.getString("pref_backuppath","/sdcard/");
        _pref_showbackuppath = _sharedPreferences.getBoolean("pref_showbackuppath",false);
        _pref_smallthumbs = _sharedPreferences.getBoolean("pref_smallthumbs",false);
        _pref_showcaptureinfo = _sharedPreferences.getBoolean("pref_showcaptureinfo",false);
        _pref_showdate = _sharedPreferences.getBoolean("pref_showdate",false);
        _pref_showresizing = _sharedPreferences.getBoolean("pref_showresizing",false);
        _pref_rememberlastpath_save = _sharedPreferences.getBoolean("pref_rememberlastpath_save",false);
        _pref_rememberlastpath_backup = _sharedPreferences.getBoolean("pref_rememberlastpath_backup",false);
        // The quality is stored as a string; when it does not parse, _pref_jpgquality keeps its
        // current value.
        try {
	        String s = _sharedPreferences.getString("pref_jpgquality","90");
	        _pref_jpgquality = Integer.parseInt(s);
        } catch (Exception ex){ }
    }
    
    /**
     * Writes the external storage root as the save and backup path, and quality "90", but only for
     * keys not stored yet, so user choices survive.
     */
    private void SetDefaultPreferences(){
    	String fPatch = Environment.getExternalStorageDirectory() + "/";
    	_pref_savetopath = fPatch;
    	_pref_backuppath = fPatch;

        SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());    	
    	// Each missing key is committed on its own, so a stored value is never overwritten.
    	if (!_sharedPreferences.contains("pref_savetopath")){
    		Editor prefEdit = _sharedPreferences.edit();
    		prefEdit.putString("pref_savetopath",_pref_savetopath);
    		prefEdit.commit();
    	}
    	if (!_sharedPreferences.contains("pref_backuppath")){
    		Editor prefEdit = _sharedPreferences.edit();
    		prefEdit.putString("pref_backuppath",_pref_backuppath);
    		prefEdit.commit();
    	}
    	if (!_sharedPreferences.contains("pref_jpgquality")){
    		Editor prefEdit = _sharedPreferences.edit();
    		prefEdit.putString("pref_jpgquality","90");
    		prefEdit.commit();
    	}
    	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        	case ExtraConst.DIALOG_PREFERENCES: // Preferences
                // Both cache flags are set to false here, and ReadPreferences then reloads them
                // from storage.
                _pref_clearcache = false;
                _pref_clearcache_folder = false;
                // _pref_smallthumbs is restored after the read, so the adapter built by
                // RefreshItems keeps matching the grid layout that Initialize inflated from the
                // old value.
                boolean dummy = _pref_smallthumbs;
                ReadPreferences();
                _pref_smallthumbs = dummy;
                RefreshItems();
                break;
        	case ExtraConst.DIALOG_IMAGE_FULLSCREEN: // MTP Preview
        	// The preview returns the last save and backup folders; a null result Intent throws
        	// inside the try, and both fields then stay as they were.
        	try {
        		lastDestPath_Backup = data.getStringExtra("VAL_LASTDESTPATH_BACKUP");
        		lastDestPath_Save = data.getStringExtra("VAL_LASTDESTPATH_SAVE");
        	}catch (Exception ex){}
        	System.gc();
            break;
        }
    }
	
    
    // ==============================================================================================
    // ===   Key Handlers
    // ==============================================================================================

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed, and only once an adapter exists: it goes up one level
		// when the grid holds a go-to-parent item, and finishes the activity otherwise.
		boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter2!=null) {        	
            MTP_GotoParentItem p = adapter2.GetParentItem();
            if (p!=null){        	
    			ShowMTPParentDirectory(p);
    		}else{
				finish();
			}
            consumed = true;
        }
        return consumed;
    }

    

    // ==============================================================================================
    // ===   Initializing
    // ==============================================================================================
    
    private void Initialize(){
        // The small or normal grid layout is chosen once here; a later change of the preference
        // takes effect only when the activity is created again.
        if (_pref_smallthumbs){
    		setContentView(R.layout.filesgrid_s);
    	}else{
    		setContentView(R.layout.filesgrid);
    	}
        // --- Action Bar ---
        if (!isHoneycomb_MR1){
            // --- Multiselect ---
            ImageView imgButtonMultiselect = (ImageView) findViewById(R.id.imgbtnMultiselect);
            imgButtonMultiselect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Multiselect_Switch();
                }
            });
            txtFolderViewFolder = (TextView) findViewById(R.id.txtFolderViewFolder);
        }else{
        	// --- Action Bar ---
			View cust= getLayoutInflater().inflate(R.layout.txtfolderpath, null);
			// The folder path label is a custom action bar view placed on the right; the
			// navigation methods write the current path into it.
			txtFolderViewFolder = (TextView) cust.findViewById(R.id.txtFolderViewFolder); 
			ActionBar bar = getActionBar();     
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			bar.setCustomView(cust, lp);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        gridview = (GridView) findViewById(R.id.gridView1);
        // Cells animate in through the layout animation controller each time a new adapter is set.
        gridview.setLayoutAnimation(AnimationSetScroll.GetScrollController());
        final Context demo = this;
        // --- Preview
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Taps are handled by item type: images open the preview or toggle their
            	// selection, and device, storage, folder and parent items navigate.
            	MTP_FileItem fi = (MTP_FileItem) parent.getItemAtPosition(position);
            	if (fi!=null){
	            	switch (fi.GetType()){
	            		case MTP_CR2:
	            			// Outside multiselect, the image is downloaded and decoded first; when
	            			// ReadDecodeImage returns null, nothing opens.
	            			if (!_multiselect){
		            			ImageInfo iTmp = ReadDecodeImage(fi);
		            			if (iTmp!=null){
			        	            Intent intentFullPreview = new Intent(demo, MTP_ImagePreview.class);
			        	            // The preview gets the decoded ImageInfo, the object id so it
			        	            // can ask for neighbours, and every preference it needs for
			        	            // its own save and backup actions.
			        	            intentFullPreview.putExtra(ExtraConst.VAL_IMAGEINFO, iTmp);
			        	            intentFullPreview.putExtra("PREF_JPGQUALITY", _pref_jpgquality);
			        	            intentFullPreview.putExtra("PREF_SHOWRESIZING", _pref_showresizing);
			        	            intentFullPreview.putExtra("ACTOBJID", fi.GetObjectID());
			        	            intentFullPreview.putExtra("PREF_BACKUPPATH", _pref_backuppath);
			        	            intentFullPreview.putExtra("PREF_SHOWBACKUPPATH", _pref_showbackuppath);
			        	            intentFullPreview.putExtra("PREF_REMEMBERLASTPATH_BACKUP", _pref_rememberlastpath_backup);
			        	            intentFullPreview.putExtra("LASTPATH_BACKUP", lastDestPath_Backup);
			        	            intentFullPreview.putExtra("PREF_SAVETOPATH", _pref_savetopath);
			        	            intentFullPreview.putExtra("PREF_SHOWSAVETOPATH", _pref_showsavetopath);
			        	            intentFullPreview.putExtra("PREF_REMEMBERLASTPATH_SAVE", _pref_rememberlastpath_save);
			        	            intentFullPreview.putExtra("LASTPATH_SAVE", lastDestPath_Save);
			        	            intentFullPreview.putExtra("PREF_HAPTIC", _pref_haptic);
			        	            intentFullPreview.putExtra("PREF_TOOLBARALWAYS", _pref_toolbaralways);
			        	            intentFullPreview.putExtra("PREF_TOOLBARBUTTONS", _pref_toolbarbuttons);
			        	            intentFullPreview.putExtra("PREF_CLEARCACHEFOLDER", _pref_clearcache_folder);
			        	            intentFullPreview.putExtra("PREF_CAPTUREINFO", _pref_captureinfo);

			        	            // The result comes back in onActivityResult under
			        	            // DIALOG_IMAGE_FULLSCREEN with the last used folders.
			        	            startActivityForResult(intentFullPreview, ExtraConst.DIALOG_IMAGE_FULLSCREEN);
		            			}
		            		}
	        				else {
	        					// Only enabled items can be selected, so items beyond the lite
	        					// limit cannot join a selection.
	        					if (fi.GetAllowed()){
		        					fi.SetSelected(!fi.GetSelected());
		        					adapter2.SetItem(fi);
	        					}
	        				}
	        				break;
	            		case MTP_NEF:
	            		case MTP_ARW:
	            			// An ARW item returns here unless showARW is true, and returns on the
	            			// next line unless showNEF is also true.
	            			if ((fi.GetType()==FileItemType.MTP_ARW)&&(!showARW)) return;
	            			if (!showNEF) return;
	            			if (!_multiselect){
		            			ImageInfo iTmp = ReadDecodeImage(fi);
		            			if (iTmp!=null){
			        	            Intent intentFullPreview = new Intent(demo, MTP_ImagePreview.class);
			        	            intentFullPreview.putExtra(ExtraConst.VAL_IMAGEINFO, iTmp);
			        	            intentFullPreview.putExtra("PREF_JPGQUALITY", _pref_jpgquality);
			        	            intentFullPreview.putExtra("PREF_SHOWRESIZING", _pref_showresizing);
			        	            intentFullPreview.putExtra("ACTOBJID", fi.GetObjectID());
			        	            intentFullPreview.putExtra("PREF_BACKUPPATH", _pref_backuppath);
			        	            intentFullPreview.putExtra("PREF_SHOWBACKUPPATH", _pref_showbackuppath);
			        	            intentFullPreview.putExtra("PREF_REMEMBERLASTPATH_BACKUP", _pref_rememberlastpath_backup);
			        	            intentFullPreview.putExtra("LASTPATH_BACKUP", lastDestPath_Backup);
			        	            intentFullPreview.putExtra("PREF_SAVETOPATH", _pref_savetopath);
			        	            intentFullPreview.putExtra("PREF_SHOWSAVETOPATH", _pref_showsavetopath);
			        	            intentFullPreview.putExtra("PREF_REMEMBERLASTPATH_SAVE", _pref_rememberlastpath_save);
			        	            intentFullPreview.putExtra("LASTPATH_SAVE", lastDestPath_Save);
			        	            intentFullPreview.putExtra("PREF_HAPTIC", _pref_haptic);
			        	            intentFullPreview.putExtra("PREF_TOOLBARALWAYS", _pref_toolbaralways);
			        	            intentFullPreview.putExtra("PREF_TOOLBARBUTTONS", _pref_toolbarbuttons);
			        	            intentFullPreview.putExtra("PREF_CLEARCACHEFOLDER", _pref_clearcache_folder);
			        	            intentFullPreview.putExtra("PREF_CAPTUREINFO", _pref_captureinfo);
			        	            startActivityForResult(intentFullPreview, ExtraConst.DIALOG_IMAGE_FULLSCREEN);
		            			}
		            		}
	        				else {
	        					if (fi.GetAllowed()){
		        					fi.SetSelected(!fi.GetSelected());
		        					adapter2.SetItem(fi);
	        					}
	        				}
	        				break;
	            		case MTP_JPG:
	        				if (!_multiselect){
		            			ImageInfo iTmp = ReadDecodeImage(fi);
		            			if (iTmp!=null){
			        	            Intent intentFullPreview = new Intent(demo, MTP_ImagePreview.class);
			        	            intentFullPreview.putExtra(ExtraConst.VAL_IMAGEINFO, iTmp);
			        	            intentFullPreview.putExtra("PREF_JPGQUALITY", _pref_jpgquality);
			        	            intentFullPreview.putExtra("PREF_SHOWRESIZING", _pref_showresizing);
			        	            intentFullPreview.putExtra("ACTOBJID", fi.GetObjectID());
			        	            intentFullPreview.putExtra("PREF_BACKUPPATH", _pref_backuppath);
			        	            intentFullPreview.putExtra("PREF_SHOWBACKUPPATH", _pref_showbackuppath);
			        	            intentFullPreview.putExtra("PREF_REMEMBERLASTPATH_BACKUP", _pref_rememberlastpath_backup);
			        	            intentFullPreview.putExtra("LASTPATH_BACKUP", lastDestPath_Backup);
			        	            intentFullPreview.putExtra("PREF_SAVETOPATH", _pref_savetopath);
			        	            intentFullPreview.putExtra("PREF_SHOWSAVETOPATH", _pref_showsavetopath);
			        	            intentFullPreview.putExtra("PREF_REMEMBERLASTPATH_SAVE", _pref_rememberlastpath_save);
			        	            intentFullPreview.putExtra("LASTPATH_SAVE", lastDestPath_Save);
			        	            intentFullPreview.putExtra("PREF_HAPTIC", _pref_haptic);
			        	            intentFullPreview.putExtra("PREF_TOOLBARALWAYS", _pref_toolbaralways);
			        	            intentFullPreview.putExtra("PREF_TOOLBARBUTTONS", _pref_toolbarbuttons);
			        	            intentFullPreview.putExtra("PREF_CLEARCACHEFOLDER", _pref_clearcache_folder);
			        	            intentFullPreview.putExtra("PREF_CAPTUREINFO", _pref_captureinfo);
			        	            startActivityForResult(intentFullPreview, ExtraConst.DIALOG_IMAGE_FULLSCREEN);
		            			}
		            		}
	
	        				else {
	        					if (fi.GetAllowed()){
		        					fi.SetSelected(!fi.GetSelected());
		        					adapter2.SetItem(fi);
	        					}
	        				}
	        				break;
	            		// Going to the parent also leaves multiselect; the navigation has already
	            		// cleared the selection.
	            		case MTP_GOTOPARENT:
	            			ShowMTPParentDirectory(fi);
	            			Multiselect_Disable();
	            			break;
	            		// Device, storage and folder items all open one level down through
	            		// ShowMTPSubDirectory, which branches on the item type.
	            		case MTP_DEVICE:
	            		case MTP_STORAGE:
	            		case MTP_DIRECTORY:
	            			ShowMTPSubDirectory(fi);
	            			Multiselect_Disable();
	            			break;
	            	}
            	}
            }

        });
        
        // --- Prepare Context Menu
        registerForContextMenu(gridview);   
        // The first adapter is built from the still empty map; the USB permission receiver later
        // adds the device item.
        RefreshItems();

    }

    
    // ==============================================================================================
    // ===   MTP Preview - Next Image and Prev Image Handling
    // ==============================================================================================
    
    private void HandlePreview_Next(int cmd, int actobjid){
    	
		// Sends a started notice, finds the item after actobjid in grid order, decodes it, and
		// sends an ended notice with the success flag, the ImageInfo and the id now current.
		switch (cmd){
			case ExtraConst.REC_GETNEXT_STARTED:
	            Intent retIntent = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
	            retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETNEXT_STARTED);
	            // A copy is sent, so the extras added below for the ended notice do not change
	            // this broadcast.
	            sendBroadcast(new Intent(retIntent));
				
	            // When no next item exists, the ended notice carries success false, a null
	            // ImageInfo and the unchanged id.
	            MTP_FileItem nextMTP = GetNextObject(actobjid);
	            ImageInfo iI = null;
				if (nextMTP!=null) {
					iI = ReadDecodeImage(nextMTP);
					actobjid = nextMTP.GetObjectID();
				}
				
				// The same Intent is reused; putExtra replaces the command value set above.
				retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETNEXT_ENDED);
				retIntent.putExtra(ExtraConst.VAL_SUCCESS, (iI!=null));
				retIntent.putExtra(ExtraConst.VAL_IMAGEINFO, iI);
				retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
				sendBroadcast(retIntent);
				
				break;
			// A cancel request is only echoed back to the preview; no other state changes here.
			case ExtraConst.REC_GETNEXT_CANCELED:
	            Intent retIntent2 = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
	            retIntent2.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETNEXT_CANCELED);
	            sendBroadcast(retIntent2);
				break;
		}
    }

    /**
     * Mirrors HandlePreview_Next, but looks up the item before actobjid in grid order.
     */
    private void HandlePreview_Prev(int cmd, int actobjid){
    	
		switch (cmd){
			case ExtraConst.REC_GETPREV_STARTED:
	            Intent retIntent = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
	            retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETPREV_STARTED);
	            sendBroadcast(new Intent(retIntent));
				
	            // Returns null for the first entry of the map or for an id not in it, which gives
	            // an ended notice with success false.
	            MTP_FileItem nextMTP = GetPrevObject(actobjid);
	            ImageInfo iI = null;
				if (nextMTP!=null) {
					iI = ReadDecodeImage(nextMTP);
					actobjid = nextMTP.GetObjectID();
				}

				retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETPREV_ENDED);
				retIntent.putExtra(ExtraConst.VAL_SUCCESS, (iI!=null));
				retIntent.putExtra(ExtraConst.VAL_IMAGEINFO, iI);
				retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
				sendBroadcast(retIntent);
				
				break;
			case ExtraConst.REC_GETPREV_CANCELED:
	            Intent retIntent2 = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
	            retIntent2.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETPREV_CANCELED);
	            sendBroadcast(retIntent2);
				break;
		}
    }

	
    
    // ==============================================================================================
    // ===   Multiselect Handling / Invert Selection
    // ==============================================================================================
        
    private void RemoveFromMultiSelect(int objid){
    	
        // Keys are object ids as strings; an id no longer in the adapter, for example after a
        // refresh, is skipped.
        MTP_FileItem fi = adapter2.GetItemHash().get(String.valueOf(objid));
        if (fi!=null){
        	fi.SetSelected(false);
        	adapter2.notifyDataSetChanged();
        }
    	
    }
    
    private void RemoveFromList(int objid){
    	// Removes the deleted object from the adapter map first, and from both activity maps only
    	// when the adapter held it.
    	MTP_FileItem fi = adapter2.GetItemHash().remove(String.valueOf(objid));
        if (fi!=null){
        	adapter2.notifyDataSetChanged();
        	hShownMTPItems.remove(String.valueOf(objid));
        	hAllMTPItems.remove(String.valueOf(objid));
        }
    	
    }
	
    
    
    // ==============================================================================================
    // ===   Option Menu 
    // ==============================================================================================
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// All actions are added once; onPrepareOptionsMenu decides their visibility each time the
    	// menu is about to show.
    	menu.add(0, MenuConst.CNT_INVERT, 0, getString(R.string.mnu_invert)).setIcon(android.R.drawable.ic_menu_revert);
    	
    	menu.add(0, MenuConst.CNT_IMAGE_DELETE, 0, getString(R.string.mnu_delete)).setIcon(android.R.drawable.ic_menu_delete);
    	menu.add(0, MenuConst.CNT_IMAGE_SAVE, 0, getString(R.string.mnu_save)).setIcon(android.R.drawable.ic_menu_save);
    	menu.add(0, MenuConst.CNT_IMAGE_SEND, 0, getString(R.string.mnu_send)).setIcon(android.R.drawable.ic_menu_share);
    	menu.add(0, MenuConst.CNT_IMAGE_SAVE_ORIG, 0, getString(R.string.mnu_backup)).setIcon(R.drawable.ic_menu_archive);

    	menu.add(0, MenuConst.MENU_ABOUT, 0, getString(R.string.mnu_about)).setIcon(android.R.drawable.ic_menu_help);
    	menu.add(0, MenuConst.MENU_PROPERTY, 0, getString(R.string.mnu_props)).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0, MenuConst.MENU_CLEARCACHE, 0, getString(R.string.mnu_clearcache)).setIcon(android.R.drawable.ic_menu_delete);
        // Storage info and the multiselect action bar button are added only on API 12 or higher,
        // and the button always shows in the action bar.
        if (isHoneycomb_MR1) {
        	menu.add(0, MenuConst.MENU_STORINFO, 0, getString(R.string.mnu_storinfo)).setIcon(android.R.drawable.ic_menu_info_details);
        }
    	menu.add(0, MenuConst.MENU_QUIT, 0, getString(R.string.mnu_quit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        if (isHoneycomb_MR1) {
	        mnuMultiselect = menu.add(0, MenuConst.MENU_MULTISELECT, 0, "Multiselect");
	        mnuMultiselect.setIcon(R.drawable.ic_menu_mark);
	        mnuMultiselect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    	return true;
    }
    

    /**
     * Selection actions appear only in multiselect with at least one item selected; Invert appears
     * in multiselect, and clear cache is always hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Static Options
    	for (int i=0;i<menu.size();i++){
	    	if (menu.getItem(i).getItemId()==MenuConst.CNT_INVERT) menu.getItem(i).setVisible((_multiselect));
	    	if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_DELETE) menu.getItem(i).setVisible((_multiselect)&&(GetSelectItems().size()>0));
	    	if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_SAVE) menu.getItem(i).setVisible((_multiselect)&&(GetSelectItems().size()>0));
	    	if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_SEND) menu.getItem(i).setVisible((_multiselect)&&(GetSelectItems().size()>0));
	    	if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_SAVE_ORIG) menu.getItem(i).setVisible((_multiselect)&&(GetSelectItems().size()>0));
	    	if (menu.getItem(i).getItemId()==MenuConst.MENU_ABOUT) menu.getItem(i).setVisible(true);
	    	if (menu.getItem(i).getItemId()==MenuConst.MENU_PROPERTY) menu.getItem(i).setVisible(true);
	    	if (menu.getItem(i).getItemId()==MenuConst.MENU_CLEARCACHE) menu.getItem(i).setVisible(false);
	    	if (menu.getItem(i).getItemId()==MenuConst.MENU_QUIT) menu.getItem(i).setVisible(true);
    		// --- Dynamic Options ---
	    	boolean showStorageInfo=true;
            // Storage info is hidden whenever the shown level holds a device or storage item, so
            // it appears only inside a folder of a storage.
            for (MTP_FileItem f1 : hShownMTPItems.values()) {
            	if ((f1.GetType().equals(FileItemType.MTP_DEVICE))||(f1.GetType().equals(FileItemType.MTP_STORAGE))){
	        		showStorageInfo=false;
		        	break;
            	}
            }
	    	if (menu.getItem(i).getItemId()==MenuConst.MENU_STORINFO) menu.getItem(i).setVisible(showStorageInfo);
    	}
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false so the framework can handle them.
        boolean result = true;

        // Selection actions pass null, which makes the executing methods work on all selected
        // items of the adapter.
        switch (item.getItemId()) {
            case MenuConst.CNT_IMAGE_DELETE : // Delete
                Delete_MTPFiles_Dialog(null);
                break;
            case MenuConst.CNT_IMAGE_SAVE : // Save...
                Save_MTPFiles(null);
                break;
            case MenuConst.CNT_IMAGE_SEND : // Share
                Share_MTPFiles(null);
                break;    
            case MenuConst.CNT_INVERT : // Invert Selection
                InvertSelectedItems();
                break;
            case MenuConst.CNT_IMAGE_SAVE_ORIG : // Backup
                Backup_MTPFiles(null);
                break;
            case MenuConst.MENU_ABOUT: // About
            	about();
                break;
            case MenuConst.MENU_QUIT: // Exit Application
            	finish();
                break;
            case MenuConst.MENU_PROPERTY: // Preferences
            	startActivityForResult(new Intent(getApplicationContext(), Preferences.class), ExtraConst.DIALOG_PREFERENCES);
                break;
            case MenuConst.MENU_MULTISELECT: // Multiselect Switch
            	Multiselect_Switch();
                break;
            case MenuConst.MENU_STORINFO: // StorageInfo
            	ShowStorageInfo();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }
    
    /**
     * Builds an About dialog with the package version name and a help page loaded into a WebView
     * from a string resource.
     */
    public void about(){
    	// --- Get Version Info
    	String strVersion = "";
        try {
        	PackageInfo packageInfo;
            // When the package cannot be found, the label shows "Version -.-" in place of a
            // version name.
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            strVersion = "Version "+packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strVersion = "Version -.-";
        }
    	
        LayoutInflater inflater = getLayoutInflater();
        View messageView = inflater.inflate(R.layout.about, null, false);
        
        TextView textViewA = (TextView) messageView.findViewById(R.id.about_version);
        textViewA.setText(strVersion);
        
        WebView webHelp = (WebView)messageView.findViewById(R.id.webView6);
        String webDataFile = this.getString(R.string.app_helpfile_cr2_demo);
        webHelp.loadUrl(webDataFile);
        TextView textView = (TextView) messageView.findViewById(R.id.about_credits);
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
     * Counts CR2 and JPG items of the current storage, reads capacity and free space for its
     * storage id, and shows values, percentages and a pie chart in a dialog.
     */
    private void ShowStorageInfo(){
    	// --- Get Storage ID and Count Items
    	int stoid = 0;
    	boolean valid = false;
    	int cnt_jpg = 0;
    	int cnt_cr2 = 0;
    	long size_jpg = 0;
    	long size_cr2 = 0;
    	// Without a storage listing, the storage id comes from the first shown item and all counts
    	// stay 0; otherwise it comes from the first item with a nonzero id.
    	if (hAllMTPItems.size()==0){
	    	Iterator <MTP_FileItem> it = hShownMTPItems.values().iterator();
	    	if (it.hasNext()) {
	    		stoid = it.next().GetStorageID();
	    	}	
    	}else {
	        for (MTP_FileItem f1 : hAllMTPItems.values()) {
	        	if (stoid==0) stoid = f1.GetStorageID();
	        	if (f1.GetType().equals(FileItemType.MTP_CR2)){
	        		cnt_cr2++;
	        		long fisize = f1.GetFilesize();
	        		// CR2 sizes are added only when positive; JPG sizes are added as read.
	        		if (fisize>0) size_cr2 += fisize;
	        	}
	        	if (f1.GetType().equals(FileItemType.MTP_JPG)){
	        		cnt_jpg++;
	        		size_jpg += f1.GetFilesize();
	        	}
	        }
    	}
    	
        // --- Read Storage Info from Device
    	MTPStorage mInfo = glob.Read_MTPStorageInfo(stoid);
    	// No dialog at all when the storage info cannot be read.
    	if (mInfo!=null){
            // --- Capacity Info ---
            long cap = mInfo.Capacity;
            long free = mInfo.Free;
            // A capacity of 0 or less marks the values invalid; the dialog then shows the layout
            // without numbers or chart.
            long used = -1;
            if (cap>0){
            	valid = true;
            	used = cap-free;
            }else {
            	free = -1;
            }

            LayoutInflater inflater = getLayoutInflater();
            View messageView = inflater.inflate(R.layout.storageinfo, null, false);

            // --- Values in Percent
            if (valid){
	            // Example: capacity 1000, free 250, CR2 400 and JPG 100 give 25% free, 75% used,
	            // 40% CR2, 10% JPG and 25% other; a negative other share is shown as 0.
	            int perc_free = (int) (100.0*free/cap);
	            int perc_used = 100-perc_free;
	            int perc_cr2 = (int) (100.0*size_cr2/cap);
	            int perc_jpg = (int) (100.0*size_jpg/cap);
	            int perc_other = 100-(perc_free+perc_cr2+perc_jpg);
	            if (perc_other<0) perc_other=0;
	            
	        	TextView txtName = (TextView) messageView.findViewById(R.id.txtStorInfo_Name);
	            if (txtName!=null){
	            	txtName.setText(mInfo.DeviceName + " - " + mInfo.Name);
	            }
	        	TextView txtCapacity = (TextView) messageView.findViewById(R.id.txtStorInfo_Cap);
	            if (txtCapacity!=null){
	            	txtCapacity.setText(FileHelper.GetFormatedFileSize(cap));
	            }
	        	TextView txtFree = (TextView) messageView.findViewById(R.id.txtStorInfo_Free);
	            if (txtFree!=null){
	            	txtFree.setText(FileHelper.GetFormatedFileSize(free) + " ("+String.valueOf(perc_free)+"%)");
	            }
	        	TextView txtUsed = (TextView) messageView.findViewById(R.id.txtStorInfo_Used);
	            if (txtUsed!=null){
	            	txtUsed.setText(FileHelper.GetFormatedFileSize(used) + " ("+String.valueOf(perc_used)+"%)");
	            }
	            
	            // --- Paint Chart ---
	            View vChart = (View) messageView.findViewById(R.id.vieStorInfo_Chart);
	            if (vChart!=null){
		            // The same example gives 90 degrees free, 144 CR2 and 36 JPG; the other slice
		            // takes the remaining 90, so the four slices always add up to 360.
		            int angleFree = (int) (360.0*free/cap);
		            int angleUsed_cr2 = (int) (360.0*size_cr2/cap);
		            int angleUsed_jpg = (int) (360.0*size_jpg/cap);
		            int angleUsed_other = 360-(angleFree+angleUsed_cr2+angleUsed_jpg);
		            // --- Set Labels
		        	TextView txtUsed_cr2 = (TextView) messageView.findViewById(R.id.txtStorInfo_cr2Files);
		            if (txtUsed_cr2!=null){
		            	txtUsed_cr2.setText(String.valueOf(cnt_cr2)+" ("+String.valueOf(perc_cr2)+"%)");
		            }
		        	TextView txtUsed_jpg = (TextView) messageView.findViewById(R.id.txtStorInfo_jpgFiles);
		            if (txtUsed_jpg!=null){
		            	txtUsed_jpg.setText(String.valueOf(cnt_jpg)+" ("+String.valueOf(perc_jpg)+"%)");
		            }
		        	TextView txtUsed_other = (TextView) messageView.findViewById(R.id.txtStorInfo_otherFiles);
		            if (txtUsed_other!=null){
		            	txtUsed_other.setText(" ("+String.valueOf(perc_other)+"%)");
		            }
		            // --- Draw Chart ---
		            Bitmap b = Bitmap.createBitmap( 200 , 200 , Bitmap.Config.RGB_565 );
		            // The chart is drawn into a 200 by 200 bitmap and set as the background of the
		            // chart view; the slices follow each other starting at angle 0.
		            Canvas c = new Canvas( b );
		            Paint p = new Paint();
		            p.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
		            p.setColor(getResources().getColor(R.color.clrDarkGreen));
		            c.drawArc(new RectF(0, 0, 200,200), 0, angleFree, true, p);
		            p.setColor(getResources().getColor(R.color.clrOrange));
		            c.drawArc(new RectF(0, 0, 200,200), angleFree, angleUsed_cr2, true, p);
		            p.setColor(getResources().getColor(R.color.clrDarkOrange));
		            c.drawArc(new RectF(0, 0, 200,200), angleFree + angleUsed_cr2, angleUsed_jpg, true, p);
		            p.setColor(getResources().getColor(R.color.clrBrown));
		            c.drawArc(new RectF(0, 0, 200,200), angleFree + angleUsed_cr2 + angleUsed_jpg,angleUsed_other,true, p);
		            vChart.setBackgroundDrawable(new BitmapDrawable(b));
	            }
            }
            
            // The dialog is shown for valid and invalid capacity alike.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(R.string.app_name_cr2_demo);
            builder.setView(messageView);
            builder.create();
            builder.show();

        }
    }
    
    /**
     * Rebuilds the shown level for the parent that the go-to-parent item names: the device root,
     * the storage list, or the parent folder filtered from hAllMTPItems.
     */
    private void ShowMTPParentDirectory(MTP_FileItem fi) {
    	inLiteList=0;
    	threadinglist.clear();
    	hShownMTPItems.clear();
    	// The thumbnail queue, the lite count and the shown map are reset before anything for the
    	// new level is added.
    	System.gc();

    	// The selection is cleared on the old adapter; RefreshItems below replaces it.
    	ClearSelectedItems();
    	// The cast needs a go-to-parent item; both callers pass only such items.
    	switch (((MTP_GotoParentItem)fi).GetParentType()){
    		case MTP_DEVICE:
    			hAllMTPItems.clear();
    			// Back at device level, both maps hold just the device item under key "-1".
    			hAllMTPItems.put(String.valueOf(-1), glob.Read_MTPRoot());
    			hShownMTPItems = (LinkedHashMap<String, MTP_FileItem>) hAllMTPItems.clone();
    			txtFolderViewFolder.setText("");
    			break;
    		case MTP_STORAGE:
    			// The storage list gets its own go-to-parent item that leads back to the device
    			// level.
    			MTP_DeviceItem root = glob.Read_MTPRoot();
    		    MTP_GotoParentItem pi = new MTP_GotoParentItem(this,root.GetFilenameOnly(),-1,-1,-1,FileItemType.MTP_DEVICE);
    			hAllMTPItems.clear();    			
    			hAllMTPItems.put(pi.GetObjectID_s(),pi);
    			hShownMTPItems = (LinkedHashMap<String, MTP_FileItem>) hAllMTPItems.clone();
    			hShownMTPItems.putAll(glob.Read_MTP_Storages()); // Add Storages
    			txtFolderViewFolder.setText(root.GetFilenameOnly());
       	 		break;
    		case MTP_DIRECTORY:
               	// A parent object id of 0 marks a folder at the root of a storage; the matching
               	// storage gets a go-to-parent item of storage type.
               	if (fi.GetParentObjectID()==0){ // Root of Storage
            	    // --- Check if Parent is a Storage Root + ID
            		boolean found = false;
            		LinkedHashMap<String, MTP_FileItem> hStor = glob.Read_MTP_Storages();
                    for (Object st1 : hStor.values()) {
                    	MTP_StorageItem st = (MTP_StorageItem)st1; 
                    	if (st.GetStorageID() == fi.GetStorageID()){
                            MTP_GotoParentItem pi1 = new MTP_GotoParentItem(this,fi.GetFilenameOnly(),fi.GetStorageID(),0,-1,FileItemType.MTP_STORAGE);
                    		hShownMTPItems.put(pi1.GetObjectID_s(),pi1);
                    		found = true;
                        	break;
                    	}
                    }
                    // When no storage matches the id, the view falls back to the device root and
                    // the break leaves the switch; the folder listing after it is skipped.
                    if (!found){
                    	// --- Storage not found, back to device root ---
            			hAllMTPItems.clear();
            			hAllMTPItems.put(String.valueOf(-1), glob.Read_MTPRoot());
            			hShownMTPItems = (LinkedHashMap<String, MTP_FileItem>) hAllMTPItems.clone();
            			txtFolderViewFolder.setText("");
            			break;
                    }
                }else{
        			// For deeper folders the parent's parent is read from the device; a failed
        			// read also falls back to the device root.
        			MtpObjectInfo mInfo = glob.Read_MTP_ObjectInfo(fi.GetParentObjectID());
        			if (mInfo==null){
            			hAllMTPItems.clear();
            			hAllMTPItems.put(String.valueOf(-1), glob.Read_MTPRoot());
            			hShownMTPItems = (LinkedHashMap<String, MTP_FileItem>) hAllMTPItems.clone();
            			txtFolderViewFolder.setText("");
            			break;
        			}
        			// The new go-to-parent item carries the parent folder's name, storage, handle
        			// and own parent, so a further back step can go up again.
        			MTP_GotoParentItem pi1 = new MTP_GotoParentItem(this,mInfo.getName(),mInfo.getStorageId(),mInfo.getObjectHandle(),mInfo.getParent(),FileItemType.MTP_DIRECTORY);
               		hShownMTPItems.put(pi1.GetObjectID_s(),pi1);
        		}
             	// Lists every known object whose parent matches, including folders and unsupported
             	// files; only supported images count toward the lite limit.
             	inLiteList = 0;
            	for (Object st1 : hAllMTPItems.values()) {
            		MTP_FileItem f = (MTP_FileItem)st1; 
                    if (f.GetParentObjectID() == fi.GetParentObjectID()){
                        if ((f.GetType().equals(FileItemType.MTP_CR2)) || (f.GetType().equals(FileItemType.MTP_JPG)) ||
                        	(showARW && fi.GetType().equals(FileItemType.MTP_ARW)) || (showNEF && fi.GetType().equals(FileItemType.MTP_NEF))) {
                        	// Example: with the lite limit of 5, the first five supported images
                        	// are marked and queued when uncached, and a sixth is listed but
                        	// neither marked nor queued.
                        	if ((!isLite)||(inLiteList<inLiteListLimit)){
	                        	inLiteList++;
	                        	f.SetRead(true);
	                        	// Images whose thumbnail is already cached by file name are not
	                        	// queued again.
	                        	if (!glob.ExistThumbToCache(f.GetFilenameOnly())){
	                        		threadinglist.add(f);
	                        	}
                        	}
                        }
                        hShownMTPItems.put(f.GetObjectID_s(),f);
                    }
            	}
                // The label shows the full device path of the folder now listed.
                txtFolderViewFolder.setText(glob.Read_MTP_FullPath(fi.GetStorageID(), fi.GetParentObjectID()));
                break;
     	 		
    	}
    	// Thumbnail fetching starts before the new adapter is set; the handler updates items
    	// through whichever adapter is current.
    	HandleThreadingList();
    	RefreshItems();
	}
	
	/**
	 * Opens the level under the tapped item: the storage list for a device, the storage root for a
	 * storage, or a subfolder, each headed by a go-to-parent item.
	 */
	private void ShowMTPSubDirectory(MTP_FileItem fi) {
		inLiteList=0;
		int storid = fi.GetStorageID();
		int objid = fi.GetObjectID();
    	threadinglist.clear();
		hShownMTPItems.clear();
    	System.gc();

    	ClearSelectedItems();
		switch (fi.GetType()){
			// A device item leads to the storage list; its go-to-parent item keeps the device's
			// own ids.
			case MTP_DEVICE:
				MTP_GotoParentItem pi = new MTP_GotoParentItem(this,fi.GetFilenameOnly(),storid,objid,fi.GetParentObjectID(),FileItemType.MTP_DEVICE);
				hShownMTPItems.put(pi.GetObjectID_s(),pi);
				hShownMTPItems.putAll(glob.Read_MTP_Storages());
				break;
			// There is no break here: after its parent item is added and all objects of the
			// storage are read into hAllMTPItems, the storage case falls through to the listing
			// below.
			case MTP_STORAGE:
				MTP_GotoParentItem pi1 = new MTP_GotoParentItem(this,fi.GetFilenameOnly(),storid,objid,fi.GetParentObjectID(),FileItemType.MTP_STORAGE);
				hShownMTPItems.put(pi1.GetObjectID_s(),pi1);
				// The listing is cloned, so later removals from hAllMTPItems leave the map that
				// glob returned as it was.
				hAllMTPItems = (LinkedHashMap<String, MTP_FileItem>) glob.Read_MTP_AllObjectsFromStorage(fi.GetStorageID()).clone(); 
			// The folder listing runs for storages and folders; storages skip this second parent
			// item because they already added one of storage type.
			default:
				if (!fi.GetType().equals(FileItemType.MTP_STORAGE)){
					MTP_GotoParentItem pi2 = new MTP_GotoParentItem(this,fi.GetFilenameOnly(),storid,objid,fi.GetParentObjectID(),FileItemType.MTP_DIRECTORY);
					hShownMTPItems.put(pi2.GetObjectID_s(),pi2);
				}
		        for (Object entry : hAllMTPItems.values()) {
		        	MTP_FileItem f = (MTP_FileItem)entry; 
		            // Children are matched by parent id against the tapped item's object id.
		            if (f.GetParentObjectID() == fi.GetObjectID()){
		                if ((f.GetType().equals(FileItemType.MTP_CR2)) || (f.GetType().equals(FileItemType.MTP_JPG)) ||
                        	(showARW && fi.GetType().equals(FileItemType.MTP_ARW)) || (showNEF && fi.GetType().equals(FileItemType.MTP_NEF))) {
	                    	// Same lite rule as in ShowMTPParentDirectory, but here the counted
	                    	// images are enabled through SetAllowed, which is what tap handling
	                    	// and downloads check.
	                    	if ((!isLite)||(inLiteList<inLiteListLimit)){
		                    	inLiteList++;
	                			f.SetAllowed(true);
	                			if (!glob.ExistThumbToCache(f.GetFilenameOnly())){
	                				threadinglist.add(f);
	                			}
	                    	}
		                }
		                hShownMTPItems.put(f.GetObjectID_s(),f);
		            }
		        }
		        break;
		}		
        // The label shows the path for the tapped object's storage and id.
        txtFolderViewFolder.setText(glob.Read_MTP_FullPath(storid, objid));
		HandleThreadingList();
		RefreshItems();
	}
	
	/**
	 * Registers the shown map with glob and builds a new adapter over it, which also drops any
	 * selection state the old adapter held.
	 */
	private void RefreshItems(){
        glob.SetActiveList(hShownMTPItems);

        // --- Recreate Adapter ---
		adapter2 = new MTP_FileItemAdapter(this, hShownMTPItems, _pref_smallthumbs, false, false);			

		gridview.setAdapter(adapter2);
    }
    
	private void HandleThreadingList(){
        if (mChildHandler!=null){
        	// Drops thumbnail requests still queued for a previous level before queuing the new
        	// ones.
        	mChildHandler.removeMessages(0);
	        if (threadinglist.size()>0){
			    // The dialog is indeterminate and not cancelable; mAdapterSetHandler dismisses it
			    // once the queue is empty.
			    pd = ProgressDialog.show(this, "", getString(R.string.lbl_inProgress), true, false);
	        }
	        
	        // --- Handle RAW Thread in List ---
	        for (MTP_FileItem ci : threadinglist){
	        	// Each request carries one item in msg.obj; the reader thread handles them one at
	        	// a time in order.
	        	Message msg = mChildHandler.obtainMessage(0);
	        	msg.obj = ci;
	        	mChildHandler.sendMessage(msg);
	        }
        	
        }
        
    }
	
    
    // ==============================================================================================
    // ===   Context Menu
    // ==============================================================================================
        
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The long-pressed position is mapped back to its item through the adapter.
		MTP_FileItem fi = (MTP_FileItem) adapter2.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// The menu is built only for enabled image items; other items get no context menu.
		if (((fi.GetType().equals(FileItemType.MTP_CR2))||(fi.GetType().equals(FileItemType.MTP_JPG)) ||
			 (showARW && fi.GetType().equals(FileItemType.MTP_ARW)) || (showNEF && fi.GetType().equals(FileItemType.MTP_NEF))) && 
			 (fi.GetAllowed())){
			menu.setHeaderTitle(getString(R.string.lbl_img_File));
			// In multiselect the entries stay hidden, since the options menu then acts on the
			// selection instead.
			menu.add(0, MenuConst.CNT_IMAGE_DELETE, 0, getString(R.string.mnu_delete)).setVisible((!_multiselect));
			menu.add(0, MenuConst.CNT_IMAGE_SAVE, 0, getString(R.string.mnu_save)).setVisible((!_multiselect));
			menu.add(0, MenuConst.CNT_IMAGE_SEND, 0, getString(R.string.mnu_send)).setVisible((!_multiselect));
			menu.add(0, MenuConst.CNT_IMAGE_SAVE_ORIG, 0, getString(R.string.mnu_backup)).setVisible((!_multiselect));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;       
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
		// The pressed item is passed on, so each action works on that one item rather than on the
		// selection.
		MTP_FileItem fi = (MTP_FileItem) adapter2.getItem(menuInfo.position);
        switch (item.getItemId()) {
        	case MenuConst.CNT_IMAGE_DELETE : // Delete
                Delete_MTPFiles_Dialog(fi);
       		    break;
            case MenuConst.CNT_IMAGE_SAVE : // Save
            	Save_MTPFiles(fi);
                break;
            case MenuConst.CNT_IMAGE_SEND : // Share
                Share_MTPFiles(fi);
                break;    
            case MenuConst.CNT_IMAGE_SAVE_ORIG : // Backup
                Backup_MTPFiles(fi);
                break;
            default:
                result = false;
                break;
        }        
		return result;
	}
		
	
    // ==============================================================================================
    // ===   MTP Thread/Handler
    // ==============================================================================================
    
    private final BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
        // Handles the result of a USB permission request and shows the device in the grid once
        // permission is granted.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extras are read only for the permission action; other actions are ignored.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // The device is kept in the field even when permission is denied.
                    device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // On grant, glob opens the device and reads its info; when no info can be
                    // read, the grid stays unchanged.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        glob.SetDevice(device);
                        MtpDeviceInfo mInfo = glob.GetDeviceInfo();
                        if (mInfo!=null){
                        	MTP_DeviceItem r = new MTP_DeviceItem(mContext, mInfo.getModel(), RootType.MTP);
                        	// The device item goes under key "-1", the same key the navigation
                        	// uses for the device root, and a new adapter shows it.
                        	hShownMTPItems.put(String.valueOf(-1), r);
                    		adapter2 = new MTP_FileItemAdapter(context, hShownMTPItems, _pref_smallthumbs,false, false);
                    		gridview.setAdapter(adapter2);
                        }
                    }else {
                        Log.d("TAG", "permission denied for device " + device);
                    }
                }
            }
        }
    };

	/**
	 * Last USB device reported by a permission broadcast.
	 */
	UsbDevice device;
 
    /**
     * Ends the activity and closes the MTP connection as soon as any USB device is detached; any
     * exception in those steps is swallowed.
     */
    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver(){
	    @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
			    synchronized(this){
			       try{
			       	Toast.makeText(mContext, R.string.lbl_usb_detached, Toast.LENGTH_SHORT).show();
			       	((Activity)mContext).finish();
                   glob.CloseConnection();
			       }catch (Exception ex){
			       }
			    }
			}
	    }
    };
    
    /**
     * Serves requests from the preview activity and answers each on ACT_MTPSERVICEPREVIEW.
     */
    private final BroadcastReceiver messageReceiverMTP = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared ignoring case; the command extra chooses the request.
            if (action.equalsIgnoreCase(ExtraConst.ACT_MTPSERVICEMAIN)) {
                Bundle extra = intent.getExtras();
                int cmd = extra.getInt(ExtraConst.VAL_COMMAND);
                switch (cmd) {
                	// Returns the storage, parent and file name of the object that the preview
                	// holds, together with the resize value and destination it sent, so the
                	// preview can fetch the file itself.
                	case ExtraConst.REC_GETOBJECT_STARTED:    // Send File
                		{
	                		int actobjid_get = extra.getInt(ExtraConst.VAL_OBJECTID);
	           				int resize_get = extra.getInt(ExtraConst.VAL_RESIZE);
	           				String destpath_get = extra.getString(ExtraConst.VAL_DESTPATH);
	
	    		            // The lookup uses the adapter's map, so only objects of the level on
	    		            // screen can be answered; any other id gets success false.
	    		            MTP_FileItem fi = GetCurrentObject(actobjid_get);
	    					Intent retIntent;
	                        retIntent = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
	               		    retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETOBJECT_ENDED);
	               		    retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid_get);
	
	    					if (fi!=null){
	    					      
	    					      retIntent.putExtra(ExtraConst.VAL_SUCCESS, true);
	    					      retIntent.putExtra(ExtraConst.VAL_STORAGEID,fi.GetStorageID());
	    					      retIntent.putExtra(ExtraConst.VAL_PARENTOBJECTID, fi.GetParentObjectID());
	    					      retIntent.putExtra(ExtraConst.VAL_FILE, fi.GetFilenameOnly());
	     					      retIntent.putExtra(ExtraConst.VAL_RESIZE, resize_get); // Destination Size
	     					      retIntent.putExtra(ExtraConst.VAL_DESTPATH, destpath_get);
	    					} else {
	      					      retIntent.putExtra(ExtraConst.VAL_SUCCESS, false);
	    					}
	              			    
	              		    sendBroadcast(retIntent);
                		}
                		break;
                	// Same as the request above, but without a destination path.
                	case ExtraConst.REC_GETOBJECTSHARE_STARTED:    // Send File for Share
                		{
	                		int actobjid_sha = extra.getInt(ExtraConst.VAL_OBJECTID);
	           				int resize_sha = extra.getInt(ExtraConst.VAL_RESIZE);
	    		            MTP_FileItem fi_sha = GetCurrentObject(actobjid_sha);
	    					Intent retIntent_sha;
	                        retIntent_sha = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
	               		    retIntent_sha.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETOBJECTSHARE_ENDED);
	               		    retIntent_sha.putExtra(ExtraConst.VAL_OBJECTID, actobjid_sha);
	
	    					if (fi_sha!=null){
	    					      
	    					      retIntent_sha.putExtra(ExtraConst.VAL_SUCCESS, true);
	    					      retIntent_sha.putExtra(ExtraConst.VAL_STORAGEID,fi_sha.GetStorageID());
	    					      retIntent_sha.putExtra(ExtraConst.VAL_PARENTOBJECTID, fi_sha.GetParentObjectID());
	    					      retIntent_sha.putExtra(ExtraConst.VAL_FILE, fi_sha.GetFilenameOnly());
	     					      retIntent_sha.putExtra(ExtraConst.VAL_RESIZE, resize_sha); // Destination Size
	    					} else {
	      					      retIntent_sha.putExtra(ExtraConst.VAL_SUCCESS, false);
	    					}
	              			    
	              		    sendBroadcast(retIntent_sha);
                		}
                		break;
                    // Ended values also reach HandlePreview_Next and HandlePreview_Prev, where no
                    // case matches, so they produce no reply.
                    case ExtraConst.REC_GETNEXT_STARTED:
                	case ExtraConst.REC_GETNEXT_CANCELED:
                	case ExtraConst.REC_GETNEXT_ENDED:
                		{
		         			int actobjid_next = extra.getInt(ExtraConst.VAL_OBJECTID);
	         				HandlePreview_Next(cmd, actobjid_next);
                		}
	         			break;
                	case ExtraConst.REC_GETPREV_STARTED:
                	case ExtraConst.REC_GETPREV_CANCELED:
                	case ExtraConst.REC_GETPREV_ENDED:
                		{
		         			int actobjid_prev = extra.getInt(ExtraConst.VAL_OBJECTID);
	         				HandlePreview_Prev(cmd, actobjid_prev);
                		}
	         			break;
                }
            }
        }
    };
    
    /**
     * Turns progress broadcasts from the worker threads into the progress dialog, selection
     * changes, counters and toasts.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ExtraConst.ACT_MTPSERVICEBMPIO)) {
                Bundle extra = intent.getExtras();
                int sender = extra.getInt(ExtraConst.VAL_SENDER);
                // Only broadcasts marked as coming from this thumbnailer are handled.
                if (sender==ExtraConst.SENDER_MTPTHUMBNAILER){
                    Bundle data = (intent.getExtras());
                    switch (data.getInt(ExtraConst.VAL_COMMAND)) {
                    // Each started notice builds a new horizontal progress dialog sized to the
                    // item total; its cancel button stops bmpIO's work for this sender and sets
                    // th_cancel for the worker thread.
                    case ExtraConst.REC_DELETE_STARTED: // Delete started
		                int cntmax = extra.getInt(ExtraConst.VAL_TOTAL);
                    	pd = new ProgressDialog(mContext);
						pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								bmpIO.StopAll(ExtraConst.SENDER_MTPTHUMBNAILER);
								th_cancel = true;
							}
						});
    			        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    					pd.setTitle("");
    					pd.setMessage(getString(R.string.lbl_inProgress)); 
    					pd.setIndeterminate(false);
    					pd.setCancelable(false);
    					pd.setMax(cntmax);
    					pd.show();
                    	break;
                    case ExtraConst.REC_BACKUP_STARTED: // Backup started
		                int cntmax2 = extra.getInt(ExtraConst.VAL_TOTAL);
                    	pd = new ProgressDialog(mContext);
						pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								bmpIO.StopAll(ExtraConst.SENDER_MTPTHUMBNAILER);
								th_cancel = true;
							}
						});
    			        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    					pd.setTitle("");
    					pd.setMessage(getString(R.string.lbl_inProgress)); 
    					pd.setIndeterminate(false);
    					pd.setCancelable(false);
    					pd.setMax(cntmax2);
    					pd.show();
                    	break;
                    // A deleted object is removed from the adapter and both maps, and the bar
                    // advances by one.
                    case ExtraConst.REC_DELETE_OK: // Object deleted
                    	{
		                	String sMsg = extra.getString(ExtraConst.VAL_FILE);
		                	int objid_saok = extra.getInt(ExtraConst.VAL_OBJECTID);
		                	RemoveFromList(objid_saok);
		                	if (pd!=null) pd.incrementProgressBy(1);
		                	files_saved_count++;
                    	}
	                	break;	                	
                    // A saved, shared or backed up object is deselected and counted as done.
                    case ExtraConst.REC_SAVE_OK:
                    case ExtraConst.REC_SHARE_OK:
                    case ExtraConst.REC_BACKUP_OK: // Object saved
                    	{
		                	String sMsg = extra.getString(ExtraConst.VAL_FILE);
		                	int objid_saok = extra.getInt(ExtraConst.VAL_OBJECTID);
		                	RemoveFromMultiSelect(objid_saok);
		                	if (pd!=null) pd.incrementProgressBy(1);
		                	files_saved_count++;
                    	}
	                	break;	                	
                    // A failed object is also deselected, so a later selection action does not
                    // include it again.
                    case ExtraConst.REC_SAVE_FAILED:
                    case ExtraConst.REC_SHARE_FAILED:
                    case ExtraConst.REC_BACKUP_FAILED: // Object copy error
                    	{
		                	String sMsg = extra.getString(ExtraConst.VAL_FILE);
		                	int objid_safa = extra.getInt(ExtraConst.VAL_OBJECTID);
		                	RemoveFromMultiSelect(objid_safa);
		                	if (pd!=null) pd.incrementProgressBy(1);
		                	files_notsaved_count++;
                    	}
	                	break;	                	
                    // Example: with 3 saved and 1 failed, the toast reports the 1 failure; the
                    // saved count is shown only when nothing failed.
                    case ExtraConst.REC_SAVE_ENDED:
                    case ExtraConst.REC_BACKUP_ENDED: // Save / Backup done
                    	{
                        	Multiselect_Disable();
		                	if (pd!=null) pd.dismiss();
		                	if (files_notsaved_count>0){
		                		Toast.makeText(mContext, String.valueOf(files_notsaved_count) + " " + getString(R.string.lbl_saved_not_images), Toast.LENGTH_SHORT).show();
		                	}else{
		                		Toast.makeText(mContext, String.valueOf(files_saved_count) + " " + getString(R.string.lbl_saved_images), Toast.LENGTH_SHORT).show();
		                	}
		                	files_notsaved_count = 0;
		    				files_saved_count = 0;
                    	}
	                	break;	                	
                    // Ending a delete leaves multiselect and resets the counters without a toast.
                    case ExtraConst.REC_DELETE_ENDED: // Delete done
                    	{
                        	Multiselect_Disable();
		                	if (pd!=null) pd.dismiss();
		                	files_notsaved_count = 0;
		    				files_saved_count = 0;
                    	}
	                	break;	                	
                    // Canceling closes the dialog and resets the counters but keeps multiselect
                    // and the remaining selection.
                    case ExtraConst.REC_SAVE_CANCELED:
                	case ExtraConst.REC_SHARE_CANCELED:
                	case ExtraConst.REC_BACKUP_CANCELED:
                	case ExtraConst.REC_DELETE_CANCELED: // Canceled
		                	if (pd!=null) pd.dismiss();
  	    				files_notsaved_count = 0;
                		files_saved_count = 0;
                	break;	                	
                    // Ending a share leaves multiselect, then sends the listed files to a chooser
                    // as one ACTION_SEND_MULTIPLE intent of type image/jpeg.
                    case ExtraConst.REC_SHARE_ENDED: // Share done
                    {
	                	String[] lst = extra.getStringArray(ExtraConst.VAL_SHAREDFILES);
                    	Multiselect_Disable();
	                	if (pd!=null) pd.dismiss();
	                	files_notsaved_count = 0;
	    				files_saved_count = 0;
	    				if (lst!=null){
		                	ArrayList<Uri> uris = new ArrayList<Uri>();
		                	Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		                	share.setType("image/jpeg");
		                	for (String sh : lst)	{
		                		// Each shared path becomes a file URI.
		                		Uri u = Uri.fromFile(new File(sh));
		                		uris.add(u);
		                	}
		                	share.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		                	    	
		                	startActivity(Intent.createChooser(share, "Share Image"));
	    				}
                    }
                	break;	                	
                    // The file and id extras are read but not used; only the bar and the failure
                    // counter change.
                    case ExtraConst.REC_DELETE_FAILED: // Object delete error
	                	extra.getString(ExtraConst.VAL_FILE);
	                	extra.getInt(ExtraConst.VAL_OBJECTID);
	                	if (pd!=null) pd.incrementProgressBy(1);
	                	files_notsaved_count++;
                    	break;
                    // Same dialog setup as for delete and backup, sized to the number of items to
                    // share.
                    case ExtraConst.REC_SHARE_STARTED: // Share started
                    {
		                int cntmax3 = extra.getInt(ExtraConst.VAL_TOTAL);
						pd = new ProgressDialog(mContext);
						pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								bmpIO.StopAll(ExtraConst.SENDER_MTPTHUMBNAILER);
								th_cancel = true;
							}
						});
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.setTitle("");
						pd.setMessage(getString(R.string.lbl_inProgress));
						pd.setIndeterminate(false);
						pd.setCancelable(false);
						pd.setMax(cntmax3);
						pd.show();
                    }
                	break;
                    case ExtraConst.REC_SAVE_STARTED: // Copy started
		                int cntmax4 = extra.getInt(ExtraConst.VAL_TOTAL);
						pd = new ProgressDialog(mContext);
						pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								bmpIO.StopAll(ExtraConst.SENDER_MTPTHUMBNAILER);
								th_cancel = true;
							}
						});
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.setTitle("");
						pd.setMessage(getString(R.string.lbl_inProgress)); 
						pd.setIndeterminate(false);
						pd.setCancelable(false);
						pd.setMax(cntmax4);
						pd.show();
						break;
                    }
                }
            }
        }
    };

    
    // ==============================================================================================
    // ===   FileIO Handling (Delete, Save, Share, Backup)
    // ==============================================================================================
    
    private void Delete_MTPFiles_Dialog(final MTP_FileItem fi){
    	// --- Prompt Dialog ---
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        // Only the positive button deletes; a null item means all selected items.
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	Delete_MTPFiles_Exec(fi);
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                // --- No button clicked ---
	                break;
	            }
	        }};
	    // Delete asks for confirmation first, since it removes objects from the device.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.lbl_delete_image))
	    	.setPositiveButton(getString(R.string.lbl_yes), dialogClickListener)
	    	.setNegativeButton(getString(R.string.lbl_no), dialogClickListener).show();		
    }
    
    /**
     * Builds the item list, resets th_cancel and hands the list to DeleteThread through the shared
     * fields.
     */
    private void Delete_MTPFiles_Exec(MTP_FileItem fi){
	    List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
	    if (fi!=null){
	    	lst.add(fi);
	    }else{
		    lst = GetSelectItems();
	    }	    
	    // Cancel is reset before the thread starts, so a cancel from an earlier run cannot stop
	    // this one.
	    this.th_cancel = false;
		sFileIODestPath = null;
		lstFileIO = lst;
		new DeleteThread().start();
    }

    /**
     * Picks the target folder, asks for it when the preference says so, then checks that it exists
     * before saving.
     */
    private void Save_MTPFiles(MTP_FileItem fi){
		// An empty last folder is replaced by the preference path, so the remembered path is never
		// empty here.
		if (lastDestPath_Save.equals("")){lastDestPath_Save = _pref_savetopath;}
	    if (_pref_showsavetopath){
	    	Save_MTPFiles_SaveToDialog(fi,_pref_rememberlastpath_save ? lastDestPath_Save : _pref_savetopath);
	    } else {
	    	Save_MTPFiles_CheckPathExist(fi,_pref_rememberlastpath_save ? lastDestPath_Save : _pref_savetopath);
	    }
    }
    
    /**
     * Lets the user edit the target folder; confirming continues the save with the edited path.
     */
    private void Save_MTPFiles_SaveToDialog(final MTP_FileItem fi, String destpath) {
		final EditText input = new EditText(this);
        input.setText(destpath);
     
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	String dpath = input.getText().toString().trim();
		        	// A slash is added when missing, since the path is joined directly with file
		        	// names later; "/sdcard/pics" becomes "/sdcard/pics/".
		        	if (!dpath.endsWith("/")) dpath += "/";
		        	Save_MTPFiles_CheckPathExist(fi, dpath);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setMessage(getString(R.string.lbl_savetopath))
		.setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
		.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();		
    }
   
    
    /**
     * A folder that exists continues to resizing or straight to saving; any other path asks
     * whether to create it.
     */
    private void Save_MTPFiles_CheckPathExist(final MTP_FileItem fi, final String destpath){
    	File f = new File(destpath);
    	if (f==null){
	    	Save_MTPFiles_CreatePathDialog(fi, destpath);
    	} else if (!f.isDirectory()){ // Not a directory, create Path ?
    		Save_MTPFiles_CreatePathDialog(fi, destpath);
    	} else {
			// The resize dialog appears only when the preference is on; otherwise size 0 is
			// passed.
			if (_pref_showresizing){
				ShowSaveResizeDialog(fi, destpath);
			} else {
				Save_MTPFiles_Exec(fi,destpath,0);
			}    		
    	}
    }
    
    /**
     * Confirming creates the folder with mkdirs and runs the check again; when creation failed,
     * the check asks once more.
     */
    private void Save_MTPFiles_CreatePathDialog(final MTP_FileItem fi, final String destpath) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	File f = new File(destpath);
		        	f.mkdirs();
		        	Save_MTPFiles_CheckPathExist(fi,destpath);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lbl_savetopathcreate))
		.setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
		.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();		

    }
    
    /**
     * Offers the size names from a resource array; the chosen index selects the matching value
     * from a parallel array of numbers.
     */
    public void ShowSaveResizeDialog(final MTP_FileItem fi, final String destPath)
    {
    	final String[] sRN = mContext.getResources().getStringArray(R.array.resizing_names);
    	final String[] sRV = mContext.getResources().getStringArray(R.array.resizing_items);
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle("Resize to");
	    builder.setItems(sRN, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	int length = 0;
	        	try {
	        		// A value that does not parse gives 0, the same size used when resizing is
	        		// off.
	        		length = Integer.parseInt(sRV[item]);
	        	}catch (Exception ex){}
	    		Save_MTPFiles_Exec(fi,destPath,length); 
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
    }
    
    
    /**
     * Stores the list, size and folder in the shared fields that CopySaveThread reads, then starts
     * it.
     */
    private void Save_MTPFiles_Exec(MTP_FileItem fi, String destpath, int length){
	    List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
	    if (fi!=null){
	    	lst.add(fi);
	    }else{
		    lst = GetSelectItems();
	    }
	    // Cancel is reset before the thread starts; th_resize takes the chosen size.
	    this.th_cancel = false;
	    this.th_resize = length;
		sFileIODestPath = destpath;
		lstFileIO = lst;
		
		// The folder is remembered only when the preference asks for it.
		if (_pref_rememberlastpath_save){
			lastDestPath_Save = destpath;
		}
		new CopySaveThread().start();
    	
    }
    /**
     * Same flow as saving, but with the backup preferences and without resizing; backup copies the
     * downloaded file as it is.
     */
    private void Backup_MTPFiles(MTP_FileItem fi){
		// An empty last backup folder falls back to the backup preference path.
		if ("".equals(lastDestPath_Backup)){lastDestPath_Backup = _pref_backuppath;}
	    if (_pref_showbackuppath){
	    	Backup_MTPFiles_SaveToDialog(fi,_pref_rememberlastpath_backup ? lastDestPath_Backup : _pref_backuppath);
	    } else {
	    	Backup_MTPFiles_CheckPathExist(fi,_pref_rememberlastpath_backup ? lastDestPath_Backup : _pref_backuppath);
	    }
    }
    
    /**
     * Same path dialog as for saving, continuing with the backup check.
     */
    private void Backup_MTPFiles_SaveToDialog(final MTP_FileItem fi, String destpath) {
		final EditText input = new EditText(this);
        input.setText(destpath);
     
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	String dpath = input.getText().toString().trim();
		        	if (!dpath.endsWith("/")) dpath += "/";
		        	Backup_MTPFiles_CheckPathExist(fi, dpath);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setMessage(getString(R.string.lbl_savetopath))
		.setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
		.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();		
    }

    /**
     * An existing folder starts the backup; any other path asks whether to create it.
     */
    private void Backup_MTPFiles_CheckPathExist(final MTP_FileItem fi, final String destpath){
    	File f = new File(destpath);
    	if (f==null){
	    	Backup_MTPFiles_CreatePathDialog(fi, destpath);
    	} else if (!f.isDirectory()){ // Not a directory, create Path ?
    		Backup_MTPFiles_CreatePathDialog(fi, destpath);
    	} else {
    		Backup_MTPFiles_Exec(fi,destpath);    		
    	}
    }    

    /**
     * Confirming creates the folder and checks again.
     */
    private void Backup_MTPFiles_CreatePathDialog(final MTP_FileItem fi, final String destpath) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	File f = new File(destpath);
		        	f.mkdirs();
		        	Backup_MTPFiles_CheckPathExist(fi,destpath);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lbl_savetopathcreate))
		.setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
		.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();		

    }

    /**
     * Stores the list and folder in the shared fields, optionally remembers the folder, and starts
     * BackupThread.
     */
    private void Backup_MTPFiles_Exec(MTP_FileItem fi, String destpath){
	    List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
	    if (fi!=null){
	    	lst.add(fi);
	    }else{
		    lst = GetSelectItems();
	    }
	    this.th_cancel = false;
		sFileIODestPath = destpath;
		lstFileIO = lst;
		
		if (_pref_rememberlastpath_backup){
			lastDestPath_Backup = destpath;
		}
		new BackupThread().start();
    }

    /**
     * Sharing needs no folder, only an optional size from the resize dialog.
     */
    private void Share_MTPFiles(MTP_FileItem fi){
    	
	    if (_pref_showresizing){
	    	ShowShareResizeDialog(fi);
	    } else {
			Share_MTPFiles_Exec(fi,0);
	    }
    }

    /**
     * Same size choice as for saving; a value that does not parse gives 0.
     */
    public void ShowShareResizeDialog(final MTP_FileItem fi)
    {
    	final String[] sRN = mContext.getResources().getStringArray(R.array.resizing_names);
    	final String[] sRV = mContext.getResources().getStringArray(R.array.resizing_items);
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle("Resize to");
	    builder.setItems(sRN, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	int length = 0;
	        	try {
	        		length = Integer.parseInt(sRV[item]);
	        	}catch (Exception ex){}
				Share_MTPFiles_Exec(fi,length);
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	    
    }
    
    /**
     * Stores the list and size and starts ShareThread; the destination field is set to null
     * because sharing has no target folder.
     */
    private void Share_MTPFiles_Exec(MTP_FileItem fi, int length){
		
	    List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
	    if (fi!=null){
	    	lst.add(fi);
	    }else{
		    lst = GetSelectItems();
	    }
	    
	    this.th_cancel = false;
	    this.th_resize = length;
		sFileIODestPath = null;
		lstFileIO = lst;
		new ShareThread().start();
    }


    
    // ==============================================================================================
    // ===   Other Options 
    // ==============================================================================================
       
    private void ClearCacheDir(){

    	// With the full clear preference, every file in the external cache folder is deleted;
    	// otherwise only files with image extensions.
    	String tmpPath = getExternalCacheDir().getAbsolutePath();
    	File[] files = new File(tmpPath).listFiles();
    	for (File f: files){
    		if (_pref_clearcache){
    			f.delete();
    		}else if (
    				(f.getAbsolutePath().toLowerCase().endsWith(".jpg")) ||
    				(f.getAbsolutePath().toLowerCase().endsWith(".cr2")) ||
                    (showNEF && f.getAbsolutePath().toLowerCase().endsWith(".nef"))||
                    (showARW && f.getAbsolutePath().toLowerCase().endsWith(".arw"))
    				){
    			// The extension test is case insensitive; names such as "img_0001.l.jp_" match
    			// none of these endings, so they remain unless the full clear preference is on.
    			f.delete();
    		}
    	}
    }

    /**
     * Turns multiselect on and shows the clear icon on the button and the menu item, whichever of
     * them exists.
     */
    private void Multiselect_Enable(){
        _multiselect = true;
        ImageView imgButtonMultiselect = (ImageView) findViewById(R.id.imgbtnMultiselect);
        if (imgButtonMultiselect!=null){
            imgButtonMultiselect.setImageResource(R.drawable.ic_menu_clear_playlist);
        }	
    	if (mnuMultiselect!=null){
    		mnuMultiselect.setIcon(R.drawable.ic_menu_clear_playlist);
    	}
    }
    
    /**
     * Turns multiselect off, restores the mark icon and clears every selection in the adapter.
     */
    private void Multiselect_Disable(){
    	_multiselect = false;
    	ImageView imgButtonMultiselect = (ImageView) findViewById(R.id.imgbtnMultiselect);
    	if (imgButtonMultiselect!=null){
    		imgButtonMultiselect.setImageResource(R.drawable.ic_menu_mark);
    	}
    	if (mnuMultiselect!=null){
    		mnuMultiselect.setIcon(R.drawable.ic_menu_mark);
    	}
    	ClearSelectedItems();
    }
    
    /**
     * Vibrates when the haptic preference is on, clears the selection, then flips the mode.
     */
    private void Multiselect_Switch(){
    	if (vibr!=null&&_pref_haptic){vibr.vibrate(vibratedelay);}
    	ClearSelectedItems();
    	if (_multiselect){
            Multiselect_Disable();
    	}else{
    		Multiselect_Enable();
    	}
    }
    
    /**
     * Collects selected items in the adapter's order; the result is empty when nothing is
     * selected.
     */
    private List<MTP_FileItem> GetSelectItems() {
    	List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
        LinkedHashMap<String, MTP_FileItem> h = adapter2.GetItemHash();
        for (MTP_FileItem f : h.values()) {
            if (f.GetSelected()) lst.add(f);
        }
        return lst;
    }
    
    private void ClearSelectedItems(){
    	adapter2.ClearSelectedItems();
    }
    
    private void InvertSelectedItems(){
    	adapter2.InvertSelectedItems();
    }
    /**
     * Walks the keys in order, remembering the one before the match; returns -1 for the first key
     * or an id not in the map.
     */
    private int GetPrevObjectID(int objid){
        boolean found = false;
		int previd = -1;
        LinkedHashMap<String, MTP_FileItem> h = adapter2.GetItemHash();
        for (String s : h.keySet()) {
          if (String.valueOf(objid).equals(s)){
        	  found = true;
        	  break;
          }
          // Keys are stringified object ids, so they parse back to ints.
          previd = Integer.parseInt(s);
        }
		// Example: keys "12", "15", "20" and id 15 give 12, while id 12 gives -1.
		return found ? previd : -1; 
    }
                
    /**
     * Turns the previous id back into the item, or null when there is none.
     */
    private MTP_FileItem GetPrevObject(int objid){
    	int previd = GetPrevObjectID(objid); 
        return (previd!=-1) ? adapter2.GetItemHash().get(String.valueOf(previd)) : null;
    }
    
    /**
     * Looks the id up in the adapter's map; null when the level on screen does not hold it.
     */
    private MTP_FileItem GetCurrentObject(int objid){
		return adapter2.GetItemHash().get(String.valueOf(objid));
    }
    
    /**
     * Returns the key after the match; the last key or an id not in the map gives -1. Example:
     * keys "12", "15", "20" and id 15 give 20.
     */
    private int GetNextObjectID(int objid){
        boolean found = false;
		int nextid = -1;
        LinkedHashMap<String, MTP_FileItem> h = adapter2.GetItemHash();
        for (String s : h.keySet()) {
          if (found){
        	  nextid = Integer.parseInt(s);
        	  break;
          }
          if (String.valueOf(objid).equals(s)){
        	  found = true;
          }
        }
		return nextid; 
    }
    
    /**
     * Turns the next id back into the item, or null when there is none.
     */
    private MTP_FileItem GetNextObject(int objid){
    	int nextid = GetNextObjectID(objid); 
        return (nextid!=-1) ? adapter2.GetItemHash().get(String.valueOf(nextid)) : null;
    }
    
    /**
     * Downloads the object and builds an ImageInfo for preview, save or share; null means the item
     * is disabled, the download failed, the type is not handled or decoding failed.
     */
    private ImageInfo ReadDecodeImage(MTP_FileItem fi){
		String rawname = null;
		ImageInfo iTmp = null;
		// Disabled items, such as images beyond the lite limit, are never downloaded.
		if (fi.GetAllowed()){ // Download required
			rawname = glob.Read_MTP_RAW(fi.GetObjectID(), fi.GetFilenameOnly());
		}
		if (rawname!=null){ // Maybe cancel / failure
			 if (fi.GetType().equals(FileItemType.MTP_JPG)){
		            JPGItem_Reader jpg = new JPGItem_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath());
		            if (jpg.isValid()) {
		            	// A JPEG needs no conversion, so its large preview file is the downloaded
		            	// file itself.
		            	jpg.GetImageInfo().TmpLargeFilename = jpg.GetImageInfo().OrigFullFilename;
		            	iTmp = jpg.GetImageInfo();
		            }
			}else if (fi.GetType().equals(FileItemType.MTP_CR2)){
	        	// The type is set on the ImageInfo before the validity check, so it is set even
	        	// when the file turns out invalid.
	        	CR2Item_Reader cr2 = new CR2Item_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath(),_pref_clearcache_folder);
	        	cr2.GetImageInfo().ItemType = FileItemType.MTP_CR2;
	            if (cr2.isValid()) {
	            	// Only a large preview image that was actually created makes the result
	            	// usable.
	            	if (cr2.GetImageInfo().CreateLargePreviewImage(_pref_clearcache_folder)){
	            		// The preview name is the lowercase original name in the cache folder with
	            		// the extension swapped: "IMG_0001.CR2" gives "img_0001.l.jp_".
	            		cr2.GetImageInfo().TmpLargeFilename = mContext.getExternalCacheDir().getAbsolutePath() + "/" + 
	            							 cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".cr2",".l.jp_");
	            		iTmp = cr2.GetImageInfo();
	            	}
	            }
			}else if (showARW && fi.GetType().equals(FileItemType.MTP_ARW)){
	        	// ARW works like CR2, but only while showARW is true, and swaps ".arw" in the
	        	// name.
	        	ArwItem_Reader cr2 = new ArwItem_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath(),_pref_clearcache_folder);
	        	cr2.GetImageInfo().ItemType = FileItemType.MTP_ARW;
	            if (cr2.isValid()) {
	            	if (cr2.GetImageInfo().CreateLargePreviewImage(_pref_clearcache_folder)){
	            		cr2.GetImageInfo().TmpLargeFilename = mContext.getExternalCacheDir().getAbsolutePath() + "/" + 
	            							 cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".arw",".l.jp_");
	            		iTmp = cr2.GetImageInfo();
	            	}
	            }
			}else if (showNEF && fi.GetType().equals(FileItemType.MTP_NEF)){
	        	// NEF works like CR2, but only while showNEF is true, and swaps ".nef" in the
	        	// name.
	        	NEFItem_Reader cr2 = new NEFItem_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath(),_pref_clearcache_folder);
	        	cr2.GetImageInfo().ItemType = FileItemType.MTP_NEF;
	            if (cr2.isValid()) {
	            	if (cr2.GetImageInfo().CreateLargePreviewImage(_pref_clearcache_folder)){
	            		cr2.GetImageInfo().TmpLargeFilename = mContext.getExternalCacheDir().getAbsolutePath() + "/" + 
	            							 cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".nef",".l.jp_");
	            		iTmp = cr2.GetImageInfo();
	            	}
	            }			
			}
		}
		return iTmp;		
    }
    
    
    // ==============================================================================================
    // ===   Threads
    // ==============================================================================================
    
    class BackupThread extends Thread {

		/**
		 * Downloads each item and copies the raw file unchanged into the backup folder, sending
		 * started, per-item, canceled and ended broadcasts to messageReceiver.
		 */
		@Override
        public void run() {
        	setName("MTPBackupThread");
        	// Returns without any broadcast when the folder or list was not set.
        	if ((sFileIODestPath==null) || (lstFileIO==null)) return; // Not initialized
        	     
        	String destpath = sFileIODestPath;
        	Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
        	i.putExtra(ExtraConst.VAL_TOTAL, lstFileIO.size());
        	i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_STARTED);
            // Each send is a copy, because the same Intent is changed for every item afterwards.
            sendBroadcast(new Intent(i));  // Send Intent 

        	for (MTP_FileItem f : lstFileIO){
                // The download finishes before the cancel check, so a cancel takes effect after
                // the current file.
                String rawname = glob.Read_MTP_RAW(f.GetObjectID(), f.GetFilenameOnly());

                // --- Check Cancel ---
                if (th_cancel){
                	// th_cancel is cleared for the next operation and the canceled notice ends the
                	// thread; no ended notice follows.
                	th_cancel = false;
                    Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
                    iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
                    iC.putExtra(ExtraConst.VAL_SUCCESS, false);
	                iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_CANCELED);
	                sendBroadcast(iC);
                    return;
                }
                
                // --- Send Status to main GUI ---
                if (rawname!=null){
                	// The target is the folder joined with the device file name; the folder
                	// already ends in a slash.
                	String dstFile = destpath + f.GetFilenameOnly();
                	if (FileHelper.Copyfile(rawname, dstFile)){
                        i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_OK);
                	} else {
                        i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_FAILED);
                	}
                } else {
                    i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_FAILED);
                }
                i.putExtra(ExtraConst.VAL_FILE, f.GetFilenameOnly());
                i.putExtra(ExtraConst.VAL_OBJECTID, f.GetObjectID());
                // The notice carries the file name and object id, so messageReceiver can deselect
                // the item.
                sendBroadcast(new Intent(i));
            }
            // Sent after the last item, so the receiver closes the dialog and shows the totals.
            i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_ENDED);
            sendBroadcast(new Intent(i));  // Send Intent 
           
        	return;

        }
	}

	class CopySaveThread extends Thread {

		/**
		 * Decodes every item into an ImageInfo, then hands the list to bmpIO to write the files,
		 * with size and quality.
		 */
		@Override
        public void run() {
        	if ((sFileIODestPath==null) || (lstFileIO==null)) return; // Not initialized
        	     
        	String destpath = sFileIODestPath;
        	setName("MTPCopyThread");
        	
        	Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
        	
        	i.putExtra(ExtraConst.VAL_TOTAL, lstFileIO.size());
        	i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_STARTED);
            sendBroadcast(i);  // Send Intent 

          // Items that fail to decode are left out of the list; no failure notice is sent for them
          // here.
          List<ImageInfo> lst = new ArrayList<ImageInfo>();
          for (MTP_FileItem f : lstFileIO){
              ImageInfo iI = ReadDecodeImage(f);

              // --- Check Cancel ---
                if (th_cancel){
                	// A cancel between items broadcasts canceled and ends before anything is
                	// written.
                	th_cancel = false;
                    Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
                    iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
                    iC.putExtra(ExtraConst.VAL_SUCCESS, false);
	                iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_CANCELED);
	                sendBroadcast(iC);
                    return;
                }
                
              if (iI!=null){
                  lst.add(iI);	  
              }
          }
          
          // The progress dialog is dismissed before writing starts; no per-item or ended broadcast
          // is sent from this thread.
          if (pd!=null) pd.dismiss();
          bmpIO.SaveFilesExec2(lst, destpath,_pref_clearcache_folder, th_resize, _pref_jpgquality, ExtraConst.SENDER_MTPTHUMBNAILER);
          
          return;
		}

	}
	class SaveThread extends Thread {

		@Override
        public void run() {
        	if ((sFileIODestPath==null) || (lstFileIO==null)) return; // Not initialized
        	     
        	String destpath = sFileIODestPath;
        	setName("MTPRAWProgressbarThread");
            for (MTP_FileItem f : lstFileIO){
                String rawname = glob.Read_MTP_RAW(f.GetObjectID(), f.GetFilenameOnly());
                if (rawname!=null){ // maybe cancel
	                if (f.GetType().equals(FileItemType.MTP_JPG)){
	                	JPGItem_Reader jpg = new JPGItem_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath());
		                if (jpg.isValid()) {
		                	jpg.GetImageInfo().TmpLargeFilename = jpg.GetImageInfo().OrigFullFilename;
		                	String srcFile = jpg.GetImageInfo().TmpLargeFilename;
		                	String dstFile = destpath + jpg.GetImageInfo().OrigFilename;
		                	if (FileHelper.Copyfile(srcFile,dstFile)){
		                		files_saved_count++;
		                	} else {
		                		files_notsaved_count++;
		                	}
		                }
	                }else if (f.GetType().equals(FileItemType.MTP_CR2)){
	                	CR2Item_Reader cr2 = new CR2Item_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath(),_pref_clearcache_folder);
		                if (cr2.isValid()) {
		                	if (cr2.GetImageInfo().CreateLargePreviewImage(_pref_clearcache_folder)){
			                	cr2.GetImageInfo().TmpLargeFilename = mContext.getExternalCacheDir().getAbsolutePath() + "/" + 
			                						 cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".cr2",".l.jp_");
			                	String srcFile = cr2.GetImageInfo().TmpLargeFilename;
			                	String dstFile = destpath + cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".cr2",".jpg");
			                	if (FileHelper.Copyfile(srcFile,dstFile)){
			                		files_saved_count++;
			                	} else {
			                		files_notsaved_count++;
			                	}
		                	}
		                }
	                } else if (showARW && f.GetType().equals(FileItemType.MTP_ARW)){
	                	ArwItem_Reader cr2 = new ArwItem_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath(),_pref_clearcache_folder);
		                if (cr2.isValid()) {
		                	if (cr2.GetImageInfo().CreateLargePreviewImage(_pref_clearcache_folder)){
			                	cr2.GetImageInfo().TmpLargeFilename = mContext.getExternalCacheDir().getAbsolutePath() + "/" + 
			                						 cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".arw",".l.jp_");
			                	String srcFile = cr2.GetImageInfo().TmpLargeFilename;
			                	String dstFile = destpath + cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".arw",".jpg");
			                	if (FileHelper.Copyfile(srcFile,dstFile)){
			                		files_saved_count++;
			                	} else {
			                		files_notsaved_count++;
			                	}
		                	}
		                }
	                } else if (showNEF && f.GetType().equals(FileItemType.MTP_NEF)){
	                	NEFItem_Reader cr2 = new NEFItem_Reader(rawname, mContext.getExternalCacheDir().getAbsolutePath(),_pref_clearcache_folder);
		                if (cr2.isValid()) {
		                	if (cr2.GetImageInfo().CreateLargePreviewImage(_pref_clearcache_folder)){
			                	cr2.GetImageInfo().TmpLargeFilename = mContext.getExternalCacheDir().getAbsolutePath() + "/" + 
			                						 cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".nef",".l.jp_");
			                	String srcFile = cr2.GetImageInfo().TmpLargeFilename;
			                	String dstFile = destpath + cr2.GetImageInfo().OrigFilename.toLowerCase().replace(".nef",".jpg");
			                	if (FileHelper.Copyfile(srcFile,dstFile)){
			                		files_saved_count++;
			                	} else {
			                		files_notsaved_count++;
			                	}
		                	}
		                }
	                }
                }
                f.SetSelected(false);
            	Message msg = mAdapterEditHandler.obtainMessage();
            	msg.obj = f; // ListItem to SAVE
                mAdapterEditHandler.sendMessage(msg);
     		}
            
            mSaveHandler.sendEmptyMessage(0);
        }

	}
	
    class ShareThread extends Thread {

		/**
		 * Decodes every item like the save thread and passes the list to bmpIO's share writer with
		 * size and quality.
		 */
		@Override
        public void run() {
        	// Only the list is checked, since sharing has no destination folder.
        	if (lstFileIO==null) return; // Not initialized
        	     
			setName("MTPShareThread");
           	Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
        	i.putExtra(ExtraConst.VAL_TOTAL, lstFileIO.size());
            i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_STARTED);
            sendBroadcast(new Intent(i));  // Send Intent  
                        
            List<ImageInfo> lst = new ArrayList<ImageInfo>();
            for (MTP_FileItem f : lstFileIO){
              // Decoding runs before the cancel check, so a cancel takes effect after the current
              // item.
              ImageInfo iI = ReadDecodeImage(f);
              // --- Check Cancel ---
                if (th_cancel){
                	th_cancel = false;
                    Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
                    iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
                    iC.putExtra(ExtraConst.VAL_SUCCESS, false);
	                iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_CANCELED);
	                sendBroadcast(iC);
                    return;
                }
                
              // Each decoded item sends a share OK at once, before bmpIO has written anything;
              // items that fail send nothing.
              if (iI!=null){
                lst.add(iI);	  
  	            i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_OK);
                i.putExtra(ExtraConst.VAL_SUCCESS, true);
                sendBroadcast(new Intent(i));  // Send Intent 
              }
            }
            // Dismisses the dialog and starts the share writing for the items that decoded.
            if (pd!=null) pd.dismiss();
            bmpIO.ShareFilesExec2(lst, _pref_clearcache_folder,th_resize, _pref_jpgquality, ExtraConst.SENDER_MTPTHUMBNAILER);
            return;
        }
	}
	
    class DeleteThread extends Thread {

		/**
		 * Deletes each item on the device through glob and sends started, per-item, canceled and
		 * ended broadcasts.
		 */
		@Override
        public void run() {
        	setName("MTPDeleteThread");
        	// Returns without any broadcast when the list was not set.
        	if (lstFileIO==null) return; // Not initialized
                                
        	Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
        	
        	i.putExtra(ExtraConst.VAL_TOTAL, lstFileIO.size());
        	i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_STARTED);
            sendBroadcast(new Intent(i));  // Send Intent 
            
            for (MTP_FileItem f : lstFileIO){
                // --- Check Cancel ---
                  if (th_cancel){
                  	// The check comes before each delete, so after a cancel no further object is
                  	// deleted.
                  	th_cancel = false;
                      Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
                      iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPTHUMBNAILER);
                      iC.putExtra(ExtraConst.VAL_SUCCESS, false);
  	                iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_CANCELED);
  	                sendBroadcast(iC);
                      return;
                  }

                // The result decides between OK, which removes the item from the grid, and FAILED,
                // which only advances the bar.
                if (glob.Delete_MTP_Object(f.GetStorageID(), f.GetObjectID())){
                	i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_OK);
                } else {
                	i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_FAILED);
                }
                i.putExtra(ExtraConst.VAL_FILE, f.GetFilenameOnly());
                i.putExtra(ExtraConst.VAL_OBJECTID, f.GetObjectID());
                sendBroadcast(new Intent(i));
            }
            
            i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_ENDED);
            sendBroadcast(new Intent(i));  // Send Intent 
    	}

	}    
	
    /**
     * A looper thread that fetches thumbnails one request at a time, so MTP reads for thumbnails
     * run off the main thread.
     */
    class CR2ReaderThread extends Thread {
		@Override
        public void run() {
			setName("MTPRAWReaderThread");
			// The looper must be prepared before the Handler is created, so the handler binds to
			// this thread rather than the main one.
			Looper.prepare();
			
			// Each request fetches the thumbnail of one item; mChildHandler becomes usable only
			// after this assignment.
			mChildHandler = new Handler() {
                @Override
            	public void handleMessage(Message msg) {
                    MTP_FileItem cr2 = (MTP_FileItem) msg.obj;
                    String filename = glob.Read_MTP_Thumbnail(cr2.GetObjectID(),cr2.GetFilenameOnly());
                    // Only a successful fetch marks the item read and sends it to the main thread
                    // to update its cell; a failed fetch sends nothing.
                    if (filename!=null) {
                        cr2.SetRead(true);
                        Message toMain = mAdapterSetHandler.obtainMessage();
                        toMain.obj = cr2; // ListItem Itself
                        mAdapterSetHandler.sendMessage(toMain);
                    }
                }
            };

			// Blocks handling requests until onDestroy quits this looper.
			Looper.loop();

		}
	}

}
