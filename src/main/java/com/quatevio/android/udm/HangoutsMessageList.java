package com.quatevio.android.udm;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class manages lists of Hangouts messages and contacts. In order to send replies to
 * Hangouts messages, we need to keep the reply action information.
 * <p>
 * In this class, a "contact" is with respect to our app. These can be either conversations
 * or individual people.
 * <p>
 * This does not cache ContactInfo objects to the local database; they are kept in memory only.
 */
public class HangoutsMessageList {

    private static String logTag = "HangoutsMessageList";
    private static HashMap<String, ContactInfo> contactsByName;
    private static ArrayList<MessageInfo> messages;

    private static void ensureInitialized() {
        if ( contactsByName == null ) {
            contactsByName = new HashMap<>();
        }
        if ( messages == null ) {
            messages = new ArrayList<>();
        }
    }

    /**
     * Stores an incoming message into the list. The message comes with a reply action, which.
     * is stored in the contacts list. If the contact already exists in the list, It replaces
     * that contact with the info given here.
     * @param sender    the sender, or contact if no receiver
     * @param receiver  the receiver, or null if a message to us
     * @param text      the text of the message
     * @param icon      the picture
     * @param replyAction the notification action used to reply
     * @param resultKey the remote input key for the reply text
     * @return the message number
     */
    public static int storeIncomingMessage(String sender, String receiver, String text, Bitmap icon, NotificationCompat.Action replyAction, String resultKey) {
        ensureInitialized();

        String contactName;
        if ( Util.isValid(receiver) ) {
            contactName = receiver;
        } else {
            contactName = sender;
        }
        String key = contactName.toLowerCase();
        if ( contactsByName.containsKey(key) ) {
            // Update the reply action, result key, and icon of the existing contact.
            contactsByName.get(key).replyAction = replyAction;
            contactsByName.get(key).resultKey = resultKey;
            contactsByName.get(key).icon = icon;
        } else {
            ContactInfo c = new ContactInfo();
            c.replyAction = replyAction;
            c.resultKey = resultKey;
            c.icon = icon;
            c.name = contactName;
            contactsByName.put(key, c);
        }

        MessageInfo message = new MessageInfo();
        message.linkedContactName = key;
        message.senderName = sender;
        message.receiverName = receiver;
        message.text = text;
        message.icon = icon;
        message.timestamp = System.currentTimeMillis();
        messages.add(message);
        int messageNum = messages.size()-1;  // N-1 because it starts at 0.
        Log.v(logTag, "Stored new message from " + sender + "; Message Num: " + messageNum);
        return messageNum;
    }

    /**
     * Gets a message. Returns null if the message does not exist.
     * @param msgNum the message number
     * @return the message information, or null
     */
    public static MessageInfo getMessage(int msgNum) {
        ensureInitialized();

        if ( (msgNum >= 0) && (msgNum < messages.size()) ) {
            return messages.get(msgNum);
        } else {
            Log.e(logTag, "Attempt made to get message number " + msgNum +
                    ", which does not exit.");
            return null;
        }
    }

    /**
     * Returns the number of messages in the list
     * @return the count
     */
    public static int getMessageCount() {
        ensureInitialized();
        return messages.size();
    }

    /**
     * Returns a contact by name, or null if not found. It will try to do a close match
     * if possible.
     * @param name the name of the contact that we want.
     * @return the contact info, or null
     */
    public static ContactInfo findContact(String name) {
        ensureInitialized();

        String cleaned = name.toLowerCase();
        if ( contactsByName.containsKey(cleaned)) {
            return contactsByName.get(cleaned);
        }
        for ( String key : contactsByName.keySet() ) {
            if ( key.contains(cleaned)) {
                return contactsByName.get(key);
            }
        }
        for ( String key : contactsByName.keySet() ) {
            if ( cleaned.contains(key)) {
                return contactsByName.get(key);
            }
        }
        return null;
    }

    /**
     * Tries to find a group conversation by a set of contact names. The contacts names
     * are the ones as found in the speech parser.
     * @param names the contact names (without "and", and without the sender)
     * @return the linked contact info, or null.
     */
    public static ContactInfo findGroupContact(String[] names) {
        ensureInitialized();

        // Eliminate case issues
        HashSet<String> cleaned = new HashSet<>();
        for ( String n : names ) {
            cleaned.add(n.toLowerCase());
        }

        for ( String key : contactsByName.keySet() ) {
            String[] other = key.split(",\\s*");
            if ( other.length == names.length ) {
                boolean match = true;
                for ( String o : other ) {
                    if ( !cleaned.contains(o)) {
                        match = false;
                        break;
                    }
                }
                if ( match ) {
                    return contactsByName.get(key);
                }
            }
        }
        return null;
    }

    public static class ContactInfo {
        public NotificationCompat.Action replyAction;
        public String resultKey;
        public Bitmap icon;
        public String name;
    }

    /**
     * Information about a single stored message.
     */
    public static class MessageInfo {
        public String linkedContactName;  // name of linked contact (the lowercase key)
        public String senderName;
        public String receiverName;  // for group messages, and null if a message to us.
        public String text;
        public Bitmap icon;
        public long timestamp;
    }
}
