// Stand-in for the Smaato ads SDK's start-up; there is no ad network here, so there is nothing to start.
package com.smaato.soma;

import android.app.Application;

public class SOMA {
    public static void init(Application application) {
    }
}
