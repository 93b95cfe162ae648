/*
 * ListView that shows search suggestions and history entries built from AppDraft objects. Each
 * call to setSuggestions wraps the list in a new SuggestionAdapter. getView fills each row with
 * the highlighted title and puts on the row, under separate tags, the draft, its position and a
 * refer URL, then gives row clicks to the caller's listener. Rank 1 marks a history entry: it gets
 * its own view type and inputMode=history in the refer URL, and any other rank is treated as an
 * associated suggestion.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.AppDraft;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.ui.listener.InputCallback;

import java.util.List;

public class SearchAutoCompleteListView extends ListView {

    public SearchAutoCompleteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInflater(context);
    }

    public SearchAutoCompleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInflater(context);
    }

    public SearchAutoCompleteListView(Context context) {
        super(context);
        initInflater(context);
    }

    private void initInflater(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private static final String TAG = SearchAutoCompleteListView.class.getSimpleName();

    /**
     * Has no initializer, so the value set by initInflater during construction is not overwritten.
     */
    private LayoutInflater inflater;


    /**
     * Holds the caller's list as given and reads it on each getCount and getView call.
     */
    public class SuggestionAdapter extends BaseAdapter {

        private List<AppDraft> items;
        private OnClickListener clickListener;

        public SuggestionAdapter(List<AppDraft> hotwords, OnClickListener clickListener) {
            items = hotwords;
            this.clickListener = clickListener;
        }

        public void setQuery(String query) {
        }


        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns null; callers reach a row's data through the tags that getView sets on the row.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rank 1 gives type 1 and any other rank gives 0, matching getViewTypeCount of 2, so the
         * ListView reuses history rows only for history rows.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            AppDraft hotword = items.get(position);
            switch (hotword.getRank()) {
                case 1:
                    viewType = 1;
                    break;
                default:
                    viewType = 0;
                    break;
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Every rank shows in the same row layout; getItemViewType keeps history rows apart.
         */
        private View createView(AppDraft hotword) {
            return inflater.inflate(R.layout.hotword_item_historyword, null);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AppDraft hotword = items.get(position);
            View result = null;
            // A recycled row is reused as it is, and its text, tags and listener are all reset
            // below.
            if (convertView == null) {
                result = createView(hotword);
            } else {
                result = convertView;
            }
            TextView appKeyView = (TextView) result.findViewById(R.id.app_name);
            // The title is marked up with the highlight color, and Html.fromHtml turns that markup
            // into spans.
            Spanned highlightedTitle = Html.fromHtml(StringUtils.highlight(hotword.getTitle(), "#40bf45"));
            appKeyView.setText(highlightedTitle);
            result.setTag(hotword);
            result.setTag(R.id.adaptor_position_tag, position);
            // Spanned.toString drops the spans, so only the plain title text is URL-encoded.
            String encodedString = StringUtils.urlEncode(highlightedTitle.toString());
            // The listener is set on the row view, so clicks go to the caller and not to the
            // ListView's item click.
            result.setOnClickListener(clickListener);
            String referUrl;
            switch (hotword.getRank()) {
                case 1:
                    // The fragment holds the row index; for example, history row 2 titled "cat"
                    // gives "...?keywords=cat&inputMode=history&...#2".
                    referUrl = AppLinks.getSearchUrl() + "?keywords=" + encodedString + "&inputMode=history&subMode=&jumpMode=list&subInfo=&pageTab=all#" + position;
                    break;
                default:
                    referUrl = AppLinks.getSearchUrl() + "?keywords=" + encodedString + "&inputMode=associate&subMode=&jumpMode=list&subInfo=&pageTab=all#" + position;
                    break;
            }

            // Kept as a tag so that the click listener can read the refer URL from the clicked
            // row.
            result.setTag(R.id.refer_tag, referUrl);
            return result;
        }
    }

    public void setSuggestions(List<AppDraft> suggestions, OnClickListener clickListener) {
        // A new adapter on each call drops recycled rows from the previous list.
        SuggestionAdapter adapter = new SuggestionAdapter(suggestions, clickListener);
        adapter.setQuery("search");
        setAdapter(adapter);

        // Clears any item click listener, so rows react only through their own click listener.
        setOnItemClickListener(null);
    }

    public void setGetInputCallback(InputCallback mGetInputCallback) {
    }
}
