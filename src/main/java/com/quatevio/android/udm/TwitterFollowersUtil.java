package com.quatevio.android.udm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiException;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.util.List;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Response;

// This class contains utility methods for storing/retrieving information about Twitter
// followers.
public class TwitterFollowersUtil {

    public static final String TABLE = "twitter_followers";
    /**
     * id holds the Twitter user id as primary key, so saveFollower updates in place. is_synced
     * marks rows seen in the current sync.
     */
    public static final String TABLE_CREATE =
            "create table if not exists "+TABLE+" (" +
                    "id integer primary key, " +
                    "username text not null, " +
                    "name text not null, " +
                    "is_synced integer, " +
                    "picture_url text" +
                    ")";
    /**
     * "if not exists" makes running these on every sync harmless.
     */
    public static final String[] INDEXES = {
            "create index if not exists username_index on "+TABLE+"(username)",
            "create index if not exists name_index on "+TABLE+"(name)",
            "create index if not exists is_synced on "+TABLE+"(is_synced)"
    };

    /**
     * Overwritten only by a single-match lookup; other results leave the old value in place.
     */
    private static Follower foundFollower;

    public static class Follower {
        long id;
        String username;
        String name;
        String pictureUrl;
    }

    /**
     * Static state shared by all calls and async callbacks means at most one sync runs per
     * process.
     */
    private static boolean syncInProgress = false;
    private static int updatedCount = 0;
    private static int addedCount = 0;
    private static long nextCursor;
    private static CustomTwitterApiClient apiClient;
    private static TwitterFollowersService followersService;

    public static void syncFollowers(final Context context) {
        if (syncInProgress) {
            Log.d("TwitterFollowersUtil", "Not starting a new sync of followers because a "+
                    "current sync is in progress.");
            return;
        }

        // If the user has not yet run the setup assistant yet, do not proceed.
        if (!PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("has_setup_assistant_been_run", false)) {
            return;
        }

        // If the user is not logged into Twitter, do not proceed.
        if (!TwitterUtil.isLoggedIn(context)) {
            return;
        }

        Log.v("TwitterFollowersUtil", "Starting to sync followers.");

        // Create the table and indexes if they don't exist
        Util.db().execSQL(TABLE_CREATE);
        for (String x: INDEXES)
            Util.db().execSQL(x);

        updatedCount = 0;
        addedCount = 0;

        // Set the "is synced" value to false for all current followers in the database.
        // This is so that any followers that no longer are being followed are not
        // included in future lookups.
        ContentValues values = new ContentValues();
        // Mark and sweep: every row is set to 0, each fetched follower to 1, and rows still at 0
        // are deleted after the last page. If a sync stops early, the 0 rows remain until a later
        // sync completes.
        values.put("is_synced", 0);
        Util.db().update(TABLE, values, null, null);

        // Get the follower list, starting with the beginning
        nextCursor = -1;
        TwitterSession session = TwitterCore.getInstance().getSessionManager().
                getActiveSession();
        if (session != null) {
            apiClient = (CustomTwitterApiClient) TwitterCore.getInstance().
                    getApiClient(session);
            followersService = apiClient.getFollowersService();
            // Set only once a session exists. Without one the flag stays false, so a later call
            // can start over.
            syncInProgress = true;
            continueSync(context);
        } else {
            Log.e("TwitterFollowersUtil", "Session is null.");
        }
    }

    public static void abortSync() {
        // Only clears the flag. A page already in flight is still saved; a pending request or
        // timer stops at continueSync's check.
        if (syncInProgress) {
            Log.v("TwitterFollowersUtil", "Aborting the in-progress sync of followers.");
            syncInProgress = false;
        }
    }

    public enum LookupResult { MATCH_FOUND, NO_MATCH, MULTIPLE_MATCHES };

