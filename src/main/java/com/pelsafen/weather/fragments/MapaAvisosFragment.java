/*
 * Shows weather alerts as colored markers on a Google map and hands a tapped alert to the host
 * activity. On a fresh start it positions the camera and starts loader 0 for the current forecast
 * period. Each load result replaces the alert list, and drawMarkers redraws the map and records
 * which alert each marker belongs to. The list is saved as six parallel arrays across
 * configuration changes, so a restored fragment redraws without reloading. The refreshing flag is
 * kept so the refresh menu item can be synced whenever it is created.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsafen.core.model.AlertSet;
import com.pelsafen.weather.R;
import com.pelsafen.weather.util.ToastUtils;
import com.pelsafen.weather.fragments.callbacks.AlertsListener;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapaAvisosFragment extends SupportMapFragment implements LoaderCallbacks<AvisosLoadResult>,
        GoogleMap.OnInfoWindowClickListener, RefreshListener {

    /**
     * Lets an info-window click find its alert; cleared and rebuilt on every drawMarkers call.
     */
    Map<String, Aviso> avisosByMarkerId;
    MenuRefresher refreshItem;
    SimpleDateFormat dateFormat;
    List<Aviso> avisos;
    AlertsListener callbacks;
    AlertSet forecastPeriod;
    GoogleMap map;
    /**
     * Remembered so that a menu item created later shows the same loading state.
     */
    boolean refreshing;
    // Marker hue for each alert level
    private final float[] markerHues = new float[] { 120.0F, 60.0F, 30.0F, 0.0F };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement AlertsListener, otherwise attaching fails with
        // IllegalStateException.
        if (!(activity instanceof AlertsListener)) {
            throw new IllegalStateException("Activity must implement fragment's callback");
        }
        this.callbacks = (AlertsListener) activity;
    }

    @Override
    public void onDetach() {
        // Dropped on detach so the fragment holds no reference to the old activity.
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        avisosByMarkerId = new HashMap<>();

        // When getMap returns null, no listeners are set, nothing is restored and no load is
        // started.
        map = getMap();
        if (map != null) {
            map.setOnInfoWindowClickListener(this);
            map.setInfoWindowAdapter(new AvisoInfoWindowAdapter(getActivity()));
            double[] latitudes = null;
            double[] longitudes = null;
            String[] provincias = null;
            String[] fenomenos = null;
            String[] urls = null;
            int[] indices = null;
            if (savedInstanceState != null) {
                latitudes = savedInstanceState.getDoubleArray("latitudes");
                longitudes = savedInstanceState.getDoubleArray("longitudes");
                provincias = savedInstanceState.getStringArray("provincias");
                fenomenos = savedInstanceState.getStringArray("fenomenos");
                urls = savedInstanceState.getStringArray("urls");
                indices = savedInstanceState.getIntArray("indices");
            }
            // Restores only when all six arrays were saved. They are parallel and sized by
            // latitudes, so three saved alerts give six arrays of length three, rebuilt index by
            // index.
            if (latitudes != null && longitudes != null && provincias != null &&
                    urls != null && fenomenos != null && indices != null) {
                avisos = new ArrayList<>();
                for (int i = 0; i < latitudes.length; i++) {
                    Aviso aviso = new Aviso(latitudes[i], longitudes[i], provincias[i], urls[i], fenomenos[i],
                            indices[i]);
                    avisos.add(aviso);
                }
                drawMarkers();
            } else {
                // Default view used when there is nothing to restore: a fixed center at zoom 5.
                LatLng center = new LatLng(Double.longBitsToDouble(4630885247007786608L),
                        Double.longBitsToDouble(-4607846386744880454L));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 5));

                // A period set earlier through setForecastPeriod is kept; otherwise the load
                // starts with HOY.
                if (forecastPeriod == null) {
                    forecastPeriod = AlertSet.HOY;
                }
                setForecastPeriod(forecastPeriod);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty or null list is not saved, so a restored fragment with no alerts takes the
        // default path and loads again.
        if (avisos != null && !avisos.isEmpty()) {
            double[] latitudes = new double[avisos.size()];
            double[] longitudes = new double[latitudes.length];
            String[] provincias = new String[latitudes.length];
            String[] fenomenos = new String[latitudes.length];
            String[] urls = new String[latitudes.length];
            int[] indices = new int[latitudes.length];
            int cont = 0;
            for (Aviso aviso : avisos) {
                latitudes[cont] = aviso.latitud;
                longitudes[cont] = aviso.longitud;
                provincias[cont] = aviso.provincia;
                fenomenos[cont] = aviso.fenomeno;
                urls[cont] = aviso.url;
                indices[cont] = aviso.nivel;
                cont++;
            }
            outState.putDoubleArray("latitudes", latitudes);
            outState.putDoubleArray("longitudes", longitudes);
            outState.putStringArray("provincias", provincias);
            outState.putStringArray("fenomenos", fenomenos);
            outState.putStringArray("urls", urls);
            outState.putIntArray("indices", indices);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actualizar, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_actualizar);
        if (menuItem != null) {
            this.refreshItem = new MenuRefresher(menuItem, this);
        }
        // Reapplies a refreshing state that may have been set before the menu item existed.
        setRefreshing(refreshing);
    }

    @Override
    public final void onRetryRequested(int code) {
        // A retry reloads the same forecast period by restarting the loader.
        setForecastPeriod(forecastPeriod);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String markerId = marker.getId();
        // Only markers drawn by drawMarkers are in the map, so clicks on unknown markers are
        // ignored.
        if (markerId != null && avisosByMarkerId.containsKey(markerId)) {
            Aviso aviso = avisosByMarkerId.get(markerId);
            callbacks.onAvisoSelected(aviso.provincia, aviso.url);
        }
    }

    @Override
    public Loader<AvisosLoadResult> onCreateLoader(int id, Bundle args) {
        // Every new load shows the refresh indicator until applyLoadResult turns it off.
        setRefreshing(true);
        // Returns null when the fragment has no activity, so no load can run.
        return getActivity() != null ? new AvisosLoader(getActivity(), forecastPeriod) : null;
    }

    @Override
    public void onLoadFinished(Loader<AvisosLoadResult> loader, AvisosLoadResult result) {
        applyLoadResult(result);
    }

    @Override
    public void onLoaderReset(Loader<AvisosLoadResult> loader) {
        applyLoadResult(null);
    }

    private void applyLoadResult(AvisosLoadResult result) {
        // A null result, as passed by onLoaderReset, only stops the indicator and leaves the
        // current markers and list in place.
        setRefreshing(false);
        if (result != null) {
            // Data served from cache is announced with a toast, including the cache date when one
            // is present.
            if (result.fromCache && getActivity() != null) {
                String msg = result.cacheDate == null ?
                        getString(R.string.avisos_datos_cache) :
                        getString(R.string.avisos_datos_cache_fecha, dateFormat.format(result.cacheDate));
                ToastUtils.show(getActivity(), msg);
            }
            avisos = result.avisos;
            drawMarkers();
        }

    }

    private void drawMarkers() {
        setRefreshing(false);
        // Old marker ids are dropped before redrawing so a stale id can never map to an alert.
        avisosByMarkerId.clear();

        Marker marker;
        if (map != null && avisos != null) {
            // The map is cleared first, so an empty list leaves no markers and shows the no-alerts
            // toast instead.
            map.clear();
            if (avisos.isEmpty() && getActivity() != null) {
                ToastUtils.show(getActivity(), R.string.sin_avisos);
            } else {
                for (Aviso aviso : avisos) {
                    // The alert level indexes markerHues, so it must be 0 to 3: level 0 gives hue
                    // 120 and level 3 gives hue 0.
                    marker = map.addMarker(new MarkerOptions().position(new LatLng(aviso.latitud, aviso.longitud))
                            .title(aviso.provincia)
                            .snippet(aviso.fenomeno)
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.defaultMarker(markerHues[aviso.nivel])));
                    avisosByMarkerId.put(marker.getId(), aviso);
                }
            }
        }
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // The flag is stored even when the menu item or activity is missing, and applied once
        // onCreateOptionsMenu runs.
        if (this.refreshItem != null && getActivity() != null) {
            this.refreshItem.setRefreshing(refreshing);
        }
    }

    public final void setForecastPeriod(AlertSet forecastPeriod) {
        this.forecastPeriod = forecastPeriod;
        // Restarting loader 0 discards the previous loader, so onCreateLoader runs again and
        // builds an AvisosLoader with the new period.
        getLoaderManager().restartLoader(0, null, this);
    }
}
