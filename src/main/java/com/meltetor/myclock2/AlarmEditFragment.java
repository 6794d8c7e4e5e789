/*
 * Edits one alarm through a form. onCreateView loads an Alarm, either new or by id from the
 * arguments bundle, and copies its fields into spinners, day checkboxes, date and time buttons and
 * a signal button. The user's pending choices live in the widgets and in the fields year, month,
 * day, hours, minutes, signalTypeSelection and signalUrlSelectionValue. save() copies them back
 * into the alarm and passes it to AlarmHandler, while isChanged compares them with the loaded
 * alarm without writing anything. The signal is chosen in two dialogs: a list of source types,
 * then a list of sounds or playlists from SignalHandler, with looping MediaPlayer previews that
 * must be stopped before the next one starts.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements OnClickListener so the time, date, signal and advanced buttons share one onClick,
 * which tells them apart by object identity.
 */
public class AlarmEditFragment extends Fragment implements OnClickListener
{
	private SharedPreferences preferences;
	private Resources resources;

	private EditText title;
	private TextView titleLabel, typeLabel, timeLabel, signalLabel, repeatLabel, snoozeLabel, advancedLabel, timeOutTimeLabel, timeOutTypeLabel, fadeInLabel, vibrationLabel, snoozeMathProblemLabel, dismissMathProblemLabel;
	private Button date, time, signal, advancedSettings;
	private LinearLayout custom, advanced, dateSeperator;
	private Spinner type, repeat, snooze, timeOutType, timeOutTime, fadeIn, vibration, snoozeMathProblem, dismissMathProblem;
	private CheckBox monday, tuesday, wednesday, thursday, friday, saturday, sunday;

	private MediaPlayer mediaPlayer;
	/**
	 * signalTypeAlert is the source-type dialog; the OK handler of each list dialog also cancels
	 * it, so both dialogs close together.
	 */
	private AlertDialog signalTypeAlert, musicPhoneAlert, alarmPhoneAlert, alarmSdAlert, playlistAlert, musicSdAlert;
	private SignalHandler signalHandler;
	/**
	 * Each name list runs parallel to the matching Signal or Playlist list: entry i in one
	 * describes entry i in the other, so a dialog position indexes both.
	 */
	private ArrayList<CharSequence> musicPhoneArray, musicSdArray, alarmPhoneArray, alarmSdArray, playlistArray;
	private ArrayList<Signal> musicPhoneList, musicSdList, alarmPhoneList, alarmSdList;
	private ArrayList<Playlist> playlistList;
	/**
	 * signalUrlSelection is an index into the list of the current signal type, and stays -1 until
	 * initSignalPicker finds a match; signalUrlSelectionTemp holds a dialog pick until OK is
	 * pressed. customRepeatDaysCount counts checked custom day boxes, and the box listeners keep
	 * it at 1 or more.
	 */
	private int signalUrlSelection = -1, signalUrlSelectionTemp = -1, customRepeatDaysCount = 7;
	/**
	 * Resource arrays whose entries are enum names or numeric strings; spinner position i maps to
	 * entry i, so each array must list the same items in the same order as its spinner.
	 */
	private String[] repeatType, alarmType, signalTypeText, snoozeTime, timeOutTimeValues, buttonFunctionalityValues, vibrationType, fadeInTime, mathProblemValues;
	
	private Alarm startAlarm, alarm;
	/**
	 * Pending signal choice: for playlists the value is the playlist id as text, for every other
	 * source it is the sound's Url, and for None it is empty.
	 */
	private AlarmSignalType signalTypeSelection;
	/**
	 * Date pattern from preferences, defaulting to "E dd MMMM", used by GetDateStringFromTime.
	 */
	private String signalUrlSelectionValue, dateFormat;

	/**
	 * showDatePicker also decides, on save, whether the chosen date or today's date is used;
	 * showAdvancedSettings tracks the toggle state of the advanced panel.
	 */
	private boolean showDatePicker, showAdvancedSettings = false;
	/**
	 * Pending date and time: year is the full year, month is 0-based as the pickers use it, hours
	 * run 0 to 23.
	 */
	private int year, month, day, hours, minutes;

	/**
	 * Built in setThemeColors, so they are null until that method has run.
	 */
	private Drawable showImage, hideImage;

	/**
	 * Stores the picked date in the pending fields and refreshes the date button; the alarm itself
	 * is only changed on save.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int y, int m, int d)
		{
			year = y;
			month = m;
			day = d;
			date.setText(GetDateStringFromTime(year, month, day));
		}
	};

	/**
	 * Stores the picked hour and minute and refreshes the time button text in the user's 12 or 24
	 * hour style.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int h, int m)
		{
			hours = h;
			minutes = m;
			time.setText(GetTimeStringFromTime(hours, minutes));
		}
	};

	/**
	 * Arguments: "SaveType" must hold the name of an AlarmSaveType, and "AlarmId" the id to load
	 * for Update and Clone.
	 */
	private Bundle bundle;
	private AlarmSaveType saveType;
	private AlarmHandler alarmHandler;
	
	int fontColor, detailsColor, actionbarColor;
	int buttonFontColor;
	/**
	 * Pixel sizes for the custom checkbox images, converted from dp in onCreateView.
	 */
	private int checkboxSize, checkboxPaddingSize;

	Typeface font;
	private LinearLayout actionbar, actionbarShadow;
	
	boolean closeFragment;

