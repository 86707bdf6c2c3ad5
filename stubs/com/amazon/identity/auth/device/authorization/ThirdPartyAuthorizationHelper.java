// Stand-in for Login with Amazon's sign-in: no browser, no Amazon app, no server; it signs in at once with a locally generated access token.
package com.amazon.identity.auth.device.authorization;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.appid.ThirdPartyAppIdentifier;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.device.endpoint.TokenVendor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ThirdPartyAuthorizationHelper {
    public void authorize(AuthorizeRequest request, Context context, String packageName, String clientId,
            String redirectUri, String[] scopes, boolean allowsWebView, TokenVendor tokenVendor,
            AuthorizationListener listener, Bundle params) throws AuthError {
        authorizeWithBrowser(request, context, packageName, clientId,
                getCommonScopesForAuthorization(context, scopes, tokenVendor.getCachedScopes(context)),
                listener, params, new ThirdPartyAppIdentifier().getAppInfo(packageName, context));
    }

    // The requested scopes plus those already granted.
    protected String[] getCommonScopesForAuthorization(Context context, String[] scopes, List<String> cachedScopes) {
        Set<String> all = new LinkedHashSet<>(Arrays.asList(scopes));
        if (cachedScopes != null) all.addAll(cachedScopes);
        return all.toArray(new String[0]);
    }

    // No sign-in page, so no extra URL parameters.
    private Bundle getExtraUrlParams(Bundle params) throws AuthError {
        return new Bundle();
    }

    // No Amazon app on this device signs in for others.
    private Bundle startAuthorizationWithService(Context context, String[] scopes, Bundle params) throws AuthError {
        return Bundle.EMPTY;
    }

    private void authorizeWithBrowser(AuthorizeRequest request, Context context, String packageName,
            String clientId, String[] scopes, AuthorizationListener listener, Bundle params, AppInfo appInfo)
            throws AuthError {
        String token = "Atza|" + UUID.randomUUID();
        new TokenVendor().storeToken(context, token, scopes);
        Bundle result = new Bundle();
        result.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token);
        listener.onSuccess(result);
    }
}
