package com.mopub.mobileads;

import com.quatevio.android.udm.Log;
import com.quatevio.android.udm.Util;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;

public class MoPubUtils {
    private static final String TAG = "MoPubUtils";

    /**
     * Use this method to get the name of the network/advertiser used to serve an ad. The ad
     * response is read from the banner's AdViewController by reflection.
     *
     * @param adView The MoPubView object of the ad banner.
     * @return The name of the network/advertiser serving the ad, or an empty string if it can't
     * be determined.
     */
    public static String getNetworkOfAd(MoPubView adView) {
        AdViewController avc = adView.getAdViewController();
        try {
            // The field name must match AdViewController's declared field; if it is renamed,
            // NoSuchFieldException is caught and an empty string is returned.
            Field field = AdViewController.class.getDeclaredField("mAdResponse");
            // Without this, field.get throws IllegalAccessException for a field not accessible
            // from this class.
            field.setAccessible(true);
            AdResponse adResponse = (AdResponse) field.get(avc);
            if (adResponse == null) {
                Log.d(TAG, "AdResponse is null.");
                return "";
            } else {
                String network = adResponse.getNetworkType();
                // For custom_native ads the network type doesn't name the advertiser, so the
                // custom event class name is returned instead.
                if (Util.isValid(network) && network.equals("custom_native")) {
                    return adResponse.getCustomEventClassName();
                } else {
                    return network;
                }
            }
        } catch (NoSuchFieldException err) {
            Log.d(TAG, "Can't get network of ad.", err);
            return "";
        } catch (IllegalAccessException err) {
            Log.d(TAG, "Can't get network of ad.", err);
            return "";
        }
    }
}
