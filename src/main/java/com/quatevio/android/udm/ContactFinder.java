package com.quatevio.android.udm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import edu.cmu.pocketsphinx.Assets;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class handles finding a contact given a fragment of their name (or even a phone number),
 * a phone number or an email address. Results of a name search are reported through callbacks.
 */
public class ContactFinder {
	// This is the set of all columns we need to return on a query
	private static final String[] projection = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.LOOKUP_KEY,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.PHOTO_URI
	};

	// Callbacks that must be implemented by the searcher
	public interface Callbacks {
		/**
		 * Each findContactByName call with a non-null cb ends in exactly one of these.
		 */
		void onNoMatch();
		void onMissingPhoneOrEmail();
		void onMultipleMatches();
		void onSuccess(ContactInfo info);
	}
	/**
	 * Overwritten by each search, so one instance serves one search at a time.
	 */
	private Callbacks callbacks;

	/**
	 * Null when built from a Context. Name searches, findPhoneNumber and the demo contact all go
	 * through it.
	 */
	private Activity activity;

	private String searchName; // The name we're searching for

	/**
	 * Used by the phone and email lookups, so those work with either constructor.
	 */
	private ContentResolver resolver;

	// Constructor for use with an activity. The activity is needed for name searches and
	// for the demo contact.
	public ContactFinder (Activity a) {
		activity = a;
		resolver = a.getContentResolver();
	}

	// Constructor for use without an activity (for example in a service).
    public ContactFinder (Context context) {
        activity = null;
        resolver = context.getContentResolver();
    }

	/**
	 * This starts a query to find a contact with a name matching the search string.
	 * If there is a single match or a single match that satisfies the other criteria (discussed below), then
	 * it invokes onSuccess().
	 * onNoMatch() is invoked in the event that there are no matches.
	 * onMissingPhoneOrEmail() is invoked if the single match has no phone number, or if no
	 * matches remain after filtering.
	 * onMultipleMatches() is invoked in the event that there are multiple matches.
	 * 
	 * The parameter cb specifies a callbacks object that implements the proper callbacks to handle
	 * these outcomes.
	 * 
	 * If onlyContactsWithPhoneNumbers is true, then contacts without a phone number are removed
	 * when there are multiple matches.
	 * 
	 * The parameter ensureExactMatch is currently not used.
	 * 
	 * If the search string contains no letters, it is treated as a phone number.
	 */
	public void findContactByName (String nameToFind,
														boolean onlyContactsWithPhoneNumbers,
														boolean ensureExactMatch,
														Callbacks cb) {
		Log.v("ContactFinder","Searching for contact: "+nameToFind);
		searchName = nameToFind;
		callbacks = cb;
		
		if (callbacks == null) {
			Log.wtf("ContactFinder","callbacks is null in findContact()");
			return;
		}

        // If we are given a string that does not contain any letters, we try to
        // search by phone number instead of by name.
        if (!nameToFind.matches("^.*[a-zA-Z].*$")){
            // Only ASCII letters count, so a name in another script is treated as a number. Every
            // non-digit is stripped, so "(202) 555-0100" becomes "2025550100". Five or more digits
            // are required; "911" goes on to the name search.
            String normalizedNumber = nameToFind.replaceAll("\\D","");
            if (Util.isValid(normalizedNumber) && (normalizedNumber.length() > 4)){
                ContactInfo info = findContactByPhoneNumber(normalizedNumber);
                if (info == null){
                    // We didn't find a contact based on the phone number, but in this case
                    // we just assume the "name" we were given was actually a phone number.
                    Log.v("ContactFinder", searchName + " appears to be the phone number " + normalizedNumber);
                    // Fallback has id 0 and no lookupKey; containsPhoneNumberOnly marks it as a
                    // bare number.
                    info = new ContactInfo();
                    info.id=0;
                    info.displayName = nameToFind;
                    info.phone = normalizedNumber;
                    info.phoneNumbers = null;
                    info.containsPhoneNumberOnly=true;
                    callbacks.onSuccess(info);
                } else {
                    Log.v("ContactFinder", "Found contact " + info.displayName + " from given phone number of " + normalizedNumber);
                    callbacks.onSuccess(info);
                }
                return;
            } else {
                Log.d("ContactFinder", nameToFind + " is not a valid name or phone number.");
                // Fall through.  The code below won't find a match, but the appropriate callback will
                // be invoked.
            }
        }

		// Format the filter for the query
        Log.v("ContactFinder", "URI: "+ContactsContract.Contacts.CONTENT_URI.toString());
        Cursor c;
        // The % on both sides matches anywhere in the display name, so "ann" finds "Joanne". A %
        // or _ inside searchName also acts as a wildcard.
        c = activity.getContentResolver().query(
        		ContactsContract.Contacts.CONTENT_URI, projection,
        		ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", 
        		new String[] { "%" + searchName + "%" }, null);
        if (c != null) {
        	Log.v("ContactFinder","# Name Matches Found: "+c.getCount());
        } else {
        	Log.d("ContactFinder","Result of query is null.");
        }
        // A null cursor is handled the same as zero rows.
        if ((c == null) || (c.getCount() == 0)) {
        	// No matches.
        	if (c != null)
        		c.close();
        	callbacks.onNoMatch();
        	return;
        }
        
        // Handle single match case
        if (c.getCount() == 1) {
        	// The phone filter is not applied here. A single match without a phone number always
        	// gets onMissingPhoneOrEmail, whatever onlyContactsWithPhoneNumbers is.
        	c.moveToFirst();
        	ContactInfo info = new ContactInfo();
        	info.id = c.getLong(0);
        	info.lookupKey = c.getString(1);
        	info.displayName = c.getString(2);
            if ((c.getString(3) != null) && (c.getString(3).length() > 0)) {
                info.photoUri = Uri.parse(c.getString(3));
            } else {
                info.photoUri = null;
            }
            info.phone = findPhoneNumber(info.id);
        	
        	c.close();
        	// Make sure there is a phone number for the contact
        	if (info.phone == null){
        		callbacks.onMissingPhoneOrEmail();
        	} else {
        		Log.v("ContactFinder","Returning single match: "+info.displayName);
        		callbacks.onSuccess(info);
        	}
        	
        	return;
        }
        
        // Handle multiple matches case
        
        HashMap<Long,ContactInfo> matches = new HashMap<Long,ContactInfo>();
        
        // The cursor is still before the first row on this path, so moveToNext visits every row.
        while (c.moveToNext()) {
        	ContactInfo info = new ContactInfo();
        	info.id = c.getLong(0);
        	info.lookupKey = c.getString(1);
        	info.displayName = c.getString(2);
            if ((c.getString(3) != null) && (c.getString(3).length() > 0)) {
                info.photoUri = Uri.parse(c.getString(3));
            } else {
                info.photoUri = null;
            }
            // Runs once per row, and each call can run several queries, including up to 50 SMS and
            // 50 MMS lookups.
            info.phone = findPhoneNumber(info.id);

            // Possibly filter out contacts without phone numbers
            if (onlyContactsWithPhoneNumbers && (info.phone == null)) {
            	Log.v("ContactFinder","Removing this match due to having no phone number: "+info.displayName);
            } else {
            	// Keyed by contact ID, so entries with the same ID are only counted once.
            	matches.put(info.id, info);
            }
        }
    
        c.close();
        // If we still have more than one match, we perform the onMultipleMatches
        // callback and exit
		if (matches.size() > 1) {
			Log.v("ContactFinder",matches.size()+" matches still exist after filtering.");
			callbacks.onMultipleMatches();
			return;
		}
		
		// We have no matches remaining, or exactly 1.
		if (matches.size() == 0) {
			// Every row was added unless filtered, so zero remains only when
			// onlyContactsWithPhoneNumbers removed them all.
			Log.v("ContactFinder","No matches remain after filtering.");
			callbacks.onMissingPhoneOrEmail();
			return;
		}
		
		// We have exactly 1 match
		long contactID = matches.keySet().iterator().next();
		// Only one key is left, so the iterator's first key is the single match.
		Log.v("ContactFinder","Returning one match after filtering: "+matches.get(contactID).displayName);
		callbacks.onSuccess(matches.get(contactID));
	}

	
	/**
	 * Finds a phone number for the contact.  If a mobile phone number contact data entry exists,
	 * it will be returned. If not, the function will search for the phone number used by the
	 * last text message the contact sent or received (for the last 50 SMS or MMS messages).
	 * If there aren't any, this function returns null.
	 */
	private String findPhoneNumber(long contactID) {
		// Look for a mobile phone number for the contact
		Cursor c = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?" + " AND "
				+ ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" 
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
				+ " AND " + ContactsContract.CommonDataKinds.Phone.TYPE+"="+ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
				new String[] {Long.valueOf(contactID).toString()}, null);
		
		// The first mobile number found wins if the contact has several.
		if (c.moveToFirst()) {
			String result = c.getString(0);
			c.close();
			return result;
		} else {
			Log.v("ContactFinder","Searching text messages for contact ID "+contactID);
			c.close();
		}
		
		// Collect all phone numbers for the contact
		HashSet<String> phoneNumbers = new HashSet<String>();
		// Without the TYPE filter, this collects every number of the contact for comparison. The
		// set drops exact duplicate strings only.
		c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?" + " AND "
				+ ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" 
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
				new String[] {String.valueOf(contactID)},
				null);
		while ((c != null) && c.moveToNext()) {
			Log.v("ContactFinder","Found number: "+c.getString(0));
			phoneNumbers.add(c.getString(0));
		}
		if (c != null)
			c.close();
		if (phoneNumbers.size() == 0) {
			Log.v("ContactFinder","No phone numbers found.");
			return null;
		}
		
		// Look for text messages
		c = activity.getContentResolver().query(Telephony.Sms.CONTENT_URI,
				new String[] { Telephony.Sms.ADDRESS}, null, null, Telephony.Sms.DATE+ " desc");
		int count=0;
		// Newest first. The 50-message cap counts every row checked, including rows whose address
		// is not valid.
		while ((c != null) && c.moveToNext() && (count < 50)) {
			count++;
			String p = c.getString(0);
			if (Util.isValid(p)) {
				// Test the phone number from our query against the numbers we have
				for (String s:phoneNumbers) {
					// PhoneNumberUtils.compare tolerates formatting differences such as spaces and
					// dashes. The address is returned as stored in the message, not as the contact
					// stores it.
					if (PhoneNumberUtils.compare(s, p)) {
						Log.v("ContactFinder","Found a SMS from phone number: "+p);
						c.close();
						return p;
					}
				}
			}
		}
		if (c != null)
			c.close();
		
		// Search MMS in the same way
		c = activity.getContentResolver().query(Telephony.Mms.CONTENT_URI,
				new String[]{ Telephony.Mms._ID}, null, null, Telephony.Mms.DATE + " desc");
		count=0;
		// MMS addresses are stored per message under its addr path, so each of up to 50 messages
		// costs one extra query.
		while ((c != null) && c.moveToNext() && (count < 50)) {
			count++;
			long textID = c.getLong(0);
			Uri.Builder b = Telephony.Mms.CONTENT_URI.buildUpon();
			b.appendPath(String.valueOf(textID)).appendPath("addr");
			Cursor c2 = activity.getContentResolver().query(
					b.build(),
					new String[] { Telephony.Mms.Addr.ADDRESS},
					Telephony.Mms.Addr.MSG_ID + "=?",
					new String[] {String.valueOf(textID)}, null);
			while ((c2 != null) && c2.moveToNext()) {
				String p = c2.getString(0);
				if (Util.isValid(p)) {
					// Test the phone number from our query against the numbers we have
					for (String s:phoneNumbers) {
						if (PhoneNumberUtils.compare(s, p)) {
							Log.v("ContactFinder","Found a MMS to/from phone number: "+p);
							// Both cursors are closed here because the return skips the closes
							// after the loops.
							if (c != null)
								c.close();
							if (c2 != null)
								c2.close();
							return p;
						}
					}
				}
			}
			if (c2 != null)
				c2.close();
		}
		if (c != null)
			c.close();

		
		// If we get here, we found no matches
		Log.v("ContactFinder","Did not find a text message from contact.");
		return null;
	}
	
	
	/**
	 * This function finds a contact by phone number.  It returns a ContactInfo instance
	 * for the contact.
	 * 
	 * If a contact is not found, this function returns null.
	 */
	public ContactInfo findContactByPhoneNumber(String phoneNumber) {

	    // Special case for the demo contact
        if (phoneNumber.equals("202-555-0100")){
            // Matched by exact string, so only the dashed form "202-555-0100" hits the demo
            // contact; "2025550100" does not. This branch requires an activity.
            ContactInfo info = new ContactInfo();
            info.id = 0;
            info.lookupKey = "demo";
            info.displayName = activity.getString(R.string.test_message_sender);
            info.phone = "202-555-0100";
            // If the photo file cannot be reached, the error is logged and the demo contact is
            // returned with no photo.
            try {
                Assets assets = new Assets(activity);
                File contactPhoto = new File(assets.getExternalDir(), "sample_contact_photo.jpg");
                info.photoUri = Uri.fromFile(contactPhoto);
            } catch (IOException e){
                Log.e("ContactFinder", "IOException when accessing demo contact photo.", e);
            }
            return info;
        }

	    // Assumes there's only 1 match, but takes 1 anyway if more than 1
	    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	    String[] projection2 = new String[] {ContactsContract.PhoneLookup._ID,
	                                         ContactsContract.PhoneLookup.LOOKUP_KEY,
	                                         ContactsContract.PhoneLookup.DISPLAY_NAME,
	                                         ContactsContract.PhoneLookup.NUMBER};
        Cursor cursor = null;
        try {
            // PhoneLookup matches numbers stored in other formats. Any exception from either query
            // is logged and yields null.
            cursor = resolver.query(contactUri, projection2, null, null, null);
            if ((cursor!=null) && (cursor.moveToFirst())) {
                ContactInfo info = new ContactInfo();
                info.id = cursor.getInt(0);
                info.lookupKey = cursor.getString(1);
                info.displayName = cursor.getString(2);
                info.phone = cursor.getString(3);
                // Use the Contacts content URI to get the Contact Photo URI with the lookup key
                Cursor c2 = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] { ContactsContract.Contacts.PHOTO_URI },
                        ContactsContract.Contacts.LOOKUP_KEY + "=?",
                        new String[] { info.lookupKey }, null);
                // The photo comes from a second query keyed by the lookup key. An empty or missing
                // photo value leaves photoUri null.
                if (c2.moveToFirst()) {
                    if (Util.isValid(c2.getString(0))) {
                        info.photoUri = Uri.parse(c2.getString(0));
                    } else {
                        info.photoUri = null;
                    }
                } else {
                    info.photoUri = null;
                }
                c2.close();
                return info;
            } else {
                return null;
            }


        } catch (Exception e) {
            Log.e("ContactFinder", "Got exception when performing phone number lookup.", e);
            return null;
        } finally{
            if (cursor != null)
                cursor.close();
        }
	}



    /**
     * This function finds a contact by email address.  It returns a ContactInfo instance
     * for the contact.
     *
     * If a contact is not found, this function returns null.
     */
    public ContactInfo findContactByEmailAddress(String emailAddress) {

        // Assumes there's only 1 match, but takes 1 anyway if more than 1
        Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                Uri.encode(emailAddress));
        String[] projection2 = new String[] {ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                                             ContactsContract.CommonDataKinds.Email.DISPLAY_NAME};
        // Unlike the phone lookup, exceptions from these queries are not caught here.
        Cursor cursor = resolver.query(contactUri, projection2, null, null, null);
        try {
            if ((cursor!=null) && (cursor.moveToFirst())) {
                ContactInfo info = new ContactInfo();
                info.lookupKey = cursor.getString(0);
                info.displayName = cursor.getString(1);
                info.email = emailAddress;

                // Use the Contacts content URI to get the 1) Contact ID and 2) Contact Photo URI with the lookup key
                String[] projection3 = new String[] {ContactsContract.Contacts._ID,
                                                     ContactsContract.Contacts.PHOTO_URI};
                Cursor c2 = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        projection3,
                        ContactsContract.Contacts.LOOKUP_KEY + "=?",
                        new String[] { info.lookupKey }, null);
                if (c2.moveToFirst()) {
                    info.id = c2.getLong(0);
                    if (Util.isValid(c2.getString(1))) {
                        info.photoUri = Uri.parse(c2.getString(1));
                    } else {
                        info.photoUri = null;
                    }
                } else {
                    Log.w("ContactFinder", "Unable to find additional contact info after successfully finding contact via email.");
                    // Id 0 is the same value used for contacts built from a bare address.
                    info.id = 0;
                    info.photoUri = null;
                }
                c2.close();
                return info;
            } else {
                return null;
            }

        } finally{
            cursor.close();
        }
    }


    /**
     * Find a contact by either phone number or email address.  If the contact can't be found, then
     * we construct an object using the given phone number or email address as the name. For email
     * addresses, we assume any address containing "@" must be the email.
     */
    public ContactInfo getContactInfo(String phoneNumberOrEmail){
        // Any "@" means email; everything else, including plain names, goes to the phone lookup.
        if (phoneNumberOrEmail.contains("@")){
            // Try to find by email address
            ContactInfo info = findContactByEmailAddress(phoneNumberOrEmail);
            if (info == null){
                // Fallback has id 0 and no lookupKey. Unlike findContactByName's fallback,
                // containsPhoneNumberOnly stays false.
                info = new ContactInfo();
                info.id = 0;
                info.email = phoneNumberOrEmail;
                info.displayName = phoneNumberOrEmail;
            }
            return info;
        } else {
            // Try to find by phone number
            ContactInfo info = findContactByPhoneNumber(phoneNumberOrEmail);
            if (info == null){
                info = new ContactInfo();
                info.id = 0;
                info.phone = phoneNumberOrEmail;
                info.displayName = phoneNumberOrEmail;
            }
            return info;
        }

    }
}
