/*
 * Runs a search screen: a text field with suggestions, a grid of recent searches and hot words,
 * and a pager that holds one results page at a time. Intents, typed text, hint taps and the
 * editor's Enter key all end in search, which hides the keyboard and then calls applySearch;
 * applySearch fills the field, hides the grid, saves the query and builds a new results page. The
 * fields keyword, inputMode, jumpMode, currentUrl and pageName are state that intents, listeners
 * and tasks all rewrite. pageName "Search_hottag" marks the grid as showing and gates source-word
 * updates and suggestion display. History, suggestions and saves run as BackgroundTask subclasses.
 */
package com.alrotra.in.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.manager.VisitReporter;
import com.alrotra.in.manager.a.KeywordSuggestions;
import com.alrotra.in.manager.a.RecentSearches;
import com.alrotra.in.manager.a.SearchSettings;
import com.alrotra.in.model.AppDraft;
import com.alrotra.in.model.HotTag;
import com.alrotra.in.ui.listener.InputCallback;
import com.alrotra.in.ui.view.AlertDialogs;
import com.alrotra.in.ui.view.LeViewPager;
import com.alrotra.in.ui.view.SearchAutoCompleteListView;
import com.alrotra.in.ui.view.SearchTagGridView;
import com.alrotra.in.ui.view.lazyload.SearchLoadView;
import com.alrotra.in.ui.widget.CustomToast;
import com.alrotra.in.g.BackgroundTask;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.StatusBarUtils;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.g.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends BaseActivity implements View.OnTouchListener, InputCallback {

	private static final String TAG = SearchActivity.class.getSimpleName();

	/**
	 * Shared by all instances. setContentLayout finishes and drops the oldest entry when two are
	 * already held, so the list holds at most two search screens; onDestroy removes each one.
	 */
	private static List<Activity> activityStack = new ArrayList<Activity>();

	private SearchTagGridView gridView;
	private View gridViewContainer;

	private SearchAutoCompleteListView autoCompleteList;
	private ImageView cancelButton;
	private View headerSearch;
	private View headerBack;
	private View.OnClickListener searchClickListener;
	private View.OnClickListener clearClickListener;
	private View.OnClickListener backClickListener;
	private AutoCompleteTextView searchInput;

	/**
	 * Visible window height seen by the last adjustGridHeight. Sizes are recomputed only when it
	 * changes, and it starts at 0, so the first layout with a nonzero height recomputes them.
	 */
	private int lastWindowHeight;
	private FrameLayout.LayoutParams gridLayoutParams;
	private View layoutWatchView;

	/**
	 * True when the intent handled in setContentLayout supplied a keyword; onNewIntent does not
	 * update it.
	 */
	boolean hasKeyword = false;

	private LeViewPager viewPager;
	private PagerAdapter pagerAdapter = new SearchPagerAdapter();
	private List<SearchLoadView> pages = new ArrayList<SearchLoadView>();
	/**
	 * The single page in pages, or null once results are dropped. The delayed init in showResults
	 * and the pause and resume hooks act on whatever it holds when they run.
	 */
	private SearchLoadView lazyPage;

	private String keyword = "";

	private String sourceWord = "";

	private HintLoadTask hintTask;

	private Context context;

	private InputMethodManager inputMethodManager = null;

	/**
	 * How the current query was entered. It is parsed from the intent URI and rewritten to
	 * "input", "history" or "associate" by goSearch and HintClickListener; "link" makes
	 * focusSearchInput show the intent's "keyword" extra as the hint.
	 */
	private String inputMode = "input";

	/**
	 * Taken from a URI's jumpMode parameter, emptied when that parameter is absent, and set to
	 * "list" for text and sound searches.
	 */
	private String jumpMode = "";
	/**
	 * The value getReferer reports; setUrl keeps it equal to AppState's referer.
	 */
	private String currentUrl = AppLinks.getSearchUrl();

	/**
	 * Set only while applySearch writes into the field, so the text watcher hides the suggestion
	 * list instead of starting a lookup for text the user did not type.
	 */
	private boolean settingText = false;

	/**
	 * Text shown as the hint in link mode. goSearch searches it when the field is empty, and the
	 * first edit to the field restores the default hint and clears it.
	 */
	private String hintKeyword = "";

	/**
	 * "Search_hottag" while the grid shows and "Search" after a search. It is reported through
	 * getPageName, and setSourceWord and HintLoadTask use it to check whether the grid is up.
	 */
	private String pageName = "Search_hottag";

	private TextView.OnEditorActionListener editorActionListener;

	/**
	 * Set by goSearch and search, then cleared by every text change, including the one applySearch
	 * makes, and by the clear button.
	 */
	private String submittedKeyword = "";

	private String subInfo = "";

	/**
	 * Start time of the newest HistoryLoadTask; an older task whose stamp no longer matches drops
	 * its result.
	 */
	private long lastHistoryLoadTime = 0l;

	/**
	 * Rank 1 gives "history"; any other rank, such as 0 or 2, gives "normal". The result is sent
	 * as word_type when a hint is clicked.
	 */
	private static String modeName(final int rank) {
		switch (rank) {
		case 1:
			return "history";
		default:
			return "normal";
		}
	}

	/**
	 * Replaces all result pages with one new SearchLoadView for text. Old pages are released, the
	 * search is tracked with the current referer, and VisitReporter.clearReported runs before the
	 * new page exists. The pager is then told to rebuild, which drops the old view because
	 * getItemPosition returns POSITION_NONE.
	 */
	private void showResults(final String text) {
		for (final SearchLoadView page : pages)
			page.release();
		final ContentValues vs = new ContentValues();
		vs.put("skw", text);
		vs.put("ref", getReferer());

		Tracker.sendPageParams("search", getPageName(), vs);
		pages.clear();
		VisitReporter.clearReported();
		lazyPage = new SearchLoadView(this, text);
		pages.add(lazyPage);
		pagerAdapter.notifyDataSetChanged();

		// The page is initialised 250 ms later. It is resumed only if resumed is set by then.
		// lazyPage is read when the runnable runs, not when it is posted; a page dropped since is
		// not initialised.
		ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (lazyPage == null)
					return;
				lazyPage.init();
				if (resumed) {
					lazyPage.resume();
				}
			}
		}, 250L);
	}

	/**
	 * Resets the screen for an intent: the keyword and the field are emptied, all result pages are
	 * released and dropped, and the grid is shown, which also reloads history and hot words. The
	 * URL becomes the intent data when present, else the default search URL, and handleUri then
	 * reads the keyword and modes from that data.
	 */
	private void handleIntent(final Intent intent) {

		final Uri uri = intent.getData();
		// Cleared first, so a URI without a keyword leaves focusSearchInput with nothing to
		// search.
		keyword = "";

		if (searchInput != null)
			searchInput.setText("");

		for (final SearchLoadView page : pages)
			page.release();
		pages.clear();
		lazyPage = null;
		pagerAdapter.notifyDataSetChanged();

		if (gridViewContainer != null)
			setGridVisibility(View.VISIBLE);

		if (gridView != null)
			gridView.setVisibility(View.VISIBLE);

		if (uri != null && uri.toString().length() > 0) {
			setUrl(uri.toString());
			handleUri(intent, uri);
		} else {
			setUrl(AppLinks.getSearchUrl());
		}
	}

	/**
	 * An opaque URI such as "foo:bar" gives its scheme-specific part, here "bar", as the keyword.
	 * A hierarchical URI is parsed only when StringUtils.isLeapp accepts its scheme; otherwise the
	 * keyword stays empty.
	 */
	private void handleUri(final Intent intent, final Uri uri) {
		if (uri.isHierarchical()) {
			if (StringUtils.isLeapp(uri.getScheme())) {
				parseQueryParams(intent, uri);
			}
		} else {
			keyword = uri.getSchemeSpecificPart();
		}
	}

	/**
	 * Reads query parameters in order of precedence: the keyword from "keywords", then "keyname";
	 * the input mode from "mode", "inputmode", then "inputMode". A missing keyword, mode or
	 * subInfo keeps the current value. jumpMode is emptied when absent, and sourceWord is always
	 * set, because override false skips the page-name check.
	 */
	private void parseQueryParams(final Intent intent, final Uri uri) {
		if (uri != null) {
			String kw = uri.getQueryParameter("keywords");
			if (TextUtils.isEmpty(kw))
				kw = uri.getQueryParameter("keyname");

			if (!TextUtils.isEmpty(kw))
				keyword = kw;

			String inputmode = uri.getQueryParameter("mode");

			if (TextUtils.isEmpty(inputmode))
				inputmode = uri.getQueryParameter("inputmode");
			if (TextUtils.isEmpty(inputmode))
				inputmode = uri.getQueryParameter("inputMode");

			if (!TextUtils.isEmpty(inputmode))
				inputMode = inputmode;

			final String jumpmode = uri.getQueryParameter("jumpMode");

			if (!TextUtils.isEmpty(jumpmode))
				jumpMode = jumpmode;
			else
				jumpMode = "";

			final String subinfo = uri.getQueryParameter("subInfo");

			if (!TextUtils.isEmpty(subinfo))
				subInfo = subinfo;

			final String referwords = uri.getQueryParameter("referwords");
			if (TextUtils.isEmpty(referwords)) {
				setSourceWord("", false);
			} else
				setSourceWord(referwords, false);

		}
	}

	/**
	 * With no keyword, or in link mode, the field is focused and the soft keyboard requested after
	 * 200 ms plus 500 ms. Otherwise the keyword is searched at once as text. In link mode a
	 * keyword from the URI is therefore not searched; only the "keyword" extra is shown as the
	 * hint.
	 */
	private void focusSearchInput() {
		if (TextUtils.isEmpty(keyword) || "link".equals(inputMode)) {
			ThreadHandlers.getMainHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if ("link".equals(inputMode)) {
						final String inputedKw = getIntent().getStringExtra("keyword");
						searchInput.setHint(inputedKw);
						hintKeyword = inputedKw;
					}

					ThreadHandlers.getMainHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							searchInput.requestFocus();
							inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
						}
					}, 500L);
				}
			}, 200L);

		} else {
			search(keyword, "text");
		}
	}

	/**
	 * setIntent runs before focusSearchInput so that its getIntent call reads the extras of this
	 * intent rather than the first one.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
		focusSearchInput();
	}

	/**
	 * Closes the suggestion dropdown on any touch and returns whatever the activity's own
	 * onTouchEvent returns for the event.
	 */
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		searchInput.dismissDropDown();
		return super.onTouchEvent(event);
	}

	private void initListeners() {
		searchClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				goSearch();
			}
		};

		clearClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Deleting the text fires the watcher, which hides the list and shows the grid.
				// 200 ms later the field is refocused and the result pages are dropped.
				final Editable editable = searchInput.getText();
				editable.delete(0, editable.length());

				ThreadHandlers.getMainHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						searchInput.requestFocus();
						inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

						for (final SearchLoadView page : pages)
							page.release();
						pages.clear();
						lazyPage = null;
						pagerAdapter.notifyDataSetChanged();

						submittedKeyword = "";
					}
				}, 200L);

			}
		};

		editorActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				boolean handled = false;
				// Only the ENTER key-down event starts a search. IME actions without a
				// key event return false and keep the default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					goSearch();
					handled = true;
				}

				return handled;
			}
		};

		backClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (inputMethodManager == null)
					inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// If this call closed the keyboard, finishing waits 250 ms. When this is the last
				// activity, launchHome runs before finish.
				if (inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0)) {
					ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isTaskRoot() || AppState.getActivityDepth() <= 1) {
								launchHome();
							}
							finish();
						}
					}, 250L);
				} else {
					if (isTaskRoot() || AppState.getActivityDepth() <= 1) {
						launchHome();
					}
					finish();
				}

			}
		};

		bindListeners();
	}

	/**
	 * Typed text takes precedence and sets the mode to "input". An empty field falls back to
	 * hintKeyword and keeps the mode, and with both empty a toast is shown. subInfo is cleared on
	 * each submitted search, and any exception is logged and swallowed.
	 */
	private void goSearch() {
		try {
			keyword = searchInput.getText().toString();
			if (TextUtils.isEmpty(keyword)) {
				keyword = hintKeyword;
			} else {
				inputMode = "input";
			}

			if (TextUtils.isEmpty(keyword)) {
				CustomToast.createWithText(context, context.getString(R.string.search_null), Toast.LENGTH_SHORT).show();
			} else {
				submittedKeyword = keyword;
				subInfo = "";
				submitSearch();
			}
		} catch (Exception e) {
			Logger.error(TAG, "goSearch", e);
		}
	}

	private void submitSearch() {
		// This local shadows the field, which keeps the untrimmed text until applySearch writes
		// the final value.
		String keyword = this.keyword.trim();
		if (TextUtils.isEmpty(keyword)) {
			CustomToast.createWithText(context, context.getString(R.string.search_null), Toast.LENGTH_SHORT).show();
		} else {
			// Direct store links are opened in place; on failure the text is searched instead
			if (IntentLauncher.isInstoreUrl(keyword)) {
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(keyword));
					// Restricting the intent to this package means only this app's own activities
					// can receive the link. If starting it throws, the text is searched instead.
					intent.setPackage(getPackageName());
					context.startActivity(intent);
					return;
				}

				catch (Exception e) {

				}
			}

			// Removing special characters can leave nothing, which leads to the search_special
			// toast below.
			if (StringUtils.containsSpecialChars(keyword)) {
				keyword = StringUtils.removeSpecialChars(keyword).trim();
			}

			if (keyword.length() == 0) {
				CustomToast.createWithText(context, context.getString(R.string.search_special), Toast.LENGTH_SHORT)
						.show();
			} else {
				// getKeyword returns the URL-encoded field text, not the cleaned keyword. With
				// override true it is stored only while the grid page is current.
				setSourceWord(getKeyword(), true);
				final String kw = StringUtils.urlEncode(keyword);
				setUrl(AppLinks.getSearchUrl() + "?keywords=" + kw);
				jumpMode = "list";
				search(keyword, "text");
			}
		}
	}

	/**
	 * Records the full text as submitted but searches at most 50 characters, so a 60-character
	 * text searches its first 50. Sound mode sets the source word, URL and jump mode here; other
	 * modes rely on the caller to have set them.
	 */
	private void search(final String text, final String mode) {
		submittedKeyword = text;
		String keywords = text;
		if (TextUtils.isEmpty(keywords)) {
			CustomToast.createWithText(context, context.getString(R.string.search_null), Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (keywords.length() > 50)
				keywords = keywords.substring(0, 50);
		}

		if ("sound".equals(mode)) {
			setSourceWord(text, true);
			final String kw = StringUtils.urlEncode(keywords);
			setUrl(AppLinks.getSearchUrl() + "?keywords=" + kw);
			jumpMode = "list";
		}

		// When the hide call returns true, applySearch runs 250 ms later; otherwise it runs at
		// once with the same capped keywords.
		if (inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0)) {
			final String finalKeywords = keywords;
			ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					applySearch(finalKeywords, mode);
				}
			}, 250L);
		} else {
			applySearch(keywords, mode);
		}
	}

	/**
	 * settingText wraps setText and setSelection, so the watcher skips the suggestion lookup. The
	 * same setText still makes the watcher clear submittedKeyword and hintKeyword. A threshold of
	 * 20 means the field's own dropdown needs 20 typed characters before it appears. The query is
	 * then saved to history and its results page is built.
	 */
	private void applySearch(final String keyword, final String mode) {
		searchInput.clearFocus();
		searchInput.setThreshold(20);
		this.keyword = keyword;
		settingText = true;
		searchInput.setText(this.keyword);

		hideGrid();
		setPageName("Search");
		searchInput.setSelection(this.keyword.length());
		settingText = false;
		saveSearchHistory(keyword);
		showResults(keyword);
	}

	/**
	 * Resize-based detection is used only when the window flags equal FLAG_FULLSCREEN exactly
	 * (nothing else set) or on KitKat and above. Otherwise the grid's own resize callback is used.
	 */
	private void bindListeners() {

		headerSearch.setOnClickListener(searchClickListener);
		cancelButton.setOnClickListener(clearClickListener);
		headerBack.setOnClickListener(backClickListener);
		searchInput.setOnEditorActionListener(editorActionListener);

		// Without resize events the grid height is derived from the visible window frame
		if ((getWindow().getAttributes().flags == WindowManager.LayoutParams.FLAG_FULLSCREEN) || (StatusBarUtils.isKitKatOrAbove())) {
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.search_linearLayout);
			layoutWatchView = linearLayout.findViewById(R.id.grid_view);

			layoutWatchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {

					adjustGridHeight();

				}
			});

			gridLayoutParams = (FrameLayout.LayoutParams) layoutWatchView.getLayoutParams();
		} else {

			gridView.setOnResizeListener(new SearchTagGridView.OnResizeListener() {
				@Override
				public void onResize(final int w, final int h, final int oldw, final int oldh) {
					Logger.d("onLayout:", "h:" + h + ",oldh:" + oldh);
					// The grid is shown only when the view shrinks after its first layout (oldh != 0).
					if (oldh != 0 && h < oldh)
						showGridDelayed();
				}
			});

		}
	}

	/**
	 * Example: with a 1920-pixel root and 1100 visible pixels, 820 are hidden. That is more than a
	 * quarter (480), so the shrunk branch runs and shows the grid 200 ms later if the field is
	 * focused. Both branches set the height to the visible height minus the title bar, and the
	 * same height is copied to the suggestion list and the grid.
	 */
	private void adjustGridHeight() {
		final int visibleH = getVisibleHeight();
		if (visibleH != lastWindowHeight) {

			final int screenH = layoutWatchView.getRootView().getHeight();
			final int hiddenH = screenH - visibleH;

			if (hiddenH > screenH / 4) {
				final int titleBarH = getResources().getDimensionPixelSize(R.dimen.common_titleBar_Height);
				gridLayoutParams.height = screenH - hiddenH - titleBarH;
				if (searchInput.isFocused())
					showGridDelayed();

				Logger.d("onLayout:", "visible:" + gridLayoutParams.height + ", gridView.getHeight():"
						+ gridView.getHeight());

			} else {

				final int titleBarH = getResources().getDimensionPixelSize(R.dimen.common_titleBar_Height);
				gridLayoutParams.height = screenH - hiddenH - titleBarH;
				Logger.d("onLayout:", "hidden:" + gridLayoutParams.height);
			}
			lastWindowHeight = visibleH;

			final ViewGroup.LayoutParams listParam = autoCompleteList.getLayoutParams();
			listParam.height = gridLayoutParams.height;
			autoCompleteList.setLayoutParams(listParam);
			autoCompleteList.invalidate();

			final ViewGroup.LayoutParams gridParam = gridView.getLayoutParams();
			gridParam.height = gridLayoutParams.height;
			gridView.setLayoutParams(gridParam);
			gridView.invalidate();
		}

	}

	/**
	 * Height of the part of the window that is still visible, from the window's visible display
	 * frame; the frame shrinks when something such as a soft keyboard covers the window.
	 */
	private int getVisibleHeight() {
		final Rect r = new Rect();
		layoutWatchView.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}

	/**
	 * Shows the grid 200 ms later, which through setGridVisibility also reloads history and hot
	 * words.
	 */
	private void showGridDelayed() {
		ThreadHandlers.getMainHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				setGridVisibility(View.VISIBLE);
			}
		}, 200L);
	}

	private void hideGrid() {
		setGridVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		context = null;
		activityStack.remove(this);
		super.onDestroy();
	}

	/**
	 * Runs only while Tracker is not enabled. The user id is the first non-empty value of: the
	 * extra "Source", the extra "source", the URI query "Source", the URI query "source", else
	 * "search|" plus the URI's inputMode parameter, which reads "search|null" when that parameter
	 * is missing. An absent or opaque URI sets nothing.
	 */
	protected void recordSource(final Intent intent) {
		if (!Tracker.isEnabled()) {
			String source = intent.getStringExtra("Source");
			if (!TextUtils.isEmpty(source)) {
				Tracker.setUserId(source);
			} else {
				source = intent.getStringExtra("source");
				if (!TextUtils.isEmpty(source)) {
					Tracker.setUserId(source);
				} else {
					final Uri uri = intent.getData();
					if (uri != null && uri.isHierarchical()) {
						source = uri.getQueryParameter("Source");
						if (TextUtils.isEmpty(source)) {
							source = uri.getQueryParameter("source");
							if (TextUtils.isEmpty(source)) {
								source = "search|" + uri.getQueryParameter("inputMode");
							}
						}
					}
					if (!TextUtils.isEmpty(source))
						Tracker.setUserId(source);

				}

			}
		}

	}

	/**
	 * Order matters here: views are found before initListeners binds them. The text watcher is
	 * added after handleIntent, so the setText("") there starts no lookup and clears no fields.
	 * The method ends by adding this instance to activityStack.
	 */
	@Override
	protected void setContentLayout() {
		recordSource(getIntent());
		setContentView(R.layout.activity_search);
		context = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		findViewById(R.id.search_view).setVisibility(View.VISIBLE);

		gridViewContainer = findViewById(R.id.grid_view_container);
		gridView = (SearchTagGridView) findViewById(R.id.grid_view);
		gridView.setCurPageName(getPageName());
		final HintClickListener hintClickListener = new HintClickListener();
		gridView.setOnItemClickListener(null);
		gridView.setClickListeners(hintClickListener, new TagLongClickListener(), new ClearHistoryClickListener(),
				new TagClickListener());

		autoCompleteList = (SearchAutoCompleteListView) findViewById(R.id.auto_complete_list);
		searchInput = (AutoCompleteTextView) findViewById(R.id.search_input);
		searchInput.setFilters(new InputFilter[] { new LengthLimitFilter(this, 50) });
		cancelButton = (ImageView) findViewById(R.id.search_cancel);
		headerSearch = findViewById(R.id.header_search);
		headerBack = findViewById(R.id.header_back);
		initListeners();
		initViewPager();
		// Runs once the views are found, so it also shows the grid with the history and hot words.
		handleIntent(getIntent());
		hasKeyword = !TextUtils.isEmpty(keyword);

		searchInput.addTextChangedListener(new TextWatcher() {

			// Last text a lookup was started for; retyping the same text starts no new task.
			private String lastInput = "";

			@Override
			public void afterTextChanged(final Editable editable) {

			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				if (s.length() > 0) {
					cancelButton.setVisibility(View.VISIBLE);

					final String curInput = s.toString();

					// While settingText is set, the list is hidden instead of loading suggestions.
					if (s.length() < 1 && !(s.length() == 1 && StringUtils.isChinese(curInput))
							|| settingText) {
						lastInput = "";
						autoCompleteList.setVisibility(View.GONE);
					} else {

						Logger.d(TAG, "LoadKeyWordsTask:  " + curInput);
						if (!TextUtils.equals(curInput, lastInput)) {
							lastInput = curInput;
							// An unfinished earlier lookup is cancelled, and
							// HintLoadTask.onPostExecute ignores cancelled tasks, so only the
							// latest text fills the list.
							if (hintTask != null && hintTask.getStatus() != BackgroundTask.Status.FINISHED)
								hintTask.cancel(true);
							hintTask = new HintLoadTask(curInput);
							hintTask.execute("");
						}

					}
				} else {
					cancelButton.setVisibility(View.GONE);
					autoCompleteList.setVisibility(View.GONE);
					lastInput = "";
					// Emptying the field brings the grid back, which reloads history and hot words
					// each time.
					setGridVisibility(View.VISIBLE);
				}

				// The first edit after a link-mode hint was set restores the default hint.
				if (!hintKeyword.equals("")) {
					searchInput.setHint(R.string.search_hint_default);
					hintKeyword = "";
				}
				submittedKeyword = "";
			}

		});
		focusSearchInput();

		searchInput.requestFocus();

		// The oldest entry is finished and removed before the add, so this instance ends up last
		// in the list.
		if (activityStack.size() > 1) {
			activityStack.get(0).finish();
			activityStack.remove(0);
		}

		activityStack.add(this);
	}

	/**
	 * Does nothing before the container is found. Showing the grid also sets the page name to
	 * "Search_hottag", starts a HistoryLoadTask and loads hot words from the settings held now;
	 * the task loads them again after SearchSettings.load. Hiding leaves the page name as it is.
	 */
	private void setGridVisibility(final int visibility) {
		if (gridViewContainer != null) {
			if (visibility == View.VISIBLE) {
				setPageName("Search_hottag");

				new HistoryLoadTask(this).execute();

				gridView.loadHotWords(SearchSettings.getRows(), SearchSettings.getEntries(),
						SearchSettings.getProperties());
			}
			gridView.setVisibility(visibility);
			gridViewContainer.setVisibility(visibility);
		}
	}

	private void initViewPager() {
		viewPager = (LeViewPager) findViewById(R.id.viewpager);
		viewPager.setEnableScroll(false);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * While resumed, reportPageEnd runs under the old name and reportPageStart under the new one.
	 */
	private void setPageName(final String pageName) {
		if (!pageName.equals(getPageName())) {
			if (resumed)
				reportPageEnd();
			this.pageName = pageName;
			if (resumed)
				reportPageStart();
		}
	}

	@Override
	protected String getPageName() {
		return pageName;
	}

	/**
	 * Keeps currentUrl and AppState's referer equal. Every search path and tag tap sets the URL
	 * through here.
	 */
	private void setUrl(final String url) {
		currentUrl = url;
		AppState.setReferer(url);
	}

	@Override
	protected String getReferer() {
		return currentUrl;
	}

	/**
	 * Hides the keyboard and pauses the results page before the base class pauses; onResume
	 * resumes the page after the base class resumes.
	 */
	@Override
	protected void onPause() {
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

		if (lazyPage != null)
			lazyPage.pause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lazyPage != null)
			lazyPage.resume();
	}

	/**
	 * Returns the field text URL-encoded through StringUtils.urlEncode, or an empty string when
	 * the field is empty; callers store it as the source word.
	 */
	public String getKeyword() {
		final String text = searchInput.getText().toString();
		return !TextUtils.isEmpty(text) ? StringUtils.urlEncode(text) : "";
	}

	/**
	 * With override false the word is always stored. With override true it is stored only while
	 * the grid page is current, so a search started from the results page keeps the earlier source
	 * word.
	 */
	private void setSourceWord(final String sourceWord, final boolean override) {
		if (!override || "Search_hottag".equals(pageName)) {
			this.sourceWord = sourceWord;
		}
	}

	private void saveSearchHistory(final String word) {
		new SaveHistoryTask().execute(word);

	}

	/**
	 * Backed by pages. Each SearchLoadView is both the page view and its key object, so
	 * isViewFromObject compares identity. POSITION_NONE makes every notifyDataSetChanged remove
	 * and re-add all pages, which showResults and handleIntent need in order to drop old results.
	 */
	public final class SearchPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return pages.size();

		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {

			container.removeView((View) object);

		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {

			container.addView(pages.get(position));
			return pages.get(position);

		}

		@Override
		public int getItemPosition(final Object object) {

			return POSITION_NONE;

		}

	}

	/**
	 * Loads recent searches and search settings in doInBackground, then fills the grid's history
	 * and hot words. The constructor stamps lastHistoryLoadTime, so creating a task, not running
	 * it, marks it as the newest.
	 */
	class HistoryLoadTask extends BackgroundTask<String, Void, Boolean> {

		private Context context;
		private long startTime = 0l;
		private long resultCount = 0l;
		private List<AppDraft> resultList = new ArrayList<AppDraft>();

		public HistoryLoadTask(final Context context) {
			this.context = context;
			lastHistoryLoadTime = System.currentTimeMillis();
			startTime = lastHistoryLoadTime;
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			boolean result = true;
			try {

				resultList.clear();
				resultCount = RecentSearches.loadRecent(context, resultList);
				SearchSettings.load(context);

			} catch (final Exception e) {
				Logger.error(TAG, e.toString());
				// onPostExecute does not check this flag, so after a failure the grid is still
				// updated with whatever was loaded.
				result = false;
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Only the most recently started load updates the grid. The hot words load here once
			// their settings have come in.
			if (startTime == lastHistoryLoadTime) {
				gridView.setSearchHistory(resultCount, resultList);
				gridView.loadHotWords(SearchSettings.getRows(), SearchSettings.getEntries(),
						SearchSettings.getProperties());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Clears all recent searches and then reloads history whether or not clearing failed, so the
	 * grid shows what storage holds.
	 */
	class ClearHistoryTask extends BackgroundTask<String, Void, Boolean> {

		private Context context;

		public ClearHistoryTask(final Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			boolean result = true;
			try {
				RecentSearches.clearRecent();

			} catch (final Exception e) {
				Logger.error(TAG, e.toString());
				result = false;
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			new HistoryLoadTask(context).execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * Removes one word from recent searches; an empty or null word skips both the removal and the
	 * reload.
	 */
	class DeleteHistoryTask extends BackgroundTask<String, Void, Boolean> {

		private Context context;
		private String wordToDelete = "";

		public DeleteHistoryTask(final Context context, final String word) {
			this.context = context;
			wordToDelete = word;
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			boolean result = true;
			try {
				if (!StringUtils.isEmptyOrNull(wordToDelete)) {
					RecentSearches.removeQuery(context, wordToDelete);
				}

			} catch (final Exception e) {
				Logger.error(TAG, e.toString());
				result = false;
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (!StringUtils.isEmptyOrNull(wordToDelete)) {
				new HistoryLoadTask(context).execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks for confirmation first; only the positive button tracks the action and starts
	 * ClearHistoryTask.
	 */
	class ClearHistoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			final Context context = view.getContext();

			AlertDialogs.createBuilder(context)
					.setTitle(context.getResources().getString(R.string.warm_inform))
					.setMessage(context.getResources().getString(R.string.confirm_clear_historyword))
					.setCancelable(true)
					.setNegativeButton(context.getResources().getString(R.string.inform_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(context.getResources().getString(R.string.inform_clear),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									Tracker.addPageParam("cleanSearchHistory", getPageName());
									new ClearHistoryTask(context).execute();
								}
							}).create().show();

		}
	}

	/**
	 * The view's tag must hold the AppDraft of a history entry, and its title is the word deleted.
	 * Returning true consumes the long press.
	 */
	class TagLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(final View view) {
			final Context context = view.getContext();
			final AppDraft draft = (AppDraft) view.getTag();
			AlertDialogs
					.createBuilder(context)
					.setTitle(context.getResources().getString(R.string.warm_inform))
					.setMessage(context.getResources().getString(R.string.confirm_delete_historyword))
					.setCancelable(true)
					.setNegativeButton(context.getResources().getString(R.string.inform_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(context.getResources().getString(R.string.inform_delete),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									Tracker.addPageParam("deleteSearchHistory", getPageName());
									new DeleteHistoryTask(context, draft.getTitle()).execute();
								}
							}).create().show();
			return true;
		}
	}

	/**
	 * Takes the word as its first parameter and ignores an empty one. It reads the activity's
	 * context field when it runs and always returns true.
	 */
	private final class SaveHistoryTask extends BackgroundTask<String, Void, Boolean> {

		public SaveHistoryTask() {

		}

		@Override
		protected Boolean doInBackground(final String... params) {

			if (!TextUtils.isEmpty(params[0]))
				RecentSearches.saveQuery(context, params[0]);
			return true;
		}
	}

	/**
	 * Opens a hot tag. The keyboard is hidden, the tap is tracked with its word and category, and
	 * the URL is set to the search URL with the UTF-8 encoded word, which stays empty if encoding
	 * fails. A tag with its own link opens that link; otherwise the search URL just set is opened.
	 */
	class TagClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			try {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				final HotTag tag = (HotTag) view.getTag(R.id.hotword_textview_hotword_tag);

				String encodedKeyword = "";
				try {
					encodedKeyword = URLEncoder.encode(tag.getWord(), "UTF-8");
				} catch (final UnsupportedEncodingException e) {
				}

				final ContentValues vs = new ContentValues();
				vs.put("skw", tag.getWord());
				vs.put("category", tag.getCategory());
				Tracker.sendPageParams("clickSearchTag", getPageName(), vs);

				setUrl(AppLinks.getSearchUrl() + "?keywords=" + encodedKeyword);

				if (!StringUtils.isEmptyOrNull(tag.getLink())) {
					IntentLauncher.openUri(context, tag.getLink());
				} else {
					final Bundle bundle = new Bundle();
					bundle.putString("switchToTabCode", tag.getCategory());
					IntentLauncher.openUri(context, currentUrl);
				}
			} catch (final Exception e) {
				Logger.warn(TAG, "", e);
			}
		}
	}

	/**
	 * Builds suggestions for one input string. Keyword matches come first, then recent searches
	 * suggested against the titles of ranked matches, and mergeHintResults combines the two. Any
	 * exception yields null, which onPostExecute ignores.
	 */
	class HintLoadTask extends BackgroundTask<String, Void, List<AppDraft>> {

		private String keyword = "";

		public HintLoadTask(final String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected List<AppDraft> doInBackground(final String... params) {

			List<AppDraft> hintList = null;
			try {
				List<AppDraft> matched = KeywordSuggestions.getKeywords(context, keyword);
				final List<String> localAutocompleteTitles = collectLocalWords(matched);
				final List<AppDraft> recentHints = RecentSearches.suggest(context, keyword,
						localAutocompleteTitles);
				hintList = mergeHintResults(matched, recentHints);
			} catch (final Exception e) {
				Logger.error(TAG, "", e);
			}
			return hintList;
		}

		/**
		 * Collects lowercased, highlight-stripped titles of matches with a nonzero rank only;
		 * collectAllWords does the same for every item.
		 */
		private List<String> collectLocalWords(final List<AppDraft> matched) {
			final List<String> localAutocompleteTitles = new ArrayList<String>();
			AppDraft item;
			for (int i = 0; i < matched.size(); i++) {
				item = matched.get(i);
				if (item.getRank() != 0)
					localAutocompleteTitles.add(StringUtils.stripHighlight(item.getTitle().toLowerCase()));
			}
			return localAutocompleteTitles;
		}

		private List<String> collectAllWords(final List<AppDraft> matched) {
			final List<String> localAutocompleteTitles = new ArrayList<String>();
			AppDraft item;
			for (int i = 0; i < matched.size(); i++) {
				item = matched.get(i);
				localAutocompleteTitles.add(StringUtils.stripHighlight(item.getTitle().toLowerCase()));
			}
			return localAutocompleteTitles;
		}

		/**
		 * Ranked items from hintList come first, up to the first rank-0 item. All of recentHints
		 * follows, then the remaining hintList items whose lowercased, highlight-stripped title is
		 * not in recentHints. Ranked items after the first rank-0 item are also subject to that title
		 * check. A null or empty hintList returns recentHints as is, even null. An empty recentHints
		 * returns hintList unchanged.
		 */
		private List<AppDraft> mergeHintResults(final List<AppDraft> hintList,
				final List<AppDraft> recentHints) {
			List<AppDraft> result = hintList;
			if (hintList == null || hintList.isEmpty()) {
				result = recentHints;
			} else if (recentHints != null && !recentHints.isEmpty()) {

				final List<AppDraft> mergedList = new ArrayList<AppDraft>();
				int i;
				for (i = 0; i < hintList.size(); i++) {
					final AppDraft item = hintList.get(i);
					if (item.getRank() == 0) {
						break;
					}
					mergedList.add(item);

				}

				// Example: hintList [A rank 2, B rank 0, C rank 3] and recentHints [R], where R's
				// cleaned title equals B's, gives [A, R, C]. A comes before the first rank-0 item,
				// B is dropped as a duplicate, and C is kept.
				mergedList.addAll(recentHints);

				final List<String> localTitles = collectAllWords(recentHints);
				for (; i < hintList.size(); i++) {
					final AppDraft item = hintList.get(i);

					final String title = StringUtils.stripHighlight(item.getTitle().toLowerCase());
					if (!localTitles.contains(title))
						mergedList.add(item);

				}
				result = mergedList;
			}
			return result;

		}

		/**
		 * The list is refreshed only for a result that is not cancelled, null or empty. It is
		 * shown only while the field has text and the grid page is current, so suggestions that
		 * arrive after a search are set but not shown. An empty result leaves the list as it was.
		 */
		@Override
		protected void onPostExecute(final List<AppDraft> hintList) {
			if (!isCancelled() && hintList != null) {
				try {
					if (!hintList.isEmpty()) {
						final View.OnClickListener hintClickListener = new HintClickListener();
						autoCompleteList.setSuggestions(hintList, hintClickListener);
						String text = "";
						if (searchInput.getText().length() > 0)
							text = searchInput.getText().toString();
						if (text.length() < 1)
							autoCompleteList.setVisibility(View.GONE);
						else {
							if ("Search_hottag".equals(pageName))
								autoCompleteList.setVisibility(View.VISIBLE);
						}

					}
				} catch (final Exception e) {

				}
			}
		}

	}

	private class HintClickListener implements View.OnClickListener {

		/**
		 * Drops a trailing "#" followed by digits, so "abc#42" becomes "abc". Text without that
		 * ending, and empty or null text, comes back unchanged.
		 */
		private String stripTrailingId(String referTag, final String keyword) {
			if (!TextUtils.isEmpty(referTag)) {
				final Pattern pattern = Pattern.compile("^(.*)(#\\d+)$");
				final Matcher matcher = pattern.matcher(referTag);

				if (matcher.find()) {
					referTag = matcher.group(1);
					matcher.group(2);
				}
			}

			return referTag;
		}

		/**
		 * The row's tags supply the AppDraft, the refer tag and the adapter position, and nothing
		 * is searched unless the row has a hint. The refer tag, stripped of its id, becomes the
		 * URL, and its jumpMode parameter sets the jump mode. The search uses the row's visible
		 * app_name text, trimmed, in associate mode; a rank-1 hint sets the input mode to
		 * "history". Any failure, such as a missing position tag, is logged.
		 */
		@Override
		public void onClick(final View view) {
			try {

				final TextView appName = (TextView) view.findViewById(R.id.app_name);

				final AppDraft hint = (AppDraft) view.getTag();
				final String keyword = getKeyword();
				final String referTag = stripTrailingId((String) view.getTag(R.id.refer_tag), keyword);

				final int position = (Integer) view.getTag(R.id.adaptor_position_tag);

				if (hint != null) {
					setSourceWord(keyword, false);
					final ContentValues vs = new ContentValues();
					vs.put("word", StringUtils.stripHighlight(hint.getTitle()));
					vs.put("pos", position);
					vs.put("word_type", modeName(hint.getRank()));

					Tracker.sendPageParams("HintWordsClick", getPageName(), vs);

					final Uri referUri = Uri.parse(referTag);
					final String jumpmode = referUri.getQueryParameter("jumpMode");

					if (!TextUtils.isEmpty(jumpmode)) {
						jumpMode = jumpmode;
					} else {
						jumpMode = "";
					}

					setUrl(referTag);

					if (appName != null && appName.getText() != null) {
						if (hint.getRank() == 1)
							inputMode = "history";
						else
							inputMode = "associate";

						search(appName.getText().toString().trim(), "associate");
					}
				}
			} catch (final Exception e) {
				Logger.error(TAG, "failed to search item", e);
			}

		}

	}

	/**
	 * Caps the field at maxLength characters and shows a toast with the limit whenever input is
	 * cut or refused.
	 */
	public static class LengthLimitFilter implements InputFilter {

		private int maxLength;
		private Context context;

		public LengthLimitFilter(final Context context, final int max) {
			this.context = context;
			maxLength = max;
		}

		@Override
		public CharSequence filter(final CharSequence source, final int start, final int end,
				final Spanned dest, final int dstart, final int dend) {
			// 默认情况下，返回null表示，dest里的字符不动，原样保存。
			CharSequence result = null;
			// 先算算还能输多少个。
			final int keep = maxLength - (dest.length() - (dend - dstart));
			if (keep <= 0) {
				// 够了，超出了，一个都不要，返回空串表示不保存。
				showLengthWarning();
				result = "";
			} else if (keep >= end - start) {
				// 条件和默认一样
			} else {

				showLengthWarning();

				// Example: pasting 5 characters with keep 2 gives cut = start + 2. If the second
				// kept character is a high surrogate, cut drops back by one so the pair is not
				// split, and one character is kept.
				int cut = start + keep;
				// 如果被删除的位置，是个高位，也是，不保存。
				if (Character.isHighSurrogate(source.charAt(cut - 1)) && --cut == start) {
					result = "";
				} else {
					// 返回截取后要保留的部分。
					result = source.subSequence(start, cut);
				}
			}
			return result;
		}

		private void showLengthWarning() {
			CustomToast.createWithText(
					context,
					context.getResources().getString(R.string.search_input_length_hint,
							"" + maxLength),
					Toast.LENGTH_SHORT).show();
		}

	}
}
