/*
 * Shows every weather condition the app can display as a row with its icon and label, drawn in the
 * user's alert colours so the user can preview them. Colours are read from preferences first
 * because both the icons and the text use the font and icon colour while the rows are built. The
 * background colour is applied to the window once all rows are added.
 */
package com.meltetor.myclock2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WeatherPreview extends Activity {
	SharedPreferences preferences;
	Resources resources;
	
	/**
	 * Both come from the AlertBackgroundColor and AlertFontAndIconColor preferences, falling back
	 * to the standard alert colours.
	 */
	int backgroundColor;
	int fontAndIconColor;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences  = PreferenceManager.getDefaultSharedPreferences(this);
		resources = this.getResources();
		
		readThemeColors();
		
		setContentView(R.layout.weather_preview);
		
		// This array and weatherIcons are paired by index, so both must keep the same order and
		// length. The loop runs over this array's length, so a shorter icon array throws.
		int[] weatherConditions = { 
				R.string.Sun, 
				R.string.Moon, 
				R.string.PartlyCloudy, 
				R.string.MostlyCloudy, 
				R.string.Cloudy, 
				R.string.ChanceOfRain, 
				R.string.Drizzle, 
				R.string.Rain, 
				R.string.Rainstorm, 
				R.string.Thunderstorm, 
				R.string.Sleet, 
				R.string.ChanceOfSnow, 
				R.string.Flurries, 
				R.string.Snow, 
				R.string.Snowstorm, 
				R.string.Icy, 
				R.string.Windy, 
				R.string.Dust, 
				R.string.FogOrMist, 
				R.string.Haze, 
				R.string.Smoke 
			};
		
		int[] weatherIcons = { 
				R.drawable.weather_sun, 
				R.drawable.weather_moon, 
				R.drawable.weather_partly_cloudy_sun, 
				R.drawable.weather_mostly_cloudy_sun, 
				R.drawable.weather_cloudy, 
				R.drawable.weather_chance_rain_sun, 
				R.drawable.weather_drizzle, 
				R.drawable.weather_rain, 
				R.drawable.weather_rainstorm, 
				R.drawable.weather_thunderstorm, 
				R.drawable.weather_rain_snow, 
				R.drawable.weather_chance_snow_sun, 
				R.drawable.weather_flurries, 
				R.drawable.weather_snow, 
				R.drawable.weather_snowstorm, 
				R.drawable.weather_icy, 
				R.drawable.weather_windy, 
				R.drawable.weather_dust, 
				R.drawable.weather_fog, 
				R.drawable.weather_haze, 
				R.drawable.weather_smoke 
			};
		
		// 10 dp converted to pixels for the current screen; at a density of 2.0 this is 20 px.
		int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		LinearLayout weatherPreviewContent = (LinearLayout)findViewById(R.id.WeatherPreviewContent);
		
		for (int i = 0; i < weatherConditions.length; i++) {
			LinearLayout weatherPreviewContentRow = new LinearLayout(this);
			// Each row spans the full width and is as tall as its content, with the icon first and
			// the centred label filling the rest.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			weatherPreviewContentRow.setLayoutParams(params);
			weatherPreviewContentRow.setGravity(Gravity.CENTER_VERTICAL);
			weatherPreviewContentRow.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			
			ImageView image = new ImageView(this);
			image.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The drawable is passed to ImageUtil.getColorOverlayImage together with the same
			// colour the label text uses.
			image.setImageDrawable(ImageUtil.getColorOverlayImage(resources.getDrawable(weatherIcons[i]), fontAndIconColor));
			weatherPreviewContentRow.addView(image);
			
			TextView text = new TextView(this);
			text.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			text.setText(resources.getText(weatherConditions[i]));
			text.setTextColor(fontAndIconColor);
			text.setGravity(Gravity.CENTER);
			weatherPreviewContentRow.addView(text);
			
			weatherPreviewContent.addView(weatherPreviewContentRow);
		}
		
		// Applied after the rows are built; it sets only the window background.
		setThemeColors();
	}
	
	private void readThemeColors() {
		backgroundColor = preferences.getInt("AlertBackgroundColor", resources.getColor(R.color.StandardAlertBackground));
		fontAndIconColor = preferences.getInt("AlertFontAndIconColor", resources.getColor(R.color.StandardAlertFontAndIcon));
	}
	
	private void setThemeColors() {
		getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
	}
}
