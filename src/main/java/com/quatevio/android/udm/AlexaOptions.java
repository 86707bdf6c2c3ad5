/*
 * Shows the Alexa settings screen from pref_alexa, titles the action bar and wires the PrefAlexa
 * login preference to the activity, forwarding each resume to it.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/** This is the options menu relating to Alexa. */

public class AlexaOptions extends PreferenceFragment {
    private Activity activity;

    private static String TAG="AlexaOptions";

    private SharedPreferences _prefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_alexa);

        activity = getActivity();
        setTitle(getString(R.string.amazon_alexa));
        _prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The cast requires the "alexa_login_pref" entry in pref_alexa to be a PrefAlexa; it is
        // given the activity here, before onResume starts forwarding calls to it.
        PrefAlexa alexaPref= (PrefAlexa) findPreference("alexa_login_pref");
        alexaPref.setActivity(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefAlexa alexaPref= (PrefAlexa) findPreference("alexa_login_pref");
        // The null check skips forwarding when the screen has no "alexa_login_pref" entry.
        if (alexaPref != null)
            alexaPref.onResume();
    }

    // Sets the page title in the action bar, if the action bar is available.
    private void setTitle(String title) {
        if (activity.getActionBar() != null)
            activity.getActionBar().setTitle(title);
    }

}
