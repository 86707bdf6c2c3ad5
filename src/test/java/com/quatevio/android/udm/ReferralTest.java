package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import io.branch.referral.Branch;
import io.branch.referral.PrefHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.Backend;

/** J22 referral: invitations shared from the Referral screen; referral parameters at start. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private static final String ACCOUNT = "friend@gmail.com";
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null); // Branch's SDK starts afresh in each process
        ReflectionHelpers.setStaticField(PrefHelper.class, "prefHelper_", null);
        ReflectionHelpers.setStaticField(Class.forName("io.branch.referral.ServerRequestQueue"), "SharedInstance", null);
        host = new AndroidHost();
        host.grantAll();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
    }

    /** From the main menu to the add-ons list, whose referral row opens the Referral screen. */
    private Activity openReferral() {
        host.launch();
        shadowOf(host.front.get()).clickMenuItem(R.id.menu_main_add_ons);
        host.settle();
        ListView list = ((AddOnsListFragment) host.front.get().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AddOnsListFragment).findFirst().get()).getListView();
        for (int i = 0; i < list.getCount(); i++) { // the footer rows lie below the screen's end
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.add_ons_row_title)).getText().toString().startsWith("Learn how")) row.performClick();
        }
        return host.settle();
    }

    @Test
    public void accountKnownToBranchSharesATweetAndRecordsTheInvitation() throws Exception {
        prefs.edit().putString("google_account", ACCOUNT).putBoolean("identity_sent_to_branch", true).commit();
        PrefHelper.getInstance(host.app).setIdentity(ACCOUNT); // logged in to Branch on an earlier visit
        openReferral();
        host.tap("Invite with a tweet");
        assertTrue(host.otherIntents.get(host.otherIntents.size() - 1).getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
        host.runJobs(() -> !Backend.posted("record_invitation.plp").isEmpty());
        assertEquals(ACCOUNT, Backend.posted("record_invitation.plp").get(0).get("email"));
        assertEquals("Twitter", Backend.posted("record_invitation.plp").get(0).get("type"));
        assertTrue(prefs.getBoolean("was_app_invite_sent", false));

        host.tap("Invite by text message"); // AppInvite's screen sends the e-mail or SMS and answers
        Intent invite = host.otherIntents.get(host.otherIntents.size() - 1);
        assertTrue(invite.getStringExtra("com.google.android.gms.appinvite.EMAIL_CONTENT").contains("http"));
        shadowOf(host.front.get()).receiveResult(invite, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[] {"id1"}));
        host.runJobs(() -> Backend.posted("record_invitation.plp").size() == 2);
        assertEquals("SMS/E-Mail", Backend.posted("record_invitation.plp").get(1).get("type"));
        assertEquals(ACCOUNT, Backend.posted("record_invitation.plp").get(1).get("email"));
    }

    @Test
    public void chosenAccountWithBranchOutOfReachIsAskedForAgain() throws Exception {
        Activity referral = openReferral();
        host.tap("Invite with a tweet");
        Intent picker = host.otherIntents.get(host.otherIntents.size() - 1);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(referral).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        host.settle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(referral.getString(R.string.cant_do_this_now)));
        assertEquals("", prefs.getString("google_account", ""));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        int before = host.otherIntents.size();
        host.tap("Invite with a tweet");
        assertEquals(before + 1, host.otherIntents.size());
        assertEquals(picker.getAction(), host.otherIntents.get(before).getAction());
        assertTrue(Backend.posted("record_invitation.plp").isEmpty());
    }

    private StartupActivity startup;

    /** Branch's and Play services' callbacks to the app's start, as their SDKs would call them. */
    private void branchParams(String json) throws Exception {
        callback(1, Branch.BranchReferralInitListener.class).onInitFinished(new JSONObject(json), null);
    }

    private <T> T callback(int n, Class<T> type) throws Exception {
        return type.cast(ReflectionHelpers.callConstructor(Class.forName(StartupActivity.class.getName() + "$" + n),
                from(StartupActivity.class, startup)));
    }

    @SuppressWarnings("unchecked")
    private void appInvite() throws Exception {
        Intent invitation = AppInviteReferral.addReferralDataToIntent("id1", "https://drivingmode.app.link/x", new Intent());
        callback(2, ResultCallback.class).onResult(new AppInviteInvitationResult() {
            public Status getStatus() { return Status.RESULT_SUCCESS; }
            public Intent getInvitationIntent() { return invitation; }
        });
        host.settle();
    }

    private static final String LINK = "\"~channel\":\"Twitter\",\"+match_guaranteed\":true,\"+clicked_branch_link\":true,"
            + "\"~referring_link\":\"https://drivingmode.app.link/x\"";

    @Test
    public void referralParametersAtStartAdvanceTheRewardStateAndRecordTheRewardOnce() throws Exception {
        startup = Robolectric.buildActivity(StartupActivity.class, host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName())).create().start().get(); // onStart begins the Branch session
        branchParams("{\"+is_first_session\":true}");
        appInvite();
        assertEquals(1, prefs.getInt("reward_state", 0));
        assertEquals("https://drivingmode.app.link/x", prefs.getString("reward_deep_link", ""));
        branchParams("{" + LINK + "}");
        assertEquals(2, prefs.getInt("reward_state", 0));
        assertEquals(1, prefs.getInt("prior_reward_state", 0));

        PrefHelper.getInstance(host.app).setCreditCount(1);
        prefs.edit().putString("google_account", ACCOUNT).commit();
        for (int i = 0; i < 2; i++) callback(3, Branch.BranchReferralStateChangedListener.class).onStateChanged(true, null);
        assertEquals(4, prefs.getInt("reward_state", 0));
        host.runJobs(() -> !Backend.posted("record_reward.plp").isEmpty());
        host.settle();
        assertEquals(1, Backend.posted("record_reward.plp").size());
        assertEquals("Referred User", Backend.posted("record_reward.plp").get(0).get("type"));
        assertEquals(ACCOUNT, Backend.posted("record_reward.plp").get(0).get("email"));

        prefs.edit().clear().putBoolean("has_setup_assistant_been_run", false).commit(); // a reinstall's first run
        branchParams("{" + LINK + "}");
        assertEquals(3, prefs.getInt("reward_state", 0));
        appInvite();
        assertEquals(3, prefs.getInt("reward_state", 0));
        assertFalse(prefs.getBoolean("is_first_install", false));
    }
}
