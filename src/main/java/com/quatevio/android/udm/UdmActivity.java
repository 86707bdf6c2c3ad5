package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.caverock.androidsvg.SVG;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.GooglePlayServicesBanner;
import com.mopub.mobileads.GooglePlayServicesInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubUtils;
import com.mopub.mobileads.MoPubView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for the activities of this app.
 */
public abstract class UdmActivity extends Activity {
	// The orientation of this device is either portrait or landscape. We will
	// only support these two orientations, and ignore all others.
	final static public int ORIENTATION_PORTRAIT = 1;
	final static public int ORIENTATION_LANDSCAPE = 2;
	protected int _orientation;
	
	// This is the density of pixels on the current screen. If a dimension in
	// dpi is multiplied by this number, we get the equivalent dimension in
	// actual pixels.
	protected float _screenDensity;
	protected SharedPreferences _prefs;
	
	// These are the possible states of the listening bar, the area that shows
	// the status of speech recognition to the user.
	public enum ListeningState {DISABLED, LISTENING_FOR_TRIGGER,
		LISTENING_FOR_COMMAND, PROCESSING, BUFFERING};
	protected ListeningState _listeningBarState;
	
	protected SpeechRecognizerInterface _speechRec;
	protected TextToSpeech _tts;
	
	// Flag to shut down activity if the speech recognizer is no longer running.
	// Subclasses can set this to false.
	protected boolean _finishIfSpeechRecNotRunning;
	
	// Counts the number of started activities that are instances of UdmActivity.
	private static int startedActivityCount;
	
	// This stores the most recent reason for a failure to load a MoPub ad.
	protected String _lastMoPubFailureReason = "";
	
	// This timer delays the start of the floating button service after the
	// app leaves the foreground.
	private static GuardTimer floatingButtonTimer = new GuardTimer();
	
	// This is the basic ProgressDialog shown to the user.
	private ProgressDialog progressDialog;
	
	// This receiver responds to "shutdown" broadcast messages.
	private BroadcastReceiver shutdownReceiver;
	
	// Timer for use by subclasses in multi-window mode. It is stopped when
	// the activity is destroyed.
	protected GuardTimer _multiWindowActivityTimer = new GuardTimer();
	
	// This member is set to true when setContentView(int, int) is used, so
	// that the layout is swapped when the orientation changes.
	private boolean usingCustomLayout = false;
	
	// These are the portrait and landscape layouts.
	private int portraitLayoutRes;
	private int landscapeLayoutRes;
	
	// These are the IDs of the Views whose state is carried over when the
	// layout is swapped: the text and visibility of TextViews, the drawable
	// and visibility of ImageViews, the visibility of Views, and the listener
	// of the SwipeAndTapDetector attached to a View.
	private int[] textViewIds;
	private int[] imageViewIds;
	private int[] visibilityViewIds;
	private int[] swipeViewIds;
	
	// This is the ad view.
	private MoPubView adView;
	
	// This is the View which fills in space behind the ad during the brief
	// time that MoPub is fetching a new ad.
	private View adBackground;
	
	// This timer will force a refresh of the ad if MoPub's auto refresh
	// has been turned off.
	private GuardTimer adRefreshTimer = new GuardTimer();
	
	// This counts all times that an activity from our app was running at the
	// same time as another app, due to split-screen being used. This value
	// is maintained by the static updateSplitScreenTime() method.
	private static long splitScreenStartMillis;
	private static long accumulatedSplitScreenMillis = 0;
	private static boolean inSplitScreen = false;
	
	// This is the Intent waiting to be launched in the other window of
	// split-screen mode.
	static protected Intent _multiWindowIntent;
	
	// This is run once when the app leaves multi-window mode.
	public static Runnable _splitScreenEndRunnable = null;
	
	// Cache of large bitmaps, and bitmaps that may be reused when decoding.
	private static LruCache<String, BitmapDrawable> bitmapCache;
	private static Set<SoftReference<Bitmap>> reusableBitmaps;
	
	// True if the screen orientation is locked.
	private boolean orientationLocked;
	
	// These are used to detect Android calling onResume() twice without
	// a call to onPause() in between.
	private boolean awaitingFirstResume;
	private boolean paused;
	protected boolean _onResumeCalledTwice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Dismiss the keyguard, show the Activity above the lock screen,
		// turn the screen on, and keep it on.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        super.onCreate(savedInstanceState);
        Util.init(this);
        Log.i(Log.className(this), "Starting up.");
        if (getIntent() != null) {
        	Log.v(Log.className(this), "Passed-in Intent:"
        			+ Log.intentToString(getIntent(), 2));
        }
        
        _prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Direct all hardware volume buttons towards the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Get the screen density.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        _screenDensity = dm.density;
        
        // Determine the device's orientation.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A square screen counts as portrait.
        if (size.x>size.y) {
        	_orientation = ORIENTATION_LANDSCAPE;
        } else {
        	_orientation = ORIENTATION_PORTRAIT;
        }
        
        // Prepare for TTS back-talk.
        _tts = new TextToSpeech(this);
            
        // Kill this Activity if the Speech Recog. service stops running.
        _finishIfSpeechRecNotRunning = true;
        
        // Activate the "shut down" receiver.
        IntentFilter shutdownIF = new IntentFilter();
        shutdownIF.addAction("com.quatevio.android.udm.shutdown");
        shutdownReceiver = new BroadcastReceiver() {
        	@Override
			public void onReceive(Context context, Intent intent) {
        		Log.v(Log.className(UdmActivity.this),
        				"Shutting down due to broadcast message.");
        		finish();
        	}
        };
		registerReceiver(shutdownReceiver, shutdownIF);
		
		// Hide the action bar icon on older Android versions.
		if ((Build.VERSION.SDK_INT < 20) && (getActionBar()!=null)) {
    		getActionBar().setIcon(android.R.color.transparent);
    	}
		
