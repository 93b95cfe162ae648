/*
 * Holds static state shared across the process: the context and process name set by init, and the
 * debug flag that also sets the Logger level. It also keeps the activity depth and current
 * activity fed by lifecycle callbacks, a referer history and the icon animation flag. Only the
 * referer fields are guarded, by refererLock, and resumed is volatile. Methods that use appContext
 * directly need init to have run, while those that check it for null return null instead.
 */
package com.alrotra.in.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alrotra.in.common.AppLinks;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.MemorySizeCalculator;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide static state: the app context, debug flag, activity tracking, referer history and
 * the icon-animation flag.
 */
public final class AppState {
    private static final String TAG = AppState.class.getSimpleName();

    /**
     * A weak reference, so the tracked activity can still be garbage collected, after which
     * getCurrentActivity returns null.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * True until setDebugLogging is called, so any code that reads it before then sees debug mode.
     */
    private static boolean debugLogging = true;
    private static Context appContext = null;
    private static String processName = null;
    private static volatile boolean resumed = false;
    private static String pendingTarget = "";
    private static String lastTarget = "";
    /**
     * Raised on activity creation and lowered on destruction by the application's lifecycle
     * callbacks.
     */
    private static int activityDepth = 0;

    private static final AtomicInteger counter = new AtomicInteger();
    private static final String defaultReferer = AppLinks.getDefaultUrl();
    private static String currentReferer = defaultReferer;
    private static final Object refererLock = new Object();
    /**
     * History with the newest entry first; it starts with the default referer, and updateReferer
     * never leaves more than two entries.
     */
    private static LinkedList<String> refererStack = new LinkedList<String>();
    static {
        refererStack.addFirst(defaultReferer);
    }

    private static boolean iconAnimationEnabled = false;

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    /**
     * Debug mode sets the Logger to Log.DEBUG, otherwise to Log.WARN, so lower-level messages are
     * dropped.
     */
    public static void setDebugLogging(boolean debug) {
        debugLogging = debug;
        if (debugLogging) {
            Logger.setLogLevel(Log.DEBUG);
        } else {
            Logger.setLogLevel(Log.WARN);
        }
    }

    public static void setProcessName(String value) {
        processName = value;
    }

