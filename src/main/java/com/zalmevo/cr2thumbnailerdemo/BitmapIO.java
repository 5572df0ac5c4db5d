/*
 * Turns save, backup, share and delete requests on lists of images into calls on a remote bitmap
 * service reached through an AIDL binder, with progress reported by broadcasts. The constructor
 * starts and binds the service, but the binder only arrives later through RemoteServiceConnection,
 * which fills or clears remoteBitmapIOService. Public entry points may first walk a chain of
 * dialogs (destination path, create-folder confirmation, resize choice), and each button callback
 * calls the next step until an Exec method runs. Each Exec method broadcasts a started command,
 * hands ImageInfo lists to the service, and sends the matching ended command from its catch block
 * if anything throws. finalize unbinds and then stops the service.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmevo.thumbnailer.gui.ExtraConst;
import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.ImageItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns one binding: conn doubles as the bound flag and remoteStarted tracks
 * startService, while mContext is used for dialogs, toasts, broadcasts and service control alike.
 * AlertDialog.Builder needs a context that can show windows, such as an Activity.
 */
public class BitmapIO
{
	// *******************************************************************************************************
	// *** MEMBERS *******************************************************************************************
	// *******************************************************************************************************
	
	// *** remote service
	private boolean remoteStarted = false;
	
	// *** remote interface
	private IMyRemoteService remoteBitmapIOService;

	// *** binding & connecting to the remote service
	private RemoteServiceConnection conn = null;
	
	// *** context
	private Context mContext;

	
	
	
	// *******************************************************************************************************
	// *** METHODS  ******************************************************************************************
	// *******************************************************************************************************
	
	// ================================================================================
	// *** constructor --> connects to remote service

	public BitmapIO(Context cont)
	{
		// bindService connects asynchronously, so remoteBitmapIOService is still null when the
		// constructor returns. An Exec call made before onServiceConnected throws inside its try
		// block, and only the started and ended broadcasts are sent.
		mContext = cont;

		// *** start & bind to the remote service
		StartService();
		BindService();
	}
	
	
	
	// ================================================================================
	// *** DEstructor --> disconnects to remote service

	protected void finalize()
	{
		// The activities call this when they are destroyed, and the garbage collector may call it
		// again, which then does nothing. Release comes first, so afterwards the service is neither
		// bound nor started.
		if(remoteStarted)
		{
			ReleaseService();
			StopService();
		}
	}
	
	
	
	// ================================================================================
	// *** isStarted

	public boolean isStarted()
	{
		// Reports only whether startService was requested and finalize has not yet stopped it; it
		// says nothing about whether the binder is connected.
		return remoteStarted;
	}
	
	
	
	// ================================================================================
	// *** StopAll

	public void StopAll(int sender)
	{
		// Forwards the stop request for this sender id only when a binder is connected; without
		// one it does nothing, and remote errors are dropped.
		if(remoteBitmapIOService!=null)
		{
			try
			{
				remoteBitmapIOService.StopAll(sender);
			}
			catch (Exception e) 
			{
				// *** ignored
			}
		}
	}
	
	
	
	// ================================================================================
	// *** SaveFile

	public void SaveFiles(final List<FileItem> lst, final String destPath, final boolean askPath, final boolean askResize, final boolean overwrite, final int quality, final int sender)
	{
		// Both routes end in CheckSaveFilesPathExist; askPath only decides whether the user may
		// edit the path first.
		if(askPath)
		{
			ShowSaveFilesPathDialog(lst, destPath, askResize, overwrite, quality, sender);
		} else {
			CheckSaveFilesPathExist(lst, destPath, askResize, overwrite, quality, sender);
		}
	}
	
	private void ShowSaveFilesPathDialog(final List<FileItem> lst, String destpath, final boolean askResize, final boolean overwrite, final int quality, final int sender)
	{
		// *** ask user for filename & path
		final EditText  input = new EditText(mContext);
		// The field is prefilled with the caller's path and read back only when OK is pressed;
		// Cancel shows the aborted toast and ends the chain.
		input.setText(destpath);
		
		// *** Dialog: onClick
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// *** "Yes" button clicked
						String dpath = input.getText().toString().trim();
						// The typed path always ends with a slash from here on, so the existence
						// check, mkdirs and the service see one form whether or not the user typed
						// it.
						if(!dpath.endsWith("/"))dpath+="/";
						CheckSaveFilesPathExist(lst, dpath, askResize, overwrite, quality, sender);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// *** "no" button clicked
						Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};

		// *** build the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		// Set up the input
		builder.setView(input);
		
