/*
 * Browses communities and their stations from a Cursor loader, with a search filter, a location
 * button and a header of recently chosen stations. The recent stations are stored in preferences
 * under "json_estaciones". codigoPadre decides what DatosLoader lists: null means the top level,
 * and a community code means that community's stations. Tapping a community sets the parent and
 * restarts the loader. Tapping a station reports it through DatosCallbacks and records it in
 * history, which is read in onActivityCreated and written back in onStop only if it changed.
 * reloadPending carries a location request across recreation; when set, the next finished load
 * requests location instead of stopping the refresh indicator.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsafen.logging.Logger;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.FavoritesManager;
import com.pelsafen.weather.preferences.AemetPreferences;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

import java.util.ArrayList;
import java.util.List;

public class DatosFragment extends ListFragment
		implements LoaderCallbacks, SearchView.OnQueryTextListener, OnClickListener, RefreshListener {

	private DatosCallbacks listener;
	private LocalidadesAdapter adapter;
	protected String codigoPadre;
	protected String nombrePadre;
	/**
	 * The header's container of recent-station rows, not the fragment's parent container.
	 */
	private ViewGroup container;
	private int tipoDatos;
	private MenuRefresher refreshItem;
	private boolean historyChanged;
	/**
	 * Each entry is a String[4]: station code, station name, community code, community name, as
	 * built in onListItemClick.
	 */
	private List history;
	private boolean reloadPending;

	@Override
	public void onLoadFinished(Loader arg0, Object arg1) {
		Cursor cursor = (Cursor) arg1;
		// While a location request is pending the indicator stays on. The flag is cleared, so only
		// the first finished load triggers the request.
		if (reloadPending) {
			reloadPending = false;
			if (listener != null) {
				listener.requestLocation();
			}
		} else {
			setLoading(false);
		}
		// Unlike swapCursor, changeCursor also closes the cursor it replaces.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof DatosCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.listener = (DatosCallbacks) activity;
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.localidades, container, false);
		ListView listView = (ListView) v.findViewById(android.R.id.list);

		View header = inflater.inflate(R.layout.localidades_guardadas, listView, false);
		// The header is not selectable. Rows are identified through their tags, not their
		// positions, so the header's offset does not matter.
		listView.addHeaderView(header, null, false);
		this.container = (ViewGroup) header.findViewById(R.id.localidades);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			tipoDatos = getArguments().getInt("argTipoDatos");
		}

		historyChanged = false;
		history = AemetPreferences.getList(getActivity(), "json_estaciones");

		if (history != null && !history.isEmpty()) {
			// Existing rows are removed before they are added again, so a repeated
			// onActivityCreated does not duplicate them.
			if (container.getChildCount() > 0) {
				container.removeAllViews();
			}
			LayoutInflater inflater = (LayoutInflater)getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup item;
			for (Object h : history) {
				String[] extras = (String[]) h;
				// Each entry adds a clickable row tagged with its array, showing the station name
				// (extras[1]) and community name (extras[3]), followed by a separator.
				item = (ViewGroup) inflater.inflate(R.layout.localidades_item, this.container,
						false);
				((TextView) item.findViewById(R.id.nombre)).setText(extras[1]);
				((TextView) item.findViewById(R.id.nombre_padre)).setText(extras[3]);
				item.setTag(extras);
				item.setOnClickListener(this);
				container.addView(item);
				container.addView(inflater.inflate(R.layout.separador, this.container, false));
			}
		}

		// nombrePadre may still be null here; setParent below passes the real value to the
		// adapter.
		adapter = new LocalidadesAdapter(getActivity(), nombrePadre);
		setListAdapter(adapter);

		reloadPending = false;
		// Saved state takes priority over arguments, so both a drill-down into a community and a
		// pending location request survive recreation.
		if (savedInstanceState != null) {
			setParent(savedInstanceState.getString("codigoPadreExtra"),
					savedInstanceState.getString("nombrePadreExtra"));
			reloadPending = savedInstanceState.getBoolean("carga_localizacion", false);
		} else if (getArguments() != null){
			setParent(getArguments().getString("codigoPadreExtra"),
					getArguments().getString("nombrePadreExtra"));
			reloadPending = getArguments().getBoolean("carga_localizacion", false);
		}
		// Runs after setParent, so onCreateLoader sees the restored codigoPadre.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStop() {
		// Preferences are written only when onListItemClick added a new station.
		if (historyChanged) {
			AemetPreferences.putList(getActivity(), "json_estaciones", history);
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.buscar, menu);
		MenuItem item = menu.findItem(R.id.menu_localizacion);
		if (item != null) {
			refreshItem = new MenuRefresher(item, this);
		}

		item = menu.findItem(R.id.action_search);
		if (item != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
			searchView.setQueryHint("Buscar...");
			// Every query change goes through onQueryTextChange to onQueryTextSubmit and restarts
			// the loader with the text as a filter.
			searchView.setOnQueryTextListener(this);
		}
	}

	@Override
	public final void onRefresh(int id) {
		// The indicator stays on until onLoadFinished clears it; the location result itself goes
		// to the host activity.
		setLoading(true);
		if (listener != null) {
			listener.requestLocation();
		}
	}

	@Override
	public void onClick(View v) {
		String[] extras = (String[]) v.getTag();
		if (extras != null && listener != null) {
			// The tag order matches the callback's parameters: station code, station name,
			// community code, community name.
			listener.onEstacionSelected(tipoDatos, extras[0], extras[1], extras[2], extras[3]);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String codigoComunidad = (String) v.getTag(R.id.codigo_comunidad);
		String nombreComunidad = (String) v.getTag(R.id.nombre_comunidad);
		String codigoEstacion = (String) v.getTag(R.id.codigo_estacion);
		String nombreEstacion = (String) v.getTag(R.id.nombre_estacion);
		// A row with no station code is a community. Tapping it makes that community the parent,
		// reloads and scrolls back to the top.
		if (codigoEstacion == null) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.estaciones);
			setParent(codigoComunidad, nombreComunidad);
			getLoaderManager().restartLoader(0, null, this);
			getListView().setSelection(0);
		} else {
			Activity activity = getActivity();
			if (listener != null) {
				// If the row has no community name, it is looked up from the community code
				// through FavoritesManager.
				if (nombreComunidad == null) {
					nombreComunidad = FavoritesManager.getInstance(activity).getNombreComunidad(codigoComunidad);
				}
				listener.onEstacionSelected(tipoDatos, codigoEstacion, nombreEstacion, codigoComunidad, nombreComunidad);
			}
			// The listener has already been told. Only entries with all four values are recorded
			// in history.
			if (nombreEstacion == null || codigoComunidad == null || nombreComunidad == null) {
				return;
			}
			String[] extras = new String[4];
			extras[0] = codigoEstacion;
			extras[1] = nombreEstacion;
			extras[2] = codigoComunidad;
			extras[3] = nombreComunidad;
			
			if (history == null) {
				history = new ArrayList();
			}
			boolean exists = false;
			// A station already in history is neither added again nor moved to the front.
			for (Object h : history) {
				if (codigoEstacion.equals(((String[]) h)[0])) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				historyChanged = true;
				// New stations go to the front, and the list is cut to two. Example: [A, B] plus C
				// becomes [C, A, B], then [C, A].
				history.add(0, extras);
				int size = history.size();
				// keep only the two most recent stations
				if (size > 2) {
					history = history.subList(0, 2);
				}
			}
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		setLoading(true);
		boolean recargar = false;
		// The filter is set only by search queries; the first load and community taps pass null
		// args and list everything under codigoPadre.
		String filtro = null;
		if (args != null) {
			filtro = args.getString("filtro");
			recargar = args.getBoolean("recargar");
		}
		return new DatosLoader(getActivity(), codigoPadre, filtro, recargar);
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		adapter.changeCursor(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a drill-down into a community survives recreation; onActivityCreated reads
		// these keys back.
		outState.putString("codigoPadreExtra", codigoPadre);
		outState.putString("nombrePadreExtra", nombrePadre);
		outState.putBoolean("carga_localizacion", reloadPending);
	}

	/**
	 * Returns to the top level; the title changes only if the view exists, and the loader is not
	 * restarted here.
	 */
	public final void clearParents() {
		setParent(null, null);
	}

	public final boolean hasParent() {
		return this.codigoPadre != null;
	}

	private void setParent(String codigoPadre, String nombrePadre) {
		this.codigoPadre = codigoPadre;
		this.nombrePadre = nombrePadre;
		adapter.setNombrePadre(nombrePadre);
		// The action bar title is set only once the view exists: the community name inside a
		// community, otherwise the communities string.
		if (getView() != null) {
			ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			if (this.codigoPadre == null) {
				actionBar.setTitle(R.string.comunidades);
			} else {
				actionBar.setTitle(nombrePadre);
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// The recent-stations header is hidden while filter text is present and shown again when
		// the query is empty.
		if (TextUtils.isEmpty(s)) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}

		Bundle args = new Bundle();
		args.putString("filtro", s);
		try {
			getLoaderManager().restartLoader(0, args, this);
		} catch (IllegalStateException e) {
			Logger.getInstance().error("LocalidadesFragment", "Error: " + e.getMessage());
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Every keystroke is handled like a submit, restarting the loader with the new filter.
		return onQueryTextSubmit(s);
	}

	/**
	 * Only the refresh menu item reflects loading; the list's visibility is not touched.
	 */
	private void setLoading(boolean loading) {
		if (refreshItem != null) {
			refreshItem.setRefreshing(loading);
		}
	}
}
