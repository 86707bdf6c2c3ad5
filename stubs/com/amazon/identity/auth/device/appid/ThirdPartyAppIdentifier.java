// Stand-in for Login with Amazon's app identifier.
package com.amazon.identity.auth.device.appid;

import android.content.Context;

import com.amazon.identity.auth.device.dataobject.AppInfo;

public class ThirdPartyAppIdentifier {
    public AppInfo getAppInfo(String packageName, Context context) {
        return new AppInfo(packageName);
    }
}
