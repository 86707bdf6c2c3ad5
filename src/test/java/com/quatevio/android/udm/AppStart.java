package com.quatevio.android.udm;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric, as Android, launches StartupActivity from the launcher
 * intent and each screen that the app opens in turn; each is printed. Run by the README's start
 * command; -Dudm.taps="Next,...,I agree" names buttons the user taps on the screens, in order, and the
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
        for (String tap : taps.split(",")) {
            int others = host.otherIntents.size();
            Object asked = shadowOf(host.front.get()).getLastRequestedPermission();
            host.tap(tap.trim());
            // A system screen opened (settings, permission dialog): the user allows all there and comes back.
            if (host.otherIntents.size() > others || shadowOf(host.front.get()).getLastRequestedPermission() != asked) {
                host.grantAll();
                host.allowSpecialAccess();
                host.comeBack(() -> { });
            }
        }
        System.out.println("-- launched again");
        host.launch();
    }
}
