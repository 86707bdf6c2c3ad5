package com.quatevio.android.udm;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * This Activity is used to compose a new SMS text message that has not been
 * started yet.
 *
 */
public class SmsNewMsgComposer extends SmsComposer {
    // These are the names of contacts that were spoken to us, and which we
    // have not yet matched to contacts in the Android contacts database.
    // Each member of this ArrayList actually represents a single contact.  For
    // a single contact, the ArrayList will be populated with all of the
    // recognition candidates that we have received from the speech
    // recognizer, along with variation for first name only and last name only
    // (if applicable).
    private ArrayList<ArrayList<String>> candidateNames;

    // This ArrayList contains the matching contact info for each of the
    // names.
    private ArrayList<ContactInfo> foundContacts;

    /**
     * Position in candidateNames of the contact currently being looked up; also the slot in
     * foundContacts that receives its match.
     */
    private int contactIndex; // index to candidateNames
    /**
     * Position within that contact's candidate list; reset to 0 whenever contactIndex moves on or
     * the list is replaced.
     */
    private int candidateIndex; // subindex to candidateNames

    // Result of the first failed lookup for the current contact
    private int matchStatus;
    static final int NEUTRAL = 0;
    static final int NO_MATCH = 1;
    static final int MULTIPLE_MATCHES = 2;

    private ContactFinder contactFinder;
    private SpeechParser speechParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our intent information
        Bundle b = this.getIntent().getExtras();

