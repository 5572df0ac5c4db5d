/*
 * Groups the integer codes for MTP commands and for the states a command goes through, plus string
 * names for properties such as the command, its state, a success flag, device, storage and object
 * ids, counters and info objects. The class is abstract and has only static members, so its values
 * are read through the class name.
 */
package com.zalmevo.thumbnailer.mtp;

public abstract class MTPConst
{
	// MTP COMMANDS
	public static final int CMD_MTP_CONNECT				= 0x11;
	public static final int CMD_MTP_DISCONNECT			= 0x12;
	public static final int CMD_MTP_READSTORAGES		= 0x13;
	public static final int CMD_MTP_READSTORAGEINFO		= 0x14;
	public static final int CMD_MTP_READOBJECTS			= 0x15;
	public static final int CMD_MTP_READOBJECTINFO		= 0x16;
	public static final int CMD_MTP_DELETEFILE			= 0x21;
	public static final int CMD_MTP_READRAWFILE			= 0x22;
	public static final int CMD_MTP_READTHUMBNAIL		= 0x23;
	
	// MTP COMMAND STATE
	public static final int CMD_MTP_STATE_START			= 0x01;
	public static final int CMD_MTP_STATE_OK			= 0x02;
	public static final int CMD_MTP_STATE_FAILED		= 0x03;
	public static final int CMD_MTP_STATE_CANCELED		= 0x04;
	public static final int CMD_MTP_STATE_ENDED			= 0x05;
	
	public static String PROP_MTP_COMMAND = "MTP_COMMAND";
	public static String PROP_MTP_COMMANDSTATE = "MTP_COMMANDSTATE";
	public static String PROP_MTP_SUCCESS = "MTP_SUCCESS";
	
	public static String PROP_MTP_DEVICEID = "MTP_DEVICEID";
	public static String PROP_MTP_STORAGEID = "MTP_STORAGEID";
	public static String PROP_MTP_OBJECTID = "MTP_OBJECTID";
	
	public static String PROP_MTP_NAME = "MTP_NAME";
	public static String PROP_MTP_CNT_OK = "MTP_CNT_OK";
	public static String PROP_MTP_CNT_FAIL = "MTP_CNT_FAIL";
	
	public static String PROP_MTP_DEVICEINFO = "MTP_DEVICEINFO";
	public static String PROP_MTP_STORAGEINFO = "MTP_STORAGEINFO";
	public static String PROP_MTP_OBJECTINFO = "MTP_OBJECTINFO";
}
