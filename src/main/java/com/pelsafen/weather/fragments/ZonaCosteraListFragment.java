/*
 * Lists coastal zones from a cursor delivered by ZonaCosteraLoader. Tapping a row that carries a
 * zone code passes that code and name to the host's AltaMarCallbacks, with null as the first
 * argument. A menu refresh asks for a reload by passing a "reload" flag in the loader arguments.
 * The initial load has no arguments, so it does not force a reload.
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
import com.pelsafen.weather.fragments.callbacks.AltaMarCallbacks;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

public class ZonaCosteraListFragment extends ListFragment implements LoaderCallbacks, RefreshListener {

	private ZonaCosteraAdapter adapter;

	private AltaMarCallbacks callbacks;

	private MenuRefresher refreshMenuHelper;

	/**
	 * Kept so that the refresh item, created later in onCreateOptionsMenu, can show a load that is
	 * already running.
	 */
	private boolean loading;

	public ZonaCosteraListFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement AltaMarCallbacks, because zone selections are forwarded
		// to it.
		if (!(activity instanceof AltaMarCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.callbacks = ((AltaMarCallbacks)activity);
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

		this.adapter = new ZonaCosteraAdapter(getActivity());
		setListAdapter(this.adapter);

		// set the problem message
		setEmptyText(getString(R.string.problema_lista, getString(R.string.zonas_costeras)));

		// let's start loading data
		getLoaderManager().initLoader(0, null, this);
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
		// The reload flag travels in the loader arguments, so only loaders created by this refresh
		// receive true.
		Bundle bundle = new Bundle();
		bundle.putBoolean("reload", true);
		getLoaderManager().restartLoader(0, bundle, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String zona = (String)v.getTag(R.id.codigo_mar);
		String nombreZona = (String)v.getTag(R.id.nombre_mar);
		// Rows without a codigo_mar tag, or taps while the fragment is detached, are ignored.
		if (zona != null && this.callbacks != null) {
			this.callbacks.onZonaSelected(null, zona, nombreZona);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		showLoading(false);
		this.adapter.swapCursor(cursor);
	}

	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		showLoading(true);
		// Null arguments, as in initLoader, give false; the refresh bundle gives true.
		boolean reload = arg1 != null ? arg1.getBoolean("reload", false) : false;
		return getActivity() != null ? new ZonaCosteraLoader(getActivity(), reload) : null;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// On reset, the progress state is cleared and the cursor is released from the adapter.
		showLoading(false);
		this.adapter.swapCursor(null);
	}

	/**
	 * The flag is always stored, but the UI changes only once the menu helper exists and while the
	 * fragment is attached; setListShown failures are swallowed.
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
