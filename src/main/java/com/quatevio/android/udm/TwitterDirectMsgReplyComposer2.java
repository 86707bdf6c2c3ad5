/*
 * Composes a spoken reply to a Twitter direct message and sends it through the reply action stored
 * for that contact in TwitterMessageList, by filling the action's remote input and firing its
 * pending intent. onCreate only reads the contact_name extra and sets up the top bar. When the
 * speech recognizer connects, the contact's display name, reply action, result key and icon are
 * loaded, the header and photo are shown, and a prompt is spoken before listening. sendMessage
 * appends the optional signature, speaks a sending notice, and then sends at most once, guarded by
 * messageSent.
 */
package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

/**
 * This class composes a new Twitter Direct Message reply.
 */
public class TwitterDirectMsgReplyComposer2 extends MessageComposer {

    // Information about the contact:
    private String contactName;
    private String contactDisplayName;
    private Bitmap icon;
    /**
     * Notification reply action whose remote inputs and pending intent carry the reply. It is set
     * only in onSpeechRecognizerConnected, which must therefore run before sendMessage.
     */
    private NotificationCompat.Action replyAction;
    /**
     * Key under which the reply text is stored in the results bundle given to the remote input.
     */
    private String replyResultKey;
    /**
     * Becomes true only after the pending intent was sent without error, so a repeated sending
     * callback can't deliver the reply twice; a canceled send leaves it false.
     */
    private boolean messageSent;

    /**
     * This method is called when the activity is first started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageSent = false;

        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "No intent passed in.");
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "No extras passed in.");
            finish();
            return;
        }
        // The contact name is the only input; all other contact data is looked up by it once the
        // speech recognizer connects.
        if (extras.containsKey("contact_name")) {
            contactName = extras.getString("contact_name");

            // Need to set-up the layout:
            ((ImageView)findViewById(R.id.text_message_top_bar_icon)).setImageResource(R.drawable.twitter_logo);
            ((TextView)findViewById(R.id.text_message_top_bar_icon_text)).setText(R.string.twitter);
        } else {
            Log.e(TAG, "No contact names passed in.");
            finish();
            return;
        }
    }

    /**
     * This method is called when connected to the speech recognizer.
     */
    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();

        // A null result ends the activity before replyAction or any other contact field is set.
        TwitterMessageList.ContactInfo contactInfo = TwitterMessageList.findContact(contactName);
        if (contactInfo == null) {
            Log.e(TAG, "Couldn not find contact, even though a message from that contact was just read.");
            finish();
            return;
        }
        contactDisplayName = contactInfo.name;
        replyAction = contactInfo.replyAction;
        replyResultKey = contactInfo.resultKey;
        icon = contactInfo.icon;

        // Show the name, in the "To:" that we are replying to:
        String toFromText = getString(R.string.to_) + " " + contactDisplayName;
        _toFromInfo.setText(toFromText);

        // Show the photo
        if (icon != null) {
            updateContactPhoto(icon);
        } else {
            updateContactPhoto(contactDisplayName);
        }

        // The display name replaces [name], for example "Ann"; listening starts only after the
        // whole prompt has been spoken.
        String toSpeak = getString(R.string.please_say_direct_message_to).replace("[name]", contactDisplayName);
        showMessage(toSpeak, true);
        _tts.speak(toSpeak, new Runnable() {
            public void run() {
                listenForMessage();
            }
        });
    }

    /**
     * This method sends the message.
     */
    @Override
    protected void sendMessage() {
        // Add the tweet signature
        if (_prefs.getBoolean("include_signature", true)) {
            // The signature is included by default: "hello" becomes "hello " followed by the
            // stored signature text, or by the default signature string when none is stored.
            _message += " " + _prefs.getString("signature_text", getString(R.string.default_signature));
        }

        Log.v(TAG, "Sending Twitter Direct Message Reply after speech.");
        _tts.speak(getString(R.string.sending_message), new Runnable() {
            public void run() {
                if (messageSent) {
                    Log.d(TAG, "Message already sent. Not sending again.");
                    return;
                }
                Bundle extra = new Bundle();
                Intent intent = new Intent();
                // The text goes into a bundle under replyResultKey, and addResultsToIntent
                // attaches it to a fresh intent as remote input results, which the pending
                // intent's receiver reads as if the reply had been typed in the notification.
                extra.putCharSequence(replyResultKey, _message);
                RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), intent, extra);
                try {
                    Log.v(TAG, "Sending Twitter Direct Message.");
                    // Sends with this activity as context, request code 0 and the filled intent;
                    // CanceledException means the pending intent no longer accepts sends.
                    replyAction.actionIntent.send(TwitterDirectMsgReplyComposer2.this, 0, intent);
                    messageSent = true;
                    Util.recordMilestone(TwitterDirectMsgReplyComposer2.this, "Sent Twitter Direct Message", null, null, null, null);
                    TwitterDirectMsgReplyComposer2.this.finish();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "Got CanceledException when sending Twitter Direct Message reply.", e);
                    // On failure the user hears that Twitter isn't allowing the reply and the
                    // activity closes, with messageSent still false.
                    _tts.speak(getString(R.string.twitter_not_allowing_reply), new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }
}
