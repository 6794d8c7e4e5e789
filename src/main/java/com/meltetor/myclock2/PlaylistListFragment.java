/*
 * Shows the stored playlists as a list and lets the user open, add, rename or remove them. Data
 * flows from SignalHandler.getPlaylists() into playlistList, which the inner adapter reads.
 * updateList() refreshes that snapshot and tells the hosting Playlists activity whether to show
 * its empty-state indicator. When the layout holds a visible EditPlaylistFragment container
 * (fragmentStyle), the chosen playlist is edited in a PlaylistEditFragment beside the list;
 * otherwise an EditPlaylist activity is started. The host must be a Playlists activity, because
 * onActivityCreated casts it.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PlaylistListFragment extends ListFragment {
	
	PlaylistAdapter playlistAdapter;
	SharedPreferences preferences;
	Playlists playlists;
	Resources resources;
	/**
	 * Reads and writes the stored playlists; every add, rename and remove goes through it.
	 */
	private SignalHandler signalHandler;
	/**
	 * Snapshot whose positions match the adapter rows. Index-based actions read it, so a position
	 * refers to the right playlist only until the next updateList() replaces the list.
	 */
	private ArrayList<Playlist> playlistList;
	Drawable playlistImage;
	/**
	 * True only when the layout shows the edit pane next to the list.
	 */
	boolean fragmentStyle = false;
	/**
	 * Both values use -1 to mean that no playlist is open; they are reset to -1 whenever the edit
	 * pane is cleared.
	 */
	int currentListIndex = -1;
	int currentPlaylistId = -1;
	
	/**
	 * Context menu item ids; onContextItemSelected switches on the same values.
	 */
	static final int REMOVE_PLAYLIST_ID = 1;
	static final int CHANGE_PLAYLIST_NAME_ID = 2;
	
	Typeface font;
	
	int fontColor;
	int detailsColor;
		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		resources = getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		playlistAdapter = new PlaylistAdapter(getActivity());
		playlists = (Playlists)getActivity();
		playlistList = new ArrayList<Playlist>();
		font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto.ttf");
				
		readThemeColors();
		
		playlistImage = resources.getDrawable(R.drawable.actionbar_playlists);
				
		setListAdapter(playlistAdapter);
		
		signalHandler = new SignalHandler(this.getActivity());
		
		View editPlaylist = getActivity().findViewById(R.id.EditPlaylistFragment);
		// The edit container exists and is visible only in the two-pane layout, and that decides
		// between the side pane and a separate activity.
		fragmentStyle = editPlaylist != null && editPlaylist.getVisibility() == View.VISIBLE;
		
		if(savedInstanceState != null) {
			// Restores the highlighted row after recreation; onSaveInstanceState stores it under
			// the same key.
			currentListIndex = savedInstanceState.getInt("curChoice", 0);
		}
		
		if(fragmentStyle)
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {		
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    		menu.add(0, CHANGE_PLAYLIST_NAME_ID, 0, resources.getString(R.string.ChangeName)); 	
	    		menu.add(0, REMOVE_PLAYLIST_ID, 0, resources.getString(R.string.RemovePlaylist)); 	   		
			}
		});
		
		// Removes the row dividers, and the zero height drops the gap they would leave.
		getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
		getListView().setDividerHeight(0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putInt("curChoice", currentListIndex);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		editPlaylist(position);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {     
	    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
	    // Adapter position of the long-pressed row, used as an index into playlistList.
	    int index = menuInfo.position;
	    
	    switch (menuItem.getItemId()) {
	        case REMOVE_PLAYLIST_ID:
	            removePlaylist(index);
	            return true;
	        case CHANGE_PLAYLIST_NAME_ID:
	            changePlaylistName(index);
	            return true;
	        default:
	            return false;
	    }
	}
	
	public void updateList() {
		// Colours are reread before notifyDataSetChanged() so that the redrawn rows use the
		// current preferences.
		readThemeColors();
		setThemeColors();
		playlistList = signalHandler.getPlaylists();
		playlistAdapter.notifyDataSetChanged();
		
		if(playlistList.size() == 0) {
			playlists.setNoPlaylists(true);
		} else {
			playlists.setNoPlaylists(false);
		}
	}
	
	private void editPlaylist(int index) {
		currentListIndex = index;
		// The playlist Id, not the row index, identifies what the edit pane or activity loads.
		currentPlaylistId = playlistList.get(index).Id;
		showPlaylistEditFragment(currentPlaylistId);
	}
	
	public void newPlaylist() {
		// The dialog trims the typed name and refuses a blank name. It also refuses a name that
		// matches an existing one when case is ignored. Only a name that passes both checks is
		// stored.
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(resources.getString(R.string.ChooseName));

		final EditText input = new EditText(getActivity());
		alert.setView(input);
		
		alert.setPositiveButton(resources.getString(R.string.Save), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String name = input.getText().toString().trim();
		  if(name.length() != 0 ) {
			  
			  boolean savePlaylist = true;
			  for(int i = 0; i < playlistList.size(); i++) {
				  // The comparison ignores case against the current snapshot: "Rock" is refused
				  // when "rock" exists.
				  if(name.toLowerCase().equals(playlistList.get(i).Name.toLowerCase())) {
					  savePlaylist = false;
					  break;
				  }
			  }	
			  if(savePlaylist)
			  {
				  // A toast and a refresh follow only when storing succeeds; if it fails, nothing
				  // is shown.
				  if(signalHandler.addPlaylist(name)) {
						Toast.makeText(getActivity(), R.string.PlaylistSaved, Toast.LENGTH_SHORT).show();
						// Closes any open edit pane before the list refreshes.
						hidePlaylistEditFragment();
						updateList();
				  }
			  } else {
				  Toast.makeText(getActivity(), R.string.PlaylistAlreadyExist, Toast.LENGTH_SHORT).show();
			  }
		  }
		  else {
			  Toast.makeText(getActivity(),
					  R.string.YouCantSaveAPlaylistWithNoName,
					  Toast.LENGTH_SHORT).show();
		  }
		}
		});

		alert.setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		});

		alert.show();
	}
	
	private void changePlaylistName(final int index) {
		// Clears the selection before the dialog opens. showPlaylistEditFragment(-1) then replaces
		// the side pane with one built for Id -1, unless it already holds -1. In the single-pane
		// layout it launches nothing, because the Id is negative.
		currentListIndex = -1;
		currentPlaylistId = -1;
		showPlaylistEditFragment(-1);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.ChangeName));

		final EditText input = new EditText(getActivity());
		input.setText(playlistList.get(index).Name);
		alert.setView(input);
		
		alert.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String name = input.getText().toString().trim();
		  if(name.length() != 0 ) {
			  
			  boolean savePlaylist = true;
			  // The check covers every entry, including the one being renamed, so keeping its
			  // current name (in any case) is refused as a duplicate.
			  for(int i = 0; i < playlistList.size(); i++) {
				  if(name.toLowerCase().equals(playlistList.get(i).Name.toLowerCase())) {
					  savePlaylist = false;
					  break;
				  }
			  }	
			  if(savePlaylist)
			  {
				  // index was captured when the dialog opened, and the Id is read from
				  // playlistList when Save is pressed.
				  if(signalHandler.changePlaylistName(playlistList.get(index).Id, name)) {
						Toast.makeText(getActivity(), R.string.NameChanged, Toast.LENGTH_SHORT).show();
						updateList();
				  }
			  } else {
				  Toast.makeText(getActivity(), R.string.PlaylistAlreadyExist, Toast.LENGTH_SHORT).show();
			  }
		  }
		  else {
			  Toast.makeText(getActivity(),
					  R.string.YouCantSaveAPlaylistWithNoName,
					  Toast.LENGTH_SHORT).show();
		  }
		}
		});

		alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		});

		alert.show();
	}
	
	private void removePlaylist(int index) {
		signalHandler.removePlaylist(playlistList.get(index).Id);
		// playlistList still holds the old snapshot until updateList() runs, so this second
		// get(index) returns the same entry. The pane closes only if it shows that playlist.
		hideSpecificPlaylistEditFragment(playlistList.get(index).Id);
		updateList();
	}
	
	public void hidePlaylistEditFragment() {		
		// Has an effect only in the side-by-side layout, and only when a fragment occupies the
		// edit container.
		if(fragmentStyle) {
			PlaylistEditFragment fragment = (PlaylistEditFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment);
			if(fragment != null) {
				currentListIndex = -1;
				currentPlaylistId = -1;
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment));
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		}	
	}
	
	public void hideSpecificPlaylistEditFragment(int playlistId) {		
		if(fragmentStyle) {
			PlaylistEditFragment fragment = (PlaylistEditFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment);
			// Closes the pane only when it shows the given playlist, so removing a different
			// playlist leaves the open editor in place.
			if(fragment != null && fragment.getPlaylistId() == playlistId) {
				currentListIndex = -1;
				currentPlaylistId = -1;
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment));
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		}	
	}
	
	public void showPlaylistEditFragment(int playlistId) {
		// The Id travels under "PlaylistId" either as fragment arguments or as intent extras.
		Bundle arguments = new Bundle();
		arguments.putInt("PlaylistId", playlistId);
	    
	    if(fragmentStyle) {  
	    	// Highlights the row at currentListIndex; callers set that index before calling.
	    	getListView().setItemChecked(currentListIndex, true);
	    	PlaylistEditFragment fragment = (PlaylistEditFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.EditPlaylistFragment);
			// Replaces the pane only when a different Id is requested, so tapping the open
			// playlist again does not rebuild its editor.
			if(fragment == null || fragment.getPlaylistId() != playlistId) {
				fragment = new PlaylistEditFragment();
				fragment.setArguments(arguments);
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.EditPlaylistFragment, fragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		}
		else {
			// Negative Ids, such as the -1 sent by changePlaylistName, start no activity.
			if(playlistId >= 0) {
				Intent selectIntent = new Intent();
				selectIntent.setClass(getActivity(), EditPlaylist.class); 
				selectIntent.putExtras(arguments);
				startActivity(selectIntent);
			}
		}
	}
	
	private void readThemeColors() {    
		// Stored colours fall back to resource defaults when the preference is unset.
		detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail));
		fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont));
	}
	
	private void setThemeColors() {
		// The list's press highlight is tinted with the detail colour.
		StateListDrawable selector = ImageUtil.getActionbarButtonSelector(detailsColor);
		getListView().setSelector(selector);
	}
	
	/**
	 * Reads the outer playlistList each time, so after notifyDataSetChanged() it reflects the
	 * newest snapshot. getItemId returns the playlist Id rather than the position.
	 */
	public class PlaylistAdapter extends BaseAdapter {
	    Context context;  
	    
	    public PlaylistAdapter(Context context) {
	    	this.context = context;
	    }
	    
		@Override
		public int getCount() {
			return playlistList.size();
		}

		@Override
		public Object getItem(int index) {
			return playlistList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return playlistList.get(index).Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    LinearLayout playlistPanel = (LinearLayout)inflater.inflate(R.layout.playlist_list_line, null);
		    
		    TextView text = (TextView)playlistPanel.findViewById(R.id.list_title);
		    ImageView image = (ImageView)playlistPanel.findViewById(R.id.list_icon);

		    Playlist playlist = playlistList.get(position);

		    text.setText(playlist.Name);
			text.setTextColor(fontColor);
			text.setTypeface(font);
			      
		    playlistImage = ImageUtil.getColorOverlayImage(resources.getDrawable(R.drawable.actionbar_playlists), detailsColor);
		    image.setImageDrawable(playlistImage);

		    return playlistPanel;
		}
	}
}
