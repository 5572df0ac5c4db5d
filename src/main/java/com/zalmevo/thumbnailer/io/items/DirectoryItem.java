/*
 * A directory entry that uses the folder2 drawable as its thumbnail and marks itself root when its
 * path equals the root path, ignoring case.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.cr2thumbnailerdemo.R;

public class DirectoryItem extends FileItem {

    public DirectoryItem(Context cnt, String abspath, String root) {
        super(cnt, abspath, FileItemType.DIRECTORY, root);
        this.isDirectory = true;
        this.isRoot = abspath.toLowerCase().equals(root.toLowerCase());
    }

    @Override
    protected void LoadThumbnail() {
        // Called from the FileItem constructor, before isDirectory and isRoot are set here.
        super.thumbnail = BitmapFactory.decodeResource(super.mContext.getResources(), R.drawable.folder2);
    }
}
