/*
 * Started service that finds every installed app offering a media browser service that
 * MusicPlayers does not already know, then connects to them one at a time. The package and
 * component names are queued in two parallel lists, and each connection callback (connected,
 * suspended or failed) pulls the next pair. On a successful connection the app's session token is
 * linked through MusicPlayers, and a broadcast goes out if that app is the preferred default
 * player. When both queues are empty the service stops itself.
 */
package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.browse.MediaBrowser;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/*
 * This service attempts to connect to media browsers, to facilitate music playback.
 */

public class MediaBrowserConnector extends Service {
	// Media browsers, keyed by package name
	private HashMap<String,MediaBrowser> browsers;

	// The names of the package we are trying to connect to
	private LinkedList<String> pending_packages;
	
	// The names of the component we are trying to connect to
	private LinkedList<String> pending_names;
	
	/**
	 * Both fields are set in onStartCommand and read later from the connection callbacks.
	 */
	private PackageManager package_manager;
	private SharedPreferences prefs; 
	
	public static final String START_CONNECTING_ACTION =
			"com.quatevio.android.udm.start_connecting";
	
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
    	Util.init(this);
		Log.v("MediaBrowserConnector", "onStartCommand() called with intent: " +
				Log.intentToString(startIntent, 2));
		
		// A sticky restart redelivers a null intent, which is ignored here so no new connection
		// round begins.
		if(startIntent == null || !startIntent.getAction().equals(START_CONNECTING_ACTION))
			return Service.START_STICKY;

		// Recreated on each start, so a new start drops any queue left from an earlier round.
		browsers = new HashMap<String,MediaBrowser>();
		pending_packages = new LinkedList<String>();
		pending_names = new LinkedList<String>();
		package_manager = this.getPackageManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		connectToMediaBrowsers();
		
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return Service.START_STICKY;
    }
    
    // This connects to all valid media browser services.
    @TargetApi(21)
    protected void connectToMediaBrowsers() {
    	Intent i = new Intent("android.media.browse.MediaBrowserService");
    	List<ResolveInfo> list = package_manager.queryIntentServices(i, 0);
    	Iterator<ResolveInfo> iter = list.iterator();
    	while(iter.hasNext()) {
    		ResolveInfo ri = iter.next();
    		if(ri.serviceInfo == null || ri.serviceInfo.applicationInfo == null)
    			continue;    		
	    	String package_name = ri.serviceInfo.packageName;
	    	String component_name = ri.serviceInfo.name;
	        
	    	// Only try apps that are not already known as music players.
	    	if(MusicPlayers.getMusicPlayer(package_name) == null) {
		    	// The two lists are always added to and removed from together, so the same index
		    	// in each refers to one service.
		    	pending_packages.add(package_name);
		    	pending_names.add(component_name);    		
	    	}
    	}
    	
    	// Start trying to connect to the apps
    	connectNextBrowser();
    }
    
    @TargetApi(21)
    private void connectNextBrowser() {
    	String package_name, component_name;
    	try {
    		package_name = pending_packages.remove();
    		component_name = pending_names.remove();
    		// Records the package currently being tried in Util's shared field before the
    		// connection attempt begins.
    		Util._mediaPackageConnectingTo = package_name;
    		Log.v("MediaBrowserConnector", "Attempting to connect to " +
    				package_name + " / " + component_name + 
    				"; Remaining apps to try: " + pending_packages.size());
    	} catch (NoSuchElementException e) {
    		Log.v("MediaBrowserConnector", "No more media browser apps to try to connect to.");
    		stopSelf();
    		return;
    	}

		ComponentName c_name = new ComponentName(package_name, component_name);
		// Null root hints are passed. The callbacks capture package_name, so each one knows which
		// app it belongs to.
		MediaBrowser browser = new MediaBrowser(getApplicationContext(), 
				c_name, 
				new MediaBrowser.ConnectionCallback() {
			public void onConnected() {
				super.onConnected();
		    	// The browser is put in the map before connect() is called, and callbacks come
		    	// later, so the lookup normally finds it.
		    	MediaBrowser browser = MediaBrowserConnector.this.browsers.get(package_name);
		    	if(browser == null) {
		    		Log.d("MediaBrowserConnector", "mediaBrowser was null in onConnected().");
		    		connectNextBrowser();
		    		return;
		    	}
		    	
		    	try {
		            MusicPlayers.linkMusicPlayer(getApplicationContext(),
		            		package_name, 
		            		MediaSessionCompat.Token.fromToken(browser.getSessionToken()));
		    	}
		    	catch (IllegalStateException e) {
		    		Log.e("MediaBrowserConnector", "Got exception when trying to link music player.", e);
		    		connectNextBrowser();
		    		return;
		    	}

		    	// Falls back to a built-in package name when no default player has been chosen.
		    	String default_player = prefs.getString("default_music_player", "com.google.android.music");
		    	Log.d("MediaBrowserConnector", "Link successful to " + package_name);
		    	if(package_name.equals(default_player)) {
		    		// Notify MainActivity that it should pick this player as the current player
		    		Log.v("MediaBrowserConnector", "Signalling MainActivity to set the default player as the active player.");
			    	MediaBrowserConnector.this.sendBroadcast(new Intent(
			    			"com.quatevio.android.udm.check_default_player_link"));		    		
		    	}
		    	
		    	// Every callback path ends by calling connectNextBrowser, so at most one attempt
		    	// is in progress at a time and the chain continues whatever the result.
		    	connectNextBrowser();
			}
			
			public void onConnectionSuspended() {
				super.onConnectionSuspended();
				Log.d("MediaBrowserConnector", "Link suspended for " + package_name);
				connectNextBrowser();
			}
			
			public void onConnectionFailed() {
				super.onConnectionFailed();
				Log.v("MediaBrowserConnector", "Connection failed to " + package_name);
				connectNextBrowser();
			}
		}, null);
		
    	// Browsers that were connected earlier stay in this map after the next attempt begins.
    	browsers.put(package_name, browser);
    	browser.connect();
    }
    
    public void onDestroy() {
		Log.v("MediaBrowserConnector", "Shutting down.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
