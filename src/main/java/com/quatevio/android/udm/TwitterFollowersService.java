/*
 * Declares a Retrofit call to Twitter's followers/list endpoint that returns one cursor-paged
 * TwitterFollowers page; null query arguments are omitted from the request.
 */
package com.quatevio.android.udm;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TwitterFollowersService {
    @GET("/1.1/followers/list.json")
    Call<TwitterFollowers> list (
        @Query("user_id") Long userId,
        @Query("screen_name") String screenName,
        @Query("cursor") Long cursor,
        @Query("count") Integer count,
        @Query("skip_status") Boolean skipStatus,
        @Query("include_user_entities") Boolean includeUserEntities
    );
}
