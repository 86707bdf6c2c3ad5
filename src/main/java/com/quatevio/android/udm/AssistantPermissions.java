package com.quatevio.android.udm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * This displays the permissions acceptance screen for the set up assistant.
 */
public class AssistantPermissions extends AssistantActivity {
	
	private TextView message_view;		// View that contains the notice telling the user what is being asked.
	private ImageView screenShotView;	// View that contains a screen shot illustrating what the user should see.
	private GuardTimer guardTimer = new GuardTimer();
	private int screenShotIndex = 0;	// 0 or 1, for the accessibility screen shot.
	
	// Bitmap for the screen shot for the notification access permission.
	private BitmapDrawable notificationImage;
	
	// Bitmaps for screen shots for toggling the Accessibility Service.
	private BitmapDrawable accessibilityImage1, accessibilityImage2;
	
	// If true, then the user has returned from an activity that gets another permission.
	// When the user returns to this Activity, we should automatically move to the next Activity.
	private boolean returnedFromSettings;
	/**
	 * Set in onActivityResult when the overlay check passes. onResume accepts either this flag or
	 * a live check.
	 */
	private boolean overlayGranted;
	
	// This is the Runnable to run when the user presses the "Next" button.
	private Runnable nextAction;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView (R.layout.assistant_permissions);
		
		overlayGranted = false;
		setIcon (R.drawable.ic_settings_white_24dp);
		setProgressBar(20);
		setBottomButtonText (getString (R.string.enable_permissions));
		returnedFromSettings = false;
		message_view = (TextView) findViewById (R.id.assistant_permission_message);
		screenShotView = (ImageView) findViewById(R.id.assistant_permissions_screen_shot);
		notificationImage = loadLargeBitmap (R.drawable.notification_instructions);
		// Loaded only on API 24+, the same condition under which the accessibility step uses them.
		if (Build.VERSION.SDK_INT >= 24) {
			accessibilityImage1 = loadLargeBitmap(R.drawable.accessibility_instructions_1);
			accessibilityImage2 = loadLargeBitmap(R.drawable.accessibility_instructions_2);
		}
		
		
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		Log.v ("AssistantPermissions", "onActivityResult(): requestCode: " +
				requestCode + "; resultCode: " + resultCode + "; Intent: " +
			Log.intentToString(data, 2));
		
