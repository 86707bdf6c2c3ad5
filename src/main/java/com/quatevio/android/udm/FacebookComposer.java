package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.ArrayList;

/** This activity listens for speech that will be used as a Facebook message.
 *
 * When starting the class, pass an intent with an extra named "contact_name" for the
 * name of the contact, or "num_candidates" and "contact_names_N" extras with candidate names.
 *
 * Each reply option of a contact gets its own PendingIntent.  In order to send a reply,
 * we try each PendingIntent in turn, starting from the last one, until we find one that works.
 * The reply is attached to an intent that is sent via the PendingIntent.
 */

public class FacebookComposer extends MessageComposer {
    private String requestedName; // NULL if we're doing a lookup based on candidate names
    private ArrayList<String[]> candidateNames; // list of possible contact names
    /**
     * Set in onSpeechRecognizerConnected(). Every path that leaves it null ends the activity, so
     * sendMessage() only follows a found contact.
     */
    FacebookMessageList.ContactInfo contact;
    private String contactName;
    private Bitmap contactIcon;

    /**
     * Stops listenForMenu() from sending the same message twice.
     */
    private boolean messageSent;
    private int methodIndex; // index of contactMethods list that we want to use
                             // (counted from backwards)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start with the last contact method; see listenForMenu().
        messageSent = false;
        methodIndex = 0;

        // Parse intent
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
        // "contact_name" wins when both it and "num_candidates" are present.
        if (extras.containsKey("contact_name")) {
            requestedName = extras.getString("contact_name");
            candidateNames = null;
        } else if (extras.containsKey("num_candidates")) {
            requestedName = null;
            candidateNames = new ArrayList<>();
            int numCandidates = extras.getInt("num_candidates");
            for (int i = 0; i < numCandidates; i++) {
                candidateNames.add(extras.getStringArray("contact_names_" + i));
            }
        } else {
            Log.e(TAG, "No contact names passed in.");
            finish();
            return;
        }

        // Shows the Messenger app's icon in the upper left.
        setUpperLeftIcon("com.facebook.orca");
    }

    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();

        // Cleared each time the recognizer connects, so a stale contact is never reused.
        contact = null;
        if (requestedName == null) {
            // Try each list of candidate names to find a single match
            for (String[] names : candidateNames) {
                if (names.length == 1) {
                    contact = FacebookMessageList.findContact(names[0]);
                    if (contact != null) {
                        break;
                    }
                } else {
                    contact = FacebookMessageList.findGroupContact(names);
                    if (contact != null) {
                        break;
                    }
                }
            }
            if (contact == null) {
                Log.i(TAG, "No matching contacts found. First contact: " + candidateNames.get(0)[0]);
                readBackMessage();
                return;
            }
        } else {
            contact = FacebookMessageList.findContact(requestedName);
            if (contact == null) {
                Log.i(TAG, "Contact name '" + requestedName + "' was not found.");
                readBackMessage();
                return;
            }
        }

        // The contact is non-null here, since all failure cases above return.
        contactName = contact.name;
        contactIcon = contact.icon;

        String s = getString(R.string.to_) + " " + contactName;
        _toFromInfo.setText(s);
        if (contactIcon != null) {
            updateContactPhoto(contactIcon);
        } else {
            updateContactPhoto(contactName);
        }
        String speechResult=getString(R.string.please_say_message);
        // The string resource holds a "[contact]" placeholder that is replaced with the found
        // name.
        speechResult=speechResult.replace("[contact]", contactName);

        showMessage(speechResult, true);
        // Listening starts only after the prompt has been spoken, so the prompt is not heard as
        // the message.
        _tts.speak(speechResult, new Runnable() {
            @Override
            public void run() {
                listenForMessage();
            }
        });
    }

    /** Tell the user that the contact could not be found, then close the activity. */
    private void readBackMessage() {
        String senderName;
        // Without a requested name, the first candidate's names are read back as a spoken list.
        if (requestedName != null) {
            senderName = requestedName;
        } else {
            senderName = SpeechParser.getSpeechParser(this).generateList(candidateNames.get(0));
        }

        _toFromInfo.setText(senderName);
        // Show a "?" on the contact photo to indicate that it is not available
        updateContactPhoto("?");

        String speechResult = getString(R.string.missing_fb_contact);
        speechResult = speechResult.replace("[contact]", senderName);

        showMessage(speechResult, true);
        _tts.speak(speechResult, new Runnable() {
            @Override
            public void run() {
                // The activity closes only after the speech finishes.
                finish();
            }
        });
    }

    @Override
    protected void sendMessage() {
        // The signature is included unless turned off, with a default text when none is saved.
        if (_prefs.getBoolean("include_signature",true)) {
            _message = _message+ " " +_prefs.getString("signature_text", getString(R.string.default_signature));
        }
        Log.v(TAG, "Sending Facebook message after speech.");
        // The actual send happens in listenForMenu(), after "sending" has been spoken.
        _tts.speak(getString(R.string.sending_message), new Runnable() {
            @Override
            public void run() {
                listenForMenu();
            } } );
    }

    /**
     * Send the message through the contact's reply PendingIntent.  If the PendingIntent has
     * been canceled, the previous contact method is tried, until none are left.
     */
    private void listenForMenu() {
        if (messageSent) {
            Log.d(TAG, "Message already sent. Not sending again.");
            return;
        }

        // Find the quick reply options.
        ArrayList<FacebookMessageList.ContactMethod> methods = contact.contactMethods;

        // methodIndex counts from the end. With 3 methods, index 0 uses element 2, then 1, then 0.
        FacebookMessageList.ContactMethod method = methods.get(methods.size() - 1 - methodIndex);
        Bundle newInputs = new Bundle();
        Intent localIntent = new Intent();
        // The reply is stored under the method's resultKey so the receiving app can find it as
        // remote input.
        newInputs.putCharSequence(method.resultKey, _message);

        RemoteInput.addResultsToIntent(new RemoteInput[] {method.remoteInput}, localIntent, newInputs);
        try {
            Log.v(TAG, "Sending Facebook Message. Result Key: " + method.resultKey);
            method.pendingIntent.send(this, 0, localIntent);
            // Set only after send() returned without a CanceledException.
            messageSent = true;
            Util.recordMilestone(this, "Sent Facebook Message", null, null, null, null);
            finish();
        } catch (PendingIntent.CanceledException e) {
            // Keep searching the contact methods backwards until we find a working one,
            // or run out.
            methodIndex++;
            // With 3 methods, methodIndex 3 gives -1, so no methods are left and the retries stop.
            if (methods.size() - 1 - methodIndex >= 0) {
                Log.d(TAG, "Got CanceledException when sending Facebook reply. Trying again.", e);
                // The recursion is at most one level per contact method.
                listenForMenu();
                return;
            }
            Log.e(TAG, "Got CanceledException when sending Facebook reply.", e);
            _tts.speak(getString(R.string.fb_not_allowing_reply), new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

}
