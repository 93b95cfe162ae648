/*
 * Robolectric tests that drive the app's link handling through real intents and read back the
 * results: in-store leapp links sent through IntentLauncher, the details link that hands off to a
 * store app or the web, the tracking-link resolver, the permission request screen, and Back
 * handling on the About screen. Each test builds an activity from an intent and checks what the
 * shadow application recorded. That means the next started activity, the latest toast text from
 * ToastTextShadow, a shown dialog, or a local broadcast. The started-activity queue is shared per
 * test, so tests read it in the order the screens start things.
 */
package com.alrotra.in;

import static com.alrotra.in.HomeScreens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alrotra.in.common.AppLinks;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.PermissionUtils;
import com.alrotra.in.ui.activity.AboutUsActivity;
import com.alrotra.in.ui.activity.AndroidMPermissionActivity;
import com.alrotra.in.ui.activity.AppListActivity;
import com.alrotra.in.ui.activity.GoAppsFlyerActivity;
import com.alrotra.in.ui.activity.GoDetailsActivity;
import com.alrotra.in.ui.activity.MainActivity;
import com.alrotra.in.ui.activity.SearchActivity;
import com.alrotra.in.ui.activity.SpecialAppListActivity;
import com.alrotra.stub.server.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** In-store links, details link, tracking-link resolver, permission request, Back routing. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Expected store-app intent data, the final hop of the redirect chains, and a link no app
     * handles when no store app is installed.
     */
    private static final String MARKET_DETAILS = "market://details?id=com.example.game";

    /**
     * The Robolectric application; its shadow records started activities and granted permissions
     * for the assertions below.
     */
    private Application app;

    @Before
    public void setUp() {
        // Called before every test, ahead of any activity being built.
        StoreServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- in-store links ----

    @Test
    public void inStoreLinksOpenTheirScreens() {
        // Maps each link to the activity the manifest should route it to; insertion order fixes
        // the order in which the links are tried.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put(AppLinks.getDiscoverUrl(), MainActivity.class);
        screens.put(AppLinks.getSearchUrl(), SearchActivity.class);
        screens.put(AppLinks.getAppListUrl(), AppListActivity.class);
        screens.put(AppLinks.getSpecialListUrl(), SpecialAppListActivity.class);
        screens.put(AppLinks.getAboutUsUrl(), AboutUsActivity.class);
        // The details link needs an id query; the ?name= case below shows what happens without
        // one.
        screens.put(AppLinks.getDetailsUrl() + "?id=com.example.game", GoDetailsActivity.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            // Each link should start exactly one activity, which is popped here; if none starts,
            // started is null and the next line throws rather than asserting.
            IntentLauncher.openUri(app, screen.getKey());
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screen.getKey(), started.getDataString());
            // Resolved through the package manager, because the started intent is compared by
            // where it routes, not by an explicit component.
            assertEquals(screen.getKey(), screen.getValue().getName(),
                    app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }
    }

    @Test
    public void linkNothingHandlesShowsTheToastOfItsKind() {
        // Four kinds of failure, each expected to start nothing and show its own toast: an empty
        // link, an unknown leapp page, a market link with no store app installed, and an unknown
        // scheme.
        assertOpenFails("", R.string.toast_invalid_uri);
        assertOpenFails("leapp://instore/nosuchpage.do", R.string.toast_unrecognized_uri_need_upgrade);
        assertOpenFails(MARKET_DETAILS, R.string.toast_godetails_need_install_gp);
        assertOpenFails("other://open?x=1", R.string.toast_target_app_not_installed);
    }

    /**
     * The link is the assertion message, so a failure names which link misbehaved.
     */
    private void assertOpenFails(String uri, int toast) {
        IntentLauncher.openUri(app, uri);
        assertNull(uri, shadowOf(app).getNextStartedActivity());
        assertEquals(uri, app.getString(toast), ToastTextShadow.latestText());
    }

    // ---- details link ----

    @Test
    public void detailsLinkOpensTheStoreApp() {
        installActivity(new ComponentName("com.android.vending", "com.android.vending.Details"),
                Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        // The home screen is opened first, so the details screen is reached from inside the app.
        startView(MainActivity.class, AppLinks.getDiscoverUrl());
        Activity activity = startView(GoDetailsActivity.class, AppLinks.getDetailsUrl() + "?id=com.example.game");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MARKET_DETAILS, started.getDataString());
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    /**
     * With no store app installed, the market intent resolves nowhere and the screen falls back to
     * the Play web URL.
     */
    @Test
    public void detailsLinkFallsBackToTheWebThenToasts() {
        // Opened from the home screen, with no store app installed.
        startView(MainActivity.class, AppLinks.getDiscoverUrl());
        startView(GoDetailsActivity.class, AppLinks.getDetailsUrl() + "?id=com.example.game");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(app).getNextStartedActivity().getDataString());

        // From here on, starting an intent nothing resolves throws in Robolectric, so the web
        // fallback fails too and the screen must toast instead.
        shadowOf(app).checkActivities(true);
        startView(GoDetailsActivity.class, AppLinks.getDetailsUrl() + "?id=com.example.game");
        assertEquals(app.getString(R.string.toast_godetails_need_install_gp), ToastTextShadow.latestText());

        // A details link with name instead of id is rejected as invalid.
        startView(GoDetailsActivity.class, AppLinks.getDetailsUrl() + "?name=x");
        assertEquals(app.getString(R.string.toast_godetails_invalid_uri), ToastTextShadow.latestText());
    }

    // ---- tracking link ----

    @Test
    public void trackingLinkFollowsRedirectsToTheDetailsLink() throws Exception {
        // Two redirects then the market link; the resolver turns that into the app's own details
        // link instead of starting the store.
        GoAppsFlyerActivity activity = startTracking(redirectUrl(2, MARKET_DETAILS));
        Intent started = awaitStartedActivity();
        assertEquals(AppLinks.getDetailsUrl() + "?id=com.example.game", started.getDataString());
        assertEquals(GoDetailsActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackingLinkStopsAfterFiveRequests() throws Exception {
        // Four relative hops and the hop to the store link make five requests.
        startTracking(redirectUrl(4, MARKET_DETAILS));
        // Five requests still reach the store link, so the resolver hands over the details link.
        assertEquals(AppLinks.getDetailsUrl() + "?id=com.example.game", awaitStartedActivity().getDataString());

        // One more: the chain ends nowhere, so the link itself is opened, and no app takes it.
        GoAppsFlyerActivity activity = startTracking(redirectUrl(5, MARKET_DETAILS));
        // Six requests exceed the limit and nothing is started, so the test waits on finishing;
        // awaitStartedActivity would time out here.
        awaitFinishing(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_target_app_not_installed), ToastTextShadow.latestText());
    }

    @Test
    public void trackingLinkLandingPageOpensWithTheDeviceIds() throws Exception {
        // A fixed Android id gives a known hash to look for in the opened URL.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "abc");
        installActivity(new ComponentName("com.example.browser", "com.example.browser.Browse"),
                Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "http");
        // With zero hops and no target, the redirect URL is itself the landing page, opened with
        // the id parameters appended.
        startTracking(redirectUrl(0, null));
        String opened = awaitStartedActivity().getDataString();
        assertTrue(opened, opened.startsWith(redirectUrl(0, null)));
        // SHA-1 of "abc"; no advertising id can be had.
        assertTrue(opened, opened.contains("&sha1_android_id=A9993E364706816ABA3E25717850C26C9CD0D89D"));
        // The advertising id parameter is present but empty.
        assertTrue(opened, opened.endsWith("&sha1_advertising_id="));
    }

    @Test
    public void tapCancelsTheTrackingLink() throws Exception {
        // A tracking server that takes its time to answer.
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A loopback socket that is never accepted holds the connection without answering. The
            // URL keeps the tracking host name but uses this port.
            GoAppsFlyerActivity activity = startTracking("http://" + Uri.parse(AnalyticsConfig.getAmsHost()).getHost()
                    + ":" + slow.getLocalPort() + "/track");
            // A single touch down must cancel the pending resolution and finish the screen at
            // once.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(activity.isFinishing());
        }
        // After the socket closes, two seconds of looper time let any late result land; none may
        // start an activity or toast.
        idleFor(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ToastTextShadow.latestText());
    }

    @Test
    public void trackingLinkWithoutUrlShowsTheInvalidLinkToast() {
        // A goaf.do link without a url parameter.
        Activity activity = startView(GoAppsFlyerActivity.class, "leapp://instore/goaf.do");
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.toast_godetails_invalid_uri), ToastTextShadow.latestText());
    }

    /**
     * For example, redirectUrl(2, MARKET_DETAILS) gives the host plus
     * /goaf/redirect?hops=2&to=market%3A%2F%2Fdetails%3Fid%3Dcom.example.game.
     */
    private static String redirectUrl(int hops, String to) throws Exception {
        return AnalyticsConfig.getAmsHost() + "/goaf/redirect?hops=" + hops
                + (to == null ? "" : "&to=" + URLEncoder.encode(to, "UTF-8"));
    }

    private GoAppsFlyerActivity startTracking(String url) throws Exception {
        // Encoded so the tracking URL's own query stays inside the single url parameter.
        return startView(GoAppsFlyerActivity.class, "leapp://instore/goaf.do?url=" + URLEncoder.encode(url, "UTF-8"));
    }

    // ---- permission request ----

    @Test
    public void permissionRequestAsksAndBroadcastsTheResult() {
        // A one-element array lets the anonymous receiver hand the broadcast back to the test.
        final Intent[] result = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter("security_result_action"));
        // callBack true asks the screen to broadcast its result rather than toast it.
        AndroidMPermissionActivity activity = startPermissionRequest(true, Manifest.permission.CAMERA);

        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system dialog, so the grant is made on the shadow and the result
        // fed to the activity directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling delivers the local broadcast queued by the result handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0].getBooleanExtra("sucess", false));
        // The broadcast echoes the request code 7 that startPermissionRequest put in the intent.
        assertEquals(7, result[0].getIntExtra("code", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultWithoutCallBackIsAToast() {
        AndroidMPermissionActivity activity = startPermissionRequest(false, Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Without callBack, a denied result becomes a toast with fixed text.
        assertEquals("权限设置失败", ToastTextShadow.latestText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionDeniedBeforeShowsTheRationaleLeadingToThisAppsSettings() {
        // Marked as asked before while still not granted, the permission counts as denied earlier.
        // The screen shows a rationale instead of requesting.
        PermissionUtils.markRequested(app, Manifest.permission.CAMERA);
        AndroidMPermissionActivity activity = startPermissionRequest(false, Manifest.permission.CAMERA);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button should lead to this app's details page in Settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void permissionGrantedSinceItWasAskedDoesNotCountAsDenied() {
        // Asked before but granted since, so not counted as denied. READ_SMS was never asked, so a
        // request goes ahead and no dialog appears.
        PermissionUtils.markRequested(app, Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AndroidMPermissionActivity activity = startPermissionRequest(false,
                Manifest.permission.CAMERA, Manifest.permission.READ_SMS);

        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    /**
     * Extras read by the screen: the permissions to ask for, whether to broadcast the result, and
     * the code echoed back.
     */
    private AndroidMPermissionActivity startPermissionRequest(boolean callBack, String... permissions) {
        Intent intent = new Intent(app, AndroidMPermissionActivity.class)
                .putExtra("permissions", permissions).putExtra("callBack", callBack).putExtra("code", 7);
        return Robolectric.buildActivity(AndroidMPermissionActivity.class, intent).setup().get();
    }

    // ---- Back routing ----

    @Test
    public void backWithReturnTargetHomeOpensTheHomeScreen() {
        // Target home routes to the app's own home screen.
        Activity activity = pressBack("home");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFollowsEachReturnTarget() {
        installActivity(new ComponentName("com.example.launcher", "com.example.launcher.Home"),
                Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
        Activity activity = pressBack("desktop");
        Intent desktop = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, desktop.getAction());
        assertTrue(desktop.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());

        // Target back only closes the screen and starts nothing.
        activity = pressBack("back");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // No target: the last screen of the app opens home while online, and just closes offline.
        activity = pressBack(null);
        // With no target and the default active network, the app's main action is started.
        assertEquals(AppLinks.getMainAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // No active network counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = pressBack(null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the About screen with an optional ReturnTarget extra, then presses Back.
     */
    private Activity pressBack(String returnTarget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLinks.getAboutUsUrl()))
                .setPackage(app.getPackageName());
        if (returnTarget != null) {
            intent.putExtra("ReturnTarget", returnTarget);
        }
        Activity activity = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        // Drops anything the screen started while being set up, so the queue holds only what Back
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // onKeyDown must return true, meaning the screen handled Back itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return activity;
    }

    // ---- helpers ----

    private <T extends Activity> T startView(Class<T> cls, String uri) {
        // Limited to this app's package, so the link routes to its activities only.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** Another app's activity: the store app, a browser, the launcher. */
    private void installActivity(ComponentName component, String action, String category, String scheme) {
        // Registers another app's activity with the shadow package manager and gives it one intent
        // filter.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT is always added because implicit activity intents only match filters that
        // declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(category);
        // The launcher filter passes no scheme and matches intents without data.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the main looper until the resolver starts an activity, at most 20 s. */
    private Intent awaitStartedActivity() throws InterruptedException {
        // Resolution runs in the background, so the main looper is run in real time. It idles in
        // 100 ms steps until something starts or 20 s pass, and then started is null and the
        // assertion fails.
        long end = System.currentTimeMillis() + 20000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idleFor(100);
        }
        assertNotNull("nothing was opened", started);
        return started;
    }

    /**
     * Used where no activity is started; it polls the same way until the screen finishes, for at
     * most 20 s.
     */
    private void awaitFinishing(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            idleFor(100);
        }
        assertTrue(activity.isFinishing());
    }
}
