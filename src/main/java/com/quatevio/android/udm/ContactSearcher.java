/*
 * Checks, for each candidate contact in a Bundle, which messaging channels can reach it, and
 * reports the result once through a caller-supplied Callbacks object. locateContact walks the
 * candidates in order. Every spoken name goes to a ContactFinder for SMS. The Facebook, WhatsApp
 * and Hangouts message lists are then queried when their add-ons are available, and the Twitter
 * follower list when the user is logged in. Matches from all candidates collect in one HashSet of
 * ContactType, so a channel appears at most once however many candidates hit it.
 */
package com.quatevio.android.udm;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashSet;

/** This class searches for a contact by the candidate names passed in, and reports back
 * which communication methods (SMS, Facebook, WhatsApp, Hangouts, Twitter) have a match.
 */
public class ContactSearcher {

    private UdmActivity activity;
    private Callbacks callbacks;
    private final String logTag = "ContactSearcher";
    /**
     * Rebuilt at the start of each locateContact call; the set handed to onContactFound is this
     * object, and a later call swaps in a fresh set rather than clearing the old one.
     */
    private HashSet<ContactType> contactTypes;

    public enum ContactType {
        SMS,
        FACEBOOK,
        HANGOUTS,
        WHATSAPP,
        TWITTER
    }

    /**
     * At the end of locateContact exactly one of these two methods is called, chosen by whether
     * any channel matched.
     */
    public interface Callbacks {
        /** Called when the search is done and we actually found something.
         * The HashSet contains the ContactTypes that had a match. */
        void onContactFound(HashSet<ContactType> contactTypes);

        /** Called once the search is over and no matches were found. */
        void onNoMatch();
    }

    /**
     * The activity serves as the context for ContactFinder, the add-on checks and the Twitter
     * login check.
     */
    public ContactSearcher(UdmActivity activity) {
        this.activity = activity;
    }

