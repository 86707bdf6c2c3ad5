/*
 * Reflection puts an InternalAuthManagerOverride into the base class's static field
 * "sharedInstance", so code that reads that field afterwards gets this subclass. Both overridden
 * calls check their input or set up a future on the caller's thread, then do the work on
 * ThreadUtils.THREAD_POOL. authorize reads the base class's private clientId and tokenVendor
 * fields and passes them, with a copied option bundle, to ThirdPartyAuthorizationHelperOverride.
 * clearAuthorizationState calls the declared method "a", clears local state through
 * DatabaseHelper, then completes an AuthzCallbackFuture.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.authorization.InternalAuthManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.datastore.DatabaseHelper;
import com.amazon.identity.auth.device.endpoint.TokenVendor;
import com.amazon.identity.auth.device.shared.APIListener;
import com.amazon.identity.auth.device.thread.AuthzCallbackFuture;
import com.amazon.identity.auth.device.thread.ThreadUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Future;

/** This class replaces Amazon's shared InternalAuthManager instance
 * with its own.
 */
public class InternalAuthManagerOverride extends InternalAuthManager {
    /**
     * Reads the static field and creates and stores an instance if it is null. It also swaps one
     * in if the stored object's class name ends with "InternalAuthManager": a plain base instance
     * matches and is replaced, while an InternalAuthManagerOverride ends in "Override" and is
     * kept. If anything throws, including the cast when some other subclass is stored, the method
     * returns a fresh instance that is not stored in the field.
     */
    public static InternalAuthManagerOverride getInstance(Context paramContext)
    {
        InternalAuthManager localInternalAuthManager = null;
        try {
            Field f = InternalAuthManager.class.getDeclaredField("sharedInstance");
            f.setAccessible(true);
            localInternalAuthManager =
                    (InternalAuthManager) f.get(null);
            if (localInternalAuthManager == null)
                synchronized (InternalAuthManagerOverride.class) {
                    if (localInternalAuthManager == null) {
                        localInternalAuthManager = new InternalAuthManagerOverride(paramContext);
                        f.set(null, localInternalAuthManager);
                    }
                }
            String className = localInternalAuthManager.getClass().getName();
            if (className.endsWith("InternalAuthManager")) {
                Log.v("InternalAuthManagerOverride", "Replacing Amazon's shared instance with my own.");
                localInternalAuthManager = new InternalAuthManagerOverride(paramContext);
                f.set(null, localInternalAuthManager);
            }
            return (InternalAuthManagerOverride) localInternalAuthManager;
        } catch (Exception ex) {
            Log.e("InternalAuthManagerOverride", "Can't get sharedInstance.", ex);
            return new InternalAuthManagerOverride(paramContext);
        }
    }

    public InternalAuthManagerOverride(Context paramContext) {
        super(paramContext);
    }

