package com.meltetor.myclock2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen alert preview that plays an intro animation chain. The dismiss button click, a
 * snooze long click and the back key all run the same exit chain.
 */
public class AlarmAlertPreview extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	LinearLayout upperContent;
	LinearLayout bottomContent;

	Button dismiss;
	Button snooze;

	TextView title;
	LinearLayout digitalTime;
	TextView temperature;
	AMPMText digitalTimeAmPm;
	HourText digitalTimeHour;
	TextView digitalTimeSeperator;
	MinuteText digitalTimeMinute;
	ImageView typeImage;
	LinearLayout typeWrapper;

	SharedPreferences preferences;
	Resources resources;
	VerticalScrollPane scrollPane;

	Animation intro;
	Animation slideInTime;
	Animation slideInTitle;
	Animation slideOutTime;
	Animation slideOutTitle;
	Animation fadeOut;
	Animation shakeIcon;
	Animation shakeIcon2;
	Animation shakeIcon2intro;
	Animation fadeIn;
	Animation outro;

	Typeface font;
	Drawable alarmTypeImage;
	AlarmButtons alarmButtons;
	boolean dontStopShaking;
	int backgroundColor;
	int fontAndIconColor;
	int buttonFontColor;
	int dismissButtonColor;
	int snoozeButtonColor;

	boolean animationIsReady = false;

	MediaPlayer mediaPlayer;
	boolean isPlayingSound = false;
	boolean isVibrating = false;
	boolean isRinging = false;

	// First method called when the activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the volume control to alarm volume
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		// get the android resources
		resources = getResources();

		// get a reference to the preference manager
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// load the font
		font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto.ttf");

		// show the activity in fullscreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		// keep the screen on
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		// read the needed user themes
		readThemeColors();
		// read the needed user settings
		readSettings();

		// get the screen resolution to make some needed calculations
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Diagonal in inches by Pythagoras: 1080x1920 pixels at 480 dpi gives 1920/480 = 4 and
		// 1080/480 = 2.25, so sqrt(16 + 5.06) is about 4.59.
		double x = Math.pow(dm.heightPixels / dm.xdpi, 2);
		double y = Math.pow(dm.widthPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);

		// initialize UI elements for the specific device
		if (screenInches >= resources.getInteger(R.integer.MinTabletSize)) {
			// initForPhone reads alarmButtons, so readSettings must run before it. setThemeColors
			// and setAlarmType must run after it, because they use the views it looks up.
			initForTablet(dm.widthPixels, dm.heightPixels);
		} else {
			initForPhone(dm.widthPixels, dm.heightPixels);
		}

		// apply theme colors
		setThemeColors();
		// create the alarm type
		setAlarmType();

		// the preview rings, without sound, until it is dismissed
		isRinging = true;

		// initialize needed animation ojects
		startAnimationForPhones();

	}

	// initialize needed animation objects and behavior
	private void startAnimationForPhones() {

		// Load animation objects
		intro = AnimationUtils.loadAnimation(this, R.anim.intro);
		slideInTime = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left);
		slideInTitle = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left);
		slideOutTime = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
		slideOutTitle = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
		shakeIcon = AnimationUtils.loadAnimation(this, R.anim.shake);
		shakeIcon2intro = AnimationUtils
				.loadAnimation(this, R.anim.dont_stop_intro);
		shakeIcon2 = AnimationUtils.loadAnimation(this, R.anim.dont_stop);
		fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		outro = AnimationUtils.loadAnimation(this, R.anim.outro);

		// This animation is devided in two parts, the first part contains an
		// intro, which gets played once when the activity starts,
		// the second part contains continuously animation until dismiss or
		// snooze is called.

		// first animation to execute
		intro.setAnimationListener(new AnimationListener() {

			// The time view only becomes visible once the intro ends, and the scroll pane is
			// activated only at that point.
			public void onAnimationEnd(Animation animation) {
				digitalTime.startAnimation(slideInTime);
				digitalTime.setVisibility(View.VISIBLE);
				scrollPane.setActive(true);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		// second animation to execute
		shakeIcon2intro.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// Marks the intro as finished before the repeating shake begins.
				animationIsReady = true;

				typeWrapper.startAnimation(shakeIcon2);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		// second animation to execute
		shakeIcon2.setAnimationListener(new AnimationListener() {

			// The loop restarts itself from its own end callback, and only while isRinging is
			// true.
			public void onAnimationEnd(Animation animation) {

				// if the alarm is still ringing
				if (isRinging) {
					// start the animation again
					typeWrapper.startAnimation(shakeIcon2);
				}

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		// third animation to execute
		slideInTime.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				title.startAnimation(slideInTitle);
				title.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The icon shake and the temperature fade-in start together with the time slide, not
			// after it.
			public void onAnimationStart(Animation animation) {

				// check which animation is choosen
				if (dontStopShaking) {
					// dontStopShaking selects the two-stage shake (intro, then loop) instead of
					// the single shake.
					typeWrapper.startAnimation(shakeIcon2intro);
				} else {
					typeWrapper.startAnimation(shakeIcon);
				}

				typeWrapper.setVisibility(View.VISIBLE);
				temperature.startAnimation(fadeIn);
				temperature.setVisibility(View.VISIBLE);

			}

		});

		// forth animation to execute
		shakeIcon.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				animationIsReady = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		// last animation to execute for dismiss and snooze
		fadeOut.setAnimationListener(new AnimationListener() {

			// Exit chain: dismiss() starts fadeOut, its end starts outro, and the end of outro
			// calls finish().
			public void onAnimationEnd(Animation animation) {
				scrollPane.startAnimation(outro);
				scrollPane.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Deactivates the pane as soon as the exit starts, so the user cannot drag it during
			// the exit animation.
			public void onAnimationStart(Animation animation) {
				animationIsReady = false;
				scrollPane.setActive(false);
			}
		});

		outro.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				finish();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		// start first animation
		scrollPane.startAnimation(intro);

	}

	/**
	 * Sets the layout and looks up every view; all later methods depend on these fields being set.
	 */
	private void initForPhone(int screenWidth, int screenHeight) {

		// define layout
		setContentView(R.layout.alarm_alert);
		// disable changing the screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		scrollPane = (VerticalScrollPane) findViewById(R.id.ScrollPane);

		upperContent = (LinearLayout) findViewById(R.id.UpperContent);
		// Each half gets exactly the screen size, so the vertical pane shows one half per screen.
		upperContent.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenHeight));

		bottomContent = (LinearLayout) findViewById(R.id.BottomContent);
		bottomContent.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth, screenHeight));

		typeWrapper = (LinearLayout) findViewById(R.id.AlertTypeWrapper);

		// find snooze button
		snooze = (Button) findViewById(R.id.Snooze);
		// set font
		snooze.setTypeface(font);
		// set click listener
		snooze.setOnClickListener(this);

		// find dismiss button
		dismiss = (Button) findViewById(R.id.Dismiss);
		// set font
		dismiss.setTypeface(font);
		// set click listener
		dismiss.setOnClickListener(this);

		// check which buttons should be visible
		if (alarmButtons.equals(AlarmButtons.Snooze)) {
			// Snooze-only mode: dismiss is collapsed to zero height and made transparent. A long
			// press on snooze is then the only way to dismiss.
			dismiss.setVisibility(View.GONE);
			dismiss.setText("");
			dismiss.setHeight(0);
			dismiss.setBackgroundColor(Color.TRANSPARENT);
			snooze.setOnLongClickListener(this);
		} else if (alarmButtons.equals(AlarmButtons.Dismiss)) {
			// Dismiss-only mode: snooze is collapsed and dismiss is stretched to fill the parent.
			snooze.setVisibility(View.GONE);
			snooze.setText("");
			snooze.setHeight(0);
			snooze.setBackgroundColor(Color.TRANSPARENT);
			dismiss.setOnLongClickListener(this);
			dismiss.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}

		// set alarm title
		title = (TextView) findViewById(R.id.AlertTitle);
		// enable text scrolling
		title.setSelected(true);
		// set font
		title.setTypeface(font);

		// set temperature
		temperature = (TextView) findViewById(R.id.TemperatureFont);
		// set font
		temperature.setTypeface(font);

		// find ampm text
		digitalTimeAmPm = (AMPMText) findViewById(R.id.DigitalTimeAmPm);
		// set font
		digitalTimeAmPm.setTypeface(font);

		// find hour text
		digitalTimeHour = (HourText) findViewById(R.id.DigitalTimeHour);
		// set font
		digitalTimeHour.setTypeface(font);

		// find seperator text
		digitalTimeSeperator = (TextView) findViewById(R.id.DigitalTimeSeperator);
		// set font
		digitalTimeSeperator.setTypeface(font);

		// find minute text
		digitalTimeMinute = (MinuteText) findViewById(R.id.DigitalTimeMinute);
		// set font
		digitalTimeMinute.setTypeface(font);

		// find the digital wrapper
		digitalTime = (LinearLayout) findViewById(R.id.DigitalWrapper);

		// find alarm type image
		typeImage = (ImageView) findViewById(R.id.AlertTypeImage);

		// load the standard alarm type image
		alarmTypeImage = resources.getDrawable(R.drawable.alert_type_standard);

	}

	/**
	 * Tablets share the phone layout and sizing.
	 */
	private void initForTablet(int screenWidth, int screenHeight) {

		// tablets use the phone layout
		initForPhone(screenWidth, screenHeight);

	}

	private void readSettings() {
		dontStopShaking = preferences.getBoolean("DontStopShaking", false);
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		// DismissAndSnooze is used only when the key is absent.
		alarmButtons = AlarmButtons.valueOf(preferences.getString(
				"AlarmButtons", AlarmButtons.DismissAndSnooze.name()));
	}

	private void readThemeColors() {

		// Stored user colors take precedence over the resource defaults.
		backgroundColor = preferences.getInt("AlertBackgroundColor",
				resources.getColor(R.color.StandardAlertBackground));
		fontAndIconColor = preferences.getInt("AlertFontAndIconColor",
				resources.getColor(R.color.StandardAlertFontAndIcon));
		buttonFontColor = preferences.getInt("AlertButtonFontColor",
				resources.getColor(R.color.StandardAlertButtonFont));
		snoozeButtonColor = preferences.getInt("AlertSnoozeButtonColor",
				resources.getColor(R.color.StandardAlertSnoozeButton));
		dismissButtonColor = preferences.getInt("AlertDismissButtonColor",
				resources.getColor(R.color.StandardAlertDismissButton));

	}

	private void setThemeColors() {

		scrollPane.setBackgroundColor(backgroundColor);
		snooze.setTextColor(buttonFontColor);
		snooze.setBackgroundDrawable(ImageUtil.getAlertButtonBackground(this,
				snoozeButtonColor, snoozeButtonColor));
		dismiss.setTextColor(buttonFontColor);
		dismiss.setBackgroundDrawable(ImageUtil.getAlertButtonBackground(this,
				dismissButtonColor, dismissButtonColor));
		title.setTextColor(fontAndIconColor);
		digitalTimeAmPm.setTextColor(fontAndIconColor);
		digitalTimeHour.setTextColor(fontAndIconColor);
		digitalTimeSeperator.setTextColor(fontAndIconColor);
		digitalTimeMinute.setTextColor(fontAndIconColor);
		temperature.setTextColor(fontAndIconColor);

	}

	private void setAlarmType() {

		// Tints the standard icon with the font/icon color so it matches the text.
		alarmTypeImage = ImageUtil.getColorOverlayImage(
				resources.getDrawable(R.drawable.alert_type_standard),
				fontAndIconColor);
		typeImage.setImageDrawable(alarmTypeImage);

	}

	/**
	 * Plays only the exit animations; the activity finishes later through the fadeOut and outro
	 * listeners. Views are set invisible right away so they stay hidden after their animation
	 * ends.
	 */
	private void dismiss() {

		isRinging = false;
		digitalTime.startAnimation(slideOutTime);
		digitalTime.setVisibility(View.INVISIBLE);
		title.startAnimation(slideOutTitle);
		title.setVisibility(View.INVISIBLE);
		typeWrapper.startAnimation(fadeOut);
		typeWrapper.setVisibility(View.INVISIBLE);
		temperature.startAnimation(fadeOut);
		temperature.setVisibility(View.INVISIBLE);

		// Fades only the buttons that are visible in the current mode.
		if (alarmButtons.equals(AlarmButtons.Snooze)) {
			snooze.startAnimation(fadeOut);
			snooze.setVisibility(View.INVISIBLE);
		} else if (alarmButtons.equals(AlarmButtons.Dismiss)) {
			dismiss.startAnimation(fadeOut);
			dismiss.setVisibility(View.INVISIBLE);
		} else {
			snooze.startAnimation(fadeOut);
			snooze.setVisibility(View.INVISIBLE);
			dismiss.startAnimation(fadeOut);
			dismiss.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View view) {

		// A plain click on snooze does nothing here; only dismiss reacts.
		if (view == dismiss) {

			dismiss();

		}

	}

	@Override
	public boolean onLongClick(View view) {

		// Returning false leaves the long click unconsumed.
		if (view == snooze) {

			dismiss();
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back runs the animated exit instead of closing at once, and returning true consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

}
