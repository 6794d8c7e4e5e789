/*
 * Robolectric tests of the alarm editor and of what a save sets off: the stored alarm, its
 * AlarmManager schedule, a toast, the status notification, the FirstAlarm preferences and the
 * widget broadcast. They also check repeat days, change detection and the save prompt on Back, and
 * cloning and removing through Main's context menu. The row checkbox, the signal and sound
 * choosers, notification icon styles, the next-ring calculation and the 4x1 widget are covered
 * too. Edit is opened by intent with a SaveType of New, Update or Clone and an AlarmId, and saves
 * go through the action bar button. The results are then read back through AlarmHandler.
 */
package com.meltetor.myclock2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	private Application app;
	/**
	 * Built from the same application the screens use, so the tests read back what the screens
	 * store.
	 */
	private AlarmHandler handler;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		handler = new AlarmHandler(app);
	}

	@After
	public void tearDown() {
		// Clears the media.root property that one test points at an empty folder, so a failing run
		// of that test does not leave it set for the next one.
		System.clearProperty("media.root");
	}

	/**
	 * Builds Edit with the SaveType and AlarmId extras; -1 is passed with New. Idles the main
	 * looper so work posted during setup has run before the views are read.
	 */
	private Edit open(String saveType, int alarmId) {
		Intent intent = new Intent(app, Edit.class).putExtra("SaveType", saveType).putExtra("AlarmId", alarmId);
		Edit edit = Robolectric.buildActivity(Edit.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
	}

	/**
	 * The app's notification with id 1, or null when none is posted.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/**
	 * Actions of every broadcast sent so far, in order.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/**
	 * Saves through the action bar and checks that the editor is closing, as each save in these
	 * tests expects.
	 */
	private void save(Edit edit) {
		edit.findViewById(R.id.actionbar_save).performClick();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void newAlarmIsStoredScheduledAndAnnounced() {
		Edit edit = open("New", -1);
		assertEquals("Bell", ((Button) edit.findViewById(R.id.signal)).getText().toString());
		((EditText) edit.findViewById(R.id.title)).setText("Wake up");
		save(edit);

		ArrayList<Alarm> stored = handler.getAllAlarms();
		assertEquals(1, stored.size());
		Alarm alarm = stored.get(0);
		assertEquals("Wake up", alarm.Title);
		assertTrue(alarm.Active);
		assertEquals(AlarmSignalType.AlarmFromPhone, alarm.SignalType);
		assertTrue(alarm.SignalUrl.endsWith("Bell.wav"));
		// 540000 ms is a nine-minute snooze.
		assertEquals(540000, alarm.SnoozeTime);
		assertEquals(AlarmActionType.Disabled, alarm.TimeOutType);

		ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
		// The schedule fires exactly at NextTime, and an interval of 0 makes it a one-off.
		assertEquals(alarm.NextTime.getTime(), scheduled.triggerAtTime);
		assertEquals(0, scheduled.interval);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.TimeLeftUntilAlarm)));
		assertEquals(R.drawable.notification_grey, notification().icon);
		// The FirstAlarm file records the next ring time and its title.
		assertEquals(alarm.NextTime.getTime(), app.getSharedPreferences("FirstAlarm", 0).getLong("FirstAlarm", -1));
		assertEquals("Wake up", app.getSharedPreferences("FirstAlarm", 0).getString("FirstTitle", ""));
		assertTrue(broadcasts().contains("com.meltetor.myclock2.widget.update"));
	}

	@Test
	public void newAlarmTakesTheDefaultsOfTheSettings() {
		// 300000 ms is five minutes, and Snooze as the timeout kind enables the timeout time
		// field.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SnoozeTime", "300000")
				.putString("TimeOutFunctionalityType", "Snooze").putString("Vibration", "SoftVibration").commit();
		Edit edit = open("New", -1);
		assertTrue(edit.findViewById(R.id.timeout_time).isEnabled());
		save(edit);
		Alarm alarm = handler.getAllAlarms().get(0);
		assertEquals(300000, alarm.SnoozeTime);
		assertEquals(AlarmActionType.Snooze, alarm.TimeOutType);
		assertEquals(AlarmVibrationType.SoftVibration, alarm.Vibration);
	}

	@Test
	public void repeatingAlarmsAreScheduledDaily() {
		Edit edit = open("New", -1);
		((Spinner) edit.findViewById(R.id.repeat)).setSelection(AlarmRepeatType.EveryWeekDay.ordinal());
		save(edit);
		Alarm alarm = handler.getAllAlarms().get(0);
		assertEquals(AlarmRepeatType.EveryWeekDay, alarm.RepeatType);
		// Index 0 is Monday and 6 is Sunday, so EveryWeekDay ticks Monday to Friday.
		assertArrayEquals(new boolean[] { true, true, true, true, true, false, false }, alarm.RepeatDays);
		Calendar next = Calendar.getInstance();
		next.setTime(alarm.NextTime);
		assertNotEquals(Calendar.SATURDAY, next.get(Calendar.DAY_OF_WEEK));
		assertNotEquals(Calendar.SUNDAY, next.get(Calendar.DAY_OF_WEEK));
		// Weekday repeats are scheduled with a one-day interval, not a weekly one.
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().getNextScheduledAlarm().interval);
	}

	@Test
	public void customRepeatKeepsAtLeastOneDay() {
		Edit edit = open("New", -1);
		Spinner repeat = (Spinner) edit.findViewById(R.id.repeat);
		repeat.setSelection(AlarmRepeatType.Custom.ordinal());
		// The idle lets the spinner's selection handler run, which shows the day boxes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.custom).getVisibility());
		int[] boxes = { R.id.mon, R.id.tues, R.id.wednes, R.id.thurs, R.id.fri, R.id.satur, R.id.sun };
		// Clicks each box in turn from Monday to Sunday, and only Sunday ends up ticked.
		for (int box : boxes) {
			edit.findViewById(box).performClick();
		}
		// The last box stays ticked: Sunday alone.
		assertTrue(((CheckBox) edit.findViewById(R.id.sun)).isChecked());
		save(edit);
		Alarm alarm = handler.getAllAlarms().get(0);
		assertArrayEquals(new boolean[] { false, false, false, false, false, false, true }, alarm.RepeatDays);
		Calendar next = Calendar.getInstance();
		next.setTime(alarm.NextTime);
		// With Sunday as the only day, the next ring falls on a Sunday.
		assertEquals(Calendar.SUNDAY, next.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void editOpensTheStoredValuesAndBackAsksToSave() {
		// All seven days are ticked, and the alarm is stored inactive so that reactivation by the
		// update can be seen.
		Alarm alarm = MainTest.store("Gym", 6, 30, AlarmRepeatType.EveryDay, true, true, true, true, true, true, true);
		alarm.Active = false;
		handler.setAlarmActivated(alarm);

		Edit edit = open("Update", alarm.Id);
		assertEquals("Gym", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		assertEquals(AlarmRepeatType.EveryDay.ordinal(), ((Spinner) edit.findViewById(R.id.repeat)).getSelectedItemPosition());
		// Back with no change closes at once.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.isFinishing());

		// A fresh Edit for the same alarm, since the first one has finished.
		edit = open("Update", alarm.Id);
		((EditText) edit.findViewById(R.id.title)).setText("Gym class");
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(edit.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.DontSave), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Positive saves, and the negative button is labelled DontSave.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(edit.isFinishing());
		Alarm updated = handler.getAlarmFromId(alarm.Id);
		assertEquals("Gym class", updated.Title);
		// ActivateAfterEditing is on by default.
		assertTrue(updated.Active);
		// Updating keeps a single alarm instead of adding a second.
		assertEquals(1, handler.getAllAlarms().size());
	}

	@Test
	public void changeDetectionFollowsTheRepeatKind() {
		// Custom repeat on Monday and Wednesday only.
		Alarm alarm = MainTest.store("Days", 6, 30, AlarmRepeatType.Custom, true, false, true, false, false, false, false);
		Edit edit = open("Update", alarm.Id);
		AlarmEditFragment fragment = edit.editFragment;
		// confirmSaveIfChangedOrNew is called directly: it returns true only when the form differs
		// from the stored alarm.
		assertFalse(fragment.confirmSaveIfChangedOrNew());
		edit.findViewById(R.id.wednes).performClick();
		assertTrue(fragment.confirmSaveIfChangedOrNew());
		// A second click on Wednesday restores the stored days, so the form counts as unchanged
		// again.
		edit.findViewById(R.id.wednes).performClick();
		assertFalse(fragment.confirmSaveIfChangedOrNew());
		// Hidden day boxes don't count once the repeat kind is None, but the kind itself does.
		((Spinner) edit.findViewById(R.id.repeat)).setSelection(AlarmRepeatType.None.ordinal());
		assertTrue(fragment.confirmSaveIfChangedOrNew());
	}

	/** A context menu item for the given list row, as the list's long press gives it. */
	static RoboMenuItem contextItem(int id, final int position) {
		// Overrides getMenuInfo so the activity receives an AdapterContextMenuInfo holding the row
		// position, with a null view and an id of 0.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void cloneStoresACopyAndRemoveDeletes() {
		Alarm alarm = MainTest.store("Original", 8, 0, AlarmRepeatType.None);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Item id 2 on the only row starts Edit with SaveType Clone and the original's values.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(2, 0));
		Intent clone = shadowOf(main).getNextStartedActivity();
		assertEquals("Clone", clone.getStringExtra("SaveType"));
		Edit edit = Robolectric.buildActivity(Edit.class, clone).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Original", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		save(edit);
		assertEquals(2, handler.getAllAlarms().size());

		main = Robolectric.buildActivity(Main.class).setup().get();
		// The original's position is taken from getAllAlarmsSorted, as the order of Main's list.
		// The clone has the same time, so either could be first.
		int position = handler.getAllAlarmsSorted().get(0).Id == alarm.Id ? 0 : 1;
		// Item id 3 removes the alarm at that position.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(3, position));
		assertNull(handler.getAlarmFromId(alarm.Id));
		assertEquals(1, main.listView.getAdapter().getCount());
		// Removing broadcasts a close action that ends with the alarm's id.
		assertTrue(broadcasts().contains("com.meltetor.myclock2.close.alarm." + alarm.Id));
	}

	@Test
	public void rowCheckboxDeactivatesAndReactivates() {
		Alarm alarm = MainTest.store("Toggle", 8, 0, AlarmRepeatType.None);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.listView;
		View row = list.getAdapter().getView(0, null, list);
		// The row's active checkbox has view id 0.
		CheckBox active = (CheckBox) row.findViewById(0);
		assertTrue(active.isChecked());
		active.performClick();
		assertFalse(handler.getAlarmFromId(alarm.Id).Active);
		assertNull(alarms().getNextScheduledAlarm());
		assertNull(notification());
		// The default of 0 proves -1 was actually written once no alarm is active.
		assertEquals(-1, app.getSharedPreferences("FirstAlarm", 0).getLong("FirstAlarm", 0));
		assertTrue(broadcasts().contains("com.meltetor.myclock2.close.alarm." + alarm.Id));
		// Ticking again restores Active, the schedule and the notification.
		active.performClick();
		assertTrue(handler.getAlarmFromId(alarm.Id).Active);
		assertNotNull(alarms().getNextScheduledAlarm());
		assertNotNull(notification());
	}

	@Test
	public void signalChooserPreviewsAndTakesASound() {
		Edit edit = open("New", -1);
		Button signal = (Button) edit.findViewById(R.id.signal);
		signal.performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// The types list is clicked by AlarmSignalType ordinal, so its rows must follow the enum's
		// order, with AlarmFromSDCard at row 1.
		assertEquals(app.getString(R.string.AlarmFromSDCard), types.getListView().getAdapter().getItem(1).toString());
		shadowOf(types).clickOnItem(AlarmSignalType.AlarmFromSD.ordinal());
		// Picking a source opens a second dialog listing that source's sounds.
		AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(types, sounds);
		assertEquals("Siren", sounds.getListView().getAdapter().getItem(0).toString());
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each MediaPlayer shadow as it is created, so the preview started by tapping a
		// sound can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		shadowOf(sounds).clickOnItem(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The preview plays the same URL that SignalHandler reports for Siren.
		assertTrue(players.get(0).getDataSource().equals(org.robolectric.shadows.util.DataSource.toDataSource(handlerSignal("Siren"))));
		// Positive takes the chosen sound and sets it as the button's text.
		sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Siren", signal.getText().toString());
		save(edit);
		Alarm alarm = handler.getAllAlarms().get(0);
		assertEquals(AlarmSignalType.AlarmFromSD, alarm.SignalType);
		assertTrue(alarm.SignalUrl.endsWith("Siren.wav"));
	}

	/**
	 * Finds a sound's URL by name in the SD list, or null when no name matches.
	 */
	private String handlerSignal(String name) {
		for (Signal sound : new SignalHandler(app).getAlarmSignalsFromSd()) {
			if (sound.Name.equals(name)) {
				return sound.Url;
			}
		}
		return null;
	}

	@Test
	public void emptySourceToastsNoneAndNoneClearsTheSignal() throws Exception {
		// An empty temporary folder as media.root leaves no sounds to list, so the default signal
		// shows None and picking MusicFromPhone only toasts None.
		File empty = Files.createTempDirectory("media").toFile();
		System.setProperty("media.root", empty.getPath());
		Edit edit = open("New", -1);
		Button signal = (Button) edit.findViewById(R.id.signal);
		assertEquals(app.getString(R.string.None), signal.getText().toString());
		signal.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AlarmSignalType.MusicFromPhone.ordinal());
		assertEquals(app.getString(R.string.None), ShadowToast.getTextOfLatestToast());

		// Cleared before the second Edit so it sees the normal sounds again.
		System.clearProperty("media.root");
		edit = open("New", -1);
		signal = (Button) edit.findViewById(R.id.signal);
		signal.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AlarmSignalType.None.ordinal());
		// Choosing None shows the literal "None" and saves an empty URL.
		assertEquals("None", signal.getText().toString());
		save(edit);
		Alarm alarm = handler.getAllAlarms().get(0);
		assertEquals(AlarmSignalType.None, alarm.SignalType);
		assertEquals("", alarm.SignalUrl);
	}

	@Test
	public void notificationFollowsTheIconStyle() {
		// One stored alarm gives the notification a next alarm to show.
		MainTest.store("Styled", 9, 0, AlarmRepeatType.None);
		AlarmNotificationHandler notifications = new AlarmNotificationHandler(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NotificationIconStyle", "Red")
				.putBoolean("NextAlarmTitleInNotification", true).commit();
		// Each call reads the current style again, so the same handler object follows every
		// change.
		notifications.setStatusAndLock();
		assertEquals(R.drawable.notification_red, notification().icon);
		assertEquals(app.getString(R.string.NextAlarm), shadowOf(notification()).getContentTitle().toString());

		// Standard posts no notification but writes the next alarm into the system's
		// NEXT_ALARM_FORMATTED setting. Disabled blanks that setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NotificationIconStyle", "Standard").commit();
		notifications.setStatusAndLock();
		assertNull(notification());
		assertFalse(Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED).isEmpty());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NotificationIconStyle", "Disabled").commit();
		notifications.setStatusAndLock();
		assertNull(notification());
		assertEquals("", Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
	}

	@Test
	public void nextRingMovesPastTimesAndWrapsTheWeek() {
		Calendar now = Calendar.getInstance();
		Calendar past = (Calendar) now.clone();
		past.add(Calendar.DAY_OF_MONTH, -3);
		past.add(Calendar.MINUTE, -1);
		Calendar next = Calendar.getInstance();
		// The mask has seven characters, Monday first, and all 0 means no repeat days. A past time
		// moves forward by whole days until it is ahead of now.
		next.setTimeInMillis(AlarmHandler.getNextAlarm(past.getTimeInMillis(), "0000000"));
		// Three days and a minute ago rings tomorrow at that time.
		Calendar tomorrow = (Calendar) past.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 4);
		assertEquals(tomorrow.getTimeInMillis(), next.getTimeInMillis());

		// From a Saturday, Monday only wraps over the week's end to the next Monday.
		Calendar saturday = (Calendar) now.clone();
		// 7 + SATURDAY − today's weekday is 7 to 13 days ahead and always lands on a Saturday. On
		// a Wednesday (4) it is 7 + 7 − 4 = 10 days.
		saturday.add(Calendar.DAY_OF_MONTH, 7 + Calendar.SATURDAY - now.get(Calendar.DAY_OF_WEEK));
		next.setTimeInMillis(AlarmHandler.getNextAlarm(saturday.getTimeInMillis(), "1000000"));
		assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
		// Rounding the gap to whole days allows for a daylight-saving hour. Saturday to Monday is
		// 2.
		assertEquals(2, Math.round((next.getTimeInMillis() - saturday.getTimeInMillis()) / (double) AlarmManager.INTERVAL_DAY));
	}

	@Test
	public void widgetShowsTheNextAlarmAndOpensTheApp() {
		// Saving sends the update broadcast, which reaches the widget.
		MainTest.store("Widget", 7, 15, AlarmRepeatType.EveryWeekDay, true, true, true, true, true);
		// The widget update action resolves to Widget4x1 as the app's receiver.
		assertEquals(Widget4x1.class.getName(), app.getPackageManager().queryBroadcastReceivers(
				new Intent("com.meltetor.myclock2.widget.update").setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
		// buildUpdate gives remote views, and applying them to a FrameLayout inflates real views
		// to check.
		View widget = Widget4x1.buildUpdate(app).apply(app, new FrameLayout(app));
		assertEquals("Widget", ((TextView) widget.findViewById(R.id.WidgetTitle)).getText().toString());
		assertEquals("07:15 AM", ((TextView) widget.findViewById(R.id.WidgetTime)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.WidgetFriday).getVisibility());
		// Sunday's mark is hidden, since Sunday is not a repeat day.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.WidgetSunday).getVisibility());

		// getSavedIntent reads back the intent wrapped in each PendingIntent.
		Intent add = shadowOf(Widget4x1.getPendingIntentForAdd(app)).getSavedIntent();
		assertEquals(Edit.class.getName(), add.getComponent().getClassName());
		assertEquals("New", add.getStringExtra("SaveType"));
		assertEquals(Main.class.getName(), shadowOf(Widget4x1.getPendingIntentForOpen(app)).getSavedIntent().getComponent().getClassName());

		handler.removeAlarm(handler.getAllAlarms().get(0));
		widget = Widget4x1.buildUpdate(app).apply(app, new FrameLayout(app));
		// With no alarms left, the widget time shows the None string.
		assertEquals(app.getString(R.string.None), ((TextView) widget.findViewById(R.id.WidgetTime)).getText().toString());
	}
}
