/*
 * Provides a preference dialog for editing the City setting. Its Test button looks up the typed
 * name through GoogleWeatherHandler on a background thread and shows the found city with its
 * current temperature, in Fahrenheit or Celsius according to UseFahrenheit. Confirming saves the
 * city and restarts WeatherService, starting it only when the city is non-empty and the update
 * interval is not "0".
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CityDialog extends DialogPreference implements DialogInterface.OnClickListener {
	private EditText city;
	private TextView text;
	private Button test;
	SharedPreferences preferences;
	private Context context;

	public CityDialog(Context cont, AttributeSet attrs) {
		super(cont, attrs);
		preferences = PreferenceManager.getDefaultSharedPreferences(cont);
		context = cont;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.city_dialog, null);
		text = (TextView) layout.findViewById(R.id.text);
		city = (EditText) layout.findViewById(R.id.city);
		test = (Button) layout.findViewById(R.id.test);
		// Starts the field with the saved city, or empty if none is saved.
		city.setText(preferences.getString("City", ""));
		test.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Handler h = new Handler();
				// The typed name is read on the UI thread before the worker thread starts, so the
				// thread never touches the EditText.
				final String name = city.getText().toString();
				// The lookup runs on a thread of its own, off the UI thread; the Runnable posted
				// to the Handler then shows the result on the UI thread, which created it.
				new Thread(new Runnable() {
					public void run() {
						final GoogleWeatherHandler gw = new GoogleWeatherHandler(name);
						h.post(new Runnable() {
							public void run() {
								// The city and temperature getters are used only after cityFound
								// confirms a match; otherwise the NoMatch text is shown.
								if (gw != null && gw.cityFound()) {
									if (preferences.getBoolean("UseFahrenheit", false))
										text.setText(gw.getCity() + ", " + gw.getCurrentWeather().getTempFahrenheit() + "°");
									else
										text.setText(gw.getCity() + ", " + gw.getCurrentWeather().getTempCelcius() + "°");
								} else {
									text.setText(R.string.NoMatch);
								}
							}
						});
					}
				}).start();
			}
		});
		return layout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button, such as cancel, leaves the saved city and the service untouched.
		if (which == DialogInterface.BUTTON_POSITIVE) {

			String c = city.getText().toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("City", c);
			// The new city is stored synchronously before the service is stopped and possibly
			// restarted.
			editor.commit();

			String cTime = preferences.getString("WeatherUpdateTime", "10800000");
			Intent service = new Intent(context, WeatherService.class);
			context.stopService(service);
			// Uses the typed value directly, so clearing the city leaves the weather service
			// stopped.
			if (!cTime.equals("0") && !c.equals(""))
				context.startService(service);
		}
	}

}
