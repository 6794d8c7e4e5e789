/*
 * Builds the 4x1 home-screen widget showing the next alarm's title, time and date, seven day
 * markers for its repeat days, and colours from the user's settings. buildUpdate reads the
 * "FirstAlarm" preferences file and the default preferences and returns a fresh RemoteViews.
 * onUpdate, updateUI and onReceive push that result to the widget. Tapping the add button opens
 * the alarm editor for a new alarm, or Main on screens at least the MinTabletSize diagonal.
 * Tapping the title, time or date opens Main.
 */
package com.meltetor.myclock2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

public class Widget4x1 extends AppWidgetProvider {
	
	/**
	 * The ids passed in are not used; updating by ComponentName replaces the views of every placed
	 * instance of this widget at once.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		RemoteViews updateViews = buildUpdate(context);
		ComponentName thisWidget = new ComponentName(context, Widget4x1.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
	}
	
	public void updateUI(Context context){
		RemoteViews updateViews = buildUpdate(context);
		ComponentName thisWidget = new ComponentName(context, Widget4x1.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
	}
	
	public static PendingIntent getPendingIntentForAdd(Context context){
		Intent intentForAdd = new Intent();
		DisplayMetrics dm = new DisplayMetrics();
    	WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	windowManager.getDefaultDisplay().getMetrics(dm);
    	// Each term is one side of the screen in inches, e.g. 480 px at 240 dpi is 2 in and 800 px
    	// at 240 dpi is about 3.33 in, giving a diagonal of sqrt(4 + 11.1), about 3.9 in.
    	double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
    	double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
    	double screenInches = Math.sqrt(x + y);
		Bundle bundleForAdd = new Bundle();
		// AlarmId -1 together with SaveType New asks the target activity for a new alarm rather
		// than an existing one.
		bundleForAdd.putInt("AlarmId", -1);
		bundleForAdd.putString("SaveType", AlarmSaveType.New.name());
		
		if(screenInches >= context.getResources().getInteger(R.integer.MinTabletSize))
			intentForAdd.setClass(context, Main.class);
		else
			intentForAdd.setClass(context, Edit.class);
		
		intentForAdd.putExtras(bundleForAdd);
		
		// Request code 1 keeps this PendingIntent apart from the open intent (code 0), because
		// matching ignores extras and both may target Main. With flags 0, an existing match is
		// returned with its original extras.
		return PendingIntent.getActivity(context, 1, intentForAdd, 0);
	}
	
	public static PendingIntent getPendingIntentForOpen(Context context){
		Bundle bundleForOpen = new Bundle();
		bundleForOpen.putInt("AlarmId", -1);
		// The empty SaveType separates a plain open from the add request built above.
		bundleForOpen.putString("SaveType", "");
		
		Intent intentForOpen = new Intent();
		intentForOpen.setClass(context, Main.class);
		intentForOpen.putExtras(bundleForOpen);
		
		return PendingIntent.getActivity(context, 0, intentForOpen, 0);
	}
	
	public static RemoteViews buildUpdate(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);

		views.setOnClickPendingIntent(R.id.WidgetAdd, getPendingIntentForAdd(context));
		
		PendingIntent pendingIntentOpen = getPendingIntentForOpen(context);
		
		views.setOnClickPendingIntent(R.id.WidgetTitle, pendingIntentOpen);
		views.setOnClickPendingIntent(R.id.WidgetTime, pendingIntentOpen);
		views.setOnClickPendingIntent(R.id.WidgetDate, pendingIntentOpen);
        
		// Each colour falls back to its resource default when the user has not chosen one.
		int dayMarkedColor = preferences.getInt("WidgetDayMarkedColor", context.getResources().getColor(R.color.StandardWidgetDayMarked));
		int dayNotMarkedColor = preferences.getInt("WidgetDayNotMarkedColor", context.getResources().getColor(R.color.StandardWidgetDayNotMarked));
		int fontAndButtonColor = preferences.getInt("WidgetFontAndButtonColor", context.getResources().getColor(R.color.StandardWidgetFontAndButton));
		int backgroundColor = preferences.getInt("WidgetBackgroundColor", context.getResources().getColor(R.color.StandardWidgetBackground));
			            
        SharedPreferences settings = context.getSharedPreferences("FirstAlarm", Context.MODE_PRIVATE);
        
        // -1 means no upcoming alarm, which switches the text to the "None" string with an empty
        // title and date.
        long firstAlarm = settings.getLong("FirstAlarm", -1);
        String alarmTitle = settings.getString("FirstTitle", "");
        AlarmRepeatType alarmRepeatType;
        
        // An empty stored repeat type is treated as None, which hides all seven day markers.
        if(settings.getString("FirstRepeatType", "").equals(""))
        	alarmRepeatType = AlarmRepeatType.None;
        else
        	alarmRepeatType = AlarmRepeatType.valueOf(settings.getString("FirstRepeatType", ""));
        
        // Expected to hold seven '1'/'0' characters, Monday first; a '1' shows that day's marker.
        String alarmRepeatDays = settings.getString("FirstRepeatDays", "");
        
        if(firstAlarm != -1){
        	Date date = new Date(firstAlarm);
		    		
			views.setTextViewText(R.id.WidgetTitle, alarmTitle);
			// The time pattern follows the system 24-hour setting; the 12-hour result is
			// upper-cased so the AM/PM marker appears in capitals.
			views.setTextViewText(R.id.WidgetTime, ((String) DateFormat.format((DateFormat.is24HourFormat(context)? "kk:mm" : "hh:mm aa"), date)).toUpperCase());
			// The date pattern comes from the "DateFormat" setting, defaulting to weekday, day and
			// full month name.
			views.setTextViewText(R.id.WidgetDate, (String) DateFormat.format(preferences.getString("DateFormat", "E dd MMMM"), date));
        }else{
        	views.setTextViewText(R.id.WidgetTitle, "");
			views.setTextViewText(R.id.WidgetTime, context.getText(R.string.None));
			views.setTextViewText(R.id.WidgetDate, "");
        }
			
        // An exception here, such as a repeat-days string shorter than seven characters, skips the
        // remaining visibility and colour calls. The views built so far are still returned.
        try{
        	if(alarmRepeatType.equals(AlarmRepeatType.EveryDay)){
				views.setViewVisibility(R.id.WidgetMonday, View.VISIBLE);
				views.setViewVisibility(R.id.WidgetTuesday, View.VISIBLE);
				views.setViewVisibility(R.id.WidgetWednesday, View.VISIBLE);
				views.setViewVisibility(R.id.WidgetThursday, View.VISIBLE);
				views.setViewVisibility(R.id.WidgetFriday, View.VISIBLE);
				views.setViewVisibility(R.id.WidgetSaturday, View.VISIBLE);
				views.setViewVisibility(R.id.WidgetSunday, View.VISIBLE);
			}else if(alarmRepeatType.equals(AlarmRepeatType.None)){
				views.setViewVisibility(R.id.WidgetMonday, View.INVISIBLE);
				views.setViewVisibility(R.id.WidgetTuesday, View.INVISIBLE);
				views.setViewVisibility(R.id.WidgetWednesday, View.INVISIBLE);
				views.setViewVisibility(R.id.WidgetThursday, View.INVISIBLE);
				views.setViewVisibility(R.id.WidgetFriday, View.INVISIBLE);
				views.setViewVisibility(R.id.WidgetSaturday, View.INVISIBLE);
				views.setViewVisibility(R.id.WidgetSunday, View.INVISIBLE);
			}else{
				if(preferences.getBoolean("SundayAsFirstDay", false)){
					// Moves Sunday's flag to the front, so the view ids then name positions, not
					// days. For example, "1000000" (Monday only) becomes "0100000" and lights the
					// second slot.
					alarmRepeatDays = alarmRepeatDays.substring(6) + alarmRepeatDays.substring(0, 6);
    			}

				if(alarmRepeatDays.substring(0, 1).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetMonday, View.VISIBLE);
    	    	else
    	    		views.setViewVisibility(R.id.WidgetMonday, View.INVISIBLE);
    	    	if(alarmRepeatDays.substring(1, 2).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetTuesday, View.VISIBLE);
    	    	else
    	    		views.setViewVisibility(R.id.WidgetTuesday, View.INVISIBLE);
    	    	if(alarmRepeatDays.substring(2, 3).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetWednesday, View.VISIBLE);
    	   		else
    	    		views.setViewVisibility(R.id.WidgetWednesday, View.INVISIBLE);
    	    	if(alarmRepeatDays.substring(3, 4).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetThursday, View.VISIBLE);
    	    	else
    	    		views.setViewVisibility(R.id.WidgetThursday, View.INVISIBLE);
    	    	if(alarmRepeatDays.substring(4, 5).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetFriday, View.VISIBLE);
    	    	else
    	    		views.setViewVisibility(R.id.WidgetFriday, View.INVISIBLE);
    	    	if(alarmRepeatDays.substring(5, 6).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetSaturday, View.VISIBLE);
    	    	else
    	    		views.setViewVisibility(R.id.WidgetSaturday, View.INVISIBLE);
    	    	if(alarmRepeatDays.substring(6, 7).equals("1"))
    	    		views.setViewVisibility(R.id.WidgetSunday, View.VISIBLE);
    	    	else
    	    		views.setViewVisibility(R.id.WidgetSunday, View.INVISIBLE);
			}
        	
        	// setBackgroundColor and setColorFilter are applied through reflective setInt calls,
        	// which run only on Froyo (API 8) and later. Older versions keep the layout's own
        	// colours.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            	views.setInt(R.id.WidgetMonday, "setBackgroundColor", dayMarkedColor);
            	views.setInt(R.id.WidgetTuesday, "setBackgroundColor", dayMarkedColor);
            	views.setInt(R.id.WidgetWednesday, "setBackgroundColor", dayMarkedColor);
            	views.setInt(R.id.WidgetThursday, "setBackgroundColor", dayMarkedColor);
            	views.setInt(R.id.WidgetFriday, "setBackgroundColor", dayMarkedColor);
            	views.setInt(R.id.WidgetSaturday, "setBackgroundColor", dayMarkedColor);
            	views.setInt(R.id.WidgetSunday, "setBackgroundColor", dayMarkedColor);
            	// The NotMarked views get their own colour, separate from the marked markers
            	// above.
            	views.setInt(R.id.WidgetMondayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setInt(R.id.WidgetTuesdayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setInt(R.id.WidgetWednesdayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setInt(R.id.WidgetThursdayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setInt(R.id.WidgetFridayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setInt(R.id.WidgetSaturdayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setInt(R.id.WidgetSundayNotMarked, "setBackgroundColor", dayNotMarkedColor);
            	views.setTextColor(R.id.WidgetTitle, fontAndButtonColor);
            	views.setTextColor(R.id.WidgetTime, fontAndButtonColor);
            	views.setTextColor(R.id.WidgetDate, fontAndButtonColor);
            	// The add button is tinted through a colour filter rather than a text colour, so
            	// it matches the font colour.
            	views.setInt(R.id.WidgetAdd, "setColorFilter", fontAndButtonColor);
            	views.setInt(R.id.WidgetBackground, "setBackgroundColor", backgroundColor);
			}
		}catch(Exception e){
			
		}
			
		return views;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only this custom action rebuilds the views here. Standard widget broadcasts go to
		// super.onReceive, which dispatches them to onUpdate and the other callbacks.
		if(intent.getAction().equals("com.meltetor.myclock2.widget.update")){
			RemoteViews updateViews = buildUpdate(context);
			ComponentName thisWidget = new ComponentName(context, Widget4x1.class);
	
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
		}
		
		super.onReceive(context, intent);
	}
}
