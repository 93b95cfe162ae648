/*
 * Home top screen that loads a menu of item groups, builds one tab page per usable group, and
 * moves the tab lifecycle along as the user pages. init inflates the pager and tab strip once and
 * calls refresh; the base class's request yields a MenuResult that onResult hands to handleResult.
 * updateMenu rebuilds the tabs when the list changes, and otherwise only updates the default tab's
 * category. currentIndex records the tab that was last resumed, and ensurePage pauses it before it
 * resumes the next one; the other tabs are initialized later through delayed posts on the main
 * handler.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrotra.in.R;
import com.alrotra.in.api.MenuRequest;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.ItemGroup;
import com.alrotra.in.g.Logger;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.in.manager.VisitReporter;
import com.alrotra.in.ui.view.lazyload.LazyLoadView;
import com.alrotra.in.ui.view.lazyload.MainTopLoadView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class MainTopView extends LazyLoadView {

    private static final String TAG = MainTopView.class.getSimpleName();

    private LeViewPager viewPager;
    private SmartTabLayout tabLayout;

    /**
     * menuItems and tabLoaders run in parallel: index i in each is the same tab, and the adapter
     * reads both.
     */
    private List<ItemGroup> menuItems = new ArrayList<ItemGroup>();
    /**
     * Raw server list from the last result, including groups skipped for empty names; used only to
     * tell whether the menu changed.
     */
    private List<ItemGroup> lastLoadedItems = new ArrayList<ItemGroup>();
    private List<MainTopLoadView> tabLoaders = new ArrayList<MainTopLoadView>();
    /**
     * Tabs other than the default, initialized later by staggered posts.
     */
    private List<MainTopLoadView> pendingLoaders = new ArrayList<MainTopLoadView>();
    /**
     * Index into tabLoaders of the first group flagged selected; set to 0 when no group is
     * flagged.
     */
    private int defaultIndex = -1;
    /**
     * Stays -1 until the first ensurePage; the pause and resume helpers check its bounds before
     * use.
     */
    private int currentIndex = -1;

    private MainPagerAdapter pagerAdapter;
    private boolean viewCreated;
    /**
     * Makes repeated init calls do nothing after the first.
     */
    private volatile boolean initialized = false;

    private View tabsLayout;

    /**
     * Each page is the prebuilt MainTopLoadView itself, so isViewFromObject compares by identity
     * and instantiateItem adds no new view.
     */
    public class MainPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            return menuItems.get(position).subtitle;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = tabLoaders.get(position);
            // addView throws IllegalStateException if the loader still has a parent; the error is
            // logged and the same view is still returned as the page.
            try {
                container.addView(view);
            } catch (IllegalStateException e) {
                Logger.error(TAG, "", e);
            }

            return view;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged drop and re-create every page, which is needed
         * because updateMenu replaces the whole loader list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public MainTopView(Context context) {
        super(context);
    }

    @Override
    public void init() {
        if (!initialized) {
            Logger.debug(TAG, "initForLoad(, v:" + this.toString());
            initialized = true;
            initViews();
            refresh();
        }
    }

    @Override
    public void resume() {
        // resumed belongs to the base class; the guard stops repeated resume calls from resuming
        // the current tab twice.
        if (!resumed) {
            resumed = true;
            Logger.info(TAG, "resume( v:" + this.toString());

            resumeCurrent();
        }
    }

    @Override
    public void pause() {
        if (resumed) {
            resumed = false;
            Logger.info(TAG, "pause( v:" + this.toString());
            pauseCurrent();
        }
    }

    @Override
    public void release() {

    }

    @Override
    protected String getCacheId() {
        // The key joins the result class name with the page name, for example
        // "…MenuResult_MainTop", before CacheStore turns it into a key.
        return CacheStore.cacheKey(MenuRequest.MenuResult.class.getName() + "_" + getCurPageName());
    }

    @Override
    public String getCurPageName() {
        return "MainTop";
    }

    @Override
    public String getReferer() {
        return AppLinks.getTopUrl();
    }

    @Override
    protected void initViews() {
        // Keeps the layout from being inflated a second time if initViews runs again.
        if (!viewCreated) {
            viewCreated = true;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.main_top_view_layout, this, true);

            tabsLayout = findViewById(R.id.tabs_layout);
            tabLayout = (SmartTabLayout) findViewById(R.id.tabs);
            viewPager = (LeViewPager) findViewById(R.id.pager);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int index) {
                    // A swipe and a tap on the tab strip both arrive here, so pausing and resuming
                    // tabs goes through one path.
                    ensurePage(index);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            pagerAdapter = new MainPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            // The strip is bound after the adapter is set, because it reads its titles from
            // getPageTitle.
            tabLayout.setViewPager(viewPager);
        }
    }

    @Override
    protected void hideContent() {
        if (tabsLayout != null) {
            tabsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showContent() {
        hideAll();
        if (tabsLayout != null) {
            tabsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected BaseRequest createRequest() {
        return new MenuRequest(context);
    }

    @Override
    protected CacheableResponse createParser() {
        return new MenuRequest.MenuResult(false);
    }

    @Override
    public void onResult(int statusCode, BaseResponse response) {
        if (response instanceof MenuRequest.MenuResult) {
            handleResult(statusCode, (MenuRequest.MenuResult) response);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tabLayout != null) {
            // Binding again makes the tab strip rebuild its tab views for the new configuration.
            tabLayout.setViewPager(viewPager);
        }
    }

    /**
     * An error or an empty result is shown only while no menu has been loaded yet. A failed
     * refresh after tabs exist leaves the old tabs on screen.
     */
    protected void handleResult(int statusCode, MenuRequest.MenuResult response) {
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (menuItems.isEmpty()) {
                showError();
            }
        } else {
            List<ItemGroup> items = response.getGroups();
            if (items == null || items.isEmpty()) {
                if (menuItems.isEmpty()) {
                    showEmpty();
                }
            } else {
                showContent();
                updateMenu(items);
            }
        }
    }

    /**
     * Compares element by element with equals, so order counts: [A, B] and [B, A] are not the
     * same.
     */
    private boolean sameItems(List<ItemGroup> first, List<ItemGroup> second) {
        if (first.size() == second.size()) {
            int size = first.size();
            for (int i = 0; i < size; i++) {
                if (!first.get(i).equals(second.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void updateMenu(List<ItemGroup> items) {
        // The check uses the raw lastLoadedItems rather than menuItems, so groups skipped for
        // empty names still take part in it.
        if (sameItems(items, lastLoadedItems)) {
            // same menu as before: only refresh the category shown on the default tab
            if (defaultIndex >= 0 && defaultIndex < menuItems.size()) {
                MainTopLoadView loader = tabLoaders.get(defaultIndex);
                // The match goes by title instead of position, because skipped groups can make
                // indexes in items differ from indexes in menuItems.
                String old = menuItems.get(defaultIndex).title;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    ItemGroup group = items.get(i);
                    if (TextUtils.equals(group.title, old)) {
                        loader.updateCategory(group);
                        break;
                    }
                }
            }
        } else {
            // A changed menu throws away all loaders; pages already added are removed through
            // POSITION_NONE when the adapter is notified.
            menuItems.clear();
            tabLoaders.clear();
            pendingLoaders.clear();
            defaultIndex = -1;

            int size = items.size();
            int tabIndex =0;
            for (int i = 0; i < size; i++) {
                ItemGroup group = items.get(i);
                String menuName = group.subtitle;
                String menuCode = group.title;
                // Groups with an empty subtitle or title get no tab and do not advance tabIndex.
                if (TextUtils.isEmpty(menuName) || TextUtils.isEmpty(menuCode)) {
                    Logger.error(TAG, "menuName menuCode from server is emtpy");
                    continue;
                }

                // tabIndex counts only kept groups, so defaultIndex matches tabLoaders. Example:
                // [X with empty name, Y, Z selected] gives Y tab 0 and Z tab 1, so defaultIndex is
                // 1.
                if (defaultIndex < 0 && group.selected) {
                    defaultIndex = tabIndex;
                }
                menuItems.add(group);

                MainTopLoadView loader = new MainTopLoadView(context, group);
                tabLoaders.add(loader);
                // If no group is selected, defaultIndex is still -1 here, so every tab goes into
                // pendingLoaders, including tab 0, which later becomes the default.
                if (tabIndex != defaultIndex) {
                    pendingLoaders.add(loader);
                }
                tabIndex++;
            }

            if (tabLoaders.size() > 0) {
                // The strip is bound again so that it shows the new titles.
                tabLayout.setViewPager(viewPager);
                pagerAdapter.notifyDataSetChanged();
                if (defaultIndex >= tabLoaders.size()) {
                    defaultIndex = tabLoaders.size() - 1;
                }
                // When no group was flagged selected, the first tab becomes the default.
                if (defaultIndex < 0) {
                    defaultIndex = 0;
                }
                viewPager.setCurrentItem(defaultIndex, false);

                // Integer math: 5 tabs give (5+2)/2 = 3 pages kept on each side, and 1 tab gives
                // 1, so most tabs stay attached once created.
                int limit = (tabLoaders.size() + 2) / 2;
                viewPager.setOffscreenPageLimit(limit);
                // Called directly because setCurrentItem does not report a page selection when the
                // index equals the current item, which would leave the default tab never resumed.
                ensurePage(defaultIndex);

                // initialize the other tabs one after another, 300 ms apart
                for (int i = 0; i < pendingLoaders.size(); i++) {
                    final MainTopLoadView loader = pendingLoaders.get(i);
                    // Each post holds its loader, so a post still runs on its loader even if a
                    // later result has rebuilt the menu in the meantime.
                    ThreadHandlers.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loader.init();
                        }
                    }, (i + 1) * 300L);
                }

            } else {
                showEmpty();
            }
        }

        // Stored in both branches, so the next result is always compared with the latest list.
        lastLoadedItems.clear();
        lastLoadedItems.addAll(items);
    }

    /**
     * The old tab is paused before currentIndex changes, because pauseCurrent reads the index.
     */
    private void ensurePage(int i) {
        pauseCurrent();

        // The reported state is cleared only when leaving a valid tab, not when the first tab is
        // selected.
        if (currentIndex >= 0 && currentIndex < tabLoaders.size()) {
            VisitReporter.clearReported();
        }
        currentIndex = i;
        resumeCurrent();
    }

    /**
     * Checks bounds because currentIndex can outlive a rebuild that left fewer tabs.
     */
    private void pauseCurrent() {
        if (currentIndex >= 0 && currentIndex < tabLoaders.size()) {
            MainTopLoadView loader = tabLoaders.get(currentIndex);
            if (loader != null) {
                loader.pause();
            }
        }
    }

    private void resumeCurrent() {
        if (currentIndex >= 0 && currentIndex < tabLoaders.size()) {
            MainTopLoadView loader = tabLoaders.get(currentIndex);
            if (loader != null) {
                // init runs whenever a tab becomes current. resume runs only while this view is
                // resumed, so a hidden MainTopView starts tabs without resuming them.
                loader.init();
                if (resumed) {
                    loader.resume();
                }
            }
        }
    }
}
