// Stand-in for Login with Amazon's bundle keys.
package com.amazon.identity.auth.device.authorization.api;

import java.util.Locale;

public class AuthzConstants {
    public enum BUNDLE_KEY {
        AUTHORIZATION_CODE, AUTHORIZE, CAUSE_ID, CHECK_API_KEY, CLIENT_ID, CODE_CHALLENGE,
        CODE_CHALLENGE_METHOD, EXTRA_URL_PARAMS, GET_AUTH_CODE, REDIRECT_URI, RETURN_CODE, SANDBOX,
        SCOPE_DATA, SDK_VERSION, TOKEN;

        public final String val = "com.amazon.identity.auth.device.authorization." + name().toLowerCase(Locale.ROOT);
    }
}
