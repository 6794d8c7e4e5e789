/*
 * Builds the settings screen from the preferences XML resource and attaches click handlers to two
 * entries. "ContactMe" opens an email chooser, and "Changelog" shows a dialog inflated from a
 * layout.
 */
package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;

public class Preferences extends PreferenceActivity {
	Resources resources;
	Preference contactMe;
	Preference changelog;
	/**
	 * Kept so the anonymous listeners can build the dialog and read resources.
	 */
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		resources = getResources();
		context = this;
		
		contactMe = findPreference("ContactMe");
		contactMe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The "message/rfc822" type limits the chooser to apps that handle email. The
				// subject joins the app name and version name with a space.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				String[] recipients = {resources.getString(R.string.MyEmail), ""};
				emailIntent.putExtra (android.content.Intent.EXTRA_EMAIL, recipients); 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.AppName) + " " + resources.getString(R.string.AppVersionName));
				emailIntent.setType("message/rfc822"); 
				startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.ContactMe))); 
				
				// Returning false lets the preference continue with its default click handling.
				return false;
			}
		});
		
		changelog = findPreference("Changelog");
		changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);    
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // The changelog body is inflated from a layout rather than set as text.
		        builder.setView(inflater.inflate(R.layout.changelog, null));
		        AlertDialog alertDialog = builder.create();   
		        // The dialog closes on back and on a touch outside it.
		        alertDialog.setCancelable(true);    
		        alertDialog.setCanceledOnTouchOutside(true); 
		        alertDialog.setTitle(R.string.Changelog);
		        // The listener is empty; the OK button still closes the dialog, as alert dialog
		        // buttons do after a click.
		        alertDialog.setButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        	}
		        });
		        alertDialog.show();
		        
				return false;
			}
		});
	}
}
