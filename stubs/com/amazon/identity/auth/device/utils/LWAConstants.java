// Stand-in for Login with Amazon's authorize bundle keys.
package com.amazon.identity.auth.device.utils;

import java.util.Locale;

public class LWAConstants {
    public enum AUTHORIZE_BUNDLE_KEY {
        REGION, RETURN_ACCESS_TOKEN;

        public final String val = "com.amazon.identity.auth.device.authorize." + name().toLowerCase(Locale.ROOT);
    }
}
