package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** This class is used to store all incoming Facebook messages. Later the messages can be read or reviewed.
 */
public class FacebookMessageList {
    private static String logTag = "FacebookMessageList";

    /** Each key in this hashmap is a contact's name in lower case letters. Each contact may
     * have multiple ways of replying to them.
     */
    private static HashMap<String,ContactInfo>contactsByName;

    /** This is a list of all stored messages.
     * New messages are added to end of list.
     */
    private static ArrayList<MessageInfo>messages;

    /**
     * One way to reply to a contact. The pending intent and remote input come from the same
     * position in the two lists passed to storeIncomingMessage(); resultKey is read from that
     * remote input.
     */
    public static class ContactMethod {
        public PendingIntent pendingIntent;
        public String resultKey;
        public RemoteInput remoteInput;
    }

    /**
     * name keeps the case of the first message stored for the contact. contactMethods only grows,
     * one batch per message, with no removal of duplicates.
     */
    public static class ContactInfo {
        public String name;
        public ArrayList<ContactMethod>contactMethods;
        public Bitmap icon;
    }

    /**
     * linkedContactName holds the lower case key into contactsByName, not the display name.
     */
    public static class MessageInfo {
        public String linkedContactName;
        public String senderName;
        public String receiverName;
        public String text;
        public Bitmap icon;
        public long timestamp;
    }

    /** This should be called at the start of any public method.
     */
    private static void ensureInitialized() {
        // Both stores are static and nothing here ever clears them, so they last and grow for the
        // life of the process.
        if (contactsByName == null) {
            contactsByName = new HashMap<>();
        }
        if (messages == null) {
            messages = new ArrayList<>();
        }
    }

    /** Call this when a new Facebook message is received.
     *
     * @return The message number (index), which can be passed to getMessage() to retrieve the message.
     */
    public static int storeIncomingMessage(String senderName, String receiverName, String text, Bitmap icon, ArrayList<PendingIntent>pendingIntents, ArrayList<RemoteInput>remoteInputs) {
        ensureInitialized();
        String name;
        // When a receiver name is present, the contact is keyed by it rather than by the sender.
        if (Util.isValid(receiverName)) {
            name = receiverName;
        }
        else {
            name = senderName;
        }
        // If the receiver name is not valid and senderName is null, this throws.
        String lowerName = name.toLowerCase();

        ArrayList<ContactMethod>contactMethods = new ArrayList<>();
        // remoteInputs must be at least as long as pendingIntents and matched by index. A shorter
        // list throws, and extra entries are ignored.
        for(int i=0; i < pendingIntents.size(); i++) {
            ContactMethod contactMethod = new ContactMethod();
            contactMethod.pendingIntent = pendingIntents.get(i);
            contactMethod.remoteInput = remoteInputs.get(i);
            contactMethod.resultKey = remoteInputs.get(i).getResultKey();
            contactMethods.add(contactMethod);
        }
        if (contactsByName.containsKey(lowerName)) {
            // We already know this contact. Add more ways to reply.
            for(ContactMethod contactMethod:contactMethods) {
                // Methods are appended, never replaced, so a contact that sends often collects
                // many entries.
                contactsByName.get(lowerName).contactMethods.add(contactMethod);
            }
            // A null icon keeps the icon already stored for this contact.
            if (icon != null) {
                contactsByName.get(lowerName).icon = icon;
            }
        }
        else {
            // New contact
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.contactMethods = contactMethods;
            contactInfo.icon = icon;
            contactInfo.name = name;
            contactsByName.put(lowerName, contactInfo);
        }

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.linkedContactName = lowerName;
        messageInfo.senderName = senderName;
        messageInfo.receiverName = receiverName;
        messageInfo.text = text;
        messageInfo.icon = icon;
        messageInfo.timestamp = System.currentTimeMillis();
        messages.add(messageInfo);
        // Messages are never removed, so this index stays valid for as long as the process runs.
        int index = messages.size()-1;
        Log.v(logTag, "Stored new message from "+senderName+"; Message Num: "+index);
        return index;

    }

    /** Get info for a message.
     *
     * @return The message, or null if the index is out of range.
     */
    public static MessageInfo getMessage(int index) {
        ensureInitialized();
        // Callers must handle the null returned for an index outside 0..size-1.
        if (index < 0 || index >= messages.size()) {
            Log.e(logTag, "Attempt made to get message number "+index+", which does not exit.");
            return null;
        }
        else {
            return messages.get(index);
        }
    }

    /** Get the number of messages in the list. */
    public static int getMessageCount() {
        ensureInitialized();
        return messages.size();
    }

    /** Call this to do a fuzzy search for a contact name. If there is a contact that matches
     * exactly, it will be returned (ignoring case). If there is a contact whose name contains
     * the specified name, or whose name is contained in the specified name, it will be returned,
     * otherwise null will be returned.
     */
    public static ContactInfo findContact(String name) {
        ensureInitialized();
        // A null name throws. The search ignores case because keys are stored in lower case.
        name = name.toLowerCase();
        if (contactsByName.containsKey(name)) {
            return contactsByName.get(name);
        }

        // A contact by the specified name is not found. Try for a partial match.
        Set<String> keys = contactsByName.keySet();
        // HashMap order is unspecified, so when several keys contain the name, which one is
        // returned is arbitrary. An empty name matches any contact here.
        for(String canonicalName:keys) {
            if (canonicalName.contains(name)) {
                return contactsByName.get(canonicalName);
            }
        }

        // Still can't find a name? Try a contact whose name is part of the searched name.
        for(String canonicalName:keys) {
            // For example, searching "john smith" finds the key "john".
            if (name.contains(canonicalName)) {
                return contactsByName.get(canonicalName);
            }
        }

        return null;
    }

    /** Find a group contact by name. The caller should pass in an array of participants in the
     * group.
     */
    public static ContactInfo findGroupContact(String[] participants) {
        ensureInitialized();

        // Lower case to match the stored keys. Duplicate participants collapse in the set but
        // still count in the length check below.
        HashSet<String>participantHashSet = new HashSet<>();
        for (String participant:participants) {
            participantHashSet.add(participant.toLowerCase());
        }

        // Try for an exact match
        Set<String> keys = contactsByName.keySet();
        for(String name:keys) {
            // A key such as "ann, bob,carl" splits into "ann", "bob", "carl". The order of names
            // does not matter, but the count must equal participants.length.
            String[] namePieces = name.split(",\\s*");
            if (namePieces.length != participants.length) {
                continue;
            }

            boolean allMatched = true;
            for(String namePiece:namePieces) {
                if (!participantHashSet.contains(namePiece)) {
                    allMatched = false;
                    break;
                }
            }
            if (allMatched) {
                return contactsByName.get(name);
            }
        }

        return null;
    }
}
