// Stand-in for Login with Amazon's thread helpers.
package com.amazon.identity.auth.device.thread;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    public static boolean isRunningOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
