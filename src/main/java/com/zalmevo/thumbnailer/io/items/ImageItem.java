package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

import com.zalmevo.thumbnailer.raw.ImageInfo;

/**
 * Base class for image list entries. iInfo starts as an ImageInfo holding only the file's path, so
 * getters have an object to return, and a job on the original can run, before ReadData replaces it.
 */
public abstract class ImageItem extends FileItem {

    protected boolean wasRead=false;
    protected ImageInfo iInfo;
    protected String filepath;
    protected String tmpPath;
    protected boolean selected = false;

    public ImageItem(Context cnt, String abspath, FileItemType t, String root)
    {
        super(cnt, abspath, t, root);
        this.iInfo = new ImageInfo();
        this.iInfo.OrigFullFilename = abspath;
    }

    public abstract boolean isRead();
    public abstract void ReadData(boolean overwrite);

    public abstract void SetSelected(boolean sel);
    public abstract boolean GetSelected();

    public abstract ImageInfo GetImageInfo();
    public abstract String GetLargePreviewImagePath();
    public abstract boolean CreateLargePreviewImage(boolean overwrite);
}
