/*
 * Reads a JPEG's EXIF tags through Android's ExifInterface into a new ImageInfo, turning f-number,
 * exposure and focal length into numerator and denominator pairs and GPS position into degree,
 * minute and second text. All reading happens in the constructor; callers check isValid before
 * taking GetImageInfo and GetThumb. The parsing helpers catch their own errors and fall back to
 * zero or an empty string, so a malformed value in one of those tags does not end the read.
 */
package com.zalmevo.thumbnailer.io.items;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;

import com.zalmevo.thumbnailer.io.BinaryFile;
import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;

public class JPGItem_Reader extends BinaryFile {
    protected ImageInfo iInfo;
    /**
     * Set only when Read finishes without an exception; a missing file leaves it false.
     */
    protected boolean valid;
    protected Bitmap thumb;
    protected String tmpPath;

    public JPGItem_Reader(String file, String tmp)
    {
        super(file);
        valid=false;

        iInfo = new ImageInfo();
        thumb=null;
        tmpPath=tmp;

        // Tagged MTP_JPG here; JPGItem.ReadData retags it JPG for local files.
        iInfo.ItemType = FileItemType.MTP_JPG;
        iInfo.TmpPath = tmpPath;

        iInfo.OrigFullFilename = file;

        File f = new File(iInfo.OrigFullFilename);
        // When the file is absent Read is skipped, so only the paths are filled and OrigFilename
        // stays unset.
        if(f.exists()) {
            iInfo.OrigFilename = f.getName();
            Read();
        }
    }

