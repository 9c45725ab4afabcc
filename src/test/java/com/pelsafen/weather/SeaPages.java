package com.pelsafen.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.site.SiteFiles;

/** Pages for the web-site stand-in and the waits and reads the sea, beach and mountain tests share. */
final class SeaPages {

    private SeaPages() {
    }

    /** Writes a page as the site serves it, in ISO-8859-1. */
    static void page(File root, String pathAndQuery, String body) throws Exception {
        SiteFiles.write(root, "www.aemet.es/" + pathAndQuery, body);
    }

    /** Runs the main looper while background loaders work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out");
    }

    static ListFragment listFragment(FragmentActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contenido);
    }

    /** Waits for the list on screen to hold a row named text and clicks it as a user would. */
    static void clickRow(FragmentActivity activity, String text) {
        waitFor(() -> rowOf(activity, text) >= 0);
        ListView list = listFragment(activity).getListView();
        int position = rowOf(activity, text);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rowOf(FragmentActivity activity, String text) {
        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.contenido) instanceof ListFragment)) {
            return -1;
        }
        ListFragment fragment = listFragment(activity);
        ListAdapter adapter = fragment.getListAdapter();
        if (adapter == null || fragment.getView() == null) {
            return -1;
        }
        ListView list = fragment.getListView();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** All the text under a view. */
    static String text(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), builder);
            }
        }
    }

    /** The text of one tab of the pager on screen. */
    static String tab(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Pages lie side by side, each one pager wide; the shown one starts at the scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (!((ViewPager.LayoutParams) child.getLayoutParams()).isDecor
                    && child.getLeft() == pager.getScrollX() + pager.getPaddingLeft()) {
                return text(child);
            }
        }
        return "";
    }

    /** Taps the refresh button of the toolbar. */
    static void refresh(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_actualizar);
        item.getActionView().findViewById(android.R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "share" in the app's share dialog and returns the text sent to the share sheet. */
    static String share(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_compartir);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return sent(activity);
    }

    /** As share, ticking every entry ("all days") of the second dialog before OK. */
    static String shareAll(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_compartir);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(days).clickOnItem(0);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return sent(activity);
    }

    private static String sent(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
