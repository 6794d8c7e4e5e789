/*
 * Keeps alarms in the database, turns them into scheduled system alarms, and works out when each
 * should next ring. New alarms take a default sound from the device's alarm tones and their other
 * settings from the shared preferences. Every stored row is rebuilt into an Alarm by
 * getAlarmFromCursor, which recomputes NextTime with getNextAlarm, so list order and scheduling
 * follow that computed time, not the stored one. Scheduling and cancelling both key the
 * PendingIntent on the alarm's Id and refresh the status notification afterwards, so an alarm must
 * have its database Id before it is scheduled.
 */
package com.meltetor.myclock2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AlarmHandler  {
	
	private Context context;
	private SharedPreferences preferences;
	private AlarmDBHandler db;
	/**
	 * System alarm service; each scheduled alarm is a broadcast to AlarmReceiver registered here.
	 */
	private AlarmManager alarmManager;
    private AlarmNotificationHandler notificationHandler;
	
	public AlarmHandler(Context c){	
		context = c;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		db = new AlarmDBHandler(context);	
        notificationHandler = new AlarmNotificationHandler(context);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/** Returns a new alarm 
	 * The alarm is given default values 
	 * */
	Alarm getNewAlarm() {
		Alarm alarm = new Alarm();
	
	    String[] proj = {
	            MediaStore.Audio.AudioColumns.DATA,
	            MediaStore.Audio.AudioColumns.TITLE
	    };
	
	    // Asks the internal media store for tones whose is-alarm column is true, sorted by title,
	    // so the default is the first alarm tone alphabetically.
	    Cursor c = context.getContentResolver().query(
	            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
	            proj, 
	            MediaStore.Audio.AudioColumns.IS_ALARM,
	            null,
	            MediaStore.Audio.AudioColumns.TITLE + " ASC"
	    ); 
	    
	    // With no alarm tones on the device, the alarm gets no signal and an empty path instead of
	    // failing.
	    if(c.moveToFirst()){
	    	alarm.SignalType = AlarmSignalType.AlarmFromPhone;
	    	alarm.SignalUrl = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)); 	
	    }else{
	    	alarm.SignalType = AlarmSignalType.None;
	    	alarm.SignalUrl = "";
	    }
	    c.close();
	    
	    long timeNow = System.currentTimeMillis();
		alarm.FirstTime = new Date(timeNow);
		alarm.NextTime = new Date(timeNow);
		// Preferences hold these values as strings; an unknown enum name makes valueOf throw, and
		// a non-numeric string makes parseInt throw below.
		alarm.Vibration = AlarmVibrationType.valueOf(preferences.getString("Vibration", AlarmVibrationType.HardVibration.name()));
		alarm.DismissMathProblem = AlarmMathProblemType.valueOf(preferences.getString("DismissMathProblem", AlarmMathProblemType.Disabled.name()));
		alarm.SnoozeMathProblem = AlarmMathProblemType.valueOf(preferences.getString("SnoozeMathProblem", AlarmMathProblemType.Disabled.name()));
		alarm.SnoozeTime = Integer.parseInt(preferences.getString("SnoozeTime", "540000"));
		alarm.TimeOutTime = Integer.parseInt(preferences.getString("TimeOutFunctionalityTime", "600000"));
		alarm.TimeOutType =  AlarmActionType.valueOf(preferences.getString("TimeOutFunctionalityType", AlarmActionType.Disabled.name()));
		alarm.FadeInTime = Integer.parseInt(preferences.getString("FadeInSound", "0"));
		alarm.Active = true;
		return alarm;
	}
	
	/** Returns alarm from given id   */ 
	Alarm getAlarmFromId(int id) {
		// The limit "1" stops after the first matching row; a missing Id gives null.
		Cursor c = db.select("ID=" + id, null, "1");
		if(c.moveToFirst()){
			Alarm alarm = getAlarmFromCursor(c);
			c.close();
			return alarm;
		}else{
			c.close();
			return null;
		}
	}	
	
	/** Insert alarm into database  */	
	void saveAlarm(Alarm alarm){
		// The new row id becomes the alarm's Id before scheduling, because setAlarm uses it as the
		// PendingIntent request code.
		long id = db.insert(alarm);
		alarm.Id = (int) id ;
		setAlarm(alarm, true);
	}

	/** Modify alarm in database  */	
	void updateAlarm(Alarm alarm){
		// With the preference unset, editing always switches the alarm back on.
		if(preferences.getBoolean("ActivateAfterEditing", true)) {
			alarm.Active = true;
		}		
		db.update(alarm);
		// The old schedule is cancelled first so an edited time replaces it instead of adding a
		// second one; an inactive alarm stays cancelled.
		cancelAlarm(alarm);		
		if(alarm.Active) { 
			setAlarm(alarm, true);
		}	
	}
	
	/** Remove alarm from database  */	
	void removeAlarm(Alarm alarm){
		db.deleteSelected("ID=" + alarm.Id);
		cancelAlarm(alarm);	
	}
	
	/** Returns all alarms in database  */	
	ArrayList<Alarm> getAllAlarms(){
		ArrayList<Alarm> alarmList = new ArrayList<Alarm>(); 
		// The database sorts by its stored Time column, which can be in the past, so this order
		// need not match NextTime.
		Cursor c = db.select(null, "Time ASC", null);	
		if(c.moveToFirst()){
			do {
				alarmList.add(getAlarmFromCursor(c));
			}while(c.moveToNext());
		}
		c.close();
		return alarmList;		
	}
	
	/** Returns all alarms in database (sorted)  */	
	ArrayList<Alarm> getAllAlarmsSorted(){
		ArrayList<Alarm> alarmList = new ArrayList<Alarm>(); 
		Cursor c = db.select(null, "Time ASC", null);	
		if(c.moveToFirst()){
			do {
				alarmList.add(getAlarmFromCursor(c));
			}while(c.moveToNext());
		}
		c.close();
		// Re-sorts by the computed NextTime so the soonest alarm comes first; for example, a past
		// 06:00 alarm moved to tomorrow goes after a 22:00 alarm today.
		Collections.sort(alarmList, new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
		    	Alarm a1 = (Alarm)o1;
				Alarm a2 = (Alarm)o2;
				long t1 = a1.NextTime.getTime();
				long t2 = a2.NextTime.getTime();
				if (t1<t2) return -1;
				else if (t1>t2) return 1;
				else return 0;
		    }
		} );	
		return alarmList;		
	}	

	/** Returns the first active alarm to ring in database (returns null if no active alarm exists)  */
	Alarm getFirstAlarm(){
		ArrayList<Alarm> alarmList = new ArrayList<Alarm>(); 
		// Only active rows are read; with none, the else branch returns null.
		Cursor c = db.select("Active=1", "Time ASC", null);	
		if(c.moveToFirst()){
			do {
				alarmList.add(getAlarmFromCursor(c));
			}while(c.moveToNext());
			c.close();
			Collections.sort(alarmList, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
		        	Alarm a1 = (Alarm)o1;
					Alarm a2 = (Alarm)o2;
					long t1 = a1.NextTime.getTime();
					long t2 = a2.NextTime.getTime();
					if (t1<t2) return -1;
					else if (t1>t2) return 1;
					else return 0;
			    }
			} );
			// After sorting by NextTime, index 0 is the active alarm that rings soonest.
			return alarmList.get(0);
		}else{
			c.close();
			return null;
		}
	}
	
	/** Activate or deactivate alarm */
	void setAlarmActivated(Alarm alarm) {
		db.update(alarm);		
		if(alarm.Active) { 
			setAlarm(alarm, true);
		}else{
			cancelAlarm(alarm);
		}
	}
	
    /** Cancels all alarms in database and adds the active ones again to alarm manager */
	void initAlarms() {
		ArrayList<Alarm> alarmList = getAllAlarms();	
		for(int i = 0; i < alarmList.size(); i++) {
			Alarm a = alarmList.get(i);	
			cancelAlarm(a);
			// Passes notify=false so rescheduling every alarm does not post a time-left
			// notification for each one. Alarms switched off stay cancelled.
			if(a.Active) {
				setAlarm(a, false);
			}
		}
	}	
	
    /** Add alarm to alarm manager */		
	void setAlarm(Alarm alarm, boolean notify) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("AlarmId", alarm.Id);
		// The request code is the alarm Id, so each alarm has its own PendingIntent and
		// cancelAlarm can find it again.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.Id, intent, 0);
        if (alarm.RepeatType != AlarmRepeatType.None) {        	  
            // Any repeat type re-fires daily from NextTime; a one-off alarm fires once.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm.NextTime.getTime(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {      	
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.NextTime.getTime(), pendingIntent);
        }
        if (notify) {	        
        	notificationHandler.notifyTimeLeft(alarm.NextTime.getTime());
        }
        notificationHandler.setStatusAndLock();
	}
	
	/** Cancel alarm from alarm manager */	
	void cancelAlarm(Alarm alarm) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The extra is left off because Intent matching ignores extras; the same target class and
		// request code find the PendingIntent made in setAlarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.Id, intent, 0);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        notificationHandler.setStatusAndLock();
	}	
	
	/** Creates an alarm from cursor  */		
	private Alarm getAlarmFromCursor(Cursor c) {
		Alarm alarm = new Alarm();
		// Columns are read by position, 0 to 15, so this order must match the columns the database
		// select returns.
		alarm.Id = c.getInt(0);
		alarm.Active = c.getInt(1) == 1;
		alarm.Title = c.getString(2);
		alarm.FirstTime = new Date(c.getLong(3));
		alarm.SignalType = AlarmSignalType.valueOf(c.getString(4));
		alarm.SignalUrl = c.getString(5);
		alarm.RepeatType = AlarmRepeatType.valueOf(c.getString(6));
		String temp = c.getString(7);
		// Each character of the repeat string is one day, "1" meaning on; the string must not be
		// longer than RepeatDays.
		for(int i = 0; i<temp.length();i++) {
			alarm.RepeatDays[i] = temp.substring(i,i+1).equals("1");
		}
		// NextTime is derived from the stored first time (column 3) and the repeat days, never
		// read from the database.
		alarm.NextTime = new Date(getNextAlarm(c.getLong(3),temp));
		alarm.Type = AlarmType.valueOf(c.getString(8));
		alarm.SnoozeTime = c.getInt(9);
		alarm.TimeOutTime = c.getInt(10);
		alarm.TimeOutType = AlarmActionType.valueOf(c.getString(11));
		alarm.FadeInTime = c.getInt(12);
		alarm.Vibration = AlarmVibrationType.valueOf(c.getString(13));
		alarm.SnoozeMathProblem = AlarmMathProblemType.valueOf(c.getString(14));
		alarm.DismissMathProblem = AlarmMathProblemType.valueOf(c.getString(15));
		return alarm;
	}
	
	/** Calculates next time for alarm */		
	static long getNextAlarm(long time, String repeatDays) {
		Calendar calNOW = Calendar.getInstance();
		calNOW.setTimeInMillis(System.currentTimeMillis());
		Calendar calALARM = Calendar.getInstance();
		calALARM.setTimeInMillis(time);
		// Moves a past alarm forward whole days, keeping its clock time, until it is not before
		// now.
		while(calALARM.getTimeInMillis()<calNOW.getTimeInMillis()) {
			calALARM.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// Seven zeros means no repeat days; this check also keeps the day scan below from looping
		// forever when no day is set.
		if (!repeatDays.equals("0000000")) {
			// Calendar counts Sunday as 1 and Monday as 2, so this gives Monday 0 through Saturday
			// 5, and Sunday's -1 becomes 6 below.
			int alarmDay =  calALARM.get(Calendar.DAY_OF_WEEK)-2;
			if(alarmDay <0) {
				alarmDay = alarmDay+7;
			}
			int daysToAdd = 0;
			// Steps forward, wrapping from 6 to 0, until a "1" day. Example: alarm falls on Sunday
			// (index 6) with "1000000"; index 6 is "0", so it wraps to 0 with daysToAdd 1, finds
			// "1", and the alarm moves to Monday.
			while(repeatDays.substring(alarmDay,alarmDay+1).equals("0")) {
				alarmDay++;
				daysToAdd++;
				if (alarmDay==7) {
					alarmDay = 0;
				}
			}	
			calALARM.add(Calendar.DAY_OF_MONTH, daysToAdd);
		}
		return calALARM.getTimeInMillis();
	}
}
