/*
 * MTP folder entry located by storage, object and parent IDs; unlike the file entries it is marked
 * as a directory and allowed from the start.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

public class MTP_DirectoryItem extends MTP_FileItem {


    public MTP_DirectoryItem(Context cnt, String OwnName, int stor_id, int obj_id, int paobjectid)
    {
        super(cnt, OwnName, FileItemType.MTP_DIRECTORY, stor_id, obj_id, paobjectid);
        this.isDirectory=true;
        this.isRoot=false;
        this.isAllowed = true;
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
