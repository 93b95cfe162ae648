/*
 * Lays out the first two sections side by side as two columns of category cells under one header
 * row. getCount stays at 0 until at least two sections exist; then row 0 shows both section titles
 * and each later row shows the entry at the same index from each section. A cell whose section is
 * too short for that index is made invisible, and an icon missing from the cache is queued in
 * pendingImages. Tapping a cell opens the URL of the entry stored on it.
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
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.model.Section;
import com.alrotra.in.model.SectionItem;
import com.alrotra.in.image.ImageUtil;
import com.alrotra.in.g.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoryListAdapter extends PreloadingAdapter {

    protected String referer = "";
    protected String page = "";
    protected final Context context;
    protected final LayoutInflater inflater;

    /**
     * Only indexes 0 and 1 are read; further sections are kept but never drawn.
     */
    protected List<Section> items = new ArrayList<Section>();
    protected volatile Map<ImageView, String> pendingImages = new HashMap<>();

    public CategoryListAdapter(Context ctx) {
        this.context = ctx;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<Section> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setPage(String page) {
        this.page = page;
    }

    private int getHeaderCount() {
        return 1;
    }

    /**
     * Rows follow the longer section: 5 entries on the left and 3 on the right give 5, so getCount
     * returns 6. Needs at least two sections, which getCount checks before calling it.
     */
    private int getRowCount() {
        int left = items.get(0).items.size();
        int right = items.get(1).items.size();
        return left > right ? left : right;
    }

    @Override
    public int getCount() {
        // Fewer than two sections gives an empty list instead of an out-of-range read in
        // getRowCount.
        if (items.size() < 2) {
            return 0;
        }
        return getHeaderCount() + getRowCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row 0 is the header; every other position is a category row.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (getItemViewType(position)) {
            case 0:// header
                view = getHeaderView(convertView);
                break;
            case 1:// row
                view = getRowView(position, convertView);
                break;
            default:
                view = getRowView(position, convertView);
                break;
        }
        return view;
    }

    /**
     * Rebinds both titles on each call, so a changed section title shows on the next layout.
     */
    private View getHeaderView(View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.category_head_layout, null);
        }
        CategoryHeadHolder holder = (CategoryHeadHolder) view.getTag(R.id.list_viewholder_tag);
        if (holder == null) {
            holder = new CategoryHeadHolder();
            CategoryHeadHolder.bindViews(view, holder);
            view.setTag(R.id.list_viewholder_tag, holder);
        }
        CategoryHeadHolder.bindNames(holder, items);
        return view;
    }

    /**
     * Removing the header turns list position 2 into entry index 1.
     */
    private View getRowView(int position, View convertView) {
        int pos = position - getHeaderCount();
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.category_line_layout, null);
        }
        CategoryLineHolder holder = (CategoryLineHolder) view.getTag(R.id.list_viewholder_tag);
        if (holder == null) {
            holder = new CategoryLineHolder();
            CategoryLineHolder.bindViews(view, holder, categoryClickListener);
            view.setTag(R.id.list_viewholder_tag, holder);
        }
        CategoryLineHolder.bindRow(pos, items, holder, pendingImages);
        return view;
    }

    /**
     * Same batch as the app list: each queued icon loads with radius 0, then the map is cleared.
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

    private static class CategoryHeadHolder {
        private TextView leftName;
        private TextView rightName;

        public static void bindViews(View root, CategoryHeadHolder holder) {
            holder.leftName = (TextView) root.findViewById(R.id.tv_appTypeNameLeft);
            holder.rightName = (TextView) root.findViewById(R.id.tv_appTypeNameRight);
        }

        /**
         * Reads sections 0 and 1; reached only after getCount confirmed two exist.
         */
        public static void bindNames(CategoryHeadHolder holder, List<Section> items) {
            holder.leftName.setText(StringUtils.toHtml(items.get(0).title));
            holder.rightName.setText(StringUtils.toHtml(items.get(1).title));
        }
    }

    private static class CategoryLineHolder {
        /**
         * One cell: a clickable container with an icon and a name.
         */
        private static final class CategoryCellHolder {
            private View container;
            private ImageView icon;
            private TextView name;
        }

        private CategoryCellHolder leftType = new CategoryCellHolder();
        private CategoryCellHolder rightType = new CategoryCellHolder();

        /**
         * Listeners go on the containers once, when the holder is made; bindCell later changes
         * only the data tag they read.
         */
        public static void bindViews(View root,
                                     CategoryLineHolder holder,
                                     View.OnClickListener clickListener) {
            holder.leftType.container = root.findViewById(R.id.layout_typeleft);
            holder.leftType.icon = (ImageView) root.findViewById(R.id.iv_typeiconleft);
            holder.leftType.name = (TextView) root.findViewById(R.id.tv_typenameleft);

            holder.rightType.container = root.findViewById(R.id.layout_typeright);
            holder.rightType.icon = (ImageView) root.findViewById(R.id.iv_typeiconright);
            holder.rightType.name = (TextView) root.findViewById(R.id.tv_typenameright);

            holder.leftType.container.setOnClickListener(clickListener);
            holder.rightType.container.setOnClickListener(clickListener);
        }

        public static void bindRow(int pos, List<Section> items,
                                   CategoryLineHolder holder,
                                   Map<ImageView, String> pendingImages) {

            // Index 0 draws from the left section and index 1 from the right, both at the same
            // entry index.
            bindCell(pos, items, pendingImages, holder.leftType, 0);
            bindCell(pos, items, pendingImages, holder.rightType, 1);
        }

        public static void bindCell(int pos, List<Section> items,
                                    Map<ImageView, String> pendingImages,
                                    CategoryCellHolder cell,
                                    int index) {
            // With 5 left and 3 right entries, pos 3 shows the left cell and hides the right one.
            // A hidden cell keeps its space and its old tag, text and icon.
            if (items.get(index).items.size() > pos) {
                cell.container.setVisibility(View.VISIBLE);
                SectionItem cateInfo = items.get(index).items.get(pos);
                // The click listener reads this tag to find the URL to open.
                cell.container.setTag(R.id.list_data_tag, cateInfo);
                cell.name.setText(StringUtils.toHtml(cateInfo.name));
                loadImage(cell.icon, cateInfo.iconUrl, pendingImages);
            } else {
                cell.container.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Same rule as in AppListAdapter: removing a view's entry stops loadPendingImages from
         * loading a URL from an earlier bind.
         */
        private static void loadImage(ImageView image, String imageUrl, Map<ImageView, String> pendingImages) {
            if (StringUtils.isEmptyOrNull(imageUrl)) {
                image.setTag("");
                ImageUtil.setDefaultDrawable(image);
                pendingImages.remove(image);
            } else {
                image.setTag(imageUrl);
                Drawable drawable = ImageUtil.getCachedDrawable(imageUrl);
                if (null == drawable) {
                    ImageUtil.setDefaultDrawable(image);
                    pendingImages.put(image, imageUrl);
                } else {
                    image.setImageDrawable(drawable);
                    pendingImages.remove(image);
                }
            }
        }
    }

    /**
     * Opens the tapped entry's URL; sends no tracking event, unlike the app and banner lists.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SectionItem cateInfo = (SectionItem) v.getTag(R.id.list_data_tag);
            IntentLauncher.openUri(context, cateInfo.url);
        }
    };

    /**
     * Category rows report no visits, so the calls from preloadVisible end here.
     */
    @Override
    public void prefetchPosition(int position) {
        return;
    }
}
