/*
 * Shows a map that keeps markers for localities near the camera centre and hands a tapped marker's
 * locality to the hosting activity. onActivityCreated sets up preferences and the marker
 * collections, then requests the map. onMapReady registers the camera and info-window listeners
 * and restores the last saved camera, and each camera idle event then drives updateMarkers.
 * Markers are tracked three ways: by locality code, by marker id to station, and in an age-ordered
 * list that caps how many stay on the map. The location action sets a busy state that
 * moveToStation clears, and onStop saves the camera for the next start.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsafen.weather.R;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.callback.UpdateListener;
import com.pelsafen.weather.location.Station;
import com.pelsafen.weather.view.ActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WeatherMapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback, ActionButton.OnActionClickListener {

    /**
     * Activity-scoped preferences that hold the last camera target and zoom between runs.
     */
    private SharedPreferences preferences;
    private GoogleMap map;
    private UpdateListener listener;
    /**
     * The three collections below track the same set of markers. markerOrder lists locality codes
     * oldest first, markersByLocality maps each code to its marker, and stationsById maps each
     * marker's id back to its station, so a change to one must be made to all three.
     */
    private Map<String, Marker> markersByLocality;
    private Map<String, Station> stationsById;
    private List<String> markerOrder;
    private ActionButton locationButton;
    /**
     * Kept even while there is no button, so onCreateOptionsMenu can reapply it.
     */
    private boolean locationEnabled;

    @Override
    public void onAction(int id) {
        // Shows the button as busy until moveToStation clears it.
        setLocationEnabled(true);
        if (listener != null) {
            listener.onLocationRequested();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The collections are created before getMapAsync, so they exist when the map callbacks and
        // updateMarkers run.
        markerOrder = new ArrayList<String>();
        stationsById = new HashMap<String, Station>();
        markersByLocality = new HashMap<String, Marker>();
        getMapAsync(this);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mapa_localidades);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof UpdateListener) {
            listener = (UpdateListener) activity;
        } else {
            // Attaching to an activity without the callback fails at once instead of later, on a
            // click.
            throw new IllegalStateException("Activity must implement fragment's callback");
        }
    }

    @Override
    public void onCameraIdle() {
        // Each time the camera stops moving, including after the restoring move in onMapReady,
        // markers are refreshed around the new centre.
        updateMarkers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapa_tiempo, menu);

        MenuItem gps = menu.findItem(R.id.menu_localizacion);
        if (gps != null) {
            locationButton = new ActionButton(gps, this);
        }

        // The menu can be built after a location request has started, so the stored flag is
        // applied to the new button.
        setLocationEnabled(locationEnabled);
    }

    @Override
    public void onDetach() {
        // Cleared so no callback reaches a detached activity; onAction and onInfoWindowClick check
        // for null.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String id = marker.getId();
        if (id != null) {
            // stationsById is keyed by marker id, while markersByLocality is keyed by municipality.
            Station station = this.stationsById.get(id);
            // Clicks on markers whose station has been evicted, or clicks after detach, are
            // ignored.
            if (station != null && this.listener != null) {
                String municipality = station.getLocalityCode();
                String localityName = station.getLocalityName();
                String provinceCode = station.getProvinceCode();
                String provinceName = station.getProvinceName();

                this.listener.onLocalitySelected(municipality, localityName, provinceCode, provinceName);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        if (this.map != null) {
            // Coordinates are stored as raw double bits
            double latitude = Double.longBitsToDouble(preferences.getLong("latitud", 4630885247007786608L));
            double longitude = Double.longBitsToDouble(preferences.getLong("longitud", -4607846386744880454L));
            // With nothing saved, the default zoom is 6.
            float zoom = preferences.getFloat("zoom", 6f);

            LatLng position = new LatLng(latitude, longitude);
            // Listeners are set before moveCamera, so the idle event from that move loads the
            // first markers.
            this.map.setOnCameraIdleListener(this);
            this.map.setOnInfoWindowClickListener(this);
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
    }

    @Override
    public void onStop() {
        if (this.map != null) {
            LatLng target = this.map.getCameraPosition().target;
            SharedPreferences.Editor edit = preferences.edit();
            // SharedPreferences has no double type, so each coordinate is saved as its long bit
            // pattern to keep full precision; onMapReady reverses this with longBitsToDouble.
            edit.putLong("latitud", Double.doubleToLongBits(target.latitude));
            edit.putLong("longitud", Double.doubleToLongBits(target.longitude));
            edit.putFloat("zoom", this.map.getCameraPosition().zoom);
            edit.apply();
        }
        super.onStop();
    }

    public void moveToStation(Station station) {
        // Clears the busy state started by onAction, even when the station or the map is null.
        setLocationEnabled(false);

        if (station != null && this.map != null) {
            LatLng latLng = new LatLng(station.getLatitude(), station.getLongitude());
            // Zoom 12 is closer than the default 6, and the move triggers onCameraIdle and so a
            // marker refresh.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f));
        }
    }

    private void updateMarkers() {
        if (this.map != null && getActivity() != null) {
            LatLng target = this.map.getCameraPosition().target;

            WeatherDatabase db = WeatherDatabase.getInstance(getActivity());
            // Localities are looked up around the camera centre, passing 6 with the coordinates.
            // The results drive both the reordering and the new markers.
            Collection<Station> stations = db.nearestLocalities(target.latitude, target.longitude, 6);

            if (stations != null && !stations.isEmpty()) {
                // Move markers still in view to the end of the order list
                for (Station station : stations) {
                    String municipality = station.getLocalityCode();
                    // remove returns true only for codes already shown, so only existing markers
                    // move to the end; new ones are added in the last loop.
                    if (this.markerOrder.remove(municipality)) {
                        this.markerOrder.add(municipality);
                    }
                }

                // Above 18 markers, drop the six oldest
                if (this.markerOrder.size() > 18) {
                    Iterator<String> iterator = this.markerOrder.iterator();
                    for (int i = 0; i < 6 && iterator.hasNext(); i++) {
                        Marker marker = this.markersByLocality.remove(iterator.next());
                        // The marker id is read before marker.remove, so the station entry for
                        // that marker can be dropped too.
                        this.stationsById.remove(marker.getId());

                        marker.remove();
                        iterator.remove();
                    }
                }

                for (Station station : stations) {
                    String municipality = station.getLocalityCode();
                    // A code still in markerOrder already has a marker, so no station is drawn
                    // twice.
                    if (!this.markerOrder.contains(municipality)) {
                        MarkerOptions option = new MarkerOptions();
                        option.position(new LatLng(station.getLatitude(), station.getLongitude()));
                        option.title(station.getLocalityName());
                        Marker marker = this.map.addMarker(option);

                        this.markerOrder.add(municipality);
                        this.markersByLocality.put(municipality, marker);
                        // Keyed by the marker's id because onInfoWindowClick receives only the
                        // Marker.
                        this.stationsById.put(marker.getId(), station);
                    }
                }
            }
        }
    }

    private void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;

        // Skips the button update while there is no menu item or the fragment has no activity.
        if (locationButton != null && getActivity() != null) {
            locationButton.setLoading(locationEnabled);
        }
    }

}
