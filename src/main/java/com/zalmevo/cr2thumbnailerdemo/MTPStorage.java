/*
 * Plain holder for one storage's capacity, free space, display name and camera model.
 */
package com.zalmevo.cr2thumbnailerdemo;

public class MTPStorage 

{
	public MTPStorage(long cap,long fr,String na,String dev){
		Capacity=cap;
		Free=fr;
		Name=na;
		DeviceName=dev;
	}
	
	
	
	public long Capacity=0;
	public long Free=0;
	public String Name="";
	public String DeviceName="";
}
