/*
 * Sends visit reports on one lowest-priority background thread that getHandler creates lazily with
 * double-checked locking. Each report is posted to that thread, checked against remote config and
 * its business info, and dropped if a visit with the same hash key was already seen. The seen set
 * lives in memory until clearReported. If the thread dies from an uncaught exception while debug
 * logging is off, the installed handler quits it and clears the references, so the next getHandler
 * builds a new thread.
 */
package com.alrotra.in.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.alrotra.in.api.VisitSender;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.model.VisitInfo;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.Tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports visits to the server
 */
public class VisitReporter {
    private static final String TAG = VisitReporter.class.getSimpleName();

    /**
     * volatile so the unlocked first check in getHandler sees a fully constructed Handler.
     */
    private static volatile Handler visitHandler;
    /**
     * A plain HashMap, touched only by isDuplicate on the handler thread and by clearReported on
     * its caller's thread.
     */
    private static Map<String, VisitInfo> reportedVisits = new HashMap<String, VisitInfo>();
    private static HandlerThread visitThread = new HandlerThread("ReportVisits", Process.THREAD_PRIORITY_LOWEST);

    /**
     * The exception handler has to be attached before start; getLooper waits until the started
     * thread's looper exists.
     */
    public static Handler getHandler() {
        if (visitHandler == null) {
            synchronized (VisitReporter.class) {
                if (visitHandler == null) {
                    setExceptionHandler(visitThread);
                    visitThread.start();
                    visitHandler = new Handler(visitThread.getLooper());
                }
            }
        }

        return visitHandler;
    }

    // Logs uncaught exceptions and tries to restart the handler thread
    private static void setExceptionHandler(HandlerThread thread) {
        // Installed only in a build that is not debuggable, when the thread is first created.
        if (!AppState.isDebugLogging()) {
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Logger.error(TAG, "uncaughtException:" + thread.toString(), ex);
                    Tracer.trackError(ex.getClass().getName(), ex.getMessage(), Logger.getStackTraceString(ex));
                    if (thread instanceof HandlerThread) {
                        ((HandlerThread) thread).quit();
                        // A thread runs only once: the next getHandler starts a new one.
                        synchronized (VisitReporter.class) {
                            visitThread = new HandlerThread("ReportVisits", Process.THREAD_PRIORITY_LOWEST);
                            visitHandler = null;
                        }
                    }
                }
            });
        }
    }

    public static void reportVisit(final Context context, final VisitInfo visitInfo) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The duplicate check runs last, so a visit skipped for disabled config or missing
                // info is not recorded and can still be sent later.
                if (RemoteConfig.isRvEnabled() && context != null &&
                        visitInfo != null && visitInfo.hasBizInfo() && !isDuplicate(visitInfo)) {
                    AmsSession.execute(context, new VisitSender(context, visitInfo));
                }
            }
        });
    }

    /**
     * The first call for a key stores it and returns false; every later call returns true until
     * clearReported.
     */
    private static boolean isDuplicate(VisitInfo visitInfo) {
        boolean isReported = false;
        String key = visitInfo.getHashKey();
        if (reportedVisits.get(key) == null) {
            reportedVisits.put(key, visitInfo);
        } else {
            isReported = true;
        }
        return isReported;
    }

    public static void clearReported() {
        reportedVisits.clear();
    }
}
