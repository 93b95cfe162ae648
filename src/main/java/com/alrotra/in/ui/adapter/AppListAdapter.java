/*
 * Binds a list of AppInfo records to list rows, either one app per row or two side by side, and
 * sends tracking and visit reports for them. getView picks the single or pair path from the
 * twoColumn flag; both inflate getItemLayout() and reuse a holder stored under
 * list_viewholder_tag. AppItemHolder.bindData fills each cell and tags it with its item and item
 * index, which the two click listeners read back. Icons missing from the image cache go into
 * pendingImages during binding and are loaded in one batch when loadPendingImages runs.
 * prefetchPosition maps a row back to one or two item indexes and reports a visit for each item
 * present.
 */
package com.alrotra.in.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.model.AppInfo;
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

/**
 * Subclasses change the row layout through getItemLayout and the cell contents through showAuthor;
 * the base class shows no author.
 */
public class AppListAdapter extends PreloadingAdapter {
    private static final String TAG = AppListAdapter.class.getSimpleName();

    /**
     * Referer and page start empty rather than null; page goes into every click event as pgn, and
     * both go into each visit report.
     */
    protected String referer = "";
    protected String page = "";
    protected final Context context;
    protected final LayoutInflater inflater;

    /**
     * The adapter owns this list: setItems and addItems copy into it, while getItems hands out the
     * list itself, so changes made through that reference change what the adapter shows.
     */
    protected List<AppInfo> items = new ArrayList<AppInfo>();
    /**
     * Keyed by ImageView so a recycled view holds only the URL from its latest bind. loadImage
     * fills it and loadPendingImages empties it.
     */
    protected volatile Map<ImageView, String> pendingImages = new HashMap<>();
    protected boolean twoColumn;

    public AppListAdapter(Context ctx) {
        this.context = ctx;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        return referer;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }

