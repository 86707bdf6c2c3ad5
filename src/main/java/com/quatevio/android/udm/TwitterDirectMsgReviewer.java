/*
 * Fetches the newest Twitter direct messages for the active session and reads them aloud one at a
 * time, showing each message's text, sender, recipient, date and a profile picture. onCreate
 * prepares the top bar and state, then onSpeechRecognizerConnected requests up to 50 messages
 * asynchronously, and its success callback resets messageIndex and calls readMessage(0). After
 * that, gotoNextMessage and gotoPreviousMessage move through the shared messages list via
 * readMessage, which updates the screen, starts loadProfilePicture and speaks an introductory
 * prompt before handing the body to the inherited readMessage overload. handleReplyCommand opens
 * the reply composer for the other party of the current message and finishes this activity.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

// This activity shows the user their Twitter direct messages.
public class TwitterDirectMsgReviewer extends MessageReviewer {

    // This holds all the Direct Messages.
    private List<TwitterDirectMsg> messages;
    /**
     * Index into messages. Index 0 is read first and announced as the most recent; readMessage(1)
     * moves to a higher index ("previous") and readMessage(-1) to a lower one ("next").
     */
    private int messageIndex; // Index of the current message in our 'messages' array
    /**
     * Only the very first message read gets the "most recent" wording. readMessage clears this
     * after building that prompt.
     */
    private boolean mostRecent; // True until the first message has been read
    /**
     * Compared with each message's sender screen name to tell whether the current user sent the
     * message, which decides the picture, the prompt template and the reply target; it is set only
     * when an active session exists.
     */
    private String currentUsername; // Current Twitter username
    /**
     * Keyed by User.idStr. It holds each picture that downloaded successfully and lasts as long
     * as the activity.
     */
    private HashMap<String,Bitmap> photoCache;
    /**
     * Downloads finish out of order, so showBitmap compares against this and only displays a
     * picture if it still belongs to the message on screen.
     */
    private String photoUserId; // User.idStr of the profile picture wanted for the current message
    /**
     * Turns message timestamps into the spoken time offset placed in each prompt.
     */
    private SpeechParser speechParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.recordMilestone(this, "Reviewed Twitter Direct Messages", null, null, null, null);

        // Set here so that the first message read, whichever it is, gets the most-recent wording.
        mostRecent = true;
        photoCache = new HashMap<String,Bitmap>();
        speechParser = SpeechParser.getSpeechParser(this);

        ImageView iv = (ImageView)findViewById(R.id.message_reviewer_top_bar_icon);
        iv.setImageResource(R.drawable.twitter_logo);
        TextView tv = (TextView)findViewById(R.id.message_reviewer_top_bar_icon_text);
        tv.setText(R.string.twitter);

        _tts.speak(R.string.processing_read, null);
    }

    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();
        // Both fetch callbacks hide this dialog before speaking.
        showBasicProgressDialog(getString(R.string.processing));

        // If the user's not logged in, leave
        if (!TwitterUtil.isLoggedIn(this)) {
            _tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
                public void run() {
                    finish();
                }
            });
            return;
        }

        // Read the user's direct messages
        TwitterSession session = TwitterCore.getInstance().getSessionManager().
                getActiveSession();
        // readMessage relies on currentUsername, and it is assigned only inside this branch.
        if (session != null) {
            currentUsername = session.getUserName();

            Log.v("TwitterDirectMsgReviewer", "Twitter username: " + session.getUserName());
            // The cast succeeds only if TwitterCore returns a CustomTwitterApiClient for this
            // session, and that client is what supplies the direct-message service.
            CustomTwitterApiClient apiClient = (CustomTwitterApiClient) TwitterCore.getInstance().
                    getApiClient(session);

            if (apiClient != null) {

                TwitterDirectMsgService directMsgService = apiClient.getDirectMessagesService();
                if (directMsgService == null) {
                    Log.e("TwitterDirectMsgReviewer", "TwitterDirectMsgService is null.");
                    finish();
                    return;
                }

                // Retrofit leaves null query values out of the request, so since_id and max_id are
                // not sent; this asks for the newest 50 messages without entities and with
                // statuses skipped.
                Call<List<TwitterDirectMsg>> call =
                        directMsgService.getMessages(null, null, 50, false, false);
                call.enqueue(new Callback<List<TwitterDirectMsg>>() {
                    @Override
                    public void success(com.twitter.sdk.android.core.Result<List<TwitterDirectMsg>> result) {
                        hideBasicProgressDialog();
                        messages = result.data;
                        // Reset before the first read so that readMessage(0) shows index 0
                        // without moving.
                        messageIndex = 0;
                        // With an empty list, readMessage is never called, so it never indexes
                        // into an empty list; the activity speaks a notice and then finishes.
                        if (messages.size() == 0) {
                            Log.d("TwitterDirectMsgReviewer", "User has no messages.");
                            _tts.speak(R.string.no_messages, new Runnable() {
                               public void run () {
                                   finish();
                               }
                            });
                        } else {
                            Log.v("TwitterDirectMsgReviewer", "Number of messages found: " +
                                messages.size());
                            // Offset 0 reads index 0 in place, and because mostRecent is still
                            // true the prompt uses the most-recent template.
                            readMessage(0);
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        hideBasicProgressDialog();
                        // Network errors get a fixed spoken message, while other errors speak the
                        // text that TwitterUtil.getErrorMessage derives from the exception; either
                        // way the activity finishes once speech ends.
                        if (TwitterUtil.isNetworkError(exception)) {
                            Log.d("TwitterDirectMsgReviewer", "Cannot read twitter direct messages.",
                                    exception);
                            _tts.speak(R.string.cant_read_messages_network, new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            Log.e("TwitterDirectMsgReviewer", "Cannot read twitter direct messages.",
                                    exception);
                            _tts.speak(TwitterUtil.getErrorMessage(
                                    TwitterDirectMsgReviewer.this, exception), new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                });

            } else {
                Log.e("TwitterDirectMsgReviewer", "TwitterApiClient is null.");
            }

        } else {
            Log.e("TwitterDirectMsgReviewer", "No Twitter session.");
        }
    }

    // Moves by the given offset and reads that message.
    // direction should be 1 (for previous), -1 (for next), or zero (for current).
    private void readMessage (int direction) {
        // The index is moved first and checked afterwards; an out-of-range result is undone and
        // nothing is shown or spoken. For example, with 3 messages at index 2, readMessage(1)
        // gives 3, which is not less than 3, so the index returns to 2.
        messageIndex += direction;
        if (messageIndex >= messages.size() || messageIndex < 0) {
            Log.w("TwitterDirectMsgReviewer", "Illegal value of _messageNum found in readMessage(): " +
                messageIndex);
            messageIndex -= direction;
            return;
        }

        final TwitterDirectMsg msg = messages.get(messageIndex);
        showMessage(msg.text, true);

        // Text at the top of the screen
        String toFromText = getString(R.string.from_) + " " + msg.sender.name;
        toFromText += ("\n" + getString(R.string.to_) + " " + msg.recipient.name);
        // Converted once, this value feeds both the displayed date and the spoken time offset.
        long dateInMillis = TwitterUtil.dateToMillis(msg.createdAt);
        // A SimpleDateFormat built with no arguments uses the default pattern and locale.
        toFromText += ("\n" + new SimpleDateFormat().format(new Date(dateInMillis)));
        _toFromInfo.setText(toFromText);

        // Load the profile picture. Note that if we sent the message to someone, then their picture
        // will be the one loaded. Otherwise, the sender's picture will be the one loaded.
        if (currentUsername.equals(msg.senderScreenName)) {
            loadProfilePicture(msg.recipient);
        } else {
            loadProfilePicture(msg.sender);
        }

        Log.i("TwitterDirectMsgReviewer", "Reading Twitter message #" +
            messageIndex + "; From: " + msg.sender.name + "; To: " + msg.recipient.name);
        // The template is chosen first by whether the user sent the message ([receiver]
        // placeholder) or received it ([sender]), and then by mostRecent, which takes priority
        // over direction. For example, a call from gotoPreviousMessage after the first read has
        // direction 1 and mostRecent false, so it gets the previous-message template.
        String prompt;
        if (currentUsername.equals(msg.senderScreenName)) {
            if (mostRecent)
                prompt = getString(R.string.most_recent_message2).replace("[receiver]",
                    msg.recipient.name).replace("[timestamp]",
                    speechParser.getTimeOffset(dateInMillis));
            else if (direction > 0)
                prompt = getString(R.string.previous_message3).replace("[receiver]",
                    msg.recipient.name).replace("[timestamp]",
                    speechParser.getTimeOffset(dateInMillis));
            else if (direction < 0)
                prompt = getString(R.string.next_message3).replace("[receiver]",
                    msg.recipient.name).replace("[timestamp]",
                    speechParser.getTimeOffset(dateInMillis));
            else
                prompt = getString(R.string.current_message3).replace("[receiver]",
                    msg.recipient.name).replace("[timestamp]",
                    speechParser.getTimeOffset(dateInMillis));
        } else {
            if (mostRecent)
                prompt = getString(R.string.most_recent_message).replace("[sender]",
                    msg.sender.name).replace("[timestamp]",
                    speechParser.getTimeOffset(dateInMillis));
            else if (direction > 0)
                prompt = getString(R.string.previous_message).replace("[sender]", msg.sender.name).
                    replace("[timestamp]", speechParser.getTimeOffset(dateInMillis));
            else if (direction < 0)
                prompt = getString(R.string.next_message).replace("[sender]", msg.sender.name).
                    replace("[timestamp]", speechParser.getTimeOffset(dateInMillis));
            else
                prompt = getString(R.string.current_message).replace("[sender]", msg.sender.name).
                    replace("[timestamp]", speechParser.getTimeOffset(dateInMillis));
        }

        // Cleared only after the prompt is built, so that only the first read gets the most-recent
        // wording.
        mostRecent = false;
        // The message body is spoken only after the prompt ends; the two flags repeat the tests of
        // hasPreviousMessage and hasNextMessage, in that order, using messageIndex as it stands
        // when the prompt finishes.
        _tts.speak(prompt, new Runnable() {
            public void run () {
                readMessage(TwitterUtil.getTextToSpeak(msg.text), null,
                        messageIndex < messages.size()-1, messageIndex > 0);
            }
        });
    }

    // Asynchronously load and display the profile picture of this user.  Once it's loaded,
    // it will be cached.
    private void loadProfilePicture(final User user) {
        // Set before the cache check, so a download still running for another user cannot replace
        // what this call shows.
        photoUserId = user.idStr;
        if (photoCache.containsKey(user.idStr)) {
            _photo.setImageBitmap(photoCache.get(user.idStr));
            return;
        }

        // The placeholder stays if there is no picture URL or the download fails.
        _photo.setImageResource(R.drawable.generic_contact);

        // Nothing is cached in this case, so every visit to such a user checks the URL again.
        if (!Util.isValid(user.profileImageUrlHttps)) {
            Log.d("TwitterDirectMsgReviewer", "User has no profile picture.");
            return;
        }

        // Runs the download in the background; the stream is closed in finally, and any exception
        // produces null.
        AsyncTask<String,Void,Bitmap> task = new AsyncTask<String,Void,Bitmap>() {
            protected Bitmap doInBackground(String... args) {
                try {
                    URL aURL = new URL(args[0]);
                    InputStream is = aURL.openStream();
                    try {
                        // BitmapFactory.decodeStream returns null for data it cannot decode, which
                        // showBitmap then ignores.
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        return bm;
                    } finally {
                        is.close();
                    }
                } catch (Exception ex) {
                    Log.d("TwitterDirectMsgReviewer", "Can't get profile picture.", ex);
                    return null;
                }
            }

            // AsyncTask runs onPostExecute on the UI thread, so touching the cache and the view
            // here needs no locking.
            protected void onPostExecute (Bitmap bm) { showBitmap(bm); }

            protected void showBitmap (Bitmap bm) {
                // Failed downloads are not cached, so a later visit to the same user tries again.
                if (bm == null)
                    return;
                // Cached even if the user has moved on, so returning to that message shows the
                // picture at once.
                photoCache.put(user.idStr, bm);
                if (user.idStr.equals(photoUserId))
                    _photo.setImageBitmap(bm);
            }
        };

        // The URL becomes args[0] in doInBackground.
        task.executeOnExecutor(Util.UDM_EXECUTOR, user.profileImageUrlHttps);
    }

    /**
     * "Next" means a lower index, toward newer messages; this is false at index 0, including
     * before any messages arrive, because messageIndex starts at 0.
     */
    protected boolean hasNextMessage () { return messageIndex > 0; }
    /**
     * "Previous" means a higher index; the null check covers commands that arrive before the fetch
     * completes.
     */
    protected boolean hasPreviousMessage () { return messages != null && messageIndex < messages.size()-1; }

    protected void gotoNextMessage() {
        if (hasNextMessage())
            readMessage(-1);
    }

    protected void gotoPreviousMessage() {
        if (hasPreviousMessage())
            readMessage(1);
    }

    /**
     * Does nothing until messages are loaded.
     */
    protected void handleReplyCommand() {
        if (messages == null)
            return;
        TwitterDirectMsg msg = messages.get(messageIndex);
        Bundle extras = new Bundle();
        Gson gson = new Gson();
        // The reply goes to whichever party is not the current user, passed to the composer as
        // that user serialized with Gson under the key "user".
        if (!msg.sender.screenName.equals(currentUsername))
            extras.putString("user", gson.toJson(msg.sender));
        else
            extras.putString("user", gson.toJson(msg.recipient));
        Intent intent = new Intent(this, TwitterDirectMsgReplyComposer.class);
        intent.putExtras(extras);
        startActivity(intent);
        // Finishes this activity so that the composer replaces it.
        finish();
    }

}
