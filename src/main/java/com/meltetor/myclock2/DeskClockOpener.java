/*
 * Opens the desk clock whenever this receiver gets a broadcast, but only if the AutoOpenDeskClock
 * preference, default false, is set.
 */
package com.meltetor.myclock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DeskClockOpener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(preferences.getBoolean("AutoOpenDeskClock", false)) {
			Intent startActivity = new Intent();
			startActivity.setClass(context, DeskClock.class);
			startActivity.setAction(Main.class.getName());
			// A receiver's context is not an activity, so a new task is required; the clock is
			// also kept out of recents.
			startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(startActivity);
		}
	}
}
