/*
 * Robolectric tests for the preference screens: each opens a PreferenceActivity, drives
 * preferences by calling their listeners directly, and checks the values in the default
 * SharedPreferences and their effects elsewhere. Those effects include the defaults of newly
 * stored alarms, the alert screen's buttons, the notification, dialog previews and theme files
 * under external storage. change copies the framework's order, asking the change listener before
 * storing a value, so a refused value never reaches the preferences. Dialogs are confirmed through
 * their buttons and the main looper is idled, so asserts run after the click's posted work.
 */
package com.meltetor.myclock2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		// The same preferences file the screens write to, so asserts can read results straight
		// from it.
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Builds the screen through the whole create, start and resume cycle, so its preferences and
	 * listeners are in place.
	 */
	private static <T extends PreferenceActivity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static void click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		// Calls the click listener directly; a preference without one throws NullPointerException
		// here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only ListPreference with a String and CheckBoxPreference with a Boolean are handled; any
	 * other pairing fails its cast with ClassCastException.
	 */
	private static void change(PreferenceActivity screen, String key, Object value) {
		Preference preference = screen.findPreference(key);
		if (preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue((String) value);
			} else {
				((CheckBoxPreference) preference).setChecked((Boolean) value);
			}
		}
	}

	@Test
	public void mainMenuOpensTheSettingsAndEachSubScreen() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
		List<String> targets = new ArrayList<String>();
		// Collects, in screen order, the short class name of every preference that opens another
		// screen; preferences without an intent are skipped.
		for (int i = 0; i < settings.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			Preference preference = (Preference) settings.getPreferenceScreen().getRootAdapter().getItem(i);
			if (preference.getIntent() != null) {
				// The short name drops the app's package, so PreferencesAlarm in it reads
				// ".PreferencesAlarm".
				targets.add(preference.getIntent().getComponent().getShortClassName());
			}
		}
		assertEquals(java.util.Arrays.asList(".PreferencesAlarm", ".PreferencesDesign", ".PreferencesDeskClock", ".PreferencesWeather", ".PreferencesOther"), targets);
		for (Class<? extends PreferenceActivity> screen : java.util.Arrays.asList(PreferencesAlarm.class, PreferencesDesign.class,
				PreferencesDeskClock.class, PreferencesOther.class, PreferencesWeather.class)) {
			// Each sub-screen must build and hold at least one preference.
			assertTrue(open(screen).getPreferenceScreen().getPreferenceCount() > 0);
		}
	}

	@Test
	public void contactMeMailsAndChangelogShows() {
		Preferences settings = open(Preferences.class);
		click(settings, "ContactMe");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mail intent, whose first recipient is the app's contact
		// address.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.MyEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(settings, "Changelog");
		assertEquals(app.getString(R.string.Changelog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void alarmSettingsBecomeTheNewAlarmsDefaultsAndTheRingingRules() {
		PreferencesAlarm screen = open(PreferencesAlarm.class);
		// Timeout time is off until a timeout type is chosen, and Flip is off because the emulated
		// device has no accelerometer yet.
		assertFalse(screen.findPreference("TimeOutFunctionalityTime").isEnabled());
		assertFalse(screen.findPreference("FlipFunctionality").isEnabled());
		change(screen, "TimeOutFunctionalityType", "Dismiss");
		assertTrue(screen.findPreference("TimeOutFunctionalityTime").isEnabled());
		// Times are stored as strings of milliseconds: 300000 is five minutes and 120000 two
		// minutes.
		change(screen, "TimeOutFunctionalityTime", "300000");
		change(screen, "SnoozeTime", "120000");
		change(screen, "DismissMathProblem", "EasyProblem");
		change(screen, "AlarmButtons", "Dismiss");
		// An alarm stored after the changes takes them as its defaults.
		Alarm alarm = MainTest.store("Defaults", 7, 0, AlarmRepeatType.None);
		assertEquals(AlarmActionType.Dismiss, alarm.TimeOutType);
		assertEquals(300000, alarm.TimeOutTime);
		assertEquals(120000, alarm.SnoozeTime);
		assertEquals(AlarmMathProblemType.EasyProblem, alarm.DismissMathProblem);
		AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, new Intent(app, AlarmAlert.class).putExtra("AlarmId", alarm.Id)).setup().get();
		// With AlarmButtons set to Dismiss the alert screen hides its Snooze button.
		assertEquals(View.GONE, alert.findViewById(R.id.Snooze).getVisibility());

		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// A new screen is opened because sensor presence is read when the screen is built; with an
		// accelerometer present Flip becomes available.
		assertTrue(open(PreferencesAlarm.class).findPreference("FlipFunctionality").isEnabled());
	}

	@Test
	public void dateFormatShowsTodayAndRedrawsAndSundayToggles() {
		PreferencesOther screen = open(PreferencesOther.class);
		ListPreference dateFormat = (ListPreference) screen.findPreference("DateFormat");
		String[] formats = app.getResources().getStringArray(R.array.DateFormatValues);
		// Each date format entry reads as today's date rendered in that format; index 4 is the one
		// compared.
		assertEquals(android.text.format.DateFormat.format(formats[4], System.currentTimeMillis()).toString(), dateFormat.getEntries()[4].toString());
		MainTest.store("Formatted", 7, 0, AlarmRepeatType.None);
		// Only growth is checked, so broadcasts sent before the change are counted first.
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		change(screen, "DateFormat", "yyyy-MM-dd");
		assertEquals("yyyy-MM-dd", preferences.getString("DateFormat", ""));
		assertTrue(shadowOf(app).getBroadcastIntents().size() > broadcasts);
		String shown = shadowOf(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1)).getContentText().toString();
		// Notification 1 then starts with the date in the new pattern: four digits, dash, two
		// digits, dash, two digits and a space.
		assertTrue(shown.matches("\\d{4}-\\d\\d-\\d\\d .*"));

		change(screen, "SundayAsFirstDay", true);
		assertTrue(preferences.getBoolean("SundayAsFirstDay", false));
		change(screen, "SundayAsFirstDay", false);
		assertFalse(preferences.getBoolean("SundayAsFirstDay", true));
	}

	@Test
	public void colourPickerStoresOnOkAndKeepsOnCancel() {
		PreferencesDesign screen = open(PreferencesDesign.class);
		click(screen, "FontColorPicker");
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ColorPickerView view = (ColorPickerView) picker.findViewById(R.id.color_picker_view);
		// Lays the view out at 320 by 280 pixels so the touch coordinates below land on its square
		// and hue bar.
		view.layout(0, 0, 320, 280);
		// Top right of the square: full saturation and value, at the hue picked at the top of the bar.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 270, 0, 0));
		assertEquals(Color.RED, picker.getColor());
		assertEquals(Color.RED, ((ColorDrawable) picker.findViewById(R.id.new_color_panel).getBackground()).getColor());
		// The old colour panel shows the colour stored before the dialog opened, the standard font
		// colour since none has been saved.
		assertEquals(app.getResources().getColor(R.color.StandardFont), ((ColorDrawable) picker.findViewById(R.id.old_color_panel).getBackground()).getColor());
		// Dragged past the bottom of the square: black.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 265, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 300, 0));
		assertEquals(Color.BLACK, picker.getColor());
		// Cancel drops the picked black, so FontColor is still not stored.
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(preferences.contains("FontColor"));

		click(screen, "FontColorPicker");
		picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		view = (ColorPickerView) picker.findViewById(R.id.color_picker_view);
		view.layout(0, 0, 320, 280);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 270, 0, 0));
		// Whatever colour this one touch gives, OK must store it and Main must draw its text in
		// it.
		int chosen = picker.getColor();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chosen, preferences.getInt("FontColor", 0));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(chosen, ((TextView) main.findViewById(R.id.no_alarms_text)).getCurrentTextColor());

		// The alpha slider is hidden: OK without a touch keeps the translucent widget background.
		click(screen, "WidgetBackgroundColorPicker");
		((ColorPickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value is black with alpha 0xCC out of 0xFF.
		assertEquals(0xCC000000, preferences.getInt("WidgetBackgroundColor", 0));
	}

	@Test
	public void notificationStyleAndPreviews() {
		MainTest.store("Styled", 7, 0, AlarmRepeatType.None);
		PreferencesDesign screen = open(PreferencesDesign.class);
		change(screen, "NotificationIconStyle", "Blue");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Changing the icon style re-posts notification 1 with the blue icon.
		assertEquals(R.drawable.notification_blue, shadowOf(notifications).getNotification(1).icon);
		change(screen, "NextAlarmTitleInNotification", true);
		assertEquals(app.getString(R.string.NextAlarm), shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());

		click(screen, "PreviewAlert");
		assertEquals(AlarmAlertPreview.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, "PreviewDeskClock");
		assertEquals(DeskClock.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The preview dialog must use the colour in the preferences at the time of the click, not
		// the one when the screen opened.
		preferences.edit().putInt("WidgetBackgroundColor", Color.GREEN).commit();
		assertTrue(screen.findPreference("PreviewWidget").isEnabled());
		click(screen, "PreviewWidget");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout widget = (LinearLayout) shadowOf(dialog).getView();
		assertEquals(Color.GREEN, ((ColorDrawable) widget.findViewById(R.id.WidgetBackground).getBackground()).getColor());
		assertEquals(app.getString(R.string.Test), ((TextView) widget.findViewById(R.id.WidgetTitle)).getText().toString());
	}

	/**
	 * The theme folder, "Themes" inside "myClock 2" on external storage, where export writes and
	 * import reads.
	 */
	private static File themes() {
		return new File(new File(Environment.getExternalStorageDirectory(), "myClock 2"), "Themes");
	}

	@Test
	public void themesAreExportedNumberedImportedAndRemoved() throws Exception {
		PreferencesDesign screen = open(PreferencesDesign.class);
		click(screen, "ImportThemeColors");
		// With no theme files yet, import only shows a toast.
		assertEquals(app.getString(R.string.NoThemes), ShadowToast.getTextOfLatestToast());

		preferences.edit().putInt("FontColor", Color.MAGENTA).putInt("BackgroundColor", Color.YELLOW).commit();
		String today = android.text.format.DateFormat.format("dd-MM-yyyy", System.currentTimeMillis()).toString();
		for (int i = 0; i < 2; i++) {
			click(screen, "ExportThemeColors");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.TheThemeHasBeenSaved), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(new File(themes(), today + ".mct").exists());
		// Two exports on one day: the first is named by the date, the second gets "(1)" before the
		// extension.
		assertTrue(new File(themes(), today + "(1).mct").exists());

		// Colours are changed after export so that importing visibly restores magenta and yellow.
		preferences.edit().putInt("FontColor", Color.CYAN).putInt("BackgroundColor", Color.GRAY).commit();
		click(screen, "ImportThemeColors");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.MAGENTA, preferences.getInt("FontColor", 0));
		assertEquals(Color.YELLOW, preferences.getInt("BackgroundColor", 0));
		// A colour never set before export comes back as its standard default.
		assertEquals(app.getResources().getColor(R.color.StandardWidgetDayMarked), preferences.getInt("WidgetDayMarkedColor", 0));

		click(screen, "ImportThemeColors");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		String first = dialog.getListView().getAdapter().getItem(0).toString();
		// The neutral button deletes the first listed theme file, leaving one.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(themes(), first + ".mct").exists());
		assertEquals(1, themes().listFiles().length);

		// A theme file that holds another setting too: only its colours are taken.
		preferences.edit().putString("SnoozeTime", "300000").commit();
		FileWriter shared = new FileWriter(new File(themes(), "shared.mct"));
		// Writes a theme whose JSON also holds SnoozeTime, to check that import takes only colour
		// keys.
		shared.write("{\"FontColor\": " + Color.BLUE + ", \"SnoozeTime\": 1}");
		shared.close();
		click(screen, "ImportThemeColors");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The listing order is not assumed, so the row of "shared" is found by name.
		int position = dialog.getListView().getAdapter().getItem(0).toString().equals("shared") ? 0 : 1;
		shadowOf(dialog).clickOnItem(position);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.BLUE, preferences.getInt("FontColor", 0));
		// SnoozeTime keeps its value, so only colours were imported.
		assertEquals("300000", preferences.getString("SnoozeTime", ""));
	}
}
