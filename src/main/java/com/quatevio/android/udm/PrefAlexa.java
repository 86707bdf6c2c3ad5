/*
 * Shows a settings row for signing in to and out of the voice service through the Login with
 * Amazon SDK, and for opening its companion app. onBindView wires three buttons. Login builds a
 * scope carrying the device's Android ID, registers an AlexaAuthorizeListener on a new
 * RequestContext and passes the request to startAuthorization, which packs it into an options
 * Bundle for InternalAuthManagerOverride. Success and error outcomes move to the UI thread and
 * write the is_alexa_enabled preference, from which refreshLoginState alone draws the row.
 * setActivity must be called before binding, and the host must forward resume events to onResume.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.interactive.InteractiveListener;
import com.amazon.identity.auth.device.shared.APIListener;
import com.amazon.identity.auth.device.utils.LWAConstants;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefAlexa extends Preference {
    private SharedPreferences prefs;
    private static String TAG="AlexaOptions";
    /**
     * Set only through setActivity; binding, every button handler and the listener callbacks use
     * it, so it must be non-null before onBindView runs.
     */
    private Activity activity;
    private AmazonAuthorizationManager authManager;
    /**
     * Holds the context of the latest login attempt so onResume can forward resume events to it;
     * null until the first login tap.
     */
    private RequestContext requestContext;
    /**
     * Becomes true only when a login in this instance yields a valid access token; after that,
     * authorization errors are logged without a dialog or a preference change.
     */
    private boolean loggedIn;
    /**
     * Blocks repeated login taps; set when a login starts and cleared by the success, error and
     * cancel callbacks.
     */
    private boolean loginInProgress=false;

    public PrefAlexa(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PrefAlexa(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefAlexa(Context context) {
        super(context);
    }

    public void setActivity(Activity a) {
        activity=a;
    }

    @Override
    protected void onBindView(final View view) {
        Log.d(TAG, "onBindView called.");
        super.onBindView(view);

        // prefs is first assigned here, so refreshLoginState and the callbacks rely on onBindView
        // having run.
        prefs= PreferenceManager.getDefaultSharedPreferences(getContext());
        authManager=new AmazonAuthorizationManager(activity, Bundle.EMPTY);

        // These ids must exist in the row's layout, or the setOnClickListener calls below fail on
        // null.
        final Button loginButton=(Button)view.findViewById(R.id.alexa_login);
        final Button logoutButton=(Button)view.findViewById(R.id.alexa_logout);
        final Button alexaSettingsButton=(Button)view.findViewById(R.id.alexa_settings);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent user from attempting a second login when one is already underway.
                if (loginInProgress) {
                    Log.d(TAG, "Blocking second tap on login button.");
                    return;
                }

                Log.i(TAG, "Login button tapped.");
                // Set before the scope is built, so a second tap during the rest of the flow is
                // ignored.
                loginInProgress=true;

                JSONObject scopeData = new JSONObject();
                JSONObject productInstanceAttributes = new JSONObject();
                // The secure Android ID is sent as the deviceSerialNumber attribute of the product
                // instance.
                String dsn= Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // Build out the scope data JSON Object
                Scope myScope;
                try {
                    productInstanceAttributes.put("deviceSerialNumber", dsn);
                    scopeData.put("productInstanceAttributes", productInstanceAttributes);
                    scopeData.put("productID", "Ultimate_Driving_Mode");

                    // The scope data becomes {productInstanceAttributes: {deviceSerialNumber: the
                    // Android ID}, productID: Ultimate_Driving_Mode} under the scope name
                    // alexa:all.
                    myScope = ScopeFactory.scopeNamed("alexa:all", scopeData);
                } catch (JSONException e) {
                    Log.e(TAG,"Got JSONException when trying to create scope.", e);
                    return;
                }

                // The listener registered here receives the result of the authorization.
                requestContext = RequestContext.create((Activity)activity);
                requestContext.registerListener(new AlexaAuthorizeListener(view));

                // Authorize the user for the custom scope.
                startAuthorization((new AuthorizeRequest.Builder(requestContext)
                        .addScope(myScope)
                        .shouldReturnUserData(false))
                        .build());
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Logout button tapped.");
                // Clears the stored authorization state through the override manager. On success
                // the preference is turned off before redrawing; on error the preference is left
                // as it was and the row is only redrawn. Both redraws go through runOnUiThread.
                InternalAuthManagerOverride.getInstance
                        (activity).clearAuthorizationState(activity,
                        new APIListener() {

                            @Override
                            public void onSuccess(Bundle response) {
                                Log.v(TAG, "User is now logged out.");
                                prefs.edit().putBoolean("is_alexa_enabled",false).apply();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLoginState(view);
                                    }
                                });
                            }

                            @Override
                            public void onError(AuthError ae) {
                                String error= ae.getType() + " / " +
                                        ae.getMessage();
                                Log.w(TAG, "Amazon logout error: " + error);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLoginState(view);
                                    }
                                });
                            }
                        });
            }
        });

        alexaSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Settings button tapped.");

                PackageManager pm = activity.getPackageManager();

                // Show a hint about the Alexa settings, then open the Alexa app.
                Util.showToastResId(getContext(),R.string.alexa_settings_info2);
                // A null launch intent means no launchable activity exists for that package, so a
                // market URI opens its store listing instead; the hint toast is shown in both
                // cases.
                Intent intent = pm.getLaunchIntentForPackage("com.amazon.dee.app");

                if (intent == null) {
                    // If the Amazon app is not installed, send the user to the Play Store.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.amazon.dee.app"));
                    getContext().startActivity(intent);
                }
                else {
                    getContext().startActivity(intent);
                }
            }
        });

        // Draws the initial button state from the stored preference each time the view is bound.
        refreshLoginState(view);
    }

    // Complete the Alexa authorization through their authorization manager
    private void startAuthorization(final AuthorizeRequest request) {

        final Context context = request.getContext();
        final List<Scope> scopes = request.getScopes();
        // scopeList holds the scope names in request order, while scopeData maps a name to its
        // data only when that scope has any. For the single scope built by the login button this
        // gives scopeList [alexa:all] and scopeData {alexa:all: its data object}.
        final String[] scopeList = new String[scopes.size()];
        final JSONObject scopeData = new JSONObject();
        for (int i = 0; i < scopeList.length; i++) {
            final Scope scope = scopes.get(i);
            final String scopeName = scope.getName();
            scopeList[i] = scopeName;
            if (scope.getScopeData() != null) {
                try {
                    scopeData.put(scopeName, scope.getScopeData());
                } catch (JSONException e) {
                    // A scope whose data cannot be stored is logged and left out of scopeData, but
                    // its name stays in scopeList.
                    Log.e(TAG, "Unable to serialize scope data for scope \"" +
                            scopeName + "\" " + scope.getScopeData().toString(), e);
                }
            }
        }
        final Bundle options = new Bundle();
        // The scope-data option is added, as a JSON string, only when at least one scope had data.
        if (scopeData.length() > 0)
            options.putString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val, scopeData.toString());
        // An authorization code is asked for only with that grant type, and the code challenge and
        // its method are passed only when set.
        if (request.getGrantType() == AuthorizeRequest.GrantType.AUTHORIZATION_CODE) {
            options.putBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, true);
        }
        if (request.getCodeChallenge() != null) {
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val,
                    request.getCodeChallenge());
        }
        if (request.getCodeChallengeMethod() != null) {
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE_METHOD.val,
                    request.getCodeChallengeMethod());
        }
        // The access token is always asked for in the result.
        options.putBoolean(LWAConstants.AUTHORIZE_BUNDLE_KEY.RETURN_ACCESS_TOKEN.val, true);

        final InternalAuthManagerOverride authInstance =
                InternalAuthManagerOverride.getInstance(context);

        // Routes the outcome three ways: success by reflection, errors to the request's own
        // onError, and cancel by only clearing the login flag.
        authInstance.authorize(request, context, scopeList, options, new AuthorizationListener() {
            @Override
            public void onSuccess(final Bundle authzResult) {
                try {
                    // Pass the result on to the AuthorizeListener's non-public
                    // onAuthorizationSuccess method.
                    Log.v(TAG, "About to call onAuthorizationSuccess()");
                    // onAuthorizationSuccess is a non-public method of AuthorizeListener found by
                    // its exact parameter types; if the lookup or the call throws, the exception
                    // is only logged.
                    final Method authSuccessDeclaredMethod =
                            AuthorizeListener.class.getDeclaredMethod(
                                    "onAuthorizationSuccess",
                                    Context.class, Bundle.class,
                                    InteractiveListener.class, boolean.class);
                    authSuccessDeclaredMethod.setAccessible(true);
                    // The null target means a static method is called; the request itself serves
                    // as the InteractiveListener, and shouldReturnUserData is false for requests
                    // built by the login button.
                    authSuccessDeclaredMethod.invoke(null,
                            context, authzResult, request,
                            request.shouldReturnUserData());
                } catch (final Exception e) {
                    Log.e(TAG, "Can't call onAuthorizationSuccess.", e);
                }
            }

            @Override
            public void onError(final AuthError ae) {
                request.onError(ae);
            }

            @Override
            public void onCancel(final Bundle authCancellation) {
                Log.i(TAG, "Authorization cancelled.");
                // This cancel path clears the flag but does not redraw the row.
                loginInProgress=false;
            }
        });
    }

    // Update the preference view to reflect the user's login state.
    private void refreshLoginState(View view) {
        // Changes view visibility, so callers reach it on the UI thread; the success, error and
        // logout callbacks switch threads before calling it.
        Button loginButton=(Button)view.findViewById(R.id.alexa_login);
        Button logoutButton=(Button)view.findViewById(R.id.alexa_logout);
        TextView loginMessage=(TextView)view.findViewById(R.id.alexa_login_msg);
        Button alexaSettingsButton=(Button)view.findViewById(R.id.alexa_settings);
        ProgressBar progressBar=(ProgressBar)view.findViewById(R.id.alexa_progress_indicator);

        // The stored flag alone decides the layout: logged in shows the message and the logout and
        // settings buttons, logged out shows the login button and message; the progress bar is
        // hidden in both.
        if (prefs.getBoolean("is_alexa_enabled",false)) {
            Log.v(TAG, "User is logged into Alexa.");
            loginButton.setVisibility(View.GONE);
            loginMessage.setText(R.string.currently_logged_into_amazon);
            loginMessage.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            alexaSettingsButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        else {
            Log.v(TAG, "User is not logged into Alexa.");
            loginButton.setVisibility(View.VISIBLE);
            loginMessage.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            alexaSettingsButton.setVisibility(View.GONE);
            loginMessage.setText(R.string.not_logged_into_amazon);
            progressBar.setVisibility(View.GONE);
        }
    }

    // Passes resume events on to the request context.
    public void onResume() {
        Log.v(TAG,"onResume() called.");
        // Null until the first login tap, so resume events before then are ignored.
        if (requestContext != null) {
            requestContext.onResume();
        }
    }

    // Authorize listener for Android SDK
    private class AlexaAuthorizeListener extends AuthorizeListener {
        /**
         * The row passed in at creation, redrawn after each outcome.
         */
        private final View view;

        /* Authorization was completed successfully.
         * @param result contains the access token. */
        @Override
        public void onSuccess(AuthorizeResult result) {

            // This is called on a background thread, so we have to switch back to the UI thread.
            loginInProgress=false;

            final AuthorizeResult finalResult=result;

            final View finalView=view;
            // The token check and every view and preference update run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String accessToken=finalResult.getAccessToken();
                    Log.v(TAG, "AuthorizeListener Access Token received: " +
                            Util.isValid(accessToken));
                    // A valid token marks this instance logged in and stores true; any other token
                    // stores false and shows the technical-error dialog, and both branches redraw
                    // the row.
                    if (Util.isValid(accessToken)) {
                        loggedIn=true;
                        prefs.edit().putBoolean("is_alexa_enabled",true).apply();
                        refreshLoginState(finalView);
                    }
                    else {
                        prefs.edit().putBoolean("is_alexa_enabled",false).apply();
                        Util.simpleDialog(activity, null,
                                activity.getString(R.string.amazon_login_technical_error));
                        refreshLoginState(finalView);
                    }
                }
            });
        }

        /**
         * There was an error during the attempt to authorize the
         * application.
         * @param authError the error that occured during authorize
         */
        @Override
        public void onError(AuthError authError) {
            // This is called on a background thread, so we have to switch back to the UI thread.
            loginInProgress=false;

            final AuthError finalError=authError;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String error= finalError.getType() + " / " +
                            finalError.getMessage();
                    // Once loggedIn is true, a later error leaves the preference and the row
                    // unchanged and requests a log upload with the argument 2*60*1000, which is
                    // 120000.
                    if (loggedIn) {
                        // An error after a successful login is only logged and reported.
                        Log.w(TAG, "Amazon authorization error after successful login: " + error);

                        // Don't bother displaying an error message.
                        Util.uploadLog(activity,2*60*1000);
                        return;
                    }

                    Log.e(TAG,"Amazon authorization error: " + error);

                    prefs.edit().putBoolean("is_alexa_enabled",false).apply();
                    // Communication and IO error types show the network dialog. Any other type
                    // shows the technical-error dialog unless its message equals the
                    // user-not-authenticated denial text, compared ignoring case; a null message
                    // always gets the dialog. Every path reaching here has already stored false.
                    if ((finalError.getType()==AuthError.ERROR_TYPE.ERROR_COM) ||
                            (finalError.getType()==AuthError.ERROR_TYPE.ERROR_IO)) {
                        Util.simpleDialog(activity, null,
                                activity.getString(R.string.amazon_login_network_issue));
                    }
                    else {
                        // No error message is displayed when the user was not authenticated
                        // ("access denied").
                        if ((finalError.getMessage() == null) ||
                                (! finalError.getMessage().
                                        equalsIgnoreCase("Error=access_denied " +
                                                "error_description=User not authenticated")))
                        Util.simpleDialog(activity, null,
                                activity.getString(R.string.amazon_login_technical_error));
                    }
                    // Redraws from the preference just set to false, so the login button shows
                    // again.
                    refreshLoginState(view);
                }
            });
        }

        /**
         * The user cancelled the authorization process.
         * @param cancellation information about the cancellation
         */
        @Override
        public void onCancel(AuthCancellation cancellation) {
            // Clears the flag and logs the cause and description when a cancellation object is
            // given; the preference is not changed before the redraw.
            loginInProgress=false;

            if (cancellation != null) {
                Log.i(TAG, "User cancelled Amazon login. Reason: " + cancellation.getCause() +
                        " / " + cancellation.getDescription());
            }
            else {
                Log.i(TAG, "User cancelled Amazon login.");
            }

            refreshLoginState(view);
        }

        /**
         * Creates a new AlexaAuthorizeListener.
         * @param view the view that contains the buttons and progress bars
         */
        public AlexaAuthorizeListener(View view) {
            this.view = view;
        }
    }
}
