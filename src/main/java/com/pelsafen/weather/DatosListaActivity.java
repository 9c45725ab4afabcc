/*
 * Hosts a LocationFragment for browsing regions and stations, and opens DatosActivity for a
 * station chosen in the list or found from the device's location. A location request goes through
 * Dexter for the coarse and fine permissions. checkLocationProviders then registers for updates
 * through GeocoderUtil. The first fix in onLocationChanged starts LocationLookupTask, which finds
 * the nearest station in WeatherDatabase off the UI thread and opens it through showResultAndOpen.
 * Updates are removed after that fix, when a provider is disabled and in onStop.
 */
package com.pelsafen.weather;

import app.core.format.AppLogger;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.LocationFragment;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.location.GeocoderUtil;
import com.pelsafen.weather.view.AdFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Lista las comunidades autónomas.
 *
 */
public class DatosListaActivity
        extends AdFragmentActivity
        implements GeocoderUtil.LocationUpdateListener, LocationFragment.OnLocationSelectedListener {
    /**
     * Only the latest lookup is kept. A new fix cancels and detaches the previous one, and
     * onDestroy detaches it too.
     */
    private LocationLookupTask locationTask;

    @Override
    public void onLocationSelected(
            int tipoDatos,
            String codigoExtra, String nombreExtra, String codigoPadreExtra, String nombrePadreExtra) {

        // Forwards the fragment's selection as the extras that DatosActivity reads in onCreate.
        Intent intent = new Intent(this, DatosActivity.class);
        intent.putExtra("argTipoDatos", tipoDatos);
        intent.putExtra("codigoExtra", codigoExtra);
        intent.putExtra("nombreExtra", nombreExtra);
        intent.putExtra("codigoPadreExtra", codigoPadreExtra);
        intent.putExtra("nombrePadreExtra", nombrePadreExtra);
        startActivity(intent);
    }

    @Override
    public void onLocationUnavailable() {
        // Passing null data shows the message without opening a station screen.
        showResultAndOpen(R.string.error_no_connection, null);
        AppLogger.getInstance().error("LocalidadesFragment", getString(R.string.error_no_connection));
    }

    @Override
    public void onLocationRequested() {
        // Both permissions are requested together. Granting either one is enough to continue, and
        // refusing both shows a snackbar whose retry action runs this method again.
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        MultiplePermissionsListener multiplePermissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if ((report.getGrantedPermissionResponses() != null)
                        && (!report.getGrantedPermissionResponses().isEmpty())) {
                    checkLocationProviders();
                } else {
                    MessageUtils.showSnackbarAction(findViewById(R.id.contenido),
                            R.string.localizacion_necesaria,
                            R.string.reintentar,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onLocationRequested();
                                }
                            });
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                           PermissionToken token) {
                // Continues straight to the system prompt without showing a rationale first.
                token.continuePermissionRequest();
            }
        };

        Dexter.withActivity(this)
                .withPermissions(permissions)
                .withListener(multiplePermissionsListener)
                .check();
    }

    void checkLocationProviders() {
        // GeocoderUtil returns the provider it registered with, or null when none is usable. A GPS
        // result still proceeds but shows a warning snackbar. With no provider, the dialog either
        // opens location settings or, on cancel, reports location as disabled.
        String provider = GeocoderUtil.requestLocationUpdates(this, this);
        if (provider != null) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MessageUtils.showSnackbar(findViewById(R.id.contenido), R.string.error_location_GPS);
            }
        } else {
            DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            };
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showResultAndOpen(R.string.localizacion_desactivada, null);
                }
            };
            DialogUtils.showMessage(this,
                    getString(R.string.warning_title),
                    getString(R.string.error_location_providers),
                    false, onOk, onCancel);
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back up one level inside the fragment: if it has a parent, the parent is cleared
        // and the list reloaded instead of leaving. At the top level, or with no fragment, the
        // activity finishes.
        LocationFragment fragment = (LocationFragment) getSupportFragmentManager().findFragmentById(R.id.contenido);

        if (fragment == null || !fragment.hasParent()) {
            finish();
        } else {
            fragment.clearParent();
            fragment.reload(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(R.string.comunidades);
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when none exists, so a recreated activity reuses the one the
        // FragmentManager restored instead of stacking a second one.
        if (fm.findFragmentById(R.id.contenido) == null) {
            Fragment content = new LocationFragment();

            Bundle bundle = new Bundle();
            int tipoDatos = getIntent().getIntExtra("argTipoDatos", 0);
            // Type 2 is not passed down as a data type. It becomes a "carga_localizacion" flag for
            // the fragment, and the data type falls back to 0.
            if (tipoDatos == 2) {
                bundle.putBoolean("carga_localizacion", true);
                tipoDatos = 0;
            }
            bundle.putInt("argTipoDatos", tipoDatos);
            content.setArguments(bundle);

            fm.beginTransaction()
                    .add(R.id.contenido, content)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (locationTask != null) {
            if (locationTask.getStatus() == AsyncTask.Status.RUNNING
                    && !locationTask.isCancelled()) {
                locationTask.cancel(true);
            }
            locationTask.clearActivity();
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // One fix is enough. Any previous lookup is cancelled and detached, a new lookup starts
        // for this location, and updates are removed so later fixes start no more lookups.
        if (locationTask != null) {
            if (locationTask.getStatus() == AsyncTask.Status.RUNNING
                    && !locationTask.isCancelled()) {
                locationTask.cancel(true);
            }
            locationTask.clearActivity();
        }
        locationTask = new LocationLookupTask(this);
        locationTask.execute(location);

        AppLogger.getInstance().debug("DatosActivity", "Desactivando listener");
        GeocoderUtil.removeLocationUpdates(this, this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Reports that location is disabled and stops listening, so no fix arrives after this.
        showResultAndOpen(R.string.localizacion_desactivada, null);

        AppLogger.getInstance().debug("DatosActivity", "Desactivando listener");
        GeocoderUtil.removeLocationUpdates(this, this);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        // Stops location updates whenever the activity is stopped, so a fix never arrives while it
        // is in the background.
        GeocoderUtil.removeLocationUpdates(this, this);

        super.onStop();
    }

    /**
     * A message of 0 shows no snackbar, and null data opens nothing. For example, a successful
     * lookup passes 0 with the station map and opens DatosActivity silently. No "argTipoDatos"
     * extra is set, so DatosActivity falls back to 0, hourly observations.
     */
    protected void showResultAndOpen(int message, Map<String, String> data) {
        if (message != 0) {
            MessageUtils.showSnackbar(findViewById(R.id.contenido), message);
        }

        if (data != null) {
            Intent intent = new Intent(this, DatosActivity.class);
            intent.putExtra("codigoExtra", data.get("codigoExtra"));
            intent.putExtra("nombreExtra", data.get("nombreExtra"));
            intent.putExtra("codigoPadreExtra", data.get("codigoPadreExtra"));
            intent.putExtra("nombrePadreExtra", data.get("nombrePadreExtra"));
            startActivity(intent);
        }
    }

    /**
     * Holds the activity weakly and reads it again in onPostExecute, so a destroyed activity is
     * skipped. The nearest-station query runs in the background on the latitude and longitude of
     * the fix. A null result shows the localizacion_desconocido message.
     */
    static class LocationLookupTask extends AsyncTask<Location, Void, Map<String, String>> {
        private WeakReference<DatosListaActivity> activityRef;
        private WeatherDatabase cacheProvider;

        LocationLookupTask(DatosListaActivity activity) {
            activityRef = new WeakReference<>(activity);
            cacheProvider = WeatherDatabase.getInstance(activity);
        }

        void clearActivity() {
            activityRef.clear();
        }

        @Override
        protected Map<String, String> doInBackground(Location... params) {
            return cacheProvider.nearestStation(params[0].getLatitude(), params[0].getLongitude());
        }

        @Override
        protected void onPostExecute(Map<String, String> station) {
            DatosListaActivity activity = activityRef.get();
            if (activity != null) {
                if (station == null) {
                    activity.showResultAndOpen(R.string.localizacion_desconocido, null);
                } else {
                    activity.showResultAndOpen(0, station);
                }
            }
        }
    }
}
