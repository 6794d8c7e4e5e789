/*
 * Does the same work as AlarmSetter: it re-initialises alarms and restarts WeatherService when a
 * city and a non-zero update interval are set. It only acts when the intent's data URI names this
 * app's own package.
 */
package com.meltetor.myclock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AlarmUpdater extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent receiverIntent) {
		Uri data = receiverIntent.getData();
		String pnames = "package:com.meltetor.myclock2";
		// compareTo returning 0 means an exact string match, so intents for any other package are
		// ignored.
		if (data.toString().compareTo(pnames) == 0) {
			AlarmHandler ah = new AlarmHandler(context);
			ah.initAlarms();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String cCity = preferences.getString("City", "");
			String cTime = preferences.getString("WeatherUpdateTime", "10800000");
			Intent service = new Intent(context, WeatherService.class);
			context.stopService(service);
			if (!cTime.equals("0") && !cCity.equals(""))
				context.startService(service);
		}
	}

}
