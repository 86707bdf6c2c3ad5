package com.quatevio.android.udm;

import android.content.Intent;
import android.os.Bundle;

public class AssistantTermsOfUse extends AssistantActivity {
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate (savedInstanceState);
		setContentView (R.layout.assistant_terms_of_use);
		
		setTitle ("  " + getString (R.string.disclaimer));
		setProgressBar(100);
		setIcon (R.drawable.ic_report_white_24dp);
		setInfoText (getString (R.string.please_accept_disclaimer));
		setBottomButtonText (getString (R.string.agree));
		
	}
	
	@Override
	protected void handleNextButton () {
		
		// We need to check if the assistant has been run before.
		// If so, shut down all Assistant Activities instead of launching the
		// StartupActivity again.
		if (_prefs.getBoolean("has_setup_assistant_been_run", false)) {
			Log.v("AssistantTermsOfUse", "The assistant has been run before. Shutting down all assistant Activities.");
			sendBroadcast(new Intent(ASSISTANT_SHUTDOWN_ACTION));
		}
		else {
			// Stored before launching, so a later pass through this screen takes the shutdown
			// branch instead.
			_prefs.edit ().putBoolean("has_setup_assistant_been_run", true).apply();
			
			// Launch the StartupActivity.
			Intent startActivity = new Intent (AssistantTermsOfUse.this, StartupActivity.class);
			startActivity.putExtra("not_from_launcher", true);
			startActivity (startActivity);
			Util.recordMilestone (this, "Assistant - Terms of Use", null, null, null, null);
		}
	}

}
