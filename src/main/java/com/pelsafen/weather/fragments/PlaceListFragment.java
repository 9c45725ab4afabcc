/*
 * Lets the user browse beaches in two levels: the root lists beach provinces, and tapping one
 * reloads the list with that province's beaches. Tapping a beach passes its code, name, locality,
 * province and image name to the activity, which must implement OnPlaceSelectedListener.
 * PlaceCursorLoader fills the local database from the cache only when rows are missing or a reload
 * is forced, and then returns a database cursor that PlaceCursorAdapter binds. The current parent
 * code and name decide the level, survive recreation through the saved state, and also set the
 * action bar title.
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
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.loader.AbstractCursorLoader;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.ActionButton.OnActionClickListener;

public class PlaceListFragment extends ListFragment implements LoaderCallbacks<Cursor>, OnActionClickListener {

	private OnPlaceSelectedListener listener;
	private PlaceCursorAdapter adapter;
	private ActionButton progressMenu;
	private String parentCode, parentName;
	/**
	 * refreshing keeps the loading state until the menu button exists. forceReload is passed to
	 * each loader created afterwards.
	 */
	private boolean refreshing, forceReload;

	/**
	 * Restarting loader 0 discards the running load and calls onCreateLoader again, which picks up
	 * the new flag and the current parent.
	 */
	public void reload(boolean force) {
		forceReload = force;
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * The flag is stored even while the menu button or activity is missing, so onCreateOptionsMenu
	 * can apply it later. Exceptions from setListShown are ignored.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if (progressMenu != null && getActivity() != null) {
			progressMenu.setLoading(refreshing);
			try {
				setListShown(!refreshing);
			} catch (Exception e) {}
		}
	}

	/**
	 * The loader runs on a background thread and reads parentCode as it was when the loader was
	 * built. A null parentCode means the province level.
	 */
	static class PlaceCursorLoader extends AbstractCursorLoader {

		private AemetCache cache;
		private String parentCode;

		public PlaceCursorLoader(Activity context, String parentCode, boolean forceReload) {
			super(context, forceReload);
			cache = ((TiempoAemetApplication) context.getApplication()).getAemetCache();
			this.parentCode = parentCode;
		}

		@Override
		public Cursor loadInBackground() {
			WeatherDatabase db = WeatherDatabase.getInstance(getContext());
			if (parentCode == null){
				// Provinces are fetched through the cache when a reload is forced or the database
				// has none, and the cursor always comes from the database.
				if (forceReload || !db.hasProvincesBeach())
					cache.loadBeachProvinces(forceReload);
				return db.getBeachProvincesCursor();
			}
			// The same check is done for one province: its beach index is fetched only when forced
			// or when no beaches of that province are stored.
			if (forceReload || !db.hasBeachesInProvince(parentCode))
				cache.loadBeachIndex(parentCode, forceReload);
			return db.getBeachesByProvince(parentCode);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The progress state is shown as soon as a load starts. Without an activity no loader is
		// created and null is returned.
		setRefreshing(true);
		if (getActivity() != null)
			return new PlaceCursorLoader(getActivity(), parentCode, forceReload);
		return null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The old cursor is released from the adapter so the list no longer reads from it.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setRefreshing(false);
		adapter.swapCursor(data);
	}

	static class PlaceCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater;
		private String parentName;

		public PlaceCursorAdapter(Context context, Cursor c, boolean autoRequery, String parentName) {
			super(context, c, autoRequery);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.parentName = parentName;
		}

		void setParentName(String parentName) {
			this.parentName = parentName;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String name = cursor.getString(1);
			((TextView) view.findViewById(R.id.nombre)).setText(name);
			// Beach rows have more columns than province rows
			if (cursor.getColumnCount() > 2) {
				// Beach rows hold code, name, locality, image name and province code in columns 0
				// to 4. The province name is not a column, so it comes from the adapter's
				// parentName.
				view.setTag(R.id.codigo_playa, cursor.getString(0));
				view.setTag(R.id.nombre_playa, name);
				view.setTag(R.id.localidad_playa, cursor.getString(2));
				view.setTag(R.id.imagen_playa, cursor.getString(3));
				view.setTag(R.id.codigo_provincia, cursor.getString(4));
				view.setTag(R.id.nombre_provincia, parentName);

				TextView parent = (TextView) view.findViewById(R.id.nombre_padre);
				parent.setText(parentName);
				parent.setVisibility(View.VISIBLE);
			} else {
				// The beach code is cleared because recycled views may still carry a beach's tags,
				// and onListItemClick treats a null beach code as a province row.
				view.setTag(R.id.codigo_playa, null);
				view.setTag(R.id.codigo_provincia, cursor.getString(0));
				view.setTag(R.id.nombre_provincia, name);
				// INVISIBLE rather than GONE keeps the parent line's space, so both row kinds have
				// the same height.
				view.findViewById(R.id.nombre_padre).setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.texto_item, parent, false);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The adapter is created before setParent runs so that setParent can pass the parent name
		// on to it, and the parent is set before initLoader so the first loader uses it.
		adapter = new PlaceCursorAdapter(getActivity(), null, false, parentName);
		setListAdapter(adapter);

		// Saved state takes priority over the fragment arguments; with neither, the list starts at
		// the province level.
		if (savedInstanceState != null)
			setParent(savedInstanceState.getString("codigoPadreExtra"), savedInstanceState.getString("nombrePadreExtra"));
		else if (getArguments() != null)
			setParent(getArguments().getString("codigoPadreExtra"), getArguments().getString("nombrePadreExtra"));

		getLoaderManager().initLoader(0, null, this);

		setEmptyText(getString(R.string.problema_lista, "Playas"));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity without the callback fails at once rather than silently
		// ignoring later taps.
		if (activity instanceof OnPlaceSelectedListener)
			listener = (OnPlaceSelectedListener) activity;
		else
			throw new IllegalStateException("Activity must implement fragment's callback");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actualizar, menu);

		MenuItem update = menu.findItem(R.id.menu_actualizar);
		if (update != null)
			progressMenu = new ActionButton(update, this);

		// The stored refresh state is applied again now that the menu button may exist.
		setRefreshing(refreshing);
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String codProv, nomProv, codPlaya, nomPlaya, ciudad, imagen;
		codProv = (String) v.getTag(R.id.codigo_provincia);
		nomProv = (String) v.getTag(R.id.nombre_provincia);
		codPlaya = (String) v.getTag(R.id.codigo_playa);
		nomPlaya = (String) v.getTag(R.id.nombre_playa);
		ciudad = (String) v.getTag(R.id.localidad_playa);
		imagen = (String) v.getTag(R.id.imagen_playa);
		// Only a beach row has a beach code, so it is passed to the activity; a province row, or a
		// tap with no listener, opens that province instead.
		if (codPlaya != null && listener != null)
			listener.onPlaceSelected(codPlaya, nomPlaya, ciudad, codProv, nomProv, imagen);
		else {
			setParent(codProv, nomProv);
			getLoaderManager().restartLoader(0, null, this);
			// The list jumps back to the top because the new cursor holds different rows.
			getListView().setSelection(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both keys match what onActivityCreated reads back; null values restore the province
		// level.
		outState.putString("codigoPadreExtra", parentCode);
		outState.putString("nombrePadreExtra", parentName);
	}

	/**
	 * The parent is cleared but the data is not reloaded here; reload must be called to show the
	 * provinces.
	 */
	public void showRootLevel() {
		setParent(null, null);
	}

	public boolean hasParent(){
		return parentCode != null;
	}

	/**
	 * The action bar title changes only while the view exists: the beaches title at the root,
	 * otherwise the province name.
	 */
	private void setParent(String parent, String parentName) {
		this.parentCode = parent;
		this.parentName = parentName;
		if (getView() != null){
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar bar = activity.getSupportActionBar();
			if (bar != null){
				if (this.parentCode == null)
					bar.setTitle(R.string.playas);
				else
					bar.setTitle(parentName);
			}
		}
		if (adapter != null)
			adapter.setParentName(parentName);
	}

	@Override
	public void onAction(int menuItemId) {
		reload(true);
	}

	public interface OnPlaceSelectedListener {
		void onPlaceSelected(String beachCode, String beachName, String locality, String provinceCode, String provinceName, String imageName);
	}

}
