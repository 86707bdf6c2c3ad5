package com.quatevio.android.udm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.StoredPreferences;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.appid.ThirdPartyAppIdentifier;
import com.amazon.identity.auth.device.authorization.AuthorizationHelper;
import com.amazon.identity.auth.device.authorization.ThirdPartyAuthorizationHelper;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.device.datastore.DatabaseHelper;
import com.amazon.identity.auth.device.datastore.ProfileDataSource;
import com.amazon.identity.auth.device.endpoint.TokenVendor;
import com.amazon.identity.auth.device.thread.ThreadUtils;
import com.amazon.identity.auth.device.utils.LWAConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * UDM's own version of this class. It overrides authorize() and calls the parent's private
 * methods through reflection.
 *
 */
public class ThirdPartyAuthorizationHelperOverride extends ThirdPartyAuthorizationHelper {

    /**
     * Reflection shim for private method getExtraUrlParams.
     * @param params The request parameters.
     * @return The EXTRA_URL parameters.
     * @throws AuthError On authorization error.
     */
    private Bundle invokeExtraUrlParams(Bundle params) throws AuthError {
        // Any other reflection failure leaves this as Bundle.EMPTY. An AuthError thrown inside the
        // private method arrives wrapped in InvocationTargetException and is rethrown.
        Bundle bundle = Bundle.EMPTY;
        try {
            // The name and parameter types must match the parent's private method exactly,
            // otherwise NoSuchMethodException is logged.
            Method method = ThirdPartyAuthorizationHelper.class.getDeclaredMethod("getExtraUrlParams", Bundle.class);
            method.setAccessible(true);
            bundle = (Bundle) method.invoke(this, params);
        } catch (NoSuchMethodException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call getExtraUrlParams.", e);
        } catch (InvocationTargetException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call getExtraUrlParams.", e);
            if (e.getCause() instanceof AuthError) {
                throw (AuthError) e.getCause();
            }
        } catch (IllegalAccessException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call getExtraUrlParams.", e);
        }
        return bundle;
    }

    /**
     * Reflection shim for private method startAuthorizationWithService.
     * @param context The application context.
     * @param commonScopes The common scopes requested.
     * @param params The request parameters.
     * @return The result bundle from the service, or EMPTY if the call failed.
     * @throws AuthError On authorization error.
     */
    private Bundle invokeServiceAuthorization(Context context, String[] commonScopes, Bundle params)
            throws AuthError {
        // On failure the EMPTY result makes authorize() fall through to the browser branch.
        Bundle bundle = Bundle.EMPTY;
        try {
            Method method = ThirdPartyAuthorizationHelper.class.getDeclaredMethod("startAuthorizationWithService",
                    Context.class, String[].class, Bundle.class);
            method.setAccessible(true);
            bundle = (Bundle) method.invoke(this, context, commonScopes, params);
        } catch (NoSuchMethodException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call startAuthorizationWithService.", e);
        } catch (InvocationTargetException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call startAuthorizationWithService.", e);
        } catch (IllegalAccessException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call startAuthorizationWithService.", e);
        }
        return bundle;
    }

