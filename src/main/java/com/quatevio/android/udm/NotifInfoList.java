/*
 * Builds a static catalogue of tip notifications keyed by string, plus a list of those keys that
 * Notifier walks when it picks what to show. Each entry has title, body and tip string resources,
 * and may have a priority checker and an applicability checker. init() fills the map and then
 * copies its keys into the search list, so both fields are null until init() has run, and each
 * later call replaces them. The checkers do not run here. They run when Notifier calls them, so
 * they read message lists, play times, preferences and installed packages as they are at that
 * moment.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NotifInfoList {
	/** Maps string names of notifications (used in code only) to information about them. */
	public static HashMap<String,NotifInfo> _notifInfo;
	
	/** This defines the order in which we search for notifications. It is set up in 
	 * init(), below. */
	public static ArrayList<String> _searchOrder;
	
	/** Sets up the notification information and the search order. */
	public static void init(final Context context) {
		// The hangouts applicability checker reads its flag from these preferences on every call,
		// not once here. A later change to that preference is therefore seen without calling
		// init() again.
		final SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		_notifInfo = new HashMap<String,NotifInfo>();
		
		// The first six entries set no priority checker, so Notifier's priority search skips them
		// and only its regular search can choose them.
		_notifInfo.put("text_and_drive", new NotifInfo(R.string.text_and_drive)
			.setText(R.string.text_and_drive2)
			.setTipText(R.string.how_to_text));
		
		_notifInfo.put("phone_by_voice", new NotifInfo(R.string.phone_by_voice)
			.setText(R.string.phone_by_voice2)
			.setTipText(R.string.how_to_call));
		
		_notifInfo.put("navigate_by_voice", new NotifInfo(R.string.navigate_by_voice)
			.setText(R.string.navigate_by_voice2)
			.setTipText(R.string.navigate_how_to));
		
		_notifInfo.put("music_by_voice", new NotifInfo(R.string.music_by_voice)
			.setText(R.string.music_by_voice2)
			.setTipText(R.string.music_how_to));
		
		_notifInfo.put("group_texting", new NotifInfo(R.string.group_texting)
			.setText(R.string.find_out_how)
			.setTipText(R.string.group_texting_how_to));
		
		_notifInfo.put("voice_messages", new NotifInfo(R.string.voice_messages)
			.setText(R.string.voice_messages2)
			.setTipText(R.string.voice_messages_how_to));
		
		_notifInfo.put("fb_messenger", new NotifInfo(R.string.fb_messenger)
			.setText(R.string.fb_messenger2)
			.setTipText(R.string.fb_messenger_how_to)
			.setAddOnRequirement(true)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					// High priority only when the list is non-empty and the message at its last
					// index is less than 259200000 ms (3 days) old. For example, a message stamped
					// 2 days ago gives 172800000 < 259200000, so the result is true. An empty list
					// returns false without calling getMessage.
					if (FacebookMessageList.getMessageCount() > 0) {
						FacebookMessageList.MessageInfo message =
							FacebookMessageList.getMessage(
								FacebookMessageList.getMessageCount()-1);
						if (System.currentTimeMillis() - message.timestamp
							< 259200000L) {
							return true;
						}
					}
					return false;
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					// Applicable only while the given package is installed. The check repeats on
					// every call, so removing the app drops this entry from the regular search.
					return isPackageInstalled(context, 
						"com.facebook.orca");
				}
			}));
	
		// Follows the same pattern as fb_messenger, but uses its own message list and package
		// name.
		_notifInfo.put("whatsapp_messaging", new NotifInfo(R.string.whatsapp_messaging)
			.setText(R.string.whatsapp_messaging2)
			.setTipText(R.string.whatsapp_messaging_how_to)
			.setAddOnRequirement(true)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					if (WhatsAppMessageList.getMessageCount() > 0) {
						WhatsAppMessageList.MessageInfo message = WhatsAppMessageList.getMessage(
							WhatsAppMessageList.getMessageCount()-1);
						if (System.currentTimeMillis() - message.timestamp < 259200000L) {
							return true;
						}
					}
					return false;
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, 
						"com.whatsapp");
				}
			}));
	
		_notifInfo.put("hangouts_messaging", new NotifInfo(R.string.hangouts_messaging)
			.setText(R.string.hangouts_messaging2)
			.setTipText(R.string.hangouts_messaging_how_to)
			.setAddOnRequirement(true)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					if (HangoutsMessageList.getMessageCount() > 0) {
						HangoutsMessageList.MessageInfo message = 
							HangoutsMessageList.getMessage(
							HangoutsMessageList.getMessageCount()-1);
						if (System.currentTimeMillis() - message.timestamp < 259200000L) {
							return true;
						}
					}
					return false;
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					// Both conditions must hold. When the preference is absent, its default of
					// false makes the entry inapplicable even with the package installed.
					return (isPackageInstalled(context, 
						"com.google.android.talk"))
						&& (prefs.getBoolean("was_hangouts_message_received", false));
				}
			}));
		
		// The three entries built on TwitterMessageList (tweet_review, tweet_sending,
		// twitter_messaging) have identical checkers, so they become high priority together.
		// Notifier skips any key among the last four shown, so they are offered in turn rather
		// than one repeatedly.
		_notifInfo.put("tweet_review", new NotifInfo(R.string.tweet_review)
			.setText(R.string.find_out_how)
			.setTipText(R.string.tweet_review_how_to)
			.setAddOnRequirement(true)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					if (TwitterMessageList.getMessageCount() > 0) {
						TwitterMessageList.MessageInfo message =
							TwitterMessageList.getMessage(
							TwitterMessageList.getMessageCount()-1);
						if (System.currentTimeMillis() - message.timestamp < 259200000L) {
							return true;
						}
					}
					return false;
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, 
						"com.twitter.android");
				}
			}));
		
		_notifInfo.put("tweet_sending", new NotifInfo(R.string.tweet_sending)
			.setText(R.string.find_out_how)
			.setTipText(R.string.tweet_sending_how_to)
			.setAddOnRequirement(true)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					if (TwitterMessageList.getMessageCount() > 0) {
						TwitterMessageList.MessageInfo message =
							TwitterMessageList.getMessage(
							TwitterMessageList.getMessageCount()-1);
						if (System.currentTimeMillis() - message.timestamp < 259200000L) {
							return true;
						}
					}
					return false;
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, 
						"com.twitter.android");
				}
			}));
		
		_notifInfo.put("twitter_messaging", new NotifInfo(R.string.twitter_messaging)
			.setText(R.string.twitter_messaging2)
			.setTipText(R.string.twitter_messaging_how_to)
			.setAddOnRequirement(true)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					if (TwitterMessageList.getMessageCount() > 0) {
						TwitterMessageList.MessageInfo message =
							TwitterMessageList.getMessage(
							TwitterMessageList.getMessageCount()-1);
						if (System.currentTimeMillis() - message.timestamp < 259200000L) {
							return true;
						}
					}
					return false;
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, 
						"com.twitter.android");
				}
			}));

		// The music entries call no setAddOnRequirement. Each is high priority when its package
		// has a recorded last play time within 345600000 ms (4 days); a play 5 days ago gives
		// 432000000, which is not less, so the result is false.
		_notifInfo.put("control_pandora", new NotifInfo(R.string.control_pandora)
			.setText(R.string.control_pandora2)
			.setTipText(R.string.pandora_how_to)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					// The lookup yields null for a package with no recorded play. The null test
					// then returns false before the subtraction would unbox the value.
					Long lastPlayTime = MusicPlayers._lastPlayTime.get(
						"com.pandora.android");
					return (
						(lastPlayTime != null)
						&& 
						(System.currentTimeMillis() - lastPlayTime 
							< 345600000L)
					);
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, "com.pandora.android");
				}
			}));
	
		_notifInfo.put("control_spotify", new NotifInfo(R.string.control_spotify)
			.setText(R.string.find_out_how)
			.setTipText(R.string.spotify_how_to)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					Long lastPlayTime = MusicPlayers._lastPlayTime.get(
						"com.spotify.music");
					return (
						(lastPlayTime != null)
						&& 
						(System.currentTimeMillis() - lastPlayTime < 345600000L)
					);
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, "com.spotify.music");
				}
			}));
	
		_notifInfo.put("control_iheart", new NotifInfo(R.string.control_iheart)
			.setText(R.string.find_out_how)
			.setTipText(R.string.iheart_how_to)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					Long lastPlayTime = MusicPlayers._lastPlayTime.get(
						"com.clearchannel.iheartradio.controller");
					return (
						(lastPlayTime != null)
						&& 
						(System.currentTimeMillis() - lastPlayTime < 345600000L)
					);
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, 
						"com.clearchannel.iheartradio.controller");
				}
			}));
		
		_notifInfo.put("control_tunein", new NotifInfo(R.string.control_tunein)
			.setText(R.string.control_tunein2)
			.setTipText(R.string.tunein_how_to)
			.setPriorityChecker(new NotifInfo.PriorityChecker() {
				@Override
				public boolean checkForHighPriority() {
					Long lastPlayTime = MusicPlayers._lastPlayTime.get(
						"tunein.player");
					return (
						(lastPlayTime != null)
						&& 
						(System.currentTimeMillis() - lastPlayTime < 345600000L)
					);
				}
			})
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return isPackageInstalled(context, "tunein.player");
				}
			}));
	
		// The last four entries call setAlexaRequirement(true) and set no priority checker, so
		// only the regular search can pick them.
		_notifInfo.put("listen_to_kindle", new NotifInfo(R.string.listen_to_kindle)
			.setText(R.string.find_out_how)
			.setTipText(R.string.kindle_how_to)
			.setAlexaRequirement(true)
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					// SDK_INT > 20 means API level 21 or later. On older devices this entry is
					// never applicable.
					return Build.VERSION.SDK_INT > 20;
				}
			}));
		
		_notifInfo.put("news_and_weather", new NotifInfo(R.string.news_and_weather)
			.setText(R.string.learn_more)
			.setTipText(R.string.news_how_to)
			.setAlexaRequirement(true)
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return Build.VERSION.SDK_INT > 20;
				}
			}));
		
		_notifInfo.put("sports_updates", new NotifInfo(R.string.sports_updates)
			.setText(R.string.find_out_how)
			.setTipText(R.string.sports_how_to)
			.setAlexaRequirement(true)
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return Build.VERSION.SDK_INT > 20;
				}
			}));
		
		_notifInfo.put("calendar_access", new NotifInfo(R.string.calendar_access)
			.setText(R.string.find_out_how)
			.setTipText(R.string.calendar_how_to)
			.setAlexaRequirement(true)
			.setApplicabilityChecker(new NotifInfo.ApplicabilityChecker() {
				@Override
				public boolean isApplicable() {
					return Build.VERSION.SDK_INT > 20;
				}
			}));
		
		// Set up the search order from the keys of the notification map.
		Set<String> key_set = _notifInfo.keySet();
		// A HashMap key set has no defined iteration order, and it does not follow the insertion
		// order above. Notifier starts its search just after the index of the last shown key, so
		// the order produced here decides which tip follows which.
		_searchOrder = new ArrayList<String>();
		Log.v("NotifInfoList", "Setting Notification Search Order:");
		// Each key is logged as it is appended, so the log records the exact order Notifier will
		// search.
		for (String key: key_set) {
			Log.v("NotifInfoList", "  - " + key);
			_searchOrder.add(key);
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is not installed, and that
	 * case maps to false. Any other exception propagates to the caller.
	 */
	private static boolean isPackageInstalled(final Context context, final String package_name) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getApplicationInfo(package_name, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
