/*
 * Shows the first screen of the setup assistant, whose button opens AssistantPermissions. onCreate
 * registers a receiver that finishes this screen when the assistant shutdown broadcast arrives,
 * and onDestroy unregisters it. If the screen is destroyed while finishing and
 * "has_setup_assistant_been_run" is not yet set, onDestroy shuts down the speech recognizer and
 * sends a session report. AssistantTermsOfUse sets that flag at the end of a first run, so this
 * shutdown applies only when the user backs out before then.
 */
package com.quatevio.android.udm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * This is the welcome screen of the setup assistant.
 */
public class AssistantWelcome extends UdmActivity {
	
	private BroadcastReceiver shutdownReceiver3;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView (R.layout.assistant_welcome);
		Log.i ("AssistantWelcome", "Showing welecome screen.");
		
		// Hide the action bar.
		if (getActionBar () != null) {
			getActionBar ().hide();
		}
		
		// Set the status bar color if at Android 5.0 or greater.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.monte_carlo_green));
		}
		
		_finishIfSpeechRecNotRunning = false;
		
		// Finish this screen when the assistant shutdown broadcast is received.
		shutdownReceiver3 = new BroadcastReceiver () {
			public void onReceive (Context context, Intent intent) {
				// The filter admits only this action, so the check repeats it.
				if (intent.getAction().equals(AssistantActivity.ASSISTANT_SHUTDOWN_ACTION)) {
					finish ();
				}
			}
		};
		IntentFilter filter = new IntentFilter (AssistantActivity.ASSISTANT_SHUTDOWN_ACTION);
		registerReceiver(shutdownReceiver3, filter);
		
		// Make the button work.
		findViewById (R.id.assistant_welcome_button).setOnClickListener (new View.OnClickListener () {
			public void onClick (View v) {
				startActivity (new Intent (AssistantWelcome.this, AssistantPermissions.class));
				Util.recordMilestone (AssistantWelcome.this, "Assistant - Welcome", null, null, null, null);
			}
		});

		
	}
	
	@Override
	public void onResume () {
		
		super.onResume();
		
		// Set the background.
		BitmapDrawable bitmap = loadLargeBitmap (R.drawable.welcome_background);
		ImageView iv = (ImageView) findViewById (R.id.assistant_welcome_background);
		iv.setImageDrawable(bitmap);

		
	}
	
	@Override
	protected void onSpeechRecognizerConnected () {
		unlockScreenOrientation ();
	}
	
	@Override
	protected void onSpeechRecognizerError (String error) {}
	
	@Override
	public void onDestroy () {
		
		// Unregister receivers.
		if (shutdownReceiver3 != null) {
			unregisterReceiver(shutdownReceiver3);
		}
		
		// isFinishing separates the user leaving from other kinds of destruction, so the shutdown
		// and report do not run in those other cases.
		if (isFinishing () && !_prefs.getBoolean("has_setup_assistant_been_run", false)) {
			Log.i (Log.className(this), "User backed out of initial setup assistant. Shutting down.");
			if (_speechRec != null) {
				_speechRec.shutdown ();
			}
			Util.sendSessionReport(this);
		}
		super.onDestroy();

		
	}
	
}