    /**
     * Reflection shim for private method authorizeWithBrowser.
     * @param request The authorization request.
     * @param context Application context.
     * @param packageName Package name of the caller.
     * @param clientId The client ID requested.
     * @param commonScopes The common scopes requested.
     * @param listener Listener to provide event callbacks to when successful/error.
     * @param params Parameters related to the request.
     * @param appInfo App specific information.
     * @throws AuthError On authorization error.
     */
    private void invokeBrowserAuthorization(AuthorizeRequest request, Context context,
            String packageName, String clientId, String[] commonScopes, AuthorizationListener listener,
            Bundle params, AppInfo appInfo) throws AuthError {
        try {
            // Parameter types must match the parent's private signature in this exact order.
            Method method = ThirdPartyAuthorizationHelper.class.getDeclaredMethod("authorizeWithBrowser",
                    AuthorizeRequest.class, Context.class, String.class, String.class, String[].class,
            		AuthorizationListener.class, Bundle.class, AppInfo.class);
            method.setAccessible(true);
            // If the call fails it is logged and the listener is given an error.
            method.invoke(this, request, context, packageName, clientId, commonScopes, listener, params, appInfo);
        } catch (NoSuchMethodException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call authorizeWithBrowser.", e);
            listener.onError(new AuthError("Can't call authorizeWithBrowser.", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
        } catch (InvocationTargetException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call authorizeWithBrowser.", e);
            if (e.getCause() instanceof AuthError) {
                throw (AuthError) e.getCause();
            }
            listener.onError(new AuthError("Can't call authorizeWithBrowser.", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
        } catch (IllegalAccessException e) {
            Log.e("ThirdPartyAuthorizationHelperOverride", "Can't call authorizeWithBrowser.", e);
            listener.onError(new AuthError("Can't call authorizeWithBrowser.", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
        }
    }

    /**
     * Perform authorization for a third party app.
     * Before invoking this method, the caller need to make sure it's not running on the main thread.
     * @param request The authorization request.
     * @param context Application context.
     * @param packageName Package name of the caller.
     * @param clientId The client ID requested.
     * @param redirectUri The return address to end the request.
     * @param scopes Scopes requested.
     * @param allowsWebView If a web view can be allowed (for logins).
     * @param tokenVendor Vendor to request token from.
     * @param listener Listener to provide event callbacks to when successful/error.
     * @param params Parameters related to the request.
     * @throws AuthError On authorization error.
     */
    @Override
    public void authorize(final AuthorizeRequest request, final Context context, final String packageName,
            final String clientId, final String redirectUri, final String[] scopes,
            final boolean allowsWebView, final TokenVendor tokenVendor, final AuthorizationListener listener,
            final Bundle params) throws AuthError {
        // This must run off the main thread. The browser step below is posted back to it.
        if (ThreadUtils.isRunningOnMainThread()) {
            final IllegalStateException e = new IllegalStateException("authorize started on main thread");
            Log.e("ThirdPartyAuthorizationHelperOverride", "authorize started on main thread");
            throw e;
        } else {
            final ThirdPartyAppIdentifier appIdentifier = new ThirdPartyAppIdentifier();
            final AppInfo appInfo = appIdentifier.getAppInfo(packageName, context);
            final List<String> cachedScopes = tokenVendor.getCachedScopes(context);
            final String[] commonScopes = getCommonScopesForAuthorization(context, scopes, cachedScopes);
            // params must be non-null. The sandbox flag is read from the caller's bundle before
            // any keys are added.
            final boolean isSandboxMode = params.getBoolean(AuthzConstants.BUNDLE_KEY.SANDBOX.val, false);
            // Bundle.EMPTY is a shared instance and must not be written to, so it is swapped for a
            // fresh bundle. Any other params bundle is changed in place and passed on.
            final Bundle bundle = params == Bundle.EMPTY ? new Bundle() : params;
            bundle.putBoolean(AuthzConstants.BUNDLE_KEY.CHECK_API_KEY.val, false);
            bundle.putBoolean(AuthzConstants.BUNDLE_KEY.RETURN_CODE.val, true);
            bundle.putString(LWAConstants.AUTHORIZE_BUNDLE_KEY.REGION.val,
                    AuthorizationManager.getRegion(context).getStringValue());
            bundle.putString(AuthzConstants.BUNDLE_KEY.CLIENT_ID.val, clientId);
            bundle.putString(AuthzConstants.BUNDLE_KEY.SDK_VERSION.val, "LWAAndroidSDK3.0.2");

            try {
                // This receives the filled bundle, so the keys above are set before it is called.
                bundle.putBundle(AuthzConstants.BUNDLE_KEY.EXTRA_URL_PARAMS.val, invokeExtraUrlParams(bundle));
            } catch (AuthError ex) {
                listener.onError(ex);
                return;
            }
            // The flag is cleared before the check below. The service path is tried only in
            // non-sandbox mode when the stored flag then reads true.
            StoredPreferences.setTokenObtainedFromSSO(context, false);
            Log.v("ThirdPartyAuthorizationHelperOverride", "isTokenObtainedFromSSO: " + StoredPreferences.isTokenObtainedFromSSO(context));
            Log.v("ThirdPartyAuthorizationHelperOverride", "cachedScopes == null ? " + (cachedScopes == null));
            if(cachedScopes != null) Log.v("ThirdPartyAuthorizationHelperOverride", "# Cached Scopes: " + cachedScopes.size());
            Bundle tmpBundle = Bundle.EMPTY;
            if (!isSandboxMode && StoredPreferences.isTokenObtainedFromSSO(context)) {
                tmpBundle = invokeServiceAuthorization(context, commonScopes, bundle);
            }
            // tmpBundle is EMPTY unless the service was called, and an EMPTY bundle goes to the
            // final else branch.
            if (tmpBundle.containsKey("code") && !TextUtils.isEmpty(tmpBundle.getString("code"))) {
                if (!bundle.getBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, false)) {
                    Log.e("ThirdPartyAuthorizationHelperOverride", "Reached code I haven't overwritten yet.");
                } else {
                    AuthorizationHelper.sendAuthorizationCodeAsResponse(tmpBundle.getString("code"), clientId, redirectUri, listener);
                }
            } else if (tmpBundle.containsKey("AUTH_ERROR_EXECEPTION") || tmpBundle.containsKey(AuthzConstants.BUNDLE_KEY.AUTHORIZE.val) || tmpBundle.containsKey(AuthzConstants.BUNDLE_KEY.CAUSE_ID.val)) {
                final Bundle boundWorkBundle = tmpBundle;
                boundWorkBundle.setClassLoader(context.getClassLoader());
                // CAUSE_ID is checked first, so a bundle with both it and an error key is reported
                // as a cancel.
                if (boundWorkBundle.containsKey(AuthzConstants.BUNDLE_KEY.CAUSE_ID.val)) {
                    listener.onCancel(boundWorkBundle);
                } else if (boundWorkBundle.containsKey("AUTH_ERROR_EXECEPTION")) {
                    listener.onError(AuthError.extractError(boundWorkBundle));
                } else {
					// If authorization is successful, clear the existing expired access token
					DatabaseHelper.clearAuthorizationState(context);
                    // The listener gets a marker value under AUTHORIZE, not the service's own
                    // result bundle.
                    final Bundle codeBundle = new Bundle();
                    codeBundle.putString(AuthzConstants.BUNDLE_KEY.AUTHORIZE.val, "authorized via service");
                    listener.onSuccess(codeBundle);
                }
            } else {
				// Clear stored profile data before falling back to browser authorization
				ProfileDataSource.getInstance(context).deleteAllRows();
                // Posted to the main thread, so authorize() returns before the browser step runs,
                // and that step's errors reach the listener from there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Browser login is tried only when web view is allowed or in sandbox
                            // mode. Otherwise the listener gets ERROR_BAD_PARAM.
                            if (allowsWebView || isSandboxMode) {
                                invokeBrowserAuthorization(request, context, context.getPackageName(), clientId, commonScopes, listener, bundle, appInfo);
                                // This runs once invokeBrowserAuthorization returns normally; an
                                // AuthError that it rethrows skips it.
                                StoredPreferences.setTokenObtainedFromSSO(context, false);
                            } else {
                                listener.onError(new AuthError(
                                        "WebView is not allowed for Authorization",
                                        AuthError.ERROR_TYPE.ERROR_BAD_PARAM));
                            }
                        } catch (AuthError e) {
                            listener.onError(e);
                        }
                    }
                });
            }
        }
    }
}
