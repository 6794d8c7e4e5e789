/*
 * Robolectric tests of Main's alarm list: the empty state, row order and formatting, repeat-day
 * marks with the Sunday-first option, thinner rows, action bar buttons and their long-press
 * labels, and the two-pane tablet layout. The static store helper is also used by the other test
 * classes, to put an alarm into storage through AlarmHandler before a screen opens. Rows are built
 * straight from the list's adapter, so each read reflects the settings current at that moment.
 */
package com.meltetor.myclock2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Application app;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts Main as the launcher does. */
	private Main launch() {
		// The package's launch intent, so Main starts with the intent the launcher would send.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** Stores an alarm at the given time of day through the program's own handler. */
	static Alarm store(String title, int hour, int minute, AlarmRepeatType repeat, boolean... days) {
		AlarmHandler handler = new AlarmHandler(RuntimeEnvironment.getApplication());
		Alarm alarm = handler.getNewAlarm();
		// Only hour, minute and second are set on today's date; the milliseconds stay those of the
		// current moment.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		alarm.Title = title;
		alarm.FirstTime = time.getTime();
		alarm.RepeatType = repeat;
		// Days are copied into RepeatDays from index 0, Monday first. Fewer than seven leave the
		// rest as getNewAlarm made them.
		for (int i = 0; i < days.length; i++) {
			alarm.RepeatDays[i] = days[i];
		}
		handler.saveAlarm(alarm);
		// Read back so callers get the stored alarm, with its Id and the NextTime the handler
		// worked out.
		return handler.getAlarmFromId(alarm.Id);
	}

	/**
	 * Builds a fresh row with no recycled view, so a setting changed after launch shows in the
	 * next row built.
	 */
	private static View row(Main main, int position) {
		ListView list = main.listView;
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyListShowsNoAlarms() {
		Main main = launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_alarms_indicator).getVisibility());
		assertEquals(0, main.listView.getAdapter().getCount());
	}

	@Test
	public void storedAlarmsAreListedInNextRingOrder() {
		Calendar now = Calendar.getInstance();
		// One alarm a minute ago rings tomorrow, one in two hours' time rings today.
		Calendar past = (Calendar) now.clone();
		past.add(Calendar.MINUTE, -1);
		Calendar soon = (Calendar) now.clone();
		soon.add(Calendar.HOUR_OF_DAY, 2);
		store("Later", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), AlarmRepeatType.None);
		Alarm first = store("Sooner", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), AlarmRepeatType.None);

		Main main = launch();
		assertEquals(View.GONE, main.findViewById(R.id.no_alarms_indicator).getVisibility());
		// A one-off alarm already past today rings tomorrow, so the two-hour alarm is listed
		// first.
		assertEquals(2, main.listView.getAdapter().getCount());
		View row = row(main, 0);
		assertEquals("Sooner", text(row, R.id.list_title));
		// Twelve-hour time upper-cased, as in "09:05 PM".
		assertEquals(android.text.format.DateFormat.format("hh:mm aa", first.NextTime).toString().toUpperCase(), text(row, R.id.list_time));
		assertEquals(android.text.format.DateFormat.format("E dd MMMM", first.NextTime).toString(), text(row, R.id.list_date));
		assertEquals("Later", text(row(main, 1), R.id.list_title));
	}

	@Test
	public void repeatDaysAreMarkedAndSundayCanComeFirst() {
		// Monday and Sunday.
		store("Weekly", 7, 0, AlarmRepeatType.Custom, true, false, false, false, false, false, true);
		Main main = launch();
		View row = row(main, 0);
		// A marked day has a drawable background other than a plain ColorDrawable, and an unmarked
		// day has a ColorDrawable.
		assertTrue(row.findViewById(R.id.monday).getBackground() != null && !(row.findViewById(R.id.monday).getBackground() instanceof ColorDrawable));
		assertTrue(row.findViewById(R.id.tuesday).getBackground() instanceof ColorDrawable);
		assertFalse(row.findViewById(R.id.sunday).getBackground() instanceof ColorDrawable);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SundayAsFirstDay", true).commit();
		// The same Main is kept and only the row is rebuilt, which is enough for the new setting
		// to apply.
		row = row(main, 0);
		// Sunday moves to the first slot and Monday to the second.
		assertFalse(row.findViewById(R.id.monday).getBackground() instanceof ColorDrawable);
		assertFalse(row.findViewById(R.id.tuesday).getBackground() instanceof ColorDrawable);
		assertTrue(row.findViewById(R.id.sunday).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void thinnerRowsUseTheSmallLine() {
		store("Thin", 7, 0, AlarmRepeatType.None);
		Main main = launch();
		float normal = ((TextView) row(main, 0).findViewById(R.id.list_time)).getTextSize();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ThinnerRows", true).commit();
		// Compared against the size read before the setting, not against a fixed value.
		assertTrue(((TextView) row(main, 0).findViewById(R.id.list_time)).getTextSize() < normal);
	}

	@Test
	public void actionbarButtonsStartTheirScreens() {
		Main main = launch();
		// Each getNextStartedActivity call pops one started intent, so the checks read them in
		// click order.
		main.findViewById(R.id.actionbar_clock).performClick();
		assertEquals(DeskClock.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.actionbar_playlists).performClick();
		assertEquals(Playlists.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.actionbar_add).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
		assertEquals("New", edit.getStringExtra("SaveType"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressShowsTheButtonLabel() {
		Main main = launch();
		// performLongClick returns true when the long press was handled.
		assertTrue(main.findViewById(R.id.actionbar_playlists).performLongClick());
		assertEquals(app.getString(R.string.Playlists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void tabletShowsTwoPanesAndOpensTheEditorBeside() {
		store("Pane", 7, 0, AlarmRepeatType.None);
		Main main = launch();
		assertTrue(main.isTablet);
		assertEquals(View.GONE, main.findViewById(R.id.actionbar_save).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.actionbar_cancel).getVisibility());

		// On a tablet, tapping a row opens the editor fragment beside the list instead of starting
		// Edit, and swaps add for save in the action bar.
		main.listView.performItemClick(row(main, 0), 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment));
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_save).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.actionbar_add).getVisibility());

		// Cancel removes the fragment and shows the add button again.
		main.findViewById(R.id.actionbar_cancel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_add).getVisibility());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment));

		// A new alarm is made and saved in the pane.
		main.findViewById(R.id.actionbar_add).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((TextView) main.findViewById(R.id.title)).setText("From the pane");
		main.findViewById(R.id.actionbar_save).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The new alarm appears in both the list and storage, and the pane closes back to the add
		// button.
		assertEquals(2, main.listView.getAdapter().getCount());
		assertEquals(2, new AlarmHandler(app).getAllAlarms().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_add).getVisibility());
	}
}
