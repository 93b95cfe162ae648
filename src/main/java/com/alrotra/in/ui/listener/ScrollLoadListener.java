package com.alrotra.in.ui.listener;

import android.widget.AbsListView;

import com.alrotra.in.ui.adapter.PreloadingAdapter;

/**
 * Drives the adapter from list scrolling. Subclasses supply the adapter, and every step is skipped
 * while getLoader returns null.
 */
public abstract class ScrollLoadListener implements AbsListView.OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Work runs only once the list has settled, not on every fling or touch-scroll step.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            preloadItems(view);
            loadCurrent();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Also fires while the list sits at the top with items. The idle callback may never come
        // there, for example on first display. This repeats on each onScroll call at the top.
        if (firstVisibleItem == 0 && totalItemCount > 0) {
            preloadItems(view);
            loadCurrent();
        }
    }

    /**
     * Preloads now but defers loadPendingImagesLater to a later message on the view's queue. By
     * then layout queued before the call has run.
     */
    public void checkAndLoad(final AbsListView view) {
        if (view != null) {
            preloadItems(view);
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadCurrent();
                }
            });
        }
    }

    private void preloadItems(AbsListView view) {
        PreloadingAdapter loader = getLoader();
        // Preloading happens only when the adapter has it switched on. loadPendingImagesLater still
        // runs either way.
        if (loader != null && loader.isPreloadEnabled()) {
            loader.schedulePreload(view);
        }
    }

    private void loadCurrent() {
        PreloadingAdapter loader = getLoader();
        if (loader != null) {
            loader.loadPendingImagesLater();
        }
    }

    protected abstract PreloadingAdapter getLoader();
}
