/*
 * Sends a description of the device to the server once, on the IntentService worker thread. When
 * the server reports success, the returned install date, device ID, install ID and optional
 * recognizer flags are stored in default shared preferences. Any pending alarm for this service is
 * then cancelled. On an I/O failure, an error reply or an unparsable reply, the service logs and
 * stops without retrying.
 */
package com.quatevio.android.udm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This service registers device information with our server.
 *
 * This is implemented as an "intent service", which runs in a background
 * thread when invoked, and will stop running on its own when it has
 * completed.
 *
 */
public class ServerRegistration extends IntentService {

  private static final String LOG_TAG = "ServerRegistration";
  private static final String UNKNOWN = "unknown";

  public ServerRegistration() {
    super("ServerRegistration");
  }

  /**
   * The intent's contents are never read. Util.init runs first, then Util.findAPNs, and
   * registerDevice builds the POST data only after both.
   */
  protected void onHandleIntent(Intent dummy) {
    Util.init(this);
    Log.v(LOG_TAG, "Checking our server for the user's installation date.");
    Util.findAPNs(this, true);
    registerDevice();
  }

  private void registerDevice() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Build the POST data:
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("android_id", Settings.Secure.getString(getContentResolver(), "android_id"));
    data.put("api_level", Integer.valueOf(Build.VERSION.SDK_INT).toString());
    data.put("android_version", Build.VERSION.RELEASE);
    data.put("model", Build.MODEL);
    // If no screen size has been stored, 5.0 is sent, which appears as "5.0".
    data.put("screen_size", Float.valueOf(prefs.getFloat("diagonal_screen_size", 5.0F)).toString());
    data.put("mmsc_url", prefs.getString("mmsc_url", UNKNOWN));
    // The referrer field is left out entirely when nothing is stored, rather than sent as
    // "unknown".
    if (prefs.contains("referrer_data")) {
      data.put("referrer_data", prefs.getString("referrer_data", UNKNOWN));
    }

    data.put("country", Util.getUserCountry(this));
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      data.put("version_name", pi.versionName);
      data.put("version_code", Integer.valueOf(pi.versionCode).toString());
    }
    catch (PackageManager.NameNotFoundException ex) {
      Log.wtf(LOG_TAG, "Got NameNotFoundException when getting package info.", ex);
      // Without package info no registration is attempted at all.
      return;
    }
    Log.v(LOG_TAG, "MMSC URL Found: " + prefs.getString("mmsc_url", UNKNOWN));

    // Upload to our server.
    HttpResponseInfo info = null;
    try {
      info = Util.httpsPost(
          "https://www.server.example/app_to_server/register_device.plp",
          data, null, null);

      // Save the response into the preferences.
      JSONObject obj = (JSONObject) new JSONTokener(info.text).nextValue();
      if (obj.getBoolean("success")) {
        // The server value is scaled by 1000 before storing, so 1500000000 is saved as
        // 1500000000000.
        long install_date = obj.getLong("install_date") * 1000;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("install_date", install_date);
        edit.putLong("device_id", obj.getLong("device_id"));
        edit.putLong("install_id", obj.getLong("install_id"));
        if (obj.has("use_google_for_commands")) {
          edit.putBoolean("use_google_for_commands", obj.getBoolean("use_google_for_commands"));
        }
        if (obj.has("use_google_for_menus")) {
          // The server's "use_google_for_menus" flag is stored under the preference key
          // "use_android_for_menus", the same key the log line below reads.
          edit.putBoolean("use_android_for_menus", obj.getBoolean("use_google_for_menus"));
        }
        if (obj.has("use_google_for_messages")) {
          edit.putBoolean("use_google_for_messages", obj.getBoolean("use_google_for_messages"));
        }
        // commit writes synchronously, which is acceptable here because this runs on the service's
        // background thread.
        edit.commit();

        // We were successful with registration. Cancel any scheduled registration.
        Intent ii = new Intent(this, ServerRegistration.class);
        int intent_flags = PendingIntent.FLAG_CANCEL_CURRENT;
        // This builds a PendingIntent with an intent equal to the one an alarm would carry, so
        // AlarmManager.cancel removes any alarm scheduled with that intent.
        PendingIntent pi = PendingIntent.getService(this, 0, ii, intent_flags);
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.cancel(pi);
        Log.v(LOG_TAG, "Install Date from Server: " + install_date);
        Log.v(LOG_TAG, "Device ID: " + prefs.getLong("device_id", 0));
        Log.v(LOG_TAG, "Install ID: " + prefs.getLong("install_id", 0));
        Log.v(LOG_TAG, "Use Google for commands? " + prefs.getBoolean("use_google_for_commands", false));
        Log.v(LOG_TAG, "Use Google for menus? " + prefs.getBoolean("use_android_for_menus", false));
        Log.v(LOG_TAG, "Use Google for messages? " + prefs.getBoolean("use_google_for_messages", false));
        // These follow-up calls run only after a successful registration, once the new IDs are in
        // preferences.
        Util.pingServer(this);
        Util.recordMilestone(this, "Server Registration", null, null, null, null);
      }
      else {
        Log.e(LOG_TAG, "Got error response from our server upon registration: " + info.text);
      }
    }
    catch (IOException ex) {
      // The server can't be contacted. We exit without trying again.
      Log.d(LOG_TAG, "Got IOException when trying to connect to our server.");
    }
    catch (JSONException ex) {
      // If we get a bad response from the server, this may indicate a
      // problem on the server side, so waiting and trying again probably
      // won't help.
      Log.e(LOG_TAG, "Got JSONException when parsing response: '" + info.text + "'", ex);
    }
  }
}
