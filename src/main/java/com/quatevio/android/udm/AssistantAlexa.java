/*
 * Runs the assistant step that signs the user in to Amazon for Alexa and then moves on to
 * AssistantMusic. onCreate builds an alexa:all scope carrying the device's Android ID and
 * registers AmazonAuthListener on a RequestContext. onResume picks the enabled or disabled layout
 * from the is_alexa_enabled preference. The Next button either opens the music screen or calls
 * startLogin, which hands a built AuthorizeRequest to authorize2; results come back through
 * AmazonAuthListener, which writes is_alexa_enabled, redraws the screen or shows an error dialog.
 * loginInProgress, navigatedForward and loginSucceeded are the state these paths share.
 */
package com.quatevio.android.udm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.interactive.InteractiveListener;
import com.amazon.identity.auth.device.utils.LWAConstants;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistantAlexa extends AssistantActivity {

	/**
	 * loginInProgress refuses repeat logins until a callback or onResume clears it;
	 * navigatedForward records whether openMusicScreen already ran since the last onResume, so a
	 * late login success does not open the music screen twice; loginSucceeded makes later
	 * authorization errors only get logged instead of clearing is_alexa_enabled.
	 */
	private boolean loginInProgress, navigatedForward, loginSucceeded;
	private Scope alexaScope;
	private RequestContext requestContext;
	private TextView messageText, skipText;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assistant_alexa);
		loginInProgress = false;
		loginSucceeded = false;
				
		// Create the Alexa scope
		JSONObject scopeData = new JSONObject();
        JSONObject productInstanceAttributes = new JSONObject();
        // The Android ID is sent as the deviceSerialNumber inside the scope data, so the
        // authorization is tied to this device.
        String deviceSerialNumber = Settings.Secure.getString(this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        try {
            productInstanceAttributes.put("deviceSerialNumber", deviceSerialNumber);
            scopeData.put("productInstanceAttributes", productInstanceAttributes);
            scopeData.put("productID", "Ultimate_Driving_Mode");
            alexaScope = ScopeFactory.scopeNamed("alexa:all", scopeData);
        } catch (JSONException e) {
            Log.e("AssistantAlexa", "Got JSONException when trying to create scope.",e);
            // finish() does not return from onCreate, so the RequestContext and view setup below
            // still run before the activity closes.
            finish();
        }		
        
        // The RequestContext binds the SDK to this activity; requestContext.onResume() in onResume
        // is what lets it hand back the result when the user returns from the sign-in screen.
        requestContext = RequestContext.create(this);
        requestContext.registerListener(new AmazonAuthListener());
        
		setIcon(R.drawable.alexa_icon_white_24dp);
		setTitle("  "+getString(R.string.alexa));
		// The assistant screens fill the bar in steps: this one 40 percent, music 60, Bluetooth
		// 80.
		setProgressBar(40);
		setInfoText(getString(R.string.not_logged_into_amazon));
		
		messageText = (TextView)findViewById(R.id.assistant_alexa_message);
		skipText = (TextView)findViewById(R.id.assistant_alexa_skip);
	}

	public void onResume(){
		super.onResume();
		Log.v("AssistantAlexa","onResume() called.");
		
		// Cleared on every return to this screen so that a sign-in which never reported back does
		// not block the next tap on Next.
		loginInProgress = false;
		// Back to this screen means the music screen is no longer in front.
		navigatedForward = false;
		
        requestContext.onResume();
		
		// The preference defaults to false, so a first run always starts in the disabled layout
		// with the sign-in button.
		if ( ! _prefs.getBoolean("is_alexa_enabled", false) ){
			Log.v("AssistantAlexa","Alexa is not enabled.");
			showDisabledState();
		} else {
			Log.v("AssistantAlexa","Alexa is enabled.");
			showEnabledState();
		}
	}
	
	/** Adjusts screen for when Alexa enabled.
	 */
	private void showEnabledState(){
		messageText.setText(R.string.currently_logged_into_amazon2);
		findViewById(R.id.assistant_alexa_icon_row_1).setVisibility(View.VISIBLE);
		findViewById(R.id.assistant_alexa_icon_row_2).setVisibility(View.VISIBLE);
		// The skip link is hidden because Next already goes straight to the music screen in this
		// state.
		skipText.setVisibility(View.GONE);
		setBottomButtonText(getString(R.string.next_navigation));
	}
	
	/** Adjusts screen for when Alexa is not enabled.
	 */
	private void showDisabledState(){
		messageText.setText(R.string.alexa_query);
		findViewById(R.id.assistant_alexa_icon_row_1).setVisibility(View.VISIBLE);
		findViewById(R.id.assistant_alexa_icon_row_2).setVisibility(View.VISIBLE);
		skipText.setVisibility(View.VISIBLE);
		setBottomButtonText(getString(R.string.sign_into_amazon));
		// Skipping opens the music screen without signing in; the listener is set again on each
		// call, replacing the earlier one.
		skipText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				openMusicScreen();
			}
		});
	}
	
	/** Handles a Next button tap. */
	@Override
	protected void handleNextButton() {
		Log.i("AssistantAlexa","Next button tapped.");
		// The preference, not loginSucceeded, decides the action, so a login from an earlier run
		// also sends Next straight to the music screen.
		if ( _prefs.getBoolean("is_alexa_enabled",false) ){
			openMusicScreen();
		} else {
			startLogin();
		}
	}
	
	/** Launches the screen for selecting the music player. */
	private void openMusicScreen(){
		Intent intent = new Intent(this,AssistantMusic.class);
		startActivity(intent);	
		// The milestone label is read from the preference at the moment of navigation, so skipping
		// records "Alexa Not Enabled".
		Util.recordMilestone(this,"Assistant - Alexa",
				_prefs.getBoolean("is_alexa_enabled",false)? "Alexa Enabled" : "Alexa Not Enabled",
				null,null,null);
		// Set only after startActivity so AmazonAuthListener.onSuccess can tell whether it still
		// has to open the music screen itself.
		navigatedForward = true;
	}

	/** Attempts to log the user in to Amazon. This will popup a dialog over this screen.
	 * We must handle action based on the results of the login.
	 */
	public void startLogin(){
		// This method can be called several times even as a dialog is still up.
		// Ensure that we only progress with one attempt to login.
		if ( ! loginInProgress ){
			Log.i("AssistantAlexa","Starting Amazon login");
			Util.recordMilestone(this,"Launched Amazon Login Screen",null,null,null,null);
			// Set before authorize2 so that a second tap while the sign-in dialog is up takes the
			// else branch; each callback sets it back to false.
			loginInProgress = true;
			// The request carries only alexaScope; its shouldReturnUserData value is later passed
			// on to onAuthorizationSuccess.
			authorize2(
					new AuthorizeRequest.Builder(requestContext)
					.addScope(alexaScope)
					.shouldReturnUserData(false)
					.build());
		} else {
			// 2nd attempt will be ignored.
			Log.d("AssistantAlexa","Blocking 2nd attempt to login to Amazon.");
		}
	}	
	
	/** Builds the scope names and the authorization parameters from the request and
	 * starts the authorization through InternalAuthManagerOverride. On success, the
	 * SDK's private AuthorizeListener.onAuthorizationSuccess() is called by reflection.
	 */
	private void authorize2(final AuthorizeRequest request){
		final Context context = request.getContext();
		final List<Scope> listOfScopes = request.getScopes();
		final int scopesSz = listOfScopes.size();
		final String[] scopeNames = new String[scopesSz];
		final JSONObject scopeData = new JSONObject();

		// Scope names are copied in request order, and scopes that have data are also keyed by
		// name in scopeData; with just the alexa:all scope this gives scopeNames ["alexa:all"] and
		// scopeData {"alexa:all": {...}}.
		for (int i = 0; i < scopesSz; i++) {
			final Scope scope = listOfScopes.get(i);
			scopeNames[i] = scope.getName();
			final String name = scopeNames[i];
			if (scope.getScopeData() != null) {
				try {
					scopeData.put(name, scope.getScopeData());
				} catch (JSONException e2) {
					// A scope whose data can't be added is logged and skipped, but its name stays
					// in scopeNames.
					Log.e("AssistantAlexa","Unable to serialize scope data for scope \"" +
							name + "\" " + scope.getScopeData().toString(),e2);
				}
			}
		}

		// Extra parameters for the authorization call.
		final Bundle scopeDataBundle = new Bundle();
		// SCOPE_DATA is put only when at least one scope had data, so an empty JSON object is
		// never sent.
		if (scopeData.length() > 0)
			scopeDataBundle.putString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val, scopeData.toString());

		if (request.getGrantType() == AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
			scopeDataBundle.putBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, true);

		// Code challenge and its method are each added only when the request sets them.
		if (request.getCodeChallenge() != null)
			scopeDataBundle.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val,
					request.getCodeChallenge());

		if (request.getCodeChallengeMethod() != null)
			scopeDataBundle.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE_METHOD.val,
					request.getCodeChallengeMethod());

		// The access token is requested on every call, since AmazonAuthListener.onSuccess treats a
		// missing token as a failed login.
		scopeDataBundle.putBoolean(LWAConstants.AUTHORIZE_BUNDLE_KEY.RETURN_ACCESS_TOKEN.val, true);

		// The three callbacks of this listener are how the result of
		// InternalAuthManagerOverride.authorize comes back here.
		InternalAuthManagerOverride.getInstance(context).authorize(
				request, context, scopeNames, scopeDataBundle,
				new AuthorizationListener() {

					public void onSuccess(Bundle bundle) {
						try {
							/* We need to call the following in their API, which is declared
							 * to be private.
							 * 
							 * AuthorizeListener.onAuthorizationSuccess(context, bundle,
							 * requestToStayInInteractiveState, return_user_data)
							 */
							Log.v("AssistantAlexa","About to call onAuthorizationSuccess()");
							// The method is found by exact name and parameter types; request is
							// passed as the InteractiveListener argument, and the null receiver in
							// invoke means the method is static.
							Method m = AuthorizeListener.class.getDeclaredMethod(
									"onAuthorizationSuccess",
									Context.class, Bundle.class, InteractiveListener.class, boolean.class);
							m.setAccessible(true);
							m.invoke(null, context, bundle, request, request.shouldReturnUserData());
						} catch (Exception e) {
							// Any exception from the lookup or the call is only logged, so no
							// result reaches AmazonAuthListener on this path.
							Log.e("AssistantAlexa","Can't call onAuthorizationSuccess.",e);
						}						
					}

					public void onError(AuthError error) {
						// Errors are handed to the request's own onError rather than handled here.
						request.onError(error);
					}

					public void onCancel(Bundle bundle) { 
						Log.i("AssistantAlexa","Authorization cancelled.");
						// Unlike AmazonAuthListener.onCancel, this only clears the flag and leaves
						// the screen as it is.
						loginInProgress = false;
					}
				});
	}
	
	/** Displays a dialog with an error message when there was a problem during Amazon login.
	 * @param msg The error message
	 */
	private void showErrorDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				Log.i("AssistantAlexa","OK tapped.");
			}
		});
		// Try Again works because each error callback clears loginInProgress before it shows this
		// dialog.
		builder.setPositiveButton(R.string.try_again2, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				Log.i("AssistantAlexa","Trying login again.");
				startLogin();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				Log.i("AssistantAlexa","Dialog cancelled.");
			}
		});
		// show() throws BadTokenException when the activity's window is no longer valid, for
		// example after it has finished; then no dialog appears.
		try {
			builder.show();
		} catch ( WindowManager.BadTokenException e ){}
	}			
	
	/************************************************************/
	/****************  NESTED CLASSES BELOW  ********************/
	/************************************************************/

	private class AmazonAuthListener extends AuthorizeListener {
		
	    /* Authorization was completed successfully.
	     * 
	     * @param result  Holds the access token for the user.
	     */
	    @Override
	    public void onSuccess(final AuthorizeResult result) {
	    	// Cleared on the callback thread before the UI work is posted, and for both outcomes
	    	// below.
	    	loginInProgress = false;
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    		    String at = result.getAccessToken();
	    		    // Only whether the token is present is logged, never its value.
	    		    Log.v("AssistantAlexa","AuthorizeListener Access Token: "+
	    		    		(at != null ? "[redacted]" : "null"));
	    		    if ( Util.isValid(at) ){
	    		    	Util.recordMilestone(AssistantAlexa.this, "Amazon Login - Success",
	    		    			null,null,null,null);
	    		    	loginSucceeded = true;
	    		    	_prefs.edit().putBoolean("is_alexa_enabled", true).apply();
	    		    	// navigatedForward prevents a second music screen when the user had
	    		    	// already skipped ahead; finish() then drops this screen so Back from the
	    		    	// music screen does not land here.
	    		    	if ( !navigatedForward )
	    		    		openMusicScreen();
	    		    	finish();
	    		    } else {
	    		    	Util.recordMilestone(AssistantAlexa.this, "Amazon Login - Error",
	    		    			"No access token",null,null,null);
	    		    	Log.e("AssistantAlexa","Amazon reported a successful login but there was "+
	    		    			"no access token. Log uploaded.");
	    		    	Util.uploadLog(AssistantAlexa.this, 60000);
	    		    	showDisabledState();
	    		    }
	    		}
	    	});
	    }

	    /* Called when an error occurred during sign in.
	     * 
	     * @param ae The error that occurred during sign in.
	     */
	    @Override
	    public void onError(final AuthError ae) {
	    	loginInProgress = false;
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			final String info = ae.getType()+" / "+ae.getMessage();
	    			// After a successful login the preference stays true and no dialog is shown;
	    			// the error is only logged and the log uploaded.
	    			if ( loginSucceeded ){
	    				Log.w("AssistantAlexa","Amazon authorization error "+
	    						"after successful login: "+info);
	    				Util.uploadLog(AssistantAlexa.this, 120000);
	    			} else {
		    			Log.e("AssistantAlexa","Amazon authorization error: "+info);
		    			_prefs.edit().putBoolean("is_alexa_enabled", false).apply();
		    	    	Util.recordMilestone(AssistantAlexa.this, "Amazon Login - Error",
		    	    			ae.getType().toString(),null,null,null);
		    			// Network-type errors get their own message; any other error is sorted by
		    			// its message text.
		    			if ( ae.getType() == AuthError.ERROR_TYPE.ERROR_COM ||
		    					ae.getType() == AuthError.ERROR_TYPE.ERROR_IO ){
		    				showErrorDialog(getString(R.string.amazon_login_network_issue));
		    			} else if ( ae.getMessage() != null ){
		    				// This exact message, matched case-insensitively, means the user
		    				// pressed cancel: no dialog or log upload, though is_alexa_enabled has
		    				// already been set false and the disabled layout is still shown below.
		    				if ( ae.getMessage().equalsIgnoreCase(
		    						"Error=access_denied error_description=User not authenticated") ){
		    					// User pressed cancel instead of Login.
		    					// Do nothing here.
		    				} else {
		    					// We're not sure what this error is. Upload the log.
				    			showErrorDialog(getString(R.string.amazon_login_technical_error));
				    			Util.uploadLog(AssistantAlexa.this, 60000);
		    				}
		    			} else {
			    			showErrorDialog(getString(R.string.amazon_login_technical_error));
			    			Util.uploadLog(AssistantAlexa.this, 60000);
		    			}
		    			showDisabledState();
	    			}
	    		}
	    	});
	    }

	    /* The login was cancelled before it finished.
	     */
	    @Override
	    public void onCancel(final AuthCancellation authCancellation) {
	    	// The preference is not changed here; the screen just goes back to the sign-in layout.
	    	loginInProgress = false;
	    	if ( authCancellation != null ){
	    		Log.i("AssistantAlexa","User cancelled Amazon login. Reason: "+
	    				authCancellation.getCause()+" / "+authCancellation.getDescription());
	    	} else {
	    		Log.i("AssistantAlexa","User cancelled Amazon login.");
	    	}
	    	showDisabledState();
	    }
	}
}
