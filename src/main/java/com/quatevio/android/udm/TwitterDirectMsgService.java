/*
 * Declares Retrofit calls for Twitter's v1.1 direct-message endpoints: getMessages lists messages
 * with an optional since_id/max_id range and a count, and sendMessage posts text to a user named
 * by id or screen name; null arguments are left out of the query.
 */
package com.quatevio.android.udm;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TwitterDirectMsgService {
    // This gets a list of direct messages.
    @GET("/1.1/direct_messages.json")
    Call<List<TwitterDirectMsg>> getMessages(
            @Query("since_id") Long sinceId,
            @Query("max_id") Long maxId,
            @Query("count") Integer count,
            @Query("include_entities") Boolean includeEntities,
            @Query("skip_status") Boolean skipStatus
            );

    // This sends a direct message.
    @POST("/1.1/direct_messages/new.json")
    Call<TwitterDirectMsg> sendMessage(
            @Query("user_id") Long userId,
            @Query("screen_name") String screenName,
            @Query("text") String text
            );
}
