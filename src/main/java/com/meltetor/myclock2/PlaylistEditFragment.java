/*
 * A screen fragment that shows the signals (songs and alarm sounds) of one playlist, where the
 * user adds signals through two dialogs and removes them through a context menu. The signals come
 * from a SignalHandler by playlist id, and the list is reloaded after every add or remove. On
 * tablets the adapter puts an extra "add signal" row at position 0, so every list position after
 * it is one more than its index in signalList. Adding a signal takes two dialogs: a type picker
 * opens a second dialog for the chosen source, which previews each tapped entry through one shared
 * MediaPlayer. onActivityCreated must run first, because it creates the handler, the adapter, the
 * tablet flag and the picker lists that the other methods rely on.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PlaylistEditFragment extends ListFragment {
	
	/**
	 * Id of the only context menu entry; onContextItemSelected switches on it to know a removal
	 * was asked for.
	 */
	final static int REMOVE_SIGNAL_ID		= 10;
	
	Bundle				bundle;
	EditPlaylist		editPlaylist;
	Drawable			signalImage;
	Drawable			signalErrorImage;
	Drawable			addImage;
	SharedPreferences	preferences;
	Resources			resources;
	private SignalHandler		signalHandler;
	/**
	 * Signals of the current playlist, replaced as a whole by updateList; the adapter reads this
	 * field each time it is asked for a row.
	 */
	private ArrayList<Signal>	signalList;
	private String[] 	signalTypeText;
	SignalAdapter		signalAdapter;
	int				currentPlaylistId = -1;
	/**
	 * Index of the entry last tapped in the open signal dialog; it is shared by that dialog's
	 * item, OK and cancel listeners and is reset to 0 whenever a dialog is built, confirmed or
	 * cancelled.
	 */
	int 				signalUrlSelection = 0;
	/**
	 * Decided once from the screen size; it controls the extra "add signal" row and whether
	 * editPlaylist is set.
	 */
	boolean			isTablet = false;
	int     		detailsColor;
	int     		fontColor;
	int     		errorColor;
	Typeface    	font;
	/**
	 * Player for the preview sound; playSound replaces it and stopSound releases it.
	 */
	private MediaPlayer mediaPlayer;
	private AlertDialog	musicSdAlert;
	private AlertDialog	alarmSdAlert;
	private AlertDialog	musicPhoneAlert;
	private AlertDialog	alarmPhoneAlert;
	private AlertDialog	signalTypeAlert;
	/**
	 * The four signal lists are filled once by initSignalPicker, and each is kept in the same
	 * order as its text array below, so a dialog index picks the matching signal.
	 */
	private ArrayList<Signal>	musicSdList;
	private ArrayList<Signal>	alarmSdList;
	private ArrayList<Signal>	musicPhoneList;
	private ArrayList<Signal>	alarmPhoneList;
	private ArrayList<CharSequence>	musicSdTextArray;
	private ArrayList<CharSequence>	alarmSdTextArray;
	private ArrayList<CharSequence>	musicPhoneTextArray;
	private ArrayList<CharSequence>	alarmPhoneTextArray;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		bundle				= getArguments();
		resources			= getResources();
		preferences		= PreferenceManager.getDefaultSharedPreferences(getActivity());
		signalList			= new ArrayList<Signal>();
		signalAdapter		= new SignalAdapter(getActivity());
        font				= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto.ttf");
     
        // The diagonal is worked out in inches from pixels and dpi, e.g. 1200x1920 px at 240 dpi
        // gives 5 in by 8 in, sqrt(25+64) ≈ 9.4 in.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);                
        double x =  Math.pow(dm.widthPixels/dm.xdpi,2);
        double y =  Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        
        // editPlaylist is only set on phones, so any use of it must check isTablet first.
        if( screenInches >= this.getResources().getInteger(R.integer.MinTabletSize) )
			isTablet = true;
        else
        	editPlaylist = (EditPlaylist)getActivity();
        
		// Bundle.getInt returns 0 if the "PlaylistId" key is absent, so the caller must pass this
		// argument.
		currentPlaylistId	= bundle.getInt("PlaylistId");		
    	readThemeColors();
		signalImage 		= resources.getDrawable(R.drawable.actionbar_song);
		signalErrorImage	= resources.getDrawable(R.drawable.actionbar_song_error);
		addImage			= resources.getDrawable(R.drawable.actionbar_add);
		// The adapter is attached while signalList is still empty; the rows appear when updateList
		// runs at the end of this method.
		setListAdapter(signalAdapter);
		signalHandler = new SignalHandler(getActivity());
		
		// Sets the listener for context menu to the listview
		getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{       
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int pos = info.position;

                // The "add signal" row on tablets can't be removed
                if( !isTablet || pos!=0 )
                	menu.add(0, REMOVE_SIGNAL_ID, 0, resources.getString(R.string.RemoveSignal));
            }
        });
		
		// Removes the list divider
		getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
		getListView().setDividerHeight(0);
		
		// Sets signal type text array and loads the signals for the pickers
		signalTypeText = getResources().getStringArray(R.array.PlaylistSignalTypeText);
		// The picker lists are loaded only here, so files that appear later are not offered until
		// the fragment is created again.
		initSignalPicker();
		
		updateList();
	}
	
	// Called when an item in listview is clicked
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Shows picker dialog if create signal option is clicked
		if( isTablet && position==0 )
			newSignal();
		return;
	}
	
	// Called when context menu item is selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the list position, which on tablets includes the "add signal" row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;
		boolean returnFlag = false;
		
		switch ( item.getItemId() )
        {
	        case REMOVE_SIGNAL_ID:
				// On tablets position 0 is the add row, so list position 3 stands for signalList
				// index 2.
				if( isTablet )
					removeSignal( pos - 1 );
				else
					removeSignal( pos );
	            returnFlag = true;
	            break;
	        default:
	            break;
        }
		return returnFlag;
	}
	
	// Updates list from database
	public void updateList()
	{
    	// The colors are read again on each reload, so theme changes made in the preferences show
    	// the next time the list updates.
    	readThemeColors();
		setThemeColors();
		
		// The field gets a new list instead of having its contents changed; notifyDataSetChanged
		// works because the adapter reads signalList through the outer instance.
		signalList = signalHandler.getSongsFromPlaylist(currentPlaylistId);
		signalAdapter.notifyDataSetChanged();
		// On tablets editPlaylist was never set, so the empty-playlist state is only reported on
		// phones.
		if( !isTablet )
		{
			if( signalList.size()==0 )
				editPlaylist.setNoSongs(true);
			else
				editPlaylist.setNoSongs(false);
		}
	}
	
	// Returns current playlist id
	public int getPlaylistId()
	{
		return currentPlaylistId;
	}
	
	// Shows dialog for picking new signal
    public void newSignal()
    {
        signalTypeAlert = initSignalTypeAlert();
        signalTypeAlert.show();
    }
    
	// Removes signal from playlist
	private void removeSignal(int pos)
	{
		// pos must already be an index into signalList, not a list position.
		signalHandler.removeSongFromPlaylist(signalList.get(pos));
		updateList();
	}
	
	// Reads theme colors from preferences
	private void readThemeColors()
	{
    	// Each color falls back to its standard resource value when the preference has not been
    	// stored.
    	detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
		fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont));
		errorColor = preferences.getInt("ErrorColor", resources.getColor(R.color.StandardError));
	}
	
	// Sets the list selector in the detail color
	private void setThemeColors()
	{
		// The selector is built from the detail color, so it follows the theme on each updateList.
		StateListDrawable listSelector = ImageUtil.getActionbarButtonSelector(detailsColor);
        getListView().setSelector(listSelector);
	}

	// Signal adapter class
	public class SignalAdapter extends BaseAdapter
	{
		Context context;

	    // List item adapter constructor
		public SignalAdapter(Context c)
		{
			context = c;
		}
		
		// List item adapter getCount
        public int getCount() {
                // With three signals a tablet shows four rows and a phone shows three.
                return isTablet ? (signalList.size()+1) : signalList.size();
        }

        // List item adapter getItem
        public Object getItem(int position) {
                // The "add signal" row has no signal.
                return isTablet && position==0 ? null : (isTablet ? signalList.get(position-1) : signalList.get(position));
        }

        // List item adapter getItemId
        public long getItemId(int position) {
        	// The add row reports id -1 because it has no Signal behind it.
        	return  isTablet && position==0 ? -1 : (isTablet ? signalList.get(position-1).Id : signalList.get(position).Id );
        }

        // List item adapter getView
        public View getView(int position, View convertView, ViewGroup parent)
        {
    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new row view is inflated on each call.
    		LinearLayout wrapper = (LinearLayout)inflater.inflate(R.layout.playlist_list_line, null);
    		TextView text = (TextView)wrapper.findViewById(R.id.list_title);
    		ImageView image = (ImageView)wrapper.findViewById(R.id.list_icon);
    		
    		if( isTablet && position==0 )
    		{
    			text.setText(getString(R.string.AddSignal));
    			text.setTextColor(fontColor);
            	text.setTypeface(font);
            	// Each row gets a recolored copy of its own.
            	addImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_add), detailsColor);
            	image.setImageDrawable(addImage);
    		}
    		else
    		{
    			Signal signal = isTablet ? signalList.get(position-1) : signalList.get(position);
        		// The Url is treated as a file path; if no file is there, the name is underlined
        		// and drawn in the error color with the error icon.
        		File file = new File( signal.Url );
            	text.setText( file.exists() ? signal.Name : Html.fromHtml("<u>"+signal.Name+"</u>") );
            	text.setTextColor( file.exists() ? fontColor : errorColor);
            	text.setTypeface(font);
            	if( file.exists() )
            	{
	            	// The resource is fetched again before it is recolored, so each row gets its
	            	// own tinted drawable.
	            	signalImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_song), detailsColor);
	            	image.setImageDrawable(signalImage);
            	}
            	else
            	{
	            	signalErrorImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_song_error), errorColor);
	            	image.setImageDrawable(signalErrorImage);
            	}
    		}

            return wrapper;
        }

	}
	
	// Loads the available signals and their names for the pickers
    private void initSignalPicker()
    {
    	// Any of these may be null; the loops below then leave the matching text array empty.
    	musicSdList = signalHandler.getSongsFromSd();
    	alarmSdList = signalHandler.getAlarmSignalsFromSd();
    	musicPhoneList = signalHandler.getSongsFromPhone();
    	alarmPhoneList = signalHandler.getAlarmSignalsFromPhone();
    	
    	// Music from SD card list
    	musicSdTextArray = new ArrayList<CharSequence>();
        if( musicSdList != null && musicSdList.size()!=0 )
        {
            for( int i=0; i<musicSdList.size(); i++ )
            	musicSdTextArray.add(musicSdList.get(i).Name);
        }
        
        // Alarm signal from SD card list
        alarmSdTextArray = new ArrayList<CharSequence>();
        if( alarmSdList != null && alarmSdList.size()!=0 )
        {
            for( int i=0; i<alarmSdList.size(); i++ )
            	alarmSdTextArray.add(alarmSdList.get(i).Name);
        }
        
        // Music from phone list
        musicPhoneTextArray = new ArrayList<CharSequence>();
        if( musicPhoneList != null && musicPhoneList.size()!=0 )
        {
            for( int i=0; i<musicPhoneList.size(); i++ )
            	musicPhoneTextArray.add(musicPhoneList.get(i).Name);
        }
        
        // Alarm signal from phone list
        alarmPhoneTextArray = new ArrayList<CharSequence>();
        if( alarmPhoneList != null && alarmPhoneList.size()!=0 )
        {
            for( int i=0; i<alarmPhoneList.size(); i++ )
            	alarmPhoneTextArray.add(alarmPhoneList.get(i).Name);
        }
    }
    
	/**
	 * Builds the dialog for one signal source: the list shows the given names, a tap plays a
	 * preview, and OK adds the chosen signal to the playlist unless its Url is already there.
	 */
	AlertDialog initSignalAlert(ArrayList<CharSequence> signalTypeText, AlarmSignalType currentSignalType) {
        // Reset so that pressing OK without tapping anything matches item 0, which is checked by
        // default.
        signalUrlSelection = 0;    	
		AlertDialog.Builder signalAlertBuilder = new AlertDialog.Builder(getActivity());
		// The names are turned into an array for the builder, and their order must match
		// tempSignalList, because the tapped index is used to look up the signal.
		CharSequence[] tempList = signalTypeText.toArray( new CharSequence[signalTypeText.size()] );
		final ArrayList<Signal> tempSignalList;
  		if( currentSignalType.equals(AlarmSignalType.AlarmFromSD) )
			tempSignalList = alarmSdList;
  		else if( currentSignalType.equals(AlarmSignalType.AlarmFromPhone) )
			tempSignalList = alarmPhoneList;
  		else if( currentSignalType.equals(AlarmSignalType.MusicFromSD) )
  			tempSignalList = musicSdList;
  		else if( currentSignalType.equals(AlarmSignalType.MusicFromPhone) )
  			tempSignalList = musicPhoneList;
  		else
  			tempSignalList = null;
		
 		// The first item is checked at the start, but no preview plays until an entry is tapped.
 		signalAlertBuilder.setSingleChoiceItems( tempList, 0,
		new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	// The previous preview is stopped before a new player is made, so only one sound
		    	// plays at a time.
		    	stopSound();
		    	String signalUrl = "";
		    	signalUrlSelection = item;
		    	// With no signal list the Url stays empty, and playSound then falls back to the
		    	// default alarm sound.
		    	if( tempSignalList!= null && tempSignalList.size()!=0 )
		    		signalUrl = tempSignalList.get(item).Url;
		    	playSound(signalUrl);
		    }
		});
		
		signalAlertBuilder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {    
            public void onClick(DialogInterface dialog, int which) {
        		stopSound();
        		if( tempSignalList!= null && signalList!=null )
        		{
        			boolean alreadyInList = false;
	            	Signal tempSignal = tempSignalList.get(signalUrlSelection);
	            	for( int i=0; i<signalList.size(); i++ )
	            	{
	                	Signal currentSignal = signalList.get(i);
	                	// Duplicates are matched on Url, not on name or id, so the same file
	                	// cannot be added twice even under another name.
	                	if( currentSignal.Url.equals(tempSignal.Url) )
	                	{
	                		alreadyInList = true;
	                		Toast.makeText(getActivity(), R.string.ThisSignalHasAlreadyBeenAddedToThePlaylist, Toast.LENGTH_SHORT).show();
	                		break;
	                	}
	            	}
	            	if( !alreadyInList )
	            	{
	            		// The picked Signal object gets this playlist's id before it is stored.
	            		tempSignal.PlaylistId = currentPlaylistId;
	            		signalHandler.addSongToPlaylist(tempSignal);
	            		updateList();
	            	}
        		}
        		
                // Cancelling the type dialog also closes the type picker that opened this one, so
                // OK ends the whole add flow.
                signalUrlSelection = 0;
                signalTypeAlert.cancel();
            }
        });
		
		// Back or an outside tap stops the preview; the selection is reset here too because OK is
		// not called.
		signalAlertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
        		stopSound();
        		signalUrlSelection = 0;
			}
        });
		return signalAlertBuilder.create();
	}
    
	AlertDialog initSignalTypeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // -1 leaves no type checked, so any tap, even on the first type, fires the listener.
        builder.setSingleChoiceItems( signalTypeText, -1,
		new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	// Alarm signal from SD card
		    	if( item == AlarmSignalType.AlarmFromSD.ordinal() )
		    	{
		    		if( !alarmSdList.isEmpty() )
			    	{
			        	alarmSdAlert = initSignalAlert(alarmSdTextArray, AlarmSignalType.AlarmFromSD);
			        	alarmSdAlert.show();
			    	}
		            else
		            {
		            	// When a source has no signals, the type dialog closes and a short toast
		            	// is shown in place of an empty second dialog.
		            	signalTypeAlert.cancel();
			    		Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
		            }
		    	}
		    	// Alarm signal from phone
		    	else if( item == AlarmSignalType.AlarmFromPhone.ordinal() )
		    	{
			    	if( !alarmPhoneList.isEmpty() )
			    	{
			        	alarmPhoneAlert = initSignalAlert(alarmPhoneTextArray, AlarmSignalType.AlarmFromPhone);
			        	alarmPhoneAlert.show();
			    	}
		            else
		            {
		            	signalTypeAlert.cancel();
			    		Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
		            }
		    	}
		    	// Music from SD card
		    	else if( item == AlarmSignalType.MusicFromSD.ordinal() )
		    	{
		    		if( !musicSdList.isEmpty() )
			    	{
			        	musicSdAlert = initSignalAlert(musicSdTextArray, AlarmSignalType.MusicFromSD);
			        	musicSdAlert.show();
			    	}
		            else
		            {
		            	signalTypeAlert.cancel();
			    		Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
		            }
		    	}
		    	// Music from phone
		    	else if( item == AlarmSignalType.MusicFromPhone.ordinal() )
		    	{
		    		if( !musicPhoneList.isEmpty() )
			    	{
			        	musicPhoneAlert = initSignalAlert(musicPhoneTextArray, AlarmSignalType.MusicFromPhone);
			        	musicPhoneAlert.show();
			    	}
		            else
		            {
		            	signalTypeAlert.cancel();
			    		Toast.makeText(getActivity(), getResources().getString(R.string.None), Toast.LENGTH_SHORT).show();
		            }
		    	}
		    }
		});

        return builder.create();
    }
	
	// Stops signal
	void stopSound()
	{
		try
		{
			// mediaPlayer is null until the first preview, and stop can throw in some player
			// states; both cases are ignored here. The next preview creates a new player, so
			// this one is released.
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		catch (Exception e)
		{
		}
	}
	
	// Plays signal, falling back to the default alarm and then to the bundled sound
	void playSound(String url)
	{
		// A new player is made on each preview; the old one was released by stopSound before this
		// call.
		mediaPlayer = new MediaPlayer();
		// The alarm stream is used, so previews play at the alarm volume; looping holds until
		// stopSound.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mediaPlayer.setLooping(true);
        try
        {
        	mediaPlayer.setDataSource(url);
        	mediaPlayer.prepare();
        }
        catch( Exception e )
        {
        	try
        	{
        		// First fallback: the device's default alarm sound, set up on the same player
        		// after the given Url failed.
        		mediaPlayer.setDataSource(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
	        	mediaPlayer.prepare();
        	}
        	catch( Exception e2 )
        	{
        		try
        		{
	            	// Last fallback: the alarm sound bundled with the app; MediaPlayer.create
	            	// returns a new, already prepared player, so looping has to be set again on
	            	// it.
	            	mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alarm);
	        		mediaPlayer.setLooping(true);
        		}
        		catch( Exception e3 )
        		{
        		}
        	}
        }
        
        // start runs on whichever player the steps above left in place.
        mediaPlayer.start();
	}
}
