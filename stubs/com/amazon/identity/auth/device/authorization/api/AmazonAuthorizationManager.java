// Stand-in for Login with Amazon's token access: hands out the stored access token (none when not signed in).
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.endpoint.TokenVendor;
import com.amazon.identity.auth.device.shared.APIListener;
import com.amazon.identity.auth.device.thread.AuthzCallbackFuture;
import com.amazon.identity.auth.device.thread.ThreadUtils;

import java.util.concurrent.Future;

public class AmazonAuthorizationManager {
    private final Context context;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        this.context = context.getApplicationContext();
    }

    public Future<Bundle> getToken(final String[] scopes, APIListener listener) {
        final AuthzCallbackFuture future = new AuthzCallbackFuture(listener);
        ThreadUtils.THREAD_POOL.execute(() -> {
            Bundle result = new Bundle();
            result.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, new TokenVendor().getAccessToken(context, scopes));
            future.onSuccess(result);
        });
        return future;
    }
}
