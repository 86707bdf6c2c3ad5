package com.quatevio.android.udm;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class is a repository for info on received tweets.
 *
 */
public class TwitterMessageList {
	private static String logTag = "TwitterMessageList";
	
	/*
	 * contacts:  HashMap mapping names in lower-case to ContactInfo objects.  These
	 *            are the most recent handles to the NotificationCompat.Action objects for each contact, which we use to
	 *            reply to tweets.
	 */
	private static HashMap<String,ContactInfo> contacts;
	
	/*
	 * messages: List of message info.  The messages are in order of when they
	 *           were received, with the oldest first.
	 */
	private static ArrayList<MessageInfo> messages;
	
	// The time we received the last tweet, stored as a Java long.
	private static long lastMessageTime;
	
	/**
	 * This method makes sure this class is properly initialized.
	 */
	private static void ensureInitialized() {
		// This state is static, so it is shared across the whole process. Entries are only ever
		// added, never removed.
		if (contacts == null) {
			contacts = new HashMap<String,ContactInfo>();
		}
		if (messages == null) {
			messages = new ArrayList<MessageInfo>();
		}
	}
	
	/**
	 * This method is called when we receive a new tweet.  It will store all the
	 * needed info in this class.
	 * 
	 * @param senderName
	 *            -- Name of the person or group that sent the tweet.
	 * @param receiverName
	 *            -- Name of the receiver.  If it's a one-on-one conversation,
     *            this would be the Twitter handle of the receiver.  If this is
     *            a group conversation, this would be a comma-separated list of
     *            group members.
	 * @param text
	 *            -- The text of the tweet.
	 * @param icon
	 *            -- An icon associated with the sender, if available. 
     *
     * @param replyAction
     *            -- Used to reply to the tweet.
     *
	 * @param resultKey
	 *            -- This is the key in the bundle that we get back from a reply
     *            notification.
	 * 
	 * @return
	 *            Message number for retrieval from the TwitterMessageList class.
	 */
	public static int storeIncomingMessage(String senderName, String receiverName, 
            String text, Bitmap icon, NotificationCompat.Action replyAction, String resultKey) {
		ensureInitialized();
		
		// Find the name of the contact we need to link back to, and its lowercase key.
		String contactName = senderName;
		// A valid receiver, either a handle or a comma-separated group list, takes precedence over
		// the sender. This lets a group reply go back to the whole group.
		if (Util.isValid(receiverName)) contactName = receiverName;
		// Keys are lowercase so lookups ignore case. ContactInfo.name keeps the original case.
		String targetName = contactName.toLowerCase();
		
		// Update information on the contact:
		if (contacts.containsKey(targetName)) {
			// For a known contact, only the reply action, result key and icon are refreshed. The
			// name keeps the case it had when first stored.
			contacts.get(targetName).replyAction = replyAction;
			contacts.get(targetName).resultKey = resultKey;
			contacts.get(targetName).icon = icon;
        } else {
			ContactInfo contact = new ContactInfo();
			contact.replyAction = replyAction;
			contact.resultKey = resultKey;
			contact.icon = icon;
			contact.name = contactName;
			contacts.put(targetName, contact);
		}
		
		// Check if this is a duplicate of the last message.  If so, we keep the
		// contact's latest NotificationCompat.Action and do not store the message
		// again.  To avoid dropping a real repeated tweet, only messages received
		// within 2 seconds of the last one count as duplicates.
		String possibleDup = senderName + " / " + text;
		// A message counts as a duplicate only if it matches the last stored sender and text and
		// arrives less than 2000 ms after it. A duplicate does not refresh lastMessageTime, so a
		// run of repeats is timed from the stored copy.
		if (messages.size() > 0) {
			MessageInfo lastMsg = messages.get(messages.size() - 1);
			String lastDescription = lastMsg.senderName + " / " + lastMsg.text;
			long duration = System.currentTimeMillis() - lastMessageTime;
			if (lastDescription.equals(possibleDup) && duration < 2000L) {
				Log.d(logTag, "Ignoring duplicate message, but using the most recent instance of NotificationCompat.Action.");
				return messages.size() - 1;
			}
		}
		
		// Store info on the sender:
		MessageInfo msg = new MessageInfo();
		// This is the lowercase key, so it can be looked up in contacts directly.
		msg.linkedContactName = targetName;
		msg.senderName = senderName;
		msg.receiverName = receiverName;
		msg.text = text;
		msg.icon = icon;
		msg.timestamp = System.currentTimeMillis();
		messages.add(msg);
		
		// The message number is the list index. Because the list is only appended to, a returned
		// number keeps pointing at the same message.
		int msgNum = messages.size() - 1;
		Log.v(logTag, "Stored new message from " + senderName + "; Message Num: " + msgNum);
		lastMessageTime = System.currentTimeMillis();
		return msgNum;
	}
	
