/*
 * Builds the preference list from R.xml.prefs when created; values picked there are saved to the
 * default shared preferences.
 */
package com.obsarex.nature;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, named in res/xml/wallpaper.xml.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
