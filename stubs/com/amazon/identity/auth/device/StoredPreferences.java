// Stand-in for Login with Amazon's stored preferences (whether the token came from an Amazon app's single sign-on).
package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.SharedPreferences;

public class StoredPreferences {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.amazon.identity.auth.device.storedprefs", Context.MODE_PRIVATE);
    }

    public static void setTokenObtainedFromSSO(Context context, boolean fromSSO) {
        prefs(context).edit().putBoolean("tokenObtainedFromSSO", fromSSO).apply();
    }

    public static boolean isTokenObtainedFromSSO(Context context) {
        return prefs(context).getBoolean("tokenObtainedFromSSO", false);
    }
}
