/*
 * Shows the general settings screen. The date format list shows today's date rendered in each
 * pattern from the DateFormatValues array, while the stored values stay the patterns themselves.
 * The listeners save changes to the date format and the Sunday-first setting directly. Each change
 * then sends a widget update broadcast so widgets redraw with the new setting.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;

import java.util.Date;

public class PreferencesOther extends PreferenceActivity {
	
	ListPreference dateFormat;
	CheckBoxPreference sundayAsFirstDay;
	
	AlarmNotificationHandler notificationHandler;
	
	Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_other);
		context = this;
		notificationHandler = new AlarmNotificationHandler(this);
		
		Date currentDate = new Date(System.currentTimeMillis());	
    	String[] dateFormatArray = getResources().getStringArray(R.array.DateFormatValues);		
		CharSequence[] dateArray = new CharSequence[dateFormatArray.length];
		
    	// Entries are paired with the list's stored values by index, so this loop keeps the
    	// array's order.
    	for (int i = 0; i < dateFormatArray.length; i++) {
    		dateArray[i] = (String) DateFormat.format(dateFormatArray[i], currentDate);
    	}
		
		dateFormat = (ListPreference) findPreference("DateFormat");
		dateFormat.setEntries(dateArray);
		
		dateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is stored here, and false is returned so the framework does not store
				// it a second time. Because it is stored first, the status update and broadcast
				// below see the new format.
				dateFormat.setValue((String)newValue);
				
				// manually fire change since pref activity won't fire it
				notificationHandler.setStatusAndLock();
				
	        	Intent i = new Intent();
				i.setAction("com.meltetor.myclock2.widget.update");
				context.sendBroadcast(i);
				
				return false;
			}
		});
		
		sundayAsFirstDay = (CheckBoxPreference) findPreference("SundayAsFirstDay");
		sundayAsFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The box is flipped by hand and false is returned, so the framework leaves the
				// checked state as set here.
				if (sundayAsFirstDay.isChecked())
					sundayAsFirstDay.setChecked(false);
				else
					sundayAsFirstDay.setChecked(true);
				
				Intent i = new Intent();
	        	i.setAction("com.meltetor.myclock2.widget.update");
	        	context.sendBroadcast(i);
				
				return false;
			}
		});
	}
}
