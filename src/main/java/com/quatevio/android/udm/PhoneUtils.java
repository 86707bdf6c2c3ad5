/*
 * Answers and ends the current phone call, and texts a reply to an ignored caller. Each
 * call-control method first checks the telephony call state and returns early when there is
 * nothing to do. It then picks a path by API level, falling through to older or reflective
 * techniques when a newer one is unavailable or fails. The reply method reads its switch and
 * message from default shared preferences. It texts only callers found in the contacts whose
 * matching number is stored as mobile or work mobile.
 */
package com.quatevio.android.udm;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.media.session.MediaControllerCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

//This class answers and ends phone calls, and sends automatic replies to
//calls when they are ignored.
public class PhoneUtils {
    public static String TAG="PhoneUtils";

    //Answer a ringing call.
    public static boolean answerRingingCall(final Context context) {
        TelephonyManager telefonyManager=
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // An off-hook state means a call is already active, so this counts as success and no key
        // event is sent.
        if (telefonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.d(TAG, "answerRingingCall() was called when the call was already answered.");
            return true;
        }

        // On API 26 and up the public telecom call is used; any exception it throws is only logged
        // and true is returned either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            try {
                telecomManager.acceptRingingCall();
            } catch (Exception e) {
                Log.e(TAG, "Can't answer call.", e);
            }
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaSessionManager mediaSessionManager =
                    (MediaSessionManager)
                            context.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

            // Listing active sessions names the notification listener service as the caller, so
            // that service must be enabled as a notification listener for this lookup to be
            // allowed.
            List<MediaController> activeSessions =
                    mediaSessionManager.getActiveSessions(new ComponentName
                            (context.getApplicationContext(),
                                    NotificationListenerService.class));