		// Used to detect a duplicate onResume() call.
		awaitingFirstResume = true;
		paused = false;
		_onResumeCalledTwice = false;
    }
	
	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
	}
	
	// This is the same as setContentView(), except that it specifies
	// a layout to use depending on the device's orientation. The layout is
	// swapped when the orientation changes. Call setViewsToUpdate() to
	// provide the Views whose state should be carried over.
	public void setContentView(int portraitLayout, int landscapeLayout) {
		// The chosen layout is inflated inside this wrapper. On an orientation change only the
		// wrapper's children are replaced, and the activity's content view stays the same.
		super.setContentView(R.layout.full_screen_fragment_wrapper);
		usingCustomLayout = true;
		portraitLayoutRes = portraitLayout;
		landscapeLayoutRes = landscapeLayout;
		LayoutInflater inflater = getLayoutInflater();
		if (_orientation == ORIENTATION_LANDSCAPE) {
			inflater.inflate(landscapeLayoutRes,
					(ViewGroup) findViewById(R.id.full_screen_fragment_wrapper));
		} else {
			inflater.inflate(portraitLayoutRes,
					(ViewGroup) findViewById(R.id.full_screen_fragment_wrapper));
		}
	}
	
	public void setViewsToUpdate(int[] textViewIds,
			int[] imageViewIds, int[] visibilityViewIds, int[] swipeViewIds) {
		this.textViewIds = textViewIds;
		this.imageViewIds = imageViewIds;
		this.visibilityViewIds = visibilityViewIds;
		this.swipeViewIds = swipeViewIds;
	}
	
	@Override
	public void onResume() {
		Log.v(Log.className(this), "onResume() called.");
		super.onResume();
		
        // This check comes before everything else, so an activity whose recognizer service is gone
        // finishes without touching ads or the recognizer.
        if (!Util.isSpeechRecognizerRunning(this) &&
        		_finishIfSpeechRecNotRunning) {
        	Log.v(Log.className(this), "Shutting down since the Speech Recognizer service has shut down.");
			finish();
			return;
		}
        
    	// Ignore a second call to onResume() that comes without a call to
    	// onPause() in between.
    	if (!awaitingFirstResume && !paused && (_speechRec != null)) {
    		Log.w(Log.className(this), "Android called onResume() twice. Ignoring. Log uploaded.");
    		Util.uploadLog(this, 60*1000);
    		_onResumeCalledTwice = true;
    		return;
    	}
    	awaitingFirstResume = false;
    	paused = false;
    	_onResumeCalledTwice = false;
        
        // Show or hide the ad, depending on whether the user has made a purchase
        // to remove ads.
        restartAdShowing();
		
        // Connect to the speech recognizer if all permissions are enabled.
        // Otherwise, carry on without it.
        if (Util.allPermissionsEnabled(this)) {
        	// A new interface is created on every accepted resume, and onPause() disconnects it.
        	// The orientation is locked only once initialization reports success.
        	_speechRec = new SpeechRecognizerInterface(this, true,
        			new SpeechRecognizerInterface.InitializationListener() {
        		@Override
        		public void onInitComplete() {
        			lockScreenOrientation();
        			onSpeechRecognizerConnected();
        		}
        		@Override
        		public void onError(String message) {
        			onSpeechRecognizerError(message);
        		}
        	});
        } else {
        	// Without all permissions, subclasses still get onSpeechRecognizerConnected(), so they
        	// proceed without speech input.
        	onSpeechRecognizerConnected();
        }
        	
        // Hide the ad if the user has made a purchase to remove ads.
        if (!AddOns.showAds() && adView!=null &&
    			adView.getVisibility()==View.VISIBLE) {
        	Log.v(Log.className(this), "The user has made a purchase to remove ads. Removing the ad view.");
        	adView.setVisibility(View.GONE);
        	if (adBackground!=null) {
            	adBackground.setVisibility(View.GONE);
        	}
        }
	}
	
	// This is called when the Activity becomes visible.
	@Override
	public void onStart() {
		super.onStart();
		
		// This count is shared by all UdmActivity instances. isVisible() relies on it, and
		// onStop() decrements it.
		startedActivityCount += 1;
		Log.v(Log.className(this), "onStart() called. Started activities: " +
						startedActivityCount);
		// Record the start of the foreground time.
		Util.updateForegroundTime(true);
		
		// Cancel any pending start of the floating button service, stop the
		// service now, and stop it again a second later.
        floatingButtonTimer.stop();
        stopService(new Intent(this, FloatingButtonService.class));
		new GuardTimer().start(1000, new Runnable(){
			@Override
			public void run() {
		        stopService(new Intent(UdmActivity.this, FloatingButtonService.class));
			}
        });
	}
	
	// This is called when the activity enters or exits split-screen mode.
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		if (isInMultiWindowMode) {
			Log.v(Log.className(this), "Entering multi-window mode.");
			Util.recordMilestone(this, "Split-Screen: Mode Entered",  null, null, null, null);
			updateSplitScreenTime(true);
		} else {
			Log.v(Log.className(this), "Leaving multi-window mode.");
			Util.recordMilestone(this, "Split-Screen: Mode Exited",  null, null, null, null);
			updateSplitScreenTime(false);
			// The runnable is run once, then cleared, so it never fires on a later exit from
			// multi-window mode.
			if (_splitScreenEndRunnable != null) {
				_splitScreenEndRunnable.run();
				_splitScreenEndRunnable = null;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
		// Determine the new orientation.
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int oldOrientation = _orientation;
        if (size.x>size.y) {
        	_orientation = ORIENTATION_LANDSCAPE;
        } else {
        	_orientation = ORIENTATION_PORTRAIT;
        }
        Log.i(Log.className(this), "Configuration changed. Orientation: "
        		+ ((ORIENTATION_PORTRAIT==_orientation) ? "portrait" : "landscape"));
        
        // Only a change between portrait and landscape swaps the layout. Other configuration
        // changes only update _orientation.
        if (_orientation != oldOrientation) {
        	onOrientationChanged();
        }
	}
	
	public void onOrientationChanged() {
		if (!usingCustomLayout) {
			return;
		}
		
		// State must be captured before removeAllViews(), because findViewById() cannot reach the
		// old views after that. Each captured array is indexed in parallel with its ID array.
		ViewGroup wrapper = null;
		
		CharSequence[] textValues = null;
		Drawable[] imageValues = null;
		int[] oldTextVisibilities = null;
		int[] oldImageVisibilities = null;
		int[] visibilities = null;
		View[] oldSwipeViews = null;
		
		if (textViewIds != null) {
			textValues = new CharSequence[textViewIds.length];
			oldTextVisibilities = new int[textViewIds.length];
			for (int lc=0; lc<textViewIds.length; lc++) {
				Log.v(Log.className(this), "Index: " + lc);
				TextView tv = (TextView) findViewById(textViewIds[lc]);
				if (tv != null) {
					textValues[lc] = tv.getText();
					oldTextVisibilities[lc] = tv.getVisibility();
				} else {
					// An ID missing from the old layout is carried over as empty text and GONE.
					textValues[lc] = "";
					oldTextVisibilities[lc] = View.GONE;
				}
			}
		}
		
		if (imageViewIds != null) {
			imageValues = new Drawable[imageViewIds.length];
			oldImageVisibilities = new int[imageViewIds.length];
			for (int lc=0; lc<imageViewIds.length; lc++) {
				ImageView iv = (ImageView) findViewById(imageViewIds[lc]);
				if (iv != null) {
					imageValues[lc] = iv.getDrawable();
					oldImageVisibilities[lc] = iv.getVisibility();
				} else {
					imageValues[lc] = null;
					oldImageVisibilities[lc] = View.GONE;
				}
			}
		}
		
		if (visibilityViewIds != null) {
			visibilities = new int[visibilityViewIds.length];
			for (int lc=0; lc<visibilities.length; lc++) {
				View v = findViewById(visibilityViewIds[lc]);
				if (v != null) {
					visibilities[lc] = v.getVisibility();
				} else {
					visibilities[lc] = View.GONE;
				}
			}
		}
		
		if (swipeViewIds != null) {
			oldSwipeViews = new View[swipeViewIds.length];
			for (int lc=0; lc<swipeViewIds.length; lc++) {	
				// The old View objects are kept, not just their IDs, because the listener is moved
				// from the old instance to the new one after inflation.
				oldSwipeViews[lc] = findViewById(swipeViewIds[lc]);
			}
		}
		
		// Wipe away the old layout and put in the new one.
		wrapper = (ViewGroup) findViewById(R.id.full_screen_fragment_wrapper);
		wrapper.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		if (_orientation == ORIENTATION_LANDSCAPE) {
			inflater.inflate(landscapeLayoutRes, wrapper);
		} else {
			inflater.inflate(portraitLayoutRes, wrapper);
		}
		
		// Put the old values back in at their new positions.
		if (textViewIds != null) {
			for (int lc=0; lc<textViewIds.length; lc++) {
				TextView tv = (TextView) findViewById(textViewIds[lc]);
				if (tv != null) {
					tv.setText(textValues[lc]);
					tv.setVisibility(oldTextVisibilities[lc]);
				}
			}
		}
		
		if (imageViewIds != null) {
			for (int lc=0; lc<imageViewIds.length; lc++) {
				ImageView iv = (ImageView) findViewById(imageViewIds[lc]);
				if (iv != null) {
					iv.setImageDrawable(imageValues[lc]);
					iv.setVisibility(oldImageVisibilities[lc]);
				}
			}
		}
		
		if (visibilityViewIds != null) {
			for (int lc=0; lc<visibilityViewIds.length; lc++) {
				View v = findViewById(visibilityViewIds[lc]);
				if (v != null) {
					v.setVisibility(visibilities[lc]);
				}
			}
		}
		
		if (swipeViewIds != null) {
			for (int lc=0; lc<oldSwipeViews.length; lc++) {
				SwipeAndTapDetector.transferListener(oldSwipeViews[lc], findViewById(swipeViewIds[lc]));
			}
		}
        
        // Reposition the ad view.
        restartAdShowing();
        
        // Redraw the listening bar in the new layout.
        if ((_listeningBarState!=null) && isListeningBarShowing()) {
        	showListeningBar(_listeningBarState);
        }
	}
	
	public void restartAdShowing() {
		// Show or hide the ad, depending on whether the user has made a purchase
        // to remove ads. This also takes care of the background that gets
        // drawn below the ad.
		adView = (MoPubView) findViewById(R.id.adview);
		adBackground = findViewById(R.id.adview_background);
        if (!AddOns.showAds() && (adView!=null)) {
			adView.setVisibility(View.GONE);
			if (adBackground!=null) {
				adBackground.setVisibility(View.GONE);
			}
        } else if (!MoPub.isSdkInitialized()) {
			// Initialize the MoPub SDK. The listener restarts the showing of
        	// the ad when the initialization is complete.
        	SdkConfiguration.Builder sdkBuilder;
			// The same "npa" extras go to both the banner and the interstitial mediation settings,
			// so both ad types follow the preference.
			if (_prefs.getBoolean("show_only_non_personalized_ads", false)) {
				Log.v(Log.className(this), "Configuring MoPub to show only non-personalized ads through AdMob.");
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				sdkBuilder = new SdkConfiguration.Builder(
					"YOUR_MOPUB_AD_UNIT_ID")
					.withMediationSettings(new GooglePlayServicesBanner.GooglePlayServicesMediationSettings(extras),
							new GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings(extras));
			} else {
				sdkBuilder = new SdkConfiguration.Builder(
						"YOUR_MOPUB_AD_UNIT_ID");
			}
			MoPub.initializeSdk(
				UdmActivity.this,
				sdkBuilder.build(),
	    			new SdkInitializationListener() {
    				@Override
    				public void onInitializationFinished() {
    					// Restart the showing of the ad now that the SDK has initialized.
    					Log.v(Log.className(this), "MoPub SDK Initialized.");
    					// On this second pass isSdkInitialized() is true, so the ad is loaded,
    					// unless a purchase now hides it.
    					restartAdShowing();
    				}
    			});
        } else {
        	// Show the ad.
        	if (adView!=null) {
        		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
	    		adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
	    		adView.loadAd();
				adView.setBannerAdListener(new MoPubView.BannerAdListener() {
					@Override
					public void onBannerLoaded(MoPubView banner) {
						int numLoaded = _prefs.getInt("num_ads_successfully_loaded", 0);
						numLoaded += 1;
						_prefs.edit().putInt("num_ads_successfully_loaded", numLoaded).apply();
						final String networkName = MoPubUtils.getNetworkOfAd(banner);
						Log.v(Log.className(UdmActivity.this), "Network: " + networkName);
						if (Util.isValid(networkName)) {
							if (SessionReporter._networkCounts.containsKey(networkName)) {
								// A per-network count of successful banner loads, kept in
								// SessionReporter.
								SessionReporter._networkCounts.put(networkName, SessionReporter._networkCounts.get(networkName)+1);
							} else {
								SessionReporter._networkCounts.put(networkName, 1);
							}
						}
						// Five seconds after each load, if auto refresh is off, a refresh is
						// forced, auto refresh is turned back on, and the count added for this
						// load is taken back. Each new load restarts the timer.
						adRefreshTimer.start(5000, new Runnable() {
							@Override
							public void run() {
								if (!adView.getAutorefreshEnabled()) {
									Log.d(Log.className(this), "MoPub auto refresh is off in ad. Forcing it back on.");
				        			adView.forceRefresh();
				        			adView.setAutorefreshEnabled(true);
				        			if (SessionReporter._networkCounts.containsKey(networkName)) {
										SessionReporter._networkCounts.put(networkName, SessionReporter._networkCounts.get(networkName)-1);
									}
				        		}
							}
						});
					}
					@Override
					public void onBannerFailed(MoPubView banner,
							MoPubErrorCode errorCode) {
						Log.d(Log.className(UdmActivity.this), "Banner ad failed with error code: " + errorCode.toString());
						int numFailures = _prefs.getInt("num_ads_failed_to_load", 0);
						numFailures += 1;
						_prefs.edit().putInt("num_ads_failed_to_load", numFailures).apply();
						// An invalid error text leaves the previous failure reason in place.
						if (Util.isValid(errorCode.toString())) {
							_lastMoPubFailureReason = errorCode.toString();
						}
					}
					@Override
					public void onBannerClicked(MoPubView banner) {}
					@Override
					public void onBannerExpanded(MoPubView banner) {}
					@Override
					public void onBannerCollapsed(MoPubView banner) {}
				});
        	}
        }
	}
	
	/**
	 * Launches the given Intent in the other window if split-screen is
	 * available, or in the same window otherwise. If split-screen is available
	 * but we are not yet in multi-window mode, the Intent is stored and a
	 * split-screen broadcast is sent.
	 * 
	 * @param intent Intent to launch
	 */
	public void launchActivityInOtherWindow(Intent intent) {
		if (Util.isSplitScreenAvailable(this)) {
			// The two flags are distinct bits, so adding them gives the same value as OR-ing them.
			intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT+Intent.FLAG_ACTIVITY_NEW_TASK);
			if (!isInMultiWindowMode()) {
            	// The Intent is held in this static field, and only the broadcast is sent now.
            	// Otherwise the Intent is started at once.
            	_multiWindowIntent = intent;
            	Util.recordMilestone(this, "Split-Screen: Launch Other App", null, null, null, null);
            	sendBroadcast(new Intent("com.quatevio.android.udm.split_screen"));
	    	} else {
            	startActivity(intent);
	    	}
		} else {
			// Just launch the new activity in the same window.
			startActivity(intent);
		}
	}
	
	@TargetApi(24)
	@Override
	public boolean isInMultiWindowMode() {
		// Multi-window mode does not exist before API 24, so the answer there is always false.
		if (Build.VERSION.SDK_INT < 24) {
    		return false;
    	}
		return super.isInMultiWindowMode();
	}
	
	/**
	 * This updates some totals used for keeping track of how long our
	 * app is open at the same time that another app is open (split screen).
	 * 
	 * @param setMode true if we are going into split-screen mode, or false if we are leaving it
	 */
	public static void updateSplitScreenTime(boolean setMode) {
		// Repeated calls with the same mode are ignored, so an interval is never started twice or
		// added twice. For example, entering at t=1000 and leaving at t=4000 adds 3000 ms.
		if (inSplitScreen == setMode) {
			// Ignore this update. The mode has not actually changed.
			return;
		}
		inSplitScreen = setMode;
		if (inSplitScreen) {
			splitScreenStartMillis = System.currentTimeMillis();
		} else {
			long timeInSS = System.currentTimeMillis() - splitScreenStartMillis;
			accumulatedSplitScreenMillis += timeInSS;
		}
	}
	
	/**
	 * @return Total time since the last reset that the app was in split-screen mode.
	 */
	public static long getSplitScreenTime() {
		long ret = accumulatedSplitScreenMillis;
		if (inSplitScreen) {
			// While still in split-screen, the interval in progress is included, so the total
			// grows between calls.
			ret += System.currentTimeMillis() - splitScreenStartMillis;
		}
		return ret;
	}
	
	/**
	 * Resets the amount of time spent in split-screen mode to 0.  Also, sets inSplitScreen to false.
	 */
	public static void resetSplitScreenTime() {
		accumulatedSplitScreenMillis = 0;
		// After a reset during split-screen, a later "false" call is ignored because inSplitScreen
		// is already false. The next "true" call starts a fresh interval.
		inSplitScreen = false;
	}
	
	/**
	 * @return true if one or more of our app's activities is being displayed,
	 *   and false otherwise
	 */
	public static boolean isVisible() {
		return startedActivityCount > 0;
	}
	
	public void lockScreenOrientation() {
        if (orientationLocked) {
        	return;
        }
        
		// Determine whether the screen is currently taller than it is wide.
		boolean naturalPortrait;
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
		// This is the screen's current shape, not the device's natural orientation. Combined with
		// the rotation below, it picks the exact, possibly reversed, orientation the screen
		// already has, so locking does not flip the display.
		if (size.x > size.y) {
			naturalPortrait = false;
		} else {
			naturalPortrait = true;
		}
		Log.v(Log.className(this), "Portrait Orientation? " + naturalPortrait);

		// Lock the screen to its current orientation, based on the rotation.
        if (display.getRotation()==Surface.ROTATION_0) {
        	Log.v(Log.className(this), "Current rotation 0.");
			if (naturalPortrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (display.getRotation()==Surface.ROTATION_90) {
        	Log.v(Log.className(this), "Current rotation 90.");
			if (naturalPortrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (display.getRotation()==Surface.ROTATION_270) {
        	Log.v(Log.className(this), "Current rotation 270.");
			if (naturalPortrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		} else if (display.getRotation()==Surface.ROTATION_180) {
			// The device is in reverse portrait or reverse landscape.
        	Log.v(Log.className(this), "Current rotation 180.");
			if (naturalPortrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
		// This is set even when the rotation matched no case. No orientation is requested then,
		// but later calls still return early.
		orientationLocked = true;
	}
	
	public void unlockScreenOrientation() {
		// USER hands rotation back to the user's system setting. The next lockScreenOrientation()
		// call locks again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		orientationLocked = false;
	}
	
	/**
	 * Handler for error code generated during speech recognition. Subclasses
	 * whould call this if errors occur during speech recognition.
	 * 
	 * @param error Error code
	 * @param secondaryError The error message provided by the speech engine
	 * @param messageBar The TextView, if any, to write the error message to
	 */
	protected void errorHandler(int error, String secondaryError,
			TextView messageBar) {
		Log.i(Log.className(this), "Got error type " + error +
				" during speech recognition.");
		String msg;
		switch(error) {
		case 1:
			msg = getString(R.string.speech_rec_network_error);
			break;
		case 2:
			msg = getString(R.string.didnt_hear_anything);
			break;
		case 3:
			msg = getString(R.string.ok_cancelled);
			break;
		case 4:
			msg = secondaryError;
			break;
		default:
			msg = getString(R.string.speech_rec_general_error);
			break;
		}
		if (messageBar != null) {
			messageBar.setText(msg);
		}
		// finish() is given to _tts.speak() as its Runnable, so the activity closes from that
		// callback rather than right away. Error code 4 speaks the engine's own message, and any
		// code not listed gets the general error text.
		_tts.speak(msg, new Runnable(){
			public void run() {
				finish();
			}
		});
	}
	
	// Display a warning that there is no internet connection.
	public void showInternetConnectionWarning(String message) {
		showWarning(R.drawable.ic_wifi_white_32dp,
				R.drawable.ic_do_not_disturb_alt_red_32dp, message);
	}
	// This flavor of the method uses a default message.
	public void showInternetConnectionWarning() {
		showInternetConnectionWarning(getString(R.string.no_internet_warning));
	}
	
	// Display a warning message to the user, with the option of a 1st and
	// 2nd graphic to appear. To omit a graphic, pass in a value of 0.
	public void showWarning(int image1, int image2, String message) {
		// On layouts without the message area this is a no-op. Passing 0 for an image hides it.
		// The second image is only updated when the first ImageView exists.
		if (findViewById(R.id.message_wrapper)==null) {
			return;
		}
		findViewById(R.id.message_wrapper).setVisibility(View.VISIBLE);
		findViewById(R.id.listening_wrapper).setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.message_bar_text);
		tv.setText(message);

		ImageView iv1 = (ImageView) findViewById(R.id.message_image1);
		if (iv1!=null) {
			if (image1!=0) {
				iv1.setImageResource(image1);
				iv1.setVisibility(View.VISIBLE);
			} else {
				iv1.setVisibility(View.GONE);
			}
			ImageView iv2 = (ImageView) findViewById(R.id.message_image2);
			if (iv2!=null) {
				if (image2!=0) {
					iv2.setImageResource(image2);
					iv2.setVisibility(View.VISIBLE);
				} else {
					iv2.setVisibility(View.GONE);
				}
			}
		}
	}
	
	// Call this to hide the warning prompt on the main window.
	public void hideWarningMessage() {
		if (findViewById(R.id.message_wrapper)==null) {
			return;
		}
		findViewById(R.id.message_wrapper).setVisibility(View.GONE);
	}
	
	// Show the listening bar in the given state. This includes the
	// disabled mic, the "listening for trigger phrase" and "listening for
	// command" messages, and the processing and buffering messages.
	//
	// In landscape mode, the ad view is shown along with the bar if ads
	// are enabled. In split-screen mode, parts of the bar are hidden since
	// there won't be enough room for them.
	public void showListeningBar(ListeningState state) {
		
		Log.v(Log.className(this), "showListeningBar: " + state);
		
		ViewGroup wrapper1 = (ViewGroup) findViewById(R.id.listening_wrapper);
		if (wrapper1 == null) {
			return;
		}
		
		// The inner wrapper may have been hidden by hideListeningBar() in landscape with ads, so
		// it is made visible again.
		ViewGroup wrapper2 = (ViewGroup) findViewById(R.id.listening_wrapper2);
		if (wrapper2!=null) {
			wrapper2.setVisibility(View.VISIBLE);
		}
		
		if (_orientation == ORIENTATION_LANDSCAPE) {
			if (AddOns.showAds() && (adView != null)) {
				adView.setVisibility(View.VISIBLE);
				if (adBackground!=null) {
					adBackground.setVisibility(View.VISIBLE);
				}
			} else if (adView != null) {
				adView.setVisibility(View.GONE);
				if (adBackground!=null) {
					adBackground.setVisibility(View.GONE);
				}
			}
		} else {
			// In portrait mode, give the ad a black background.
			if (AddOns.showAds() && (adView != null)) {
				// The black background is set here and made transparent again in
				// hideListeningBar().
				adView.setBackgroundColor(0xFF000000);
				if (adBackground!=null) {
					adBackground.setBackgroundColor(0xFF000000);
				}
			}
		}
		
		hideWarningMessage();
		ImageView iv = (ImageView) findViewById(R.id.listening_image);
		TextView tv = (TextView) findViewById(R.id.listening_text);
		TextView tv2 = (TextView) findViewById(R.id.listening_text2);
		ProgressBar pb = (ProgressBar) findViewById(R.id.listening_progress_bar);
		wrapper1.setVisibility(View.VISIBLE);
		
		// Default to null for the click handler so that the previous
		// state doesn't pollute the new state.
		wrapper1.setOnClickListener(null);
		
		switch (state) {
		case DISABLED:
			pb.setVisibility(View.GONE);
			wrapper1.setBackgroundColor(Util.getColorFromAttr(this, R.attr.disabled_mic_background_color));
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.ic_mic_disabled);
			tv.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			break;
		case LISTENING_FOR_TRIGGER:
			pb.setVisibility(View.GONE);
			wrapper1.setBackground(getResources().getDrawable(R.drawable.listening_bar_button));
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.ic_mic_enabled);
			tv.setVisibility(View.GONE);
			if (_prefs.getBoolean("use_trigger_phrases", true)) {
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(getString(R.string.trigger_within_quotes).replace(
						"[trigger_phrase]", _prefs.getString("trigger_phrase", "")));
			} else {
				tv2.setVisibility(View.GONE);
			}
			break;
		case LISTENING_FOR_COMMAND:
			pb.setVisibility(View.GONE);
			wrapper1.setBackgroundColor(Util.getColorFromAttr(this, R.attr.message_area_color));
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.ic_mic_enabled);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.im_listening);
			tv2.setVisibility(View.GONE);
			break;
		case PROCESSING:
			pb.setVisibility(View.VISIBLE);
			wrapper1.setBackgroundColor(Util.getColorFromAttr(this, R.attr.disabled_mic_background_color));
			iv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.processing);
			tv2.setVisibility(View.GONE);
			{
				View animWrapper = findViewById(R.id.command_listening_anim_wrapper);
				if (animWrapper != null) {
					animWrapper.setVisibility(View.GONE);
				}
			}
			break;
		case BUFFERING:
			pb.setVisibility(View.VISIBLE);
			wrapper1.setBackgroundColor(Util.getColorFromAttr(this, R.attr.disabled_mic_background_color));
			iv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.buffering_);
			tv2.setVisibility(View.GONE);
			{
				View animWrapper = findViewById(R.id.command_listening_anim_wrapper);
				if (animWrapper != null) {
					animWrapper.setVisibility(View.GONE);
				}
			}
			break;
		}
		
		// Hide the selected views when in split-screen mode, since they
		// won't completely fit.
		if (isInMultiWindowMode()) {
			if (_orientation == ORIENTATION_PORTRAIT) {
				if (AddOns.showAds()) {
					wrapper1.setVisibility(View.GONE);
				}
			} else {
				if (AddOns.showAds() && (adView != null)) {
					tv.setVisibility(View.GONE);
					tv2.setVisibility(View.GONE);
				}
			}
		}
		
		// The state is recorded even when the bar is hidden for split-screen, so
		// onOrientationChanged() can redraw it.
		_listeningBarState = state;
	}
	
	public void hideListeningBar() {
		ViewGroup wrapper = (ViewGroup) findViewById(R.id.listening_wrapper);
		if (wrapper == null) {
			return;
		}
		// hideListeningBar() keeps the outer wrapper visible in this case. That is why
		// isListeningBarShowing() checks listening_wrapper2 then.
		if ((_orientation == ORIENTATION_LANDSCAPE) &&
				AddOns.showAds()) {
			// We must make the listening_wrapper view visible so that our
			// ad can appear below it. But we want it to look like the big
			// black rectangle is hidden. So set its background to transparent.
			wrapper.setVisibility(View.VISIBLE);
			wrapper.setBackgroundColor(0x00000000);
			ViewGroup wrapper2 = (ViewGroup) findViewById(R.id.listening_wrapper2);
			if (wrapper2!=null) {
				wrapper2.setVisibility(View.GONE);
			}
		} else {
			wrapper.setVisibility(View.GONE);
		}
		
		if ((_orientation == ORIENTATION_PORTRAIT) &&
				AddOns.showAds() && (adView != null)) {
			adView.setBackgroundColor(0x00000000);
			if (adBackground!=null) {
				adBackground.setBackgroundColor(0x00000000);
			}
		}
	}
	
	// This returns true if the listening bar is currently showing.
	public boolean isListeningBarShowing() {
		ViewGroup wrapper;
		// This branch matches hideListeningBar(): in landscape with ads, the outer wrapper stays
		// visible, so only listening_wrapper2 shows whether the bar is up.
		if ((_orientation == ORIENTATION_LANDSCAPE) &&
				AddOns.showAds()) {
			wrapper = (ViewGroup) findViewById(R.id.listening_wrapper2);
			if (wrapper==null) {
				return false;
			}
			return wrapper.getVisibility()!=View.GONE;
		} else {
			wrapper = (ViewGroup) findViewById(R.id.listening_wrapper);
			if (wrapper==null) {
				return false;
			}
			return wrapper.getVisibility()!=View.GONE;
		}
	}
	
	/**
     * Displays a basic progress dialog, which which can not be cancelled.
     * 
     * @param message the message for the progress dialog.
     */
    public void showBasicProgressDialog(String message) {
    	// Any dialog already showing is cancelled first, so only one is up. The field always holds
    	// the most recent dialog.
    	hideBasicProgressDialog();
    	try {
    		SpannableString str = new SpannableString( message );
    		// The span covers the whole message, drawing it at 1.375 times the normal text size.
    		str.setSpan(new RelativeSizeSpan(1.375f), 0, str.length(), 0);
    		progressDialog = ProgressDialog.show(this, null, str, false);
    		progressDialog.setCancelable(false);
    	} catch (WindowManager.BadTokenException e) {
    		Log.d(Log.className(this), "Got BadTokenException when showing progress dialog.", e);
    	}
    }
    
    /**
     * Hides a basic progress dialog.
     */
    public void hideBasicProgressDialog() {
    	if (progressDialog != null) {
    		if (progressDialog.isShowing()) {
    			try {
    				progressDialog.cancel();
    			} catch (IllegalArgumentException e) {
    				Log.d(Log.className(this), "Problem dismissing progress dialog.", e);
    			}
    		}
    	}
    }
    
    public void showProcessingMessage() {
    	showBasicProgressDialog(getString(R.string.processing));
    }
    
    public void notifyUserOfRecognitionDelay() {
		_tts.speak(R.string.processing_read, null);
		showBasicProgressDialog(getString(R.string.delayed_results_warning));
		// After a failed show, the field still refers to the previous, already cancelled dialog,
		// or is null if none was ever shown.
		if (progressDialog!=null) {
			progressDialog.setCancelable(true);
		}
    }
    
	// onSpeechRecognizerConnected() is called if the speech recognizer
	// starts up successfully, or if it is not used. If not, then
	// onSpeechRecognizerError() will get called.
	protected abstract void onSpeechRecognizerConnected();
	protected abstract void onSpeechRecognizerError(String message);
	
	/**
	 * This returns true if the device's battery is charging or full, or false
	 * if it is not.
	 * 
	 * @return true is device is charging, or false otherwise
	 */
	public boolean isCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the last sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			Log.e(Log.className(this), "null was returned when trying to get charging status.");
			return false;
		}
		// A missing status extra gives -1, which reports not charging.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return (status==BatteryManager.BATTERY_STATUS_CHARGING || status==5);
    }
	
	/**
	 * Keeps the screen on, preventing it from dimming when no user input
	 * is detected.
	 */ 
	public void turnScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Allows the screen to dim when no user input is detected (standard
	 * setting for an Android device).
	 */ 
	public void allowScreenDimming() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Converts the given drawable resource into a BitmapDrawable, scaling it
	 * into a smaller image if Out Of Memory errors occur. Each resource is
	 * cached separately for portrait and landscape mode.
	 * 
	 * @param id resource ID of the drawable
	 */
	public BitmapDrawable loadLargeBitmap(int id) {
		
		// Make sure our cache and reusable bitmap queue have been initialized.
		if (bitmapCache == null) {
			// The cache size in kilobytes is a quarter of the maximum memory.
			final int memClass = (int) (Runtime.getRuntime().maxMemory()/1024)/4;
			bitmapCache = new LruCache<String, BitmapDrawable>(memClass) {
				
				@Override
				protected BitmapDrawable create(String key) {
					return createDrawable(key);
				}
				
				@Override
				protected void entryRemoved(boolean evicted, String key,
						BitmapDrawable oldValue, BitmapDrawable newValue) {
					logEviction(evicted, key, oldValue, newValue);
				}
				
				protected BitmapDrawable createDrawable(String idStr) {
					Log.v("loadLargeBitmap", "Creating drawable with key " + idStr);
					Log.v("loadLargeBitmap", "Free memory: " + Runtime.getRuntime().freeMemory()/(1024) + "k");
					// The key is the resource ID followed by one orientation letter. Dropping the
					// last character recovers the ID, so "123L" becomes 123.
					int imageId = Integer.parseInt(idStr.substring(0, idStr.length()-1));
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					double width = metrics.widthPixels;
					double height = metrics.heightPixels;
					
					// Get the bounds of the image first.
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, only outWidth and outHeight are filled in and
					// no pixel memory is allocated.
					BitmapFactory.decodeResource(getResources(), imageId, options);
					Bitmap bm = decodeSampledBitmap(getResources(), imageId,
							Double.valueOf(width).intValue(),
							Double.valueOf(height).intValue(),
							options.outWidth, options.outHeight);
			    	BitmapDrawable ret = new BitmapDrawable(getResources(), bm);
			    	return ret;
				}
				
				// When an entry from our cache is dumped, put its bitmap
				// into the reusable bitmaps queue.
				protected void logEviction(boolean evicted, String idStr,
						BitmapDrawable origValue, BitmapDrawable newValue) {
					Log.v("loadLargeBitmap", "Key " + idStr + " is being removed. Is evicted? " + evicted);
					// This runs both on eviction and when an entry is replaced (evicted == false).
					// Soft references let the garbage collector still reclaim these bitmaps before
					// they are reused.
					reusableBitmaps.add(new SoftReference<Bitmap>(origValue.getBitmap()));
				}
				
				@Override
				protected int sizeOf(String key, BitmapDrawable drawable) {
					return computeSize(key, drawable);
				}
				
				// The size of an entry in kilobytes.
				protected int computeSize(String key, BitmapDrawable drawable) {
					// Kilobytes, to match the unit of the cache's maximum size.
					return drawable.getBitmap().getByteCount() / 1024;
				}
			};
			
			// Initialize the reusable bitmaps queue.
			reusableBitmaps = Collections.synchronizedSet(
					new HashSet<SoftReference<Bitmap>>());
		}
		
		// Create a key to assign to this bitmap.
		String idStr = String.valueOf(id);
		// Portrait and landscape get separate keys because the decoded size depends on the current
		// screen width and height.
		if (_orientation == ORIENTATION_LANDSCAPE) {
			idStr += "L";
		} else {
			idStr += "P";
		}
		// On a miss, LruCache.get() calls create(), which decodes the resource and stores it under
		// this key.
		return bitmapCache.get(idStr);
	}

	/**
	 * Creates a bitmap of a given drawable resource, while using an inexact
	 * Sample Size. We also expect to use a previously allocated Bitmap
	 * if one is available.
	 * 
	 * @param res the application's Resources
	 * @param resId the resource ID
	 * @param reqWidth requested width in pixels
	 * @param reqHeight requested height (screen might only be partially filled
	 *   in this dimension)
	 * @param outWidth width of the original image
	 * @param outHeight height of the original image
	 * @return A Bitmap with the desired image
	 */
	private Bitmap decodeSampledBitmap(Resources res, int resId,
			int reqWidth, int reqHeight, int outWidth, int outHeight) {
	    // Decode a bitmap with inSampleSize set
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = calculateInSampleSize(outWidth, outHeight, reqWidth, reqHeight);
	    // Decoded bitmaps are mutable so that, once evicted from the cache, they can pass the
	    // isMutable() check below and be handed back to the decoder as inBitmap.
	    options.inMutable = true;
	    Log.v("loadLargeBitmap", "inSampleSize: " + options.inSampleSize);
	    // Four bytes per pixel at the sampled size. For a 2000x3000 image with a sample size of 2,
	    // this is 1000*1500*4 = 6,000,000 bytes, and a bitmap is reused only if its allocation is
	    // at least that large.
	    int bytesRequired = (outWidth/options.inSampleSize) * (outHeight/options.inSampleSize) * 4;
	    if ((reusableBitmaps == null) || reusableBitmaps.isEmpty()) {
	    	Log.v("loadLargeBitmap", "No reusable bitmaps to search. Bytes required: " + bytesRequired);
    	} else {
	    	// Iterating a Collections.synchronizedSet needs a manual lock on the set. Without it,
	    	// logEviction on another thread could change the set mid-iteration.
	    	synchronized (reusableBitmaps) {
	    		Iterator<SoftReference<Bitmap>> bmIt = reusableBitmaps.iterator();
	    		while (bmIt.hasNext()) {
	    			SoftReference<Bitmap> ref = bmIt.next();
	    			Bitmap bm = ref.get();
	    			// Drop entries whose bitmap has been collected, and any immutable bitmap,
	    			// since neither can serve as inBitmap.
	    			if ((bm == null) || !bm.isMutable()) {
    					bmIt.remove();
	    			} else {
	    				if (bm.getAllocationByteCount() >= bytesRequired) {
			    			options.inBitmap = bm;
			    			// The chosen bitmap leaves the set, so two decodes are never given the
			    			// same target bitmap.
			    			bmIt.remove();
			    			Log.v("loadLargeBitmap", "Reusing bitmap with " + bm.getAllocationByteCount() +
			    					" available bytes. Bytes required: " + bytesRequired);
			    			break;
		    			} else {
		    				Log.v("loadLargeBitmap", "Not reusing bitmap with " + bm.getAllocationByteCount() +
		    						" available bytes. Bytes required: " + bytesRequired);
		    			}
	    			}
	    		}
	    	}
    	}
	    options.inJustDecodeBounds = false;
	    try {
	    	Bitmap ret = BitmapFactory.decodeResource(res, resId, options);
	    	Log.v("loadLargeBitmap", "Bitmap width: " + ret.getWidth() + "; height: " + ret.getHeight() +
	    			"; Byte Count: " + ret.getByteCount() + "; Allocated bytes: " + ret.getAllocationByteCount());
	    	return ret;
	    } catch (OutOfMemoryError e) {
	    	// Try again with a smaller requested size.
	    	Log.v("loadLargeBitmap", "OutOfMemoryError on bitmap size: " + bytesRequired);
	    	// Each OutOfMemoryError retries with the requested size cut to three quarters, for
	    	// example 1080x1920, then 810x1440, then 607x1080. The sample size only grows once the
	    	// request drops to about half the image size or below. The retry is recursive and
	    	// continues until a decode succeeds.
	    	return decodeSampledBitmap(getResources(), resId, (reqWidth*3/4),
	    			(reqHeight*3/4), outWidth, outHeight);
	    }
	}
	
	/**
	 * Calculates the ideal sample size that should reside in the inSampleSize
	 * member of the BitmapFactory.Options.
	 * 
	 * @param width original image width
	 * @param height original image height
	 * @param reqWidth desired image width
	 * @param reqHeight desired image height
	 * @return inSampleSize to provide to the BitmapFactory.Options object
	 */
	private int calculateInSampleSize(int width, int height, int reqWidth,
			int reqHeight) {
	    int inSampleSize = 1;

	    // With the defaults, an image no larger than the request in both dimensions is decoded at
	    // full size (sample size 1).
	    if ((height > reqHeight) || (width > reqWidth)) {
	        int halfHeight = height / 2;
	        int halfWidth = width / 2;
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) >= reqHeight
	                && (halfWidth / inSampleSize) >= reqWidth) {
	            // For a 2000x3000 image and a request of 810x1440, the halves are 1000x1500. The
	            // first pass gives 1500>=1440 and 1000>=810, so the size becomes 2. The next pass
	            // gives 750<1440, so the result is 2. With a request of 1080x1920 the loop never
	            // runs and the result stays 1.
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	// Asynchronously load the specified URL into an ImageView.
	public void loadUrlIntoImageView(final Context context, final String url,
			final ImageView imageView) {
		new AsyncTask<String, Integer, Drawable > () {
			
			@Override
		    protected Drawable doInBackground(String... params) {
		        return loadImage(params);
		    }

		    @Override
		    protected void onPostExecute(Drawable result) {
		        setImage(result);
		    }
		    
		    protected Drawable loadImage(String... params) {
		    	try {
			        // A ".svg" ending, checked case-insensitively, selects the SVG renderer, and
			        // anything else is decoded as a bitmap. Any exception yields null, which
			        // clears the ImageView.
			        InputStream is = (InputStream) new URL(params[0]).openStream();
			        try {
				        if (params[0].toLowerCase().endsWith(".svg")) {
				        	SVG svg = SVG.getFromInputStream(is);
				        	Picture picture = svg.renderToPicture();
				        	Drawable ret = new PictureDrawable(picture);
				        	return ret;
				        } else {
				        	Drawable ret = new BitmapDrawable(context.getResources(),
				        			BitmapFactory.decodeStream(is));
				        	return ret;
				        }
			        } finally {
			        	is.close();
			        }
		    	} catch (Exception e) {
		    		Log.d("LoadURL", "Can't load image.", e);
		    	}
		    	return null;
		    }
		    
		    protected void setImage(Drawable drawable) {
		    	imageView.setImageDrawable(drawable);
		    }
		}.executeOnExecutor(Util.UDM_EXECUTOR, url);
	}
	
	@Override
	public void onPause() {
    	// paused is set first, so a later onResume() counts as a normal resume rather than a
    	// repeated one.
    	paused = true;
    	if (_speechRec != null) {
    		_speechRec.disconnect();
    	}
    	// Stopping the timer keeps its callback from touching the ad view while the activity is
    	// paused.
    	adRefreshTimer.stop();
		super.onPause();
	}
    
	// This will be called when the Activity is no longer visible. When no
	// activity of this app remains started, the floating buttons may be shown.
	@Override
	public void onStop() {
		// startedActivityCount is static and shared by every UdmActivity. An unbalanced onStop()
		// is clamped to 0 and reported, so isVisible() cannot stay false forever.
		startedActivityCount -= 1;
		if (startedActivityCount < 0) {
			Log.e(Log.className(this), "_numStartedActivities was " + startedActivityCount);
			startedActivityCount = 0;
			Util.uploadLog(this);
		}
		Log.v(Log.className(this), "onStop() called. Started activities: " +
				startedActivityCount);
		try {
			// The returns in this block still reach super.onStop() through the finally clause.
			if (startedActivityCount != 0) {
				// Do nothing since another activity of this app is still started.
				return;
			}
			
			// Record the current time as the most recent foreground time.
			Util.updateForegroundTime(false);
			
			// The rest of this method should only be run if the floating button
			// feature is turned on, the app has been set up, and the license
			// state permits it.
			if (!_prefs.getBoolean("show_floating_buttons", true)
					|| !_prefs.getBoolean("has_setup_assistant_been_run", false)
					|| (AddOns.getLicenseState(this) == 2)) {
				return;
			}
			
			// This is a one-shot skip: the flag is cleared here, so the next time the app leaves
			// the foreground the buttons are shown again.
			if (SpeechRecognizerService._disableButtonBarOneTime) {
				Log.v(Log.className(this), "Not showing the button bar this time. It will be shown next time.");
				SpeechRecognizerService._disableButtonBarOneTime = false;
				return;
			}
			
			// Do not show the button bar if we're finishing the main, assistant,
			// or welcome Activity.
			if (isFinishing() && ((this instanceof MainActivity)
					|| (this instanceof AssistantActivity)
					|| (this instanceof AssistantWelcome))) {
				return;
			}
			
			// Wait a second before we put up the floating buttons, in case the
			// app gets brought back up right away.
	        floatingButtonTimer.start(1000,new Runnable(){
				@Override
				public void run() {
					if (UdmActivity.this.isInMultiWindowMode()) {
						Util.recordMilestone(UdmActivity.this, "Split-Screen: Go To Back In SS", null, null, null, null);
					}
					// The floating button service is started only while the speech recognizer
					// service is running.
					if (Util.isSpeechRecognizerRunning(UdmActivity.this)) {
						Intent serviceIntent = new Intent(UdmActivity.this, FloatingButtonService.class);
		        		UdmActivity.this.startService(serviceIntent);
					}
				}});
		} finally {
			super.onStop();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.v(Log.className(this), "Activity shutting down. Is finishing? " + isFinishing());
		_tts.shutdown();
		_multiWindowActivityTimer.stop();
		if (shutdownReceiver!=null) {
			unregisterReceiver(shutdownReceiver);
		}
		if (adView != null) {
			adView.destroy();
		}
		// The listeners attached through SwipeAndTapDetector are cleared for every swipe view
		// still present.
		if (swipeViewIds!=null) {
			for (int lc=0; lc<swipeViewIds.length; lc++) {
				View v = findViewById(swipeViewIds[lc]);
				if (v!=null) {
					SwipeAndTapDetector.clearListener(v);
				}
			}
		}
		super.onDestroy();
	}
}
