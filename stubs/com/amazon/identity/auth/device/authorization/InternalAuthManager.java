// Stand-in for Login with Amazon's authorization core: sign-in through ThirdPartyAuthorizationHelper, sign-out drops the stored token.
package com.amazon.identity.auth.device.authorization;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.datastore.DatabaseHelper;
import com.amazon.identity.auth.device.endpoint.TokenVendor;
import com.amazon.identity.auth.device.shared.APIListener;
import com.amazon.identity.auth.device.thread.AuthzCallbackFuture;
import com.amazon.identity.auth.device.thread.ThreadUtils;

import java.util.concurrent.Future;

public class InternalAuthManager {
    private static InternalAuthManager sharedInstance;
    // No API key here: the package name stands for the client.
    private final String clientId;
    private final TokenVendor tokenVendor = new TokenVendor();

    public InternalAuthManager(Context context) {
        clientId = context.getPackageName();
    }

    public Future<Bundle> authorize(final AuthorizeRequest request, final Context context, final String[] scopes,
            final Bundle options, final AuthorizationListener listener) {
        ThreadUtils.THREAD_POOL.execute(() -> {
            try {
                new ThirdPartyAuthorizationHelper().authorize(request, context, context.getPackageName(), clientId,
                        getRedirectURI(context), scopes, true, tokenVendor, listener,
                        options == null ? new Bundle() : options);
            } catch (AuthError e) {
                listener.onError(e);
            }
        });
        return null;
    }

    public Future<Bundle> clearAuthorizationState(Context context, APIListener listener) {
        AuthzCallbackFuture future = new AuthzCallbackFuture(listener);
        AuthError error = a(context);
        DatabaseHelper.clearAuthorizationState(context);
        if (error == null) future.onSuccess(new Bundle()); else future.onError(error);
        return future;
    }

    // Clears the server side of the sign-in; there is no server here, so it cannot fail.
    private AuthError a(Context context) {
        return null;
    }

    // There is no API key to check here.
    protected boolean isAPIKeyValid(Context context) {
        return true;
    }

    public String getRedirectURI(Context context) {
        return "amzn://" + context.getPackageName();
    }
}
