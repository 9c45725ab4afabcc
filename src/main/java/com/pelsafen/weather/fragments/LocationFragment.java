/*
 * Shows a list of communities and, once one is picked or a search is typed, the matching stations,
 * then passes the chosen station to the host activity. A single loader with id 0 feeds a cursor
 * into LocationCursorAdapter. parentCode and the search text decide which query LocationLoader
 * runs. bindView stores codes and names as view tags, and onListItemClick reads them back to
 * decide whether to open a community or report a station. The action button shows a busy state
 * from loader creation or a location request until a load finishes.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.core.format.AppLogger;

import com.pelsafen.weather.R;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.loader.AbstractCursorLoader;
import com.pelsafen.weather.view.ActionButton;

/**
 * Fragment para mostrar la selección de una localidad
 */
public class LocationFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		SearchView.OnQueryTextListener, ActionButton.OnActionClickListener {

	/**
	 * The query is fixed when the loader is built. With both parentCode and filter null it returns
	 * the community list; otherwise it calls searchStations, so text typed at the top level
	 * searches stations, not communities.
	 */
	static class LocationLoader extends AbstractCursorLoader {

		private String parentCode;

		private String filter;

		LocationLoader(Context context, String parentCode, String filter, boolean reload) {
			super(context, reload);
			this.parentCode = parentCode;
			this.filter = filter;
		}

		@Override
		public Cursor loadInBackground() {
			WeatherDatabase db = WeatherDatabase.getInstance(getContext());
			if (parentCode == null && filter == null) { 
				return db.getCommunitiesCursor();
			} else {
				return db.searchStations(parentCode, filter);
			}
		}
	}

	/**
	 * One row layout serves both cursor shapes: more than three columns means station rows,
	 * otherwise community rows.
	 */
	static class LocationCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		/**
		 * Stamped on every station row as its community name; it is null when the stations come
		 * from a top-level search.
		 */
		private String parentName;

		LocationCursorAdapter(Context context, Cursor c, boolean autoRequery, String parentName) {
			super(context, c, autoRequery);

			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.parentName = parentName;
		}

