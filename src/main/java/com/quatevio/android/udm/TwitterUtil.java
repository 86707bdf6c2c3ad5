package com.quatevio.android.udm;

import android.content.Context;

import com.twitter.sdk.android.core.TwitterApiException;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.services.StatusesService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterUtil {
	/**
	 * This will create a version of the text that is adjusted for speaking, by
	 * converting hash tags and @ user names into speakable form.
	 * 
	 * @param text
	 *             The text to adjust.
	 *               
	 * @return
	 *             Adjusted version of the text.
	 */
	public static String getTextToSpeak(String text) {
		// The text is split on any whitespace run, each token is converted, and the tokens are
		// rejoined with single spaces.
		String[] pieces = text.split("\\s+");
		String result = "";
		for (String s : pieces) {
			if (s.startsWith("#")) {
				// Get hash tag string to speak:
				result += getHashTagStringToSpeak(s);
			} else if (s.startsWith("@")) {
				// Get username string to speak:
				result += getUsernameStringToSpeak(s, true);
			} else {
				result += s;
			}
			result += " ";
		}
		result = result.trim();
		// The helpers start their output with a space, which creates double spaces after the join.
		// This collapses each pair, so "Go  Team USA" becomes "Go Team USA".
		result = result.replaceAll("\\s\\s", " ");
		Log.v("TwitterUtil", "Adjusted text for speaking: " + result);
		return result;
	}
	
	/**
	 * Get the adjusted for speaking version of a hash tag.   This means we need to separate
	 * consecutive digits and upper case characters, so they're not treated as part of a number
	 * or part of an acronym.
	 * 
	 * @param hashTag
	 *              The hash tag string to be converted.  It is assumed to start with the
	 *              # symbol.
	 *  
	 * @return
	 *             String to speak.
	 */
	public static String getHashTagStringToSpeak(String hashTag) {
		String result = "";
		// Scanning starts at index 1 to skip '#'. A space goes before an uppercase letter that
		// follows a non-uppercase one, and before a digit that follows a non-digit. "#Go4It" gives
		// " Go 4 It", and "#TeamUSA" gives " Team USA".
		int index = 1;
		String lastChar = "#";
		while (index < hashTag.length()) {
			final String s = hashTag.substring(index, index + 1);
			if (s.matches("[A-Z]") && lastChar.matches("[A-Z]") == false) {
				result += " " + s;
			} else if (s.matches("\\d") && lastChar.matches("\\d") == false) {
				result += " " + s;
			} else {
				result += s;
			}
			index++;
			lastChar = s;
		}
		return result;
	}
	
	/**
	 * This method tells us whether the user is logged into Twitter or not. 
	 * @return
	 *           TRUE or FALSE.
	 */
	public static boolean isLoggedIn(Context context) {
		// This returns true only if the Twitter add-on is present, the active session has a
		// non-empty token, secret and user name, and its client provides a statuses service.
		if (AddOns.isAvailable(context, "com.quatevio.android.udm.addons.twitter") == false) {
			return false;
		}
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
        	TwitterAuthToken authToken = session.getAuthToken();
        	if (authToken != null) {
        		if (Util.isValid(authToken.token) && Util.isValid(authToken.secret) && 
        				Util.isValid(session.getUserName())) {
        			// The cast throws ClassCastException if the session's client is not a
        			// CustomTwitterApiClient.
        			CustomTwitterApiClient apiClient = 
        					((CustomTwitterApiClient) TwitterCore.getInstance().getApiClient(session));
        			if (apiClient != null) {
        				StatusesService statusesService = apiClient.getStatusesService();
        				if (statusesService != null) {
        					return true;
        				} else return false;
        			} else return false;
        		} else return false;
        	} else return false;
        } else return false;
	}
	
	/**
	 * This method will tell our if a TwitterException is due to a network problem.
	 * 
	 * @param t
	 *          TwitterException object.
	 * @return
	 *           TRUE or FALSE.
	 */
	public static boolean isNetworkError(TwitterException t) {
		int errorCode = getErrorCode(t);
		// Zero means no HTTP status could be found, and that case is treated as a network error.
		if (errorCode == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gets a user-friendly string describing the error that occurs when we
	 * receive a TwitterException.
	 * 
	 * @param context
	 *               Android context to use.
	 * @param t
	 *               TwitterException object.
	 * 
	 * @return
	 *               Error message.
	 */
	public static String getErrorMessage(Context context, TwitterException t) {
		int errorCode = getErrorCode(t);
		// 401 is checked first, so auth failures always get the auth text. Other failures with a
		// server message report that message as the reason.
		if (errorCode == 401) {
			return context.getString(R.string.twitter_auth_error);
		}
		if (t instanceof TwitterApiException) {
			TwitterApiException t2 = (TwitterApiException) t;
			if (Util.isValid(t2.getErrorMessage())) {
				return context.getString(R.string.twitter_reject_for_reason).replace("[reason]", t2.getErrorMessage());
			}
		}
		switch (errorCode) {
		case 0:
			return context.getString(R.string.twitter_network_error);
		case 403:
			return context.getString(R.string.twitter_auth_error);
		case 420:
		case 429:
			return context.getString(R.string.twitter_rate_error);
		}
		return context.getString(R.string.twitter_internal_error);
	}
	
	/**
	 * Get the HTTP error code for a Twitter Exception.  Returns zero if the error
	 * code cannot be detected, meaning the error is a network error.
	 * 
	 * @param t
	 *          Twitter Exception object.
	 * @return
	 *              HTTP error code.
	 */
	public static int getErrorCode(TwitterException t) {
		// The status is first read from "Status: NNN" in the message, ignoring case; "... status:
		// 429" gives 429. Next comes the API exception's own code if positive, then 401 for auth
		// exceptions, otherwise 0.
		Pattern pattern = Pattern.compile("Status: (\\d+)\\b", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(t.getMessage());
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		}
		if (t instanceof TwitterApiException) {
			TwitterApiException t2 = (TwitterApiException) t;
			if (t2.getErrorCode() > 0) {
				return t2.getErrorCode();
			} else {
				Log.e("Util", "Cannot get HTTP error code from TwitterApiException.");
				return 0;
			}
		}
		if (t instanceof TwitterAuthException) {
			return 401; // Authorization error SDK
		}
		return 0;
	}
	
	/**
	 * Get adjusted for speaking version of a twitter user name.  This means
	 * we need to separate words at underscores, and separate upper case letters
	 * and runs of digits, so they are not treated as acronyms or numbers by the TTS.
	 * 
	 * @param name
	 *            Username string, including, the leading @ symbol.           
	 * @param prependAt
	 *            TRUE if we should prepend the spoken word "at".
	 *         
	 * @return
	 *             Adjusted for speaking version of that name string.   
	 */
	public static String getUsernameStringToSpeak(String name, boolean prependAt) {
		// Unlike hashtags, every uppercase letter gets a space, and lastChar resets for each
		// underscore part. "@John_Doe99" gives "at  John  Doe 99", and getTextToSpeak collapses
		// the double spaces.
		String result="";
		if (prependAt) result = "at";
		String[] pieces = name.split("_");
		pieces[0] = pieces[0].replaceAll("^@", "");
		for (String x : pieces) {
			result += " ";
			int index = 0;
			String lastChar = " ";
			while (index < x.length()) {
				String s = x.substring(index, index + 1);
				if (s.matches("[A-Z]")) {
					result += " " + s;
				} else if (s.matches("\\d") && lastChar.matches("\\d") == false) {
					result += " " + s;
				} else {
					result += s;
				}
				index++;
				lastChar = s;
			}
		}
		return result;
	}

    /**
     * The Twitter API returns dates in an odd format.  So this method is used to parse
     * out the dates it returns.
     * @param dateAsString
     *            Date as a string.
     *
     * @return
     *           Date in Java milliseconds.
     */
	public static long dateToMillis(final String dateAsString) {
        // The expected layout is day name, month, day, time, numeric zone offset, then year.
        // Day and month names are parsed in English, as the API sends them. On a parse failure,
        // the result is one hour (3,600,000 ms) before now.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        try {
            return dateFormatter.parse(dateAsString).getTime();
        } catch (ParseException e) {
            Log.e("TwitterUtil", "Received date from Twitter I cannot parse: " + dateAsString);
            return System.currentTimeMillis() - 3600000L;
        }
    }
}
