package com.quatevio.android.udm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class governs interaction with Google Play.
 */
public class GooglePlayInterface {
    private static final String TAG = "GooglePlayInterface";

    public static final boolean IS_DEBUG_VERSION = false;
    private static IInAppBillingService billingService; // The connection to Google Play
    private static boolean tablesCreated;  // are tables created in local database?

    // This is used to keep track of consumption tokens for upgrades and purchases.
    private static HashMap<String, String> purchaseTokens = new HashMap<>();

    /**
     * Basically resets the local record of transaction information. After this is done,
     * we should be able to start purchase processes.
     */

    private static int retryCount = 0;  // how many times did we retry getting pricing info?
    public static void refreshStatus(final Context context) {
        if ( ! tablesCreated ) {
            AddOns.createDatabaseTables();
            tablesCreated = true;
        }

        // Bind to the Google Play Service.
        Log.v(TAG, "Establishing new connection to in-app billing service.");
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent,
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.v(TAG, "Connected to in-app billing service.");
                        billingService = IInAppBillingService.Stub.asInterface(service);

                        fetchSkuPrices(context);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.d(TAG, "Disconnected from In-App billing service.");
                        billingService = null;

                        // We can't do any in-app billing transactions. Unfortunately,
                        // we're not informed of the error conditions here.
                    }
                }, Context.BIND_AUTO_CREATE
        );
    }

    /**
     * Finds the prices for each in-app item and stores the prices in the locaal database.
     */
    private static void fetchSkuPrices(final Context context) {
        // Get the list of in-app items and their prices.
        Log.v(TAG, "Fetching prices for each in-app item.");
        ArrayList<String> skuList = new ArrayList<>();
        for (String s : AddOns.SKU_LIST) {
            skuList.add(s);
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(),
                    "inapp", querySkus);
            if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                retryCount = 0;
                ArrayList<String> skuList2 =
                        skuDetails.getStringArrayList("DETAILS_LIST");

                if (skuList2 == null) {
                    Log.e(TAG, "Got null list when fetching in-app item prices.");
                    return;
                }

                Log.v(TAG, "Received prices for " + skuList2.size() + " in-app items.");
                for (String thisItem : skuList2) {
                    try {
                        JSONObject object = new JSONObject(thisItem);
                        AddOns.setPrice(object.getString("productId"), object.getString("price"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException when parsing in-app items list item (" +
                                thisItem + ").", e);
                        return;
                    }
                }

                // Fetch purchase information
                fetchPurchases(context);

            } else if (skuDetails.getInt("RESPONSE_CODE") == 6) {
                // On response code 6, retry a limited number of times after a fixed delay.
                retryCount++;
                if ( retryCount <= 5 ) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ( billingService == null ) { // Got disconnected in the meantime. Reset.
                                refreshStatus(context);
                            } else {
                                fetchSkuPrices(context);
                            }
                        }
                    }, 2000L);
                } else {
                    Log.e(TAG, "Got response code " + skuDetails.getInt("RESPONSE_CODE") +
                            " when fetching the list of available in-app items.");
                }
            } else {
                Log.d(TAG, "Got response code " + skuDetails.getInt("RESPONSE_CODE") +
                        " when fetching the list of available in-app items.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Got RemoteException when fetching in-app item info.", e);
            return;
        }
    }

    /**
     * Fetches inventory information from Google Play about purchased items. It stores
     * purchase information in the local database.
     */
    private static void fetchPurchases(Context context) {
        try {
            Log.v(TAG, "Getting purchased items from Google Play.");
            Bundle ownedItems = billingService.getPurchases(
                    3, context.getPackageName(), "inapp", null);
            if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // I keep track of the purchase status for each SKU.
                HashSet<String> ownedSKUs = new HashSet<>();
                for ( String mySKU : AddOns.SKU_LIST ) {
                    ownedSKUs.add(mySKU);
                }
                for (String thisPurchaseData : purchaseDataList) {
                    try {
                        JSONObject object = new JSONObject(thisPurchaseData);
                        String sku = object.getString("productId");

                        ownedSKUs.remove(sku);  // SKUs left in the set afterwards have no
                            // purchase record.

                        if ( object.getInt("purchaseState") == 0 ) {
                            // purchaseState 0 indicates a completed purchase.
                            Log.v(TAG, "SKU " + sku + " is purchased.");
                            AddOns.recordPurchaseInDb(sku);
                            purchaseTokens.put(sku, object.getString("purchaseToken"));
                        } else {
                            Log.v(TAG, "SKU " + sku + " is not purchased. purchaseState=" +
                                    object.getInt("purchaseState"));
                            AddOns.removePurchaseFromDb(sku);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException when parsing purchases list item (" +
                                thisPurchaseData + ").", e);
                        return;
                    }
                }

                // SKUs without a purchase record are not owned, so clear their stored value.
                for ( String sku : ownedSKUs ) {
                    AddOns.removePurchaseFromDb(sku);
                }
            } else {
                Log.e(TAG, "Got response code " + ownedItems.getInt("RESPONSE_CODE") +
                        " when fetching the list of purchases.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Got RemoteException when fetching purchase info.", e);
            return;
        }
    }

    /**
     * Starts a purchase process. The purpose of this method is just to start the purchase.
     * The rest of the process happens when the calling activity gets the result of the
     * purchase (request code 1991).
     *
     * @param activity the calling activity
     * @param sku      the sku of the item to purchase, which should be a member of SKU_LIST.
     */
    public static void startPurchase(final Activity activity, String sku) {
        Log.i(TAG, "Starting purchase process for SKU " + sku);

        if ( billingService == null ) {
            Log.e(TAG, "startPurchase() called with no service connection.");
            Util.simpleDialog(activity, null, activity.getString(R.string.no_google_play));
            refreshStatus(activity);
            return;
        }

        Bundle buyIntentBundle;
        try {
            buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(),
                    sku, "inapp", "10abd459f32fd6c725dc9b");
        } catch (RemoteException e) {
            Util.simpleDialog(activity, null, activity.getString(R.string.no_google_play));
            Log.e(TAG, "Got RemoteException when trying to buy sku " + sku, e);
            return;
        }

        int buyIntentResp = buyIntentBundle.getInt("RESPONSE_CODE");
        if (buyIntentResp == 0) {
            PendingIntent buyPendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                SpeechRecognizerService._disableButtonBarOneTime = true;
                activity.startIntentSenderForResult(buyPendingIntent.getIntentSender(), 1991,
                        new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Got SendIntentException when trying to start a purchase.", e);
                Util.simpleDialog(activity, null, activity.getString(R.string.no_google_play));
            }
        } else if (buyIntentResp == 3) {
            Util.simpleDialog(activity, null, activity.getString(R.string.no_inapp_billing));
            Log.e(TAG, "Device does not support in-app billing.");
        } else if (buyIntentResp == 7) {
            Util.simpleDialog(activity, null, activity.getString(R.string.product_currently_owned));
            Log.e(TAG, "SKU " + sku + " was already owned when user tried to buy.");
        } else {
            Util.simpleDialog(activity, null, activity.getString(R.string.no_google_play));
            Log.e(TAG, "Got error code " + buyIntentResp + " when trying to buy SKU " + sku);
        }
    }

    /**
     * Consumes a purchase. This uses a thread outside of the main one. It is okay to call this
     * without checking if it is necessary to do so.
     *
     * @param context1 the context to use.
     * @param sku      The SKU of the item to consume
     */
    public static void consumePurchase(final Context context1, final String sku) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                if (purchaseTokens.get(sku) != null) {
                    try {
                        int response = billingService.consumePurchase(3, context1.getPackageName(),
                                purchaseTokens.get(sku));
                        if (response == 0) {
                            Log.v(TAG, "SKU " + sku + " has been consumed.");
                        } else {
                            Log.e(TAG, "Can't consume purchase of SKU " + sku + ". Error code: " + response);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "Got RemoteException when consuming purchase.", e);
                    }
                } else {
                    Log.v(TAG, sku + " is not purchased.");
                }
            }
        });
    }
}
