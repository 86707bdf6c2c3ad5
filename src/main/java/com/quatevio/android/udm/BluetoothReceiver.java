package com.quatevio.android.udm;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class handles receiving of intents triggered by Bluetooth connections and disconnections.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    // When set, the next disconnection of the shutdown device does not shut down the app.
    public static boolean _bypassShutdownOnDisconnect = false;

    /**
     * At most one of the three action branches runs per intent, because each action string
     * differs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialized before the null check, so it runs even for intents that are then rejected.
        Util.init(context);

        if ((intent == null) || (intent.getAction() == null)) {
            Log.w("BluetoothReceiver", "Intent received with no action. " + Log.intentToString(intent, 2));
            return;
        }

        String action = intent.getAction();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        BluetoothDevice device;

        if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.v("BluetoothReceiver", "Bluetooth device Connected: Address: " + device.getAddress() + "; Type: " + device.getType() + "; Name: " + device.getName());

                // Notify the Speech Recognition service that a Bluetooth device just connected
            if (Util.isSpeechRecognizerRunning(context)) {
                // Sent only while the service runs. The startup branch below requires the service
                // not to be running, so a connection triggers the broadcast or the startup, never
                // both.
                Intent btIntent = new Intent("com.quatevio.android.udm.bluetooth");
                btIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                btIntent.putExtra("is_connected", true);
                btIntent.putExtra("is_input", false);
                context.sendBroadcast(btIntent);
            }

            // If the Bluetooth device has a matching address as the device in our preferences and the
            // app is not running, we start up the app
            if (device.getAddress().equals(prefs.getString("startup_bluetooth_device", "")) &&
                !Util.isSpeechRecognizerRunning(context)) {
                // The stored address must match exactly. With no preference set, the default ""
                // matches no real device address.
                Log.i("BluetoothReceiver", "Starting up due to Bluetooth device connection.");
                Intent startIntent = new Intent(context, StartupActivity.class);
                startIntent.setAction(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }

        // Disconnect requests are only logged; the later ACTION_ACL_DISCONNECTED does the work.
        if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.v("BluetoothReceiver", "Bluetooth device disconnect requested: Address: " + device.getAddress() + "; Name: " + device.getName());

        }

        if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.v("BluetoothReceiver", "Bluetooth device disconnected: Address: " + device.getAddress() + "; Name: " + device.getName());

            // If the Bluetooth device has a matching address as the device in our preferences, we shutdown the app
            if (device.getAddress().equals(prefs.getString("shutdown_bluetooth_device", "")) &&
                Util.isSpeechRecognizerRunning(context) && !_bypassShutdownOnDisconnect) {
                // With the bypass flag set, the shutdown device falls through to the ordinary
                // disconnect broadcast below instead of shutting down.
                Log.i("BluetoothReceiver", "Shutting down due to Bluetooth disconnection.");
                Intent stopIntent = new Intent(context, SpeechRecognizerService.class);
                stopIntent.setAction(Intent.ACTION_SHUTDOWN);
                context.startService(stopIntent);
            } else if (Util.isSpeechRecognizerRunning(context)) {
                // Notify the Speech Recognition service that a Bluetooth device just disconnected
                Intent btIntent = new Intent("com.quatevio.android.udm.bluetooth");
                btIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                btIntent.putExtra("is_connected", false);
                btIntent.putExtra("is_input", false);
                context.sendBroadcast(btIntent);
            }

            // After the intents were processed for disconnection of a device marked for
            // bypassing, we can restore normal functionality.
            if (device.getAddress().equals(prefs.getString("shutdown_bluetooth_device", ""))) {
                // Cleared after either branch has run for the shutdown device, so one bypass
                // covers exactly one disconnection of it. Disconnections of other devices leave
                // the flag set.
                _bypassShutdownOnDisconnect = false;
            }
        }


    }
}