	/**
	 * Get the info on a message.
	 * 
	 * @param msgNum
	 *            -- Message number to retrieve.
	 * 
	 * @return
	 *            The message info, or null if there is no such message.
	 */
	public static MessageInfo getMessage(int msgNum) {
		ensureInitialized();
		// Valid numbers run from 0 to size-1. Anything else yields null.
		if (msgNum >= 0 && msgNum < messages.size()) {
			return messages.get(msgNum);
		} else {
			Log.e(logTag, "Attempt made to get message number " + msgNum + ", which does not exit.");
			return null;
		}
	}
	
	/**
	 * @return
	 *            Returns the number of messages stored.
	 */
	public static int getMessageCount() {
		ensureInitialized();
		return messages.size();
	}
	
	/**
	 * This method searches for a matching name in our database.
	 * 
	 * @param contactName
	 *            -- Name of the contact.
	 * 
	 * @return
	 *            Returns info on the contact.  If the contact is not found, we will
	 *            return null.
	 */
	public static ContactInfo findContact(String contactName) {
		ensureInitialized();
		// Matching ignores case because every key was stored in lowercase.
		contactName = contactName.toLowerCase();
		
		// First check for an exact match:
		if (contacts.containsKey(contactName)) {
			return contacts.get(contactName);
		}
		
		// Now enumerate through the keys in our HashMap, and look for
		// a contact name that contains the contact.
		for (String key : contacts.keySet()) {
			if (key.contains(contactName)) {
				return contacts.get(key);
			}
		}
		
		// Now look for our key in the HashMap keys that is contained in the contact name.
		for (String key : contacts.keySet()) {
			if (contactName.contains(key)) {
				return contacts.get(key);
			}
		}
		
		// Unable to find the name.
		return null;
	}
	
	/**
	 * This method searches for a matching group name in our database.
	 * 
	 * @param names
	 *            -- List of names in the group.
	 * 
	 * @return
	 *            Returns info on the contact.  If the contact is not found, we will
	 *            return null.
	 */
	public static ContactInfo findGroupContact(String[] names) {
        ensureInitialized();

        // Copy all of the input names into a HashSet, in lower
        // case.
        HashSet<String> nameSet = new HashSet<String>();
        for (String s : names) {
            nameSet.add(s.toLowerCase());
        }

        // Now loop through all the entities in our hash map. We need
        // an exact match:
        for (String key : contacts.keySet()) {
            // Keys split on a comma plus optional whitespace, so "alice, bob" gives ["alice",
            // "bob"].
            String[] pieces = key.split(",\\s*");

            // If we have the same number of handles in each list, look
            // for an entry that matches. We assume no duplicates.
            if (pieces.length == names.length) {
                boolean match = true;
                for (String s : pieces) {
                    if (!nameSet.contains(s)) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    return contacts.get(key);
                }
            }
        }

        return null;
	}
	
	/**
	 * There is one entry per lowercase contact key. Its reply fields are overwritten by each newer
	 * message from that contact.
	 */
	public static class ContactInfo {
		// Name of the contact, in its original case:
		public String name;
		
		// The following variable is the key in the bundle used to reply to a
		// tweet, via the NotificationCompat.Action.
		public String resultKey;
		
		// The following defines how to reply to a tweet.
		public NotificationCompat.Action replyAction;
		
		// An icon to go with the contact:
		public Bitmap icon;
	}
	
	/**
	 * There is one entry per stored tweet. Nothing in this class changes it after it is added.
	 */
	public static class MessageInfo {
		// Name of the sender of the tweet.  This is the handle of the sender.
		public String senderName;
		
		// Name of the receiver.  If it's a one one one conversation, this would be
		// the Twitter handle of the receiver.  If this is a group conversation, this
		// would be a comma-separated list of group members.
		public String receiverName;
		
		// Contents of the message.
		public String text;
		
		// Need a timestamp.
		public long timestamp;

	    // An icon to go with the contact:
		public Bitmap icon;
		
		// We get this from the ContactInfo:
		public String linkedContactName;
	}
}
