package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This class composes a reply to a Twitter direct message.
 */
public class TwitterDirectMsgReplyComposer extends TwitterComposer {

    /**
     * The limit covers the signature too. A 9,995-character reply plus a space and a 5-character
     * signature is 10,001 characters and is refused.
     */
    public static final int MAX_DIRECT_MESSAGE_LENGTH = 10000;

    // The user to whom we are replying
    private User user;

    /**
     * This method is called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "No intent passed in.");
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "No extras passed in.");
            finish();
            return;
        }

        if (!extras.containsKey("user")) {
            Log.e(TAG, "user input not passed in.");
            finish();
            return;
        } else {
            Gson gson = new Gson();
            // The recipient arrives as a JSON string under "user" and is rebuilt as a Twitter
            // User.
            user = gson.fromJson(extras.getString("user"), User.class);
        }
    }

    /**
     * This method updates the header to show who the follower is.
     */
    @Override
    protected void updateHeaderText() {
        // The header shows the display name followed by the screen name in parentheses.
        _toFromInfo.setText(getString(R.string.to_) + " " + user.name + " (" + user.screenName + ")");
        readBackMessage();
    }

    /**
     * This method updates the profile picture of the message recipient.
     */
    private void readBackMessage() {
        _photo.setVisibility(View.VISIBLE);
        _photo.setImageResource(R.drawable.generic_contact);
        // The generic image stays when there is no HTTPS profile URL or the download fails.
        if (user == null || !Util.isValid(user.profileImageUrlHttps)) {
            Log.d(TAG, "User has no profile picture.");
            return;
        }

        // The following AsyncTask can take parameters, return progress, and return some result:
        new AsyncTask<String, Void, Bitmap>() {

            // The following runs in the background thread.  Some string "params" are passed in, and some result
            // is returned.
            protected Bitmap doInBackground(String... params) {
                return loadPhoto(params);
            }

            // The following runs in the main thread when we have a final result to return.
            protected void onPostExecute(Bitmap resultPhoto) {
                showPhoto(resultPhoto);
            }

            // The following fetches the photo itself from the Internet.
            protected Bitmap loadPhoto(String... params) {
                InputStream stream = null;
                try {
                    stream = new URL(params[0]).openStream();
                    return BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                    Log.d(TAG, "Can't get profile picture.", e);
                    return null;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Log.d(TAG, "Can't close profile picture stream.", e);
                        }
                    }
                }
            }

            // The following shows the photo in the GUI:
            protected void showPhoto(Bitmap photo) {
                if (photo != null) {
                    _photo.setImageBitmap(photo);
                }
            }
        }.executeOnExecutor(Util.UDM_EXECUTOR, user.profileImageUrlHttps);
    }

    /**
     * This method returns the introductory text to speak. It includes the contact name.
     */
    @Override
    protected String getIntroductoryText() {
        return getString(R.string.please_say_direct_message_to).replace("[name]", user.name);
    }

    /**
     * This method actually sends the message.
     */
    @Override
    protected void sendMessage() {
        // The login check comes before the signature is added, so _message is left unchanged when
        // the activity closes here.
        if (!TwitterUtil.isLoggedIn(this)) {
            // The user isn't logged into a Twitter account.
            _tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
                public void run() {
                    finish();
                }
            });
            return;
        }

        // Add the tweet signature
        if (_prefs.getBoolean("include_signature", true)) {
            // The signature is added before the length check, so it counts toward
            // MAX_DIRECT_MESSAGE_LENGTH.
            _message += " " + _prefs.getString("signature_text", getString(R.string.default_signature));
        }

        // If the message is too long, then we can't send it
        if (_message.length() > MAX_DIRECT_MESSAGE_LENGTH) {
            handleLongTweet();
            return;
        }

        // Send the message
        _tts.speak(R.string.sending_message, new Runnable() {
            public void run() {
                // The session is read only after "sending" has been spoken.
                TwitterSession session = TwitterCore.getInstance().getSessionManager()
                        .getActiveSession();
                if (session != null) {
                    Log.v(TAG, "Twitter username: " + session.getUserName());

                    // NOTE: We are using our own version of TwitterApiClient, which adds support for
                    // direct messages.
                    CustomTwitterApiClient apiClient = (CustomTwitterApiClient)TwitterCore.getInstance().getApiClient(session);
                    if (apiClient != null) {
                        TwitterDirectMsgService dmService = apiClient.getDirectMessagesService();
                        if (dmService == null) {
                            Log.e(TAG, "DirectMsgService is null.");
                            return;
                        }
                        // The reply goes to user.id and user.screenName. The activity finishes
                        // only on success, and failures go to handleFailureToSend().
                        dmService.sendMessage(user.id, user.screenName, _message).enqueue(new Callback<TwitterDirectMsg>() {
                            @Override
                            public void success(com.twitter.sdk.android.core.Result<TwitterDirectMsg> result) {
                                Log.i(TAG, "Message sent successfully: " + _message);

                                // Record a milestone for statistics purposes.
                                Util.recordMilestone(TwitterDirectMsgReplyComposer.this, "Sent Twitter Direct Message", null, null, null, null);
                                TwitterDirectMsgReplyComposer.this.finish();
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                TwitterDirectMsgReplyComposer.this.handleFailureToSend(exception);
                            }
                        });
                    } else {
                        Log.e(TAG, "TwitterApiClient is null.");
                    }
                } else {
                    Log.e(TAG, "No Twitter session.");
                }
            }
        });

    }
}
