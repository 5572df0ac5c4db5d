/*
 * Represents an ARW image file as an ImageItem whose metadata lives in an ImageInfo. That data is
 * filled either lazily by ReadData, which runs ArwItem_Reader and derives cache file names, or up
 * front by the constructor that takes a ready ImageInfo. The preview, orientation and
 * scrambled-flag methods read or write that ImageInfo, so they rely on it being set first.
 * Directory and file listings return null.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.List;

public class ArwItem extends ImageItem {

    /**
     * This path-based constructor leaves the item unread, and tmpPath (the external cache
     * directory) is set only after the empty LoadThumbnail call.
     */
    public ArwItem(Context cnt, String abspath, String root) {
        super(cnt, abspath, FileItemType.ARW, root);

        this.filepath = abspath;
        LoadThumbnail();
        tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * Builds the item from an existing ImageInfo and marks it read, so callers can skip ReadData;
     * the root passed to the superclass is empty.
     */
    public ArwItem(Context cnt, ImageInfo info) {
        super(cnt, info.OrigFullFilename, FileItemType.ARW, "");

        this.filepath = info.OrigFullFilename;
        LoadThumbnail();
        tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
        iInfo = info;
        wasRead = true;
    }

    @Override
    protected void LoadThumbnail() {
    }

    @Override
    public void ReadData(boolean forceReRead) {
        ArwItem_Reader arw = new ArwItem_Reader(filepath, this.tmpPath, forceReRead);

        if (arw.isValid() == true) {
            iInfo = arw.GetImageInfo();
            File f = new File(iInfo.OrigFullFilename);
            if (f.exists() == true) {
                // Temp names come from the lowercased file name: DSC01.ARW becomes tmpPath +
                // "/dsc01.l.jp_" and "/dsc01.s.jp_". replace acts on every ".arw" in the name.
                iInfo.TmpLargeFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".arw", ".l.jp_");
                iInfo.TmpSmallFilename = tmpPath + "/" + f.getName().toLowerCase().replace(".arw", ".s.jp_");
            }
            thumbnail = arw.GetThumb();
        }
        // This is set whether or not the reader was valid, so isRead turns true after a failed
        // read as well, with iInfo and thumbnail left unchanged.
        wasRead = true;
    }

    @Override
    public boolean isRead() {
        return this.wasRead;
    }

    public boolean isScrambled() {
        // Any positive isScrambled value counts as scrambled, while SetScrambled only ever writes
        // 1 or 0.
        return (this.iInfo.isScrambled > 0 ? true : false);
    }

    public void SetScrambled(boolean scram) {
        if (scram == true)
            iInfo.isScrambled = 1;
        else
            iInfo.isScrambled = 0;
    }

    @Override
    public void SetSelected(boolean sel) {
        this.selected = sel;
    }

    @Override
    public boolean GetSelected() {
        return this.selected;
    }

    @Override
    public String GetLargePreviewImagePath() {
        return iInfo.GetLargeImagePath();
    }

    @Override
    public ImageInfo GetImageInfo() {
        return this.iInfo;
    }

    @Override
    public boolean CreateLargePreviewImage(boolean forceRefresh) {
        return iInfo.CreateLargePreviewImage(forceRefresh);
    }

    public Bitmap GetLargePreviewImage(boolean forceClean) {
        return iInfo.GetLargePreviewImage(forceClean, 1);
    }

    public int GetOrientation() {
        return this.iInfo.Orientation;
    }

    @Override
    public List<String> GetDirectories() {
        // Returns null rather than an empty list, so callers must check before iterating; GetFiles
        // behaves the same.
        return null;
    }

    @Override
    public List<String> GetFiles(FileItemType fit) {
        return null;
    }
}
