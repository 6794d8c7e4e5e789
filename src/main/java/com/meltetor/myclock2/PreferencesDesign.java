/*
 * Builds the design settings screen. Each color entry opens a color picker dialog, and its OK
 * button writes the chosen int color into the default shared preferences under a fixed key; until
 * a key has been written, a Standard resource color is used. The two notification entries store
 * their new value first and then ask the alarm notification handler to refresh. The widget color
 * entries and theme import also broadcast the widget update action. Themes are exported as one
 * JSON object per ".mct" file in the "myClock 2/Themes" folder of external storage and imported
 * back by listing that folder. onCreate wires every listener, and the other members are reached
 * from those callbacks.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Preference screen loaded from preferences_design; its state lives in fields filled in onCreate
 * and read later by the anonymous listeners.
 */
public class PreferencesDesign extends PreferenceActivity {
	
	/**
	 * Set to this activity in onCreate; the listeners use it because inside an anonymous class
	 * "this" would be the listener, not the activity.
	 */
	Context context;
	/**
	 * Source of the Standard* default colors, used whenever a color key has not been stored yet.
	 */
	Resources resources;
	/**
	 * One editor, created in onCreate and shared by every color picker OK handler; each handler
	 * commits right after its put, so no edit waits on another.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Preview and theme entries; the two theme entries are enabled at the end of onCreate only
	 * when external storage is mounted.
	 */
	Preference previewAlert, previewDeskClock, previewWidget, exportThemeColors, importThemeColors;
	ListPreference notificationIconStyle, detailColor;
	CheckBoxPreference nextAlarmTitleInNotification;
	/**
	 * One entry per stored color; the key each one writes is its preference key without "Picker",
	 * which importThemeColorsFromFile relies on when it looks up key + "Picker".
	 */
	Preference errorColorPicker, fontColorPicker, actionbarColorPicker,
	iconAndDetailColorPicker, backgroundColorPicker, alertBackgroundColorPicker,
	alertFontAndIconColorPicker, alertButtonFontColorPicker, alertSnoozeButtonColorPicker,
	alertDismissButtonColorPicker, deskClockBackgroundColorPicker, deskClockFontAndDetailColorPicker,
	widgetBackgroundColorPicker, widgetFontAndButtonColorPicker, widgetDayMarkedColorPicker,
	widgetDayNotMarkedColorPicker;
	/**
	 * Row selected in the import dialog, written by the list click and read by the Load and Remove
	 * buttons; it is reset to 0 each time the dialog opens, matching the preselected row.
	 */
	int choosenIndex = 0;
	/**
	 * Created in onCreate and told to refresh after either notification setting changes.
	 */
	AlarmNotificationHandler notificationHandler;

