/*
 * Runs PocketSphinx keyword spotting in a foreground service and reports heard trigger phrases to
 * a bound client over Messenger objects. onStartCommand loads the phrases and sensitivities, sets
 * up shared process state once, and builds the recognizer with two searches: one for the phone
 * phrase alone, and one for both phrases read from a keyword file. Client requests arrive on the
 * handler built in createMessenger, wait in runWhenRecognizerReady until a recognizer exists (or
 * 10 s pass), then start, stop, reset or quit listening, and are answered with an acknowledgement
 * carrying the process ID. PocketSphinxListener sends trigger and error messages back through
 * sendMessage, which needs the client messenger taken from the last replyTo. The shutDown flag,
 * set by quit, unbind and destroy and cleared by bind, rebind and start, makes queued requests be
 * dropped.
 */
package com.quatevio.android.udm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import androidx.core.app.NotificationCompat;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 *  This service provides the speech rec functionality for detecting
 *  trigger phrases, using PocketSphinx. It talks to SpeechRecognizerService
 *  through Messenger objects.
 */

public class TriggerPhraseService extends Service {
    /**
     * Static and rewritten in onBind and onStartCommand to append the process ID, so every
     * instance in the process logs under the same tag.
     */
    private static String logTag = "TriggerPhraseService";
    
    // Broadcast action that tells this service to shut down.
    public static final String ACTION_QUIT = "com.quatevio.android.udm.TriggerPhraseService.quit";
    
    /**
     * Values of Message.what: codes 1, 2, 7, 8 and 9 are requests handled by the messenger's
     * handler, while 3 to 6 are only sent from here back to the client.
     */
    public static final int MESSAGE_LISTEN_FOR_PHONE_TRIGGER = 1;
    public static final int MESSAGE_LISTEN_FOR_BOTH_TRIGGERS = 2;
    public static final int MESSAGE_TRIGGER_ERROR = 3;
    public static final int MESSAGE_ACKNOWLEDGEMENT = 4;
    public static final int MESSAGE_PHONE_TRIGGER_HEARD = 5;
    public static final int MESSAGE_ALEXA_TRIGGER_HEARD = 6;
    public static final int MESSAGE_RESET = 7;
    public static final int MESSAGE_STOP_LISTENING = 8;
    public static final int MESSAGE_QUIT = 9;
    
    // Possible values for 'recognizerStatus'.
    public static final int STATUS_IDLE = 0;
    /**
     * STATUS_LISTENING is set only right after startListening; the error statuses are set by the
     * IOException path of startRecognizer and remain until the next successful rebuild.
     */
    public static final int STATUS_LISTENING = 1;
    public static final int STATUS_ERROR_MIC_ACCESS = 2;
    public static final int STATUS_ERROR_SAMPLING_RATE = 3;
    public static final int STATUS_ERROR_RECORDER_INIT = 4;
    
    /**
     * Static, so one exception handler is created per process and reused by later instances;
     * databaseHelper is replaced each time initialize runs.
     */
    private static ExceptionHandler exceptionHandler=null;
    private static DatabaseHelper databaseHelper=null;
    private boolean initialized=false;

    // Messenger that clients use to reach us, and the messenger of the
    // client that last sent us a message.
    private Messenger serviceMessenger=null;
    /**
     * Taken from the replyTo of incoming messages and cleared in onUnbind; while it is null,
     * sendMessage drops every reply.
     */
    private Messenger clientMessenger=null;
    
    private SpeechRecognizer speechRecognizer;
    private PocketSphinxListener recognitionListener;
    /**
     * The listen handlers read this together with speechRecognizer being null to choose between
     * starting a search and sending an error.
     */
    private int recognizerStatus=STATUS_IDLE;
    private String phoneTriggerPhrase;
    private String alexaTriggerPhrase;
    /**
     * Mapped in startRecognizer to a PocketSphinx threshold; higher values give lower thresholds,
     * with 50 giving exactly 1.
     */
    private int phoneSensitivity;
    private int alexaSensitivity;
    private boolean sendAutomaticReply;
    private boolean listenInBackground;
    private int readAutomatically;

