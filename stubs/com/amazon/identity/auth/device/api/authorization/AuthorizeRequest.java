// Stand-in for Login with Amazon's sign-in request; its outcome goes to the listeners of its RequestContext.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazon.identity.auth.device.interactive.InteractiveListener;

import java.util.ArrayList;
import java.util.List;

public class AuthorizeRequest implements InteractiveListener<AuthorizeResult, AuthError, AuthCancellation> {
    public enum GrantType { ACCESS_TOKEN, AUTHORIZATION_CODE }

    private final RequestContext requestContext;
    private final List<Scope> scopes;
    private final boolean returnUserData;

    private AuthorizeRequest(RequestContext requestContext, List<Scope> scopes, boolean returnUserData) {
        this.requestContext = requestContext;
        this.scopes = scopes;
        this.returnUserData = returnUserData;
    }

    public Context getContext() {
        return requestContext.getContext();
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    // The builder sets no grant type or proof key: an access token is asked for, without PKCE.
    public GrantType getGrantType() {
        return GrantType.ACCESS_TOKEN;
    }

    public String getCodeChallenge() {
        return null;
    }

    public String getCodeChallengeMethod() {
        return null;
    }

    public boolean shouldReturnUserData() {
        return returnUserData;
    }

    @Override
    public void onSuccess(AuthorizeResult result) {
        for (AuthorizeListener listener : requestContext.getListeners()) listener.onSuccess(result);
    }

    @Override
    public void onError(AuthError error) {
        for (AuthorizeListener listener : requestContext.getListeners()) listener.onError(error);
    }

    @Override
    public void onCancel(AuthCancellation cancellation) {
        for (AuthorizeListener listener : requestContext.getListeners()) listener.onCancel(cancellation);
    }

    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<>();
        private boolean returnUserData = true;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder shouldReturnUserData(boolean returnUserData) {
            this.returnUserData = returnUserData;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext, scopes, returnUserData);
        }
    }
}
