/*
 * Hosts the home screen: three pages (discover, top, category) in a pager with a custom tab strip,
 * plus a header and an update prompt. On the first resume, initViews either shows a one-time guide
 * or goes straight to initMainContent. Both paths run loadContent on an idle pass, which inflates
 * the tab layout once and builds the pages. Which tab opens first comes from the "tab" query
 * parameter of the intent data. The selected page is paused and resumed together with the
 * activity, and other pages are initialized on a short delay. Back from any tab but the first
 * returns to it; from the first it finishes.
 */
package com.alrotra.in.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.image.ImageUtil;
import com.alrotra.in.manager.VisitReporter;
import com.alrotra.in.manager.upgrade.UpdateManager;
import com.alrotra.in.manager.upgrade.UpdateNotifier;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.service.AppUsageIntentService;
import com.alrotra.in.ui.listener.DebouncedClickListener;
import com.alrotra.in.ui.view.ContentView;
import com.alrotra.in.ui.view.ErrorView;
import com.alrotra.in.ui.view.GuideView;
import com.alrotra.in.ui.view.HeaderViewMain;
import com.alrotra.in.ui.view.LeViewPager;
import com.alrotra.in.ui.view.MainTopView;
import com.alrotra.in.ui.view.UpgradePromptView;
import com.alrotra.in.ui.view.lazyload.CategoryListView;
import com.alrotra.in.ui.view.lazyload.DiscoverListView;
import com.alrotra.in.ui.view.lazyload.LazyLoadView;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.RetryRequest;
import com.alrotra.in.g.ScreenUtils;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.g.Tracker;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private RelativeLayout mainLayout;
    private FrameLayout contentLayout;
    private boolean viewsInitialized;
    private GuideView guideView;
    private ContentView loadingView;
    private ErrorView placeholderView;
    private View toggleView;
    private LeViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private SmartTabLayout tabLayout;
    private RelativeLayout contentRoot;
    /**
     * Last "tab" query value seen. It is kept across intents that carry no data URI.
     */
    private String tabParam;
    private boolean contentInflated = false;
    /**
     * Filled by buildPages in the same order as the tab arrays, and read by the adapter for count
     * and views.
     */
    private List<LazyLoadView> pages = new ArrayList<LazyLoadView>();
    /**
     * Non-starting pages queued for delayed init. buildPages appends to it and never clears it.
     */
    private List<LazyLoadView> pendingPages = new ArrayList<LazyLoadView>();
    private final int startIndex = 0;
    /**
     * Index of the selected page, or -1 before any selection. Each use checks it against
     * pages.size().
     */
    private int selectedPage = -1;
    /**
     * tabIcons, tabTitles and tabKeys are parallel by index and must stay in the same order as the
     * pages added in buildPages.
     */
    private final int[] tabIcons = {
            R.drawable.main_tab_discover_selector,
            R.drawable.main_tab_top_selector,
            R.drawable.main_tab_category_selector};

    private final int[] tabTitles = {
            R.string.main_tab_title_discover,
            R.string.main_tab_title_top,
            R.string.main_tab_title_category};

    private final String[] tabKeys = {
            "discover",
            "top",
            "category"};
    private UpgradePromptView apkStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // For a URI such as ...?tab=top, tabParam becomes "top" and buildPages later starts on
            // index 1.
            tabParam = uri.getQueryParameter("tab");
        }
        AmsSession.refreshConfig(getApplicationContext());
        Tracker.onLaunch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent below reads the new data.
        setIntent(intent);
        Uri uri = getIntent().getData();

        if (uri != null) {
            tabParam = uri.getQueryParameter("tab");
        }

        // Switching is possible only once pages exist. Before that, the kept tabParam is applied
        // when buildPages runs. An unknown key leaves the current page as it is.
        if (!StringUtils.isEmptyOrNull(tabParam) && pages.size() > 0) {
            int page = -1;
            for (int i = 0, len = tabKeys.length; i < len; i++) {
                if (TextUtils.equals(tabKeys[i], tabParam)) {
                    page = i;
                    break;
                }
            }
            if (page != -1) {
                viewPager.setCurrentItem(page);
            }
        } else {
            return;
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        // super.onResume sets resumed to true before resumeCurrentPage runs, so the selected page
        // gets resume() here.
        super.onResume();
        AppState.setLastTarget(getPageName());
        // Runs its setup only once. Later resumes just resume the current page.
        initViews();
        resumeCurrentPage();
    }

    @Override
    protected void onPause() {
        // The page is paused while resumed is still true, before the base class clears it.
        pauseCurrentPage();
        super.onPause();
    }

    /**
     * Left empty, so the base class's tracker resume and pause events are not sent for this
     * screen.
     */
    @Override
    protected void reportPageStart() {

    }

    @Override
    protected void reportPageEnd() {

    }

    @Override
    protected void onDestroy() {
        // Pages are released before the list is cleared. The update receiver is removed so local
        // broadcasts stop reaching a destroyed activity.
        for (LazyLoadView page : pages) {
            page.release();
        }
        unregisterApkReceiver();
        pages.clear();
        Tracker.onLeave();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled = handleBackKey();
            if (handled) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackKey() {
        // Index 0 is the first tab. On any other valid tab Back switches to it; otherwise the
        // activity finishes. Because true is returned in both cases, BaseActivity.handleBack and
        // its return-target logic are never reached from this screen.
        if (selectedPage >= 0 && selectedPage < pages.size()
                && selectedPage != 0) {
            // The switch is posted to the main handler rather than done inside the key event.
            ThreadHandlers.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0);
                }
            });
        } else {
            finish();
        }
        return true;
    }

    private void scheduleDelayedTasks() {
        // The update check is scheduled after 5 s and the usage service after 10 s, counted from
        // when the pages are built.
        long delay = 5 * 1000;
        ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateManager.scheduleCheck(1);
            }
        }, delay);
        ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUsageIntentService.startIfOnline(AppState.getAppContext());
            }
        }, 2 * delay);
    }

    private void initViews() {
        if (!viewsInitialized) {
            viewsInitialized = true;

            getWindow().setBackgroundDrawableResource(R.color.white);
            statusBarPlaceholder = findViewById(R.id.statusbar_placeholder);
            mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
            contentLayout = (FrameLayout) findViewById(R.id.layout_content);
            updateStatusBar();
            // The guide is shown only while AppPrefs reports it has not been shown. Either branch
            // ends in initMainContent.
            if (AppPrefs.isGuideShowed()) {
                initMainContent();
            } else {
                showGuideView();
            }
        }
    }

    private void showGuideView() {
        // Returning false from queueIdle removes the handler, so this runs once, when the main
        // queue first goes idle.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                new RetryRequest(TAG + "_loadGuideView").newThread(new Runnable() {
                    @Override
                    public void run() {
                        // Radii are 5 dp converted to pixels for the first four entries and 0 for
                        // the last four. The two bitmaps are decoded off the main thread.
                        final int r = ScreenUtils.dpToPx(MainActivity.this, 5);
                        final float[] radii = {r, r, r, r, 0, 0, 0, 0};
                        final Resources resources = getResources();
                        final Drawable drawable1 = ImageUtil.toRoundedDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.guideview_top1), radii);
                        final Drawable drawable2 = ImageUtil.toRoundedDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.guideview_top2), radii);

                        ThreadHandlers.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Recorded as shown once the images are ready, so the guide is not
                                // shown again on a later launch.
                                AppPrefs.markGuideShown();
                                // The null check prevents adding a second guide view and starting
                                // content loading twice.
                                if (guideView == null) {
                                    guideView = new GuideView(MainActivity.this);
                                    guideView.setDrawables(drawable1, drawable2);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    // Placed below the status bar placeholder, covering the rest
                                    // of the main layout.
                                    lp.addRule(RelativeLayout.BELOW, R.id.statusbar_placeholder);
                                    mainLayout.addView(guideView, lp);
                                    initMainContent();
                                }
                            }
                        });
                    }
                }).start();
                return false;
            }
        });
    }

    private void initMainContent() {
        // Deferred to an idle pass so the first frame can draw before the tabs and pages are
        // built.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                showLoadingView();
                hidePlaceholder();
                // loadContent hides the loading view again at its start, so it is visible only
                // until this same pass finishes.
                MainActivity.this.loadContent();
                return false;
            }
        });
    }

    private void showLoadingView() {
        // Created lazily and added once to the content frame. Later calls only make it visible
        // again.
        if (loadingView == null) {
            loadingView = new ContentView(this);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentLayout.addView(loadingView, fl);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void hidePlaceholder() {
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }
    }

    private void loadContent() {
        hideLoadingView();
        hidePlaceholder();
        setupTabs();
        buildPages();
    }

    private void setupTabs() {
        // The content stub is inflated once. Later loads reuse the same tabs, pager and adapter.
        if (!contentInflated) {
            contentInflated = true;
            final ViewStub stub = (ViewStub) findViewById(R.id.main_content_stub);
            if (stub != null) {
                stub.inflate();
                stub.setVisibility(View.VISIBLE);
                contentRoot = (RelativeLayout) findViewById(R.id.main_content_layout);
                // Update prompts are placed in contentRoot, so they are received from here on.
                registerApkReceiver();
                tabLayout = (SmartTabLayout) findViewById(R.id.tabs);
                final Resources resources = getResources();
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Tab views come from main_tab_icon_layout, with the icon and title taken from the
                // parallel arrays at the tab's position.
                tabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
                    @Override
                    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                        final View tabView = inflater.inflate(R.layout.main_tab_icon_layout, container, false);
                        final ImageView iv = (ImageView) tabView.findViewById(R.id.tab_iv);
                        final TextView tv = (TextView) tabView.findViewById(R.id.tab_tv);
                        // An out-of-range position throws only in a debuggable build.
                        // Otherwise an empty tab view is returned.
                        if (position >= 0 && position < tabIcons.length) {
                            iv.setImageDrawable(resources.getDrawable(tabIcons[position]));
                            tv.setText(tabTitles[position]);
                        } else if (AppState.isDebugLogging()) {
                            throw new IllegalStateException("Invalid position: " + position);
                        }
                        return tabView;
                    }

                    @Override
                    public void a() {
                    }
                });

                viewPager = (LeViewPager) findViewById(R.id.pager);
                // Swiping is disabled, so pages change only through the tabs or setCurrentItem
                // calls.
                viewPager.setEnableScroll(false);
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        MainActivity.this.onPageSelected(position);
                    }
                });
                pagerAdapter = new MainPagerAdapter();
                viewPager.setAdapter(pagerAdapter);
                // A 4 dp margin is converted to pixels for the current display density.
                final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                viewPager.setPageMargin(pageMargin);
                tabLayout.setViewPager(viewPager);
                HeaderViewMain headerView = (HeaderViewMain) findViewById(R.id.header_view);
                // The debounced listener opens AboutUsActivity from the header's manage button.
                headerView.setHeaderManageClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        Intent intent = new Intent(MainActivity.this, AboutUsActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Pauses the previous page and clears the VisitReporter record only if a page was actually
     * selected. Then it stores the new index and resumes that page.
     */
    private void onPageSelected(int position) {
        pauseCurrentPage();
        if (selectedPage >= 0 && selectedPage < pages.size()) {
            VisitReporter.clearReported();
        }
        selectedPage = position;
        resumeCurrentPage();
    }

    private void pauseCurrentPage() {
        if (selectedPage >= 0 && selectedPage < pages.size()) {
            final LazyLoadView page = pages.get(selectedPage);
            page.pause();
        }
    }

    private void resumeCurrentPage() {
        if (selectedPage >= 0 && selectedPage < pages.size()) {
            final LazyLoadView page = pages.get(selectedPage);
            // init() is called on every resume. resume() is called only while the activity is
            // resumed, so a selection made before onResume just initializes the page.
            page.init();
            if (resumed)
                page.resume();
        }
    }

    private void buildPages() {
        // Rebuilt from scratch on each load. The adapter's POSITION_NONE makes the pager drop its
        // old views.
        pages.clear();
        pages.add(new DiscoverListView(this));
        pages.add(new MainTopView(this));
        pages.add(new CategoryListView(this));

        // This local shadows the field of the same name. An unknown or missing tab key falls back
        // to 0.
        int startIndex = 0;
        if (!StringUtils.isEmptyOrNull(tabParam)) {
            for (int i = 0, len = tabKeys.length; i < len; i++) {
                if (TextUtils.equals(tabKeys[i], tabParam)) {
                    startIndex = i;
                    break;
                }
            }
        }
        // Rebinding after the pages exist lets the tab strip create one tab view per page.
        tabLayout.setViewPager(viewPager);
        pagerAdapter.notifyDataSetChanged();
        final int currentItem = viewPager.getCurrentItem();
        // ViewPager fires its selection callback only when the item changes, so onPageSelected is
        // called directly when it stays the same, e.g. for index 0 at start.
        viewPager.setCurrentItem(startIndex);
        // With 3 pages the limit is (3 + 2) / 2 = 2, so the pager keeps the other two pages alive
        // from any selected index.
        viewPager.setOffscreenPageLimit((pages.size() + 2) / 2);
        if (currentItem == startIndex) {
            onPageSelected(startIndex);
        }

        for (int i = 0; i < pages.size(); i++) {
            if (i != startIndex) {
                pendingPages.add(pages.get(i));
            }
        }

        // Pending pages are initialized 300 ms apart. With tabParam "category", discover inits at
        // 300 ms and top at 600 ms.
        long delay = 300;
        for (int i = 0; i < pendingPages.size(); i++) {
            final LazyLoadView page = pendingPages.get(i);
            ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    page.init();
                }
            }, (i + 1) * delay);
        }

        // The update and usage tasks are timed from when the pages exist.
        scheduleDelayedTasks();
    }

    @Override
    protected String getReferer() {
        return AppLinks.getMainUrl();
    }

    @Override
    protected String getPageName() {
        return "Main";
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == toggleView.getId()) {
            reload();
        }
    }

    private void reload() {
        initMainContent();
    }

    public class MainPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return MainActivity.this.pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab text comes from the custom tab views, so the adapter title stays empty.
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every item as changed, so notifyDataSetChanged re-instantiates all pages from
            // the current list.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View page = MainActivity.this.pages.get(position);
            try {
                // A page view that still has a parent throws here. The error is logged and the
                // same view is still returned as the item.
                container.addView(page);
            } catch (IllegalStateException e) {
                Logger.error(TAG, "", e);
            }
            return page;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tab height is re-read from resources for the new configuration. Rebinding the pager
        // rebuilds the tab views.
        if (tabLayout != null) {
            ViewGroup.LayoutParams lp = tabLayout.getLayoutParams();
            if (lp != null) {
                lp.height = getResources().getDimensionPixelSize(R.dimen.main_tab_height);
            }
            if (viewPager != null) {
                tabLayout.setViewPager(viewPager);
            }
        }
    }

    private UpgradePromptView getApkStatusView(Context context) {
        // Created on first use and placed in contentRoot above the tabs. The receiver is
        // registered only after contentRoot is set, so contentRoot exists here.
        if (apkStatusView == null) {
            apkStatusView = new UpgradePromptView(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ABOVE, R.id.tabs);
            contentRoot.addView(apkStatusView, lp);
        }
        return apkStatusView;
    }

    public class ApkCheckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "receive " + (intent != null ? intent.getAction() : ""));
            UpgradePromptView view = getApkStatusView(MainActivity.this);
            if (intent != null && view != null) {
                // A missing flag counts as false and shows the download prompt. When the flag is
                // true, the install prompt is shown.
                boolean apkOk = intent.getBooleanExtra("KEY_PROMPT_PARAM_IS_APK_OK", false);
                UpdateInfo updateInfo = UpdateInfo.fromIntent(intent);
                if (apkOk) {
                    view.showInstallPrompt(updateInfo);
                } else {
                    view.showDownloadPrompt(updateInfo);
                }
            }
        }
    }

    private void registerApkReceiver() {
        // The null check keeps registration to one receiver, and unregisterApkReceiver resets it
        // so registration can happen again.
        if (apkReceiver == null) {
            apkReceiver = new ApkCheckReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(UpdateNotifier.ACTION_PROMPT_SELF_UPDATE);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(apkReceiver, filter);
        }
    }

    private void unregisterApkReceiver() {
        if (apkReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(apkReceiver);
            apkReceiver = null;
        }
    }

    /**
     * Non-null only between registerApkReceiver and unregisterApkReceiver.
     */
    private ApkCheckReceiver apkReceiver;

}
