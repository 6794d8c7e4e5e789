/*
 * Runs the full-screen alarm alert. It loads the alarm named by the launching intent and wakes the
 * device past the keyguard. It plays a sound or a shuffled playlist, with optional fade-in and
 * vibration, and animates the clock, title and alarm-type or weather icon into view. On-screen
 * buttons, long presses, volume and back keys, the menu, shaking, flipping the phone face down and
 * a timeout all lead to tryToSnooze or tryToDismiss, which may first ask for a math answer. Snooze
 * stops the signal, holds a partial wake lock and schedules a restart on a Timer whose task posts
 * back to the UI thread. Dismiss updates the stored alarm and plays exit animations before
 * finishing, and the flags animationIsReady, isRinging and isSnoozing decide what each input may
 * do.
 */
package com.meltetor.myclock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetor.myclock2.ShakeListener.OnShakeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmAlert extends Activity implements OnClickListener, OnLongClickListener  {

	PowerManager powerManager;
	PowerManager.WakeLock wakeLock; 
	PowerManager.WakeLock snoozeWakeLock;
	KeyguardManager.KeyguardLock keyguardLock;

	Resources resources;
	SharedPreferences preferences;
	/**
	 * Prefix only; onCreate appends the alarm Id, so each alert listens for its own close
	 * broadcast, e.g. Id 5 gives an action ending in "alarm.5".
	 */
	String closeAlarmAction = "com.meltetor.myclock2.close.alarm.";
	NotificationManager notificationManager; 
	Vibrator vibrator;
	TelephonyManager telephonyManager;
	AudioManager audioManager;
	SensorManager sensorManager;
	ShakeListener shakeListener;
	BroadcastReceiver closeAlarmBroadcastReceiver;
	Typeface font;

	AlarmButtons alarmButtons;
	AlarmVibrationType vibrationType;
	AlarmActionType shakeFunctionality;
	AlarmActionType backButtonFunctionality;
	AlarmActionType flipFunctionality;
	VerticalScrollPane scrollPane;
	Button snooze;
	Button dismiss;
	TextView title;
	LinearLayout upperContent;
	LinearLayout bottomContent;
	LinearLayout typeWrapper;
	ImageView typeImage;
	TextView temperature;
	LinearLayout digitalTime;
	AMPMText digitalTimeAmPm;
	HourText digitalTimeHour;
	TextView digitalTimeSeperator;
	MinuteText digitalTimeMinute;
	Drawable alarmTypeImage;
	AlarmHandler alarmHandler;
	AlarmNotificationHandler notificationHandler; 
	Alarm alarm = new Alarm();
	/**
	 * Becomes true when the icon's intro shake ends and false when the fade-out starts; most
	 * inputs are ignored while it is false, so nothing acts before the intro finishes or during
	 * the exit.
	 */
	boolean animationIsReady = false;
	boolean isPlayingSound = false;
	boolean isVibrating = false;
	/**
	 * True from the start of tryToPlaySoundAndVibration until tryToStopSoundAndVibration; it
	 * blocks a second start and keeps the endless icon shake looping.
	 */
	boolean isRinging = false;
	boolean isSnoozing = false;
	boolean dontStopShaking;
	boolean snoozeAndDismissWithTheMenuButton;
	boolean accelerometerPresent = false;
	/**
	 * Set once a face-up reading is seen while ringing; a face-down flip only acts after that, so
	 * a phone already lying face down cannot snooze or dismiss over and over.
	 */
	boolean hasBeenUp = false;
	
	/**
	 * Handlers created here bind to the thread building the activity, the UI thread, so Timer
	 * tasks post their work through them instead of touching views from the Timer thread.
	 */
	final Handler timeOutHandler = new Handler();
	final Handler fadeInHandler = new Handler();
	final Handler snoozeHandler = new Handler();
	int audioStream;
	TimerTask timeOutTask;
	TimerTask fadeInTask;
	TimerTask snoozeTask;
	/**
	 * A cancelled Timer cannot schedule again, so the start methods and snooze replace these with
	 * new Timer objects each time.
	 */
	Timer timeOutTimer = new Timer();
	Timer fadeInTimer = new Timer();
	Timer snoozeTimer = new Timer();
	MediaPlayer mediaPlayer;
	SignalHandler signalHandler;
	Random random;
	/**
	 * playlistSongs holds the playlist entries whose files existed at startup; playableSongs is
	 * the pool not yet played in the current round, refilled from playlistSongs when it runs
	 * empty.
	 */
	ArrayList<Signal> playlistSongs = new ArrayList<Signal>();
	ArrayList<Signal> playableSongs = new ArrayList<Signal>();
	boolean volumeButtonFunctionality;
	boolean useRingtoneSettings;
	/**
	 * Stream volume captured at creation, before any fade-in mute; it is the fade-in target and
	 * the level restoreVolume returns to.
	 */
	int startVolume;
	int fadeInPeriod;

	Animation intro;
	Animation slideInTime;
	Animation slideInTitle;
	Animation slideOutTime;
	Animation slideOutTitle;
	Animation shakeIcon;
	Animation shakeIcon2intro;
	Animation shakeIcon2;
	Animation fadeOut;
	Animation fadeIn;
	Animation outro;

	int backgroundColor;
	int fontAndIconColor;
	int buttonFontColor;
	int snoozeButtonColor;
	int dismissButtonColor;
	boolean useFahrenheit;

	/**
	 * Operands drawn from 0 to 9 and the expected answer of the current dismiss problem; the
	 * snooze fields below work the same way.
	 */
	int dismissMathA;
	int dismissMathB;
	int dismissMathC;
	int dismissMathD;
	int dismissMathAnswer;

	int snoozeMathA;
	int snoozeMathB;
	int snoozeMathC;
	int snoozeMathD;
	int snoozeMathAnswer;

	private SensorEventListener accelerometerListener = new SensorEventListener(){

		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		public void onSensorChanged(SensorEvent event){

			// With the device lying face up the z axis reads about +9.8 and face down about -9.8,
			// so below -9.0 means flipped over and above 1.0 means roughly screen up.
			float zAxis = event.values[2];

			if(zAxis < -9.0f)
			{
				if (hasBeenUp)
				{
					if (flipFunctionality.equals(AlarmActionType.Dismiss))
					{
						if (animationIsReady)
						{
							// Cleared before acting so one flip triggers once; another face-up
							// reading is needed to arm it again.
							hasBeenUp = false;
							tryToDismiss();
						}
					}
					else if (flipFunctionality.equals(AlarmActionType.Snooze))
					{
						// Snooze is skipped while already snoozing, but dismiss above is allowed
						// then.
						if (animationIsReady && !isSnoozing)
						{
							hasBeenUp = false;
							tryToSnooze();
						}
					}
				}
			}
			else if( 1.0f < zAxis && !hasBeenUp && isRinging)
			{
				hasBeenUp = true;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; the
		// partial lock only keeps the CPU running during snooze.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AlarmAlert");
		snoozeWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmAlertSnooze");
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("AlarmAlert");
		

		// Acquiring the wake lock also disables the keyguard through setLockScreen, so the alert
		// shows over the lock screen.
		setWakeLock(true);
		resources = getResources();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// UseMediaVolume picks the music stream, otherwise the alarm stream; every volume read,
		// mute, fade and the player itself use this same stream.
		if (preferences.getBoolean("UseMediaVolume", false))
		{
			audioStream = AudioManager.STREAM_MUSIC;
		}
		else
		{
			audioStream = AudioManager.STREAM_ALARM;
		}
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		font = Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");
		startVolume = audioManager.getStreamVolume(audioStream);
		notificationHandler = new AlarmNotificationHandler(this);
		alarmHandler = new AlarmHandler(this);
		signalHandler = new SignalHandler(this);
		// Precondition: the launching intent carries extras with an AlarmId; without extras
		// getExtras returns null and this line throws.
		alarm = alarmHandler.getAlarmFromId(getIntent().getExtras().getInt("AlarmId"));
		closeAlarmAction += alarm.Id;
		random = new Random(System.currentTimeMillis());
		if (alarm.SignalType.equals(AlarmSignalType.Playlist))
		{
		    try {
		        // For a playlist alarm SignalUrl holds the playlist id as text; any exception here
		        // is swallowed, leaving the list as it stood.
		        int playlistId = Integer.parseInt(alarm.SignalUrl);
		        playlistSongs = signalHandler.getSongsFromPlaylist(playlistId);
		        if (playlistSongs != null)
		        {
		            for (int i = 0; i < playlistSongs.size(); i++)
		            {
		                File file = new File(playlistSongs.get(i).Url);
		                if (!file.exists())
		                {
		                    // Entries whose file no longer exists are dropped; stepping i back
		                    // keeps the element that slid into slot i from being skipped.
		                    playlistSongs.remove(i);
		                    i--;
		                }
		            }
		        }
		    } catch (Exception e) { }
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Colors and settings are read before the layout is built because initForPhone uses
		// alarmButtons, and setThemeColors later needs the views.
		readThemeColors();
		readSettings();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Physical diagonal in inches from pixels over dots per inch; e.g. 720 by 1280 pixels at
		// 320 dpi gives sqrt(4.0² + 2.25²), about 4.59.
		double x = Math.pow(dm.heightPixels / dm.xdpi, 2);
		double y = Math.pow(dm.widthPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		// Compared with the MinTabletSize integer resource; both branches build the same phone
		// layout.
		if (screenInches >= resources.getInteger(R.integer.MinTabletSize))
		{
			initForTablet(dm.widthPixels, dm.heightPixels);
		}
		else
		{
			initForPhone(dm.widthPixels, dm.heightPixels);
		}

		// From here on the views exist: colors, type icon, input listeners, receiver, timers and
		// sound are set up, then the intro animation chain starts.
		setThemeColors();
		setAlarmType();
		activateShakeListener();
		registerAccelerometerListener();
		startCloseAlarmBroadcastReceiver();
		// The fade-in timer mutes the stream synchronously before the sound starts, so the first
		// notes play quietly.
		tryToStartTimeOutTimer();
		tryToStartFadeInTimer();
		tryToPlaySoundAndVibration();
		startAnimationForPhones();
		alarmTypeImage = ImageUtil.getColorOverlayImage(alarmTypeImage,  fontAndIconColor);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Undoes onCreate: listeners and receiver are removed, both wake locks released, the
		// keyguard re-enabled by setWakeLock, and the volume raised back to startVolume if a fade
		// left it lower.
		unregisterAccelerometerListener();
		stopCloseAlarmBroadcastReceiver();
		setSnoozeWakeLock(false);
		setWakeLock(false);
		restoreVolume();
	}

	private void initForPhone(int screenWidth, int screenHeight){
		setContentView(R.layout.alarm_alert);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		scrollPane = (VerticalScrollPane) findViewById(R.id.ScrollPane);
		upperContent = (LinearLayout) findViewById(R.id.UpperContent);
		// Each of the two content panes is sized to one full screen, so the scroll pane holds two
		// screen-high pages; snooze scrolls back to the top one.
		upperContent.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

		bottomContent = (LinearLayout) findViewById(R.id.BottomContent);
		bottomContent.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

		typeWrapper = (LinearLayout) findViewById(R.id.AlertTypeWrapper);

		snooze = (Button) findViewById(R.id.Snooze);
		snooze.setTypeface(font);
		snooze.setOnClickListener(this);

		dismiss = (Button) findViewById(R.id.Dismiss);
		dismiss.setTypeface(font);
		dismiss.setOnClickListener(this);

		// With a single button the other is hidden and flattened, and a long press on the visible
		// one runs the opposite action; with both buttons no long-press listener is set.
		if (alarmButtons.equals(AlarmButtons.Snooze))
		{
			//Dismiss is not needed
			dismiss.setVisibility(View.GONE);
			dismiss.setText("");
			dismiss.setHeight(0);
			dismiss.setBackgroundColor(Color.TRANSPARENT);
			snooze.setOnLongClickListener(this);
		}
		else if (alarmButtons.equals(AlarmButtons.Dismiss))
		{
			//Snooze is not needed
			snooze.setVisibility(View.GONE);
			snooze.setText("");
			snooze.setHeight(0);
			snooze.setBackgroundColor(Color.TRANSPARENT);
			dismiss.setOnLongClickListener(this);
			dismiss.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}

		temperature = (TextView) findViewById(R.id.TemperatureFont);
		temperature.setTypeface(font);

		digitalTimeAmPm = (AMPMText) findViewById(R.id.DigitalTimeAmPm);
		digitalTimeAmPm.setTypeface(font);

		digitalTimeHour = (HourText) findViewById(R.id.DigitalTimeHour);
		digitalTimeHour.setTypeface(font);

		digitalTimeSeperator = (TextView) findViewById(R.id.DigitalTimeSeperator);
		digitalTimeSeperator.setTypeface(font);

		digitalTimeMinute = (MinuteText) findViewById(R.id.DigitalTimeMinute);
		digitalTimeMinute.setTypeface(font);

		digitalTime = (LinearLayout) findViewById(R.id.DigitalWrapper);

		typeImage = (ImageView) findViewById(R.id.AlertTypeImage);
		alarmTypeImage = resources.getDrawable(R.drawable.alert_type_standard);

		title = (TextView) findViewById(R.id.AlertTitle);
		title.setSelected(true);
		title.setTypeface(font);
		title.setText(alarm.Title);
	}

	private void startAnimationForPhones(){
		// Loaded after the views exist; the listeners chain them: intro on the pane, then the
		// clock slides in, starting the icon shake and temperature fade, then the title slides in.
		intro = AnimationUtils.loadAnimation(this, R.anim.intro);
		slideInTime = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideInTitle = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideOutTime = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		slideOutTitle = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		shakeIcon = AnimationUtils.loadAnimation(this, R.anim.shake);
		shakeIcon2intro = AnimationUtils.loadAnimation(this, R.anim.dont_stop_intro);
		shakeIcon2  = AnimationUtils.loadAnimation(this, R.anim.dont_stop);
		fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		outro = AnimationUtils.loadAnimation(this, R.anim.outro);

		intro.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				digitalTime.startAnimation(slideInTime);
				digitalTime.setVisibility(View.VISIBLE);
				scrollPane.setActive(true);
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) { }

		});

		shakeIcon2intro.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The looping variant marks the screen ready at the end of its intro, then hands
				// over to the repeating shake.
				animationIsReady = true;
				typeWrapper.startAnimation(shakeIcon2);
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) { }
		});

		shakeIcon2.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Restarts itself at each end while ringing, giving an endless shake; once the
				// signal stops it ends after the current run, and the snooze task restarts it
				// through shakeIcon2intro.
				if (isRinging)
				{
					typeWrapper.startAnimation(shakeIcon2);
				}
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) { }
		});

		slideInTime.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				title.startAnimation(slideInTitle);
				title.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) {
				if (dontStopShaking)
				{
					typeWrapper.startAnimation(shakeIcon2intro);
				}
				else
				{
					typeWrapper.startAnimation(shakeIcon);
				}
				typeWrapper.setVisibility(View.VISIBLE);
				temperature.startAnimation(fadeIn);
				temperature.setVisibility(View.VISIBLE);
			}
		});

		shakeIcon.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				animationIsReady = true;
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) { }
		});

		// Exit chain used by dismiss: inputs are blocked when the fade-out starts, the whole pane
		// plays the outro when it ends, and the outro's end finishes the activity.
		fadeOut.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				scrollPane.startAnimation(outro);
				scrollPane.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) {
				animationIsReady = false;
				scrollPane.setActive(false);
			}
		});

		outro.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				finish();
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) { }
		});

		// Starting the intro on the scroll pane sets the whole chain above in motion.
		scrollPane.startAnimation(intro);
	}

	private void initForTablet(int screenWidth, int screenHeight){
		//This app has no layout files optimised for tablets... :(
		initForPhone(screenWidth, screenHeight);
	}

	private void readSettings(){
		// Each stored string must match an enum constant name exactly, since Enum.valueOf throws
		// IllegalArgumentException otherwise; missing keys fall back to the given defaults.
		shakeFunctionality = AlarmActionType.valueOf(preferences.getString("ShakeFunctionality", "Disabled"));
		volumeButtonFunctionality = preferences.getBoolean("VolumeButtonFunctionality", false);
		backButtonFunctionality = AlarmActionType.valueOf(preferences.getString("BackButtonFunctionalityText", "Disabled"));
		flipFunctionality = AlarmActionType.valueOf(preferences.getString("FlipFunctionality", "Disabled"));
		dontStopShaking = preferences.getBoolean("DontStopShaking", false);
		alarmButtons = AlarmButtons.valueOf(preferences.getString("AlarmButtons", AlarmButtons.DismissAndSnooze.name()));
		vibrationType = AlarmVibrationType.valueOf(preferences.getString("Vibration", "HardVibration"));
		useRingtoneSettings = preferences.getBoolean("SilentAlarmWhenTheRingerIsOff", false);
		snoozeAndDismissWithTheMenuButton = preferences.getBoolean("SnoozeAndDismissWithTheMenuButton", false);
		useFahrenheit = preferences.getBoolean("UseFahrenheit", false);
	}

	private void readThemeColors(){
		// Each color falls back to its color resource when the user has not stored one.
		backgroundColor = preferences.getInt("AlertBackgroundColor", resources.getColor(R.color.StandardAlertBackground));
		fontAndIconColor = preferences.getInt("AlertFontAndIconColor", resources.getColor(R.color.StandardAlertFontAndIcon));
		buttonFontColor = preferences.getInt("AlertButtonFontColor", resources.getColor(R.color.StandardAlertButtonFont));
		snoozeButtonColor = preferences.getInt("AlertSnoozeButtonColor", resources.getColor(R.color.StandardAlertSnoozeButton));
		dismissButtonColor = preferences.getInt("AlertDismissButtonColor", resources.getColor(R.color.StandardAlertDismissButton));
	}

	private void setThemeColors(){
		scrollPane.setBackgroundColor(backgroundColor);
		snooze.setTextColor(buttonFontColor);
		snooze.setBackgroundDrawable(ImageUtil.getAlertButtonBackground(this, snoozeButtonColor, snoozeButtonColor));
		dismiss.setTextColor(buttonFontColor);
		dismiss.setBackgroundDrawable(ImageUtil.getAlertButtonBackground(this, dismissButtonColor, dismissButtonColor));
		title.setTextColor(fontAndIconColor);
		digitalTimeAmPm.setTextColor(fontAndIconColor);
		digitalTimeHour.setTextColor(fontAndIconColor);
		digitalTimeSeperator.setTextColor(fontAndIconColor);
		digitalTimeMinute.setTextColor(fontAndIconColor);
		temperature.setTextColor(fontAndIconColor);
	}

	private void setAlarmType(){
		if (alarm.Type == AlarmType.Standard)
		{
			alarmTypeImage = resources.getDrawable(R.drawable.alert_type_standard);
		}
		else if (alarm.Type == AlarmType.Reminder)
		{
			alarmTypeImage = resources.getDrawable(R.drawable.alert_type_reminder);
		}
		else if (alarm.Type == AlarmType.Weather)
		{
			boolean isDayTime;
			Date now = new Date(System.currentTimeMillis());

			// Day covers hours 6 through 18 inclusive, so 18:59 counts as day and 19:00 as night;
			// this only picks sun or moon variants.
			if (18 >= now.getHours() && now.getHours() >= 6) {
				isDayTime = true;
			} else {
				isDayTime = false;
			}

			SharedPreferences settings = getSharedPreferences("Weather", MODE_PRIVATE);
			// Weather data comes from the separate "Weather" preferences file; a missing condition
			// reads as empty and ends at the unknown icon.
			String weatherImage = settings.getString("NowConditionImg", "");

			String temp;
			if (useFahrenheit){
				temp  = settings.getString("NowFTemp", "");
			}else{
				temp  = settings.getString("NowCTemp", "");
			}
			// An empty temperature leaves the text view as the layout set it; e.g. "21" is shown
			// as 21°.
			if (!temp.equals("")){
				this.temperature.setText(temp+"°");
			}

			// Each branch accepts a condition in two spellings, one with the weather_ prefix and
			// -40 suffix and one plain, and maps both to the same drawable.
			if (weatherImage.equals("weather_partlycloudy-40") || weatherImage.equals("partly_cloudy") || weatherImage.equals("mostly_sunny")) {
				alarmTypeImage = resources.getDrawable(isDayTime ? R.drawable.weather_partly_cloudy_sun : R.drawable.weather_partly_cloudy_moon);
			} else if (weatherImage.equals("weather_mostlycloudy-40") || weatherImage.equals("mostly_cloudy")) {
				alarmTypeImage = resources.getDrawable(isDayTime ? R.drawable.weather_mostly_cloudy_sun : R.drawable.weather_mostly_cloudy_moon);
			} else if (weatherImage.equals("weather_thunderstorms-40") || weatherImage.equals("thunderstorm") || weatherImage.equals("weather_scatteredthunderstorms-40")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_thunderstorm);
			} else if (weatherImage.equals("weather_scatteredshowers-40") || weatherImage.equals("chance_of_rain")  || weatherImage.equals("showers")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_chance_rain_moon);
			} else if (weatherImage.equals("weather_rain-40") || weatherImage.equals("rain")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_rain);
			} else if (weatherImage.equals("weather_drizzle-40") || weatherImage.equals("drizzle")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_drizzle);
			} else if (weatherImage.equals("weather_windy-40") || weatherImage.equals("windy")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_windy);
			} else if (weatherImage.equals("chance_of_snow")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_chance_snow_moon);
			} else if (weatherImage.equals("weather_cloudy-40") || weatherImage.equals("weather_overcast-40") || weatherImage.equals("cloudy")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_cloudy);
			} else if (weatherImage.equals("weather_snow-40") || weatherImage.equals("snow")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_snow);
			} else if (weatherImage.equals("weather_heavysnow-40") || weatherImage.equals("heavysnow")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_snowstorm);
			} else if (weatherImage.equals("weather_fog-40") || weatherImage.equals("fog") || weatherImage.equals("weather_mist-40") || weatherImage.equals("mist")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_fog);
			} else if (weatherImage.equals("weather_dust-40") || weatherImage.equals("dust")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_dust);
			} else if (weatherImage.equals("weather_haze-40") || weatherImage.equals("haze")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_haze);
			} else if (weatherImage.equals("weather_smoke-40") || weatherImage.equals("smoke")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_smoke);
			} else if (weatherImage.equals("weather_icy-40") || weatherImage.equals("icy")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_icy);
			} else if (weatherImage.equals("weather_rainsnow-40") || weatherImage.equals("weather_sleet-40") || weatherImage.equals("rain_snow") || weatherImage.equals("sleet")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_rain_snow);
			} else if (weatherImage.equals("weather_heavyrain-40") || weatherImage.equals("storm") || weatherImage.equals("chance_of_storm")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_rainstorm);
			} else if (weatherImage.equals("weather_snowflurries-40") || weatherImage.equals("flurries")) {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_flurries);
			} else if (weatherImage.equals("weather_sunny-40") || weatherImage.equals("sunny")) {
				alarmTypeImage = resources.getDrawable(isDayTime ? R.drawable.weather_sun : R.drawable.weather_moon);
			} else {
				alarmTypeImage = resources.getDrawable(R.drawable.weather_unknown);
			}
		}
		else
		{
			// Any alarm type other than the three handled falls back to the standard icon.
			alarmTypeImage = resources.getDrawable(R.drawable.alert_type_standard);
		}

		typeImage.setImageDrawable(alarmTypeImage);
	}

	//Wake & Keyguard
	void setWakeLock(boolean set){
		// Wake lock and keyguard move together: acquiring disables the keyguard, releasing
		// re-enables it; isHeld avoids releasing an unheld lock, which would throw.
		if (set)
		{
			wakeLock.acquire();
			setLockScreen(false);
		}
		else
		{
			if (wakeLock.isHeld())
			{
				wakeLock.release();
			}
			setLockScreen(true);
		}
	}

	/**
	 * Held from snooze until the snooze task restarts the alarm, so the CPU stays awake for the
	 * Timer while the screen may turn off.
	 */
	void setSnoozeWakeLock(boolean set){
		if (set)
		{
			snoozeWakeLock.acquire();
		}
		else
		{
			if (snoozeWakeLock.isHeld())
			{
				snoozeWakeLock.release();
			}
		}
	}

	void setLockScreen(boolean set){
		if (set)
		{
			keyguardLock.reenableKeyguard();
		}
		else
		{
			keyguardLock.disableKeyguard();
		}
	}
	//Wake & Keyguard end

	//Audio
	private void tryToPlaySoundAndVibration(){
		// Guarded by isRinging so the signal starts once per ring; snooze stops it and the snooze
		// task calls this again.
		if (!isRinging)
		{
			boolean idleCallState = false;
			boolean ringtoneActive = false;
			boolean vibrateActive = false;
			// Sound needs an idle phone line; with SilentAlarmWhenTheRingerIsOff on it also needs
			// the normal ringer mode, while vibration needs normal or vibrate mode.
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
			{
				idleCallState = true;
			}
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				ringtoneActive = true;
			}
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			{
				vibrateActive = true;
			}
			// A new player each ring, because the previous one is released when the sound stops.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(audioStream);
			mediaPlayer.setLooping(true);
			if (!alarm.SignalType.equals(AlarmSignalType.None) && idleCallState && ((useRingtoneSettings && ringtoneActive) || !useRingtoneSettings))
			{
				// Shuffle without repeats: a random entry is taken out of the pool, files deleted
				// since startup are skipped, and the first existing one becomes SignalUrl; the
				// pool refills only when empty, so every song plays once per round within this
				// alert. If no file is found, SignalUrl keeps its previous value.
				if (alarm.SignalType.equals(AlarmSignalType.Playlist) && playlistSongs != null)
				{
					if (playableSongs.size() == 0 && playlistSongs.size() > 0)
					{
						playableSongs.addAll(playlistSongs);
					}
					while (playableSongs.size() > 0)
					{
						int index = random.nextInt(playableSongs.size());
						String tempUrl = playableSongs.get(index).Url;
						playableSongs.remove(index);
						File file = new File(tempUrl);
						if (file.exists())
						{
							alarm.SignalUrl = tempUrl;
							break;
						}
					}
				}
				// Fallbacks in order: the alarm's own source, the system default alarm ringtone,
				// then the bundled raw alarm sound; MediaPlayer.create returns an already prepared
				// player, so no prepare is needed there.
				try
				{
					mediaPlayer.setDataSource(alarm.SignalUrl);
					mediaPlayer.prepare();
				}
				catch (Exception ex)
				{
					try
					{
						mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
						mediaPlayer.prepare();
					}
					catch (Exception ex2)
					{
						try
						{
							mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
							mediaPlayer.setLooping(true);
						}
						catch (Exception ex3){}
					}
				}
				mediaPlayer.start();
				isPlayingSound = true;
			}
			// Same ringer rule as for sound; the call state is not checked for vibration.
			if (!alarm.Vibration.equals(AlarmVibrationType.Disabled) && ((useRingtoneSettings && vibrateActive) || !useRingtoneSettings))
			{
				long[] pattern = null;

				if (alarm.Vibration.equals(AlarmVibrationType.HardVibration))
				{
					// Android patterns alternate off and on times starting with a wait: here no
					// wait, 1000 ms on and 700 ms off, a 1700 ms cycle.
					pattern = new long[3];
					pattern[0] = 0;
					pattern[1] = 1000;
					pattern[2] = 700;
				}
				else if (alarm.Vibration.equals(AlarmVibrationType.SoftVibration))
				{
					// Odd indices are on times and even ones off: 31 buzzes of 10 ms with 7 ms
					// gaps, then 700 ms off, a 1220 ms cycle.
					pattern = new long[63];
					pattern[0] = 0;
					pattern[1] = 10;
					pattern[2] = 7;
					pattern[3] = 10;
					pattern[4] = 7;
					pattern[5] = 10;
					pattern[6] = 7;
					pattern[7] = 10;
					pattern[8] = 7;
					pattern[9] = 10;
					pattern[10] = 7;
					pattern[11] = 10;
					pattern[12] = 7;
					pattern[13] = 10;
					pattern[14] = 7;
					pattern[15] = 10;
					pattern[16] = 7;
					pattern[17] = 10;
					pattern[18] = 7;
					pattern[19] = 10;
					pattern[20] = 7;
					pattern[21] = 10;
					pattern[22] = 7;
					pattern[23] = 10;
					pattern[24] = 7;
					pattern[25] = 10;
					pattern[26] = 7;
					pattern[27] = 10;
					pattern[28] = 7;
					pattern[29] = 10;
					pattern[30] = 7;
					pattern[31] = 10;
					pattern[32] = 7;
					pattern[33] = 10;
					pattern[34] = 7;
					pattern[35] = 10;
					pattern[36] = 7;
					pattern[37] = 10;
					pattern[38] = 7;
					pattern[39] = 10;
					pattern[40] = 7;
					pattern[41] = 10;
					pattern[42] = 7;
					pattern[43] = 10;
					pattern[44] = 7;
					pattern[45] = 10;
					pattern[46] = 7;
					pattern[47] = 10;
					pattern[48] = 7;
					pattern[49] = 10;
					pattern[50] = 7;
					pattern[51] = 10;
					pattern[52] = 7;
					pattern[53] = 10;
					pattern[54] = 7;
					pattern[55] = 10;
					pattern[56] = 7;
					pattern[57] = 10;
					pattern[58] = 7;
					pattern[59] = 10;
					pattern[60] = 7;
					pattern[61] = 10;
					pattern[62] = 700;
				}

				// With repeat true the pattern loops from index 0 until vibrator.cancel is called.
				vibrate(pattern, true);
				isVibrating = true;
			}
			isRinging = true;
		}
	}

	/**
	 * Only stops what was started, as the two flags record, and clears isRinging so the looping
	 * icon shake ends and a later call can ring again.
	 */
	private void tryToStopSoundAndVibration(){
		if (isVibrating)
		{
			vibrator.cancel();
			isVibrating = false;
		}
		if (isPlayingSound)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			// The next ring starts a new player, so this one is released.
			mediaPlayer.release();
			isPlayingSound = false;
		}
		isRinging = false;
	}

	void muteVolume(){
		// Sets the stream to 0 without the usual feedback sound or vibration; the fade-in raises
		// it from there.
		if(audioManager.getStreamVolume(audioStream) != 0){
			audioManager.setStreamVolume(audioStream, 0 , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	void restoreVolume(){
		// Only raises the volume back to startVolume; a level the user turned higher is left
		// alone.
		if (audioManager.getStreamVolume(audioStream) < startVolume)
		{
			audioManager.setStreamVolume(audioStream, startVolume , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}
	//Audio end

	private void vibrate(long[] pattern, boolean repeat){
		try{
			// Repeat index 0 loops the whole pattern and -1 plays it once; failures from the
			// vibrator are swallowed.
			if (repeat)
			{
				vibrator.vibrate(pattern, 0);
			}
			else
			{
				vibrator.vibrate(pattern, -1);
			}
		}
		catch (Exception ex){}
	}

	private void snooze(){
		// Order matters: the partial wake lock comes first so the CPU stays up for the Timer, then
		// the sound stops, running timers are cancelled, and keyguard and volume are restored.
		setSnoozeWakeLock(true);
		isSnoozing = true;
		tryToStopSoundAndVibration();
		snoozeTask = new TimerTask() {
			public void run() {
				// run executes on the Timer thread, so the restart is posted to the UI thread,
				// where it reverses the snooze steps and restarts timers, sound and, if enabled,
				// the endless shake.
				snoozeHandler.post(new Runnable() {
					public void run() {
						isSnoozing = false;
						setLockScreen(false);
						tryToStartTimeOutTimer();
						tryToStartFadeInTimer();
						tryToPlaySoundAndVibration();
						if (dontStopShaking)
						{
							typeWrapper.startAnimation(shakeIcon2intro);
						}
						setSnoozeWakeLock(false);
					}
				});
			}
		};
		// Cancels a running timeout or fade-in so neither fires during the snooze; the restart
		// creates new timers.
		if (timeOutTimer != null)
		{
			timeOutTimer.cancel();
		}
		if (fadeInTimer != null)
		{
			fadeInTimer.cancel();
		}
		snoozeTimer = new Timer();
		// SnoozeTime is passed as a delay in milliseconds.
		snoozeTimer.schedule(snoozeTask, alarm.SnoozeTime);
		setLockScreen(true);
		restoreVolume();
		scrollPane.smoothScrollTo(0, 0);
	}

	private void dismiss(){
		tryToStopSoundAndVibration();
		// Reloaded so changes stored since the alert opened are used; a one-time alarm is
		// deactivated, while a repeating one is cancelled and set again.
		alarm = alarmHandler.getAlarmFromId(alarm.Id); //alarm is not up-to-date
		if (alarm.RepeatType.equals(AlarmRepeatType.None))
		{
			alarm.Active = false;
			alarmHandler.setAlarmActivated(alarm);
		}
		else
		{
			alarmHandler.cancelAlarm(alarm);
			alarmHandler.setAlarm(alarm, false);
		}
		notificationHandler.setStatusAndLock();
		// All three timers are cancelled so no pending timeout, fade step or snooze restart runs
		// during the exit animations.
		timeOutTimer.cancel();
		fadeInTimer.cancel();
		snoozeTimer.cancel();
		digitalTime.startAnimation(slideOutTime);
		digitalTime.setVisibility(View.INVISIBLE);
		title.startAnimation(slideOutTitle);
		title.setVisibility(View.INVISIBLE);
		typeWrapper.startAnimation(fadeOut);
		typeWrapper.setVisibility(View.INVISIBLE);
		temperature.startAnimation(fadeOut);
		temperature.setVisibility(View.INVISIBLE);
		// Only the buttons shown on screen are faded, matching the choice made in initForPhone.
		if (alarmButtons.equals(AlarmButtons.Snooze))
		{
			snooze.startAnimation(fadeOut);
			snooze.setVisibility(View.INVISIBLE);
		}
		else if (alarmButtons.equals(AlarmButtons.Dismiss))
		{
			dismiss.startAnimation(fadeOut);
			dismiss.setVisibility(View.INVISIBLE);
		}
		else
		{
			snooze.startAnimation(fadeOut);
			snooze.setVisibility(View.INVISIBLE);
			dismiss.startAnimation(fadeOut);
			dismiss.setVisibility(View.INVISIBLE);
		}
	}

	private void discreteDismiss(){
		// Used by the close broadcast: stops the signal and timers and finishes at once, without
		// exit animations and without touching the stored alarm.
		tryToStopSoundAndVibration();
		timeOutTimer.cancel();
		fadeInTimer.cancel();
		snoozeTimer.cancel();
		animationIsReady = false;
		scrollPane.setActive(false);
		finish();
	}

	private void tryToSnooze(){
		// Common path for every snooze input; with a math problem set, snooze happens only after a
		// correct answer in the dialog.
		if (!alarm.SnoozeMathProblem.equals(AlarmMathProblemType.Disabled))
		{
			openSnoozeMathAlert(); //Snooze when Positive Button is clicked
		}
		else
		{
			snooze();
		}
	}

	private void tryToDismiss(){
		if (!alarm.DismissMathProblem.equals(AlarmMathProblemType.Disabled))
		{
			openDismissMathAlert(); //Dismiss when Positive Button is clicked
		}
		else
		{
			dismiss();
		}
	}

	public void openSnoozeMathAlert() {
		// Each call draws new operands from 0 to 9, so a wrong answer gets a fresh problem; e.g. 3
		// * 4 + 5 * 6 expects 42, hard answers reach at most 162 and easy ones 81.
		snoozeMathA = random.nextInt(10);
		snoozeMathB = random.nextInt(10);
		snoozeMathC = random.nextInt(10);
		snoozeMathD = random.nextInt(10);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (alarm.SnoozeMathProblem.equals(AlarmMathProblemType.HardProblem))
		{
			alert.setMessage(snoozeMathA + " * " + snoozeMathB + " + " + snoozeMathC + " * " + snoozeMathD);
			snoozeMathAnswer = (snoozeMathA*snoozeMathB)+(snoozeMathC*snoozeMathD);
		}
		else
		{
			alert.setMessage(snoozeMathA + " * " + snoozeMathB);
			snoozeMathAnswer = snoozeMathA*snoozeMathB;
		}
		final EditText input = new EditText(this);
		// The phone input type brings up a numeric keypad for the answer.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Text that does not parse as an integer, such as empty input, throws and
					// reopens a new problem, just like a wrong answer.
					String value = input.getText().toString();
					if (alarm.SnoozeMathProblem.equals(AlarmMathProblemType.HardProblem))
					{
						if (snoozeMathAnswer == Integer.parseInt(value.trim()))
						{
							snooze();
						}
						else
						{
							openSnoozeMathAlert();
						}
					}
					else
					{
						if (snoozeMathAnswer == Integer.parseInt(value.trim()))
						{
							snooze();
						}
						else
						{
							openSnoozeMathAlert();
						}
					}
				} catch (Exception e) {
					openSnoozeMathAlert();
				}
			}
		});

		// Cancel only closes the dialog; the alarm keeps ringing and any input can try again.
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	public void openDismissMathAlert() {
		// Same scheme as the snooze problem, with its own fields, dismissing on a correct answer.
		dismissMathA = random.nextInt(10);
		dismissMathB = random.nextInt(10);
		dismissMathC = random.nextInt(10);
		dismissMathD = random.nextInt(10);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (alarm.DismissMathProblem.equals(AlarmMathProblemType.HardProblem))
		{
			alert.setMessage(dismissMathA + " * " + dismissMathB + " + " + dismissMathC + " * " + dismissMathD);
			dismissMathAnswer = (dismissMathA*dismissMathB)+(dismissMathC*dismissMathD);
		}
		else
		{
			alert.setMessage(dismissMathA + " * " + dismissMathB);
			dismissMathAnswer = dismissMathA*dismissMathB;
		}
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String value = input.getText().toString();
					if (alarm.DismissMathProblem.equals(AlarmMathProblemType.HardProblem))
					{
						if (dismissMathAnswer == Integer.parseInt(value.trim()))
						{
							dismiss();
						}
						else
						{
							openDismissMathAlert();
						}
					}
					else
					{
						if (dismissMathAnswer == Integer.parseInt(value.trim()))
						{
							dismiss();
						}
						else
						{
							openDismissMathAlert();
						}
					}
				} catch (Exception e) {
					openDismissMathAlert();
				}
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	private void registerAccelerometerListener(){
		// Registered only when flipping is enabled, on the first accelerometer found;
		// accelerometerPresent records success so unregistering matches it.
		if (!flipFunctionality.equals(AlarmActionType.Disabled))
		{
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0)
			{
				accelerometerPresent = true;
				sensorManager.registerListener(accelerometerListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			}
			else
			{
				accelerometerPresent = false;
			}
		}
	}

	private void unregisterAccelerometerListener(){
		if (!flipFunctionality.equals(AlarmActionType.Disabled))
		{
			if (accelerometerPresent)
			{
				sensorManager.unregisterListener(accelerometerListener);
			}
		}
	}

	private void activateShakeListener(){
		// The shake callback applies the same readiness and snooze gates as the flip listener.
		if (!shakeFunctionality.equals(AlarmActionType.Disabled))
		{
			shakeListener = new ShakeListener(this); 
			shakeListener.setOnShakeListener(new OnShakeListener() {
				public void onShake() {
					if (shakeFunctionality.equals(AlarmActionType.Dismiss))
					{
						if (animationIsReady)
						{
							tryToDismiss();
						}
					}
					else if (shakeFunctionality.equals(AlarmActionType.Snooze))
					{
						if (animationIsReady && !isSnoozing)
						{
							tryToSnooze();
						}
					}
				}
			});
		}
	}

	void tryToStartTimeOutTimer(){
		// TimeOutTime 0 means no timeout; otherwise it is a millisecond delay after which the
		// alarm snoozes or dismisses itself.
		if (alarm.TimeOutTime != 0)
		{
			initTimeOutTask();
			timeOutTimer = new Timer();
			timeOutTimer.schedule(timeOutTask, alarm.TimeOutTime);
		}
	}

	void tryToStartFadeInTimer(){
		// Steps are spaced so the volume reaches startVolume at FadeInTime: the first raise runs
		// at once, from 0 to 1, and startVolume - 1 more follow; e.g. startVolume 7 and 60000 ms
		// give 10000 ms steps, reaching 7 after 60 s. A startVolume below 2 skips fading, which
		// also avoids dividing by zero.
		if (startVolume >= 2)
		{
			fadeInPeriod = alarm.FadeInTime / (startVolume - 1);
		}
		if (alarm.FadeInTime != 0 && startVolume >= 2)
		{
			initFadeInTask();
			// Muting before scheduling keeps the first sound at the lowest level.
			muteVolume();
			fadeInTimer = new Timer();
			fadeInTimer.schedule(fadeInTask, 0, fadeInPeriod);
		}
	}

	void initFadeInTask(){
		fadeInTask = new TimerTask() {
			public void run() {
				fadeInHandler.post(new Runnable() {
					public void run() {
						// Raises one step on the UI thread and cancels the timer once the start
						// volume is reached.
						audioManager.adjustStreamVolume(audioStream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						if (audioManager.getStreamVolume(audioStream) == startVolume)
						{
							fadeInTimer.cancel();
						}
					}
				});
			}
		};
	}

	void initTimeOutTask(){
		timeOutTask = new TimerTask() {
			public void run() {
				timeOutHandler.post(new Runnable() {
					public void run() {
						// Snooze is skipped if already snoozing; any other TimeOutType does
						// nothing.
						if (alarm.TimeOutType.equals(AlarmActionType.Snooze))
						{
							if (!isSnoozing)
							{
								snooze();
							}
						}
						else if (alarm.TimeOutType.equals(AlarmActionType.Dismiss))
						{
							dismiss();
						}
					}
				});
			}
		};
	}

	void startCloseAlarmBroadcastReceiver(){
		// Listens only for this alarm's own action, so such a broadcast closes this alert quietly;
		// onDestroy unregisters it.
		closeAlarmBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(closeAlarmAction))
				{
					discreteDismiss();
				}
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(closeAlarmAction);
		this.registerReceiver(closeAlarmBroadcastReceiver, intentToReceiveFilter);
	}

	void stopCloseAlarmBroadcastReceiver(){
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(closeAlarmBroadcastReceiver);
	}

	@Override
	public void onClick(View view) {
		// Snooze taps are ignored during snooze, while dismiss works in either state.
		if (view == snooze)
		{
			if (!isSnoozing)
			{
				tryToSnooze();
			}
		}
		else if (view == dismiss)
		{
			tryToDismiss();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press runs the action opposite to the pressed button.
		if (view == snooze)
		{
			tryToDismiss();
		}
		else if (view == dismiss)
		{
			tryToSnooze();
		}
		// Consumed, so the button's own click does not follow the long press.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Volume and back keys are consumed whether or not their setting is on, so during the
		// alert they never change volume or leave the screen; other keys get default handling.
		boolean processed = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (volumeButtonFunctionality && animationIsReady && !isSnoozing) 
			{
				tryToSnooze();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (volumeButtonFunctionality && animationIsReady)
			{
				tryToDismiss();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!backButtonFunctionality.equals(AlarmActionType.Disabled)) 
			{
				if (animationIsReady)
				{
					if (backButtonFunctionality.equals(AlarmActionType.Snooze))
					{
						if (!isSnoozing)
						{
							tryToSnooze();
						}
					}
					else if (backButtonFunctionality.equals(AlarmActionType.Dismiss))
					{
						tryToDismiss();
					}
				}
			}
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The volume key-up events are consumed as well, so no volume change slips through.
		boolean processed = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){}
		else
		{
			processed = super.onKeyUp(keyCode, event);
		}
		return processed;
	}

	@Override  
    public boolean onPrepareOptionsMenu(Menu menu) {
		//Since it's a recycled instance of Menu you must clear all existing items before inflating into it
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		// The snooze and dismiss menu appears only once the screen is ready and the setting is on;
		// otherwise the cleared menu stays empty.
		if (animationIsReady && snoozeAndDismissWithTheMenuButton)
		{
			menuInflater.inflate(R.menu.alert, menu);
		}
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch(item.getItemId()) {
			case R.id.menu_snooze:
				// Same snooze guard as the on-screen button.
				if (!isSnoozing)
				{
					tryToSnooze();
				}
        		break;
        	case R.id.menu_dismiss:
        		tryToDismiss();
        		break;
       		default:
            	processed = super.onOptionsItemSelected(item);  
        }
        return processed;
	}
}
