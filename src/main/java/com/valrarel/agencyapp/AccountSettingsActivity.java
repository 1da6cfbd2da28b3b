package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user's account values (name, address, phone, email, policy number), kept in the default
 * SharedPreferences, where the claim, request and accident screens read them.
 */
public class AccountSettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, but it is the call that
	 * still loads the XML here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}
}
