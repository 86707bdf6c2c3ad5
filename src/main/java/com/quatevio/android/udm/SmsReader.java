package com.quatevio.android.udm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads an SMS text message received by the user.
 *
 */
public class SmsReader extends MessageReceiver {
	private String senderAddress;
	private String recipientAddresses[];
	String recipientNames[];
	private boolean isMms;
	private String audioFilePath, messageId;
	private Uri audioUri;
	private ContactFinder contactFinder;
	private SpeechParser speechParser;
	
	// Contact info
	private ContactInfo senderInfo;
	private ArrayList<ContactInfo> recipientInfos;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = this.getIntent();
        if (intent == null)
        {
        	Log.e(TAG, "No intent passed in.");
        	finish();
        	return;
        }
        
        Bundle b = intent.getExtras();
        if (b == null)
        {
        	Log.e(TAG, "No extras passed in.");
        	finish();
        	return;
        }
        
        // The sender is required. Without it the activity ends before any field is used.
        if ((! b.containsKey("sender")) ||
        	(! Util.isValid(b.getString("sender"))))
        {
        	Log.e(TAG, "No sender passed in.");
        	finish();
        	return;
        }
        senderAddress = b.getString("sender");
        
        // The key must be present; its absence ends the activity.
        if (! b.containsKey("is_mms"))
        {
        	Log.e(TAG, "MMS status not passed in.");
        	finish();
        	return;
        }
        isMms = b.getBoolean("is_mms");
        
        // Optional; may be null, which onSpeechRecognizerConnected treats as "recipients unknown".
        recipientAddresses = b.getStringArray("recipients");
        
        _text = b.getString("text");
        audioFilePath = b.getString("audio_file_path");
        audioUri = null;
        if (b.containsKey("message_id") && Util.isValid(b.getString("message_id")))
        {
        	messageId = b.getString("message_id");
        }
        else
        {
        	// messageId is never null after this. An invalid ID skips the database lookup
        	// entirely.
        	messageId = "";
        }
        
