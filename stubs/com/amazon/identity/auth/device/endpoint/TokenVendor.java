// Stand-in for Login with Amazon's token store: the access token and its scopes, kept in SharedPreferences.
package com.amazon.identity.auth.device.endpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class TokenVendor {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.amazon.identity.auth.device.token", Context.MODE_PRIVATE);
    }

    public List<String> getCachedScopes(Context context) {
        String scopes = prefs(context).getString("scopes", null);
        return scopes == null ? null : Arrays.asList(scopes.split(" "));
    }

    // The token, if the user signed in for all these scopes.
    public String getAccessToken(Context context, String[] scopes) {
        List<String> cached = getCachedScopes(context);
        return cached != null && cached.containsAll(Arrays.asList(scopes)) ? prefs(context).getString("token", null) : null;
    }

    public void storeToken(Context context, String token, String[] scopes) {
        prefs(context).edit().putString("token", token).putString("scopes", TextUtils.join(" ", scopes)).apply();
    }

    public void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
