/*
 * Puts one row of four banner images at the top of the app list and moves every app row down by
 * one. The banner row exists only when setData got at least four banners; then position 0 gets
 * view type 2 or 3, and every other position goes to the base adapter minus one, both in getView
 * and in prefetchPosition. Banner images missing from the cache queue in their own map and load
 * with rounded corners after the base class's icons.
 */
package com.alrotra.in.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.model.Banner;
import com.alrotra.in.model.VisitInfo;
import com.alrotra.in.image.ImageUtil;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.g.Tracer;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.manager.VisitReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BannerListAdapter extends AppListAdapter {
    private static final String TAG = BannerListAdapter.class.getSimpleName();

    /**
     * Holds either nothing or at least four banners, because setData copies only lists of four or
     * more; binding reads indexes 0 to 3 and ignores the rest.
     */
    private List<Banner> banners = new ArrayList<Banner>();
    private volatile Map<ImageView, String> pendingBannerImages = new HashMap<>();
    /**
     * Pixel size from the dimension resource, cut to an int, used as the corner radius for banner
     * images only.
     */
    private int cornerRadius;

    public BannerListAdapter(Context ctx) {
        super(ctx);
        cornerRadius = (int) context.getResources().getDimension(R.dimen.discover_banner_coner_radius);
    }

    /**
     * Replaces both lists together; a null banner list or one with fewer than four entries leaves
     * the banner row out rather than showing part of it.
     */
    public void setData(List<AppInfo> items, List<Banner> banners) {
        super.setItems(items);
        this.banners.clear();
        if (banners != null && banners.size() >= 4) {
            this.banners.addAll(banners);
        }
    }

    /**
     * With 5 app rows and banners present this gives 6; without banners it equals the base count.
     */
    @Override
    public int getCount() {
        return getAppCount() + getBannerCount();
    }

    private int getAppCount() {
        return super.getCount();
    }

    private int getBannerCount() {
        return hasBanners() ? 1 : 0;
    }

    private boolean hasBanners() {
        return banners != null && banners.size() >= 4;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // 0 - appview
        // 1 - pairview
        // 2 - banner 1 column
        // 3 - banner 2 columns
        return super.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if (hasBanners()) {
            // first position is reserved for banner
            switch (position) {
                case 0:// banner
                    // Both banner types draw the same layout; the type only records the column
                    // mode.
                    viewType = isTwoColumn() ? 3 : 2;
                    break;
                default:
                    // The position passes through unshifted, which still gives the right type
                    // because the base type depends only on the column mode.
                    viewType = super.getItemViewType(position);
                    break;
            }
        } else {
            viewType = super.getItemViewType(position);
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (getItemViewType(position)) {
            case 2:
            case 3:
                view = getBannerView(convertView);
                break;
            default:
                // Subtracting the banner count maps list position 1 to base row 0 when banners are
                // present; without them the offset is 0.
                view = super.getView(position - getBannerCount(), convertView, parent);
                break;
        }
        return view;
    }

    /**
     * Inflates discover_banner_layout once per recycled view and rebinds all four images on each
     * call.
     */
    private View getBannerView(View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.discover_banner_layout, null);
        }
        BannerHolder holder = (BannerHolder) view.getTag(R.id.list_viewholder_tag);
        if (holder == null) {
            holder = new BannerHolder();
            BannerHolder.bindViews(view, holder, bannerClickListener);
            view.setTag(R.id.list_viewholder_tag, holder);
        }
        BannerHolder.bindBanners(holder, banners, pendingBannerImages);
        return view;
    }

    @Override
    protected void loadPendingImages() {
        // App icons load first with radius 0; banner images then load with cornerRadius, and each
        // map is emptied after its pass.
        super.loadPendingImages();
        if (null != pendingBannerImages) {
            for (Iterator<ImageView> it = pendingBannerImages.keySet().iterator(); it.hasNext(); ) {
                ImageView iv = it.next();
                if (null != iv) {
                    ImageUtil.displayImageWithCallback(iv, pendingBannerImages.get(iv), cornerRadius);
                }
            }
            pendingBannerImages.clear();
        }
    }

    private static class BannerHolder {
        private ImageView first;
        private ImageView second;
        private ImageView third;
        private ImageView fourth;

        public static void bindViews(View root, BannerHolder holder, View.OnClickListener bannerClickListener) {
            holder.first = (ImageView) root.findViewById(R.id.iv_first);
            holder.second = (ImageView) root.findViewById(R.id.iv_second);
            holder.third = (ImageView) root.findViewById(R.id.iv_third);
            holder.fourth = (ImageView) root.findViewById(R.id.iv_fourth);

            holder.first.setOnClickListener(bannerClickListener);
            holder.second.setOnClickListener(bannerClickListener);
            holder.third.setOnClickListener(bannerClickListener);
            holder.fourth.setOnClickListener(bannerClickListener);
        }

        /**
         * Needs at least four banners; getView reaches this only when hasBanners held.
         */
        public static void bindBanners(BannerHolder holder, List<Banner> banners, Map<ImageView, String> pendingImages) {
            bindBanner(0, holder.first, banners.get(0), pendingImages);
            bindBanner(1, holder.second, banners.get(1), pendingImages);
            bindBanner(2, holder.third, banners.get(2), pendingImages);
            bindBanner(3, holder.fourth, banners.get(3), pendingImages);
        }

        /**
         * position is the banner's slot, 0 to 3, which bannerClickListener sends as pos.
         */
        private static void bindBanner(int position, ImageView iv, Banner banner, Map<ImageView, String> pendingImages) {
            iv.setTag(R.id.list_position_tag, position);
            iv.setTag(R.id.list_data_tag, banner);
            loadImage(iv, banner.url, pendingImages);
        }

        /**
         * Same queuing rule as the app icon loader, with the banner placeholder instead of the
         * default drawable.
         */
        private static void loadImage(ImageView image, String imageUrl, Map<ImageView, String> pendingImages) {
            if (StringUtils.isEmptyOrNull(imageUrl)) {
                image.setTag("");
                showPlaceholder(image);
                pendingImages.remove(image);
            } else {
                image.setTag(imageUrl);
                Drawable drawable = ImageUtil.getCachedDrawable(imageUrl);
                if (null == drawable) {
                    showPlaceholder(image);
                    pendingImages.put(image, imageUrl);
                } else {
                    image.setImageDrawable(drawable);
                    pendingImages.remove(image);
                }
            }
        }

        private static void showPlaceholder(ImageView image) {
            image.setImageResource(R.drawable.default_discover_banner);
        }
    }

    /**
     * Opens the banner's description URI and sends a base event with that same value as cnt, plus
     * page, the current referer and referer stack, and the slot.
     */
    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Banner banner = (Banner) v.getTag(R.id.list_data_tag);
            int position = (int) v.getTag(R.id.list_position_tag);
            IntentLauncher.openUri(context, banner.description);
            Tracer.TrackerParams params = new Tracer.TrackerParams();
            params.putExtra("cnt", banner.description);
            params.putExtra("pgn", getPage());
            params.putExtra("ref", AppState.getReferer() + ";" + AppState.getRefererStack());
            params.putExtra("pos", String.valueOf(position));
            Tracker.sendBaseEvent(params);
        }
    };

    @Override
    public void prefetchPosition(int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 2:
            case 3:
                prefetchBanners(position);
                break;
            default:
                super.prefetchPosition(position - getBannerCount());
                break;
        }
    }

    /**
     * Reports all four banners at slots 0 to 3 whatever row is passed, each with id -1 and an
     * empty package name.
     */
    private void prefetchBanners(int position) {
        int count = 4;
        for (int i = 0; i < count; i++) {
            Banner banner = banners.get(i);
            VisitInfo info = new VisitInfo(banner.iconUrl, -1, "", i, getReferer(), getPage(), banner.description);
            VisitReporter.reportVisit(AppState.getContext(), info);
        }
    }
}
