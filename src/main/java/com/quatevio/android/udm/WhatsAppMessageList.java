package com.quatevio.android.udm;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/* A class that keeps track of incoming WhatsApp messages.
 * This is where we store all of the relevant information we need
 * about a WhatsApp message and the corresponding sender.
 * 
 * Note: This keeps track of contacts by the names from notifications,
 * so we may not always be able to find a matching contact name.
 */
public class WhatsAppMessageList {

	private static String logTag = "WhatsAppMessageList";
	
	/**
	 * One entry per conversation: the group name for group messages, otherwise the sender's name.
	 * Each new message overwrites the reply fields, so they always point at the latest
	 * notification.
	 */
	public static class ContactInfo {
		public String name;
		public NotificationCompat.Action replyAction;
		public String resultKey;
		public Bitmap icon;
		
		// The name of the sender of the most recent message from this contact.
		public String secondaryContactName;
		
		// Set to true if we found a match based on secondaryContactName
		public boolean matchedBySecondaryContact = false;
	}
	/**
	 * Keyed by lowercase contact name. It is static, so entries last only as long as the process.
	 */
	private static HashMap<String, ContactInfo> contactsByName;
	
	public static class MessageInfo {
		public String linkedContactName;    // The name of the contact in 'contactsByName'
		public String senderName;           // The name of the sender.  Same as ContactInfo.secondaryContactName
		public String receiverName;         // The name of the group (not valid if not a group message)
		public String text;
		public Bitmap icon;
		public long timestamp;              // Timestamp in millis
	}
	/**
	 * Entries are only appended, and a message's index here is its MessageNum. Removing or
	 * reordering entries would break stored numbers.
	 */
	private static ArrayList<MessageInfo> messages;
	
	/**
	 * Called at the top of every public method, since any of them may be the first call.
	 */
	private static void ensureCollectionsInitialized() {
		if (contactsByName == null) {
			contactsByName = new HashMap<String, ContactInfo>();
		}
		if (messages == null) {
			messages = new ArrayList<MessageInfo>();
		}
	}
	
	/* Store a new incoming WhatsApp message.
	 * "name" is the name of the person who sent the message.
	 *  If "group_name" is valid, then it's the name of the group.
	 * Returns the "MessageNum" which must be used to retrieve the contents later.
	 */
	public static int storeIncomingMessage(String name, String group_name, String text, Bitmap icon,
			NotificationCompat.Action replyAction, String resultKey) {
		ensureCollectionsInitialized();
		String contact_name;
		// A valid group name takes priority, so all members of a group share one ContactInfo.
		if (Util.isValid(group_name)) {
			contact_name = group_name;
		} else {
			contact_name = name;
		}
		String contact_key = contact_name.toLowerCase();
		
		// If we already have this contact, update its info.
		// Otherwise, create a new ContactInfo.
		if (contactsByName.containsKey(contact_key)) {
			contactsByName.get(contact_key).replyAction = replyAction;
			contactsByName.get(contact_key).resultKey = resultKey;
			contactsByName.get(contact_key).icon = icon;
			contactsByName.get(contact_key).secondaryContactName = name;
		} else {
			ContactInfo cinfo = new ContactInfo();
			cinfo.replyAction = replyAction;
			cinfo.resultKey = resultKey;
			cinfo.icon = icon;
			cinfo.name = contact_name;
			cinfo.secondaryContactName = name;
			contactsByName.put(contact_key, cinfo);
		}
		
		// Save the message at the end of the list
		MessageInfo minfo = new MessageInfo();
		// The lowercase key is stored, so findContact(linkedContactName) succeeds on the first try
		// while the entry exists.
		minfo.linkedContactName = contact_key;
		minfo.senderName = name;
		minfo.receiverName = group_name;
		minfo.text = text;
		minfo.icon = icon;
		minfo.timestamp = System.currentTimeMillis();
		messages.add(minfo);
		// MessageNums start at 0, so the first message stored returns 0.
		int message_num = messages.size() - 1;
		
		Log.v(logTag, "Stored new message from " + name + "; Message Num: " + message_num);
		return message_num;
	}
	
