/*
 * Copies camera metadata from an ImageInfo into the EXIF block of an existing image file through
 * Android's ExifInterface and saves the file in place. Most fields are copied as strings. The
 * DateTime tag gets the current time of the write, both resolutions are fixed at 72/1, and numeric
 * fields are turned into the text forms the tags take.
 */
package com.zalmevo.cr2thumbnailerdemo;

import android.media.ExifInterface;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifWriter
{
	
	/**
	 * Returns false when reading or saving the file throws an IOException, which is also printed.
	 */
	public static boolean WriteEXIFData(String filename, ImageInfo iInfo)
	{
		try
		{
			ExifInterface exif = new ExifInterface(filename);
			if(exif!=null)
			{
				exif.setAttribute(ExifInterface.TAG_MAKE, iInfo.CameraMaker);
				// The serial number is appended to the model, e.g. model "X" and serial "123" give
				// "X / 123"; an empty serial leaves the model alone. A null string field throws
				// NullPointerException, which the IOException catch does not take.
				if(iInfo.BodySerial.length()>0)
				{
					exif.setAttribute(ExifInterface.TAG_MODEL, iInfo.CameraModel + " / " + iInfo.BodySerial);
				} else {
					exif.setAttribute(ExifInterface.TAG_MODEL, iInfo.CameraModel);
				}
				exif.setAttribute(ExifInterface.TAG_ARTIST, iInfo.Owner.trim());
				exif.setAttribute(ExifInterface.TAG_COPYRIGHT, iInfo.Owner.trim());
				exif.setAttribute(ExifInterface.TAG_USER_COMMENT, iInfo.Comment.trim());
				exif.setAttribute(ExifInterface.TAG_SOFTWARE, "cr2Thumbnailer");
				exif.setAttribute("LensModel", iInfo.LensModel);
				exif.setAttribute("SerialNumber", iInfo.BodySerial);
				

				// The pattern gives the EXIF DateTime layout, and the time is formatted in the
				// device's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(new Date()));
				
				exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, "72/1");
				exif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, "72/1");
				
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+iInfo.Orientation);
				exif.setAttribute(ExifInterface.TAG_FLASH, ""+(int)iInfo.Flash);
				
				// FocalLength is written as "num/deno" with both parts cast to int, e.g. 50 and 1 give
				// "50/1"; ExifInterface takes FNumber and ExposureTime only as decimals, e.g. "2.8".
				exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, (int)iInfo.FocalLength_Num + "/" + (int)iInfo.FocalLength_Deno);
				// Double division never throws: exposure 1 and 250 give "0.004", and a zero
				// denominator yields Infinity or NaN text.
				exif.setAttribute(ExifInterface.TAG_F_NUMBER, "" + (double)iInfo.FNumber_Num / iInfo.FNumber_Deno);
				exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "" + (double)iInfo.ExposureTime_Num / iInfo.ExposureTime_Deno);
				
				exif.saveAttributes();
			}
		} catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
