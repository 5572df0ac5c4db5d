/*
 * Holds metadata read from a raw camera file, including where its embedded large and small JPEG
 * previews sit, and turns those previews into bitmaps. Each preview method copies the preview
 * bytes out of the raw file into a cache file in TmpPath, then decodes it with BitmapFactory. The
 * cache file name is the original name lowercased, with the raw extension chosen by ItemType (CR2
 * unless NEF or ARW) replaced by ".l.jp_" or ".s.jp_". An existing cache file is reused unless
 * force is set. The whole record also travels through a Parcel, with a fixed field order.
 */
package com.zalmevo.thumbnailer.raw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalmevo.thumbnailer.io.Endian;
import com.zalmevo.thumbnailer.io.items.FileItemType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class ImageInfo implements Parcelable
{
	/**
	 * The large-preview methods open this full path, while GetSmallPreviewImage builds its cache
	 * name from OrigFilename and reads from a file the caller has already opened.
	 */
	public String OrigFullFilename = ""; 
	public String OrigFilename = "";
	public String TmpLargeFilename = "";
	public String TmpSmallFilename = "";
	public String TmpPath = "";
	public String CaptureDate = "";
	
	/**
	 * ItemType and both Endian fields are parcelled by ordinal, so both sides need the same
	 * ordering of enum constants.
	 */
	public FileItemType ItemType = FileItemType.UNKNOWN;
	
	public Endian Endian_Main = Endian.UNKNOWN;
	public Endian Endian_Makernotes = Endian.UNKNOWN;
	
	public long Offset_IFD0;
	public long Offset_IFD1;
	public long Offset_IFDSUB0;
	public long Offset_IFDSUB1;
	public long Offset_IFDEXIF;
	public long Offset_IFDMAKER;
	public long Offset_IFDPREVIEW;
	
	public String Version_Raw = "";	
	public String CameraMaker = "";
	public String CameraModel = "";
	public String BodySerial = "";
	public String LensModel = "";
	public String ExifVersion = "";
	/**
	 * Compared against ExifInterface orientation constants; only the 90 and 270 degree values
	 * cause a rotation.
	 */
	public int Orientation = 0;
	
	/**
	 * JpegLarge_Offset is a byte position in the original file, and JpegLarge_Length bytes are
	 * copied from there. The small pair works the same way for the thumbnail.
	 */
	public long JpegLarge_Offset = 0;
	public long JpegLarge_Length = 0;
	
	public long JpegSmall_Offset = 0;
	public long JpegSmall_Length = 0;
	
	public int ExposureStops = 0;
	public int WhiteBalance = 0;
	public int ImageSize = 0;
	public int ImageQuality = 0;
	public int ImageStabilisation = 0;
	public int EasyMode = 0;
	public int LongFocal = 0;
	public int ShortFocal = 0;
	public int FocusDistanceUpper = 0;
	public int FocusDistanceLower = 0;
	public int FocusMode = 0;
	public int MeteringMode = 0;
	public int AFPoint = 0;
	public int CanonExposureMode = 0;
	public int CameraTemperature = 0;
	
	public String Owner = "";
	public String Comment = "";
	public String GPS_Latitude = "";
	public String GPS_Longitude = "";
	
	public int ImageWidth = 0;
	public int ImageHeight = 0;
	public long ExposureTime_Num = 0;
	public long ExposureTime_Deno = 0;
	public long FNumber_Num = 0;
	public long FNumber_Deno = 0;
	public long ISO = 0;
	public long ExposureBias_Num = 0;
	public long ExposureBias_Deno = 0;
	public long FocalLength_Num = 0;
	public long FocalLength_Deno = 0;
	public long Flash = 0;
	public long ExposureProgram = 0;
	
	public String Whitebalance_s = "";
	public String FocusMode_s = "";
	
	/**
	 * Any positive value makes GetSmallPreviewImage pass its result through Scramble.
	 */
	public int isScrambled = 0;
	
	public ImageInfo()
	{
		
	}
	
	public ImageInfo(Parcel in)
	{
		OrigFullFilename = in.readString();
		OrigFilename = in.readString();
		TmpLargeFilename = in.readString(); 
		TmpSmallFilename = in.readString();
		TmpPath = in.readString();
		CaptureDate = in.readString();
		
		ItemType = FileItemType.values()[in.readInt()];
		Endian_Main = Endian.values()[in.readInt()];
		Endian_Makernotes = Endian.values()[in.readInt()];
		
		Offset_IFD0 = in.readLong();
		Offset_IFD1 = in.readLong();
		Offset_IFDSUB0 = in.readLong();
		Offset_IFDSUB1 = in.readLong();
		Offset_IFDEXIF = in.readLong();
		Offset_IFDMAKER = in.readLong();
		Offset_IFDPREVIEW = in.readLong();
		Version_Raw = in.readString();
		CameraMaker = in.readString();
		CameraModel = in.readString();
		BodySerial = in.readString();
		LensModel = in.readString();
		ExifVersion = in.readString();
		Orientation = in.readInt();
		JpegLarge_Offset = in.readLong();
		JpegLarge_Length = in.readLong();
		JpegSmall_Offset = in.readLong();
		JpegSmall_Length = in.readLong();
		ExposureStops = in.readInt();
		WhiteBalance = in.readInt();
		ImageSize = in.readInt();
		ImageQuality = in.readInt();
		ImageStabilisation = in.readInt();
		EasyMode = in.readInt();
		LongFocal = in.readInt();
		ShortFocal = in.readInt();
		FocusDistanceUpper = in.readInt();
		FocusDistanceLower = in.readInt();
		FocusMode = in.readInt();
		MeteringMode = in.readInt();
		AFPoint = in.readInt();
		CanonExposureMode = in.readInt();
		CameraTemperature = in.readInt();
		Owner = in.readString();
		Comment = in.readString();
		GPS_Latitude = in.readString();
		GPS_Longitude = in.readString();
		ImageWidth = in.readInt();
		ImageHeight = in.readInt();
		// Denominators are parcelled before numerators here and in writeToParcel, so the order
		// matches even though the fields are declared the other way.
		ExposureTime_Deno = in.readLong();
		ExposureTime_Num = in.readLong();
		FNumber_Deno = in.readLong();
		FNumber_Num = in.readLong();
		ISO = in.readLong();
		ExposureBias_Deno = in.readLong();
		ExposureBias_Num = in.readLong();
		FocalLength_Deno = in.readLong();
		FocalLength_Num = in.readLong();
		Flash = in.readLong();
		ExposureProgram = in.readLong();
		Whitebalance_s = in.readString();
		FocusMode_s = in.readString();
		isScrambled = in.readInt();
	}
	
	/**
	 * Returns where the large preview cache file would be, or null if the original file is
	 * missing. It does not check that the cache file exists.
	 */
	public String GetLargeImagePath()
	{
		String ext = ".cr2";
		if (ItemType == FileItemType.NEF) ext = ".nef";
		if (ItemType == FileItemType.ARW) ext = ".arw";
		
		File f  = new File(OrigFullFilename);
		if(!f.exists()) return null;
		
		// For example, "IMG_0042.CR2" becomes "img_0042.l.jp_". If the lowercased name does not
		// contain the extension, replace leaves it unchanged.
		final String newpath = TmpPath + "/" + f.getName().toLowerCase().replace(ext, ".l.jp_");
		return newpath;
	}
	
	/**
	 * Copies the large preview into its cache file without decoding it. Returns true both after
	 * copying and when an existing file is kept; it returns false if the original is missing or
	 * any exception occurs.
	 */
	public boolean CreateLargePreviewImage(boolean force)
	{
		String ext = ".cr2";
		if (ItemType == FileItemType.NEF) ext = ".nef";
		if (ItemType == FileItemType.ARW) ext = ".arw";
		
		File f  = new File(OrigFullFilename);
		if(!f.exists()) return false;

		final String fileonly = f.getName();
		try (RandomAccessFile rd = new RandomAccessFile(OrigFullFilename, "r"))
		{
			final String newpath = TmpPath + "/" + fileonly.toLowerCase().replace(ext, ".l.jp_");
			
			final File destFile = new File(newpath);
			// With force false, an existing cache file is trusted as is and nothing is read from
			// the raw file.
			if (!destFile.exists() || force)
			{
				final byte bBuff[] = new byte[8192];
				rd.seek(JpegLarge_Offset);
				
				int iRead = 0;
				int toread;
				
				try (BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newpath)))
				{
					// Copies in chunks of up to 8192 bytes. For example, a length of 20000 reads
					// 8192, 8192 and then 3616 bytes.
					while(iRead < JpegLarge_Length)
					{
						toread = bBuff.length;
						if (JpegLarge_Length-iRead < toread) toread = (int)(JpegLarge_Length-iRead);
						
						final int n = rd.read(bBuff, 0, toread);
						// A negative read means the end of the file came before the expected
						// length, and the loop keeps whatever bytes were already written.
						if (n < 0) break;
						iRead += n;
						wr.write(bBuff, 0, n);
					}
				}
			}
		}
		catch (final Exception e) 
		{
			// Any I/O failure, including a failed seek or write, is reported only as false.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Does the same copy as CreateLargePreviewImage and then decodes the cache file. Returns null
	 * if the original is missing, if an exception occurs, or if BitmapFactory cannot decode the
	 * file.
	 */
	public Bitmap GetLargePreviewImage(boolean force, int scale)
	{
		String ext = ".cr2";
		if (ItemType == FileItemType.NEF) ext = ".nef";
		if (ItemType == FileItemType.ARW) ext = ".arw";
		
		File f  = new File(OrigFullFilename);
		if(!f.exists()) return null;
		
		final String fileonly = f.getName();
		try (RandomAccessFile rd = new RandomAccessFile(OrigFullFilename, "r"))
		{
			final byte bBuff[] = new byte[8192];
			final String newpath = TmpPath + "/" + fileonly.toLowerCase().replace(ext, ".l.jp_");
			
			final File destFile = new File(newpath);
			if (!destFile.exists() || force)
			{
				rd.seek(JpegLarge_Offset);
				
				int iRead = 0;
				int toread;
				
				try (BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newpath)))
				{
					while(iRead < JpegLarge_Length)
					{
						toread = bBuff.length;
						if (JpegLarge_Length-iRead < toread) toread = (int)(JpegLarge_Length-iRead);
						
						final int n = rd.read(bBuff, 0, toread);
						if (n < 0) break;
						iRead += n;
						wr.write(bBuff, 0, n);
					}
				}
			}
						
			final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			
			// inSampleSize divides each dimension. For example, 4 turns a 6000x4000 preview into
			// about 1500x1000, using a sixteenth of the pixels.
			bfOptions.inSampleSize = scale;
			bfOptions.inDither = false;                     //Disable Dithering mode
			bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			bfOptions.inTempStorage = new byte[32768];     
		
			// The RandomAccessFile opened above stays open until decoding finishes, because the
			// return sits inside the try-with-resources block.
			return BitmapFactory.decodeFile(newpath, bfOptions);
		}
		catch (final Exception e) 
		{
			
		}
		
		return null;
	}
	
	/**
	 * Reads from a RandomAccessFile supplied by the caller and does not close it. The caller owns
	 * that file and must keep it open for the call. Returns a bitmap at most 160 pixels wide, or
	 * null on any failure.
	 */
	public Bitmap GetSmallPreviewImage(final RandomAccessFile rd, boolean force)
	{
		String ext = ".cr2";
		if (ItemType == FileItemType.NEF) ext = ".nef";
		
		try
		{
			// The ARW case is set here, after the NEF check, so all three extensions reach the
			// name built below.
			if (ItemType == FileItemType.ARW) ext = ".arw";	
			
			File destFile = new File(TmpPath + "/" + OrigFilename.toLowerCase().replace(ext, ".s.jp_"));
			if (!destFile.exists() || force)
			{
				final byte bBuff[] = new byte[8192];
				
				// Moves the caller's file pointer, so the caller cannot rely on its previous
				// position after this call.
				rd.seek(JpegSmall_Offset);
				
				int iRead = 0;
				int toread;
				
				final BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(TmpPath + "/" + OrigFilename.toLowerCase().replace(ext, ".s.jp_")));
				while(iRead < JpegSmall_Length)
				{
					toread = bBuff.length;
					if (JpegSmall_Length-iRead < toread) toread = (int)(JpegSmall_Length-iRead);
					
					final int n = rd.read(bBuff, 0, toread);
					if (n < 0) break;
					iRead += n;
					wr.write(bBuff, 0, n);
				}
				
				wr.close();
			}
			
			Bitmap bmp;
			
			final BitmapFactory.Options bfOptions = GetOptions();
			
			// EXIF orientation 6 (ROTATE_90) turns the image 90 degrees clockwise, and 8
			// (ROTATE_270) turns it 90 degrees counter-clockwise. Other values are decoded as
			// stored.
			if(Orientation == ExifInterface.ORIENTATION_ROTATE_90 || Orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				final Matrix mat = new Matrix();
			
				if (Orientation == ExifInterface.ORIENTATION_ROTATE_90) mat.postRotate(90);
				if (Orientation == ExifInterface.ORIENTATION_ROTATE_270) mat.postRotate(-90);
				
				bmp = BitmapFactory.decodeFile(TmpPath + "/" + OrigFilename.toLowerCase().replace(ext, ".s.jp_"), bfOptions);
				// If decodeFile returned null, this call throws, and the catch below makes the
				// method return null.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
				
				// Width is capped at 160 with the aspect ratio kept. For example, a 160x240
				// thumbnail rotated to 240x160 is scaled to 160x106, since 160/240*160 = 106.67 is
				// truncated.
				if (bmp.getWidth() > 160)
				{
					bmp = Bitmap.createScaledBitmap(bmp, 160, (int)((160.0f / bmp.getWidth() * bmp.getHeight())), false);
				}
				
				if (isScrambled > 0) bmp = Scramble(bmp);
			}
			else
			{
				bmp = BitmapFactory.decodeFile(TmpPath + "/" + OrigFilename.toLowerCase().replace(ext, ".s.jp_"), bfOptions);
				if (bmp.getWidth() > 160)
				{
					bmp = Bitmap.createScaledBitmap(bmp, 160, (int)((160.0f / bmp.getWidth() * bmp.getHeight())), false);
				}
				
				if (isScrambled > 0) bmp = Scramble(bmp);
			}
			
			return bmp;
		}
		catch (final Exception e) 
		{
			
		}
		return null;
	}
	
	/**
	 * Returns a mutable copy with the whole image redrawn into a 4x4 grid of small cells in its
	 * top-left corner. It recycles the input, so the caller must not use the bitmap it passed in.
	 */
	private static Bitmap Scramble(final Bitmap bmp)
	{
		final Bitmap newbmp = bmp.copy(bmp.getConfig(), true);
		final Canvas canvas = new Canvas(newbmp);
		
		boolean landscape = false;
		
		// Square images count as portrait because the test is strictly less-than.
		if (newbmp.getHeight() < newbmp.getWidth()) landscape = true;
		
		// Tile the image 4x4 times over the copy
		for(int i = 0; i < 4; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				if (landscape)
				{
					// Landscape cells are 40x30, so the grid covers 160x120. On a 160x106 image
					// the bottom row of cells is clipped by the canvas edge.
					canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), new Rect(i*40,j*30,(i+1)*40,(j+1)*30), null);
				}
				else
				{
					canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), new Rect(i*30,j*40,(i+1)*30,(j+1)*40), null);
				}
			}
		}

		// Recycling is safe only because the copy above does not share pixels with the source.
		bmp.recycle();
		return newbmp;
	}

	/**
	 * Builds decode options at full resolution (inSampleSize 1) for the small preview.
	 */
	private static BitmapFactory.Options GetOptions()
	{
		final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		
		bfOptions.inSampleSize = 1;
		bfOptions.inDither = false;                     //Disable Dithering mode
		bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		bfOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		bfOptions.inTempStorage = new byte[8192];     
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha channel,
		// which a JPEG does not need.
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		return bfOptions;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(OrigFullFilename);
		dest.writeString(OrigFilename);
		dest.writeString(TmpLargeFilename); 
		dest.writeString(TmpSmallFilename);
		dest.writeString(TmpPath);
		dest.writeString(CaptureDate);
		
		// Enums are written as ordinals and read back with values()[...], so adding or reordering
		// enum constants changes how earlier parcels are read.
		dest.writeInt(ItemType.ordinal());
		dest.writeInt(Endian_Main.ordinal());
		dest.writeInt(Endian_Makernotes.ordinal());
		
		dest.writeLong(Offset_IFD0);
		dest.writeLong(Offset_IFD1);
		dest.writeLong(Offset_IFDSUB0);
		dest.writeLong(Offset_IFDSUB1);
		dest.writeLong(Offset_IFDEXIF);
		dest.writeLong(Offset_IFDMAKER);
		dest.writeLong(Offset_IFDPREVIEW);
		dest.writeString(Version_Raw);
		dest.writeString(CameraMaker);
		dest.writeString(CameraModel);
		dest.writeString(BodySerial);
		dest.writeString(LensModel);
		dest.writeString(ExifVersion);
		dest.writeInt(Orientation);
		dest.writeLong(JpegLarge_Offset);
		dest.writeLong(JpegLarge_Length);
		dest.writeLong(JpegSmall_Offset);
		dest.writeLong(JpegSmall_Length);
		dest.writeInt(ExposureStops);
		dest.writeInt(WhiteBalance);
		dest.writeInt(ImageSize);
		dest.writeInt(ImageQuality);
		dest.writeInt(ImageStabilisation);
		dest.writeInt(EasyMode);
		dest.writeInt(LongFocal);
		dest.writeInt(ShortFocal);
		dest.writeInt(FocusDistanceUpper);
		dest.writeInt(FocusDistanceLower);
		dest.writeInt(FocusMode);
		dest.writeInt(MeteringMode);
		dest.writeInt(AFPoint);
		dest.writeInt(CanonExposureMode);
		dest.writeInt(CameraTemperature);
		dest.writeString(Owner);
		dest.writeString(Comment);
		dest.writeString(GPS_Latitude);
		dest.writeString(GPS_Longitude);
		dest.writeInt(ImageWidth);
		dest.writeInt(ImageHeight);
		// Denominator before numerator here must stay in step with the Parcel constructor, which
		// reads them in this same order.
		dest.writeLong(ExposureTime_Deno);
		dest.writeLong(ExposureTime_Num);
		dest.writeLong(FNumber_Deno);
		dest.writeLong(FNumber_Num);
		dest.writeLong(ISO);
		dest.writeLong(ExposureBias_Deno);
		dest.writeLong(ExposureBias_Num);
		dest.writeLong(FocalLength_Deno);
		dest.writeLong(FocalLength_Num);
		dest.writeLong(Flash);
		dest.writeLong(ExposureProgram);
		dest.writeString(Whitebalance_s);
		dest.writeString(FocusMode_s);
		dest.writeInt(isScrambled);
	}
	
	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>()
	{
        public ImageInfo createFromParcel(Parcel in)
        {
            return new ImageInfo(in);
        }

        public ImageInfo[] newArray(int size)
        {
            return new ImageInfo[size];
        }
    };
}
