/*
 * Main screen activity: it picks a phone or tablet layout from the physical screen diagonal, sets
 * itself as the click and long-click listener for the action bar buttons, and hosts the alarm list
 * fragment, plus the alarm edit fragment on tablets. The public inEditMode flag drives
 * updateActionbar, which on tablets swaps clock, playlists and add for done and cancel. onClick,
 * onResume and the back key move between those two modes. Theme colors are read from shared
 * preferences and reapplied on every resume. A launch extra with SaveType New opens a fresh alarm
 * once.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Main extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener
{ 
	ListView listView;
	AlarmListFragment alarmListFragment;
	AudioManager volumeControl;
	/**
	 * Launch extras, possibly null; set to null once a SaveType request has been handled.
	 */
	Bundle bundle;
	Typeface font;
	Resources resources;

	LinearLayout actionbar, fragmentSeperator, noAlarmsIndicator, actionbarShadow;
	LinearLayout background;
	TextView noAlarmsText;
	ImageButton actionbarClock, actionbarPlaylists, actionbarAdd, actionbarDone, actionbarCancel;
	
	ImageView noAlarmsImage;
	/**
	 * Starts as the untinted icon from onCreate; setThemeColors replaces it with a tinted copy.
	 */
	Drawable noAlarmsIcon;
	
	SharedPreferences preferences;
	
	Drawable clockImage, playlistsImage, addImage, doneImage, cancelImage;

	/**
	 * ARGB colors filled by readThemeColors and consumed by setThemeColors; onResume calls them in
	 * that order.
	 */
	int backgroundColor, actionbarColor, detailsColor, fontColor;

	
	/**
	 * True while an alarm is being created or edited; read by updateActionbar and onKeyDown.
	 */
	public boolean inEditMode = false;
	/**
	 * Set once in onCreate; while false, actionbarDone, actionbarCancel and fragmentSeperator are
	 * never looked up and stay null.
	 */
	boolean isTablet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		volumeControl = (AudioManager)getSystemService(AUDIO_SERVICE);

		this.resources = getResources();
		this.bundle = getIntent().getExtras();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Screen diagonal in inches decides between tablet and phone layout
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels divided by dots per inch give each side in inches: 720 px at 320 dpi is 2.25 in,
		// 1280 px at 320 dpi is 4 in, so the diagonal is sqrt(5.0625 + 16) ≈ 4.59 in.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		// Diagonals at or above MinTabletSize get the two-fragment layout and the done and cancel
		// buttons.
		if (screenInches >= getResources().getInteger(R.integer.MinTabletSize))
		{
			this.setContentView(R.layout.main_with_fragments);
			isTablet = true;
		}
		else
		{
			this.setContentView(R.layout.main_without_fragments);
		}
		
		font = Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");
		
		actionbarShadow = (LinearLayout) this.findViewById(R.id.actionbar_shadow);
		
		actionbar = (LinearLayout) this.findViewById(R.id.actionbar);
		noAlarmsIndicator = (LinearLayout) this.findViewById(R.id.no_alarms_indicator);
		noAlarmsText = (TextView) this.findViewById(R.id.no_alarms_text);
		noAlarmsImage = (ImageView) this.findViewById(R.id.no_alarms_image);
		background = (LinearLayout) this.findViewById(R.id.background);


		alarmListFragment = (AlarmListFragment) getSupportFragmentManager().findFragmentById(R.id.AlarmListFragment);
		// The ListView is cached for the check-state changes made in onResume, onClick and
		// releaseListFocus.
		listView = alarmListFragment.getListView();
		
		// These untinted drawables show only until onResume runs setThemeColors, which swaps in
		// tinted copies.
		clockImage = resources.getDrawable(R.drawable.actionbar_clock);
		playlistsImage = resources.getDrawable(R.drawable.actionbar_playlists);
		addImage = resources.getDrawable(R.drawable.actionbar_add);
		doneImage = resources.getDrawable(R.drawable.actionbar_done);
		cancelImage = resources.getDrawable(R.drawable.actionbar_cancel);
		noAlarmsIcon = resources.getDrawable(R.drawable.no_alarms_icon);

		actionbarClock = (ImageButton) findViewById(R.id.actionbar_clock); 
		// onClick and onLongClick tell buttons apart by comparing the view against these fields.
		actionbarClock.setOnClickListener(this);
		actionbarClock.setOnLongClickListener(this);
		actionbarClock.setImageDrawable(clockImage);

		actionbarPlaylists = (ImageButton) findViewById(R.id.actionbar_playlists); 
		actionbarPlaylists.setOnClickListener(this);
		actionbarPlaylists.setOnLongClickListener(this);
		actionbarPlaylists.setImageDrawable(playlistsImage);

		actionbarAdd = (ImageButton) findViewById(R.id.actionbar_add); 
		actionbarAdd.setOnClickListener(this);
		actionbarAdd.setOnLongClickListener(this);
		actionbarAdd.setImageDrawable(addImage);
		
		if (isTablet)
		{
			fragmentSeperator = (LinearLayout) this.findViewById(R.id.FragmentSeperator);
			
			actionbarDone = (ImageButton) findViewById(R.id.actionbar_save); 
			actionbarDone.setOnClickListener(this);
			actionbarDone.setOnLongClickListener(this);
			actionbarDone.setImageDrawable(doneImage);

			actionbarCancel = (ImageButton) findViewById(R.id.actionbar_cancel); 
			actionbarCancel.setOnClickListener(this);
			actionbarCancel.setOnLongClickListener(this);
			actionbarCancel.setImageDrawable(cancelImage);
		}
		
		// inEditMode is still false here, so tablets start with clock, playlists and add showing.
		this.updateActionbar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Chooses the stream the hardware volume keys adjust while this screen is in front: media
		// when UseMediaVolume is on, alarm otherwise.
		if (preferences.getBoolean("UseMediaVolume", false))
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		else
		{
			setVolumeControlStream(AudioManager.STREAM_ALARM);
		}

		alarmListFragment.updateList();

		// The color fields must be filled before setThemeColors reads them.
		this.readThemeColors();
		this.setThemeColors();
		
		// The null checks cover a launch without extras or without a SaveType key.
		if (bundle != null && bundle.getString("SaveType") != null && bundle.getString("SaveType").equals(AlarmSaveType.New.name()))
		{
			this.inEditMode = true;
			this.updateActionbar();

			// Clears the checked row before opening a new alarm, the same steps the add button
			// takes in onClick.
			listView.setItemChecked(listView.getCheckedItemPosition(), false);
			AlarmListFragment alarmListFragment = (AlarmListFragment) getSupportFragmentManager().findFragmentById(R.id.AlarmListFragment);
			alarmListFragment.newAlarm();

			// Dropping the extras makes this one-time, so a later resume does not open a second
			// new alarm.
			bundle = null;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each showing of the menu; clearing first keeps items from being inflated
		// again on top of the old ones.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case R.id.menu_preferences: 
			startActivity(new Intent(getApplicationContext(), Preferences.class));
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) 
	{
		boolean res = true;

		// Back is intercepted only on tablets in edit mode; every other key press gets default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.inEditMode && isTablet)
		{
			
			try
			{
				final AlarmEditFragment editFragment = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment);

				// With unsaved or new data a Save / Don't Save dialog appears; otherwise the
				// activity finishes at once. The dialog is cancelable, so dismissing it with back
				// neither saves nor finishes.
				if (editFragment.confirmSaveIfChangedOrNew())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Finishes only when save succeeds, so a failed save leaves the editor
							// open.
							if (editFragment.save())
							{
								finish();
							}
						}
					})
					.setNegativeButton(R.string.DontSave, new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface dialog, int id) 
						{
							finish();
						}
					})
					.setCancelable(true);

					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					this.finish();
				}
			}
			catch(Exception e)
			{
				// Any exception, for example a null editFragment when no edit fragment is found,
				// falls back to default back handling.
				res = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	//
	// Methods for Actionbar Device
	/*=============================*/
	@Override
	public void onClick(View v) 
	{
		// On phones actionbarDone and actionbarCancel are null, so these branches never match a
		// real view.
		if (v == actionbarDone) 
		{
			final AlarmEditFragment editFragmentForSaving = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment);
			// Edit mode ends only after a successful save; then the editor is removed, the row
			// unchecked and the list reloaded.
			if (editFragmentForSaving.save())
			{
				inEditMode = false;
				this.updateActionbar();
				this.releaseListFocus();

				alarmListFragment = (AlarmListFragment) getSupportFragmentManager().findFragmentById(R.id.AlarmListFragment);
				alarmListFragment.updateList();
			}
		}
		else if (v == actionbarCancel) 
		{
			final AlarmEditFragment editFragmentForCancel = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment);

			// When cancel() returns false the editor stays open and edit mode is kept.
			if(editFragmentForCancel.cancel())
			{
				inEditMode = false;
				this.updateActionbar();
				this.releaseListFocus();
			}
		}
		else if (v == actionbarClock) 
		{
			startActivity(new Intent(getApplicationContext(), DeskClock.class));
		}
		else if (v == actionbarPlaylists) 
		{
			startActivity(new Intent(getApplicationContext(), Playlists.class));
		}
		else if (v == actionbarAdd) 
		{
			this.inEditMode = true;
			this.updateActionbar();

			listView.setItemChecked(listView.getCheckedItemPosition(), false);
			AlarmListFragment alarmListFragment = (AlarmListFragment) getSupportFragmentManager().findFragmentById(R.id.AlarmListFragment);
			alarmListFragment.newAlarm();
		}
	}

	@Override
	public boolean onLongClick(View v) 
	{
		if (v == actionbarDone) 
		{
			Toast.makeText(this, R.string.Save, Toast.LENGTH_SHORT).show();
		}
		else if (v == actionbarCancel) 
		{
			Toast.makeText(this, R.string.Cancel, Toast.LENGTH_SHORT).show();
		}
		else if (v == actionbarClock) 
		{
			Toast.makeText(this, R.string.Clock, Toast.LENGTH_SHORT).show();
		}
		else if (v == actionbarPlaylists) 
		{
			Toast.makeText(this, R.string.Playlists, Toast.LENGTH_SHORT).show();
		} 
		else if (v == actionbarAdd) 
		{
			Toast.makeText(this, R.string.AddAlarm, Toast.LENGTH_SHORT).show();
		} 

		// Returning true consumes the long press, so only the label toast shows and onClick does
		// not also fire.
		return true;

	}

	public void updateActionbar()
	{
		// Phones keep whatever visibility their layout gives the buttons; only tablets swap sets.
		if (isTablet)
		{
			if (inEditMode)
			{
				actionbarDone.setVisibility(View.VISIBLE);
				actionbarCancel.setVisibility(View.VISIBLE);

				actionbarClock.setVisibility(View.GONE);
				actionbarPlaylists.setVisibility(View.GONE);
				actionbarAdd.setVisibility(View.GONE);
			}
			else
			{
				actionbarDone.setVisibility(View.GONE);
				actionbarCancel.setVisibility(View.GONE);

				actionbarClock.setVisibility(View.VISIBLE);
				actionbarPlaylists.setVisibility(View.VISIBLE);
				actionbarAdd.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setNoAlarms(boolean noAlarms)
	{
		if (noAlarms)
		{
			noAlarmsIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the hidden indicator takes no space in the layout.
			noAlarmsIndicator.setVisibility(View.GONE);
		}
	}

	public void releaseListFocus()
	{
		// The fade removal is only scheduled by commit, not run immediately; the checked row is
		// cleared right after.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment));
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();

		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}
	
	private void readThemeColors()
	{
		// Each color falls back to its resource default when its preference key has never been
		// stored.
		backgroundColor = preferences.getInt("BackgroundColor", resources.getColor(R.color.StandardBackground));
		actionbarColor = preferences.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground));
		detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
		fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont));
	}
	
	private void setThemeColors()
	{
		// Backgrounds
		//
		this.actionbar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		this.background.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		
		
		// No-alarms image
		//
		int imageWidth = noAlarmsIcon.getIntrinsicWidth();
		int imageHeight = noAlarmsIcon.getIntrinsicHeight();

		OvalShape circle = new OvalShape();
		circle.resize(imageWidth, imageHeight);
		
		ShapeDrawable noAlarmsImageBackground = new ShapeDrawable(circle);
		Paint paint = noAlarmsImageBackground.getPaint(); 
		paint.setColor(actionbarColor);
		
		OvalShape shadow = new OvalShape();
		shadow.resize(imageWidth, imageHeight);
		
		ShapeDrawable noAlarmsImageShadow = new ShapeDrawable(shadow);
		paint = noAlarmsImageShadow.getPaint();
        // Vertical, since both x values are imageWidth/2: from black at alpha 0x20 (32 of 255) at
        // the top to transparent at the bottom; CLAMP holds the end colors outside that span.
        LinearGradient gradient = new LinearGradient(imageWidth/2,0,imageWidth/2,imageHeight, 0x20000000, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        paint.setShader(gradient);

		// The layers are drawn in array order: the filled circle, then the shadow over it, then
		// the icon on top, tinted first.
		this.noAlarmsIcon = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.no_alarms_icon), detailsColor);
		LayerDrawable noAlarmIcon = new LayerDrawable(new Drawable[]{noAlarmsImageBackground, noAlarmsImageShadow, noAlarmsIcon});
		this.noAlarmsImage.setImageDrawable(noAlarmIcon);

		
		// Actionbar-Icons
		//
		this.clockImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_clock), detailsColor);
		this.actionbarClock.setImageDrawable(clockImage);
		this.actionbarClock.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));

		this.playlistsImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_playlists), detailsColor);
		this.actionbarPlaylists.setImageDrawable(playlistsImage);
		this.actionbarPlaylists.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
		
		this.addImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_add), detailsColor);
		this.actionbarAdd.setImageDrawable(addImage);
		this.actionbarAdd.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
		
		// Only on tablets were these three views assigned in onCreate.
		if (isTablet)
		{
			this.doneImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_done), detailsColor);
			this.actionbarDone.setImageDrawable(doneImage);
			this.actionbarDone.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
			
			this.cancelImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_cancel), detailsColor);
			this.actionbarCancel.setImageDrawable(cancelImage);
			this.actionbarCancel.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
			
			// Shadow
			//
			this.fragmentSeperator.setBackgroundDrawable(ImageUtil.getActionbarShadow(detailsColor));
		}
		
		this.actionbarShadow.setBackgroundDrawable(ImageUtil.getActionbarShadow(detailsColor));
		
		
		// Text
		//
		this.noAlarmsText.setTextColor(fontColor);
		this.noAlarmsText.setTypeface(font);
		
	}
}