    /**
     * Replaces the contents; a null list leaves the adapter empty instead of failing.
     */
    public void setItems(List<AppInfo> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Appends to the current items and ignores null; neither this nor setItems calls
     * notifyDataSetChanged.
     */
    public void addItems(List<AppInfo> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public List<AppInfo> getItems() {
        return items;
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public int getCount() {
        // In two-column mode each row holds a pair, so 6 items give 3 rows and 5 items give 3, the
        // last row with its right half empty.
        return (null == items) ? 0 : isTwoColumn() ? ((items.size() + 1) / 2) : items.size();
    }

    /**
     * Always null; binding reads items through getItemAt, which also bounds-checks the index.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Gives null for a negative or out-of-range index instead of throwing, which lets getPairView
     * ask for a right-hand item that does not exist.
     */
    protected AppInfo getItemAt(int position) {
        return (null != items && position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two types keep single and paired rows apart when views are recycled, so getAppView never
     * gets a view holding an AppRowHolder, and the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    /**
     * The type depends only on the twoColumn flag, never on position, so every row has the same
     * type at any one time.
     */
    private int getViewType(int position) {
        return isTwoColumn() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (getViewType(position)) {
            case 0:// single app
                view = getAppView(position, convertView);
                break;
            case 1:// two apps per row
                view = getPairView(position, convertView);
                break;
            default:
                view = getAppView(position, convertView);
                break;
        }
        return view;
    }

    protected int getItemLayout() {
        return R.layout.list_single_app_item;
    }

    /**
     * Single mode binds only the app_left cell of the inflated layout, and the click listener goes
     * on that cell rather than on the whole row.
     */
    private View getAppView(int position, View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(getItemLayout(), null);
        }
        AppItemHolder holder = (AppItemHolder) view.getTag(R.id.list_viewholder_tag);
        if (holder == null) {
            holder = new AppItemHolder();
            AppItemHolder.bindViews(view.findViewById(R.id.app_left), holder, appClickListener, downloadClickListener);
            view.setTag(R.id.list_viewholder_tag, holder);
        }
        AppItemHolder.bindData(position, getItemAt(position), holder, pendingImages, showAuthor());
        return view;
    }

    private View getPairView(int position, View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(getItemLayout(), null);
        }
        AppRowHolder holder = (AppRowHolder) view.getTag(R.id.list_viewholder_tag);
        if (holder == null) {
            holder = new AppRowHolder();
            AppRowHolder.bindViews(view, holder, appClickListener, downloadClickListener);
            view.setTag(R.id.list_viewholder_tag, holder);
        }
        // Row 2 binds items 4 and 5. With an odd count the last row's i + 1 is past the end, and
        // getItemAt gives null for it.
        int i = position * 2;
        AppRowHolder.bindData(i, getItemAt(i), i + 1, getItemAt(i + 1), holder, pendingImages, showAuthor());
        return view;
    }

    /**
     * Hook for subclasses: true shows the author line and leaves the download count and size views
     * untouched.
     */
    protected boolean showAuthor() {
        return false;
    }

    /**
     * Runs on the main handler through loadPendingImagesLater. Each queued view gets its URL with
     * a radius of 0, then the map is emptied, so a view is requested again only after a later bind
     * queues it.
     */
    @Override
    protected void loadPendingImages() {
        if (null != pendingImages) {
            for (Iterator<ImageView> it = pendingImages.keySet().iterator(); it.hasNext(); ) {
                ImageView iv = it.next();
                if (null != iv) {
                    ImageUtil.displayImage(iv, pendingImages.get(iv), 0);
                }
            }
            pendingImages.clear();
        }
    }

    public boolean isTwoColumn() {
        return twoColumn;
    }

    /**
     * Only stores the flag; row count and view type change on the next layout, so the list needs a
     * data-set-changed notification to pick it up.
     */
    public void setTwoColumn(boolean twoColumn) {
        this.twoColumn = twoColumn;
    }

    /**
     * Reads the item and item index that bindData put on the tapped cell, opens the item's summary
     * URI, then sends an init event with the package name, page, current referer and referer stack
     * joined by ';', and the index.
     */
    private View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppInfo appInfo = (AppInfo) v.getTag(R.id.list_data_tag);
            int position = (int) v.getTag(R.id.list_position_tag);
            IntentLauncher.openUri(context, appInfo.summary);
            Tracer.TrackerParams params = new Tracer.TrackerParams();
            params.putExtra("cnt", appInfo.packageName);
            params.putExtra("pgn", getPage());
            params.putExtra("ref", AppState.getReferer() + ";" + AppState.getRefererStack());
            params.putExtra("pos", String.valueOf(position));
            Tracker.sendInitEvent(params);
        }
    };

    /**
     * Same URI and fields as the cell tap, plus act=d, and sent as a detail event instead.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppInfo appInfo = (AppInfo) v.getTag(R.id.list_data_tag);
            int position = (int) v.getTag(R.id.list_position_tag);
            IntentLauncher.openUri(context, appInfo.summary);

            Tracer.TrackerParams params = new Tracer.TrackerParams();
            params.putExtra("cnt", appInfo.packageName);
            params.putExtra("pgn", getPage());
            params.putExtra("ref", AppState.getReferer() + ";" + AppState.getRefererStack());
            params.putExtra("pos", String.valueOf(position));
            params.putExtra("act", "d");
            Tracker.sendDetailEvent(params);
        }
    };

    /**
     * Caches the views of one app cell so binding skips repeated findViewById; the same holder
     * serves single rows and each half of a pair.
     */
    private static class AppItemHolder {
        private View root;
        private ImageView appIcon;
        private ImageView downloadButton;
        private TextView appName;
        private TextView downloadCount;
        private TextView appSize;
        private TextView author;
        private TextView score;
        private TextView downloadPrice;
        private TextView downloadText;

        /**
         * root is the cell view, app_left or app_right, not the whole row; the cell and its
         * download button get the shared listeners once, when the holder is made.
         */
        public static void bindViews(View root,
                                     AppItemHolder holder,
                                     View.OnClickListener appClickListener,
                                     View.OnClickListener downloadClickListener) {

            holder.root = root;
            holder.appIcon = (ImageView) root.findViewById(R.id.iv_appicon);
            holder.downloadButton = (ImageView) root.findViewById(R.id.iv_downloadbtn);
            holder.appName = (TextView) root.findViewById(R.id.tv_appname);
            holder.downloadCount = (TextView) root.findViewById(R.id.tv_downloadcount);
            holder.appSize = (TextView) root.findViewById(R.id.tv_appsize);
            holder.author = (TextView) root.findViewById(R.id.tv_author);
            holder.score = (TextView) root.findViewById(R.id.tv_score);
            holder.downloadPrice = (TextView) root.findViewById(R.id.tv_downloadprice);
            holder.downloadText = (TextView) root.findViewById(R.id.tv_downloadtext);

            holder.root.setOnClickListener(appClickListener);
            holder.downloadButton.setOnClickListener(downloadClickListener);
        }

        /**
         * position is the index into items, not the row, so taps report the item's place in the
         * list; in two-column mode row 2 gives its cells 4 and 5.
         */
        public static void bindData(int position, AppInfo itemInfo,
                                    AppItemHolder holder,
                                    Map<ImageView, String> pendingImages,
                                    boolean showAuthor) {

            // A missing item (the empty right half of an odd last row) hides its cell.
            holder.root.setVisibility(itemInfo == null ? View.INVISIBLE : View.VISIBLE);
            // INVISIBLE rather than GONE keeps the empty cell's space in the layout; the early
            // return leaves its old tags, text and icon in place.
            if (itemInfo == null) {
                return;
            }
            holder.root.setTag(R.id.list_data_tag, itemInfo);
            holder.root.setTag(R.id.list_position_tag, position);

            holder.appName.setText(StringUtils.toHtml(itemInfo.iconUrl));

            // Only one branch's views are touched per bind; the views of the other branch keep
            // whatever the layout or an earlier bind gave them. Each text view here is hidden with
            // GONE when its string is empty or null.
            if (showAuthor) {
                if (StringUtils.isEmptyOrNull(itemInfo.developer)) {
                    holder.author.setVisibility(View.GONE);
                } else {
                    holder.author.setVisibility(View.VISIBLE);
                    holder.author.setText(StringUtils.toHtml(itemInfo.developer));
                }
            } else {
                if (StringUtils.isEmptyOrNull(itemInfo.downloadUrl)) {
                    holder.downloadCount.setVisibility(View.GONE);
                } else {
                    holder.downloadCount.setVisibility(View.VISIBLE);
                    holder.downloadCount.setText(StringUtils.toHtml(itemInfo.downloadUrl));
                }

                if (StringUtils.isEmptyOrNull(itemInfo.screenshot)) {
                    holder.appSize.setVisibility(View.GONE);
                } else {
                    holder.appSize.setVisibility(View.VISIBLE);
                    holder.appSize.setText(StringUtils.toHtml(itemInfo.screenshot));
                }
            }

            holder.downloadButton.setTag(R.id.list_data_tag, itemInfo);
            holder.downloadButton.setTag(R.id.list_position_tag, position);
            holder.score.setText(StringUtils.toHtml(itemInfo.name));
            // The 0.0000001 threshold treats a zero or near-zero rating as none: above it the
            // price view shows the text and the text view is hidden, otherwise the reverse, so
            // exactly one of the two is visible after each bind.
            if (itemInfo.rating > 0.0000001) {
                holder.downloadPrice.setVisibility(View.VISIBLE);
                holder.downloadPrice.setText(StringUtils.toHtml(itemInfo.category));
                holder.downloadText.setVisibility(View.GONE);

            } else {
                holder.downloadPrice.setVisibility(View.GONE);
                holder.downloadText.setVisibility(View.VISIBLE);
                holder.downloadText.setText(StringUtils.toHtml(itemInfo.category));
            }

            // Called after all text is set; the icon is either drawn now from the cache or queued
            // in pendingImages.
            loadImage(holder.appIcon, itemInfo.description, pendingImages);
        }

        /**
         * Sets the plain tag to the expected URL, or "" if there is none. A cached drawable is
         * shown at once. Otherwise the default is shown and the URL is queued for
         * loadPendingImages.
         */
        private static void loadImage(ImageView image, String imageUrl, Map<ImageView, String> pendingImages) {
            if (StringUtils.isEmptyOrNull(imageUrl)) {
                image.setTag("");
                ImageUtil.setDefaultDrawable(image);
                // Removing the entry matters for recycled views. Without it, loadPendingImages
                // would load a URL from an earlier bind into this view.
                pendingImages.remove(image);
            } else {
                image.setTag(imageUrl);
                Drawable drawable = ImageUtil.getCachedDrawable(imageUrl);
                if (null == drawable) {
                    ImageUtil.setDefaultDrawable(image);
                    pendingImages.put(image, imageUrl);
                } else {
                    image.setImageDrawable(drawable);
                    // As in the empty case, a URL queued by an earlier bind would otherwise
                    // replace this cached icon when loadPendingImages runs.
                    pendingImages.remove(image);
                }
            }
        }
    }

    /**
     * Holds two AppItemHolders for a paired row; both halves share the adapter's listeners and
     * pendingImages.
     */
    private static class AppRowHolder {
        public AppItemHolder left = new AppItemHolder();
        public AppItemHolder right = new AppItemHolder();

        public static void bindViews(View root,
                                     AppRowHolder holder,
                                     View.OnClickListener appClickListener,
                                     View.OnClickListener downloadClickListener) {

            // Both cells come from the same layout as single mode, so getItemLayout() must contain
            // app_right for two-column use.
            AppItemHolder.bindViews(root.findViewById(R.id.app_left), holder.left, appClickListener, downloadClickListener);
            AppItemHolder.bindViews(root.findViewById(R.id.app_right), holder.right, appClickListener, downloadClickListener);

        }

        public static void bindData(int leftPos, AppInfo leftItem,
                                    int rightPos, AppInfo rightItem,
                                    AppRowHolder holder,
                                    Map<ImageView, String> pendingImages,
                                    boolean showAuthor) {

            AppItemHolder.bindData(leftPos, leftItem, holder.left, pendingImages, showAuthor);
            AppItemHolder.bindData(rightPos, rightItem, holder.right, pendingImages, showAuthor);

        }
    }

    /**
     * position is a row: with two columns, row 3 reports items 6 and 7, and a missing right item
     * on an odd last row is skipped by the null check. Each report carries updateTime, id, package
     * name, item index, referer, page and summary, sent to VisitReporter with the application
     * context.
     */
    @Override
    public void prefetchPosition(int position) {
        int cols = isTwoColumn() ? 2 : 1;
        for (int i = 0; i < cols; i++) {
            int pos = position * cols + i;
            AppInfo appInfo = getItemAt(pos);
            if (appInfo != null) {
                VisitInfo info = new VisitInfo(appInfo.updateTime, appInfo.id, appInfo.packageName,
                        pos, getReferer(), getPage(), appInfo.summary);
                VisitReporter.reportVisit(AppState.getContext(), info);
            }
        }
    }
}
