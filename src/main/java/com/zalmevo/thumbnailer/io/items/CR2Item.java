/*
 * Represents a CR2 raw file as an image item and defers parsing to CR2Item_Reader until ReadData
 * is called. The first constructor leaves the item unread; the second adopts an existing ImageInfo
 * and marks it read. Preview and orientation queries delegate to the held ImageInfo.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.List;

//This is a CR2-File
public class CR2Item extends ImageItem
{
	
	public CR2Item(Context cnt, String abspath, String root)
	{
		 super(cnt, abspath, FileItemType.CR2, root);
		 filepath = abspath;
		 LoadThumbnail();
		 tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
	}
	
	/**
	 * iInfo is assigned after super and LoadThumbnail, so the given info replaces anything set
	 * there and ReadData need not run.
	 */
	public CR2Item(Context cnt, ImageInfo info)
	{
		 super(cnt, info.OrigFullFilename, FileItemType.CR2, "");
		 filepath = info.OrigFullFilename;
		 LoadThumbnail();
		 tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
		 
		 //set ImageInfo set wasRead
		 iInfo = info;
		 wasRead = true;
	}
	

	@Override
	public void ReadData(boolean overwrite)
	{
		CR2Item_Reader cr2 = new CR2Item_Reader(filepath, tmpPath, overwrite);
		if (cr2.isValid())
		{
			//set ImageInfo
			iInfo = cr2.GetImageInfo();

			//Set paths
			File f =  new File(iInfo.OrigFullFilename);
			if (f.exists())
			{
				// For IMG_0001.CR2 this yields tmpPath/img_0001.l.jp_ and tmpPath/img_0001.s.jp_;
				// both paths are set only when the original file still exists.
				iInfo.TmpLargeFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".cr2", ".l.jp_");				
				iInfo.TmpSmallFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".cr2", ".s.jp_");
			}
			
			thumbnail = cr2.GetThumb();
		}
		
		// Set even when the reader was invalid, so isRead means a read was attempted, and the
		// previous iInfo and thumbnail stay in place.
		wasRead = true;
	}
	
	/**
	 * Returns null rather than an empty list, as does GetFiles, so callers must check for null.
	 */
	@Override
	public List<String> GetDirectories()
	{
		//no directories stored within a raw
		return null;
	}

	@Override
	public List<String> GetFiles(FileItemType ft)
	{
		//raw has no more files
		return null;
	}
	
	@Override
	protected void LoadThumbnail()
	{
		//Dont use this method to set the thumbnail --> use CR2Item_Reader instead!
	}

	@Override
	public boolean isRead()
	{
		return wasRead;
	}

	public boolean isScrambled()
	{
		// Any positive value counts as scrambled; SetScrambled stores only 1 or 0.
		return iInfo.isScrambled > 0;
	}
	
	public void SetScrambled(boolean scramble)
	{
		if (scramble)
			iInfo.isScrambled = 1;
		else
			iInfo.isScrambled = 0;
	}
	
	@Override
	public void SetSelected(boolean sel)
	{
		selected = sel;		
	}
	
	@Override
	public boolean GetSelected()
	{
		return selected;
	}

	@Override
	public ImageInfo GetImageInfo()
	{
		return iInfo;
	}
	
	@Override
	public String GetLargePreviewImagePath()
	{
		return iInfo.GetLargeImagePath();
	}
	@Override
	public boolean CreateLargePreviewImage(boolean overwrite)
	{
		return iInfo.CreateLargePreviewImage(overwrite);
	}
	
	public Bitmap GetLargePreviewImage(boolean overwrite)
	{
		// Passes 1 as the second argument, where the ARW reader passes 8 when building thumbnails.
		return iInfo.GetLargePreviewImage(overwrite, 1);
	}
	
	public int GetOrientation()
	{
		return iInfo.Orientation;
	}
}
