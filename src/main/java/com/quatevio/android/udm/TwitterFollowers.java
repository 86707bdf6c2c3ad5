package com.quatevio.android.udm;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.models.User;

import java.util.List;

// A page of Twitter followers.  This class is used by the Gson library to parse a
// followers list and return the list of users, along with cursor information.
public class TwitterFollowers {
    /**
     * Gson fills these final fields on its own during parsing. A nextCursor of 0 means no further
     * page; continueSync relies on that.
     */
    public TwitterFollowers(final List<User> users, final long nextCursor,
                          final String nextCursorStr, final long previousCursor,
                          final String previousCursorStr) {
        this.users = users;
        this.nextCursor = nextCursor;
        this.nextCursorStr = nextCursorStr;
        this.previousCursor = previousCursor;
        this.previousCursorStr = previousCursorStr;
    }

    @SerializedName(value = "users") public final List<User> users;
    @SerializedName(value = "next_cursor") public final long nextCursor;
    @SerializedName(value = "next_cursor_str") public final String nextCursorStr;
    @SerializedName(value = "previous_cursor") public final long previousCursor;
    @SerializedName(value = "previous_cursor_str") public final String previousCursorStr;
}
