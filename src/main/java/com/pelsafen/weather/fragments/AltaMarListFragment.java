/*
 * Shows the high-sea areas as a list filled from a Cursor loader and passes the tapped area's
 * codes and name to the host activity, which must implement AltaMarCallbacks. onActivityCreated
 * sets up the adapter and starts loader 0. The refresh menu item restarts that loader with a
 * "reload" flag, which onCreateLoader passes on to AltaMarLoader. onCreateLoader, onLoadFinished
 * and onLoaderReset all go through updateVisibility. It stores loading and hasData so that
 * onCreateOptionsMenu, which can run after a load has started, can apply the same state to the
 * refresh item.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsafen.weather.R;
import com.pelsafen.weather.fragments.callbacks.AltaMarCallbacks;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

public class AltaMarListFragment extends Fragment
		implements LoaderCallbacks<Cursor>, OnItemClickListener, RefreshListener {

	private AltaMarCallbacks listener;
	private AltaMarAdapter adapter;
	private View progressView;
	private ListView listView;
	private TextView emptyView;
	private MenuRefresher refreshItem;
	/**
	 * Last state given to updateVisibility, kept so a menu created later can show the refresh item
	 * in the right state.
	 */
	private boolean loading;
    private boolean hasData;

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // Visibility is chosen before the cursor is swapped in: a cursor with zero rows hides the
        // list and shows the empty text.
        updateVisibility(false, arg1.getCount() > 0);
		adapter.swapCursor(arg1);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the callbacks fails here at attach time rather than at
		// the first click.
		if (!(activity instanceof AltaMarCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.listener = (AltaMarCallbacks) activity;
	}

	@Override
	public void onDetach() {
		// Cleared so that onItemClick, which checks for null, sends nothing to a detached
		// activity.
		this.listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tiempo_horas, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(android.R.id.list);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		progressView = view.findViewById(android.R.id.progress);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = new AltaMarAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
		// The empty text doubles as the error message when a load returns no areas.
		emptyView.setText(getString(R.string.problema_lista, "Areas de Alta Mar"));
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actualizar, menu);
		MenuItem item = menu.findItem(R.id.menu_actualizar);
		if (item != null) {
			refreshItem = new MenuRefresher(item, this);
		}
		// Applies the stored state, because onCreateLoader may already have run while refreshItem
		// was still null.
		updateVisibility(loading, hasData);
	}

	@Override
	public final void onRefresh(int id) {
		Bundle extras = new Bundle();
		extras.putBoolean("reload", true);
		// restartLoader drops the current loader and calls onCreateLoader again with these extras,
		// which is the only way reload=true reaches AltaMarLoader.
		getLoaderManager().restartLoader(0, extras, this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The codes and name are read from tags on the row view. A row with no codigo_alta_mar tag
		// is ignored.
		String codigoComunidad = (String) arg1.getTag(R.id.codigo_area_alta_mar);
		String codigo = (String) arg1.getTag(R.id.codigo_alta_mar);
		String nombre = (String) arg1.getTag(R.id.nombre_alta_mar);
		
		if (codigo != null && listener != null) {
			listener.onAltaMarSelected(codigoComunidad, codigo, nombre);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        updateVisibility(true, false);
		// args is null on the first initLoader call, so reload defaults to false and only a manual
		// refresh sets it.
		boolean reload = args != null ? args.getBoolean("reload", false) : false;
		return getActivity() != null ? new AltaMarLoader(getActivity(), reload) : null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
        updateVisibility(false, false);
		// Drops the adapter's reference to the cursor of the loader being reset.
		adapter.swapCursor(null);
	}

    /**
     * The fields are updated even with no activity attached, so the menu can pick up the state
     * later. Example: loading=false with hasData=false hides the progress view and the list and
     * shows the empty text. With loading=true, only the progress view is visible.
     */
    private void updateVisibility(boolean loading, boolean hasData) {
        this.loading = loading;
        this.hasData = hasData;

		if (getActivity() != null) {
			if (refreshItem != null) {
				refreshItem.setRefreshing(loading);
			}

            // Any exception while setting visibility, for example a view field that is still null,
            // is swallowed and leaves the views as they were.
            try {
                if (loading) {
                    progressView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.GONE);
                    listView.setVisibility(hasData ? View.VISIBLE : View.GONE);
                    emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
    }
}
