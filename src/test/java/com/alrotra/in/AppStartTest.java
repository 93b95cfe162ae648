/*
 * Drives app start-up and the About screen under Robolectric. It checks start-up side effects, the
 * activity count kept by lifecycle callbacks, the version label and close button, a tap gesture
 * that switches logging to a file, and page-tracking messages. Every test reaches the About screen
 * through startAbout, which proves the link resolves to AboutUsActivity before building it. The
 * logging tests use tapToggle for the tap burst. They read the result from Logger's flag and from
 * the latest toast text that ToastTextShadow recorded.
 */
package com.alrotra.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.alrotra.in.core.AppState;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.Logger;
import com.alrotra.in.ui.activity.AboutUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The app's start, the About screen and page tracking, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The intent is resolved through the package manager first, so the test fails if the
     * manifest's intent filter stops sending this link to AboutUsActivity. The activity is then
     * built with the same intent, so it receives the link as its data.
     */
    private static ActivityController<AboutUsActivity> startAbout() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("leapp://instore/aboutus.do"));
        assertEquals(AboutUsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(AboutUsActivity.class, intent).setup();
    }

    /** Eleven taps, each within a second of the last, after a pause. */
    private static void tapToggle(View center) {
        // Two seconds of main-looper time pass before the burst. The 100 ms idle after each tap
        // keeps every gap well under the one second the gesture allows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 11; i++) {
            center.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void appStartRunsMainProcessSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package name and the AMS host are read from the app as it is built for tests.
        assertEquals("com.lenovo.appshot.row", app.getPackageName());
        assertTrue(AnalyticsConfig.getAmsHost().startsWith("http://"));
        // The icon-animation check runs only in the main process and stores its answer.
        for (int i = 0; i < 50 && app.getSharedPreferences("iconAnimation", 0).getString("AllowIconAnimation", null) == null; i++) {
            // The answer can arrive after start-up returns, so the preference is polled up to 50
            // times at 100 ms, about five seconds, before the assertion.
            Thread.sleep(100);
        }
        assertNotNull(app.getSharedPreferences("iconAnimation", 0).getString("AllowIconAnimation", null));
        // The lifecycle callbacks count the activities.
        int depth = AppState.getActivityDepth();
        ActivityController<AboutUsActivity> about = startAbout();
        // Saving the depth first and comparing relative to it keeps the check independent of
        // activities that other tests left counted.
        assertEquals(depth + 1, AppState.getActivityDepth());
        about.pause().stop().destroy();
        assertEquals(depth, AppState.getActivityDepth());
    }

    @Test
    public void aboutShowsVersionAndCloses() {
        AboutUsActivity about = startAbout().get();
        String version = ((TextView) about.findViewById(R.id.aboutus_app_version)).getText().toString();
        // Only the ending is checked, so any label text before the version is allowed.
        assertTrue(version, version.endsWith("1.0(1)"));
        about.findViewById(R.id.iv_close).performClick();
        // Close only has to mark the activity finishing; Robolectric does not destroy it on its
        // own.
        assertTrue(about.isFinishing());
    }

    @Test
    public void quickTapsToggleLogToFile() {
        // The toggle needs both mounted storage and the write permission; the refusal test removes
        // each in turn.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AboutUsActivity about = startAbout().get();
        View center = about.findViewById(R.id.vcenter);
        // The first burst turns logging to file on and gives the centre view a background. The
        // second burst turns it off again, which also restores the flag for later tests.
        tapToggle(center);
        assertTrue(Logger.isLogToFileEnabled());
        assertEquals(about.getString(R.string.toast_setting_logToFile_enabled), ToastTextShadow.latestText());
        assertNotNull(center.getBackground());
        tapToggle(center);
        assertFalse(Logger.isLogToFileEnabled());
        assertEquals(about.getString(R.string.toast_setting_logToFile_disabled), ToastTextShadow.latestText());
    }

    @Test
    public void toggleRefusedWithoutStorageOrPermission() {
        // With storage removed the toggle is refused, the flag stays off, and the no_sdcard toast
        // is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AboutUsActivity about = startAbout().get();
        tapToggle(about.findViewById(R.id.vcenter));
        assertFalse(Logger.isLogToFileEnabled());
        assertEquals(about.getString(R.string.toast_setting_logToFile_no_sdcard), ToastTextShadow.latestText());

        // Storage is mounted again but the permission is denied, which gives a different toast.
        // The same activity is reused, and tapToggle's pause keeps the two bursts apart.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapToggle(about.findViewById(R.id.vcenter));
        assertFalse(Logger.isLogToFileEnabled());
        assertEquals(about.getString(R.string.toast_setting_logToFile_no_sdcard_permission), ToastTextShadow.latestText());
    }

    @Test
    public void everyScreenReportsPageStartAndEnd() throws Exception {
        // Clearing the log first stops messages from earlier tests from satisfying the checks.
        ShadowLog.clear();
        startAbout().pause();
        String log = "";
        // Tracking messages are written asynchronously, so the whole Reaper log is re-read every
        // 100 ms for about five seconds until the pause message appears.
        for (int i = 0; i < 50 && !log.contains("pagePause AboutUs"); i++) {
            Thread.sleep(100);
            StringBuilder sb = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reaper")) {
                sb.append(item.msg).append('\n');
            }
            log = sb.toString();
        }
        assertTrue(log, log.contains("pageResume AboutUs"));
        assertTrue(log, log.contains("pagePause AboutUs"));
    }
}