        contactFinder = new ContactFinder(this);
        speechParser = SpeechParser.getSpeechParser(this);
    }
    
    /**
     * This method looks up the MMS message with the passed-in ID in the Android
     * database.  If found, it reads the message text and audio URI, and the
     * sender and recipient information.
     * 
     * For outgoing messages, the database information is not used.
     * 
     * @return True if we found the corresponding MMS message in the database
     *         along with its sender, false if not.
     */
    private boolean offerReadOptions()
    {
    	// Get the user's phone number
		TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		String mainPhoneNum = telephonyManager.getLine1Number();
    	
    	// Search for the MMS in the database
    	ContentResolver cr = getContentResolver();
    	// Sorted newest first, so moveToFirst picks the latest row with this m_id.
    	Cursor cursor = cr.query(Telephony.Mms.CONTENT_URI, null, 
    		"m_id=?", new String[]{messageId} , "date desc");
    	try {
	    	if (cursor != null && cursor.moveToFirst())
	    	{
	    		Log.v(TAG, "Message ID " + messageId + " found in database.");
	    		
	    		// This is our message.  Let's see if it's a "sent" message.
	    		// Get portions of the message, and recipient info.
	    		long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		
	    		// Open a cursor for the body of the message.
	    		Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();
	    		builder.appendPath("part");
	    		// Parts belong to the message whose row _id equals their "mid". Later text or
	    		// audio parts overwrite earlier ones, so the last of each kind wins.
	    		Cursor subCursor = cr.query(builder.build(), null, "mid=" + msgId, null, null);
	
	    		// The message body and the audio URI.
	    		while ((subCursor != null) && subCursor.moveToNext())
	    		{
	    			String mime = subCursor.getString(subCursor.getColumnIndex("ct"));
                    if (mime.equals("text/plain"))
                    {
                        _text = subCursor.getString(subCursor.getColumnIndex("text"));
                    }
                    else if (mime.startsWith("audio/"))
                    {
                    	Uri.Builder topBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
                    	topBuilder.appendPath("part");
                    	topBuilder.appendPath(subCursor.getString(subCursor.getColumnIndex("_id")));
                        audioUri = topBuilder.build();
                    }
	    		}
	    		if (subCursor != null)
	    		{
	    			subCursor.close();
	    		}
	
	    		// Identify sender and recipients
                int msgBox = cursor.getInt(cursor.getColumnIndex("msg_box"));
                // Outbox and sent messages count as outgoing.
                boolean isReply = ((msgBox == Telephony.Mms.MESSAGE_BOX_OUTBOX) ||
                        		   (msgBox == Telephony.Mms.MESSAGE_BOX_SENT));

                Uri.Builder topBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
                topBuilder.appendPath(Long.valueOf(msgId).toString()).appendPath("addr");
                Cursor subCursor2 = cr.query(topBuilder.build(), null, "msg_id=" + msgId, null, null);
	            recipientInfos = new ArrayList<ContactInfo>();
	    		while ((subCursor2 != null) && subCursor2.moveToNext())
	    		{
	    			String address = subCursor2.getString(subCursor2.getColumnIndex("address"));
	    			ContactInfo ci = contactFinder.getContactInfo(address);
	
	    			// Outgoing messages return false at the first address row. The caller then
	    			// rebuilds recipientInfos from the intent, replacing the entry just added.
	    			if (isReply)
	    			{
	    				recipientInfos.add(ci);
	    				Log.v(TAG, "Recipient of outgoing message: " + ci.displayName);
	    				Log.d(TAG, "Since this is an outgoing message, I will not use info from the database.");
	                    subCursor2.close();
	    				return false;
	    			}
	    			
	    			int type = subCursor2.getInt(subCursor2.getColumnIndex("type"));
	    			// Rows of type 137 give the sender. Every other row is a recipient unless it
	    			// matches the user's own number.
	    			if (type == 137)
	    			{
	    				// This is the sender
	    				senderInfo = ci;
	    				Log.v(TAG, "Sender Found: " + ci.displayName);
	    			}
	    			else
	    			{
	    				// This is a "to" recipient.  If it matches the current user's
	    				// phone number, we ignore it.
	    				if (PhoneNumberUtils.compare(address, mainPhoneNum))
	    				{
	    					continue;
	    				}
	    				recipientInfos.add(ci);
	    				Log.v(TAG, "Recipient Found: " + ci.displayName);
	    			}
	    		}
	    		if (subCursor2 != null)
	    		{
	    			subCursor2.close();
	    		}
	    		
	    		// Without a sender row the caller uses the passed-in sender and recipients. The
	    		// text and audio URI read above are kept.
	    		if (senderInfo == null)
	    		{
    				Log.d(TAG, "Could not find a 'from' header in the message in the database. Using sender information passed in.");
	    			return false;
	    		}
	    		
	    		// If we got this far, the database headers contain all info we need.
	    		return true;
	    	}
	    	else
	    	{
	    		// An MMS message did not match, so we use the supplied intent
	    		// arguments to continue.
	    		Log.d(TAG, "MMS message with ID " + messageId + " not found in database." +
	    				" Using passed-in arguments.");
	    	}
    	} finally {
	    	// Runs on every return path, including the early ones inside the loop.
	    	if (cursor != null)
	    	{
	    		cursor.close();
	    	}
    	}
    	
    	return false;
    }
    
    @Override
    protected void onSpeechRecognizerConnected() {
    	super.onSpeechRecognizerConnected();
    	
    	// If a message ID was passed in, search for the message in the
    	// Android's database.
    	if (Util.isValid(messageId) && offerReadOptions())
    	{
    		// Sender and recipients were read from the database.
    	}
    	else
    	{
	        // Find names of contacts corresponding to sender and recipients.
	    	senderInfo = contactFinder.getContactInfo(senderAddress);
	    	Log.v(TAG, "Found sender: " + senderInfo.displayName);
	    	
	    	// A null recipientInfos means recipients are unknown. Later checks treat null and
	    	// empty alike.
	    	if (! Util.isValid(recipientAddresses))
	    	{
	    		// We do not have recipient information.
	    		recipientInfos = null; // We do not know the recipients, because none were passed in.
	    		Log.v(TAG, "No recipients passed in.");
	    	}
	    	else
	    	{
	    		// We have recipient information.
	    		recipientInfos = new ArrayList<ContactInfo>();
	    		for (String s : recipientAddresses)
	    		{
	    			ContactInfo ci = contactFinder.getContactInfo(s);
	    			Log.v(TAG, "Found recipient: " + ci.displayName);
	    			recipientInfos.add(ci);
	    		}
	    	}
    	}
        
        // Set up the audio player if needed.
        if (audioUri != null)
        {
        	Log.v(TAG, "Using audio referenced in database.");
        	_audioPlayer = MediaPlayer.create(this, audioUri);
        }
        else if (Util.isValid(audioFilePath))
        {
    		Log.v(TAG, "Using audio file passed in.");
	        _audioPlayer = MediaPlayer.create(this, Uri.fromFile(new File(audioFilePath)));
        }
        
        // Set up the text (body) of the message
        if (Util.isValid(_text) && _readImmediately)
        {
        	showMessage(_text, true);
        }
        else
        {
        	// Show an empty message if the user wants to be asked for
        	// permission to read, OR if there is no message text.
        	showMessage("", true);
        }
		
        // Set up the display names of the sender and recipients
		String nameList = getString(R.string.from_) + " " + senderInfo.displayName;
		if ((recipientInfos != null) && (recipientInfos.size() > 0))
		{
			nameList += "\n" + getString(R.string.to_) + " ";
			// recipientNames is filled only under this condition. announceIncomingMessage reads it
			// under the same condition.
			recipientNames = new String[recipientInfos.size()];
			for (int i=0; i < recipientInfos.size(); i++)
			{
				recipientNames[i] = recipientInfos.get(i).displayName;
			}
			nameList += speechParser.generateList(recipientNames);
		}
		_toFromInfo.setText(nameList);
		
		// Set up the contact's photo
		updateContactPhoto(senderInfo);

		// Give prompt for incoming message.
		announceIncomingMessage();
    }

    private void announceIncomingMessage()
    {
        // The user needs to be prompted that a new message is available
        new UserInteractionSemaphore().tryAcquire();
        String promptText;
        if ((recipientInfos != null) && (recipientInfos.size() > 0))
        {
        	// This is a group text message with multiple recipients.
        	int promptId = ((Util.isValid(audioFilePath) || (audioUri != null))) ?
        		R.string.new_voice_message_from_to : R.string.new_message_from_to;
            promptText = getString(promptId).replace("[sender]", senderInfo.displayName);
            promptText = promptText.replace("[receivers]", speechParser.generateList(recipientNames));
        }
        else
        {
        	// No recipients are known.
            int promptId = ((Util.isValid(audioFilePath) || (audioUri != null))) ?
            		R.string.new_voice_message_from : R.string.new_message_from;
            promptText = getString(promptId).replace("[sender]", senderInfo.displayName);
        }

        showMessage(promptText, true);
        // The phone-number change applies only to speech; the screen shows promptText unchanged.
        _tts.speak(Util.alterPhoneNumberForReading(promptText), new Runnable() { public void run() {
            if (_readImmediately)
            {
                // Read the message immediately
                readMessage();
            }
            else
            {
                // Ask the user for permission to read the message
                askPermissionToRead();
            }
        }});
    }

    protected void handleReplyCommand()
    {
    	// Note that 'recipientInfos' could be null at this point.
    	ArrayList<String> names = new ArrayList<String>();
    	ArrayList<String> phones = new ArrayList<String>();
    	ArrayList<String> emails = new ArrayList<String>();

    	// Without a sender, no reply composer is started.
    	if (senderInfo == null)
    	{
    		return;
    	}
    	// names, phones and emails stay parallel: one entry per person, "" for a missing phone or
    	// email, sender at index 0. SmsReplyComposer reads them by index and gives the photo to
    	// entry 0.
    	names.add(senderInfo.displayName);
        if (Util.isValid(senderInfo.phone))
        {
            phones.add(senderInfo.phone);
        }
        else
        {
            phones.add("");
        }
        if (Util.isValid(senderInfo.email))
        {
            emails.add(senderInfo.email);
        }
        else
        {
            emails.add("");
        }
    	
    	if ((recipientInfos != null) && (recipientInfos.size() > 0))
    	{
    		for (ContactInfo ci : recipientInfos)
    		{
                names.add(ci.displayName);
                if (Util.isValid(ci.phone))
                {
                    phones.add(ci.phone);
                }
                else
                {
                    phones.add("");
                }
                if (Util.isValid(ci.email))
                {
                    emails.add(ci.email);
                }
                else
                {
                    emails.add("");
                }
    		}
    	}
    	
    	Intent intent = new Intent(this, SmsReplyComposer.class);
		intent.putStringArrayListExtra("display_names", names);
		intent.putStringArrayListExtra("phone_numbers", phones);
        intent.putStringArrayListExtra("emails", emails);
        if (senderInfo.photoUri != null)
        {
        	intent.putExtra("photo_uri", senderInfo.photoUri.toString());
        }
        
        startActivity(intent);
        // The reader ends once the reply composer has been started.
        finish();
    }
}
