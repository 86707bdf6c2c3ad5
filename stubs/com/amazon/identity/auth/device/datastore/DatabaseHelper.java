// Stand-in for Login with Amazon's local store: signing out drops the stored token.
package com.amazon.identity.auth.device.datastore;

import android.content.Context;

import com.amazon.identity.auth.device.endpoint.TokenVendor;

public class DatabaseHelper {
    public static void clearAuthorizationState(Context context) {
        new TokenVendor().clear(context);
    }
}
