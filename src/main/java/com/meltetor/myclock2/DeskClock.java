/*
 * Runs a full-screen, always-on desk clock whose look comes from the default shared preferences: a
 * stored style picks one of four layouts, and two stored colors tint its text, dial and icons.
 * Window brightness starts from a saved percentage, is stepped by the volume keys while the
 * activity runs, and is written back in onDestroy. Only the Weather style reads cached conditions
 * from the private "Weather" preferences file. It also registers a receiver that repaints them
 * whenever a weather-updated broadcast arrives, and onDestroy unregisters it under the same style
 * check.
 */
package com.meltetor.myclock2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class DeskClock extends Activity {
	/**
	 * Brightness as a whole percentage; the window gets brightness / 100f, and the volume keys
	 * keep it between 1 and 99.
	 */
	int brightness;
	Resources resources;
	/**
	 * Window attributes are kept so each brightness change can edit and reapply the same object.
	 */
	WindowManager.LayoutParams layout;
	SharedPreferences preferences;
	/**
	 * Assigned only for the Weather style, by startWeatherBroadcastReceiver.
	 */
	BroadcastReceiver weatherBroadcastReceiver;
	AlarmDeskClockType style;
	/**
	 * temperature and weatherImage are looked up only in the Weather layout, and updateWeather
	 * needs both of them assigned.
	 */
	TextView temperature;
	ImageView weatherImage;
	/**
	 * Last icon chosen by updateWeather, already tinted with the detail color.
	 */
	Drawable weatherTypeImage;
	int deskClockBackgroundColor;
	int deskClockFontAndDetailColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();
		// The window is full screen unless the user turned off HideStatusBar, which defaults to
		// true.
		if(preferences.getBoolean("HideStatusBar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake for as long as the clock is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		//Get Previous Brightness
		layout = getWindow().getAttributes();
		// The default of 50 gives a screenBrightness of 0.5.
		brightness = preferences.getInt("DeskClockBrightness",50);
		layout.screenBrightness = brightness / 100f;
		getWindow().setAttributes(layout);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");
		// Must run before the background and views are styled, since both theme colors are read
		// here.
		readThemeColors();
		getWindow().setBackgroundDrawable(new ColorDrawable(deskClockBackgroundColor));	
		
		//Create User Set Layout
		style = AlarmDeskClockType.valueOf(preferences.getString("DeskClockStyle", AlarmDeskClockType.Analog.name()));
		// Each branch inflates its own layout and looks up only the views that layout contains,
		// applying the Roboto font and the detail color to its text.
		if(style.equals(AlarmDeskClockType.Digital)) {
			setContentView(R.layout.desk_clock_digital);
			
			DateText date = (DateText)findViewById(R.id.date);
			date.setTypeface(font);
			date.setTextColor(deskClockFontAndDetailColor);
			AMPMText ampm = (AMPMText)findViewById(R.id.digital_time_ampm);
			HourText hour = (HourText)findViewById(R.id.digital_time_hour);
			MinuteText minute = (MinuteText)findViewById(R.id.digital_time_minute);
			ampm.setTypeface(font);
			ampm.setTextColor(deskClockFontAndDetailColor);
			hour.setTypeface(font);
			hour.setTextColor(deskClockFontAndDetailColor);
			minute.setTypeface(font);
			minute.setTextColor(deskClockFontAndDetailColor);
		} else if(style.equals(AlarmDeskClockType.Minimal)) {
			setContentView(R.layout.desk_clock_minimal);

			DateText date = (DateText)findViewById(R.id.date);
			date.setTypeface(font);
			date.setTextColor(deskClockFontAndDetailColor);
			AMPMText ampm = (AMPMText)findViewById(R.id.digital_time_ampm);
			HourText hour = (HourText)findViewById(R.id.digital_time_hour);
			// Only the Minimal layout has a separate hour/minute separator view to style.
			TextView seperator = (TextView)findViewById(R.id.digital_time_seperator);
			MinuteText minute = (MinuteText)findViewById(R.id.digital_time_minute);
			ampm.setTypeface(font);
			ampm.setTextColor(deskClockFontAndDetailColor);
			hour.setTypeface(font);
			hour.setTextColor(deskClockFontAndDetailColor);
			seperator.setTypeface(font);
			seperator.setTextColor(deskClockFontAndDetailColor);
			minute.setTypeface(font);
			minute.setTextColor(deskClockFontAndDetailColor);
		} else if(style.equals(AlarmDeskClockType.Analog)) {
			setContentView(R.layout.desk_clock_analog);

			DateText date = (DateText)findViewById(R.id.date);
			date.setTypeface(font);
			date.setTextColor(deskClockFontAndDetailColor);
			CustomAnalogClock clock = (CustomAnalogClock)findViewById(R.id.clock);
			// The analog dial and both hands are drawn in code from the two theme colors, not
			// taken as fixed drawables.
			clock.setDial(ImageUtil.getClockBackground(this, deskClockBackgroundColor, deskClockFontAndDetailColor));
			clock.setMinuteTicker(ImageUtil.getClockMinute(this, deskClockFontAndDetailColor));
			clock.setHourTicker(ImageUtil.getClockHour(this, deskClockFontAndDetailColor));
		} else if(style.equals(AlarmDeskClockType.Weather)) {
			setContentView(R.layout.desk_clock_weather);
		
			DateText date = (DateText)findViewById(R.id.date);
			date.setTypeface(font);
			date.setTextColor(deskClockFontAndDetailColor);
			AMPMText ampm = (AMPMText)findViewById(R.id.digital_time_ampm);
			HourText hour = (HourText)findViewById(R.id.digital_time_hour);
			MinuteText minute = (MinuteText)findViewById(R.id.digital_time_minute);
			ampm.setTypeface(font);
			ampm.setTextColor(deskClockFontAndDetailColor);
			hour.setTypeface(font);
			hour.setTextColor(deskClockFontAndDetailColor);
			minute.setTypeface(font);
			minute.setTextColor(deskClockFontAndDetailColor);
			temperature = (TextView)findViewById(R.id.TemperatureFont);
			temperature.setTypeface(font);
			temperature.setTextColor(deskClockFontAndDetailColor);
			weatherImage = (ImageView)findViewById(R.id.DeskClockWeatherImage);
			// Placeholder icon shown until updateWeather picks one from the cached condition.
			weatherTypeImage = resources.getDrawable(R.drawable.weather_unknown);
			weatherImage.setImageDrawable(weatherTypeImage);
			
			// Shows the cached weather first, then starts listening for updates; both steps rely
			// on temperature and weatherImage being assigned above.
			updateWeather();
			startWeatherBroadcastReceiver();
		}
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
		// Saves the current brightness, including key adjustments, with commit, which writes
		// synchronously so the next launch starts from it.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("DeskClockBrightness", brightness);
		editor.commit();
    	// The receiver was registered only for the Weather style, so it is unregistered only in
    	// that case.
    	if(style.equals(AlarmDeskClockType.Weather))
    		stopWeatherBroadcastReceiver();
    }
	
	public boolean onKeyDown (int keyCode, KeyEvent event) { 
		boolean handled=true;
		// Steps by 5 with a clamp: from 97, the sum 102 is not below 100, so brightness becomes 99
		// and the window stays at 0.99.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if(brightness + 5 < 100)
				brightness += 5;
			else
				brightness = 99;
			layout.screenBrightness = brightness / 100f;
			getWindow().setAttributes(layout);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// From 3, the difference -2 is not above 0, so brightness becomes 1 and the screen
			// never drops to 0.
			if(brightness - 5 > 0)
				brightness -= 5;
			else
				brightness = 1;
			layout.screenBrightness = brightness / 100f;
			getWindow().setAttributes(layout);
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
	public boolean onKeyUp (int keyCode, KeyEvent event) { 
		boolean handled = true;
		// Volume key releases are also reported as handled, so the up half of each press is
		// consumed like the down half.
		if (!((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)))
			handled = super.onKeyUp(keyCode, event);
		return handled;
	}
	
	private void readThemeColors() {
		// Either color falls back to the standard desk clock color from resources when the user
		// has not set one.
		deskClockBackgroundColor = preferences.getInt("DeskClockBackgroundColor", resources.getColor(R.color.StandardDeskClockBackground));
		deskClockFontAndDetailColor = preferences.getInt("DeskClockFontAndDetailColor", resources.getColor(R.color.StandardDeskClockFontAndDetail));
	}
	
	private void updateWeather() {
		// Hours 6 through 18 inclusive count as daytime, so 18:45 shows the sun and 19:00 the
		// moon. Only partly cloudy, mostly cloudy and sunny have day and night variants.
		Date now = new Date(System.currentTimeMillis());
        boolean dayTime = false;
        if((18 >= now.getHours()) && (now.getHours() >= 6))
        	dayTime = true;
        // Cached readings come from the separate private "Weather" file, while the Fahrenheit
        // choice comes from the default preferences.
        SharedPreferences weatherSettings = getSharedPreferences("Weather", MODE_PRIVATE);
        String icon = weatherSettings.getString("NowConditionImg", "");
        String temp = "";
        if(preferences.getBoolean("UseFahrenheit", false))
        	temp = weatherSettings.getString("NowFTemp", "");
        else 
        	temp = weatherSettings.getString("NowCTemp", "");
        // An empty cached temperature leaves the current text as it is, rather than showing a bare
        // degree sign.
        if(!temp.equals(""))
        	temperature.setText(temp + "\u00B0");
        // Each branch accepts both forms of condition code, such as "weather_rain-40" and "rain".
        // A code that no branch matches, including the empty default, gets the unknown icon.
        if(icon.equals("weather_partlycloudy-40") || icon.equals("partly_cloudy") || icon.equals("mostly_sunny"))
        	weatherTypeImage = resources.getDrawable(dayTime ? R.drawable.weather_partly_cloudy_sun : R.drawable.weather_partly_cloudy_moon);
        else if(icon.equals("weather_mostlycloudy-40") || icon.equals("mostly_cloudy"))
        	weatherTypeImage = resources.getDrawable(dayTime ? R.drawable.weather_mostly_cloudy_sun : R.drawable.weather_mostly_cloudy_moon);
        else if(icon.equals("weather_thunderstorms-40") || icon.equals("thunderstorm") || icon.equals("weather_scatteredthunderstorms-40"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_thunderstorm);
        else if(icon.equals("weather_scatteredshowers-40") || icon.equals("chance_of_rain") || icon.equals("showers"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_chance_rain_moon);
        else if(icon.equals("weather_rain-40") || icon.equals("rain"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_rain);
        else if(icon.equals("weather_drizzle-40") || icon.equals("drizzle"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_drizzle);
        else if(icon.equals("weather_windy-40") || icon.equals("windy"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_windy);
        else if(icon.equals("chance_of_snow"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_chance_snow_moon);
        else if(icon.equals("weather_cloudy-40") || icon.equals("weather_overcast-40") || icon.equals("cloudy"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_cloudy);
        else if(icon.equals("weather_snow-40") || icon.equals("snow"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_snow);
        else if(icon.equals("weather_heavysnow-40") || icon.equals("heavysnow"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_snowstorm);
        else if(icon.equals("weather_fog-40") || icon.equals("fog") || icon.equals("weather_mist-40") || icon.equals("mist"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_fog);
        else if(icon.equals("weather_dust-40") || icon.equals("dust"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_dust);
        else if(icon.equals("weather_haze-40") || icon.equals("haze"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_haze);
        else if(icon.equals("weather_smoke-40") || icon.equals("smoke"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_smoke);
        else if(icon.equals("weather_icy-40") || icon.equals("icy"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_icy);
        else if(icon.equals("weather_rainsnow-40") || icon.equals("weather_sleet-40") || icon.equals("rain_snow") ||icon.equals("sleet"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_rain_snow);
        else if(icon.equals("weather_heavyrain-40") || icon.equals("storm") || icon.equals("chance_of_storm"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_rainstorm);
        else if(icon.equals("weather_snowflurries-40") || icon.equals("flurries"))
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_flurries);
        else if(icon.equals("weather_sunny-40") || icon.equals("sunny"))
        	weatherTypeImage = resources.getDrawable(dayTime ? R.drawable.weather_sun : R.drawable.weather_moon);
        else
        	weatherTypeImage = resources.getDrawable(R.drawable.weather_unknown);
		// The chosen icon is recolored with the detail color before display, matching the clock
		// text.
		weatherTypeImage = ImageUtil.getColorOverlayImage(weatherTypeImage, deskClockFontAndDetailColor);
        weatherImage.setImageDrawable(weatherTypeImage);
	}
	
    void startWeatherBroadcastReceiver() {
		// The action check repeats the filter. Matching broadcasts refresh the temperature and
		// icon on the main thread, since no handler is given at registration.
		weatherBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.meltetor.myclock2.weather.updated"))
					updateWeather();
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("com.meltetor.myclock2.weather.updated");
		// Registered against this activity's context, so it has to be unregistered before the
		// activity is destroyed, which onDestroy does for the Weather style.
		registerReceiver(weatherBroadcastReceiver, intentToReceiveFilter);
     }
    
    void stopWeatherBroadcastReceiver() {
    	unregisterReceiver(weatherBroadcastReceiver);
    }
}
