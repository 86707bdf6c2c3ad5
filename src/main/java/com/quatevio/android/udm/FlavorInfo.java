package com.quatevio.android.udm;

/** This class provides a way for Google and Underground versions of the app
 * to know what version they are.
 *
 */
public class FlavorInfo {
    /**
     * These are compile-time constants, so code that branches on them is fixed per build.
     */
    public static final boolean IS_GOOGLE_VERSION = true;
    public static final boolean IS_UNDERGROUND_VERSION = false;
    public static final boolean IS_DEBUG_VERSION = false;

    // Actions to shut down this instance of the app and the other instance.
    public static final String SHUTDOWN_ACTION = "com.quatevio.android.udm.shutdown";
    /**
     * This action shuts down the other instance of the app. It is kept apart from SHUTDOWN_ACTION
     * so each instance can target the other.
     */
    public static final String OTHER_INSTANCE_SHUTDOWN_ACTION = "com.quatevio.android.udm.u.shutdown";
}
