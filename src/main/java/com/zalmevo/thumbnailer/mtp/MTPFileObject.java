/*
 * Describes one object on an MTP storage by its device, storage, own and parent object ids, size,
 * association type and name, and flattens these into a Parcel. CREATOR rebuilds it through the
 * Parcel constructor.
 */
package com.zalmevo.thumbnailer.mtp;

import android.os.Parcel;
import android.os.Parcelable;

public class MTPFileObject implements Parcelable
{
	public int DeviceID = 0;
	public int StorageID = 0;
	public int ObjectID = 0;
	public int ParentObjectID = 0;
	public long Filesize = 0;
	/**
	 * AssociationType defaults to -1 rather than 0, but both constructors overwrite it.
	 */
	public int AssociationType = -1;
	public String Name = "";
	
	public MTPFileObject(int devid, int strid, int objid, int paobjid, long size, int type, String name)
	{
		DeviceID = devid;
		StorageID = strid;
		ObjectID = objid;
		ParentObjectID = paobjid;
		Filesize = size;
		AssociationType = type;
		Name = name;
	}
	
	public MTPFileObject(Parcel in)
	{
		DeviceID = in.readInt();
		StorageID = in.readInt();
		ObjectID = in.readInt();
		ParentObjectID = in.readInt();
		// Filesize is the only long field. It must be read with readLong in this slot, as
		// writeToParcel writes it, or the following int and string are read from the wrong bytes.
		Filesize = in.readLong();
		AssociationType = in.readInt();
		Name = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(DeviceID);
		dest.writeInt(StorageID);
		dest.writeInt(ObjectID);
		dest.writeInt(ParentObjectID);
		dest.writeLong(Filesize);
		dest.writeInt(AssociationType);
		dest.writeString(Name);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
        public MTPFileObject createFromParcel(Parcel in) 
        {
            return new MTPFileObject(in);
        }

        public MTPFileObject[] newArray(int size) 
        {
            return new MTPFileObject[size];
        }
    };
}
