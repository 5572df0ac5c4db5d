/*
 * Integer ids for option menu items (MENU_*) and context menu items (CNT_*); the two ranges, 1 to
 * 6 and 16 to 24, do not overlap.
 */
package com.zalmevo.thumbnailer.gui;

public abstract class MenuConst
{
	/**
	 * The leading zero makes these octal literals in Java, but every digit is below 8, so the
	 * values are simply 1 through 6.
	 */
	public static final int MENU_ABOUT				= 001;
	public static final int MENU_QUIT				= 002;
	public static final int MENU_PROPERTY			= 003;
	public static final int MENU_CLEARCACHE			= 004;
	public static final int MENU_MULTISELECT		= 005;
	public static final int MENU_STORINFO			= 006;
	
	public static final int CNT_IMAGE_DELETE		= 16;
	public static final int CNT_IMAGE_SAVE			= 17;
	public static final int CNT_IMAGE_SEND			= 18;
	public static final int CNT_IMAGE_MAP			= 19;
	public static final int CNT_INVERT				= 20;
	public static final int CNT_IMAGE_SAVE_ORIG		= 21;
	public static final int CNT_IMAGE_SAVE_ORIG_SHARE	= 22;
	
	public static final int CNT_FOLDER_BACKUP		= 23;
	public static final int CNT_FOLDER_BACKUP_SHARE	= 24;
}
