package com.quatevio.android.udm;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.AccountPicker;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * This activity provides buttons for the user to send referral invitations via
 * Facebook Messenger, SMS/E-Mail, or Twitter.
 */
public class Referral extends UdmActivity {
    /**
     * onActivityResult() dispatches on this code, so it must stay distinct from
     * SEND_INVITATION_REQUEST_CODE (5001).
     */
    public static final int REQUEST_CODE_ACCOUNT_SELECTOR = 5002;

    // Basic Branch.io universal object, which does not yet have links attached:
    private BranchUniversalObject branchObject;
    // The user's Google account, which is sent to our server when an invitation is sent.
    private String googleAccount;
    /**
     * Shows the progress dialog only when generating a Branch link takes longer than 1000 ms.
     */
    private GuardTimer guardTimer;

    // Action that is waiting for the user to choose an account.  If this isn't set, this will
    // be null.
    private Runnable pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.refer_and_earn);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Util.recordMilestone(this, "Referral: Viewed Referral Screen", null, null, null, null);

        // Setup the branch.io object:
        branchObject = new BranchUniversalObject()
                .setTitle(getString(R.string.app_name))
                .setContentDescription(getString(R.string.short_promo))
                .setContentImageUrl(getString(R.string.landscape_screenshot_url));

        guardTimer = new GuardTimer();

        // Each button requires a Google account to be selected first.  If the user has
        // previously chosen an account, this will not be empty.
        if (Util.isValid(_prefs.getString("google_account", ""))) {
            // An account saved on an earlier visit skips the account picker. A Branch login error
            // shows a dialog, and dismissing it closes this screen.
            googleAccount = _prefs.getString("google_account", "");
            Log.v("Referral", "Previously selected account is " + googleAccount);
            String enc = Util.encryptString(googleAccount);
            Log.v("Referral", "Encrypted: " + enc);
            Log.v("Referral", "Decrypted: " + Util.decryptString(enc));
            Util.branchLogin(this, false, new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error != null) {
                        AlertDialog.Builder b = new AlertDialog.Builder(Referral.this);
                        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.ok, null)
                        .setMessage(getString(R.string.cant_do_this_now) + " " + error.getMessage())
                        .show();
                    }
                }
            });
        }

        // Install click handlers for the buttons:
        //
        // If the Facebook messenger app is not installed on the device we hide the
        // Facebook button and separator.
        if (!Util.isAppInstalled(this, "com.facebook.orca")) {
            Log.d("Referral", "Cannot show Facebook app invite dialog. The facebook messenger app is not installed.");

            // The button stays hidden and gets no click handler, so no Messenger share can be
            // started from here.
            findViewById(R.id.referral_facebook_button).setVisibility(View.GONE);
            findViewById(R.id.referral_facebook_separator).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.referral_facebook_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each share action runs only once a Google account is known (see
                    // requireAccount()).
                    requireAccount(new Runnable() {
                        @Override
                        public void run() {
                            shareViaFacebook();
                        }
                    });
                }
            });
        }
        findViewById(R.id.referral_sms_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requireAccount(new Runnable() {
                    @Override
                    public void run() {
                        shareViaSms();
                    }
                });
            }
        });
        findViewById(R.id.referral_twitter_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requireAccount(new Runnable() {
                    @Override
                    public void run() {
                        shareViaTwitter();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v("Referral", "onActivityResult: RequestCode: " + requestCode + "; ResultCode: " + resultCode +
                "; Intent: " + Log.intentToString(intent, 2));
        switch (requestCode) {
            case REQUEST_CODE_ACCOUNT_SELECTOR:
                // If the picker is cancelled or returns no account name, googleAccount stays unset
                // and pendingAction is kept. The next tap opens the picker again.
                if (resultCode==RESULT_OK && intent.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
                    googleAccount = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Log.v("Referral", "User chose account: " + googleAccount);
                    _prefs.edit().putString("google_account", googleAccount).apply();

                    // Login to Branch.io.
                    showProcessingMessage();
                    // The pending action runs only after the Branch login succeeds. On error,
                    // googleAccount is cleared so the next tap asks for an account again.
                    Util.branchLogin(this, true, new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, BranchError error) {
                            _prefs.edit().remove("google_account").apply();
                            hideBasicProgressDialog();
                            if (error != null) {
                                Util.simpleDialog(Referral.this, null,
                                        getString(R.string.cant_do_this_now) + error.getMessage());
                                googleAccount = null;
                            } else if (pendingAction != null) {
                                pendingAction.run();
                            } else {
                                Log.e("Referral", "Account selected with no runnable to run.");
                            }
                        }
                    });
                }
                break;
            case SEND_INVITATION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The invitation IDs are only logged, not stored.
                    String[] ids = AppInviteInvitation.getInvitationIds(resultCode, intent);
                    for (int i = 0; i < ids.length; i++) {
                        Log.v("Referral", "Sent invitation ID: " + ids[i]);
                    }
                    branchObject.userCompletedAction("Share Completed");

                    // Save the e-mail address for the invitation.
                    _prefs.edit().putString("google_account", googleAccount).apply();
                    _prefs.edit().putBoolean("was_app_invite_sent", true).apply();

                    // Send this to our server:
                    Util.postToServer(this, "record_invitation.plp",
                            new String[] {"email", "type"},
                            new String[] {googleAccount, "SMS/E-Mail"});

                    Util.recordMilestone(this, "Referral: Invite Sent", "E-Mail/SMS", null, null, null);
                }
                else {
                    Log.d("Referral", "Invitations were not sent.");
                }
                break;
        }
    }

    @Override
    protected void onSpeechRecognizerConnected() {
        // Always call unlockScreenOrientation(), in case it is locked.
        unlockScreenOrientation();
    }

    @Override
    protected void onSpeechRecognizerError(String errorMsg) {
        // Nothing to do.
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back button pressed on action bar
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // We use this function to determine if a Google account has been select yet.
    // If not, we run the account selector intent.  If it has, we just run the
    // runnable immediately.
    private void requireAccount(Runnable action) {
        // This checks the field, not preferences. onCreate() fills the field from preferences when
        // an account was saved earlier.
        if (!Util.isValid(googleAccount)) {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[] {"com.google"}, false,
                    getString(R.string.account_selector_prompt),
                    null, null, null);
            // When no picker intent is available, the action is dropped and pendingAction is left
            // as it was.
            if (intent == null) {
                Log.e("Referral", "AccountPicker.newChooseAccountIntent() returned null.");
                return;
            }

            // The onActivityResult() function will check this runnable and run it.
            pendingAction = action;

            // This tells the speech recognizer service (if it's running) to relinquish its hold
            // on the button bar.
            SpeechRecognizerService._disableButtonBarOneTime = true;
            // The button-bar flag is set before leaving the activity, so the speech recognizer
            // service sees it while the picker is shown.
            startActivityForResult(intent, REQUEST_CODE_ACCOUNT_SELECTOR);
        } else {
            action.run();
        }
    }

    // Shares the generated short URL with the user via Facebook Messenger.
    private void shareViaFacebook() {
        Log.i("Referral", "User tapped on Facebook button.");

        // Show progress dialog if a Branch call takes too long.
        guardTimer.start(1000, new Runnable() {
            @Override
            public void run() {
                showProcessingMessage();
            }
        });

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("Facebook")
                .setFeature("App Invite");

        branchObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // Both outcomes clear the timer and any progress dialog it may already have shown.
                guardTimer.stop();
                hideBasicProgressDialog();
                if (error == null) {
                    sendFacebookMessage(url);
                }
                else {
                    Log.e("Referral", "Can't show app invite dialog due to Branch error. " +
                        error.getErrorCode() + " / " + error.getMessage());
                    Util.simpleDialog(Referral.this, null,
                            getString(R.string.cant_do_this_now) + " " + error.getMessage());
                }
            }
        });
    }

    // Creates and sends the Facebook Messenger message with the Branch.io URL included.
    private void sendFacebookMessage(String url) {
        Log.v("Referral", "Sending this short URL to facebook messenger: " + url);
        String msg = getString(R.string.use_link_to_get_upgrades) + " " + url;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.setType("text/plain");
        // The intent is limited to the Messenger package. If Messenger is absent, startActivity()
        // throws ActivityNotFoundException, which is caught below.
        shareIntent.setPackage("com.facebook.orca");  // explicitly choose Facebook Messenger
        try {
            // The button-bar flag is set only when the activity actually started.
            startActivity(shareIntent);

            // This tells the speech recognizer service (if it's running) to relinquish its hold
            // on the button bar.
            SpeechRecognizerService._disableButtonBarOneTime = true;
        }
        catch (ActivityNotFoundException e) {
            // If we get this, then Facebook messenger is not installed.
            Util.showToast(this, "Please Install Facebook Messenger");
        }
    }

    // Invokes the AppInviteInvitation intent to send an invitation via SMS or email.
    // A template html file is imported, the branch.io short URL inserted into it, and
    // used as the email content.
    private void shareViaSms() {
        Log.i("Referral", "User tapped on SMS button.");

        // Show progress dialog if a Branch call takes too long.
        guardTimer.start(1000, new Runnable() {
            @Override
            public void run() {
                showProcessingMessage();
            }
        });

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("SMS/E-Mail")
                .setFeature("App Invite");

        branchObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (url == null) {
                    guardTimer.stop();
                    hideBasicProgressDialog();
                    Log.e("Referral", "Can't send invitation due to Branch error. " +
                        error.getErrorCode() + " / " + error.getMessage());
                    Util.simpleDialog(Referral.this, null,
                            getString(R.string.cant_do_this_now) + " " + error.getMessage());
                    return;
                }
                // Import the HTML email template into our app:
                String emailHtml = "";
                AssetManager am = getAssets();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            am.open("referral_email_template.html")));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every line gets a trailing newline, so the result ends with "\n" even if
                        // the file does not.
                        emailHtml += line + "\n";
                    }
                    reader.close();
                    // Every "__BRANCH_LINK__" occurrence in the template is replaced with the
                    // short URL.
                    emailHtml = emailHtml.replace("__BRANCH_LINK__", url);
                } catch (IOException e) {
                    Log.e("Referral", "Can't read html email template.", e);
                    Util.simpleDialog(Referral.this, null,
                            getString(R.string.cant_do_this_now) + " " +
                                    e.getClass() + " / " + e.getMessage());
                    // On a read failure the timer and dialog are cleared here, because the normal
                    // path below is skipped.
                    guardTimer.stop();
                    hideBasicProgressDialog();
                    return;
                }

                // The invitation is starting to be shared.
                branchObject.userCompletedAction("Share Started");

                // Start the AppInviteInvitation intent:

                guardTimer.stop();
                hideBasicProgressDialog();

                // This tells the speech recognizer service (if it's running) to relinquish its hold
                // on the button bar.
                SpeechRecognizerService._disableButtonBarOneTime = true;

                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.send_invitations))
                        .setMessage(getString(R.string.use_link_to_get_upgrades))
                        .setDeepLink(Uri.parse(url))
                        .setEmailHtmlContent(emailHtml)
                        .setEmailSubject(getString(R.string.have_been_invited))
                        .build();
                // The result arrives in onActivityResult() under SEND_INVITATION_REQUEST_CODE,
                // where the send is recorded and reported.
                startActivityForResult(intent, SEND_INVITATION_REQUEST_CODE);
            }
        });
    }

    // Starts an intent for the user to share the Branch.io URL via
    // Twitter.  It also tells our server that the user has just shared via Twitter.
    private void shareViaTwitter() {
        Log.i("Referral", "User tapped on Twitter button.");

        // Show progress dialog if a Branch call takes too long.
        guardTimer.start(1000, new Runnable() {
            @Override
            public void run() {
                showProcessingMessage();
            }
        });

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("Twitter")
                .setFeature("App Invite");

        branchObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {

                guardTimer.stop();
                hideBasicProgressDialog();
                if (url == null) {
                    Log.e("Referral", "Can't share via Twitter due to Branch error. " +
                        error.getErrorCode() + " / " + error.getMessage());
                    Util.simpleDialog(Referral.this, null,
                            getString(R.string.cant_do_this_now) + " " + error.getMessage());
                    return;
                }

                // This tells the speech recognizer service (if it's running) to relinquish its hold
                // on the button bar.
                SpeechRecognizerService._disableButtonBarOneTime = true;

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Uri.encode escapes the whole message, link included, so it arrives as a single
                // "text" query parameter.
                i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" +
                        Uri.encode(getString(R.string.try_udm_use_link) + " " + url)));
                startActivity(i);

                // The user has chosen to share this via Twitter.  Tell the server about it.
                _prefs.edit().putString("google_account", googleAccount).apply();
                _prefs.edit().putBoolean("was_app_invite_sent", true).apply();
                branchObject.userCompletedAction("Share Started");
                branchObject.userCompletedAction("Share Completed");
                Util.postToServer(Referral.this, "record_invitation.plp",
                        new String[] {"email", "type"},
                        new String[] {googleAccount, "Twitter"});
                Util.recordMilestone(Referral.this, "Referral: Invite Sent", "Twitter", null, null, null);
            }
        });
    }

    /**
     * Request code for the invitation intent. It must stay distinct from
     * REQUEST_CODE_ACCOUNT_SELECTOR (5002).
     */
    private final int SEND_INVITATION_REQUEST_CODE = 5001;
}
