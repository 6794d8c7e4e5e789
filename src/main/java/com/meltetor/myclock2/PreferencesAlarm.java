/*
 * Shows the alarm settings screen and keeps the timeout time preference enabled only while the
 * timeout type is not Disabled, both when the screen opens and whenever the type changes. It also
 * enables the flip setting when the device reports an accelerometer.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.List;

public class PreferencesAlarm extends PreferenceActivity {
	
	ListPreference timeoutTime;
	ListPreference timeoutFunctionality;
	
	ListPreference flipFunctionality;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_alarm);
        
        timeoutTime = (ListPreference) findPreference("TimeOutFunctionalityTime");
        timeoutFunctionality = (ListPreference) findPreference("TimeOutFunctionalityType");
        
        // make it so when disabling alarm timeout you can't change the timeout time
        if (timeoutFunctionality.getValue().equals(AlarmActionType.Disabled.name()))
        	timeoutTime.setEnabled(false);
        else
        	timeoutTime.setEnabled(true);
        
        // Returning true lets the framework store the new type. The enabled state is switched from
        // newValue because the stored value has not been updated yet when this listener runs.
        timeoutFunctionality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    	    
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (((String) newValue).equals(AlarmActionType.Disabled.name()))
					timeoutTime.setEnabled(false);
				else
					timeoutTime.setEnabled(true);
				return true;
			}
    	});
        
        flipFunctionality = (ListPreference) findPreference("FlipFunctionality");
    	// Without an accelerometer, the setting keeps whatever enabled state the XML gives it.
    	if (hasAccelerometer())
    		flipFunctionality.setEnabled(true);
    }
	
	// function to see if the phone has an accelerometer
	private boolean hasAccelerometer()
    {		
        SensorManager myManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // A single accelerometer in the list is enough to count as present.
        List<Sensor> sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0)
            return true;

        return false;
    }
}
