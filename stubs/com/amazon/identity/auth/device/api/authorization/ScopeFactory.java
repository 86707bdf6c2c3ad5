// Stand-in for Login with Amazon's scope factory.
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public class ScopeFactory {
    public static Scope scopeNamed(String name, JSONObject scopeData) {
        return new Scope(name, scopeData);
    }
}