	/**
	 * Builds the form in a fixed order: preferences and colors first, then widgets and listeners,
	 * then the alarm is loaded and its values are pushed into the widgets, and last the signal
	 * lists are loaded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container the fragment shows no UI and every field below stays unset.
		if (container == null)
		{
			return null;
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		resources = getResources();
		bundle = getArguments();
		alarmHandler = new AlarmHandler(getActivity());

		signalHandler = new SignalHandler(getActivity());
		// Converts 22dp and 4dp to pixels for the current screen; at a density of 2.0 that gives
		// 44 and 8 pixels, and the int cast drops any fraction.
		checkboxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
		checkboxPaddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics());
		font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto.ttf");
		
		// Must run before the title background below, which uses detailsColor.
		readThemeColors();

		dateFormat = preferences.getString("DateFormat", "E dd MMMM");

		alarmType = getResources().getStringArray(R.array.AlarmTypeValues);
		repeatType = getResources().getStringArray(R.array.RepeatValues);
		signalTypeText = getResources().getStringArray(R.array.SignalTypeText);
		snoozeTime = getResources().getStringArray(R.array.SnoozeTimeValues);
		timeOutTimeValues = getResources().getStringArray(R.array.TimeOutFunctionalityTimeValues);
		buttonFunctionalityValues = getResources().getStringArray(R.array.AlarmActionValues);
		vibrationType = getResources().getStringArray(R.array.VibrationValues);
		fadeInTime = getResources().getStringArray(R.array.FadeInSoundValues);
		mathProblemValues = getResources().getStringArray(R.array.MathProblemValues);
		
		// Enum valueOf throws if the name is missing or matches no AlarmSaveType constant.
		saveType = AlarmSaveType.valueOf(bundle.getString("SaveType"));

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.edit_fragment, null);

		title = (EditText) rootView.findViewById(R.id.title);
		title.setBackgroundDrawable(ImageUtil.getEditTextBackground(getActivity(), detailsColor));
		date = (Button) rootView.findViewById(R.id.date);
		dateSeperator = (LinearLayout) rootView.findViewById(R.id.date_seperator);
		time = (Button) rootView.findViewById(R.id.time);
		time.setOnClickListener(this);
		signal = (Button) rootView.findViewById(R.id.signal);
		signal.setOnClickListener(this);
		type = (Spinner) rootView.findViewById(R.id.type);
		custom = (LinearLayout) rootView.findViewById(R.id.custom);
		advanced = (LinearLayout) rootView.findViewById(R.id.advanced);
		repeat = (Spinner) rootView.findViewById(R.id.repeat);
		// Shows the weekday panel only when the chosen position equals the Custom ordinal, so the
		// repeat spinner entries must follow the AlarmRepeatType enum order.
		repeat.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == AlarmRepeatType.Custom.ordinal())
				{
					custom.setVisibility(View.VISIBLE);
				}
				else
				{
					custom.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		snooze = (Spinner) rootView.findViewById(R.id.snooze_time);
		
		timeOutType = (Spinner) rootView.findViewById(R.id.timeout_type);
		timeOutTime = (Spinner) rootView.findViewById(R.id.timeout_time);
		// Position 0 of the timeout type spinner disables the timeout time spinner;
		// readAlarmValuesAndSetToGui applies the same rule when loading.
		timeOutType.setOnItemSelectedListener(new OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
		    {
		    	if(position==0)
		    	{
		    		timeOutTime.setEnabled(false);
		    	}
		    	else
		    	{
		    		timeOutTime.setEnabled(true);
		    	}
		    }

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}

		});
		
		fadeIn = (Spinner) rootView.findViewById(R.id.fade_in);
		vibration = (Spinner) rootView.findViewById(R.id.vibration);
		snoozeMathProblem = (Spinner) rootView.findViewById(R.id.snooze_math_problem);
		dismissMathProblem = (Spinner) rootView.findViewById(R.id.dismiss_math_problem);
		monday = (CheckBox) rootView.findViewById(R.id.mon);
		monday.setTypeface(font);
		// The click has already toggled the box. If it is now unchecked and it was the last
		// checked day, it is re-checked and the count stays at 1. Example: with only Monday
		// checked, unchecking Monday restores the check, and checking Tuesday then raises the
		// count to 2. The six listeners below apply the same rule to their own boxes.
		monday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (monday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						monday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		tuesday = (CheckBox) rootView.findViewById(R.id.tues);
		tuesday.setTypeface(font);
		tuesday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (tuesday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						tuesday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		wednesday = (CheckBox) rootView.findViewById(R.id.wednes);
		wednesday.setTypeface(font);
		wednesday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (wednesday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						wednesday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		thursday = (CheckBox) rootView.findViewById(R.id.thurs);
		thursday.setTypeface(font);
		thursday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (thursday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						thursday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		friday = (CheckBox) rootView.findViewById(R.id.fri);
		friday.setTypeface(font);
		friday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (friday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						friday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		saturday = (CheckBox) rootView.findViewById(R.id.satur);
		saturday.setTypeface(font);
		saturday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (saturday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						saturday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		sunday = (CheckBox) rootView.findViewById(R.id.sun);
		sunday.setTypeface(font);
		sunday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (sunday.isChecked())
				{
					customRepeatDaysCount++;
				}
				else
				{
					if (customRepeatDaysCount == 1)
					{
						sunday.setChecked(true);
					}
					else
					{
						customRepeatDaysCount--;
					}
				}
			}
		});
		
		// The custom panel holds four row layouts. They are emptied and refilled so Sunday comes
		// first, two days per row and Saturday alone in the fourth. Removing the boxes first is
		// needed because a view added while it still has a parent throws. The same CheckBox
		// objects are moved, so their listeners and checked states stay attached.
		if (preferences.getBoolean("SundayAsFirstDay", false))
		{
			((LinearLayout) custom.getChildAt(0)).removeAllViews();
			((LinearLayout) custom.getChildAt(1)).removeAllViews();
			((LinearLayout) custom.getChildAt(2)).removeAllViews();
			((LinearLayout) custom.getChildAt(3)).removeAllViews();

			((LinearLayout) custom.getChildAt(0)).addView(sunday);
			((LinearLayout) custom.getChildAt(0)).addView(monday);
			((LinearLayout) custom.getChildAt(1)).addView(tuesday);
			((LinearLayout) custom.getChildAt(1)).addView(wednesday);
			((LinearLayout) custom.getChildAt(2)).addView(thursday);
			((LinearLayout) custom.getChildAt(2)).addView(friday);
			((LinearLayout) custom.getChildAt(3)).addView(saturday);
		}
		
		advancedSettings = (Button) rootView.findViewById(R.id.advanced_button);
		advancedSettings.setOnClickListener(this);
		titleLabel = (TextView) rootView.findViewById(R.id.title_label);
		titleLabel.setTypeface(font);
		typeLabel = (TextView) rootView.findViewById(R.id.type_label);
		typeLabel.setTypeface(font);
		timeLabel = (TextView) rootView.findViewById(R.id.time_label);
		timeLabel.setTypeface(font);
		signalLabel = (TextView) rootView.findViewById(R.id.signal_label);
		signalLabel.setTypeface(font);
		repeatLabel = (TextView) rootView.findViewById(R.id.repeat_label);
		repeatLabel.setTypeface(font);
		advancedLabel = (TextView) rootView.findViewById(R.id.advanced_settings);
		advancedLabel.setTypeface(font);
		snoozeLabel = (TextView) rootView.findViewById(R.id.snooze_time_label);
		snoozeLabel.setTypeface(font);		
		timeOutTimeLabel = (TextView) rootView.findViewById(R.id.timeout_time_label);
		timeOutTimeLabel.setTypeface(font);
		timeOutTypeLabel = (TextView) rootView.findViewById(R.id.timeout_type_label);
		timeOutTypeLabel.setTypeface(font);
		fadeInLabel = (TextView) rootView.findViewById(R.id.fade_in_label);
		fadeInLabel.setTypeface(font);
		vibrationLabel = (TextView) rootView.findViewById(R.id.vibration_label);
		vibrationLabel.setTypeface(font);
		snoozeMathProblemLabel = (TextView) rootView.findViewById(R.id.snooze_math_problem_label);
		snoozeMathProblemLabel.setTypeface(font);
		dismissMathProblemLabel = (TextView) rootView.findViewById(R.id.dismiss_math_problem_label);
		dismissMathProblemLabel.setTypeface(font);
		
		// New takes a fresh alarm, while Update and Clone load the stored one by id; save() later
		// stores a Clone as a new alarm rather than updating the original.
		if (saveType.equals(AlarmSaveType.New))
		{
			alarm = alarmHandler.getNewAlarm();
		}
		else if (saveType.equals(AlarmSaveType.Update) || saveType.equals(AlarmSaveType.Clone))
		{
			alarm = alarmHandler.getAlarmFromId(getAlarmId());
		}

		// Seeds the pending fields from the alarm's first time; the pickers expect a full year and
		// a 0-based month.
		year = alarm.FirstTime.getYear() + 1900;
		month = alarm.FirstTime.getMonth();
		day = alarm.FirstTime.getDate();
		hours = alarm.FirstTime.getHours();
		minutes = alarm.FirstTime.getMinutes();

		showDatePicker = preferences.getBoolean("ShowDatePicker", false);

		// With the date button visible, the time button shrinks to wrap its content at the
		// standard button height so both fit in one row, and the label changes to name both.
		if (showDatePicker)
		{
			date.setVisibility(View.VISIBLE);
			date.setOnClickListener(this);
			time.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.ButtonHeight)));
			timeLabel.setText(R.string.DateAndTime);
		}
		else
		{
			date.setVisibility(View.GONE);
			dateSeperator.setVisibility(View.GONE);
		}

		// Defaults to true, so the soft keyboard opens with the form unless the preference turns
		// it off.
		boolean autoOpenKeyboard = preferences.getBoolean("AutoOpenKeyboard", true);

		if (autoOpenKeyboard)
		{
			title.setSelected(true);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		else
		{
			title.setSelected(false);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		// setThemeColors must run before the next line, which reads showImage, and
		// readAlarmValuesAndSetToGui must run before initSignalPicker, which overwrites the signal
		// button text once it finds the alarm's current signal.
		setThemeColors();
		
		advancedSettings.setCompoundDrawablesWithIntrinsicBounds(null, null, showImage, null);
		readAlarmValuesAndSetToGui();		
		initSignalPicker();	

		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Each color falls back to a resource color when its preference has never been set; the button
	 * font color always comes from resources.
	 */
	private void readThemeColors()
	{
		actionbarColor = preferences.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground));
		detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
		fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont));
		buttonFontColor = resources.getColor(R.color.ButtonFont);
	}
	
	private void setThemeColors()
	{
		// Each box gets its own selector built from the detail color, so no two boxes share one
		// drawable and its pressed or checked state.
		StateListDrawable checkBoxMondayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		monday.setButtonDrawable(checkBoxMondayDrawable);
		monday.setTextColor(fontColor);
		StateListDrawable checkBoxTuesdayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		tuesday.setButtonDrawable(checkBoxTuesdayDrawable);
		tuesday.setTextColor(fontColor);
		StateListDrawable checkBoxWednesdayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		wednesday.setButtonDrawable(checkBoxWednesdayDrawable);
		wednesday.setTextColor(fontColor);
		StateListDrawable checkBoxThursdayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		thursday.setButtonDrawable(checkBoxThursdayDrawable);
		thursday.setTextColor(fontColor);
		StateListDrawable checkBoxFridayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		friday.setButtonDrawable(checkBoxFridayDrawable);
		friday.setTextColor(fontColor);
		StateListDrawable checkBoxSaturdayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		saturday.setButtonDrawable(checkBoxSaturdayDrawable);
		saturday.setTextColor(fontColor);
		StateListDrawable checkBoxSundayDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
		sunday.setButtonDrawable(checkBoxSundayDrawable);
		sunday.setTextColor(fontColor);
		
		titleLabel.setTextColor(fontColor);
		typeLabel.setTextColor(fontColor);
		timeLabel.setTextColor(fontColor);
		signalLabel.setTextColor(fontColor);
		repeatLabel.setTextColor(fontColor);
		snoozeLabel.setTextColor(fontColor);
		advancedLabel.setTextColor(fontColor);
		
		timeOutTimeLabel.setTextColor(fontColor);
		timeOutTypeLabel.setTextColor(fontColor);
		fadeInLabel.setTextColor(fontColor);
		vibrationLabel.setTextColor(fontColor);
		snoozeMathProblemLabel.setTextColor(fontColor);
		dismissMathProblemLabel.setTextColor(fontColor);
		
		// Arrow icons for the advanced toggle, tinted with the button font color.
		showImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.show), buttonFontColor);
		hideImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.hide), buttonFontColor);
	}

	public int getAlarmId()
	{
		// Returns -1 when the arguments hold no "AlarmId".
		return bundle.getInt("AlarmId", -1);
	}

	/**
	 * Copies the form into the alarm and then stores it; New and Clone are saved as new alarms and
	 * Update overwrites the stored one. Returns false only for any other save type.
	 */
	public boolean save()
	{
		readFromGuiAndSetToAlarm();

		if (saveType == AlarmSaveType.New || saveType == AlarmSaveType.Clone)
		{
			return saveNew();
		}
		else if (saveType == AlarmSaveType.Update)
		{
			return updateExisting();
		}
		return false;
	}

	/**
	 * Always returns true.
	 */
	public boolean cancel()
	{
		return true;
	}

	private boolean saveNew()
	{
		alarmHandler.saveAlarm(alarm);
		return true;
	}

	private boolean updateExisting()
	{
		alarmHandler.updateAlarm(alarm);
		return true;
	}

	/**
	 * Each loop finds the resource entry equal to the alarm's enum name, or its number as text,
	 * and selects that spinner position; if nothing matches, the spinner keeps its default
	 * selection. Example: a SnoozeTime of 10 selects the entry "10".
	 */
	private void readAlarmValuesAndSetToGui()
	{
		title.setText(alarm.Title);
		date.setText(GetDateStringFromTime(alarm.FirstTime.getYear() + 1900, alarm.FirstTime.getMonth(), alarm.FirstTime.getDate()));
		time.setText(GetTimeStringFromTime(alarm.FirstTime.getHours(), alarm.FirstTime.getMinutes()));

		signalTypeSelection = alarm.SignalType;
		signalUrlSelectionValue = alarm.SignalUrl;

		for (int i = 0; i < alarmType.length; i++)
		{
			if (alarmType[i].equals(alarm.Type.name()))
			{
				type.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < snoozeTime.length; i++)
		{
			if (snoozeTime[i].equals(String.valueOf(alarm.SnoozeTime)))
			{
				snooze.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < buttonFunctionalityValues.length; i++)
		{
			if (buttonFunctionalityValues[i].equals(alarm.TimeOutType.name()))
			{
				timeOutType.setSelection(i);
				if (i == 0)
				{
					timeOutTime.setEnabled(false);
				}
				else
				{
					timeOutTime.setEnabled(true);
				}
				break;
			}
		}
		
		for (int i = 0; i < timeOutTimeValues.length; i++)
		{
			if (timeOutTimeValues[i].equals(String.valueOf(alarm.TimeOutTime)))
			{
				timeOutTime.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < fadeInTime.length; i++)
		{
			if (fadeInTime[i].equals(String.valueOf(alarm.FadeInTime)))
			{
				fadeIn.setSelection(i);
				break;
			}
		}
		
		for (int i = 0; i < vibrationType.length; i++)
		{
			if (vibrationType[i].equals(alarm.Vibration.name()))
			{
				vibration.setSelection(i);
				break;
			}
		}
		
		for (int i = 0; i < mathProblemValues.length; i++)
		{
			if (mathProblemValues[i].equals(alarm.SnoozeMathProblem.name()))
			{
				snoozeMathProblem.setSelection(i);
				break;
			}
		}
		
		for (int i = 0; i < mathProblemValues.length; i++)
		{
			if (mathProblemValues[i].equals(alarm.DismissMathProblem.name()))
			{
				dismissMathProblem.setSelection(i);
				break;
			}
		}
		
		for (int i = 0; i < repeatType.length; i++)
		{
			if (repeatType[i].equals(alarm.RepeatType.name()))
			{
				repeat.setSelection(i);
				break;
			}
		}

		// RepeatDays runs from Monday at index 0 to Sunday at index 6. The count starts at 7 and
		// loses one per false day; with Monday, Wednesday and Friday set it ends at 7 - 4 = 3.
		if (alarm.RepeatType.equals(AlarmRepeatType.Custom))
		{
			custom.setVisibility(View.VISIBLE);

			monday.setChecked(alarm.RepeatDays[0]);
			tuesday.setChecked(alarm.RepeatDays[1]);
			wednesday.setChecked(alarm.RepeatDays[2]);
			thursday.setChecked(alarm.RepeatDays[3]);
			friday.setChecked(alarm.RepeatDays[4]);
			saturday.setChecked(alarm.RepeatDays[5]);
			sunday.setChecked(alarm.RepeatDays[6]);

			if (alarm.RepeatDays[0] == false)
				customRepeatDaysCount--;
			if (alarm.RepeatDays[1] == false)
				customRepeatDaysCount--;
			if (alarm.RepeatDays[2] == false)
				customRepeatDaysCount--;
			if (alarm.RepeatDays[3] == false)
				customRepeatDaysCount--;
			if (alarm.RepeatDays[4] == false)
				customRepeatDaysCount--;
			if (alarm.RepeatDays[5] == false)
				customRepeatDaysCount--;
			if (alarm.RepeatDays[6] == false)
				customRepeatDaysCount--;
		}
		else
		{
			custom.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes every form value into the alarm and then computes its next ring time from the new
	 * first time and repeat days.
	 */
	private void readFromGuiAndSetToAlarm()
	{
		Date date;

		alarm.Title = title.getText().toString();
		if (showDatePicker)
		{
			// Date takes the year as an offset from 1900 and a 0-based month; seconds are set to
			// zero.
			date = new Date(year - 1900, month, day, hours, minutes, 0);
		}
		else
		{
			// Without the date picker the first time is today's date with the chosen hour and
			// minute.
			date = new Date(System.currentTimeMillis());
			date.setHours(hours);
			date.setMinutes(minutes);
			date.setSeconds(0);
		}
		alarm.FirstTime = date;
		alarm.SignalType = signalTypeSelection;
		alarm.SignalUrl = signalUrlSelectionValue;
		// Each spinner position indexes its resource array and the entry is parsed as an enum name
		// or an integer; an entry that does not parse throws.
		alarm.Type = AlarmType.valueOf(alarmType[type.getSelectedItemPosition()]);
		alarm.RepeatType = AlarmRepeatType.valueOf(repeatType[repeat.getSelectedItemPosition()]);
		alarm.SnoozeTime = Integer.parseInt(snoozeTime[snooze.getSelectedItemPosition()]);
		alarm.TimeOutTime = Integer.parseInt(timeOutTimeValues[timeOutTime.getSelectedItemPosition()]);
		alarm.TimeOutType = AlarmActionType.valueOf(buttonFunctionalityValues[timeOutType.getSelectedItemPosition()]);
		alarm.FadeInTime = Integer.parseInt(fadeInTime[fadeIn.getSelectedItemPosition()]);
		alarm.SnoozeMathProblem = AlarmMathProblemType.valueOf(mathProblemValues[snoozeMathProblem.getSelectedItemPosition()]);
		alarm.DismissMathProblem = AlarmMathProblemType.valueOf(mathProblemValues[dismissMathProblem.getSelectedItemPosition()]);
		alarm.Vibration = AlarmVibrationType.valueOf(vibrationType[vibration.getSelectedItemPosition()]);

		// Fixed day patterns per repeat type: EveryWeekDay sets Monday to Friday (indices 0 to 4)
		// and clears the weekend, and only Custom reads the checkboxes.
		if (alarm.RepeatType.equals(AlarmRepeatType.None))
		{
			alarm.RepeatDays[0] = false;
			alarm.RepeatDays[1] = false;
			alarm.RepeatDays[2] = false;
			alarm.RepeatDays[3] = false;
			alarm.RepeatDays[4] = false;
			alarm.RepeatDays[5] = false;
			alarm.RepeatDays[6] = false;
		}
		else if (alarm.RepeatType.equals(AlarmRepeatType.EveryWeekDay))
		{
			alarm.RepeatDays[0] = true;
			alarm.RepeatDays[1] = true;
			alarm.RepeatDays[2] = true;
			alarm.RepeatDays[3] = true;
			alarm.RepeatDays[4] = true;
			alarm.RepeatDays[5] = false;
			alarm.RepeatDays[6] = false;
		}
		else if (alarm.RepeatType.equals(AlarmRepeatType.EveryDay))
		{
			alarm.RepeatDays[0] = true;
			alarm.RepeatDays[1] = true;
			alarm.RepeatDays[2] = true;
			alarm.RepeatDays[3] = true;
			alarm.RepeatDays[4] = true;
			alarm.RepeatDays[5] = true;
			alarm.RepeatDays[6] = true;
		}
		else if (alarm.RepeatType.equals(AlarmRepeatType.Custom))
		{
			alarm.RepeatDays[0] = monday.isChecked();
			alarm.RepeatDays[1] = tuesday.isChecked();
			alarm.RepeatDays[2] = wednesday.isChecked();
			alarm.RepeatDays[3] = thursday.isChecked();
			alarm.RepeatDays[4] = friday.isChecked();
			alarm.RepeatDays[5] = saturday.isChecked();
			alarm.RepeatDays[6] = sunday.isChecked();
		}
		
		// Encodes the days as one character each; weekdays only gives "1111100".
		String RepeatDays = "";
		
		for (int i = 0; i < alarm.RepeatDays.length; i++)
		{
			RepeatDays += alarm.RepeatDays[i] == true ? "1" : "0";
		}
		
		// AlarmHandler.getNextAlarm gets the first time in epoch milliseconds together with the
		// day string.
		alarm.NextTime = new Date(AlarmHandler.getNextAlarm(date.getTime(), RepeatDays));
	}

	/**
	 * Compares the form with the loaded alarm without changing it. The repeat days are rebuilt
	 * from the spinner and checkboxes with the same rules as readFromGuiAndSetToAlarm, so both
	 * agree on what would be saved.
	 */
	private boolean isChanged()
	{
		boolean changed = false;

		// If anything was changed (like text, time or date), it must be saved
		// before closing
		AlarmRepeatType tempRepeatType = AlarmRepeatType.valueOf(repeatType[repeat.getSelectedItemPosition()]);
		boolean[] tempRepeatDays = new boolean[7];

		if (tempRepeatType.equals(AlarmRepeatType.None))
		{
			tempRepeatDays[0] = false;
			tempRepeatDays[1] = false;
			tempRepeatDays[2] = false;
			tempRepeatDays[3] = false;
			tempRepeatDays[4] = false;
			tempRepeatDays[5] = false;
			tempRepeatDays[6] = false;
		}
		else if (tempRepeatType.equals(AlarmRepeatType.EveryWeekDay))
		{
			tempRepeatDays[0] = true;
			tempRepeatDays[1] = true;
			tempRepeatDays[2] = true;
			tempRepeatDays[3] = true;
			tempRepeatDays[4] = true;
			tempRepeatDays[5] = false;
			tempRepeatDays[6] = false;
		}
		else if (tempRepeatType.equals(AlarmRepeatType.EveryDay))
		{
			tempRepeatDays[0] = true;
			tempRepeatDays[1] = true;
			tempRepeatDays[2] = true;
			tempRepeatDays[3] = true;
			tempRepeatDays[4] = true;
			tempRepeatDays[5] = true;
			tempRepeatDays[6] = true;
		}
		else if (tempRepeatType.equals(AlarmRepeatType.Custom))
		{
			tempRepeatDays[0] = monday.isChecked();
			tempRepeatDays[1] = tuesday.isChecked();
			tempRepeatDays[2] = wednesday.isChecked();
			tempRepeatDays[3] = thursday.isChecked();
			tempRepeatDays[4] = friday.isChecked();
			tempRepeatDays[5] = saturday.isChecked();
			tempRepeatDays[6] = sunday.isChecked();
		}

		// One difference in any field makes the result true. Date and time are checked against the
		// pending fields, not against button text, so picking the same time again counts as
		// unchanged.
		if (alarm.Title.equals(title.getText().toString()) == false || alarm.FirstTime.getYear() + 1900 != year || alarm.FirstTime.getMonth() != month || alarm.FirstTime.getDate() != day || alarm.FirstTime.getHours() != hours || alarm.FirstTime.getMinutes() != minutes || alarm.SignalType.equals(signalTypeSelection) == false || alarm.SignalUrl.equals(signalUrlSelectionValue) == false || alarm.Type.equals(AlarmType.valueOf(alarmType[type.getSelectedItemPosition()])) == false || alarm.RepeatType.equals(tempRepeatType) == false || alarm.SnoozeTime != Integer.parseInt(snoozeTime[snooze.getSelectedItemPosition()]) || alarm.TimeOutTime != Integer.parseInt(timeOutTimeValues[timeOutTime.getSelectedItemPosition()])
				|| alarm.TimeOutType.equals(AlarmActionType.valueOf(buttonFunctionalityValues[timeOutType.getSelectedItemPosition()])) == false || alarm.FadeInTime != Integer.parseInt(fadeInTime[fadeIn.getSelectedItemPosition()]) || alarm.SnoozeMathProblem.equals(AlarmMathProblemType.valueOf(mathProblemValues[snoozeMathProblem.getSelectedItemPosition()])) == false || alarm.DismissMathProblem.equals(AlarmMathProblemType.valueOf(mathProblemValues[dismissMathProblem.getSelectedItemPosition()])) == false || alarm.Vibration.equals(AlarmVibrationType.valueOf(vibrationType[vibration.getSelectedItemPosition()])) == false || alarm.RepeatDays[0] != tempRepeatDays[0] || alarm.RepeatDays[1] != tempRepeatDays[1] || alarm.RepeatDays[2] != tempRepeatDays[2] || alarm.RepeatDays[3] != tempRepeatDays[3] || alarm.RepeatDays[4] != tempRepeatDays[4] || alarm.RepeatDays[5] != tempRepeatDays[5] || alarm.RepeatDays[6] != tempRepeatDays[6])
		{
			changed = true;
		}

		return changed;
	}

	/**
	 * Returns the result of isChanged and does not check the save type.
	 */
	public boolean confirmSaveIfChangedOrNew()
	{
		return isChanged();
	}

	/**
	 * Loads the five signal sources and fills the parallel name lists. Where an entry matches the
	 * alarm's current signal, its index goes to signalUrlSelection and its name onto the button;
	 * playlists are matched by id as text, sounds by Url. A null or empty source leaves its name
	 * list empty, which the type dialog tests before opening a list.
	 */
	private void initSignalPicker()
	{
		musicPhoneList = signalHandler.getSongsFromPhone();
		musicSdList = signalHandler.getSongsFromSd();
		alarmPhoneList = signalHandler.getAlarmSignalsFromPhone();
		alarmSdList = signalHandler.getAlarmSignalsFromSd();
		playlistList = signalHandler.getPlaylists();

		playlistArray = new ArrayList<CharSequence>();
		if (playlistList != null && playlistList.size() != 0)
		{
			for (int i = 0; i < playlistList.size(); i++)
			{
				Playlist playlist = playlistList.get(i);
				playlistArray.add(playlist.Name);

				if (alarm.SignalType.equals(AlarmSignalType.Playlist) && alarm.SignalUrl.equals(String.valueOf(playlist.Id)))
				{
					signalUrlSelection = i;
					signal.setText(playlist.Name);
				}
			}
		}

		musicPhoneArray = new ArrayList<CharSequence>();
		if (musicPhoneList != null && musicPhoneList.size() != 0)
		{
			for (int i = 0; i < musicPhoneList.size(); i++)
			{
				Signal sound = musicPhoneList.get(i);
				musicPhoneArray.add(sound.Name);

				if (alarm.SignalType.equals(AlarmSignalType.MusicFromPhone) && alarm.SignalUrl.equals(sound.Url))
				{
					signalUrlSelection = i;
					signal.setText(sound.Name);
				}
			}
		}

		musicSdArray = new ArrayList<CharSequence>();
		if (musicSdList != null && musicSdList.size() != 0)
		{
			for (int i = 0; i < musicSdList.size(); i++)
			{
				Signal sound = musicSdList.get(i);
				musicSdArray.add(sound.Name);

				if (alarm.SignalType.equals(AlarmSignalType.MusicFromSD) && alarm.SignalUrl.equals(sound.Url))
				{
					signalUrlSelection = i;
					signal.setText(sound.Name);
				}
			}
		}

		alarmPhoneArray = new ArrayList<CharSequence>();
		if (alarmPhoneList != null && alarmPhoneList.size() != 0)
		{
			for (int i = 0; i < alarmPhoneList.size(); i++)
			{
				Signal sound = alarmPhoneList.get(i);
				alarmPhoneArray.add(sound.Name);

				if (alarm.SignalType.equals(AlarmSignalType.AlarmFromPhone) && alarm.SignalUrl.equals(sound.Url))
				{
					signalUrlSelection = i;
					signal.setText(sound.Name);
				}
			}
		}

		alarmSdArray = new ArrayList<CharSequence>();
		if (alarmSdList != null && alarmSdList.size() != 0)
		{
			for (int i = 0; i < alarmSdList.size(); i++)
			{
				Signal sound = alarmSdList.get(i);
				alarmSdArray.add(sound.Name);

				if (alarm.SignalType.equals(AlarmSignalType.AlarmFromSD) && alarm.SignalUrl.equals(sound.Url))
				{
					signalUrlSelection = i;
					signal.setText(sound.Name);
				}
			}
		}

		// Uses the SignalTypeText entry at the None ordinal, so that array must follow the
		// AlarmSignalType enum order.
		if (alarm.SignalType.equals(AlarmSignalType.None))
		{
			signal.setText(signalTypeText[AlarmSignalType.None.ordinal()]);
		}
	}

	/**
	 * Builds the list dialog for one source. An out-of-range mark, such as -1 when nothing
	 * matched, becomes 0, and that mark is also the pending pick. For Playlist the signal list
	 * stays null, and it is read only for previews, which playlists skip.
	 */
	AlertDialog initSignalAlert(ArrayList<CharSequence> list, int markedID, final AlarmSignalType alarmSignalType)
	{
		AlertDialog.Builder signalAlertBuilder = new AlertDialog.Builder(getActivity());
		CharSequence[] tempList = list.toArray(new CharSequence[list.size()]);

		ArrayList<Signal> temp = null;
		if (alarmSignalType.equals(AlarmSignalType.AlarmFromPhone))
		{
			temp = alarmPhoneList;
		}
		else if (alarmSignalType.equals(AlarmSignalType.AlarmFromSD))
		{
			temp = alarmSdList;
		}
		else if (alarmSignalType.equals(AlarmSignalType.MusicFromPhone))
		{
			temp = musicPhoneList;
		}
		else if (alarmSignalType.equals(AlarmSignalType.MusicFromSD))
		{
			temp = musicSdList;
		}

		final ArrayList<Signal> tempSignalList = temp;

		if (markedID < 0 || markedID >= tempList.length)
			markedID = 0;
		signalUrlSelectionTemp = markedID;
		// Tapping an item only previews it: the previous sound is stopped first, then the item's
		// Url plays looping, and the pick is kept as a pending value.
		signalAlertBuilder.setSingleChoiceItems(tempList, markedID, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				stopSound();
				signalUrlSelectionTemp = item;
				if (!alarmSignalType.equals(AlarmSignalType.Playlist))
					playSound(tempSignalList.get(item).Url);
			}
		});
		// OK commits the pending index and the source type, then takes the name and stored value
		// from the matching list at that index.
		signalAlertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				stopSound();
				signalUrlSelection = signalUrlSelectionTemp;
				signalTypeSelection = alarmSignalType;

				if (alarmSignalType.equals(AlarmSignalType.Playlist))
				{
					Playlist temp = playlistList.get(signalUrlSelection);
					signal.setText(temp.Name);
					signalUrlSelectionValue = String.valueOf(temp.Id);
				}
				else
				{
					Signal temp = new Signal();
					if			(alarmSignalType.equals(AlarmSignalType.AlarmFromPhone))
						temp = alarmPhoneList.get(signalUrlSelection);
					else if	(alarmSignalType.equals(AlarmSignalType.AlarmFromSD))
						temp = alarmSdList.get(signalUrlSelection);
					else if	(alarmSignalType.equals(AlarmSignalType.MusicFromPhone))
						temp = musicPhoneList.get(signalUrlSelection);
					else if	(alarmSignalType.equals(AlarmSignalType.MusicFromSD))
						temp = musicSdList.get(signalUrlSelection);
					
					signal.setText(temp.Name);
					signalUrlSelectionValue = temp.Url;
				}
				// Closes the source-type dialog underneath; the list dialog closes itself when its
				// positive button is pressed.
				signalTypeAlert.cancel();
			}
		});
		// Back or an outside tap stops the preview and keeps the previous selection, because only
		// OK copies the pending index.
		signalAlertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				stopSound();
			}
		});
		return signalAlertBuilder.create();
	}

	/**
	 * markedID is the current type's ordinal, so the SignalTypeText entries must follow the enum
	 * order. Each source opens its list preselecting the current index when it is already the
	 * chosen type, or the first entry otherwise. An empty source closes the dialog and shows a
	 * short toast instead.
	 */
	AlertDialog initSignalTypeAlert(int markedID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setSingleChoiceItems(signalTypeText, markedID, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				if (item == AlarmSignalType.AlarmFromPhone.ordinal())
				{
					if (!alarmPhoneArray.isEmpty())
					{
						if(signalTypeSelection.equals(AlarmSignalType.AlarmFromPhone))
						{
							alarmPhoneAlert = initSignalAlert(alarmPhoneArray, signalUrlSelection, AlarmSignalType.AlarmFromPhone);
						}
						else
						{
							alarmPhoneAlert = initSignalAlert(alarmPhoneArray, 0, AlarmSignalType.AlarmFromPhone);
						}
						alarmPhoneAlert.show();
					}
					else
					{
						signalTypeAlert.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item == AlarmSignalType.AlarmFromSD.ordinal())
				{
					if (!alarmSdArray.isEmpty())
					{
						if(signalTypeSelection.equals(AlarmSignalType.AlarmFromSD))
						{
							alarmSdAlert = initSignalAlert(alarmSdArray, signalUrlSelection, AlarmSignalType.AlarmFromSD);
						}
						else
						{
							alarmSdAlert = initSignalAlert(alarmSdArray, 0, AlarmSignalType.AlarmFromSD);
						}
						
						alarmSdAlert.show();
					}
					else
					{
						signalTypeAlert.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item == AlarmSignalType.MusicFromPhone.ordinal())
				{
					if (!musicPhoneArray.isEmpty())
					{
						if(signalTypeSelection.equals(AlarmSignalType.MusicFromPhone))
						{
							musicPhoneAlert = initSignalAlert(musicPhoneArray, signalUrlSelection, AlarmSignalType.MusicFromPhone);
						}
						else
						{
							musicPhoneAlert = initSignalAlert(musicPhoneArray, 0, AlarmSignalType.MusicFromPhone);
						}
						musicPhoneAlert.show();
					}
					else
					{
						signalTypeAlert.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item == AlarmSignalType.MusicFromSD.ordinal())
				{
					if (!musicSdArray.isEmpty())
					{
						if(signalTypeSelection.equals(AlarmSignalType.MusicFromSD))
						{
							musicSdAlert = initSignalAlert(musicSdArray, signalUrlSelection, AlarmSignalType.MusicFromSD);
						}
						else
						{
							musicSdAlert = initSignalAlert(musicSdArray, 0, AlarmSignalType.MusicFromSD);
						}
						musicSdAlert.show();
					}
					else
					{
						signalTypeAlert.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item == AlarmSignalType.Playlist.ordinal())
				{
					if (!playlistArray.isEmpty())
					{
						if(signalTypeSelection.equals(AlarmSignalType.Playlist))
						{
							playlistAlert = initSignalAlert(playlistArray, signalUrlSelection, AlarmSignalType.Playlist);
						}
						else
						{
							playlistAlert = initSignalAlert(playlistArray, 0, AlarmSignalType.Playlist);
						}
						playlistAlert.show();
					}
					else
					{
						signalTypeAlert.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item == AlarmSignalType.None.ordinal())
				{
					signalTypeAlert.cancel();

					signalUrlSelectionValue = "";
					signalTypeSelection = AlarmSignalType.None;

					signal.setText(AlarmSignalType.None.name());
				}
			}
		});

		return builder.create();
	}

	void stopSound()
	{
		try
		{
			// A MediaPlayer.stop() on a null player (nothing previewed yet) or on a player in the
			// wrong state throws; both cases are swallowed, so callers can stop unconditionally.
			// The next preview creates a new player, so this one is released.
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tries three sources in turn: the given path, then the device's default alarm ringtone, then
	 * the bundled raw alarm sound. Each call creates a new player on the alarm stream, so callers
	 * run stopSound first to release the previous one.
	 */
	void playSound(String path)
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mediaPlayer.setLooping(true);

		try
		{
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		}
		catch (Exception e)
		{
			try
			{
				mediaPlayer.setDataSource(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
				mediaPlayer.prepare();
			}

			catch (Exception e1)
			{
				try
				{
					// MediaPlayer.create returns an already prepared player, so prepare is not
					// called. It is a new instance, so looping is set again.
					mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alarm);
					mediaPlayer.setLooping(true);
				}
				catch (Exception e2)
				{
				}
			}
		}
		mediaPlayer.start();
	}

	private String GetDateStringFromTime(int y, int m, int d)
	{
		Date tempDate = new Date();
		// Date stores years as an offset from 1900, e.g. 2024 is stored as 124. Months are
		// 0-based, the same as DatePickerDialog uses. The day is set to 1 first, so that today's
		// day (the 31st, say) does not roll a shorter month over into the next one.
		tempDate.setDate(1);
		tempDate.setYear(y - 1900);
		tempDate.setMonth(m);
		tempDate.setDate(d);

		// Formats with the date pattern from preferences.
		String dateString = (String) android.text.format.DateFormat.format(dateFormat, tempDate);

		// Upper-cases only the first character, so a weekday name that the locale gives in lower
		// case starts with a capital.
		return dateString.substring(0, 1).toUpperCase() + dateString.substring(1);
	}

	/**
	 * Today's date carrying the given hour and minute, formatted as "kk:mm" when the device uses
	 * 24-hour time and "hh:mm aa" otherwise, then upper-cased so the AM/PM marker is in capitals.
	 */
	private String GetTimeStringFromTime(int h, int m)
	{
		Date tempDate = new Date();
		tempDate.setHours(h);
		tempDate.setMinutes(m);
		return ((String) android.text.format.DateFormat.format(android.text.format.DateFormat.is24HourFormat(getActivity()) ? "kk:mm" : "hh:mm aa", tempDate)).toUpperCase();
	}

	@Override
	public void onClick(View view)
	{
		if (view == time)
		{
			// Opens at the pending time, not the saved one, and in the device's 12 or 24 hour
			// mode.
			new TimePickerDialog(getActivity(), mTimeSetListener, hours, minutes, android.text.format.DateFormat.is24HourFormat(getActivity())).show();
		}
		else if (view == date)
		{
			// Gets the full year and the 0-based month that the pending fields hold.
			new DatePickerDialog(getActivity(), mDateSetListener, year, month, day).show();
		}
		else if (view == signal)
		{
			// Builds a new type dialog on each click, preselecting the currently chosen source.
			signalTypeAlert = initSignalTypeAlert(signalTypeSelection.ordinal());
			signalTypeAlert.show();
		}
		else if (view == advancedSettings)
		{
			// Toggles the advanced panel and swaps the button text and arrow icon to match.
			if (showAdvancedSettings)
			{
				advanced.setVisibility(View.GONE);
				advancedSettings.setText(R.string.Show);
				advancedSettings.setCompoundDrawablesWithIntrinsicBounds(null, null, showImage, null);
				showAdvancedSettings = false;
			}
			else
			{
				advanced.setVisibility(View.VISIBLE);
				advancedSettings.setText(R.string.Hide);
				advancedSettings.setCompoundDrawablesWithIntrinsicBounds(null, null, hideImage, null);
				showAdvancedSettings = true;
			}	
		}
	}
}
