/*
 * Lets the user choose a locality by browsing provinces, searching, tapping a recently chosen
 * locality or asking for the device location. One CursorLoader on id 0 reads from
 * LocalidadesProvider; onCreateLoader builds its URI from the current province code and the search
 * text, and each province tap or query change restarts it. Recent localities are kept as string
 * arrays in preferences under "json_localidades", shown in a list header, and written back in
 * onStop only when a new one was added. The host activity must implement LocationListener: it
 * receives selections and location requests, then reports back through onLocationSelected. The
 * location menu item shows progress for cursor loads and location requests alike.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsafen.logging.Logger;
import com.pelsafen.weather.R;
import com.pelsafen.weather.fragments.callbacks.LocationListener;
import com.pelsafen.weather.location.LocalityInfo;
import com.pelsafen.weather.preferences.AemetPreferences;
import com.pelsafen.weather.provider.LocalidadesProvider;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento con el listado de Provincia y Localidades.
 *
 */
public class LocalidadesFragment extends ListFragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, View.OnClickListener, RefreshListener {

	private LocationListener callback;
	private LocalitiesAdapter adapter;
	/**
	 * Container inside the list header holding the recent locality rows; it is hidden while a
	 * search is active.
	 */
	private ViewGroup savedContainer;
	/**
	 * Code of the province being browsed; empty means the top-level listing, and it survives
	 * recreation through saved state.
	 */
	private String parentCode;
	private String parentName;
	/**
	 * True while a location request is pending; it keeps the progress indicator on across cursor
	 * loads and restarts the request after recreation.
	 */
	private boolean loadLocation;
	private MenuRefresher refreshMenuItem;
	/**
	 * Each entry is a String array of locality code, locality name, province code, province name,
	 * most recent first.
	 */
	private List savedLocalities;
	private boolean savedChanged;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof LocationListener)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.callback = (LocationListener) activity;
	}

	@Override
	public void onDetach() {
		this.callback = null;
		super.onDetach();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.loadLocation = false;
		if (this.getArguments() != null) {
			this.loadLocation = this.getArguments().getBoolean("carga_localizacion", false);
		}
		if (savedInstanceState != null) {
			this.parentCode = savedInstanceState.getString("codigoPadreExtra");
			this.parentName = savedInstanceState.getString("nombrePadreExtra");
			// Saved state overrides the argument, so a request still pending when the fragment was
			// destroyed is started again in onActivityCreated.
			this.loadLocation = savedInstanceState.getBoolean("carga_localizacion", false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.localidades, container, false);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		View header = inflater.inflate(R.layout.localidades_guardadas, list, false);
		// The header is added as not selectable, so its rows are handled by onClick through their
		// tags, not by onListItemClick.
		list.addHeaderView(header, null, false);
		this.savedContainer = (ViewGroup) header.findViewById(R.id.localidades);
		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.setHasOptionsMenu(true);

		this.savedChanged = false;
		this.savedLocalities = AemetPreferences.getStoredList(this.getActivity(), "json_localidades");
		if (this.savedLocalities != null && !this.savedLocalities.isEmpty()) {
			// Clears rows from an earlier pass, since the header view can outlive a recreation of
			// the activity's views.
			if (this.savedContainer.getChildCount() > 0) {
				this.savedContainer.removeAllViews();
			}
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			for (Object o : this.savedLocalities) {
				String[] loc = (String[]) o;
				ViewGroup localidad = (ViewGroup) inflater.inflate(R.layout.localidades_item, this.savedContainer, false);
				((TextView) localidad.findViewById(R.id.nombre)).setText(loc[1]);
				((TextView) localidad.findViewById(R.id.nombre_padre)).setText(loc[3]);
				// The whole entry array becomes the tag that onClick passes to the callback.
				localidad.setTag(loc);
				localidad.setOnClickListener(this);
				this.savedContainer.addView(localidad);
				this.savedContainer.addView(inflater.inflate(R.layout.separador, this.savedContainer, false));
			}
		}

		this.adapter = new LocalitiesAdapter(this.getActivity(), this.parentName);
		this.setListAdapter(this.adapter);
		((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.provincias_y_localidades);
		// initLoader reuses an existing loader and its data after recreation; later changes use
		// restartLoader.
		this.getLoaderManager().initLoader(0, null, this);
		if (this.loadLocation) {
			this.startLocationLoad();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("codigoPadreExtra", this.parentCode);
		outState.putString("nombrePadreExtra", this.parentName);
		outState.putBoolean("carga_localizacion", this.loadLocation);
	}

	@Override
	public void onStop() {
		// Preferences are written only when onListItemClick added an entry, not on every stop.
		if (this.savedChanged) {
			AemetPreferences.storeList(getActivity(), "json_localidades", this.savedLocalities);
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.buscar, menu);
		MenuItem localizacion = menu.findItem(R.id.menu_localizacion);
		if (localizacion != null) {
			this.refreshMenuItem = new MenuRefresher(localizacion, this);
		}

		// Enlazar menú búsqueda
		MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
			if (searchView != null) {
				searchView.setQueryHint("Buscar...");
				searchView.setOnQueryTextListener(this);
			}
		}
		// Restores the spinner for a location request started before the menu existed.
		this.setProgress(this.loadLocation);
	}

	@Override
	public final void onRefresh(final int item) {
		if (item == R.id.menu_localizacion) {
			this.startLocationLoad();
		}
	}

	/** Lanza la búsqueda de las coordenadas */
	private void startLocationLoad() {
		// The flag is set before asking the host, so any cursor load finishing meanwhile leaves
		// the spinner on until onLocationSelected clears it.
		this.loadLocation = true;
		this.setProgress(true);
		// Fetch location data
		if (this.callback != null) {
			this.callback.requestLocation();
		}
	}

	@Override
	public void onClick(final View v) {
		// Only header rows carry a String array tag; the indexes follow the entry layout noted at
		// savedLocalities.
		String[] localidad = (String[]) v.getTag();
		if (localidad != null && this.callback != null) {
			this.callback.onLocalitySelected(localidad[0], localidad[1], localidad[2], localidad[3]);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final String codigoProvincia = (String) v.getTag(R.id.codigo_provincia);
		final String nombreProvincia = (String) v.getTag(R.id.nombre_provincia);
		final String codigoLocalidad = (String) v.getTag(R.id.codigo_localidad);
		final String nombreLocalidad = (String) v.getTag(R.id.nombre_localidad);
		// Rows without a locality code are provinces: the click drills into that province by
		// restarting the loader with the new parentCode and scrolling back to the top.
		if (codigoLocalidad == null) {
			// Es una provincia
			this.parentCode = codigoProvincia;
			this.parentName = nombreProvincia;
			this.adapter.setParentName(nombreProvincia);
			this.getLoaderManager().restartLoader(0, null, this);
			this.getListView().setSelection(0);
		} else {
			if (nombreLocalidad != null && codigoProvincia != null && nombreProvincia != null) {
				// Guardar localidad seleccionada
				String[] localidad = new String[]{codigoLocalidad, nombreLocalidad, codigoProvincia, nombreProvincia};
				if (this.savedLocalities == null) {
					this.savedLocalities = new ArrayList();
				}
				// Duplicates are matched by locality code only, so choosing a locality already
				// stored does not move it to the front.
				boolean localidadExists = false;
				for (Object o : this.savedLocalities) {
					String[] l2 = (String[]) o;
					if (codigoLocalidad.equals(l2[0])) {
						localidadExists = true;
						break;
					}
				}
				if (!localidadExists) {
					this.savedChanged = true;
					// The new entry goes first and the list is cut to its first two, so with
					// stored [B, C] choosing A leaves [A, B].
					this.savedLocalities.add(0, localidad);
					int size = this.savedLocalities.size();
					// FIXME hardcoded 2
					if (size > 2) {
						// Conservar las más recientes (al principio de la lista)
						this.savedLocalities = this.savedLocalities.subList(0, 2);
					}
				}
			}
			// Es una localidad, devolver
			if (this.callback != null) {
				this.callback.onLocalitySelected(codigoLocalidad, nombreLocalidad, codigoProvincia, nombreProvincia);
			}
		}
	}

	@Override
	public Loader onCreateLoader(final int id, final Bundle args) {
		this.setProgress(true);
		String filter;
		// A query change passes a Bundle with "filtro", while the initial load and province taps
		// pass none.
		if (args == null) {
			filter = null;
		} else {
			filter = args.getString("filtro");
		}
		Uri uri;
		// Four URIs are possible: with no province and no filter the whole list; with both,
		// BASE_URI plus "/<code>/<filter>"; with a province only, "/<code>"; with a filter only,
		// "/-/<filter>". The filter is percent-encoded, so "san juan" is sent as "san%20juan".
		if (TextUtils.isEmpty(this.parentCode) && TextUtils.isEmpty(filter)) {
			// caso extremo, no se asignó código de padre ni hay ningún filtro
			uri = LocalidadesProvider.ALL_URI;
		} else if (!TextUtils.isEmpty(this.parentCode) && !TextUtils.isEmpty(filter)) {
			uri = Uri.withAppendedPath(LocalidadesProvider.BASE_URI, "/" + this.parentCode + "/" + Uri.encode(filter));
		} else if (!TextUtils.isEmpty(this.parentCode)) {
			uri = Uri.withAppendedPath(LocalidadesProvider.BASE_URI, "/" + this.parentCode);
		} else {
			uri = Uri.withAppendedPath(LocalidadesProvider.BASE_URI, "/-/" + Uri.encode(filter));
		}
		return new CursorLoader(this.getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object cursor) {
		// The spinner is left on while a location request is still pending.
		if (!this.loadLocation) {
			this.setProgress(false);
		}
		this.adapter.swapCursor((Cursor) cursor);
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		this.adapter.swapCursor(null);
	}

	/** Cuando se obtiene la localización, se ejecuta este método de callback */
	public final void onLocationSelected(final LocalityInfo localityInfo) {
		// Clears the pending flag before notifying, whether or not a locality was found; a null
		// result only stops the spinner.
		this.loadLocation = false;
		this.setProgress(false);
		if (localityInfo != null && this.callback != null) {
			this.callback.onLocalitySelected(localityInfo.getLocalityCode(), localityInfo.getLocalityName(), localityInfo.getProvinceCode(), localityInfo.getProvinceName());
		}
	}

	/** Muestra o esconde la barra de progreso */
	private void setProgress(final boolean progress) {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setRefreshing(progress);
		}
	}

	@Override
	public boolean onQueryTextSubmit(final String s) {
		// With an empty query the recent localities reappear and the loader gets an empty filter,
		// which onCreateLoader treats as no filter.
		if (TextUtils.isEmpty(s)) {
			this.savedContainer.setVisibility(View.VISIBLE);
		} else {
			this.savedContainer.setVisibility(View.GONE);
		}
		Bundle filtro = new Bundle();
		filtro.putString("filtro", s);
		// The exception is logged instead of thrown, and the query is still reported as handled.
		try {
			this.getLoaderManager().restartLoader(0, filtro, this);
		} catch (IllegalStateException e) {
			Logger.getInstance().error("LocalidadesFragment", "Error: " + e.getMessage());
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(final String s) {
		// Every change in the search text runs the same filtering as a submit, so the list narrows
		// while the user types.
		return this.onQueryTextSubmit(s);
	}
}
