// Stand-in for Login with Amazon's authorization settings: no sandbox, region left to the service.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

public class AuthorizationManager {
    public enum Region {
        AUTO;

        public String getStringValue() {
            return "Auto";
        }
    }

    public static boolean isSandboxMode(Context context) {
        return false;
    }

    public static Region getRegion(Context context) {
        return Region.AUTO;
    }
}
