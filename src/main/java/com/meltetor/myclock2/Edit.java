/*
 * Hosts the alarm editing fragment under a custom action bar with Save and Cancel buttons, but
 * only on smaller screens: if the computed screen diagonal reaches the configured tablet size, the
 * activity finishes at once. Save asks the fragment to save and closes only if that succeeds,
 * while Cancel closes directly. Back offers a save dialog when the fragment reports unsaved
 * changes. The action bar, its icons and the background are tinted with colors from the default
 * preferences.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Edit extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Stays null when the activity finishes on a large screen; the click and back handlers call
	 * into it.
	 */
	AlarmEditFragment editFragment;

	LinearLayout background;
	LinearLayout actionbarShadow;
	LinearLayout actionbar;
	TextView actionbarTitle;
	ImageButton actionbarDone;
	ImageButton actionbarCancel;

	Drawable doneImage;
	Drawable cancelImage;

	Resources resources;
	SharedPreferences preferences;
	Typeface font;
	int backgroundColor;
	int actionbarColor;
	int detailsColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		resources = getResources();

		// Intent extras are passed unchanged as the new fragment's arguments.
		Bundle bundle = getIntent().getExtras();
		font = Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The volume keys control the media stream when UseMediaVolume is set, and the alarm
		// stream otherwise.
		if (preferences.getBoolean("UseMediaVolume", false))
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			setVolumeControlStream(AudioManager.STREAM_ALARM);

		readThemeColors();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Diagonal in inches by Pythagoras on the physical width and height. For example, 1080 px
		// at 420 dpi is about 2.57 in and 1920 px is about 4.57 in, giving sqrt(6.61 + 20.90),
		// about 5.24 in.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		// Screens at or above MinTabletSize are not handled here; finishing skips all of the view
		// setup below.
		if (screenInches >= this.getResources().getInteger(R.integer.MinTabletSize)) {
			finish();
		} else {
			// A restored activity keeps its fragment, so look it up in every case
			editFragment = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment);
			// A fragment is created only on a fresh start with none already in the container; it
			// gets the intent extras and is faded in.
			if (savedInstanceState == null) {
				if (editFragment == null) {
					editFragment = new AlarmEditFragment();
					editFragment.setArguments(bundle);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.EditAlarmFragment, editFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				}
			}

			// These untinted icons are replaced by tinted ones in setThemeColors.
			doneImage = resources.getDrawable(R.drawable.actionbar_done);
			cancelImage = resources.getDrawable(R.drawable.actionbar_cancel);

			background = (LinearLayout) findViewById(R.id.background);
			actionbarShadow = (LinearLayout) findViewById(R.id.actionbar_shadow);
			actionbar = (LinearLayout) findViewById(R.id.actionbar);
			actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
			actionbarTitle.setTypeface(font);
			actionbarDone = (ImageButton) findViewById(R.id.actionbar_save);
			actionbarDone.setOnClickListener(this);
			actionbarDone.setOnLongClickListener(this);
			actionbarDone.setImageDrawable(doneImage);
			actionbarCancel = (ImageButton) findViewById(R.id.actionbar_cancel);
			actionbarCancel.setOnClickListener(this);
			actionbarCancel.setOnLongClickListener(this);
			actionbarCancel.setImageDrawable(cancelImage);

			// Needs every view above to be found first, so it runs last.
			setThemeColors();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == actionbarDone) {
			// If save returns false the activity stays open, leaving the fragment on screen.
			if (editFragment.save())
				finish();
		} else if (view == actionbarCancel)
			finish();
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press shows the button's label as a toast; returning true stops a click from
		// following it.
		if (view == actionbarDone)
			Toast.makeText(this, R.string.Save, Toast.LENGTH_SHORT).show();
		else if (view == actionbarCancel)
			Toast.makeText(this, R.string.Cancel, Toast.LENGTH_SHORT).show();
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			try {
				// When the fragment reports a new or changed alarm, Back shows a Save / Don't Save
				// dialog. Cancelling the dialog leaves the editor open, and Save still closes only
				// if saving succeeds.
				if (editFragment.confirmSaveIfChangedOrNew()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (editFragment.save())
								finish();
						}
					}).setNegativeButton(R.string.DontSave, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).setCancelable(true);
					AlertDialog alert = builder.create();
					alert.show();
				} else
					finish();
			} catch (Exception error) {
				// Any exception from the fragment call, such as editFragment still being null,
				// falls back to the default Back handling.
				handled = super.onKeyDown(keyCode, event);
			}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	private void readThemeColors() {
		// Each color falls back to its standard resource value when the user has not set one.
		backgroundColor = preferences.getInt("BackgroundColor", resources.getColor(R.color.StandardBackground));
		actionbarColor = preferences.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground));
		detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
	}

	private void setThemeColors() {
		doneImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_done), detailsColor);
		cancelImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_cancel), detailsColor);
		actionbarDone.setImageDrawable(doneImage);
		actionbarCancel.setImageDrawable(cancelImage);

		// Button backgrounds are built from the detail color, matching the tinted icons.
		actionbarDone.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
		actionbarCancel.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
		actionbar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		actionbarShadow.setBackgroundDrawable(ImageUtil.getActionbarShadow(detailsColor));
		actionbarTitle.setTextColor(detailsColor);
		background.setBackgroundDrawable(new ColorDrawable(backgroundColor));
	}
}
