package com.quatevio.android.udm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric, as Android, launches StartupActivity from the launcher
 * intent and each screen that the app opens in turn; each is printed. Run by the README's start
 * command; -Dudm.taps="Next,Agree" names buttons the user taps on the screens, in order, and the
 * app is launched once more after them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        server.Backend.start();
        AndroidHost host = new AndroidHost();
        host.log = true;
        host.launch();
        String taps = System.getProperty("udm.taps", "");
        if (taps.isEmpty()) return;
        for (String tap : taps.split(",")) host.tap(tap.trim());
        System.out.println("-- launched again");
        host.launch();
    }
}
