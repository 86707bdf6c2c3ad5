/*
 * Loads the newest SMS and MMS messages from the telephony content providers into a map sorted by
 * timestamp, then presents them one at a time on screen and by speech. Loading starts on a
 * background executor once the speech recognizer connects, and its completion callback presents
 * the newest entry. After that, presentMessage records the shown message in currentMessageTime and
 * currentMessage, and the next/previous methods find neighbours in the map relative to that key.
 * The reply command collects every address except the user's own number, opens SmsReplyComposer
 * with them and finishes this activity.
 */
package com.quatevio.android.udm;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class is used to let the user review received SMS/MMS messages.
 */
public class SmsReviewer extends MessageReviewer {

    /**
     * One loaded message. For incoming messages the address goes in sender and recipients holds
     * the other non-user MMS addresses; for outgoing messages the addresses go in recipients and
     * sender stays empty.
     */
    private class ReviewedMessage {
        public boolean isMms            = false;
        public boolean isOutgoing       = false;
        public long timestamp           = 0;
        public String sender            = "";
        /**
         * Stays null when no recipient was found. presentMessage reads recipients.length for
         * outgoing messages without a null check, which is safe only because loadMessages never
         * stores an outgoing message without recipients.
         */
        public String recipients[]      = null;
        public String body              = "";
        public String audioMimeType     = "";
        /**
         * Null unless an audio part was read. Holds the bytes of the last audio part read
         * successfully.
         */
        public byte[] audioData         = null;
    }

    private SpeechParser speechParser;
    /**
     * Shared by the loader and the presenter. Keys are millisecond timestamps, so a later message
     * with the same timestamp replaces the earlier one, whether it is SMS or MMS.
     */
    private TreeMap<Long, ReviewedMessage> messagesByTime;
    private ContactFinder contactFinder;

    /**
     * Key of the message being presented. Neighbours are found with higherEntry and lowerEntry
     * relative to this key, so it must match a key in messagesByTime.
     */
    private long currentMessageTime;
    /**
     * Stays null until the first presentMessage call, and handleReplyCommand does nothing while it
     * is null.
     */
    private ReviewedMessage currentMessage;
    private boolean isFirstPresentation;

    @Override
    protected void onCreate(Bundle saved_instance_data) {
        super.onCreate(saved_instance_data);
        speechParser = SpeechParser.getSpeechParser(SmsReviewer.this);
        contactFinder = new ContactFinder(this);

        // Each entry in this map is a ReviewedMessage object. The key is the timestamp.
        messagesByTime = new TreeMap<>();

        // True until the first message has been presented. This selects the "most recent
        // message" prompt and hides the progress dialog once loading is done.
        isFirstPresentation = true;

        Util.recordMilestone(this, "Reviewed SMS/MMS Messages", null, null, null, null);
        _tts.speak(R.string.processing_read, null);
    }

    /**
     * Loads text messages and MMS messages into messagesByTime. Only the most recent
     * 50 texts and 50 MMS messages are loaded. This method performs I/O, so it should
     * always be used in a background thread.
     */
    private void loadMessages() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        String my_number = telephonyManager.getLine1Number();
        int mms_count = 0, sms_count = 0;
        ContentResolver cr = getContentResolver();
        Cursor cursor;

        // SMS Messages
        cursor = cr.query(Telephony.Sms.CONTENT_URI, null, null, null, "date desc");
        // The cursor is sorted newest first, so the first 50 rows kept are the most recent ones.
        // Skipped rows do not count toward the limit.
        while(cursor.moveToNext() && sms_count < 50) {
            ReviewedMessage msg = new ReviewedMessage();
            msg.isMms = false;
            // Types 0 and 1 count as incoming, and types 2, 4 and 6 as outgoing.
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            switch(type) {
                case 0:
                case 1:
                    msg.isOutgoing = false;
                    break;
                case 2:
                case 6:
                case 4:
                    msg.isOutgoing = true;
                    break;
                default:
                    // Any other message type is ignored.
                    continue;
            }
            msg.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            // Rows with no valid address are skipped and not counted.
            if(!Util.isValid(address)) {
                Log.w("SmsReviewer", "Address missing in SMS message.");
                continue;
            }
            // An SMS has only one address. For outgoing messages it becomes the only recipient, so
            // presentMessage never gets an empty recipient array for an SMS.
            if(msg.isOutgoing) {
                msg.recipients = new String[] {address};
            } else {
                msg.sender = address;
            }
            msg.body = cursor.getString(cursor.getColumnIndex("body"));
            messagesByTime.put(msg.timestamp, msg);
            sms_count++;
            int person_id = cursor.getInt(cursor.getColumnIndex("person"));
        }
        cursor.close();