    // Receives the broadcast that tells us to shut down.
    private BroadcastReceiver shutdownReceiver;
    
    // Set to true when a callback reveals that some speech started.
    private boolean speechStarted;
    
    // Set to true when the service was started via onStartCommand().
    private boolean startedFromCommand=false;
    
    // Set to true when we know the service will be shutting down momentarily.
    private boolean shutDown=false;
    
    // Receives PocketSphinx recognition callbacks.
    private class PocketSphinxListener implements RecognitionListener {
        /**
         * These flags only change which log text onError writes; they have no effect on detection.
         */
        @Override
        public void onBeginningOfSpeech() {
            speechStarted = true;
        }

        @Override
        public void onEndOfSpeech() {
            speechStarted = true;
        }

        @Override
        public void onPartialResult(Hypothesis hyp) {
            // A null hypothesis means nothing has been recognized yet, so there is nothing to
            // compare.
            speechStarted = true;
            if ( hyp == null ) {
            	return;
            }
            String words = hyp.getHypstr().trim();
            // Matching is by prefix on the trimmed hypothesis against the lowercased phrases, and
            // the phone phrase is checked first, so if the Alexa phrase begins with the phone
            // phrase, the phone trigger is reported.
            if ( words.startsWith(phoneTriggerPhrase) ) {
                // Cancelling stops the search, so each listen request yields at most one trigger
                // message; listening resumes only when the client sends another listen request.
                speechRecognizer.cancel();
                Log.v(logTag, "Trigger phrase detected: " + words);
                sendMessage(Message.obtain(null, MESSAGE_PHONE_TRIGGER_HEARD));
                recognizerStatus = STATUS_IDLE;
            } else if ( words.startsWith(alexaTriggerPhrase) ) {
                speechRecognizer.cancel();
                Log.v(logTag, "Alexa trigger phrase detected: " + words);
                sendMessage(Message.obtain(null, MESSAGE_ALEXA_TRIGGER_HEARD));
                recognizerStatus = STATUS_IDLE;
            }
        }

        @Override
        public void onError(Exception error) {
            // The recognizer can be null here if it was shut down by quit, unbind or the broadcast
            // receiver.
            if ( speechRecognizer != null ) {
                speechRecognizer.cancel();
            }
            if ( speechStarted ) {
                Log.e(logTag, "PocketSphinx Error:", error);
            } else {
                // No speech started yet.
                Log.e(logTag, "PocketSphinx Error on First Recording: ", error);
            }
            Util.uploadLog(TriggerPhraseService.this);

            // The client always gets the microphone error text here, whatever the exception was.
            Message reply = Message.obtain(null, MESSAGE_TRIGGER_ERROR);
            Bundle bundle = new Bundle();
            bundle.putString("error", getString(R.string.speech_rec_trigger_error_mic));
            reply.setData(bundle);
            sendMessage(reply);

            // STATUS_IDLE rather than an error status, so the next listen request tries the
            // recognizer again.
            recognizerStatus = STATUS_IDLE;
        }

        @Override
        public void onResult(Hypothesis hyp) {
        	Log.e(logTag, "onResult() called even though it should never be called.");
        }

        @Override
        public void onTimeout() {
            Log.e(logTag, "Timed out even though timeout is infinite.");
        }
        
    }
    
