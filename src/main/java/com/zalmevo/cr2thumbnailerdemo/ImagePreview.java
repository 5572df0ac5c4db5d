/*
 * Full-screen Android activity that shows the cached large preview of one raw image from a list
 * passed in by the launching intent, with drag and pinch zoom, a tap-driven toolbar, a metadata
 * info panel and a small capture overlay. onCreate reads the ImageInfo, the list and the
 * preference flags from the extras and finds the current position, then LoadImage decodes the
 * preview into mBitmap, fits it to the screen through matrix and fills the text views. onTouch
 * passes taps that moved under 5 px to CheckButtonClick, which maps the touch to a toolbar slot
 * through TouchInView and either switches the toolbar state or runs a button action. Save, share
 * and backup hand a one-item list to BitmapIO, whose progress broadcasts reach messageReceiver
 * only between onResume and onPause. Back returns the last save and backup paths as the activity
 * result.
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
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.zalmevo.thumbnailer.io.items.NEFItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePreview extends Activity implements View.OnTouchListener {

	/**
	 * Zoom limits are factors of scale_fit, not absolute scales; init sets them to 1 and 10.
	 */
	private float maxZoom;
	private float minZoom;
	/**
	 * Intrinsic drawable size, refreshed by init; the drag clamp multiplies it by the current
	 * scale to get the on-screen image size.
	 */
	private float height;
	private float width;
	/**
	 * View bounds in view coordinates, set by init once layout is known; dragging keeps the image
	 * edges against this rectangle.
	 */
	private RectF viewRect;
	private ImageView view;
	private LinearLayout linToolBar;
	private LinearLayout linCaptureInfo;
	private LinearLayout linInfo;

	/**
	 * The toolbar width is split into this many equal columns in TouchInView; column 0 is previous
	 * and column 6 is next.
	 */
	private static int btnCount = 7;
	/**
	 * Vibration length in milliseconds for haptic feedback on button taps.
	 */
	private static int vibratedelay = 50;

	private Context mContext;
	private Bitmap mBitmap;
	private Vibrator vibr;
	private ProgressDialog pd;
	private DisplayMetrics metrics;

	private BitmapIO bmpIO;

	private boolean _pref_haptic = false;
	private boolean _pref_toolbar_always = false;
	private boolean _pref_toolbar_buttons = false;

	private boolean _pref_captureinfo = false;

	private boolean _pref_showsavetopath = false;
	/**
	 * Bundle.getString returns null for an absent key, so these defaults only survive when the
	 * intent carries no extras at all.
	 */
	private String _pref_savetopath = "/sdcard/";
	private boolean _pref_rememberlastpath_save = false;

	private boolean _pref_showbackuppath = false;
	private String _pref_backuppath = "/sdcard/";
	private boolean _pref_rememberlastpath_backup = false;

	private boolean _pref_clearcache_folder = false;
	private boolean _pref_showresizing = false;
	/**
	 * Bundle.getInt returns 0 for an absent key, so the default of 90 is replaced whenever extras
	 * exist.
	 */
	private int _pref_jpgquality = 90;

	private ImageInfo iInfo;
	/**
	 * Navigation order for previous and next; onCreate replaces it with the list from the extras,
	 * which must be non-empty because UpdateButtons reads its first and last entries.
	 */
	private List<ImageInfo> imlist = new ArrayList<ImageInfo>();
	/**
	 * Index of the shown image in imlist, kept across recreation through onSaveInstanceState.
	 */
	private int actPos = -1;

	/**
	 * Toolbar state: isVisibleToolbar means all seven buttons on a dark background,
	 * isVisibleToolbarButton means only previous and next on a transparent background, both false
	 * means hidden. The transition methods never set both to true.
	 */
	private boolean isVisibleToolbar = false;
	private boolean isVisibleToolbarButton = false;
	/**
	 * Milliseconds before mUpdateTimeTask collapses the full toolbar, unless the always-on
	 * preference is set.
	 */
	private static int toolbardelay = 8000;
	/**
	 * Created with the activity, so it posts mUpdateTimeTask to the thread that builds the
	 * activity and can touch views.
	 */
	private Handler mHandler = new Handler();

	/**
	 * isHoneycomb holds for API 11 and up, isHoneycombMR2 for API 13 and up, so only API 11 and 12
	 * get the 48 px height reduction in LoadImage.
	 */
	private boolean isHoneycomb = false;
	private boolean isHoneycombMR2 = false;

	/**
	 * Per-operation tallies of files done and failed, filled by messageReceiver and reset when an
	 * operation ends or is cancelled.
	 */
	private int files_saved_count = 0;
	private int files_notsaved_count = 0;
	/**
	 * Destinations last used for save and backup; they seed the next operation and go back to the
	 * caller on Back.
	 */
	private String lastDestPath_Save = "";
	private String lastDestPath_Backup = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Build.VERSION.SDK is the API level as a string, hence the parse.
		isHoneycomb = Integer.parseInt(Build.VERSION.SDK) >= 11;
		isHoneycombMR2 = Integer.parseInt(Build.VERSION.SDK) > 12;

		bmpIO = new BitmapIO(this);
		vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.imageitem);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			iInfo = (ImageInfo) extras.getParcelable(ExtraConst.VAL_IMAGEINFO);
			// If this key is missing the list becomes null and the size checks below fail, so the
			// launcher has to supply it.
			imlist = extras.getParcelableArrayList("IMAGEINFOLIST");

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

			_pref_rememberlastpath_save = extras.getBoolean("PREF_REMEMBERLASTPATH_SAVE");
			_pref_rememberlastpath_backup = extras.getBoolean("PREF_REMEMBERLASTPATH_BACKUP");
			lastDestPath_Save = extras.getString("LASTPATH_SAVE");
			lastDestPath_Backup = extras.getString("LASTPATH_BACKUP");

		}

		// After recreation the stored position and toolbar state win; on a fresh start the
		// position is found by matching iInfo's path in the list.
		if (savedInstanceState != null) {
			actPos = savedInstanceState.getInt("_actPos");
			isVisibleToolbar = savedInstanceState.getBoolean("_isVisibleToolbar");
			isVisibleToolbarButton = savedInstanceState.getBoolean("_isVisibleToolbarButton");
		} else {
			actPos = GetiInfoPosition();
		}

		// Swapping in the list's own entry makes iInfo the object at actPos, which previous and
		// next index from.
		if (actPos < imlist.size())
			iInfo = imlist.get(actPos);

		mContext = this;

		view = (ImageView) findViewById(R.id.imgPreview);
		linToolBar = (LinearLayout) findViewById(R.id.linButtonToolbar);
		linInfo = (LinearLayout) findViewById(R.id.linPreview);
		linCaptureInfo = (LinearLayout) findViewById(R.id.linCaptureInfo);

		// LoadImage runs before the toolbar setup so the view already has its bitmap and fit
		// matrix; UpdateButtons needs iInfo and a non-empty imlist.
		LoadImage();
		UpdateButtons();

		// A saved full toolbar or the always-on preference shows all buttons; otherwise a saved or
		// preferred button-only state shows previous and next; otherwise the toolbar is hidden.
		if (isVisibleToolbar || _pref_toolbar_always) {
			NullToFull();
		} else if (isVisibleToolbarButton || _pref_toolbar_buttons) {
			NullToButton();
		} else {
			FullToNull();
		}

		if (_pref_captureinfo)
			ShowCaptureInfoSmall();

		view.setOnTouchListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only position and toolbar state are stored; everything else is rebuilt from the intent
		// extras in onCreate.
		savedInstanceState.putInt("_actPos", actPos);
		savedInstanceState.putBoolean("_isVisibleToolbar", isVisibleToolbar);
		savedInstanceState.putBoolean("_isVisibleToolbarButton", isVisibleToolbarButton);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Gesture modes for onTouch: DRAG after the first finger goes down, ZOOM after a second finger
	 * lands more than 10 px away, NONE after a finger is lifted.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int TAP = 3;

	int mode = NONE;

	/**
	 * start is where the first finger went down and is used for drag distance and tap detection;
	 * mid is the pinch midpoint used as the zoom pivot.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();

	/**
	 * matrix is the live transform applied to the view; matrix_fit and scale_fit hold the
	 * fit-to-screen transform and its scale from LoadImage, used as the reset target and as the
	 * base for the zoom limits.
	 */
	Matrix matrix = new Matrix();
	Matrix matrix_fit = new Matrix();
	float scale_fit = 1f;
	float scale_100 = 1f;
	/**
	 * Snapshot taken when a gesture starts; each move restarts from it and applies the total
	 * offset or ratio, so movements don't pile up.
	 */
	Matrix savedMatrix = new Matrix();
	/**
	 * Finger spacing when the pinch started; the zoom ratio is current spacing divided by this.
	 */
	float oldDist = 1f;
	/**
	 * Scratch array for Matrix.getValues, reused on every move event.
	 */
	private float[] matrixValues = new float[9];

	/**
	 * Resets the transform, renders the large preview for iInfo and decodes it, fills the info and
	 * overlay text views, and builds the fit matrix. If iInfo is null, the original file is gone
	 * or the preview can't be created, only the reset matrix is applied and the view keeps its old
	 * bitmap.
	 */
	private void LoadImage() {
		// Starting from a fresh translate drops any zoom or pan of the previous image before the
		// fit scale and offsets are added below.
		matrix.setTranslate(1f, 1f);
		view.setImageMatrix(matrix);

		if (iInfo != null) {
			File fC = new File(iInfo.OrigFullFilename);
			if (fC.exists()) {
				if (iInfo.CreateLargePreviewImage(_pref_clearcache_folder)) {

					TextView txtName = (TextView) findViewById(R.id.txtPreviewName);
					if (txtName != null)
						txtName.setText(iInfo.OrigFilename);

					TextView txtDate = (TextView) findViewById(R.id.txtPreviewDateTime);
					String dt = iInfo.CaptureDate;
					// A 19-character stamp laid out year, month, day then time is rearranged to
					// day.month.year followed by the time taken from position 11; any other length
					// is shown unchanged.
					if (dt.length() == 19) {
						dt = dt.substring(8, 10) + "." + dt.substring(5, 7) + "." + dt.substring(0, 4) + " " + dt.substring(11);
					}
					if (txtDate != null)
						txtDate.setText(dt);

					File fi = new File(iInfo.OrigFullFilename);
					TextView txtSize = (TextView) findViewById(R.id.txtPreviewFileSize);
					if (txtSize != null)
						txtSize.setText(FileHelper.GetFormatedFileSize(fi.length()));

					TextView txtDim = (TextView) findViewById(R.id.txtPreviewImageDimension);
					// Dimensions are shown only when both are positive; orientations 6 and 8 swap
					// them so the text matches the upright image.
					if (txtDim != null && iInfo.ImageHeight > 0 && iInfo.ImageWidth > 0) {
						if (iInfo.Orientation == 6 || iInfo.Orientation == 8) {
							// Rotation 90 or 270 --> Switch height/width
							// output
							txtDim.setText(String.valueOf(iInfo.ImageHeight) + " x " + String.valueOf(iInfo.ImageWidth));
						} else {
							txtDim.setText(String.valueOf(iInfo.ImageWidth) + " x " + String.valueOf(iInfo.ImageHeight));
						}
					}

					TextView txtExposure = (TextView) findViewById(R.id.txtPreviewExposureTime);
					if (txtExposure != null)
						txtExposure.setText(new Rational64(iInfo.ExposureTime_Deno, iInfo.ExposureTime_Num).GetRational_s1());

					TextView txtFNumber = (TextView) findViewById(R.id.txtPreviewFNumber);
					if (txtFNumber != null)
						txtFNumber.setText("f/" + new Rational64(iInfo.FNumber_Deno, iInfo.FNumber_Num).GetRational_s2());

					TextView txtISO = (TextView) findViewById(R.id.txtPreviewISO);
					if (txtISO != null)
						txtISO.setText(String.valueOf(iInfo.ISO));

					TextView txtExpBias = (TextView) findViewById(R.id.txtPreviewExposureBias);
					if (txtExpBias != null)
						txtExpBias.setText(new Rational64(iInfo.ExposureBias_Deno, iInfo.ExposureBias_Num).GetRational_s2());

					TextView txtFocus = (TextView) findViewById(R.id.txtPreviewFocus);
					// Focus mode indexes a string array; values outside the array, including
					// negatives, show "-".
					int foc = iInfo.FocusMode;
					String[] sFoc = getResources().getStringArray(R.array.focusmode_canon);
					String ssFoc = "-";
					if (foc < sFoc.length && foc >= 0) {
						ssFoc = sFoc[foc];
					}
					if (txtFocus != null)
						txtFocus.setText(ssFoc);

					TextView txtFocal = (TextView) findViewById(R.id.txtPreviewFocalLength);
					String sFocal;
					// The lens range in brackets appears only when both ends are known; equal ends
					// show a single value.
					if (iInfo.ShortFocal > 0 && iInfo.LongFocal > 0) {
						if (iInfo.ShortFocal == iInfo.LongFocal) {
							// Fix only one length
							sFocal = new Rational64(iInfo.FocalLength_Deno, iInfo.FocalLength_Num).GetRational_s2() + " mm (" + String.valueOf(iInfo.ShortFocal)
									+ ")";
						} else {
							// Zoom range lenses
							sFocal = new Rational64(iInfo.FocalLength_Deno, iInfo.FocalLength_Num).GetRational_s2() + " mm (" + String.valueOf(iInfo.ShortFocal)
									+ "-" + String.valueOf(iInfo.LongFocal) + ")";
						}
					} else {
						// Fallback
						sFocal = new Rational64(iInfo.FocalLength_Deno, iInfo.FocalLength_Num).GetRational_s2() + " mm";
					}
					if (txtFocal != null)
						txtFocal.setText(sFocal);

					TextView txtFlash = (TextView) findViewById(R.id.txtPreviewFlash);
					if (txtFlash != null) {
						// Only the lowest bit of the flash value decides yes or no; the other bits
						// are ignored.
						if ((iInfo.Flash & 1L) > 0L) {
							txtFlash.setText(R.string.lbl_yes);
						} else {
							txtFlash.setText(R.string.lbl_no);
						}
					}

					TextView txtWhite = (TextView) findViewById(R.id.txtPreviewWhite);
					int wb = iInfo.WhiteBalance;
					String[] sWB = getResources().getStringArray(R.array.whitebalance_canon);
					String ssWB = "-";
					// Same bounds rule as focus mode: out-of-range white balance values show "-".
					if (wb < sWB.length && wb >= 0) {
						ssWB = sWB[wb];
					}
					if (txtWhite != null)
						txtWhite.setText(ssWB);

					TextView txtProgram = (TextView) findViewById(R.id.txtPreviewExposureProgram);
					if (txtProgram != null)
						txtProgram.setText(GetCorrectedExposureProgram());

					TextView txtLocation = (TextView) findViewById(R.id.txtPreviewGPS);
					String sGPS = "-";
					// Coordinates are shown only when both latitude and longitude are non-empty.
					if (iInfo.GPS_Latitude.length() > 0 && iInfo.GPS_Longitude.length() > 0) {
						sGPS = iInfo.GPS_Latitude + " / " + iInfo.GPS_Longitude;
					}
					if (txtLocation != null)
						txtLocation.setText(sGPS);

					TextView txtCamera = (TextView) findViewById(R.id.txtPreviewCamera);
					if (txtCamera != null)
						txtCamera.setText(iInfo.CameraModel);

					TextView txtOwner = (TextView) findViewById(R.id.txtPreviewArtist);
					// Owner and comment are written only when non-blank; otherwise the view keeps
					// the text it already had.
					if (txtOwner != null && iInfo.Owner.trim().length() > 0)
						txtOwner.setText(iInfo.Owner);

					TextView txtComment = (TextView) findViewById(R.id.txtPreviewComment);
					if (txtComment != null && iInfo.Comment.trim().length() > 0)
						txtComment.setText(iInfo.Comment);

					// The small overlay copies from the detail views: name, then date, then a line
					// shaped like exposure " @ " f-number ", ISO " value, each part added only
					// when its source view exists.
					if (txtName != null) {
						TextView txtCapture1 = (TextView) findViewById(R.id.lblCaptureInfo1);
						if (txtCapture1 != null)
							txtCapture1.setText(txtName.getText());
					}
					if (txtDate != null) {
						TextView txtCapture2 = (TextView) findViewById(R.id.lblCaptureInfo2);
						if (txtCapture2 != null)
							txtCapture2.setText(txtDate.getText());
					}
					TextView txtCapture3 = (TextView) findViewById(R.id.lblCaptureInfo3);
					if (txtExposure != null) {
						if (txtCapture3 != null)
							txtCapture3.setText(txtExposure.getText());
					}
					if (txtFNumber != null) {
						if (txtCapture3 != null)
							txtCapture3.setText(txtCapture3.getText() + " @ " + txtFNumber.getText());
					}
					if (txtISO != null) {
						if (txtCapture3 != null)
							txtCapture3.setText(txtCapture3.getText() + ", ISO " + txtISO.getText());
					}

					try {
						// Sample size 2 halves each side, leaving a quarter of the pixels, and
						// RGB_565 uses two bytes per pixel, which keeps large previews small in
						// memory.
						BitmapFactory.Options bfOptions = new BitmapFactory.Options();
						bfOptions.inSampleSize = 2;
						bfOptions.inDither = false;
						bfOptions.inPurgeable = true;
						bfOptions.inInputShareable = true;
						bfOptions.inTempStorage = new byte[32 * 1024];
						bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

						// The previous image's bitmap is recycled before decoding the next one so
						// both don't occupy memory at once.
						if (mBitmap != null) {
							mBitmap.recycle();
							mBitmap = null;
						}

						System.gc();

						// Dynamic bitmap scaling: small images are decoded at full size
						bfOptions.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, decodeFile returns null and only fills
						// outWidth and outHeight, so mBitmap is null after this call.
						mBitmap = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);
						// Both sides under 1280 keep full resolution: 1000x800 decodes at
						// 1000x800, while 3000x2000 uses sample size 2 and becomes 1500x1000.
						if (bfOptions.outWidth < 1280 && bfOptions.outHeight < 1280)
							bfOptions.inSampleSize = 1;

						bfOptions.inJustDecodeBounds = false;

						// Orientations 6 and 8 are decoded and then copied through a plus or minus
						// 90 degree rotation matrix; if that decode fails mBitmap stays null from
						// the bounds pass and nothing is shown.
						if (iInfo.Orientation == 6 || iInfo.Orientation == 8) {
							Matrix mat = new Matrix();
							if (iInfo.Orientation == 6)
								mat.postRotate(90);
							if (iInfo.Orientation == 8)
								mat.postRotate(-90);

							System.gc();

							Bitmap mBitmap1 = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);
							if (mBitmap1 != null) {
								// createBitmap with the rotation matrix yields a new rotated
								// bitmap, so the unrotated source can be recycled at once.
								mBitmap = Bitmap.createBitmap(mBitmap1, 0, 0, mBitmap1.getWidth(), mBitmap1.getHeight(), mat, false);
								mBitmap1.recycle();
							}
						} else {
							mBitmap = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);
						}

						if (mBitmap != null) {
							TextView txtPrev = (TextView) findViewById(R.id.txtPreviewImageDimensionPreview);
							if (txtPrev != null && mBitmap.getHeight() > 0 && mBitmap.getWidth() > 0)
								txtPrev.setText(String.valueOf(mBitmap.getWidth()) + " x " + String.valueOf(mBitmap.getHeight()));

							// The fit scale is the smaller of the width and height ratios, so the
							// whole image is visible, and the offsets center it. A 720x1280 screen
							// and a 1500x1000 bitmap give ratios 0.48 and 1.28, scale 0.48, a
							// 720x480 image, offW 0 and offH 400.
							float ScaleW = (float) metrics.widthPixels / (float) mBitmap.getWidth();

							float mh = (float) metrics.heightPixels;

							if (isHoneycomb && !isHoneycombMR2)
								// Decrease Height for ActionBar
								mh = mh - 48;

							float ScaleHW = Math.min(mh / (float) mBitmap.getHeight(), ScaleW);

							float offW = (metrics.widthPixels - (mBitmap.getWidth() * ScaleHW)) / 2;
							float offH = (mh - (mBitmap.getHeight() * ScaleHW)) / 2;

							// postScale also scales the earlier (1, 1) translation, so the
							// translation is ScaleHW plus the centering offsets.
							matrix.postScale(ScaleHW, ScaleHW);
							matrix.postTranslate(offW, offH);

							view.setImageMatrix(matrix);
							// The fit transform is stored for Zoom100, for snapping back during
							// drag and pinch, and as the base of the zoom limits.
							matrix_fit.set(matrix);
							scale_fit = ScaleHW;

							view.setImageBitmap(mBitmap);
						}

					} catch (Exception err) {
						// Any decode or scaling exception shows its message and closes the
						// activity.
						Toast.makeText(this, err.getMessage(), Toast.LENGTH_LONG).show();
						this.finish();
					}

					start = new PointF();
					mid = new PointF();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		// The bitmap is detached from the view before recycling so the view doesn't draw a
		// recycled bitmap.
		if (view != null) {
			view.setImageBitmap(null);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (bmpIO != null) {
			bmpIO.finalize();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// from this app only where API 33 allows
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(messageReceiver, new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, new IntentFilter(ExtraConst.ACT_MTPSERVICEBMPIO));
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(messageReceiver);

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		// Back hands the remembered destination paths to the caller with RESULT_OK and finishes;
		// other keys are reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("VAL_LASTDESTPATH_SAVE", lastDestPath_Save);
			resultIntent.putExtra("VAL_LASTDESTPATH_BACKUP", lastDestPath_Backup);
			setResult(RESULT_OK, resultIntent);

			finish();

			retVal = true;
		}
		return retVal;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// View size is only known after layout, and gaining window focus happens after that, so
		// init runs here; it runs again each time focus returns.
		if (hasFocus) {
			init();
		}
	}

	/**
	 * Wraps the shown image in the FileItem subtype matching its item type; types other than CR2,
	 * NEF and ARW leave the list empty. An empty remembered path is seeded from the preference,
	 * and the remember preference chooses between the two paths.
	 */
	private void Button_Save() {
		// only save the currently ImageInfo in Preview
		List<FileItem> lst = new ArrayList<FileItem>();
		switch (iInfo.ItemType) {
		case CR2:
			lst.add(new CR2Item(this, iInfo));
			break;
		case NEF:
			lst.add(new NEFItem(this, iInfo));
			break;
		case ARW:
			lst.add(new ArwItem(this, iInfo));
			break;
		}

		if (lastDestPath_Save.equals(""))
			lastDestPath_Save = _pref_savetopath;

		bmpIO.SaveFiles(lst, _pref_rememberlastpath_save ? lastDestPath_Save : _pref_savetopath, _pref_showsavetopath, _pref_showresizing, _pref_clearcache_folder,
				_pref_jpgquality, ExtraConst.SENDER_IMAGEVIEW);
	}

	/**
	 * Same wrapping as save, but sharing takes no destination; the results come back through
	 * REC_SHARE_ENDED.
	 */
	private void Button_Share() {
		List<FileItem> lst = new ArrayList<FileItem>();
		switch (iInfo.ItemType) {
		case CR2:
			lst.add(new CR2Item(this, iInfo));
			break;
		case NEF:
			lst.add(new NEFItem(this, iInfo));
			break;
		case ARW:
			lst.add(new ArwItem(this, iInfo));
			break;
		}

		bmpIO.ShareFiles(lst, _pref_showresizing, _pref_clearcache_folder, _pref_jpgquality, ExtraConst.SENDER_IMAGEVIEW);
	}

	/**
	 * Mirrors Button_Save with the backup path and preferences, and without the resize and quality
	 * options.
	 */
	private void Button_Backup() {
		// only save the currently ImageInfo in Preview
		List<FileItem> lst = new ArrayList<FileItem>();
		switch (iInfo.ItemType) {
		case CR2:
			lst.add(new CR2Item(this, iInfo));
			break;
		case NEF:
			lst.add(new NEFItem(this, iInfo));
			break;
		case ARW:
			lst.add(new ArwItem(this, iInfo));
			break;
		}

		if (lastDestPath_Backup.equals(""))
			lastDestPath_Backup = _pref_backuppath;

		bmpIO.BackupFiles(lst, _pref_rememberlastpath_backup ? lastDestPath_Backup : _pref_backuppath, _pref_showbackuppath, _pref_clearcache_folder,
				ExtraConst.SENDER_IMAGEVIEW);
	}

	/**
	 * Hides the toolbar, shows the info panel and hides the overlay; closing the panel in
	 * CheckButtonClick brings the overlay back when its preference is set.
	 */
	private void Button_Info() {
		FullToInfo();

		if (linCaptureInfo.getVisibility() == View.VISIBLE)
			HideCaptureInfoSmall();
	}

	private void Button_Zoom100() {
		// Restores the fit-to-screen transform saved by LoadImage.
		matrix.set(matrix_fit);
		view.setImageMatrix(matrix);
	}

	private void Button_Prev() {
		// The position is looked up again by path; -1 means iInfo is not in the list, and then
		// only the buttons are refreshed.
		int pos = GetiInfoPosition();
		if (pos > -1) {
			if (pos > 0) {
				actPos = pos - 1;
				iInfo = imlist.get(actPos);
				LoadImage();
				// init follows LoadImage so the drag bounds use the new drawable's size.
				init();
			} else {
				Toast.makeText(this, R.string.lbl_image_first, Toast.LENGTH_SHORT).show();
			}
		}

		UpdateButtons();
	}

	private void Button_Next() {
		// Same as Button_Prev in the other direction, stopping at the last index with a toast.
		int pos = GetiInfoPosition();
		if (pos > -1) {
			if (pos < imlist.size() - 1) {
				actPos = pos + 1;
				iInfo = imlist.get(actPos);
				LoadImage();
				init();
			} else {
				Toast.makeText(this, R.string.lbl_image_last, Toast.LENGTH_SHORT).show();
			}
		}

		UpdateButtons();
	}

	/**
	 * Linear search comparing full paths; the first match wins if paths repeat, and -1 means no
	 * match.
	 */
	private int GetiInfoPosition() {
		int pos = -1;
		for (int i = 0; i < imlist.size(); i++) {
			if (iInfo.OrigFullFilename.equals(imlist.get(i).OrigFullFilename)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Writes the decoded, possibly downsampled and rotated bitmap as JPEG at quality 100 next to
	 * the temp file, replacing ".l.jp_" with ".jpg" in the name. Returns false when there is no
	 * bitmap, the temp file is missing or writing throws.
	 */
	private boolean SaveToTmp() {
		boolean bRet = false;
		if (mBitmap == null) {
			return bRet;
		}
		File f = new File(iInfo.TmpLargeFilename);
		if (!f.exists()) {
			return bRet;
		}

		try (FileOutputStream o = new FileOutputStream(iInfo.TmpLargeFilename.replace(".l.jp_", ".jpg"))) {
			bRet = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);
			o.flush();
		} catch (Exception err) {
		}
		return bRet;
	}

	/**
	 * Sets the zoom limits, then reads the drawable size and view bounds; with no drawable it
	 * returns early and keeps the earlier values.
	 */
	private void init() {
		maxZoom = 10;
		minZoom = 1;

		if (view.getDrawable() == null) return; // no image was loaded
		height = view.getDrawable().getIntrinsicHeight();
		width = view.getDrawable().getIntrinsicWidth();

		viewRect = new RectF(0, 0, view.getWidth(), view.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// ACTION_MASK removes the pointer index bits so the second finger's down and up match the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only when the fingers are more than 10 px apart, which keeps the
			// ratio from jumping with tiny spacing.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_UP: // first finger lifted
			// A first-finger lift within 5 px of the down point counts as a tap and goes to
			// toolbar handling; mode resets either way.
			if (spacing(start, event) < 5) {
				// Touch-Handling for the toolbar buttons
				CheckButtonClick(event);
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP: // second finger lifted
			mode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Moves under 10 px from the down point are ignored so a tap doesn't shift the
				// image.
				float curr = spacing(start, event);
				if (curr > 10f) {
					matrix.set(savedMatrix);

					// limit panning to the view bounds
					matrix.getValues(matrixValues);
					// MSCALE_X is the scale because this matrix only ever gets scale and
					// translation, with no rotation.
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

					// For an image taller than the view, diffUp stops the bottom edge rising above
					// the view's bottom and diffDown stops the top edge dropping below the view's
					// top; for a shorter image they keep it inside. View height 1280, image height
					// 2000, newY -900: bottom at 1100, diffUp 180, so dy grows by 180 and the
					// bottom sits at 1280.
					float diffUp = Math.min(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
					float diffDown = Math.max(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
					// Horizontal version of the same clamp: a positive diffLeft pushes right and a
					// negative diffRight pushes left.
					float diffLeft = Math.min(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);
					float diffRight = Math.max(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);

					if (diffUp > 0) {
						dy = dy + diffUp;
					}

					if (diffDown < 0) {
						dy = dy + diffDown;
					}

					if (diffLeft > 0) {
						dx = dx + diffLeft;
					}

					if (diffRight < 0) {
						dx = dx + diffRight;
					}

					// At exactly the fit scale the image snaps back to the fit transform, so no
					// panning happens until zoomed in.
					if (scale_fit == currentScale) {
						matrix.set(matrix_fit);
					} else {
						matrix.postTranslate(dx, dy);
					}
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The ratio of current to starting finger spacing is applied to the
					// gesture-start matrix, pivoting on the pinch midpoint.
					float scale_new = (newDist / oldDist);
					matrix.getValues(matrixValues);

					// limit zoom range
					float scale_current = matrixValues[Matrix.MSCALE_X];
					// Below the fit scale the image snaps back to fit, and above ten times fit the
					// ratio is cut. Fit 0.48, current 2.0, ratio 3 would give 6.0, over the 4.8
					// limit, so scale_new becomes 2.4 and the result is 4.8.
					if (scale_new * scale_current < (scale_fit * minZoom)) {
						matrix.set(matrix_fit);
					} else {
						if (scale_new * scale_current > (scale_fit * maxZoom)) {
							scale_new = (scale_fit * maxZoom) / scale_current;
						}

						matrix.postScale(scale_new, scale_new, mid.x, mid.y);
					}

				}
			}
			break;
		}

		view.setImageMatrix(matrix);
		// Returning true consumes the down event, which keeps the view getting the move and up
		// events of the same gesture.
		return true;
	}

	/**
	 * Enables both buttons except at the ends of imlist; a one-entry list matches the first
	 * branch. Taps reach Button_Prev and Button_Next through TouchInView coordinates, which don't
	 * read these flags, so the bounds are checked there again.
	 */
	private void UpdateButtons() {
		ImageView tbtnPrev = (ImageView) findViewById(R.id.tbtnPrevious);
		ImageView tbtnNext = (ImageView) findViewById(R.id.tbtnNext);

		// disable button "prev" if currently shown is first
		if (iInfo.OrigFullFilename.equals(imlist.get(0).OrigFullFilename)) {
			tbtnPrev.setEnabled(false);
			tbtnNext.setEnabled(true);
		} // disable button "next" if currently shown is last
		else if (iInfo.OrigFullFilename.equals(imlist.get(imlist.size() - 1).OrigFullFilename)) {
			tbtnPrev.setEnabled(true);
			tbtnNext.setEnabled(false);
		} else {
			tbtnPrev.setEnabled(true);
			tbtnNext.setEnabled(true);
		}
	}

	/**
	 * Slot -1 (outside a usable button) closes the info panel or cycles the toolbar; full toolbar
	 * slots 0 to 6 and button-only slots 100 and 106 run an action after restarting the collapse
	 * timer and giving haptic feedback.
	 */
	private void CheckButtonClick(MotionEvent event) {
		int TouchX = (int) event.getX();
		int TouchY = (int) event.getY();

		switch (TouchInView(TouchX, TouchY)) {
		case -1:
			// handled when info window is active? --> close window
			if (linInfo.getVisibility() == View.VISIBLE) {
				if (_pref_captureinfo)
					ShowCaptureInfoSmall();
				if (_pref_toolbar_always) {
					InfoToFull();
				} else if (_pref_toolbar_buttons) {
					InfoToButton();
				} else {
					InfoToNull();
				}
			} else {
				// Touch outside of buttons
				if (isVisibleToolbar) {
					// hide full toolbar
					if (_pref_toolbar_always) {
						FullToNull();
					} else if (_pref_toolbar_buttons) {
						FullToButton();
					} else {
						FullToNull();
					}
				} else if (isVisibleToolbarButton)
					ButtonToFull();
				else
					NullToFull();
			}
			break;
		case 0:
		case 100:
			// button prev
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Prev();
			break;
		case 1:
			// button save
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Save();
			break;
		case 2:
			// button share
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Share();
			break;
		case 3:
			// button info
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Info();
			break;
		case 4:
			// button backup
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Backup();
			break;
		case 5:
			// button zoom
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Zoom100();
			break;
		case 6:
		case 106:
			// button next
			if (!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr != null && _pref_haptic)
				vibr.vibrate(vibratedelay); // 50ms
			Button_Next();
			break;
		}
	}

	private int TouchInView(int TouchX, int TouchY) {
		int TouchX_ = TouchX;
		// Y is measured up from the view's bottom, so the hit box starts at the view's bottom edge
		// and is as tall as the toolbar.
		int TouchY_ = view.getHeight() - TouchY;

		int tbLeft = linToolBar.getScrollX();
		int tbWidth = linToolBar.getScrollX() + linToolBar.getWidth();
		int tbBottom = linToolBar.getScrollY();
		int tbHeight = linToolBar.getHeight();

		int iButton = -1;
		if ((TouchX_ >= tbLeft) && (TouchX_ <= tbLeft + tbWidth) && (TouchY_ >= tbBottom) && (TouchY_ <= (tbBottom + tbHeight))) {
			// The column is the x position divided by a seventh of the width: at width 700 each
			// column is 100 px and x 650 gives 6. A tap exactly on the right edge gives 7, which
			// matches no case in CheckButtonClick.
			int btnWidth = tbWidth / btnCount;
			iButton = TouchX_ / btnWidth;
		}
		// without full toolbar only the shown prev/next buttons react, offset by 100
		if (!isVisibleToolbar) {
			// With only previous and next showing, columns 1 to 5 become -1 and so toggle the
			// toolbar; when the toolbar is hidden every tap is -1.
			if (isVisibleToolbarButton && (iButton == 0 || iButton == 6)) {
				iButton += 100;
			} else {
				iButton = -1;
			}
		}
		return iButton;
	}

	/**
	 * Runs toolbardelay after the last restart and collapses to button-only or hidden according to
	 * the preference.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (_pref_toolbar_buttons)
				FullToButton();
			else
				FullToNull();
		}
	};

	/**
	 * Keeps the container visible and shows only previous and next on a transparent background; it
	 * sets no new timer, so this state lasts until the next tap.
	 */
	private void FullToButton() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linToolBar.setBackgroundColor(Color.TRANSPARENT);

		ImageView iV = null;

		iV = (ImageView) findViewById(R.id.tbtnPrevious);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnSave);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnShare);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnInfo);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnBackup);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnZoom100);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnNext);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);

		isVisibleToolbar = false;
		isVisibleToolbarButton = true;
	}

	/**
	 * Hides the whole container with a fade-out and cancels any pending collapse.
	 */
	private void FullToNull() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linToolBar.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
		linToolBar.setVisibility(View.INVISIBLE);

		isVisibleToolbar = false;
		isVisibleToolbarButton = false;
	}

	/**
	 * Shows all seven buttons on black at alpha 170 of 255 and starts the collapse timer. The
	 * container is left as it is, since button-only mode already shows it.
	 */
	private void ButtonToFull() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linToolBar.setBackgroundColor(Color.argb(170, 0, 0, 0));

		ImageView iV = null;

		iV = (ImageView) findViewById(R.id.tbtnPrevious);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnSave);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnShare);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnInfo);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnBackup);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnZoom100);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnNext);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);

		isVisibleToolbar = true;
		isVisibleToolbarButton = false;

		StartToolbarTimer();
	}

	/**
	 * Like ButtonToFull, but also makes the hidden container visible with a fade-in.
	 */
	private void NullToFull() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linToolBar.setBackgroundColor(Color.argb(170, 0, 0, 0));

		ImageView iV = null;

		iV = (ImageView) findViewById(R.id.tbtnPrevious);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnSave);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnShare);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnInfo);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnBackup);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnZoom100);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnNext);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);

		linToolBar.setVisibility(View.VISIBLE);
		linToolBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

		isVisibleToolbar = true;
		isVisibleToolbarButton = false;

		StartToolbarTimer();
	}

	/**
	 * Like FullToButton, but also makes the hidden container visible with a fade-in.
	 */
	private void NullToButton() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linToolBar.setBackgroundColor(Color.TRANSPARENT);

		ImageView iV = null;

		iV = (ImageView) findViewById(R.id.tbtnPrevious);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnSave);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnShare);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnInfo);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnBackup);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnZoom100);
		if (iV != null)
			iV.setVisibility(View.INVISIBLE);
		iV = (ImageView) findViewById(R.id.tbtnNext);
		if (iV != null)
			iV.setVisibility(View.VISIBLE);

		linToolBar.setVisibility(View.VISIBLE);
		linToolBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

		isVisibleToolbar = false;
		isVisibleToolbarButton = true;
	}

	/**
	 * The toolbar is hidden and its timer cancelled before the info panel appears.
	 */
	private void FullToInfo() {
		FullToNull();

		linInfo.setVisibility(View.VISIBLE);
		linInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}

	/**
	 * Hides only the info panel; the toolbar flags are left for the caller to set through
	 * NullToButton or NullToFull.
	 */
	private void InfoToNull() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		linInfo.setVisibility(View.INVISIBLE);
	}

	private void InfoToButton() {
		InfoToNull();
		NullToButton();
	}

	private void InfoToFull() {
		InfoToNull();
		NullToFull();
	}

	/**
	 * Posting after removeCallbacks means at most one collapse is pending; with the always-on
	 * preference none is posted.
	 */
	private void StartToolbarTimer() {
		if (!_pref_toolbar_always) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
		}
	}

	private void ShowCaptureInfoSmall() {
		linCaptureInfo.setVisibility(View.VISIBLE);
		linCaptureInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}

	private void HideCaptureInfoSmall() {
		linCaptureInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		linCaptureInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Distance between pointers 0 and 1, so it only works while two fingers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Distance from the stored point to the first pointer, used for the drag threshold and tap
	 * detection.
	 */
	private float spacing(PointF p1, MotionEvent event) {
		float x = p1.x - event.getX(0);
		float y = p1.y - event.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, written into the given point so no new object is
	 * allocated.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private String GetCorrectedExposureProgram() {
		// Correct "easy program" output for canon cameras
		String sRet = "-";
		// Programs 1 to 4, 7 and 8 map to fixed labels, 5 and 6 go through EasyMode, and any other
		// value gives "-".
		switch ((int) iInfo.ExposureProgram) {
		case 1:
			sRet = getString(R.string.lbl_ExpProg_Manual);
			break;
		case 2:
			sRet = getString(R.string.lbl_ExpProg_Normal);
			break;
		case 3:
			sRet = getString(R.string.lbl_ExpProg_Aperture);
			break;
		case 4:
			sRet = getString(R.string.lbl_ExpProg_Shutter);
			break;
		case 6:
		case 5:
			String[] sEM = getResources().getStringArray(R.array.easymode_canon);
			// EasyMode 0 to 51 index the array directly, and the sparse codes 59, 257 to 261 and
			// 263 to 265 map in order to indices 52 to 60, so 263 gives index 58. The array needs
			// at least 61 entries, and unlisted codes stay "-".
			if (iInfo.EasyMode >= 0 && iInfo.EasyMode < 52) {
				sRet = sEM[iInfo.EasyMode];
			} else if (iInfo.EasyMode == 59) {
				sRet = sEM[52];
			} else if (iInfo.EasyMode == 257) {
				sRet = sEM[53];
			} else if (iInfo.EasyMode == 258) {
				sRet = sEM[54];
			} else if (iInfo.EasyMode == 259) {
				sRet = sEM[55];
			} else if (iInfo.EasyMode == 260) {
				sRet = sEM[56];
			} else if (iInfo.EasyMode == 261) {
				sRet = sEM[57];
			} else if (iInfo.EasyMode == 263) {
				sRet = sEM[58];
			} else if (iInfo.EasyMode == 264) {
				sRet = sEM[59];
			} else if (iInfo.EasyMode == 265) {
				sRet = sEM[60];
			}
			break;
		case 7:
			sRet = getString(R.string.lbl_ExpProg_Portrait);
			break;
		case 8:
			sRet = getString(R.string.lbl_ExpProg_Landscape);
			break;
		default:
			break;
		}
		return sRet;
	}

	private void SaveFile(ImageInfo iI) {
		// Saving to single destination from preview
		SaveToSingleFileCheckPath(iI);
	}

	/**
	 * The path dialog appears only when the preference asks for it; otherwise the configured path
	 * is checked directly.
	 */
	private void SaveToSingleFileCheckPath(ImageInfo iI) {
		if (_pref_showsavetopath) {
			ShowSaveToPathDialog(iI, _pref_savetopath);
		} else {
			CheckSaveToPathExist(iI, _pref_savetopath);
		}
	}

	/**
	 * The text field starts with the given path; OK trims it and adds a trailing slash so destpath
	 * plus a file name forms a path, turning "/sdcard/pics" into "/sdcard/pics/".
	 */
	private void ShowSaveToPathDialog(ImageInfo iI, String destpath) {

		final EditText input = new EditText(this);
		input.setText(destpath);
		final ImageInfo iI_ = iI;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					String dpath = input.getText().toString().trim();
					if (!dpath.endsWith("/"))
						dpath = dpath + "/";
					// Check if exist
					CheckSaveToPathExist(iI_, dpath);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setMessage(getString(R.string.lbl_savetopath)).setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
	}

	private void CheckSaveToPathExist(ImageInfo iI, String destpath) {
		File f = new File(destpath);
		if (f == null) {
			// show dialog for creation
			ShowSaveToPathCreate(iI, destpath);
		} else {
			// A path that is missing or is a plain file leads to the create dialog; only an
			// existing directory gets the copy.
			if (!f.isDirectory()) {
				// show dialog for creation
				ShowSaveToPathCreate(iI, destpath);
			} else {
				// save file to path
				if (SaveToFile(iI, destpath)) {
					f = new File(iI.TmpLargeFilename);
					// The toast names the file after the temp file's name with ".l.jp_" replaced
					// by ".jpg".
					String fileSave = destpath + f.getName().replace(".l.jp_", ".jpg");

					Toast.makeText(this, getString(R.string.lbl_saved_image) + " " + fileSave, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.lbl_saved_not_image, Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	private void ShowSaveToPathCreate(ImageInfo iI, String destpath) {

		final String destpath_ = destpath;
		final ImageInfo iI_ = iI;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					File f = new File(destpath_);
					// After mkdirs the path is checked again; if it still isn't a directory the
					// create dialog returns, so the user leaves by cancelling.
					f.mkdirs();

					CheckSaveToPathExist(iI_, destpath_);

					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lbl_savetopathcreate)).setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
	}

	/**
	 * Copies the cached large JPEG byte for byte under the original name lowercased, with ".cr2",
	 * ".arw" and ".nef" replaced by ".jpg", so "IMG_0001.CR2" becomes "img_0001.jpg".
	 */
	private boolean SaveToFile(ImageInfo iI, String destpath) {
		String srcFile = iI.TmpLargeFilename;
		// strings may differ in cases, thus replace them to same case
		String dstFile = destpath + iI.OrigFilename.toLowerCase().replace(".cr2", ".jpg");
		dstFile = dstFile.replace(".arw", ".jpg");
		dstFile = dstFile.replace(".nef", ".jpg");

		return copyfile(srcFile, dstFile);
	}

	/**
	 * Copies in 16 KiB chunks and replaces any existing destination. Returns true only when the
	 * source exists and the copy finished; a missing source or any exception gives false.
	 */
	private boolean copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			if (f1.exists()) {
				InputStream in = new FileInputStream(f1);

				OutputStream out = new FileOutputStream(f2);

				byte[] buf = new byte[0x4000];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();

				out.close();

				return true;
			}
		} catch (Exception ex) {
		}

		return false;
	}

	private void BackupFile(ImageInfo iI) {
		BackupSingleFileCheckPath(iI);
	}

	/**
	 * Same flow as saving, but ends in BackupToFile, which copies the original raw file.
	 */
	private void BackupSingleFileCheckPath(ImageInfo iI) {
		if (_pref_showbackuppath) {
			ShowBackupPathDialog(iI, _pref_backuppath);
		} else {
			CheckBackupPathExist(iI, _pref_backuppath);
		}
	}

	/**
	 * Same dialog as the save path, including the trailing slash, and it shows the save-to-path
	 * message text.
	 */
	private void ShowBackupPathDialog(ImageInfo iI, String destpath) {

		final EditText input = new EditText(this);
		input.setText(destpath);
		final ImageInfo iI_ = iI;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					String dpath = input.getText().toString().trim();
					if (!dpath.endsWith("/"))
						dpath = dpath + "/";
					// Check if exist
					CheckBackupPathExist(iI_, dpath);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setMessage(getString(R.string.lbl_savetopath)).setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
	}

	/**
	 * Same checks as CheckSaveToPathExist; the toast shows the destination path plus the unchanged
	 * original name.
	 */
	private void CheckBackupPathExist(ImageInfo iI, String destpath) {
		File f = new File(destpath);
		if (f == null) {
			// show dialog for creation
			ShowBackupPathCreate(iI, destpath);
		} else {
			if (!f.isDirectory()) {
				// show dialog for creation
				ShowBackupPathCreate(iI, destpath);
			} else {
				// copy original file to path
				if (BackupToFile(iI, destpath)) {
					String fileSave = destpath + iI.OrigFilename;

					Toast.makeText(this, getString(R.string.lbl_saved_image) + " " + fileSave, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.lbl_saved_not_image, Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	/**
	 * Same create-and-recheck loop as ShowSaveToPathCreate, leading back to CheckBackupPathExist.
	 */
	private void ShowBackupPathCreate(ImageInfo iI, String destpath) {

		final String destpath_ = destpath;
		final ImageInfo iI_ = iI;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					File f = new File(destpath_);
					f.mkdirs();

					CheckBackupPathExist(iI_, destpath_);

					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lbl_savetopathcreate)).setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
				.setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
	}

	/**
	 * Copies the original file unchanged under its original name, replacing any file already
	 * there.
	 */
	private boolean BackupToFile(ImageInfo iI, String destpath) {
		String srcFile = iI.OrigFullFilename;
		String dstFile = destpath + iI.OrigFilename;

		return copyfile(srcFile, dstFile);
	}

	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared case-insensitively, and the extras are read without a null
			// check, so each broadcast must carry them.
			if (intent.getAction().equalsIgnoreCase(ExtraConst.ACT_MTPSERVICEBMPIO)) {

				Bundle extra = intent.getExtras();
				int cmd = extra.getInt(ExtraConst.VAL_COMMAND);
				int sender = extra.getInt(ExtraConst.VAL_SENDER);

				// only handle messages addressed to this activity
				if (sender == ExtraConst.SENDER_IMAGEVIEW) {
					switch (cmd) {
					// Each start stores the destination as the last path only when it exists and
					// the matching remember preference is on, then opens a progress dialog whose
					// maximum is the file total.
					case ExtraConst.REC_SAVE_STARTED: // save started
					case ExtraConst.REC_SHARE_STARTED: // share started
					case ExtraConst.REC_BACKUP_STARTED: // backup started
						// get parameter
						int cntmax = extra.getInt(ExtraConst.VAL_TOTAL);
						String destpath = extra.getString(ExtraConst.VAL_DESTPATH);
						if (destpath != null) {
							File f = new File(destpath);

							if ((cmd == ExtraConst.REC_SAVE_STARTED) && f.exists() && _pref_rememberlastpath_save)
								lastDestPath_Save = destpath;
							if ((cmd == ExtraConst.REC_BACKUP_STARTED) && f.exists() && _pref_rememberlastpath_backup)
								lastDestPath_Backup = destpath;
						}

						// create progressdialog
						pd = new ProgressDialog(mContext);
						// The dialog can't be dismissed with Back; its Cancel button asks BitmapIO
						// to stop every job from this sender.
						pd.setButton(mContext.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								bmpIO.StopAll(ExtraConst.SENDER_IMAGEVIEW);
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
					// Success and failure both advance the bar by one, so it reaches its maximum
					// when every file has reported.
					case ExtraConst.REC_SAVE_OK: // save: file done
					case ExtraConst.REC_BACKUP_OK: // backup: file done
						// increment progress
						if (pd != null) {
							pd.incrementProgressBy(1);
						}
						files_saved_count += 1;
						break;
					case ExtraConst.REC_SAVE_FAILED: // save: file failed
					case ExtraConst.REC_BACKUP_FAILED: // backup: file failed
						if (pd != null) {
							pd.incrementProgressBy(1);
						}
						files_notsaved_count += 1;
						break;
					case ExtraConst.REC_SAVE_ENDED: // save finished
					case ExtraConst.REC_BACKUP_ENDED: // backup finished
						if (pd != null) {
							pd.dismiss();
						}
						// Any failure makes the toast report the failed count instead of the saved
						// count; both counters are then cleared for the next run.
						if (files_notsaved_count > 0) {
							Toast.makeText(mContext, String.valueOf(files_notsaved_count) + " " + mContext.getString(R.string.lbl_saved_not_images),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, String.valueOf(files_saved_count) + " " + mContext.getString(R.string.lbl_saved_images),
									Toast.LENGTH_SHORT).show();
						}
						files_notsaved_count = 0;
						files_saved_count = 0;
						break;
					case ExtraConst.REC_SHARE_ENDED: // share finished
						String[] lst = extra.getStringArray(ExtraConst.VAL_SHAREDFILES);
						if (pd != null) {
							pd.dismiss();
						}
						files_notsaved_count = 0;
						files_saved_count = 0;

						// Each shared path becomes a file Uri in one ACTION_SEND_MULTIPLE intent
						// typed image/jpeg and opened through a chooser; a null list shares
						// nothing.
						if (lst != null) {
							ArrayList<Uri> uris = new ArrayList<Uri>();
							Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
							share.setType("image/jpeg");

							for (String sh : lst) {
								Uri u = Uri.fromFile(new File(sh));
								uris.add(u);
							}

							share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							startActivity(Intent.createChooser(share, "Share Image"));
						}
						break;
					case ExtraConst.REC_SHARE_CANCELED: // share cancelled
					case ExtraConst.REC_BACKUP_CANCELED: // backup cancelled
					case ExtraConst.REC_SAVE_CANCELED: // save cancelled

						// reset cnt's
						files_notsaved_count = 0;
						files_saved_count = 0;
						break;
					}
				}
			}
		}
	};
}