        // MMS Messages
        byte by[] = new byte[1000];
        // The 1000-byte buffer declared above is reused for every audio attachment read in this
        // loop.
        cursor = cr.query(Telephony.Mms.CONTENT_URI, null, null, null, "date desc");
        while(cursor.moveToNext() && mms_count < 50) {
            ReviewedMessage msg = new ReviewedMessage();
            msg.isMms = true;
            msg.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
            // Values below the threshold are taken to be seconds. For example, 1500000000 is below
            // it and becomes 1500000000000.
            if(msg.timestamp < 946684800000L) {
                // The time stamp is in seconds, rather than milliseconds
                msg.timestamp *= 1000;
            }
            int type = cursor.getInt(cursor.getColumnIndex("msg_box"));
            switch(type) {
                case 0:
                case 1:
                    msg.isOutgoing = false;
                    break;
                case 4:
                case 2:
                    msg.isOutgoing = true;
                    break;
                default:
                    // Any other message box is ignored.
                    continue;
            }
            // The row id selects this message's rows in the addr and part tables queried below.
            long mms_id = cursor.getLong(cursor.getColumnIndex("_id"));

            // Sender Address and recipients
            Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();
            builder.appendPath(Long.valueOf(mms_id).toString()).appendPath("addr");
            Cursor subCursor = cr.query(builder.build(), null, "msg_id=" + mms_id, null, null);
            ArrayList<String> recipients = new ArrayList<>();
            while(subCursor.moveToNext()) {
                String address = subCursor.getString(subCursor.getColumnIndex("address"));
                // Accepts any address with a digit anywhere. For example, "Mom" is rejected but
                // "+1 555 0100" passes.
                if(!address.matches(".*\\d+.*")) {
                    // The address must contain at least one digit.
                    Log.d("SmsReviewer", "Found illegal phone number: " + address);
                    continue;
                }
                // For an outgoing message every address row that passes the digit test is kept as
                // a recipient, whatever its type.
                if(msg.isOutgoing) {
                    recipients.add(address);
                } else {
                    int addr_type = subCursor.getInt(subCursor.getColumnIndex("type"));
                    // For incoming messages, type 137 marks the sender. Other addresses are kept
                    // unless PhoneNumberUtils.compare matches them to the user's own number, so
                    // the user is not listed.
                    if(addr_type == 137) {
                        // This is the "from" number
                        msg.sender = address;
                    } else if(!PhoneNumberUtils.compare(address, my_number)) {
                        recipients.add(address);
                    }
                }
            }
            subCursor.close();
            // When nothing was collected, recipients stays null rather than an empty array.
            if(recipients.size() > 0) {
                msg.recipients = recipients.toArray(new String[recipients.size()]);
            }

            // Get body and any audio attachment
            builder = Telephony.Mms.CONTENT_URI.buildUpon();
            builder.appendPath("part");
            // Parts are matched by the message id. A later text/plain part overwrites an earlier
            // body, and a later audio part overwrites the earlier MIME type and data.
            subCursor = cr.query(builder.build(), null, "mid=" + mms_id, null, null);
            while(subCursor.moveToNext()) {
                String content_type = subCursor.getString(subCursor.getColumnIndex("ct"));
                if(content_type.equals("text/plain")) {
                    msg.body = subCursor.getString(subCursor.getColumnIndex("text"));
                } else if(content_type.startsWith("audio/")) {
                    msg.audioMimeType = content_type;
                    builder = Telephony.Mms.CONTENT_URI.buildUpon();
                    builder.appendPath("part");
                    // The part's own id is appended to the part URI so the attachment bytes can be
                    // opened as a stream.
                    String part_id = subCursor.getString(subCursor.getColumnIndex("_id"));
                    builder.appendPath(part_id);
                    Uri uri = builder.build();
                    // Read data from audio attachment.
                    InputStream is = null;
                    try {
                        is = cr.openInputStream(uri);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Copies in chunks of up to 1000 bytes until read returns -1 at end of
                        // stream.
                        int i = is.read(by);
                        while (i > -1) {
                            os.write(by, 0, i);
                            i = is.read(by);
                        }
                        is.close();
                        msg.audioData = os.toByteArray();
                        os.close();
                    } catch (IOException e) {
                        Log.w("SmsReviewer", "Cannot read audio file in MMS: " +
                                uri.toString() + "; " + e.getMessage());
                        if(is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // Clearing the MIME type makes presentMessage treat the message as having
                        // no audio.
                        msg.audioMimeType = "";
                    }
                }
            }
            subCursor.close();
            // There are three outcomes. An outgoing message with no recipients is dropped. An
            // incoming message with no sender is dropped, and it is logged only if it has a body
            // or audio. Any other message is stored and counted, so dropped messages never use up
            // the limit of 50.
            if(msg.isOutgoing && ((msg.recipients == null) || (msg.recipients.length == 0))) {
                // Outgoing MMS messages with no recipients are ignored.
                Log.v("SmsReviewer", "Encountered an outgoing MMS " +
                        "message with no recipients. Ignoring it.");
                Log.v("SmsReviewer", "  Body: " + msg.body);
                Log.v("SmsReviewer", "  Timestamp: " + Util.getDateTimeString(msg.timestamp));
                Log.v("SmsReviewer", "  Audio MIME Type: " + msg.audioMimeType);
            } else if(!msg.isOutgoing && !Util.isValid(msg.sender)) {
                // Some MMS messages don't have a sender. We'll ignore them.
                if(!Util.isValid(msg.body) && !Util.isValid(msg.audioMimeType)) {
                    // Empty, senderless messages are skipped silently, before the logging below.
                    continue;
                }
                Log.v("SmsReviewer", "Encountered an incoming MMS " +
                        "message with no sender. Ignoring it.");
                Log.v("SmsReviewer", "  Body: " + msg.body);
                Log.v("SmsReviewer", "  Timestamp: " + Util.getDateTimeString(msg.timestamp));
                if(msg.recipients != null) {
                    Log.v("SmsReviewer", "  Recipients: " + TextUtils.join(", ", msg.recipients));
                }
                Log.v("SmsReviewer", "  Audio MIME Type: " + msg.audioMimeType);
            } else {
                // This is the only place an MMS counts toward the limit of 50.
                messagesByTime.put(msg.timestamp, msg);
                mms_count++;
            }
        }
        cursor.close();
    }

    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();
        // Show a progress dialog while messages are loading.
        showBasicProgressDialog(getString(R.string.processing));
        // loadMessages runs on Util.UDM_EXECUTOR, and onPostExecute runs on the UI thread after it
        // returns, so the map is complete before it is read here.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                loadMessages();
                return null;
            }

            @Override
            protected void onPostExecute(Void dummy) {
                // The last message is the most recent one.
                Map.Entry<Long, ReviewedMessage> last = messagesByTime.lastEntry();
                if(last == null) {
                    // User has no messages
                    Log.i("SmsReviewer", "User has no messages.");
                    // The runnable handed to GuardTimer with 3000 speaks the no-messages prompt,
                    // and that speech's completion callback finishes the activity.
                    new GuardTimer().start(3000, new Runnable() {
                        @Override
                        public void run() {
                            _tts.speak(R.string.no_messages, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    });
                    return;
                }
                ReviewedMessage last_msg = last.getValue();
                // Direction 0 is passed, but isFirstPresentation is still true, so the "most
                // recent" prompt is chosen.
                presentMessage(last_msg, 0);
            }
        }.executeOnExecutor(Util.UDM_EXECUTOR);
    }

    /**
     * Presents a message: shows the sender/recipients and the body, speaks a prompt
     * describing the message, and then reads the message text or plays its audio
     * attachment.
     *
     * @param message The message to present.
     * @param direction Positive when moving to the next message, negative when moving
     *                  to the previous one, and 0 otherwise.
     */
    private void presentMessage(ReviewedMessage message, int direction) {
        // Set before anything else so navigation and reply refer to this message.
        currentMessageTime = message.timestamp;
        currentMessage = message;
        ContactInfo contacts[];
        String toFromStr = "";
        String namesStr = "";

        // Generate the "from" and "to" strings
        if(message.isOutgoing) {
            // An outgoing message has no contacts[0] sender entry. The first recipient takes that
            // slot and supplies the photo below.
            contacts = new ContactInfo[message.recipients.length];
            // Generate the list of recipient names
            String recipient_names[] = new String[message.recipients.length];
            for(int i = 0; i < message.recipients.length; i++) {
                contacts[i] = contactFinder.getContactInfo(message.recipients[i]);
                recipient_names[i] = contacts[i].displayName;
            }
            // For example, two recipients looked up as "Ann" and "Bob" become a single spoken list
            // used in both the screen text and the prompt.
            namesStr = speechParser.generateList(recipient_names);
            toFromStr = getString(R.string.to_) + " " + namesStr;
            Log.i("SmsReviewer", "Reading Outgoing Message (is MMS: " +
                message.isMms + "): " + toFromStr);
        } else {
            // Every incoming SMS takes this branch, because its recipients stay null.
            if((message.recipients == null) || (message.recipients.length == 0)) {
                // Only the sender is shown in this case.
                contacts = new ContactInfo[1];
                contacts[0] = contactFinder.getContactInfo(message.sender);
                toFromStr = getString(R.string.from_) + " " + contacts[0].displayName;
                namesStr = "";
            } else {
                // The sender is placed at index 0 and the recipients are shifted by one, so
                // contacts[0] always refers to the sender here.
                contacts = new ContactInfo[message.recipients.length + 1];
                contacts[0] = contactFinder.getContactInfo(message.sender);
                toFromStr = getString(R.string.from_) + " " +
                        contacts[0].displayName;
                // Generate the list of recipient names
                String recipient_names[] = new String[message.recipients.length];
                for(int i = 0; i < message.recipients.length; i++) {
                    contacts[i + 1] = contactFinder.getContactInfo(message.recipients[i]);
                    recipient_names[i] = contacts[i + 1].displayName;
                }
                namesStr = speechParser.generateList(recipient_names);
                // Incoming group messages show the "from" line and the "to" line separated by a
                // newline.
                toFromStr += "\n" + getString(R.string.to_) + " " + namesStr;
            }
            Log.i("SmsReviewer", "Reading Incoming Message (is MMS: " +
                    message.isMms + "): " + toFromStr);
        }
        Log.i("SmsReviewer", "Message Date: " + Util.getDateTimeString(message.timestamp));

        _toFromInfo.setText(toFromStr);
        // Shows the sender's photo for incoming messages and the first recipient's photo for
        // outgoing ones.
        updateContactPhoto(contacts[0]);

        // Show the message
        if(Util.isValid(message.body)) {
            // The second argument is false only for outgoing messages with a valid body. A blank
            // body is always shown with true.
            if(message.isOutgoing) {
                showMessage(message.body, false);
            } else {
                showMessage(message.body, true);
            }
        } else {
            // The message should be blank
            showMessage("", true);
        }

        // Now generate the main prompt and speak the message
        String prompt;
        // isFirstPresentation is checked before direction, then the sign of direction picks
        // between the previous, next and current templates. Outgoing templates fill [receiver]
        // with the joined recipient names, and incoming ones fill [sender] with the sender's
        // display name. For example, a later call with direction -1 on an incoming message uses
        // previous_message.
        if(message.isOutgoing) {
            if(isFirstPresentation) {
                prompt = getString(R.string.most_recent_message2).replace(
                        "[receiver]", namesStr).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            } else if(direction < 0) {
                prompt = getString(R.string.previous_message3).replace(
                        "[receiver]", namesStr).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            } else if(direction > 0) {
                prompt = getString(R.string.next_message3).replace(
                        "[receiver]", namesStr).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            } else {
                prompt = getString(R.string.current_message3).replace(
                        "[receiver]", namesStr).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            }
        } else {
            if(isFirstPresentation) {
                prompt = getString(R.string.most_recent_message).replace(
                        "[sender]", contacts[0].displayName).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            } else if(direction < 0) {
                prompt = getString(R.string.previous_message).replace(
                        "[sender]", contacts[0].displayName).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            } else if(direction > 0) {
                prompt = getString(R.string.next_message).replace(
                        "[sender]", contacts[0].displayName).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            } else {
                prompt = getString(R.string.current_message).replace(
                        "[sender]", contacts[0].displayName).replace("[timestamp]",
                        speechParser.getTimeOffset(message.timestamp));
            }
        }
        // Only the first presentation hides the dialog, because the flag is cleared right after.
        if(isFirstPresentation) {
            // Hide the progress dialog shown while messages were loading.
            hideBasicProgressDialog();
        }
        isFirstPresentation = false;

        // Test if there are more messages before and after this one
        Map.Entry<Long, ReviewedMessage> next_msg = messagesByTime.higherEntry(currentMessageTime);
        final boolean hasPrevious = (messagesByTime.lowerEntry(currentMessageTime) != null);
        final boolean hasNext = (next_msg != null);

        // The message itself is read only in the completion callback, after the prompt has been
        // spoken.
        _tts.speak(Util.alterPhoneNumberForReading(prompt), new Runnable() {
            @Override
            public void run() {
                // Speak message
                if(!Util.isValid(message.audioMimeType) && Util.isValid(message.body)) {
                    // This is a standard text message (without an MMS audio component)
                    readMessage(message.body, null, hasPrevious, hasNext);
                } else if(Util.isValid(message.audioMimeType) && (message.audioData.length > 0)) {
                    // MMS message with an audio attachment
                    File dir = getExternalFilesDir(null);
                    String extension = Util.getAudioFileExtension(message.audioMimeType);
                    // An unrecognized audio type falls back to reading the text body without
                    // audio.
                    if(extension == null) {
                        Log.w("SmsReviewer", "Unknown mime type encountered: " +
                                message.audioMimeType);
                        readMessage(message.body, null, hasPrevious, hasNext);
                        return;
                    }
                    String file_name;
                    try {
                        // The file name is the same for every message except its extension, so
                        // each audio message overwrites the file written for the previous one.
                        file_name = dir.getAbsolutePath() + "/" +
                                "message_audio" + extension;
                        FileOutputStream fis = new FileOutputStream(file_name);
                        // The finally block closes the stream even if write fails. The IOException
                        // is then caught below and the body is read as text instead.
                        try {
                            fis.write(message.audioData);
                        } finally {
                            fis.close();
                        }
                    } catch (IOException e) {
                        Log.e("SmsReviewer", "I/O exception when " +
                                "trying to write audio file.", e);
                        readMessage(message.body, null, hasPrevious, hasNext);
                        return;
                    }

                    // Create a media player for the saved audio file.
                    File file = new File(file_name);
                    // MediaPlayer.create returns null when the file cannot be prepared.
                    // readMessage then gets a null player, as it does for text-only messages.
                    MediaPlayer mediaPlayer = MediaPlayer.create(SmsReviewer.this,
                            Uri.fromFile(file));
                    if(mediaPlayer != null) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    readMessage(message.body, mediaPlayer, hasPrevious, hasNext);
                } else {
                    // MMS message with no body or audio.
                    readMessage(null, null, hasPrevious, hasNext);
                }
            }
        });
    }

    @Override
    protected boolean hasNextMessage() {
        // higherEntry needs a strictly greater key, so this is false on the newest message.
        return (messagesByTime.higherEntry(currentMessageTime) != null);
    }
    @Override
    protected boolean hasPreviousMessage() {
        return (messagesByTime.lowerEntry(currentMessageTime) != null);
    }

    @Override
    protected void gotoNextMessage() {
        // At either end of the map nothing is presented, and the current message stays as it is.
        Map.Entry<Long, ReviewedMessage> msg = messagesByTime.higherEntry(currentMessageTime);
        if(msg != null) {
            presentMessage(msg.getValue(), 1);
        }
    }

    @Override
    protected void gotoPreviousMessage() {
        Map.Entry<Long, ReviewedMessage> msg = messagesByTime.lowerEntry(currentMessageTime);
        if(msg != null) {
            // Direction -1 makes presentMessage choose the "previous message" prompt.
            presentMessage(msg.getValue(), -1);
        }
    }

    @Override
    protected void handleReplyCommand() {
        ReviewedMessage reply_to = currentMessage;
        if(reply_to == null) {
            // No message is being presented.
            return;
        }

        // We'll need the user's phone number. We'll ignore that in the
        // contact list for the reply composer.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Used to leave the user out of the reply's contact list.
        String my_number = telephonyManager.getLine1Number();

        // These three lists run in parallel. Index i in each list describes the same person, and
        // the unused kind of address holds "".
        final ArrayList<String> display_names = new ArrayList<>();
        final ArrayList<String> phone_numbers = new ArrayList<>();
        final ArrayList<String> emails = new ArrayList<>();
        Uri contact_photo_uri = null;

        // The sender, when present, goes first at index 0. This happens only for incoming messages
        // whose sender is valid and does not match the user's number.
        if(!reply_to.isOutgoing && Util.isValid(reply_to.sender) &&
                !PhoneNumberUtils.compare(reply_to.sender, my_number)) {
            // This is an incoming message, so we'll use the sender as a recipient,
            // unless that is the user him/herself.
            if(reply_to.sender.contains("@")) {
                // Message addresses are e-mail addresses
                emails.add(reply_to.sender);
                phone_numbers.add("");
            } else {
                // Message address is a phone number.
                phone_numbers.add(reply_to.sender);
                emails.add("");
            }
            ContactInfo info = contactFinder.getContactInfo(reply_to.sender);
            display_names.add(info.displayName);
            // The sender's photo wins. A recipient's photo is used only if no earlier contact had
            // one.
            if(info.photoUri != null) {
                contact_photo_uri = info.photoUri;
            }
        }

        if((reply_to.recipients != null) && (reply_to.recipients.length > 0)) {
            ContactInfo info;
            for(int i = 0; i < reply_to.recipients.length; i++) {
                // Recipients matching the user's number are skipped, so for an outgoing message
                // the list holds only the other parties.
                if(!PhoneNumberUtils.compare(reply_to.recipients[i], my_number)) {
                    if(reply_to.recipients[i].contains("@")) {
                        // Message addresses are e-mail addresses
                        emails.add(reply_to.recipients[i]);
                        phone_numbers.add("");
                    } else {
                        // Message address is a phone number.
                        phone_numbers.add(reply_to.recipients[i]);
                        emails.add("");
                    }
                    info = contactFinder.getContactInfo(reply_to.recipients[i]);
                    display_names.add(info.displayName);
                    if((contact_photo_uri == null) && (info.photoUri != null)) {
                        contact_photo_uri = info.photoUri;
                    }
                }
            }
        }

        // This happens, for example, when an incoming message's only address is the user's own
        // number.
        if(display_names.size() == 0) {
            // There is no one other than the user to reply to.
            _tts.speak(R.string.no_contact_info, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }

        // Open the reply composer
        Intent i = new Intent(SmsReviewer.this, SmsReplyComposer.class);
        i.putStringArrayListExtra("display_names", display_names);
        i.putStringArrayListExtra("phone_numbers", phone_numbers);
        i.putStringArrayListExtra("emails", emails);
        if(contact_photo_uri != null) {
            i.putExtra("photo_uri", contact_photo_uri.toString());
        }
        startActivity(i);
        finish();
    }

}
