package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

/**
 * This class handles a request to begin listening for voice commands, when the voice
 * command has been initiated by pressing a Bluetooth headset button or similar.
 * If the app is not running, it is started instead.
 */
public class BluetoothVoiceCommand extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets this trampoline appear over the lock screen and wake the display, so a headset
        // button press works while the device is locked and the screen is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
        					 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
        					 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
        					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
        Util.init(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (Util.isSpeechRecognizerRunning(this)) {
        	Log.v("BluetoothVoiceCommand","App is running. Initiating a voice command.");
            Class<?> activityClassToUse;
            // Alexa is used only when the preference is on and the API level is above 19;
            // otherwise MainActivity handles the command.
            if (prefs.getBoolean("is_alexa_enabled", false) && (Build.VERSION.SDK_INT>19)) {
                activityClassToUse = AlexaActivity.class;
            } else {
                activityClassToUse = MainActivity.class;
            }
        	Intent intent = new Intent(this,activityClassToUse);
        	// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target, which receives
        	// these extras as a new intent instead of a second copy being stacked.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        					Intent.FLAG_ACTIVITY_CLEAR_TOP |
      			    		Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	intent.putExtra("get_command",true);
            intent.putExtra("is_alexa",false);
        	intent.putExtra("move_to_background_after_command",false);
        	startActivity(intent);
        } else {
        	Log.v("BluetoothVoiceCommand","App is not running. Starting it.");
            Intent startIntent = new Intent(this, StartupActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }
        
        // This activity is only a trampoline, so finish it right away.
        finish();
	}
}
