// Stand-in for Login with Amazon's sign-in listener.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.interactive.InteractiveListener;

public abstract class AuthorizeListener implements InteractiveListener<AuthorizeResult, AuthError, AuthCancellation> {
    // Hands a sign-in result to the request's listener. No user profile is fetched here.
    private static void onAuthorizationSuccess(Context context, Bundle result,
            InteractiveListener<AuthorizeResult, AuthError, AuthCancellation> listener, boolean returnUserData) {
        listener.onSuccess(new AuthorizeResult(result));
    }
}
