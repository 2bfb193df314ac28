/*
 * Shows the settings screen, whose preference entries are loaded from the bmtpref XML resource.
 */
package com.ixvavan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BMTPreferencesActivity extends PreferenceActivity {

	@Override         
	public void onCreate(Bundle savedInstanceState) {              
		super.onCreate(savedInstanceState);  
		addPreferencesFromResource(R.xml.bmtpref);         
	}

}