	// Get info for the specified message. Returns null if there is no such message.
	public static MessageInfo getMessage(int message_num) {
		ensureCollectionsInitialized();
		if (message_num >=0 && message_num < messages.size()) {
			return messages.get(message_num);
		} else {
			Log.e(logTag, "Attempt made to get message number " + message_num + ", which does not exit.");
			return null;
		}
	}
	
	public static int getMessageCount() {
		ensureCollectionsInitialized();
		return messages.size();
	}
	
	/* Search for contact info matching the specified name. A match will be found if the given name
	 * is a substring of one of the contacts (or vice versa). Also, a match will be found if the given
	 * name is a substring of, or contains, the secondary contact name of one of the contacts.
	 */
	public static ContactInfo findContact(String name) {
		
		ensureCollectionsInitialized();
		
		// Try 1: Looking for an exact match of the primary contact name.
		String lower_name = name.toLowerCase();
		if (contactsByName.containsKey(lower_name)) {
			return contactsByName.get(lower_name);
		}
		
		// Try 2: See if any contact names contain "name".  This could get "john" and "johnson"
		// mixed up, but this should be rare.
		for (String one_name : contactsByName.keySet()) {
			if (one_name.contains(lower_name)) {
				return contactsByName.get(one_name);
			}
		}
		
		// Try 3: See if "name" contains any contact names.
		for (String one_name : contactsByName.keySet()) {
			if (lower_name.contains(one_name)) {
				return contactsByName.get(one_name);
			}
		}
		
		// Tries 4-6: Check against "secondary" names.
		
		// Try 4: For exact matches.
		for (String one_name : contactsByName.keySet()) {
			ContactInfo cinfo = contactsByName.get(one_name);
			if (cinfo.secondaryContactName.equals(name)) {
				// This flag is set on the stored entry and nothing here clears it, so it stays
				// true for later lookups of the same contact.
				cinfo.matchedBySecondaryContact = true;
				return cinfo;
			}
		}
		
		// Try 5: Looking if any secondary names contain 'name' as a substring.
		for (String one_name : contactsByName.keySet()) {
			ContactInfo cinfo = contactsByName.get(one_name);
			if (cinfo.secondaryContactName.contains(name)) {
				cinfo.matchedBySecondaryContact = true;
				return cinfo;
			}
		}
		
		// Try 6: Seeing if 'name' contains any secondary contact names.
		for (String one_name : contactsByName.keySet()) {
			ContactInfo cinfo = contactsByName.get(one_name);
			if (name.contains(cinfo.secondaryContactName)) {
				cinfo.matchedBySecondaryContact = true;
				return cinfo;
			}
		}
		
		return null;
	}
	
	/* Search for contact info matching a string array. This is for matching group conversations,
	 * where the contact name is a comma-separated list of names. A match is found if the contact
	 * name has the same number of names as the array and all of them are in the array.
	 */
	public static ContactInfo findGroupContact(String names[]) {
		
		ensureCollectionsInitialized();
		
		HashSet<String> name_set = new HashSet<String>();
		for (String name : names) {
			// Lowercased so the names compare equal to the lowercase map keys.
			name_set.add(name.toLowerCase());
		}
		for (String one_name : contactsByName.keySet()) {
			// For example, the key "ann, bob" becomes ["ann","bob"] and matches {"Bob","Ann"}.
			// Order does not matter, but the counts must be equal.
			String sub_names[] = one_name.split(",\\s*");   // Splits at commas and strips the spaces
			if (sub_names.length == names.length) {
				// They are both the same size. See if they are all in the 'name_set'.
				boolean all_found = true;
				for (String sub_name : sub_names) {
					if (!name_set.contains(sub_name)) {
						all_found = false;
						break;
					}
				}
				if (all_found) {
					return contactsByName.get(one_name);
				}
			}
		}
		
		return null;
	}
}
