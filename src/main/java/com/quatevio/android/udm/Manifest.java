package com.quatevio.android.udm;

// Permission names defined by this app.

public final class Manifest
{
    public static final class permission
    {
        /**
         * The full permission string, prefixed with this app's package name.
         */
        public static final String C2D_MESSAGE = "com.quatevio.android.udm.permission.C2D_MESSAGE";
    }

}
