package com.quatevio.android.udm;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** This class is the main activity for modifying settings. */

public class PrefsActivity extends PreferenceActivity {
	// The name of the group we're on.
	public String _section;
	public SpeechRecognizerInterface _speechRec;
	private Fragment currentFragment;
	
	public void onCreate(Bundle savedState)
	{
		// Keep the screen on and allow this activity to show over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// The window flags are added before the superclass sets up the activity, so they are in
		// place when the window first appears.
		super.onCreate(savedState);
		Util.init(this);

		Log.i("PrefsActivity","Starting up.");
		_section = "headers";

		// Enable the UP button in the action bar
		ActionBar actionBar = getActionBar();
		if( actionBar != null )
		{
			actionBar.setTitle(R.string.settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Below API 20, the action bar icon is replaced with a transparent one.
		if( (Build.VERSION.SDK_INT < 20) && (getActionBar() != null) ) 
			getActionBar().setIcon(android.R.color.transparent);

		// Refresh the IAP status
		GooglePlayInterface.refreshStatus(getApplicationContext());
	}

	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.pref_headers, target);

		ActionBar actionBar = getActionBar();
		if( actionBar != null )
			actionBar.setTitle(R.string.settings);

		// Certain options should be hidden under certain conditions.
		int cPosition;

		// Below API 20, the Wear header is removed. Only the first header with that id is removed,
		// because the loop stops at the first match.
		if( Build.VERSION.SDK_INT < 20 )
		{
			// Hide the Wear group if we're running below API level 20.
			cPosition = -1;
			for(int i=0; i<target.size(); ++i)
			{
				if( target.get(i).id == R.id.prefs_wear )
				{
					cPosition = i;
					break;
				}
			}
			
			if( cPosition >= 0 )
				target.remove(cPosition);
		}
		
		// Hide the Alexa group
		cPosition = -1;
		// The Alexa header is always removed, whatever the API level or settings.
		for(int i=0; i<target.size(); ++i)
		{
			if( target.get(i).id == R.id.prefs_alexa )
			{
				cPosition = i;
				break;
			}
		}
		if( cPosition >= 0 )
			target.remove(cPosition);

		// Show the Twitter group only if the Twitter add-on is installed.
		if( !(AddOns.isAvailable(this, "com.quatevio.android.udm.addons.twitter")) )
		{
			cPosition = -1;
			for(int i=0; i<target.size(); ++i)
			{
				if( target.get(i).id == R.id.prefs_twitter )
				{
					cPosition = i;
					break;
				}
			}
			
			if( cPosition >= 0 )
				target.remove(cPosition);		
		}
	}

	public void onResume()
	{
		super.onResume();
		// Each resume opens a new recognizer connection, which onPause closes. If no recognizer is
		// running, the activity closes instead of opening.
		if( !Util.isSpeechRecognizerRunning(this) )
		{
			// Shouldn't get here, but if for some reason the speech recognizer isn't running,
			// we can't run either.
			finish();
		}
		else
		{
			// Create a SpeechRecognizerInterface object.
			_speechRec = Util.connectToSpeechRecognizer(this);
		}
	}

	/** Pass the activity result to the current fragment, if there is one. */

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results reach only the fragment last passed to setCurrentFragment. Until that call,
		// results stop at the superclass.
		if( currentFragment != null )
			currentFragment.onActivityResult(requestCode, resultCode, data);
	}

	/** This is called by a fragment to tell us which fragment is currently being viewed. */

	public void setCurrentFragment(Fragment f)
	{
		currentFragment = f;
	}
	
	// Handle clicks on the up button
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause()
	{
		// Disconnect from the speech recognizer.
		if( _speechRec != null )
			_speechRec.disconnect();
		super.onPause();
	}
	
	protected boolean isValidFragment(String fragmentName)
	{
		// Only fragments named in pref_headers may be loaded, and a null name is rejected. The
		// list is read fresh from the resource, so headers removed in onBuildHeaders still count
		// as valid.
		if( fragmentName == null )
			return false;
		List<Header> headers = new ArrayList<Header>();
		loadHeadersFromResource(R.xml.pref_headers, headers);
		for( Header h : headers )
		{
			if( fragmentName.equals(h.fragment) )
				return true;
		}
		return false;
	}
}
