/*
 * Represents a NEF file on an MTP device by storage, object and parent IDs; it is neither
 * directory nor root, and isAllowed keeps its default false.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

public class MTP_NEFItem extends MTP_FileItem {

    public MTP_NEFItem(Context cnt, String OwnName, int stor_id, int obj_id, int paobjectid)
    {
        super(cnt, OwnName, FileItemType.MTP_NEF, stor_id, obj_id, paobjectid);
        this.isDirectory=false;
        this.isRoot=false;
    }

    public int GetStorageID()
    {
        return storageid;
    }

    public int GetObjectID()
    {
        return objectid;
    }
}
