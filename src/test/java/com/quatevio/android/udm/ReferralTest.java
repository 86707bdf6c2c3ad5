package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Branch;

/** Referral: invitations shared from the Referral screen carry Branch's links; referral params and rewards at start. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private static final String ACCOUNT = "friend@gmail.com";
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Branch.start();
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

    /** The user taps an invitation and picks the Google account in the picker that opens. */
    private Intent inviteAs(String account, String button) {
        Activity referral = openReferral();
        host.tap(button);
        Intent picker = host.otherIntents.get(host.otherIntents.size() - 1);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(referral).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        host.settle();
        return picker;
    }

    /** The last intent that the app sent out of itself, once it is one that the condition takes. */
    private Intent sent(java.util.function.Predicate<Intent> condition) {
        host.settleUntil(() -> condition.test(host.otherIntents.get(host.otherIntents.size() - 1)));
        return host.otherIntents.get(host.otherIntents.size() - 1);
    }

    /** The link in the tweet that the app opened last. */
    private String tweetedLink() {
        String tweet = sent(i -> String.valueOf(i.getData()).startsWith("https://twitter.com/intent/tweet?")).getData().getQueryParameter("text");
        return tweet.substring(tweet.lastIndexOf(' ') + 1);
    }

    @Test
    public void invitationsCarryBranchLinksAndAnInstallThroughOneRewardsTheInviterOnce() throws Exception {
        inviteAs(ACCOUNT, "Invite with a tweet");
        String link = tweetedLink();
        assertEquals("Twitter", Branch.links.get(link).getString("~channel"));
        host.runJobs(() -> !Backend.posted("record_invitation.plp").isEmpty());
        assertEquals(ACCOUNT, Backend.posted("record_invitation.plp").get(0).get("email"));
        assertEquals("Twitter", Backend.posted("record_invitation.plp").get(0).get("type"));

        host.tap("Invite by text message"); // AppInvite's screen sends the e-mail or SMS and answers
        Intent invite = sent(i -> i.hasExtra("com.google.android.gms.appinvite.EMAIL_CONTENT"));
        String mail = invite.getStringExtra("com.google.android.gms.appinvite.EMAIL_CONTENT").replaceFirst("(?s).*?(https://[^\"<\\s]*).*", "$1");
        assertEquals("SMS/E-Mail", Branch.links.get(mail).getString("~channel"));
        shadowOf(host.front.get()).receiveResult(invite, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[] {"id1"}));
        host.runJobs(() -> Backend.posted("record_invitation.plp").size() == 2);
        assertEquals("SMS/E-Mail", Backend.posted("record_invitation.plp").get(1).get("type"));
        assertEquals(ACCOUNT, Backend.posted("record_invitation.plp").get(1).get("email"));

        Branch.installThrough(link); // a friend installs the app from the tweet
        host.launch(); // the inviter's next start finds the credit
        host.runJobs(() -> !Backend.posted("record_reward.plp").isEmpty());
        assertEquals(4, prefs.getInt("reward_state", 0));
        assertEquals("Referring User", Backend.posted("record_reward.plp").get(0).get("type"));
        assertEquals(ACCOUNT, Backend.posted("record_reward.plp").get(0).get("email"));
        long checks = Branch.requests.stream().filter(r -> r.startsWith("/v1/credits/")).count();
        host.launch(); // and the one after finds it again
        host.settleUntil(() -> Branch.requests.stream().filter(r -> r.startsWith("/v1/credits/")).count() > checks);
        host.settle(); // Branch's answer reaches the app
        int[] rounds = {0};
        host.runJobs(() -> rounds[0]++ > 0); // the jobs that this start left, once
        assertEquals(1, Backend.posted("record_reward.plp").size());
    }

    /** Help's code "redeem credits" takes the credits that the user holds at Branch off, once. */
    @Test
    public void redeemingCreditsTakesThemOff() throws Exception {
        inviteAs(ACCOUNT, "Invite with a tweet");
        Branch.installThrough(tweetedLink());
        host.launch();
        shadowOf(host.front.get()).clickMenuItem(R.id.menu_main_help);
        Activity help = host.settle();
        assertEquals("Redeemed 1 credits.", enterCode(help, "redeem credits"));
        assertEquals("Nothing to redeem.", enterCode(help, "redeem credits"));
    }

    /** The toast that entering the code on Help's version line shows. */
    private String enterCode(Activity help, String code) {
        ShadowToast.reset();
        host.enterCode(help, code);
        host.settleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstStartThroughALinkGetsItsReferralParams() throws Exception {
        String link = Branch.link("inviter@gmail.com", "Twitter");
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(host.app, StartupActivity.class));
        host.settleUntil(() -> prefs.getInt("reward_state", 0) != 0);
        assertTrue(prefs.getBoolean("is_first_install", false));
        assertEquals(2, prefs.getInt("reward_state", 0)); // waiting for the user's Google account
        assertEquals(0, prefs.getInt("prior_reward_state", -1));

        host.launch(); // the next start from the launcher finds the credit that the install earned
        host.runJobs(() -> !Backend.posted("record_reward.plp").isEmpty());
        assertEquals("Referred User", Backend.posted("record_reward.plp").get(0).get("type"));
        assertEquals(4, prefs.getInt("reward_state", 0));
    }

    @Test
    public void chosenAccountWithBranchNotAnsweringIsAskedForAgain() throws Exception {
        Branch.stop();
        Intent picker = inviteAs(ACCOUNT, "Invite with a tweet");
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(host.app.getString(R.string.cant_do_this_now) + "Trouble setting the user alias."));
        assertEquals("", prefs.getString("google_account", ""));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        int before = host.otherIntents.size();
        host.tap("Invite with a tweet");
        assertEquals(before + 1, host.otherIntents.size());
        assertEquals(picker.getAction(), host.otherIntents.get(before).getAction());
        assertTrue(Backend.posted("record_invitation.plp").isEmpty());
    }
}
