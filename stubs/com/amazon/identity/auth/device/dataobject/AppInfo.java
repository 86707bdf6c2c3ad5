// Stand-in for Login with Amazon's app record.
package com.amazon.identity.auth.device.dataobject;

public class AppInfo {
    private final String packageName;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }
}