		// Check if the user manually allowed the "Draw Over Apps" permission.
		if (Build.VERSION.SDK_INT >= 23) {
			Log.v("AssistantPermissions", "Can draw overlays? " +
					Settings.canDrawOverlays(getApplicationContext()));
			if (Settings.canDrawOverlays(getApplicationContext())) {
				overlayGranted = true;
			}
		}

		
	}
	
	@Override
	public void onResume () {
		
		super.onResume();
		
		// Halts the screen-shot flipping an earlier pass may have started, before the current step
		// is chosen.
		guardTimer.stop ();
		
		// Check if the user has given permission to read notifications.
		// If the user didn't, then we explain that the user needs to enable it.
		if (!isNotificationListenerEnabled ()) {
			Log.v ("AssistantPermissions", "No permission to read notifications.");
			
			// Update the GUI.
			setTitle (1);
			message_view.setText (R.string.allow_access_to_notifications);
			setInfoText (getString (R.string.notification_permission_needed));
			screenShotView.setVisibility (View.VISIBLE);
			screenShotView.setImageDrawable (notificationImage);
			
			// Set the "Next" button to open a new screen.
			nextAction =
				new Runnable () {
					public void run () {
						Util.showToastResId (AssistantPermissions.this, R.string.enable_and_press_back);
						returnedFromSettings = true;
						startActivity (new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
					}
				};
			
			return;
		}
		
		// Check if the Accessibility Service is enabled. If not, then the user must
		// manually allow it.
		int itemNumber = 2;
		if (Build.VERSION.SDK_INT >= 24) {
			if (!Util.isAccessibilityServiceEnabled(this,UdmAccessibilityService.class)) {
				Log.v ("AssistantPermissions", "Accessibility service not enabled.");
				
				// Update the GUI.
				setTitle (2);
				message_view.setText (R.string.allow_accessibility);
				setInfoText (getString (R.string.ss_mode_permission));
				screenShotView.setVisibility (View.VISIBLE);
				screenShotView.setImageDrawable (accessibilityImage1);
				screenShotIndex = 0;
				
				// Flip between the screen shot images to illustrate how to accept the 
				// Accessibility Service permission.
				Runnable switchImages = new Runnable () {
					public void run() {
						if (screenShotIndex == 0) {
							screenShotView.setImageDrawable (accessibilityImage2);
							screenShotIndex = 1;
						}
						else {
							screenShotView.setImageDrawable (accessibilityImage1);
							screenShotIndex = 0;
						}
						// Reschedules itself, so the two images alternate every 5000 ms until the
						// timer is stopped.
						guardTimer.start (5000, this);
					}
				};
				guardTimer.start(5000, switchImages);
				
				// Set the "Next" button to open a new screen.
				nextAction =
					new Runnable () {
						public void run () {
							Util.recordMilestone(AssistantPermissions.this, "Split-Screen: Open Accessibility",
									"Assistant", null, null, null);
							Util.showToastResId (AssistantPermissions.this, R.string.enable_and_press_back);
							returnedFromSettings = true;
							startActivity (new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
						}
					};
					
				return;
			}
			itemNumber = 3;
		}
		
		// Check if the user has permission to draw over other apps.
		// Android 6.0 and newer require this.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.canDrawOverlays(getApplicationContext()) && !overlayGranted) {
				Log.v ("AssistantPermissions", "No permission to draw overlays.");
				
				// Update the GUI.
				setTitle (itemNumber);
				message_view.setText (R.string.button_bar_permissions);
				setInfoText (getString (R.string.button_bar_permissions));
				screenShotView.setVisibility (View.GONE);
				
				// Set the "Next" button to open a new screen.
				nextAction =
					new Runnable () {
						public void run () {
							returnedFromSettings = true;
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
							intent.setData(Uri.parse("package:" + getPackageName()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								// The result comes back through onActivityResult, which checks the
								// overlay permission whatever the request code is.
								startActivityForResult(intent, 254);
							}
							catch (Exception e) {
								Log.e ("AssistantPermissions", "Can't start activity for granting overlay permission.");
							}
						}
					};
					
				return;
			}
			itemNumber ++;
		}
				
		// Check if the user has granted all of the app's permissions. If not,
		// tell the user to grant them.
			
		// Check the permissions status on all permissions.
		// Keep track of what permissions this app still needs.
		final ArrayList<String> missingPermissions = new ArrayList<String> ();
		for (String p : Util.getAllPermissions (this)) {
			int status = ContextCompat.checkSelfPermission(this, p);
			Log.v ("AssistantPermissions", p + " status: " + status);
			if (status != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add (p);
			}
		} // end of iterating over permissions.
		
		if (missingPermissions.size () > 0) {
			
			// Tell the user to allow all permissions.
			setTitle (itemNumber);
			message_view.setText (R.string.please_accept_permissions);
			setInfoText (getString (R.string.button_bar_permissions));
			screenShotView.setVisibility (View.GONE);
			
			nextAction =
				new Runnable () {
					public void run () {
						returnedFromSettings = true;
						// onRequestPermissionsResult only logs the outcome. Moving on relies on
						// onResume re-checking after the dialog closes.
						ActivityCompat.requestPermissions (AssistantPermissions.this, 
								missingPermissions.toArray(new String [missingPermissions.size ()]),
								255);
					}
				};
				
			return;
		}
		
		// Notify the user that all permissions are granted, and that the "Next" button should move on.
		Log.i ("AssistantPermissions", "User has granted all permissions.");
		setTitle ("  " + getString (R.string.permissions));
		message_view.setText (R.string.permissions_granted);
		setInfoText (getString (R.string.notification_permission_needed));
		screenShotView.setVisibility (View.GONE);
		// The button reads "enable permissions" from onCreate until every check passes.
		setBottomButtonText (getString (R.string.next_navigation));
		nextAction = 
				new Runnable () {
					public void run () {
						startActivity(new Intent (AssistantPermissions.this, 
								AssistantAlexa.class));
						if (Build.VERSION.SDK_INT >= 24) {
							Util.recordMilestone (AssistantPermissions.this, "Split-Screen: Turn on", "Assistant",
									null, null, null);
						}
						Util.recordMilestone(AssistantPermissions.this, "Assistant - Permissions", null, null, null, null);
					}
				};
				
		// Move to the next Activity if the user has come back from enabling a permission.
 		if (returnedFromSettings) {
			handleNextButton ();
			returnedFromSettings = false;
 		}
 		
	}
	
	@Override
	public void onPause () {
		guardTimer.stop ();
		super.onPause();
	}
	
	/**
	 * After the user has responded to the request for permissions, Android will call
	 * this routine with the result.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode,
	                                        @NonNull String[] permissions,
	                                        @NonNull int[] grantResults) {
		
		Log.i ("AssistantPermissions", "Result of permissions request:");
		for (int i=0; i<permissions.length; i++) {
			// Relies on both arrays having the same length.
			Log.i ("AssistantPermissions", permissions [i] + ": " + grantResults [i]);
		}

		
	}
	
	/**
	 * This is used to set the title.
	 * @param item_number: The item number from 1 to the total number, which increases as the user progresses
	 * through this screen.
	 */
	@Override
	public void setTitle (int item_number) {
		// Android 5.0 and earlier do not have to specifically enable permissions.
		if (Build.VERSION.SDK_INT <= 21) {
			super.setTitle ("  " + getString (R.string.permissions));
			return;
		}
		// Total is 3 on API 22–23 and 4 on API 24+, where the accessibility step is added.
		int total = (Build.VERSION.SDK_INT <= 23)? 3 : 4;
		super.setTitle (" " + getString (R.string.permissions_count)
				.replace ("[n]", String.valueOf (item_number))
						.replace ("[total]", String.valueOf (total)));		
		
	}
	
	@Override
	protected void handleNextButton () {
		if (nextAction != null) {
			nextAction.run ();
		}
		else {
			// nextAction is still null if "Next" is tapped before onResume has chosen a step.
			Log.e ("AssistantPermissions", "'Next' button tapped with no runnable. Log uploaded.");
			Util.uploadLog(this, 60000L);
		}
	}
	
	// This checks if this app has permission to access notifications.
	private boolean isNotificationListenerEnabled () {
		// True only when this app's own package is among the enabled listeners.
		for (String pkg : NotificationManagerCompat.getEnabledListenerPackages (this)) {
			if (pkg.equals (getPackageName ())) {
				return true;
			}
		}
		return false;
	}
	
}
