/*
 * Checks with Robolectric that the sliding tab strip in AboutActivity's layout mirrors its
 * ViewPager: one tab per adapter page, titled with the adapter's page titles. The selected tab
 * follows both a tab click and a direct page change on the pager, and binding the same pager again
 * rebuilds the tabs instead of appending a second set.
 */
package com.pelsafen.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.AboutActivity;
import com.pelsafen.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void tabsShowThePagerTitlesAndFollowIt() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        PagerAdapter adapter = pager.getAdapter();
        // The tab views are not direct children of the SlidingTabLayout; they sit in its first
        // child, a strip ViewGroup, so every count and lookup below goes through that strip.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);

        assertEquals(3, adapter.getCount());
        assertEquals(3, strip.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(adapter.getPageTitle(i).toString(), ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(strip.getChildAt(0).isSelected());

        strip.getChildAt(2).performClick();
        // Idling the main looper runs any tasks queued there, so the pager position and tab
        // selection are checked only after they have settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());

        // Passing false turns off smooth scrolling, so the page changes at once instead of
        // animating.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(strip.getChildAt(1).isSelected());
        // Only the new page's tab stays selected; the tab picked earlier by the click loses its
        // selection.
        assertFalse(strip.getChildAt(2).isSelected());

        // Bound again (as when the titles change), the tabs are rebuilt, not added to.
        tabs.setViewPager(pager);
        assertEquals(3, strip.getChildCount());
    }
}
