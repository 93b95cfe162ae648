/*
 * Overlays a two-page guide on top of other content. The constructor inflates the pager and both
 * pages, wires each page's button, and logs that the first page was shown. The first page's button
 * moves the pager to the second page and logs that step, and the second page's button hides the
 * whole guide. The page-change listener keeps the two indicator dots in step with the selected
 * page, and setDrawables fills each page's top image afterwards.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.g.Tracker;

import java.util.ArrayList;
import java.util.List;

public class GuideView extends RelativeLayout {

    private View firstPage;
    private View secondPage;
    private ImageView dotImage1;

    private ImageView dotImage2;

    /**
     * Holds the two inflated pages in display order. The adapter hands out these same view objects
     * rather than creating new ones.
     */
    private List<View> pages = new ArrayList<View>();
    private Drawable firstDrawable;
    private Drawable secondDrawable;

    public GuideView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Can be called at any time after construction, because both pages already exist. A null
     * drawable leaves that page's top image plain white.
     */
    public void setDrawables(Drawable first, Drawable second) {
        firstDrawable = first;
        secondDrawable = second;
        setPageImage(firstPage, R.id.iv_top, firstDrawable);
        setPageImage(secondPage, R.id.iv_top, secondDrawable);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.guide_view, this, true);
        final LeViewPager pager = (LeViewPager) findViewById(R.id.pager);
        dotImage1 = ((ImageView) findViewById(R.id.iv_dot1));
        dotImage2 = ((ImageView) findViewById(R.id.iv_dot2));
        pager.setEnableScroll(false);
        // Only onPageSelected does work here, for example when the first page's button moves the
        // pager to the second page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 空实现，阻断事件传递
            }
        });


        // Pages are inflated without a parent so that the adapter can attach them to the pager
        // itself.
        firstPage = inflater.inflate(R.layout.guide_view_first, null);
        firstPage.findViewById(R.id.tvBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
                Tracker.addPageParam("showGuidePage_1", AppState.getPendingTarget());

            }
        });
        secondPage = inflater.inflate(R.layout.guide_view_second, null);
        secondPage.findViewById(R.id.tvBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the whole guide, not just the page, removes the overlay together with its
                // click-swallowing listener.
                setVisibility(View.GONE);
            }
        });

        pages.add(firstPage);
        pages.add(secondPage);

        pager.setAdapter(new GuidePagerAdapter());
        // Logged once per construction, since the pager opens on the first page.
        Tracker.addPageParam("showGuidePage_0", AppState.getPendingTarget());
    }

    private void setPageImage(View page, int id, Drawable drawable ) {
        ImageView imageView = (ImageView) page.findViewById(id);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            ColorDrawable whiteDrawable = new ColorDrawable(Color.WHITE);
            imageView.setImageDrawable(whiteDrawable);
        }
    }

    /**
     * Position 0 highlights the first dot; any other position highlights the second.
     */
    private void updateDots(int position) {
        if (position == 0) {
            dotImage1.setImageResource(R.drawable.guideview_dot_selected);
            dotImage2.setImageResource(R.drawable.guideview_dot);
        } else {
            dotImage1.setImageResource(R.drawable.guideview_dot);
            dotImage2.setImageResource(R.drawable.guideview_dot_selected);
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {

        public GuidePagerAdapter() {

        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Adds the stored page itself, so destroyItem must have removed a page before it can be
         * added to the container again.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
