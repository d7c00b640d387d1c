package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread, now or after a delay, or on a background thread.
 */
public class BackgroundExecutor {
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    /**
     * One handler, so that cancel finds what executeOnMainThread posted.
     */
    private static synchronized Handler mainHandler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void executeOnMainThread(Runnable runnable) {
        mainHandler().post(runnable);
    }

    public static void executeOnMainThread(Runnable runnable, long delayMillis) {
        mainHandler().postDelayed(runnable, delayMillis);
    }

    public static void executeOnBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /**
     * Drops a main-thread run that has not started yet.
     */
    public static void cancel(Runnable runnable) {
        mainHandler().removeCallbacks(runnable);
    }
}
