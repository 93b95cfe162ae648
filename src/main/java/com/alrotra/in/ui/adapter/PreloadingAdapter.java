/*
 * Base for the list adapters that adds two main-thread jobs: loading queued images, and reporting
 * the visible rows once scrolling pauses. schedulePreload holds the list view weakly and restarts
 * an 800 ms delay on each call, so only the last call in a burst runs preloadVisible, which calls
 * prefetchPosition for each visible position when preloading is enabled.
 */
package com.alrotra.in.ui.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.alrotra.in.core.ThreadHandlers;

import java.lang.ref.WeakReference;

public abstract class PreloadingAdapter extends BaseAdapter {

    /**
     * Weak, so a pending preload does not keep a discarded list view alive.
     */
    private WeakReference<AbsListView> listViewRef;
    private boolean preloadEnabled;

    protected abstract void loadPendingImages();

    /**
     * prefetch item at position. subclasses implement it for data prefetch
     */
    public abstract void prefetchPosition(int position);

    /**
     * load the pending images on the handler's thread; can be called from any thread
     */
    public void loadPendingImagesLater() {
        // Posting at the front of the queue runs the load before other waiting main-thread
        // messages.
        ThreadHandlers.getMainHandler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                loadPendingImages();
            }
        });
    }

    /**
     * delay some time and do prefetch
     */
    public void schedulePreload(AbsListView listview) {

        listViewRef = new WeakReference<>(listview);
        ThreadHandlers.getMainHandler().removeCallbacks(preloadRunnable);
        ThreadHandlers.getMainHandler().postDelayed(preloadRunnable, 800);
    }

    private Runnable preloadRunnable = new Runnable() {
        @Override
        public void run() {
            AbsListView listview = listViewRef.get();
            if (listview != null) {
                preloadVisible(listview);
            }
        }
    };

    private void preloadVisible(AbsListView listview) {
        if (preloadEnabled) {
            int firstVisible = listview.getFirstVisiblePosition();
            int lastVisible = listview.getLastVisiblePosition();

            // Only a non-negative, ordered range is walked; anything else reports nothing.
            if (firstVisible>= 0 && lastVisible >= 0 && firstVisible <= lastVisible) {
                for(int i = firstVisible; i <= lastVisible; i++) {
                    prefetchPosition(i);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setPreloadEnabled(boolean enabled) {
        preloadEnabled = enabled;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

}
