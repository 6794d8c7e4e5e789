/*
 * Runs when an alarm broadcast arrives, keeping the screen dimly awake while it checks the alarm
 * named by the AlarmId extra. It opens AlarmAlert only if that alarm is active and either does not
 * repeat or has today's flag set. Any exception while looking up the alarm leaves the check false,
 * so no alert is shown.
 */
package com.meltetor.myclock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AlarmCheck");
		wakeLock.acquire();

		boolean checkOk = false;
		Log.i("myClock - Test", "START - 1");
		int id = intent.getExtras().getInt("AlarmId");
		Log.i("myClock - Test", "2");
		try {
			AlarmHandler ah = new AlarmHandler(context);
			Alarm alarm = ah.getAlarmFromId(id);
			Log.i("myClock - Test", "3");
			if (alarm.Active) {
				Calendar calIntent = Calendar.getInstance();
				calIntent.setTimeInMillis(System.currentTimeMillis());
				// Monday is index 0 in RepeatDays
				int dayId = calIntent.get(Calendar.DAY_OF_WEEK) - 2;
				// Sunday gives DAY_OF_WEEK 1, so 1 - 2 = -1 becomes 6; Monday gives 2, which
				// becomes 0.
				if (dayId < 0)
					dayId += 7;
				Log.i("myClock - Test", "4");
				// A non-repeating alarm fires on any day; a repeating one fires only on days whose
				// flag is set.
				if (alarm.RepeatDays[dayId] || alarm.RepeatType.equals(AlarmRepeatType.None))
					checkOk = true;
			}
		} catch (Exception e) {
			// A missing alarm or a bad day index ends up here with checkOk still false.
			Log.e("myClock error", e.toString());
		}
		if (checkOk) {
			Log.i("myClock - Test", "5");
			Intent intent2 = new Intent();
			intent2.setClass(context, AlarmAlert.class);
			intent2.setAction(Main.class.getName());
			// NEW_TASK is required to start an activity from a receiver's context.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent2.putExtra("AlarmId", id);
			context.startActivity(intent2);
			Log.i("myClock - Test", "6");
		}
		Log.i("myClock - Test", "7");
		// The lock is released only after the activity start has been requested.
		wakeLock.release();
		Log.i("myClock - Test", "READY - 8");
	}
}
