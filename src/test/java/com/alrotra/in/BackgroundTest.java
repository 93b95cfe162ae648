/*
 * Exercises background work against the running StoreServer and Robolectric shadows. It covers the
 * app-usage upload service with its once-per-interval rule and retry after failure, and analytics
 * events logged under the Reaper tag for screens, clicks, server errors and HTTP requests. It also
 * covers the SettingProvider content provider and the AppPrefs store kept in preferences.xml.
 * setUp reuses the shared server and rebuilds the settings store over the current test's
 * application before each test. Uploads and tracking finish asynchronously, so the helpers poll in
 * short HomeScreens.idleFor steps for up to twenty seconds.
 */
package com.alrotra.in;

import static com.alrotra.in.HomeScreens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.alrotra.in.api.AppListRequest;
import com.alrotra.in.api.VisitSender;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.core.SettingProvider;
import com.alrotra.in.core.SharedPrefSettings;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.g.Tracer;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.model.Banner;
import com.alrotra.in.model.VisitInfo;
import com.alrotra.in.network.HttpResult;
import com.alrotra.in.service.AppUsageIntentService;
import com.alrotra.in.ui.activity.MainActivity;
import com.alrotra.stub.server.StoreServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/** App-usage upload, analytics events, settings provider, settings store. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // The server is shared and keeps records from earlier tests, so the upload tests count
        // relative to a "before" value.
        server = StoreServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        restartPrefs();
    }

    // ---- app-usage upload ----

    @Test
    public void appUsageReachesTheServerOnce() throws Exception {
        addUsage("com.example.game", 3, "1.3", 4);
        // "before" is read after addUsage, so only records made by this test are counted.
        int before = server.records("usage").size();

        runUsageService();
        List<JSONObject> records = server.records("usage");
        assertEquals(before + 1, records.size());
        JSONObject record = records.get(before);
        // pn joins the package name and versionCode with a hash, here com.example.game#3. useTimes
        // carries the 4 launches set in addUsage.
        assertEquals("com.example.game#3", record.getString("pn"));
        assertEquals("1.3", record.getString("vn"));
        assertEquals(4, record.getInt("useTimes"));

        // A second run right after a success must not upload, because the last-refresh time has
        // just been stored and the refresh interval has not passed.
        runUsageService();
        assertEquals(before + 1, server.records("usage").size());

        // With the timestamp cleared but no active network, startIfOnline must start no service at
        // all.
        AppPrefs.setLastRefreshAppUsage(0L);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppUsageIntentService.startIfOnline(AppState.getAppContext());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedUploadIsTriedAgainAndAnElapsedIntervalUploadsAgain() throws Exception {
        addUsage("com.example.retry", 1, "1.0", 2);
        int before = server.records("usage").size();
        // While the server is stopped the upload fails, so the last-refresh time must stay 0 for
        // the next run to retry. The server is restarted in finally so a failing run still leaves
        // it up for other tests.
        server.stop();
        try {
            runUsageService();
        } finally {
            server.start();
        }
        assertEquals(0L, AppPrefs.getLastRefreshAppUsage());

        runUsageService();
        assertEquals(before + 1, server.records("usage").size());

        // A timestamp one full refresh interval in the past makes the interval count as elapsed by
        // the time the service checks, so this third run adds a second record.
        AppPrefs.setLastRefreshAppUsage(System.currentTimeMillis() - RemoteConfig.getRefreshInterval());
        runUsageService();
        assertEquals(before + 2, server.records("usage").size());
    }

    /**
     * Installs a package and one daily usage entry for it, first seen an hour ago and last used a
     * minute ago. The launch count is written into the public mLaunchCount field by reflection
     * because the builder does not set it. Clearing the last-refresh time lets the next service
     * run upload at once.
     */
    private void addUsage(String packageName, int versionCode, String versionName, int launches) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        long now = System.currentTimeMillis();
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now - 60000L).setLastTimeUsed(now - 60000L).build();
        // getField finds only public fields, so this depends on mLaunchCount staying public in the
        // SDK that Robolectric loads.
        UsageStats.class.getField("mLaunchCount").setInt(stats, launches);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        AppPrefs.setLastRefreshAppUsage(0L);
    }

    /** Starts the service as MainActivity does and waits until it has stopped itself. */
    private void runUsageService() throws Exception {
        // startIfOnline only records the start intent here. The test takes that intent and runs
        // the service itself with start id 1.
        AppUsageIntentService.startIfOnline(AppState.getAppContext());
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        AppUsageIntentService service = Robolectric.buildService(AppUsageIntentService.class, intent)
                .create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        // Polls in 50 ms steps for up to 20 seconds of wall time, then asserts, so a service that
        // never calls stopSelf fails instead of hanging.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            idleFor(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // ---- analytics ----

    @Test
    public void homeScreenEventsReachTheAnalyticsStandIn() throws Exception {
        // The discover link is pinned to this package so that MainActivity handles it. Starting
        // the screen must log R/sT and pageResume Main.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLinks.getDiscoverUrl())).setPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        awaitEvent("event R/sT");
        awaitEvent("pageResume Main");

        // Each click's event is matched on the data tagged to the clicked view: the app's
        // packageName for H/cI, act=d for the download button, and the banner's description for
        // H/cB.
        View appRow = awaitTagged(controller.get(), AppInfo.class, false);
        appRow.performClick();
        awaitEvent("event H/cI", "cnt=" + ((AppInfo) appRow.getTag(R.id.list_data_tag)).packageName);
        View download = awaitTagged(controller.get(), AppInfo.class, true);
        download.performClick();
        awaitEvent("event H/cD", "act=d");
        View banner = awaitTagged(controller.get(), Banner.class, false);
        banner.performClick();
        awaitEvent("event H/cB", "cnt=" + ((Banner) banner.getTag(R.id.list_data_tag)).description);

        // Tearing the activity down must log both pagePause Main and R/eT; awaitEvent checks each
        // separately, not their order.
        controller.pause().stop().destroy();
        awaitEvent("pagePause Main");
        awaitEvent("event R/eT");
    }

    @Test
    public void serverErrorsReachTheAnalyticsStandIn() throws Exception {
        // A path the server does not know answers 404, and checkResult must report that status as
        // an E/nE event.
        AmsSession.checkResult(AmsSession.execute(app, new BaseRequest() {
            @Override
            public String getUrl() {
                return "/no/such/path";
            }
        }));
        awaitEvent("event E/nE", "ret=404");
    }

    @Test
    public void everyRequestIsReportedUnlessItsUrlIsIgnored() throws Exception {
        HomeScreens.useWifi();
        NetworkUtils.updateMeteredState(app);
        // Opening the app-list screen sends a GET to this URL. Its P/hG event must carry the URL
        // followed by a comma, status 200, and the qt and code query.
        String list = AnalyticsConfig.getAmsHost() + "/ams/applist";
        HomeScreens.start("leapp://instore/applist.do?qt=cat&code=tools&name=Tools");
        awaitEvent("event P/hG", "url=" + list + ",", "ret=200", "qry=qt=cat&code=tools");

        HttpResult get = AmsSession.execute(app, new AppListRequest(app, "cat", "tools", 1, 20));
        // Each execution has its own startTime, which the event logs as seq. A count of exactly
        // one for that seq proves this request was reported once, with len equal to its body
        // length.
        assertEquals(1, events("P/hG", "seq=" + get.startTime + ", url=" + list + ",", "ret=200",
                "len=" + get.body.length + "]"));
        HttpResult post = AmsSession.execute(app,
                new VisitSender(app, new VisitInfo("app_1", 1, "org.example.a", 0, "ref", "BackgroundTest", "leapp://instore/x")));
        assertEquals(1, events("P/hP", "seq=" + post.startTime + ", url=" + AnalyticsConfig.getReportHost() + "/ams/visit,",
                "ret=" + post.statusCode, "len=" + post.body.length + "]"));

        // With the list URL in the ignored set the request still succeeds but logs no event. It is
        // removed in finally because the set is shared by later tests.
        AnalyticsConfig.getIgnoredUrls().add(list);
        try {
            HttpResult ignored = AmsSession.execute(app, new AppListRequest(app, "cat", "tools", 1, 20));
            assertEquals(200, ignored.statusCode);
            assertEquals(0, events("P/hG", "seq=" + ignored.startTime + ", url=" + list + ","));
        } finally {
            AnalyticsConfig.getIgnoredUrls().remove(list);
        }
    }

    @Test
    public void trackerThreadRunsAgainAfterAnException() throws Exception {
        ShadowLog.clear();
        // This call is expected to throw on the tracker thread. The loop waits up to ten seconds
        // for each thread named LeTracer to end.
        Tracer.trackPagePause("Broken", "", null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LeTracer")) {
                thread.join(10000);
            }
        }
        // Exactly one LeTracer entry is expected, for the failure.
        assertEquals(1, ShadowLog.getLogsForTag("LeTracer").size());
        // A later call must still be logged, so tracking resumes after its thread has ended.
        Tracer.trackPageResume("AfterError", new HashMap<String, String>());
        awaitEvent("pageResume AfterError");
    }

    /** How many events the analytics stand-in has logged with that name and every part. */
    private static int events(String name, String... parts) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reaper")) {
            // Unlike awaitEvent this counts without waiting. The prefix includes the trailing
            // space, so a name does not also match longer names that begin with it.
            boolean all = item.msg.startsWith("event " + name + " ");
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            count += all ? 1 : 0;
        }
        return count;
    }

    /** Waits until the analytics stand-in has logged a message holding every part. */
    private static void awaitEvent(String... parts) throws InterruptedException {
        // Parts may appear in any order within one message. Every message logged so far is scanned
        // again on each pass, not only new ones.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reaper")) {
                boolean all = true;
                for (String part : parts) {
                    all &= item.msg.contains(part);
                }
                if (all) {
                    return;
                }
            }
            idleFor(50);
        }
        throw new AssertionError("no analytics event with " + String.join(", ", parts));
    }

    /** Waits for a shown view tagged with an item of the given type: its download button, or not. */
    private static View awaitTagged(MainActivity activity, Class<?> type, boolean downloadButton)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            View view = findTagged(activity.getWindow().getDecorView(), type, downloadButton);
            if (view != null) {
                return view;
            }
            idleFor(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Depth-first search returning the first shown view whose list_data_tag holds the type and
     * whose being iv_downloadbtn matches the flag. With false it finds a row, with true only a
     * download button.
     */
    private static View findTagged(View view, Class<?> type, boolean downloadButton) {
        if (view.isShown() && type.isInstance(view.getTag(R.id.list_data_tag))
                && (view.getId() == R.id.iv_downloadbtn) == downloadButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), type, downloadButton);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- settings provider ----

    @Test
    public void settingsProviderInsertsQueriesUpdatesAndDeletes() {
        ContentResolver resolver = app.getContentResolver();
        boolean[] changed = {false};
        // The observer watches the table URI and its descendants, so a row insert notifies it. The
        // one-element array lets the anonymous class set the flag, which is checked right after
        // insert with no waiting.
        resolver.registerContentObserver(SettingProvider.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        Uri row = resolver.insert(SettingProvider.CONTENT_URI, setting("theme", "dark"));
        assertNotNull(row);
        assertTrue(changed[0]);
        // The new row is reachable both by selecting on its key and through the row URI that
        // insert returned.
        assertEquals("dark", valueAt(SettingProvider.CONTENT_URI, "key=?", "theme"));
        assertEquals("dark", valueAt(row, null));

        ContentValues update = new ContentValues();
        update.put(SettingProvider.COL_VALUE, "light");
        // Update and delete through the row URI each report one affected row. Afterwards the URI
        // finds nothing, so valueAt returns null.
        assertEquals(1, resolver.update(row, update, null, null));
        assertEquals("light", valueAt(row, null));

        assertEquals(1, resolver.delete(row, null, null));
        assertNull(valueAt(row, null));
    }

    @Test
    public void settingsProviderRefusesADuplicateKeyAndARowUriTouchesOnlyItsRow() {
        ContentResolver resolver = app.getContentResolver();
        Uri first = resolver.insert(SettingProvider.CONTENT_URI, setting("lang", "en"));
        Uri second = resolver.insert(SettingProvider.CONTENT_URI, setting("region", "eu"));
        // An insert with a key already present returns null instead of a row URI.
        assertNull(resolver.insert(SettingProvider.CONTENT_URI, setting("lang", "fr")));

        assertEquals("eu", valueAt(second, null));
        // Deleting through the second row's URI removes only region and leaves lang readable.
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals("en", valueAt(first, null));
        assertNull(valueAt(SettingProvider.CONTENT_URI, "key=?", "region"));
    }

    private static ContentValues setting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(SettingProvider.COL_NAME, key);
        values.put(SettingProvider.COL_VALUE, value);
        return values;
    }

    /** The value of the only row the query finds, or null when it finds none. */
    private String valueAt(Uri uri, String selection, String... args) {
        // try-with-resources closes the cursor on every path, including a failed assertion.
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The count is checked only after moveToFirst succeeds, so several matching rows fail
            // the test while none gives null.
            assertEquals(1, cursor.getCount());
            return cursor.getString(cursor.getColumnIndexOrThrow(SettingProvider.COL_VALUE));
        }
    }

    // ---- settings store ----

    @Test
    public void appPrefsSurviveARestart() throws Exception {
        AppPrefs.markGuideShown();
        AppPrefs.setLastCheckNotify(1111L);
        AppPrefs.setLastRefreshAppUsage(2222L);
        AppPrefs.setUpgradeFileInfo("3::4096::/data/upgrade.apk");

        String file = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/preferences.xml").toPath()),
                StandardCharsets.UTF_8);
        // Reading the XML file directly proves the value reached preferences.xml, stored as a
        // long. After restartPrefs every value must be read back from storage rather than from the
        // old store.
        assertTrue(file, file.contains("<long name=\"lastRefreshAppUsage\" value=\"2222\" />"));
        restartPrefs();
        assertTrue(AppPrefs.isGuideShowed());
        assertEquals(1111L, AppPrefs.getLastCheckNotify());
        assertEquals(2222L, AppPrefs.getLastRefreshAppUsage());
        assertEquals("3::4096::/data/upgrade.apk", AppPrefs.getUpgradeFileInfo());
    }

    /**
     * A restart of the app: the settings store starts anew over this app's preferences file. (Its
     * singleton would otherwise outlive the test's application.)
     */
    private void restartPrefs() throws Exception {
        // The field is looked up by name, so renaming SharedPrefSettings's instance field makes
        // every test here fail in setUp.
        Field instance = SharedPrefSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppPrefs.init(app);
    }
}
