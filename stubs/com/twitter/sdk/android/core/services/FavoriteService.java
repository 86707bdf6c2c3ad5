// Stand-in for the Twitter client SDK's favorites service: the Twitter API 1.1 call this app makes.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Tweet;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FavoriteService {
    @FormUrlEncoded
    @POST("/1.1/favorites/create.json")
    Call<Tweet> create(@Field("id") Long id, @Field("include_entities") Boolean includeEntities);
}
