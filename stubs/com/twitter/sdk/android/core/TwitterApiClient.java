// Stand-in for the Twitter client SDK's API client: Retrofit services on api.twitter.com, sent as the session's user.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.services.FavoriteService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private final Retrofit retrofit;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public TwitterApiClient(TwitterSession session) {
        this(session, new OkHttpClient());
    }

    // Requests carry the consumer key and the user's token in an unsigned OAuth header.
    protected TwitterApiClient(TwitterSession session, OkHttpClient client) {
        final String auth = "OAuth oauth_consumer_key=\"" + TwitterCore.getInstance().getAuthConfig().getConsumerKey()
                + "\", oauth_token=\"" + session.getAuthToken().token + "\"";
        final Handler main = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.twitter.com/")
                .client(client.newBuilder().addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder().header("Authorization", auth).build())).build())
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public StatusesService getStatusesService() {
        return getService(StatusesService.class);
    }

    public FavoriteService getFavoriteService() {
        return getService(FavoriteService.class);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, retrofit::create);
    }
}
