/*
 * Shows the release notes: loads an HTML string resource into a WebView on a transparent
 * background. The action bar's up button closes the screen, and speech input does nothing here
 * beyond unlocking screen orientation.
 */
package com.quatevio.android.udm;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

public class WhatsNew extends UdmActivity {

	public static final String TAG = "WhatsNew";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.whats_new);
    	
		ActionBar action_bar = getActionBar();
		// getActionBar returns null when the theme has no action bar, so the title and up button
		// are set only when one exists.
		if (action_bar != null) {
			action_bar.setTitle(R.string.whats_new_in_release);
			action_bar.setDisplayHomeAsUpEnabled(true);
		}
		
		WebView window_text_view = (WebView) findViewById(R.id.whats_new_text);
        // The resource string is rendered as HTML with no base URL and no history URL.
        window_text_view.loadDataWithBaseURL(null, getString(R.string.whats_new_details), "text/html", "utf-8", null);
        window_text_view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	/**
	 * The empty body means speech-recognizer errors cause no reaction on this screen.
	 */
	@Override
	protected void onSpeechRecognizerError(String message) {
		// Do nothing.
	}

	@Override
	protected void onSpeechRecognizerConnected() {
		// No prompt is spoken here; connecting only unlocks screen orientation.
		unlockScreenOrientation();
	}
	
   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Finish the activity. This has the effect of going up
	        	// to the parent activity.
	            finish();
	            // Returning true marks the up press as handled, so the superclass is not called
	            // for it.
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
}