	/**
	 * Wires every entry of the screen; the preference XML must be added first, or the
	 * findPreference calls below find nothing for these keys.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_design);
		
		context = this;
		resources = getResources();
		editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		notificationHandler = new AlarmNotificationHandler(this);
		
		notificationIconStyle = (ListPreference) findPreference("NotificationIconStyle");
		// Returning false tells the framework not to store newValue itself; setValue stores it
		// here instead, so the new style is already saved when setStatusAndLock runs.
		notificationIconStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				notificationIconStyle.setValue((String)newValue);
				notificationHandler.setStatusAndLock();
				return false;
			}
		});
				
		nextAlarmTitleInNotification = (CheckBoxPreference) findPreference("NextAlarmTitleInNotification");
		nextAlarmTitleInNotification.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {							
				// The box is flipped by hand from its current state rather than from newValue, and
				// false is returned so the framework does not flip it a second time; an unchecked
				// box becomes checked and saved, and only then is the notification refreshed.
				if (nextAlarmTitleInNotification.isChecked()  == true)
					nextAlarmTitleInNotification.setChecked(false);
				else
					nextAlarmTitleInNotification.setChecked(true);
				
				notificationHandler.setStatusAndLock();
				return false;
			}
		});
		
		iconAndDetailColorPicker = findPreference("IconAndDetailColorPicker");
		// Pattern shared by all sixteen color entries: read the stored color, open a picker on it,
		// and store the picked color only when OK is pressed.
		iconAndDetailColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The picker starts on the stored IconAndDetailColor or, if none has been saved
				// yet, on the StandardDetail resource color, so the first opening shows the
				// default.
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail)));
				// The alpha slider is hidden on this and every other picker on this screen.
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// getColor is read when OK is pressed, so it is the color showing at that
						// moment, not the one the dialog opened with.
						editor.putInt("IconAndDetailColor", 
								colorPickerDialog.getColor());
						// commit writes at once, and each click reads the preferences afresh, so
						// reopening this entry shows the new color.
						editor.commit();
					}
				});
				// Cancel has an empty handler: nothing is put, so the stored color stays as it
				// was.
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				// The dialog is already showing; false leaves the framework's own click handling
				// to run as well.
				return false;
			}
		});

		actionbarColorPicker = findPreference("ActionbarColorPicker");
		// Same steps for ActionbarColor, falling back to StandardActionbarBackground.
		actionbarColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("ActionbarColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		backgroundColorPicker = findPreference("BackgroundColorPicker");
		// Same steps for BackgroundColor, falling back to StandardBackground.
		backgroundColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("BackgroundColor", resources.getColor(R.color.StandardBackground)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("BackgroundColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		alertBackgroundColorPicker = findPreference("AlertBackgroundColorPicker");
		// Same steps for AlertBackgroundColor, falling back to StandardAlertBackground.
		alertBackgroundColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("AlertBackgroundColor", resources.getColor(R.color.StandardAlertBackground)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("AlertBackgroundColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});

		fontColorPicker = findPreference("FontColorPicker");
		// Same steps for FontColor, falling back to StandardFont.
		fontColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("FontColor", resources.getColor(R.color.StandardFont)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("FontColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		errorColorPicker = findPreference("ErrorColorPicker");
		// Same steps for ErrorColor, falling back to StandardError.
		errorColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("ErrorColor", resources.getColor(R.color.StandardError)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("ErrorColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		alertFontAndIconColorPicker = findPreference("AlertFontAndIconColorPicker");
		// Same steps for AlertFontAndIconColor, falling back to StandardAlertFontAndIcon.
		alertFontAndIconColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("AlertFontAndIconColor", resources.getColor(R.color.StandardAlertFontAndIcon)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("AlertFontAndIconColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		alertButtonFontColorPicker = findPreference("AlertButtonFontColorPicker");
		// Same steps for AlertButtonFontColor, falling back to StandardAlertButtonFont.
		alertButtonFontColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("AlertButtonFontColor", resources.getColor(R.color.StandardAlertButtonFont)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("AlertButtonFontColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		alertSnoozeButtonColorPicker = findPreference("AlertSnoozeButtonColorPicker");
		// Same steps for AlertSnoozeButtonColor, falling back to StandardAlertSnoozeButton.
		alertSnoozeButtonColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("AlertSnoozeButtonColor", resources.getColor(R.color.StandardAlertSnoozeButton)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("AlertSnoozeButtonColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		alertDismissButtonColorPicker = findPreference("AlertDismissButtonColorPicker");
		// Same steps for AlertDismissButtonColor, falling back to StandardAlertDismissButton.
		alertDismissButtonColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("AlertDismissButtonColor", resources.getColor(R.color.StandardAlertDismissButton)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("AlertDismissButtonColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		deskClockBackgroundColorPicker = findPreference("DeskClockBackgroundColorPicker");
		// Same steps for DeskClockBackgroundColor, falling back to StandardDeskClockBackground.
		deskClockBackgroundColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("DeskClockBackgroundColor", resources.getColor(R.color.StandardDeskClockBackground)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("DeskClockBackgroundColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
	
		deskClockFontAndDetailColorPicker = findPreference("DeskClockFontAndDetailColorPicker");
		// Same steps for DeskClockFontAndDetailColor, falling back to
		// StandardDeskClockFontAndDetail.
		deskClockFontAndDetailColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("DeskClockFontAndDetailColor", resources.getColor(R.color.StandardDeskClockFontAndDetail)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("DeskClockFontAndDetailColor", 
								colorPickerDialog.getColor());
						editor.commit();
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		widgetBackgroundColorPicker = findPreference("WidgetBackgroundColorPicker");
		// Same steps for WidgetBackgroundColor, falling back to StandardWidgetBackground, plus a
		// widget update broadcast after OK.
		widgetBackgroundColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("WidgetBackgroundColor", resources.getColor(R.color.StandardWidgetBackground)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("WidgetBackgroundColor", 
								colorPickerDialog.getColor());
						editor.commit();
						
						// The broadcast is sent only after commit, so a receiver that reads the
						// preferences sees the new color; Cancel sends nothing.
						Intent i = new Intent();
						i.setAction("com.meltetor.myclock2.widget.update");
						context.sendBroadcast(i);
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		widgetFontAndButtonColorPicker = findPreference("WidgetFontAndButtonColorPicker");
		// Same steps for WidgetFontAndButtonColor, falling back to StandardWidgetFontAndButton,
		// with the same broadcast after the commit.
		widgetFontAndButtonColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("WidgetFontAndButtonColor", resources.getColor(R.color.StandardWidgetFontAndButton)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("WidgetFontAndButtonColor", 
								colorPickerDialog.getColor());
						editor.commit();
						
						Intent i = new Intent();
						i.setAction("com.meltetor.myclock2.widget.update");
						context.sendBroadcast(i);
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		widgetDayMarkedColorPicker = findPreference("WidgetDayMarkedColorPicker");
		// Same steps for WidgetDayMarkedColor, falling back to StandardWidgetDayMarked, with the
		// same broadcast after the commit.
		widgetDayMarkedColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("WidgetDayMarkedColor", resources.getColor(R.color.StandardWidgetDayMarked)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("WidgetDayMarkedColor", 
								colorPickerDialog.getColor());
						editor.commit();
						
						Intent i = new Intent();
						i.setAction("com.meltetor.myclock2.widget.update");
						context.sendBroadcast(i);
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		widgetDayNotMarkedColorPicker = findPreference("WidgetDayNotMarkedColorPicker");
		// Same steps for WidgetDayNotMarkedColor, falling back to StandardWidgetDayNotMarked, with
		// the same broadcast after the commit.
		widgetDayNotMarkedColorPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, 
						prefs.getInt("WidgetDayNotMarkedColor", resources.getColor(R.color.StandardWidgetDayNotMarked)));
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("WidgetDayNotMarkedColor", 
								colorPickerDialog.getColor());
						editor.commit();
						
						Intent i = new Intent();
						i.setAction("com.meltetor.myclock2.widget.update");
						context.sendBroadcast(i);
					}
				});
				colorPickerDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});
		
		previewAlert = findPreference("PreviewAlert");
		previewAlert.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens AlarmAlertPreview as a separate activity; nothing comes back to this
				// screen.
				Intent i = new Intent(getApplicationContext(), AlarmAlertPreview.class);
				startActivity(i);
				return false;
			}
		});
		
		previewDeskClock = findPreference("PreviewDeskClock");
		previewDeskClock.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens DeskClock the same way, so it shows the colors committed up to now.
				Intent i = new Intent(getApplicationContext(), DeskClock.class);
				startActivity(i);
				return false;
			}
		});
		
		previewWidget = findPreference("PreviewWidget");
		previewWidget.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The view is built anew on each click, so the preview shows the widget colors
				// committed by the pickers so far.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setView(getWidgetView());
				
				AlertDialog dialog = dialogBuilder.create();
				// Back and outside taps close the preview too; the OK button has an empty handler
				// and only closes it.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setTitle(R.string.WidgetPreview);
				dialog.setButton(context.getResources().getString(android.R.string.ok), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				dialog.show();
				
				return false;
			}
		});
		
		exportThemeColors = findPreference("ExportThemeColors");
		exportThemeColors.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Export asks first; only Save writes a file, and Don't Save closes the dialog
				// with nothing written.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

				dialogBuilder.setPositiveButton(R.string.Save, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean result = false;
						int counter = 0;
						// The base name is today's date as two-digit day, two-digit month and
						// four-digit year joined by dashes.
						String filename = (String) DateFormat.format("dd-MM-yyyy", new Date(System.currentTimeMillis()));
						// Find the first date-based name that is not taken yet
						while (counter >= 0){
							File dir = new File(new File(new File(Environment.getExternalStorageDirectory(), "myClock 2"), "Themes"),
									counter == 0 ? filename + ".mct" : filename + "(" + counter + ")" + ".mct");							
							// Worked case: if the plain date name and the "(1)" name both exist,
							// counter stops at 2 and the free name gets "(2)".
							if (dir.exists())
								counter++;
							else
								break;
						}
						// Rebuilds the name the loop found free; a counter of 0 means no suffix.
						if (counter == 0)
							filename += ".mct";
						else
							filename = filename + "(" + counter + ")" + ".mct";
						
						// If storage is unmounted, no name exists, so the loop ends at 0; the
						// export then returns false and the failed toast shows.
						result = exportThemeColorsToFile(filename);
						
						// The toast is the only feedback; it picks the saved or failed message
						// from the export result.
						Toast.makeText(context, result == true ? R.string.TheThemeHasBeenSaved : R.string.SaveFailed, Toast.LENGTH_SHORT).show();
					}
				});
				dialogBuilder.setNegativeButton(R.string.DontSave, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				dialogBuilder.setCancelable(true);
				dialogBuilder.setTitle(R.string.SaveThemeColors);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				return false;
			}
		});
		
		importThemeColors = findPreference("ImportThemeColors");
		importThemeColors.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Null when the Themes folder is missing or empty, which leads to the no-themes
				// toast instead of a dialog.
				final CharSequence items[] = getThemeList();
				// Reset so a tap-free Load does not reuse a row picked the last time the dialog
				// was open.
				choosenIndex = 0;
								
				if (items != null) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setTitle(R.string.LoadThemeColors);
					// Row 0 is preselected, so pressing Load without tapping a row uses the first
					// listed theme.
					dialogBuilder.setSingleChoiceItems(items, 0, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							choosenIndex = item;
						}
					});
					dialogBuilder.setPositiveButton(R.string.Load, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The ".mct" that getThemeList removed is added back to rebuild the
							// file name; the import result is not checked, and the broadcast below
							// is sent either way.
							importThemeColorsFromFile(items[choosenIndex].toString() + ".mct");

							Intent i = new Intent();
							i.setAction("com.meltetor.myclock2.widget.update");
							context.sendBroadcast(i);
						}
					});
					dialogBuilder.setNeutralButton(R.string.Remove, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Remove deletes the selected theme's file; the list only changes the
							// next time this entry is clicked, since it is read anew on each
							// click.
							File file = new File(new File(new File(Environment.getExternalStorageDirectory(), "myClock 2"), "Themes"),
									items[choosenIndex].toString() + ".mct");

							// A file that is already gone is skipped rather than deleted again.
							if (file.exists())
								file.delete();
						}
					});
					dialogBuilder.setNegativeButton(R.string.Cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				} else
					Toast.makeText(context, R.string.NoThemes, Toast.LENGTH_SHORT).show();


				return false;
			}
		});
		
		try {
			// The widget entries and their preview are enabled only on Froyo or later; on older
			// releases they keep the enabled state set in the preference resource.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				widgetBackgroundColorPicker.setEnabled(true);
				widgetFontAndButtonColorPicker.setEnabled(true);
				widgetDayMarkedColorPicker.setEnabled(true);
				widgetDayNotMarkedColorPicker.setEnabled(true);
				previewWidget.setEnabled(true);
			}
		} catch (Exception e) {}
		
		// Export and import are switched on only while storage is mounted; otherwise they keep the
		// state set in the preference resource.
		if (isExternalStorageAvailable()){
			exportThemeColors.setEnabled(true);
			importThemeColors.setEnabled(true);
		}
		
	}
		
	/**
	 * Writes all sixteen theme colors as one JSON object. A color never chosen is written with its
	 * resource default, so every export holds the full set. Returns false when external storage is
	 * not mounted or when building or writing the file throws. The caller turns the result into
	 * the saved or failed toast.
	 */
	public boolean exportThemeColorsToFile(String filename){
		if (isExternalStorageAvailable()){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				// The keys are the same preference keys the pickers write, so
				// importThemeColorsFromFile can map each one back by appending "Picker".
				JSONObject jsonTheme = new JSONObject();
				
				jsonTheme.put("FontColor", prefs.getInt("FontColor", resources.getColor(R.color.StandardFont)));
				jsonTheme.put("ErrorColor", prefs.getInt("ErrorColor", resources.getColor(R.color.StandardError)));
				jsonTheme.put("ActionbarColor", prefs.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground)));				
				jsonTheme.put("BackgroundColor", prefs.getInt("BackgroundColor", resources.getColor(R.color.StandardBackground)));
				jsonTheme.put("IconAndDetailColor", prefs.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail)));
				jsonTheme.put("AlertBackgroundColor", prefs.getInt("AlertBackgroundColor", resources.getColor(R.color.StandardAlertBackground)));
				jsonTheme.put("AlertFontAndIconColor", prefs.getInt("AlertFontAndIconColor", resources.getColor(R.color.StandardAlertFontAndIcon)));
				jsonTheme.put("AlertButtonFontColor", prefs.getInt("AlertButtonFontColor", resources.getColor(R.color.StandardAlertButtonFont)));
				jsonTheme.put("AlertSnoozeButtonColor", prefs.getInt("AlertSnoozeButtonColor", resources.getColor(R.color.StandardAlertSnoozeButton)));
				jsonTheme.put("AlertDismissButtonColor", prefs.getInt("AlertDismissButtonColor", resources.getColor(R.color.StandardAlertDismissButton)));
				jsonTheme.put("DeskClockBackgroundColor", prefs.getInt("DeskClockBackgroundColor", resources.getColor(R.color.StandardDeskClockBackground)));
				jsonTheme.put("DeskClockFontAndDetailColor", prefs.getInt("DeskClockFontAndDetailColor", resources.getColor(R.color.StandardDeskClockFontAndDetail)));
				jsonTheme.put("WidgetBackgroundColor", prefs.getInt("WidgetBackgroundColor", resources.getColor(R.color.StandardWidgetBackground)));
				jsonTheme.put("WidgetFontAndButtonColor", prefs.getInt("WidgetFontAndButtonColor", resources.getColor(R.color.StandardWidgetFontAndButton)));
				jsonTheme.put("WidgetDayMarkedColor", prefs.getInt("WidgetDayMarkedColor", resources.getColor(R.color.StandardWidgetDayMarked)));
				jsonTheme.put("WidgetDayNotMarkedColor", prefs.getInt("WidgetDayNotMarkedColor", resources.getColor(R.color.StandardWidgetDayNotMarked)));
				
				
				// toString gives the whole object as one compact line of text.
				String jsonString = jsonTheme.toString();

				File dir = new File(new File(Environment.getExternalStorageDirectory(), "myClock 2"), "Themes");
				// mkdirs creates both "myClock 2" and "Themes" when missing; its result is not
				// checked, and a failure shows up as an exception from the writer below.
				if (!dir.exists()) 
					dir.mkdirs();

				File file = new File(dir, filename);
				// FileWriter replaces any file of the same name; the Save handler chooses a name
				// that is not taken yet.
				FileWriter writer = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(writer);
				out.write(jsonString);
				// Closing the buffered writer flushes it and closes the FileWriter, and the file
				// is complete only then; if write throws, close is skipped and false is returned.
				out.close();
				
				return true;
			} catch (Exception e) {}			
		}
		
		return false;
	}
	
	/**
	 * Returns the names for the import dialog: each entry of the Themes folder minus its last four
	 * characters, so "summer.mct" becomes "summer". It returns null when the folder is missing,
	 * cannot be listed or is empty. The order is whatever listFiles gives, which is not sorted.
	 */
	public String[] getThemeList(){
		String list[] = null;
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "myClock 2"), "Themes");
		
		if (dir.exists()){
			File files[] = dir.listFiles();
			// listFiles returns null when the folder cannot be listed; that case and an empty
			// folder both leave list null.
			if(files != null && files.length > 0){
				list = new String[files.length];
				// Strip the ".mct" extension
				for (int i = 0; i < files.length; i++) {
					list[i] = files[i].getName();
					list[i] = list[i].substring(0, list[i].length() - 4);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Copies the file's color keys, those that have a color picker ("<key>Picker") on this screen,
	 * into preferences as ints; other keys are skipped. Keys missing from the file keep their
	 * current values. If the file cannot be read or any color value is not an int, the exception
	 * is swallowed, nothing is committed, and false is returned. Commit only happens after every
	 * key has been put.
	 */
	public boolean importThemeColorsFromFile(String filename){
		if (isExternalStorageAvailable()){
			// This local editor hides the field of the same name, so these puts stay apart from
			// the shared one and reach storage only through the commit below.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			try {				
				File dir = new File(new File(Environment.getExternalStorageDirectory(), "myClock 2"), "Themes");
				File file = new File(dir, filename);
				StringBuilder text = new StringBuilder();
				// The whole file is read line by line with a newline appended each time; the JSON
				// parser treats those newlines as whitespace.
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
				br.close();
				JSONObject jsonObject = new JSONObject(text.toString());
				Iterator<String> iterator = jsonObject.keys();
				while(iterator.hasNext()){
					String key = iterator.next();
					// For example, the key "FontColor" looks up "FontColorPicker", which this
					// screen has, so the value is stored; a key with no matching entry is skipped.
					if (findPreference(key + "Picker") != null)
						editor.putInt(key, jsonObject.getInt(key));
				}
				editor.commit();
				return true;
			} catch (Exception e) {}			
		}
		
		return false;
	}
	
	private boolean isExternalStorageAvailable() {
		// Only MEDIA_MOUNTED counts as available; storage mounted read-only reports a different
		// state and is treated as unavailable.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		else
			return false;
	}
	
	/**
	 * Builds the widget preview from the four widget colors, each falling back to its Standard
	 * resource color when not yet stored.
	 */
	private LinearLayout getWidgetView() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int markedColor = prefs.getInt("WidgetDayMarkedColor", context.getResources().getColor(R.color.StandardWidgetDayMarked));
		int notMarkedColor = prefs.getInt("WidgetDayNotMarkedColor", context.getResources().getColor(R.color.StandardWidgetDayNotMarked));
		int fontAndButtonColor = prefs.getInt("WidgetFontAndButtonColor", context.getResources().getColor(R.color.StandardWidgetFontAndButton));
		int backgroundColor = prefs.getInt("WidgetBackgroundColor", context.getResources().getColor(R.color.StandardWidgetBackground));
		
		Date date = new Date(System.currentTimeMillis());
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the dialog becomes its parent once it is set as the dialog's
		// view.
		LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.widget_4x1_preview, null);
		
		TextView text = (TextView) wrapper.findViewById(R.id.WidgetTitle);
		text.setTextColor(fontAndButtonColor);
		// The title shows a fixed test string, not real widget data.
		text.setText(R.string.Test);
		
		text = (TextView) wrapper.findViewById(R.id.WidgetTime);
		text.setTextColor(fontAndButtonColor);
		// With 24-hour time on, "kk:mm" shows a time as, say, "14:05"; otherwise "hh:mm aa" gives
		// "02:05" with its day-half marker, which toUpperCase turns into capitals.
		text.setText(((String) DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm aa", date)).toUpperCase());
		
		text = (TextView) wrapper.findViewById(R.id.WidgetDate);
		text.setTextColor(fontAndButtonColor);
		// Uses the user's DateFormat pattern, defaulting to "E dd MMMM": short weekday, two-digit
		// day and full month name.
		text.setText((String) DateFormat.format(prefs.getString("DateFormat", "E dd MMMM"), date));
		
		Drawable d = resources.getDrawable(R.drawable.actionbar_add);
		ImageButton b = (ImageButton) wrapper.findViewById(R.id.WidgetAdd);
		b.setImageDrawable(d);
		// SRC_ATOP paints the font color only over the icon's drawn pixels, so its transparent
		// areas stay clear.
		d.setColorFilter(fontAndButtonColor, PorterDuff.Mode.SRC_ATOP);
		
		LinearLayout layout = (LinearLayout) wrapper.findViewById(R.id.WidgetBackground);
		layout.setBackgroundColor(backgroundColor);
		
		// Days alternate from Monday (marked) to Sunday (marked), so Monday, Wednesday, Friday and
		// Sunday use the marked color and both day colors show in the preview.
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetMonday);
		layout.setBackgroundColor(markedColor);
		
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetTuesday);
		layout.setBackgroundColor(notMarkedColor);
		
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetWednesday);
		layout.setBackgroundColor(markedColor);
		
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetThursday);
		layout.setBackgroundColor(notMarkedColor);
		
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetFriday);
		layout.setBackgroundColor(markedColor);
		
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetSaturday);
		layout.setBackgroundColor(notMarkedColor);
		
		layout = (LinearLayout) wrapper.findViewById(R.id.WidgetSunday);
		layout.setBackgroundColor(markedColor);
		
		return wrapper;
	}

}
