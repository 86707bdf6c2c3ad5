// Stand-in for the Twitter client SDK's app credentials (consumer key; requests here are not signed, so the secret is not kept).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey() {
        return consumerKey;
    }
}
