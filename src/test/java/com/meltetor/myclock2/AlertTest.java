/*
 * Exercises the alarm screen and the receivers around it under Robolectric. Each test stores
 * alarms through MainTest.store, may change fields and write them back with update, then opens
 * AlarmAlert for the alarm's id through ring. It checks the outcome in shadows of the media
 * player, vibrator, audio and alarm managers, sensors and dialogs, or by reading the alarm back
 * through AlarmHandler. The main looper runs only when idle advances it, so each action is
 * followed by an idle, and timers on their own threads also get real time from waitForTimers.
 */
package com.meltetor.myclock2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private Application app;
	private AlarmHandler handler;
	/**
	 * Holds every player the code under test creates, in creation order. JUnit makes a new test
	 * instance for each test, so the list starts empty every time.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		handler = new AlarmHandler(app);
		// The create listener is static on ShadowMediaPlayer, so it is set again in each setUp to
		// feed this instance's list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Booleans go in with putBoolean, and any other value is cast to String. commit writes before
	 * returning, so a screen built on the next line already sees the value.
	 */
	private void settings(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	/** Stores the alarm's changed fields. */
	private Alarm update(Alarm alarm) {
		// setAlarmActivated is the handler call these tests use to write back fields changed on
		// the object. The object itself is returned so that calls nest as ring(update(alarm)).
		handler.setAlarmActivated(alarm);
		return alarm;
	}

	private AlarmAlert ring(Alarm alarm) {
		// The id travels as the AlarmId extra, the same extra the first test reads from the intent
		// that the scheduled alarm starts.
		Intent intent = new Intent(app, AlarmAlert.class).putExtra("AlarmId", alarm.Id);
		AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, intent).setup().get();
		// Three seconds of looper time let anything the screen posted or delayed while opening run
		// before the checks.
		idle(3000);
		return alert;
	}

	private static void idle(long millis) {
		// Moves the paused main looper's clock forward and runs every task that falls due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the screen's timers, which run on threads of their own, fire. */
	private static void waitForTimers(long millis) throws InterruptedException {
		// The real sleep comes first because those threads run on wall-clock time. idle then runs
		// whatever they have handed to the main looper.
		Thread.sleep(millis);
		idle(100);
	}

	private ShadowMediaPlayer lastPlayer() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
	}

	private static Alarm oneTime(String title) {
		// A 7:00 alarm with no repeat days.
		return MainTest.store(title, 7, 0, AlarmRepeatType.None);
	}

	private void assertDismissed(AlarmAlert alert, Alarm alarm) {
		// Idles first so the dismissal's posted work has run. After that, the screen must be
		// finishing and no longer ringing, and the alarm read back from storage must be inactive.
		idle(3000);
		assertTrue(alert.isFinishing());
		assertFalse(alert.isRinging);
		assertFalse(handler.getAlarmFromId(alarm.Id).Active);
	}

	@Test
	public void scheduledAlarmRingsOnlyWhenDueToday() throws Exception {
		Alarm alarm = oneTime("Due");
		// Sending the PendingIntent that the alarm manager holds does what the system does when
		// the alarm goes off.
		alarms().getNextScheduledAlarm().operation.send();
		idle(100);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
		assertEquals(alarm.Id, started.getIntExtra("AlarmId", -1));

		// A repeating alarm whose only day is tomorrow does not ring today.
		handler.removeAlarm(alarm);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. On a Wednesday (4) this gives 3, which
		// is Thursday in a day array that starts at Monday.
		int tomorrow = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7;
		boolean[] days = new boolean[7];
		days[tomorrow] = true;
		MainTest.store("Tomorrow", 7, 0, AlarmRepeatType.Custom, days);
		alarms().getNextScheduledAlarm().operation.send();
		idle(100);
		// No activity was started, so the queue of started activities is empty.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void ringingShowsTheAlarmAndPlaysItsSignal() {
		Alarm alarm = oneTime("Rise");
		AlarmAlert alert = ring(alarm);
		assertEquals("Rise", ((TextView) alert.findViewById(R.id.AlertTitle)).getText().toString());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.AlertTitle).getVisibility());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.DigitalWrapper).getVisibility());
		// The hour view must match the hh form of the current time.
		assertEquals(android.text.format.DateFormat.format("hh", System.currentTimeMillis()).toString(),
				((TextView) alert.findViewById(R.id.DigitalTimeHour)).getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
		assertEquals(DataSource.toDataSource(alarm.SignalUrl), lastPlayer().getDataSource());
		Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
		// The pattern means 0 ms before starting, then 1000 ms on and 700 ms off.
		assertArrayEquals(new long[] { 0, 1000, 700 }, shadowOf(vibrator).getPattern());
	}

	@Test
	public void unreadableSignalFallsBackToTheBundledSound() {
		Alarm alarm = oneTime("Gone");
		// No file lies behind this path, so the player must end up on the bundled R.raw.alarm,
		// given as an android.resource URI.
		alarm.SignalUrl = "/no/such/file.wav";
		alarm.Vibration = AlarmVibrationType.SoftVibration;
		ring(update(alarm));
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
		assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm), lastPlayer().getDataSource());
		Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
		// For SoftVibration only the pattern's length is checked.
		assertEquals(63, shadowOf(vibrator).getPattern().length);
	}

	@Test
	public void playlistAlarmPlaysASongWhoseFileExists() {
		SignalHandler signals = new SignalHandler(app);
		signals.addPlaylist("Mornings");
		Playlist playlist = signals.getPlaylists().get(0);
		String existing = new File("stubs/media/internal/music/Morning Song.wav").getAbsolutePath();
		// Only the middle song's file exists, so that song is the one the player must end up with.
		for (String url : new String[] { "/no/such/song.wav", existing, "/no/other/song.wav" }) {
			Signal song = new Signal();
			song.Name = new File(url).getName();
			song.Url = url;
			song.Type = AlarmSignalType.MusicFromPhone;
			song.PlaylistId = playlist.Id;
			signals.addSongToPlaylist(song);
		}
		Alarm alarm = oneTime("Music");
		alarm.SignalType = AlarmSignalType.Playlist;
		// A playlist alarm carries the playlist's id, as text, in SignalUrl.
		alarm.SignalUrl = String.valueOf(playlist.Id);
		ring(update(alarm));
		assertEquals(DataSource.toDataSource(existing), lastPlayer().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
	}

	@Test
	public void fadeInStartsSilentAndSnoozeRestoresTheVolume() {
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		// The volume is set to 7 first, so the snooze check can tell a restored volume from the
		// fade's 0.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
		Alarm alarm = oneTime("Fade");
		alarm.FadeInTime = 60000;
		AlarmAlert alert = ring(update(alarm));
		// Robolectric's audio manager raises no stream from 0, so the climb itself can't be seen here.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		alert.findViewById(R.id.Snooze).performClick();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void snoozeStopsAndRingsAgainAfterTheSnoozeTime() throws Exception {
		Alarm alarm = oneTime("Nap");
		// waitForTimers below gives this snooze 1.5 s of real time to run out and ring again.
		alarm.SnoozeTime = 300;
		AlarmAlert alert = ring(update(alarm));
		alert.findViewById(R.id.Snooze).performClick();
		assertTrue(alert.isSnoozing);
		assertFalse(alert.isRinging);
		// Stopped and released: the next ring starts a new player.
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
		waitForTimers(1500);
		assertFalse(alert.isSnoozing);
		assertTrue(alert.isRinging);
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
	}

	@Test
	public void dismissSwitchesOffAOneTimeAlarmAndReschedulesARepeatingOne() {
		Alarm once = oneTime("Once");
		AlarmAlert alert = ring(once);
		alert.findViewById(R.id.Dismiss).performClick();
		assertDismissed(alert, once);
		// A one-time alarm leaves nothing scheduled once it is dismissed.
		assertNull(alarms().getNextScheduledAlarm());

		// The seven trues set every day of the week.
		Alarm daily = MainTest.store("Daily", 7, 0, AlarmRepeatType.EveryDay, true, true, true, true, true, true, true);
		alert = ring(daily);
		alert.findViewById(R.id.Dismiss).performClick();
		idle(3000);
		assertTrue(alert.isFinishing());
		assertTrue(handler.getAlarmFromId(daily.Id).Active);
		// Dismissing a daily alarm keeps it active and leaves it scheduled to repeat every day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().getNextScheduledAlarm().interval);
	}

	@Test
	public void timeoutSnoozesOrDismisses() throws Exception {
		Alarm alarm = oneTime("Snoozy");
		alarm.TimeOutType = AlarmActionType.Snooze;
		// With nothing pressed, TimeOutType decides what the screen does once TimeOutTime has
		// passed, and the 1.5 s of real time below covers it.
		alarm.TimeOutTime = 200;
		AlarmAlert alert = ring(update(alarm));
		waitForTimers(1500);
		assertTrue(alert.isSnoozing);

		alarm = oneTime("Sleepy");
		alarm.TimeOutType = AlarmActionType.Dismiss;
		alarm.TimeOutTime = 200;
		alert = ring(update(alarm));
		waitForTimers(1500);
		assertDismissed(alert, alarm);
	}

	/**
	 * Types into the latest dialog's view, which must be an EditText, then presses its positive
	 * button and idles so the answer is handled before the next check.
	 */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void mathProblemMustBeAnsweredRight() {
		Alarm alarm = oneTime("Think");
		alarm.DismissMathProblem = AlarmMathProblemType.HardProblem;
		AlarmAlert alert = ring(update(alarm));
		alert.findViewById(R.id.Dismiss).performClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		String problem = shadowOf(first).getMessage().toString();
		// The problem reads as A * B + C * D, built from the screen's four numbers.
		assertEquals(alert.dismissMathA + " * " + alert.dismissMathB + " + " + alert.dismissMathC + " * " + alert.dismissMathD, problem);
		// One more than the answer is wrong: a new dialog replaces the first, and the alarm keeps
		// ringing.
		answer(String.valueOf(alert.dismissMathAnswer + 1));
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(alert.isRinging);
		// Spaces around the right answer are accepted.
		answer(" " + alert.dismissMathAnswer + " ");
		assertDismissed(alert, alarm);
	}

	/** A finger on the view at (x, y), moved to y2 over the given milliseconds, then held and lifted. */
	private static void touch(View view, float x, float y, float y2, long moveMillis, long holdMillis) {
		// All events share one down time; only their event times advance.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves go halfway and then to y2. For y = 500, y2 = 350 and 40 ms, they land at 425 after
		// 20 ms and at 350 after 40 ms. When y2 equals y no move is sent, so a hold stays in
		// place.
		for (int i = 1; i <= 2 && y2 != y; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + moveMillis * i / 2, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * i / 2, 0));
		}
		idle(holdMillis);
		// The lift is stamped at the later of the move and hold times.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + Math.max(moveMillis, holdMillis), MotionEvent.ACTION_UP, x, y2, 0));
		idle(100);
	}

	@Test
	public void singleButtonDoesTheOtherOnALongPress() {
		settings("AlarmButtons", "Snooze");
		Alarm alarm = oneTime("Single");
		AlarmAlert alert = ring(alarm);
		// With AlarmButtons set to Snooze, only the snooze button shows.
		assertEquals(View.GONE, alert.findViewById(R.id.Dismiss).getVisibility());
		// Holding 100 ms past the long-press timeout lets the long press fire before the finger
		// lifts.
		touch(alert.findViewById(R.id.Snooze), 10, 10, 10, 0, ViewConfiguration.getLongPressTimeout() + 100);
		// The long press dismisses; the lifted finger does not snooze as well.
		assertFalse(alert.isSnoozing);
		assertDismissed(alert, alarm);
	}

	@Test
	public void swipingUpShowsTheDismissPage() {
		AlarmAlert alert = ring(oneTime("Swipe"));
		View pane = alert.findViewById(R.id.ScrollPane);
		// One page is the pane's height. The swipe starts halfway down it and moves up 150 px in
		// 40 ms.
		int page = pane.getHeight();
		// A quick upward swipe over the middle of the first page.
		touch(pane, 10, page / 2, page / 2 - 150, 40, 0);
		idle(2000);
		// Robolectric draws no frame here, so the pane's scroll animation is stepped by hand.
		pane.computeScroll();
		// A scroll of exactly one page height means the second page is showing.
		assertEquals(page, pane.getScrollY());
	}

	@Test
	public void keysAndMenuFollowTheirSettings() {
		Alarm alarm = oneTime("Keys");
		AlarmAlert alert = ring(alarm);
		// Off by default: the keys are swallowed and nothing happens.
		assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		RoboMenu menu = new RoboMenu(app);
		alert.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
		assertTrue(alert.isRinging);
		// Each screen is finished before the next ring, so every case runs on a newly built
		// screen.
		alert.finish();

		// Settings stay set for the rest of the test, so later cases run with the earlier ones
		// still on.
		settings("VolumeButtonFunctionality", true);
		alert = ring(alarm);
		alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(alert.isSnoozing);
		alert.finish();

		settings("BackButtonFunctionalityText", "Snooze");
		alert = ring(alarm);
		alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(alert.isSnoozing);
		alert.finish();

		// With this setting on, the same menu object now gets a dismiss item, and choosing it
		// dismisses.
		settings("SnoozeAndDismissWithTheMenuButton", true);
		alert = ring(alarm);
		alert.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_dismiss));
		alert.onOptionsItemSelected(new RoboMenuItem(R.id.menu_dismiss));
		assertDismissed(alert, alarm);
	}

	private static ShadowSensorManager sensors(AlarmAlert alert) {
		// Taken from the screen's own context, since each case builds a new screen.
		return shadowOf((SensorManager) alert.getSystemService(Application.SENSOR_SERVICE));
	}

	@Test
	public void shakingAndFlippingActAsSet() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added to the app's sensor manager before ring, so the screen finds an accelerometer.
		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(accelerometer);
		settings("FlipFunctionality", "Snooze");
		Alarm alarm = oneTime("Flip");
		AlarmAlert alert = ring(alarm);
		ShadowSensorManager sensorManager = sensors(alert);
		// Face down before it was seen face up does nothing; face up, then down, snoozes.
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, -9.8f }).build());
		assertFalse(alert.isSnoozing);
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, -9.8f }).build());
		assertTrue(alert.isSnoozing);
		alert.finish();

		settings("FlipFunctionality", "Disabled");
		settings("ShakeFunctionality", "Dismiss");
		alert = ring(alarm);
		sensorManager = sensors(alert);
		// Each reading after the first moves x by 30, far over the 12 that ShakeListener counts as
		// a jolt. The readings come with no delay between them, well inside its 500 ms window.
		for (int i = 0; i < 6; i++) {
			float x = i % 2 == 0 ? 15f : -15f;
			sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.8f }).build());
		}
		assertDismissed(alert, alarm);
	}

	@Test
	public void closeBroadcastEndsTheRinging() {
		Alarm alarm = oneTime("Closed");
		AlarmAlert alert = ring(alarm);
		// The close action is a fixed prefix followed by the alarm's id.
		app.sendBroadcast(new Intent("com.meltetor.myclock2.close.alarm." + alarm.Id));
		idle(100);
		assertTrue(alert.isFinishing());
		assertFalse(alert.isRinging);
		// The stored alarm is left as it was.
		assertTrue(handler.getAlarmFromId(alarm.Id).Active);
	}

	@Test
	public void previewRunsItsExitOnDismissAndBack() {
		// Built with no intent extras, so no alarm id is given.
		AlarmAlertPreview preview = Robolectric.buildActivity(AlarmAlertPreview.class).setup().get();
		idle(3000);
		preview.findViewById(R.id.Dismiss).performClick();
		idle(3000);
		assertTrue(preview.isFinishing());

		preview = Robolectric.buildActivity(AlarmAlertPreview.class).setup().get();
		idle(3000);
		// Back is consumed and, like Dismiss, finishes the preview.
		assertTrue(preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle(3000);
		assertTrue(preview.isFinishing());
	}

	@Test
	public void bootAndUpdateScheduleEveryActiveAlarmAgain() {
		Alarm off = oneTime("Off");
		off.Active = false;
		update(off);
		Alarm alarm = oneTime("Boot");
		// Cancelled so that only the boot broadcast could have scheduled it again.
		handler.cancelAlarm(alarm);
		assertNull(alarms().getNextScheduledAlarm());
		// With a city set, the boot broadcast must also start WeatherService.
		settings("City", "Oslo");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(100);
		// Only the active alarm is scheduled again; the one switched off stays off.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(alarm.NextTime.getTime(), alarms().getNextScheduledAlarm().triggerAtTime);
		// getNextStartedService removes what it returns, so the later null check sees only
		// services started after this point.
		assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		handler.cancelAlarm(alarm);
		// With WeatherUpdateTime at 0, the package update must schedule the alarm but start no
		// service.
		settings("WeatherUpdateTime", "0");
		// The package update reaches AlarmUpdater through the manifest (Robolectric resolves it but
		// does not deliver this system broadcast, so it is handed over as the system would).
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		// The first receiver resolved for this intent must be AlarmUpdater.
		BroadcastReceiver updater = shadowOf(app).getReceiversForIntent(replaced).get(0);
		assertTrue(updater instanceof AlarmUpdater);
		// Another app's update changes nothing.
		updater.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
		assertNull(alarms().getNextScheduledAlarm());
		updater.onReceive(app, replaced);
		assertNotNull(alarms().getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
