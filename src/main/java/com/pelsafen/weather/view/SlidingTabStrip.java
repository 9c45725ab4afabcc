/*
 * Lays out the tab views in a row and draws a colored indicator beneath the selected tab, plus a
 * thin divider line across the full width. setScrollPosition records the selected tab and how far
 * the pager has moved toward the next one. onDraw uses that fraction to slide the indicator and
 * blend its color between the two tabs. Indicator colors come from a custom TabColorizer when one
 * is set, otherwise from a built-in colorizer that cycles through a color list. Setting colors on
 * the built-in colorizer clears the custom one, and every change triggers a redraw.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Clase para pintar los tabs
 */
class SlidingTabStrip extends LinearLayout {

	private final int dividerColor;
	private final SimpleTabColorizer defaultColorizer;

	private final int dividerHeight;

	private final Paint dividerPaint;

	private SlidingTabLayout.TabColorizer customColorizer;

	private final Paint indicatorPaint;

	private final int indicatorThickness;

	private final Paint dividerStrokePaint;

	private float selectionOffset;

	private int selectedPosition;

	private final float maxOffset;

	SlidingTabStrip(Context context) {
		this(context, null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so this call is needed for the indicator and
		// divider to appear.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;
		// The divider paint uses the theme's foreground color with an alpha of 38 out of 255.
		dividerColor = withAlpha(themeForegroundColor, (byte) 38);

		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer.setColors(0xFF33B5E5);
		defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) 32));

		// Sizes are given in dp and converted to pixels; on a 3.0 density screen the divider is 3
		// px and the indicator 12 px.
		dividerHeight = (int) (1 * density);

		dividerPaint = new Paint();
		dividerPaint.setColor(dividerColor);

		indicatorThickness = (int) (4 * density);
		indicatorPaint = new Paint();
		maxOffset = 0.5f;

		dividerStrokePaint = new Paint();
		dividerStrokePaint.setStrokeWidth(dividerHeight);
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
		customColorizer = customTabColorizer;
		invalidate();
	}

	/**
	 * Clears any custom colorizer so these colors take effect.
	 */
	void setSelectedIndicatorColors(int... colors) {
		customColorizer = null;
		defaultColorizer.setColors(colors);
		invalidate();
	}

	void setDividerColors(int... colors) {
		customColorizer = null;
		defaultColorizer.setDividerColors(colors);
		invalidate();
	}

	/**
	 * positionOffset is the pager's scroll fraction toward position + 1, expected in the range 0
	 * to 1.
	 */
	void setScrollPosition(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();

		final float rightIndicatorOffset= height;
		final float leftIndicatorOffset = height;

		final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

		// Always show indicator for selected tab
		if (childCount > 0) {
			// selectedPosition must index an existing child here.
			View selectedTab = getChildAt(selectedPosition);
			int left = selectedTab.getLeft();
			int right = selectedTab.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Blending applies only while scrolling toward a following tab; on the last tab the
			// indicator stays put.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTab = getChildAt(selectedPosition + 1);
				// Linear interpolation of the edges; for example, a current tab at 0..100 and a
				// next tab at 100..220 with offset 0.25 give left 25 and right 130.
				left = (int) (nextTab.getLeft() * selectionOffset + left * (1.0f - selectionOffset));
				right = (int) (nextTab.getRight() * selectionOffset + right * (1.0f - selectionOffset));
			}

			indicatorPaint.setColor(color);

			// The rectangle runs from indicatorThickness above the bottom edge down to the bottom
			// edge.
			canvas.drawRect(left, height - indicatorThickness, right, leftIndicatorOffset, indicatorPaint);
		}

		// Draw the divider
		canvas.drawRect(0, height - dividerHeight, getWidth(), rightIndicatorOffset, dividerPaint);

	}

	private static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Helper method for getting a blend between two colors
	 */
	private static int blendColors(int colorLeft, int colorRight, float ratio) {
		// Each channel is weighted separately; for example, ratio 0.25 blends red values 200 and 0
		// into 50. Alpha is dropped, so the result is opaque.
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(colorLeft) * ratio) + (Color.red(colorRight) * inverseRatio);
		float g = (Color.green(colorLeft) * ratio) + (Color.green(colorRight) * inverseRatio);
		float b = (Color.blue(colorLeft) * ratio) + (Color.blue(colorRight) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

		private int[] colors;

		@Override
		public final int getIndicatorColor(int position) {
			// Cycles through the list; with three colors, position 4 uses colors[1], and the
			// default single color applies to every tab.
			return colors[position % colors.length];
		}

		void setColors(int... colors) {
			this.colors = colors;
		}

		void setDividerColors(int... colors) {
			// Don't need to use it
		}

	}
}
