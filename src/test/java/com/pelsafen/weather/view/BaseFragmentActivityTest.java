package com.pelsafen.weather.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelsafen.weather.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {

    @Test
    public void upLeavesTheScreen() {
        // AboutActivity turns Up on and leaves it to the base. The main menu is reached through
        // NavUtils.navigateUpTo, which Robolectric does not record, so the finish is what shows.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
    }
}