    // Searches for a certain name in the Twitter followers list.
    public static LookupResult lookupFollower(String spokenName) {
        try {
            // Case-insensitive substring match on display name, not username; "ann" matches both
            // "Ann Lee" and "Joanne". % and _ in spokenName act as LIKE wildcards.
            Cursor c = Util.db().query(TABLE, new String[]{"id", "username", "name", "picture_url"},
                    "lower(name) like ?",
                    new String[]{"%" + spokenName.toLowerCase() + "%"}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // Exactly one row counts as a match. Two or more return MULTIPLE_MATCHES
                    // without touching foundFollower.
                    if (c.getCount() == 1) {
                        foundFollower = new Follower();
                        foundFollower.id = c.getLong(0);
                        foundFollower.username = c.getString(1);
                        foundFollower.name = c.getString(2);
                        foundFollower.pictureUrl = c.getString(3);
                        return LookupResult.MATCH_FOUND;
                    } else {
                        return LookupResult.MULTIPLE_MATCHES;
                    }
                } else
                    return LookupResult.NO_MATCH;
            } finally {
                c.close();
            }
        } catch (SQLiteException ex) { // Probably can't find the table
            return LookupResult.NO_MATCH;
        }
    }

    // Returns the Follower object that matches the user's search term.  Only valid when the
    // status is MATCH_FOUND.
    public static Follower getFoundFollower () { return foundFollower; }

    // Retrieve a page of followers and update the local table. This is done asynchronously.
    private static void continueSync (final Context context) {
        if (!syncInProgress) {
            Log.v("TwitterFollowersUtil", "Not continuing follower sync, since it has " +
                    "been aborted.");
            return;
        }

        TwitterSession session = TwitterCore.getInstance().getSessionManager().
                getActiveSession();
        long userId = session.getUserId();

        // 200 followers per page, statuses skipped, no user entities.
        Call<TwitterFollowers> call = followersService.list(userId, null, nextCursor,
                200, true, false);
        call.enqueue(new Callback<TwitterFollowers>() {
            public void success(Result<TwitterFollowers> result) {
                List<User> list = result.data.users;
                // Stored before saving so the next continueSync requests the following page.
                nextCursor = result.data.nextCursor;

                Log.v("TwitterFollowersUtil", "# Followers Fetched: " + list.size() +
                        " Cursor: " + nextCursor);

                // Save each follower to our database
                for (User x: list)
                    saveFollower(x);

                // If the cursor is zero, we have reached the end of the list.
                if (nextCursor == 0) {
                    // Any previous followers that weren't updated must not be being followed
                    // anymore.  We should remove those followers from the local database.
                    int deletedCount = Util.db().delete(TABLE, "is_synced=0", null);

                    Log.v("TwitterFollowersUtil", "Sync is complete. # Updated: " + updatedCount +
                            "; Added: " + addedCount + "; Deleted: " + deletedCount);
                    syncInProgress = false;
                } else {

                    // Continue the sync.  First check the HTTP headers for rate limiting.
                    String remaining = result.response.headers().get(
                            "X-Rate-Limit-Remaining");
                    if (remaining != null) {
                        int numRemaining = Integer.parseInt(remaining);
                        Log.v("TwitterFollowersUtil", "Requests remaining: " +
                                numRemaining);
                        if (numRemaining <= 0) {
                            waitForRateLimitReset(result.response, context);
                            return;
                        }
                    }

                    // No problems. Can just go.
                    continueSync(context);
                }
            }

            public void failure(TwitterException e) {
                if (TwitterUtil.isNetworkError(e)) {
                    Log.d("TwitterFollowersUtil", "Network error getting followers. " +
                            "Will try again.", e);
                    (new GuardTimer()).start(900000, new Runnable() {
                        public void run() { continueSync(context); }
                    });
                } else {
                    Log.d("TwitterFollowersUtil", "Exception getting followers.", e);
                    int code = TwitterUtil.getErrorCode(e);
                    // 420 and 429 are both treated as rate limiting. A TwitterApiException carries
                    // response headers with the exact reset time; otherwise a fixed 15-minute wait
                    // is used.
                    if (code == 420 || code == 429) {
                        Log.d("TwitterFollowersUtil", "Rate limit exceeded. Will wait " +
                                "for the window to reset.");
                        if (e instanceof TwitterApiException) {
                            TwitterApiException a = (TwitterApiException)e;
                            waitForRateLimitReset(a.getResponse(), context);
                        } else {
                            (new GuardTimer()).start(900000, new Runnable() {
                                public void run() { continueSync(context); }
                            });
                        }
                    } else {
                        Log.d("TwitterFollowersUtil", "Aborting followers sync due to error I " +
                                "can't handle.");
                        // Any other error ends the sync, and rows left at 0 stay until a later
                        // complete sync.
                        syncInProgress = false;
                    }
                }
            }
        });
    }

    // This will save a single Twitter follower to our database.
    private static void saveFollower (User follower) {
        // Look up the follower
        Cursor c = Util.db().query(TABLE, new String[]{"id"}, "id=?",
                new String[]{String.valueOf(follower.id)}, null, null, null);
        // Existing rows are updated, never reinserted, so the primary key never collides.
        if (c.moveToFirst()) {
            // Follower already in our database
            ContentValues values = new ContentValues();
            values.put("username", follower.screenName);
            values.put("name", follower.name);
            values.put("is_synced", 1);
            values.put("picture_url", follower.profileImageUrlHttps);

            Util.db().update(TABLE, values, "id=?", new String[]{String.valueOf(follower.id)});
            ++updatedCount;
        } else {
            // Add a new follower to our database
            ContentValues values = new ContentValues();
            values.put("id", follower.id);
            values.put("username", follower.screenName);
            values.put("name", follower.name);
            values.put("is_synced", 1);
            values.put("picture_url", follower.profileImageUrlHttps);

            // insert returns -1 on failure. That follower is then absent until a later sync, and
            // addedCount counts only successful inserts.
            if (Util.db().insert(TABLE, null, values) == -1) {
                Log.e("TwitterFollowersUtil", "Could not insert new Twitter follower into " +
                        "database.");
            } else
                ++addedCount;
        }
        c.close();
    }

    // This will wait for the rate limit window to reset, and then continue the sync
    // operation.  The HTTP headers are used to determine the appropriate waiting period.
    private static void waitForRateLimitReset(Response response, final Context context) {
        Headers headers = response.headers();

        if (headers.get("X-Rate-Limit-Reset") != null) {
            // The header is in epoch seconds, hence the multiplication by 1000. For a reset 300 s
            // from now, waitTime is about 300000 ms and the timer gets 310000.
            Long resetTime = 1000L * Long.parseLong(headers.get("X-Rate-Limit-Reset"));
            long waitTime = resetTime - System.currentTimeMillis();

            if (waitTime <= 0) { // Window has already reset.
                continueSync(context);
                return;
            }

            // Otherwise, wait the desired amount of time (plus 10 seconds of padding)
            Log.v("TwitterFollowersUtil", "Waiting for " + waitTime + " millis.");
            (new GuardTimer()).start( (int)waitTime + 10000, new Runnable() {
                public void run() { continueSync(context); }
            });
        } else {
            Log.d("TwitterFollowersUtil", "No reset time in HTTP headers. Waiting 15 minutes.");
            (new GuardTimer()).start(900000, new Runnable() {
                public void run() { continueSync(context); }
            });
        }
    }
}
