/*
 * Loads images for views and listeners on background thread pools and delivers every outcome on
 * the main thread through one Handler. A caller's request is posted to the Handler first, so
 * starting, cancelling and recording a view's load all happen on the main thread; the worker then
 * tries CacheStore bytes, then a network download or a local file, content or resource lookup.
 * taskMap ties each ImageView to its one pending load, so a new request for the same view cancels
 * the older one and reports it as failed. Downloaded bitmaps are handed to CacheStore on a
 * separate single-thread pool, and later cache lookups read them under the same URL key.
 */
package com.alrotra.in.image;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alrotra.in.core.AppState;
import com.alrotra.in.network.HttpClient;
import com.alrotra.in.network.HttpResult;
import com.alrotra.in.g.FixedTypeRequest;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.g.ScreenUtils;
import com.alrotra.in.manager.CacheStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Asynchronously load images from url
 */
public final class AsyncImageLoader {

    /**
     * One thread, so bitmap writes to CacheStore run one at a time and never hold up the download
     * threads.
     */
    private static final ExecutorService cacheExecutor = Executors.newFixedThreadPool(1, new FixedTypeRequest("ImageLoader4Cache"));
    /**
     * Seven threads; used for view loads on unmetered networks, ad loads on unmetered networks,
     * and every cache-only lookup.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(8 - 1, new FixedTypeRequest("ImageLoader"));
    /**
     * A single thread for ad images while the network is metered, so ads queue behind each other
     * instead of competing with view loads.
     */
    private static final ExecutorService adExecutor = Executors.newFixedThreadPool(1, new FixedTypeRequest("ImageLoader2G4Ad"));
    /**
     * Two threads for view loads on metered networks, limiting parallel downloads to two.
     */
    private static final ExecutorService executor2G = Executors.newFixedThreadPool(2, new FixedTypeRequest("ImageLoader2G"));
    private static final ExecutorService executorApp = Executors.newFixedThreadPool(1, new FixedTypeRequest("ImageLoader4App"));
    /**
     * Maps each view to its pending load; single calls are synchronized by the wrapper, while
     * check-then-remove steps also lock on the map itself.
     */
    private static final Map<ImageView, LoadTask> taskMap = Collections.synchronizedMap(new HashMap<ImageView, LoadTask>());
    /**
     * Runs on the main looper, so listener callbacks and the start of every view load happen on
     * the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            try {
                // Message codes: 0 carries a finished result, 1 a new load request, 2 a load
                // cancelled in favour of a newer one.
                if (msg.what == 0) {
                    ImageRequest request = (ImageRequest) msg.obj;
                    Listener l = request.getListener();
                    String url = request.getUrl();
                    Drawable d = request.getDrawable();
                    if (l != null) {
                        l.onImageLoaded(d, url);
                    }
                } else if (msg.what == 2) {
                    ImageRequest request = (ImageRequest) msg.obj;
                    Listener l = request.getListener();
                    String url = request.getUrl();
                    if (l != null) {
                        l.onLoadFailed(url);
                    }
                } else if (msg.what == 1) {
                    ImageRequest request = (ImageRequest) msg.obj;
                    ImageView view = request.getView();
                    Listener l = request.getListener();
                    String url = request.getUrl();
                    Rect r = request.getRect();
                    if (view != null) {
                        startLoad(view, url, l, r);
                    } else {
                        submitLoad(url, l, r);
                    }
                }
            } catch (Exception e) {
                Logger.error("AsyncImageLoader", "handleMessage", e);
            }
        }
    };

    /**
     * An image load listener
     */
    public interface Listener {
        /**
         * Called on the main thread for every finished load; the drawable is null when the cache,
         * network and local lookups all gave nothing or threw.
         */
        void onImageLoaded(Drawable drawable, String url);

        /**
         * Called on the main thread when a view's earlier load is cancelled by a newer request for
         * the same view.
         */
        void onLoadFailed(String url);
    }

    /**
     * A load task that can be cancel.
     */
    static final class LoadTask {

        /**
         * Set only after submission returns, so it is null while executeLoad is building the task.
         */
        private Future<?> future;

        /**
         * Listener and URL are kept so that a cancellation can still tell the original caller
         * which URL failed.
         */
        private Listener listener;

        private String url;

        private LoadTask(Future<?> future, Listener listener, String url) {
            this.future = future;
            this.listener = listener;
            this.url = url;
        }
    }

    private static void putTask(ImageView key, LoadTask t) {
        taskMap.put(key, t);
    }

