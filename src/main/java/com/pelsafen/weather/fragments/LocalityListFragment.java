/*
 * Shows a two-level list of provinces and their localities, loaded by a CursorLoader from a
 * content provider, and reports the chosen locality to the host activity through UpdateListener.
 * Tapping a province row makes it the parent and restarts loader 0 to list that province's
 * localities. Tapping a locality row passes its codes and names to the listener. Search text
 * restarts the same loader with a filter. The location action asks the host for a position, which
 * comes back through onLocationFound. The parent code, parent name and pending-location flag
 * survive recreation, and the location action shows a busy state while a query or a location
 * request is running.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.core.format.AppLogger;

import com.pelsafen.weather.R;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.callback.UpdateListener;
import com.pelsafen.weather.location.Station;
import com.pelsafen.weather.provider.LocalidadesProvider;
import com.pelsafen.weather.view.ActionButton;

public class LocalityListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        SearchView.OnQueryTextListener, ActionButton.OnActionClickListener {

    private UpdateListener listener;
    private LocalityAdapter adapter;
    /**
     * Province code whose localities are listed; when empty, the list shows either all provinces
     * or a filter across all localities.
     */
    private String parentCode;
    private String parentName;
    private ActionButton locationMenu;
    /**
     * True from requestLocation until onLocationFound; it keeps the location action busy after
     * loads finish and is restored on recreation.
     */
    private boolean loadLocation;
    /**
     * One-shot flag that expands the search view the first time the menu is built.
     */
    private boolean focusSearch;

    @Override
    public void onAction(int id) {
        if (id == R.id.menu_localizacion) {
            requestLocation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter starts with no cursor and onLoadFinished swaps one in; parentName may
        // already be restored by onCreate, so a recreated fragment labels its localities
        // correctly.
        adapter = new LocalityAdapter(getActivity(), null, false, parentName);
        setListAdapter(adapter);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.provincias_y_localidades);
        }
        // Id 0 is the only loader; every later query restarts this same id.
        getLoaderManager().initLoader(0, null, this);
        // Resumes a location request that was asked for by the arguments or was pending when state
        // was saved.
        if (loadLocation) {
            requestLocation();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof UpdateListener)) {
            throw new IllegalStateException("Activity must implement fragment's callback");
        }
        this.listener = (UpdateListener) activity;
    }

    @Override
    public void onClick(View view) {
        // The tag must be a String array of at least four entries, in the order locality code,
        // locality name, province code, province name, matching onLocalitySelected.
        String[] tokens = (String[]) view.getTag();
        if (tokens != null && listener != null) {
            listener.onLocalitySelected(tokens[0], tokens[1], tokens[2], tokens[3]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLocation = false;
        focusSearch = false;
        if (getArguments() != null) {
            loadLocation = getArguments().getBoolean("carga_localizacion", false);
            // Search focus is ignored when a location load is requested, so only one of the two
            // starts.
            focusSearch = !loadLocation && getArguments().getBoolean("search_focus", false);
        }
        if (savedInstanceState != null) {
            parentCode = savedInstanceState.getString("codigoPadreExtra");
            parentName = savedInstanceState.getString("nombrePadreExtra");
            // The saved flag overrides the argument, so a location request in progress survives
            // recreation.
            loadLocation = savedInstanceState.getBoolean("carga_localizacion", false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each new query turns the busy state on; onLoadFinished turns it off again.
        setLocationLoading(true);
        String filter = args == null ? null : args.getString("filtro");
        Uri uri;
        // For example, with no parent and no filter the provider's province list is used; parent
        // "28" with filter "ma" gives LOCALIDADES_URI plus "/28/ma"; parent only gives "/28";
        // filter only gives "/-/ma". Uri.encode keeps spaces or slashes in the filter from
        // splitting the path.
        if (TextUtils.isEmpty(parentCode) && TextUtils.isEmpty(filter)) {
            uri = LocalidadesProvider.PROVINCIAS_URI;
        } else if (!TextUtils.isEmpty(parentCode) && !TextUtils.isEmpty(filter)) {
            uri = Uri.withAppendedPath(LocalidadesProvider.LOCALIDADES_URI,
                    "/" + parentCode + "/" + Uri.encode(filter));
        } else if (!TextUtils.isEmpty(parentCode)) {
            uri = Uri.withAppendedPath(LocalidadesProvider.LOCALIDADES_URI,
                    "/" + parentCode);
        } else {
            uri = Uri.withAppendedPath(LocalidadesProvider.LOCALIDADES_URI,
                    "/-/" + Uri.encode(filter));
        }
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.buscar, menu);
        MenuItem item = menu.findItem(R.id.menu_localizacion);
        if (item != null) {
            // Until the menu exists locationMenu is null, and setLocationLoading silently does
            // nothing.
            locationMenu = new ActionButton(item, this);
        }
        item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            if (searchView != null) {
                searchView.setQueryHint("Buscar...");
                searchView.setOnQueryTextListener(this);
                if (focusSearch) {
                    // Cleared first so a rebuilt menu does not expand the search again.
                    focusSearch = false;
                    MenuItemCompat.expandActionView(item);
                }
            }
        }
        // Replays the busy state, because calls to setLocationLoading made before the menu existed
        // were dropped.
        setLocationLoading(loadLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.localidades, container, false);
    }

    @Override
    public void onDetach() {
        // Cleared so the later null checks skip callbacks once the activity is gone.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // These tags are set in bindView; province rows carry null locality tags.
        String codProv = (String) v.getTag(R.id.codigo_provincia);
        String nomProv = (String) v.getTag(R.id.nombre_provincia);
        String codLoc = (String) v.getTag(R.id.codigo_localidad);
        String nomLoc = (String) v.getTag(R.id.nombre_localidad);
        // A province row drills down: null args drop any filter, and setSelection(0) scrolls back
        // to the top.
        if (codLoc == null) {
            parentCode = codProv;
            parentName = nomProv;
            adapter.setParentName(nomProv);
            getLoaderManager().restartLoader(0, null, this);
            getListView().setSelection(0);
        } else if (listener != null) {
            listener.onLocalitySelected(codLoc, nomLoc, codProv, nomProv);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke re-queries the provider.
        return onQueryTextSubmit(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Bundle data = new Bundle();
        data.putString("filtro", query);
        // An IllegalStateException from restartLoader is logged and the query is dropped instead
        // of crashing.
        try {
            getLoaderManager().restartLoader(0, data, this);
        } catch (IllegalStateException e) {
            AppLogger.getInstance().warn("LocalidadesFragment", "Error: " + e.getMessage());
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("codigoPadreExtra", parentCode);
        outState.putString("nombrePadreExtra", parentName);
        outState.putBoolean("carga_localizacion", loadLocation);
    }

    private void requestLocation() {
        // Set before calling the listener, so an immediate onLocationFound still ends with the
        // flag cleared.
        loadLocation = true;
        setLocationLoading(true);
        if (listener != null) {
            listener.onLocationRequested();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // While a location request is pending, the busy state stays on even though the list has
        // loaded.
        if (!loadLocation) {
            setLocationLoading(false);
        }
        adapter.swapCursor(data);
    }

    /**
     * Called by the host with the result of a location request; a null station only ends the busy
     * state.
     */
    public void onLocationFound(Station station) {
        loadLocation = false;
        setLocationLoading(false);
        if (station != null && listener != null) {
            listener.onLocalitySelected(station.getLocalityCode(), station.getLocalityName(), station.getProvinceCode(),
                    station.getProvinceName());
        }
    }

    private void setLocationLoading(boolean loading) {
        if (locationMenu != null) {
            locationMenu.setLoading(loading);
        }
    }

    /**
     * Binds both cursor shapes (province rows and locality rows) into one row layout and stores
     * the codes and names as view tags, which onListItemClick reads back.
     */
    static class LocalityAdapter extends CursorAdapter {
        private LayoutInflater inflater;
        /**
         * Province name shown under each locality; when null, it is looked up per row from
         * WeatherDatabase, as in filter results across all provinces.
         */
        private String parentName;

        LocalityAdapter(Context context, Cursor c, boolean autoRequery, String parentName) {
            super(context, c, autoRequery);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.parentName = parentName;
        }

        void setParentName(String parentName) {
            this.parentName = parentName;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 2 is the name in both shapes and column 1 the code; locality rows also carry
            // the province code in column 3.
            String nombre = cursor.getString(2);
            ((TextView) view.findViewById(R.id.nombre)).setText(nombre);
            // Rows with more than three columns are localities; otherwise they are provinces
            if (cursor.getColumnCount() > 3) {
                view.setTag(R.id.codigo_localidad, cursor.getString(1));
                view.setTag(R.id.nombre_localidad, nombre);
                String codigoProvincia = cursor.getString(3);
                view.setTag(R.id.codigo_provincia, codigoProvincia);
                TextView parent = (TextView) view.findViewById(R.id.nombre_padre);
                if (parentName == null) {
                    // One database lookup per bound row, repeated on every rebind.
                    String nombreProvincia = WeatherDatabase.getInstance(context).getProvinceName(codigoProvincia);
                    parent.setText(nombreProvincia);
                    view.setTag(R.id.nombre_provincia, nombreProvincia);
                } else {
                    parent.setText(parentName);
                    view.setTag(R.id.nombre_provincia, parentName);
                }
                parent.setVisibility(View.VISIBLE);
            } else {
                String codigoProvincia = cursor.getString(1);
                view.setTag(R.id.codigo_provincia, codigoProvincia);
                view.setTag(R.id.nombre_provincia, nombre);
                // Rows are recycled, so the locality tags must be cleared, or a reused locality
                // view would make this province row act as a locality when tapped.
                view.setTag(R.id.codigo_localidad, null);
                view.setTag(R.id.nombre_localidad, null);
                // INVISIBLE rather than GONE keeps the label's space, so province and locality
                // rows keep the same layout.
                view.findViewById(R.id.nombre_padre).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.texto_item, parent, false);
        }
    }
}
