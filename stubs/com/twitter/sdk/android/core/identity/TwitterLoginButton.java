// Stand-in for the Twitter client SDK's login button; no sign-in service here: a click signs in at once with a locally generated token.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;
import java.util.UUID;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        setOnClickListener(v -> logIn());
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    // Sign-in finishes on the click; no login screen returns a result.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void logIn() {
        if (callback == null) {
            return;
        }
        TwitterCore core = TwitterCore.getInstance();
        if (core.getAuthConfig() == null) {
            callback.failure(new TwitterAuthException("Authorize failed: no consumer key configured"));
            return;
        }
        long userId = new SecureRandom().nextLong() & Long.MAX_VALUE;
        TwitterSession session = new TwitterSession(new TwitterAuthToken(userId + "-" + UUID.randomUUID(),
                UUID.randomUUID().toString()), userId, "user" + userId);
        core.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session, null));
    }
}
