package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.klinker.android.logger.OnLogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

// This class deals with the process of sending a MMS message.


public class MmsSender {

    private Context context;
    private SharedPreferences prefs;
    private BroadcastReceiver statusReceiver;
    private GuardTimer timeoutTimer;
    private boolean apnsFound;
    // The result of Util.findAPNs(), kept so that the APNs don't have to be found again.

    public interface Callback {
        void onSuccess();
        void onNetworkFailure();
        void onMiscFailure();
    }

    public MmsSender(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        apnsFound = false;
        // The APN lookup runs once, here. apnAvailable() falls back to the stored preferences when
        // it failed.
        apnsFound = Util.findAPNs(context, false);
    }

    // This function returns true if it looks like we have enough info to send a MMS message.
    public boolean apnAvailable() {
        if (apnsFound) {
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All three keys must exist, but only mmsc_url is checked for a usable value. "unknown" is
        // the default that marks it as unset.
        if (prefs.contains("mmsc_url") && prefs.contains("mms_proxy") &&
                prefs.contains("mms_port")) {
            String mmsc = this.prefs.getString("mmsc_url", "unknown");
            return (Util.isValid(mmsc) && !mmsc.equals("unknown"));
        } else {
            return false;
        }
    }

    // This function is used to send an MMS message.
    public void sendMmsMessage(final String []phoneNumbers, final String messageText, final byte[] audioData,
                        final Callback callback) {
        // The work runs on Util.UDM_EXECUTOR, so this method returns before anything is sent and
        // every result arrives later through the callback. The task reads this call's own
        // arguments, so a second call before the task runs doesn't change what it sends.
        Util.UDM_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                byte[] mp3;
                String audioMime = "audio/mpeg";
                mp3 = null;

                if (audioData != null) {
                    try {
                        // Convert the raw PCM data to an MP3 file to keep the message small.
                        File outDir = context.getExternalFilesDir(null);
                        String rawFile = outDir.getAbsolutePath()+"/recording.raw";
                        String mp3File = outDir.getAbsolutePath()+"/recording.mp3";

                        FileOutputStream fout = new FileOutputStream(rawFile);
                        try {
                            fout.write(audioData);
                        }
                        finally {
                            fout.close();
                        }

                        int encodeResult = LameWrapper.encodeFile(rawFile, mp3File);
                        Log.v("MmsSender", "Result code from mp3 encoder: "+encodeResult);

                        // The file length is narrowed to an int for the buffer size.
                        int mp3Size = Long.valueOf(new File(mp3File).length()).intValue();
                        mp3 = new byte[mp3Size];
                        FileInputStream fis =
                                new FileInputStream(mp3File);
                        try {
                            fis.read(mp3, 0, mp3Size);
                        }
                        finally {
                            fis.close();
                        }
                        new File(rawFile).delete();
                        new File(mp3File).delete();

                    } catch (FileNotFoundException e) {
                        Log.e("MmsSender", "File not found.", e);
                    } catch (IOException e) {
                        Log.e("MmsSender","I/O Exception.",e);
                    }

                    // This covers both an exception while encoding and an encoder that left an
                    // empty file, since mp3 stays null in the first case and has length 0 in the
                    // second.
                    if (mp3 == null || mp3.length == 0) {
                        // Use a WAV file instead of MP3.
                        Log.w("MmsSender", "Could not convert to MP3.  Using a WAV file instead.");
                        try {
                            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                            // The header is sized to the raw data length and is followed by the
                            // raw bytes unchanged.
                            bOut.write(Util.getWavFileHeader(audioData.length,
                                    (long) 16000, 1));
                            bOut.write(audioData);
                            mp3 = bOut.toByteArray();
                            bOut.close();
                            audioMime = "audio/wav";
                        } catch (IOException e) {
                            Log.e("MmsSender", "Cannot create WAV file.", e);
                            if (callback != null) {
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onMiscFailure();
                                    }
                                });
                            }
                            return;
                        }
                    }
                }

                // Pull out punctuation from phone numbers.
                for (int i = 0; i < phoneNumbers.length; i++) {
                    // Everything except digits is stripped, so "+1 (555) 123-4567" becomes
                    // "15551234567" and a leading plus is lost. This writes into the caller's own
                    // array, which is held by reference.
                    phoneNumbers[i] =
                            phoneNumbers[i].replaceAll("[^\\d]", "");
                    Log.v("MmsSender", "Modified phone number: "+phoneNumbers[i]);
                }

                // Route the Klinker library's log output to our own log.
                com.klinker.android.logger.Log.setDebug(true);
                com.klinker.android.logger.Log.setPath(
                        "Android/data/com.quatevio.android.udm/files/log.txt");
                com.klinker.android.logger.Log.setLogListener(new OnLogListener() {
                    @Override
                    public void onLogged(String tag, String msg) {
                        Log.v("MmsSender", tag+": "+msg);
                    }
                });

                MMSPart textPart = new MMSPart();
                textPart.Name = "Text";
                textPart.MimeType = "text/plain";
                try {
                    // If this fails, Data stays null and sendPdu is still called with the part.
                    textPart.Data = messageText.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.wtf("MmsSender", "Can't decode UTF-8");
                }

                // mp3 is null only when no audio was passed in. With audio, either MP3 or WAV data
                // is set, or the task has already returned after onMiscFailure.
                if (mp3 != null) {
                    MMSPart[] parts = new MMSPart[2];
                    parts[0] = textPart;
                    parts[1] = new MMSPart();
                    parts[1].Name = "Audio";
                    parts[1].MimeType = audioMime;
                    parts[1].Data = mp3;
                    sendPdu(phoneNumbers, parts, callback);
                } else {
                    MMSPart[] parts = new MMSPart[1];
                    parts[0] = textPart;
                    sendPdu(phoneNumbers, parts, callback);
                }
            }
        });
    }

    // Runs a Runnable on the UI thread if the context is an Activity. Otherwise the
    // Runnable is run in the calling thread.
    private void runOnMainThread(Runnable task) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(task);
        } else {
            task.run();
        }
    }

    // Builds the MMS PDU, writes it to a file, and sends it.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void sendPdu(String[] phoneNumbers, MMSPart[] parts, final Callback callback) {

        final SendReq sendRequest = new SendReq();
        for (String dest : phoneNumbers) {
            sendRequest.addTo(new EncodedStringValue(dest));
        }

        PduBody pduBody = new PduBody();
        if (parts != null) {
            for (MMSPart part : parts) {
                if (part != null) {
                    // A part that throws is left out of the body, and the remaining parts are
                    // still added.
                    try {
                        PduPart partPdu = new PduPart();
                        // getBytes() with no argument uses the platform default charset.
                        partPdu.setName(part.Name.getBytes());
                        partPdu.setContentType(part.MimeType.getBytes());
                        partPdu.setData(part.Data);
                        pduBody.addPart(partPdu);
                    } catch (Exception e) {
                    }
                }
            }
        }
        sendRequest.setBody(pduBody);

        // A composer failure ends the send with onMiscFailure before any file is written.
        PduComposer composer = new PduComposer(context, sendRequest);
        byte[] pdu;
        try {
            pdu = composer.make();
        } catch (Exception e) {
            Log.e("MmsSender", "An exception occurred when building a MMS PDU. " +
                    "Sending a standard SMS instead.", e);
            runOnMainThread(new Runnable() {
                @Override public void run() {
                    callback.onMiscFailure();
                }
            });
            return;
        }

        // Write the PDU to a file in the app's own cache. The system reads it through the app's
        // FileProvider when we actually send an MMS.
        File dataDir = new File(context.getCacheDir().getAbsolutePath() +
                "/Ultimate Driving Mode");
        if (!dataDir.isDirectory()) {
            if (!dataDir.mkdirs()) {
                Log.e("MmsSender", "Can't create directory for PDU sending: " +
                        dataDir.getAbsolutePath());
                runOnMainThread(new Runnable() {
                    @Override public void run() {
                        callback.onMiscFailure();
                    }
                });
                return;
            }
        }
        // A directory that exists but can't be written is reported the same way as one that can't
        // be created.
        if (!dataDir.canWrite()) {
            Log.e("MmsSender", "Can't write to PDU directory: " + dataDir.getAbsolutePath());
            runOnMainThread(new Runnable() {
                @Override public void run() {
                    callback.onMiscFailure();
                }
            });
            return;
        }
        // Every send writes the same file name, so a new send overwrites the PDU of any send still
        // in progress.
        final File pduFile = new File(dataDir, "MMS PDU Data.dat");
        try {
            FileOutputStream fout = new FileOutputStream(pduFile);
            try {
                fout.write(pdu);
            }
            finally {
                fout.close();
            }
        } catch (IOException e) {
            Log.e("MmsSender", "Can't write PDU file.", e);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onMiscFailure();
                }
            });
            return;
        }

        // Set up send confirmation. This is done before the message is sent, so the
        // confirmation intent isn't missed.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public  void onReceive(Context context, Intent intent) {
                if (timeoutTimer != null) {timeoutTimer.stop();}
                MmsSender.this.context.unregisterReceiver(statusReceiver);
                Log.v("MmsSender", "MMS Status Intent Received: " +
                        Log.intentToString(intent, 2));
                Log.v("MmsSender", "Result code received: "+getResultCode());
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                        break;
                    case 3:
                    case 5:
                    case 8:
                        // These result codes indicate a network failure.
                        Log.e("MmsSender", "MMS failed to send due to apparent network failure. " +
                                "If this error is making it to the error log, then there is " +
                                "actually no network failure and the software needs changed. " +
                                "Result code: "+getResultCode()+"; Status Intent: " +
                                Log.intentToString(intent, 2));
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onNetworkFailure();
                            }
                        });
                        break;
                    default:
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMiscFailure();
                            }
                        });
                        break;
                }
            }
        };
        context.registerReceiver(statusReceiver,
                new IntentFilter("com.quatevio.android.udm.mms_sent"));
        Intent statusIntent = new Intent("com.quatevio.android.udm.mms_sent");
        // The action and request code 1 are fixed, so each send gets an equivalent PendingIntent
        // and every send's status arrives at the same action.
        PendingIntent confirmIntent = PendingIntent.getBroadcast(context, 1, statusIntent,
                0);

        // Send the PDU. We call sendMultimediaMessage() with the APN stuff set to null.
        // This will force the code to use the APN settings from Android, which may come from
        // the SIM card.
        SmsManager.getDefault().sendMultimediaMessage(context,
                FileProvider.getUriForFile(context, "com.quatevio.android.udm.fileprovider", pduFile),
                null, null, confirmIntent);

        // Monitor the MMS sending process. The goal here is to call either
        // callback.onSuccess(), callback.onNetworkFailure(), or callback.onMiscFailure().
        // If this doesn't happen within 20 seconds, it probably never will.
        // The timer gets cancelled when the status intent is received.
        timeoutTimer = new GuardTimer().start(20000, new Runnable() {
            @Override
            public void run() {
                Log.e("MmsSender", "Android did not send the status of a MMS " +
                        "send attempt after 20 seconds.");
                // The receiver may already have unregistered itself, in which case
                // unregisterReceiver throws IllegalArgumentException.
                try {
                    MmsSender.this.context.unregisterReceiver(statusReceiver);
                } catch (IllegalArgumentException e) {
                    // Ignore this exception.
                }
                // This runs in the GuardTimer's onPostExecute, on the main thread, and calls the
                // callback directly rather than through runOnMainThread.
                callback.onMiscFailure();
            }
        });
    }
}
