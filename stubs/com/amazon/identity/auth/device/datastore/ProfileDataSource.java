// Stand-in for Login with Amazon's profile store; no user profile is fetched here, so it stays empty.
package com.amazon.identity.auth.device.datastore;

import android.content.Context;

public class ProfileDataSource {
    public static ProfileDataSource getInstance(Context context) {
        return new ProfileDataSource();
    }

    public void deleteAllRows() {
    }
}
