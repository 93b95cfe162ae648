package com.ogaclejapan.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the SmartTabLayout library (served only for newer support libraries): a tab strip
 * over a ViewPager. Each page gets a tab, made by the custom tab provider or else showing the
 * page title; tapping a tab selects its page, and the tab of the current page shows as selected.
 * The pager keeps its one page-change listener for the app, so the strip follows the current
 * item from the pager's view tree before each draw.
 */
public class SmartTabLayout extends HorizontalScrollView {

	/** Makes the tab views. */
	public interface TabProvider {

		View createTabView(ViewGroup container, int position, PagerAdapter adapter);

		void a();
	}

	private final LinearLayout strip;
	private TabProvider tabProvider;
	private ViewPager viewPager;

	private final ViewTreeObserver.OnPreDrawListener followPager = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			showSelected();
			return true;
		}
	};

	public SmartTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		strip = new LinearLayout(context);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setCustomTabView(TabProvider provider) {
		tabProvider = provider;
	}

	public void setViewPager(ViewPager pager) {
		if (viewPager != pager) {
			if (viewPager != null) {
				viewPager.getViewTreeObserver().removeOnPreDrawListener(followPager);
			}
			viewPager = pager;
			pager.getViewTreeObserver().addOnPreDrawListener(followPager);
		}
		strip.removeAllViews();
		final PagerAdapter adapter = pager.getAdapter();
		final int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final View tab = tabProvider != null ? tabProvider.createTabView(strip, i, adapter) : createTitleTab(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
					showSelected();
				}
			});
			strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		showSelected();
	}

	private View createTitleTab(CharSequence title) {
		final TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		final int padding = (int) (12 * getResources().getDisplayMetrics().density);
		tab.setPadding(padding, 0, padding, 0);
		tab.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
				new int[] {0xFF1E88E5, 0xFF616161}));
		return tab;
	}

	private void showSelected() {
		if (viewPager == null) {
			return;
		}
		final int current = viewPager.getCurrentItem();
		for (int i = 0; i < strip.getChildCount(); i++) {
			final View tab = strip.getChildAt(i);
			if (tab.isSelected() != (i == current)) {
				tab.setSelected(i == current);
				if (i == current) {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			}
		}
	}
}