    /** Find the contact.  Calls the appropriate callback once complete. */
    public void locateContact(@NonNull Bundle extras, @NonNull Callbacks callbacks) {
        this.callbacks = callbacks;
        contactTypes = new HashSet<>();
        // Bundle.getInt yields 0 when the key is absent; the loop is then skipped and onNoMatch is
        // called.
        int numCandidates = extras.getInt("num_candidates");
        final ContactFinder finder = new ContactFinder(activity);

        // Try SMS first, then Facebook, WhatsApp, Hangouts and Twitter
        for (int i=0; i<numCandidates; i++) {
            // Candidate i is read from the key "contact_names_" + i, e.g. "contact_names_0" then
            // "contact_names_1" for two candidates; one candidate may hold several names, which
            // the message lists treat as a group.
            final String[] spokenNames = extras.getStringArray("contact_names_" + i);
            for (final String spokenName : spokenNames) {
                // Each name is looked up on its own, and every outcome except onNoMatch records
                // SMS, so ambiguous matches and contacts without a mobile number still count as
                // reachable by SMS.
                finder.findContactByName(spokenName, true, false, new ContactFinder.Callbacks() {
                    @Override
                    public void onSuccess(ContactInfo contact) {
                        Log.v(logTag, "Found matching SMS contact: " +
                                "Name: " + contact.displayName + "; Phone: " + contact.phone);
                        contactTypes.add(ContactType.SMS);
                    }
                    @Override
                    public void onNoMatch()
                    {
                        Log.v(logTag, "No SMS match for spoken name " + spokenName);
                    }
                    @Override
                    public void onMultipleMatches() {
                        Log.v(logTag, "Multiple SMS matches for spoken name " + spokenName);
                        contactTypes.add(ContactType.SMS);
                    }

                    @Override
                    public void onMissingPhoneOrEmail() {
                        Log.v(logTag, "Missing mobile phone number for SMS for spoken name " + spokenName);
                        contactTypes.add(ContactType.SMS);
                    }
                });
            }

            if (AddOns.isAvailable(activity, "com.quatevio.android.udm.addons.facebook")) {
                // Check for Facebook
                if (spokenNames.length == 1) {
                    FacebookMessageList.ContactInfo contact =
                            FacebookMessageList.findContact(spokenNames[0]);
                    if (contact != null) {
                        Log.v(logTag, "Found matching Facebook contact for " + spokenNames[0]);
                        contactTypes.add(ContactType.FACEBOOK);
                    } else {
                        Log.v(logTag, "No matching Facebook contact for " + spokenNames[0]);
                    }
                } else {
                    FacebookMessageList.ContactInfo contact =
                            FacebookMessageList.findGroupContact(spokenNames);
                    if (contact != null) {
                        Log.v(logTag, "Found matching Facebook group contact for " +
                                TextUtils.join(",", spokenNames));
                        contactTypes.add(ContactType.FACEBOOK);
                    } else {
                        Log.v(logTag, "No matching Facebook group contact for " +
                                TextUtils.join(",", spokenNames));
                    }
                }
            }

            // Check for Whatsapp
            if (AddOns.isAvailable(activity, "com.quatevio.android.udm.addons.whatsapp")) {
                if (spokenNames.length == 1) {
                    WhatsAppMessageList.ContactInfo contact =
                            WhatsAppMessageList.findContact(spokenNames[0]);
                    if (contact != null) {
                        Log.v(logTag, "Found matching WhatsApp contact for " + spokenNames[0]);
                        contactTypes.add(ContactType.WHATSAPP);
                    } else {
                        Log.v(logTag, "No matching WhatsApp contact for " + spokenNames[0]);
                    }
                } else {
                    WhatsAppMessageList.ContactInfo contact =
                            WhatsAppMessageList.findGroupContact(spokenNames);
                    if (contact != null) {
                        Log.v(logTag, "Found matching WhatsApp group contact for " +
                                TextUtils.join(",", spokenNames));
                        contactTypes.add(ContactType.WHATSAPP);
                    } else {
                        Log.v(logTag, "No matching WhatsApp group contact for " +
                                TextUtils.join(",", spokenNames));
                    }
                }
            }

            // Check for Hangouts
            if (AddOns.isAvailable(activity, "com.quatevio.android.udm.addons.hangouts")) {
                if (spokenNames.length == 1) {
                    HangoutsMessageList.ContactInfo contact =
                            HangoutsMessageList.findContact(spokenNames[0]);
                    if (contact != null) {
                        Log.v(logTag, "Found matching Hangouts contact for " + spokenNames[0]);
                        contactTypes.add(ContactType.HANGOUTS);
                    } else {
                        Log.v(logTag, "No matching Hangouts contact for " + spokenNames[0]);
                    }
                } else {
                    HangoutsMessageList.ContactInfo contact =
                            HangoutsMessageList.findGroupContact(spokenNames);
                    if (contact != null) {
                        Log.v(logTag, "Found matching Hangouts group contact for " +
                                TextUtils.join(",", spokenNames));
                        contactTypes.add(ContactType.HANGOUTS);
                    } else {
                        Log.v(logTag, "No matching Hangouts group contact for " +
                                TextUtils.join(",", spokenNames));
                    }
                }
            }

            if (TwitterUtil.isLoggedIn(activity)) {
                // Check for Twitter.  Only the first name of the candidate is looked up.
                TwitterFollowersUtil.LookupResult lookupResult =
                        TwitterFollowersUtil.lookupFollower(spokenNames[0]);
                // Any result other than NO_MATCH records TWITTER, so several matching followers
                // count the same as one; only for MATCH_FOUND is a single follower's name logged.
                if (lookupResult != TwitterFollowersUtil.LookupResult.NO_MATCH) {
                    contactTypes.add(ContactType.TWITTER);
                    if (lookupResult == TwitterFollowersUtil.LookupResult.MATCH_FOUND) {
                        Log.v(logTag, "Found matching Twitter contact: " +
                                TwitterFollowersUtil.getFoundFollower().name);
                    } else {
                        Log.v(logTag, "Found multiple matching Twitter contacts.");
                    }
                } else {
                    Log.v(logTag, "No matching Twitter contact for " + spokenNames[0]);
                }
            }
        }

        // Example: with two candidates where only the second matches on WhatsApp, the set is
        // {WHATSAPP} and onContactFound is called; if every lookup misses, the set stays empty and
        // onNoMatch is called instead.
        if (contactTypes.size() == 0) {
            this.callbacks.onNoMatch();
        } else {
            this.callbacks.onContactFound(contactTypes);
        }
    }
}
