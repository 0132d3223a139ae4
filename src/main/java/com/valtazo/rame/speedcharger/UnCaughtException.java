package com.valtazo.rame.speedcharger;

import android.content.Context;
import android.util.Log;

public class UnCaughtException implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;

    /**
     * Keeps the handler that was the default before this one is set, so the app still ends as
     * Android would end it.
     */
    public UnCaughtException(Context context) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("UnCaughtException", "Uncaught exception in thread " + thread.getName(), ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
