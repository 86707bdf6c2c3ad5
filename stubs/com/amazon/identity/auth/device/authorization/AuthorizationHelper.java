// Stand-in for Login with Amazon's authorization helper.
package com.amazon.identity.auth.device.authorization;

import android.os.Bundle;

import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;

public class AuthorizationHelper {
    public static void sendAuthorizationCodeAsResponse(String code, String clientId, String redirectUri,
            AuthorizationListener listener) {
        Bundle response = new Bundle();
        response.putString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val, code);
        response.putString(AuthzConstants.BUNDLE_KEY.CLIENT_ID.val, clientId);
        response.putString(AuthzConstants.BUNDLE_KEY.REDIRECT_URI.val, redirectUri);
        listener.onSuccess(response);
    }
}
