/*
 * Reads the signed-in user's Twitter home timeline aloud, one tweet at a time, and lets the user
 * move between tweets, retweet, like or reply by swipe, button tap or spoken command. onCreate
 * builds the views and touch listeners but loads nothing. Once the speech recognizer connects,
 * onSpeechRecognizerConnected fetches up to 50 timeline tweets and hands the first to
 * advanceTweet. advanceTweet shows and speaks a tweet, then either schedules the next one on a
 * guard timer (auto play) or waits for the trigger phrase through startListeningForTrigger. The
 * tweets list, tweetIndex, direction and autoPlay are shared by all these paths, and the
 * navigation, retweet, like, pause and play handlers first interrupt speech and cancel recognition
 * so only one spoken flow runs at a time. onPause stops speech, recognition and the timer, and
 * finishes the activity unless the screen is locked.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.FavoriteService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Uses members inherited from UdmActivity: _tts for speech output, _speechRec for recognition,
 * _prefs for settings and _listeningBarState for the listening bar's current state.
 */
public class TwitterReviewer extends UdmActivity {
	
	/**
	 * These view references are looked up again in onOrientationChanged after the layout changes.
	 * bubblePrompt and bubbleMessage are also repointed by showMessage and showError whenever the
	 * bubble container is re-inflated.
	 */
	private TextView topBarMessage, bubbleMessage, bubblePrompt;
	private View pauseCancelContainer, playCancelContainer, replyLikeContainer;
	private TextView swipeInstructions;
	private ImageView topBarImage;
	/**
	 * Counts failed voice answers in askForCommand and confirmRetweet. It is set to zero only in
	 * onCreate, so both prompts draw on one shared count for the life of the activity.
	 */
	private int retryCount;
	/**
	 * Null until the timeline request succeeds. confirmRetweet, likeTweet, resumePlayback and the
	 * two swipe navigation methods check for null, so their input is ignored before the fetch
	 * completes.
	 */
	private List<Tweet> tweets;
	/**
	 * Index into tweets of the tweet being shown. advanceTweet keeps it within 0..size-1, except
	 * that when auto play runs past either end the activity finishes instead.
	 */
	private int tweetIndex;
	/**
	 * True while tweets are read one after another without waiting for a command. It starts from
	 * the auto_read_tweets preference (default true), the Pause button clears it, and
	 * resumePlayback (Play button or spoken play) sets it.
	 */
	private boolean autoPlay;
	/**
	 * Used only to build the [timestamp] text of the spoken intro from the tweet's time in
	 * milliseconds.
	 */
	private SpeechParser speechParser;
	/**
	 * Single timer for the 3-second gap between auto-played tweets. advanceTweet, askForCommand,
	 * the Pause handler and onPause stop it so a queued advance cannot fire after the user takes
	 * over.
	 */
	private GuardTimer guardTimer;
	private int direction;  // -1 = backwards, 1 = forwards
	/**
	 * Holds only pictures that downloaded; a failed download is tried again next time.
	 */
	private HashMap<String,Bitmap> profileImageCache;  // Key is user ID.
	/**
	 * ID of the user whose picture the top bar should currently show.
	 */
	private String currentProfileUserId;

