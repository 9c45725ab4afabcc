/*
 * Shows a list of map choices for one map layer and reports the chosen item's code and name to the
 * hosting activity. The layer index travels from newInstance through the fragment arguments, or
 * from saved state, into mapType, which the nested loader uses to pick its rows. Radar and
 * community layers are read from the weather database, after the cache is asked to load them when
 * the table is empty or a refresh asks for it. The other two layers are built in memory as a
 * NameCursor. The shared loading flag keeps the refresh action's progress state in step with each
 * load's start and finish.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.loader.AbstractCursorLoader;
import com.pelsafen.weather.layers.MapLayer;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.MapCursorAdapter;

import app.weather.catalog.Community;

/**
 * The fragment acts as its own loader callbacks and as the refresh action's click listener. Loader
 * id 0 is its only loader, used for both the first load and refreshes.
 */
public class MapListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ActionButton.OnActionClickListener {

    /**
     * Set only when the attached activity implements the interface; while it stays null, list
     * clicks are ignored.
     */
    private OnMapItemSelectedListener listener;
    private MapCursorAdapter adapter;
    /**
     * Null until the options menu is built, so every use goes through updateRefreshButton, which
     * checks for null.
     */
    private ActionButton refreshButton;
    private MapLayer mapType;
    /**
     * True from onCreateLoader until onLoadFinished, so onPrepareOptionsMenu can put a newly built
     * refresh button into the right state.
     */
    private boolean loading;

    public interface OnMapItemSelectedListener {
        void onMapItemSelected(String code, String name);
    }

    public MapListFragment() {}

