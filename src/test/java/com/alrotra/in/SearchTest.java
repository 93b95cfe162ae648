/*
 * Drives the search activity under Robolectric against a local StoreServer. Each test opens the
 * activity through an intent that the manifest must route to SearchActivity, then polls its views
 * until the expected state appears. setUp makes sure the server runs and empties RecentSearches'
 * static lists by reflection, so queries held in memory by an earlier test never show. The job
 * tests click real views and read the hot-word grid, the suggestion list and the result list back
 * through the helpers at the end. The rule tests call RecentSearches and KeywordSuggestions
 * directly.
 */
package com.alrotra.in;

import static com.alrotra.in.HomeScreens.shown;
import static com.alrotra.in.HomeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotra.in.common.AppLinks;
import com.alrotra.in.manager.a.KeywordSuggestions;
import com.alrotra.in.manager.a.RecentSearches;
import com.alrotra.in.model.AppDraft;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.ui.activity.SearchActivity;
import com.alrotra.in.ui.activity.SpecialAppListActivity;
import com.alrotra.in.ui.adapter.AppListAdapter;
import com.alrotra.in.ui.view.ErrorView;
import com.alrotra.in.ui.view.SearchEmptyView;
import com.alrotra.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The search screen (hot words, recent searches, suggestions, results) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Custom action that open asserts resolves to SearchActivity before building it; the plain
     * search entry point with no keyword.
     */
    private static final String SEARCH_ACTION = "com.lenovo.appshot.row.action.SEARCH";

    private StoreServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // ensureStarted hands back the server shared by all tests, so a test that stops it depends
        // on the @After start to bring it back.
        server = StoreServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Runs before every test so RecentSearches begins with empty in-memory lists and reads
        // them again on first use.
        restartProcess();
    }

    @After
    public void restartServer() {
        // Undoes the short keyword expiry set by keywordSuggestionsAreKeptUntilTheirExpiry, which
        // would otherwise still be set in later tests.
        System.clearProperty("store.keywordTtl");
        // Runs even when a test failed while the server was stopped, so the next test can still
        // reach it.
        server.start();
    }

    // ---- jobs ----

    @Test
    public void openSearchShowsTheHotWordsAndRecentSearches() throws Exception {
        // Saved before opening so the grid's recent-search section has a row to show.
        RecentSearches.saveQuery(app, "chess");
        SearchActivity activity = open(new Intent(SEARCH_ACTION));
        ListView grid = activity.findViewById(R.id.grid_view);
        // The grid fills once the server answers, so the test polls until both the saved query and
        // the hot-search header row exist.
        waitFor(() -> rowWith(grid, "chess") != null && rowWith(grid, "Hot searches") != null);
        assertTrue(activity.findViewById(R.id.search_input).isShown());
        assertTrue(grid.isShown());
        // The left-column words must be exactly the first four server hot words; a set is
        // compared, so their order does not matter.
        assertEquals(new HashSet<>(server.catalog().hotWords().subList(0, 4)), leftWords(grid));
    }

    @Test
    public void linkWithKeywordsSearchesAtOnce() throws Exception {
        // A view link carrying keywords skips the grid: the search runs on open, the word fills
        // the input and the grid container is GONE.
        SearchActivity activity = open(view("leapp://instore/appsearch.do?keywords=radio"));
        waitFor(() -> resultNames(activity).size() == 3);
        // Results keep the server's order.
        assertEquals(Arrays.asList("Tune Radio", "Beat Maker Studio", "Lyric Finder"), resultNames(activity));
        assertEquals("radio", input(activity).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.grid_view_container).getVisibility());
    }

    @Test
    public void typedKeywordSearchesFromTheButtonOrEnterAndPagesByTwenty() throws Exception {
        SearchActivity activity = open(new Intent(SEARCH_ACTION));
        // "e" matches 37 apps on the server: the first page holds 20 and selecting the last row
        // asks for the next, giving 20 + 17.
        input(activity).setText("e");
        activity.findViewById(R.id.header_search).performClick();
        waitFor(() -> resultNames(activity).size() == 20);
        ListView list = activity.findViewById(R.id.listView);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> resultNames(activity).size() == 37);
        // With all 37 loaded, no loading footer remains on the list.
        assertEquals(0, list.getFooterViewsCount());

        input(activity).setText("castle");
        // Enter on the input submits like the button, and the new results replace the old page
        // rather than being appended.
        input(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> resultNames(activity).equals(Collections.singletonList("Castle Builder")));
    }

    @Test
    public void noResultShowsTheEmptyViewWhoseButtonOpensHome() throws Exception {
        // "puzzle" matches nothing, so the empty view replaces the result list.
        SearchActivity activity = open(view("leapp://instore/appsearch.do?keywords=puzzle"));
        waitFor(() -> shown(activity, SearchEmptyView.class) != null);
        shown(activity, SearchEmptyView.class).findViewById(R.id.guess).performClick();
        // The empty view's button starts the discover link rather than a new search.
        assertEquals(AppLinks.getDiscoverUrl(), lastStarted().getDataString());
    }

    @Test
    public void serverErrorShowsTheErrorViewAndRetryLoads() throws Exception {
        // Stopping the server before opening makes the first load fail and show the ErrorView;
        // after the restart its button loads the three radio results.
        server.stop();
        SearchActivity activity = open(view("leapp://instore/appsearch.do?keywords=radio"));
        waitFor(() -> shown(activity, ErrorView.class) != null);
        server.start();
        shown(activity, ErrorView.class).findViewById(R.id.guess).performClick();
        waitFor(() -> resultNames(activity).size() == 3);
    }

    @Test
    public void typingShowsServerAndRecentSuggestionsAndTappingOneSearchesIt() throws Exception {
        RecentSearches.saveQuery(app, "radar");
        SearchActivity activity = open(new Intent(SEARCH_ACTION));
        // Typing without submitting asks for suggestions: the server's keywords for "ra" and the
        // stored "radar" match.
        input(activity).setText("ra");
        ListView suggestions = activity.findViewById(R.id.auto_complete_list);
        waitFor(() -> suggestions.isShown() && suggestions.getAdapter().getCount() == 3);
        // The server's ranked hot words come first, then the matching recent search.
        assertEquals(Arrays.asList("radio", "racing", "radar"), texts(suggestions));

        // Tapping a suggestion writes its word into the input and searches it.
        rowWith(suggestions, "radio").performClick();
        waitFor(() -> resultNames(activity).size() == 3);
        assertEquals("radio", input(activity).getText().toString());
    }

    @Test
    public void hotWordSearchesItsWordOrOpensItsLinkAndRefreshShowsTheNextSet() throws Exception {
        SearchActivity activity = open(new Intent(SEARCH_ACTION));
        ListView grid = activity.findViewById(R.id.grid_view);
        waitFor(() -> rowWith(grid, "photo") != null);

        // The click goes to the word's TextView, not the row; a plain hot word starts a search
        // link that resolves back to SearchActivity.
        textView(rowWith(grid, "photo"), "photo").performClick();
        Intent search = lastStarted();
        assertEquals("leapp://instore/appsearch.do?keywords=photo", search.getDataString());
        assertEquals(SearchActivity.class.getName(), resolve(search));

        // A hot word carrying a topic link opens that link in the special-list screen instead of
        // searching.
        textView(rowWith(grid, "For Kids"), "For Kids").performClick();
        Intent topic = lastStarted();
        assertTrue(topic.getDataString(), topic.getDataString().startsWith("leapp://instore/speciallist.do?qt=topic"));
        assertEquals(SpecialAppListActivity.class.getName(), resolve(topic));

        // Row 0 holds the refresh button; a click swaps in the next four hot words (indices 4 to
        // 7), checked with no waiting, so the swap happens synchronously.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.refresh_button).performClick();
        assertEquals(new HashSet<>(server.catalog().hotWords().subList(4, 8)), leftWords(grid));
    }

    @Test
    public void searchesAreRememberedAndDeletedOrClearedAfterConfirming() throws Exception {
        // Both submitted keywords are remembered, so after cancel the grid lists them newest
        // first: golf, then tennis.
        SearchActivity activity = open(view("leapp://instore/appsearch.do?keywords=tennis"));
        waitFor(() -> resultNames(activity).equals(Collections.singletonList("Table Tennis Pro")));
        input(activity).setText("golf");
        activity.findViewById(R.id.header_search).performClick();
        waitFor(() -> resultNames(activity).equals(Collections.singletonList("Golf Course")));
        activity.findViewById(R.id.search_cancel).performClick();
        ListView grid = activity.findViewById(R.id.grid_view);
        waitFor(() -> history(grid).equals(Arrays.asList("golf", "tennis")));

        // A long press asks before deleting one row; only the dialog's positive button removes it.
        rowWith(grid, "tennis").performLongClick();
        confirm();
        waitFor(() -> history(grid).equals(Collections.singletonList("golf")));

        // The history header row clears every recent search after confirming, and with nothing
        // left the header row itself disappears.
        rowWith(grid, app.getString(R.string.history_search)).performClick();
        confirm();
        waitFor(() -> history(grid).isEmpty());
        assertNull(rowWith(grid, app.getString(R.string.history_search)));
    }

    @Test
    public void emptySymbolsOnlyAndOverlongInputOnlyShowTheirToasts() throws Exception {
        SearchActivity activity = open(new Intent(SEARCH_ACTION));
        // Submitting an empty input only shows the search_null toast.
        activity.findViewById(R.id.header_search).performClick();
        assertEquals(app.getString(R.string.search_null), ToastTextShadow.latestText());

        // Input made only of symbols is refused with its own toast, and after a second of idling
        // no result list exists.
        input(activity).setText("@#%!");
        activity.findViewById(R.id.header_search).performClick();
        assertEquals(app.getString(R.string.search_special), ToastTextShadow.latestText());
        idle(1000);
        assertNull(activity.findViewById(R.id.listView));

        // The input caps text at 50 characters: setting 60 keeps 50 and shows the length hint
        // toast filled with "50".
        char[] longText = new char[60];
        Arrays.fill(longText, 'x');
        input(activity).setText(new String(longText));
        assertEquals(50, input(activity).length());
        assertEquals(app.getString(R.string.search_input_length_hint, "50"), ToastTextShadow.latestText());
    }

    @Test
    public void clearShowsTheGridAndBackClosesToHomeFromTheLastScreen() throws Exception {
        SearchActivity activity = open(view("leapp://instore/appsearch.do?keywords=radio"));
        waitFor(() -> resultNames(activity).size() == 3);
        // Cancel empties the input and shows the grid in place of the removed result list.
        activity.findViewById(R.id.search_cancel).performClick();
        idle(500);
        assertEquals("", input(activity).getText().toString());
        assertTrue(activity.findViewById(R.id.grid_view).isShown());
        assertNull(activity.findViewById(R.id.listView));

        // Back from the only search screen finishes the activity and starts the home screen's MAIN
        // action.
        activity.findViewById(R.id.header_back).performClick();
        idle(500);
        assertTrue(activity.isFinishing());
        assertEquals("com.lenovo.appshot.row.action.MAIN", lastStarted().getAction());
    }

    @Test
    public void newSearchWithoutKeywordShowsTheGridInPlaceOfTheResults() throws Exception {
        SearchActivity activity = open(view("leapp://instore/appsearch.do?keywords=radio"));
        waitFor(() -> resultNames(activity).size() == 3);
        // Delivering a new intent without keywords to the running activity swaps the results for
        // the grid.
        activity.onNewIntent(new Intent(SEARCH_ACTION));
        idle(500);
        assertTrue(activity.findViewById(R.id.grid_view).isShown());
        assertNull(activity.findViewById(R.id.listView));
    }

    // ---- rules ----

    @Test
    public void recentSearchesAreNewestFirstWithoutRepeatsAndKeptAcrossRestart() throws Exception {
        // Saves q1 to q4, then q2 again; the repeat moves q2 to the front instead of adding a
        // second entry, giving q2, q4, q3, q1.
        for (int i = 1; i <= 4; i++) {
            RecentSearches.saveQuery(app, "q" + i);
        }
        RecentSearches.saveQuery(app, "q2");
        List<String> expected = Arrays.asList("q2", "q4", "q3", "q1");
        List<AppDraft> recent = new ArrayList<>();
        // loadRecent fills the passed list and returns a long; the test only expects it to be
        // nonzero after a reload and to change after a reload or a removal.
        long before = RecentSearches.loadRecent(app, recent);
        assertEquals(expected, titles(recent));

        // Emptying the in-memory lists forces a read from storage, which must give back the same
        // order.
        restartProcess();
        long loaded = RecentSearches.loadRecent(app, recent);
        assertEquals(expected, titles(recent));
        assertTrue(loaded != 0 && loaded != before);

        // Removing q4 leaves the others in their order.
        RecentSearches.removeQuery(app, "q4");
        assertTrue(RecentSearches.loadRecent(app, recent) != loaded);
        assertEquals(Arrays.asList("q2", "q3", "q1"), titles(recent));
        RecentSearches.clearRecent();
        RecentSearches.loadRecent(app, recent);
        assertTrue(recent.isEmpty());
    }

    @Test
    public void recentSuggestionsMatchThePrefixIgnoringCaseExceptServerWords() {
        // Matching is a case-insensitive prefix: "Radar" matches "ra" and keeps its own case
        // inside the <em> markup, "radio" is left out because the server words passed in already
        // hold it, and "map" does not match.
        RecentSearches.saveQuery(app, "map");
        RecentSearches.saveQuery(app, "radio");
        RecentSearches.saveQuery(app, "Radar");
        List<AppDraft> suggestions = RecentSearches.suggest(app, "ra", Collections.singletonList("radio"));
        assertEquals(Collections.singletonList("<em>Ra</em>dar"), titles(suggestions));
        // The first recent suggestion gets rank 1.
        assertEquals(1, suggestions.get(0).getRank());
    }

    @Test
    public void keywordSuggestionsAreKeptUntilTheirExpiry() throws Exception {
        // The first call fetches "bo" from the server; with the server stopped the same list
        // object comes back, so the cached entry answered without a request.
        List<AppDraft> kept = KeywordSuggestions.getKeywords(app, "bo");
        assertTrue(titles(kept).contains("<em>bo</em>at"));
        server.stop();
        assertSame(kept, KeywordSuggestions.getKeywords(app, "bo"));

        // With an expiry of 1500 set before "ch" is first fetched, its entry outlives the stopped
        // server only until the 1600 ms sleep passes it; the next lookup then fails and gives an
        // empty list.
        System.setProperty("store.keywordTtl", "1500");
        server.start();
        List<AppDraft> shortLived = KeywordSuggestions.getKeywords(app, "ch");
        assertFalse(shortLived.isEmpty());
        server.stop();
        assertSame(shortLived, KeywordSuggestions.getKeywords(app, "ch"));
        Thread.sleep(1600);
        assertTrue(KeywordSuggestions.getKeywords(app, "ch").isEmpty());
    }

    @Test
    public void submitFallsBackToTheLinkHintStripsSymbolsOpensStoreLinksAndIgnoresBlankWords() throws Exception {
        // A link in link mode carries its keyword as an extra, which appears only as the input's
        // hint.
        Intent link = view("leapp://instore/appsearch.do?mode=link").putExtra("keyword", "kids");
        SearchActivity activity = open(link);
        assertEquals("kids", input(activity).getHint().toString());
        // Submitting with an empty input falls back to the hint, searches "kids" and writes it
        // into the input.
        activity.findViewById(R.id.header_search).performClick();
        waitFor(() -> resultNames(activity).size() == 6);
        assertEquals("kids", input(activity).getText().toString());

        // Trailing symbols are stripped before searching, so "notes!!" searches and shows "notes".
        input(activity).setText("notes!!");
        activity.findViewById(R.id.header_search).performClick();
        waitFor(() -> resultNames(activity).size() == 3);
        assertEquals("notes", input(activity).getText().toString());

        // A store link typed into the input is started as a link rather than searched.
        input(activity).setText(AppLinks.getAboutUsUrl());
        activity.findViewById(R.id.header_search).performClick();
        assertEquals(AppLinks.getAboutUsUrl(), lastStarted().getDataString());

        // A saved blank query still shows in the grid, but tapping it gives the empty-input toast
        // and no result list.
        RecentSearches.saveQuery(app, " ");
        SearchActivity blank = open(new Intent(SEARCH_ACTION));
        ListView grid = blank.findViewById(R.id.grid_view);
        waitFor(() -> rowWith(grid, " ") != null);
        rowWith(grid, " ").performClick();
        assertEquals(app.getString(R.string.search_null), ToastTextShadow.latestText());
        idle(1000);
        assertNull(blank.findViewById(R.id.listView));
    }

    // ---- helpers ----

    /** As after a process start: RecentSearches reads its queries from storage again. */
    private static void restartProcess() throws Exception {
        // Names must match RecentSearches' private static fields exactly, or getDeclaredField
        // throws NoSuchFieldException.
        for (String name : new String[] {"recentQueries", "recentTimes"}) {
            Field list = RecentSearches.class.getDeclaredField(name);
            list.setAccessible(true);
            ((List<?>) list.get(null)).clear();
        }
        Field initialized = RecentSearches.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Resetting initialized is what makes the next RecentSearches call load from storage
        // again.
        initialized.set(null, false);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private String resolve(Intent intent) {
        // Asks the manifest-built package manager which activity handles the intent; if none does,
        // the null result throws here and fails the test.
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /** Starts the activity the manifest routes the intent to, which must be the search screen. */
    private SearchActivity open(Intent intent) throws Exception {
        assertEquals(SearchActivity.class.getName(), resolve(intent));
        // setup runs create, start, resume and makes the activity visible; the second of idling
        // then lets the first loads post back.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    private static void idle(long millis) throws InterruptedException {
        // Advances the main looper in 100 ms steps with a real 10 ms sleep each, so background
        // threads can post answers between steps; 250 gives steps at 0, 100 and 200, or 300 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private Intent lastStarted() {
        Intent last = null;
        // Drains every queued start and keeps the last, so earlier starts are dropped; null when
        // nothing was started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText input(SearchActivity activity) {
        return activity.findViewById(R.id.search_input);
    }

    /** The names of the listed results, in order (the adapter shows AppInfo.iconUrl as the name). */
    private static List<String> resultNames(SearchActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listView);
        // An empty list while the list or its adapter is missing lets waitFor poll before the
        // results arrive.
        if (list != null && list.getAdapter() != null) {
            // The result list's adapter is wrapped for its header or footer; the wrapped
            // AppListAdapter holds the items.
            ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (AppInfo app : ((AppListAdapter) adapter).getItems()) {
                names.add(app.iconUrl);
            }
        }
        return names;
    }

    private static void collect(View view, List<View> views) {
        // Depth-first, parent before children, so textView finds texts in layout order.
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static List<TextView> textViews(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<TextView> texts = new ArrayList<>();
        for (View view : views) {
            // Only VISIBLE TextViews count, so hidden labels in a row are never matched or read.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                texts.add((TextView) view);
            }
        }
        return texts;
    }

    private static TextView textView(View root, String text) {
        for (TextView view : textViews(root)) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** A fresh view of the list's first row that shows the text, or null. */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each check builds a new detached row with getView(i, null, list); clicks on it run
            // the listeners getView set, not the on-screen row's.
            View row = list.getAdapter().getView(i, null, list);
            if (textView(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    /** The first text of each row. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the first visible TextView of each row; a row without one throws
            // IndexOutOfBoundsException.
            texts.add(textViews(list.getAdapter().getView(i, null, list)).get(0).getText().toString());
        }
        return texts;
    }

    /** The words of the grid's left column. */
    private static Set<String> leftWords(ListView grid) {
        Set<String> words = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView word = grid.getAdapter().getView(i, null, grid).findViewById(R.id.left_hotword);
            // Rows without a left_hotword view, such as headers, add nothing.
            if (word != null) {
                words.add(word.getText().toString());
            }
        }
        return words;
    }

    /** The grid's recent-search rows, in order. */
    private static List<String> history(ListView grid) {
        List<String> history = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // Rows that have a bottom_line view are counted as recent searches, and their app_name
            // text is read.
            if (row.findViewById(R.id.bottom_line) != null) {
                history.add(((TextView) row.findViewById(R.id.app_name)).getText().toString());
            }
        }
        return history;
    }

    private static List<String> titles(List<AppDraft> drafts) {
        List<String> titles = new ArrayList<>();
        for (AppDraft draft : drafts) {
            // Suggestion titles keep the <em> markup around the matched prefix.
            titles.add(draft.getTitle());
        }
        return titles;
    }
}