    // Does general initialization stuff. Only runs the first time
    // something tries to talk to us.
    private void initialize() {
    	// Guarded per instance; the messenger, exception handler and shutdown receiver are all
    	// created only on the first call.
    	if ( initialized ) return;
    	databaseHelper = new DatabaseHelper(this);
		databaseHelper.getWritableDatabase().enableWriteAheadLogging();
		Log.init(databaseHelper.getWritableDatabase(), this);
		if ( Util.UDM_EXECUTOR == null ) {
			Log.v(logTag, "Setting up UDM_EXECUTOR.");
			// Reuses AsyncTask's shared pool, so runWhenRecognizerReady's polling task and other
			// users of UDM_EXECUTOR share its threads.
			Util.UDM_EXECUTOR = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			try {
				// For example, a core size of 4 becomes 40.
				Util.UDM_EXECUTOR.setCorePoolSize(Util.UDM_EXECUTOR.getCorePoolSize()*10);
			} catch ( java.lang.IllegalArgumentException e2 ) {
				// Thrown if the new core pool size is invalid for the executor.
				Log.w(logTag, "Cannot set core pool size. Keeping it at this value: " + Util.UDM_EXECUTOR.getCorePoolSize());
	        	// The Handler uses the looper of the calling thread, and the log upload runs once,
	        	// 120000 ms (two minutes) later.
	        	Handler saveTimer = new Handler();
	        	saveTimer.postDelayed(new Runnable() {
	        		public void run() {
	        			Util.uploadLog(TriggerPhraseService.this);
	        		}
	        	}, 1000 * 60 * 2);			
			}
		} else {
			Log.v(logTag, "Util.UDM_EXECUTOR was not null.");
		}
		// With the maximum unbounded, the rejection handler below only logs whatever rejections
		// still occur.
		Util.UDM_EXECUTOR.setMaximumPoolSize(Integer.MAX_VALUE);
		Util.UDM_EXECUTOR.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable arg0, ThreadPoolExecutor arg1) {
				Log.e("Util.UDM_EXECUTOR", "A new task was rejected. Active Count: " + arg1.getActiveCount() + 
						"; Completed Count: " + arg1.getCompletedTaskCount() + "; Largest Pool Size: " + 
						arg1.getLargestPoolSize() + "; Pool Size: " + arg1.getPoolSize() + "; Queue Capacity: " + 
						arg1.getQueue().remainingCapacity());
			}			
		});

		Log.v(logTag, "Initializing.");
		
		// Must precede the return in onBind, which hands out serviceMessenger's binder.
		createMessenger();
        
	    // Inserts exception handler for debugging.
	    if ( TriggerPhraseService.exceptionHandler == null ) {
	    	TriggerPhraseService.exceptionHandler = new ExceptionHandler(this);
	    }
	    // Replaces the process-wide default handler for uncaught exceptions on every thread.
	    Thread.setDefaultUncaughtExceptionHandler(TriggerPhraseService.exceptionHandler);
	    
        
        // Used to shut down via a broadcast request.
        shutdownReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v(logTag, "Received broadcast message to shut down.");
			    if ( speechRecognizer != null ) {
			    	speechRecognizer.cancel();
			    	speechRecognizer.shutdown();
			    	speechRecognizer = null;
			    }
			    recognizerStatus = STATUS_IDLE;
			    stopSelf();				
			}
        };
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(shutdownReceiver, new IntentFilter(ACTION_QUIT));
        
        initialized = true;
    }
    
    // Loads settings based on an intent Bundle.
    private void loadSettings(Bundle bundle) {
        // The bundle must hold both phrase keys; both phrases are lowercased here, and
        // onPartialResult compares them with the hypothesis text as it arrives.
        phoneTriggerPhrase = bundle.getString("phone_trigger_phrase").toLowerCase();
        alexaTriggerPhrase = bundle.getString("alexa_trigger_phrase").toLowerCase();
        phoneSensitivity = bundle.getInt("phone_sensitivity");
        alexaSensitivity = bundle.getInt("alexa_sensitivity");
        // These three values only choose the notification text in showForegroundNotification.
        listenInBackground = bundle.getBoolean("listen_in_background");
        readAutomatically = bundle.getInt("read_automatically");
        sendAutomaticReply = bundle.getBoolean("send_automatic_reply");	
    }
    
    // Starts the recognizer engine.
    private void startRecognizer() {
        // Compute the keyword thresholds from the trigger phrase sensitivities.
        final String phoneSens = "1e" + String.valueOf(80-Math.round(80f*phoneSensitivity/50f));
        // Example: sensitivity 25 gives 80*25/50 = 40, so "1e40"; 50 gives "1e0" = 1.0; 0 gives
        // "1e80"; 100 gives "1e-80". The same string is written into the keyword file below.
        final double phoneSensDouble = Double.parseDouble(phoneSens);
        Log.v(logTag, "Phone Trigger Sensitivity: " + phoneSensitivity + "; Threshold to use: " + phoneSensDouble);

        final String alexaSens = "1e" + String.valueOf(80-Math.round(80f*alexaSensitivity/50f));
        final double alexaSensDouble = Double.parseDouble(alexaSens);
        Log.v(logTag, "Alexa Trigger Sensitivity: " + alexaSensitivity + "; Threshold to use: " + alexaSensDouble);

        // Setup for listening to trigger phrase.
        try {
            // Copies the bundled model files to a directory on storage; if this throws, the old
            // recognizer is left in place and the catch block sets an error status.
            File assetsDir = new Assets(this).syncAssets();
            Log.v(logTag, "Asset Directory: " + assetsDir.toString());
            // A reset rebuilds the recognizer, so the old one is cancelled and shut down before
            // the new one is created.
            if ( speechRecognizer != null ) {
                speechRecognizer.cancel();
                speechRecognizer.shutdown();
                speechRecognizer = null;
            }
            // The -kws_threshold value applies to the single keyphrase search; the keyword-file
            // search takes its thresholds from the file's per-line values instead.
            speechRecognizer = SpeechRecognizerSetup.defaultSetup()
            .setAcousticModel(new File(assetsDir, "en-us-ptm"))
            .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
            .setFloat("-kws_threshold", phoneSensDouble)
            .setBoolean("-allphone_ci", true)
            .setFloat("-vad_threshold", 2.5)
            .getRecognizer();
            recognitionListener = new PocketSphinxListener();
            speechRecognizer.addListener(recognitionListener); 	            
            
            // Search names must match the strings passed to startListening in the message handler.
            speechRecognizer.addKeyphraseSearch("PocketSphinx_Trigger_Search", phoneTriggerPhrase);
            
            speechRecognizer.setContext(this);

            // Keyword file holding both trigger phrases with their thresholds.
            final File searchFile = new File(getExternalFilesDir(null), "trigger_search.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(searchFile));
            // Each line has the form phrase /threshold/, for example "some phrase /1e40/".
            writer.write(phoneTriggerPhrase + " /" + phoneSens + "/");
            writer.newLine();
            writer.write(alexaTriggerPhrase + " /" + alexaSens + "/");
            writer.newLine();
            writer.close();
            speechRecognizer.addKeywordSearch("PocketSphinx_Trigger_Search_w_Alexa", searchFile);
            
            // The foreground notification that follows is shown only when the whole setup
            // succeeded.
            Log.v(logTag, "PocketSphinx VAD Threshold (trigger): " + speechRecognizer.getDecoder().getConfig().getFloat("-vad_threshold"));
        
            // Show a foreground notification.
            showForegroundNotification();
            
	    } catch (IOException e) {
    		// We can't initialize PocketSphinx. Check whether a test recorder
    		// can be initialized, to tell which error to report.
			int channelCfg = AudioFormat.CHANNEL_IN_MONO;
	        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	        int sampleRateInHz = Math.round(6400f);
	        // Opens a probe recorder at 44100 Hz with a buffer of 6400*2*16 = 204800 bytes only to
	        // tell which error to report; it is released immediately after.
	        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, channelCfg, audioFormat, sampleRateInHz*2*16);
	        boolean initialized = (recorder.getState() != AudioRecord.STATE_UNINITIALIZED);
	        recorder.release();
	    	Log.e(logTag, "Can't initialize PocketSphinx. Test recorder initialized? " + initialized, e);
	    	// If the probe recorder initializes, the failure is reported as a sampling-rate error,
	    	// otherwise as a recorder-initialization error; sendErrorStatus maps each one to its
	    	// own message.
	    	if ( initialized ) {
	    		recognizerStatus = STATUS_ERROR_SAMPLING_RATE;
	    	} else {
	    		recognizerStatus = STATUS_ERROR_RECORDER_INIT;
	    	}
	    	Util.uploadLog(this);
	    }        	
    }

    // Puts the service in the foreground with an ongoing notification.
    private void showForegroundNotification() {
        // Tapping the notification opens StartupActivity with an extra marking that it came from
        // outside the launcher.
        Intent defineIntent = new Intent(this, StartupActivity.class);
        defineIntent.setAction(Intent.ACTION_MAIN);
        defineIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        defineIntent.putExtra("not_from_launcher", true);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // repeated starts don't keep stale extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, defineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder noteBuilder;
        noteBuilder = new NotificationCompat.Builder(this, "app_running");
        noteBuilder.setContentTitle(getString(R.string.notification_title))
            .setContentIntent(pIntent)
            .setTicker(getString(R.string.notification_title))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOngoing(true)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setSmallIcon(R.drawable.ic_steering_wheel_white);	
        // Picks the first that applies, in order: background listening, automatic reading (any
        // value above 0), automatic reply; if none applies, no content text is set.
        if ( listenInBackground ) {
        	noteBuilder.setContentText(getString(R.string.notification_voice_comm));
        } else if ( readAutomatically > 0 ) {
        	noteBuilder.setContentText(getString(R.string.notification_messages_read));
        } else if ( sendAutomaticReply ) {
        	noteBuilder.setContentText(getString(R.string.notification_message_auto_reply));
        }
        
        // Add the "Exit" option with the cancel icon.
        Intent exitIntent = new Intent(this, SpeechRecognizerService.class);
        exitIntent.setAction(Intent.ACTION_SHUTDOWN);
        PendingIntent closePending = PendingIntent.getService(this, 0, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        noteBuilder.addAction(R.drawable.notif_cancel, getString(R.string.exit_app), closePending);

        // Add red flashing light.
        noteBuilder.setLights(0xFFFF0000, 1000, 1000);

        Notification notif = noteBuilder.build();
        
        // Hide the right icon in the notification's views, where present.
        try {
            // getIdentifier returns 0 when the platform has no such view id, in which case nothing
            // is hidden.
            int id = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if ( id != 0 ) {
                if ( notif.contentView != null ) notif.contentView.setViewVisibility(id, View.INVISIBLE);
                // headsUpContentView exists only from Lollipop on, hence the version check.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notif.headsUpContentView != null) {
                	notif.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                }
                if ( notif.bigContentView != null ) notif.bigContentView.setViewVisibility(id, View.INVISIBLE);
            }
        } catch ( Exception e ) {
            // Something went wrong when trying to make the right icon invisible.
            // Just log it and keep going.
            Log.w(logTag, "Can't remove small icon from notification.", e);
        }
    	
    	// Called from every successful startRecognizer, so later calls update the same
    	// notification id.
    	startForeground(8375629, notif);
    }
    
    // Convenience method used when speech rec is in an error state and a trigger
    // or an Alexa trigger was requested.
    private void sendErrorStatus() {
        // Only logs; the acknowledgement and the error are still sent below.
        if ( speechRecognizer == null ) {
            Log.e(logTag, "Recognizer was null when receiving request to listen.");
        }
        // The same acknowledgement that normal requests get, so the client receives an
        // acknowledgement followed by an error.
        Message replyAck = Message.obtain(null, MESSAGE_ACKNOWLEDGEMENT);
        replyAck.arg1 = android.os.Process.myPid();
        sendMessage(replyAck);
        Message replyError = Message.obtain(null, MESSAGE_TRIGGER_ERROR);
        Bundle bundle = new Bundle();
        // STATUS_IDLE and STATUS_LISTENING reach here when the recognizer is null, and they share
        // the microphone message.
        switch ( recognizerStatus ) {
            case STATUS_IDLE:
            case STATUS_LISTENING:
            case STATUS_ERROR_MIC_ACCESS:
                bundle.putString("error", getString(R.string.speech_rec_trigger_error_mic));
                break;
            case STATUS_ERROR_SAMPLING_RATE:
                bundle.putString("error", getString(R.string.speech_rec_trigger_error_sampling_rate));
                break;
            case STATUS_ERROR_RECORDER_INIT:
                bundle.putString("error", getString(R.string.speech_rec_trigger_error_recorder_init));
                break;
        }
        replyError.setData(bundle);
        sendMessage(replyError);        	
    }
    
    /* This handler is invoked when an activity binds to
     * this Service.
     */    
    @Override
    public IBinder onBind(Intent intent) {
    	// Include the process ID in the log tag.
    	logTag = "TriggerPhraseService-" + android.os.Process.myPid();
    	// Bind clears shutDown so that new requests are accepted, but it starts no recognizer;
    	// requests wait in runWhenRecognizerReady until onStartCommand or onRebind builds one.
    	shutDown = false;
    	initialize();
        Log.v(logTag, "onBind() called.");
        // Clients send requests through this binder; replies go back through their replyTo
        // messenger.
        return serviceMessenger.getBinder();
    }
    
    /* This handler is invoked if the activity starts the
     * service using startService().
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Cleared before the null-intent return, so even a system restart re-enables message
    	// handling.
    	shutDown = false;
    	
    	// Include the process ID in the log tag.
    	logTag = "TriggerPhraseService-" + android.os.Process.myPid();
    	
    	// Intent can be null if the system restarts this service.
    	if ( intent == null || intent.getExtras() == null ) return START_STICKY;
    	
    	// Read only by the timeout log in runWhenRecognizerReady, to show whether a start ever
    	// happened.
    	startedFromCommand = true;
    	speechStarted = false;
        // Settings must be loaded before startRecognizer, which uses the phrases and
        // sensitivities.
        loadSettings(intent.getExtras());
        initialize();
        Log.v(logTag, "onStartCommand() called.");
        // Once this sets speechRecognizer, any tasks polling in runWhenRecognizerReady can run.
        startRecognizer();
        
        return START_STICKY;
    }

    // Creates a messenger if not yet present.
    private void createMessenger() {
    	// Created once and kept, so rebinding returns the same binder.
    	if ( serviceMessenger != null ) return;
        // The Handler is tied to the looper of the thread running initialize, which handles every
        // incoming request in turn.
        serviceMessenger=new Messenger(new Handler() {
        	@Override
            public void handleMessage(Message message) {
        		// A copy: the looper recycles the message once this returns, and the request may
        		// run later, when the recognizer is ready.
        		final Message incoming = Message.obtain(message);
        		// Each message that carries a replyTo replaces the client used for all later
        		// replies, including trigger messages.
        		if ( incoming.replyTo != null ) {
        			clientMessenger = incoming.replyTo;
        		}
        		
        		// Checked again inside the task, because the service can shut down while the task
        		// waits for the recognizer.
        		if ( shutDown ) {
        			Log.d(logTag, "Ignoring message of type " + incoming.what + 
        					" since the service has shut down.");
            		return;
        		}
        		
        		runWhenRecognizerReady(new Runnable() {
        			public void run() {
        				
	        				// The service may have shut down while waiting for
	        				// the recognizer.
	        				if ( shutDown ) {
	                			Log.d(logTag, "Ignoring message of type " + incoming.what + 
	                					" after call to" + 
	                					"runWhenRecognizerReady() since the service has shut down.");
	                    		return;
	                		}
	        				
		                	// Handle the request by its type, then send an
		                	// acknowledgement back.
		        	    	Message reply;
		                	switch ( incoming.what ) {
		                		case MESSAGE_LISTEN_FOR_PHONE_TRIGGER:
		                			// Cancels any running search first, so switching between the
		                			// two searches needs no separate stop request.
		                			if ( recognizerStatus == STATUS_LISTENING ) {
		                				speechRecognizer.cancel();
		                			}
		                			// A null recognizer here means the 10 s wait timed out, or the
		                			// recognizer was shut down by quit, unbind or the broadcast.
		                			if ( speechRecognizer == null || recognizerStatus == STATUS_ERROR_MIC_ACCESS ||
		                					recognizerStatus == STATUS_ERROR_SAMPLING_RATE || 
		                					recognizerStatus == STATUS_ERROR_RECORDER_INIT ) {
		                				sendErrorStatus();
		                				return;
		                			}
		                			// Searches only for the phone phrase, using the -kws_threshold
		                			// derived from phone sensitivity.
		                			speechRecognizer.startListening("PocketSphinx_Trigger_Search");
		                			recognizerStatus = STATUS_LISTENING;
		                			Log.v(logTag, "Listening for phone trigger. VAD Threshold: " + 
		                						speechRecognizer.getDecoder().getConfig().getFloat("-vad_threshold"));
		                			break;
		                		case MESSAGE_LISTEN_FOR_BOTH_TRIGGERS:
		                			if ( recognizerStatus == STATUS_LISTENING ) {
		                				speechRecognizer.cancel();
		                			}
		                			if ( speechRecognizer == null || recognizerStatus == STATUS_ERROR_MIC_ACCESS ||
		                					recognizerStatus == STATUS_ERROR_SAMPLING_RATE || 
		                					recognizerStatus == STATUS_ERROR_RECORDER_INIT ) {
		                				sendErrorStatus();
		                				return;
		                			}
		                			// Uses the keyword-file search, which spots either phrase at
		                			// its own threshold.
		                			speechRecognizer.startListening("PocketSphinx_Trigger_Search_w_Alexa");
		                			recognizerStatus = STATUS_LISTENING;
		                			Log.v(logTag, "Listening for phone and Alexa trigger. VAD Threshold: " + 
		                						speechRecognizer.getDecoder().getConfig().getFloat("-vad_threshold"));
		                			break;
		                		// Expects the message data to carry the same keys as the start
		                		// intent, since loadSettings reads them all.
		                		case MESSAGE_RESET:
		                			if ( recognizerStatus == STATUS_LISTENING ) {
		                				speechRecognizer.cancel();
		                			}
		                			Log.v(logTag, "Resetting PocketSphinx.");
		                			recognizerStatus = STATUS_IDLE;
		                			loadSettings(incoming.getData());
		                			startRecognizer();
		                			break;
		                		case MESSAGE_STOP_LISTENING:
		                			// Stopping when already idle only logs; an acknowledgement is
		                			// still sent.
		                			if ( recognizerStatus == STATUS_LISTENING ) {
		                				Log.v(logTag, "Stopping listening upon request.");
		                				speechRecognizer.cancel();
		                				recognizerStatus = STATUS_IDLE;
		                			} else {
		                				Log.v(logTag, "Received request to stop listening when I'm already stopped.");
		                			}
		                			break;
		                		case MESSAGE_QUIT:
		                			Log.v(logTag, "Received request to quit. Shutting down.");
		                		    if ( speechRecognizer != null ) {
		                		    	speechRecognizer.cancel();
		                		    	speechRecognizer.shutdown();
		                		    	speechRecognizer = null;
		                		    }
		                		    recognizerStatus = STATUS_IDLE;        	
		                		    // Set before stopSelf so tasks still queued in
		                		    // runWhenRecognizerReady are ignored.
		                		    shutDown = true;
		                		    stopSelf();
		                		    break;
		                	}
		                	
		        	    	// Reached by every case, including unknown codes and quit; only the
		        	    	// error returns above skip it, since sendErrorStatus sends its own
		        	    	// acknowledgement.
		        	    	reply = Message.obtain(null, MESSAGE_ACKNOWLEDGEMENT);
		        	    	reply.arg1 = android.os.Process.myPid();
		        	    	TriggerPhraseService.this.sendMessage(reply);
	        		
        			}
        		});
            }
        });
    }
    
    private void runWhenRecognizerReady(final Runnable task) {
        // Runs on the handler's thread when the recognizer already exists; otherwise the task is
        // deferred.
        if ( speechRecognizer != null ) {
            // The recognizer exists, so run the task immediately.
            task.run();
        } else {
            // Wait in the background for the recognizer to be created
        	// (up to 10 seconds), then run the task.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread after the wait ends, whether or not
                    // the recognizer appeared; the task's own checks then handle a null
                    // recognizer.
                    runPendingTask(result);
                }
                      
                protected Void doInBackground(Void... params) {
                	int timeout = 0;
                	// Polls every 200 ms and returns only when the recognizer appears or 10000 ms
                	// (50 polls) have passed.
                	while ( speechRecognizer == null ) {
                		Util.sleep(200);
                		timeout += 200;
                		if ( timeout >= 1000 * 10 ) {
                			// A timeout during shutdown is expected, so it is neither logged nor
                			// uploaded.
                			if ( shutDown ) {
                				return null;
                			} else {
	                			Log.e(logTag, "PocketSphinx recognizer was never created. " +
	                						  "onStartCommand() called? " + startedFromCommand);
	                			Util.uploadLog(TriggerPhraseService.this);
	                			return null;
                			}
                		}
                	}
                    return null;
                }

                protected void runPendingTask(Void result) {
                    task.run();
                }
                
            }.executeOnExecutor(Util.UDM_EXECUTOR);
        }
    }
    
    // Sends a message back to the SpeechRecognizerService.
    // No guarantee is made as to whether this will be delivered.
    private void sendMessage(Message message) {
        // Replies sent before any client message arrives, or after onUnbind, are dropped here.
        if ( clientMessenger == null ) {
            Log.w(logTag, "No connection to SpeechRecognizerService.");
            return;
        }

        try {
        	// Lets the client answer this service without keeping its own reference to it.
        	message.replyTo = serviceMessenger;
        	clientMessenger.send(message);
        } catch (RemoteException ex) {
            Log.e(logTag, "Got RemoteException when try to send message of type " + 
            		message.what + ". " + ex.getMessage() + "\n" + 
                    Log.exceptionToString(ex));        	
            
            // A failed send is neither retried nor queued.
            Util.uploadLog(this);
        }
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true below makes the system call onRebind, not onBind, when a client binds
        // again.
        Log.v(logTag, "onUnbind() called.");
        // Further replies are dropped and further requests ignored until onBind or onRebind resets shutDown.
        clientMessenger=null;
        // A search already started through runWhenRecognizerReady is also stopped here, and its
        // later task sees shutDown and returns.
        shutDown = true;
        if ( speechRecognizer != null ) {
        	speechRecognizer.cancel();
        	speechRecognizer.shutdown();
        	speechRecognizer = null;
        }
        return true;
    }
    
    @Override
    public void onRebind(Intent intent) {
        Log.v(logTag, "onRebind() called.");
        // Reopens request handling, which onUnbind closed.
        shutDown = false;
        // onUnbind shut the recognizer down; it starts again with the last settings.
        if ( speechRecognizer == null && phoneTriggerPhrase != null ) {
            startRecognizer();
        }
    }
    
    @Override
    public void onDestroy() {
    	Log.v(logTag, "Shutting down.");
    	// Set first, so any message or polling task that runs during teardown is ignored.
    	shutDown = true;
    	
    	// Release speech recognition.
        if ( speechRecognizer != null ) {
        	// speechRecognizer is not set to null, unlike the other shutdown paths.
        	speechRecognizer.cancel();
        	speechRecognizer.shutdown();
        }

    	// Unregister the shutdown receiver.
		if ( shutdownReceiver != null ) {
			// shutdownReceiver is non-null only if initialize ran, which is also when it was
			// registered.
			unregisterReceiver(shutdownReceiver);
		}
    	
    	super.onDestroy();
    }
}
