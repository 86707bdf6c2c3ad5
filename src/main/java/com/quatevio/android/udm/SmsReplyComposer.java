/*
 * Turns a reply's recipients, passed as parallel extras, into contacts and starts message
 * dictation for them. onCreate pairs the display_names, phone_numbers and emails lists by index
 * into ContactInfo entries and attaches any photo_uri to the first. When the speech recognizer
 * connects, the whole list goes to prepareForMessageDictation. If any required extra is missing,
 * the activity finishes.
 */
package com.quatevio.android.udm;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * This Activity is used to reply to a recently-received SMS text message.
 *
 */

public class SmsReplyComposer extends SmsComposer {
    /**
     * One entry per display name, kept in the order received.
     */
    private ArrayList<ContactInfo> contactInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our intent information
        Bundle b = this.getIntent().getExtras();

        if ((b != null) &&
            (b.containsKey("display_names")) &&
            (b.containsKey("phone_numbers")) &&
            (b.containsKey("emails")))
        {
        	ArrayList<String> names = b.getStringArrayList("display_names");
            ArrayList<String> phones = b.getStringArrayList("phone_numbers");
            ArrayList<String> emails = b.getStringArrayList("emails");
            contactInfos = new ArrayList<ContactInfo>();
            // The three lists are read at the same index, so phones and emails need at least as
            // many entries as names. A value that fails Util.isValid leaves that field unset.
            for (int i=0; i < names.size(); i++)
            {
            	ContactInfo ci = new ContactInfo();
            	ci.displayName = names.get(i);
            	if (Util.isValid(phones.get(i)))
            	{
            		ci.phone = phones.get(i);
            	}
            	if (Util.isValid(emails.get(i)))
            	{
            		ci.email = emails.get(i);
            	}
            	
            	contactInfos.add(ci);
            }            	

            if (b.containsKey("photo_uri"))
            {
            	// Set up the contact's photo
            	Uri photoUri = Uri.parse(b.getString("photo_uri"));
            	// Only the first entry, the sender as SmsReader builds the lists, gets the photo.
            	contactInfos.get(0).photoUri = photoUri;
            }
        }
        else
        {
        	Log.e(TAG, "Missing required extras in SmsReplyComposer.");
        	finish();
        }
    }

    @Override
    protected void onSpeechRecognizerConnected()
    {
        super.onSpeechRecognizerConnected();
        prepareForMessageDictation(contactInfos);
    }
}
