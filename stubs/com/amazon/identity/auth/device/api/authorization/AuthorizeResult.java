// Stand-in for Login with Amazon's sign-in result.
package com.amazon.identity.auth.device.api.authorization;

import android.os.Bundle;

import com.amazon.identity.auth.device.authorization.api.AuthzConstants;

public class AuthorizeResult {
    private final String accessToken;

    public AuthorizeResult(Bundle result) {
        accessToken = result.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
    }

    public String getAccessToken() {
        return accessToken;
    }
}