        if ((b != null) &&
            (b.containsKey("num_candidates")) &&
            (b.containsKey("contact_names_0")))
        {
            // Extract the candidate name info from the intent.  The candidates
            // are passed as one string array per recognition candidate.
            candidateNames = new ArrayList<ArrayList<String>>();
            // The contact count comes from the first candidate array. Every "contact_names_N"
            // array for N below num_candidates must have at least that many entries, or the index
            // below throws.
            for (int contactNum=0; contactNum < b.getStringArray("contact_names_0").length; contactNum++)
            {
            	ArrayList<String> temp = new ArrayList<String>();
            	// Recognizer candidates are added first and in order, so each contact's first
            	// lookup uses candidate 0.
            	for (int speech=0; speech < b.getInt("num_candidates"); speech++)
            	{
            		Log.v(TAG, "Contact " + contactNum + " / Candidate " + speech + ": " +
            			b.getStringArray("contact_names_" + speech)[contactNum]);
            		temp.add(b.getStringArray("contact_names_" + speech)[contactNum]);
            	}
            	
            	// Once we've gathered all candidates, let's try to identify
            	// first and last names
            	String candidates[] = b.getStringArray("contact_names_0")[contactNum].split("\\s+");
            	// Only a two-word first candidate gets extra entries: last name first, then first
            	// name, skipping any word of two letters or fewer. Example: "Al Smithers" adds
            	// only "Smithers".
            	if (candidates.length == 2)
            	{
            		if (candidates[1].length() > 2)
            		{
            			temp.add(candidates[1]);
            			Log.v(TAG, "Contact " + contactNum + " / Additional Candidate: " + candidates[1]);
            		}
            		if (candidates[0].length() > 2)
            		{
            			temp.add(candidates[0]);
            			Log.v(TAG, "Contact " + contactNum + " / Additional Candidate: " + candidates[0]);
            		}
            	}
            	candidateNames.add(temp);
            }

            contactIndex = candidateIndex = 0;
            contactFinder = new ContactFinder(this);
            // A list created with a capacity is still empty. The null placeholders let set() store
            // each match at its contact's index.
            foundContacts = new ArrayList<ContactInfo>(candidateNames.size());
            for (int i=0; i < candidateNames.size(); i++)
            {
            	foundContacts.add(null);
            }
            // NEUTRAL until the first failed lookup of the current contact sets it.
            matchStatus = NEUTRAL;
            speechParser = SpeechParser.getSpeechParser(this);
        }
        else
        {
        	Log.e(TAG, "Missing contact_name information in SmsNewMsgComposer Activity.");
        	finish();
        }
    }

    @Override
    protected void onSpeechRecognizerConnected()
    {
        super.onSpeechRecognizerConnected();
        // Lookups wait for the recognizer, because a failed lookup goes on to listen for a spoken
        // name.
        listenForMenu();
    }
    
    private void listenForMenu()
    {
    	// Reached with contactIndex equal to the size once every contact has a match. With zero
    	// contacts, dictation starts at once.
    	if (contactIndex == candidateNames.size())
    	{
    		// All contacts have done through.  Collect dictation for the message
    		// body.
    		prepareForMessageDictation(foundContacts);
    		return;
    	}
    	
    	contactFinder.findContactByName(
    		candidateNames.get(contactIndex).get(candidateIndex), true, false,
    		new ContactFinder.Callbacks() {
    			public void onSuccess(ContactInfo info) 
    			{
    				Log.i(TAG, "Contact " + contactIndex + " Found: " + info.displayName + " (" + info.phone + ")");
    				
    				// Clamping keeps set() in range. The increment below then makes contactIndex
    				// equal the size, which ends the lookups.
    				if (contactIndex >= foundContacts.size())
    				{
    					Log.d(TAG, "_currentContactNumber was too high (" + contactIndex + ").  Setting it to the max valid value.");
    					contactIndex = foundContacts.size() - 1;
    				}
    				foundContacts.set(contactIndex, info);
    				contactIndex++;
    				// The next contact starts from its first candidate, and its first failure is
    				// recorded afresh.
    				candidateIndex = 0;
    				matchStatus = NEUTRAL;
    				
    				if (contactIndex == candidateNames.size())
    				{
    					// Collect dictation for the message body
    					prepareForMessageDictation(foundContacts);
    				}
    				else
    				{
    					listenForMenu();
    				}
    			}
    			
    			public void onNoMatch() {
    				onLookupFailed(NO_MATCH);
    			}
    			
    			public void onMultipleMatches() {
    				onLookupFailed(MULTIPLE_MATCHES);
    			}
    			
    			public void onMissingPhoneOrEmail() {
    	        	// A contact without phone or email ends the activity after speaking. The
    	        	// remaining candidates are not tried.
    	        	Log.i(TAG, "Phone number missing for contact: " + candidateNames.get(contactIndex).get(candidateIndex));
    	        	String msg = getString(R.string.contact_missing_phone_number).replace("[contact]", 
    	        		candidateNames.get(contactIndex).get(candidateIndex));
    	        	showMessage(msg, true);
    	        	updateContactPhoto("?");
    	        	_toFromInfo.setText(candidateNames.get(contactIndex).get(candidateIndex));

    	        	_tts.speak(msg, new Runnable() { public void run() {
    	        		finish();
    	        	}});
    			}
    		}
    	);
    }

    private void onLookupFailed(int errorStatus)
    {
    	if (candidateIndex == 0)
    	{
    		// Only use 'errorStatus' if the first lookup fails.  It will not be
    		// changed on subsequent lookups for the same contact.
    		matchStatus = errorStatus;
    	}

    	candidateIndex++;

    	// Once all candidates fail, the spoken message names candidate 0 and the user is asked for
    	// the name again.
    	if (candidateIndex == candidateNames.get(contactIndex).size())
    	{
    		// All candidates have been tried.  Admit failure.
    		candidateIndex = 0;
    		updateContactPhoto("?");
    		_toFromInfo.setText(candidateNames.get(contactIndex).get(0));
    		if (matchStatus == NO_MATCH)
    		{
    			Log.i(TAG, "No matching contact named: " + candidateNames.get(contactIndex).get(0));
    			final String msg = getString(R.string.contact_not_found).replace("[contact]", candidateNames.get(contactIndex).get(0));
    			showMessage(msg, true);
    			_tts.speak(msg, new Runnable() {
    				public void run() {
    					readBackMessage();
    				}
    			});
    		}
    		else
    		{
    			Log.i(TAG, "Multiple matching contacts named: " + candidateNames.get(contactIndex).get(0));
    			final String msg = getString(R.string.multiple_contacts_found).replace("[contact]", candidateNames.get(contactIndex).get(0));
    			showMessage(msg, true);
    			_tts.speak(msg, new Runnable() {
    				public void run() {
    					readBackMessage();
    				}
    			});
    		}
    	}
    	else
    	{
    		// Try again with the next candidate name
    		listenForMenu();
    	}
    }

    /**
     * Asks the user for a name when they have provided something that
     * we cannot understood.
     */
    void readBackMessage()
    {
    	_speechRec.listenForMessage(false, new SpeechRecognizerInterface.MessageListener() {
    		public void onMessageReceived(String message, ArrayList<String> allMessages, byte[] speech) {
    			// Only the current contact's candidates are replaced; contacts already matched
    			// keep their entries.
    			candidateNames.get(contactIndex).clear();
    			if (allMessages != null)
    			{
    				for (String msg : allMessages)
    				{
    					candidateNames.get(contactIndex).add(speechParser.removeTrailingPunctuation(msg));
    				}
    			}
    			else
    			{
    				candidateNames.get(contactIndex).add(speechParser.removeTrailingPunctuation(message));
    			}
    			
            	// Same two-word rule as in onCreate, applied to the new first candidate.
            	String candidates[] = candidateNames.get(contactIndex).get(0).split("\\s+");
            	if (candidates.length == 2)
            	{
            		if (candidates[1].length() > 2)
            		{
            			candidateNames.get(contactIndex).add(candidates[1]);
            		}
            		if (candidates[0].length() > 2)
            		{
            			candidateNames.get(contactIndex).add(candidates[0]);
            		}
            	}

            	for (String c : candidateNames.get(contactIndex))
            	{
            		Log.v(TAG, "New Contact " + contactIndex + " Candidate: " + c);
            	}
            	
    			// The lookup restarts at the same contact with the new candidate list.
    			candidateIndex = 0;
    			listenForMenu();
    		}
    		
    		// The prompt is spoken and listening repeats until a message or an error arrives.
    		public void onTryAgain(final String msg) {
    			_tts.speak(msg, new Runnable() { public void run() {
    				readBackMessage();
    			}});
    		}
    		
    		public void onError(int errorCode, String msg) {
    			errorHandler(errorCode, msg);
    		}
    	});
    }
}
