package com.quatevio.android.udm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterException;

/** Abstract class used to compose a Tweet (for different activities). */

public abstract class TwitterComposer extends MessageComposer {
    /**
     * Maximum tweet length in characters.
     */
    public static final int MAX_TWEET_LENGTH = 140;

    // Subclasses can override this as needed.
    protected boolean hasErrorOccurred() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ImageView) findViewById(R.id.text_message_top_bar_icon)).setImageResource(R.drawable.twitter_logo);
        ((TextView) findViewById(R.id.text_message_top_bar_icon_text)).setText(R.string.twitter);
        _photo.setVisibility(View.GONE);
    }

    // Must call super() call in subclass methods if overridden.
    @Override
    protected void onSpeechRecognizerConnected() {
        // Must run first, as subclasses are told to do the same.
        super.onSpeechRecognizerConnected();
        lookupContact();
        updateHeaderText();
        // Checked after the lookup and header update so a subclass can flag an error found during
        // the lookup.
        if ( hasErrorOccurred() ) {
            // Subclass is responsible for telling the user that there was an
            // error and then finishing the activity when the TTS engine
            // is done.
            return;
        }
        introduction();
    }

    // Sets contact information if necessary.
    // Called after the speech rec engine is initialized.
    // Subclasses override this if a contact lookup is needed.
    protected void lookupContact() { }

    // Sets the header text in the activity.
    // Subclasses MUST override this.
    protected abstract void updateHeaderText();

    // Gets the text to be spoken to the user at the start of the process.
    // Subclasses MUST override this.
    protected abstract String getIntroductoryText();

    // Speaks welcome text, then listens for the tweet.
    protected void introduction() {
        final String text = getIntroductoryText();
        showMessage(text, true);
        // Listening starts only after the introduction has been spoken.
        _tts.speak(text, new Runnable() {
            @Override
            public void run() {
                listenForMessage();
            }
        });
    }

    // Adjusts text that was heard from the user before it is used for the
    // actual tweet. For Twitter, this recognizes and corrects for hash tags.
    @Override
    protected String convertSpokenToWritten(String text) {
        text = text.trim();
        if ( Util.isValid(_message) ) {
            // True when the text so far ends with "#" and word characters.
            if ( _message.matches(".*#\\w+$")) {
                // The message so far ends in a hash tag, so lowercase the
                // first letter of the new text.
                text = text.substring(0, 1).toLowerCase() + text.substring(1);
            }
        }
        // Splits on "hash tag ", "hashtag " (any case) or "#". "going home hash tag road trip"
        // gives ["going home ", "road trip"], which becomes "going home #RoadTrip".
        String[] parts = text.split("(?i)hash ?tag |#");
        boolean needsAdjustment = false;  // Flags whether we actually have hash tags in the text.
        text = parts[0];
        if ( parts.length > 1 ) {
            needsAdjustment = true;
            for ( int i = 1; i < parts.length; i++ ) {
                Log.v(TAG, "Part: " + parts[i]);
                // Every word after a marker joins that tag, so "hashtag road trip tonight" becomes
                // "#RoadTripTonight".
                String[] words = parts[i].split(" ");
                if ( text.endsWith(" ") ) {
                    // Add the hash tag mark.
                    text += "#";
                } else {
                    // Need space before hash tag.
                    text += " #";
                }
                // A single word is kept as spoken, so "hashtag fun" gives "#fun". Only multi-word
                // tags are capitalized.
                if ( words.length == 1 ) {
                    // Just append the one word in this part.
                    text += words[0];
                } else {
                    for ( String word: words ) {
                        // Capitalize each word for hash tag.
                        text += capitalizeWord(word);
                    }
                }
            }
        }
        // For example, "#RoadTrip." becomes "#RoadTrip". Without hash tags the period is kept.
        if ( text.endsWith(".") && needsAdjustment ) {
            // Drop a trailing period when the text has hash tags.
            text = text.replaceAll("\\.$", "");
        }
        Log.v(TAG, "Adjusted text for Twitter: " + text);
        return text;
    }

    // Uppercases the first letter of a word and lowercases the rest.
    private String capitalizeWord(String word) {
        // One-letter words are uppercased; empty strings from doubled spaces stay empty.
        if ( word.length() < 2 ) return word.toUpperCase();
        return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
    }

    // Converts the written text of a tweet to spoken form before it is
    // spoken back to the user. Hash tags are read as "hash tag" plus
    // their words.
    @Override
    protected String convertWrittenToSpoken(String text) {
        String newText = "";
        // Tokens are split on runs of whitespace, so spacing in the result comes only from the
        // spaces added here.
        for ( String word: text.split("\\s+")) {
            if ( !word.startsWith("#") ) {
                newText += word + " ";
            } else {
                newText += "hash tag " +
                        TwitterUtil.getHashTagStringToSpeak(word) + " ";
            }
        }
        // Each pass of the regex replaces a pair of whitespace characters with one space.
        text = newText.trim().replaceAll("\\s\\s", " ");   // Remove redundant spaces
        Log.v(TAG, "Adjusted text for speaking: " + text);
        return text;
    }

    // Tells the user the tweet is too long and asks whether to start over.
    protected void handleLongTweet() {
        _tts.speak(R.string.tweet_too_long, new Runnable() {
            @Override
            public void run() {
                _speechRec.listenForMenuItem("yes_no.txt", new SpeechRecognizerInterface.MenuListener() {
                    @Override
                    public void onMenuItemReceived(String text) {
                        // The answer must equal the yes string exactly; anything else cancels.
                        if ( text.equals(getString(R.string.spoken_yes)) ) {
                            // Act as though no text had been received.
                            _message = "";
                            // Restarts the whole flow: lookup, header and introduction.
                            onSpeechRecognizerConnected();
                        } else {
                            _tts.speak(R.string.ok_cancelled, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errorCode, String text) {
                        errorHandler(errorCode, text);
                    }
                });
            }
        });
    }

    // Called when we can't send a tweet to the Twitter website.
    protected void handleFailureToSend(TwitterException e) {
        // Network failures are logged as warnings with a fixed message. Other failures are logged
        // as errors and speak a message built from the exception. Both end the activity after
        // speaking.
        if ( TwitterUtil.isNetworkError(e) ) {
            Log.w(TAG, "Cannot send tweet.", e);
            _tts.speak(R.string.cant_send_network_failure, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            Log.e(TAG, "Cannot send tweet.", e);
            _tts.speak(TwitterUtil.getErrorMessage(this, e), new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