    private void Read()
    {
        try {
            ExifInterface exif = new ExifInterface(iInfo.OrigFullFilename);

            if (exif != null) {
                int build = Build.VERSION.SDK_INT;

                // F-number, ISO and exposure are read only from API 11, focal length only from API
                // 8; the remaining tags are read on every level.
                if (build >= 11) {
                    // F-number arrives as decimal text, e.g. "2.8" becomes 28/10.
                    Digit_Num_Deno d = GetNumDeno(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
                    iInfo.FNumber_Num = d.Num;
                    iInfo.FNumber_Deno = d.Deno;

                    // A missing or non-numeric ISO becomes 0.
                    iInfo.ISO = GetLongValue(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));

                    // A missing exposure tag reads as 0, which finds no table entry below.
                    double dexp = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
                    // The exposure is stored as its reciprocal. For example, 0.004 s gives 250,
                    // while exposures of a second or longer are looked up in whole seconds.
                    int iexp = (int) (1 / dexp);

                    // Example: 1/320 s gives iexp 320; entry 250 scores 128 percent and 500 scores
                    // 64, so it is stored as 1/250. A 2 s exposure gives iexp 0, so 2 itself is
                    // looked up and stored as 2/1.
                    int iexp1 = FindNearestExposure(iexp >= 1 ? iexp : (int) dexp);

                    // With no match the exposure fields are left unwritten.
                    if (iexp1 > 0) {
                        if (iexp >= 1) {
                            iInfo.ExposureTime_Deno = iexp1;
                            iInfo.ExposureTime_Num = 1;
                        } else {
                            iInfo.ExposureTime_Deno = 1;
                            iInfo.ExposureTime_Num = iexp1;
                        }
                    }
                    int i = iexp + 1;
                }

                if (build >= 8) {
                    // Focal length arrives as "num/den" text, e.g. "50/1" gives 50 and 1.
                    Digit_Num_Deno d2 = GetNumDeno2(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                    iInfo.FocalLength_Num = d2.Num;
                    iInfo.FocalLength_Deno = d2.Deno;
                }

                iInfo.CameraMaker = exif.getAttribute(ExifInterface.TAG_MAKE);
                iInfo.CameraModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                iInfo.CaptureDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
                // Absent integer tags read as 0 through the given defaults.
                iInfo.Orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                iInfo.ImageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                iInfo.ImageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                // Example: "35/1,30/1,1530/100" with ref N yields 35° 30' 15" N, the seconds being
                // truncated.
                iInfo.GPS_Latitude = convertRationalLatLonToString(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                iInfo.GPS_Longitude = convertRationalLatLonToString(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                iInfo.WhiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0);
                iInfo.Flash = GetLongValue(exif.getAttribute(ExifInterface.TAG_FLASH));
            }

            valid=true;
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Returns 0 for null or non-numeric text, since parseLong's exception is caught.
     */
    private long GetLongValue(String val)
    {
        long lRet=0;

        try
        {
            lRet = Long.parseLong(val);
        }
        catch(Exception ex)
        {
        }

        return lRet;
    }

    /**
     * Holds a parsed fraction; 0/0 marks text that could not be parsed.
     */
    class Digit_Num_Deno {
        public int Num;
        public int Deno;

        public Digit_Num_Deno(int n, int d)
        {
            Num=n;
            Deno=d;
        }
    }

    /**
     * Keeps at most four decimals: "4" gives 4/1, while "1.23456" stops at round 4 as 12345/10000.
     * Null or unparsable text gives 0/0.
     */
    private Digit_Num_Deno GetNumDeno(String val)
    {
        Digit_Num_Deno dRet=new Digit_Num_Deno(0, 0);

        try
        {
            double din = Double.parseDouble(val);
            dRet.Num = (int)din;
            int max_rounds=4;
            int round=0;

            // scale by powers of ten until the numerator is whole, at most max_rounds times
            while(dRet.Num != din * Math.pow(10, round) && round < max_rounds)
            {
                round++;
                dRet.Num = (int)(Math.pow(10, round) * din);
            }

            dRet.Deno = (int)Math.pow(10, round);
        }
        catch(Exception ex)
        {
            dRet.Num=0;
            dRet.Deno=0;
        }

        return dRet;
    }

    /**
     * Splits "num/den" text; text without exactly one slash stays 0/0, as do null and non-integer
     * parts.
     */
    private Digit_Num_Deno GetNumDeno2(String val)
    {
        Digit_Num_Deno dRet=new Digit_Num_Deno(0, 0);

        try
        {
            String[] s=val.split("/");

            if(s.length==2) {
                dRet.Num = Integer.parseInt(s[0]);
                dRet.Deno = Integer.parseInt(s[1]);
            }
        }
        catch(Exception ex)
        {
            dRet.Num=0;
            dRet.Deno=0;
        }

        return dRet;
    }

    public Bitmap GetThumb()
    {
        return thumb;
    }

    public ImageInfo GetImageInfo()
    {
        return iInfo;
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Shutter denominators, largest first; FindNearestExposure scans them in this order.
     */
    protected static int[] exposures=new int[]{8000, 4000, 2000, 1000, 500, 250, 200, 125, 80, 60, 30, 15, 8, 4, 2, 1};

    /**
     * Returns the table entry nearest to val, or 0 when none lies within a factor of two, for
     * example when val is 0 or negative.
     */
    private static int FindNearestExposure(int val)
    {
        int iRet=0;
        int percent_fail=100;

        for(int exp : exposures)
        {
            // val as a truncated percentage of exp, so 100 is an exact match; a later entry must
            // be strictly closer to win, so ties keep the larger entry.
            int fail = (int)((float)100 / (float)exp * (float)val);

            if(fail > 0 && Math.abs(100 - fail) < percent_fail)
            {
                iRet=exp;
                percent_fail=Math.abs(100 - fail);
            }
        }

        return iRet;
    }

    /**
     * Needs three comma-separated rationals for degrees, minutes and seconds, each shown as a
     * whole number. Null text, fewer parts or a bad number give an empty string.
     */
    private static String convertRationalLatLonToString(String rationalString, String ref) {
        String sRet="";

        try {
            String [] parts = rationalString.split(",");

            String [] pair;
            pair = parts[0].split("/");
            int degrees = (int)(Float.parseFloat(pair[0].trim())/Float.parseFloat(pair[1].trim()));

            pair = parts[1].split("/");
            int minutes = (int)(Float.parseFloat(pair[0].trim())/Float.parseFloat(pair[1].trim()));

            pair = parts[2].split("/");
            float seconds = (Float.parseFloat(pair[0].trim())/Float.parseFloat(pair[1].trim()));

            sRet = String.valueOf(degrees) + "° " + String.valueOf(minutes) + "' " + String.valueOf((int)seconds) + "\" " + ref;
        } catch (RuntimeException e) {
            // Malformed exif tags
        }

        return sRet;
    }

    /**
     * Gives decimal degrees, negative for S or W, e.g. "35/1,30/1,1530/100" with N gives 35.50425;
     * minutes are truncated before dividing while seconds keep their fraction. Malformed input
     * gives 0.
     */
    private static float convertRationalLatLonToFloat(String rationalString, String ref) {
        float f;

        try {
            String [] parts = rationalString.split(",");

            String [] pair;
            pair = parts[0].split("/");
            int degrees = (int)(Float.parseFloat(pair[0].trim())/Float.parseFloat(pair[1].trim()));

            pair = parts[1].split("/");
            int minutes = (int)(Float.parseFloat(pair[0].trim())/Float.parseFloat(pair[1].trim()));

            pair = parts[2].split("/");
            float seconds = (Float.parseFloat(pair[0].trim())/Float.parseFloat(pair[1].trim()));

            f = degrees + minutes / 60f + seconds / 3600f;

            if((ref.equals("S")) || (ref.equals("W"))){
                f = -f;
            }

            return f;
        } catch (RuntimeException e) {
            f=0f;
            // Malformed exif tags
        }

        return f;
    }
}
