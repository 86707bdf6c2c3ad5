// Stand-in for Login with Amazon's callback future: completes and tells the listener.
package com.amazon.identity.auth.device.thread;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.util.concurrent.CompletableFuture;

public class AuthzCallbackFuture extends CompletableFuture<Bundle> implements APIListener {
    private final APIListener listener;

    public AuthzCallbackFuture(APIListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle response) {
        complete(response);
        if (listener != null) listener.onSuccess(response);
    }

    @Override
    public void onError(AuthError error) {
        completeExceptionally(error);
        if (listener != null) listener.onError(error);
    }
}
