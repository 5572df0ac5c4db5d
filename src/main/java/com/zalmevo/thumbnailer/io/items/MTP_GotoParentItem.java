/*
 * Entry for going up one level while browsing MTP, carrying the parent's type for GetParentType;
 * it counts as root when its object ID is 0 and starts allowed.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

public class MTP_GotoParentItem extends MTP_FileItem {

    protected FileItemType pa_type = FileItemType.UNKNOWN;

    public MTP_GotoParentItem(Context cnt, String OwnName, int stor_id, int obj_id, int paobjectid, FileItemType patype)
    {
        super(cnt, OwnName, FileItemType.MTP_GOTOPARENT, stor_id, obj_id, paobjectid);
        this.pa_type=patype;
        this.isRoot = (obj_id==0) ? true : false;
        this.isAllowed = true;
    }

    public FileItemType GetParentType() {
        return pa_type;
    }
}
