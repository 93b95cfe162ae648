/*
 * Shows images from urls in ImageViews and holds the bitmap helpers that shape them. A view's tag
 * stores the url it currently wants. A request first checks drawableCache, an LRU of drawables
 * sized in bytes, then either joins the views already waiting on that url in pendingViews or
 * starts an AsyncImageLoader load. When the loader answers, RetryingImageCallback caches the
 * drawable and deliverDrawable hands it to each waiting view whose tag still matches, optionally
 * cross-fading through StableTransitionDrawable. The static helpers decode byte arrays through one
 * shared options object under the class lock, then crop, round or mask the bitmaps;
 * toStyledDrawable calls initDefaults so that style 2 can mask with the default icon's white
 * silhouette.
 */
package com.alrotra.in.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.image.AsyncImageLoader.Listener;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ImageUtil {
	/**
	 * A cross-fade whose hashCode is that of its incoming layer (index 1). setImageWithFade
	 * compares hash codes, so asking again for the drawable this transition already fades to is
	 * treated as no change, and the fade is not restarted.
	 */
	static class StableTransitionDrawable extends TransitionDrawable {
		int stableHash = 0;

        public StableTransitionDrawable(Drawable[] layers) {
			super(layers);
			setCrossFadeEnabled(true);
			stableHash = super.getDrawable(1).hashCode();
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
			// Every layer gets the whole transition's bounds, so the old and new images are drawn
			// over the same area while they fade.
			for (int i=0; i<super.getNumberOfLayers();i++ ) {
				super.getDrawable(i).setBounds(left, top, right, bottom);
			}
		}

		@Override
		public int hashCode() {
			return stableHash;
		}
	}
	/**
	 * Loader listener that, on success, optionally caches the drawable and delivers it to every
	 * view waiting on the url. On a null drawable it reloads up to three times through a view
	 * still tagged with that url.
	 */
	public static class RetryingImageCallback implements
			AsyncImageLoader.Listener {

		private boolean fadeIn = false;
		private boolean cacheResult = false;
		/**
		 * The count belongs to the instance, so the shared defaultCallback counts retries across
		 * every url it serves, until they are spent.
		 */
		private int retryCount = 0;

		public RetryingImageCallback(boolean fadeIn, boolean cacheResult) {
			super();
			this.fadeIn = fadeIn;
			this.cacheResult = cacheResult;
		}

		@Override
		public void onImageLoaded(Drawable d, String url) {
			if (TextUtils.isEmpty(url)) {
				return;
			}
			if (d == null) {
				Logger.w(TAG, "get image fail from " + url + " at retryCnt:"
						+ retryCount);
				Set<ImageView> views = pendingViews.get(url);
				if (views != null) {
					// Post-increment lets counts 0, 1 and 2 pass, giving three retries. The fourth
					// failure sees 3 and falls through to the reset below. A failure with no
					// matching view still uses up one count.
					if (retryCount++ < 3) {
						for (ImageView v : views) {
							if (url.equals(v.getTag())) {
								// Only the first matching view drives the reload. The return keeps
								// the whole set in pendingViews, so every waiting view is still
								// served when a retry succeeds.
								AsyncImageLoader.loadImage(v, url, this);
								return;
							}
						}
					}
					// Retries are spent or no view still wants this url. Dropping the entry lets a
					// later request start a fresh load, with fresh retries.
					retryCount = 0;
					pendingViews.remove(url);
				}
			} else {
				// Caching before delivery means any request made from inside a view callback
				// already hits the cache.
				if (cacheResult) {
					putCachedDrawable(url, d);
				}
				deliverDrawable(url, d, fadeIn);
			}
		}

		@Override
		public void onLoadFailed(String url) {
			if (!TextUtils.isEmpty(url)) {
				Logger.d(TAG, "image task cancel: " + url);
				// Removing the entry first means a later request for this url starts a new load
				// instead of joining this one. Only views still tagged with the url are notified,
				// through the listener stored under image_callback_tag.
				final Set<ImageView> views = pendingViews.remove(url);
				if (views != null) {
					for (ImageView v : views) {
						if (url.equals(v.getTag())) {
							final Listener callback = (Listener) v
									.getTag(R.id.image_callback_tag);
							if (callback != null) {
								callback.onLoadFailed(url);
							}
						}
					}
				}
			}
		}
	}

	private static final String TAG = "ImageUtil";

	/**
	 * Shared by every decode. The methods that set its fields are static synchronized, so they all
	 * hold the class lock while they use it.
	 */
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * Attached to each canvas that rounds or masks, so dithering, bitmap filtering and
	 * anti-aliasing apply to every draw on it.
	 */
	private static final DrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG
					| Paint.ANTI_ALIAS_FLAG);
	/**
	 * Null until initDefaults succeeds. setDefaultDrawable then falls back to the resource id, and
	 * putCachedDrawable compares against it by identity.
	 */
	private static Drawable defaultDrawable = null;
	/**
	 * SRC_IN keeps source pixels only where the destination already has alpha. maskWithDrawable
	 * uses this to cut a bitmap to the mask's shape.
	 */
	private static final Paint sourceInPaint = new Paint(
			Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG
					| Paint.ANTI_ALIAS_FLAG);
	private static final Paint sourceOutPaint = new Paint(
			Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG
					| Paint.ANTI_ALIAS_FLAG);

	static {
		sourceInPaint.setFilterBitmap(false);
		sourceInPaint.setColor(Color.WHITE);
		sourceInPaint.setMaskFilter(null);
		sourceInPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN));

		sourceOutPaint.setFilterBitmap(false);
		sourceOutPaint.setColor(Color.GRAY);
		sourceOutPaint.setMaskFilter(null);
		sourceOutPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_OUT));

		// ARGB_8888 keeps an alpha channel, which the rounding and masking helpers need for
		// transparent corners.
		decodeOptions.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
		decodeOptions.inPurgeable = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * Set before any resources are loaded, so the body runs at most once per process. Later calls
	 * return true without loading again.
	 */
	private static boolean initialized = false;
	private static final Object initLock = new Object();
	/**
	 * Do not modify this objects;
	 */
	private static Drawable roundedDefaultDrawable = null;

	private static final Map<String, WeakReference<Drawable>> weakDrawableCache = Collections
			.synchronizedMap(new WeakHashMap<String, WeakReference<Drawable>>());

	/**
	 * Shared instance with no fade and caching on. Its retry count is therefore shared by all urls
	 * passed through displayImageWithCallback.
	 */
	private static RetryingImageCallback defaultCallback = new RetryingImageCallback(false,
			true) {
		@Override
		public void onImageLoaded(Drawable d, String url) {
			super.onImageLoaded(d, url);
		}
	};
	/**
	 * Capacity is in bytes: getMemoryClass() times 1024 * 1024, so 64 gives 67,108,864. sizeOf
	 * charges a bitmap rowBytes times height, so a 100x100 ARGB_8888 bitmap costs 400 * 100 =
	 * 40,000. Non-bitmap drawables cost 0 and never cause eviction.
	 */
	private static final LruCache<String, Drawable> drawableCache = new LruCache<String, Drawable>(
			AppState.getMemoryClass() * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Drawable value) {
			if (value instanceof BitmapDrawable) {
				final Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
			return 0;
		}

	};

	/**
	 * All operations of this map must be synchronized.
	 */
	private static final Map<String, Set<ImageView>> pendingViews = Collections
			.synchronizedMap(new HashMap<String, Set<ImageView>>());
	private static final Set<String> pendingUrls = new HashSet<String>();

	public ImageUtil() {

	}

	@SuppressLint("NewApi")
	public static boolean initDefaults() {
		if (!initialized) {
			synchronized (initLock) {
				if (!initialized) {
					initialized = true;
					final Context context = AppState.getAppContext();
					final Resources resources = context.getResources();
					if (resources == null) {
						return false;
					}
					final int size = resources
							.getDimensionPixelSize(R.dimen.single_app_icon_size_clip);
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							defaultDrawable = resources
									.getDrawable(
											R.drawable.default_app_icon,
											context.getTheme());
						} else {
							defaultDrawable = resources
									.getDrawable(R.drawable.default_app_icon);
						}
						// The icon is rendered at the clip size into a fresh ARGB_8888 bitmap so
						// it can be used as a fixed-size mask.
						final Bitmap bitmap = Bitmap.createBitmap(size, size,
								Bitmap.Config.ARGB_8888);
						final Canvas canvas = new Canvas(bitmap);
						canvas.setDrawFilter(drawFilter);
						defaultDrawable.setBounds(0, 0, size, size);
						defaultDrawable.draw(canvas);
						// SRC_IN with white keeps the icon's alpha but paints every visible pixel
						// white, leaving a silhouette that maskWithDrawable uses as its shape.
						canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);

						roundedDefaultDrawable = new BitmapDrawable(resources,
								bitmap);
						roundedDefaultDrawable.setBounds(0, 0, size, size);
					} catch (Exception e) {
						Logger.e(TAG, "initDrawables:", e);
						return false;
					}
				}
			}
		}
		return true;

	}

	public static void setDefaultDrawable(ImageView v) {
		if (null != defaultDrawable) {
			v.setImageDrawable(defaultDrawable);
		} else {
			v.setImageResource(R.drawable.default_app_icon);
		}
	}

	/**
	 * Request path whose listener hears the outcome. The view that starts a load passes its
	 * callback straight to the loader, while views that join an in-flight load leave theirs in the
	 * view tag for deliverDrawable or onLoadFailed to call.
	 */
	public static void setAdDrawable(final ImageView v, final String url,
			int cornerRadius, AsyncImageLoader.Listener callback) {
		Logger.d(TAG, "setAdDrawable url = " + url);
		if (TextUtils.isEmpty(url)) {
			Logger.w(TAG, "setAdDrawable, url is null, return");
			// cancel dispatch image for current view
			String oldUrl = (String) v.getTag();
			// Pulling the view out of the old url's waiting set stops a late result from
			// overwriting this view.
			if (!TextUtils.isEmpty(oldUrl) && pendingViews.containsKey(oldUrl)) {
				pendingViews.get(oldUrl).remove(v);
			}
			callback.onLoadFailed(url);
			return;
		} else {
			// save url to the view's tag
			v.setTag(url);
		}
		// cached: show it and invoke the callback immediately
		Drawable cacheDrawable = getCachedDrawable(url);
		if (cacheDrawable != null) {
			if (cacheDrawable != v.getDrawable()) {
				v.setImageDrawable(cacheDrawable);
			}
			// On a cache hit the callback runs synchronously, before this method returns.
			callback.onImageLoaded(cacheDrawable, url);
			return;
		} else {
			// Clears any listener left from an earlier request, so a delivery for this url cannot
			// call a stale one.
			v.setTag(R.id.image_callback_tag, null);
			if (pendingViews.containsKey(url)) {
				Logger.w(TAG, "The url[" + url
						+ "] is requesting, add to wait queue");
				if (callback != null) {
					v.setTag(R.id.image_callback_tag, callback);
				}
				pendingViews.get(url).add(v);
			} else {
				Set<ImageView> views = new HashSet<ImageView>();
				views.add(v);
				pendingViews.put(url, views);
				// A positive radius is encoded as style 10000 + radius, which toStyledDrawable
				// decodes. For example, 12 becomes 10012 and then 12 x 12 pixel corners. Zero or a
				// negative radius gives style 0, the unshaped drawable.
				AsyncImageLoader.loadAdDrawable(
						url,
						cornerRadius > 0 ? cornerRadius + 10000 : 0, callback);
			}
		}
	}

	/**
	 * An empty url detaches the view and clears its tag. Otherwise the url becomes the tag, and
	 * reloadDrawable reads it back from there.
	 */
	public static void setDrawable(ImageView v, String url, int imageType,
			boolean fadeIn) {
		Logger.d(TAG, "setDrawable(v: " + v.toString() + ", url = "
				+ url);
		if (TextUtils.isEmpty(url)) {
			Logger.w(TAG, "setDrawable url is null, return: v.url="
					+ v.getTag());
			// cancel dispatch image for current view
			String oldUrl = (String) v.getTag();
			if (!TextUtils.isEmpty(oldUrl) && pendingViews.containsKey(oldUrl)) {
				pendingViews.get(oldUrl).remove(v);
			}
			// A nonzero imageType shows the placeholder. Tag is then cleared so no pending
			// result matches this view.
			if (imageType != 0) {
				ImageUtil.setDefaultDrawable(v);
			}
			v.setTag(null);
			return;
		}
		// save url to the view's tag
		v.setTag(url);
		reloadDrawable(v, imageType, fadeIn);
	}
	
	
	/**
	 * Unlike setDrawable, an empty url is stored and reaches loadCachedDrawable, which returns
	 * without changing the view.
	 */
	public static void setCachedDrawable(ImageView v, String url, int imageType, String pkgName) {
		Logger.d(TAG, "setCachedDrawable(v: " + v.toString() + ", url = "
				+ url);
		
		// save url to the view's tag
		v.setTag(url);
		loadCachedDrawable(v, imageType, pkgName);
	}

	/**
	 * Reads the url from the tag, so callers must set the tag first. Each new load gets its own
	 * RetryingImageCallback and so starts with a retry count of zero.
	 */
	private static void reloadDrawable(ImageView v, int imageType,
			boolean fadeIn) {
		String url = (String) v.getTag();
		if (TextUtils.isEmpty(url)) {
			Logger.w(TAG, "reloadDrawable, url is null, return");
			return;
		}
		Drawable cacheDrawable = getCachedDrawable(url);
		if (cacheDrawable != null) {
			// The drawable is set only if it is a different object, which avoids re-setting the
			// drawable the view already shows.
			if (cacheDrawable != v.getDrawable()) {
				v.setImageDrawable(cacheDrawable);
			}
			Logger.d(TAG, "reloadDrawable, return cacheDrawable for " + url);
			return;
		}
		// The placeholder is shown while the load runs. A type of 0 leaves whatever image the view
		// already has.
		if (imageType != 0) {
			ImageUtil.setDefaultDrawable(v);
		}
		if (pendingViews.containsKey(url)) {
			Logger.i(TAG, "The url[" + url
					+ "] is requesting, add to wait queue");
			pendingViews.get(url).add(v);
		} else {
			Set<ImageView> views = new HashSet<ImageView>(5);
			views.add(v);
			pendingViews.put(url, views);
			Logger.i(TAG, "loadDrawable(v: " + v.getClass()
					+ ", url = " + url);
			// fadeIn makes delivery fade the image in.
			AsyncImageLoader.loadImage(v, url, new RetryingImageCallback(
					fadeIn, true));
		}
	}
	
	/**
	 * Cache-only path. It does not use pendingViews, so two calls for the same url start two
	 * loads, and a failure leaves the view as it is.
	 */
	private static void loadCachedDrawable(final ImageView v, int imageType, String pkgName) {
		final String url = (String) v.getTag();
		if (TextUtils.isEmpty(url)) {
			Logger.w(TAG, "reloadDrawable, url is null, return");
			return;
		}
		Drawable cacheDrawable = getCachedDrawable(url);
		if (cacheDrawable != null) {
			if (cacheDrawable != v.getDrawable()) {
				v.setImageDrawable(cacheDrawable);
			}
			Logger.d(TAG, "reloadDrawable, return cacheDrawable for " + url);
			return;
		}
		if (imageType != 0) {
			// The placeholder appears only for a null pkgName or "app"; other values keep the
			// current image while the load runs.
			if (pkgName == null || pkgName.equals("app")) {
				ImageUtil.setDefaultDrawable(v);
			}
		}
		Logger.i(TAG, "loadCachedDrawable(v: " + v.getClass()
				+ ", url = " + url);
		AsyncImageLoader.loadCachedDrawable(url, new Listener() {
	
			@Override
			public void onImageLoaded(Drawable d, String url) {
				if (!TextUtils.isEmpty(url) && d != null && url != null
						&& url.equals(v.getTag())) {
					v.setImageDrawable(d);
				}
			}
	
			@Override
			public void onLoadFailed(String url) {
			}
		});
	}

	/**
	 * Each view still tagged with the url gets the drawable. Its stored listener, if any, is
	 * called before the image is set. Views whose tag changed are skipped.
	 */
	private static void deliverDrawable(String url, Drawable d, boolean fadeIn) {
		final Set<ImageView> views = pendingViews.remove(url);
		if (views != null) {
			for (ImageView v : views) {
				if (url.equals(v.getTag())) {
					final Listener callback = (Listener) v
							.getTag(R.id.image_callback_tag);
					if (callback != null) {
						callback.onImageLoaded(d, url);
					}
					if (fadeIn) {
						setImageWithFade(v, d);
					} else {
						v.setImageDrawable(d);
					}
				}
			}
		}
	}


	public static void displayImage(ImageView target, String url, int imageType) {
		displayImageConditionally(target, url, imageType, true);
	}
	
	
	public static void displayImageConditionally(ImageView target, String url,
			int imageType, boolean fadeIn) {
		try {
			if (AppState.isEnabled()) {
				// The full network load runs when either NetworkUtils check returns false. The
				// cache-only path is taken only when both return true.
				if (!NetworkUtils.isEnabled() || !NetworkUtils.isMetered()) {
					ImageUtil.setDrawable(target, url, imageType, fadeIn);
				} else {
					ImageUtil.setCachedDrawable(target, url, imageType, "app");
				}
			} else if (imageType == 1) {
				ImageUtil.setDefaultDrawable(target);
			}
		} catch (Exception e) {
			// Any exception still leaves the view showing the default icon resource.
			target.setImageResource(R.drawable.default_app_icon);
		}
	}

	public static final Drawable getCachedDrawable(final String url) {
		if (TextUtils.isEmpty(url)) {
			Logger.w(TAG, "getCachedDrawable url is null, return null");
			return null;
		}
		// A hit also moves the entry to the most recently used end of the LRU.
		Drawable cachedDrawable = drawableCache.get(url);
		if (cachedDrawable != null) {
			if (cachedDrawable instanceof BitmapDrawable) {
				// drop entries whose bitmap is missing or already recycled
				Bitmap b = ((BitmapDrawable) (cachedDrawable)).getBitmap();
				// A recycled bitmap cannot be drawn, so the entry is evicted and the call reports
				// a miss.
				if (b == null || b.isRecycled()) {
					drawableCache.remove(url);
					cachedDrawable = null;
				}
			}
		}

		return cachedDrawable;
	}

	/**
	 * Puts the drawable into the cache unless it is the default icon.
	 */
	public static final void putCachedDrawable(final String url, Drawable d) {
		// Compared by identity, so only the shared default instance is kept out of the cache.
		if (defaultDrawable != d) {
			drawableCache.put(url, d);
		}
	}

	public static Drawable toDrawable(final Resources resources,
			final Bitmap bitmap) {
		Drawable drawable = null;
		// A bitmap carrying a valid nine-patch chunk becomes a stretchable NinePatchDrawable; any
		// other bitmap becomes a BitmapDrawable. With null resources, the constructors without
		// resources are used.
		if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
			NinePatch np = new NinePatch(bitmap, bitmap.getNinePatchChunk(),
					null);
			drawable = (resources != null) ? new NinePatchDrawable(resources,
					np) : new NinePatchDrawable(np);
		} else {
			drawable = (resources != null) ? new BitmapDrawable(resources,
					bitmap) : new BitmapDrawable(bitmap);
		}
		return drawable;
	}

	/**
	 * The output takes the mask's bounds size, and the bitmap is scaled into those bounds. For
	 * example, a 48x48 mask over a 96x96 bitmap gives a 48x48 result at half scale, kept only
	 * where the mask drew pixels.
	 */
	public static Bitmap maskWithDrawable(Bitmap bitmap, Drawable maskDrawable) {
		final Rect r = maskDrawable.getBounds();
		final Bitmap maskBitmap = Bitmap.createBitmap(r.width(), r.height(),
				Bitmap.Config.ARGB_8888);
		final Canvas maskCanvas = new Canvas(maskBitmap);
		maskDrawable.draw(maskCanvas);
		maskCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
				bitmap.getHeight()), r, ImageUtil.sourceInPaint);
		return maskBitmap;
	}

	public static Bitmap roundCorners(Bitmap mBitmap, float radiusFraction) {
		final RectF r = new RectF(0.0f, 0.0f, mBitmap.getWidth(),
				mBitmap.getHeight());
		final Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(ImageUtil.drawFilter);
		final Path path = new Path();
		// radiusFraction is a fraction of each side, e.g. 0.15 on 100x80 gives radii 15 x 12.
		path.addRoundRect(r, r.width() * radiusFraction, r.height() * radiusFraction,
				Path.Direction.CCW);
		// Pixels outside the rounded path are never drawn and stay transparent in the new bitmap.
		canvas.clipPath(path);
		canvas.drawBitmap(mBitmap,
				new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), r,
				null);

		return bitmap;
	}

	public static Drawable toDrawable(final Bitmap bitmap) {
		return toDrawable(AppState.getResources(), bitmap);
	}
	
	public static Drawable toDrawableWithStyle(final Bitmap bitmap, final int style) {
		return toStyledDrawable(AppState.getResources(), bitmap, style);
	}


	/**
	 * Needs exactly 8 radii, an x and y value for each of the four corners, in the order
	 * Path.addRoundRect uses. On success the input bitmap is recycled and must not be used again.
	 * Any bad argument gives a white ColorDrawable and leaves the bitmap untouched.
	 */
	public static Drawable toRoundedDrawable(Resources resources, Bitmap bitmap, float[] radius) {
		Drawable result;
		if (resources != null && bitmap != null && radius != null && radius.length == 8) {
			result = toDrawable(resources, roundCornersPerCorner(bitmap, radius));
			bitmap.recycle();
		} else {
			result = new ColorDrawable(Color.WHITE);
		}
		return result;
	}

	/**
	 * Style 0 wraps the bitmap as it is. Style 10000 or more rounds the corners with a radius of
	 * style minus 10000 pixels. Style 2 masks with the default icon silhouette when one exists.
	 * Every other style rounds at 15% of each side. Every nonzero style recycles the input bitmap
	 * after drawing a new one.
	 */
	public static Drawable toStyledDrawable(Resources resources,
			Bitmap bitmap, int style) {
		Drawable result;
		if (style == 0) {
			result = toDrawable(resources, bitmap);
		} else {
			ImageUtil.initDefaults();
			if (style >= 10000) {
				style = style - 10000;
				result = toDrawable(resources, roundCornersWithRadii(bitmap, style, style));
			} else {
				if (style == 2 && roundedDefaultDrawable != null) {
					result = toDrawable(resources,
							maskWithDrawable(bitmap, roundedDefaultDrawable));
				} else {
					result = toDrawable(resources,
							roundCorners(bitmap, 0.15f));
				}
			}
			bitmap.recycle();
		}
		return result;
	}

	public static Drawable decodeDrawable(final byte[] data) {
		final Bitmap bitmap = ImageUtil.decodeBitmap(data);
		if (bitmap == null) {
			return null;
		}
		return toDrawable(bitmap);
	}
	
	/**
	 * Returns null when the data is empty, the requested size is below 1, or decoding fails.
	 */
	public static Drawable decodeDrawable(final byte[] data, int reqWidth, int reqHeight) {
		final Bitmap bitmap = ImageUtil.decodeSampledBitmap(data, reqWidth, reqHeight);
		if (bitmap == null) {
			return null;
		}
		return toDrawable(bitmap);
	}

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options}
	 * object: the smaller of the width and height ratios between the decoded
	 * bounds and the requested size, rounded down and at least 1.
	 * 
	 * @param options
	 *            An options object with out* params already populated (run
	 *            through a decode* method with inJustDecodeBounds==true
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	private static int calculateSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int width = options.outWidth, height = options.outHeight;
		// Uses the smaller ratio so neither side drops below the request, e.g. 1000x500 toward
		// 200x200 gives min(5, 2.5) = 2.5, rounded down to 2. A failed bounds decode leaves negative
		// sizes, which clamp to 1.
		final double inSampleSize = Math.min(width * 1.0d / reqWidth, height * 1.0d / reqHeight);
		return Math.max(1, (int)Math.floor(inSampleSize));
	}

	/**
	 * Decode and sample down a bitmap from a byte array towards the requested
	 * width and height.
	 * 
	 * @param data
	 *            The image byte array to decode
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return A bitmap sampled down from the original with the same aspect
	 *         ratio, or null if the input is empty or the size is invalid
	 */
	public static final synchronized Bitmap decodeSampledBitmap(byte[] data, int reqWidth,
			int reqHeight) {
		// Input is rejected before the shared options are touched, so a request with no data or a
		// zero size never changes them.
		Bitmap returnValue = null;
		if ((data == null) || (data.length == 0) || reqWidth < 1
				|| reqHeight < 1) {
			return returnValue;
		}
		// First decode with inJustDecodeBounds=true to check dimensions
		decodeOptions.inSampleSize = 1;
		// decodeOptions is one static object that every decode mutates, so decodes hold the class
		// lock. The bounds-only pass fills outWidth/outHeight without allocating pixels.
		decodeOptions.inJustDecodeBounds = true;
		// The returned bitmap is null on this pass; only the out fields of decodeOptions matter.
		BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		// Calculate inSampleSize
		decodeOptions.inJustDecodeBounds = false;
		// inJustDecodeBounds must be false again before the real decode, otherwise no pixels are
		// returned. decodeBitmap relies on this reset too.
		decodeOptions.inSampleSize = calculateSampleSize(decodeOptions,
				reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		returnValue = decodeBitmap(data, decodeOptions.inSampleSize);
		return returnValue;
	}

	/**
	 * Each OutOfMemoryError retries at twice the sample size. Starting from 1 it tries 1, 2, 4 and
	 * 8; if 8 also fails, it returns null. The chosen sample size stays in decodeOptions until the
	 * next decode sets it again.
	 */
	public static final synchronized Bitmap decodeBitmap(byte[] data, int sampleSize) {
		Bitmap result = null;
		decodeOptions.inSampleSize = sampleSize;
		try {
			result = BitmapFactory.decodeByteArray(data, 0, data.length,
					decodeOptions);
		} catch (OutOfMemoryError err) {
			// recursive
			if (sampleSize < 8) {
				result = decodeBitmap(data, sampleSize * 2);
			}
		}
		return result;
	}

	/**
	 * Decodes at full size unless memory runs out, which makes the overload above downsample.
	 */
	public static final Bitmap decodeBitmap(byte[] data) {
		if ((data == null) || (data.length == 0)) {
			return null;
		}
		return decodeBitmap(data, 1);
	}

	/**
	 * Always returns a new mutable bitmap owned by the caller, so recycling it cannot affect the
	 * drawable. A drawable with no intrinsic size returns null.
	 */
	public static final Bitmap drawableToBitmap(Drawable d) {
		Bitmap result = null;
		if (d instanceof BitmapDrawable) {
			result = ((BitmapDrawable) d).getBitmap().copy(
					Bitmap.Config.ARGB_8888, true);
		} else {
			final int w = d.getIntrinsicWidth();
			final int h = d.getIntrinsicHeight();
			if ((w <= 0) || (h <= 0)) {
				return null;
			}
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The drawable's bounds are restored afterwards, so any view showing it keeps its
			// layout.
			Rect old = d.copyBounds();
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(result));
			d.setBounds(old);
		}
		return result;
	}

	/**
	 * Center-crops each side that is larger than the target, then stretches to the target if
	 * either side is still smaller. 200x100 to 80x80 crops at x 60 and then y 10, giving 80x80
	 * with no scaling. 50x100 to 80x80 crops to 50x80, then stretches to 80x80.
	 */
	@SuppressLint("NewApi")
	public static final Bitmap cropBitmap(final Bitmap bitmap,
			final int targetWidth, final int targetHeight) {
		Bitmap result = null;
		if (bitmap != null) {
			Bitmap cropBitmap = bitmap;
			int cropWidth = bitmap.getWidth();
			int cropHeight = bitmap.getHeight();
			try {
				if (targetWidth < cropWidth) {
					cropWidth = targetWidth;
					cropBitmap = Bitmap.createBitmap(cropBitmap,
							(bitmap.getWidth() - cropWidth) / 2, 0, cropWidth,
							cropHeight);
				}
				if (targetHeight < cropHeight) {
					cropHeight = targetHeight;
					// After a width crop the height is unchanged, so the original height still
					// gives the correct vertical offset.
					cropBitmap = Bitmap.createBitmap(cropBitmap, 0,
							(bitmap.getHeight() - cropHeight) / 2, cropWidth,
							cropHeight);
				}

				if (cropHeight < targetHeight || cropWidth < targetWidth) {
					result = Bitmap.createScaledBitmap(cropBitmap,
							targetWidth, targetHeight, false);
				} else {
					// Copying guarantees the result is a separate bitmap, so the input can be
					// recycled below.
					result = cropBitmap.copy(bitmap.getConfig(), true);
				}
			} catch (OutOfMemoryError e) {
				// not enough memory: give up and return null
			} finally {
				// The input is recycled only when a result exists and differs from it, so after an
				// OutOfMemoryError the caller still owns a usable input. sameAs compares size,
				// config and pixels; older platforms fall back to comparing references.
				if (result != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (!result.sameAs(bitmap)) {
							bitmap.recycle();
						}
					} else {
						if (result != bitmap) {
							bitmap.recycle();
						}
					}
				}
			}
		}
		return result;
	}

	public static final Bitmap cropDrawable(final Drawable d,
			final int targetWidth, final int targetHeight) {
		// drawableToBitmap copies, so the recycle inside cropBitmap frees only that copy and never
		// the drawable's own bitmap. A null from drawableToBitmap returns null here.
		return cropBitmap(drawableToBitmap(d), targetWidth, targetHeight);
	}

	public static void setImageWithFade(final ImageView v, final Drawable d) {
		if (d == null) {
			v.setImageDrawable(defaultDrawable);
			return;
		}
		
		Drawable old = v.getDrawable();
		// Fades only over an existing image, while icon animation is on, and never into the default icon.
		if (old != null && d != defaultDrawable && AppState.isIconAnimationEnabled()) {
			// cross-fade from the old drawable to the new bitmap
			if (d != old && d.hashCode() != old.hashCode()) {
				if (d instanceof BitmapDrawable) {
					TransitionDrawable actualTransition = new StableTransitionDrawable(
							new Drawable[] { old, d });
					v.setImageDrawable(actualTransition);
					// The cross-fade runs for 450 ms.
					actualTransition.startTransition(450);
				} else {
					// Non-bitmap drawables are swapped in without a transition.
					v.setImageDrawable(d);
				}
			}
		} else {
			v.setImageDrawable(d);
		}
	}

	public static void displayImageWithCallback(ImageView targetView,
			String imageUrl, final int cornerRadius) {
		// The shared defaultCallback caches and delivers the result. The radius goes through
		// setAdDrawable's 10000 offset.
		setAdDrawable(targetView, imageUrl, cornerRadius, defaultCallback);
	}

	/**
	 * Radii are absolute pixels, unlike roundCorners. For example, 12 gives 12-pixel corners on a
	 * bitmap of any size.
	 */
	public static Bitmap roundCornersWithRadii(Bitmap mBitmap,
			float radiusX, float radiusY) {
		final RectF r = new RectF(0.0f, 0.0f, mBitmap.getWidth(),
				mBitmap.getHeight());
		final Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(ImageUtil.drawFilter);
		final Path path = new Path();
		path.addRoundRect(r, radiusX, radiusY, Path.Direction.CCW);
		canvas.clipPath(path);
		canvas.drawBitmap(mBitmap,
				new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), r,
				null);
		return bitmap;
	}

	/**
	 * Takes eight radii, an x and y value for each of the four corners, so each corner can be
	 * shaped on its own. The result is a new bitmap, and the input is left for the caller to
	 * recycle.
	 */
	private static Bitmap roundCornersPerCorner(Bitmap mBitmap,
			float[] radius) {
		final RectF r = new RectF(0.0f, 0.0f, mBitmap.getWidth(),
				mBitmap.getHeight());
		final Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(ImageUtil.drawFilter);
		final Path path = new Path();
		path.addRoundRect(r, radius, Path.Direction.CCW);
		canvas.clipPath(path);
		canvas.drawBitmap(mBitmap,
				new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), r,
				null);
		return bitmap;
	}

}
