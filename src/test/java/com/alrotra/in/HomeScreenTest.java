/*
 * Checks MainActivity's home screen against the StoreServer catalogue. It covers the three top
 * tabs, the first-run guide, the Discover list with banners and app rows, the Top menu with its
 * rankings, and the two-column Category list. It also covers tab switching by tap, link and back
 * key, the error and empty pages, and the links opened from rows, banners and the header. Screens
 * start through HomeScreens.start with an optional main.do link. Content arrives asynchronously,
 * so each helper uses waitFor until the wanted view shows before the test reads it. Expected names
 * and counts come from server.catalog(). Several tests instead pass real server responses, altered
 * in place, into a view's onResult to reach edge cases.
 */
package com.alrotra.in;

import static com.alrotra.in.HomeScreens.clearStarted;
import static com.alrotra.in.HomeScreens.nextStarted;
import static com.alrotra.in.HomeScreens.row;
import static com.alrotra.in.HomeScreens.shown;
import static com.alrotra.in.HomeScreens.shownList;
import static com.alrotra.in.HomeScreens.start;
import static com.alrotra.in.HomeScreens.target;
import static com.alrotra.in.HomeScreens.text;
import static com.alrotra.in.HomeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotra.in.api.CategoryRequest;
import com.alrotra.in.api.DiscoverRequest;
import com.alrotra.in.api.MenuRequest;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.SharedPrefSettings;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.in.model.Banner;
import com.alrotra.in.model.ItemGroup;
import com.alrotra.in.ui.activity.MainActivity;
import com.alrotra.in.ui.view.EmptyPageView;
import com.alrotra.in.ui.view.ErrorView;
import com.alrotra.in.ui.view.GuideView;
import com.alrotra.in.ui.view.MainTopView;
import com.alrotra.in.ui.view.lazyload.CategoryListView;
import com.alrotra.in.ui.view.lazyload.DiscoverListView;
import com.alrotra.in.ui.view.lazyload.MainTopLoadView;
import com.alrotra.stub.server.StoreServer;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * The home screen as the launcher and the main.do links start it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private StoreServer server;

    @Before
    public void setUp() {
        // The guide is marked as shown so it does not cover the screen; only the guide test turns
        // it back off.
        server = StoreServer.ensureStarted();
        AppPrefs.markGuideShown();
    }

    /**
     * A null link starts the screen without data; the started activity itself is returned, not its
     * controller.
     */
    private static MainActivity home(String uri) throws Exception {
        return HomeScreens.<MainActivity>start(uri).get();
    }

    /**
     * The pager exists only once the screen has built its tabs, so it is awaited before use.
     */
    private static ViewPager pager(MainActivity activity) {
        waitFor("the tabs", () -> activity.findViewById(R.id.pager) != null);
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private static ViewGroup tabStrip(MainActivity activity) {
        // The tab layout's first child is the strip holding one view per tab, in tab order.
        return (ViewGroup) ((SmartTabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
    }

    /**
     * Waits until the Discover page shows its list and returns that list; categoryList does the
     * same for Category.
     */
    private static ListView discoverList(MainActivity activity) {
        waitFor("the Discover list", () -> shownList(shown(activity, DiscoverListView.class)) != null);
        return shownList(shown(activity, DiscoverListView.class));
    }

    private static ListView categoryList(MainActivity activity) {
        waitFor("the Category list", () -> shownList(shown(activity, CategoryListView.class)) != null);
        return shownList(shown(activity, CategoryListView.class));
    }

    /**
     * The key goes straight to onKeyDown, so the test sees the activity's own back handling.
     */
    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The name of the app at that position in the catalogue's Discover list.
     */
    private String appName(int discoverIndex) {
        return server.catalog().discoverApps().get(discoverIndex).optString("name");
    }

    /** A real server answer of that request, parsed by the app's own response class. */
    private static <T extends CacheableResponse> T fetched(BaseRequest request, T response) {
        // The request runs synchronously on the test thread, so callers can change the parsed
        // response before giving it to a view.
        response.parse(AmsSession.execute(RuntimeEnvironment.getApplication(), request).body);
        return response;
    }

    @Test
    public void opensHomeWithThreeTabsAndDiscover() throws Exception {
        MainActivity activity = home(null);
        ViewPager pager = pager(activity);

        assertNotNull(activity.findViewById(R.id.search_view));
        ViewGroup strip = tabStrip(activity);
        // Each of the three tabs needs its title and an icon. The first tab, Discover, starts
        // selected and loads its list.
        assertEquals(3, strip.getChildCount());
        String[] titles = {activity.getString(R.string.main_tab_title_discover),
                activity.getString(R.string.main_tab_title_top), activity.getString(R.string.main_tab_title_category)};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(strip.getChildAt(i), R.id.tab_tv));
            assertNotNull(((android.widget.ImageView) strip.getChildAt(i).findViewById(R.id.tab_iv)).getDrawable());
        }
        assertEquals(0, pager.getCurrentItem());
        assertTrue(strip.getChildAt(0).isSelected());
        discoverList(activity);
    }

    @Test
    public void firstRunGuideShowsTwoPagesThenCloses() throws Exception {
        // Writing guideShowed false directly undoes setUp's marking, so this start shows the
        // guide.
        SharedPrefSettings.getInstance(RuntimeEnvironment.getApplication()).putBoolean("guideShowed", false);
        MainActivity activity = home(null);
        waitFor("the guide", () -> shown(activity, GuideView.class) != null);
        GuideView guide = shown(activity, GuideView.class);
        ViewPager guidePager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(0, guidePager.getCurrentItem());
        // The content loads behind the guide.
        discoverList(activity);

        // The guide pager holds both pages as children, so each page's button is found by index.
        View first = guidePager.getChildAt(0).findViewById(R.id.tvBtn);
        View second = guidePager.getChildAt(1).findViewById(R.id.tvBtn);
        first.performClick();
        assertEquals(1, guidePager.getCurrentItem());
        second.performClick();
        // The first button moves to page 1; the second hides the whole guide.
        assertEquals(View.GONE, guide.getVisibility());

        // Closing the guide must store the flag, so a fresh start of the screen shows no guide.
        assertTrue(AppPrefs.isGuideShowed());
        MainActivity later = home(null);
        discoverList(later);
        assertNull(shown(later, GuideView.class));
    }

    @Test
    public void discoverShowsFourBannersAndAppRows() throws Exception {
        MainActivity activity = home(null);
        ListView list = discoverList(activity);
        int apps = server.catalog().discoverApps().size();
        // One banner row comes before one row per catalogue app; with 10 apps the adapter holds 11
        // rows.
        assertEquals(1 + apps, list.getAdapter().getCount());

        View banners = row(list, 0);
        for (int id : new int[]{R.id.iv_first, R.id.iv_second, R.id.iv_third, R.id.iv_fourth}) {
            Banner banner = (Banner) banners.findViewById(id).getTag(R.id.list_data_tag);
            assertTrue(banner.url.startsWith("http://"));
        }

        for (int i = 0; i < apps; i++) {
            View app = row(list, 1 + i);
            JSONObject json = server.catalog().discoverApps().get(i);
            assertEquals(json.optString("name"), text(app, R.id.tv_appname));
            assertFalse(text(app, R.id.tv_appsize).isEmpty());
            assertFalse(text(app, R.id.tv_downloadcount).isEmpty());
            // The 0.05 tolerance allows for rounding in the shown score.
            assertEquals(json.optDouble("score"), Double.parseDouble(text(app, R.id.tv_score)), 0.05);
            // A positive price shows the price text and a missing or zero price shows the download
            // text; either must be visible and non-empty.
            boolean paid = json.optDouble("price", 0) > 0;
            TextView price = (TextView) app.findViewById(paid ? R.id.tv_downloadprice : R.id.tv_downloadtext);
            assertEquals(View.VISIBLE, price.getVisibility());
            assertFalse(price.getText().toString().isEmpty());
        }
    }

    @Test
    public void topTabShowsMenuTabsAndRankings() throws Exception {
        MainActivity activity = home(null);
        pager(activity);
        // Tapping the second tab opens Top, which is ready once both the menu view and a ranking
        // page are shown.
        tabStrip(activity).getChildAt(1).performClick();
        waitFor("the Top menu", () -> shown(activity, MainTopView.class) != null
                && shown(activity, MainTopLoadView.class) != null);
        MainTopView top = shown(activity, MainTopView.class);

        List<JSONObject> menus = server.catalog().menus();
        // There is one sub-tab per catalogue menu, in catalogue order, each titled with the menu's
        // name.
        ViewGroup subTabs = (ViewGroup) ((SmartTabLayout) top.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(menus.size(), subTabs.getChildCount());
        for (int i = 0; i < menus.size(); i++) {
            assertEquals(menus.get(i).optString("name"), ((TextView) subTabs.getChildAt(i)).getText().toString());
        }

        ViewPager subPager = (ViewPager) top.findViewById(R.id.pager);
        // The one-element array lets the lambda hand back the page it found: the MainTop_hot page
        // among the pager's children, once it shows its list.
        MainTopLoadView[] ranking = new MainTopLoadView[1];
        waitFor("the default ranking", () -> {
            for (int i = 0; i < subPager.getChildCount(); i++) {
                View page = subPager.getChildAt(i);
                if (page instanceof MainTopLoadView && ((MainTopLoadView) page).getCurPageName().equals("MainTop_hot")
                        && shownList(page) != null) {
                    ranking[0] = (MainTopLoadView) page;
                }
            }
            return ranking[0] != null;
        });
        ListView list = shownList(ranking[0]);
        // The default ranking belongs to the first menu, and its adapter holds one row per ranked
        // app.
        List<JSONObject> hot = server.catalog().ranking(server.catalog().menus().get(0));
        assertEquals(hot.size(), list.getAdapter().getCount());
        assertEquals(hot.get(0).optString("name"), text(row(list, 0), R.id.tv_appname));
        // Row 0 shows the first-place icon and hides the number. Later rows show their position
        // counted from 1, so row 1 reads 2 and row 3 reads 4.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_rankfirst).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_rankother).getVisibility());
        assertEquals("2", text(row(list, 1), R.id.tv_rankother));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_rankfirst).getVisibility());
        assertEquals("4", text(row(list, 3), R.id.tv_rankother));
    }

    @Test
    public void categoryTabShowsTwoColumnsAndOpensAList() throws Exception {
        MainActivity activity = home("leapp://instore/main.do?tab=category");
        ListView list = categoryList(activity);
        List<JSONObject> sections = server.catalog().sections();
        View head = row(list, 0);
        // The head row shows the first two sections' titles side by side. The next row's left cell
        // is the first category of the first section.
        assertEquals(sections.get(0).optString("title"), text(head, R.id.tv_appTypeNameLeft));
        assertEquals(sections.get(1).optString("title"), text(head, R.id.tv_appTypeNameRight));
        View cells = row(list, 1);
        String left = sections.get(0).optJSONArray("categories").optString(0);
        assertEquals(server.catalog().category(left).optString("name"), text(cells, R.id.tv_typenameleft));

        // Clearing the started intents first lets nextStarted return the one this click starts: an
        // applist.do link carrying the category code, sent to AppListActivity.
        clearStarted();
        cells.findViewById(R.id.layout_typeleft).performClick();
        Intent intent = nextStarted();
        Uri uri = intent.getData();
        assertEquals("/applist.do", uri.getPath());
        assertEquals(left, uri.getQueryParameter("code"));
        assertEquals("com.alrotra.in.ui.activity.AppListActivity", target(intent));
    }

    @Test
    public void switchesTabsByTabBarAndByLink() throws Exception {
        ActivityController<MainActivity> controller = start("leapp://instore/main.do?tab=top");
        ViewPager pager = pager(controller.get());
        // tab=top selects page 1, which is awaited because the tab is set after the pager appears.
        waitFor("the start tab", () -> pager.getCurrentItem() == 1);
        assertNotNull(shown(controller.get(), MainTopView.class));

        tabStrip(controller.get()).getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        categoryList(controller.get());

        // A new intent with tab=discover moves the pager at once. The test waits only for the tab
        // bar's selection to follow.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("leapp://instore/main.do?tab=discover")));
        assertEquals(0, pager.getCurrentItem());
        waitFor("the tab bar to follow", () -> tabStrip(controller.get()).getChildAt(0).isSelected());
    }

    @Test
    public void tabKeysThatMatchNothingKeepTheTab() throws Exception {
        // Tab keys match only as written: TOP leaves page 0. After category selects page 2, the
        // unknown key ranking leaves it on page 2.
        ActivityController<MainActivity> controller = start("leapp://instore/main.do?tab=TOP");
        ViewPager pager = pager(controller.get());
        waitFor("the pages", () -> shown(controller.get(), DiscoverListView.class) != null);
        assertEquals(0, pager.getCurrentItem());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("leapp://instore/main.do?tab=category")));
        assertEquals(2, pager.getCurrentItem());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("leapp://instore/main.do?tab=ranking")));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void backGoesToFirstTabThenFinishes() throws Exception {
        MainActivity activity = home("leapp://instore/main.do?tab=top");
        ViewPager pager = pager(activity);
        waitFor("the start tab", () -> pager.getCurrentItem() == 1);

        // The first back from a later tab returns to tab 0 without finishing.
        back(activity);
        waitFor("the first tab", () -> pager.getCurrentItem() == 0);
        assertFalse(activity.isFinishing());
        // Back on tab 0 finishes the activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorPageAndRetryLoads() throws Exception {
        // The Discover answer in the cache has expired, as it does half an hour after a load.
        CacheStore.put(CacheStore.cacheKey(DiscoverRequest.DiscoverResponse.class.getName() + "_MainDiscover"),
                0L, "", "{}".getBytes(StandardCharsets.UTF_8), true);
        // With the cached answer expired and the server stopped, the Discover page must show its
        // error view. The server restarts in finally even if the wait fails.
        server.stop();
        MainActivity activity;
        try {
            activity = home(null);
            waitFor("the error page", () -> shown(shown(activity, DiscoverListView.class), ErrorView.class) != null);
        } finally {
            server.start();
        }
        DiscoverListView discover = shown(activity, DiscoverListView.class);
        // The error view's guess button retries the load, which now succeeds, and the error view
        // goes away.
        shown(discover, ErrorView.class).findViewById(R.id.guess).performClick();
        discoverList(activity);
        assertNull(shown(discover, ErrorView.class));
    }

    @Test
    public void opensItemsThroughTheirLinks() throws Exception {
        MainActivity activity = home(null);
        ListView list = discoverList(activity);
        View app = row(list, 1);
        // The app's left area and its download button must both open this godetails.do link for
        // the first app's package.
        String appLink = "leapp://instore/godetails.do?id=" + server.catalog().discoverApps().get(0).optString("pkg");

        clearStarted();
        app.findViewById(R.id.app_left).performClick();
        assertEquals(appLink, nextStarted().getDataString());
        app.findViewById(R.id.iv_downloadbtn).performClick();
        Intent download = nextStarted();
        assertEquals(appLink, download.getDataString());
        assertEquals("com.alrotra.in.ui.activity.GoDetailsActivity", target(download));

        View banners = row(list, 0);
        // A banner opens the link held in its description, sent to SpecialAppListActivity.
        banners.findViewById(R.id.iv_third).performClick();
        Intent banner = nextStarted();
        assertEquals(((Banner) banners.findViewById(R.id.iv_third).getTag(R.id.list_data_tag)).description,
                banner.getDataString());
        assertEquals("com.alrotra.in.ui.activity.SpecialAppListActivity", target(banner));
    }

    @Test
    public void landscapeShowsTwoAppsARow() throws Exception {
        ActivityController<MainActivity> controller = start(null);
        discoverList(controller.get());

        // The land qualifier plus a configuration change rebuild the list with two apps per row:
        // the banner row plus the apps halved and rounded up, so 7 apps give 1 + 4 = 5 rows.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ListView list = discoverList(controller.get());
        int apps = server.catalog().discoverApps().size();
        assertEquals(1 + (apps + 1) / 2, list.getAdapter().getCount());

        View first = row(list, 1);
        assertEquals(appName(0), text(first.findViewById(R.id.app_left), R.id.tv_appname));
        assertEquals(appName(1), text(first.findViewById(R.id.app_right), R.id.tv_appname));
        View last = row(list, list.getAdapter().getCount() - 1);
        // lastLeft is the index of the last row's left app, 6 for both 7 and 8 apps. The right
        // cell shows only when an app exists at lastLeft + 1, so it is hidden for 7 apps and shown
        // for 8.
        int lastLeft = 2 * ((apps - 1) / 2);
        assertEquals(appName(lastLeft), text(last.findViewById(R.id.app_left), R.id.tv_appname));
        assertEquals(lastLeft + 1 < apps, last.findViewById(R.id.app_right).getVisibility() == View.VISIBLE);
    }

    @Test
    public void headerOpensAboutAndSearch() throws Exception {
        MainActivity activity = home(null);
        pager(activity);
        // The manage button takes one tap a second, counted from the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The manage button opens AboutUsActivity.
        clearStarted();
        activity.findViewById(R.id.header_manage).performClick();
        assertEquals("com.alrotra.in.ui.activity.AboutUsActivity", target(nextStarted()));
        activity.findViewById(R.id.search_view).performClick();
        Intent search = nextStarted();
        // The search action is the package name plus .action.SEARCH, handled by SearchActivity.
        assertEquals(activity.getPackageName() + ".action.SEARCH", search.getAction());
        assertEquals("com.alrotra.in.ui.activity.SearchActivity", target(search));
    }

    @Test
    public void discoverNeedsAnAppOrFourBannersAndKeepsShownRowsOnError() throws Exception {
        MainActivity activity = home(null);
        ListView list = discoverList(activity);
        DiscoverListView discover = shown(activity, DiscoverListView.class);

        // A failed refresh keeps the rows on screen.
        discover.onResult(500, new DiscoverRequest.DiscoverResponse());
        assertNull(shown(discover, ErrorView.class));
        assertNotNull(shownList(discover));

        // Four banners and no apps: the banner row alone.
        DiscoverRequest.DiscoverResponse response = fetched(new DiscoverRequest(activity), new DiscoverRequest.DiscoverResponse());
        response.getApps().clear();
        // subList(4, size).clear() removes the banners from index 4 on in place, which leaves
        // exactly four when the server sends at least four.
        response.getBanners().subList(4, response.getBanners().size()).clear();
        discover.onResult(200, response);
        assertEquals(1, list.getAdapter().getCount());

        // Apps and three banners: the apps without a banner row.
        response = fetched(new DiscoverRequest(activity), new DiscoverRequest.DiscoverResponse());
        // With three banners the banner row is dropped, so the adapter holds only app rows and row
        // 0 is the first app.
        response.getBanners().subList(3, response.getBanners().size()).clear();
        discover.onResult(200, response);
        assertEquals(response.getApps().size(), list.getAdapter().getCount());
        assertEquals(appName(0), text(row(list, 0), R.id.tv_appname));

        // Neither, on a page that shows nothing yet: the empty page, whose button opens Discover.
        DiscoverListView fresh = new DiscoverListView(activity);
        // fresh has shown no rows yet, so no apps with three banners gives the empty page instead
        // of kept rows.
        response.getApps().clear();
        fresh.onResult(200, response);
        EmptyPageView empty = shown(fresh, EmptyPageView.class);
        assertNotNull(empty);
        clearStarted();
        // The empty page's button opens the Discover tab of the home screen.
        empty.findViewById(R.id.guess).performClick();
        Intent home = nextStarted();
        assertEquals("leapp://instore/main.do?tab=discover", home.getDataString());
        assertEquals("com.alrotra.in.ui.activity.MainActivity", target(home));
    }

    @Test
    public void sameTopMenuAgainKeepsTheChosenSubTab() throws Exception {
        MainActivity activity = home("leapp://instore/main.do?tab=top");
        waitFor("the Top menu", () -> shown(activity, MainTopLoadView.class) != null);
        MainTopView top = shown(activity, MainTopView.class);
        ViewPager subPager = (ViewPager) top.findViewById(R.id.pager);
        ((ViewGroup) ((SmartTabLayout) top.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        // Sub-tab 2 is chosen before the menu results arrive again.
        assertEquals(2, subPager.getCurrentItem());

        // The same menu result is delivered twice, and the sub-pager must stay on 2 after each
        // one.
        for (int i = 0; i < 2; i++) {
            top.onResult(200, fetched(new MenuRequest(activity), new MenuRequest.MenuResult(false)));
            assertEquals(2, subPager.getCurrentItem());
        }
    }

    @Test
    public void rankingGivenBeforeItsTabStartsIsShownOnStart() throws Exception {
        MainActivity activity = home(null);
        String code = server.catalog().menus().get(0).optString("code");
        ItemGroup ranking = fetched(new MenuRequest(activity, code), new MenuRequest.MenuResult(true)).getGroups().get(0);
        MainTopLoadView tab = new MainTopLoadView(activity, ranking);
        // The ranking is given through updateCategory before init, and after init the list holds
        // one row per item in the group.
        tab.updateCategory(ranking);
        tab.init();
        assertEquals(ranking.items.size(), shownList(tab).getAdapter().getCount());
    }

    @Test
    public void categoryNeedsTwoSections() throws Exception {
        MainActivity activity = home(null);
        CategoryRequest.CategoryResponse response = fetched(new CategoryRequest(activity), new CategoryRequest.CategoryResponse());
        // Dropping the second section leaves one, so the Category page shows the empty page.
        response.getSections().remove(1);
        CategoryListView category = new CategoryListView(activity);
        category.onResult(200, response);
        assertNotNull(shown(category, EmptyPageView.class));

        CategoryListView failed = new CategoryListView(activity);
        // A result code of -1 shows the error view and not the empty page.
        failed.onResult(-1, new CategoryRequest.CategoryResponse());
        assertNotNull(shown(failed, ErrorView.class));
        assertNull(shown(failed, EmptyPageView.class));
    }
}
