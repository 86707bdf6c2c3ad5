package com.quatevio.android.udm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/** This class launches the speech recognizer service and provides an interface to it. Note that
 * minimal UI is included in this class with the exception of:
 * 
 * 1 - The "listening" bar that appears at the top of the screen when listening for a command
 * 2 - The processing message shown while the speech recognizer is working.
 */
public class SpeechRecognizerInterface {
	// constants linked to Messenger commands
	static final public int START_LISTENING_FOR_TRIGGER = 1;
	/**
	 * These are the "what" codes shared with the service, so values must stay unique and match on
	 * both sides. 1-8, 26, 27 and 32 are requests. The rest arrive at ReplyHandler.
	 */
	static final public int STOP_LISTENING_FOR_TRIGGER = 2;
	static final public int LISTEN_FOR_COMMAND = 3;
	static final public int LISTEN_FOR_MENU_ITEM = 4;
	static final public int LISTEN_FOR_MESSAGE = 5;
	static final public int REGISTER_CLIENT = 6;
	static final public int UNREGISTER_CLIENT = 7;
	static final public int CAPTURE_RAW_AUDIO = 8;
	static final public int SPEECH_RECOGNITION_READY = 9;
	static final public int TRIGGER_RECEIVED = 10;
	static final public int TRIGGER_ERROR = 11;
	static final public int COMMAND_INFO = 12;
	static final public int COMMAND_ERROR = 13;
	static final public int MENU_ITEM_INFO = 14;
	static final public int MENU_ERROR = 15;
	static final public int MESSAGE_INFO = 16;
	static final public int MESSAGE_ERROR = 17;
	static final public int CAPTURE_INFO = 18;
	static final public int CAPTURE_ERROR = 19;
	static final public int SHUTDOWN = 20;
	static final public int INITIALIZATION_ERROR = 21;
	static final public int SHOW_PROCESSING_MESSAGE = 22;
	static final public int SHOW_INTERNET_CONNECTION_WARNING = 23;
	static final public int HIDE_PROCESSING_MESSAGE = 24;
	static final public int SHOW_RECOGNITION_DELAY_MESSAGE = 25;
	static final public int CANCEL_OPERATION = 26;
	static final public int GET_BLUETOOTH_STATUS = 27;
	static final public int BLUETOOTH_STATUS = 28;
	static final public int COMMAND_SPEECH_HEARD = 29;
	static final public int CAPTURE_SPEECH_HEARD = 30;
	static final public int CAPTURE_END_OF_SPEECH = 31;
	static final public int SETUP_BLUETOOTH_SPEECH_REC = 32;
	
	/** The are the menu file names. */
	static final public String MENU_MSG_COMPOSER = "msg_composer.txt";	
	static final public String MENU_MSG_READER = "msg_reader.txt";
	static final public String MENU_MSG_REVIEWER = "msg_reviewer.txt";
	static final public String MENU_YES_NO = "yes_no.txt";
	static final public String MENU_PHONE_TYPES = "phone_num_types.txt";
	static final public String MENU_ANSWER_CANCEL = "answer_cancel.txt";
	static final public String MENU_TWITTER = "tweets.txt";
	
	// This is a list of all menus for the application
	static final public String[] MENU_LIST = {MENU_MSG_COMPOSER, MENU_MSG_READER, 
		MENU_MSG_REVIEWER, MENU_YES_NO, MENU_PHONE_TYPES, MENU_ANSWER_CANCEL, MENU_TWITTER};
	
	/** This is the notification ID used for grouping all speech recognizer notifications. */
	static final public int NOTIFICATION_ID = Integer.MAX_VALUE;
	
	/** The error types passed to the listeners. */
	static final public int ERROR_NETWORK = 1;
	/**
	 * These travel as arg1 of the *_ERROR replies. Only ERROR_MISC is expected to carry an "error"
	 * string, and ERROR_RETRY is turned into a try-again callback.
	 */
	static final public int ERROR_TIMEOUT = 2;
	static final public int ERROR_CANCEL = 3;
	static final public int ERROR_MISC = 4;
	static final public int ERROR_RETRY = 5;
	
