package com.quatevio.android.udm;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

/**
 * This activity is used to compose new tweets.
 *
 */

public class TwitterNewTweetComposer extends TwitterComposer {

	@Override
	protected void updateHeaderText() {
		_toFromInfo.setText(R.string.new_tweet);
	}

	@Override
	protected String getIntroductoryText() {
		return getString(R.string.what_to_tweet);
	}

	@Override
	protected void sendMessage() {
		// When not logged in, the notice is spoken and the activity closes only after speech ends.
		if (TwitterUtil.isLoggedIn(this) == false) {
			_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
				public void run() {
					finish();
				}
			});
			return;
		}
		
		// Verify that the tweet meets Twitter's length requirements.
		if (_message.length() > 140) {
			handleLongTweet();
			return;
		}
		
		// Sending starts only after the spoken notice ends. If the session, client or service is
		// missing, the problem is only logged and the activity stays open.
		_tts.speak(R.string.sending_tweet, new Runnable() {
			public void run() {
		        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		        if (session != null) {
		        	Log.v(TAG, "Twitter username: " + session.getUserName());
		        	CustomTwitterApiClient apiClient = 
		        			((CustomTwitterApiClient) TwitterCore.getInstance().getApiClient(session));
	        		if (apiClient != null) {
	        			StatusesService statusesService = apiClient.getStatusesService();
	        			if (statusesService == null) {
	        				Log.e(TAG, "StatusesService is null.");
	        				return;
	        			}
	        			// No in-reply-to ID is passed, so this posts a standalone tweet. Success
	        			// closes the activity, and failure goes to handleFailureToSend.
	        			statusesService.update(_message, null, false, null, null, null,
	        					false, false, null).enqueue(new Callback<Tweet>() {
									
									@Override
									public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
										Log.i(TAG, "Tweet sent successfully: " + _message);
										Util.recordMilestone(TwitterNewTweetComposer.this, "Sent a Tweet", 
												null, null, null, null);
										finish();
									}
									
									@Override
									public void failure(TwitterException e) {
										handleFailureToSend(e);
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
