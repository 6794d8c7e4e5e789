/*
 * Shows a playlist editing fragment on phone-sized screens, framed by a themed action bar and an
 * indicator for an empty playlist. onCreate picks the volume stream from a preference and reads
 * the theme colors. It then closes the activity if the screen diagonal reaches the tablet
 * threshold; otherwise it attaches the fragment, finds the views and applies the colors. The add
 * button passes clicks to the fragment's newSignal and shows a hint on long press, and callers
 * toggle the empty indicator through setNoSongs. readThemeColors must run before setThemeColors,
 * which also needs the views already found.
 */
package com.meltetor.myclock2;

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
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EditPlaylist extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener
{
	PlaylistEditFragment editFragment;
	SharedPreferences preferences;
	Resources resources;
	
	int backgroundColor;
	int actionbarColor;
	int detailsColor;
	int fontColor;
	
	Typeface font;
	
	LinearLayout background;
	LinearLayout actionbar;
	LinearLayout actionbarShadow;
	
	TextView actionbarTitle;
	ImageButton actionbarAdd;
	LinearLayout noSongsIndicator;
	TextView noSongsText;
	ImageView noSongsImage;
	
	Drawable addImage;
	Drawable noSongsIcon;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//get resources
		setContentView(R.layout.edit_playlist);
		resources = this.getResources();
		font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto.ttf");
		
		//audiostream
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference defaults to false, so the volume keys control the alarm stream unless
		// media volume was chosen.
		if (preferences.getBoolean("UseMediaVolume", false))
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			setVolumeControlStream(AudioManager.STREAM_ALARM);
		
		//color
		readThemeColors();

		//not on tablets
		DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// The diagonal in inches comes from pixels divided by dpi on each axis. For example,
    	// 720x1280 pixels at 320 dpi gives 2.25 and 4 inches, and sqrt(5.0625 + 16) is about 4.59.
    	double x = Math.pow(dm.widthPixels/dm.xdpi,2);
    	double y = Math.pow(dm.heightPixels/dm.ydpi,2);
    	double screenInches = Math.sqrt(x+y);
    	// When the activity finishes here, no views are looked up or themed and editFragment is
    	// not set.
    	if (screenInches>=this.getResources().getInteger(R.integer.MinTabletSize))
    			this.finish();
    	else
    	{
    		//fragement
    		// Reuses a fragment already attached to the container, so a second one is never
    		// stacked on top; after a restore it is the one the fragment manager brought back.
    		editFragment = (PlaylistEditFragment)getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment);
    		// A new fragment is built only on a fresh start; after a restore, the fragment manager
    		// restores the earlier one.
    		if (savedInstanceState == null)
    		{
    			if (editFragment==null)
    			{
    				editFragment = new PlaylistEditFragment();
    				// The launching intent's extras, including PlaylistId, become the fragment's
    				// arguments.
    				editFragment.setArguments(getIntent().getExtras());
    				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        			ft.replace(R.id.EditPlaylistFragment, editFragment);
        			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        			ft.commit();
    			}
    		}

    		//signal handler
    		SignalHandler signalHandler = new SignalHandler(this);
    		// The launching intent is expected to carry extras with a PlaylistId, which is used
    		// here to look up the title.
    		int currentPlaylistId = getIntent().getExtras().getInt("PlaylistId");
    		
    		//icons
    		addImage = resources.getDrawable(R.drawable.actionbar_add);
    		noSongsIcon = resources.getDrawable(R.drawable.no_alarms_icon);
    		
    		//gui
    		background = (LinearLayout)findViewById(R.id.background);
    		actionbar = (LinearLayout)findViewById(R.id.actionbar);
    		actionbarShadow = (LinearLayout)findViewById(R.id.actionbar_shadow);
    		noSongsIndicator = (LinearLayout)findViewById(R.id.no_songs_indicator);
    		noSongsText = (TextView)findViewById(R.id.no_songs_text);
    		noSongsImage = (ImageView)findViewById(R.id.no_songs_image);
    		
    		//actionbar
    		actionbarTitle = (TextView)findViewById(R.id.actionbar_title);
    		actionbarTitle.setText(signalHandler.getPlaylistName(currentPlaylistId));
    		actionbarTitle.setTypeface(font);
    		actionbarAdd = (ImageButton)findViewById(R.id.actionbar_add);
    		actionbarAdd.setOnClickListener(this);
    		actionbarAdd.setOnLongClickListener(this);
    		actionbarAdd.setImageDrawable(addImage);

    		//set colors
    		setThemeColors();
    	}
	}

	public void onClick(View v)
	{
		// Only the add button is handled, and clicks from any other view are ignored.
		if (v == actionbarAdd)
			editFragment.newSignal();
	}
	
	public boolean onLongClick(View v)
	{
		if (v == actionbarAdd)
			Toast.makeText(this, R.string.AddSignal, Toast.LENGTH_SHORT).show();
		
		// Returning true consumes every long press, so no click is also delivered for it.
		return true;
	}
	
	/**
	 * true shows the indicator; false sets it to GONE, so it takes no space in the layout.
	 */
	public void setNoSongs(boolean noSongs)
	{
		if (noSongs)
			noSongsIndicator.setVisibility(LinearLayout.VISIBLE);
		else
			noSongsIndicator.setVisibility(LinearLayout.GONE);
	}

	private void readThemeColors()
	{
		//read theme
		backgroundColor = preferences.getInt("BackgroundColor", resources.getColor(R.color.StandardBackground));
		actionbarColor = preferences.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground));
		detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
		fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont));
	}
	
	/**
	 * This silences the deprecation warnings for the setBackgroundDrawable calls below.
	 */
	@SuppressWarnings("deprecation")
	private void setThemeColors()
	{
		background.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		actionbar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		actionbarShadow.setBackgroundDrawable(ImageUtil.getActionbarShadow(detailsColor));
		
		actionbarTitle.setTextColor(detailsColor);
		addImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_add), detailsColor);
		actionbarAdd.setImageDrawable(addImage);
		actionbarAdd.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
		
		//image circle
		int imageWidth = noSongsIcon.getIntrinsicWidth();
    	int imageHeight = noSongsIcon.getIntrinsicHeight();
		OvalShape circle = new OvalShape();
    	circle.resize(imageWidth, imageHeight);
    	ShapeDrawable noSongsImageBackground = new ShapeDrawable(circle);
    	Paint paint = noSongsImageBackground.getPaint();
        paint.setColor(actionbarColor);
        
        //image shadow
    	OvalShape shadow = new OvalShape();
    	shadow.resize(imageWidth, imageHeight);
        ShapeDrawable noSongsImageShadow = new ShapeDrawable(shadow);
        paint = noSongsImageShadow.getPaint();
        // The gradient runs down the vertical center line, from faint translucent black at the top
        // to transparent at the bottom; CLAMP keeps the end colors beyond that range.
        LinearGradient gradient = new LinearGradient(imageWidth/2, 0, imageWidth/2, imageHeight, 0x20000000, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        
        //layer drawable
        noSongsIcon = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.no_alarms_icon), detailsColor);
        // Layers are drawn in array order: the action-bar-colored circle at the bottom, the shadow
        // over it, and the tinted icon on top.
        LayerDrawable noSongIcon = new LayerDrawable(new Drawable[]{noSongsImageBackground, noSongsImageShadow, noSongsIcon});
        noSongsImage.setImageDrawable(noSongIcon);
        	
		noSongsText.setTextColor(fontColor);
		noSongsText.setTypeface(font);
	}
}