	/** This is a counter for the number of speech recognition connections that have been made. Used
	 * for logging purpose only. 
	 */
	static private int instanceCount = 0;

	/** The string tag to use with all our log entries. */
	private String logTag = "SpeechRecognizerInterface";
	
	/** The messenger we send commands to. */
	private Messenger outgoingMessenger;
	
	/** The connection to the speech recognizer. */
	private ServiceConnection serviceConnection = null;
	
	/** The listener who handles initialization events. */
	private InitializationListener initListener = null;
		
	/** The listener notified when the trigger is detected (if applicable). */
	private TriggerListener triggerListener = null;
	
	/** The most recent listener that was passed to listenForCommand() if any. */
	private CommandListener commandListener = null;
	
	/** The most recent listener passed to listenForMessage() if any. */
	private MessageListener messageListener = null;
	
	/** The most recent listener passed to listenForMenuItem() if any. */
	private MenuListener menuListener = null;
	
	/** The most recent listener that raw audio is sent to if any. */
	private CaptureListener captureListener = null;
	
	/** This is the listener that is called after a call to getBluetoothInputStatus(). */
	private BluetoothListener bluetoothListener = null;
	
	/** The context that this is apart of. */
	private Context context;
	
	/** Indicates whether the processing message is shown. */
	private boolean progressShown;
	
	/** This timer is used for showing the processing state after a delay. */
	private GuardTimer delayTimer;
	
	/** The reply messenger that the recognizer service sends messages to. */
	private Messenger replyMessenger;
	
	/** This is the semaphore that makes sure that two SpeechRecognizerInterface classes
	 * are not connected to the service at the same time. 
	 */
	private static Semaphore connectionSemaphore = null;
	
	/** This is a flag that indicates whether or not connectionSemaphore has been acquired. */
	private boolean hasSemaphore;
	
	/** If this interface has called disconnect(), set this to true. This is useful since a 
	 * call to disconnect() can happen before onServiceConnected(). In that case, this is a 
	 * signal to let go of the semaphore as soon as the connection is established.  
	 */
	private boolean disconnecting;

	/**
	 * Starts and binds the service and returns before the connection exists. Requests sent before
	 * registration are dropped. With useSemaphore false the instance registers at once and never
	 * touches the semaphore.
	 */
	public SpeechRecognizerInterface(Context context, final boolean useSemaphore, 
			InitializationListener initListener) {		
		// Each instance gets its own log tag, so the third instance logs as
		// "SpeechRecognizerInterface-3".
		instanceCount++;
		logTag = "SpeechRecognizerInterface-" + instanceCount;
		
		this.context = context;
		progressShown = false;
		
		disconnecting = false;
		// All interfaces share one static semaphore with a single permit, so only one instance
		// that asks for it can be registered with the service at a time. Fairness is on, so
		// waiting instances get the permit in the order they asked.
		if ( connectionSemaphore == null )
			connectionSemaphore = new Semaphore(1, true);
		hasSemaphore = false;		
		this.initListener = initListener;
		
		/* Messages to the service go through outgoingMessenger, which is created once the
		 * service is connected. Replies from the service come back to replyMessenger, which
		 * is handled by a ReplyHandler object created here.
		 */
		Intent intent = new Intent(context, SpeechRecognizerService.class);
		// The service is started as well as bound, so it keeps running after this instance
		// unbinds. shutdown() stops it with an explicit intent.
		this.context.startService(intent);
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Create a messenger object for sending messages to the service.
				outgoingMessenger = new Messenger(service);
				Log.v(logTag, "Connected to SpeechRecognizerService.");
				// Run the registration routine in a separate thread. It has to wait to acquire
				// a semaphore, and putting this thread in a wait state on the UI thread isn't a 
				// good idea.
				new Thread(new Runnable(){
					public void run() {
						if ( useSemaphore ) {
							// disconnect() ran before the connection came up. Instead of
							// registering, unbind and drop the messenger so this instance never
							// holds the permit for a connection nobody wants.
							if ( disconnecting ) {
								Log.d(logTag, "Service was connected after disconnect() " +
										"called. Shutting down the connection.");
								runOnMainThread(new Runnable(){
									public void run() {
										try {
											if ( serviceConnection != null )
												SpeechRecognizerInterface.this.context.unbindService(serviceConnection);
										} catch(IllegalArgumentException e) {
											Log.d(logTag, "Got exception when unbinding service.", e);
										}
										serviceConnection = null;								
										outgoingMessenger = null;								
										if ( hasSemaphore ) {
											connectionSemaphore.release();
											hasSemaphore = false;
											Log.v(logTag, "Released semaphore.");
										}	
									}
								});
								return;
							}
							Log.v(logTag, "Waiting on semaphore.");
							// Use a 20 second guard interval here to protect against system errors.
							GuardTimer t = new GuardTimer().start(20000, new Runnable(){
								public void run() {
									Log.e(logTag, "Could not get semaphore for SpeechRecognizerService " +
											"connection. Log uploaded.");
									Util.uploadLog(SpeechRecognizerInterface.this.context);
								}
							});
							// Unless this instance still holds the permit from before the service
							// reconnected, this blocks the background thread until another instance
							// calls disconnect() or gives up the permit in sendMessage(). Interrupts
							// are ignored.
							if ( !hasSemaphore )
								connectionSemaphore.acquireUninterruptibly();
							t.stop();
							hasSemaphore = true;
							Log.v(logTag, "Got semaphore.");
						}
						// Registration goes back to the main thread when the context is an
						// Activity, so sendMessage() and the semaphore fields are changed there.
						// For any other context it runs on this background thread.
						runOnMainThread(new Runnable(){
							public void run() {
								// Register with the speech recognition service so that it knows
								// who to reply to.
								Message msg = Message.obtain(null, REGISTER_CLIENT);
								// If the connection dropped while waiting, sendMessage() finds no
								// messenger and hands the permit back instead of registering.
								sendMessage(msg);
							}
						});
					}
				}).start();
			}

