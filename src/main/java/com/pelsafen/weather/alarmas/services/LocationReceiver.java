/*
 * Stores the latest location in a private preferences file and reads it back. onReceive writes the
 * latitude and longitude from the location-changed extra, and getSavedLocation reads them from any
 * context. The two share only that file.
 */
package com.pelsafen.weather.alarmas.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

/**
 * Receives the location updates requested by AlarmasActivity and keeps the last one for
 * CheckAlarmsService.
 */
public class LocationReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "alarm_location";

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // A broadcast without a location leaves the stored one unchanged.
        if (location != null) {
            // Doubles are stored as their raw long bits because SharedPreferences has no double
            // type; longBitsToDouble restores them exactly.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putLong("latitud", Double.doubleToLongBits(location.getLatitude()))
                    .putLong("longitud", Double.doubleToLongBits(location.getLongitude()))
                    .apply();
        }
    }

    /**
     * @return the last location kept, as {latitude, longitude}; {0, 0} when none
     */
    public static double[] getSavedLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A stored 0.0 and a missing entry read the same.
        return new double[] {
                Double.longBitsToDouble(preferences.getLong("latitud", 0)),
                Double.longBitsToDouble(preferences.getLong("longitud", 0)) };
    }
}
