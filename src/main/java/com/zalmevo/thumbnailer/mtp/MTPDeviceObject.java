/*
 * Carries one MTP device's numeric id with its manufacturer, model and serial strings, and
 * flattens them into an Android Parcel. CREATOR rebuilds an instance through the Parcel
 * constructor.
 */
package com.zalmevo.thumbnailer.mtp;

import android.os.Parcel;
import android.os.Parcelable;

public class MTPDeviceObject implements Parcelable
{
	public int DeviceID = 0;
	public String Manufacturer;
	public String Model;
	public String Serial;
	
	public MTPDeviceObject(int devid, String manuf, String mod, String ser)
	{
		DeviceID = devid;
		Manufacturer = manuf;
		Model = mod;
		Serial = ser;
	}
	
	/**
	 * Reads the id first and then the three strings, in the order writeToParcel writes them.
	 * Reordering either side without the other shifts every later field.
	 */
	public MTPDeviceObject(Parcel in)
	{
		DeviceID = in.readInt();
		Manufacturer = in.readString();
		Model = in.readString();
		Serial = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(DeviceID);
		dest.writeString(Manufacturer);
		dest.writeString(Model);
		dest.writeString(Serial);
	}

	@Override
	public int describeContents() 
	{
		// No file descriptors or other special objects are flattened, so the content flags are 0.
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
        public MTPDeviceObject createFromParcel(Parcel in) 
        {
            return new MTPDeviceObject(in);
        }

        public MTPDeviceObject[] newArray(int size) 
        {
            return new MTPDeviceObject[size];
        }
    };
}
