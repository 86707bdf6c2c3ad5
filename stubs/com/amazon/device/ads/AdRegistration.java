// Stand-in for Amazon's mobile ads registration; there is no ad network here, so the key goes nowhere.
package com.amazon.device.ads;

public class AdRegistration {
    public static void setAppKey(String appKey) {
    }
}
