package com.alrotra.in;

import static com.alrotra.in.HomeScreens.build;
import static com.alrotra.in.HomeScreens.clearStarted;
import static com.alrotra.in.HomeScreens.nextStarted;
import static com.alrotra.in.HomeScreens.row;
import static com.alrotra.in.HomeScreens.shown;
import static com.alrotra.in.HomeScreens.shownList;
import static com.alrotra.in.HomeScreens.start;
import static com.alrotra.in.HomeScreens.text;
import static com.alrotra.in.HomeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotra.in.api.AppListRequest;
import com.alrotra.in.ui.activity.AppListActivity;
import com.alrotra.in.ui.view.EmptyPageView;
import com.alrotra.in.ui.view.ErrorView;
import com.alrotra.in.ui.view.lazyload.AppListView;
import com.alrotra.stub.server.StoreServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The category and topic lists as the applist.do and speciallist.do links start them, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private StoreServer server;

    @Before
    public void setUp() {
        server = StoreServer.ensureStarted();
    }

    private static Activity open(String uri) throws Exception {
        return start(uri).get();
    }

    /** The list once its first page is shown. */
    private static ListView list(Activity activity) {
        // Waits until the AppListView shows a list, that is, until the first page has arrived.
        waitFor("the list", () -> shownList(shown(activity, AppListView.class)) != null);
        return shownList(shown(activity, AppListView.class));
    }

    private void assertNames(List<JSONObject> apps, ListView list) {
        // Only the first apps.size() rows are checked, in catalog order, so a footer row after
        // them is never read.
        for (int i = 0; i < apps.size(); i++) {
            assertEquals(apps.get(i).optString("name"), text(row(list, i), R.id.tv_appname));
        }
    }

    @Test
    public void opensCategoryListWithTitleAndApps() throws Exception {
        Activity activity = open("leapp://instore/applist.do?qt=cat&code=tools&name=Tools");
        assertEquals(AppListActivity.class, activity.getClass());
        ListView list = list(activity);
        // The name parameter of the link becomes the header text.
        assertEquals("Tools", text(activity.getWindow().getDecorView(), R.id.header_road));
        List<JSONObject> tools = server.catalog().listApps("cat", "tools");
        // The tools category fits in one page, so the adapter holds just its rows and no footer.
        assertEquals(tools.size(), list.getAdapter().getCount());
        assertNames(tools, list);
    }

    @Test
    public void scrollingToTheEndLoadsMoreUntilTheListEnds() throws Exception {
        Activity activity = open("leapp://instore/applist.do?qt=topic&code=all");
        ListView list = list(activity);
        int total = server.catalog().listApps("topic", "all").size();
        // The first page holds 20 rows plus one footer, which stays while more pages remain.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());

        // Selecting the last row, the footer, scrolls to the end and starts loading the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor("the next page", () -> list.getAdapter().getCount() - list.getFooterViewsCount() > 20);
        // Once the rest arrives the footer is removed, so the count equals the whole catalog list.
        assertEquals(total, list.getAdapter().getCount());
        assertEquals(0, list.getFooterViewsCount());
        assertNames(server.catalog().listApps("topic", "all"), list);
    }

    @Test
    public void specialListShowsTopicDescription() throws Exception {
        Activity activity = open("leapp://instore/speciallist.do?qt=topic&code=editors&name=Editors");
        ListView list = list(activity);
        TextView desc = (TextView) activity.findViewById(R.id.tv_desc);
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_divider).getVisibility());
        // The text is trimmed before comparing, so surrounding whitespace in the view does not
        // matter.
        assertEquals("Apps our editors love this week.", desc.getText().toString().trim());
        assertNames(server.catalog().listApps("topic", "editors"), list);
    }

    @Test
    public void descriptionOnAppListOnlyWithSd1AndDefaultTitle() throws Exception {
        Activity plain = open("leapp://instore/applist.do?qt=topic&code=editors");
        list(plain);
        // Without sd=1 an applist link hides the description, and without a name the header falls
        // back to the default title.
        assertEquals(View.GONE, plain.findViewById(R.id.tv_desc).getVisibility());
        assertEquals(plain.getString(R.string.activity_applist_default_title),
                text(plain.getWindow().getDecorView(), R.id.header_road));

        Activity withDesc = open("leapp://instore/applist.do?qt=topic&code=editors&sd=1");
        list(withDesc);
        assertEquals(View.VISIBLE, withDesc.findViewById(R.id.tv_desc).getVisibility());
    }

    @Test
    public void invalidLinkToastsAndCloses() throws Exception {
        // One link lacks a code and the other lacks a qt; each activity finishes during create and
        // shows the invalid-link toast.
        for (String uri : new String[]{"leapp://instore/applist.do?qt=cat", "leapp://instore/speciallist.do?code=all"}) {
            Activity activity = build(uri).create().get();
            assertTrue(uri, activity.isFinishing());
            assertEquals(activity.getString(R.string.toast_invalid_uri), ToastTextShadow.latestText());
        }
    }

    @Test
    public void loadErrorShowsErrorPageAndRetryLoads() throws Exception {
        server.stop();
        Activity activity;
        try {
            activity = open("leapp://instore/applist.do?qt=cat&code=tools&name=Tools");
            waitFor("the error page", () -> shown(activity, ErrorView.class) != null);
        } finally {
            // Restarted in finally so later tests find the server even when the error page never
            // shows.
            server.start();
        }
        // The retry control sits in the error page; after a click the list loads and the error
        // page is gone.
        shown(activity, ErrorView.class).findViewById(R.id.guess).performClick();
        assertEquals(server.catalog().listApps("cat", "tools").size(), list(activity).getAdapter().getCount());
        assertNull(shown(activity, ErrorView.class));
    }

    @Test
    public void emptyAnswerShowsEmptyPageAndFailedPagesKeepRows() throws Exception {
        Activity activity = open("leapp://instore/applist.do?qt=cat&code=tools");
        ListView list = list(activity);
        AppListView view = shown(activity, AppListView.class);
        // Feeding a failure and then an empty answer to a view that already has rows changes
        // nothing: no error page, no empty page, and the same list.
        view.onResult(-1, new AppListRequest.AppListResponse());
        view.onResult(200, new AppListRequest.AppListResponse());
        assertNull(shown(view, ErrorView.class));
        assertNull(shown(view, EmptyPageView.class));
        assertEquals(list, shownList(view));

        // A new view with no rows shows the empty page for the same empty answer.
        AppListView fresh = new AppListView(activity, "cat", "tools", false);
        fresh.onResult(200, new AppListRequest.AppListResponse());
        assertNotNull(shown(fresh, EmptyPageView.class));
    }

    @Test
    public void backButtonAndBackKeyCloseTheList() throws Exception {
        Activity byButton = open("leapp://instore/applist.do?qt=cat&code=tools");
        byButton.findViewById(R.id.header_back).performClick();
        assertTrue(byButton.isFinishing());

        // The list is the task's root, so Back goes home.
        Activity byKey = open("leapp://instore/applist.do?qt=cat&code=tools");
        // Clearing started intents first makes nextStarted return the one the Back key starts, the
        // home action.
        clearStarted();
        byKey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(byKey.isFinishing());
        assertEquals(byKey.getPackageName() + ".action.MAIN", nextStarted().getAction());
    }

    @Test
    public void opensAnAppThroughItsLink() throws Exception {
        Activity activity = open("leapp://instore/applist.do?qt=cat&code=tools");
        ListView list = list(activity);
        clearStarted();
        // Clicking the app area of row 1 must start the details link for the catalog app at index
        // 1.
        row(list, 1).findViewById(R.id.app_left).performClick();
        Intent intent = nextStarted();
        assertEquals("leapp://instore/godetails.do?id=" + server.catalog().listApps("cat", "tools").get(1).optString("pkg"),
                intent.getDataString());
    }
}
