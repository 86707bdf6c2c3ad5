/*
 * Wraps one Alexa directive, accepting either an envelope with a "directive" member or the
 * directive itself. It stores the header's namespace and name in lower case so callers can match
 * them without regard to case. A missing header, namespace or name throws a JSONException to the
 * caller.
 */
package com.quatevio.android.udm;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaDirective {
    public JSONObject jsonDirective;
    public String namespace;
    public String name;
    public AlexaAudioDirective audioDirective; // For speak and play directives only

    public AlexaDirective(JSONObject object) throws JSONException {
        audioDirective= null;
        if (object.has("directive"))
            jsonDirective= object.getJSONObject("directive");
        else
            jsonDirective= object;
        namespace=jsonDirective.getJSONObject("header").getString("namespace").toLowerCase();
        name=jsonDirective.getJSONObject("header").getString("name").toLowerCase();
    }
}
