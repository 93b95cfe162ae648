/*
 * Lists hot search tags and the user's search history in one ListView. loadHotWords takes tag
 * groups once, and rebuildGrid turns them into title rows and two-column word rows in gridItems.
 * It also rotates each group's current index, so a refresh shows the next tags. setSearchHistory
 * swaps in a history list when its timestamp changes. Both paths recount the rows and refresh the
 * single GridAdapter, which maps each list position onto word rows, a divider, a clear-history row
 * and history rows. setClickListeners should be called before rows are built, because listeners
 * are attached only when a row view is first created.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.AppDraft;
import com.alrotra.in.model.HotTag;
import com.alrotra.in.model.ThemeConfig;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.g.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchTagGridView extends ListView {
    private static final String TAG = SearchTagGridView.class.getSimpleName();
    private LayoutInflater inflater;
    private OnResizeListener onResizeListener;
    /**
     * Number of word rows each group fills in the paired layout. It also sets the block length
     * that inflateWords uses to number words.
     */
    private int itemsPerRow;
    /**
     * Tag groups in display order. Once this list is non-empty, later loadHotWords calls return
     * early.
     */
    List<ThemeConfig> hotWordGroups = new ArrayList<ThemeConfig>();
    /**
     * Rows built from the groups: each block is one title row followed by its word rows.
     */
    List<GridItem> gridItems = new ArrayList<GridItem>();
    List<AppDraft> historyItems = new ArrayList<AppDraft>();
    /**
     * Starts at 0, so a history update stamped 0 is ignored until a different stamp arrives.
     */
    private long searchHistoryTimeStamp = 0;

    private String curPageName = "";

    public SearchTagGridView(final Context context) {
        super(context);
        init(context);
    }

    public SearchTagGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchTagGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View.OnClickListener historyClickListener;
    private View.OnLongClickListener historyLongClickListener;
    private View.OnClickListener clearHistoryClickListener;
    private View.OnClickListener wordClickListener;

    public void setClickListeners(
            final View.OnClickListener historyClickListener,
            final View.OnLongClickListener historyLongClickListener,
            final View.OnClickListener clearHistoryClickListener,
            final View.OnClickListener wordClickListener) {

        this.historyClickListener = historyClickListener;
        this.historyLongClickListener = historyLongClickListener;
        this.clearHistoryClickListener = clearHistoryClickListener;
        this.wordClickListener = wordClickListener;
    }

    public void setOnResizeListener (final OnResizeListener onResizeListener) {
        this.onResizeListener = onResizeListener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onResizeListener != null) {
            onResizeListener.onResize(w, h, oldw, oldh);
        }
    }

    private boolean hasGridItems() {
        return gridItems.size() > 0;
    }

    private boolean hasHistoryItems() {
        return historyItems.size() > 0;
    }

    public void setCurPageName(String pagename) {
        curPageName = pagename;
    }

    public String getCurPageName() {
        return curPageName;
    }

    /**
     * Does nothing until groups are loaded. Otherwise it builds a new set of tags, which also
     * moves each group's index forward, then recounts the rows and refreshes the adapter.
     */
    private void rebuildGrid() {
        if (hotWordGroups.size() <= 0) {
            return;
        }

        if (hotWordGroups.size() == 1) {
            buildSingleGroup();
        } else {
            buildPairedGroups();
        }
        updateItemCount();
        refreshAdapter();
    }

    /**
     * With a single group both columns draw from it, under a title shown only on the left. Each
     * column takes pageSize tags, wrapping modulo tabCount. With 10 tabs, pageSize 3 and index 8,
     * the left column gets tabs 8, 9 and 0, and the right column gets tabs 1, 2 and 3.
     */
    private void buildSingleGroup() {
        GridItem titleGridItem;
        GridItem wordGridItem;
        gridItems.clear();
        ThemeConfig config  = hotWordGroups.get(0);
        titleGridItem = new GridItem(GridItem.VIEW_TYPE_TITLE);
        titleGridItem.setLeftTitle(config.getTitle(), config.getColor(), config.isVisible());
        // An empty, hidden right title leaves that side of the title row invisible.
        titleGridItem.setRightTitle("", 0, false);
        gridItems.add(titleGridItem);

        int startIndex = config.getCurrentIndex();
        int size = config.getTabCount();
        int count = config.getPageSize();
        List<HotTag> leftItems = new LinkedList<HotTag>();
        List<HotTag> rightItems = new LinkedList<HotTag>();
        for (int index = 0; index < count; index ++) {
            leftItems.add(config.getTab((startIndex+index) % size));
            rightItems.add(config.getTab((startIndex+index + count) % size));
        }

        // Each column is shuffled on its own, so the chosen tags stay fixed but their order
        // changes on each build.
        Collections.shuffle(leftItems);
        Collections.shuffle(rightItems);

        for (int index = 0; index < count; index++) {
            wordGridItem = new GridItem(GridItem.VIEW_TYPE_WORDS);
            wordGridItem.setLeftWord(leftItems.get(index));
            wordGridItem.setRightWord(rightItems.get(index));
            gridItems.add(wordGridItem);
        }

        // Moves past both columns, to 14 in the example above, so the next build starts with new
        // tags.
        config.setCurrentIndexSafe(startIndex + count * 2);
    }

    /**
     * Pairs groups side by side, two per block, each block being one title row and itemsPerRow
     * word rows. With three groups, rowCount is (3 + 1) / 2 = 2, and the second block has only a
     * left group, so its right title and words stay empty.
     */
    private void buildPairedGroups() {
        GridItem titleGridItem;
        GridItem wordGridItem;
        ThemeConfig leftConfig;
        ThemeConfig rightConfig;
        gridItems.clear();
        int rowCount = (hotWordGroups.size() + 1)/ 2;
        for (int row = 0; row < rowCount; row++) {
            titleGridItem = new GridItem(GridItem.VIEW_TYPE_TITLE);
            leftConfig = hotWordGroups.get(row * 2);
            int leftStartIndex = leftConfig.getCurrentIndex();
            int leftSize = leftConfig.getTabCount();
            int rightStartIndex = 0;
            int rightSize = 0;
            rightConfig = null;
            if (row * 2 + 1 < hotWordGroups.size()) {
                rightConfig = hotWordGroups.get(row * 2 + 1);
                rightStartIndex = rightConfig.getCurrentIndex();
                rightSize = rightConfig.getTabCount();
            }

            titleGridItem.setLeftTitle(leftConfig.getTitle(), leftConfig.getColor(), leftConfig.isVisible());
            if (rightConfig != null) {
                titleGridItem.setRightTitle(rightConfig.getTitle(), rightConfig.getColor(), rightConfig.isVisible());
            }
            gridItems.add(titleGridItem);

            List<HotTag> leftItems = new LinkedList<HotTag>();
            List<HotTag> rightItems = new LinkedList<HotTag>();
            // Each group present gives itemsPerRow tags, starting at its current index and
            // wrapping modulo its tab count.
            for (int index = 0; index < itemsPerRow; index++) {
                leftItems.add(leftConfig.getTab((leftStartIndex+index) % leftSize));
                if (rightConfig != null) {
                    rightItems.add(rightConfig.getTab((rightStartIndex+index) % rightSize));
                }
            }

            Collections.shuffle(leftItems);
            // Shuffling an empty right list has no effect, and its items are never read when there
            // is no right group.
            Collections.shuffle(rightItems);

            for (int index = 0; index < itemsPerRow; index++) {
                wordGridItem = new GridItem(GridItem.VIEW_TYPE_WORDS);
                wordGridItem.setLeftWord(leftItems.get(index));
                // Without a right group the right word stays null, which WordsHolder.bind shows as
                // an invisible right cell.
                if (rightConfig != null) {
                    wordGridItem.setRightWord(rightItems.get(index));
                }
                gridItems.add(wordGridItem);
            }

            // Each group advances by the number of tags it just showed.
            leftConfig.setCurrentIndexSafe(leftStartIndex+itemsPerRow);
            if (rightConfig != null) {
                rightConfig.setCurrentIndexSafe(rightStartIndex+itemsPerRow);
            }
        }
    }

    /**
     * The first call creates and sets the adapter; later calls only tell it that the data changed.
     */
    private void refreshAdapter() {
        if (gridAdapter == null) {
            gridAdapter = new GridAdapter();
            setAdapter(gridAdapter);
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes effect once: after groups are loaded, further calls return at once. A cols value of
     * zero or less loads nothing, so a later call can still load. Each kept group restarts at
     * index 0 before the first build.
     */
    public void loadHotWords(int cols, List<ThemeConfig> hotWordList, Map<String, String> allHotWords) {

        if (hotWordGroups.size() > 0) {
            return;
        }

        itemsPerRow = cols;

        if (itemsPerRow > 0) {
            // An empty query keeps every group, in a new list.
            hotWordGroups = filterHotWords("", hotWordList);

            int groupCount = hotWordGroups.size();

            if (groupCount > 0) {
                for (int i = 0; i < groupCount; i++) {
                    hotWordGroups.get(i).setCurrentIndex(0);
                }
                rebuildGrid();
            }
        }
    }

    /**
     * Keeps the groups whose hint occurs in the query; for the query "best puzzle games", a group
     * with hint "puzzle" is kept. When the query is empty or no hint matches, every group is
     * returned in its original order.
     */
    private static List<ThemeConfig> filterHotWords(String inputQuery, List<ThemeConfig> allOrderedHotTabWords) {
        List<ThemeConfig> restoredHotTabWords = new ArrayList<ThemeConfig>();
        int groupCount =  allOrderedHotTabWords.size();

        if (!StringUtils.isEmptyOrNull(inputQuery)) {
            for (int i = 0; i < groupCount; i++) {
                ThemeConfig config = allOrderedHotTabWords.get(i);
                String hint = config.getHint();
                if (inputQuery.contains(hint)) {
                    restoredHotTabWords.add(config);
                }
            }
        }

        if (restoredHotTabWords.isEmpty()) {
            restoredHotTabWords.addAll(allOrderedHotTabWords);
        }
        return restoredHotTabWords;
    }

    /**
     * Replaces the history only when the stamp differs from the last one. The given list itself is
     * kept, not a copy, and the rows are recounted before the adapter refreshes.
     */
    public void setSearchHistory(long dataTimeStamp, List<AppDraft> searchHistory) {
        if (searchHistoryTimeStamp != dataTimeStamp) {
            searchHistoryTimeStamp = dataTimeStamp;
            historyItems = searchHistory;
            updateItemCount();
            refreshAdapter();
        }
    }

    public long getSearchHistoryDataTimeStamp() {
        return searchHistoryTimeStamp;
    }

    private GridAdapter gridAdapter;
    /**
     * Given to word rows and their side panels, so that taps outside a word's text are taken and
     * do nothing.
     */
    private View.OnClickListener noopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Empty
        }
    };

    /**
     * Used by the refresh button on the first title row. It records the event with the current
     * page name and rebuilds the grid with the next tags.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Tracker.addPageParam("HotTagFling", getCurPageName());
            rebuildGrid();
        }
    };

    /**
     * Total rows shown by the adapter, kept up to date by updateItemCount.
     */
    private int itemCount = 0;
    /**
     * Position of the clear-history row; the history rows follow it.
     */
    private int historyStartIndex = 0;

    /**
     * When grid rows exist, one extra position is left for the divider, so 5 grid rows put the
     * clear-history row at 6. With no grid rows it starts at 0 and there is no divider.
     */
    private void updateHistoryStart() {
        int size = gridItems.size();
        historyStartIndex = size > 0 ? size + 1 : size;
    }

    /**
     * Adds the history rows plus the clear-history row only when history exists. With 5 grid rows
     * and 3 history items the count is 6 + 3 + 1 = 10. With grid rows and no history it is 6,
     * which keeps the divider row, and that row then hides its line.
     */
    private void updateItemCount() {
        updateHistoryStart();
        itemCount = historyStartIndex;
        if (historyItems.size() > 0) {
            itemCount = itemCount + historyItems.size() + 1;
        }
    }

    private class GridAdapter extends BaseAdapter {

        public GridAdapter() {

        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(final int position) {
            // No item objects are handed out; rows are drawn from gridItems and historyItems by
            // position.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getItemViewType(final int position) {
            // Follows the layout set by updateItemCount: grid rows first, then the divider at
            // gridItems.size(), the clear-history row right after it, and history rows beyond.
            // Without grid rows, position 0 is the clear-history row.
            int viewType;
            if (hasGridItems()) {
                if (position < gridItems.size()) {
                    viewType = gridItems.get(position).viewType == GridItem.VIEW_TYPE_TITLE ?
                            GridItem.VIEW_TYPE_TITLE : GridItem.VIEW_TYPE_WORDS;
                } else if (position == gridItems.size()) {
                    viewType = GridItem.VIEW_TYPE_DIVIDER;
                } else if (position == gridItems.size() + 1) {
                    viewType = GridItem.VIEW_TYPE_CLEAR_HISTORY;
                } else {
                    viewType = GridItem.VIEW_TYPE_HISTORY;
                }
            } else {
                if (position == 0) {
                    viewType = GridItem.VIEW_TYPE_CLEAR_HISTORY;
                } else {
                    viewType = GridItem.VIEW_TYPE_HISTORY;
                }
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount () {
            // Matches the five GridItem view types, 0 to 4, which the list requires to be below
            // this count.
            return 5;
        }

        private View inflateTitle(final int position, final View view) {
            View ret = view;
            if (ret == null) {
                ret = inflater.inflate(R.layout.hotword_item_title, null);
            }

            // The holder is stored under its own tag id, so a reused view keeps its found children
            // and its refresh listener.
            TitleHolder holder = (TitleHolder) ret.getTag(R.id.hotword_title_holder_tag);
            if (holder == null) {
                holder = new TitleHolder();
                TitleHolder.bindViews(ret, holder, refreshClickListener);
                ret.setTag(R.id.hotword_title_holder_tag, holder);
            }
            TitleHolder.bind(position, ret, holder, gridItems.get(position));

            return ret;
        }

        private View inflateWords(final int position, final View view) {
            View ret = view;
            if (ret == null) {
                ret = inflater.inflate(R.layout.hotword_item_words, null);
            }

            WordsHolder holder = (WordsHolder) ret.getTag(R.id.hotword_words_holder_tag);
            if (holder == null) {
                holder = new WordsHolder();
                WordsHolder.bindViews(ret, holder, wordClickListener, noopClickListener);
                ret.setTag(R.id.hotword_words_holder_tag, holder);
            }
            // Turns the list position into the word row's index across all blocks by subtracting
            // the title rows up to it. The left word then gets an even number and the right word
            // an odd one. With itemsPerRow 4, position 6 gives 6 - (6 / 5 + 1) = 4, so the tags
            // are 8 and 9.
            int wordPosition = (position - (position / (itemsPerRow+1) + 1));
            WordsHolder.bind(position, ret, holder, gridItems.get(position), wordPosition*2, wordPosition*2+1);

            return ret;
        }

        private View inflateDivider(final View view) {
            View ret = view;

            if (ret == null) {
                ret = inflater.inflate(R.layout.hotword_item_divider, null);
            }

            // The divider row exists whenever grid rows do, but its line is shown only if history
            // follows.
            View divider = ret.findViewById(R.id.divider);

            if (hasHistoryItems()) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }

            return ret;
        }

        private View inflateHistory(final int position, final View view) {
            View ret = view;

            // Click and long-click listeners are attached only to newly created rows; reused rows
            // keep the ones they already have.
            if (ret == null) {
                ret = inflater.inflate(R.layout.hotword_item_historyword, null);
                ret.setOnClickListener(historyClickListener);
                ret.setLongClickable(true);
                ret.setOnLongClickListener(historyLongClickListener);
            }
            // One is subtracted for the clear-history row, so with the clear row at 6, position 7
            // is history item 0.
            final int index = position - historyStartIndex - 1;
            AppDraft history = historyItems.get(index);
            TextView title = (TextView) ret.findViewById(R.id.app_name);
            title.setText(history.getTitle());

            // The tags carry the history item, its list position and a search link ending in its
            // index, for the click handlers to read.
            ret.setTag(history);
            ret.setTag(R.id.adaptor_position_tag, position);
            String encodeKeywords = StringUtils.urlEncode(history.getTitle());
            ret.setTag(R.id.refer_tag, new StringBuilder()
                    .append(AppLinks.getSearchUrl())
                    .append("?keywords=")
                    .append(encodeKeywords)
                    .append("&inputMode=history&subMode=&jumpMode=list&subInfo=&pageTab=all#")
                    .append(index)
                    .toString());

            View botLine = ret.findViewById(R.id.bottom_line);
            // The last history row hides its bottom line.
            if (index == historyItems.size() - 1) {
                botLine.setVisibility(View.GONE);
            } else {
                botLine.setVisibility(View.VISIBLE);
            }
            return ret;
        }

        private View inflateClearHistory(final View view) {
            View ret = view;

            if (ret == null) {
                ret = inflater.inflate(R.layout.hotword_item_clearhistory, null);
                ret.setOnClickListener(clearHistoryClickListener);
            }

            return ret;
        }

        @Override
        public View getView(final int position, final View view, final ViewGroup viewGroup) {
            // An unknown view type returns the given view unchanged.
            View ret = view;

            int viewType = getItemViewType(position);
            switch (viewType) {
                case GridItem.VIEW_TYPE_TITLE:
                    ret = inflateTitle(position, view);
                    break;
                case GridItem.VIEW_TYPE_WORDS:
                    ret = inflateWords(position, view);
                    break;
                case GridItem.VIEW_TYPE_DIVIDER:
                    ret = inflateDivider(view);
                    break;
                case GridItem.VIEW_TYPE_HISTORY:
                    ret = inflateHistory(position, view);
                    break;
                case GridItem.VIEW_TYPE_CLEAR_HISTORY:
                    ret = inflateClearHistory(view);
                    break;
                default:
                    break;
            }
            return ret;
        }

    }

    /**
     * Called with the new and old sizes each time the list's size changes.
     */
    public interface OnResizeListener {
        public void onResize (int w, int h, int oldw, int oldh);
    }

    /**
     * One row of the hot-tag area, holding either a title pair or a word pair. An empty or hidden
     * title, or a null word, is drawn as invisible space.
     */
    private static final class GridItem {
        public static final int VIEW_TYPE_TITLE = 0;
        public static final int VIEW_TYPE_WORDS = 1;
        public static final int VIEW_TYPE_DIVIDER = 2;
        public static final int VIEW_TYPE_HISTORY = 3;
        public static final int VIEW_TYPE_CLEAR_HISTORY = 4;

        public int viewType = VIEW_TYPE_TITLE;

        public String leftTitle = "";
        public boolean leftTitleVisible = true;
        public int leftColor;
        public HotTag leftWord = null;

        public String rightTitle = "";
        public boolean rightTitleVisible = true;
        public int rightColor;
        public HotTag rightWord = null;

        public GridItem(int viewType) {
            setViewType(viewType);
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        public void setLeftTitle(String title, int color, boolean visible) {
            leftTitle = title;
            leftColor = color;
            leftTitleVisible = visible;
        }

        public void setLeftWord(HotTag word) {
            leftWord = word;
        }

        public void setRightTitle(String title, int color, boolean visible) {
            rightTitle = title;
            rightColor = color;
            rightTitleVisible = visible;
        }

        public void setRightWord(HotTag word) {
            rightWord = word;
        }
    }

    private static final class TitleHolder {
        private View leftColor;
        private TextView leftTitle;
        private View rightColor;
        private TextView rightTitle;
        private TextView refreshButton;

        /**
         * Finds the row's children once and wires the refresh button; bind then fills them for
         * each position.
         */
        public static void bindViews(View parent, TitleHolder holder, View.OnClickListener refreshClickListener) {
            holder.leftColor = parent.findViewById(R.id.left_color);
            holder.leftTitle = (TextView) parent.findViewById(R.id.left_title);
            holder.rightColor = parent.findViewById(R.id.right_color);
            holder.rightTitle = (TextView) parent.findViewById(R.id.right_title);
            holder.refreshButton = (TextView) parent.findViewById(R.id.refresh_button);
            holder.refreshButton.setOnClickListener(refreshClickListener);
        }

        public static void bind(int position, View parent, TitleHolder holder, GridItem gridItem) {
            // A side is shown only when its title is non-empty and visible, and its color paints
            // both the color view and the text. Otherwise the side turns invisible and keeps its
            // space.
            if (!StringUtils.isEmptyOrNull(gridItem.leftTitle) && gridItem.leftTitleVisible) {
                holder.leftColor.setBackgroundColor(gridItem.leftColor);
                holder.leftColor.setVisibility(View.VISIBLE);
                holder.leftTitle.setTextColor(gridItem.leftColor);
                holder.leftTitle.setText(gridItem.leftTitle);
                holder.leftTitle.setVisibility(View.VISIBLE);
            } else {
                holder.leftColor.setVisibility(View.INVISIBLE);
                holder.leftTitle.setVisibility(View.INVISIBLE);
            }
            if (!StringUtils.isEmptyOrNull(gridItem.rightTitle) && gridItem.rightTitleVisible) {
                holder.rightColor.setBackgroundColor(gridItem.rightColor);
                holder.rightColor.setVisibility(View.VISIBLE);
                holder.rightTitle.setTextColor(gridItem.rightColor);
                holder.rightTitle.setText(gridItem.rightTitle);
                holder.rightTitle.setVisibility(View.VISIBLE);
            } else {
                holder.rightColor.setVisibility(View.INVISIBLE);
                holder.rightTitle.setVisibility(View.INVISIBLE);
            }
            // Only the row at position 0, the first title, shows the refresh button.
            if (position == 0) {
                holder.refreshButton.setVisibility(View.VISIBLE);
            } else {
                holder.refreshButton.setVisibility(View.GONE);
            }
        }
    }

    private static final class WordsHolder {
        private RelativeLayout leftLayout;
        private TextView leftHotword;
        private TextView leftWd;
        private ImageView leftUp;
        private RelativeLayout rightLayout;
        private TextView rightHotword;
        private TextView rightWd;
        private ImageView rightUp;


        /**
         * Words are clickable only through their text views; the row, the line layout and both
         * side panels get the no-op listener.
         */
        public static void bindViews(View parent, WordsHolder holder, View.OnClickListener wordClickListener, View.OnClickListener noopClickListener) {
            parent.setOnClickListener(noopClickListener);
            parent.findViewById(R.id.line_layout).setOnClickListener(noopClickListener);

            holder.leftLayout = (RelativeLayout) parent.findViewById(R.id.left_layout);
            holder.leftLayout.setOnClickListener(noopClickListener);
            holder.leftHotword = (TextView) parent.findViewById(R.id.left_hotword);
            holder.leftWd = (TextView) parent.findViewById(R.id.left_wd);
            holder.leftUp = (ImageView) parent.findViewById(R.id.left_up);
            holder.rightLayout = (RelativeLayout) parent.findViewById(R.id.right_layout);
            holder.rightLayout.setOnClickListener(noopClickListener);
            holder.rightHotword = (TextView) parent.findViewById(R.id.right_hotword);
            holder.rightWd = (TextView) parent.findViewById(R.id.right_wd);
            holder.rightUp = (ImageView) parent.findViewById(R.id.right_up);

            holder.leftHotword.setOnClickListener(wordClickListener);
            holder.rightHotword.setOnClickListener(wordClickListener);
        }

        /**
         * leftPos and rightPos are stored on each word's text view together with the tag itself,
         * so the click listener can read which word was tapped. A null word hides its whole side
         * but keeps its space.
         */
        public static void bind(int position, View parent, WordsHolder holder, GridItem gridItem, int leftPos, int rightPos) {
            if (gridItem.leftWord != null) {
                holder.leftHotword.setText(gridItem.leftWord.getTitle());
                holder.leftHotword.setTag(R.id.adaptor_position_tag, leftPos);
                holder.leftHotword.setTag(R.id.hotword_textview_hotword_tag, gridItem.leftWord);
                // The wd text and the up icon are shown only when the tag has them.
                if (!StringUtils.isEmptyOrNull(gridItem.leftWord.getWd())) {
                    holder.leftWd.setText(gridItem.leftWord.getWd());
                    holder.leftWd.setVisibility(View.VISIBLE);
                } else {
                    holder.leftWd.setVisibility(View.GONE);
                }

                if (gridItem.leftWord.isUp()) {
                    holder.leftUp.setVisibility(View.VISIBLE);
                } else {
                    holder.leftUp.setVisibility(View.GONE);
                }
                holder.leftLayout.setVisibility(View.VISIBLE);
            } else {
                holder.leftLayout.setVisibility(View.INVISIBLE);
            }
            if (gridItem.rightWord != null) {
                holder.rightHotword.setText(gridItem.rightWord.getTitle());
                holder.rightHotword.setTag(R.id.adaptor_position_tag, rightPos);
                holder.rightHotword.setTag(R.id.hotword_textview_hotword_tag, gridItem.rightWord);
                if (!StringUtils.isEmptyOrNull(gridItem.rightWord.getWd())) {
                    holder.rightWd.setText(gridItem.rightWord.getWd());
                    holder.rightWd.setVisibility(View.VISIBLE);
                } else {
                    holder.rightWd.setVisibility(View.GONE);
                }

                if (gridItem.rightWord.isUp()) {
                    holder.rightUp.setVisibility(View.VISIBLE);
                } else {
                    holder.rightUp.setVisibility(View.GONE);
                }
                holder.rightLayout.setVisibility(View.VISIBLE);
            } else {
                holder.rightLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
