/*
 * Base for entries shown while browsing an MTP device: each holds a storage ID, its own object ID
 * and its parent's object ID, plus display name, type and flags for directory, root, selection,
 * read state and permission. Subclasses fix the type and flags in their constructors; size, date,
 * selection, read and allowed state are set later through the setters.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class MTP_FileItem {

    protected Context mContext;
    protected FileItemType type = FileItemType.UNKNOWN;

    protected int storageid;
    protected int objectid;
    protected int pa_objectid;

    protected String filenameonly="";
    protected boolean isDirectory=false;
    protected boolean isRoot=false;
    protected boolean selected=false;
    protected boolean isRead=false;
    protected boolean isAllowed=false;

    protected long filesize=0;
    protected String creationdate;

    public MTP_FileItem(Context cnt, String OwnName, FileItemType t, int stor_id, int obj_id, int paobjectid)
    {
        this.mContext=cnt;
        this.storageid = stor_id;
        this.objectid = obj_id;
        this.pa_objectid= paobjectid;

        this.filenameonly=OwnName;
        this.type=t;
    }

    /**
     * Takes milliseconds since the epoch and keeps only the text, formatted as a long date in the
     * default locale at call time, so the time of day is dropped and a later locale change does
     * not reformat it.
     */
    public void SetCreationDate(long crdate)
    {
        Date d = new Date(crdate);
        DateFormat df  = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        this.creationdate = df.format(d);
    }

    /**
     * Returns null until SetCreationDate has been called.
     */
    public String GetCreationDate()
    {
        return creationdate;
    }

    public void SetFilesize(long size)
    {
        this.filesize=size;
    }

    public long GetFilesize()
    {
        return this.filesize;
    }

    public FileItemType GetType()
    {
        return type;
    }

    public String GetFilenameOnly()
    {
        return filenameonly;
    }

    public boolean isRoot()
    {
        return this.isRoot;
    }

    public int GetStorageID()
    {
        return storageid;
    }

    public int GetObjectID()
    {
        return objectid;
    }

    public String GetObjectID_s()
    {
        return String.valueOf(objectid);
    }

    public int GetParentObjectID()
    {
        return pa_objectid;
    }


    public void SetSelected(boolean sel)
    {
        selected = sel;
    }

    public boolean GetSelected()
    {
        return selected;
    }

    public void SetAllowed(boolean allow)
    {
        isAllowed = allow;
    }

    public boolean GetAllowed()
    {
        return isAllowed;
    }

    public void SetRead(boolean read)
    {
        this.isRead=read;
    }

    public boolean isRead() {
        return isRead;
    }
}
