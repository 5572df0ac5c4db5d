/*
 * Local JPEG entry whose path constructor stores only the path and cache directory; ReadData then
 * runs JPGItem_Reader to swap in the EXIF-filled ImageInfo, name the cached large and small
 * previews and take the reader's thumbnail. The ImageInfo constructor adopts data read earlier and
 * skips that step. Preview, orientation and scrambled calls all act on whichever ImageInfo is
 * current, so before ReadData they see only the path.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.List;

public class JPGItem extends ImageItem {

    public JPGItem(Context cnt, String abspath, String root)
    {
        super(cnt, abspath, FileItemType.JPG, root);
        this.filepath = abspath;
        LoadThumbnail();
        tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
    }

    public JPGItem(Context cnt, ImageInfo info)
    {
        super(cnt, info.OrigFullFilename, FileItemType.JPG, "");
        this.filepath = info.OrigFullFilename;
        LoadThumbnail();
        tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
        // Replaces the path-only info from the base constructor, so isRead reports true at once.
        this.iInfo = info;
        wasRead=true;
    }

    public List<String> GetDirectories() {
        return null;
    }

    public List<String> GetFiles(FileItemType ft) {
        return  null;
    }

    @Override
    protected void LoadThumbnail()
    {
    }

    public void ReadData(boolean overwrite) {
        JPGItem_Reader jpg = new JPGItem_Reader(filepath, tmpPath);

        // If the reader fails, iInfo and the thumbnail stay as they were, but wasRead is still set
        // below.
        if(jpg.isValid())
        {
            iInfo = jpg.GetImageInfo();
            // The reader tags its info as MTP_JPG; a local file is retagged JPG.
            iInfo.ItemType = FileItemType.JPG;

            File f = new File(iInfo.OrigFullFilename);
            if(f.exists()) {
                // Lowercasing first lets .JPG match too, e.g. IMG_01.JPG gives img_01.l.jp_ and
                // img_01.s.jp_ in the cache directory.
                iInfo.TmpLargeFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".jpg", ".l.jp_");
                iInfo.TmpSmallFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".jpg", ".s.jp_");
            }

            this.thumbnail = jpg.GetThumb();
        }

        wasRead=true;
    }

    public boolean isRead() { return wasRead; }

    public boolean isScrambled()
    {
        // Any positive value counts as scrambled.
        return iInfo.isScrambled > 0 ? true : false;
    }

    public void SetScrambled(boolean scramble) {
        if(scramble) {
            iInfo.isScrambled=1;
        }
        else {
            iInfo.isScrambled=0;
        }
    }

    public void SetSelected(boolean sel) {
        selected=sel;
    }

    public boolean GetSelected() {
        return selected;
    }

    @Override
    public ImageInfo GetImageInfo() {
        return iInfo;
    }

    @Override
    public String GetLargePreviewImagePath() { return iInfo.GetLargeImagePath(); }

    @Override
    public boolean CreateLargePreviewImage(boolean overwrite)
    {
        return iInfo.CreateLargePreviewImage(overwrite);
    }

    public Bitmap GetLargePreviewImage(boolean overwrite)
    {
        return iInfo.GetLargePreviewImage(overwrite, 1);
    }

    public int GetOrientation()
    {
        return iInfo.Orientation;
    }
}
