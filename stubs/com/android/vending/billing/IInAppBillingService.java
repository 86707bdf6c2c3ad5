// Stand-in for Google Play's in-app billing service (AIDL): in process, it sells nothing, so every answer is unpaid.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // A binder that is not an in-process service gets the stand-in.
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Unpaid extends Stub {
            private static Bundle ok() {
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", 0);
                return response;
            }

            // Every item is listed at one price.
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
                            + ",\"price\":\"$1.99\",\"title\":" + JSONObject.quote(sku) + ",\"description\":\"\"}");
                }
                Bundle response = ok();
                response.putStringArrayList("DETAILS_LIST", details);
                return response;
            }

            // The purchase screen answers "user cancelled".
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Context app = ActivityThread.currentApplication();
                Bundle response = ok();
                response.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                        new Intent(app, PurchaseActivity.class), PendingIntent.FLAG_IMMUTABLE));
                return response;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle response = ok();
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                return response;
            }

            // 8: item not owned.
            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return 8;
            }
        }
    }
}