    /**
     * Removes the view's pending load, if any, and posts a failure message for it once the cancel
     * takes effect.
     */
    private static void cancelTask(ImageView key) {
        try {
            if (taskMap.containsKey(key)) {
                LoadTask task = taskMap.remove(key);
                if (task != null) {
                    // Passing false does not interrupt a run already under way, so such a run can
                    // still post its result after the failure notice; a task that has already
                    // completed is not cancelled, so no failure message is sent for it.
                    task.future.cancel(false);
                    if (task.future.isCancelled()) {
                        android.os.Message m = handler.obtainMessage(2);
                        m.obj = new ImageRequest(key, task.listener, task.url);
                        handler.sendMessage(m);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("AsyncImageLoader", "cancelImageTask", e);
        }
    }

    /**
     * Always cancels the view's previous load before starting, so at most one load per view is
     * tracked in taskMap.
     */
    private static void startLoad(ImageView imageView, String url, Listener listener, Rect rect) {
        cancelTask(imageView);
        // Held until the task is stored, so the task cannot drop its view's entry before that.
        synchronized (taskMap) {
            LoadTask load = executeLoad(imageView, url, listener, rect);
            putTask(imageView, load);
        }
    }

    /**
     * Loads for callers without a view are never stored in taskMap and so cannot be cancelled by a
     * later request.
     */
    private static LoadTask submitLoad(String url, Listener listener, Rect rect) {
        return executeLoad(null, url, listener, rect);
    }

    /**
     * Builds the worker for one load and submits it; with a null view the worker skips the taskMap
     * cleanup.
     */
    private static LoadTask executeLoad(final ImageView imageView, final String url, final Listener listener, final Rect rect) {
        // Picks the two-thread pool on metered networks and the seven-thread pool otherwise; the
        // choice is made once, at submission time.
        ExecutorService asyncExecutor = NetworkUtils.isMetered() ? executor2G : executor;
        final LoadTask task = new LoadTask(null, listener, url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Lowers the worker thread's priority so image decoding yields to other work.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Drawable drawable = null;
                try {
                    // The cache lookup decodes to the rect's size when one is given; a non-null
                    // result skips the network entirely.
                    drawable = getCachedDrawable(url, rect);
                    if (drawable == null) {
                        // A square view that has been laid out (height above 0) loads with 2 as
                        // the style value, which takes the styled path in loadImageFromUrl.
                        // Any other view, or no view, passes 0 and gets no styling.
                        if (imageView != null && imageView.getWidth() == imageView.getHeight() && imageView.getHeight() > 0) {
                            int targetHeight = imageView.getHeight();
                            Rect targetRect;
                            if (rect == null) {
                                targetRect = new Rect(0, 0, targetHeight, targetHeight);
                            } else {
                                targetRect = rect;
                            }
                            float density = ScreenUtils.pxToDp(AppState.getContext(), targetHeight);
                            drawable = resolveDrawable(url, rect, 2);
                        } else {
                            drawable = resolveDrawable(url, rect, 0);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("AsyncImageLoader", "excuteLoadAsync", e);
                } catch (OutOfMemoryError error) {
                    Logger.error("AsyncImageLoader", "excuteLoadAsync", error);
                }
                // Posted on every path, including failures, so the listener always gets
                // onImageLoaded, possibly with a null drawable.
                android.os.Message m = handler.obtainMessage(0);
                m.obj = new ImageRequest(listener, url, drawable);
                handler.sendMessage(m);
                if (imageView != null) {
                    // The view's entry is dropped once this load has posted its result, unless a
                    // newer load has taken it.
                    synchronized (taskMap) {
                        if (taskMap.get(imageView) == task) {
                            taskMap.remove(imageView);
                        }
                    }
                }
            }
        };
        // Submitting from inside startLoad's lock means the worker's identity check against
        // taskMap waits until this task has been stored.
        task.future = asyncExecutor.submit(runnable);
        return task;
    }

    public static void loadImage(ImageView imageView, final String url, final Listener listener) {
        loadImage(imageView, url, listener, null);
    }

    /**
     * Only posts the request; the load itself begins when the main thread handles message 1, so
     * this can be called from any thread.
     */
    public static void loadImage(ImageView imageView, final String url, final Listener listener, final Rect rect) {
        ImageRequest request = new ImageRequest(imageView, listener, url, rect);
        android.os.Message m = handler.obtainMessage(1);
        m.obj = request;
        handler.sendMessage(m);
    }

    /**
     * Loads an ad image with the given style, using the cache first and a download or local lookup
     * only on a miss, without any view tracking or cancellation.
     */
    public static void loadAdDrawable(final String url, final int style, final Listener listener) {
        ExecutorService asyncExecutor = NetworkUtils.isMetered() ? adExecutor : executor;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Drawable drawable;
                drawable = getCachedDrawable(url);
                if (drawable == null) {
                    try {
                        drawable = loadDrawable(url, style);
                    } catch (Exception e) {
                        Logger.error("AsyncImageLoader", "loadAdDrawable", e);
                    } catch (OutOfMemoryError error) {
                        Logger.error("AsyncImageLoader", "loadAdDrawable", error);
                    }
                }
                android.os.Message m = handler.obtainMessage(0);
                m.obj = new ImageRequest(listener, url, drawable);
                handler.sendMessage(m);
            }
        };
        asyncExecutor.submit(runnable);
    }

    /**
     * Looks only in CacheStore and never downloads, so the listener gets null on a miss.
     */
    public static void loadCachedDrawable(final String url, final Listener listener) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                Drawable drawable = null;
                try {
                    drawable = getCachedDrawable(url);
                } catch (Exception e) {
                    Logger.error("AsyncImageLoader", "loadCachedDrawable", e);
                } catch (OutOfMemoryError error) {
                    Logger.error("AsyncImageLoader", "loadCachedDrawable", error);
                }
                if (drawable == null) {
                    String realUrl = url;
                    if (NetworkUtils.isMetered()) {
                        if (url.contains("?")) {
                            realUrl = url + "&nt=2";
                        } else {
                            realUrl = url + "?nt=2";
                        }
                    }
                    try {
                        drawable = getCachedDrawable(realUrl);
                    } catch (Exception e) {
                        Logger.error("AsyncImageLoader", "loadCachedDrawable", e);
                    } catch (OutOfMemoryError error) {
                        Logger.error("AsyncImageLoader", "loadCachedDrawable", error);
                    }
                }
                android.os.Message msg = handler.obtainMessage(0);
                // The result is reported under the URL the caller passed, even when it was found
                // under the nt=2 variant.
                msg.obj = new ImageRequest(listener, url, drawable);
                handler.sendMessage(msg);

            }
        });
    }

    /**
     * Download an image drawable from a url and cache it.
     */
    private static Drawable loadImageFromUrl(String url, Rect targetRect, int style) {
        // Returns null for an empty URL, a status other than 200, a failed decode, or any
        // exception during the request.
        Drawable drawable = null;
        if (TextUtils.isEmpty(url)) {
            return drawable;
        }
        try {
            HttpResult response = HttpClient.request(AppState.getContext(), url);
            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                Bitmap bitmap = null;
                // With a rect the bitmap is sampled down toward the rect's width and height;
                // without one it is decoded at full size.
                if (targetRect != null) {
                    bitmap = ImageUtil.decodeSampledBitmap(response.body, targetRect.width(), targetRect.height());
                } else {
                    bitmap = ImageUtil.decodeBitmap(response.body);
                }
                if (bitmap == null) {
                    return null;
                }
                Drawable d;
                // A style of 0 or below gives a plain drawable.
                if (style > 0) {
                    d = ImageUtil.toDrawableWithStyle(bitmap, style);
                } else {
                    d = ImageUtil.toDrawable(bitmap);
                }

                if (d == null) {
                    return null;
                }
                // The drawable is registered with ImageUtil under the URL before any CacheStore
                // write is queued.
                ImageUtil.putCachedDrawable(url, d);
                // A nine-patch result is only logged; only BitmapDrawable results are written to
                // CacheStore.
                if (NinePatchDrawable.class.isInstance(d)) {
                    Logger.info("AsyncImageLoader", "ninePatch image:" + url);
                }else if(d instanceof BitmapDrawable){
                    Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            CacheStore.saveBitmap(url, bmp);
                        }
                    };
                    // The write runs on the cache pool, so this method returns without waiting for
                    // the bitmap to be stored.
                    cacheExecutor.execute(r);
                }
                drawable = d;
            }
        } catch (Exception e) {
            Logger.info("AsyncImageLoader", "loadImageFromUrl", e);
        }
        return drawable;
    }

    /**
     * Load drawable from a local file, content uri or resource.
     */
    private static Drawable loadLocalDrawable(String url, Rect rect) {
        // Picks a loader by URI scheme and returns null for an empty URL or any failure, which is
        // logged as a warning.
        Drawable d = null;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                try {
                    Resources res = AppState.getContext().getResources();
                    int id = 0;
                    List<String> path = uri.getPathSegments();
                    if (path == null) {
                        throw new FileNotFoundException("No path: " + uri);
                    }
                    int size = path.size();
                    if (size == 1) {
                        try {
                            id = Integer.parseInt(path.get(0));
                        } catch (NumberFormatException e) {
                            throw new FileNotFoundException("Single path segment is not a resource ID: " + uri);
                        }
                    } else if (size == 2) {
                        id = res.getIdentifier(path.get(1), path.get(0), uri.getAuthority());
                    } else {
                        throw new FileNotFoundException("More than two path segments: " + uri);
                    }
                    // getIdentifier returns 0 when nothing matches, which is turned into the same
                    // not-found path as a bad URI.
                    if (id == 0) {
                        throw new FileNotFoundException("No resource found for: " + uri);
                    }
                    d = res.getDrawable(id);
                } catch (Exception e) {
                    Logger.warn("AsyncImageLoader", "Unable to open content: " + uri, e);
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
                InputStream stream = null;
                try {
                    stream = AppState.getContext().getContentResolver().openInputStream(uri);
                    d = Drawable.createFromStream(stream, null);
                } catch (Exception e) {
                    Logger.warn("AsyncImageLoader", "Unable to open content: " + uri, e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Logger.warn("AsyncImageLoader", "Unable to close content: " + uri, e);
                        }
                    }
                }

            } else {
                // Any other scheme, or none, treats the whole string as a file-system path.
                d = Drawable.createFromPath(uri.toString());
            }

            // Without a target rect the drawable is returned uncropped
            if (d != null && rect != null) {
                // With a rect the drawable is cropped to the rect's width and height and wrapped
                // as a new BitmapDrawable.
                d = new BitmapDrawable(AppState.getContext().getResources(), ImageUtil.cropDrawable(d, rect.width(), rect.height()));
            }
        }
        return d;
    }

    /**
     * Get the cached image data from cache.
     */
    public static Drawable getCachedDrawable(String url) {
        return getCachedDrawable(url, null);
    }

    /**
     * Reads the bytes CacheStore holds for the URL and returns null when there are none or the
     * array is empty; with a rect the bytes are decoded to its width and height.
     */
    public static Drawable getCachedDrawable(String url, Rect rect) {
        byte[] data = CacheStore.loadBytes(url);
        Drawable d = null;
        if (data != null && data.length > 0) {
            Logger.debug("AsyncImageLoader", "Get Cached image Bytes:" + data.length + " for " + url);
            if (rect != null) {
                d = ImageUtil.decodeDrawable(data, rect.width(), rect.height());
            } else {
                d = ImageUtil.decodeDrawable(data);
            }
            if (NinePatchDrawable.class.isInstance(d)) {
                Logger.info("AsyncImageLoader", "ninePatch cache image:" + url);
            }
        }
        return d;
    }

    /**
     * A public entry that resolves without a target rect, so network images are decoded at full
     * size.
     */
    public static Drawable loadDrawable(String url, int style) {
        return resolveDrawable(url, null, style);
    }

    /**
     * HTTP and HTTPS URLs are fetched only when a network is connected, otherwise the result is
     * null; every other URL goes to the local loader.
     */
    private static Drawable resolveDrawable(String url, Rect rect, int style) {
        Drawable drawable = null;
        try {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (NetworkUtils.isNetworkConnected(AppState.getContext())) {
                    drawable = loadImageFromUrl(url, rect, style);
                }
            } else {
                drawable = loadLocalDrawable(url, rect);
            }
        } catch (Exception e) {
            // A null URL throws in startsWith and ends here, giving a null result.
            Logger.error("", "", e);
        }
        return drawable;
    }

    /**
     * The payload of every Handler message: requests carry a view and rect, cancellations a view
     * with no rect, and results a drawable with no view.
     */
    static class ImageRequest {
        ImageView view;
        Listener listener;
        String url;
        Drawable drawable;
        Rect rect;

        public ImageRequest(ImageView view, Listener listener, String url, Rect rect) {
            this.view = view;
            this.listener = listener;
            this.url = url;
            this.drawable = null;
            this.rect = rect;
        }

        public ImageRequest(ImageView view, Listener listener, String url) {
            this.view = view;
            this.listener = listener;
            this.url = url;
            this.drawable = null;
            this.rect = null;
        }

        /**
         * Used for results, so the view is left null and the handler only reads the listener, URL
         * and drawable.
         */
        public ImageRequest(Listener listener, String url, Drawable drawable) {
            this.view = null;
            this.listener = listener;
            this.url = url;
            this.drawable = drawable;
            rect = null;
        }

        public ImageView getView() {
            return view;
        }

        public Listener getListener() {
            return listener;
        }

        public String getUrl() {
            return url;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Rect getRect() {
            return rect;
        }
    }
}
