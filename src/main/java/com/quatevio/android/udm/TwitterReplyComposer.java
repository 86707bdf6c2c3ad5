package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.InputStream;
import java.net.URL;

/**
 * This activity is used to compose replies to tweets we receive.
 *
 */

public class TwitterReplyComposer extends TwitterComposer {
	/**
	 * These are set from the intent in updateHeaderText, then read by getIntroductoryText and
	 * sendMessage.
	 */
	private long tweetId;
	private String displayName;
	private String screenName;

	@Override
	protected void updateHeaderText() {
		Intent intent = getIntent();
		if (intent == null) {
			Log.d(TAG, "No intent passed in.");
			finish();
			return;
		}
		// Both extras are required: "id" as the tweet ID and "user" as a Gson JSON User. If either
		// is missing, the activity closes.
		if (intent.hasExtra("id") && intent.hasExtra("user")) {
			tweetId = intent.getLongExtra("id", 0);
			Gson gson = new Gson();
			User user = gson.fromJson(intent.getStringExtra("user"), User.class);
			displayName = user.name;
			screenName = user.screenName;
			_toFromInfo.setText(getString(R.string.replying_to_tweet_from).replace("[name]", displayName));
			// A generic picture shows first, until the profile image download completes.
			_photo.setVisibility(View.VISIBLE);
			_photo.setImageResource(R.drawable.generic_contact);
			if (Util.isValid(user.profileImageUrlHttps)) {
				// The download runs on Util.UDM_EXECUTOR, off the main thread. onPostExecute runs
				// on the main thread, where the view may be touched.
				new AsyncTask() {
					protected Object doInBackground(Object[] params) {
						return downloadProfileImage((String[]) params);
					}
					
					protected void onPostExecute(Object result) {
						showProfileImage((Bitmap) result);
					}
					
					protected Bitmap downloadProfileImage(String... urls) {
				        InputStream in = null;
				        try {
				            in = new URL(urls[0]).openStream();
				            return BitmapFactory.decodeStream(in);
				        } catch (Exception e) {
				        	Log.d(TAG, "Can't get profile picture.", e);
				            return null;
				        } finally {
				        	if (in != null) {
				        		try {
				        			in.close();
				        		} catch (Exception e) {
				        			Log.d(TAG, "Can't close profile picture stream.", e);
				        		}
				        	}
				        }
					}
					
					protected void showProfileImage(Bitmap img) {
						if (img != null) {
							_photo.setImageBitmap(img);
						}
					}
					
				}.executeOnExecutor(Util.UDM_EXECUTOR, new String[]{user.profileImageUrlHttps});
			}
		} else {
			Log.d(TAG, "Missing inputs.");
			finish();
			return;
		}

	}

	@Override
	protected String getIntroductoryText() {
		return getString(R.string.please_say_reply_to).replace("[name]", displayName);
	}

	@Override
	protected void sendMessage() {
		if (TwitterUtil.isLoggedIn(this) == false) {
			_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
				public void run() {
					finish();
				}
			});
			return;
		}
		
		// Verify that the tweet meets Twitter's length requirements.
		if (("@" + screenName + " " + _message).length() > 140) {
			handleLongTweet();
			return;
		}
		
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
	        			Log.v(TAG, "Sending reply to tweet ID " + tweetId);
	        			// The @screenName prefix plus tweetId as the in-reply-to ID make this post
	        			// a reply to that tweet.
	        			statusesService.update("@" + screenName + " " + _message, tweetId,
	        					false, null, null, null,
	        					false, false, null).enqueue(new Callback<Tweet>() {
									
									@Override
									public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
										Log.i(TAG, "Tweet sent successfully: " + _message);
										Util.recordMilestone(TwitterReplyComposer.this, "Sent a Tweet", null, null, null, null);
										finish();
									}
									
									@Override
									public void failure(TwitterException e) {
										Log.w(TAG, "Could not send tweet.", e);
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
