// Stand-in for the Twitter client SDK's user model: the fields this app reads, as Gson maps them.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id") public final long id;
    @SerializedName("id_str") public final String idStr;
    @SerializedName("name") public final String name;
    @SerializedName("screen_name") public final String screenName;
    @SerializedName("profile_image_url_https") public final String profileImageUrlHttps;

    public User(long id, String idStr, String name, String screenName, String profileImageUrlHttps) {
        this.id = id;
        this.idStr = idStr;
        this.name = name;
        this.screenName = screenName;
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
