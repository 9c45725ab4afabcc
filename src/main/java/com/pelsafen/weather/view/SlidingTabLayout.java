/*
 * Horizontal, scrollable tab row for a ViewPager. setViewPager attaches one internal page listener
 * and fills a SlidingTabStrip with a bold, all-caps TextView per adapter page. A tab click goes
 * through TabClickListener, which finds the tab's index and sets that pager item. While the pager
 * moves, the listener shifts the strip's indicator, scrolls the row to follow, and marks the
 * selected tab. All of these paths use the shared viewPager field.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab row for a ViewPager: one tab per page, titled by the adapter's getPageTitle. A click on a tab
 * selects its page, and the strip's indicator follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the indicator colour of each tab.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

	private final SlidingTabStrip tabStrip;
	/**
	 * A single instance is kept so it can be removed from the previous pager when another is
	 * bound.
	 */
	private final InternalViewPagerListener pageListener = new InternalViewPagerListener();

	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// This stretches the strip to the row's width when the tabs are narrower, so the weights
		// given to each tab spread them evenly.
		setFillViewport(true);

		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Binds the tabs to the pager. Called again, the tabs are built anew from the adapter's
	 * current titles.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Clearing first stops repeated calls from duplicating tabs. Passing null unbinds and
		// leaves the row empty.
		tabStrip.removeAllViews();
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(pageListener);
		}

		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(pageListener);
			populateTabStrip();
		}
	}

	private TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setAllCaps(true);

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);

		// Converts dp to px: 16 dp at density 2.0 gives 32 px.
		int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		// With no adapter the row stays empty, and it is only rebuilt by another call to
		// setViewPager.
		if (adapter == null) {
			return;
		}
		final OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tabView = createDefaultTabView(getContext());
			// Every tab gets weight 1, so spare width is shared equally among them.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
			tabView.setLayoutParams(lp);
			tabView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			tabStrip.addView(tabView);
		}

		final int current = viewPager.getCurrentItem();
		// Places the indicator on the current page before any scroll event arrives.
		tabStrip.setScrollPosition(current, 0f);
		setSelectedTab(current);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	private void setSelectedTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// Guards against positions beyond the tabs built, for example a pager whose adapter grew
		// after the strip was filled.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// Puts the tab's left edge, plus the offset, at the row's left edge.
			// HorizontalScrollView clamps the value to the scrollable range.
			scrollTo(selectedChild.getLeft() + positionOffset, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		/**
		 * The pager's last reported scroll state, read by onPageSelected.
		 */
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
				return;
			}

			tabStrip.setScrollPosition(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// This makes the row scroll in proportion to the swipe: for a 200 px tab and
			// positionOffset 0.25, the row moves 50 px past that tab's left edge.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// When idle, no onPageScrolled follows to move the indicator, so it is placed here.
			// During a drag or settle, onPageScrolled does it.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setScrollPosition(position, 0f);
				scrollToTab(position, 0);
			}
			setSelectedTab(position);
		}
	}

	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				// The tab is matched by identity to get its index. A view that is not in the strip
				// changes nothing.
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}
}
