/*
 * Shows one camera image full screen with its capture details, and lets the user pinch-zoom, drag,
 * step to the previous or next image, and save, share or back up the current one. The image and
 * settings arrive as intent extras, while prev/next, save and share are requests broadcast on
 * ACT_MTPSERVICEMAIN. The answers come back on ACT_MTPSERVICEPREVIEW and ACT_MTPSERVICEBMPIO, and
 * the two receivers registered in onResume and removed in onPause handle them. Work that can take
 * long runs on CopySaveThread, ShareThread or BackupThread, which talk to the UI through shared
 * fields (iInfo, actobjid, pd, th_cancel, lstFileIO, sFileIODestPath) and further broadcasts. A
 * background ProgressThread owns its own looper and spinner, and ShowProgress drives that spinner
 * through mChildHandler. Taps on the image are mapped onto a seven-zone toolbar whose state (full,
 * edge buttons only, hidden) is held in two booleans and collapsed by a delayed runnable.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevo.thumbnailer.gui.ExtraConst;
import com.zalmevo.thumbnailer.io.FileHelper;
import com.zalmevo.thumbnailer.io.items.ArwItem;
import com.zalmevo.thumbnailer.io.items.CR2Item;
import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.MTP_FileItem;
import com.zalmevo.thumbnailer.io.items.NEFItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MTP_ImagePreview extends Activity  implements View.OnTouchListener {
	
	
	/**
	 * The toolbar width is split into this many equal hit zones, matching buttons 0 (Previous) to
	 * 6 (Next) as decoded in TouchInView.
	 */
	private static int btnCount = 7;
	/**
	 * Milliseconds the full toolbar stays up before mUpdateTimeTask collapses it; the timer is not
	 * armed when the toolbar is set to stay always.
	 */
	private static int toolbardelay = 8000;
	/**
	 * Length in milliseconds of the haptic pulse given on a toolbar button tap when _pref_haptic
	 * is on.
	 */
	private static int vibratedelay = 50;
	
	private Context mContext;
	/**
	 * Created in onCreate; runs the save and share batches, cancels them through StopAll and is
	 * finalized in onDestroy.
	 */
	private BitmapIO bmpIO;
		
	// Main parameters
	private int actobjid;
	/**
	 * The _pref_ fields below are defaults that onCreate overwrites from the launching intent's
	 * extras whenever extras are present.
	 */
	private boolean _pref_haptic = false;
	private boolean _pref_toolbar_always = false;
	private boolean _pref_toolbar_buttons = false;
	private boolean _pref_captureinfo = false;
	private boolean _pref_showsavetopath = false;
	private String _pref_savetopath = "/sdcard/";
	private boolean _pref_rememberlastpath_save = false;
	private boolean _pref_showbackuppath = false;
	private String _pref_backuppath = "/sdcard/";
	private boolean _pref_rememberlastpath_backup = false;
	private boolean _pref_clearcache_folder = false;
	private boolean _pref_showresizing = false;
	/**
	 * JPEG quality passed unchanged to SaveFilesExec2 and ShareFilesExec2.
	 */
	private int _pref_jpgquality = 90;

	/**
	 * Together these encode the toolbar state: full toolbar is (true, false), Previous/Next only
	 * is (false, true), hidden is (false, false); both are kept across recreation by
	 * onSaveInstanceState.
	 */
	private boolean isVisibleToolbar = false;
	private boolean isVisibleToolbarButton = false;
	
	/**
	 * Set in onCreate from the SDK level: the first for API 11 and up, the second for API 13 and
	 * up, so only API 11 and 12 have the first true and the second false, which LoadImage uses to
	 * shrink the usable height.
	 */
	private boolean isHoneycomb = false;
	private boolean isHoneycombMR2 = false;
	/**
	 * th_resize is the resize value handed to the save and share batches and is overwritten from
	 * the service reply. th_cancel is set by progress-dialog cancel buttons and polled by the
	 * worker threads, which clear it again after reporting the cancellation.
	 */
	private int th_resize = 90;
	private boolean th_cancel = false;
	
	/**
	 * Filled with the default display size in onCreate; LoadImage uses its width and height to
	 * compute the fit-to-screen scale.
	 */
	private DisplayMetrics metrics;

	private LinearLayout linInfo;
	private LinearLayout linToolBar;
	private LinearLayout linCaptureInfo;

	/**
	 * Main-thread handler used only to post and remove the delayed toolbar collapse
	 * (mUpdateTimeTask).
	 */
	private Handler mHandler = new Handler();
	
	
	private Vibrator vibr;

	/**
	 * Metadata of the image on screen; replaced when a prev/next reply succeeds and saved in
	 * onSaveInstanceState so recreation shows the image last navigated to.
	 */
	private ImageInfo iInfo;
	
	/**
	 * Bound to ProgressThread's looper; it stays null until that thread has run its setup, and
	 * ShowProgress does nothing while it is null.
	 */
	private Handler mChildHandler;
	
	/**
	 * The decoded preview shown in view; recycled before each new decode and in onDestroy.
	 */
	private Bitmap mBitmap;
	private ImageView view;
	
	
	/**
	 * Asks ProgressThread to show (show true) or hide (show false) its spinner. The message's what
	 * carries cancelcmd and obj carries 1 or 0, and the handler only looks at obj.
	 */
	private void ShowProgress(int cancelcmd, boolean show){
		
		if (mChildHandler != null){
			
			// Hide requests are sent with cancelcmd 0, so this drops any hide still queued before
			// the new request goes out.
			mChildHandler.removeMessages(0);
			
			Message msg = mChildHandler.obtainMessage(cancelcmd);
			// Always a boxed 1 or 0, because the handler unboxes obj straight into an int.
			msg.obj = (show == true) ? 1 : 0;
			mChildHandler.sendMessage(msg);
			
		}	
	}
	
	// =====================================================================================
	
	private void Button_Save(){

		Save_MTPFiles();
	}
	
	// =====================================================================================
	
	private void Button_Share(){
		Share_MTPFiles();
	}
	
	// =====================================================================================
	
	private void Button_Backup(){
		
		Backup_MTPFiles();
		
	}
	
	
	// =====================================================================================
	
	private void Button_Info(){
		
		// FullToInfo hides the toolbar and fades in the info panel; the small capture strip is
		// then hidden so it does not sit on top of the panel.
		FullToInfo();
		
		if (linCaptureInfo.getVisibility() == View.VISIBLE){
			HideCaptureInfoSmall();
		}
		
	}

	// =====================================================================================

	private void Button_Zoom100(){
		
		// Restores matrix_fit, the fit-to-screen placement computed in LoadImage, undoing any
		// pinch or drag.
		matrix.set(matrix_fit);
		view.setImageMatrix(matrix);
		
	}
	
	// =====================================================================================
	
	private void Button_Prev(){

		// The spinner comes up before the request is sent. The reply (REC_GETPREV_ENDED or
		// REC_GETPREV_CANCELED) lands in messageReceiverMTP, which hides it again and, on success,
		// loads the new image.
		ShowProgress(ExtraConst.REC_GETPREV_CANCELED, true);
		
		Intent retIntent = new Intent(ExtraConst.ACT_MTPSERVICEMAIN);
		retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
		retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETPREV_STARTED);
		sendBroadcast(retIntent);

		UpdateButtons();
	}
	
	// =====================================================================================
	
	private void Button_Next(){
		
		// Same as Button_Prev but for the following image, with REC_GETNEXT_ENDED or
		// REC_GETNEXT_CANCELED as the reply.
		ShowProgress(ExtraConst.REC_GETNEXT_CANCELED, true);

		Intent retIntent = new Intent(ExtraConst.ACT_MTPSERVICEMAIN);
		retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
		retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETNEXT_STARTED);
		sendBroadcast(retIntent);

		UpdateButtons();
	}
	
	/**
	 * Save runs as a chain: an optional path prompt, then a check that the folder exists (with an
	 * offer to create it), then an optional resize picker, then Save_MTPFiles_Exec. The file is
	 * only written later, when the service's REC_GETOBJECT_ENDED reply starts CopySaveThread.
	 */
	private void Save_MTPFiles(){
		
		if (_pref_showsavetopath){
			Save_MTPFiles_SaveToDialog(_pref_savetopath);
		}else{
			Save_MTPFiles_CheckPathExist(_pref_savetopath);
		}
		
	}
	
	private void Save_MTPFiles_SaveToDialog(String destpath){
		
		// The text box is prefilled with the configured save path so the user can accept or edit
		// it.
		final EditText input = new EditText(this);
		input.setText(destpath);
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	
		        	String dpath = input.getText().toString().trim();
		        	// A trailing slash is added because file names are later joined straight onto
		        	// this path; "/sdcard/DCIM" becomes "/sdcard/DCIM/".
		        	if (dpath.endsWith("/")==false){
		        		dpath = dpath + "/";
		        	}
		        	
		        	Save_MTPFiles_CheckPathExist(dpath);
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
	 * Any path that is not an existing directory, including a missing path or a regular file,
	 * leads to the create-folder prompt. Only an existing directory moves on to the resize picker
	 * or straight to the save request with resize 0.
	 */
	private void Save_MTPFiles_CheckPathExist(String destpath){
		
		//'Check if destination path exist
		File f = new File(destpath);
		
		if (f == null){
			Save_MTPFiles_CreatePathDialog(destpath);
		}else if (f.isDirectory() == false){
			Save_MTPFiles_CreatePathDialog(destpath);
		}else{
			
			if (_pref_showresizing){
				ShowSaveResizeDialog(destpath);
			}else{
				Save_MTPFiles_Exec(destpath, 0);
			}
			
		}
		
	}
	
	/**
	 * On OK the folders are created and the path is checked again. If mkdirs could not create it,
	 * the check reopens this prompt, so the user stays in the loop until the folder exists or they
	 * cancel.
	 */
	private void Save_MTPFiles_CreatePathDialog(final String destpath){
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	
		        	File f = new File(destpath);	        	
		        	f.mkdirs();
		        	
		        	Save_MTPFiles_CheckPathExist(destpath);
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
	 * The two resource arrays are parallel: the tapped index picks a label from resizing_names and
	 * its value from resizing_items.
	 */
	public void ShowSaveResizeDialog(final String destPath){
		
		final String[] sRN = mContext.getResources().getStringArray(R.array.resizing_names);
		final String[] sRV = mContext.getResources().getStringArray(R.array.resizing_items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Resize to");
		builder.setItems(sRN, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	// If the chosen value string does not parse as an integer, resize stays 0, which
		    	// is the same value used when the resize picker is turned off.
		    	int value = 0;
		    	try{
		    		value = Integer.parseInt(sRV[item]);
		    	}catch (Exception ex){
		    	}
		    	Save_MTPFiles_Exec(destPath, value);
		    	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Only sends the request; the service's REC_GETOBJECT_ENDED reply is what messageReceiverMTP
	 * reads the resize and destination back from before it starts CopySaveThread.
	 */
	private void Save_MTPFiles_Exec(String destpath, int resize){
		
		Intent retIntent = new Intent(ExtraConst.ACT_MTPSERVICEMAIN);
		retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
		retIntent.putExtra(ExtraConst.VAL_RESIZE, resize);
		retIntent.putExtra(ExtraConst.VAL_DESTPATH, destpath);
		retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETOBJECT_STARTED);
		sendBroadcast(retIntent);	
		// The remembered path is handed back to the caller in onKeyDown when Back is pressed.
		if (_pref_rememberlastpath_save) lastDestPath_Save = destpath;

	}
	
	//**********************************************************************************************************************
	
	private void Backup_MTPFiles(){
		
		// Backup uses the same prompt, check and create chain as save but has no resize step and
		// no round trip to the service: BackupThread copies the cached original directly.
		if (_pref_showbackuppath){
			Backup_MTPFiles_SaveToDialog(_pref_backuppath);
		}else{
			Backup_MTPFiles_CheckPathExist(_pref_backuppath);
		}
		
	}
	
	/**
	 * Same prompt as Save_MTPFiles_SaveToDialog, including the trailing-slash rule, but it
	 * continues into the backup check.
	 */
	private void Backup_MTPFiles_SaveToDialog(String destpath){
		
		final EditText input = new EditText(this);
		input.setText(destpath);
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	
		        	String dpath = input.getText().toString().trim();
		        	if (dpath.endsWith("/")==false){
		        		dpath = dpath + "/";
		        	}
		        	
		        	Backup_MTPFiles_CheckPathExist(dpath);
		        	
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
	 * An existing directory goes straight to Backup_MTPFiles_Exec; anything else opens the
	 * create-folder prompt.
	 */
	private void Backup_MTPFiles_CheckPathExist(String destpath){
		
		//'Check if destination path exist
		File f = new File(destpath);
		
		if (f == null){
			Backup_MTPFiles_CreatePathDialog(destpath);
		}else if (f.isDirectory() == false){
			Backup_MTPFiles_CreatePathDialog(destpath);
		}else{

			Backup_MTPFiles_Exec(destpath);
			
		}
		
	}
	
	/**
	 * On OK the folders are created and Backup_MTPFiles_CheckPathExist is called again, which
	 * reopens this prompt if the folder still does not exist.
	 */
	private void Backup_MTPFiles_CreatePathDialog(final String destpath){
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	
		        	File f = new File(destpath);	        	
		        	f.mkdirs();
		        	
		        	Backup_MTPFiles_CheckPathExist(destpath);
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
	 * sFileIODestPath is the field BackupThread reads, so it must be set before the thread starts.
	 */
	private void Backup_MTPFiles_Exec(String destpath){
		
		//'Set the parameter
		sFileIODestPath = destpath;
		// Returned to the caller from onKeyDown together with the save path.
		if (_pref_rememberlastpath_backup) lastDestPath_Backup = destpath;
				 
		//'Execute the copy
		th_cancel = false;
		// th_cancel has just been cleared so that a cancel left over from an earlier run does not
		// abort this backup at once.
		Thread cthread = new BackupThread();
		cthread.start();	
		
	}

	
	/**
	 * With resizing enabled the user picks a size first; otherwise the share request goes out with
	 * resize 0.
	 */
	private void Share_MTPFiles(){
		
		if (_pref_showresizing){
			ShowShareResizeDialog();
		}else{
			Share_MTPFiles_Exec(0);
		}
		
	}

	/**
	 * Same parallel-array picker as ShowSaveResizeDialog; an unparseable value string falls back
	 * to 0.
	 */
	public void ShowShareResizeDialog(){
		
		final String[] sRN = mContext.getResources().getStringArray(R.array.resizing_names);
		final String[] sRV = mContext.getResources().getStringArray(R.array.resizing_items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Resize to");
		builder.setItems(sRN, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	int value = 0;
		    	try{
		    		value = Integer.parseInt(sRV[item]);
		    	}catch (Exception ex){
		    	}
		    	Share_MTPFiles_Exec(value);
		    	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * No path is sent. The REC_GETOBJECTSHARE_ENDED reply starts ShareThread, and the finished
	 * share returns on ACT_MTPSERVICEBMPIO as REC_SHARE_ENDED.
	 */
	private void Share_MTPFiles_Exec(int resize){
		
		Intent retIntent = new Intent(ExtraConst.ACT_MTPSERVICEMAIN);
		retIntent.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
		retIntent.putExtra(ExtraConst.VAL_RESIZE, resize);
		retIntent.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_GETOBJECTSHARE_STARTED);
		sendBroadcast(retIntent);	

	}
	
	
	
	/**
	 * Set by messageReceiverMTP to a one-entry list built from the service reply; read by
	 * CopySaveThread and ShareThread.
	 */
	private List<MTP_FileItem> lstFileIO;
	/**
	 * Destination folder shared with the worker threads; written by Backup_MTPFiles_Exec and by
	 * the REC_GETOBJECT_ENDED handler.
	 */
	private String sFileIODestPath;

	/**
	 * Both paths are made canonical, which resolves ".." parts and links, before the prefix test.
	 * For example, folder "/sdcard/b" and file "/sdcard/b/../x.cr2" compare as "/sdcard/b/" and
	 * "/sdcard/x.cr2", which gives false.
	 */
	private boolean isInsideFolder(String folder, File file){
		try{
			String base = new File(folder).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is added so that a sibling such as "/sdcard/bb/x" does not count as
			// inside "/sdcard/b".
			if (!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return path.startsWith(base);
		}catch (IOException ex){
			// If either path cannot be resolved, the file is treated as outside the folder, so the
			// caller skips the copy.
			return false;
		}
	}
			
	// =============================================================
    // Classes
    

	class CopySaveThread extends Thread {
	     /**
	      * Returns at once when no destination or no file list has been set. The destination is
	      * copied into a final local so that a later change to sFileIODestPath cannot affect this
	      * run.
	      */
	     public void run() {
	    	 
	    	 if (sFileIODestPath == null) return;
	    	 if (lstFileIO == null) return;
	    	 
	    	 final String destpath = sFileIODestPath;
	    	
	    	 setName("MTPCopyThread");

			//'Create a filelist out of the mtp filelist
			List<ImageInfo> lst = new ArrayList<ImageInfo>();
			for (MTP_FileItem item : lstFileIO){
				
				// Each list entry adds the activity's current iInfo, not data taken from the MTP
				// item. With the one-entry list the receiver builds, lst ends up holding at most
				// one ImageInfo.
				ImageInfo iI = iInfo;
				
				// Cancellation is checked before each entry. On cancel the flag is cleared,
				// REC_SAVE_CANCELED is broadcast on the preview action (messageReceiverMTP hides
				// the progress on it), and nothing is saved.
				if (th_cancel){
					
					//'Report the cancellation
					th_cancel = false;
					
					Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
					iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPIMAGEVIEW);												
					iC.putExtra(ExtraConst.VAL_SUCCESS, false);
					iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_CANCELED);
					sendBroadcast(iC);
					
					return;
					
				}else{
					
					if (iI != null){
						
						lst.add(iI);
						
					}
					
				}
	    	}

			// Closes the "in progress" dialog opened by the REC_GETOBJECT_ENDED handler; bmpIO's
			// own progress then comes through messageReceiver.
			if (pd != null) pd.dismiss();
			
	    	// Tagging the work with SENDER_MTPIMAGEVIEW matters because messageReceiver ignores
	    	// BMPIO broadcasts that carry any other sender value.
	    	bmpIO.SaveFilesExec2(lst, destpath, _pref_clearcache_folder, th_resize, _pref_jpgquality, ExtraConst.SENDER_MTPIMAGEVIEW);
			
	     }
	}

	class ShareThread extends Thread {
	     /**
	      * Same list building and cancellation check as CopySaveThread, but the list goes to
	      * ShareFilesExec2 and a cancel is reported as REC_SHARE_CANCELED.
	      */
	     public void run() {
	    	 
	    	 if (lstFileIO == null) return;
	    	 
	    	 setName("MTPShareThread");

			//'Create a filelist out of the mtp filelist
			List<ImageInfo> lst = new ArrayList<ImageInfo>();
			for (MTP_FileItem item : lstFileIO){
				
				// As in CopySaveThread, each entry contributes the current iInfo.
				ImageInfo iI = iInfo;
				
				if (th_cancel){
					
					//'Report the cancellation
					th_cancel = false;
					
					Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
					iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPIMAGEVIEW);												
					iC.putExtra(ExtraConst.VAL_SUCCESS, false);
					iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_CANCELED);
					sendBroadcast(iC);
					
					return;
					
				}else{
					
					if (iI != null){
						
						lst.add(iI);
						
					}
					
				}
	    	}

			if (pd != null) pd.dismiss();
			
	    	// The shared file names come back as REC_SHARE_ENDED, which messageReceiver turns into
	    	// a share chooser.
	    	bmpIO.ShareFilesExec2(lst, _pref_clearcache_folder, th_resize, _pref_jpgquality, ExtraConst.SENDER_MTPIMAGEVIEW);
			
	     }
	}
	
	class BackupThread extends Thread {
	     /**
	      * Copies the current image's original file from the app's external cache folder into the
	      * chosen folder. It reports start and end on the preview action so that
	      * messageReceiverMTP can show and close a progress dialog.
	      */
	     public void run() {
	    	 
	    	 if (sFileIODestPath == null) return;
	    	 
	    	 final String destpath = sFileIODestPath;
	    	
	    	 setName("MTPBackupThread");

			//'Source path in the external cache
			String tmpPath = mContext.getExternalCacheDir().getAbsolutePath() + "/";
			

			// The same Intent i is reused for the final REC_BACKUP_ENDED report, picking up
			// success, file name and object id below.
			Intent i = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
			i.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPIMAGEVIEW);
			i.putExtra(ExtraConst.VAL_TOTAL, 1);
			i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_STARTED);
			// A copy is sent so that the extras added to i later do not change the start message.
			MTP_ImagePreview.this.sendBroadcast(new Intent(i));

			// Cancellation is checked only once, right after the start message. A cancel tapped
			// after this point does not stop the copy.
			if (th_cancel){
				
				//'Report the cancellation
				th_cancel = false;
				
				Intent iC = new Intent(ExtraConst.ACT_MTPSERVICEPREVIEW);
				iC.putExtra(ExtraConst.VAL_SENDER, ExtraConst.SENDER_MTPIMAGEVIEW);												
				iC.putExtra(ExtraConst.VAL_SUCCESS, false);
				iC.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_CANCELED);
				sendBroadcast(iC);
				
			}else{
				
				// If the cached file does not exist, VAL_SUCCESS is never put. The receiver then
				// reads false through getBoolean's default and shows the "not saved" toast.
				File ff = new File(tmpPath + iInfo.OrigFilename);
				if (ff.exists()){
					
					String dstFile = destpath + iInfo.OrigFilename;
					// The copy runs only when the source lies inside the cache folder and the
					// target inside the chosen folder. A name such as "../x.cr2" fails the second
					// test, and because of && the copy is never attempted.
					if (isInsideFolder(tmpPath, ff) && isInsideFolder(destpath, new File(dstFile))
							&& FileHelper.Copyfile(tmpPath + iInfo.OrigFilename, dstFile)){
						i.putExtra(ExtraConst.VAL_SUCCESS, true);
					}else{
						i.putExtra(ExtraConst.VAL_SUCCESS, false);
					}
					
					
				}
				
				// Sent whether or not the copy ran, so the progress dialog is always closed in the
				// non-cancelled path.
				i.putExtra(ExtraConst.VAL_FILE, iInfo.OrigFilename);
				i.putExtra(ExtraConst.VAL_OBJECTID, actobjid);
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_ENDED);
				sendBroadcast(i);
				
			}
	     }
	}

	
	
	
	// =======================================================================================
	// ==== MESSAGES: SERVICE
	
	private final BroadcastReceiver messageReceiverMTP = new BroadcastReceiver() {

		// Handles service replies and the worker threads' own reports on ACT_MTPSERVICEPREVIEW.
		// Unlike messageReceiver, it does not filter on VAL_SENDER.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equalsIgnoreCase(ExtraConst.ACT_MTPSERVICEPREVIEW)) {
				final Bundle extra = intent.getExtras();
					// The command code chooses the branch; codes not listed below are ignored.
					final int cmd = extra.getInt(ExtraConst.VAL_COMMAND);

					switch (cmd){
					
					case ExtraConst.REC_SAVE_ENDED:
					case ExtraConst.REC_SAVE_CANCELED:
						
						// Closes the field dialog and also asks ProgressThread to hide its
						// spinner, since either may be up at this point.
						if (pd != null) pd.dismiss();
						ShowProgress(0, false);
						break;
					
					case ExtraConst.REC_BACKUP_STARTED:
						
						// A new dialog replaces pd each time. Its Cancel button only sets
						// th_cancel, which BackupThread checks once.
						pd = new ProgressDialog(mContext);
				        pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int which){
				            	//'Cancel all thumbnail generations
				            	th_cancel = true;
				            }
				        });
				        
						pd.setTitle("");
						pd.setMessage(getString(R.string.lbl_inProgress));
						pd.setIndeterminate(false);
						// Not cancelable by Back or an outside touch, so the Cancel button is the
						// only way to stop it.
						pd.setCancelable(false);
						pd.show();
						break;
										
					// -----------------------------------------------------------------------------
					//'Close the progress part / Copy process has finished
					case ExtraConst.REC_BACKUP_ENDED:
						
						if (pd != null) pd.dismiss();
						
						// A missing VAL_SUCCESS extra reads as false.
						Boolean success = extra.getBoolean(ExtraConst.VAL_SUCCESS);
						if (success == true){
							Toast.makeText(mContext, R.string.lbl_saved_images, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, R.string.lbl_saved_not_images, Toast.LENGTH_SHORT).show();
						}
						
						break;

					// The service has fetched the requested object. On success a progress dialog
					// is shown, a one-item MTP_FileItem list is built from the reply's ids and
					// name, and CopySaveThread starts. On failure nothing is shown.
					case ExtraConst.REC_GETOBJECT_ENDED:
						
						//'Copy & Save
						
						Boolean success_get = extra.getBoolean(ExtraConst.VAL_SUCCESS);
						if (success_get == true){
						
							// Cancel both stops bmpIO transfers tagged SENDER_MTPTHUMBNAILER and
							// sets th_cancel for the copy thread's loop.
							pd = new ProgressDialog(mContext);
					        pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener(){
					            public void onClick(DialogInterface dialog, int which){
					            	
					            	//'Cancel all file transfers
					            	bmpIO.StopAll(ExtraConst.SENDER_MTPTHUMBNAILER);
					            	
					            	//'Cancel all thumbnail generations
					            	th_cancel = true;
					            	
					            }
					        });

					        pd.setTitle("");
							pd.setMessage(getString(R.string.lbl_inProgress));
							pd.setIndeterminate(false);
							pd.setCancelable(false);
							pd.show();
							
							//'Get the file information, execute the copy & save
							int objid = extra.getInt(ExtraConst.VAL_OBJECTID);
							// Parent object id and storage id come from the reply, alongside the
							// object id and file name, and are passed into the MTP_FileItem below.
							int paobjid = extra.getInt(ExtraConst.VAL_PARENTOBJECTID);
							int strid = extra.getInt(ExtraConst.VAL_STORAGEID);
							String name = extra.getString(ExtraConst.VAL_FILE);
							
							int resize_get = extra.getInt(ExtraConst.VAL_RESIZE);
							String destpath_get = extra.getString(ExtraConst.VAL_DESTPATH);
							
							// The item type is left UNKNOWN; the thread does not use it, because
							// it saves iInfo.
							MTP_FileItem fi = new MTP_FileItem(mContext, name, FileItemType.UNKNOWN, strid, objid, paobjid);

							List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
							
							lst.add(fi);
							
							//'Set parameter
							th_resize = resize_get;
							// Resize and destination are stored before the thread starts so that
							// CopySaveThread reads this request's values.
							sFileIODestPath = destpath_get;
							
							lstFileIO = lst;
							
							//'Execute the copy
							th_cancel = false;
							// th_cancel was cleared just above so that a stale cancel does not
							// abort this save immediately.
							Thread cthread = new CopySaveThread();
							cthread.start();
							
						}
					
						
						
						break;
						
					// Same setup as the save branch but starts ShareThread, and leaves
					// sFileIODestPath untouched because sharing needs no folder.
					case ExtraConst.REC_GETOBJECTSHARE_ENDED:
						
						Boolean success_sha = extra.getBoolean(ExtraConst.VAL_SUCCESS);
						// A failed share reply is silently ignored.
						if (success_sha == true){
							
							pd = new ProgressDialog(mContext);
					        pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener(){
					            public void onClick(DialogInterface dialog, int which){
					            	
					            	//'Cancel all file transfers
					            	bmpIO.StopAll(ExtraConst.SENDER_MTPTHUMBNAILER);
					            	
					            	//'Cancel all thumbnail generations
					            	th_cancel = true;
					            	
					            }
					        });

					        pd.setTitle("");
							pd.setMessage(getString(R.string.lbl_inProgress));
							pd.setIndeterminate(false);
							pd.setCancelable(false);
							pd.show();
							
							//'Get the file information, execute the share
							int objid = extra.getInt(ExtraConst.VAL_OBJECTID);
							int paobjid = extra.getInt(ExtraConst.VAL_PARENTOBJECTID);
							int strid = extra.getInt(ExtraConst.VAL_STORAGEID);
							String name = extra.getString(ExtraConst.VAL_FILE);
							
							int resize_get = extra.getInt(ExtraConst.VAL_RESIZE);
							
							MTP_FileItem fi = new MTP_FileItem(mContext, name, FileItemType.UNKNOWN, strid, objid, paobjid);

							List<MTP_FileItem> lst = new ArrayList<MTP_FileItem>();
							
							lst.add(fi);
							
							//'Set parameter
							th_resize = resize_get;
							
							// ShareThread reads this list; th_resize was set just before it.
							lstFileIO = lst;
							
							//'Execute the share
							th_cancel = false;
							Thread cthread = new ShareThread();
							cthread.start();
							
						}
					
						
						
						break;
	
	
					//'Set the imageinfo, if last/first > toast
					case ExtraConst.REC_GETNEXT_ENDED:
					case ExtraConst.REC_GETPREV_ENDED:

						// The spinner started by Button_Prev or Button_Next is hidden whatever the
						// outcome.
						ShowProgress(0, false);
						
						// This is the Boolean declared in the REC_BACKUP_ENDED case. It is in
						// scope because all cases share one switch block, and it is assigned here
						// before use.
						success = extra.getBoolean(ExtraConst.VAL_SUCCESS);
						if (success == true){
							
							ImageInfo iI = (ImageInfo)extra.getParcelable(ExtraConst.VAL_IMAGEINFO);
							if (iI != null){
	
								// The object id is switched only when an ImageInfo came with the
								// reply, so actobjid and iInfo always change together.
								actobjid = extra.getInt(ExtraConst.VAL_OBJECTID);
								iInfo = iI;
								
								LoadImage();
								UpdateButtons();
								
							}
							
						}else{
							
							// A failed reply means there is no image in that direction: the last
							// one for next, the first one for previous.
							if (cmd == ExtraConst.REC_GETNEXT_ENDED){
								Toast.makeText(mContext, R.string.lbl_image_last, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(mContext, R.string.lbl_image_first, Toast.LENGTH_SHORT).show();
							}
							
						}
						
						break;
						
					// The cancel codes are the ones ShowProgress attached in Button_Prev and
					// Button_Next.
					case ExtraConst.REC_GETNEXT_CANCELED:
					case ExtraConst.REC_GETPREV_CANCELED:
					
						ShowProgress(0, false);
						Toast.makeText(mContext, "No more images", Toast.LENGTH_SHORT).show();
					
						break;
					}
			}
		}
	};	
	
	/**
	 * The most recent progress dialog. Each started command replaces it, and receivers and worker
	 * threads dismiss whichever one it holds.
	 */
	private ProgressDialog pd;
	/**
	 * Per-batch tallies of files reported saved and not saved. They are reset when a batch ends,
	 * is cancelled or finishes sharing.
	 */
	private int files_saved_count = 0;
	private int files_notsaved_count = 0;
	
	/**
	 * Receives bmpIO progress on ACT_MTPSERVICEBMPIO for batches tagged with this activity's
	 * sender value.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equalsIgnoreCase(ExtraConst.ACT_MTPSERVICEBMPIO)) {
				final Bundle extra = intent.getExtras();
				// Broadcasts from other senders on the same action are skipped here.
				if (extra.getInt(ExtraConst.VAL_SENDER)==ExtraConst.SENDER_MTPIMAGEVIEW){
					final int cmd = extra.getInt(ExtraConst.VAL_COMMAND);

					switch (cmd){
					case ExtraConst.REC_SAVE_STARTED:
					case ExtraConst.REC_SHARE_STARTED:
					case ExtraConst.REC_BACKUP_STARTED:
						
						// Total number of files in the batch. It becomes the bar's maximum, and
						// each OK or FAILED report moves the bar by one, so three reports fill a
						// bar of three.
						int cntmax = extra.getInt(ExtraConst.VAL_TOTAL);
						
						// The Cancel button here calls StopAll for this activity's sender rather
						// than setting th_cancel.
						pd = new ProgressDialog(mContext);
				        pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int which){
				            	bmpIO.StopAll(ExtraConst.SENDER_MTPIMAGEVIEW);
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
						
					// Counts a success and moves the bar.
					case ExtraConst.REC_SAVE_OK:
					case ExtraConst.REC_BACKUP_OK:
						if (pd != null){
							pd.incrementProgressBy(1);
						}
						files_saved_count ++;
						break;
						
					case ExtraConst.REC_SAVE_FAILED:
					case ExtraConst.REC_BACKUP_FAILED:
						if (pd != null){
							pd.incrementProgressBy(1);
						}
						files_notsaved_count ++;
						break;
					
					// The toast shows the failure count if any file failed, otherwise the success
					// count. For example, 2 OK and 1 FAILED gives "1" followed by the not-saved
					// text.
					case ExtraConst.REC_SAVE_ENDED:
					case ExtraConst.REC_BACKUP_ENDED:
						if (pd != null) pd.dismiss();
						if (files_notsaved_count > 0){
							Toast.makeText(mContext, String.valueOf(files_notsaved_count) + " " + mContext.getString(R.string.lbl_saved_not_images), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, String.valueOf(files_saved_count) + " " + mContext.getString(R.string.lbl_saved_images), Toast.LENGTH_SHORT).show();
						}
						
						files_notsaved_count = 0;
						files_saved_count = 0;
						
						break;
						
						
					case ExtraConst.REC_SAVE_CANCELED:
					case ExtraConst.REC_SHARE_CANCELED:
					case ExtraConst.REC_BACKUP_CANCELED:
						
						// Cancelled batches only clear the tallies; closing the dialog is left to
						// other paths.
						files_notsaved_count = 0;
						files_saved_count = 0;
						
						break;
						
					// Builds one multi-file send intent from the returned paths and shows the
					// system chooser; a null list shares nothing.
					case ExtraConst.REC_SHARE_ENDED:
						String[] lst = extra.getStringArray(ExtraConst.VAL_SHAREDFILES);
						
						if (pd != null) pd.dismiss();
						
						files_notsaved_count = 0;
						files_saved_count = 0;
						
						if (lst != null){
							ArrayList<Uri> uris = new ArrayList<Uri>();
							Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
							share.setType("image/jpeg");
					        
							for (String sh : lst){
								File fileIn = new File(sh);        
								// Each returned path is wrapped as a file Uri and added to
								// EXTRA_STREAM.
								Uri u = Uri.fromFile(fileIn);
								uris.add(u);
							}

							share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							startActivity(Intent.createChooser(share, "Share Image"));							
						}
						
						break;

					}
				}
			}
		}
	};	
	
	// =======================================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before any content is set, so this call comes first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    
	    // Build.VERSION.SDK is the API level as a string; it is parsed to compare it with 11 and
	    // 12.
	    isHoneycomb = Integer.parseInt(Build.VERSION.SDK) >= 11;
	    isHoneycombMR2 = Integer.parseInt(Build.VERSION.SDK) > 12;

	    // The vibrator and BitmapIO are obtained once here and used by the tap handling and the
	    // file operations.
	    vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    bmpIO = new BitmapIO(this);
	    
	    // Screen size in pixels, read before LoadImage needs it to fit the preview.
	    metrics = new DisplayMetrics();
 	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    
	    //Remove notification bar
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Together with FLAG_FULLSCREEN this hides the status bar over the preview.
	    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    
	    setContentView(R.layout.imageitem);
		
        // All settings and the starting image come from the caller. A missing boolean key reads as
        // false and a missing int as 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	iInfo = extras.getParcelable(ExtraConst.VAL_IMAGEINFO);
        	_pref_haptic = extras.getBoolean("PREF_HAPTIC");
        	_pref_toolbar_always = extras.getBoolean("PREF_TOOLBARALWAYS");
        	_pref_toolbar_buttons = extras.getBoolean("PREF_TOOLBARBUTTONS");
        	_pref_captureinfo = extras.getBoolean("PREF_CAPTUREINFO");
        	_pref_showsavetopath = extras.getBoolean("PREF_SHOWSAVETOPATH");
        	_pref_savetopath = extras.getString("PREF_SAVETOPATH");
        	_pref_showbackuppath = extras.getBoolean("PREF_SHOWBACKUPPATH");
        	_pref_backuppath = extras.getString("PREF_BACKUPPATH");
        	_pref_clearcache_folder = extras.getBoolean("PREF_CLEARCACHEFOLDER");
        	_pref_showresizing = extras.getBoolean("PREF_SHOWRESIZING");
        	_pref_jpgquality = extras.getInt("PREF_JPGQUALITY");
        	// Object id of the current image, sent with every prev/next, save and share request.
        	actobjid = extras.getInt("ACTOBJID");
        	
        	// The last-path flags and values seed the paths returned from onKeyDown, so a caller
        	// can carry them between launches.
        	_pref_rememberlastpath_save = extras.getBoolean("PREF_REMEMBERLASTPATH_SAVE");
        	_pref_rememberlastpath_backup = extras.getBoolean("PREF_REMEMBERLASTPATH_BACKUP");
        	lastDestPath_Save = extras.getString("LASTPATH_SAVE");
        	lastDestPath_Backup = extras.getString("LASTPATH_BACKUP");
        	
        }
        
  
 	   // After recreation, the saved toolbar state, image and object id override the values from
 	   // the intent, so the view stays on the image last navigated to.
 	   if (savedInstanceState!=null){
 		   
		   isVisibleToolbar = savedInstanceState.getBoolean("_isVisibleToolbar");
		   isVisibleToolbarButton = savedInstanceState.getBoolean("_isVisibleToolbarButton");
		   iInfo = savedInstanceState.getParcelable(ExtraConst.VAL_IMAGEINFO);
		   actobjid = savedInstanceState.getInt("ACTOBJID");
 		   
 	   } 
		
	    
	    // mContext must be set before the toolbar transitions below, because FullToNull loads its
	    // animation through it.
	    mContext = this;
	    
	    // view, linToolBar, linInfo and linCaptureInfo are looked up once and used by the touch
	    // mapping and the transitions.
	    view = (ImageView) findViewById(R.id.imgPreview);
	    linToolBar = (LinearLayout)findViewById(R.id.linButtonToolbar);
	    linInfo = (LinearLayout)findViewById(R.id.linPreview);
	    linCaptureInfo = (LinearLayout)findViewById(R.id.linCaptureInfo);
	    
	    
	    // The capture strip is made visible up front when enabled; ShowCaptureInfoSmall below
	    // fades it in.
	    if (_pref_captureinfo == true){
		    linCaptureInfo.setVisibility(View.VISIBLE);
	    }
	    
	    // Show the image
	    LoadImage();
	    
 	    UpdateButtons();
	    
	    //Turn the toolbars on or off
 	    if (isVisibleToolbar==true || _pref_toolbar_always==true){
	    	// A full toolbar restored from state or required by preference wins. Otherwise an
	    	// edge-buttons state or preference gives Previous/Next only, and anything else hides
	    	// the toolbar.
	    	NullToFull();
	    }else if (isVisibleToolbarButton==true || _pref_toolbar_buttons==true){
	    	NullToButton();
	    }else{
	    	FullToNull();
	    }
		
		if (_pref_captureinfo==true){
			ShowCaptureInfoSmall();
		}
		
	    // All taps, drags and pinches on the image go through onTouch.
	    view.setOnTouchListener(this);
	    
	    // Until this thread has created mChildHandler, ShowProgress calls are dropped.
	    new ProgressThread().start();

	}

	// =====================================================================================
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Keeps the toolbar mode, current object id and image so onCreate can restore them.
	    savedInstanceState.putBoolean("_isVisibleToolbar", isVisibleToolbar);
	    savedInstanceState.putBoolean("_isVisibleToolbarButton", isVisibleToolbarButton);
        savedInstanceState.putInt("ACTOBJID", actobjid);
        savedInstanceState.putParcelable(ExtraConst.VAL_IMAGEINFO, iInfo);  	    

	    
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	// =====================================================================================

	private String lastDestPath_Save = "";
	/**
	 * Both start empty, may be replaced from the launch extras, and are updated on save or backup
	 * when the matching remember flag is set.
	 */
	private String lastDestPath_Backup = "";
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        boolean handled = false;
        // Back returns RESULT_OK with both remembered paths and closes the activity. Other keys
        // return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    	   
        	Intent resultIntent = new Intent();
        	resultIntent.putExtra("VAL_LASTDESTPATH_SAVE", lastDestPath_Save);
        	resultIntent.putExtra("VAL_LASTDESTPATH_BACKUP", lastDestPath_Backup);
        	setResult(RESULT_OK, resultIntent);
        	
        	finish();
        	handled = true;
        }
        return handled;
     }	
	
	// =====================================================================================
	
    private void LoadImage(){
    	
    	//'Reset the matrix
    	matrix.setTranslate(1.0f, 1.0f);
    	// The matrix is reset first so that the fit scale and offset applied later are built on a
    	// fresh transform rather than on the previous image's zoom.
    	view.setImageMatrix(matrix);

    	// Returns early when there is no image info, when the original file is missing, or when
    	// the large preview cannot be created; the info fields are then left as they were.
    	if (iInfo == null) return;
    	
		File fInfo = new File(iInfo.OrigFullFilename);
		if (fInfo.exists()==false) return;
		
		//'Create the preview image
		if (! iInfo.CreateLargePreviewImage(_pref_clearcache_folder)) return;

		//'Get the information
	    TextView txtName = (TextView) findViewById(R.id.txtPreviewName);
	    // Each info field is filled only if the layout contains its TextView.
	    if (txtName != null){
		    txtName.setText(iInfo.OrigFilename);
	    }
	    
		TextView txtDate = (TextView) findViewById(R.id.txtPreviewDateTime);
		
	    String dt = iInfo.CaptureDate;
	    // A 19-character value is read by position: 0–3 as year, 5–6 as month, 8–9 as day and 11
	    // onward as time, so a value laid out as yyyy?MM?dd?time becomes dd.MM.yyyy time. Strings
	    // of any other length are shown as they are.
	    if (dt.length() == 19){
	    	dt = dt.substring(8, 10) + "." +  dt.substring(5, 7) + "." +  dt.substring(0, 4) + " " + dt.substring(11);
	    }
	    
	    if (txtDate != null){
	    	txtDate.setText(dt);
	    }

	    
	    
		//'File info
		File fi = new File(iInfo.OrigFullFilename);
		// The size shown is the original file's length on disk, formatted by FileHelper.
		TextView txtSize = (TextView) findViewById(R.id.txtPreviewFileSize);
	    if (txtSize != null){
	    	txtSize.setText(FileHelper.GetFormatedFileSize(fi.length()));
	    }
	    TextView txtDim = (TextView) findViewById(R.id.txtPreviewImageDimension);
	    if (txtDim != null){
	    	if (iInfo.ImageHeight > 0 && iInfo.ImageWidth > 0){
	    		// Orientation values 6 and 8 mark a sideways image, so width and height are
	    		// swapped to show the size as displayed; the bitmap is rotated the same way
	    		// further down.
	    		if (iInfo.Orientation == 6 || iInfo.Orientation == 8){
	    			txtDim.setText(String.valueOf(iInfo.ImageHeight) + " x " + String.valueOf(iInfo.ImageWidth));
	    		}else{
	    			txtDim.setText(String.valueOf(iInfo.ImageWidth) + " x " + String.valueOf(iInfo.ImageHeight));
	    		}
	    	}
	    }
	    
	    //'Exposure information
	    TextView txtExposure = (TextView) findViewById(R.id.txtPreviewExposureTime);	
	    if (txtExposure != null){
	    	txtExposure.setText(new Rational64(iInfo.ExposureTime_Deno, iInfo.ExposureTime_Num).GetRational_s1());
	    }
	    TextView txtFNumber = (TextView) findViewById(R.id.txtPreviewFNumber);
	    if (txtFNumber != null){
	    	// The f-number text gets an "f/" prefix.
	    	txtFNumber.setText("f/" + new Rational64(iInfo.FNumber_Deno, iInfo.FNumber_Num).GetRational_s2());
	    }
	    TextView txtISO = (TextView) findViewById(R.id.txtPreviewISO);
	    if (txtISO != null){
	    	txtISO.setText(String.valueOf(iInfo.ISO));
	    }
	    TextView txtExpBias = (TextView) findViewById(R.id.txtPreviewExposureBias);
	    if (txtExpBias != null){
	    	txtExpBias.setText(new Rational64(iInfo.ExposureBias_Deno, iInfo.ExposureBias_Num).GetRational_s2());
	    }
	    
	    TextView txtFocus = (TextView) findViewById(R.id.txtPreviewFocus);
	    // JPG items always show "-". Other items show the entry of focusmode_canon at FocusMode's
	    // index, or "-" when it is out of range.
	    int foc = iInfo.FocusMode;
	    String[] sFoc = getResources().getStringArray(R.array.focusmode_canon);
	    String ssFoc = "-";
	    if (iInfo.ItemType == FileItemType.JPG || iInfo.ItemType == FileItemType.MTP_JPG){
	    }else if (foc < sFoc.length && foc >= 0){
	    	ssFoc = sFoc[foc];
	    }
	    if (txtFocus != null){
	    	txtFocus.setText(ssFoc);
	    }
	    
	    TextView txtFocal = (TextView) findViewById(R.id.txtPreviewFocalLength);
	    String sFocal = "";
	    
	    // When both focal limits are known, the focal length is followed by the range in brackets,
	    // or by a single value if both limits are the same. Otherwise the focal length is shown
	    // alone.
	    if (iInfo.ShortFocal > 0 && iInfo.LongFocal > 0){
	    	if (iInfo.ShortFocal == iInfo.LongFocal){
	    		sFocal = new Rational64(iInfo.FocalLength_Deno, iInfo.FocalLength_Num).GetRational_s2() + " mm (" + String.valueOf(iInfo.ShortFocal) + ")";
	    	}else{
	    		sFocal = new Rational64(iInfo.FocalLength_Deno, iInfo.FocalLength_Num).GetRational_s2() + " mm (" + String.valueOf(iInfo.ShortFocal) + "-" + String.valueOf(iInfo.LongFocal) + ")"; 
	    	}
	    }else{
	    	sFocal = new Rational64(iInfo.FocalLength_Deno, iInfo.FocalLength_Num).GetRational_s2() + " mm";
	    }
	    if (txtFocal != null){
	    	txtFocal.setText(sFocal);
	    }
	    
	    TextView txtFlash = (TextView) findViewById(R.id.txtPreviewFlash);
	    if (txtFlash != null){
	    	// Only the lowest bit of Flash decides "yes" or "no", so 0x10 shows "no" and 0x19
	    	// shows "yes".
	    	if ((iInfo.Flash & 1) > 0){
	    		txtFlash.setText(R.string.lbl_yes);
	    	}else{
	    		txtFlash.setText(R.string.lbl_no);
	    	}
	    }

	    TextView txtWhite = (TextView) findViewById(R.id.txtPreviewWhite);
	    int wb = iInfo.WhiteBalance;
	    String ssWB = "-";
	    String[] sWB = getResources().getStringArray(R.array.whitebalance_canon);
	    // For JPG items a WhiteBalance of 0 shows entry 0 of whitebalance_canon and any other
	    // value shows entry 9. Other items index the array directly, or show "-" when out of
	    // range.
	    if (iInfo.ItemType == FileItemType.JPG || iInfo.ItemType == FileItemType.MTP_JPG){
	    	if (iInfo.WhiteBalance == 0){
	    		ssWB = sWB[0];
	    	}else{
	    		ssWB = sWB[9];
	    	}
	    }else if (wb < sWB.length && wb >= 0){
	    	ssWB = sWB[wb];
	    }
	    if (txtWhite != null){
	    	txtWhite.setText(ssWB);
	    }

	    TextView txtProgram = (TextView) findViewById(R.id.txtPreviewExposureProgram);
	    if (txtProgram != null){
	    	txtProgram.setText(GetCorrectedExposureProgram());
	    }
	    
	    TextView txtLocation = (TextView) findViewById(R.id.txtPreviewGPS);
	    String sGPS = "-";
	    // Coordinates are shown only when both parts are non-empty.
	    if (iInfo.GPS_Latitude.length() > 0 && iInfo.GPS_Longitude.length() > 0){
			sGPS = iInfo.GPS_Latitude + " / " + iInfo.GPS_Longitude;
	    }
	    if (txtLocation != null){
	    	txtLocation.setText(sGPS);
	    }	    
	    
	    TextView txtCamera = (TextView) findViewById(R.id.txtPreviewCamera);
	    if (txtCamera != null){
	    	txtCamera.setText((iInfo.CameraModel));
	    }
	    
	    TextView txtOwner = (TextView) findViewById(R.id.txtPreviewArtist);
	    // Owner and comment are written only when not blank, otherwise the layout's own text
	    // stays.
	    if (txtOwner != null && iInfo.Owner.trim().length() > 0){
	    	txtOwner.setText(iInfo.Owner);
	    }
	    
	    TextView txtComment = (TextView) findViewById(R.id.txtPreviewComment);
	    if (txtComment != null && iInfo.Comment.trim().length() > 0){
	    	txtComment.setText(iInfo.Comment);
	    }
	    
	    if (txtName != null){
	    	TextView txtCapture1 = (TextView) findViewById(R.id.lblCaptureInfo1);
	    	if (txtCapture1 != null){
	    		txtCapture1.setText(txtName.getText());
	    	}
	    }
	    
	    if (txtDate != null){
	    	TextView txtCapture2 = (TextView) findViewById(R.id.lblCaptureInfo2);
	    	if (txtCapture2 != null){
	    		txtCapture2.setText(txtDate.getText());
	    	}
	    }
	    
	    TextView txtCapture3 = (TextView) findViewById(R.id.lblCaptureInfo3);
	    if (txtExposure != null && txtCapture3 != null){
	    	
	    	txtCapture3.setText(txtExposure.getText());
	    }
	    if (txtFNumber != null && txtCapture3 != null){
	    	txtCapture3.setText(txtCapture3.getText() + " @ " + txtFNumber.getText());
	    }
	    if (txtISO != null && txtCapture3 != null){
	    	txtCapture3.setText(txtCapture3.getText() + ", ISO " + txtISO.getText());
	    }
	    	
		try
	        {
	        	BitmapFactory.Options bfOptions = new BitmapFactory.Options();
	        	
	        	// Decoding starts at half resolution; the bounds check further down switches to
	        	// full resolution for small previews.
	        	int scale = 2;
	        	bfOptions.inSampleSize = scale;
	        	bfOptions.inDither = false;
	        	// RGB_565 stores 2 bytes per pixel, and purgeable, shareable input lowers the
	        	// memory this decode holds.
	        	bfOptions.inPurgeable = true;
	        	bfOptions.inInputShareable = true;
	        	bfOptions.inTempStorage = new byte[32768];
	        	bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

	     	   // The previous preview is released before the new one is decoded, to free its
	     	   // memory first.
	     	   if (mBitmap != null) {
	     	        mBitmap.recycle();
	     	        mBitmap = null;
	     	    }
	     	    
	     	    System.gc();
		 	    bfOptions.inJustDecodeBounds = true;
		 	    // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
		 	    // outWidth and outHeight, so mBitmap is null after this.
		 	    mBitmap = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);
		 	    
		 	    // Full size is used only if both sides are under 1280. 1000x800 decodes at full
		 	    // size, while 4000x2600 decodes at half, giving 2000x1300.
		 	    if (bfOptions.outWidth < 1280 && bfOptions.outHeight < 1280)
		 	    	bfOptions.inSampleSize = 1;

		 	    bfOptions.inJustDecodeBounds = false;
		 	    
		 	    // For sideways images the decode is rotated by 90 degrees (value 6) or by -90
		 	    // degrees (value 8) into a new bitmap, and the unrotated one is recycled.
		 	    if (iInfo.Orientation == 6 || iInfo.Orientation == 8){

			 	   Matrix matc = new Matrix();   
			 	   if (iInfo.Orientation == 6) matc.postRotate(90);
			 	   if (iInfo.Orientation == 8) matc.postRotate(-90);
			 	   
			 	  System.gc();
		     	  Bitmap mBitmap1 = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);
			 	   if (mBitmap1 != null){
			 		   mBitmap = Bitmap.createBitmap(mBitmap1, 0, 0, mBitmap1.getWidth(), mBitmap1.getHeight(), matc, false);
			 		   mBitmap1.recycle();
			 	   }
			 	   
			    }else{
			    	 // Upright images are decoded straight into mBitmap.
			    	 mBitmap = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);	    	
			    }
			 	
		 	    // Nothing below runs if decoding produced no bitmap, leaving the view and
		 	    // matrix_fit unchanged.
		 	    if (mBitmap != null){
     		
		     		TextView txtPrev = (TextView) findViewById(R.id.txtPreviewImageDimensionPreview);
		     		if (txtPrev != null && mBitmap.getHeight() > 0 && mBitmap.getWidth() > 0){
		     			txtPrev.setText(String.valueOf(mBitmap.getWidth()) + " x " + String.valueOf(mBitmap.getHeight()));
		     		}
		     		
		 	        //'Set the ImageView
		 	        float ScaleW = (float)metrics.widthPixels / (float)mBitmap.getWidth();
		 	        
		 	        // The fit scale is the smaller of width ratio and height ratio, and the
		 	        // offsets centre the result. For a 1080x1920 screen and a 2000x1300 bitmap:
		 	        // ScaleW 0.54, ScaleH about 1.48, scale 0.54, offW 0 and offH (1920−702)/2 =
		 	        // 609.
		 	        float mh = (float) metrics.heightPixels;
		 	        // On API 11 and 12 only, 48 pixels are taken off the usable height before
		 	        // fitting.
		 	        if (isHoneycomb && (! isHoneycombMR2)) mh -= 48;
		 	        float ScaleH = mh / (float)mBitmap.getHeight();
		 	        
		 	        float ScaleHW = Math.min(ScaleH, ScaleW);
		 	        float offW = (metrics.widthPixels - (float)mBitmap.getWidth() * ScaleHW)/2f;
		 	        float offH = (mh - (float)mBitmap.getHeight() * ScaleHW)/2f;

		    		matrix.postScale(ScaleHW, ScaleHW);
			        matrix.postTranslate(offW, offH);
				    view.setImageMatrix(matrix);
				    // The fit placement and scale are kept for Button_Zoom100 and for the zoom and
				    // drag limits in onTouch.
				    matrix_fit.set(matrix);
				    scale_fit = ScaleHW;
		     		
		     		view.setImageBitmap(mBitmap);
		     		
		     		
		 	    	}

		 	    }catch (Exception ex){
		   	    	// Any failure while decoding or fitting shows the exception message and closes
		   	    	// the activity.
		   	    	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		   	    	finish();
		        }

		       // Fresh gesture points for the newly loaded image.
		       start = new PointF();
		       mid = new PointF();
	
	}	

	
	// ============================================================================================
    // Threads
    
    class ProgressThread extends Thread {
        /**
         * Runs its own looper so that a spinner can be shown or hidden from any thread through
         * mChildHandler. The dialog here is a local, separate from the field pd used by the
         * receivers.
         */
        public void run() {
        	setName("ProgressThread");
        	
            // The looper must be prepared before the Handler below is created, so that the handler
            // binds to this thread.
            Looper.prepare();

        	final ProgressDialog pd = new ProgressDialog(mContext);
        	
        	mChildHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                
	            	// ShowProgress always sets obj to a boxed 1 or 0; 0 hides the spinner and
	            	// anything else shows it.
	            	int i = (Integer)msg.obj;
	            	int what = msg.what;
	            	
            		if (i == 0){
        				pd.hide();
        			}else{
        				pd.setMessage(getString(R.string.lbl_inProgress));
        				pd.setIndeterminate(false);
        				pd.setCancelable(false);
        				pd.show();
        			}

	            }
	        };
        	
            // Blocks here processing messages until onDestroy quits this looper.
            Looper.loop();
		}
	}

    //---------------------------------------------------------------------
    // Destroy, Pause and Resume
	
	@Override
	protected void onDestroy(){
		// Ends ProgressThread's message loop so that the thread can finish with the activity.
		mChildHandler.getLooper().quit();
		// The image is detached from the view before the bitmap is recycled, so the view never
		// draws a recycled bitmap.
		if(view!=null)
			view.setImageBitmap(null);
		if (mBitmap!=null){
			mBitmap.recycle();
			mBitmap = null;
		}
		if (bmpIO != null) {
			bmpIO.finalize();
		}
		super.onDestroy();
		System.gc();
		
	}

    @Override
    public void onResume() {
        // Both receivers are active only between onResume and onPause, so replies that arrive
        // while the activity is paused are not delivered to it.
        super.onResume();

        //'Register messages, from this app only where API 33 allows
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and up the receivers are registered as not exported, so only broadcasts
            // from this app reach them.
            registerReceiver(messageReceiverMTP, new IntentFilter(ExtraConst.ACT_MTPSERVICEPREVIEW), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(messageReceiver, new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiverMTP, new IntentFilter(ExtraConst.ACT_MTPSERVICEPREVIEW));
            registerReceiver(messageReceiver, new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO));
        }
    }
    
    @Override
	public void onPause() {
        // Unregisters exactly the two receivers registered in onResume.
        unregisterReceiver(messageReceiverMTP);
        unregisterReceiver(messageReceiver);
    	
		super.onPause();
	}
	
	// ====================================================================================
	
	private float[] matrixValues = new float[9];
    /**
     * Zoom limits are multiples of scale_fit: with a fit scale of 0.54 the image can be scaled
     * from 0.54 up to 5.4.
     */
    private float maxZoom;
    private float minZoom;
    /**
     * matrix is the live image transform; matrix_fit and scale_fit hold the fit-to-screen
     * placement from LoadImage.
     */
    Matrix matrix = new Matrix();
    Matrix matrix_fit = new Matrix();
    float scale_fit = 1;
    float scale_100 = 1;
    /**
     * Snapshot of matrix taken when a drag or pinch begins; every move rebuilds from it rather
     * than adding to the last step.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Intrinsic image size and view bounds, refreshed by init; the drag clamp uses them.
     */
    private float height;
    private float width;
    private RectF viewRect;

    /**
     * mid is the pinch centre, start the first finger's down point, and oldDist the finger spacing
     * when the pinch began.
     */
    PointF mid = new PointF();
    PointF start = new PointF();
    float oldDist = 1f;
    /**
     * Gesture modes stored in mode.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int TAP = 3;
    int mode = NONE;


    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // init runs each time the window gains focus, when the view has been laid out and its size
        // is known.
        if (hasFocus){
        	init();
        }
    }
    
    private void init(){
    	maxZoom = 10f;
        minZoom = 1f;

    	// Read from the drawable, so this expects LoadImage to have set a bitmap on the view.
    	height = view.getDrawable().getIntrinsicHeight();
    	width = view.getDrawable().getIntrinsicWidth();
        
    	viewRect = new RectF(0,0,view.getWidth(),view.getHeight());
    }    

    /**
     * Drives drag, pinch zoom and taps on the image, and returns true so that the view keeps
     * receiving the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        ImageView view = (ImageView)v;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	
            // The transform is saved at the first touch so that a drag can be measured from it.
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            
            break;
        case MotionEvent.ACTION_UP:
            // A release less than 5 pixels from the down point counts as a tap. A move from (0,0)
            // to (3,4) is exactly 5 and does not count.
            if (spacing(start, event) < 5){
            	
            	CheckButtonClick(event);
            	
            	
            }
            
        	mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_UP:
        	// Lifting one finger of a pinch ends zooming. The remaining finger does not start a
        	// new drag until the next ACTION_DOWN.
        	mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A pinch starts only if the two fingers are more than 10 pixels apart, which keeps
            // the later ratio newDist/oldDist away from tiny divisors.
            oldDist = spacing(event);
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
            
            break;

        case MotionEvent.ACTION_MOVE:

            if (mode == DRAG){
                // Movement under 10 pixels is ignored, so small jitter before a tap does not shift
                // the image.
                if (spacing(start, event) > 10f) {
                    matrix.set(savedMatrix);

                    // The saved transform's translation and scale give where the image sits and
                    // how large it is drawn.
                    matrix.getValues(matrixValues);
                    float currentY = matrixValues[Matrix.MTRANS_Y];
                    float currentX = matrixValues[Matrix.MTRANS_X];
                    float currentScale = matrixValues[Matrix.MSCALE_X];
                    float currentHeight = height * currentScale;
                    float currentWidth = width * currentScale;
                    float dx = event.getX() - start.x;
                    float dy = event.getY() - start.y;
                    float newX = currentX + dx;
                    float newY = currentY + dy;
                    RectF drawingRect = new RectF(newX, newY, newX + currentWidth, newY + currentHeight);

                    // dy and dx are corrected so that the drawn image does not move past the view
                    // edges. For a view 0–1080 wide and an image drawn 2000 wide at newX=100, the
                    // right-side difference is max(−100, −1020) = −100, so dx drops by 100 and the
                    // left edge lands on 0.
                    float diffUp = Math.min(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
                    float diffDown = Math.max(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
                    float diffLeft = Math.min(viewRect.left- drawingRect.left, viewRect.right - drawingRect.right);
                    float diffRight = Math.max(viewRect.left- drawingRect.left, viewRect.right - drawingRect.right);

                    if (diffUp > 0) dy += diffUp;
                    if (diffDown < 0) dy += diffDown;
                    if (diffLeft > 0) dx += diffLeft;
                    if (diffRight < 0) dx += diffRight;
                    
                    // At exactly the fit scale, dragging is refused and the fit placement is
                    // restored, so an unzoomed image stays centred.
                    if (scale_fit != currentScale){ 
                    	matrix.postTranslate(dx, dy);
                    }else{
                    	//'Set the original position
                    	matrix.set(matrix_fit);
                    }
                    
                }
            }else if (mode == ZOOM){
                float newDist = spacing(event);
                if (newDist > 10f) {
                    matrix.set(savedMatrix);
                    // The zoom step is the ratio of current to starting finger spacing, applied to
                    // the saved transform.
                    float scale_new = newDist / oldDist;
                    
                    matrix.getValues(matrixValues);
                    float scale_current = matrixValues[Matrix.MSCALE_X];
                	
                    // Pinching below the fit scale snaps back to the fit placement and leaves the
                    // switch without scaling. Pinching above ten times the fit scale caps the
                    // step: with fit 0.5, current 4.0 and a ratio of 1.5, the product 6 exceeds 5,
                    // so the step becomes 5/4 = 1.25.
                    if (scale_new * scale_current < scale_fit * minZoom){
                    	scale_new = (scale_fit * minZoom) / scale_current;
                    	
                    	//'Set the original position
                    	matrix.set(matrix_fit);
                    	break;
                    }else if (scale_new * scale_current > scale_fit * maxZoom){
                    	scale_new = (scale_fit * maxZoom) / scale_current;            	
                    	
                    }
                    // Scaling is about the pinch midpoint, so the point between the fingers stays
                    // in place.
                    matrix.postScale(scale_new, scale_new, mid.x, mid.y);                                        
                }
            } 
            break;
        }

        // The current transform is applied after every event, including plain down and up.
        view.setImageMatrix(matrix);
        return true;

    }

    private void UpdateButtons(){
    	
		ImageView view = (ImageView) findViewById(R.id.tbtnPrevious);
	    ImageView next = (ImageView) findViewById(R.id.tbtnNext);
	    

    }
    
    /**
     * Turns a tap into an action using the code from TouchInView: −1 for the image area, 0–6 for
     * full-toolbar buttons, 100 and 106 for Previous and Next when the full toolbar is not up.
     */
    private void CheckButtonClick(MotionEvent event){
    	
    	int TouchX = (int) event.getX();
        int TouchY = (int) event.getY();        

        int i = TouchInView( TouchX, TouchY);
        switch (i)
        {

        case -1:
        	
        	// When the info panel is open, a tap closes it, brings back the capture strip if
        	// enabled, and returns the toolbar to the mode set by preference.
        	if (linInfo.getVisibility() == View.VISIBLE){
        		
            	if (_pref_captureinfo == true){
            		ShowCaptureInfoSmall();
            	}
        		
        		if (_pref_toolbar_always == true){
        			InfoToFull();
        		}else{
        			if (_pref_toolbar_buttons == true){
        				InfoToButton();
        			}else{
            			InfoToNull();
        			}
        			
        		}
        		
        	}else{
            	
        		// Otherwise taps cycle the toolbar. Full goes to buttons only when that preference
        		// is on and is not set to always, and is hidden in every other case. Buttons only
        		// goes to full, and hidden goes to full.
        		if (isVisibleToolbar){
        			if (_pref_toolbar_always == true){
        				FullToNull();
        			}else{
	        			if (_pref_toolbar_buttons == true){
	        				FullToButton();
	        			}else{
	        				FullToNull();
	        			}
        			}
        			
        		}else if (isVisibleToolbarButton){
        			ButtonToFull();
        		}else{
        			NullToFull();
        		}

        	}
        	
        	break;

        	
        case 100:
        case 0:
           	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		// Any button press restarts the collapse countdown unless the toolbar is set to
        		// stay always.
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	// The haptic pulse is given only when a vibrator was found and haptics are enabled.
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	//'Load previous image
        	Button_Prev();
        	
            break;

        // Cases 1 to 5 are only reachable while the full toolbar is up, because TouchInView turns
        // those zones into −1 otherwise.
        case 1:
        	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	Button_Save();
            break;

        case 2:
        	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	Button_Share();
            break;

        case 3:
        	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	Button_Info();
            break;
            
        case 4:
        	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	Button_Backup();
            break;

        case 5:
        	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	Button_Zoom100();
            break;

        case 106:
        case 6:
           	//'Reduce it on the available toolbars
        	if (_pref_toolbar_always == false){
        		mHandler.removeCallbacks(mUpdateTimeTask);
            	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
        	}
        	
        	if (vibr != null){
        		if (_pref_haptic) vibr.vibrate(vibratedelay);
        	}
        	//'Load next image
        	Button_Next();
        	
            break;
        	
        }
        
    }
    
    /**
     * Maps a touch point to a toolbar button index, or −1 when it falls outside the toolbar's box.
     */
    private int TouchInView( int TouchX,  int TouchY){
    	
        int i = -1;

        int TouchX_ = TouchX;
        // Y is turned into distance from the bottom of the image view, so the toolbar box is
        // tested as measured up from the bottom edge.
        int TouchY_ = view.getHeight() - TouchY;
        
        // The box starts at the toolbar's scroll offsets and spans its width and height.
        int tbLeft = linToolBar.getScrollX();
        int tbWidth = linToolBar.getScrollX() + linToolBar.getWidth();
        int tbBottom = linToolBar.getScrollY();
        int tbHeight = linToolBar.getHeight();


        //'Test toolbar click
        if (TouchX_ >= tbLeft && TouchX_ <= tbLeft + tbWidth && TouchY_ >= tbBottom && TouchY_ <= tbBottom + tbHeight){

            // Each button gets an equal share of the width: for a 1080-pixel toolbar, btnWidth is
            // 154 and a tap at x=500 gives 500/154 = 3, the Info button.
            int btnWidth = tbWidth / btnCount;
            i = TouchX_ / btnWidth;
        }

        // Without the full toolbar, only the two outer zones stay active and are shifted by 100 (0
        // to 100, 6 to 106); every other zone becomes −1. This applies when only the edge buttons
        // show and when the toolbar is hidden.
        if (! isVisibleToolbar){
            if (i == 0 || i == 6){
                i = i + 100;
            }else{
                i = -1;
            }
        }
        
        return i;
        
    }
    
    // 0=Previous 1=Save 2=Share 3=Info 4=Backup 5=Zoom 6=Next
            
    private void FullToButton(){
    	// Collapses to Previous/Next only: the timer is stopped, the background cleared, and the
    	// middle buttons made invisible.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	linToolBar.setBackgroundColor(0);
    	
        ImageView prevButton = (ImageView) findViewById(R.id.tbtnPrevious);
        if (prevButton != null){
            prevButton.setVisibility(View.VISIBLE);
        }
        ImageView saveButton = (ImageView) findViewById(R.id.tbtnSave);
        if (saveButton != null){
            // INVISIBLE, unlike GONE, keeps each button's space, so the remaining buttons stay
            // over the zones TouchInView computes.
            saveButton.setVisibility(View.INVISIBLE);
        }
        ImageView shareButton = (ImageView) findViewById(R.id.tbtnShare);
        if (shareButton != null){
            shareButton.setVisibility(View.INVISIBLE);
        }
        ImageView infoButton = (ImageView) findViewById(R.id.tbtnInfo);
        if (infoButton != null){
            infoButton.setVisibility(View.INVISIBLE);
        }
        ImageView backupButton = (ImageView) findViewById(R.id.tbtnBackup);
        if (backupButton != null){
            backupButton.setVisibility(View.INVISIBLE);
        }
        ImageView zoom100Button = (ImageView) findViewById(R.id.tbtnZoom100);
        if (zoom100Button != null){
            zoom100Button.setVisibility(View.INVISIBLE);
       	}
        ImageView nextButton = (ImageView) findViewById(R.id.tbtnNext);
        if (nextButton != null){
            nextButton.setVisibility(View.VISIBLE);
        }
        
        // Records the edge-buttons state that CheckButtonClick and TouchInView read.
        isVisibleToolbar = false;
        isVisibleToolbarButton = true;
        
    }
    
    private void FullToNull(){
        mHandler.removeCallbacks(mUpdateTimeTask);
        
        // The fade-out runs on the toolbar, and then it is marked invisible and the state set to
        // hidden.
        Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
    	linToolBar.startAnimation(ani);
    	
        linToolBar.setVisibility(View.INVISIBLE);
        
        isVisibleToolbar = false;
        isVisibleToolbarButton = false;
        
    }
    
    
    /**
     * Expands from buttons only to the full toolbar on a translucent black background, alpha 170
     * of 255, and starts the collapse timer.
     */
    private void ButtonToFull(){
        mHandler.removeCallbacks(mUpdateTimeTask);
        linToolBar.setBackgroundColor(Color.argb(170, 0, 0, 0));

    	ImageView prevButton = (ImageView) findViewById(R.id.tbtnPrevious);
        if (prevButton != null){
            prevButton.setVisibility(View.VISIBLE);
        }
        ImageView saveButton = (ImageView) findViewById(R.id.tbtnSave);
        if (saveButton != null){
            saveButton.setVisibility(View.VISIBLE);
        }
        ImageView shareButton = (ImageView) findViewById(R.id.tbtnShare);
        if (shareButton != null){
            shareButton.setVisibility(View.VISIBLE);
        }
        ImageView infoButton = (ImageView) findViewById(R.id.tbtnInfo);
        if (infoButton != null){
            infoButton.setVisibility(View.VISIBLE);
        }
        ImageView backupButton = (ImageView) findViewById(R.id.tbtnBackup);
        if (backupButton != null){
            backupButton.setVisibility(View.VISIBLE);
        }
        ImageView zoom100Button = (ImageView) findViewById(R.id.tbtnZoom100);
        if (zoom100Button != null){
            zoom100Button.setVisibility(View.VISIBLE);
       	}
        ImageView nextButton = (ImageView) findViewById(R.id.tbtnNext);
        if (nextButton != null){
            nextButton.setVisibility(View.VISIBLE);
        }
        
        isVisibleToolbar = true;
        isVisibleToolbarButton = false;
        
        StartToolbarTimer();
        
    }
    
    /**
     * Shows the full toolbar from hidden: all buttons visible, toolbar made visible with a
     * fade-in, and the collapse timer started.
     */
    private void NullToFull(){
        mHandler.removeCallbacks(mUpdateTimeTask);
        linToolBar.setBackgroundColor(Color.argb(170, 0, 0, 0));
        
        
        ImageView prevButton = (ImageView) findViewById(R.id.tbtnPrevious);
        if (prevButton != null){
            prevButton.setVisibility(View.VISIBLE);
        }
        ImageView saveButton = (ImageView) findViewById(R.id.tbtnSave);
        if (saveButton != null){
            saveButton.setVisibility(View.VISIBLE);
        }
        ImageView shareButton = (ImageView) findViewById(R.id.tbtnShare);
        if (shareButton != null){
            shareButton.setVisibility(View.VISIBLE);
        }
        ImageView infoButton = (ImageView) findViewById(R.id.tbtnInfo);
        if (infoButton != null){
            infoButton.setVisibility(View.VISIBLE);
        }
        ImageView backupButton = (ImageView) findViewById(R.id.tbtnBackup);
        if (backupButton != null){
            backupButton.setVisibility(View.VISIBLE);
        }
        ImageView zoom100Button = (ImageView) findViewById(R.id.tbtnZoom100);
        if (zoom100Button != null){
            zoom100Button.setVisibility(View.VISIBLE);
       	}
        ImageView nextButton = (ImageView) findViewById(R.id.tbtnNext);
        if (nextButton != null){
            nextButton.setVisibility(View.VISIBLE);
        }
        
        
        linToolBar.setVisibility(View.VISIBLE);
        
    	Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	linToolBar.startAnimation(ani);
        
        isVisibleToolbar = true;
        isVisibleToolbarButton = false;
        
        StartToolbarTimer();
        
    }
    
    
    /**
     * Shows the toolbar from hidden with only Previous and Next, on a clear background and without
     * a collapse timer.
     */
    private void NullToButton(){
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	linToolBar.setBackgroundColor(0);
        
        ImageView prevButton = (ImageView) findViewById(R.id.tbtnPrevious);
        if (prevButton != null){
            prevButton.setVisibility(View.VISIBLE);
        }
        ImageView saveButton = (ImageView) findViewById(R.id.tbtnSave);
        if (saveButton != null){
            saveButton.setVisibility(View.INVISIBLE);
        }
        ImageView shareButton = (ImageView) findViewById(R.id.tbtnShare);
        if (shareButton != null){
            shareButton.setVisibility(View.INVISIBLE);
        }
        ImageView infoButton = (ImageView) findViewById(R.id.tbtnInfo);
        if (infoButton != null){
            infoButton.setVisibility(View.INVISIBLE);
        }
        ImageView backupButton = (ImageView) findViewById(R.id.tbtnBackup);
        if (backupButton != null){
            backupButton.setVisibility(View.INVISIBLE);
        }
        ImageView zoom100Button = (ImageView) findViewById(R.id.tbtnZoom100);
        if (zoom100Button != null){
            zoom100Button.setVisibility(View.INVISIBLE);
       	}
        ImageView nextButton = (ImageView) findViewById(R.id.tbtnNext);
        if (nextButton != null){
            nextButton.setVisibility(View.VISIBLE);
        }
        
        linToolBar.setVisibility(View.VISIBLE);
        
    	Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	linToolBar.startAnimation(ani);
        
        isVisibleToolbar = false;
        isVisibleToolbarButton = true;
    	
    }

   
    /**
     * Hides the toolbar first, then fades in the information panel.
     */
    private void FullToInfo(){
    	FullToNull();
    	
        //'Show the image information
        linInfo.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	linInfo.startAnimation(ani);
    	
    }
    
    
    /**
     * Stops any pending toolbar collapse and fades the info panel out.
     */
    private void InfoToNull(){
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    	linInfo.startAnimation(ani);
    	linInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Info panel closed, then the edge buttons shown.
     */
    private void InfoToButton(){
    	InfoToNull();
    	NullToButton();
    }

    /**
     * Info panel closed, then the full toolbar shown with its timer.
     */
    private void InfoToFull(){
    	InfoToNull();
    	NullToFull();
    }

    
    /**
     * Fires toolbardelay milliseconds after the full toolbar was shown or a button was pressed,
     * and collapses to buttons only or to hidden according to _pref_toolbar_buttons.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	
        	if (_pref_toolbar_buttons == true){
        		FullToButton();						
        	}else{
        		FullToNull();
        	}
            
        }
    };
	    
    /**
     * Pending runs are removed before posting, so only one collapse is ever scheduled; nothing is
     * posted when the toolbar is set to stay always.
     */
    private void StartToolbarTimer(){
    	if (_pref_toolbar_always == false){
    		mHandler.removeCallbacks(mUpdateTimeTask);
        	mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
    	}
    	
    }
    
    
    /**
     * Fades in the small strip with name, date and exposure.
     */
    private void ShowCaptureInfoSmall(){
    	
        linCaptureInfo.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	linCaptureInfo.startAnimation(ani);
    	
    }
    
    /**
     * Fades the strip out and marks it invisible.
     */
    private void HideCaptureInfoSmall(){
    	
    	Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    	linCaptureInfo.startAnimation(ani);
        linCaptureInfo.setVisibility(View.INVISIBLE);
        
	}
    
    /**
     * Distance between the first two pointers; it is called only when a second finger is down
     * (pinch start and zoom moves).
     */
    @SuppressWarnings({ "deprecation", "static-access" })
	private float spacing(MotionEvent event){
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        
        return android.util.FloatMath.sqrt(x * x + y * y);     
    }

    
    /**
     * Distance from p1 to the first pointer, used for the tap and drag thresholds.
     */
    @SuppressWarnings({ "deprecation", "static-access" })
	private float spacing(PointF p1, MotionEvent event){
        float x = p1.x - event.getX(0);
        float y = p1.y - event.getY(0);
        return android.util.FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into point, which serves as the pinch centre.
     */
    private void midPoint(PointF point, MotionEvent event) {
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);
       point.set(x / 2, y / 2);        
    }
    
    /**
     * Maps the exposure program code to a label, with "-" for codes that have no case.
     */
    private String GetCorrectedExposureProgram(){
    	
    	String sRet = "-";
    	
    	// Codes 1–4, 7 and 8 map to fixed labels; codes 5 and 6 look up the easy mode instead.
    	switch ((int)iInfo.ExposureProgram) {
        case 1:
        	
        	//'Manual
        	sRet = getString(R.string.lbl_ExpProg_Manual);
        	break;
        case 2:
        	//Program normal
        	sRet = getString(R.string.lbl_ExpProg_Normal);
        	break;
        case 3:
        	
        	//'Aperture
        	sRet = getString(R.string.lbl_ExpProg_Aperture);
        	break;
        case 4:
        	
        	//'Shutter
        	sRet = getString(R.string.lbl_ExpProg_Shutter);
        	break;
        	
        case 5:
        case 6:
        	
        	// EasyMode 0–51 indexes easymode_canon directly, and the listed higher codes map onto
        	// entries 52 to 60.
        	String[] sEM = getResources().getStringArray(R.array.easymode_canon);
        	//'Easy mode
        	if ((iInfo.EasyMode >= 0) && (iInfo.EasyMode < 52)){
        		
            	sRet = sEM[iInfo.EasyMode];
            	
        	}else if (iInfo.EasyMode == 59){
        		
            	// For example EasyMode 259 selects entry 55, while a code with no branch, such as
            	// 262 or 52, leaves "-".
            	sRet = sEM[52];
            	
        	}else if (iInfo.EasyMode == 257){
        		
            	sRet = sEM[53];
            	
        	}else if (iInfo.EasyMode == 258){
        		
        		sRet = sEM[54];
        		
        	}else if (iInfo.EasyMode == 259){
        		
        		sRet = sEM[55];
        		
        	}else if (iInfo.EasyMode == 260){
        		
        		sRet = sEM[56];
        		
        	}else if (iInfo.EasyMode == 261){
        		
        		sRet = sEM[57];
        		
        	}else if (iInfo.EasyMode == 263){
        		
        		sRet = sEM[58];
        		
        	}else if (iInfo.EasyMode == 264){
        		
        		sRet = sEM[59];
        		
        	}else if (iInfo.EasyMode == 265){
        		
        		sRet = sEM[60];
        	}
        	
        	break;
        case 7:
        	
        	//'Portrait
        	sRet = getString(R.string.lbl_ExpProg_Portrait);
        	break;
        case 8:
        	
        	//'Landscape
        	sRet = getString(R.string.lbl_ExpProg_Landscape);
        	break;
        }      	 
    
		return sRet;
    	
    }
	
}
