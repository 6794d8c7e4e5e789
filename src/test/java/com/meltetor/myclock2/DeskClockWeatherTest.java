/*
 * Robolectric tests of the desk clock and weather features, checked through the views,
 * preferences, intents and broadcasts each screen leaves behind. They cover the desk clock's
 * styles, its brightness keys and dock launch, the city dialog's test lookup, Celsius handling in
 * GoogleWeatherHandler, and the service that fills the "Weather" preferences and broadcasts an
 * update. They also cover the clock, alarm and preview screens that read those values. Each test
 * writes its settings to the default or "Weather" preferences before it builds the activity or
 * service. Weather answers arrive on other threads, so the helpers poll with short sleeps and idle
 * the main looper until the shown text or the broadcast list changes.
 */
package com.meltetor.myclock2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeskClockWeatherTest {

	/**
	 * Robolectric's application, fetched again for each test in setUp.
	 */
	private Application app;
	/**
	 * Default shared preferences of that application, where tests store settings such as
	 * DeskClockStyle before a screen is built.
	 */
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Opens the desk clock as a user does: builds Main, clicks its clock button, then builds
	 * DeskClock from the exact intent Main started, so any extras Main adds are kept.
	 * getNextStartedActivity pops that intent, so the click must have started one.
	 */
	private DeskClock openDeskClock() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.actionbar_clock).performClick();
		return Robolectric.buildActivity(DeskClock.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Compares icons by the resource id Robolectric recorded when the drawable was loaded, not by
	 * pixels.
	 */
	private static int drawableId(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void everyStyleShowsTheTimeAndDateInTheThemeColours() {
		int colour = app.getResources().getColor(R.color.StandardDeskClockFontAndDetail);
		// Expected date such as "Mon 05 March" and a two-digit 12-hour hour such as "07", built
		// with the same patterns and the current time.
		String date = android.text.format.DateFormat.format("E dd MMMM", System.currentTimeMillis()).toString();
		String hour = android.text.format.DateFormat.format("hh", System.currentTimeMillis()).toString();
		// A fresh DeskClock is opened for each style after it is stored under DeskClockStyle.
		// Analog has a clock view instead of the digital hour text, so only the other styles check
		// the hour and its colour.
		for (AlarmDeskClockType style : AlarmDeskClockType.values()) {
			preferences.edit().putString("DeskClockStyle", style.name()).commit();
			DeskClock clock = openDeskClock();
			TextView dateText = (TextView) clock.findViewById(R.id.date);
			assertEquals(date, dateText.getText().toString());
			assertEquals(colour, dateText.getCurrentTextColor());
			if (style == AlarmDeskClockType.Analog) {
				assertNotNull(clock.findViewById(R.id.clock));
			} else {
				TextView hourText = (TextView) clock.findViewById(R.id.digital_time_hour);
				assertEquals(hour, hourText.getText().toString());
				assertEquals(colour, hourText.getCurrentTextColor());
			}
		}
	}

	@Test
	public void volumeKeysSetTheBrightnessWithinBoundsAndItIsKept() {
		// The controller is kept so this first activity can be paused, stopped and destroyed
		// before a second one is built.
		ActivityController<DeskClock> controller = Robolectric.buildActivity(DeskClock.class).setup();
		DeskClock clock = controller.get();
		// No HideStatusBar value has been stored yet, and the window is expected to be full
		// screen.
		assertTrue((clock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Twelve presses are expected to hit the 0.99 ceiling, and any presses beyond it must
		// leave it there.
		for (int i = 0; i < 12; i++) {
			clock.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		}
		assertEquals(0.99f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
		// One press up from the 0.01 floor gives 0.06, a step of 0.05. Going from 0.99 down to the
		// floor takes about 20 such steps, so 25 presses also test the lower clamp.
		for (int i = 0; i < 25; i++) {
			clock.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		}
		assertEquals(0.01f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
		clock.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The second activity starts at 0.06, the value left by the last press, so the brightness
		// outlives the first activity.
		controller.pause().stop().destroy();

		preferences.edit().putBoolean("HideStatusBar", false).commit();
		clock = Robolectric.buildActivity(DeskClock.class).setup().get();
		assertEquals(0.06f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0, clock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void dockingOpensTheDeskClockOnlyWhenSet() {
		app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT));
		// Idling the main looper lets the receiver handle the dock broadcast before the check.
		// With AutoOpenDeskClock unset, nothing may be started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		preferences.edit().putBoolean("AutoOpenDeskClock", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DeskClock.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Takes the latest dialog Robolectric saw as the one the City row opened. The cast fails if a
	 * dialog of another type came last.
	 */
	private AlertDialog openCityDialog() {
		PreferencesWeather screen = Robolectric.buildActivity(PreferencesWeather.class).setup().get();
		// The City entry is the first row of the screen's list.
		screen.getListView().performItemClick(null, 0, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the city, presses Test and waits for the answer, which comes from a thread of the dialog's own. */
	private static String test(AlertDialog dialog, String city) throws InterruptedException {
		// The result line's current text is kept so the loop can tell when the new answer has
		// replaced it.
		TextView text = (TextView) dialog.findViewById(R.id.text);
		String before = text.getText().toString();
		((EditText) dialog.findViewById(R.id.city)).setText(city);
		dialog.findViewById(R.id.test).performClick();
		// Polls at most 100 times at 50 ms, about 5 seconds, idling the main looper each time so
		// text posted from the worker thread is applied. If the answer never changes the text,
		// whatever is shown after the wait is returned.
		for (int i = 0; i < 100 && text.getText().toString().equals(before); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text.getText().toString();
	}

	@Test
	public void cityTestShowsTheTemperatureAndOkStartsTheService() throws Exception {
		AlertDialog dialog = openCityDialog();
		// A lower-case "oslo" still matches "Oslo, Norway", shown at -3 °C.
		assertEquals("Oslo, Norway, -3°", test(dialog, "oslo"));
		assertEquals(app.getString(R.string.NoMatch), test(dialog, "Atlantis"));
		preferences.edit().putBoolean("UseFahrenheit", true).commit();
		// With UseFahrenheit set, the same place shows 27°: -3 × 9/5 + 32 = 26.6, rounded to 27.
		assertEquals("Oslo, Norway, 27°", test(dialog, "Oslo, Norway"));
		// OK stores the typed city under City and starts WeatherService.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Oslo, Norway", preferences.getString("City", ""));
		assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void forecastTemperaturesAreKeptInCelsius() {
		// Index 0 of each forecast list is the first forecast day.
		GoogleWeatherHandler oslo = new GoogleWeatherHandler("Oslo");
		assertEquals(-6, oslo.getForecastWeather().get(0).getTempMinCelsius());
		assertEquals(-2, oslo.getForecastWeather().get(0).getTempMaxCelsius());
		// New York answers in US units: 2 °C comes as 36 °F and is turned back into 2 °C.
		GoogleWeatherHandler newYork = new GoogleWeatherHandler("new york");
		assertEquals(4, newYork.getForecastWeather().size());
		assertEquals(2, newYork.getForecastWeather().get(0).getTempMinCelsius());
		assertEquals(6, newYork.getForecastWeather().get(0).getTempMaxCelsius());
		// The current temperature is read back in Fahrenheit.
		assertEquals(39, newYork.getCurrentWeather().getTempFahrenheit());
		assertFalse(new GoogleWeatherHandler("Atlantis").cityFound());
	}

	/** Creates the service as the system does and waits for its first refresh, 5 s after. */
	private void refreshWeather(String city) throws Exception {
		preferences.edit().putString("City", city).commit();
		WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
		// Waits at most 15 seconds, checking every 100 ms, for a broadcast beyond those already
		// recorded. The count taken first lets the check below pick this refresh's broadcast at
		// index broadcasts.
		long end = System.currentTimeMillis() + 15000;
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		while (shadowOf(app).getBroadcastIntents().size() == broadcasts && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		service.onDestroy();
		// If no new broadcast came, get(broadcasts) throws IndexOutOfBoundsException, so a timeout
		// ends the test as an error.
		assertEquals("com.meltetor.myclock2.weather.updated", shadowOf(app).getBroadcastIntents().get(broadcasts).getAction());
	}

	@Test
	public void serviceStoresTheWeatherKeepsLeftOutFieldsAndBlanksUnknownCities() throws Exception {
		// The service writes to a separate preferences file named Weather. Mode 0 is
		// Context.MODE_PRIVATE.
		SharedPreferences weather = app.getSharedPreferences("Weather", 0);
		refreshWeather("Oslo");
		// Now… keys hold the current conditions, in Celsius and Fahrenheit. Numbered keys such as
		// 2-ForecastLow hold forecast days by index, starting at 0.
		assertEquals("Snow", weather.getString("NowCondition", ""));
		assertEquals("snow", weather.getString("NowConditionImg", ""));
		assertEquals("-3", weather.getString("NowCTemp", ""));
		assertEquals("27", weather.getString("NowFTemp", ""));
		assertEquals("cloudy", weather.getString("1-ForecastConditionImg", ""));
		assertEquals("-10", weather.getString("2-ForecastLow", ""));

		// Longyearbyen's reply leaves the current conditions out, so they stay as they were.
		refreshWeather("Longyearbyen");
		assertEquals("-3", weather.getString("NowCTemp", ""));
		assertEquals("snow", weather.getString("NowConditionImg", ""));
		assertEquals("-20", weather.getString("0-ForecastLow", ""));

		// For an unknown city the keys are written as empty strings. The "x" default proves they
		// exist, blank, rather than being removed.
		refreshWeather("Atlantis");
		assertEquals("", weather.getString("NowCTemp", "x"));
		assertEquals("", weather.getString("NowConditionImg", "x"));
		assertEquals("", weather.getString("3-ForecastDay", "x"));
	}

	@Test
	public void weatherClockAndWeatherAlarmShowTheCondition() {
		// Writes the stored weather straight into the Weather file, where the service would put
		// it, before the clock opens.
		app.getSharedPreferences("Weather", 0).edit().putString("NowConditionImg", "sunny").putString("NowCTemp", "21").commit();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// A sunny condition shows the sun from 06:00 through 18:59 and the moon at other hours.
		int sunOrMoon = hour >= 6 && hour <= 18 ? R.drawable.weather_sun : R.drawable.weather_moon;
		preferences.edit().putString("DeskClockStyle", "Weather").commit();
		DeskClock clock = openDeskClock();
		assertEquals("21°", ((TextView) clock.findViewById(R.id.TemperatureFont)).getText().toString());
		assertEquals(sunOrMoon, drawableId((ImageView) clock.findViewById(R.id.DeskClockWeatherImage)));
		// A new refresh is shown at once.
		app.getSharedPreferences("Weather", 0).edit().putString("NowConditionImg", "fog").putString("NowCTemp", "4").commit();
		// The action the service broadcasts after a refresh. The open clock reloads the
		// temperature and icon from the Weather file.
		app.sendBroadcast(new Intent("com.meltetor.myclock2.weather.updated"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4°", ((TextView) clock.findViewById(R.id.TemperatureFont)).getText().toString());
		assertEquals(R.drawable.weather_fog, drawableId((ImageView) clock.findViewById(R.id.DeskClockWeatherImage)));

		// A one-off alarm of Weather type is stored and activated so AlarmAlert can load it by its
		// AlarmId extra.
		Alarm alarm = MainTest.store("Weather", 7, 0, AlarmRepeatType.None);
		alarm.Type = AlarmType.Weather;
		new AlarmHandler(app).setAlarmActivated(alarm);
		AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, new Intent(app, AlarmAlert.class).putExtra("AlarmId", alarm.Id)).setup().get();
		// Runs the tasks the alert posts for up to three seconds ahead before its views are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("4°", ((TextView) alert.findViewById(R.id.TemperatureFont)).getText().toString());
		assertEquals(R.drawable.weather_fog, drawableId((ImageView) alert.findViewById(R.id.AlertTypeImage)));
	}

	@Test
	public void previewListsEveryIconAndTheIntervalRestartsTheService() {
		WeatherPreview preview = Robolectric.buildActivity(WeatherPreview.class).setup().get();
		LinearLayout content = (LinearLayout) preview.findViewById(R.id.WeatherPreviewContent);
		// One row per weather icon, 21 in all. Each row has the image at child 0 and the label at
		// child 1.
		assertEquals(21, content.getChildCount());
		LinearLayout first = (LinearLayout) content.getChildAt(0);
		assertEquals(app.getString(R.string.Sun), ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals(R.drawable.weather_sun, drawableId((ImageView) first.getChildAt(0)));

		PreferencesWeather screen = Robolectric.buildActivity(PreferencesWeather.class).setup().get();
		// The fourth preference, index 3, opens WeatherPreview.
		assertEquals(WeatherPreview.class.getName(), screen.getPreferenceScreen().getPreference(3).getIntent().getComponent().getClassName());
		ListPreference interval = (ListPreference) screen.findPreference("WeatherUpdateTime");
		preferences.edit().putString("City", "Oslo").commit();
		// Calls the listener as a choice from the list would, with a city already stored. 3600000
		// ms is one hour.
		interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3600000");
		assertEquals("3600000", preferences.getString("WeatherUpdateTime", ""));
		// A non-zero interval stops and then starts the service again, while an interval of 0 only
		// stops it.
		assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "0");
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
