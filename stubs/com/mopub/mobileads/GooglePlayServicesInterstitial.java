// Stand-in for MoPub's AdMob mediation adapter (com.mopub.mediation:admob): no served version has its MediationSettings.
package com.mopub.mobileads;

import android.os.Bundle;

import com.mopub.common.MediationSettings;

public class GooglePlayServicesInterstitial {
    public static class GooglePlayServicesMediationSettings implements MediationSettings {
        public final Bundle npaBundle;

        public GooglePlayServicesMediationSettings(Bundle npaBundle) {
            this.npaBundle = npaBundle;
        }
    }
}