		// *** show Dialog
		builder.setMessage(mContext.getString(R.string.lbl_savetopath))
				.setPositiveButton(mContext.getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(mContext.getString(R.string.lbl_cancel), dialogClickListener).show();
	}
	
	
	
	// ================================================================================
	// *** CheckSaveFilesPathExist
	
	private void CheckSaveFilesPathExist(final List<FileItem> lst, final String destpath, final boolean askResize, final boolean overwrite, final int quality, final int sender)
	{
		// A missing path and a path that exists as a plain file both lead to the create dialog.
		// Only an existing directory continues, either to the resize dialog or to SaveFilesExec
		// with length 0.
		File f = new File(destpath);
		if(!f.exists())
		{
			ShowSaveFilesPathCreate(lst, destpath, askResize, overwrite, quality, sender);
		} else {
			if(!f.isDirectory())
			{
				ShowSaveFilesPathCreate(lst, destpath, askResize, overwrite, quality, sender);
			} else {
				if(askResize)
				{
					ShowSaveResizeDialog(lst, destpath, overwrite, quality, sender);
				} else {
					SaveFilesExec(lst, destpath, overwrite, 0, quality, sender);
				}
			}
		}
	}
	
	/**
	 * Asks before creating the folder; OK tries mkdirs and returns to the existence check, so the
	 * chain moves on only once the directory really exists.
	 */
	private void ShowSaveFilesPathCreate(final List<FileItem> lst, final String destpath, final boolean askResize, final boolean overwrite, final int quality, final int sender)
	{
		// *** Dialog: onClick
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// *** "Yes" button clicked
						File f = new File(destpath);
						// The result of mkdirs is not checked; the re-check decides. If a plain
						// file has that name, the create dialog appears again and the user can only
						// leave it by cancelling.
						f.mkdirs();
						CheckSaveFilesPathExist(lst, destpath, askResize, overwrite, quality, sender);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// *** "no" button clicked
						Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};

