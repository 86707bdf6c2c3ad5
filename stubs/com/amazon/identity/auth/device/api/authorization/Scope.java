// Stand-in for Login with Amazon's scope: a name with optional scope data.
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public class Scope {
    private final String name;
    private final JSONObject scopeData;

    Scope(String name, JSONObject scopeData) {
        this.name = name;
        this.scopeData = scopeData;
    }

    public String getName() {
        return name;
    }

    public JSONObject getScopeData() {
        return scopeData;
    }
}
