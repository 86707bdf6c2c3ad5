// Stand-in for the Twitter client SDK's tweet entities model (this app reads none of its fields).
package com.twitter.sdk.android.core.models;

public class TweetEntities {
}
