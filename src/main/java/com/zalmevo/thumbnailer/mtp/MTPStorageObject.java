/*
 * Holds one storage's device and storage ids, its capacity and free space as longs, and its own
 * name plus the device name, and moves them through a Parcel. CREATOR rebuilds it via the Parcel
 * constructor.
 */
package com.zalmevo.thumbnailer.mtp;

import android.os.Parcel;
import android.os.Parcelable;

public class MTPStorageObject implements Parcelable
{
	public int DeviceID = 0;
	public int StorageID = 0;
	public long Capacity = 0;
	public long Free = 0;
	/**
	 * Both names default to empty strings, but the first constructor stores whatever it is given,
	 * including null, and Parcel strings carry null through.
	 */
	public String Name = "";
	public String DeviceName = "";
	
	public MTPStorageObject(int devid, int strid, long cap, long fr, String na, String dev)
	{
		DeviceID = devid;
		StorageID = strid;
		Capacity = cap;
		Free = fr;
		Name = na;
		DeviceName = dev;
	}
	
	/**
	 * The order is two ints, then two longs, then two strings, mirroring writeToParcel, so both
	 * must change together.
	 */
	public MTPStorageObject(Parcel in)
	{
		DeviceID = in.readInt();
		StorageID = in.readInt();
		Capacity = in.readLong();
		Free = in.readLong();
		Name = in.readString();
		DeviceName = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(DeviceID);
		dest.writeInt(StorageID);
		dest.writeLong(Capacity);
		dest.writeLong(Free);
		dest.writeString(Name);
		dest.writeString(DeviceName);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
        public MTPStorageObject createFromParcel(Parcel in) 
        {
            return new MTPStorageObject(in);
        }

        public MTPStorageObject[] newArray(int size) 
        {
            return new MTPStorageObject[size];
        }
    };
}
