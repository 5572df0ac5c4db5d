/*
 * Local NEF raw-file entry whose path constructor stores only the path and cache directory;
 * ReadData later runs NEFItem_Reader, passing overwrite on, to replace the info with what it read,
 * set the cache names of the large and small previews and take its thumbnail. The ImageInfo
 * constructor adopts data read earlier instead. Preview creation and loading, orientation and the
 * scrambled flag all go through whichever ImageInfo is current.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.List;

public class NEFItem extends ImageItem {

    public NEFItem(Context cnt, String abspath, String root)
    {
        super(cnt, abspath, FileItemType.NEF, root);
        this.filepath = abspath;
        LoadThumbnail();
        tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
    }

    public NEFItem(Context cnt, ImageInfo info)
    {
        super(cnt, info.OrigFullFilename, FileItemType.NEF, "");
        this.filepath = info.OrigFullFilename;
        LoadThumbnail();
        tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
        this.iInfo = info;
        // Marks the item read so ReadData is not needed; filepath comes from the same info.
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
        NEFItem_Reader nef = new NEFItem_Reader(filepath, tmpPath, overwrite);

        // If the reader fails, iInfo and the thumbnail stay as they were, but wasRead is still set
        // below.
        if(nef.isValid())
        {
            iInfo = nef.GetImageInfo();

            File f = new File(iInfo.OrigFullFilename);
            if(f.exists()) {
                // Lowercasing first lets .NEF match too, e.g. DSC_0001.NEF gives dsc_0001.l.jp_
                // and dsc_0001.s.jp_ in the cache directory.
                iInfo.TmpLargeFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".nef", ".l.jp_");
                iInfo.TmpSmallFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".nef", ".s.jp_");
            }

            this.thumbnail = nef.GetThumb();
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
