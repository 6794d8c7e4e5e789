/*
 * Runs a background timer that periodically refreshes weather for the "City" setting and writes
 * the current conditions and each forecast day into the private "Weather" preferences file. After
 * each refresh it sends the "com.meltetor.myclock2.weather.updated" broadcast so readers know to
 * reload those keys. onCreate schedules the first refresh 5 seconds after start. Later refreshes
 * repeat at the "WeatherUpdateTime" interval in milliseconds; the default 10800000 is three hours.
 * onDestroy cancels the timer and starts the service again unless that setting is "0". When the
 * city is not found, every stored weather key is blanked instead of updated.
 */
package com.meltetor.myclock2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherService extends Service {
	/**
	 * Set to the service in onCreate so the anonymous TimerTask can reach system services and
	 * preferences from the timer thread.
	 */
	Context context;
	SharedPreferences preferences;	
	/**
	 * One Timer per service instance; once stop cancels it, it cannot schedule again, so a restart
	 * relies on a fresh service instance.
	 */
	private Timer timer = new Timer();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The interval string is parsed as milliseconds, e.g. "10800000" = 3 × 60 × 60 × 1000.
		start(5000, Long.parseLong(preferences.getString("WeatherUpdateTime", "10800000")));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    return null;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    stop();
	    
	    // Any interval other than "0" brings the service back after it is destroyed, which
	    // recreates the timer in onCreate.
	    if(!preferences.getString("WeatherUpdateTime", "10800000").equals("0"))
	    	startService(new Intent(this, WeatherService.class));
	    }
	
	private void start(long delay, long period) {
		timer.scheduleAtFixedRate(
			new TimerTask(){
				public void run() {
					updateWeather();
				}
				
				public void updateWeather() {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			    	// A partial wake lock keeps the CPU running through the fetch and the
			    	// preference writes while the screen is off; it is released only after the
			    	// broadcast.
			    	PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Weather");
			    	wakeLock.acquire();
					
			    	// A refresh that throws stores nothing; the broadcast and the release below
			    	// still run, and the timer goes on to the next refresh.
			    	try {
			    	GoogleWeatherHandler gw = new GoogleWeatherHandler(preferences.getString("City", ""));

			    	SharedPreferences settings = context.getSharedPreferences("Weather", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor editor = settings.edit();
		        	
		        	if(gw != null){
	        			if(gw.cityFound()){
	        				WeatherCurrentCondition now = gw.getCurrentWeather();
			    			
			    			if(now != null){
				    			if(!now.getCondition().equals("")){
				    				editor.putString("NowCondition", now.getCondition());
				    			}
				    			
				    			if(!now.getIconURL().equals("")){
				    				// Keeps only the last path segment of the icon URL and drops
				    				// its last four characters, e.g. "sunny.gif" is stored as
				    				// "sunny".
				    				String tempFile = new File(now.getIconURL()).getName();
			    	    			tempFile = tempFile.substring(0, tempFile.length() - 4);
			    	    			editor.putString("NowConditionImg", tempFile);
				    			}
				    			
				    			// A value equal to the NO_TEMPERATURE sentinel is not written, so
				    			// the previously stored temperature stays.
				    			if(now.getTempFahrenheit() != WeatherCurrentCondition.NO_TEMPERATURE)
				    				editor.putString("NowFTemp", "" + now.getTempFahrenheit());
				    			
				    			if(now.getTempCelcius() != WeatherCurrentCondition.NO_TEMPERATURE)
				    				editor.putString("NowCTemp", "" + now.getTempCelcius());
				    			
				    			// Forecast keys are prefixed with the list index, so entry 0
				    			// writes "0-ForecastDay", entry 1 "1-ForecastDay" and so on;
				    			// indexes past the list size keep their old values.
				    			ArrayList<WeatherForecastCondition> forecastList = gw.getForecastWeather();
				    			
				    			for(int i = 0; i < forecastList.size(); i++){
				    				WeatherForecastCondition tempForecast = forecastList.get(i);
				    				
				    				if(!tempForecast.getCondition().equals("")){
				    					editor.putString(i + "-ForecastCondition", tempForecast.getCondition());
				    				}
				    				
				    				if(!tempForecast.getIconURL().equals("")){
				    					String tempFile = new File(tempForecast.getIconURL()).getName();
				    					tempFile = tempFile.substring(0, tempFile.length() - 4);
				    					editor.putString(i + "-ForecastConditionImg", tempFile);
				    				}
				    				
				    				if(!tempForecast.getDayofWeek().equals("")){
				    					editor.putString(i + "-ForecastDay", tempForecast.getDayofWeek());
				    				}
				    				
				    				if(!("" + tempForecast.getTempMinCelsius()).equals("")){
				    					editor.putString(i + "-ForecastLow", "" + tempForecast.getTempMinCelsius());
				    				}
				    				
				    				if(!("" + tempForecast.getTempMaxCelsius()).equals("")){
				    					editor.putString(i + "-ForecastHigh", "" + tempForecast.getTempMaxCelsius());
				    				}
				    			}
				    			// The commit sits inside the null check, so a refresh with no
				    			// current condition writes nothing, forecasts included.
				    			editor.commit();
				    		}
	        			}else{
	        				if(!gw.cityFound()){
	        					editor.putString("NowCondition", "");
	        	    			editor.putString("NowConditionImg", "");
	        	    			editor.putString("NowFTemp", "");
	        	    			editor.putString("NowCTemp", "");
	        	    			
	        	    			// Blanks the four forecast slots, indexes 0 to 3, using the same
	        	    			// key scheme as the found-city branch.
	        	    			for(int i = 0; i < 4; i++){
	        	    				editor.putString(i + "-ForecastCondition", "");
	        	    				editor.putString(i + "-ForecastConditionImg", "");
	        	    				editor.putString(i + "-ForecastDay", "");
	        	    				editor.putString(i + "-ForecastLow", "");
	        	    				editor.putString(i + "-ForecastHigh", "");
	        	    			}
	        	    			
	                			editor.commit();
	        				}
	        			}
	        		}
			    	} catch (Exception e) {}
					
					// Sent after every run, including runs that stored nothing or threw.
					Intent i = new Intent();
					i.setAction("com.meltetor.myclock2.weather.updated");
					sendBroadcast(i);
					
					wakeLock.release();
				}
			}, delay, period);}
	
	/**
	 * Cancels all pending runs; a task already executing finishes first.
	 */
	private void stop() {
	    if (timer != null) {
	            try {
	                    timer.cancel();
	            } catch(Exception e) {}
	    }
	}
}
