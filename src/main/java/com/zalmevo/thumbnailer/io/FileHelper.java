/*
 * Static file utilities: a timestamp string for naming files, the external-storage root path,
 * folder creation, human-readable sizes and a byte-for-byte copy. Each method stands alone, and
 * none keeps state.
 */
package com.zalmevo.thumbnailer.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;


public class FileHelper
{
	public static String GetFileNameByDate()
	{		
		// The pattern gives 8 date digits, a dash and 6 time digits in the default time zone, so
		// these names sort by time. Two calls within the same second return the same string.
		SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return sdfToDate.format(new Date());
	}
	
	// TODO: mkdir abfangen
	public static String GetExternalDirectory(Context cont)
	{
		// The returned path always ends in a slash, so callers can append a file name directly.
		String sRet = Environment.getExternalStorageDirectory() + "/";
		File f = new File(sRet);
		f.mkdir();
		return sRet;
	}
	
	public static boolean CreateTmpFolder(String folder)
	{
		File f = new File(folder);		
		if(f.exists() == false)
			f.mkdir();
		else if(f.isFile() == true)
			f.mkdir();
		
		// Success is judged by the final state, so a folder that already existed also returns
		// true.
		return f.isDirectory();
	}

	public static String GetFormatedFileSize(long si)
	{
		String sRet;
		// Thresholds are strict and results are rounded to one decimal: 1536 gives 1.5 kByte, 1024
		// stays 1024 Byte, and 1048576 gives 1024.0 kByte.
		if(si > 1048576)
		{
			float fRet = si / 1048576.f;
			sRet = String.valueOf(Math.round(fRet * 10.0f) / 10.0f) + " MByte";
		}
		else if(si > 1024)
		{
			float fRet = si / 1024.f;
			sRet = String.valueOf(Math.round(fRet * 10.0f) / 10.0f) + " kByte";
		}
		else
			sRet = String.valueOf(si) + " Byte";
		
		return sRet;
	}
	
	public static boolean Copyfile(String srFile, String dtFile)
	{
		boolean bRet = false;
	    try (InputStream in = new FileInputStream(srFile); OutputStream out = new FileOutputStream(dtFile))
	    {
	      byte[] buf = new byte[16384];
	      int len;
	      
	      // read returns -1 at end of stream, which ends the loop; try-with-resources closes both
	      // streams on success or failure.
	      while ((len = in.read(buf)) > 0)
	        out.write(buf, 0, len);
	      
	      bRet = true;
	    }
	    catch (Exception e)
	    {
	    	// Any exception, including a missing source, yields false, and a destination opened
	    	// before the error may be left partly written.
	    	bRet = false;
	    }
	    
	    return bRet;
	}	
}
