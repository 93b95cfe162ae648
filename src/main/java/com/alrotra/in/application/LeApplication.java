/*
 * Starts the process and sets up process-wide state in a fixed order, and on terminate removes
 * lifecycle tracking. onCreate finds this process's name and suffix, hands them to AppState and
 * Tracker, sets logging from the debuggable flag, and initializes preferences and the AMS session.
 * Only in one hard-coded process name does it also refresh network state, start the icon animation
 * check and register activity lifecycle callbacks. Those callbacks keep AppState's depth, resumed
 * flag, current activity and referer up to date.
 */
package com.alrotra.in.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.network.NetworkProxy;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.manager.VisitReporter;
import com.alrotra.in.ui.listener.Tagged;

import java.util.List;

public class LeApplication extends Application {
    private static final String TAG = LeApplication.class.getSimpleName();
    /**
     * Both stay null if no running process matches this pid; the suffix is the part after
     * "package:", or "main".
     */
    private String processName = null;
    private String processSuffix = null;
    /**
     * Typed as Object and cast at register and unregister; null whenever nothing is registered.
     */
    private Object lifecycleCallbacks = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized first because its getSvn value is passed to Tracker.start below.
        AnalyticsConfig.init(LeApplication.this);

        // Must run before AppState.init, which receives the process name.
        // Before this call the name is null.
        loadProcessInfo();
        AppState.init(this, getCurrentProcessName());
        Logger.init(this);
        // Debuggability comes from the manifest's FLAG_DEBUGGABLE bit. This also sets
        // AppState.isDebugLogging, which Tracker.start reads below, so these two calls must stay in
        // this order.
        AppState.setDebugLogging((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        AppLinks.setPackagePrefix(getPackageName());
        AppPrefs.init(this);
        AmsSession.init(getApplicationContext());

        // The suffix passed here, such as "main" or "push", comes from loadProcessInfo and is null
        // if that lookup found no match.
        Tracker.start(getApplicationContext(), getProcessSuffix(), AnalyticsConfig.getSvn(),
                AppState.isDebugLogging());

        // Other processes of the app stop here, with no lifecycle callbacks, network refresh or
        // icon check, so AppState's depth and current activity are only tracked in this one
        // process.
        if ("com.lenovo.appshot.row".equals(getCurrentProcessName())) {
            initModules(this);
            registerActivityCallbacks();
            IconAnimationChecker.init(getApplicationContext());
        }
    }
    @Override
    public void onTerminate() {
        // The callbacks are removed before Tracker.onExit reports the exit.
        unregisterActivityCallbacks();
        Tracker.onExit();
        super.onTerminate();
    }
    @Override
    public void onLowMemory() {
        Tracker.onLowMemory();
        super.onLowMemory();
    }

    private void registerActivityCallbacks() {
        // Lifecycle callbacks exist only from API level 14; on older releases nothing is
        // registered and lifecycleCallbacks stays null.
        if (Build.VERSION.SDK_INT >= 14) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Logger.debug(TAG, "onActivityCreated(." + activity.getLocalClassName() + " taskId:"
                            + activity.getTaskId());
                    // Paired with decrementDepth in onActivityDestroyed, so the depth counts
                    // activities created and not yet destroyed.
                    AppState.incrementDepth();

                    String msgId = activity.getIntent().getStringExtra("MsgId");
                    if (!TextUtils.isEmpty(msgId)) {
                        String leappPath = "leapp://ptn/push.do?msgId=" + msgId;
                        AppState.pushReferer(leappPath);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Logger.verbose(TAG, "onActivityStarted(." + activity.getLocalClassName());
                    // Activities implementing Tagged leave VisitReporter's reported state alone on
                    // start and stop; every other activity clears it.
                    if (!(activity instanceof Tagged)) {
                        VisitReporter.clearReported();
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Logger.verbose(TAG, "onActivityResumed(." + activity.getLocalClassName());
                    // The flag is cleared again in onActivityPaused, so it is true only between a
                    // resume and the next pause.
                    AppState.setResumed(true);
                    AppState.setCurrentActivity(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Logger.debug(TAG, "onActivityPaused(." + activity.getLocalClassName());
                    AppState.setResumed(false);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Logger.debug(TAG, "onActivityStopped(." + activity.getLocalClassName());
                    if (!(activity instanceof Tagged)) {
                        VisitReporter.clearReported();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    Logger.debug(TAG, "onActivitySaveInstanceState(." + activity.getLocalClassName());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Logger.debug(TAG, "onActivityDestroyed(." + activity.getLocalClassName() + " taskId:"
                            + activity.getTaskId());
                    AppState.decrementDepth();
                }
            };
            this.registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks)lifecycleCallbacks);
        }
    }

    private void unregisterActivityCallbacks() {
        // The null check and the reset make a second call, or a call when nothing was registered,
        // do nothing.
        if (Build.VERSION.SDK_INT >= 14 && lifecycleCallbacks != null) {
            this.unregisterActivityLifecycleCallbacks((ActivityLifecycleCallbacks)lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    public String getCurrentProcessName() {
        return processName;
    }

    public String getProcessSuffix() {
        return processSuffix;
    }

    /**
     * Scans the running processes for this pid. For package "a.b", process "a.b:push" gives suffix
     * "push" and process "a.b" gives "main"; a name with any other prefix also gives "main".
     */
    private void loadProcessInfo() {
        final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        final int myPid = android.os.Process.myPid();
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                activityManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo running : runningAppProcesses) {
                if (running.pid == myPid) {
                    processName = running.processName;
                    final String prefix = getPackageName() + ":";
                    if (processName.startsWith(prefix)) {
                        processSuffix = processName.substring(prefix.length());
                    } else {
                        processSuffix = "main";
                    }
                }
            }
        }
    }

    /**
     * Called only from onCreate in the hard-coded process, before the callbacks are registered.
     */
    private static void initModules(Context context) {
        NetworkProxy.refreshNetworkState(context);
        NetworkUtils.updateMeteredState(context);
    }
}
