/*
 * Shows a cursor-backed list that works in two levels: top-level rows, and the rows under a chosen
 * parent whose code is passed to PlayasLoader. Tapping a row that carries a codigo_playa tag hands
 * its tagged values to the host activity. Tapping any other row makes that row the new parent and
 * reloads the list in place. The parent code and name come from saved state or fragment arguments
 * and are saved back on rotation. They also set the action bar title and the adapter's parent
 * name. A loading flag lets the refresh menu item, which may be created after a load has started,
 * show the current state.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelsafen.weather.R;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

public class PlayasFragment extends ListFragment implements LoaderCallbacks, RefreshListener {

	/**
	 * Created in onActivityCreated and receives every cursor from the loader; it is null until
	 * then, which is why setParent checks it.
	 */
	private PlayasAdapter adapter;

	/**
	 * Null means the top level; hasParent tests it, and onCreateLoader passes it to PlayasLoader
	 * as the filter.
	 */
	private String codigoPadre;
	private String nombrePadre;

	private PlayasCallbacks callbacks;

	private MenuRefresher refreshMenuHelper;

	/**
	 * Kept so that onCreateOptionsMenu can replay the state when the menu is built after a load
	 * has already started.
	 */
	private boolean loading;

	/**
	 * Set only by restartLoading and read by onCreateLoader, so it affects the next PlayasLoader
	 * that is created.
	 */
	private boolean forceReload;

	public PlayasFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement PlayasCallbacks, because row selections are forwarded
		// to it.
		if (!(activity instanceof PlayasCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.callbacks = ((PlayasCallbacks)activity);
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

		// Built before the parent is restored below, so on a fresh instance it starts with a null
		// name; setParent then gives it the restored name through setNombrePadre because the
		// adapter already exists.
		this.adapter = new PlayasAdapter(getActivity(), this.nombrePadre);
		setListAdapter(this.adapter);

		// Saved state takes priority over the arguments, so after a rotation the parent the user
		// drilled into is kept instead of the initial argument.
		if (savedInstanceState != null) {
			setParent(
					savedInstanceState.getString("codigoPadreExtra"),
					savedInstanceState.getString("nombrePadreExtra")
					);
		} else if (getArguments() != null) {
			setParent(
					getArguments().getString("codigoPadreExtra"),
					getArguments().getString("nombrePadreExtra")
					);
		}

		// let's start loading data
		getLoaderManager().initLoader(0, null, this);

		// set the problem message
		setEmptyText(getString(R.string.problema_lista, "Playas"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actualizar, menu);
		MenuItem item = menu.findItem(R.id.menu_actualizar);
		if (item != null) {
			refreshMenuHelper = new MenuRefresher(item, this);
		}
		// Replays the stored loading state onto the newly created refresh item.
		showLoading(loading);
	}

	@Override
	public final void onRefresh(int id) {
		// A refresh from the menu always asks for a forced reload.
		restartLoading(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter stores each row's values as view tags, and top-level rows have no
		// codigo_playa tag.
		String probProvincia = (String)v.getTag(R.id.codigo_provincia);
		String nombreProvincia = (String)v.getTag(R.id.nombre_provincia);
		String codigoPlaya = (String)v.getTag(R.id.codigo_playa);
		String nombrePlaya = (String)v.getTag(R.id.nombre_playa);
		String localidadPlaya = (String)v.getTag(R.id.localidad_playa);
		String imagenPlaya = (String)v.getTag(R.id.imagen_playa);
		// Only a row with a codigo_playa tag, and an attached host, leads to a selection; every
		// other tap drills down. A row with neither tag calls setParent(null, null), which returns
		// the list to the top level.
		if (codigoPlaya != null && this.callbacks != null) {
			this.callbacks.onPlayaSelected(codigoPlaya, nombrePlaya, localidadPlaya,
					probProvincia, nombreProvincia, imagenPlaya);
		} else {
			setParent(probProvincia, nombreProvincia);
			// Restarting the loader makes onCreateLoader build a new PlayasLoader with the new
			// codigoPadre.
			getLoaderManager().restartLoader(0, null, this);
			// Scrolls back to the first row, so the new list does not open at the old scroll
			// position.
			getListView().setSelection(0);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		this.showLoading(false);
		this.adapter.swapCursor(cursor);
	}

	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		// Shows the progress state before the loader runs; returns no loader when the fragment is
		// no longer attached.
		showLoading(true);
		return getActivity() != null
				? new PlayasLoader(getActivity(), this.codigoPadre, this.forceReload)
				: null;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		this.adapter.swapCursor(null);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("codigoPadreExtra", this.codigoPadre);
        outState.putString("nombrePadreExtra", this.nombrePadre);
    }

	/**
	 * The flag must be stored before restartLoader, because restartLoader calls onCreateLoader,
	 * which reads it.
	 */
	public final void restartLoading(boolean forceReload) {
		this.forceReload = forceReload;
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Only resets the fields and the title; the list still shows the old rows until restartLoading
	 * is called.
	 */
	public final void clearParent() {
		setParent(null, null);
	}

	public final boolean hasParent() {
		return this.codigoPadre != null;
	}

	/**
	 * The title changes only once the fragment has a view; before that, only the fields and the
	 * adapter are updated.
	 */
	private void setParent(String codigoPadre, String nombrePadre) {
		this.codigoPadre = codigoPadre;
		this.nombrePadre = nombrePadre;
		if (getView() != null) {
			// The host is cast to ActionBarActivity, so this fragment only works inside one.
			ActionBar ab = ((ActionBarActivity)getActivity()).getSupportActionBar();
			if (this.codigoPadre == null) {
				ab.setTitle(R.string.playas);
			} else {
				ab.setTitle(nombrePadre);
			}
		}
		if (this.adapter != null) {
			this.adapter.setNombrePadre(nombrePadre);
		}
	}

	/**
	 * The flag is always stored, but the UI changes only after the menu helper exists and while
	 * the fragment is attached. Any exception from setListShown is swallowed, for example when
	 * ListFragment's content view is not yet available.
	 */
	private void showLoading(boolean loading) {
		this.loading = loading;
		if (this.refreshMenuHelper != null && getActivity() != null) {
			this.refreshMenuHelper.setRefreshing(loading);
			try {
				this.setListShown(!loading);
			} catch (Exception ex) {}
		}
    }

}
