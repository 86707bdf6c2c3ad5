/*
 * Forwards each incoming SMS/MMS broadcast to IncomingSmsService, but drops it unless
 * Util.isSpeechRecognizerRunning reports true.
 */
package com.quatevio.android.udm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// This receives incoming SMS intents and relays the message to IncomingSmsService

public class SmsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Util.isSpeechRecognizerRunning(context)) {
			return;
		}
		Util.init(context);
		Log.v("SmsBroadcastReceiver", "SMS/MMS Intent received. Forwarding to IncomingSmsService.");
		// Retargets the received intent itself, so its action and extras reach the service
		// unchanged.
		intent.setClass(context, IncomingSmsService.class);
		context.startService(intent);
	}

}
