package com.quatevio.android.udm;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Provide TwitterApiClient access to any new API calls.  Also has an interceptor to log
 * Twitter server responses.
 */
public class CustomTwitterApiClient extends TwitterApiClient {

    /**
     * Every request sent through this client passes through LoggingInterceptor.
     */
    public static CustomTwitterApiClient create(TwitterSession session) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        return new CustomTwitterApiClient(session, client);
    }

    private CustomTwitterApiClient(TwitterSession session, OkHttpClient client) {
        super(session, client);
    }

    public TwitterFollowersService getFollowersService() {
        return getService(TwitterFollowersService.class);
    }

    public TwitterDirectMsgService getDirectMessagesService() {
        return getService(TwitterDirectMsgService.class);
    }

    /** Normally, the LoggingInterceptor only logs responses that are HTTP error codes.
     * This will cause it to force it to log just the next request received.*/
    private static boolean verboseNextRequest=false;
    /**
     * verboseNextRequest is static, so calling this on any instance affects the next response seen
     * by any LoggingInterceptor.
     */
    public void logNextRequest() {
        verboseNextRequest=true;
    }

    public static class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The request is sent first, and logging depends on the response code.
            Response response = chain.proceed(request);
            if ((response.code()>=400) || verboseNextRequest) {

                String message = "Received Response code " + response.code() +
                        " in response to request to " + request.url().toString();
                // Try to log the body, if it contains JSON
                ResponseBody body = response.peekBody(50000);
                String bodyStr; // will contain a nicely formatted version of the body
                try {
                    // peekBody() copied at most 50000 bytes, so the returned response keeps its
                    // full body. A longer body is cut and may not parse. A top-level array or
                    // plain value throws ClassCastException.
                    JSONObject jsonObject = (JSONObject)(new JSONTokener(body.string()).nextValue());
                    // Pretty-prints the body with an indent of 2 spaces.
                    bodyStr = jsonObject.toString(2);
                    message += "\n" + bodyStr;
                } catch (JSONException | ClassCastException e) {
                    message += ". The body received is not valid JSON.";
                }
                if (response.code()>=400) {
                    Log.e("TwitterApiClient", message);
                } else {
                    Log.v("TwitterApiClient", message);
                }
            }
            // Cleared after every response, whether logged or not, so one logNextRequest() covers
            // one response only.
            verboseNextRequest = false;
            return response;
        }
    }
}
