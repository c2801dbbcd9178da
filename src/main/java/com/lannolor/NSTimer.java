package com.lannolor;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Runs its task once, on the main looper, after the given delay unless invalidated first.
 */
public class NSTimer {
    public Handler handler = new Handler(Looper.getMainLooper());
    public TimerTask task;

    public static NSTimer scheduledTimerWithTimeInterval(double seconds, TimerTask task)
    {
        NSTimer timer = new NSTimer();
        timer.task = task;
        timer.handler.postDelayed(task, (long) (seconds * 1000));
        return timer;
    }

    public void invalidate()
    {
        handler.removeCallbacks(task);
    }
}
