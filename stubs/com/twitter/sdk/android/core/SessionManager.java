// Stand-in for the Twitter client SDK's session store: the active session survives restarts in SharedPreferences.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SessionManager {
    private static final String KEY = "active_twittersession";
    private final SharedPreferences prefs;

    SessionManager(Context context) {
        prefs = context.getSharedPreferences("com.twitter.sdk.android:twitter-core:session_store",
                Context.MODE_PRIVATE);
    }

    public TwitterSession getActiveSession() {
        String json = prefs.getString(KEY, null);
        return json == null ? null : new Gson().fromJson(json, TwitterSession.class);
    }

    public void setActiveSession(TwitterSession session) {
        prefs.edit().putString(KEY, new Gson().toJson(session)).apply();
    }

    public void clearActiveSession() {
        prefs.edit().remove(KEY).apply();
    }
}
