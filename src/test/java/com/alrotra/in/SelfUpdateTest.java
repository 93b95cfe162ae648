/*
 * Exercises the app's self-update under Robolectric against a local StoreServer: the check, the
 * prompt on the home screen, the notifications posted when no home screen takes it, the download
 * to a file recorded in AppPrefs, and the installer intent. Work runs on two ThreadHandlers
 * handlers, the check handler and the upgrade handler, so tests drain each queue and then run the
 * main looper for whatever they posted back. setUp resets the last-check time and the recorded
 * upgrade file so every test starts as if no check had run, and tearDown destroys any home screen
 * a test started.
 */
package com.alrotra.in;

import static com.alrotra.in.HomeScreens.useWifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.PackageUtils;
import com.alrotra.in.manager.upgrade.SelfUpdateNotificationWatcher;
import com.alrotra.in.manager.upgrade.UpdateManager;
import com.alrotra.in.model.Notice;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.ui.activity.AppListActivity;
import com.alrotra.in.ui.activity.MainActivity;
import com.alrotra.in.ui.view.UpgradePromptView;
import com.alrotra.stub.server.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The self-update's check, prompts, download, notifications and install, and a pushed notice. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * MIME type by which nextInstaller picks the installer start out of everything started.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private StoreServer server;
    private Application app;
    /**
     * Set only by startHome, so tearDown destroys just the home screen a test built.
     */
    private ActivityController<MainActivity> homeScreen;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // The settings store and the LocalBroadcastManager outlive one test's application; the
        // latter would hand prompts to home screens that earlier tests left alive.
        AppPrefs.setLastCheckNotify(0L);
        AppPrefs.setUpgradeFileInfo("");
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Nulling the private singleton makes the next getInstance build a fresh manager with no
        // receivers.
        broadcasts.set(null, null);
    }

    @After
    public void tearDown() {
        if (homeScreen != null) {
            // Runs the remaining lifecycle so this home screen does not outlive its test.
            homeScreen.pause().stop().destroy();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with a real 50 ms sleep, about 10 s, idling the main looper each
        // round, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs what was queued on the handler's thread so far, then what it posted to the main thread. */
    private static void drain(Handler handler) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind everything already posted, so its countdown shows that
        // earlier work ran; after 30 s the assertion fails instead of hanging.
        handler.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drainCheckAndDownload() throws InterruptedException {
        drain(ThreadHandlers.getStartCheckHandler());
        // Drained after the check handler, so work the check queued on the upgrade handler comes
        // before this latch and is run too.
        drain(ThreadHandlers.getUpgradeHandler());
    }

    /** The launcher activity, its pages built and the update check it schedules run. */
    private MainActivity startHome() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent from the manifest must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        homeScreen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity home = homeScreen.get();
        waitFor(() -> home.findViewById(R.id.tabs) != null);
        // Five seconds of looper time lets delayed main-thread tasks, such as scheduling the
        // check, run before the handlers are drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        drainCheckAndDownload();
        return home;
    }

    private static UpgradePromptView prompt(MainActivity home) {
        View view = home.findViewById(R.id.promptInfo);
        // Walks up from the prompt text to the enclosing UpgradePromptView; null when the text
        // view is absent because no prompt was added.
        while (view != null && !(view instanceof UpgradePromptView)) {
            view = (View) view.getParent();
        }
        return (UpgradePromptView) view;
    }

    private Notification notification(int id) {
        // Tests read id 10001 for the new-version notification and 10002 for the ready-to-install
        // one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The intent a tap on the notification sends, which the manifest routes to the watcher. */
    private Intent tap(Notification notification) {
        // The saved intent is what runWatcher later hands to the watcher.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        assertEquals(SelfUpdateNotificationWatcher.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return intent;
    }

    private static void runWatcher(Intent intent) throws InterruptedException {
        // Runs handleIntent on the test thread, then drains the upgrade handler so any download it
        // queued finishes before the test looks for an installer.
        Robolectric.buildIntentService(SelfUpdateNotificationWatcher.class, intent).create().handleIntent();
        drain(ThreadHandlers.getUpgradeHandler());
    }

    /** The next installer intent started, or null; its APK must be this app at versionCode 2. */
    private Intent nextInstaller() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Starts of any other type are skipped and lost from the queue.
            if (APK_TYPE.equals(intent.getType())) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                // Masks only the two needed flags, so other flags on the intent do not fail the
                // check.
                assertEquals(flags, intent.getFlags() & flags);
                // The started file must parse as an archive of this package at version code 2.
                PackageInfo apk = app.getPackageManager().getPackageArchiveInfo(intent.getData().getPath(), 0);
                assertEquals(app.getPackageName(), apk.packageName);
                assertEquals(2, apk.versionCode);
                return intent;
            }
        }
        return null;
    }

    /** The notification the check posts when no home screen takes the prompt, and its update. */
    private Intent newVersionNotificationTap() throws InterruptedException {
        // With no home screen open, the check posts notification 10001 instead of a prompt.
        UpdateManager.scheduleCheck(1);
        drainCheckAndDownload();
        Notification notification = notification(10001);
        assertNotNull(notification);
        return tap(notification);
    }

    private Intent tapWith(UpdateInfo info) {
        // A tap intent for notification 10001 carrying a chosen UpdateInfo, so tests can point the
        // download at any URL or version code.
        Intent intent = new Intent(app, SelfUpdateNotificationWatcher.class).putExtra("key_notify_id", 10001);
        info.attachTo(intent);
        return intent;
    }

    @Test
    public void newerVersionIsPromptedAboveTheTabBar() throws Exception {
        MainActivity home = startHome();
        UpgradePromptView prompt = prompt(home);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        // The prompt is laid out ABOVE the tab bar.
        assertEquals(R.id.tabs, ((RelativeLayout.LayoutParams) prompt.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
        assertEquals(home.getString(R.string.download_prompt),
                ((TextView) home.findViewById(R.id.actionButton)).getText().toString());
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        JSONObject self = server.catalog().self();
        int newest = self.getInt("vc");
        // Lowering the advertised version to 1 leaves nothing newer; the finally restores it
        // because the catalog is shared with later tests.
        self.put("vc", 1);
        try {
            MainActivity home = startHome();
            // The answered check still records its time even though it offers nothing.
            assertTrue(AppPrefs.getLastCheckNotify() > 0);
            assertNull(prompt(home));
            assertNull(notification(10001));
        } finally {
            self.put("vc", newest);
        }
    }

    @Test
    public void closeButtonHidesThePrompt() throws Exception {
        MainActivity home = startHome();
        home.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, prompt(home).getVisibility());
    }

    @Test
    public void downloadButtonDownloadsAndStartsTheInstaller() throws Exception {
        MainActivity home = startHome();
        // The download button hides the prompt and queues the download; draining the upgrade
        // handler then yields the installer.
        home.findViewById(R.id.actionButton).performClick();
        assertEquals(View.GONE, prompt(home).getVisibility());
        drain(ThreadHandlers.getUpgradeHandler());
        assertNotNull(nextInstaller());
    }

    @Test
    public void onWifiTheUpdateIsDownloadedAndItsInstallPrompted() throws Exception {
        // On Wi-Fi the check downloads at once, so the prompt reads ready and no installer starts
        // until the action button is pressed.
        useWifi();
        MainActivity home = startHome();
        assertEquals(View.VISIBLE, prompt(home).getVisibility());
        assertEquals(home.getString(R.string.prompt_update_ready),
                ((TextView) home.findViewById(R.id.promptInfo)).getText().toString());
        assertNull(nextInstaller());
        home.findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextInstaller());
    }

    @Test
    public void newVersionNotificationStartsTheDownload() throws Exception {
        runWatcher(newVersionNotificationTap());
        assertNotNull(nextInstaller());
    }

    @Test
    public void readyNotificationStartsTheInstaller() throws Exception {
        useWifi();
        // On Wi-Fi with no home screen, the check downloads and posts the ready notification 10002
        // instead of starting the installer.
        UpdateManager.scheduleCheck(1);
        drainCheckAndDownload();
        assertNull(nextInstaller());
        Notification ready = notification(10002);
        assertNotNull(ready);
        runWatcher(tap(ready));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextInstaller());
    }

    @Test
    public void pushedNoticeOpensItsLink() throws Exception {
        String link = "leapp://instore/applist.do?qt=cat&code=games&name=Games";
        Intent intent = new Intent(app, SelfUpdateNotificationWatcher.class).putExtra("key_notify_id", 20000);
        // A Notice attached to the intent makes the watcher open its link, which the manifest
        // routes to AppListActivity.
        new Notice(new JSONObject().put("id", 7).put("type", "app").put("linkAddress", link)).attachTo(intent);
        runWatcher(intent);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(link), opened.getData());
        assertEquals(AppListActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void apkOfAnotherPackageOrVersionIsNotOffered() throws Exception {
        String host = AnalyticsConfig.getAmsHost();
        // An APK of another package is downloaded but not offered, and the file named in the third
        // "::" field of the recorded upgrade info is deleted.
        runWatcher(tapWith(new UpdateInfo(new JSONObject().put("update", true).put("appVersioncode", 2)
                .put("apkUrl", host + "/apk/com.other.store-2.apk"))));
        assertNull(nextInstaller());
        String path = AppPrefs.getUpgradeFileInfo().split("::")[2];
        assertFalse(new File(path).exists());

        // An APK of this package whose version code 2 differs from the advertised 3 is refused
        // with the install-failed toast.
        runWatcher(tapWith(new UpdateInfo(new JSONObject().put("update", true).put("appVersioncode", 3)
                .put("apkUrl", host + "/apk/" + app.getPackageName() + "-2.apk"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextInstaller());
        assertEquals(app.getString(R.string.toast_install_failed), ToastTextShadow.latestText());
        assertFalse(PackageUtils.isApkForPackage(app, "", app.getPackageName()));
    }

    @Test
    public void homeScreenWithoutItsPagesLeavesTheOfferToTheNotification() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Created but never started, the home screen has no pages to take the prompt, so the check
        // falls back to notification 10001.
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class, launch).create();
        try {
            assertNotNull(newVersionNotificationTap());
        } finally {
            created.destroy();
        }
    }

    @Test
    public void checkAsksTheServerOncePerIntervalAndOnlyWhenAnswered() throws Exception {
        // With the server down the check gets no answer and leaves the last-check time at 0, so
        // the next check is not held back.
        server.stop();
        try {
            UpdateManager.scheduleCheck(1);
            drainCheckAndDownload();
            assertEquals(0L, AppPrefs.getLastCheckNotify());
        } finally {
            server.start();
        }
        assertNotNull(newVersionNotificationTap());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A check within the notify interval of the answered one posts nothing.
        UpdateManager.scheduleCheck(1);
        drainCheckAndDownload();
        assertNull(notification(10001));
        // Setting the last-check time 1 ms further back than the interval makes the next check
        // notify again.
        AppPrefs.setLastCheckNotify(System.currentTimeMillis() - RemoteConfig.getNotifyInterval() - 1);
        assertNotNull(newVersionNotificationTap());
    }

    @Test
    public void partialDownloadIsResumedWithRangeOrStartedAgain() throws Exception {
        Intent tap = newVersionNotificationTap();
        runWatcher(tap);
        assertNotNull(nextInstaller());
        File apk = new File(AppPrefs.getUpgradeFileInfo().split("::")[2]);
        byte[] whole = Files.readAllBytes(apk.toPath());
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // Cutting the file to half its length and tapping again must resume from there and
            // rebuild identical bytes.
            file.setLength(whole.length / 2);
        }
        runWatcher(tap);
        assertNotNull(nextInstaller());
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));

        // A server that ignores the Range sends the whole file again.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(whole.length / 2);
        }
        // This handler answers 200 with the full body whatever Range asked for; appending it to
        // the half file would give one and a half lengths, which assertArrayEquals would catch.
        server.handle("/whole.apk", call -> call.send(200, APK_TYPE, whole));
        runWatcher(tapWith(new UpdateInfo(new JSONObject().put("update", true).put("appVersioncode", 2)
                .put("apkUrl", AnalyticsConfig.getAmsHost() + "/whole.apk"))));
        assertNotNull(nextInstaller());
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadsOfferNothingAndLaterOnesRun() throws Exception {
        Intent tap = newVersionNotificationTap();
        String host = AnalyticsConfig.getAmsHost();
        // A missing APK offers nothing, and neither does a tap while the server is stopped.
        runWatcher(tapWith(new UpdateInfo(new JSONObject().put("update", true).put("appVersioncode", 2)
                .put("apkUrl", host + "/apk/missing.apk"))));
        assertNull(nextInstaller());
        server.stop();
        try {
            runWatcher(tap);
            assertNull(nextInstaller());
        } finally {
            server.start();
        }
        // After the restart the same tap installs, so the failed attempts leave nothing that
        // blocks a later download.
        runWatcher(tap);
        assertNotNull(nextInstaller());

        Thread failed = ThreadHandlers.getUpgradeHandler().getLooper().getThread();
        // The exception ends the upgrade thread; join waits up to 10 s for it, and the next tap
        // must still reach the installer.
        ThreadHandlers.getUpgradeHandler().post(() -> {
            throw new IllegalStateException("SelfUpdateTest");
        });
        failed.join(10000);
        runWatcher(tap);
        assertNotNull(nextInstaller());
    }
}
