/*
 * Shows the desk clock settings screen from its XML resource, with no extra wiring or listeners.
 */
package com.meltetor.myclock2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesDeskClock extends PreferenceActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_desk_clock);     
	}
}
