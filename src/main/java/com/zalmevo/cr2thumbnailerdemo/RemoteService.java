/*
 * Runs image save, share, backup and delete jobs in the background for clients that bind to the
 * service. Each binder call copies its arguments into the shared th_ fields and starts a new
 * worker thread, which reads those fields as it runs. Each worker walks th_files, sends one
 * broadcast per file with an OK or FAILED command, and finishes with an ENDED or CANCELED
 * broadcast. Save and share with a nonzero length resize in two stages: a cheap power-of-two
 * subsampled decode to a temporary full-quality JPEG, then an exact resize of that file to the
 * requested longest side and quality.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import android.util.Log;

import com.zalmevo.thumbnailer.gui.ExtraConst;
import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RemoteService extends Service {

	/**
	 * Largest target side either scaling method accepts; a larger request returns false before the
	 * source is opened.
	 */
	private static int MAX_SCALED_LENGTH = 1920;
	/**
	 * Longest side createScaledBitmap_Correct will decode, so the approximate pass shrinks its
	 * output to at most this size.
	 */
	private static int MAX_INPUT_LENGTH = 2592;

	/**
	 * Target longest side in pixels; 0 makes save and share copy the source file unchanged.
	 */
	private int th_length = 0;
	/**
	 * Put into every broadcast as VAL_SENDER when a worker starts, so the receiver can match
	 * results to the caller.
	 */
	private int th_sender = 0;
	private String th_destpath;
	private boolean th_upscale;
	private List<ImageInfo> th_files = new ArrayList<ImageInfo>();
	/**
	 * Volatile because StopAll writes it on a binder thread while a worker thread polls it before
	 * each file.
	 */
	private volatile boolean th_cancel = false;
	private int th_quality = 90;

	private Thread savethread;
	private Thread sharethread;
	private Thread backupthread;
	private Thread deletethread;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(this.getClass().getSimpleName(), "onBind()");
		return myRemoteServiceStub;
	}

	/**
	 * Each method returns at once after storing its arguments and starting a thread, so results
	 * arrive only through broadcasts.
	 */
	private IMyRemoteService.Stub myRemoteServiceStub = new IMyRemoteService.Stub() {

		@Override
		public void StopAll(int sender) {
			th_sender = sender;
			th_cancel = true;
		}

		@Override
		public void createBitmap(List<ImageInfo> iinfo, int maxLength,
				String destinationPath, boolean upscale, int jpegQuality,
				int sender) {

			th_sender = sender;
			// Cleared here so that a cancel left set by an earlier StopAll does not stop the new
			// job at its first file.
			th_cancel = false;
			th_length = maxLength;
			th_destpath = destinationPath;
			th_upscale = upscale;
			th_files = iinfo;
			th_quality = jpegQuality;

			savethread = new SaveThread();
			savethread.start();

		}

		@Override
		public void createShare(List<ImageInfo> iinfo, int maxLength,
				boolean upscale, int jpegQuality, int sender) {

			th_sender = sender;
			th_cancel = false;
			th_length = maxLength;
			th_upscale = upscale;
			th_files = iinfo;
			th_quality = jpegQuality;

			sharethread = new ShareThread();
			sharethread.start();

		}

		@Override
		public void createBackup(List<ImageInfo> iinfo, String destinationPath,
				int sender) {

			th_sender = sender;
			th_cancel = false;
			th_destpath = destinationPath;
			th_files = iinfo;

			backupthread = new BackupThread();
			backupthread.start();

		}

		@Override
		public void deleteFiles(List<ImageInfo> iinfo, int sender) {

			th_sender = sender;
			th_cancel = false;
			th_files = iinfo;

			deletethread = new DeleteThread();
			deletethread.start();

		}
	};

	/**
	 * Decodes bounds first, then decodes with a power-of-two sample size and writes the result at
	 * JPEG quality 100, so quality is lost only in the exact pass.
	 */
	private boolean createScaledBitmap_Approx(String srcfile, String destfile,
			int newlength) {

		if (newlength > MAX_SCALED_LENGTH)
			return false;

		Bitmap myBitmap = null;
		boolean ok = true;

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDither = false; // Disable Dithering mode
			options.inPurgeable = true; // Tell to gc that whether it needs
										// free memory, the Bitmap can be
			// cleared
			options.inInputShareable = true; // Which kind of reference will be
												// used to recover the Bitmap
			// data after being clear, when it will
			options.inTempStorage = new byte[32 * 1024];

			File f = new File(srcfile);
			if (!f.exists())
				return false;

			FileInputStream fs = new FileInputStream(f);

			BitmapFactory.decodeStream(fs, null, options);

			fs.close();

			int scale = 1;
			int length = Math.max(options.outHeight, options.outWidth);

			// Subsampling is used only when a side exceeds the target; smaller images decode at
			// full size.
			if (options.outHeight > newlength || options.outWidth > newlength) {

				// Halves until a further halving would drop below newlength, or until scale passes
				// 8, so scale is at most 16. Example: 5184 wide with newlength 1024 gives 2592
				// (scale 2), then 1296 (scale 4), then stops because 648 < 1024.
				while (true) {
					if (length < 0 || scale > 8 || length / 2 < newlength)
						break;
					length /= 2;
					scale *= 2;
				}
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			fs = new FileInputStream(f);
			myBitmap = BitmapFactory.decodeStream(fs, null, options);
			fs.close();

			// the precise pass takes at most MAX_INPUT_LENGTH, so a longer result is scaled to it
			length = Math.max(myBitmap.getWidth(), myBitmap.getHeight());
			// The subsampled side can reach almost twice newlength. Example: 5400 with newlength
			// 1800 stops at 2700 (scale 2), so 2700x1800 becomes 2592x1728 by integer math.
			if (length > MAX_INPUT_LENGTH)
				myBitmap = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth() * MAX_INPUT_LENGTH / length,
						myBitmap.getHeight() * MAX_INPUT_LENGTH / length, false);

			try (FileOutputStream out = new FileOutputStream(destfile)) {
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}

		} catch (Exception e) {
			// Any failure, including a null bitmap from a failed decode reaching getWidth, ends
			// here and reports false.
			ok = false;
		}

		// clean up
		if (myBitmap != null) {
			// Runs on both the success and the failure path, so a decoded bitmap's memory is
			// released before returning.
			myBitmap.recycle();
			myBitmap = null;
			System.gc();
		}

		return ok;
	}

	/**
	 * Expects an image no larger than MAX_INPUT_LENGTH per side, such as the approximate pass's
	 * output, and writes it with the longest side equal to newlength at jpegQuality.
	 */
	private boolean createScaledBitmap_Correct(String srcfile, String destfile,
			int newlength, boolean upscale, int jpegQuality) {

		if (newlength > MAX_SCALED_LENGTH)
			return false;

		Bitmap myBitmap = null;
		boolean ok = true;

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDither = false; // Disable Dithering mode
			options.inPurgeable = true; // Tell to gc that whether it needs
										// free memory, the Bitmap can be
			// cleared
			options.inInputShareable = true; // Which kind of reference will be
												// used to recover the Bitmap
			// data after being clear, when it will
			options.inTempStorage = new byte[32 * 1024];

			File f = new File(srcfile);
			if (!f.exists())
				return false;

			FileInputStream fs = new FileInputStream(f);

			BitmapFactory.decodeStream(fs, null, options);

			fs.close();

			// An oversized input is refused rather than decoded, so raw large files must go
			// through the approximate pass first.
			if (options.outHeight > MAX_INPUT_LENGTH
					|| options.outWidth > MAX_INPUT_LENGTH) {
				return false;
			}

			options.inJustDecodeBounds = false;
			fs = new FileInputStream(f);
			myBitmap = BitmapFactory.decodeStream(fs, null, options);
			fs.close();

			int dstWidth = options.outWidth;
			int dstHeight = options.outHeight;

			// Example: 2592x1728 with newlength 1024 takes the landscape branch, giving 1024 by
			// (int)(1728*1024/2592)=682. An 800x600 image stays 800x600 unless upscale is set,
			// which gives 1024x768. Squares use the landscape branch.
			if (upscale || dstWidth > newlength || dstHeight > newlength) {
				if (options.outHeight > options.outWidth) {
					// Portrait
					dstHeight = newlength;
					dstWidth = (int) ((double) dstWidth
							* (double) newlength / (double) options.outHeight);
				} else {
					// Landscape
					dstWidth = newlength;
					dstHeight = (int) ((double) dstHeight
							* (double) newlength / (double) options.outWidth);
				}
			}

			// Runs even when no size changed, so every successful output is re-encoded at the
			// requested quality.
			myBitmap = Bitmap.createScaledBitmap(myBitmap, dstWidth, dstHeight,
					false);

			try (FileOutputStream out = new FileOutputStream(destfile)) {
				myBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
				out.flush();
			}

		} catch (Exception e) {
			ok = false;
		}

		// clean up
		if (myBitmap != null) {
			myBitmap.recycle();
			myBitmap = null;
			System.gc();
		}

		return ok;

	}

	/**
	 * Creates or overwrites dtFile; any open, read or write exception yields false, and the
	 * try-with-resources closes both streams.
	 */
	private boolean copyfile(String srFile, String dtFile){
	    //For Overwrite the file.
	    try (InputStream in = new FileInputStream(srFile); OutputStream out = new FileOutputStream(dtFile)){
	      byte[] buf = new byte[16384];
	      int len;
	      // read returns -1 at end of stream; a 0 result also ends the loop.
	      while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	      }
	    }
	    catch(Exception e){
	      return false;
	    }

	    return true;
	  }

	
	/**
	 * Decodes the whole image, rotates it by degree, and rewrites the same path as JPEG quality
	 * 100; it returns false only when the file is missing.
	 */
	private boolean RotateBitmap(String src, int degree) {

		Bitmap myBitmap = null;

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inDither = false; // Disable Dithering mode
			options.inPurgeable = true; // Tell to gc that whether it needs
			// free memory, the Bitmap can be
			// cleared
			options.inInputShareable = true; // Which kind of reference will be
			// used to recover the Bitmap
			// data after being clear, when it will
			options.inTempStorage = new byte[32 * 1024];

			File f = new File(src);
			if (!f.exists())
				return false;

			FileInputStream fs = new FileInputStream(f);
			myBitmap = BitmapFactory.decodeStream(fs, null, options);
			fs.close();

			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap scaledBitmap = Bitmap.createBitmap(myBitmap, 0, 0,
					myBitmap.getWidth(), myBitmap.getHeight(), matrix, false);

			// Writing to src replaces the original image in place.
			FileOutputStream out = new FileOutputStream(src);
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			if (scaledBitmap != null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
				System.gc();
			}

		} catch (Exception e) {
		}

		if (myBitmap != null) {
			myBitmap.recycle();
			myBitmap = null;
			System.gc();
		}

		return true;
	}
	
	class SaveThread extends Thread {
		public void run() {
			this.setName("BitmapIOThread");

			Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, th_sender);

			String extension;
			String tmpExtension = ".tmp";
			int cnt_ok = 0;
			String tmpFile, destFile, tmpPath, desPath;
			File f = null;

			// Temporary files from the approximate pass go to the external cache directory, not
			// the destination.
			tmpPath = getBaseContext().getExternalCacheDir().getAbsolutePath();
			desPath = th_destpath;
			if (!desPath.endsWith("/"))
				desPath = desPath + "/";

						
			// ---------- Loop all files ----------

			for (ImageInfo iInfo : th_files) {

				// Works from the temporary large image, not OrigFullFilename.
				String f_name = iInfo.TmpLargeFilename;

				if (th_cancel) {
					break;
				}

				// Extension used only for the file name reported in broadcasts; item types not
				// listed leave it as just ".".
				extension = ".";

				switch (iInfo.ItemType) {
				case CR2:
				case MTP_CR2:
					extension += "cr2";
					break;
				case NEF:
				case MTP_NEF:
					extension += "nef";
					break;
				case ARW:
				case MTP_ARW:
					extension += "arw";
					break;
				default:
					break;
				}

				f = new File(f_name);
				if (f.exists()) {

					tmpFile = tmpPath + "/" + f.getName() + tmpExtension;
					destFile = desPath + f.getName();

					// Example: "IMG_1.l.jp_" becomes "IMG_1.jpg"; the second check covers names
					// ending only in ".jp_".
					if (destFile.endsWith(".l.jp_"))
						destFile = destFile.replace(".l.jp_", ".jpg");
					if (destFile.endsWith(".jp_"))
						destFile = destFile.replace(".jp_", ".jpg");
					
					if (th_length == 0) {
						// Just copy the original JPEG

						if (copyfile(f_name, destFile)) {
							cnt_ok++;
							i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_OK);
						} else {
							i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_FAILED);
						}

					} else {

						// The exact pass runs only if the approximate pass produced the temporary
						// file.
						if (createScaledBitmap_Approx(f_name, tmpFile, th_length)) {
							if (createScaledBitmap_Correct(tmpFile, destFile,
									th_length, th_upscale, th_quality)) {
								cnt_ok++;
								i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_OK);
							} else {
								i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_FAILED);
							}
						} else {
							i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_FAILED);
						}

						// ---------- Write basic EXIF data to the new file
						ExifWriter.WriteEXIFData(destFile, iInfo);

						// ---------- Delete temps
						f = new File(tmpFile);
						if (f.exists()) {
							f.delete();
						}

					}

					i.putExtra(ExtraConst.VAL_FILE, f.getName().replace(".l.jp_.tmp", extension).replace(".l.jp_", extension));
					// A copy is sent because i is reused and overwritten for the next file and the
					// final broadcast.
					sendBroadcast(new Intent(i));
				}
			} // end for

			// The thread that sees the cancel resets the flag, so a later job starts clean even
			// without the reset in the binder methods.
			if (th_cancel) {
				th_cancel = false;
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_CANCELED);
			} else {
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SAVE_ENDED);
			}
			sendBroadcast(new Intent(i));

		}
	}

	class ShareThread extends Thread {
		public void run() {
			this.setName("BitmapIOThread");

			Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, th_sender);

			String extension;
			String tmpExtension = ".tmp";
			int cnt_ok = 0;
			String destFile, desPath;
			File f = null;

			// Share output goes to a "share" folder inside the external cache directory, created
			// if absent.
			desPath = getBaseContext().getExternalCacheDir().getAbsolutePath();
			if (!desPath.endsWith("/"))
				desPath = desPath + "/";
			desPath += "share";

			File fdest = new File(desPath);
			if (!fdest.exists())
				fdest.mkdir();

			if (!desPath.endsWith("/"))
				desPath += "/";

			List<String> lst = new ArrayList<String>();
			
			// ---------- Loop all files ----------

			for (ImageInfo iInfo : th_files) {

				String f_name = iInfo.TmpLargeFilename;

				if (th_cancel) {
					break;
				}

				extension = ".";

				switch (iInfo.ItemType) {
				case CR2:
				case MTP_CR2:
					extension += "cr2";
					break;
				case NEF:
				case MTP_NEF:
					extension += "nef";
					break;
				case ARW:
				case MTP_ARW:
					extension += "arw";
					break;
				default:
					break;
				}

				f = new File(f_name);
				if (f.exists()) {

					destFile = desPath + f.getName();
					
					if (destFile.endsWith(".l.jp_"))
						destFile = destFile.replace(".l.jp_", ".jpg");
					if (destFile.endsWith(".jp_"))
						destFile = destFile.replace(".jp_", ".jpg");

					if (th_length == 0) {
						// Just copy the original JPEG

						if (copyfile(f_name, destFile)) {
							cnt_ok++;
							i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_OK);
							lst.add(destFile);
						} else {
							i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_FAILED);
						}

					} else {

						// The temporary file sits next to the destination as destFile plus ".tmp",
						// e.g. "share/IMG_1.jpg.tmp".
						if (createScaledBitmap_Approx(f_name, destFile
								+ tmpExtension, th_length)) {
							if (createScaledBitmap_Correct(destFile
									+ tmpExtension, destFile, th_length,
									th_upscale, th_quality)) {
								cnt_ok++;
								i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_OK);
								lst.add(destFile);
							} else {
								i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_FAILED);
							}
						} else {
							i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_FAILED);
						}

						// ---------- Write basic EXIF data to the new file
						ExifWriter.WriteEXIFData(destFile, iInfo);

						// ---------- Delete temps
						f = new File(destFile + tmpExtension);
						if (f.exists()) {
							f.delete();
						}

					}

					// The extra ".jpg.tmp" replacement covers the temp name built from destFile.
					// Example: "IMG_1.jpg.tmp" is reported as "IMG_1.cr2".
					i.putExtra(ExtraConst.VAL_FILE, f.getName().replace(".l.jp_.tmp", extension)
									.replace(".l.jp_", extension).replace(".jpg.tmp", extension));
					sendBroadcast(new Intent(i));
				}
			} // end for

			if (th_cancel) {
				th_cancel = false;
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_CANCELED);
			} else {
				// Paths of all files written successfully are sent only with the ENDED broadcast;
				// a canceled share sends none.
				String[] arr = lst.toArray(new String[lst.size()]);
				i.putExtra(ExtraConst.VAL_SHAREDFILES, arr);
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_SHARE_ENDED);
			}
			sendBroadcast(new Intent(i));

		}
	}

	/**
	 * Copies each original file unchanged into th_destpath under its own name.
	 */
	class BackupThread extends Thread {
		public void run() {
			this.setName("BitmapIOThread");

			Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, th_sender);

			int cnt_ok = 0;
			File f = null;
			String desPath, destFile;

			desPath = th_destpath;
			if (!desPath.endsWith("/"))
				desPath = desPath + "/";

			// ---------- Loop all files ----------

			for (ImageInfo iInfo : th_files) {

				String f_name = iInfo.OrigFullFilename;

				if (th_cancel) {
					break;
				}

				f = new File(f_name);
				destFile = desPath + f.getName();
				// There is no existence check here; a missing source makes copyfile return false
				// and is reported as BACKUP_FAILED.
				if (copyfile(f_name, destFile)) {
					cnt_ok++;
					i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_OK);
				} else {
					i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_FAILED);
				}

				i.putExtra(ExtraConst.VAL_FILE, f.getName());
				sendBroadcast(new Intent(i));
			}

			if (th_cancel) {
				th_cancel = false;
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_CANCELED);
			} else {
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_BACKUP_ENDED);
			}
			sendBroadcast(new Intent(i));

		}
	}

	/**
	 * Deletes each item's original file; a file that is already missing counts as DELETE_FAILED,
	 * like a delete that returns false.
	 */
	class DeleteThread extends Thread {
		public void run() {
			this.setName("BitmapIOThread");

			Intent i = new Intent(ExtraConst.ACT_MTPSERVICEBMPIO);
			i.putExtra(ExtraConst.VAL_SENDER, th_sender);

			int cnt_ok = 0;
			File f = null;

			for (ImageInfo iInfo : th_files) {

				if (th_cancel) {
					break;
				}

				f = new File(iInfo.OrigFullFilename);
				if (f.exists()) {

					if (f.delete()) {
						cnt_ok++;
						i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_OK);
					} else {
						i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_FAILED);
					}

				} else {
					i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_FAILED);
				}

				i.putExtra(ExtraConst.VAL_FILE, f.getName());
				sendBroadcast(new Intent(i));
			}

			// As in the other workers, the cancel flag is reset here, and the final command tells
			// the receiver whether the loop finished or stopped early.
			if (th_cancel) {
				th_cancel = false;
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_CANCELED);
			} else {
				i.putExtra(ExtraConst.VAL_COMMAND, ExtraConst.REC_DELETE_ENDED);
			}
			sendBroadcast(new Intent(i));

		}
	}

}
