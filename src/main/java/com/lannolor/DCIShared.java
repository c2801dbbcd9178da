package com.lannolor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The one shared state of the library: the app's Context, and the main looper that every
 * callback runs on.
 */
public class DCIShared {
    private static DCIShared sharedInstance;
    public Context context;

    public static synchronized DCIShared shared()
    {
        if (sharedInstance == null)
            sharedInstance = new DCIShared();
        return sharedInstance;
    }

    public static void runOnUiThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void performAfterDelay(Runnable runnable, float seconds)
    {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, (long) (seconds * 1000));
    }
}
