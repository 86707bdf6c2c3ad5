// Stand-in for the Twitter client SDK's statuses service: the Twitter API 1.1 calls this app makes.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StatusesService {
    @FormUrlEncoded
    @POST("/1.1/statuses/update.json")
    Call<Tweet> update(@Field("status") String status,
            @Field("in_reply_to_status_id") Long inReplyToStatusId,
            @Field("possibly_sensitive") Boolean possiblySensitive,
            @Field("lat") Double latitude,
            @Field("long") Double longitude,
            @Field("place_id") String placeId,
            @Field("display_coordinates") Boolean displayCoordinates,
            @Field("trim_user") Boolean trimUser,
            @Field("media_ids") String mediaIds);

    @GET("/1.1/statuses/home_timeline.json")
    Call<List<Tweet>> homeTimeline(@Query("count") Integer count,
            @Query("since_id") Long sinceId,
            @Query("max_id") Long maxId,
            @Query("trim_user") Boolean trimUser,
            @Query("exclude_replies") Boolean excludeReplies,
            @Query("contributor_details") Boolean contributeDetails,
            @Query("include_entities") Boolean includeEntities);

    @FormUrlEncoded
    @POST("/1.1/statuses/retweet/{id}.json")
    Call<Tweet> retweet(@Path("id") Long id, @Field("trim_user") Boolean trimUser);
}
