/*
 * Shows the stored alarms as a list, one row per alarm with an on/off checkbox, title, date, time
 * and repeat-day markers, and opens editing from clicks and a context menu. When the activity
 * layout has a visible edit pane, editing happens in an AlarmEditFragment beside the list;
 * otherwise an Edit activity is started with the same arguments. The list is reloaded through
 * AlarmHandler in updateList, and the adapter reads the fragment's alarmList directly, so the rows
 * follow whatever that method last loaded. Removing or switching off an alarm also sends a
 * broadcast whose action ends with the alarm Id so an alarm on screen can close.
 */
package com.meltetor.myclock2;

import android.content.Context;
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
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class AlarmListFragment extends ListFragment {
	
	AlarmAdapter alarmAdapter;
	/**
	 * Position of the alarm being edited, or -1 when none; kept across restarts as "curChoice".
	 */
	int currentListIndex = -1;
	/**
	 * Id of the alarm being edited, or -1 for none, such as after a new, clone or remove.
	 */
	int currentAlarmId = -1;
	private ArrayList<Alarm> alarmList = new ArrayList<Alarm>();
	private AlarmHandler alarmHandler;
	Typeface font;
	int detailsColor;
	int fontColor;
	int checkboxSize;
	int checkboxPaddingSize;
	/**
	 * True when the layout shows the edit pane next to the list, which decides between fragment
	 * and activity editing.
	 */
	boolean fragmentStyle;
	Main main;
	SharedPreferences preferences;
	Resources resources;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
       	resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        alarmAdapter = new AlarmAdapter(getActivity());
        main = (Main)getActivity();
		// 22 dp becomes pixels. For example, at density 2.0 it is 44 px.
		checkboxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
		// 4 dp of checkbox padding in pixels, for example 8 px at density 2.0.
		checkboxPaddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics());
		font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto.ttf");
        readThemeColors();
        setListAdapter(alarmAdapter);
        alarmHandler = new AlarmHandler(getActivity());
        View editFragment = getActivity().findViewById(R.id.EditAlarmFragment);
	    // The edit pane counts only if the layout has it and it is visible.
	    fragmentStyle = (editFragment != null && editFragment.getVisibility() == View.VISIBLE); 
        if (savedInstanceState != null) {
            // Restore index
            currentListIndex = savedInstanceState.getInt("curChoice", 0);
        }
        // Single choice mode only applies in the two-pane layout, where the row being edited stays
        // highlighted.
        if(fragmentStyle) { getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); }
        getListView().setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Menu item ids 1 to 3 are matched in onContextItemSelected.
				menu.add(0,1,0,resources.getString(R.string.EditAlarm));
        		menu.add(0,2,0,resources.getString(R.string.CloneAlarm));
        		menu.add(0,3,0,resources.getString(R.string.RemoveAlarm));
			}        	
        });
		//hide listview dividers
    	getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
    	getListView().setDividerHeight(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice",currentListIndex);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	if(fragmentStyle) { getListView().setItemChecked(position, true); }
    	editAlarm(position);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	int position = info.position;
		boolean doneOrFalse = true;
    	switch (item.getItemId()) {
    	case 1:
    		editAlarm(position);
    		break;
    	case 2:
    		cloneAlarm(position);
    		break;
    	case 3:
    		removeAlarm(position);
    		break;
    	default:
    		// Unknown item ids return false so the click is left to other handlers.
    		doneOrFalse = false;
    		break;
    	}
    	return doneOrFalse;
    }
    
    /** Redraws the list all data in the list are loaded once again */
    public void updateList () {
		// Colours are read again before the selector is rebuilt so preference changes show on the
		// next refresh.
		readThemeColors();
		setThemeColors();
        alarmList = alarmHandler.getAllAlarmsSorted();
        alarmAdapter.notifyDataSetChanged();
        // Tells the activity whether the list is empty.
        if(alarmList.size()==0) {
        	main.setNoAlarms(true);
        }else {
        	main.setNoAlarms(false);
        }
    } 
    
    /** Edit alarm */        
    private void editAlarm (int position) {
    	currentListIndex = position;
    	// The Id is captured now because alarmList can be replaced by a later updateList.
    	currentAlarmId = alarmList.get(position).Id;
    	((Main)getActivity()).inEditMode = true;
    	((Main)getActivity()).updateActionbar();
    	showAlarmEditFragment(currentAlarmId, position, AlarmSaveType.Update);
    }   

    /** Clone alarm */      
    private void cloneAlarm (int position) {    
    	currentListIndex = -1;
    	currentAlarmId = -1;
    	((Main)getActivity()).inEditMode = true;
    	((Main)getActivity()).updateActionbar();
    	// The source alarm's Id is passed with position -1 so no row stays selected for the copy.
    	showAlarmEditFragment(alarmList.get(position).Id, -1, AlarmSaveType.Clone);
    }
    
    /** Create new alarm */         
    public void newAlarm () {
    	currentListIndex = -1;
    	currentAlarmId = -1;
    	((Main)getActivity()).inEditMode = true;
    	((Main)getActivity()).updateActionbar();
    	// Id -1 tells the edit screen there is no existing alarm to load.
    	showAlarmEditFragment(-1, -1, AlarmSaveType.New);
    }
    
    /** Remove alarm */         
    private void removeAlarm (int position) {
		currentListIndex = -1;
		currentAlarmId = -1;
    	((Main)getActivity()).inEditMode = false;
    	((Main)getActivity()).updateActionbar();
		Alarm alarm = alarmList.get(position);
		Intent i = new Intent();
		// Broadcast before deleting, so a screen showing this alarm can close while it still
		// exists.
		i.setAction("com.meltetor.myclock2.close.alarm."+alarm.Id);
    	main.sendBroadcast(i);   
		// Deletes the row and cancels its system alarm; the edit pane is then cleared and the list
		// reloaded, in that order.
		alarmHandler.removeAlarm(alarm);
		hideAlarmEditFragment();
		updateList();
    }    
   
    public void hideAlarmEditFragment() {
    	//remove any shown AlarmEditFragment
    	if (fragmentStyle) {
	    	// Only the two-pane layout has an edit fragment to remove.
	    	AlarmEditFragment editFrag = (AlarmEditFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment);
			if (editFrag != null) {	        
			    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment));
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    		ft.commit();
			}
    	}
    }    
    
    public void showAlarmEditFragment(int alarmId, int position, AlarmSaveType type) {
    	Bundle args = new Bundle();
    	args.putInt("AlarmId", alarmId);
    	args.putString("SaveType", type.name());
    	AlarmEditFragment editFrag;
    	if(fragmentStyle) { 
        	// Only an update keeps a row highlighted; new and clone have no row.
        	if(type.equals(AlarmSaveType.Update)) { 
        		getListView().setItemChecked(position, true);
        	}
    		editFrag = (AlarmEditFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.EditAlarmFragment);
    		// A new pane is made for every new or clone request, when none is shown, or when it
    		// shows another alarm; updating the alarm already open keeps the existing pane.
    		if ( type.equals(AlarmSaveType.Clone) || type.equals(AlarmSaveType.New) || editFrag == null || 
    			 ( type.equals(AlarmSaveType.Update) && editFrag.getAlarmId() != alarmId ) ) { 
    	    	// show alarm edit fragment if it is not already shown
    	    	editFrag = new AlarmEditFragment();
    	    	editFrag.setArguments(args);
    		    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    	    	ft.replace(R.id.EditAlarmFragment,editFrag);
    	    	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	    	ft.commit();
    		}  		
        } else {
        	//show alarm edit activity instead of fragment
        	Intent intent = new Intent();
        	// Single-pane layout: the same arguments go to the Edit activity.
        	intent.setClass(getActivity(), Edit.class);
        	intent.putExtras(args);   	
        	startActivity(intent);
        }
    }    	
    
    private void readThemeColors () {
    	detailsColor = preferences.getInt("IconAndDetailColor", resources.getColor(R.color.StandardDetail) );
    	fontColor = preferences.getInt("FontColor", resources.getColor(R.color.StandardFont) );
    }
    
    private void setThemeColors() {
		//set list selector image
		StateListDrawable listSelector = ImageUtil.getActionbarButtonSelector(detailsColor);
    	getListView().setSelector(listSelector);
    }    
    
    /** Adapter that shows the alarms of the fragment's alarm list */
    public class AlarmAdapter extends BaseAdapter {
    	
    	Context context;
    	
    	public AlarmAdapter(Context c){
    		context = c;
    	}
    	
    	@Override
    	public int getCount() {
    		return alarmList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return alarmList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return alarmList.get(position).Id;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Builds the checkbox look in the current detail colour for each row.
    		StateListDrawable checkBoxDrawable = ImageUtil.getCheckboxSelector(detailsColor, checkboxSize, checkboxPaddingSize);
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		LinearLayout wrapper;
        	// A new row is inflated on each call, with the smaller layout when thin rows are on.
        	if(preferences.getBoolean("ThinnerRows", false)){
        		//thin rows
        		wrapper = (LinearLayout)inflater.inflate(R.layout.alarm_list_line_small, null);  
        	}else{
        		//normal rows
        		wrapper = (LinearLayout)inflater.inflate(R.layout.alarm_list_line, null);       	
        	}
        	String title = alarmList.get(position).Title;      	
        	boolean[] repeatDays = alarmList.get(position).RepeatDays;
        	boolean active = alarmList.get(position).Active;
        	AlarmRepeatType repeatType = alarmList.get(position).RepeatType;
        	CheckBox checkB = (CheckBox) wrapper.findViewById(R.id.activeToggle);
        	// The row position is stored as the checkbox id so the listener below can find its
        	// alarm.
        	checkB.setId(position);
        	// The checked state is set before the listener is attached, so showing a row does not
        	// change the alarm.
        	if (active) {
        		checkB.setChecked(true);
        	} else {
        		checkB.setChecked(false);
        	}
        	checkB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		@Override
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        			int position = buttonView.getId();
        			Alarm alarm = alarmList.get(position);
        			if(isChecked){ 
        				alarm.Active = true;
        				// Saves the new state and schedules or cancels the system alarm.
        				alarmHandler.setAlarmActivated(alarm);
        			} else {
        				alarm.Active = false;
        				alarmHandler.setAlarmActivated(alarm);
        				//close the alarm if it is open right now 
        				Intent i = new Intent();
        				i.setAction("com.meltetor.myclock2.close.alarm."+alarm.Id);
        	        	context.sendBroadcast(i);
        			}       	
        			// Writes the changed alarm back at the same position in the shown list.
        			alarmList.set(position, alarm);
        		}
        	});
        	checkB.setButtonDrawable(checkBoxDrawable);
        	TextView textV = (TextView) wrapper.findViewById(R.id.list_title);
        	textV.setText(title);
        	textV.setTextColor(fontColor);
        	textV.setTypeface(font);
        	Date date = alarmList.get(position).NextTime;
        	textV = (TextView)wrapper.findViewById(R.id.list_date);
        	// Date pattern comes from preferences, "E dd MMMM" by default.
        	textV.setText((String) DateFormat.format(preferences.getString("DateFormat", "E dd MMMM"), date));
        	textV.setTextColor(fontColor);
        	textV.setTypeface(font);
        	textV = (TextView)wrapper.findViewById(R.id.list_time);
        	// "kk" gives 24-hour time; the 12-hour form is upper-cased so the AM/PM marker shows
        	// in capitals.
        	textV.setText(((String)DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm aa", date)).toUpperCase());
        	textV.setTextColor(fontColor);
        	textV.setTypeface(font);
    		// Day markers are drawn only for repeating alarms.
    		if (repeatType != AlarmRepeatType.None){
    			Drawable dayIndicatorImage = ImageUtil.getColorImage(detailsColor, 80, true);
	    		if(preferences.getBoolean("SundayAsFirstDay", false)){
	    			//week days are shifted so that sunday comes first
	    			boolean[] temp = new boolean[7];
	    			for(int i = 0;i<repeatDays.length;i++){
	    				// Moves Sunday from index 6 to 0 and shifts Monday to Saturday up one; for
	    				// example, Monday-only becomes true at index 1.
	    				if(i>=6)  {
	    					temp[0] = repeatDays[i];
	    				} else {
	    					temp[i+1] = repeatDays[i];
	    				}
	    			}
	    			repeatDays = temp;
	    		}
	        	// Markers are placed by index, so after a Sunday-first shift the view named monday
	        	// shows index 0, which is then Sunday's flag.
	        	if(repeatDays[0]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.monday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
	        	if(repeatDays[1]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.tuesday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
	        	if(repeatDays[2]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.wednesday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
	        	if(repeatDays[3]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.thursday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
	        	if(repeatDays[4]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.friday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
	        	if(repeatDays[5]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.saturday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
	        	if(repeatDays[6]){
	        		LinearLayout linearL = (LinearLayout) wrapper.findViewById(R.id.sunday);
	        		linearL.setBackgroundDrawable(dayIndicatorImage);
	        	}
    		}
	        return wrapper;
    	}
    } 
}
