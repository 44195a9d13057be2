/*
 * Shows a settings screen, built in code, with two checkboxes saved across runs, and returns
 * RESULT_OK with an intent naming SystemState to whichever activity started it.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class SettingPreferencActivity extends PreferenceActivity {
	private static final String TAG = "SettingPreferencActivity";
	private static final boolean D = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceSetting());
		
		Intent intent = new Intent(this, SystemState.class);
		// Setting the result here, at creation, means the caller gets RESULT_OK however the screen
		// is left, including by the back button.
		this.setResult(Activity.RESULT_OK, intent);
	}

	protected void onDestroy() {
		super.onDestroy();
		this.finish();
	}
	
	private PreferenceScreen createPreferenceSetting()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		CheckBoxPreference togglePref = new CheckBoxPreference(this);
		// Because the preference is persistent, its checked state is saved under this key in the
		// preference manager's SharedPreferences; any code reading it must use the same string.
		togglePref.setKey("KEY_ECHO_PREF");
		togglePref.setPersistent(true);
		togglePref.setTitle("Echo Setting");
		root.addPreference(togglePref);
		
		CheckBoxPreference togglePref1 = new CheckBoxPreference(this);
		// Same storage as the echo toggle, but under its own key.
		togglePref1.setKey("KEY_SHOW_RX_PREF");
		togglePref1.setPersistent(true);
		togglePref1.setTitle("Show Rx Text");
		root.addPreference(togglePref1);
		
		return root;
		
	}
}
