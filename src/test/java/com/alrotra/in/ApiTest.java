/*
 * Robolectric tests that drive DataLoader, CacheStore, ImageUtil, VisitReporter and AmsSession
 * against a StoreServer. Each test makes sure the server is up and restarts it afterwards, since
 * several tests stop it to force network failures. DataLoader results reach one shared callback
 * that appends to two lists. waitFor polls those lists while idling the main looper, and
 * settledCallbacks adds a pause so a late second callback is counted too. Visit tests count server
 * records only after draining the visit handler's queue.
 */
package com.alrotra.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.alrotra.in.api.AppListRequest;
import com.alrotra.in.api.DiscoverRequest;
import com.alrotra.in.api.MenuRequest;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.image.ImageUtil;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.in.manager.DataLoader;
import com.alrotra.in.manager.VisitReporter;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.model.VisitInfo;
import com.alrotra.stub.server.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Lists through DataLoader, images, visit reports and remote config, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * One minute in milliseconds, used to back-date cache entries.
     */
    private static final long MINUTE = 60 * 1000L;

    private StoreServer server;
    private Context context;
    /**
     * Both lists are synchronized so that appends from the callback and reads from the polling
     * test thread stay consistent, whichever thread the callback runs on.
     */
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<BaseResponse> responses = Collections.synchronizedList(new ArrayList<BaseResponse>());
    /**
     * Appends status and response together, so the same index in both lists belongs to one
     * callback.
     */
    private final DataLoader.ResultCallback callback = new DataLoader.ResultCallback() {
        @Override
        public void onResult(long id, int statusCode, BaseResponse response) {
            statuses.add(statusCode);
            responses.add(response);
        }
    };

    @Before
    public void setUp() {
        server = StoreServer.ensureStarted();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void restartServer() {
        // Brings the server back after tests that stop it to force network failures.
        server.start();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper every 20 ms so that callbacks posted there
        // run; the final idle and assert make a timeout fail with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the callbacks stop coming, then returns how many came. */
    private int settledCallbacks() throws InterruptedException {
        waitFor(() -> !statuses.isEmpty());
        // The 500 ms pause lets a second callback, such as a refresh after a cached answer, arrive
        // before the count is taken.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return statuses.size();
    }

    private static void putCached(String key, long fetchTime, String body) {
        // fetchTime back-dates the entry, so a test can place it just before or just after the
        // cache expiry.
        CacheStore.put(key, fetchTime, "OK", body.getBytes(StandardCharsets.UTF_8), true);
    }

    private static String menuNamed(String code) {
        // Code and name are the same word, so firstMenu on a parsed result gives that word back
        // and shows whether an answer came from the cache or from the server.
        return "{\"menus\":[{\"code\":\"" + code + "\",\"name\":\"" + code + "\"}]}";
    }

    private static String firstMenu(BaseResponse response) {
        return ((MenuRequest.MenuResult) response).getGroups().get(0).title;
    }

    /** Counts the visits the server got, once the visit thread has sent what was posted before. */
    private int visitsSent() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The visit handler runs its messages in order, so when this latch counts down, every
        // report posted before it has been handled.
        VisitReporter.getHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return server.records("visit").size();
    }

    @Test
    public void listLoadsFromServerThenFromCache() throws Exception {
        String key = CacheStore.cacheKey("ApiTest_discover");
        DataLoader.requestData(1, new DiscoverRequest(context), new DiscoverRequest.DiscoverResponse(),
                new DiscoverRequest.DiscoverResponse(), key, callback, true);
        waitFor(() -> !statuses.isEmpty());
        assertEquals(200, (int) statuses.get(0));
        DiscoverRequest.DiscoverResponse fresh = (DiscoverRequest.DiscoverResponse) responses.get(0);
        assertTrue(fresh.getBanners().size() >= 4);
        AppInfo first = fresh.getApps().get(0);
        assertFalse(first.iconUrl.isEmpty());
        assertTrue(first.description.endsWith(".png"));
        assertTrue(first.summary.startsWith("leapp://instore/"));
        // The cache is written after the callback, so the test waits for it before taking the
        // server down.
        waitFor(() -> CacheStore.get(key) != null);

        // With the server stopped, the second request can only be answered from the cache, and it
        // must give exactly one callback carrying the first answer's data.
        server.stop();
        statuses.clear();
        responses.clear();
        DataLoader.requestData(2, new DiscoverRequest(context), new DiscoverRequest.DiscoverResponse(),
                new DiscoverRequest.DiscoverResponse(), key, callback, true);
        assertEquals(1, settledCallbacks());
        assertEquals(200, (int) statuses.get(0));
        assertEquals(first.iconUrl, ((DiscoverRequest.DiscoverResponse) responses.get(0)).getApps().get(0).iconUrl);
    }

    @Test
    public void stickyCacheShownThenRefreshed() throws Exception {
        String key = CacheStore.cacheKey("ApiTest_sticky");
        // Two hours old, so past expiry; a sticky result still shows the cached copy and then the
        // server's answer.
        putCached(key, System.currentTimeMillis() - 2 * 60 * MINUTE, menuNamed("cached"));
        DataLoader.requestData(1, new MenuRequest(context, "hot"), new MenuRequest.MenuResult(true),
                new MenuRequest.MenuResult(true), key, callback, true);
        assertEquals(2, settledCallbacks());
        assertEquals(Arrays.asList(200, 200), statuses);
        // Both come at once here.
        int fresh = firstMenu(responses.get(0)).equals("hot") ? 0 : 1;
        assertEquals("cached", firstMenu(responses.get(1 - fresh)));
        assertFalse(((MenuRequest.MenuResult) responses.get(fresh)).getGroups().get(0).items.isEmpty());
    }

    @Test
    public void cacheRulesForExpiryAndSticky() throws Exception {
        // The server stays down for the whole test, so any status 200 below comes from the cache.
        server.stop();
        long now = System.currentTimeMillis();

        // not expired: served from the cache
        String fresh = CacheStore.cacheKey("ApiTest_fresh");
        // The ages of 29 and 31 minutes sit on either side of the expiry, so this first entry is
        // answered without the network.
        putCached(fresh, now - 29 * MINUTE, menuNamed("fresh"));
        DataLoader.requestData(1, new MenuRequest(context), new MenuRequest.MenuResult(false),
                new MenuRequest.MenuResult(false), fresh, callback, true);
        assertEquals(1, settledCallbacks());
        assertEquals(200, (int) statuses.get(0));
        assertEquals("fresh", firstMenu(responses.get(0)));

        // expired and not sticky: only the network counts, so the failure shows
        statuses.clear();
        responses.clear();
        String stale = CacheStore.cacheKey("ApiTest_stale");
        putCached(stale, now - 31 * MINUTE, menuNamed("stale"));
        DataLoader.requestData(2, new MenuRequest(context), new MenuRequest.MenuResult(false),
                new MenuRequest.MenuResult(false), stale, callback, true);
        assertEquals(1, settledCallbacks());
        assertTrue(statuses.get(0) != 200);

        // expired and sticky: the cached copy stays the answer when the refresh fails
        statuses.clear();
        responses.clear();
        String sticky = CacheStore.cacheKey("ApiTest_stickyDown");
        putCached(sticky, now - 31 * MINUTE, menuNamed("sticky"));
        DataLoader.requestData(3, new MenuRequest(context), new MenuRequest.MenuResult(true),
                new MenuRequest.MenuResult(true), sticky, callback, true);
        assertEquals(1, settledCallbacks());
        assertEquals(200, (int) statuses.get(0));
        assertEquals("sticky", firstMenu(responses.get(0)));
    }

    @Test
    public void memoryCacheKeepsAnEntryInUse() {
        // This key is not passed through cacheKey, and the fetchTime of 1 shows that get is
        // expected to return an entry whatever its age.
        putCached("ApiTest_often", 1L, "plain");
        for (int i = 0; i < 10; i++) {
            // Reading the entry before each of the ten other writes keeps it recently used, so it
            // is expected to stay in memory through them.
            assertNotNull(CacheStore.get("ApiTest_often"));
            putCached("ApiTest_other" + i, 1L, "plain");
        }
        assertNotNull(CacheStore.get("ApiTest_often"));
    }

    @Test
    public void equalMenuGroupsAreFoundInASet() {
        MenuRequest.MenuResult first = new MenuRequest.MenuResult(false);
        MenuRequest.MenuResult second = new MenuRequest.MenuResult(false);
        first.parse(menuNamed("top").getBytes(StandardCharsets.UTF_8));
        second.parse(menuNamed("top").getBytes(StandardCharsets.UTF_8));
        // Two separate parses of the same JSON must give groups whose equals and hashCode agree,
        // or the HashSet lookup fails.
        assertTrue(new HashSet<>(first.getGroups()).containsAll(second.getGroups()));
    }

    @Test
    public void errorStatusReachesCallbackAndIsNotCached() throws Exception {
        String key = CacheStore.cacheKey("ApiTest_error");
        // The server answers an unknown code with 404, which must reach the callback and leave no
        // cache entry.
        DataLoader.requestData(1, new AppListRequest(context, "cat", "no-such-code", 1, 20),
                new AppListRequest.AppListResponse(), new AppListRequest.AppListResponse(), key, callback, true);
        assertEquals(1, settledCallbacks());
        assertEquals(404, (int) statuses.get(0));
        assertEquals(null, CacheStore.get(key));

        statuses.clear();
        server.stop();
        // Without a server the no-cache path reports -1, the status an HttpResult keeps when no
        // response arrives.
        DataLoader.requestDataNoCache(2, new AppListRequest(context, "cat", "tools", 1, 20),
                new AppListRequest.AppListResponse(), callback);
        waitFor(() -> !statuses.isEmpty());
        assertEquals(-1, (int) statuses.get(0));
    }

    @Test
    public void requestDataNoCacheLoadsAPage() throws Exception {
        DataLoader.requestDataNoCache(1, new AppListRequest(context, "topic", "all", 21, 20),
                new AppListRequest.AppListResponse(), callback);
        waitFor(() -> !statuses.isEmpty());
        assertEquals(200, (int) statuses.get(0));
        AppListRequest.AppListResponse page = (AppListRequest.AppListResponse) responses.get(0);
        // A page starting at item 21 that returns 17 of the 20 asked for is short, and the
        // response marks it as the list end.
        assertEquals(17, page.getApps().size());
        assertTrue(page.isListEnd());
        assertFalse(page.getDescription().isEmpty());
    }

    @Test
    public void imageShownFromServerThenFromCaches() throws Exception {
        HomeScreens.useWifi();
        // The metered flag is refreshed after switching to Wi-Fi, so the image loader sees the new
        // network.
        NetworkUtils.updateMeteredState(context);
        String url = AnalyticsConfig.getAmsHost() + "/img/icon/ApiTest.png";
        ImageView first = new ImageView(context);
        ImageUtil.displayImage(first, url, 0);
        // Waits until the memory cache holds the image and the view shows that same drawable.
        waitFor(() -> ImageUtil.getCachedDrawable(url) != null && first.getDrawable() == ImageUtil.getCachedDrawable(url));
        assertTrue(first.getDrawable() instanceof BitmapDrawable);
        // The bytes reach the disk cache on their own schedule, so the test also waits for them.
        waitFor(() -> CacheStore.loadBytes(url) != null);

        server.stop();
        ImageView second = new ImageView(context);
        ImageUtil.displayImage(second, url, 0);
        // With the server down, the second view gets the same drawable object at once, straight
        // from memory, with no wait.
        assertSame(first.getDrawable(), second.getDrawable());
    }

    @Test
    public void visitReportedOnceUntilCleared() throws Exception {
        VisitReporter.clearReported();
        // Counts are taken relative to this value because server records persist across tests.
        int before = visitsSent();
        VisitInfo visit = new VisitInfo("app_1", 1, "org.example.a", 0, "ref", "ApiTest", "leapp://instore/x");
        VisitReporter.reportVisit(context, visit);
        assertEquals(before + 1, visitsSent());
        JSONObject sent = server.records("visit").get(before);
        assertEquals("app_1", sent.getString("bizinfo"));
        assertEquals("ApiTest", sent.getString("page_name"));

        // A new VisitInfo with equal fields is still not sent again, so duplicates are judged by
        // content, not by object identity.
        VisitReporter.reportVisit(context, new VisitInfo("app_1", 1, "org.example.a", 0, "ref", "ApiTest", "leapp://instore/x"));
        assertEquals(before + 1, visitsSent());

        VisitReporter.clearReported();
        VisitReporter.reportVisit(context, visit);
        assertEquals(before + 2, visitsSent());

        Map<String, String> off = new HashMap<String, String>();
        // Setting rv to "0" turns visit reporting off, so a cleared report is still not sent.
        off.put("rv", "0");
        RemoteConfig.update(off);
        try {
            VisitReporter.clearReported();
            VisitReporter.reportVisit(context, visit);
            assertEquals(before + 2, visitsSent());
        } finally {
            // Restores the server's own config, so later tests run with the server values and not
            // with rv off.
            Map<String, String> serverConfig = new HashMap<String, String>();
            JSONObject config = server.catalog().config();
            for (java.util.Iterator<String> names = config.keys(); names.hasNext(); ) {
                String name = names.next();
                serverConfig.put(name, config.getString(name));
            }
            RemoteConfig.update(serverConfig);
        }
    }

    @Test
    public void duplicateRuleKeysOnItemAndPage() throws Exception {
        VisitReporter.clearReported();
        int before = visitsSent();
        VisitReporter.reportVisit(context, new VisitInfo("app_2", 2, "org.example.b", 0, "ref", "PageA", "t"));
        VisitReporter.reportVisit(context, new VisitInfo("app_2", 2, "org.example.b", 0, "ref", "PageB", "t"));
        VisitReporter.reportVisit(context, new VisitInfo("app_3", 3, "org.example.c", 1, "ref", "PageA", "t"));
        VisitReporter.reportVisit(context, new VisitInfo("", 4, "org.example.d", 2, "ref", "PageA", "t"));
        // Four reports lead to three records, so one of them is taken as a duplicate of an earlier
        // one.
        assertEquals(before + 3, visitsSent());
    }

    @Test
    public void visitsGoOnAfterTheVisitThreadFails() throws Exception {
        Thread old = VisitReporter.getHandler().getLooper().getThread();
        // Throwing on the handler ends its looper thread; join waits up to 10 s for that to
        // happen.
        VisitReporter.getHandler().post(() -> {
            throw new IllegalStateException("ApiTest");
        });
        old.join(10000);
        VisitReporter.clearReported();
        // getHandler must then give a working handler, since the next report is still sent.
        int before = visitsSent();
        VisitReporter.reportVisit(context, new VisitInfo("app_5", 5, "org.example.e", 0, "ref", "ApiTest", "t"));
        assertEquals(before + 1, visitsSent());
    }

    @Test
    public void remoteConfigFromServerAfterRefreshHosts() throws Exception {
        AmsSession.refreshConfig(context);
        // 3600000 ms is one hour; the notify interval of 43200000 ms is twelve hours.
        waitFor(() -> RemoteConfig.getRefreshInterval() == 3600000L);
        assertEquals(43200000L, RemoteConfig.getNotifyInterval());
        assertTrue(RemoteConfig.isRvEnabled());

        // within the refresh interval the server is not asked again
        JSONObject config = server.catalog().config();
        // The server now offers 7200000 ms (two hours), but a second refresh within the hour must
        // not fetch it, so the value stays at one hour.
        config.put("refrAmsIntv", "7200000");
        try {
            AmsSession.refreshConfig(context);
            Thread.sleep(500);
            assertEquals(3600000L, RemoteConfig.getRefreshInterval());
        } finally {
            // Puts the server value back for later tests.
            config.put("refrAmsIntv", "3600000");
        }
    }
}
