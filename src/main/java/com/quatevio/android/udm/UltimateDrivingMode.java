/*
 * Initializes the app's third-party libraries once, when the process starts: SOMA, Twitter, Flurry
 * and Branch. When a Twitter session is already active with valid credentials, a custom API client
 * is registered for it.
 */
package com.quatevio.android.udm;

import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.smaato.soma.SOMA;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import io.branch.referral.Branch;

public class UltimateDrivingMode extends MultiDexApplication {

    /**
     * Public, static and not final, so other code could change it; it is read only here, when
     * Flurry is built.
     */
    public static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        SOMA.init(this);

        // Init Twitter, and register the custom API client if the user is logged in.
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");
        Twitter.initialize(new TwitterConfig.Builder(this).twitterAuthConfig(authConfig).build());
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, FLURRY_API_KEY);
        // This lookup must follow Twitter.initialize, because TwitterCore depends on that setup.
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // The client is registered only when the session, its token, its secret and the user name
        // all pass Util.isValid; otherwise TwitterCore keeps its default client.
        if (session != null) {
            TwitterAuthToken authToken = session.getAuthToken();
            if (authToken != null) {
                if (Util.isValid(authToken.token)) {
                    if (Util.isValid(authToken.secret)) {
                        if (Util.isValid(session.getUserName())) {
                            CustomTwitterApiClient twitterApiClient = CustomTwitterApiClient.create(session);
                            TwitterCore.getInstance().addApiClient(session, twitterApiClient);
                        }
                    }
                }
            }
        }

        // Init Branch.
        Branch.getAutoInstance(this);
    }
}
