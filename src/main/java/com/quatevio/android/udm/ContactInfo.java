package com.quatevio.android.udm;

import android.net.Uri;

import java.util.HashMap;

public class ContactInfo {
	/**
	 * ContactFinder sets 0 for the demo contact and for objects built from a bare number or
	 * address.
	 */
	public long id;
	public String lookupKey = null;
	public String displayName = null;
	public String phone = null;
	public String email = null;
	public Uri photoUri = null;

    // True when this object holds only a phone number and no matching contact
    public boolean containsPhoneNumberOnly = false;

    public HashMap<Integer,String> phoneNumbers;
}