		void setParentName(String parentName) {
			this.parentName = parentName;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String name = cursor.getString(2); // name
			((TextView) view.findViewById(R.id.nombre)).setText(name);
			// Station rows read column 1 as the station code, 2 as the name, 3 as the secondary
			// line and 4 as the community code.
			if (cursor.getColumnCount() > 3) {
				// code station
				view.setTag(R.id.codigo_estacion, cursor.getString(1));
				view.setTag(R.id.nombre_estacion, name);
				view.setTag(R.id.codigo_comunidad, cursor.getString(4)); // comunity
				view.setTag(R.id.nombre_comunidad, this.parentName); // parent name
				
				String parentName = cursor.getString(3);
				TextView parent = (TextView) view.findViewById(R.id.nombre_padre);
				parent.setText(parentName);
				parent.setVisibility(View.VISIBLE);
			} else {
				// code comunidad
				view.setTag(R.id.codigo_comunidad, cursor.getString(1));
				view.setTag(R.id.nombre_comunidad, name);
				
				// not station
				view.setTag(R.id.nombre_provincia, null);
				// Station tags are cleared because rows are recycled; onListItemClick treats a
				// null station code as a community row.
				view.setTag(R.id.codigo_estacion, null);
				view.setTag(R.id.nombre_estacion, null);
				
				view.findViewById(R.id.nombre_padre).setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.texto_item, parent, false);
		}
	}

	public interface OnLocationSelectedListener {

		/**
		 * Callback para indicar la estación seleccionada
		 * @param dataType Tipo de datos
		 * @param stationCode Código de la estación
		 * @param stationName Nombre de la estación
		 * @param communityCode Código de la comunidad
		 * @param communityName Nombre de la comunidad
		 */
		void onLocationSelected(int dataType, String stationCode, String stationName, String communityCode, String communityName);

		/**
		 * Called when the user asks for the location through the action button, and again after a
		 * load while loadLocation is set.
		 */
		void onLocationRequested();
	}

	private OnLocationSelectedListener listener;

	/** Para diferenciar entre horaria y resumen */
	private int dataType;

	/**
	 * Code of the community whose stations are listed, or null for the community list; it is read
	 * each time a loader is created.
	 */
	protected String parentCode;

	protected String parentName;

	private LocationCursorAdapter adapter;

	private ActionButton locationMenu;

	/**
	 * When true, the next finished load calls onLocationRequested instead of ending the loading
	 * indicator; the flag is restored from saved state or arguments.
	 */
	private boolean loadLocation;

	/**
	 * Marks the button busy; in this class only setLoading(false) in onLoadFinished clears that
	 * state.
	 */
	@Override
	public void onAction(int actionId) {
		setLoading(true);
		if (listener != null) {
			listener.onLocationRequested();
		}
	}

	/**
	 * Inicia la recarga del cursor
	 */
	public void reload(boolean reload) {
		// Passing only the reload flag drops any search filter, because onCreateLoader reads a
		// missing "filtro" as null.
		Bundle args = new Bundle();
		args.putBoolean("recargar", reload);

		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		if (getArguments() != null) {
			this.dataType = getArguments().getInt("argTipoDatos");
		}

		// The adapter must exist before setParent runs below, since setParent updates the
		// adapter's parent name.
		adapter = new LocationCursorAdapter(getActivity(), null, false, parentName);
		setListAdapter(adapter);
		this.loadLocation = false;

		// Saved state takes priority over arguments, so a recreated fragment keeps the community
		// the user had opened.
		if (savedInstanceState != null) {
			setParent(savedInstanceState.getString("codigoPadreExtra"), 
					savedInstanceState.getString("nombrePadreExtra"));
			this.loadLocation = savedInstanceState.getBoolean("carga_localizacion", this.loadLocation);
		} else if (getArguments() != null) {
			setParent(getArguments().getString("codigoPadreExtra"), 
					getArguments().getString("nombrePadreExtra"));
			this.loadLocation = getArguments().getBoolean("carga_localizacion", this.loadLocation);
		}

		// initialize loader
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof OnLocationSelectedListener)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}

		this.listener = (OnLocationSelectedListener) activity;
	}

	@Override
	public void onClick(View v) {
		// Expects a tag holding four strings: station code, station name, community code and
		// community name. Views without that tag are ignored.
		String[] data = (String[]) v.getTag();

		if (data != null) {
			if (listener != null) {
				listener.onLocationSelected(this.dataType, data[0], data[1], data[2], data[3]);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Each new loader turns on the busy state, which onLoadFinished ends.
		setLoading(true);

		String filtro = null;
		boolean reload = false;
		if (args != null) {
			filtro = args.getString("filtro");
			reload = args.getBoolean("recargar");
		}

		// Captures the current parentCode, so the parent must be set before the loader is
		// restarted.
		return new LocationLoader(getActivity(), this.parentCode, filtro, reload);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.buscar, menu);

		MenuItem action = menu.findItem(R.id.menu_localizacion);
		if (action != null) {
			this.locationMenu = new ActionButton(action, this);
		}

		action = menu.findItem(R.id.action_search);
		if (action != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(action);
			searchView.setQueryHint("Buscar...");
			searchView.setOnQueryTextListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.localidades, container, false);
	}

	@Override
	public void onDetach() {
		listener = null;

		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// try comunity
		String comunityCode = (String) v.getTag(R.id.codigo_comunidad);
		String comunityName = (String) v.getTag(R.id.nombre_comunidad);
		String stationCode = (String) v.getTag(R.id.codigo_estacion);
		String stationName = (String) v.getTag(R.id.nombre_estacion);

		// A null station code marks a community row. The stations title is set first, but
		// setParent then replaces it with the community name, because the view exists during a
		// click.
		if (stationCode == null) {
			// folder
			ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (bar != null) {
				bar.setTitle(R.string.estaciones);
			}
			
			setParent(comunityCode, comunityName);
			// Restarting with null args means no filter and no reload, so all stations of the
			// chosen community are listed.
			getLoaderManager().restartLoader(0, null, this);
			getListView().setSelection(0);
		} else {
			// file
			FragmentActivity activity = getActivity();

			if (listener != null) {
				// Stations found by a top-level search carry a null community name, so the name is
				// looked up in the database on the UI thread.
				if (comunityName == null) {
					// get community
					comunityName = WeatherDatabase.getInstance(activity).getCommunityName(comunityCode);
				}
				listener.onLocationSelected(this.dataType, stationCode, stationName, comunityCode, comunityName);
			}
			
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Every keystroke restarts the loader with the new text, exactly as a submit does.
		return onQueryTextSubmit(query);
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		Bundle args = new Bundle();
		args.putString("filtro", newText);
		// A restart that throws IllegalStateException is logged and dropped, and the previous list
		// stays in place.
		try {
			getLoaderManager().restartLoader(0, args, this);
		} catch (IllegalStateException e) {
			AppLogger.getInstance().warn("LocalidadesFragment", "Error: " + e.getMessage());
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("codigoPadreExtra", this.parentCode);
		outState.putString("nombrePadreExtra", this.parentName);
		outState.putBoolean("carga_localizacion", this.loadLocation);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// While a location load is pending, the busy state is left on and the activity is asked
		// for the location. The flag is cleared first, so only one load triggers this.
		if (loadLocation) {
			loadLocation = false;
			if (listener != null) {
				listener.onLocationRequested();
			}
		} else {
			setLoading(false);
		}
		adapter.changeCursor(cursor);
	}

	/**
	 * Elimina el filtro, vuelve a las comunidades autónomas
	 */
	public void clearParent() {
		// Only the state and the title are reset; the rows stay until the loader is restarted.
		setParent(null, null);
	}

	/**
	 * Indica si hay algún filtro seleccionado (por comunidad)
	 * @return true si hay filtro
	 */
	public boolean hasParent() {
		return parentCode != null;
	}

	/**
	 * Establece el código del elemento padre para mostrar las estaciones
	 * @param parentCode
	 * @param parentName 
	 */
	void setParent(String parentCode, String parentName) {
		this.parentCode = parentCode;
		this.parentName = parentName;

		this.adapter.setParentName(parentName);
		// Before the view exists, only the fields and the adapter change.
		if (getView() != null) {
			ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (bar != null) {
				if (this.parentCode == null) {
					bar.setTitle(R.string.comunidades);
				} else {
					bar.setTitle(parentName);
				}
			}
		}
	}

	void setLoading(boolean loading) {
		// The button exists only after onCreateOptionsMenu, so any earlier call does nothing.
		if (this.locationMenu != null) {
			this.locationMenu.setLoading(loading);
		}
	}
}
