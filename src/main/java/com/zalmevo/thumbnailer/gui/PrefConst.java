package com.zalmevo.thumbnailer.gui;

public abstract class PrefConst {
	/** Int preference: the versionCode whose changelog was last shown. */
	public static final String PREF_VERSION_VIEWED = "pref_version_viewed";
}