    @Override
    public Future<Bundle> authorize(final AuthorizeRequest paramAuthorizeRequest, final Context paramContext, final String[] paramArrayOfString, final Bundle paramBundle, final AuthorizationListener paramAuthorizationListener) {
        // The scope check runs before the task is queued, so a null or empty scope array throws on
        // the caller's thread and not inside the pool.
        if ((paramArrayOfString == null) || (paramArrayOfString.length == 0))
        {
            throw new IllegalArgumentException("scopes must not be null or empty!");
        }

        Log.v("InternalAuthManagerOverride", paramContext.getPackageName() +
                " calling authorize: scopes=" + Arrays.toString(paramArrayOfString));

        ThreadUtils.THREAD_POOL.execute(new Runnable()
        {
            @Override
            public void run() {
                if (!isAPIKeyValid(paramContext)) {
                    paramAuthorizationListener.onError(new AuthError("APIKey is invalid", AuthError.ERROR_TYPE.ERROR_ACCESS_DENIED));
                } else {
                    // Copying the bundle keeps the caller's bundle unchanged when the sandbox flag
                    // is added below.
                    Bundle localBundle = paramBundle == null ? new Bundle() : new Bundle(paramBundle);

                    // The sandbox flag is filled in from AuthorizationManager.isSandboxMode only
                    // when the caller did not set it.
                    if (!localBundle.containsKey(AuthzConstants.BUNDLE_KEY.SANDBOX.val))
                        localBundle.putBoolean(AuthzConstants.BUNDLE_KEY.SANDBOX.val, AuthorizationManager.isSandboxMode(paramContext));

                    ThirdPartyAuthorizationHelperOverride localThirdPartyAuthorizationHelperOverride = new ThirdPartyAuthorizationHelperOverride();
                    try {
                        // Both private fields are read from this instance by reflection. A missing
                        // field or a failed cast ends in the generic catch and reaches the
                        // listener as ERROR_UNKNOWN.
                        Field f2 = InternalAuthManager.class.getDeclaredField("clientId");
                        f2.setAccessible(true);
                        String clientId = (String) f2.get(InternalAuthManagerOverride.this);
                        f2 = InternalAuthManager.class.getDeclaredField("tokenVendor");
                        f2.setAccessible(true);
                        TokenVendor tokenVendor = (TokenVendor) f2.get(InternalAuthManagerOverride.this);
                        Log.v("InternalAuthManagerOverride", "About to call authzHelper.authorize.");
                        localThirdPartyAuthorizationHelperOverride.authorize(paramAuthorizeRequest, paramContext, paramContext.getPackageName(), clientId, getRedirectURI(paramContext), paramArrayOfString, true, tokenVendor, paramAuthorizationListener, localBundle);
                    }
                    catch (AuthError localAuthError) {
                        // An AuthError thrown by the helper goes to the listener unchanged.
                        paramAuthorizationListener.onError(localAuthError);
                    } catch (Exception ex) {
                        Log.e("InternalAuthManagerOverride", "Can't get private field.", ex);
                        paramAuthorizationListener.onError(new AuthError("Can't get private field.", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
                    }
                }
            }
        });
        // The caller gets null here; every outcome, success or error, reaches it only through
        // paramAuthorizationListener.
        return null;
    }

    @Override
    public Future<Bundle> clearAuthorizationState(final Context paramContext, APIListener paramAPIListener) {
        // The future wraps the listener and is returned right away; a pool thread completes it
        // later with onSuccess or onError.
        final AuthzCallbackFuture localAuthzCallbackFuture = new AuthzCallbackFuture(paramAPIListener);

        Log.v("InternalAuthManagerOverride", "Calling clearAuthorizationState");
        ThreadUtils.THREAD_POOL.execute(new Runnable()
        {
            @Override
            public void run() {
                if (!isAPIKeyValid(paramContext)) {
                    localAuthzCallbackFuture.onError(new AuthError("APIKey is invalid", AuthError.ERROR_TYPE.ERROR_ACCESS_DENIED));
                } else {
                    AuthError localAuthError = clearServerSideAuthorizationState(paramContext);
                    // Local authorization state is cleared whatever the server-side clear returns. Only a null
                    // result counts as success.
                    DatabaseHelper.clearAuthorizationState(paramContext);

                    // A null result from the server-side step counts as success and yields an
                    // empty Bundle.
                    if (localAuthError == null) {
                        localAuthzCallbackFuture.onSuccess(new Bundle());
                    } else if (localAuthError != null) {
                        localAuthzCallbackFuture.onError(localAuthError);
                    }
                }
            }
        });
        return localAuthzCallbackFuture;
    }

    // Invokes InternalAuthManager's declared method "a" taking a Context through reflection.
    private AuthError clearServerSideAuthorizationState(Context arg)
    {
        // If the method can't be found, accessed or invoked, the failure is only logged and null
        // is returned, which clearAuthorizationState then reports as success.
        AuthError error = null;
        try {
            Method m = InternalAuthManager.class.getDeclaredMethod("a", new Class[]{Context.class});
            m.setAccessible(true);
            error = (AuthError)m.invoke(this, arg);
        } catch (NoSuchMethodException localNoSuchMethodException) {
            Log.d("InternalAuthManagerOverride", "Can't call clearServerSideAuthorizationState.", localNoSuchMethodException);
        } catch (InvocationTargetException localInvocationTargetException) {
            Log.d("InternalAuthManagerOverride", "Can't call clearServerSideAuthorizationState." , localInvocationTargetException);
        } catch (IllegalAccessException localIllegalAccessException) {
            Log.d("InternalAuthManagerOverride", "Can't call clearServerSideAuthorizationState." , localIllegalAccessException);
        }
        return error;
    }
}
