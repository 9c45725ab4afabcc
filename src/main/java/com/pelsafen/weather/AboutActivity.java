/*
 * Builds a screen with a toolbar, a share action and three swipeable pages backed by
 * AboutFragment, ContactFragment and AppsListFragment. A SlidingTabLayout is bound to the view
 * pager. The fragments call back through listener interfaces. onIntent launches whatever intent
 * they hand over and shows a snackbar if launching fails. onCreate must attach the adapter before
 * binding the tab strip, and the share intent is set when the options menu is created.
 */
package com.pelsafen.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.format.AppLogger;

import com.pelsafen.weather.fragments.about.AboutFragment;
import com.pelsafen.weather.fragments.about.AppsListFragment;
import com.pelsafen.weather.fragments.about.ContactFragment;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.view.BaseFragmentActivity;
import com.pelsafen.weather.view.SlidingTabLayout;

public class AboutActivity extends BaseFragmentActivity implements ContactFragment.ContactListener, AboutFragment.AboutListener,
        AppsListFragment.AppSelectionListener {
    /**
     * Title order must match the positions in getItem, and the array length sets the page count.
     */
    private static final int [] TAB_TITLES = new int [] { R.string.about_title_acerca, R.string.about_title_contact, R.string.about_title_apps };
    private ViewPager viewPager;

    /**
     * A plain-text send intent with the app name as subject and a store-page link as body, handed
     * to the share provider.
     */
    private Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.pelsafen.weather");

        return intent;
    }

    @Override
    public void onIntent(Intent intent) {
        // Any failure from startActivity, such as no app handling the intent, is logged and shown
        // as a snackbar instead of crashing. The snackbar is anchored on viewPager, which is set
        // in onCreate.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            AppLogger.getInstance().error("AboutActivity", ex);
            MessageUtils.showSnackbar(viewPager, R.string.error_start_activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acerca);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        TabsAdapter tabsPager = new TabsAdapter(this, getSupportFragmentManager());
        // Kept in a field because onIntent anchors its snackbar on it.
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(tabsPager);
        viewPager.setCurrentItem(0);

        SlidingTabLayout tabs = findViewById(R.id.sliding_tabs);
        // Bound after the adapter is set, so the tab strip can read the page count and titles.
        tabs.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about, menu);

        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            // The cast assumes the menu resource declares a ShareActionProvider on this item.
            ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            shareProvider.setShareIntent(createShareIntent());
        }

        return true;
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        private Context context;

        TabsAdapter(Context c, FragmentManager fm) {
            super(fm);
            context = c;
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            // Position 0 is AboutFragment and 1 is ContactFragment; any other position, including
            // 2, gets AppsListFragment.
            if (pos == 0)
                fragment = new AboutFragment();
            else if (pos == 1)
                fragment = new ContactFragment();
            else
                fragment = new AppsListFragment();

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // pos indexes TAB_TITLES directly, so it must stay below getCount().
            return context.getString(TAB_TITLES[pos]);
        }
    }
}
