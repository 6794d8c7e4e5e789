/*
 * Shows the weather settings screen and restarts the weather service whenever the update interval
 * changes, so the new interval takes effect at once. The service runs again only if updates are
 * not disabled and a city has been saved.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PreferencesWeather extends PreferenceActivity {
	
	ListPreference weatherUpdateTime;
	
	Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_weather);
		context = this;

		weatherUpdateTime = (ListPreference) findPreference("WeatherUpdateTime");
		weatherUpdateTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	
				// Stored here because the listener returns false, which stops the framework from
				// saving it.
				weatherUpdateTime.setValue((String)newValue);
				
				SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(context);
				String city = preferences.getString("City", "");
				
				// stop existing service if existing
			    Intent i = new Intent(context, WeatherService.class);
			    stopService(i);
				
			    // if user set the new update time to something besides disabled and there's a city change, then we restart weather service
				if (!((String)newValue).equals("0") && !city.equals("")) {
					i = new Intent(context, WeatherService.class);
					startService(i);
				}
				
				return false;
			}
		});
	}
}
