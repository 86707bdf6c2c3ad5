// Stand-in for the Twitter client SDK's entry point: starts TwitterCore with the app's configuration.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
        TwitterCore.instance = new TwitterCore(config);
    }
}
