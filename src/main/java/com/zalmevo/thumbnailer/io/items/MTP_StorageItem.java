/*
 * MTP storage entry with object ID 0 and parent -1, created allowed; GetDeviceName returns
 * devicename, which starts as an empty string.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

public class MTP_StorageItem extends MTP_FileItem {

    protected String devicename="";

    public MTP_StorageItem(Context cnt, String OwnName, int stor_id)
    {
        super(cnt, OwnName, FileItemType.MTP_STORAGE, stor_id, 0, -1);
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

    public String GetDeviceName()
    {
        return devicename;
    }
}
