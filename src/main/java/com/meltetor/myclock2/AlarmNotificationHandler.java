/*
 * Publishes the next alarm to the user and to other components. setStatusAndLock gets the first
 * alarm from AlarmHandler and formats its time. Based on the NotificationIconStyle preference, it
 * shows that time either through the system next-alarm setting (setStatusIcon) or as an ongoing
 * notification (setNotificationIcon), and clears the other. It then writes the alarm's time, title
 * and repeat data to the FirstAlarm preferences and broadcasts a widget update. notifyTimeLeft
 * separately shows a toast with the days, hours and minutes left until a given time.
 */
package com.meltetor.myclock2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmNotificationHandler {
	Context context;
	NotificationManager notificationManager;
	Resources resources;
	SharedPreferences preferences;

	public AlarmNotificationHandler(Context cont) {
		context = cont;
		resources = context.getResources();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Builds the pattern from the DateFormat preference plus a time part, for example "E dd MMMM
	 * kk:mm" on a 24-hour device or "E dd MMMM hh:mm aa" otherwise; a null calendar yields an
	 * empty string.
	 */
	String formatDayAndTime(Context context, Calendar cal) {
		String format = preferences.getString("DateFormat", "E dd MMMM");
		format += DateFormat.is24HourFormat(context) ? " kk:mm" : " hh:mm aa";
		return cal == null ? "" : (String) DateFormat.format(format, cal);
	}

	/**
	 * Must be called whenever the set of alarms changes, so that the status icon, notification,
	 * stored first-alarm data and widgets all reflect the same alarm.
	 */
	void setStatusAndLock() {

		AlarmHandler ah = new AlarmHandler(context);
		Alarm nextAlarm = ah.getFirstAlarm();
		boolean activeAlarm = false;
		// Stays at -1 when no alarm is active, and that value is what gets stored under
		// FirstAlarm.
		long nextTime = -1;
		String nextTitle = "";
		String repeatDays = "";
		String repeatType = "";

		if (nextAlarm != null) {
			activeAlarm = true;
			nextTime = nextAlarm.NextTime.getTime();
			nextTitle = nextAlarm.Title;
			repeatType = nextAlarm.RepeatType.name();
			// Encodes the day flags as one character per day in array order, for example
			// {true,false,true,false,false,false,false} gives "1010000".
			for (int i = 0; i < nextAlarm.RepeatDays.length; ++i)
				repeatDays += nextAlarm.RepeatDays[i] ? "1" : "0";
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(nextTime);
		String dateBuffer = formatDayAndTime(context, cal);

		// valueOf throws IllegalArgumentException if the stored string is not an enum constant
		// name; Grey is used when nothing is stored.
		AlarmNotificationType type = AlarmNotificationType.valueOf(preferences.getString("NotificationIconStyle", AlarmNotificationType.Grey.name()));

		// Standard uses only the system next-alarm display, every colour style uses only the
		// notification, and Disabled or no alarm clears both.
		if (activeAlarm && !type.equals(AlarmNotificationType.Disabled)) {
			if (type.equals(AlarmNotificationType.Standard)) {
				setStatusIcon(true, dateBuffer);
				setNotificationIcon(false, "", "");
			} else {
				setStatusIcon(false, "");
				setNotificationIcon(true, nextTitle, dateBuffer);
			}
		} else {
			setStatusIcon(false, "");
			setNotificationIcon(false, "", "");
		}

		// This local shadows the field and writes to a separate "FirstAlarm" preferences file;
		// commit writes synchronously, so the values are stored before the broadcast below goes
		// out.
		SharedPreferences preferences = context.getSharedPreferences("FirstAlarm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("FirstAlarm", nextTime);
		editor.putString("FirstTitle", nextTitle);
		editor.putString("FirstRepeatType", repeatType);
		editor.putString("FirstRepeatDays", repeatDays);
		editor.commit();

		// The broadcast receiver will update the widgets if installed.
		Intent intent = new Intent();
		intent.setAction("com.meltetor.myclock2.widget.update");
		context.sendBroadcast(intent);
	}

	/**
	 * Passing false with an empty string clears the system's next-alarm text.
	 */
	void setStatusIcon(boolean enable, String time) {
		Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
		Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, time);
		alarmChanged.putExtra("alarmSet", enable);
		context.sendBroadcast(alarmChanged);
	}

	/**
	 * Notification id 1 is reused, so each post replaces the previous one and cancel(1) removes
	 * it.
	 */
	void setNotificationIcon(boolean enable, String title, String time) {
		if (enable) {

			AlarmNotificationType type = AlarmNotificationType.valueOf(preferences.getString("NotificationIconStyle", AlarmNotificationType.Grey.name()));
			// Grey is the fallback for any style without a branch below, including Standard and
			// Disabled.
			int iconInt = R.drawable.notification_grey;

			if (type.equals(AlarmNotificationType.Black))
				iconInt = R.drawable.notification_black;
			else if (type.equals(AlarmNotificationType.Grey))
				iconInt = R.drawable.notification_grey;
			else if (type.equals(AlarmNotificationType.White))
				iconInt = R.drawable.notification_white;
			else if (type.equals(AlarmNotificationType.Green))
				iconInt = R.drawable.notification_green;
			else if (type.equals(AlarmNotificationType.Red))
				iconInt = R.drawable.notification_red;
			else if (type.equals(AlarmNotificationType.Blue))
				iconInt = R.drawable.notification_blue;

			String notificationTitle;
			// Shows either the fixed NextAlarm string or the alarm's own title as the heading; the
			// time is always the body text.
			if (preferences.getBoolean("NextAlarmTitleInNotification", false))
				notificationTitle = resources.getString(R.string.NextAlarm);
			else
				notificationTitle = title;

			Notification notification = new Notification(iconInt, null, 0);

			Intent nI = new Intent(Intent.ACTION_MAIN);
			nI.addCategory(Intent.CATEGORY_LAUNCHER);
			// Tapping the notification brings the Main activity of this package to the front.
			nI.setComponent(new ComponentName("com.meltetor.myclock2", "com.meltetor.myclock2.Main"));
			nI.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nI, 0);
			notification.setLatestEventInfo(context, notificationTitle, time, contentIntent);
			// Ongoing and no-clear keep the notification from being swiped or cleared by the user.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

			notificationManager.notify(1, notification);

		} else {
			notificationManager.cancel(1);
		}

	}

	/**
	 * Counts whole days, then hours, then minutes by stepping forward from now while the next step
	 * stays strictly before the target. For example, 90 minutes and 30 seconds ahead gives 0 days,
	 * 1 hour and 30 minutes. A target in the past gives all zeros.
	 */
	void notifyTimeLeft(long timeInMilliSeconds) {
		int minute = 0, hour = 0, day = 0;
		long calc = System.currentTimeMillis();
		while ((calc + 24 * 60 * 60 * 1000) < timeInMilliSeconds) {
			calc += 24 * 60 * 60 * 1000;
			++day;
		}
		while ((calc + 60 * 60 * 1000) < timeInMilliSeconds) {
			calc += 60 * 60 * 1000;
			++hour;
		}
		while ((calc + 60 * 1000) < timeInMilliSeconds) {
			calc += 60 * 1000;
			++minute;
		}

		String message = "";
		if (day == 1)
			message += day + " " + resources.getString(R.string.Day) + " ";
		else if (day > 1)
			message += day + " " + resources.getString(R.string.Days) + " ";
		if (hour == 1)
			message += hour + " " + resources.getString(R.string.Hour) + " ";
		else if (hour > 1)
			message += hour + " " + resources.getString(R.string.Hours) + " ";
		// Minutes are always shown, so a count of zero still produces the plural Minutes text.
		if (minute == 1)
			message += minute + " " + resources.getString(R.string.Minute) + " ";
		else
			message += minute + " " + resources.getString(R.string.Minutes) + " ";
		message += resources.getString(R.string.TimeLeftUntilAlarm);

		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