    /**
     * Create a new instance of MapListFragment, setting parameters specified
     */
    public static MapListFragment newInstance(MapLayer mapType) {
        Bundle args = new Bundle();
        // Only the layer's index is stored; onCreate turns it back into a MapLayer with fromIndex
        // under the same key.
        args.putInt("tipoMapa", mapType.getIndex());

        MapListFragment fragment = new MapListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; rows appear when onLoadFinished swaps in the loader's result.
        adapter = new MapCursorAdapter(getActivity(), null, false);
        setListAdapter(adapter);
        // Null args mean the first load runs with reload false, so database rows are used when
        // present.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnMapItemSelectedListener) {
            this.listener = (OnMapItemSelectedListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so after recreation the layer comes from
        // onSaveInstanceState; both paths use the key tipoMapa. If neither holds it, mapType stays
        // null, the loader matches no layer and yields a null cursor.
        if (savedInstanceState != null && savedInstanceState.containsKey("tipoMapa")) {
            mapType = MapLayer.fromIndex(savedInstanceState.getInt("tipoMapa"));
        }
        else if (getArguments() != null) {
            mapType = MapLayer.fromIndex(getArguments().getInt("tipoMapa"));
        }

        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Marks the load as running before the loader exists. The button may still be null here,
        // in which case onPrepareOptionsMenu applies the flag later.
        loading = true;
        updateRefreshButton();

        // Only a restart from onAction passes reload true; initLoader passes null args, which
        // gives false.
        boolean reload = (args != null) ? args.getBoolean("reload", false) : false;
        return new MapListLoader(getActivity(), reload, mapType);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapa_lista, menu);

        MenuItem refresh = menu.findItem(R.id.menu_actualizar);
        if (refresh != null) {
            // A missing refresh item leaves refreshButton null, and loading-state updates are then
            // skipped.
            refreshButton = new ActionButton(refresh, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The code and name are read from tags on the row view rather than from the cursor; a row
        // without both tags does nothing when clicked.
        String code = (String) v.getTag(R.id.codigo_mapa);
        String name = (String) v.getTag(R.id.nombre_mapa);

        if (code != null && name != null && listener != null) {
            listener.onMapItemSelected(code, name);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the loader's cursor when the loader is reset.
        adapter.swapCursor(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reapplies the current loading flag each time the menu is prepared.
        updateRefreshButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapType != null) { outState.putInt("tipoMapa", mapType.getIndex()); }
    }

    @Override
    public void onAction(int id) {
        // The clicked action id is not checked, so any action from the refresh button forces a
        // reload.
        Bundle args = new Bundle();
        args.putBoolean("reload", true);
        // restartLoader discards the current loader, and the new one is built with forceReload set to
        // true.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loading = false;
        updateRefreshButton();
        // The cursor is null when the layer matched none of the loader's branches, which leaves
        // the list empty.
        adapter.swapCursor(data);
    }

    private void updateRefreshButton() {
        if (refreshButton != null) {
            refreshButton.setLoading(loading);
        }
    }

    /**
     * Being static, it holds no reference to the fragment. It gets the cache from the application
     * and the localized names from the activity when it is built.
     */
    private static class MapListLoader extends AbstractCursorLoader {
        private AemetCache cache;
        private MapLayer mapType;
        /**
         * Index-aligned with the codes built in loadInBackground for MAPA_HARMONIE_CCAA. Entry i
         * of each array forms row i of the NameCursor, so both lists must keep the same order and
         * length, 19 each.
         */
        private String[] communityNames;
        /**
         * Index-aligned with the codes hn and hs used for CEPPM_AREAS.
         */
        private String[] zoneNames;

        MapListLoader(Activity activity, boolean forceReload, MapLayer mapType) {
            super(activity, forceReload);
            TiempoAemetApplication application = (TiempoAemetApplication) activity.getApplication();
            this.cache = application.getAemetCache();
            this.mapType = mapType;

            loadNames(activity);
        }

        private void loadNames(Context context) {
            // Resolves the display names through the Context once, when the loader is built.
            communityNames = new String[] {
                context.getString(R.string.comunidad_andalucia),
                context.getString(R.string.comunidad_aragon),
                context.getString(R.string.comunidad_canarias),
                context.getString(R.string.comunidad_cantabria),
                context.getString(R.string.comunidad_castilla_mancha),
                context.getString(R.string.comunidad_castilla_leon),
                context.getString(R.string.comunidad_catalunya),
                context.getString(R.string.comunidad_ceuta),
                context.getString(R.string.comunidad_melilla),
                context.getString(R.string.comunidad_madrid),
                context.getString(R.string.comunidad_navarra),
                context.getString(R.string.comunidad_valenciana),
                context.getString(R.string.comunidad_extremadura),
                context.getString(R.string.comunidad_galicia),
                context.getString(R.string.comunidad_baleares),
                context.getString(R.string.comunidad_rioja),
                context.getString(R.string.comunidad_pais_vasco),
                context.getString(R.string.comunidad_asturias),
                context.getString(R.string.comunidad_murcia)
            };

            zoneNames = new String[] {
                context.getString(R.string.zona_hemisferio_norte),
                context.getString(R.string.zona_hemisferio_sur)
            };
        }

        @Override
        public Cursor loadInBackground() {
            Context context = getContext();
            WeatherDatabase db = WeatherDatabase.getInstance(context);

            Cursor cursor = null;

            // Branches compare mapType against the MapLayer constants; a layer that matches none
            // returns null.
            if (mapType == MapLayer.RADAR_REGIONAL) {
                // Without forceReload, the remote load runs only when the table is still empty.
                if (forceReload || !db.hasRadarStations()) {
                    cache.loadRadarStations(forceReload);
                }
                cursor = db.getRadarStationsCursor();
            }
            else if (mapType == MapLayer.PREDICCION_COMUNIDADES) {
                // Same pattern as the radar branch: the cache is asked to load only on a forced
                // reload or an empty community table, and the cursor is then read from the
                // database either way.
                if (forceReload || !db.hasSignificantCommunities()) {
                    cache.loadSignificantCommunities(forceReload);
                }
                cursor = db.getSignificantCommunitiesCursor();
            }
            else if (mapType == MapLayer.MAPA_HARMONIE_CCAA) {
                // Built in the same order as communityNames. For example, row 0 pairs ANDALUCIA's
                // code with the comunidad_andalucia string.
                String[] codes = new String[] {
                    Community.ANDALUCIA.getCode(),
                    Community.ARAGON.getCode(),
                    Community.CANARIAS.getCode(),
                    Community.CANTABRIA.getCode(),
                    Community.CASTILLA_LA_MANCHA.getCode(),
                    Community.CASTILLA_Y_LEÓN.getCode(),
                    Community.CATALUNYA.getCode(),
                    Community.CIUDAD_DE_CEUTA.getCode(),
                    Community.CIUDAD_DE_MELILLA.getCode(),
                    Community.COMUNIDAD_DE_MADRID.getCode(),
                    Community.COMUNIDAD_FORAL_DE_NAVARRA.getCode(),
                    Community.COMUNITAT_VALENCIANA.getCode(),
                    Community.EXTREMADURA.getCode(),
                    Community.GALICIA.getCode(),
                    Community.ILLES_BALEARS.getCode(),
                    Community.LA_RIOJA.getCode(),
                    Community.PAIS_VASCO.getCode(),
                    Community.PRINCIPADO_DE_ASTURIAS.getCode(),
                    Community.REGION_DE_MURCIA.getCode()
                };
                cursor = new NameCursor(codes, communityNames);
            }
            else if (mapType == MapLayer.CEPPM_AREAS) {
                // Two fixed codes matched by position to zoneNames: row 0 is hn with the northern
                // hemisphere name, and row 1 is hs with the southern one.
                String[] codes = new String[] { "hn", "hs" };
                cursor = new NameCursor(codes, zoneNames);
            }

            return cursor;
        }

    }

    /**
     * In-memory cursor with an id column and a name column.
     */
    static class NameCursor extends AbstractCursor {
        /**
         * The row count comes from this array alone; names is only read for column 1.
         */
        private String[] ids;
        private String[] names;

        NameCursor(String[] ids, String[] names) {
            this.ids = ids;
            this.names = names;
        }

        @Override
        public int getCount() {
            // A null ids array gives an empty cursor.
            return (ids == null) ? 0 : ids.length;
        }

        @Override
        public String[] getColumnNames() {
            // Column 0 is _id and column 1 is nombre; both are served as strings through
            // getString.
            return new String[] { "_id", "nombre" };
        }

        @Override
        public String getString(int columnIndex) {
            String result = null;
            int position = getPosition();

            // Any column index other than 0 or 1 returns null, and a names array shorter than ids
            // returns null for the missing rows. For example, ids of length 2 with names of length
            // 1 give a null name at position 1.
            if (columnIndex == 0) {
                if (ids != null && position < ids.length) {
                    result = ids[position];
                }
            }
            else if (columnIndex == 1) {
                if (names != null && position < names.length) {
                    result = names[position];
                }
            }

            return result;
        }

        @Override
        public short getShort(int columnIndex) {
            // All numeric getters return 0, so reading _id as a long yields 0 for every row.
            return 0;
        }

        @Override
        public int getInt(int columnIndex) {
            return 0;
        }

        @Override
        public long getLong(int columnIndex) {
            return 0;
        }

        @Override
        public float getFloat(int columnIndex) {
            return 0;
        }

        @Override
        public double getDouble(int columnIndex) {
            return 0;
        }

        @Override
        public boolean isNull(int columnIndex) {
            int position = getPosition();
            // The result ignores the column. Both columns report null only when ids is null or the
            // position is at or past the end of ids.
            return !(ids != null && position < ids.length);
        }
    }

}
