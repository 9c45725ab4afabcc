/*
 * Lists the maps of one map type from a Cursor and reports the tapped map to the hosting activity.
 * The map type travels under the "tipoMapa" key in the arguments and the saved state.
 * onActivityCreated starts a MapaListLoader, onRefresh restarts it with a reload flag, and each
 * load toggles the refresh indicator through updateRefreshState.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelsafen.weather.R;
import com.pelsafen.weather.mapas.MapType;
import com.pelsafen.weather.view.MapListAdapter;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

public class MapaListaFragment extends ListFragment
        implements
        LoaderCallbacks<Cursor>,
        RefreshListener {

    /**
     * Stores the type's id under "tipoMapa", the same key that onCreate and onSaveInstanceState
     * use.
     */
    public static MapaListaFragment newInstance(MapType mapType) {
        Bundle args = new Bundle();
        args.putInt("tipoMapa", mapType.getId());
        MapaListaFragment fragment = new
                MapaListaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True from onCreateLoader until onLoadFinished; updateRefreshState shows it on the refresh
     * item.
     */
    private boolean loading;
    private MapListAdapter adapter;
    private MenuRefresher refreshController;

    /**
     * Null when the activity does not implement MapaListaCallbacks, in which case taps are
     * ignored.
     */
    private MapaListaCallbacks callbacks;
    private MapType mapType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MapaListaCallbacks) {
            this.callbacks = (MapaListaCallbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments; with neither, mapType stays null and is passed to the
        // loader as is.
        if (savedInstanceState != null && savedInstanceState.containsKey("tipoMapa")) {
            mapType = MapType.fromId(savedInstanceState.getInt("tipoMapa"));
        } else if (getArguments() != null) {
            mapType = MapType.fromId(getArguments().getInt("tipoMapa"));
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MapListAdapter(getActivity());
        setListAdapter(adapter);
        // initLoader reuses an existing loader and its data after recreation; args are null, so
        // this first load runs with reload false.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapType != null) {
            outState.putInt("tipoMapa", mapType.getId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapa_lista, menu);
        final MenuItem refreshItem = menu.findItem(R.id.menu_actualizar);
        if (refreshItem != null) {
            refreshController = new MenuRefresher(refreshItem, this);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateRefreshState();
    }

    @Override
    public final void onRefresh(int id) {
        Bundle args = new Bundle();
        // Only this path sets reload, and restartLoader drops the previous loader so the new one
        // is built with the flag.
        args.putBoolean("reload", true);
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // Code and name come from tags on the row view; a row missing either one, or missing
        // callbacks, makes the tap do nothing.
        String codigo = (String) v.getTag(R.id.codigo_mapa);
        String nombre = (String) v.getTag(R.id.nombre_mapa);
        if (codigo != null && nombre != null && callbacks != null) {
            callbacks.onMapSelected(codigo, nombre);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
        loading = true;
        updateRefreshState();
        // Missing args or a missing key both mean no reload.
        boolean reload = args != null ? args.getBoolean("reload",
                false) : false;
        return new MapaListLoader(getActivity(), reload, mapType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loading = false;
        updateRefreshState();
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader is reset so the adapter no longer reads from it.
        adapter.swapCursor(null);
    }

    private void updateRefreshState() {
        // Null until the menu is created; onPrepareOptionsMenu applies the state once it exists.
        if (refreshController != null) {
            refreshController.setRefreshing(loading);
        }
    }

}
