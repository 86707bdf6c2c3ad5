// Stand-in for the Twitter client SDK's tweet model: the fields this app reads, as Gson maps them.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    @SerializedName("created_at") public final String createdAt;
    @SerializedName("id") public final long id;
    @SerializedName(value = "text", alternate = "full_text") public final String text;
    @SerializedName("user") public final User user;
    @SerializedName("retweeted_status") public final Tweet retweetedStatus;
    @SerializedName("in_reply_to_screen_name") public final String inReplyToScreenName;

    public Tweet(String createdAt, long id, String text, User user, Tweet retweetedStatus,
            String inReplyToScreenName) {
        this.createdAt = createdAt;
        this.id = id;
        this.text = text;
        this.user = user;
        this.retweetedStatus = retweetedStatus;
        this.inReplyToScreenName = inReplyToScreenName;
    }
}
