package com.quatevio.android.udm;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This is an abstract class that defines a "speech parser". Its main purpose is to determine
 * the intent of some spoken input.
 * */

public abstract class SpeechParser {

    // Command types
    public static final int TBD = -1;
    /**
     * parseCommand returns one of these values, so each must stay distinct. TBD is the only
     * negative one.
     */
    public static final int UNKNOWN = 0;
    public static final int SEND_TEXT_MSG = 1;
    public static final int CALL = 2;
    public static final int READ_MESSAGES = 3;
    public static final int NAVIGATE = 4;
    public static final int PLAY_MUSIC = 5;
    public static final int RESUME_PLAYBACK = 6;
    public static final int NEXT_TRACK = 7;
    public static final int PREVIOUS_TRACK = 8;
    public static final int NEW_TASK = 10;
    public static final int EXIT = 11;
    public static final int BLUETOOTH_CONNECT = 12;
    public static final int BLUETOOTH_DISCONNECT = 13;
    public static final int MOVE_TO_BACKGROUND = 14;
    public static final int MOVE_TO_FOREGROUND = 15;
    public static final int HOME = 16;
    public static final int SEND_TWEET = 17;
    public static final int SEND_TWITTER_DIRECT_MESSAGE = 18;
    public static final int READ_TWEETS = 19;
    public static final int READ_TWITTER_DIRECT_MESSAGES = 20;
    public static final int SEND_TEXT_MSG_NO_CONTACT = 21;
    public static final int CALL_NO_CONTACT = 22;
    public static final int NAVIGATE_NO_DESTINATION = 23;
    public static final int GOOGLE = 24;
    public static final int BIXBY = 25;

    // Messaging apps
    public static final int MESSAGE_APP_UNKNOWN = 0;
    /**
     * Plain int identifiers for messaging apps. Each must stay distinct within this group.
     */
    public static final int MESSAGE_APP_SMS = 1;
    public static final int MESSAGE_APP_FACEBOOK = 2;
    public static final int MESSAGE_APP_WHATSAPP = 3;
    public static final int MESSAGE_APP_HANGOUTS = 4;

    /**
     * Held for the lifetime of the parser. SmsReviewer passes its own activity.
     */
    protected Context _c;

    public SpeechParser(Context ctx) {
        _c = ctx;
    }

    /**
     * This function returns true if we support the language that is in use for this
     * device.
     */
    public static boolean isLanguageSupported() {
        // Only the language code is checked, so every English region, such as en_US or en_GB,
        // counts as supported.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if(language.equals("en")) {
            return true;
        } else {
            // Other languages are not currently supported.
            return false;
        }
    }

    /**
     * Returns a speech parser for the language in effect. Currently always English.
     */
    public static SpeechParser getSpeechParser(Context ctx) {
        // A new parser is built on every call. isLanguageSupported is not consulted, so a device
        // in another language still gets the English parser.
        return new SpeechParserEnglish(ctx);
    }

    /**
     * This function takes the command result spoken by the user (in text form) and
     * extracts its meaning.
     * @param bundle The bundle holding the speech recognition result
     * @param addl_choices Additional possible values of the spoken result, or null.
     * @return the command type, one of the constants above.
     */
    public abstract int parseCommand(Bundle bundle, ArrayList<String> addl_choices);

    /**
     * Checks a PocketSphinx result for a request to cancel.
     */
    public abstract String checkForPocketSphinxCancel(String speech_text);

    /**
     * Adjusts text coming from PocketSphinx.
     */
    public abstract String tweakPocketSphinxText(String speech_text);

    /**
     * Adjusts text coming from the speech recognizer.
     */
    public abstract String tweakAsrText(String speech_text);

    /**
     * Removes trailing punctuation from the given String and returns the result.
     */
    public abstract String removeTrailingPunctuation(String speech_text);

    /**
     * Joins a list of Strings into a single spoken list, for example
     * "One, Two and Three".
     */
    public abstract String generateList(String[] elements);

    /**
     * This does the same thing as the other generateList() function, but
     * limits the number of elements listed.
     */
    public abstract String generateList(String[] elements, int limit);

    /**
     * This function returns a textual description of some past point in time
     * relative to now, such as "2 days ago".
     * @param start_time the past point in time you're interested in
     * @return a description of that point in time
     */
    public abstract String getTimeOffset(long start_time);

    /**
     * Returns true if the given text includes an end-of-sentence mark (like a period).
     */
    public abstract boolean includesEndOfSentenceMark(String speech_text);

}
