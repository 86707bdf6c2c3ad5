// Stand-in for the Twitter client SDK's HTTP error: the status, and the first entry of Twitter's "errors" body.
package com.twitter.sdk.android.core;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class TwitterApiException extends TwitterException {
    private final Response response;
    private int errorCode;
    private String errorMessage;

    public TwitterApiException(Response response) {
        super("HTTP request failed, Status: " + response.code());
        this.response = response;
        ResponseBody body = response.errorBody();
        if (body != null) {
            try {
                JSONObject error = new JSONObject(body.string()).getJSONArray("errors").getJSONObject(0);
                errorCode = error.optInt("code");
                errorMessage = error.optString("message", null);
            } catch (IOException | JSONException e) {
                // No error list in the body: code 0, no message.
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Response getResponse() {
        return response;
    }
}
