package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/*
 * This service runs in the background and tracks the user's activity.  If the
 * SpeechRecognizerService has been started and has been idle for a set period 
 * of time (basically when the user has not driven for X minutes), then the 
 * SpeechRecognizerService is shut down.
 *
 * This service is also able to start the app in some cases when it detects that
 * the user has started driving.
 */
public class ActivityRecognizer extends Service implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
    private Intent _currentIntent;
    private Messenger _messenger;
    
    private GoogleApiClient _apiClient;
    private final static String TAG = "ActivityRecognizer";
    
    // Intent actions we respond to
    public final static String ACTION_START_TRACKING = 
      "com.quatevio.android.udm.start_location_tracking";
    public final static String ACTION_STOP_TRACKING = 
      "com.quatevio.android.udm.stop_location_tracking";
    public final static String ACTION_RESULTS = 
      "com.quatevio.android.udm.activity_results";

    // Service states
    private final static int STATE_INIT = 0;              // not tracking anything
    private final static int STATE_IN_VEHICLE = 1;        // The user is known to be in some vehicle.
    private final static int STATE_STOP_PENDING = 2;      // Since the last detection, the user has stopped or 
                                                          //   moved out of a vehicle.
    private final static int STATE_STOPPED = 3;           // The user has been moving some other way (walking, biking, etc).

    private int _state = STATE_INIT;
    private int _previousState = STATE_INIT;
    
    private SharedPreferences _prefs;
    
    // Have I successfully connected to Google Play Services?
    private boolean _connected = false;
    
    // Is tracking enabled?
    private boolean _tracking = false;
    
    // if state=STATE_STOP_PENDING, this is the time the user last stopped,
    // in milliseconds since epoch
    private long _stoppedAt = 0;
    
    // This is the last activity type detected by Google Play Services
    private int _lastActivityType = DetectedActivity.UNKNOWN;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Create a messenger that does nothing.
        if (_messenger == null) {
        	// The binder accepts messages and ignores them. It exists only so clients can bind.
        	_messenger = new Messenger(new Handler() {
        		public void handleMessage(Message m) {
        		}
        	});
        }
        return _messenger.getBinder();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Util.init(this);
        
        // Abort if the required permissions are missing.
        if (!Util.allPermissionsEnabled(this)) {
            Log.d(TAG, "Aborting due to lack of permissions.");
            // START_STICKY is returned even when aborting, and no tracking command is processed.
            return START_STICKY;
        }
        
        // Only the latest intent is kept. If the client is still connecting, onConnected()
        // processes whichever intent arrived last.
        _currentIntent = intent;
        _prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Connect to the API client
        if (_apiClient == null) {
            _apiClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
            _apiClient.connect();
        }
        else if (_connected) {
          processIntent();
        }
        else if (!_apiClient.isConnected() && !_apiClient.isConnecting()) {
          _apiClient.connect();
        }
        return START_STICKY;
    }
    
    @Override
    public void onConnected(Bundle b) 
    {
      _connected = true;
      Log.v(TAG, "Connected to Google Play Services successfully.");
      processIntent();
    }

    @Override
    public void onConnectionSuspended(int arg0)
    {
        Log.d(TAG, "Connection Suspended.  Cause: " + arg0);
        _connected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr)
    {
        Log.d(TAG, "Connection Failed: " + cr.getErrorCode()
          + " / " + cr.getErrorMessage());
        _connected = false;
    }
    
    private void processIntent()
    {
        // A sticky restart can deliver a null intent, and processIntent() may then run with
        // nothing to act on.
        if (_currentIntent == null) {
            Log.d(TAG, "processIntent() called when _currentIntent is null.");
            return;
        }
        String action = _currentIntent.getAction();
        if (action.equals(ACTION_START_TRACKING)) {
            startTracking();
        }
        else if (action.equals(ACTION_STOP_TRACKING)) {
            stopTracking();
        }
        else if (action.equals(ACTION_RESULTS)) {
            handleActivityResult();
        }
        else {
            Log.e(TAG, "Illegal command received: " + _currentIntent.getAction());
        }        
    }
    
    private void startTracking()
    {
        // start tracking in the background
        _stoppedAt = 0;
        if (_tracking) {
          return;
        }
        Intent intent = new Intent(this, ActivityRecognizer.class);
        intent.setAction(ACTION_RESULTS);
        // Request code 1 and the ACTION_RESULTS action are repeated in stopTracking(), so the
        // PendingIntent passed to removeActivityUpdates() is built the same way as the one
        // registered here.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, 
          PendingIntent.FLAG_CANCEL_CURRENT);
        // The detection interval is 5 * 60 * 1000 = 300000 ms, so updates are asked for about
        // every five minutes.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
          _apiClient, 5 * 60*1000, pendingIntent).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(@NonNull Result r) {
                handleStartResult((Status) r);
            }
            public void handleStartResult(@NonNull Status status)
            {
                if (status.isSuccess()) {
                    Log.v(TAG, "Request to start location tracking processed successfully.");
                    // _tracking is only set once the request succeeds. An interrupted or canceled
                    // request leaves it false, so a later start command sends the request again.
                    _tracking = true;
                }
                if (status.isInterrupted()) {
                    Log.d(TAG, "Request to start location tracking interrupted.");
                }
                if (status.isCanceled()) {
                    Log.d(TAG, "Request to start location tracking canceled.");
                }
            }
          });
    }
    
    private void handleActivityResult()
    {
        ActivityRecognitionResult result = 
          ActivityRecognitionResult.extractResult(_currentIntent);
        if (result == null) {
          Log.w(TAG, "Null ActivityRecognitionResult was received.");
          return;
        }        
        DetectedActivity detectedActivity = result.getMostProbableActivity();
        Log.i(TAG, "Detected Activity: " + detectedActivity.getType()
          + " / " + detectedActivity.getConfidence() + "% / "
          + detectedActivity.toString());
        
        // Is the confidence too low?
        if (detectedActivity.getConfidence() < 70) {
        	return;
        }
        
        // How many milliseconds should this app wait for the user to stop
        // driving before shutting off the SpeechRecognizerService?
        int stopMinutes = _prefs.getInt("shutdown_stop_minutes", 10);
        // The cast to long comes before the multiplication so large minute values cannot overflow
        // an int. With the default of 10 minutes this gives 600000 ms.
        long stopMillis = (long)stopMinutes * 60 * 1000;
        
        // Has a driving activity been detected for the first time in a while?
        if (detectedActivity.getType() == DetectedActivity.IN_VEHICLE
            &&  _lastActivityType != DetectedActivity.IN_VEHICLE) {
        	// _previousState holds the state before each transition. The start and shutdown checks
        	// below depend on it.
        	_previousState = _state;
        	_state = STATE_IN_VEHICLE;
        	_stoppedAt = 0;
        	Log.v(TAG, "New State: STATE_IN_VEHICLE");
        }
        
        // Has the user recently stopped driving?
        else if (detectedActivity.getType() != DetectedActivity.IN_VEHICLE
          &&  _lastActivityType == DetectedActivity.IN_VEHICLE) {
        	_previousState = _state;
        	_state = STATE_STOP_PENDING;
        	_stoppedAt = System.currentTimeMillis();
        	Log.v(TAG, "New State: STATE_STOP_PENDING");
        }
        
        // Has the user been stopped (not driving) for a long time? (SHUTDOWN POSSIBLE CASE)
        else if (detectedActivity.getType() != DetectedActivity.IN_VEHICLE
            &&  _stoppedAt > 0
            &&  _stoppedAt + stopMillis < System.currentTimeMillis()) {
          _previousState = _state;
          _state = STATE_STOPPED;
          Log.v(TAG, "New State: STATE_STOPPED");
        }
        
        // Not driving, and no stop is pending.
        else if (detectedActivity.getType() != DetectedActivity.IN_VEHICLE 
            &&  _stoppedAt == 0) {
          _previousState = _state;
          _state = STATE_STOPPED;
          Log.v(TAG, "New State: STATE_STOPPED");
        }
        else if (detectedActivity.getType() == DetectedActivity.IN_VEHICLE 
            &&  _lastActivityType == DetectedActivity.IN_VEHICLE) {
          // do nothing
        	return;
        }
        else if (detectedActivity.getType() != DetectedActivity.IN_VEHICLE 
            &&  _lastActivityType != DetectedActivity.IN_VEHICLE) {
          // A non-vehicle reading inside the stop window keeps the state and skips the start and
          // shutdown checks. Only the last type is refreshed.
          _lastActivityType = detectedActivity.getType();
          return;
        }
                
        // This is reached only when one of the state branches above ran.
        _lastActivityType = detectedActivity.getType();
        
        // Does the app need to be started/resumed.  
        if (_state == STATE_IN_VEHICLE
           &&  _previousState == STATE_STOPPED
           &&  _prefs.getBoolean("startup_on_movement", false)) {
          if (!Util.isSpeechRecognizerRunning(this)) {
            Log.i(TAG, "Starting the app due to detected movement.");
            Intent intent = new Intent(this, StartupActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          }
        }
        
        // Does the speech recognizer need to be shut down?
        else if (_state == STATE_STOPPED
            &&  _previousState == STATE_STOP_PENDING
            &&  _prefs.getBoolean("shutdown_when_stopped", false)) {
          if (Util.isSpeechRecognizerRunning(this)) {
            Log.i(TAG, "Shutting down because movement in a vehicle has not "
              + "been detected for " + _prefs.getInt("shutdown_stop_minutes", 10)
              + " minutes.");
            Intent intent = new Intent(this, SpeechRecognizerService.class);
            intent.setAction(Intent.ACTION_SHUTDOWN);
            startService(intent);
          }          
        }
    }
    
    private void stopTracking()
    {
        // stop tracking in the background
        _stoppedAt = 0;
        if (!_tracking) {
          // Nothing was registered, so the service stops at once without calling
          // removeActivityUpdates().
          stopSelf();
          return;
        }
        Intent intent = new Intent(this, ActivityRecognizer.class);
        intent.setAction(ACTION_RESULTS);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, 
          PendingIntent.FLAG_CANCEL_CURRENT);        
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
          _apiClient, pendingIntent).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(@NonNull Result r) {
                handleStopResult((Status) r);
            }
            public void handleStopResult(@NonNull Status status)
            {
                if (status.isSuccess()) {
                    Log.v(TAG, "Request to stop location tracking processed successfully.");
                    _tracking = false;
                    // The service stops itself only after the updates were removed successfully.
                    // On failure it keeps running with _tracking still true.
                    stopSelf();
                }
                if (status.isInterrupted()) {
                    Log.d(TAG, "Request to stop location tracking interrupted.");
                }
                if (status.isCanceled()) {
                    Log.d(TAG, "Request to stop location tracking canceled.");
                }
            }
          });        
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "Shutting down.");
        // disconnect() is called only on a connected client. Clearing _apiClient makes a later
        // onStartCommand() build a new client and connect again.
        if (_apiClient != null &&  _apiClient.isConnected()) {
          _apiClient.disconnect();
        }
        _connected = false;
        _apiClient = null;
    }
}
