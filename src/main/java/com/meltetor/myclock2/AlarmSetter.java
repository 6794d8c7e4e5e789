/*
 * On its broadcast, re-registers all alarms through AlarmHandler.initAlarms. It then restarts
 * WeatherService, starting it only when a city is set and the update interval is not "0".
 */
package com.meltetor.myclock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmSetter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmHandler ah = new AlarmHandler(context);
		ah.initAlarms();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String cCity = preferences.getString("City", "");
		String cTime = preferences.getString("WeatherUpdateTime", "10800000");
		Intent service = new Intent(context, WeatherService.class);
		// Stopping first means the service is left stopped whenever the settings disable weather
		// updates.
		context.stopService(service);
		if (!cTime.equals("0") && !cCity.equals(""))
			context.startService(service);
	}
}
