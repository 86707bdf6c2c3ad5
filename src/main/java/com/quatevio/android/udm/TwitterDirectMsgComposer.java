package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * This class composes a new Twitter direct message.
 */
public class TwitterDirectMsgComposer extends TwitterComposer {

    /**
     * Limit on the whole message with the signature included. For example, a 9,990-character
     * message plus a space and a 10-character signature is 10,001 characters and is refused.
     */
    public static final int MAX_DIRECT_MESSAGE_LENGTH = 10000;

    // The contact and lookup results
    private TwitterFollowersUtil.Follower follower;
    private TwitterFollowersUtil.LookupResult lookupResult;
    /**
     * Names to try as the recipient, in order. The first entry is the one named in spoken prompts,
     * so any code that speaks about the contact needs at least one entry.
     */
    private ArrayList<String> candidateNames;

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

        // Two bundle formats are accepted. In the older one, "num_candidates" gives the count and
        // each "contact_names_<i>" array gives one candidate. Only element 0 of each array is
        // kept, so num_candidates = 2 yields contact_names_0[0] and contact_names_1[0].
        if (!extras.containsKey("name_candidates")) {
            // Convert the bundle format if needed.
            if (extras.containsKey("num_candidates") && extras.containsKey("contact_names_0")) {
                Log.v(TAG, "Converting input bundle.");
                candidateNames = new ArrayList<>();
                for (int i = 0; i < extras.getInt("num_candidates"); i++) {
                    String[] candidates = extras.getStringArray("contact_names_" + i);
                    candidateNames.add(candidates[0]);
                }
            } else {
                Log.e(TAG, "name_candidates not passed in.");
                finish();
                return;
            }
        } else {
            candidateNames = extras.getStringArrayList("name_candidates");
        }
    }

    /**
     * This method looks up the contact to which we are sending the message.
     */
    @Override
    protected void lookupContact() {

        // We try the candidate names until one of them gives a unique match.
        // If no name gives a unique match, the first name that failed decides whether we report
        // no match or multiple matches.
        // The first name in the list is presented when asking the user to resolve the issue.
        follower = null;
        // MATCH_FOUND here only means that no lookup has failed yet. The first NO_MATCH or
        // MULTIPLE_MATCHES replaces it, and later failures leave it as it is. A later successful
        // name sets follower, resets this value to MATCH_FOUND, and ends the loop.
        lookupResult = TwitterFollowersUtil.LookupResult.MATCH_FOUND;
        // With an empty list the loop does nothing. follower stays null, neither handler runs, and
        // hasErrorOccurred() reports an error.
        for (String candidate : candidateNames) {
            if (follower != null) {
                break; // Already have a follower match
            }
            TwitterFollowersUtil.LookupResult overallResult = TwitterFollowersUtil.lookupFollower(candidate);
            switch (overallResult) {
                case MATCH_FOUND:
                    // Read immediately after the lookup that reported the match, because
                    // getFoundFollower() takes no name to say which lookup it belongs to.
                    follower = TwitterFollowersUtil.getFoundFollower();
                    lookupResult = overallResult;
                    Log.v(TAG, "Found name match: " + follower.username + " / " + follower.name);
                    break;
                case NO_MATCH:
                    Log.v(TAG, "No match for name " + candidate);
                    // Only replace this result if the overall result so far is MATCH_FOUND:
                    if (lookupResult == TwitterFollowersUtil.LookupResult.MATCH_FOUND) {
                        lookupResult = overallResult;
                    }
                    break;
                case MULTIPLE_MATCHES:
                    Log.v(TAG, "Multiple matches for name " + candidate);
                    // Only replace this result if the overall result so far is MATCH_FOUND:
                    if (lookupResult == TwitterFollowersUtil.LookupResult.MATCH_FOUND) {
                        lookupResult = overallResult;
                    }
                    break;
            }
        }

        // At most one of these two handlers runs, because lookupResult holds a single value.
        if (lookupResult == TwitterFollowersUtil.LookupResult.NO_MATCH) {
            handleNoMatch();
        }
        if (lookupResult == TwitterFollowersUtil.LookupResult.MULTIPLE_MATCHES) {
            handleMultipleMatches();
        }
    }

    /**
     * This method updates the header to show who the follower is.
     */
    @Override
    protected void updateHeaderText() {
        // The recipient is shown only when a follower was found and no failure was recorded. Both
        // conditions come from lookupContact().
        if (lookupResult != TwitterFollowersUtil.LookupResult.NO_MATCH &&
                lookupResult != TwitterFollowersUtil.LookupResult.MULTIPLE_MATCHES &&
                follower != null) {
            _toFromInfo.setText(getString(R.string.to_) + " " + follower.name + " (" + follower.username + ")");
            readBackMessage();
        } else {
            // No recipient specified, or multiple recipients.
            _toFromInfo.setText(R.string.new_direct_message);
            _photo.setVisibility(View.GONE);
        }
    }

    /**
     * This method updates the profile picture of the message recipient.
     */
    private void readBackMessage() {
        // The generic image is shown first and stays when there is no picture URL or the download
        // fails.
        _photo.setVisibility(View.VISIBLE);
        _photo.setImageResource(R.drawable.generic_contact);
        if (follower == null || !Util.isValid(follower.pictureUrl)) {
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
                try (InputStream in = new URL(params[0]).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.d(TAG, "Can't get profile picture.", e);
                    return null;
                }
            }

            // The following shows the photo in the GUI:
            protected void showPhoto(Bitmap photo) {
                if (photo != null) {
                    _photo.setImageBitmap(photo);
                }
            }
        }.executeOnExecutor(Util.UDM_EXECUTOR, follower.pictureUrl);
    }

    /**
     * This method is called when a name lookup results in multiple matches. It speaks a message and asks for
     * another contact name.
     */
    protected void handleMultipleMatches() {
        // This names candidateNames.get(0), the first name tried, even when a later name caused
        // the failure.
        String toSpeak = getString(R.string.multiple_followers_found).replace("[contact]", candidateNames.get(0));
        showMessage(toSpeak, true);
        _tts.speak(toSpeak, new Runnable() {
            public void run() {
                listenForMenu();
            }
        });
    }

    /**
     * This method is called when a name lookup results in no matches. It speaks a message and asks the user for
     * a name to try.
     */
    protected void handleNoMatch() {
        String toSpeak = getString(R.string.follower_not_found).replace("[contact]", candidateNames.get(0));
        showMessage(toSpeak, true);
        _tts.speak(toSpeak, new Runnable() {
            public void run() {
                listenForMenu();
            }
        });
    }

    /**
     * This method listens for a contact name. The names heard replace the candidate names.
     */
    private void listenForMenu() {
        final SpeechParser parser = SpeechParser.getSpeechParser(this);
        _speechRec.listenForMessage(false, new SpeechRecognizerInterface.MessageListener() {
            public void onMessageReceived(String messageText, ArrayList<String> allResults, byte[] recording) {
                // Whatever was heard replaces every earlier candidate. All recognizer results are
                // kept in their given order, or just messageText when the recognizer gives no
                // list. onSpeechRecognizerConnected() then starts over with the new names.
                candidateNames.clear();
                if (allResults != null) {
                    for (String candidate : allResults) {
                        candidateNames.add(parser.removeTrailingPunctuation(candidate));
                    }
                } else {
                    candidateNames.add(parser.removeTrailingPunctuation(messageText));
                }
                onSpeechRecognizerConnected();
            }
            // This retries with no limit. Each "try again" speaks and listens once more.
            public void onTryAgain(String toSpeak) {
                _tts.speak(toSpeak, new Runnable() {
                    public void run() {
                        listenForMenu();
                    }
                });
            }
            public void onError(int errorCode, String errorMessage) {
                errorHandler(errorCode, errorMessage);
            }
        });
    }

    /**
     * This method returns true if an error has occurred, and false if we can proceed. This version returns true
     * if follower is null.
     */
    @Override
    protected boolean hasErrorOccurred() {
        // A null follower means no unique recipient, whether the list was empty, no name matched,
        // or a name matched several followers.
        return (follower == null);
    }

    /**
     * This method returns the introductory text to speak. It includes the contact name.
     */
    @Override
    protected String getIntroductoryText() {
        // follower.name is dereferenced, so this must only run once a follower has been found.
        return getString(R.string.please_say_direct_message_to).replace("[name]", follower.name);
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
                // The session is read only after "sending" has been spoken, so a session that ends
                // during speech is caught here.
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
                        // The message goes to follower.id and follower.username. The activity
                        // finishes only when the send succeeds; a failure is passed to
                        // handleFailureToSend().
                        dmService.sendMessage(follower.id, follower.username, _message).enqueue(new Callback<TwitterDirectMsg>() {
                            @Override
                            public void success(com.twitter.sdk.android.core.Result<TwitterDirectMsg> result) {
                                Log.i(TAG, "Message sent successfully: " + _message);

                                // Record a milestone for statistics purposes.
                                Util.recordMilestone(TwitterDirectMsgComposer.this, "Sent Twitter Direct Message", null, null, null, null);
                                TwitterDirectMsgComposer.this.finish();
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                TwitterDirectMsgComposer.this.handleFailureToSend(exception);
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