    /**
     * Sets up views, preferences and touch listeners, then only speaks a processing prompt; the
     * tweets are fetched later, in onSpeechRecognizerConnected.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(
        	R.layout.twitter_reviewer_portrait,
        	R.layout.twitter_reviewer_landscape
        );
        setViewsToUpdate(
   			new int[] {
       			R.id.twitter_reviewer_top_bar_icon_text,
       			R.id.twitter_reviewer_top_bar_message,
       			R.id.text_message_bubble_prompt,
       			R.id.text_message_bubble_message,
       			R.id.twitter_reviewer_swipe_instructions,
       			R.id.message_bar_text
       		},
       		new int[] {
       			R.id.twitter_reviewer_top_bar_icon,
       			R.id.twitter_reviewer_top_bar_image,
       			R.id.message_image1,
       			R.id.message_image2
       		},
       		new int[] {
       			R.id.twitter_reviewer_bubble_container,
       			R.id.twitter_reviewer_reply_like_button_container,
       			R.id.twitter_reviewer_retweet_button,
       			R.id.twitter_reviewer_like_button,
       			R.id.twitter_reviewer_play_cancel_button_container,
       			R.id.twitter_reviewer_play_button,
       			R.id.twitter_reviewer_cancel_button,
       			R.id.twitter_reviewer_pause_cancel_button_container,
       			R.id.twitter_reviewer_pause_button,
       			R.id.twitter_reviewer_cancel_button2,
       			R.id.message_wrapper
       		},
       		new int[] {
       			R.id.twitter_reviewer_root,
       			R.id.twitter_reviewer_cancel_button,
       			R.id.twitter_reviewer_cancel_button2,
       			R.id.twitter_reviewer_retweet_button,
       			R.id.twitter_reviewer_like_button,
       			R.id.twitter_reviewer_pause_button,
       			R.id.twitter_reviewer_play_button,
       			R.id.listening_wrapper
       		}
       	);
        Util.recordMilestone(this, "Reviewed Twitter Messages", null, null, null, null);
        
        // setStatusBarColor exists only from Lollipop (API 21) on, so older devices keep the
        // default status bar colour.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			getWindow().setStatusBarColor(Util.getColorFromAttr(this, R.attr.status_bar_text_msg_color));
		}

        topBarMessage = (TextView) findViewById(R.id.twitter_reviewer_top_bar_message);
		bubbleMessage = (TextView) findViewById(R.id.text_message_bubble_message);
		bubblePrompt = (TextView) findViewById(R.id.text_message_bubble_prompt);
		pauseCancelContainer = findViewById(R.id.twitter_reviewer_pause_cancel_button_container);
		playCancelContainer = findViewById(R.id.twitter_reviewer_play_cancel_button_container);
		replyLikeContainer = findViewById(R.id.twitter_reviewer_reply_like_button_container);
		swipeInstructions = (TextView) findViewById(R.id.twitter_reviewer_swipe_instructions);
		topBarImage = (ImageView) findViewById(R.id.twitter_reviewer_top_bar_image);
		// getActionBar returns null when the theme provides no action bar, hence the check before
		// hiding it.
		if( getActionBar() != null ) {
			getActionBar().hide();
		}
		
		// In multi-window mode the speech bubble is hidden; showMessage applies the same rule for
		// every later tweet.
		if( isInMultiWindowMode() ) {
			findViewById(R.id.twitter_reviewer_bubble_container).setVisibility(View.GONE);
		}

        retryCount = 0;
        autoPlay = _prefs.getBoolean("auto_read_tweets", true);
		speechParser = SpeechParser.getSpeechParser(this);
        guardTimer = new GuardTimer();
        direction = 1;
        profileImageCache = new HashMap<String,Bitmap>();
        
        MusicPlayers.pauseAllPlayers();

		// The Pause/Cancel pair and the swipe hint belong to auto play; the Play/Cancel pair and
		// the Retweet/Like row belong to manual mode. The same four visibility settings are
		// repeated in the Pause handler and in resumePlayback, so all three places must stay in
		// step.
		if( autoPlay ) {
			pauseCancelContainer.setVisibility(View.VISIBLE);
			swipeInstructions.setVisibility(View.VISIBLE);
			playCancelContainer.setVisibility(View.GONE);
			replyLikeContainer.setVisibility(View.GONE);
		} else {
			pauseCancelContainer.setVisibility(View.GONE);
			swipeInstructions.setVisibility(View.GONE);
			playCancelContainer.setVisibility(View.VISIBLE);
			replyLikeContainer.setVisibility(View.VISIBLE);
		}
		topBarImage.setVisibility(View.VISIBLE);
		
        // We don't need the speech recognizer at the start since prompts are being played.
        showListeningBar(ListeningState.DISABLED);

        // Volume Controls.  Volume is controlled by gestures.
		final Runnable volumeUpAction = new Runnable() {
			public void run() {
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Raises the music stream one step only while it is below its maximum; at the
				// maximum only the volume-max toast is shown.
				int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if( audio.getStreamVolume(AudioManager.STREAM_MUSIC) < maxVolume ) {
					Log.i("TwitterReviewer","Volume Raised.");
					audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
					Util.showLongToast(TwitterReviewer.this, R.string.volume_up);
				} else {
					Log.i("TwitterReviewer","User attempted to set volume above max.");
					Util.showLongToast(TwitterReviewer.this, R.string.volume_max);
				}
			}
		};
		
		final Runnable volumeDownAction = new Runnable() {
			public void run() {
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Lowers the stream only while it is above 0; at 0 only the volume-min toast is
				// shown.
				if( audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 ) {
					Log.i("TwitterReviewer","Volume Lowered.");
					audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
					Util.showLongToast(TwitterReviewer.this, R.string.volume_down);
				} else {
					Log.i("TwitterReviewer","User attempted to set volume below 0.");
					Util.showLongToast(TwitterReviewer.this, R.string.volume_min);
				}
			}
		};
		
		// Touch Listeners for the top level. These allow for swiping.
		SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_root),
    		false,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			// Taps and double taps on the background do nothing; only swipes act. Every
    			// listener below maps swipes the same way (left to index+1, right to index-1, up
    			// and down to volume), so swiping on a button navigates exactly like swiping on
    			// the background.
    			@Override
    			public void onTap() { }
    			@Override
    			public void onDoubleTap() {
    				
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);

		// Touch Listener for the "Cancel" button when auto playback is off. 
		SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_cancel_button),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() { 
    				Log.i("TwitterReviewer","Cancel button tapped when auto playback is off.");
    				// finish leads to onPause, where the isFinishing check skips a second finish
    				// call.
    				finish();
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);

		// Touch Listener for the "Cancel" button when auto playback is on.
		SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_cancel_button2),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() {
    				Log.i("TwitterReviewer","Cancel button tapped when auto playback is on.");
    				finish();
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);
        
        // Retweet button listeners
        SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_retweet_button),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() {
    				Log.i("TwitterReviewer","Retweet button tapped.");
    				confirmRetweet();
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);
        
        // Like button listeners
        SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_like_button),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() {
    				Log.i("TwitterReviewer","Like button tapped.");
    				likeTweet();
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);
        
        // Listener for the "Pause" button.
        SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_pause_button),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() { 
    				Log.i("TwitterReviewer","Pause button tapped.");
    				// Speech and recognition are stopped before switching to manual mode.
    				// guardTimer is stopped so the 3-second advance scheduled by advanceTweet
    				// cannot move on after the pause, and the activity then waits for the trigger
    				// phrase.
    				_speechRec.cancelAll();
    				_tts.interrupt();
    				autoPlay = false;
    				pauseCancelContainer.setVisibility(View.GONE);
    				swipeInstructions.setVisibility(View.GONE);
    				playCancelContainer.setVisibility(View.VISIBLE);
    				replyLikeContainer.setVisibility(View.VISIBLE);
    				guardTimer.stop();
    				startListeningForTrigger();
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);
        
        // Play button listeners
        SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.twitter_reviewer_play_button),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() {
    				Log.i("TwitterReviewer","Play button tapped.");
    				resumePlayback();
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);
    	
    	// Listener for the listening bar.
    	SwipeAndTapDetector.attachListeners(
    		this,
    		findViewById(R.id.listening_wrapper),
    		true,
    		new SwipeAndTapDetector.TapAndSwipeListener() {
    			@Override
    			public void onTap() {
    				Log.i("TwitterReviewer","Listening bar tapped.");
    				// A tap opens a command prompt only while the bar is waiting for the trigger;
    				// in any other state, such as DISABLED while a tweet is read, the tap is
    				// ignored.
    				if( _listeningBarState == ListeningState.LISTENING_FOR_TRIGGER ) {
    					askForCommand();
    				}
    			}
    			@Override
    			public void onDoubleTap() {
    				onTap();
    			}
    			@Override
    			public void onSwipeDown() {
    				volumeDownAction.run();
    			}
    			@Override
    			public void onSwipeLeft() {
    				goToNextTweet();
    			}
    			@Override
    			public void onSwipeRight() {
    				goToPreviousTweet();
    			}
    			@Override
    			public void onSwipeUp() {
    				volumeUpAction.run();
    			}
    		}
    	);
    	
       	// Speak a prompt saying that we're processing the request.
       	_tts.speak(R.string.processing_read, null);
    }
    
    /* At this point, we know that the speech recognizer is ready. */
    protected void onSpeechRecognizerConnected() {
    	// The progress dialog stays up until the timeline request below succeeds or fails, since
    	// both callbacks hide it.
    	showBasicProgressDialog(getString(R.string.processing));
    	unlockScreenOrientation();
    	// Trigger listening is switched off while tweets load; startListeningForTrigger restarts
    	// it after a tweet is read in manual mode.
    	_speechRec.stopListeningForTrigger();
    	
    	// We should have a Twitter session at this point.
    	if( !TwitterUtil.isLoggedIn(this) ) {
    		// This is just a sanity check.
    		_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
    			public void run() {
    				finish();
    			}
    		});
    		return;
    	}
		
		TwitterSession session = (TwitterSession) 
			TwitterCore.getInstance().getSessionManager().getActiveSession();
		
		// Log the user name.
		if( session != null ) {
			Log.v("TwitterReviewer","Twitter username: "+session.getUserName());
		} else {
			Log.e("TwitterReviewer","No Twitter session.");
			return;
		}
		
		// Verify that our Twitter API Clients are set up.
		CustomTwitterApiClient apiClient = (CustomTwitterApiClient)
			TwitterCore.getInstance().getApiClient(session);
		// The client from getApiClient is cast to CustomTwitterApiClient, so the client registered
		// for this session must be of that type or the cast throws ClassCastException. A null
		// client ends the method after logging.
		if( apiClient == null ) {
			Log.e("TwitterReviewer","TwitterApiClient is null.");
			return;
		}
		
		// Look at the status service.
		StatusesService statusesService = apiClient.getStatusesService();
		if( statusesService == null ) {
			// This shouldn't happen.
			Log.e("TwitterReviewer","StatusesService is null.");
			finish();
			return;
		}

		// Call the home timeline function. Read in the most recent 50 tweets.
		statusesService.homeTimeline(50, null, null, false, false, true, true).
			enqueue(new Callback<List<Tweet>>() {
				// results.data replaces any earlier list, and reading restarts at index 0, the
				// first tweet in the returned list. An empty timeline is announced and then ends
				// the activity.
				public void success(Result<List<Tweet>> results) {
					hideBasicProgressDialog();
					tweets = results.data;
					tweetIndex = 0;
					if( tweets.size() == 0 ) {
						Log.d("TwitterReviewer", "User has no tweets.");
						_tts.speak(R.string.no_tweets, new Runnable() {
							public void run() {
								finish();
							}
						});
						return;
					}
					
					Log.v("TwitterReviewer","Number of tweets found: "+tweets.size());
					// Offset 0 reads tweets[0] and leaves direction at the 1 set in onCreate.
					advanceTweet(0);
				}
				
				// Both failure paths hide the dialog, speak a message and then finish. Network
				// errors use a fixed string; any other error uses the text TwitterUtil builds from
				// the exception.
				public void failure(TwitterException error) {
					hideBasicProgressDialog();
					if( TwitterUtil.isNetworkError(error) ) {
						Log.w("TwitterReviewer", "Cannot read tweets.", error);
						_tts.speak(R.string.cant_read_tweets_network,
							new Runnable() {
								public void run() {
									finish();
								}
							}
						);
					} else {
						Log.e("TwitterReviewer", "Cannot read tweets.", error);
						_tts.speak(TwitterUtil.getErrorMessage(TwitterReviewer.this, error),
							new Runnable() {
								public void run() {
									finish();
								}
							}
						);
					}
				}
			});
    }
    
    /* A speech recognizer error occurred (configuration, broken connection, etc.) */
    @Override
	protected void onSpeechRecognizerError(String message) {
	    // Shows the recognizer's message in the prompt bubble and speaks it. Nothing here restarts
	    // listening.
	    bubblePrompt.setVisibility(View.VISIBLE);
		bubblePrompt.setText(message);
		bubbleMessage.setVisibility(View.GONE);
		_tts.speak(message, null);
	}
    
    /**
     * Unlike showMessage, this always re-inflates the incoming bubble without a multi-window
     * check. It repoints bubblePrompt at the new view before handing it to errorHandler with the
     * error code and message.
     */
    private void showError(int error, String message) {
    	// Replace the normal bubble container with an error bubble.
    	ViewGroup group = (ViewGroup) findViewById(R.id.twitter_reviewer_bubble_container);
    	group.removeAllViews();
    	getLayoutInflater().inflate(R.layout.text_bubble_incoming, group);
    	AutoResizeTextView errorPrompt = (AutoResizeTextView) 
    		group.findViewById(R.id.text_message_bubble_prompt);
    	errorPrompt.setVisibility(View.VISIBLE);
    	bubblePrompt = errorPrompt; 	
    	errorHandler(error, message, bubblePrompt);
    }
    
    /**
     * Each call with valid text removes the old bubble, inflates a fresh one and repoints
     * bubblePrompt (incoming) or bubbleMessage (outgoing) at it. The other field keeps referring
     * to a view that is no longer in the container.
     */
    private void showMessage(String text, boolean incoming) {
    	Log.v("TwitterReviewer","Show Message: '"+text+"'");
		if( isInMultiWindowMode() ) {
			findViewById(R.id.twitter_reviewer_bubble_container).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.twitter_reviewer_bubble_container).setVisibility(View.VISIBLE);

		// Util.isValid decides whether there is text. Invalid text hides both bubble views but
		// leaves the container itself visible.
		if( !Util.isValid(text) ) {
			// No message text. Hide both bubbles and return.
			bubbleMessage.setVisibility(View.GONE);
			bubblePrompt.setVisibility(View.GONE);
			return;
		}
		
		ViewGroup group = (ViewGroup) findViewById(R.id.twitter_reviewer_bubble_container);
		group.removeAllViews();
		
		if( incoming ) {
			getLayoutInflater().inflate(R.layout.text_bubble_incoming, group);
			AutoResizeTextView prompt = (AutoResizeTextView) 
				group.findViewById(R.id.text_message_bubble_prompt);
			prompt.setVisibility(View.VISIBLE);
	    	prompt.setText(text);
	    	bubblePrompt = prompt;
		} else {
			getLayoutInflater().inflate(R.layout.text_bubble_outgoing, group);
			AutoResizeTextView message = (AutoResizeTextView) 
				group.findViewById(R.id.text_message_bubble_message);
			message.setVisibility(View.VISIBLE);
			message.setText(text);
			bubbleMessage = message;
		}
    }
    
    /* This function advances the tweet index by the specified amount, and then reads
     * the new tweet.
     */
    private void advanceTweet(final int offset) {
    	// guardTimer is stopped first so an auto-play advance that is already scheduled cannot
    	// fire on top of this one. The listening bar stays disabled while the tweet is spoken.
    	guardTimer.stop();
    	showListeningBar(ListeningState.DISABLED);
    	
    	tweetIndex += offset;
    	// Example: with 50 tweets at index 49 and offset 1, the index becomes 50. In auto play the
    	// activity says there are no more tweets and finishes; otherwise it is clamped back to 49
    	// and tweet 49 is read again. A negative index clamps to 0 the same way.
    	if( tweetIndex < 0 || tweetIndex >= tweets.size() ) {
    		// If we're not auto-playing tweets, we'll just stay on the last one.
    		// But if we are, then we've gone past the last one.
    		if( autoPlay ) {
    			Log.v("TwitterReviewer", "No more tweets. Index: "+tweetIndex);
    			_tts.speak(R.string.no_more_tweets, new Runnable() {
    				public void run() {
    					finish();
    				}
    			});
    			return;
    		}
    		tweetIndex = tweetIndex < 0 ? 0 : tweets.size() - 1;
    	}

    	// If we're still here, then we're on a new tweet. Set the playback direction.
    	if( offset != 0 ) {
    		// Offset 0 (the first read or "read again") keeps the previous direction. direction is
    		// read only by the swipe methods to decide whether to show the changing-direction
    		// toast.
    		direction = offset;
    	}
    	final Tweet tweet = tweets.get(tweetIndex);
    	Log.i("TwitterReviewer", "Reading tweet #"+tweetIndex+"; ID: "+tweet.id);
    	
    	// If this is a retweet, find out who the original author is.
		boolean isRetweet = false;
		// The first top-bar line names the tweet's own user, which is the retweeter for a retweet.
		// One line each is then added for the original author, the replied-to user and the date.
		String topBarText = getString(R.string.from_) + " " + tweet.user.name;
    	String tweetText;
    	Log.v("TwitterReviewer","Tweet text: "+tweet.text);
    	// A tweet counts as a retweet only when the embedded status has a valid author name. The
    	// embedded status then supplies the text, the profile picture and, below, the creation
    	// time.
    	if( tweet.retweetedStatus != null && Util.isValid(tweet.retweetedStatus.user.name) ) {
    		// This is a retweet.
    		isRetweet = true;
    		final Tweet actualTweet = tweet.retweetedStatus;
    		String topBarRetweetText = getString(R.string.original_tweet_by).
    			replace("[user]", actualTweet.user.name);
    		topBarText += "\n"+topBarRetweetText;
    		loadProfileImage(actualTweet.user);
    		tweetText = actualTweet.text;
    	} else {
    		tweetText = tweet.text;
    		loadProfileImage(tweet.user);
    	}
    	
    	// Reply detection reads the outer tweet's inReplyToScreenName, even for a retweet.
    	if( Util.isValid(tweet.inReplyToScreenName) ) {
    		// This is a reply. Mention that.
    		topBarText += "\n"+getString(R.string.in_reply_to).replace("[user]", tweet.inReplyToScreenName);
    		
    		// Remove the replied-to user from the beginning of the message.
    		String tmpPrefix = "@"+tweet.inReplyToScreenName+" ";
    		// Example: for inReplyToScreenName "bob" and text "@bob thanks", the five-character
    		// prefix "@bob " is removed, and "thanks" is shown and spoken. Text that does not
    		// start with that exact prefix is kept whole.
    		if( tweetText.startsWith(tmpPrefix) ) {
    			tweetText = tweetText.substring(tmpPrefix.length());
    		}
    	}
    	
    	// Show a bubble with the message text. Show the date in the top bar.
    	long tweetMillis;
    	// A retweet is dated by the original post, so the date shown and the spoken time offset
    	// refer to when the original was written.
    	if( isRetweet ) {
    		tweetMillis = TwitterUtil.dateToMillis(tweet.retweetedStatus.createdAt);
    	} else {
    		tweetMillis = TwitterUtil.dateToMillis(tweet.createdAt);
    	}
		// SimpleDateFormat with no pattern uses the default locale's short date-and-time style.
		topBarText += "\n"+new SimpleDateFormat().format(new Date(tweetMillis));
		topBarMessage.setText(topBarText);
		showMessage(tweetText, true);
		
		// Speak the user's tweet details.
    	String prompt = getString(R.string.tweet_intro).
    		replace("[sender]", tweet.user.name).replace("[timestamp]", 
    		speechParser.getTimeOffset(tweetMillis));
    	// Template choice: a reply takes precedence over a retweet, and a plain tweet keeps
    	// tweet_intro. Every template gets [sender] and [timestamp]; the reply and retweet
    	// templates also get [username].
    	if( Util.isValid(tweet.inReplyToScreenName) ) {
    		// This is a reply to someone.
    		prompt = getString(R.string.tweet_intro_in_reply_to).
    			replace("[sender]", tweet.user.name).replace("[timestamp]", 
    			speechParser.getTimeOffset(tweetMillis)).replace("[username]", TwitterUtil.
    			getUsernameStringToSpeak(tweet.inReplyToScreenName, false));
    	} else if( isRetweet ) {
    		// Mention that this was a retweet.
        	prompt = getString(R.string.tweet_intro_with_retweet).
        		replace("[sender]", tweet.user.name).replace("[timestamp]", 
        		speechParser.getTimeOffset(tweetMillis)).replace("[username]",
        		tweet.retweetedStatus.user.name);
    	}
    	final String textToSpeak = tweetText;
    	// The speech steps are chained: the intro, then the tweet text, then either a 3-second
    	// guard timer (auto play) or trigger listening. Each step begins only when the previous
    	// step's callback runs, so interrupting speech earlier in the chain stops the rest.
    	_tts.speak(prompt, new Runnable() {
    		public void run() {
    			_tts.readMessage(TwitterUtil.getTextToSpeak(textToSpeak), new Runnable() {
    				public void run() {
    					if( autoPlay ) {
    						guardTimer.start(3000, new Runnable() {
    							public void run() {
   									// The auto step follows the sign of this call's offset, not
   									// the direction field. -1 keeps moving to lower indexes, while
   									// 0 or 1 moves to index+1, so after "read again" auto play
   									// continues upward.
   									if( offset < 0 ) {
    									advanceTweet(-1);
    								} else {
    									advanceTweet(1);
    								}
    							}
    						});
    					} else {
    						// Start listening for the trigger again.
    						startListeningForTrigger();
    					}
    				}
    			});
    		}
    	});
    }
    
    private void loadProfileImage(final User user) {
		// currentProfileUserId is set before any download starts, so a picture that arrives after
		// the user has moved to another tweet is cached but not shown.
		currentProfileUserId = user.idStr;
		// A cached picture is shown at once; otherwise the generic image stays until the download ends.
		if( profileImageCache.containsKey(user.idStr) ) {
			topBarImage.setImageBitmap(profileImageCache.get(user.idStr));
			return;
		} else {
			topBarImage.setImageResource(R.drawable.generic_contact);
		}
		
		// Without a URL the generic image set above stays and nothing is cached, so the same check
		// runs on every visit to this user.
		if( !Util.isValid(user.profileImageUrlHttps) ) {
			Log.d("TwitterReviewer", "User has no profile picture.");
			return;
		}
		
		// The download runs on Util.UDM_EXECUTOR, while onPostExecute runs on the main thread. The
		// cache map and the ImageView are therefore only touched on the main thread.
		new AsyncTask() {
			protected Object doInBackground(Object[] params) {
				return downloadImage((String[])params);
			}
			protected void onPostExecute(Object result) {
				showImage((Bitmap)result);
			}
			
			// Must return a Bitmap.
			protected Bitmap downloadImage(String... inputs) {
				// Any failure (bad URL, network or stream error) is logged and yields null;
				// BitmapFactory.decodeStream also returns null for data it cannot decode.
				Bitmap img = null;
				try {
					URL url = new URL(inputs[0]);
					InputStream in = url.openStream();
					try {
						img = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.d("TwitterReviewer", "Can't get profile picture.", e);
				}
				return img;
			}
			
			// Should take a Bitmap as a parameter.
			protected void showImage(Bitmap img) {
				if( img == null ) {
					return;
				}
				profileImageCache.put(user.idStr, img);
				// The picture is shown only if it still belongs to the user whose tweet is on
				// screen.
				if( user.idStr != null && user.idStr.equals(currentProfileUserId) ) {
					topBarImage.setImageBitmap(img);
				}
			}
		}.executeOnExecutor(Util.UDM_EXECUTOR, new String[] { user.profileImageUrlHttps });
    }
    
    /**
     * Called whenever control returns to the user. It clears speech, recognition and the progress
     * dialog before showing the bar. When use_trigger_phrases is off, no recognizer is started,
     * and a tap on the listening bar is the remaining way into askForCommand.
     */
    private void startListeningForTrigger() {
    	_tts.interrupt();
    	_speechRec.cancelAll();
       	hideBasicProgressDialog();
       	showListeningBar(ListeningState.LISTENING_FOR_TRIGGER);
       	
       	// Start listening for the trigger again, if we are configured to do so.
		if( _prefs.getBoolean("use_trigger_phrases", true) ) {
			_speechRec.listenForTrigger(false, new SpeechRecognizerInterface.TriggerListener() {
				public void onAlexaTriggerReceived() {
					// Not used for this configuration.
				}
				public void onPhoneTriggerReceived() {
					askForCommand();
				}
				public void onError(String error) {
					onSpeechRecognizerError(error);
				}
			});
		}
    }
    
    /**
     * guardTimer is stopped so an auto-play advance cannot cut into the command. Phrases come from
     * the tweets.txt menu and are matched against string resources by exact equality.
     */
    private void askForCommand() {
		Log.v("TwitterReviewer", "Asking the user for a command.");
		guardTimer.stop();
		_speechRec.listenForMenuItem("tweets.txt", new SpeechRecognizerInterface.MenuListener() {
			public void onMenuItemReceived(String spokenItem) {
				Log.i("TwitterReviewer", "Spoken Menu Item: " + spokenItem);
				if( spokenItem.equals(getString(R.string.spoken_cancel)) ) {
					_tts.speak(R.string.cancelled, new Runnable() {
						public void run() {
							finish();
						}
					});
				} else if( spokenItem.equals(getString(R.string.spoken_read_again)) ) {
					advanceTweet(0);
				} else if( spokenItem.equals(getString(R.string.spoken_reply)) ) {
					startReply();
				} else if( spokenItem.equals(getString(R.string.spoken_prev_msg)) ||
					spokenItem.equals(getString(R.string.spoken_previous)) ||
					spokenItem.equals(getString(R.string.spoken_previous_tweet)) ) {
					// Spoken "previous" moves to index+1 and "next" to index-1, the opposite of
					// the swipe mapping. The bounds are checked here, so these commands announce
					// the end of the list instead of letting advanceTweet clamp or finish.
					// Example: with 50 tweets, "previous" at index 49 speaks on_last_tweet and
					// listens again.
					if( tweetIndex >= tweets.size() - 1 ) {
						_tts.speak(R.string.on_last_tweet, new Runnable() {
							public void run() {
								startListeningForTrigger();
							}
						});
					} else {
						advanceTweet(1);
					}
				} else if( spokenItem.equals(getString(R.string.spoken_next_msg)) ||
					spokenItem.equals(getString(R.string.spoken_next)) ||
					spokenItem.equals(getString(R.string.spoken_next_tweet)) ) {
					if( tweetIndex <= 0 ) {
						_tts.speak(R.string.on_first_tweet, new Runnable() {
							public void run() {
								startListeningForTrigger();
							}
						});
					} else {
						advanceTweet(-1);
					}
				} else if( spokenItem.equals(getString(R.string.spoken_retweet)) ) {
					confirmRetweet();
				} else if( spokenItem.equals(getString(R.string.spoken_like)) ) {
					likeTweet();
				} else if( spokenItem.equals(getString(R.string.spoken_play)) ) {
					resumePlayback();
				} else {
					// An unrecognized phrase re-prompts at once and does not add to retryCount.
					_tts.speak(
						getString(R.string.didnt_understand_that)+getString(R.string.try_again),
						new Runnable() {
							public void run() {
								askForCommand();
							}
						}
					);
				}
			}

			public void onError(int error, String message) {
				// Only error code 2 gets spoken retries. retryCount goes to 1, 2 and 3 with a
				// retry each time, and the error that brings it to 4 falls through to showError.
				// Every other code goes to showError at once.
				if( error == 2 ) {
					// Ask again a few times before showing the error.
					retryCount++;
					if( retryCount < 4 ) {
						_tts.speak(
							getString(R.string.didnt_hear_anything)+getString(R.string.try_again),
							new Runnable() {
								public void run() {
									askForCommand();
								}
							}
						);
						return;
					}
				}
				showError(error, message);
			}
		});
	}
    
    private void goToPreviousTweet() {
    	// Acts only from index 1 upward, so at index 0 a right swipe does nothing. The toast
    	// appears when auto play was heading to higher indexes and is now reversed.
    	if( tweets != null && tweetIndex > 0 ) {
    		_tts.interrupt();
	    	_speechRec.cancelAll();
    		if( autoPlay && direction != -1 ) {
    			Util.showToastResId(this, R.string.changing_direction);
    		}
    		advanceTweet(-1);
    	}
    }
    
    private void goToNextTweet() {
    	// The bound is size rather than size-1, so from the last tweet a left swipe still calls
    	// advanceTweet(1). That call finishes the activity in auto play, or rereads the last tweet
    	// otherwise.
    	if( tweets != null && tweetIndex < tweets.size() ) {
    		_tts.interrupt();
	    	_speechRec.cancelAll();
    		if( autoPlay && direction != 1 ) {
    			Util.showToastResId(this, R.string.changing_direction);
    		}
    		advanceTweet(1);
    	}
    }
    
    private void startReply() {
    	// Goes to the reply page, then comes back.
    	Intent intent = new Intent(this, TwitterReplyComposer.class);
    	// The composer receives the tweet id under "id" and the author serialized by Gson under
    	// "user"; no result is requested back.
    	Tweet tweet = tweets.get(tweetIndex);
    	Log.v("TwitterReviewer", "Starting composer to reply to tweet ID "+tweet.id);
    	intent.putExtra("id", tweet.id);
    	intent.putExtra("user", new Gson().toJson(tweet.user));
    	startActivity(intent);
    }
    
    private void confirmRetweet() {
    	if( tweets == null ) {
    		return;
    	}
    	// Asks a yes/no question from yes_no.txt, and any answer other than the exact yes phrase
    	// counts as cancel. On error the whole question is asked again, spoken query included, for
    	// any error code, until retryCount reaches 4.
    	_tts.interrupt();
    	_speechRec.cancelAll();
    	_tts.speak(R.string.retweet_query, new Runnable() {
    		public void run() {
    			_speechRec.listenForMenuItem("yes_no.txt", new SpeechRecognizerInterface.MenuListener() {
    				public void onMenuItemReceived(String spokenItem) {
    					if( spokenItem.equals(getString(R.string.spoken_yes)) ) {
    						performRetweet();
    					} else {
    						// Assume the user wants to cancel.
    						_tts.speak(R.string.cancelled, new Runnable() {
    							public void run() {
    								startListeningForTrigger();
    							}
    						});
    					}
    				}
    				
    				public void onError(int error, String message) {
    					retryCount++;
    					if( retryCount < 4 ) {
    						_tts.speak(getString(R.string.didnt_hear_anything), new Runnable() {
    							public void run() {
    								confirmRetweet();
    							}
    						});
    					} else {
    						showError(error, message);
    					}
    				}
    			});
    		}
    	});
    }
    
    private void performRetweet() {
    	// A lost login ends the activity, whereas a network or Twitter failure further down only
    	// returns to trigger listening.
    	if( !TwitterUtil.isLoggedIn(this) ) {
    		_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
    			public void run() {
    				finish();
    			}
    		});
    		return;
    	}
    	
    	// Get the Twitter session and status service.
    	TwitterSession session = 
    		TwitterCore.getInstance().getSessionManager().getActiveSession();
    	StatusesService statusService = TwitterCore.getInstance().getApiClient(session).
    		getStatusesService();
    	if( statusService == null ) {
    		// This should never happen.
			Log.e("TwitterReviewer","Statuses service is null when handling retweet.");
			_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
    			public void run() {
    				finish();
    			}
    		});
			return;
    	}
    	
    	// Send the retweet command to twitter.
    	Log.v("TwitterReviewer","Attempting to retweet.");
    	// The id is read from tweetIndex when the call is built, so moving to another tweet while
    	// the request is pending does not change which tweet is retweeted.
    	Call<Tweet> call = statusService.retweet(tweets.get(tweetIndex).id, true);
    	// The progress dialog and spoken notice appear only if the request is still running after
    	// 1000 ms. Both callbacks stop the timer first, so a fast reply never shows them.
    	final GuardTimer progressTimer = new GuardTimer().start(1000, new Runnable() {
			public void run() {
				showBasicProgressDialog(getString(R.string.processing));
				_tts.speak(R.string.processing_read, null);
			}
		});
    	// Success and both failure paths return to trigger listening; autoPlay is left as it was
    	// and no advance is scheduled.
    	call.enqueue(new Callback<Tweet>() {
    		public void success(Result<Tweet> result) {
    			progressTimer.stop();
    			Log.i("TwitterReviewer", "Successfully retweeted this tweet: "+
    				result.data.text);
    			hideBasicProgressDialog();
    			_tts.speak(R.string.has_been_retweeted, new Runnable() {
    				public void run() {
    					startListeningForTrigger();
    				}
    			});
    		}
    		
    		public void failure(TwitterException error) {
    			progressTimer.stop();
    			Log.d("TwitterReviewer", "Unable to retweet tweet.", error);
    			hideBasicProgressDialog();
    			if( TwitterUtil.isNetworkError(error) ) {
    				_tts.speak(R.string.cant_retweet_tweet_internet, new Runnable() {
    					public void run() {
    						startListeningForTrigger();
    					}
    				});
    			} else {
    				Log.e("TwitterReviewer","Twitter rejected retweet command.", error);
    				_tts.speak(TwitterUtil.getErrorMessage(TwitterReviewer.this, error),
    					new Runnable() {
    						public void run() {
    							startListeningForTrigger();
    						}
    					}
    				);
    			}
    		}
    	});
    }
    
    private void likeTweet() {
    	if( tweets == null ) {
    		return;
    	}
    	// Speech is cut off before the login check, so a logged-out user hears only the
    	// not-logged-in message before the activity finishes.
    	_tts.interrupt();
    	_speechRec.cancelAll();
    	
    	if( !TwitterUtil.isLoggedIn(this) ) {
    		_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
    			public void run() {
    				finish();
    			}
    		});
    		return;
    	}
    	
    	// Get the Twitter session and favorite service.
    	TwitterSession session = 
    		TwitterCore.getInstance().getSessionManager().getActiveSession();
    	FavoriteService favService = TwitterCore.getInstance().getApiClient(session).
    		getFavoriteService();
    	if( favService == null ) {
    		// This should never happen.
			Log.e("TwitterReviewer","Favorites service is null when handling like command.");
			_tts.speak(R.string.not_logged_into_twitter2, new Runnable() {
    			public void run() {
    				finish();
    			}
    		});
			return;
    	}
    	
    	// Send the Like command to twitter.
    	Log.v("TwitterReviewer","Attempting to like tweet.");
    	// Sent at once, with no spoken confirmation, for the tweet at tweetIndex. The progress
    	// timer and callbacks then follow the same pattern as performRetweet.
    	Call<Tweet> call = favService.create(tweets.get(tweetIndex).id, false);
    	final GuardTimer progressTimer = new GuardTimer().start(1000, new Runnable() {
			public void run() {
				showBasicProgressDialog(getString(R.string.processing));
				_tts.speak(R.string.processing_read, null);
			}
		});
    	call.enqueue(new Callback<Tweet>() {
    		public void success(Result<Tweet> result) {
    			progressTimer.stop();
    			Log.i("TwitterReviewer", "Successfully liked this tweet: "+
    				result.data.text);
    			hideBasicProgressDialog();
    			_tts.speak(R.string.tweet_liked, new Runnable() {
    				public void run() {
    					startListeningForTrigger();
    				}
    			});
    		}
    		
    		public void failure(TwitterException error) {
    			progressTimer.stop();
    			Log.d("TwitterReviewer", "Unable to like tweet.", error);
    			hideBasicProgressDialog();
    			if( TwitterUtil.isNetworkError(error) ) {
    				_tts.speak(R.string.cant_like_tweet_internet, new Runnable() {
    					public void run() {
    						startListeningForTrigger();
    					}
    				});
    			} else {
    				Log.e("TwitterReviewer","Twitter rejected like command.", error);
    				_tts.speak(TwitterUtil.getErrorMessage(TwitterReviewer.this, error),
    					new Runnable() {
    						public void run() {
    							startListeningForTrigger();
    						}
    					}
    				);
    			}
    		}
    	});
    }
    
    private void resumePlayback() {
    	if( tweets == null ) {
    		return;
    	}
    	// Switches to auto play and moves straight to index+1 rather than rereading the current
    	// tweet; at the last tweet that advance ends the activity.
    	_tts.interrupt();
    	_speechRec.cancelAll();
    	autoPlay = true;
    	pauseCancelContainer.setVisibility(View.VISIBLE);
    	swipeInstructions.setVisibility(View.VISIBLE);
		playCancelContainer.setVisibility(View.GONE);
		replyLikeContainer.setVisibility(View.GONE);
		showListeningBar(ListeningState.DISABLED);
		advanceTweet(1);
    }
    
    /* Called when the phone orientation changes. 
     * 
     * @see com.quatevio.android.udm.UdmActivity#onOrientationChanged()
     */
    public void onOrientationChanged() {
    	// After the superclass switches layouts, the earlier view references belong to the old
    	// layout, so each one is looked up again.
    	super.onOrientationChanged();
    	
    	// We must remap our views.
    	topBarMessage = (TextView) findViewById(R.id.twitter_reviewer_top_bar_message);
		bubbleMessage = (TextView) findViewById(R.id.text_message_bubble_message);
		bubblePrompt = (TextView) findViewById(R.id.text_message_bubble_prompt);
		pauseCancelContainer = findViewById(R.id.twitter_reviewer_pause_cancel_button_container);
		playCancelContainer = findViewById(R.id.twitter_reviewer_play_cancel_button_container);
		replyLikeContainer = findViewById(R.id.twitter_reviewer_reply_like_button_container);
		swipeInstructions = (TextView) findViewById(R.id.twitter_reviewer_swipe_instructions);
		topBarImage = (ImageView) findViewById(R.id.twitter_reviewer_top_bar_image);
		
		// Make sure that the displayed bubbles match what was there before. This is
		// posted to the handler so that the latest versions of the bubble views are used.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// The prompt bubble is checked first, and each bubble is restored with the side it
				// came from: incoming for the prompt, outgoing for the message.
				if( bubblePrompt != null && bubblePrompt.getVisibility() == View.VISIBLE ) {
					showMessage(bubblePrompt.getText().toString(), true);
				} else if( bubbleMessage != null && bubbleMessage.getVisibility() == View.VISIBLE ) {
					showMessage(bubbleMessage.getText().toString(), false);
				}
			}
		});
    }
    
    /* Called on the way to the home screen, or when the user exits. */
    public void onPause() {
    	// Everything that could speak or advance is stopped before super.onPause. Afterwards any
    	// pause not caused by finishing or a screen lock finishes the activity, which includes
    	// starting another activity such as the reply composer.
    	_speechRec.cancelAll();
    	_tts.interrupt();
    	guardTimer.stop();
    	hideBasicProgressDialog();
    	super.onPause();
    	if( !isFinishing() && !Util.isScreenLocked(this) ) {
    		finish();
    	}
    }
    
    public void onDestroy() {
    	Log.v("TwitterReviewer","Activity is exiting.");
    	super.onDestroy();
    }

}
