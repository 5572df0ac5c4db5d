package com.zalmevo.cr2thumbnailerdemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, opened from the options menu with request DIALOG_PREFERENCES. The values
 * land in the default shared preferences, where the activities read them.
 */
public class Preferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
