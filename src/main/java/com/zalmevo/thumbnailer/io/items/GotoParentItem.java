/*
 * Builds the "..." entry for moving up a directory, using a bundled drawable as its thumbnail.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.cr2thumbnailerdemo.R;

public class GotoParentItem extends FileItem {

    public GotoParentItem(Context cnt, String abspath, String root)
    {
        super(cnt, abspath, FileItemType.GOTOPARENT, root);
        this.filenameonly = "...";
        this.type = FileItemType.GOTOPARENT;

        if(abspath == null)
        {
            isRoot = true;
        }
        else
        {
            // root must be non-null here; both sides are lowercased, so paths that differ only in
            // case count as root.
            isRoot = (abspath.toLowerCase().equals(root.toLowerCase()));
        }
    }

    @Override
    protected void LoadThumbnail()
    {
        this.thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gotoparent);
    }
}
