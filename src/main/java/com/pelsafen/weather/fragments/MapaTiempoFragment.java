/*
 * Shows a Google map of localities, adds a marker for each nearby locality as the camera moves,
 * and reports info-window taps to the activity. The host must implement LocationListener:
 * onRefresh asks it for a location, and showLocality receives the answer, clears the refreshing
 * state and zooms there. The camera target and zoom are kept in the activity's private
 * preferences, saved in onStop and read in onActivityCreated. Markers are tracked in three
 * structures kept in step: keys orders locality codes from oldest to most recently seen,
 * markersByKey maps a code to its Marker, and markersById maps a marker id to its LocalityInfo.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.FavoritesManager;
import com.pelsafen.weather.fragments.callbacks.LocationListener;
import com.pelsafen.weather.model.LocalityInfo;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapaTiempoFragment extends SupportMapFragment implements
        OnCameraChangeListener, OnInfoWindowClickListener,
        RefreshListener {

    /**
     * Set in onAttach and nulled in onDetach, so every use checks it first.
     */
    private LocationListener callbacks;
    private GoogleMap map;
    /**
     * Remembered so that onCreateOptionsMenu can reapply it to a menu created after a refresh
     * began.
     */
    private boolean refreshing;
    /**
     * Last camera target handled by onCameraChange; both start at 0.0, so the first change away
     * from that point triggers a lookup.
     */
    private double lastLatitude;
    private double lastLongitude;
    private List keys;
    private Map markersById;
    private Map markersByKey;
    private MenuRefresher refreshController;
    private SharedPreferences preferences;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throwing here fails at attach time instead of when a callback is first needed.
        if (activity instanceof LocationListener) {
            this.callbacks = (LocationListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callback");
        }
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Marker bookkeeping starts empty each time the activity is created.
        this.keys = new ArrayList();
        markersById = new HashMap();
        markersByKey = new HashMap();
        // getMap can return null when the map is not available; then no listeners are set and the
        // camera is not moved.
        map = getMap();
        if (map != null) {
            map.setOnInfoWindowClickListener(this);
            map.setOnCameraChangeListener(this);
            // Defaults are the raw bits of the initial camera position
            double lat = Double.longBitsToDouble(
                    preferences.getLong("latitud", 4630885247007786608L));
            double lng = Double.longBitsToDouble(
                    preferences.getLong("longitud", -4607846386744880454L));
            // Zoom falls back to 6 when nothing has been saved yet.
            float zoom = preferences.getFloat("zoom", 6f);
            LatLng latLng = new LatLng(lat, lng);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.mapa_localidades);
    }

    @Override
    public void onStop() {
        if (map != null) {
            LatLng latLng = map.getCameraPosition().target;
            SharedPreferences.Editor editor = preferences.edit();
            // Encoded with doubleToLongBits to match the decoding in onActivityCreated.
            editor.putLong("latitud", Double.doubleToLongBits(latLng.latitude));
            editor.putLong("longitud", Double.doubleToLongBits(latLng.longitude));
            editor.putFloat("zoom", map.getCameraPosition().zoom);
            // commit writes synchronously before the fragment finishes stopping.
            editor.commit();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapa_tiempo, menu);
        final MenuItem locateItem = menu.findItem(R.id.menu_localizacion);
        if (locateItem != null) {
            refreshController = new MenuRefresher(locateItem, this);
        }
        // Reapplies the stored state in case a refresh started before this menu existed.
        setRefreshing(refreshing);
    }

    @Override
    public final void onRefresh(int id) {
        // Stays true until showLocality is called with the result.
        setRefreshing(true);
        if (callbacks != null) {
            callbacks.requestLocation();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String id = marker.getId();
        // Looks up the locality recorded when the marker was added; an unknown marker or a
        // detached fragment does nothing.
        if (id != null) {
            LocalityInfo info = (LocalityInfo) markersById.get(id);
            if (info != null && callbacks != null) {
                callbacks.onLocalitySelected(info.getCode(), info.getName(),
                        info.getProvinceCode(), info.getProvinceName());
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Only a moved target triggers work, so a zoom-only change at the same target is ignored.
        if (cameraPosition.target.latitude != lastLatitude
                || cameraPosition.target.longitude != lastLongitude) {
            lastLatitude = cameraPosition.target.latitude;
            lastLongitude = cameraPosition.target.longitude;
            if (map != null && getActivity() != null) {
                LatLng latLng = map.getCameraPosition().target;
                Collection<LocalityInfo> localities =
                        FavoritesManager.getInstance(getActivity())
                                .findNearbyLocalities(latLng.latitude, latLng.longitude, 6);
                if (localities != null && !localities.isEmpty()) {
                    // Move the keys seen again to the end so the oldest markers are removed first
                    for (LocalityInfo info : localities) {
                        String key = info.getCode();
                        // remove returns false for codes not yet tracked, so only known codes are
                        // moved here; new codes are added by the loop below.
                        if (keys.remove(key)) {
                            keys.add(key);
                        }
                    }
                    // Pruning runs before new markers are added. At 20 keys the 6 oldest go,
                    // leaving 14; at exactly 18 nothing is pruned, so new markers can push the
                    // list above 18 until the next camera move.
                    int max = 18;
                    int limit = 6;
                    if (keys.size() > max) {
                        Iterator it = keys.iterator();
                        for (int i = 0; i < limit
                                && it.hasNext(); ++i) {
                            // Each pruned code's marker leaves both maps and the map view, and the
                            // code leaves keys through the iterator so removing while iterating
                            // does not throw.
                            Marker marker = (Marker)
                                    markersByKey.remove(it.next());
                            markersById.remove(marker.getId());
                            marker.remove();
                            it.remove();
                        }
                    }
                    for (LocalityInfo info : localities) {
                        String key = info.getCode();
                        // A code still in keys already has a marker, so each locality gets at most
                        // one.
                        if (!keys.contains(key)) {
                            Marker marker = map.addMarker(new MarkerOptions()
                                    .position(new LatLng(info.getLatitude(), info.getLongitude()))
                                    .title(info.getName())
                            );
                            keys.add(key);
                            markersByKey.put(key, marker);
                            // Keyed by marker id so onInfoWindowClick can map a tapped marker back
                            // to its locality.
                            markersById.put(marker.getId(), info);
                        }
                    }
                }
            }
        }
    }

    public final void showLocality(LocalityInfo info) {
        // Ends the refresh started in onRefresh, even when info is null.
        setRefreshing(false);
        if (info != null && map != null) {
            LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
            // Zooms to 12, closer than the startup default of 6.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0F));
        }
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // The controller exists only after the menu is created, and the activity check skips
        // updates once the fragment is detached.
        if (refreshController != null && getActivity() != null) {
            refreshController.setRefreshing(refreshing);
        }
    }
}