		// *** build the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		// *** show Dialog
		builder.setMessage(mContext.getString(R.string.lbl_savetopathcreate))
				.setPositiveButton(mContext.getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(mContext.getString(R.string.lbl_cancel), dialogClickListener).show();
	}
	
	
	// *** resizing
	public void ShowSaveResizeDialog(final List<FileItem> lst, final String destPath, final boolean overwrite, final int quality, final int sender)
	{
		// sRN supplies the labels shown and sRV the values at the same positions, so both arrays
		// must keep the same order and length. The tapped index picks the value, and a value that
		// is not a number makes parseInt throw, leaving length 0, the same value the no-resize
		// path passes.
		final String[] sRN = mContext.getResources().getStringArray(R.array.resizing_names);
		final String[] sRV = mContext.getResources().getStringArray(R.array.resizing_items);
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle("Resize to");
	    builder.setItems(sRN, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) 
	    	{
	    		int length = 0;
	    		try
	    		{
	    			length = Integer.parseInt(sRV[item]);
	    		}catch (Exception e)
	    		{
	    			// *** parsing error --> length stays 0
	    		}
	    		SaveFilesExec(lst, destPath, overwrite, length, quality, sender);
	    	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	public void SaveFilesExec(final List<FileItem> lst, final String destpath, final boolean overwrite, final int length, final int quality, final int sender)
	{
		// The service gets the path with a trailing slash, while the started broadcast carries
		// destpath as given; for example "/sdcard/out" is broadcast unchanged and sent to the
		// service as "/sdcard/out/".
		String destPath = destpath;
		if(!destPath.endsWith("/"))destPath+="/";
		
		List<ImageInfo> lst3 = new ArrayList<ImageInfo>();
		
		// conn is set by BindService and cleared only by ReleaseService, so after finalize this
		// method does nothing at all, not even a broadcast.
		if(conn!=null)
		{
			Intent in = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);

			// *** send start intent
			try
			{
				in.putExtra(ExtraConst.VAL_SENDER, sender);
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_STARTED);
				in.putExtra(ExtraConst.VAL_DESTPATH, destpath);
				in.putExtra(ExtraConst.VAL_TOTAL, lst.size());
				// A copy of the intent is broadcast, so the catch block can reuse in: it keeps the
				// sender, path and total extras and only replaces VAL_COMMAND with the ended
				// value.
				mContext.sendBroadcast(new Intent(in));
			
				for(int i=0;i<lst.size();i++)
				{
					// Each FileItem is cast to ImageItem; any other item type throws
					// ClassCastException, which lands in the catch and sends the ended command
					// before the service sees any image. The preview step runs on the calling
					// thread for every item before the single service call.
					ImageItem fi = ((ImageItem) lst.get(i));
					fi.CreateLargePreviewImage(overwrite);	// *** make sure the large preview is there.
					lst3.add(fi.GetImageInfo());
				}
			
				// *** send image for decode and copy to the remote service
				remoteBitmapIOService.createBitmap(lst3, length, destPath, false, quality, sender);
			
			}
			catch (Exception e)
			{
				// *** send error intent
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_ENDED);
				mContext.sendBroadcast(new Intent(in));
			}
		}
	}
	
	
	/**
	 * Same flow as SaveFilesExec for callers that already hold ImageInfo objects: there is no cast
	 * and no preview step, and the same ImageInfo references are added to a new list.
	 */
	public void SaveFilesExec2(final List<ImageInfo> lst, final String destpath, final boolean overwrite, final int length, final int quality, final int sender)
	{
		String destPath = destpath;
		if(!destPath.endsWith("/"))destPath+="/";
		
		List<ImageInfo> lst3 = new ArrayList<ImageInfo>();
		
		if(conn!=null)
		{
			Intent in = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);

			// *** send start intent
			try
			{
				in.putExtra(ExtraConst.VAL_SENDER, sender);
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_STARTED);
				in.putExtra(ExtraConst.VAL_DESTPATH, destpath);
				in.putExtra(ExtraConst.VAL_TOTAL, lst.size());
				mContext.sendBroadcast(new Intent(in));
			
				for(int i=0;i<lst.size();i++)
				{
					lst3.add(lst.get(i));
				}
			
				// *** send image for decode and copy to the remote service
				remoteBitmapIOService.createBitmap(lst3, length, destPath, false, quality, sender);
			
			}
			catch (Exception e)
			{
				// *** send error intent
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_ENDED);
				mContext.sendBroadcast(new Intent(in));
			}
		}
	}
	
	
	
	// ================================================================================
	// *** BackupFile

	public void BackupFiles(final List<FileItem> lst, final String destPath, final boolean askPath, final boolean overwrite, final int sender)
	{
		// Backup follows the save chain without the resize step; askPath again only decides
		// whether the path dialog comes first.
		if(askPath)
		{
			ShowBackupFilesPathDialog(lst, destPath, overwrite, sender);
		} else {
			CheckBackupFilesPathExist(lst, destPath, overwrite, sender);
		}
	}
	private void ShowBackupFilesPathDialog(final List<FileItem> lst, String destpath, final boolean overwrite, final int sender)
	{
		// *** ask user for filename & path
		final EditText  input = new EditText(mContext);
		input.setText(destpath);
		
		// *** Dialog: onClick
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// *** "Yes" button clicked
						String dpath = input.getText().toString().trim();
						// The path always ends with a slash before the check, as in the save
						// chain.
						if(!dpath.endsWith("/"))dpath+="/";
						CheckBackupFilesPathExist(lst, dpath, overwrite, sender);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// *** "no" button clicked
						Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		
		// *** build the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		// Set up the input
		builder.setView(input);
		
		// *** show Dialog
		builder.setMessage(mContext.getString(R.string.lbl_savetopath))
			.setPositiveButton(mContext.getString(R.string.lbl_ok), dialogClickListener)
			.setNegativeButton(mContext.getString(R.string.lbl_cancel), dialogClickListener).show();
	}
	
	
	
	// ================================================================================
	// *** CheckBackupFilesPathExist
	
	private void CheckBackupFilesPathExist(final List<FileItem> lst, final String destpath, final boolean overwrite, final int sender)
	{
		// Missing paths and plain files lead to the create dialog; an existing directory goes
		// straight to BackupFilesExec.
		File f = new File(destpath);
		if(!f.exists())
		{
			ShowBackupFilesPathCreate(lst, destpath, overwrite, sender);
		} else {
			if(!f.isDirectory())
			{
				ShowBackupFilesPathCreate(lst, destpath, overwrite, sender);
			} else {
				BackupFilesExec(lst, destpath, overwrite, sender);
			}
		}
	}
	
	private void ShowBackupFilesPathCreate(final List<FileItem> lst, final String destpath, final boolean overwrite, final int sender)
	{
		// *** Dialog: onClick
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// *** "Yes" button clicked
						File f = new File(destpath);
						// As in the save chain, the re-check after mkdirs decides whether to ask
						// again or go on.
						f.mkdirs();
						CheckBackupFilesPathExist(lst, destpath, overwrite, sender);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// *** "no" button clicked
						Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};

		// *** build the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		// *** show Dialog
		builder.setMessage(mContext.getString(R.string.lbl_savetopathcreate))
				.setPositiveButton(mContext.getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(mContext.getString(R.string.lbl_cancel), dialogClickListener).show();
	}
	
	
	
	// ================================================================================
	// *** BackupFiles

	public void BackupFilesExec(final List<FileItem> lst, final String destpath, final boolean overwrite, final int sender)
	{
		// Only GetImageInfo is read from each item here, with no preview step; the broadcast
		// carries the path as given, while the service receives it with a trailing slash.
		String destPath = destpath;
		if(!destPath.endsWith("/"))destPath+="/";
		List<ImageInfo> lst3 = new ArrayList<ImageInfo>();
		
		if(conn!=null)
		{
			Intent in = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);

			// *** send start intent
			try
			{
				in.putExtra(ExtraConst.VAL_SENDER, sender);
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_STARTED);
				in.putExtra(ExtraConst.VAL_DESTPATH, destpath);
				in.putExtra(ExtraConst.VAL_TOTAL, lst.size());
				mContext.sendBroadcast(new Intent(in));
			
				for(int i=0;i<lst.size();i++)
				{
					lst3.add(((ImageItem)lst.get(i)).GetImageInfo());
				}
			// *** send images for backup to the remote service
				remoteBitmapIOService.createBackup(lst3, destPath, sender);
			
			}catch (Exception e)
			{
				// *** send error intent
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_ENDED);
				mContext.sendBroadcast(new Intent(in));
			}
		}
	}
	
	
	
	// ================================================================================
	// *** Share

	public void ShareFiles(final List<FileItem> lst, final boolean askResize, final boolean overwrite, final int quality, final int sender)
	{
		// Sharing needs no destination; askResize only chooses between the resize dialog and an
		// immediate call with length 0.
		if(askResize)
		{
			ShowShareResizeDialog(lst, overwrite, quality, sender);
		} else {
			ShareFilesExec(lst, overwrite, 0, quality, sender);
		}
	}
	
	
	public void ShowShareResizeDialog(final List<FileItem> lst, final boolean overwrite, final int quality, final int sender)
	{
		// The same label and value arrays as the save resize dialog; an unparsable value again
		// leaves length 0.
		final String[] sRN = mContext.getResources().getStringArray(R.array.resizing_names);
		final String[] sRV = mContext.getResources().getStringArray(R.array.resizing_items);
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle("Resize to");
	    builder.setItems(sRN, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) 
	    	{
	    		int length = 0;
	    		try
	    		{
	    			length = Integer.parseInt(sRV[item]);
	    		}catch (Exception e)
	    		{
	    			// *** parsing error --> length stays 0
	    		}
	    		ShareFilesExec(lst, overwrite, length, quality, sender);
	    	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	
	/**
	 * Neither the started broadcast nor createShare receives a path. Items get the same cast and
	 * preview step as in SaveFilesExec, so a non-ImageItem entry again ends in the catch with
	 * REC_SHARE_ENDED.
	 */
	public void ShareFilesExec(final List<FileItem> lst, final boolean overwrite, final int length, final int quality, final int sender)
	{
		List<ImageInfo> lst3 = new ArrayList<ImageInfo>();
		
		if(conn!=null)
		{
			Intent in = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);

			// *** send start intent
			try
			{
				in.putExtra(ExtraConst.VAL_SENDER, sender);
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_STARTED);
				in.putExtra(ExtraConst.VAL_TOTAL, lst.size());
				mContext.sendBroadcast(new Intent(in));

				for(int i=0;i<lst.size();i++)
				{
					ImageItem fi = ((ImageItem) lst.get(i));
					fi.CreateLargePreviewImage(overwrite);	// *** make sure the large preview is there.
					lst3.add(fi.GetImageInfo());
				}
			
				// *** send image for decode and share to the remote service
				remoteBitmapIOService.createShare(lst3, length, false, quality, sender);
			}
			catch (Exception e)
			{
				// *** send error intent
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_ENDED);
				mContext.sendBroadcast(new Intent(in));
			}
		}
	}
	
	/**
	 * Takes ImageInfo objects directly, so the cast and preview step of ShareFilesExec are
	 * skipped.
	 */
	public void ShareFilesExec2(final List<ImageInfo> lst, final boolean overwrite, final int length, final int quality, final int sender)
	{
		List<ImageInfo> lst3 = new ArrayList<ImageInfo>();
		
		if(conn!=null)
		{
			Intent in = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);

			// *** send start intent
			try
			{
				in.putExtra(ExtraConst.VAL_SENDER, sender);
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_STARTED);
				in.putExtra(ExtraConst.VAL_TOTAL, lst.size());
				mContext.sendBroadcast(new Intent(in));

				for(int i=0;i<lst.size();i++)
				{
					lst3.add(lst.get(i));
				}
			
				// *** send image for decode and share to the remote service
				remoteBitmapIOService.createShare(lst3, length, false, quality, sender);
			}
			catch (Exception e)
			{
				// *** send error intent
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_ENDED);
				mContext.sendBroadcast(new Intent(in));
			}
		}
	}
	

	
	// ================================================================================
	// *** DeleteFiles

	public void DeleteFiles(final List<FileItem> lst, final int sender)
	{
		// Deletion always goes through the confirmation dialog; only Yes reaches DeleteFilesExec,
		// and No closes it without the aborted toast the other chains show.
		DeleteFileDialog(lst, sender);
	}
	
	
	private void DeleteFileDialog(final List<FileItem> lst, final int sender)
	{
		// *** Dialog: onClick
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// *** "Yes" button clicked
						DeleteFilesExec(lst, sender);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// *** "no" button clicked
						break;
				}
			}
		};
		
		// *** build the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		// *** delete dialog
		builder.setMessage(mContext.getString(R.string.lbl_delete_image))
				.setPositiveButton(mContext.getString(R.string.lbl_yes), dialogClickListener)
				.setNegativeButton(mContext.getString(R.string.lbl_no), dialogClickListener).show();
	}

	
	/**
	 * Deletes without asking when called directly; it uses the same started and ended broadcast
	 * pattern with the delete commands and sends no path.
	 */
	public void DeleteFilesExec(final List<FileItem> lst, final int sender)
	{
		if(conn!=null)
		{
			Intent in = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			
			// *** send start intent
			try
			{
				List<ImageInfo> lst3 = new ArrayList<ImageInfo>();
				
				in.putExtra(ExtraConst.VAL_SENDER, sender);
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_STARTED);
				in.putExtra(ExtraConst.VAL_TOTAL, lst.size());
				mContext.sendBroadcast(new Intent(in));
				
				for(int i=0;i<lst.size();i++)
				{
					lst3.add(((ImageItem) lst.get(i)).GetImageInfo());
				}
				
				// *** send images for deletion to the remote service
				remoteBitmapIOService.deleteFiles(lst3, sender);
				
			}catch (Exception e)
			{
				// *** send error intent
				in.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_ENDED);
				mContext.sendBroadcast(new Intent(in));
			}
		}
	}
	
	
	
	// ================================================================================
	class RemoteServiceConnection implements ServiceConnection 
	{

		/**
		 * Android runs these callbacks on the main thread. After onServiceDisconnected the binder
		 * is null while conn stays set, so later Exec calls throw inside their try blocks and
		 * broadcast the ended command.
		 */
		public void onServiceConnected(ComponentName className, IBinder boundService )
		{
			remoteBitmapIOService = IMyRemoteService.Stub.asInterface(boundService);
		}

		public void onServiceDisconnected(ComponentName className)
		{
			remoteBitmapIOService = null;
		}
	};


	
	// ===============================================================================
	// *** control the remote service
	// *** start, stop, bind to & release from
	
	private void StartService()
	{
		// The flag makes repeated calls do nothing; it is set as soon as startService has been
		// requested, whatever that call returns.
		if(!remoteStarted)
		{
			Intent i = new Intent();
			// The service is addressed by explicit package and class name, and StopService and
			// BindService must name the same component.
			i.setClassName("com.zalmevo.cr2thumbnailerdemo", "com.zalmevo.cr2thumbnailerdemo.RemoteService");
			mContext.startService(i);
			remoteStarted=true;
		}
	}
	
	private void StopService()
	{
		if(remoteStarted)
		{
			Intent i = new Intent();
			i.setClassName("com.zalmevo.cr2thumbnailerdemo", "com.zalmevo.cr2thumbnailerdemo.RemoteService");
			mContext.stopService(i);
			remoteStarted=false;
		}
	}
	
	private void BindService() 
	{
		// A second call while bound does nothing; a new connection object is made only after
		// ReleaseService has cleared conn.
		if (conn == null) 
		{
			conn = new RemoteServiceConnection();
			Intent i = new Intent();
			i.setClassName("com.zalmevo.cr2thumbnailerdemo", "com.zalmevo.cr2thumbnailerdemo.RemoteService");
			mContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void ReleaseService() 
	{
		if (conn != null) 
		{
			mContext.unbindService(conn);
			conn = null;
		}
	}
}
