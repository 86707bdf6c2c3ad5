package com.quatevio.android.udm;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

/**
 * Accessibility service that toggles split-screen mode when it receives the
 * ACTION_SPLIT_SCREEN broadcast.
 */

public class UdmAccessibilityService extends AccessibilityService {
	private BroadcastReceiver splitScreenReceiver;
	public final static String ACTION_SPLIT_SCREEN = "com.quatevio.android.udm.split_screen";

    // Timer that is stopped whenever a split-screen request is received.
    public static GuardTimer _guardTimer = new GuardTimer();
	
	@Override
	protected void onServiceConnected() {
		Util.init(this);
		Log.v("AccessibilityService", "Service is connected.");

		// onServiceConnected can run more than once, and the null check keeps the receiver from
		// being registered twice.
		if (splitScreenReceiver == null) {
			splitScreenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
                    // Each request stops any pending _guardTimer run.
                    _guardTimer.stop();
					Log.v("AccessibilityService", "Received Intent: " + Log.intentToString(intent, 2));
					
					// Unless "dont_maximize" is present, StartupActivity is brought forward both
					// before the toggle and 1000 ms after it.
					if (intent.hasExtra("dont_maximize") == false) {
						// Bring our app to the front.
						Intent newIntent = new Intent(UdmAccessibilityService.this,
								StartupActivity.class);
						newIntent.setAction(Intent.ACTION_MAIN);
						newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
						// service context.
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						newIntent.putExtra("not_from_launcher", true);
						UdmAccessibilityService.this.startActivity(newIntent);
					}

					// Request a change of the split-screen mode:
					if (UdmAccessibilityService.this.performGlobalAction(
							GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)) {
						Log.v("AccessibilityService", "Split screen mode change requested.");
						if (intent.hasExtra("dont_maximize") == false) {
							// Start our app again after a second to get it to maximize.
							new GuardTimer().start(1000, new Runnable() {
								@Override
								public void run() {
									Intent newIntent = new Intent(UdmAccessibilityService.this,
											StartupActivity.class);
									newIntent.setAction(Intent.ACTION_MAIN);
									newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									newIntent.putExtra("not_from_launcher", true);
									UdmAccessibilityService.this.startActivity(newIntent);
								}
							});
						}
					} else {
						Log.w("AccessibilityService", "Could not change split-screen mode. Log uploaded.");
						Util.uploadLog(context, 60000L);
					}
				}
			};
			// Because the receiver is not exported, only broadcasts from this app reach it.
			ContextCompat.registerReceiver(this, splitScreenReceiver,
					new IntentFilter(ACTION_SPLIT_SCREEN), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	@Override
	public boolean onGesture(int gestureId) {
		Log.v("AccessibilityService", "Gesture event: " + gestureId);
		// Returning false leaves the event unconsumed, so the system handles it as usual.
		return false;
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		Log.v("AccessibilityService", "Key Event: " + event.getKeyCode());
		return false;
	}
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Log.v("AccessibilityService", "Received accessibility event: " + event.getEventType());
		
	}
	
	@Override
	public void onInterrupt() {
		Log.v("AccessibilityService", "onInterrupt() called.");
	}

    @Override
    public void onDestroy() {
		Log.v("AccessibilityService", "Shutting down.");
		
		// Only a receiver that was actually registered is unregistered, since unregistering an
		// unknown receiver throws.
		if (splitScreenReceiver != null) {
			this.unregisterReceiver(splitScreenReceiver);
		}
    }
}
