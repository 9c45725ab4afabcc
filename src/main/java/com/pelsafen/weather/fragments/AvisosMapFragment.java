/*
 * Shows weather warnings as coloured map markers, one per area that has warning details and known
 * coordinates. When the map is ready, markers restored from saved state are redrawn. Otherwise the
 * camera moves to a fixed start point and a loader starts for the current day offset. The loader
 * reads a warning report from the application cache, looks up each province's coordinates in the
 * local database, and builds marker data whose hue reflects the highest risk level. Results
 * replace the marker list and redraw the map, and marker ids map clicks back to an area's title
 * and detail URL.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsafen.weather.AvisosActivity;
import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.callback.MessageListener;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.view.ActionButton;

import app.core.format.LocaleDateFormats;
import app.core.format.ResultLoader;
import app.weather.catalog.DayOffset;
import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;
import app.weather.model.WeatherDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvisosMapFragment extends SupportMapFragment implements
        LoaderManager.LoaderCallbacks<AvisosMapFragment.AvisosResult>, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, ActionButton.OnActionClickListener {

    /**
     * Set in onMapReady and null until then, so refreshMarkers draws nothing before the map
     * arrives.
     */
    GoogleMap map;
    DayOffset period;
    /**
     * Null means nothing has been loaded or restored yet, which makes onMapReady start a load
     * instead of redrawing.
     */
    List<AvisoMarker> avisos;
    /**
     * Keyed by the map's own marker id and rebuilt on every redraw, so ids of cleared markers
     * never linger.
     */
    Map<String, AvisoMarker> avisoByMarkerId;
    MessageListener listener;
    /**
     * Kept so the refresh button, which is only built in onCreateOptionsMenu, can be given the
     * current state.
     */
    boolean loading;
    ActionButton refreshItem;
    SimpleDateFormat dateFormat;

    /**
     * Indexed by an entry's hueIndex, the highest risk index found for its area: 0 gives green and
     * 3 gives red.
     */
    private final float[] markerHues = new float[]{BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_YELLOW,
            BitmapDescriptorFactory.HUE_ORANGE, BitmapDescriptorFactory.HUE_RED};

    @Override
    public void onAction(int id) {
        // Refreshing reloads the period already shown rather than choosing a new one.
        loadPeriod(period);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Created here, before the map callback, because refreshMarkers and onInfoWindowClick both
        // use it.
        avisoByMarkerId = new HashMap<>();
        double[] latitudes = null;
        double[] longitudes = null;
        String[] provincias = null;
        String[] urls = null;
        String[] fenomenos = null;
        int[] indices = null;

        if (savedInstanceState != null) {
            latitudes = savedInstanceState.getDoubleArray("latitudes");
            longitudes = savedInstanceState.getDoubleArray("longitudes");
            provincias = savedInstanceState.getStringArray("provincias");
            fenomenos = savedInstanceState.getStringArray("fenomenos");
            urls = savedInstanceState.getStringArray("urls");
            indices = savedInstanceState.getIntArray("indices");
            period = (DayOffset) savedInstanceState.getSerializable("period");
        }

        // All six arrays are written together and at the same length in onSaveInstanceState, so
        // position i across them rebuilds one entry. When an empty list was saved no arrays exist,
        // avisos stays null, and a fresh load follows.
        if (latitudes != null && longitudes != null && provincias != null && urls != null && fenomenos != null && indices != null) {
            avisos = new ArrayList<>();
            for (int i = 0; i < latitudes.length; i++) {
                AvisoMarker marker = new AvisoMarker(latitudes[i], longitudes[i], provincias[i], urls[i], fenomenos[i], indices[i]);
                avisos.add(marker);
            }
        }

        // The map arrives later in onMapReady, which then chooses between redrawing and loading.
        getMapAsync(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener receives info-window clicks, so the host activity must implement it or
        // attaching fails at once.
        if (activity instanceof MessageListener) {
            listener = (MessageListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to print the cache date in onLoadFinished.
        dateFormat = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
    }

    @Override
    public Loader<AvisosResult> onCreateLoader(int id, Bundle args) {
        // The spinner starts when the loader is created and stops in onLoadFinished or
        // refreshMarkers.
        setLoading(true);
        if (getActivity() != null) {
            return new AvisosLoader(getActivity(), period);
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actualizar, menu);

        MenuItem refreshMenuItem = menu.findItem(R.id.menu_actualizar);
        if (refreshMenuItem != null) {
            refreshItem = new ActionButton(refreshMenuItem, this);
        }
        // A load may have started before the menu existed, so the remembered flag is applied to
        // the new button.
        setLoading(loading);

    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String id = marker.getId();
        // Only markers registered in the latest redraw are answered; any other id is ignored.
        if (id != null && avisoByMarkerId.containsKey(id)) {
            AvisoMarker avisoMarker = avisoByMarkerId.get(id);
            listener.onDetailPageSelected(avisoMarker.title, avisoMarker.url);
        }
    }

    @Override
    public void onLoaderReset(Loader<AvisosResult> loader) {
        // A reset is handled like a finish with no data: the spinner stops and the current markers
        // stay.
        onLoadFinished(loader, null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (googleMap != null) {
            map.setOnInfoWindowClickListener(this);
            // The adapter supplies only the window contents, so the map's default frame is kept.
            map.setInfoWindowAdapter(new MarkerInfoAdapter(getActivity()));

            if (avisos != null) {
                refreshMarkers();
            } else {
                // With nothing to show, the camera moves to a fixed point at zoom level 5 and a
                // load starts, with the period defaulting to HOY if none was restored.
                LatLng latLng = new LatLng(Double.longBitsToDouble(4630885247007786608L),
                        Double.longBitsToDouble(-4607846386744880454L));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
                if (period == null) {
                    period = DayOffset.HOY;
                }
                loadPeriod(period);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("period", period);
        // An empty or null list saves no arrays, so after a restore the fragment loads again
        // instead of showing an empty map.
        if (avisos != null && !avisos.isEmpty()) {
            double[] latitudes = new double[avisos.size()];
            double[] longitudes = new double[latitudes.length];
            String[] provincias = new String[latitudes.length];
            String[] fenomenos = new String[latitudes.length];
            String[] urls = new String[latitudes.length];
            int[] indices = new int[latitudes.length];
            int index = 0;

            for (AvisoMarker marker : avisos) {
                latitudes[index] = marker.latitude;
                longitudes[index] = marker.longitude;
                provincias[index] = marker.title;
                fenomenos[index] = marker.snippet;
                urls[index] = marker.url;
                indices[index] = marker.hueIndex;
                index++;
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
    public void onLoadFinished(Loader<AvisosResult> loader, AvisosResult data) {
        setLoading(false);
        if (data != null) {

            // Only cached data gets a notice, and the text includes the cache date when one is
            // known.
            if (data.fromCache && getActivity() != null) {
                String infoTxt;
                if (data.cacheDate == null) {
                    infoTxt = getString(R.string.avisos_datos_cache);
                } else {
                    infoTxt = getString(R.string.avisos_datos_cache_fecha, dateFormat.format(data.cacheDate));
                }
                MessageUtils.showSnackbarText(getView(), infoTxt);
            }

            // If the map is not ready yet, refreshMarkers draws nothing, and onMapReady later
            // redraws because avisos is now non-null.
            avisos = data.avisos;
            refreshMarkers();
        }
    }

    private void refreshMarkers() {
        setLoading(false);
        // Cleared even when nothing is drawn, so clicks never resolve to entries from an earlier
        // load.
        avisoByMarkerId.clear();

        if (map != null && avisos != null) {
            // map.clear removes every marker, which matches clearing the id map above.
            map.clear();

            if (avisos.isEmpty()) {
                // An empty list shows a no-warnings message instead of leaving the map silently
                // blank.
                MessageUtils.showSnackbar(getView(), R.string.sin_avisos);
            } else {
                for (AvisoMarker aviso : avisos) {
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(aviso.latitude, aviso.longitude))
                            .title(aviso.title)
                            .snippet(aviso.snippet)
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.defaultMarker(markerHues[aviso.hueIndex])));

                    // The map assigns the id only when the marker is added, so the lookup entry
                    // can only be recorded here.
                    avisoByMarkerId.put(marker.getId(), aviso);
                }
            }
        }
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        // The button exists only after the menu is built, and it is only updated while the
        // fragment is attached.
        if (refreshItem != null && getActivity() != null) {
            refreshItem.setLoading(loading);
        }
    }

    public void loadPeriod(DayOffset period) {
        this.period = period;
        // restartLoader with id 0 drops any running load and starts a new one, and onCreateLoader
        // reads the period set just above.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * One view is inflated in the constructor and reused for every marker; getInfoWindow returns
     * null so the default frame wraps these contents.
     */
    static class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoWindow;

        MarkerInfoAdapter(Context context) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.infoWindow = inflater.inflate(R.layout.info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            String title = marker.getTitle();
            TextView txtTitle = infoWindow.findViewById(R.id.title);

            if (title != null) {
                // A null title or snippet is set to empty text so the reused view does not keep
                // the previous marker's text.
                txtTitle.setText(title);
            } else {
                txtTitle.setText("");
            }

            String snippet = marker.getSnippet();
            TextView txtSnippet = infoWindow.findViewById(R.id.snippet);

            if (snippet != null) {
                txtSnippet.setText(snippet);
            } else {
                txtSnippet.setText("");
            }

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Holds the same six values that onSaveInstanceState writes out as parallel arrays.
     */
    static class AvisoMarker {
        double latitude;
        double longitude;
        String title;
        String url;
        String snippet;
        int hueIndex;

        AvisoMarker(double latitude, double longitude, String title, String url, String snippet, int hueIndex) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.title = title;
            this.url = url;
            this.snippet = snippet;
            this.hueIndex = hueIndex;
        }
    }

    /**
     * fromCache and cacheDate are set only when the cache result carries an error marked as coming
     * from cache.
     */
    static class AvisosResult {
        boolean fromCache;
        Date cacheDate;
        List<AvisoMarker> avisos;
    }

    static class AvisosLoader extends ResultLoader<AvisosResult> {

        private AemetCache cacheProvider;
        private DayOffset period;

        AvisosLoader(Activity activity, DayOffset period) {
            super(activity);

            // The host application must be TiempoAemetApplication, because the cache is taken from
            // it through this cast.
            cacheProvider = ((TiempoAemetApplication) activity.getApplication()).getAemetCache();
            this.period = period;
        }

        @Override
        public AvisosResult loadInBackground() {
            AvisosResult result = new AvisosResult();
            // Starts empty, so a missing report gives an empty list, which refreshMarkers reports
            // as no warnings.
            result.avisos = new ArrayList<>();

            CacheResult<ForecastReport> cacheResult = cacheProvider.loadWarnings(period, null);
            WeatherDatabase database = WeatherDatabase.getInstance(getContext());
            // Memo that lives for a single load, so repeated provinces within one report skip the
            // database.
            Map<String, double[]> cache = new HashMap<>();

            // Without report data the result stays empty and is not marked as cached.
            if (cacheResult != null && cacheResult.getData() != null) {

                if (cacheResult.getError() != null && cacheResult.getError().isFromCache()) {
                    result.fromCache = true;
                    result.cacheDate = cacheResult.getDate();
                }

                ForecastReport report = cacheResult.getData();

                if (report.getAreas() != null && !report.getAreas().isEmpty()) {

                    for (ForecastArea area : report.getAreas()) {

                        // Areas without details would make a marker with an empty snippet, so they
                        // are skipped.
                        if (area.getDetails() == null || area.getDetails().isEmpty()) {
                            continue;
                        }

                        double[] coordinates;

                        // Coordinates already looked up for this province are reused
                        if (cache.containsKey(area.getProvince())) {
                            coordinates = cache.get(area.getProvince());
                        } else {
                            coordinates = database.getCoordinates(area.getProvince());
                            // A zero latitude is taken to mean the province has no known coordinates.
                            // Such results are not cached, so every later area with that province
                            // queries the database again. The returned array must hold at least
                            // two values.
                            if (coordinates[0] != 0) {
                                cache.put(area.getProvince(), coordinates);
                            }
                        }

                        if (coordinates[0] != 0) {
                            // The snippet has one "phenomenon: risk level" line per detail, separated by
                            // newlines. For example, two details give "A: x\nB: y".
                            StringBuilder snippet = new StringBuilder();
                            boolean first = true;
                            // Starts at 0 and only rises, so the hue uses the highest index
                            // returned for the details, and results at or below 0 leave green. For
                            // example, indices 1 and 3 give 3, which is red.
                            int riskLevelIndex = 0;

                            for (WeatherDetail detail : area.getDetails()) {

                                // The first detail adds no leading newline, and each later one is
                                // preceded by one.
                                if (first) {
                                    first = false;

                                } else {
                                    snippet.append("\n");
                                }

                                snippet.append(detail.getPhenomenon());
                                snippet.append(": ");
                                snippet.append(detail.getRiskLevel());

                                int index = AvisosActivity.indexOfRiskLevel(detail.getRiskLevel());
                                if (index > riskLevelIndex) {
                                    riskLevelIndex = index;
                                }
                            }

                            // Index 0 of the stored coordinates is used as latitude and index 1 as
                            // longitude.
                            AvisoMarker marker = new AvisoMarker(coordinates[0], coordinates[1], area.getProvince(),
                                    area.getDetailUrl(), snippet.toString(), riskLevelIndex);

                            result.avisos.add(marker);
                        }
                    }
                }
            }

            return result;
        }
    }
}
