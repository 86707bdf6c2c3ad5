package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Add-ons, licence and trial; ads. */
@RunWith(RobolectricTestRunner.class)
public class AddOnsTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String LICENSE = AddOns.SKU_LIST[0], FACEBOOK = AddOns.SKU_LIST[1];
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
        host = new AndroidHost();
        host.grantAll();
    }

    /** A registered install whose trial began the given number of days ago. */
    private void installedDaysAgo(int days) {
        prefs.edit().putLong("install_date", System.currentTimeMillis() - days * DAY)
                .putLong("install_id", 1).putLong("device_id", 1).commit();
    }

    @Test
    public void addOnsListedFreeDuringTrialAndPurchaseEndsUnpaid() {
        Activity main = host.launch();
        shadowOf(main).clickMenuItem(R.id.menu_main_add_ons);
        host.settle();
        String list = host.screen();
        assertTrue(list, list.contains("PrefsActivity") && list.contains("Free during trial") && list.contains("$1.99"));

        host.tap("$1.99");
        host.tap("$1.99");
        assertTrue(host.screen().contains("AddOnDetail"));
        assertEquals(1, AddOns.getLicenseState(app));
        assertFalse(AddOns.isPurchased(LICENSE));
    }

    @Test
    public void gatesCloseAfterTheTrialAndABoughtAddOnOpens() {
        installedDaysAgo(15);
        host.launch();
        assertEquals(2, AddOns.getLicenseState(app));
        assertFalse(AddOns.isAvailable(app, FACEBOOK));
        app.sendBroadcast(new Intent(Intent.ACTION_VIEW).setClass(app, FreeTrialNotifier.class));
        host.settle();
        assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(Integer.MAX_VALUE - 1));

        payFor(FACEBOOK);
        GooglePlayInterface.refreshStatus(app);
        host.settle();
        assertTrue(AddOns.isAvailable(app, FACEBOOK));
        assertEquals(2, AddOns.getLicenseState(app));

        payFor(LICENSE);
        GooglePlayInterface.refreshStatus(app);
        host.settle();
        assertEquals(3, AddOns.getLicenseState(app));
        assertFalse(AddOns.showAds());
    }

    @Test
    public void trialReminderScheduledAtFirstRunShowsTheDaysLeft() {
        host.launch();
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(Application.ALARM_SERVICE))
                .getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                        && new ComponentName(app, FreeTrialNotifier.class).equals(
                        shadowOf(alarm.operation).getSavedIntent().getComponent())));
        installedDaysAgo(10);
        app.sendBroadcast(new Intent(Intent.ACTION_VIEW).setClass(app, FreeTrialNotifier.class));
        host.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(Integer.MAX_VALUE - 1).extras.getString("android.text").contains("4"));
    }

    @Test
    public void adsOnTheMainScreenAreCountedInTheSessionReport() {
        host.useAndroidRecognizer();
        host.launch();
        assertTrue(AddOns.showAds());
        assertTrue(prefs.getInt("num_ads_failed_to_load", 0) + prefs.getInt("num_ads_successfully_loaded", 0) > 0);
        host.tap("Voice Command");
        host.say("exit");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 72393));
    }

    /** Billing, set to paid by the test alone: the store reports the SKU bought. */
    private void payFor(String sku) {
        IInAppBillingService.Stub paid = new IInAppBillingService.Stub() {
            public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
                Bundle b = new Bundle();
                b.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                return b;
            }
            public Bundle getBuyIntent(int v, String p, String s, String t, String d) {
                return new Bundle();
            }
            public Bundle getPurchases(int v, String p, String t, String c) {
                Bundle b = new Bundle();
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(
                        "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t\"}")));
                return b;
            }
            public int consumePurchase(int v, String p, String token) {
                return 0;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), paid);
    }
}
