/*
 * Lists mountain ranges from a Cursor loader and reports the range the user taps to the host
 * activity. onAttach requires the activity to implement MountainSelectedListener.
 * onActivityCreated hides the list, installs the adapter and starts loader 0 with no arguments.
 * The refresh action restarts that loader with "reload" true. While a load runs, setRefreshing
 * keeps the menu in its refreshing state and the list hidden, and onLoadFinished shows the list
 * again.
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
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

/**
 * Fragmento que muestra la lista de cadenas montañosas para poder mostrar una predicción. <br/>
 *
 */
public class MontanasFragment extends ListFragment
		implements LoaderCallbacks<Cursor>, RefreshListener {

	/** Adaptador para mostrar los elementos guardados en la lista */
	private MountainsAdapter adapter;
	
	/** Interface para conectar con el padre y avisar que se ha presionado sobre una montaña. */
	private MountainSelectedListener mCallback;
	private MenuRefresher menuRefresher;
	private boolean recargando;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Attaching to an activity without the callback fails at once instead of failing later on
		// a tap.
		if (activity instanceof MountainSelectedListener) {
			mCallback = (MountainSelectedListener) activity;
		} else {
			throw new IllegalStateException(
					"Activity must implement fragment's callback");
		}
    }
	
	@Override
	public void onDetach() {
		// Cleared on detach; onListItemClick checks for null, so a late click is ignored.
		mCallback = null;
		
		super.onDetach();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

        setEmptyText(getString(R.string.problema_lista, "Cadenas Montañosas"));
        // The list stays hidden until the first load finishes in onLoadFinished.
        setListShown(false);
        
        adapter = new MountainsAdapter(this, getActivity());
        setListAdapter(adapter);
        
        // initLoader reuses an existing loader 0 if one is already present. It passes null
        // arguments, which onCreateLoader reads as no reload.
        getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.actualizar, menu);
		
		MenuItem actualizar = menu.findItem(R.id.menu_actualizar);
		if (actualizar != null) {
			menuRefresher = new MenuRefresher(actualizar, this);
		}
		setRefreshing(recargando);
	}
	
	@Override
	public final void onRefresh(int mTipo) {
		Bundle args = new Bundle();
		args.putBoolean("reload", true);
		getLoaderManager().restartLoader(0, args, this);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The row's code and name come from view tags; a row with no code tag is ignored.
		String codigo = (String) v.getTag(R.id.codigo_montana);
		String nombre = (String) v.getTag(R.id.nombre_montana);

		if (codigo != null && mCallback != null) {
			mCallback.onMountainSelected(codigo, nombre);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		setRefreshing(true);
		
		// Null arguments, as from initLoader, mean reload false; only onRefresh sends true.
		boolean reload = args == null ? false : args.getBoolean("reload", false);
		
		return new MountainsLoader(getActivity(), reload);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setRefreshing(false);
		adapter.swapCursor(data);

        // The list fades in only when the fragment is resumed; otherwise it is shown without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setRefreshing(false);
		adapter.swapCursor(null);
	}
	
	private void setRefreshing(boolean refrescando) {
		this.recargando = refrescando;
		if(menuRefresher != null && getActivity() != null) {
			menuRefresher.setRefreshing(refrescando);
			// The list's visibility is only toggled here once the refresh menu item exists; before
			// that, onLoadFinished is what shows the list.
			try {
				setListShown(!refrescando);
			} catch (Exception e) {
				//ignoramos problemas con el ciclo de vida del Activity
			}
		}
	}
}
