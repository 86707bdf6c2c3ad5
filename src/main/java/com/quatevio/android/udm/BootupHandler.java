package com.quatevio.android.udm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The BootupHandler starts up the service that handles notifications whenever there is a  boot event.
 */
public class BootupHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.init(context);
		Log.v("BootupHandler","BootupHandler Called");

		// Clean up any alerts left over from before the shutdown.
        Util.cleanupAlerts(context, true);

        // Start up our Notification Listener Service
        try {
            // startService can throw IllegalStateException when background starts are not allowed.
            // It is swallowed so the next notification is still scheduled.
            context.startService(new Intent(context, NotificationListenerService.class));
        } catch (IllegalStateException e){
        }

        // Schedule the next notification.
		Notifier.scheduleNextNotification(context);
	}

}