    public static void init(Context context, String processName) {
        appContext = context;
        AppState.setProcessName(processName);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Throws NullPointerException if init has not stored a context yet.
     */
    public static Context getAppContext() {
        return appContext.getApplicationContext();
    }

    public static Resources getResources() {
        return appContext.getResources();
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void setPendingTarget(String value) {
        pendingTarget = value;
    }

    public static String getPendingTarget() {
        return pendingTarget;
    }

    public static void setLastTarget(String value) {
        lastTarget = value;
    }

    public static String getLastTarget() {
        return lastTarget;
    }

    public static void incrementDepth() {
        activityDepth++;
    }

    public static int getActivityDepth() {
        return activityDepth;
    }

    public static void decrementDepth() {
        activityDepth--;
    }

    public static void setResumed(boolean resumedValue) {
        resumed = resumedValue;
    }

    public static void setCurrentActivity(final Activity activity) {
        // When the activity is embedded in a parent activity, the parent is tracked instead.
        Activity currAct = activity.getParent() != null ? activity.getParent() : activity;
        currentActivity = new WeakReference<Activity>(currAct);
    }

    public static Activity getCurrentActivity() {
        return (currentActivity == null ? null : currentActivity.get());
    }

    /**
     * Starts from the creation depth and subtracts the activity count of each of up to 100 running
     * tasks whose top and base activities both belong to this package. For example, depth 5 and
     * one such task holding 3 gives 2. Without an ActivityManager it returns Integer.MAX_VALUE; if
     * getRunningTasks throws SecurityException, the depth is returned unchanged.
     */
    public static int countActivitiesInTask() {
        int count = Integer.MAX_VALUE;
        final ActivityManager activityManager = (ActivityManager) appContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return count;
        }

        final String packageName = appContext.getPackageName();
        List<ActivityManager.RunningTaskInfo> taskList = null;
        try {
            taskList = activityManager.getRunningTasks(100);
        } catch (SecurityException e) {
            Logger.error(TAG, "", e);
        }
        count = getActivityDepth();
        if (taskList != null) {
            for (final ActivityManager.RunningTaskInfo task : taskList) {
                if (packageName.equalsIgnoreCase(task.topActivity.getPackageName())
                        && packageName.equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    count -= task.numActivities;
                }
            }
        }

        return count;
    }

    /**
     * Joins the entries newest first with ";" and no trailing separator, so ["b", "a"] gives "b;a"
     * and an empty stack gives "".
     */
    public static String getRefererStack() {
        synchronized (refererLock) {
            final Iterator<String> it = refererStack.iterator();

            final StringBuilder sb = new StringBuilder();
            String prev = null;
            while (it.hasNext()) {
                if (prev != null) {
                    sb.append(prev).append(";");
                }
                prev = it.next();
            }
            if (prev != null) {
                sb.append(prev);
            }
            return sb.toString();
        }
    }

    public static void pushReferer(String referer) {
        synchronized (refererLock) {
            if (!TextUtils.isEmpty(referer) && refererStack.size() == 0) {
                refererStack.addFirst(referer);
            }
        }
    }

    public static void updateReferer(final String referer) {
        synchronized (refererLock) {
            if (TextUtils.isEmpty(referer)) {
                return;
            } else if (refererStack.size() == 0) {
                refererStack.addFirst(referer);
                return;
            } else {
                if (referer.equals(refererStack.getFirst())) {
                    return;
                } else {
                    if (referer.startsWith(refererStack.getFirst())) {
                        final Uri refererUri = Uri.parse(referer);
                        final String refererSsp = refererUri.getEncodedSchemeSpecificPart();
                        final Uri topUri = Uri.parse(refererStack.getFirst());
                        final String topSsp = topUri.getEncodedSchemeSpecificPart();
                        // same path with a fragment added: replace the top entry
                        if (TextUtils.isEmpty(topUri.getFragment())
                                && !TextUtils.isEmpty(refererUri.getFragment())
                                && !TextUtils.isEmpty(refererSsp)
                                && refererSsp.equals(topSsp)) {
                            refererStack.removeFirst();
                            refererStack.addFirst(referer);
                            return;
                        }
                    }

                    // keep only the most recent entry before pushing
                    while (refererStack.size() >= 2) {
                        refererStack.removeLast();
                    }

                    refererStack.addFirst(referer);
                }
            }
        }
    }

    public static String getReferer() {
        synchronized (refererLock) {
            return currentReferer;
        }
    }

    /**
     * The previous current referer, when non-empty and different, goes into the history before
     * being replaced, so the history lags one step behind; setting the same value again only logs
     * it. Calling updateReferer while holding refererLock works because Java monitors are
     * reentrant.
     */
    public static void setReferer(String referer) {
        synchronized (refererLock) {
            Logger.info("referer", referer + Logger.getCallerInfo(1, ' '));
            if (!TextUtils.isEmpty(currentReferer) && !currentReferer.equals(referer)) {
                updateReferer(currentReferer);
            }
            currentReferer = referer;
        }
    }

    public static int getMemoryClass() {
        // Max heap in units of 8 MiB, so 256 MiB gives 32. A positive bitmap pool size in MiB
        // replaces it when smaller: a 16 MiB pool turns 32 into 16, while a pool below 1 MiB keeps
        // 32.
        int memSize = (int) (Runtime.getRuntime().maxMemory() / (8 * 1024 * 1024));
        if (appContext != null) {
            final MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(appContext)
                    .build();
            final int poolMb = calculator.getBitmapPoolSize() / (1024 * 1024);
            if (poolMb > 0 && (memSize < 0 || memSize > poolMb)) {
                memSize = poolMb;
            }
        }
        return memSize;
    }

    public static void setIconAnimationEnabled(boolean mode) {
        iconAnimationEnabled = mode;
    }

    public static boolean isIconAnimationEnabled() {
        return iconAnimationEnabled;
    }

    public static String getPackageNameSafe() {
        // Returned as the fallback when the context is missing or getPackageName throws.
        String ret = "com.lenovo.appshot.row";
        try {
            ret = AppState.getContext().getPackageName();
        } catch (Exception e) {
            // Ignored
        }

        return ret;
    }

    /**
     * Stays 0 if the context is missing or the package lookup throws.
     */
    public static int getVersionCodeSafe() {
        int ret = 0;
        try {
            final String packageName = getPackageNameSafe();
            final PackageInfo packageInfo = AppState.getContext().getPackageManager()
                    .getPackageInfo(packageName, 0);
            ret = packageInfo.versionCode;
        } catch (Exception e) {
            // Ignored
        }

        return ret;
    }

    /**
     * These three return null instead of throwing when init has not stored a context.
     */
    public static Object getSystemServiceByName(String name) {
        return appContext != null ? appContext.getSystemService(name) : null;
    }

    public static String getString(int resId) {
        return appContext != null ? appContext.getString(resId) : null;
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return appContext != null ? appContext.getString(resId, formatArgs) : null;
    }

    /**
     * Unlike isLandscape with an explicit context, this uses the stored context and throws if init
     * has not run.
     */
    public static boolean isDeviceLandscape() {
        return isLandscape(appContext);
    }

    public static boolean isLandscape(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int screenOrientation = config.orientation;
        return (screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }
}
