/*
 * Top-level MTP device entry with storage, object and parent IDs all set to -1, marked root and
 * allowed.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

import com.zalmevo.thumbnailer.io.RootType;

public class MTP_DeviceItem extends MTP_FileItem {

    protected RootType roottype;

    public MTP_DeviceItem(Context cnt, String OwnName, RootType rt)
    {
        super(cnt, OwnName, FileItemType.MTP_DEVICE, -1, -1, -1);

        roottype = RootType.MTP;
        this.isRoot=true;
        // Overwrites the MTP value assigned just above with the caller's root type.
        this.roottype = rt;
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