            for (MediaController mediaController : activeSessions) {
                // Only the session owned by the telecom server package is used; one headset-hook
                // key-up event is sent to it, and the first match ends the search.
                if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                    Log.v(TAG, "Found a media session for phone control. Sending button event to answer " +
                            "call.");
                    mediaController.dispatchMediaButtonEvent(new KeyEvent
                            (KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
                    return true;
                }
            }

            // Try signaling the telecom server directly
            MediaControllerCompat phoneController = NotificationListenerService._phoneController;
            // Next tries a controller kept in a static field of the listener service; it is
            // skipped while null, and a dispatch failure is logged before moving on to the last
            // resort.
            if(phoneController != null) {
                Log.v(TAG,"Sent KeyEvent to telecom server to answer call.");
                try {
                    phoneController.dispatchMediaButtonEvent
                            (new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
                    return true;
                } catch (Exception e) {
                    Log.e(TAG,"Can't send KeyEvent to telecom server to answer call.",e);
                }
            }

            Log.e(TAG, "Can't find a media session for phone control to answer a call with. Using a " +
                    "backup method.  API Level: " + Build.VERSION.SDK_INT);

            // postDelayed counts milliseconds, so the log upload runs about three seconds later;
            // the no-argument Handler binds to the calling thread's Looper, so this branch needs a
            // thread that has one.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.uploadLog(context);
                }
            },3000);
        }
        // Reached below API 21 and when neither media-session route returned; the key event is
        // injected on a separate thread and true is returned at once, without waiting for this
        // attempt to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Runtime.getRuntime().exec("input keyevent " +
                            Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                } catch (IOException e) {
                    Log.e(TAG, "Problem answering call using input command." +
                            " Trying another method.", e);
                    // If the shell input command cannot be started, a press is simulated as a down
                    // then an up media-button broadcast, each limited to receivers holding the
                    // call-privileged permission; the down goes first so receivers see a full
                    // press.
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT,
                                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT,
                                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
                    context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
                }
            }
        }).start();
        return true;
    }


    // End the current call
    public static boolean endCall(Context context) {
        TelephonyManager telephonyManager=
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        Object telephonyObj;
        // An idle state means there is no call to end, which counts as success.
        if (telephonyManager.getCallState() ==  TelephonyManager.CALL_STATE_IDLE) {
            Log.d(TAG, "endCall() was called when the call was not active.");
            return true;
        }

        // On API 28 and up the public telecom call is used, with exceptions logged and true
        // returned either way.
        if (Build.VERSION.SDK_INT >= 28) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            try {
                telecomManager.endCall();
            } catch (Exception e) {
                Log.e(TAG, "Can't end call.", e);
            }
            return true;
        }

        // Older versions have no public API for this, so use reflection.
        try {
            // Looks up a non-public endCall on TelephonyManager itself and returns its Boolean
            // result; a missing method or a failed invocation drops into the second attempt.
            Method m = TelephonyManager.class.getDeclaredMethod("endCall");
            m.setAccessible(true);
            return (Boolean)m.invoke(telephonyManager);
        } catch (Exception e) {
            try {
                Log.w(TAG, "Cannot end call from TelephonyManager. Trying ITelephony class. " +
                        Log.exceptionToString(e));
                // Second attempt: get the internal telephony object through getITelephony and call
                // its own endCall; forName on the runtime class name resolves to that same class.
                Method m = Class.forName(telephonyManager.getClass().getName()).
                        getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                telephonyObj = m.invoke(telephonyManager);

                // If getITelephony returned null, getClass throws here and the handler below
                // returns false.
                Class telephonyObjClass = Class.forName(telephonyObj.getClass().getName());
                Method callMethod = telephonyObjClass.getDeclaredMethod("endCall");
                return (Boolean)callMethod.invoke(telephonyObj);
            } catch (Exception e2) {
                Log.e(TAG,"Cannot end call.",e2);
                return false;
            }
        }
    }


    //Send an automatic reply if it is enabled in preferences.
    public static void sendAutomaticReplyIfPossible(Context context, String phoneNumber) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);

        // Make sure preferences are set so that we can proceed at all.
        if (! prefs.getBoolean("auto_reply_to_ignored_calls", false)) {
            return;
        }
        // A missing message key reads as the empty default, so an unset and an empty message both
        // stop here.
        if (prefs.getString("ignored_call_auto_reply_msg","").length()==0) {
            return;
        }

        // A number that Util.isValid rejects returns before the contacts query and the SMS send.
        if (! Util.isValid(phoneNumber)) {
            return;
        }

        // Make sure the caller is in the user's contact list.
        ContactFinder finder = new ContactFinder(context);
        // A null result means the number matched no contact, so no reply is sent.
        ContactInfo info = finder.findContactByPhoneNumber(phoneNumber);
        if (info == null) {
            Log.v(TAG, "Caller is not in user's contact list. Not sending an auto reply.");
            return;
        }

        // Make sure the caller is calling from a mobile number.
        boolean fromMobile = false;
        // Type is read first and number second, so column 0 below is the phone type and column 1
        // the number.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        ContentResolver cResolver = context.getContentResolver();
        // Selects every phone data row of the matched contact; the contact id is bound as the only
        // selection argument, while the MIME type is written into the selection as a literal.
        Cursor cursor = cResolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                        "=? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                new String[]{Long.valueOf(info.id).toString()},
                null);

        // Every row is checked, and one mobile or work-mobile row whose number
        // PhoneNumberUtils.compare treats as equal to the caller's is enough. For example, a
        // contact with a home and a mobile number, calling from the mobile, sets the flag on the
        // mobile row only. A null cursor skips the loop, leaves the flag false and ends without a
        // reply.
        while ((cursor!=null) && cursor.moveToNext()) {
            if (((cursor.getInt(0)==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ||
                    (cursor.getInt(0)==ContactsContract.CommonDataKinds.Phone.
                            TYPE_WORK_MOBILE)) && PhoneNumberUtils.compare(cursor.getString(1),
                    phoneNumber)) {
                fromMobile = true;
            }
        }
        // The cursor is closed before the not-from-mobile exit as well as before sending.
        if (cursor != null) {
            cursor.close();
        }

        if (! fromMobile) {
            Log.v(TAG, "Caller did not call from a mobile number. Not sending an auto reply.");
            return;
        }

        Log.i(TAG, "Sending automatic reply to incoming call.");
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the stored text into parts that each fit one SMS, and the multipart
        // send delivers them together; no sent or delivery intents are passed, so the outcome is
        // not observed.
        smsManager.sendMultipartTextMessage(phoneNumber, null,
                smsManager.divideMessage(prefs.getString("ignored_call_auto_reply_msg", "")),
                null, null);
    }
}