			// Only the messenger is cleared. A held permit stays held until disconnect() runs or
			// the next send finds no connection.
			public void onServiceDisconnected(ComponentName className) {
				// Remove the messenger object.
				outgoingMessenger = null;
				Log.v(logTag, "Service disconnected.");
			}
		};
		
		// Handler() attaches to the Looper of the thread that constructs this object, so the
		// constructor must run on a thread that has one. All replies are handled on that thread.
		replyMessenger = new Messenger(new ReplyHandler());
		Log.v(logTag, "Binding to service.");
		// A failed bind is only logged. isConnected() then stays false and every request is
		// dropped in sendMessage().
		if ( !this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) )
			Log.w(logTag, "The call to bindService() failed.");
	}
	
	/** Sends a message to outgoingMessenger in the speech recognizer service object.
	 * If there is no connection, the semaphore is released instead.
	 * Note that we set the replyTo property of the message to replyMessenger.
	 */
	private void sendMessage(Message msg) {
		// With no connection the request is dropped, apart from a log entry. The permit is
		// returned as well, so a dead connection does not block other instances.
		if ( outgoingMessenger == null ) {
			Log.d(logTag, "_outgoingMessenger is null in sendMessage(). Msg Type: " + msg.what);
			if ( hasSemaphore ) {
				connectionSemaphore.release();
				hasSemaphore = false;
				Log.v(logTag, "Releasing semaphore since there is no connection.");
			}
			return;
		}
		try {
			// replyTo is set on every message, so the service always knows which ReplyHandler to
			// answer.
			msg.replyTo = replyMessenger;
			outgoingMessenger.send(msg);
		} catch(RemoteException e) {
			Log.e(logTag, "Got RemoteException when trying to send message of type " +
					msg.what + " to SpeechRecognizerService. " + e.getMessage() +
					"\n" + Log.exceptionToString(e));
		}		
	}

	/** This initiates trigger listening.
	 * 
	 * @param useTwoPhase Passed to the service as arg1 of the request.
	 * @param listener Handler that receives trigger events.
	 */
	public void listenForTrigger(boolean useTwoPhase, TriggerListener listener) {
		triggerListener = listener;
		Message msg = Message.obtain(null, START_LISTENING_FOR_TRIGGER);
		// arg1 carries the two-phase flag as 1 or 0. arg2 set to 0 marks a foreground request.
		if ( useTwoPhase )
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		msg.arg2 = 0;
		sendMessage(msg);
	}
	
	/** Convenience method that returns true if the trigger listener is null. */
	public boolean isTriggerListenerNull() {
		return triggerListener == null;
	}

	/** This initiates trigger listening in the background.
	 * 
	 * @param useTwoPhase Passed to the service as arg1 of the request.
	 * @param listener Handler that receives trigger events.
	 */
	public void listenForTriggerInBackground(boolean useTwoPhase, TriggerListener listener) {
		triggerListener = listener;
		Message msg = Message.obtain(null, START_LISTENING_FOR_TRIGGER);
		if ( useTwoPhase )
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		// arg2 set to 1 is the only difference from listenForTrigger().
		msg.arg2 = 1;
		sendMessage(msg);
	}
	
	/** This issues the command listening request to the speech recognition service.
	 * 
	 * @param prefix If valid, it is sent to the service as the command prefix.
	 * @param listener Handler to receive the recognized command after the user speaks.
	 */
	public void listenForCommand(String prefix, CommandListener listener) {
		commandListener = listener;
		// The listener is stored before the request goes out. Replies always go to the most recent
		// listener of each kind.
		setListeningBarToListeningState();
		Message msg = Message.obtain(null, LISTEN_FOR_COMMAND);
		// The prefix Bundle is attached only for a valid prefix. Otherwise the message carries no
		// data.
		if ( Util.isValid(prefix) ) {
			Bundle b = new Bundle();
			b.putString("prefix", prefix);
			msg.setData(b);
		} else
			Log.v(logTag, "Not sending a prefix.");
		sendMessage(msg);
	}
	
	/** This cancels command listening. */
	public void cancelCommand() {
		// Clearing the listener first means a result still in flight for the cancelled request is
		// only logged.
		commandListener = null;
		setListeningBarToDisabledState();
		Message msg = Message.obtain(null, CANCEL_OPERATION);
		sendMessage(msg);
	}	
	
	/** This cancels menu item listening. */
	public void cancelMenu() {
		menuListener = null;
		setListeningBarToDisabledState();
		Message msg = Message.obtain(null, CANCEL_OPERATION);
		sendMessage(msg);
	}
	
	/** This cancels raw audio capture. */
	public void cancelAudioCapture() {
		captureListener = null;
		setListeningBarToDisabledState();
		Message msg = Message.obtain(null, CANCEL_OPERATION);
		sendMessage(msg);
	}
	
	/** This cancels any in-progress actions regardless of what type of listener was active. */
	public void cancelAll() {
		// bluetoothListener is not cleared here, so a pending Bluetooth status reply is still
		// delivered.
		triggerListener = null;
		commandListener = null;
		messageListener = null;
		menuListener = null;
		captureListener = null;
		setListeningBarToDisabledState();
		Message msg = Message.obtain(null, CANCEL_OPERATION);
		sendMessage(msg);
	}

	/** This initiates message listening.
	 * 
	 * @param playDelayMessage Passed to the service as arg1 of the request.
	 * @param listener Handler to receive the composed text message after the user speaks.
	 */
	public void listenForMessage(boolean playDelayMessage, MessageListener listener) {
		messageListener = listener;
		setListeningBarToListeningState();
		Message msg = Message.obtain(null, LISTEN_FOR_MESSAGE);
		msg.arg1 = playDelayMessage ? 1 : 0;
		sendMessage(msg);
	}
	
	/** This initiates raw audio capture.
	 * 
	 * @param listener Handler to receive raw audio after the user speaks.
	 */
	public void captureRawAudio(CaptureListener listener) {
		captureListener = listener;
		setListeningBarToListeningState();
		Message msg = Message.obtain(null, CAPTURE_RAW_AUDIO);
		sendMessage(msg);
	}
	
	/** This initiates menu item listening.
	 * 
	 * @param menuName The name of the menu to listen for. 
	 * @param listener Handler to receive the menu item or error message after the user speaks.
	 */
	public void listenForMenuItem(String menuName, MenuListener listener) {
		menuListener = listener;
		setListeningBarToListeningState();
		Message msg = Message.obtain(null, LISTEN_FOR_MENU_ITEM);
		Bundle data = new Bundle();
		// The menu name always goes in the Bundle, even when null.
		data.putString("menu_name", menuName);
		msg.setData(data);
		sendMessage(msg);
	}
	
	/** Makes a request for the Bluetooth input status and notifies the specified listener. */
	public void getBluetoothInputStatus(BluetoothListener listener) {
		bluetoothListener = listener;
		Message msg = Message.obtain(null, GET_BLUETOOTH_STATUS);
		sendMessage(msg);
	}
	
	/** Initiates the procedure to use Bluetooth for voice input in the speech recognizer. */
	public void setupBluetoothSpeechRec() {
		Message msg = Message.obtain(null, SETUP_BLUETOOTH_SPEECH_REC);
		sendMessage(msg);
	}
	
	/** Stops listening for a trigger. */
	public void stopListeningForTrigger() {
		Message msg = Message.obtain(null, STOP_LISTENING_FOR_TRIGGER);
		sendMessage(msg);		
	}
	
	/** Sets the listening bar at the top of the screen to listening state, but only if the
	 * context is a UdmActivity and the listening bar is showing at the moment. 
	 */
	public void setListeningBarToListeningState() {
		// The bar is only switched between states and is never made visible here.
		if ( context instanceof UdmActivity ) {
			UdmActivity activity = (UdmActivity) context;
			if ( activity.isListeningBarShowing() )
				activity.showListeningBar(UdmActivity.ListeningState.LISTENING_FOR_COMMAND);
		}
	}
	
	/** Sets the listening bar to disabled state (not actively listening,
	 *  but the bar is showing). */
	public void setListeningBarToDisabledState() {
		if ( context instanceof UdmActivity ) {
			UdmActivity activity = (UdmActivity) context;
			if ( activity.isListeningBarShowing() )
				activity.showListeningBar(UdmActivity.ListeningState.DISABLED);
		}
	}
  
	/** Displays a warning about Internet connection problems. */
	public void showInternetConnectionWarning() {
		if ( context instanceof UdmActivity ) {
			UdmActivity activity = (UdmActivity) context;
			activity.showInternetConnectionWarning();
		}
	}
	
	/** Displays the processing message after a delay, but only if the context is a UdmActivity. */
	private void scheduleProcessingMessage() {		
		// The message appears only if the operation is still going 2000 ms later. Any reply in the
		// meantime stops the timer through hideProcessingMessage(). Nothing is scheduled while a
		// message is already up.
		if ( context instanceof UdmActivity && !progressShown) {
			final UdmActivity activity = (UdmActivity) context;
			// Cancel the listening bar if it is showing.
			if ( activity.isListeningBarShowing() ) {
				activity.showListeningBar(UdmActivity.ListeningState.DISABLED);
			}
			delayTimer = new GuardTimer().start(2000, new Runnable(){
				public void run() {
					activity.showProcessingMessage();
					progressShown = true;
			    }
			});			
		}
	}
	
	/** Hides the progress message. */
	private void hideProcessingMessage() {
		// The timer is stopped even when nothing is shown yet, so a pending display never fires
		// after the result has arrived.
		if ( delayTimer != null )
			delayTimer.stop();
		if ( context instanceof UdmActivity && progressShown ) {
			((UdmActivity) context).hideBasicProgressDialog();
			progressShown = false;
		}
	}
	
	/** This notifies the user that recognition of the message is taking a long time. */
	private void notifyRecognitionDelay() {
		// This sets the same progressShown flag. The next reply hides the notice through
		// hideBasicProgressDialog(), and no processing message is scheduled on top of it.
		if ( context instanceof UdmActivity && !progressShown ) {
			((UdmActivity) context).notifyUserOfRecognitionDelay();
			progressShown = true;
		}
	}
	
	/** This routine runs the specified code on the UI thread if the context is an Activity,
	 * and directly otherwise.
	 */
	private void runOnMainThread(Runnable code) {
		// runOnUiThread runs the code at once when called on the UI thread and posts it otherwise.
		// For a non-Activity context the code runs on the calling thread.
		if ( context instanceof Activity )
			((Activity) context).runOnUiThread(code);
		else
			code.run();
	}
	
	/** Returns true if we have a connection to the speech recognizer that we can send
	 * messages over. 
	 */
	public boolean isConnected() {
		return outgoingMessenger != null;
	}
	
	/** This closes the connection to the speech recognizer. outgoingMessenger is also set to null. */
	public void disconnect() {
		Log.v(logTag, "Disconnecting from SpeechRecognizerService.");
		// This is set first so that a registration thread still waiting for the connection tears
		// it down instead of registering.
		disconnecting = true;
		Message msg = Message.obtain(null, UNREGISTER_CLIENT);
		// UNREGISTER_CLIENT has to go out while the messenger is still valid, before unbinding
		// clears it.
		sendMessage(msg);
		if ( serviceConnection != null )
			context.unbindService(serviceConnection);
		serviceConnection = null;		
		outgoingMessenger = null;
		// Handing the permit back lets the next waiting instance register.
		if ( hasSemaphore ) {
			connectionSemaphore.release();
			hasSemaphore = false;
			Log.v(logTag, "Released semaphore.");
		}
	}
	
	/** Sends a shutdown request to the speech recognizer if it is running. This call disconnects
	 * from the service if we have a connection.
	 */
	public void shutdown() {
		// Unbind only if still bound. The shutdown intent is sent only when the service is
		// running, so the service is never started just to stop it.
		if ( serviceConnection != null )
			disconnect();
		if ( Util.isSpeechRecognizerRunning(context) ) {
			Intent intent = new Intent(context, SpeechRecognizerService.class);
			intent.setAction("android.intent.action.ACTION_SHUTDOWN");
			context.startService(intent);		
		}
	}
	
	/** Interface for handling messages sent from the speech recognizer service after initialization. */
	public interface InitializationListener {
		/** Called when initialization of the speech recognizer service has completed. */
		void onInitComplete();
		
		/** Called when initialization of the speech recognizer fails. */
		void onError(String error);
	}
	
	/** Handles messages from the speech recognizer service after the user speaks a trigger 
	 * phrase.
	 */
	public interface TriggerListener {
		/** Notifies of a trigger phrase being recognized. */
		void onPhoneTriggerReceived();
		void onAlexaTriggerReceived();
		
		/** Called if trigger matching fails. */
		void onError(String error);
	}
	
	/** Handles messages from the speech recognizer service after the user speaks a command. */
	public interface CommandListener {
		/** Called if command input fails or is aborted. */
		void onError(int errorType, String errorMsg);
		
		/** Called if a command was recognized.
		 * 
		 * @param commandId The command ID returned by the service.
		 * @param data any Bundle data associated with the command.
		 */
		void onCommandReceived(int commandId, Bundle data);
		
		/** Called when the command could not be recognized and the user should try again. */
		void onTryAgain();
		
		/** Called when we likely heard some speech. */
		void onSpeechHeard();
	}
	
	/** Handles messages from the speech recognizer service about composing messages. */
	public interface MessageListener {
		/** @param error A string describing the error. */
		void onError(int errorType, String error);
		
		/** Called when the user should try again. */
		void onTryAgain(String error);
		
		/**
		 * @param text The message that was composed.
		 * @param allCandidates A list of all candidates.  Could be null if not applicable. 
		 * @param wavAudio The raw wav audio, if provided. Otherwise, this is null.
		 */
		void onMessageReceived(String text, ArrayList<String> allCandidates, byte[] wavAudio);		
	}
	
	/** Handles messages from the speech recognizer service about getting an audio capture. */
	public interface CaptureListener {
		void onError(int errorType, String error);
		
		void onAudioReceived(byte[] audio);
		
		/** Called when we are likely to have heard speech. */
		void onSpeechHeard();
		
		/** Called to notify when the end of speech is reached. */
		void onEndOfSpeech();
	}
	
	/** Handles menu actions initiated with listenForMenuItem() */
	public interface MenuListener {
		void onMenuItemReceived(String text);

		/** 
		 * @param errorType The error generated by SpeechRecognizerService.
		 * @param errorMsg The error message associated with the result, if any. 
		 * Could be null. 
		 */
		void onError(int errorType, String errorMsg);
	}
	
	/** This is the interface used for responding to getBluetoothInputStatus() calls. */
	public interface BluetoothListener {
		void onStatusReceived(boolean inUse);
	}
	
	/** This class is used for receiving messages from the speech recognizer. */
	private class ReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Schedule the processing message, or hide it for any other message.
			if ( msg.what == SHOW_PROCESSING_MESSAGE )
				scheduleProcessingMessage();
			else
				hideProcessingMessage();
			switch( msg.what ) {
			case SPEECH_RECOGNITION_READY:
				if ( initListener != null )
					initListener.onInitComplete();
				else
					Log.e(logTag, "_initListener is null.");
				break;
			case INITIALIZATION_ERROR:
				if ( initListener != null ) {
					Bundle b = msg.getData();
					if ( b != null && b.containsKey("error") )
						initListener.onError(b.getString("error"));
					else
						initListener.onError(context.getString(R.string.speech_rec_general_error));
				} else
					Log.d(logTag, "_initListener is null on error.");
				break;
			case TRIGGER_RECEIVED:
				if ( triggerListener != null ) {
					// arg1 equal to 1 selects the second trigger callback. Any other value is
					// treated as a phone trigger.
					if ( msg.arg1 == 1 )
						triggerListener.onAlexaTriggerReceived();
					else
						triggerListener.onPhoneTriggerReceived();
				} else
					Log.d(logTag, "_triggerListener is null.");
				break;
			case TRIGGER_ERROR:
				if ( triggerListener != null ) {
					// Without an "error" entry the listener is not called at all. This differs
					// from INITIALIZATION_ERROR, which falls back to a general message.
					Bundle b = msg.getData();
					if ( b != null && b.containsKey("error") )
						triggerListener.onError(b.getString("error"));
					else
						Log.e(logTag, "Error bundle missing from TRIGGER_ERROR message." );
				} else
					Log.d(logTag, "_triggerListener is null on error.");
				break;
			case COMMAND_SPEECH_HEARD:
				if ( commandListener != null )
					commandListener.onSpeechHeard();
				break;
			case COMMAND_INFO:
				// The bar is disabled before the callback runs, so a listener that starts a new
				// listen inside the callback turns it back on.
				setListeningBarToDisabledState();
				if ( commandListener != null )
					commandListener.onCommandReceived(msg.arg1, msg.getData());
				else
					Log.d(logTag, "_commandListener is null.");
				break;
			case COMMAND_ERROR:
				setListeningBarToDisabledState();
				if ( commandListener != null ) {
					// Only ERROR_MISC carries text, and it falls back to the general error string.
					// ERROR_RETRY calls onTryAgain(). Other error types reach onError() with a
					// null message.
					if ( msg.arg1 == ERROR_MISC ) {
						Bundle b = msg.getData();
						if ( b != null && b.containsKey("error") )
							commandListener.onError(msg.arg1, b.getString("error"));
						else
							commandListener.onError(msg.arg1, 
									context.getString(R.string.speech_rec_general_error));
					} else if ( msg.arg1 == ERROR_RETRY )
						commandListener.onTryAgain();
					else
						commandListener.onError(msg.arg1, null);
				} else
					Log.d(logTag, "_commandListener is null on error.");
				break;
			case MENU_ITEM_INFO:
				setListeningBarToDisabledState();
				if ( menuListener != null ) {
					if ( msg.getData() == null || !msg.getData().containsKey("text") )
						Log.e(logTag, "MENU_ITEM_INFO message is missing text.");
					else {
						Bundle b = msg.getData();
						String cmd = b.getString("text");
						menuListener.onMenuItemReceived(cmd);
					}
				} else
					Log.d(logTag, "_menuListener is null.");
				break;
			case MENU_ERROR:
				setListeningBarToDisabledState();
				if ( menuListener != null ) {
					if ( msg.arg1 == ERROR_MISC ) {
						Bundle b = msg.getData();
						if ( b != null && b.containsKey("error") )
							menuListener.onError(msg.arg1, b.getString("error"));
						else
							menuListener.onError(msg.arg1,
									context.getString(R.string.speech_rec_general_error));
					} else {						
						menuListener.onError(msg.arg1, null);
					}
				} else
					Log.e(logTag, "_menuListener is null on error.");
				break;
			case SHOW_INTERNET_CONNECTION_WARNING:
				showInternetConnectionWarning();
				break;
			case SHOW_RECOGNITION_DELAY_MESSAGE:
				notifyRecognitionDelay();
				break;
			case MESSAGE_INFO:
				setListeningBarToDisabledState();
				if ( messageListener != null ) {
					if ( msg.getData() == null || !msg.getData().containsKey("text") )
						Log.e(logTag, "MESSAGE_INFO message is missing text.");
					else {
						Bundle b = msg.getData();
						ArrayList<String> allCandidates;
						if ( b.containsKey("all_candidates") )
							allCandidates = b.getStringArrayList("all_candidates");
						else
							allCandidates = null;
						// Audio is passed only when present and non-null. A missing
						// "all_candidates" entry also gives null.
						if ( b.containsKey("wavAudio") && b.getByteArray("wavAudio") != null )
							messageListener.onMessageReceived(b.getString("text"), allCandidates,
									b.getByteArray("wavAudio"));
						else
							messageListener.onMessageReceived(b.getString("text"), allCandidates, null);
					}
				} else
					Log.d(logTag, "_messageListener is null.");
				break;
			case MESSAGE_ERROR:
				setListeningBarToDisabledState();
				if ( messageListener != null ) {
					Bundle b = msg.getData();
					// Here ERROR_RETRY may carry its own text and falls back to the retry string,
					// not the general error string.
					if ( msg.arg1 == ERROR_MISC ) {
						if ( b != null && b.containsKey("error") )
							messageListener.onError(msg.arg1, b.getString("error"));
						else							
							messageListener.onError(msg.arg1, context.getString(R.string.speech_rec_general_error));
					} else if ( msg.arg1 == ERROR_RETRY ) {
						if ( b != null && b.containsKey("error") )
							messageListener.onTryAgain(b.getString("error"));
						else
							messageListener.onTryAgain(context.getString(R.string.speech_rec_retry));
					} else
						messageListener.onError(msg.arg1, null);
				} else
					Log.w(logTag, "_messageListener is null on error.");
				break;
			case CAPTURE_SPEECH_HEARD:
				if ( captureListener != null )
					captureListener.onSpeechHeard();
				break;
			case CAPTURE_END_OF_SPEECH:
				if ( captureListener != null )
					captureListener.onEndOfSpeech();
				break;
			case CAPTURE_INFO:
				setListeningBarToDisabledState();
				if ( captureListener == null )
					Log.d(logTag, "_captureListener is null.");
				else if ( !msg.getData().containsKey("rawAudio") )
					Log.e(logTag, "CAPTURE_INFO message is missing raw audio.");
				else {
					captureListener.onAudioReceived(msg.getData().getByteArray("rawAudio"));
				}
				break;
			case CAPTURE_ERROR:
				setListeningBarToDisabledState();
				if ( captureListener != null ) {
					Bundle b = msg.getData();
					if ( msg.arg1 == ERROR_MISC ) {
						if ( b != null && b.containsKey("error") )
							captureListener.onError(msg.arg1, b.getString("error"));
						else
							captureListener.onError(msg.arg1,
									context.getString(R.string.speech_rec_general_error));
					} else {
						captureListener.onError(msg.arg1, null);
					}
				} else
					Log.d(logTag, "_captureListener is null on error.");
				break;
			case BLUETOOTH_STATUS:			
				if ( bluetoothListener == null )
					Log.w(logTag, "_bluetoothListener is null when status received.");
				else {
					// Only arg1 equal to 1 means Bluetooth input is in use.
					if ( msg.arg1 == 1 )
						bluetoothListener.onStatusReceived(true);
					else
						bluetoothListener.onStatusReceived(false);
				}
				break;
			case SHUTDOWN:
				// For a non-Activity context SHUTDOWN has no effect here.
				if ( context instanceof Activity ) {
					Activity activity = (Activity) context;
					Log.v(logTag, "Finishing current activity due to shutdown command.");
					activity.finish();
				}
				break;
			}
		}
	}
}
