package com.alrotra.in.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.alrotra.in.g.Logger;

/**
 * Provides the main-thread handler and two lowest-priority background handlers. Each background
 * thread starts only on the first call to its getter.
 */
public final class ThreadHandlers {
    private static final String TAG = ThreadHandlers.class.getSimpleName();

    private static final Handler mainHandler;
    /**
     * Volatile so that double-checked locking publishes a fully constructed Handler to threads
     * that skip the lock.
     */
    private static volatile Handler upgradeHandler;
    private static volatile Handler startCheckHandler;
    private static HandlerThread upgradeThread;
    private static HandlerThread startCheckThread;

    static {
        upgradeHandler = null;
        startCheckHandler = null;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * The first call, and the first after the thread died, starts a thread. HandlerThread.getLooper
     * blocks until that thread's looper is prepared.
     */
    public static Handler getUpgradeHandler() {
        if (upgradeHandler == null) {
            synchronized (ThreadHandlers.class) {
                if (upgradeHandler == null) {
                    upgradeThread = new HandlerThread("upgradeDownloader", Process.THREAD_PRIORITY_LOWEST);
                    configureThread(upgradeThread);
                    upgradeThread.start();
                    upgradeHandler = new Handler(upgradeThread.getLooper());
                }
            }
        }
        return upgradeHandler;
    }

    public static Handler getStartCheckHandler() {
        if (startCheckHandler == null) {
            synchronized (ThreadHandlers.class) {
                if (startCheckHandler == null) {
                    startCheckThread = new HandlerThread("startCheck", Process.THREAD_PRIORITY_LOWEST);
                    configureThread(startCheckThread);

                    startCheckThread.start();
                    startCheckHandler = new Handler(startCheckThread.getLooper());
                }
            }
        }
        return startCheckHandler;
    }

    /**
     * The handler is installed only when isDebugLogging is false, which setDebugLogging ties to a
     * non-debuggable build. Debuggable builds get default crash handling.
     */
    private static void configureThread(HandlerThread thread) {
        // dont catch exception when in debug mode
        if (!AppState.isDebugLogging()) {
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Logger.error(TAG, "uncaughtException:" + thread.toString(), ex);
                    if (thread instanceof HandlerThread) {
                        final HandlerThread handlerThread = (HandlerThread) thread;
                        handlerThread.quit();
                        // A thread runs only once: the next getter call starts a new one.
                        if (thread == upgradeThread) {
                            upgradeHandler = null;
                        } else {
                            startCheckHandler = null;
                        }
                    }
                }
            });
        }
    }
}
