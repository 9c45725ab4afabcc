package com.pelsafen.weather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import standin.site.SiteFiles;

/**
 * Shared steps of the town and station tests: waiting for the app's background loads, reading
 * list rows as the adapters bind them, and writing pages for the web-site stand-in.
 */
final class TownTestSupport {

    interface Condition {
        boolean met();
    }

    private TownTestSupport() {
    }

    /** Runs the main looper until the condition holds (background loads post back to it). */
    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** The row the adapter binds at the position whose view {@code textId} shows {@code text}. */
    static View row(ListView list, int textId, String text) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return null;
        }
        for (int p = 0; p < adapter.getCount(); p++) {
            View view = adapter.getView(p, null, list);
            TextView label = view.findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) {
                view.setTag(R.id.nombre, p);
                return view;
            }
        }
        return null;
    }

    static void click(ListView list, View row) {
        int position = (Integer) row.getTag(R.id.nombre);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Presses the icon of an action item built by ActionButton. */
    static void pressAction(Toolbar toolbar, int itemId) {
        Menu menu = toolbar.getMenu();
        menu.findItem(itemId).getActionView().findViewById(android.R.id.icon).performClick();
    }

    /** Grants location and turns on the providers, as on a phone with location on. */
    static ShadowLocationManager locationOn() {
        // Dexter keeps one static request state; a request an earlier test left on its permission
        // screen would refuse this one, as after a restart of the app it would not.
        try {
            Field instance = Dexter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return shadow;
    }

    /** A fix at the point, from whichever provider the app listens to. */
    static void fixAt(ShadowLocationManager shadow, double latitude, double longitude) {
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadow.simulateLocation(location);
        }
    }

    /** Writes a page for the stand-in as the site serves it (ISO-8859-1). */
    static void page(File root, String hostPath, String content) throws IOException {
        SiteFiles.write(root, hostPath, content);
    }
}
