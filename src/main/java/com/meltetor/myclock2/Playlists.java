/*
 * Hosts the playlist screen. It picks a two-pane or single-pane layout from the physical screen
 * size and wires the action bar add button to PlaylistListFragment.newPlaylist(). All views are
 * painted from theme colours stored in the default SharedPreferences. The list fragment calls back
 * into setNoPlaylists() after each refresh, and onResume() triggers that refresh before
 * recolouring, so changed preferences appear on return. onCreate must run first, because it fills
 * the view fields the other methods use.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Playlists extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {

	ImageButton actionbarAdd;
	TextView actionbarTitle;
	LinearLayout actionbar;
	LinearLayout background;
	LinearLayout actionbarShadow;
	LinearLayout noPlaylistsIndicator;
	LinearLayout fragmentSeperator;
	TextView noPlaylistsText;
	ImageView noPlaylistsImage;
	PlaylistListFragment playlistListFragment;
	ListView listView;
	SharedPreferences preferences;
	Resources resources;
	AudioManager volumeControl;
	
	Drawable addImage;
	Drawable noPlaylistsIcon;
	
	Typeface font;
	
	public boolean inEditMode = false;
	
	/**
	 * Set once in onCreate. It guards fragmentSeperator, which exists only in the two-pane layout.
	 */
	boolean isTablet = false;
	
	int backgroundColor;
	int actionbarColor;
	int fontColor;
	int detailsColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volumeControl = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		resources = getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The volume keys adjust the music stream when "UseMediaVolume" is set, and the alarm
		// stream otherwise.
		if(preferences.getBoolean("UseMediaVolume", false))
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			setVolumeControlStream(AudioManager.STREAM_ALARM);

		// Screen diagonal in inches decides between the tablet and phone layout
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Dividing by the float dpi gives inches per axis. For example, 1280x800 pixels at 160 dpi
	    // gives 8 and 5 inches, and a diagonal of sqrt(64+25) ≈ 9.4 inches, which is compared with
	    // the MinTabletSize resource.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    
		if(screenInches >= getResources().getInteger(R.integer.MinTabletSize))  {
			setContentView(R.layout.playlists_with_fragments);
			isTablet = true;
		} else {
			setContentView(R.layout.playlists_without_fragments);
		}
		

		font = Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");
		
		actionbarShadow = (LinearLayout)findViewById(R.id.actionbar_shadow);
		actionbar = (LinearLayout)findViewById(R.id.actionbar);
		noPlaylistsIndicator = (LinearLayout)findViewById(R.id.no_playlists_indicator);
		noPlaylistsText = (TextView)findViewById(R.id.no_playlists_text);
		noPlaylistsImage = (ImageView)findViewById(R.id.no_playlists_image);
		background = (LinearLayout)findViewById(R.id.background);

		playlistListFragment = (PlaylistListFragment)getSupportFragmentManager().findFragmentById(R.id.PlaylistListFragment);
		// Both layouts must declare the list fragment under R.id.PlaylistListFragment; listView
		// comes from it.
		listView = playlistListFragment.getListView();
		
		addImage = resources.getDrawable(R.drawable.actionbar_add);
		noPlaylistsIcon = resources.getDrawable(R.drawable.no_alarms_icon);
		
		actionbarTitle = (TextView)findViewById(R.id.actionbar_title);
		actionbarTitle.setTypeface(font);
		actionbarAdd = (ImageButton)findViewById(R.id.actionbar_add);
		
		actionbarAdd.setOnClickListener(this);
    	actionbarAdd.setOnLongClickListener(this);
		actionbarAdd.setImageDrawable(addImage);
		
		if(isTablet) {
			fragmentSeperator = (LinearLayout)findViewById(R.id.FragmentSeperator);
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list refresh runs before the activity repaints its own views, and the fragment
		// rereads its colours inside updateList().
		playlistListFragment.updateList();
		readThemeColors();
		setThemeColors();
	}
	
	@Override
	public void onClick(View view) {
		if(view == actionbarAdd) {
    		// Clears any highlighted row before the new-playlist dialog opens.
    		listView.setItemChecked(listView.getCheckedItemPosition(), false);
    		playlistListFragment.newPlaylist();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if(view == actionbarAdd) {
			// A long press shows the button's label as a toast.
			Toast.makeText(this, R.string.AddPlaylist, Toast.LENGTH_SHORT).show();
			return true;
		}
		return true;
	}
	
	public void setNoPlaylists(boolean hasNoPlaylists) {
		if(hasNoPlaylists) {
			noPlaylistsIndicator.setVisibility(View.VISIBLE);
		} else {
			noPlaylistsIndicator.setVisibility(View.GONE);
		}
	}

	public void releaseListFocus() {
		// Removes whatever occupies the edit pane and unchecks the list row. It does not reset the
		// list fragment's currentListIndex or currentPlaylistId.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment));
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}
	
	private void readThemeColors() {
		// Each colour falls back to its resource default when no preference is stored.
		backgroundColor = preferences.getInt("BackgroundColor", resources.getColor(R.color.StandardBackground));    
		actionbarColor = preferences.getInt("ActionbarColor", resources.getColor(R.color.StandardActionbarBackground));
		detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
		fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont));
	}

	private void setThemeColors() {
		actionbar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		background.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		
		// The ovals are sized from noPlaylistsIcon as it stands; after the first call, that is the
		// tinted copy assigned further down.
		int imageWidth = noPlaylistsIcon.getIntrinsicWidth();
		int imageHeight = noPlaylistsIcon.getIntrinsicHeight();		
				
		OvalShape ovalShape = new OvalShape();
		ovalShape.resize(imageWidth, imageHeight);
		ShapeDrawable noPlaylistsImageBackground = new ShapeDrawable(ovalShape);
		Paint paint = noPlaylistsImageBackground.getPaint();
		paint.setColor(actionbarColor);
		
		ovalShape = new OvalShape();
		ovalShape.resize(imageWidth, imageHeight);
		ShapeDrawable noPlaylistsImageShadow = new ShapeDrawable(ovalShape);
		paint = noPlaylistsImageShadow.getPaint();
		// A vertical gradient runs down the middle from a faint translucent black at the top to
		// fully transparent at the bottom, clamped outside that range.
		LinearGradient linearGradient = new LinearGradient(imageWidth/2, 0, imageWidth/2, imageHeight, 0x20000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(linearGradient);
		
		noPlaylistsIcon = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.no_alarms_icon), detailsColor);
		// The layers draw in array order: the coloured oval, then its shadow, then the tinted icon
		// on top.
		LayerDrawable noPlaylistIcon = new LayerDrawable(new Drawable[] {noPlaylistsImageBackground, noPlaylistsImageShadow, noPlaylistsIcon});
		noPlaylistsImage.setImageDrawable(noPlaylistIcon);
		
		actionbarTitle.setTextColor(detailsColor);		
		addImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_add), detailsColor);
		actionbarAdd.setImageDrawable(addImage);
		actionbarAdd.setBackgroundDrawable(ImageUtil.getActionbarButtonSelector(detailsColor));
		
		if(isTablet) {
			// Only the two-pane layout has this separator, hence the isTablet guard.
			fragmentSeperator.setBackgroundDrawable(ImageUtil.getActionbarShadow(detailsColor));
    	}
		
		actionbarShadow.setBackgroundDrawable(ImageUtil.getActionbarShadow(detailsColor));

		noPlaylistsText.setTextColor(fontColor);
		noPlaylistsText.setTypeface(font);

	}
}
