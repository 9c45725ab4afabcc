/*
 * Shows a table held in RadiacionData: hour labels, city names, rows of values and a maximum. The
 * table is built from the RadiationReport that RadiacionLoader delivers inside an AlertResult.
 * When the fragment is recreated, the table is flattened into the saved bundle and read back from
 * it. In that case the loader only runs again if no rows were restored. The options menu offers a
 * refresh and a link that opens an external web page.
 */
package com.pelsafen.weather.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelsafen.data.model.RadiationReport;
import com.pelsafen.util.Logger;
import com.pelsafen.weather.R;
import com.pelsafen.weather.result.AlertResult;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

public class RadiacionFragment extends ListFragment implements LoaderCallbacks, RefreshListener {

	private RadiacionAdapter adapter;

	/**
	 * Null until it is restored from saved state or a load finishes; onLoaderReset sets it back to
	 * null.
	 */
	private RadiacionData data;

	private MenuRefresher refreshMenuHelper;

	private boolean loading;

	public RadiacionFragment() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			// The RadiacionData(Bundle) constructor reads back the keys written in
			// onSaveInstanceState.
			this.data = new RadiacionData(savedInstanceState);
		}
		this.adapter = new RadiacionAdapter(getActivity(), this.data);
		setListAdapter(this.adapter);

		setEmptyText(getString(R.string.sin_datos));

		// A load starts only when no rows were restored, so a rotation with data already present
		// does not fetch again.
		if (this.data == null
				|| this.data.datos == null || this.data.datos.length == 0) {
			// let's start loading data
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when there are no rows, so an empty or failed result leads to a new
		// load after recreation.
		if (this.data != null && this.data.datos != null && this.data.datos.length > 0) {
			outState.putStringArray("horas", this.data.horas);
			outState.putStringArray("ciudades", this.data.ciudades);
			// Each row is joined with ';', so {"3","5","7"} is saved as "3;5;7" and must be split
			// on the same separator when read back.
			String[] datos = new String[this.data.datos.length];
			for (int i = 0; i < this.data.datos.length; i++) {
				String[] aux = this.data.datos[i];
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < aux.length; j++) {
					if (j > 0) sb.append(";");
					sb.append(aux[j]);
				}
				datos[i] = sb.toString();
			}
			outState.putStringArray("datos", datos);
			outState.putInt("maximo", this.data.maximo);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.radiacion, menu);
		MenuItem item = menu.findItem(R.id.menu_actualizar);
		if (item != null) {
			refreshMenuHelper = new MenuRefresher(item, this);
		}
		showLoading(loading);
	}

	@Override
	public final void onRefresh(int id) {
		// RadiacionLoader has no force flag, so a refresh only restarts the loader.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Opens the external page with ACTION_VIEW; any other item goes to the default handling.
		if (item.getItemId() == R.id.menu_aemet) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.aemet.es/es/eltiempo/observacion/radiacion/ultravioleta?datos=tabla")));
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		AlertResult result = (AlertResult) data;
		showLoading(false);
		// The stored data is replaced with a wrapper on every result, including one with no
		// report.
		this.data = new RadiacionData((RadiationReport) result.getData());
		// With no report, the empty text is switched to the load-error message and the adapter is
		// cleared; both steps need the view to exist.
		if (result.getData() == null) {
			if (getView() != null) {
				setEmptyText(getActivity().getString(R.string.error_cargando_radiacion));
				this.adapter.setData(null);
			}
		} else {
			showReport((RadiationReport) result.getData());
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// On reset, the progress state is cleared and the table is emptied.
		showLoading(false);
		this.data = null;
		showReport(null);
	}

	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		showLoading(true);
		return getActivity() != null ? new RadiacionLoader(getActivity()) : null;
	}

	/**
	 * Restores the normal empty text, because an earlier failed load may have left the error
	 * message in place.
	 */
	private void showReport(RadiationReport report) {
		if (getView() != null) {
			setEmptyText(getString(R.string.sin_datos));
			this.adapter.setData(new RadiacionData(report));
		}
	}

	/**
	 * Works like the other list fragments, but logs a warning when setListShown throws
	 * IllegalStateException instead of ignoring it.
	 */
	private void showLoading(boolean loading) {
		this.loading = loading;
		if (this.refreshMenuHelper != null && getActivity() != null) {
			this.refreshMenuHelper.setRefreshing(loading);
			try {
				this.setListShown(!loading);
			} catch (IllegalStateException ex) {
				Logger.getInstance().warn("RadiacionFragment", "No se puede actualizar la lista");
			}
		}
    }

}
