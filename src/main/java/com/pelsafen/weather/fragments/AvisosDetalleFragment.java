/*
 * Shows the alert phenomena for one detail URL in a grid and loads them with AvisosLoader2. Across
 * recreation it keeps them by flattening each AlertPhenomenon into five parallel string arrays in
 * the saved state. newInstance stores the URL in the arguments. onActivityCreated reads the URL
 * back, restores any saved list and starts the loader only when nothing non-empty was restored.
 * onLoadFinished replaces the list and reports errors through a toast and the empty text.
 * setLoading keeps the refresh item and the empty view in line with the loading flag. riesgoIndex
 * turns a risk name into a position 0–3.
 */
package com.pelsafen.weather.fragments;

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
import android.widget.GridView;
import android.widget.TextView;

import com.pelsafen.aemet.model.AlertPhenomenon;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.AlertResult;
import com.pelsafen.weather.util.ToastUtils;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

import java.util.ArrayList;
import java.util.List;

public class AvisosDetalleFragment extends Fragment implements LoaderCallbacks<Object>,
		RefreshListener {

	GridView gridView;
	TextView emptyView;
	private MenuRefresher refreshItem;
	private AvisosAdapter adapter;
	private String urlDetalle;
	private List avisos;
	private boolean loading;
	
	/**
	 * Same order as riesgoNames, so the index from riesgoIndex picks the colour for that risk
	 * level.
	 */
	static final int[] riesgoColors = new int[] { R.color.avisos_sin_riesgo, R.color.avisos_riesgo,
		R.color.avisos_importante, R.color.avisos_extremo };
	
	/**
	 * Compared case-insensitively by riesgoIndex; the array position is the risk level.
	 */
	private static final String[] riesgoNames = new String[] { "Sin riesgo", "Riesgo",
		"Riesgo importante", "Riesgo extremo" };

	/**
	 * The URL goes into the arguments Bundle so it survives recreation; onActivityCreated reads it
	 * back.
	 */
	public static AvisosDetalleFragment newInstance(String url) {
		AvisosDetalleFragment f = new AvisosDetalleFragment();
		   Bundle args = new Bundle();
	       args.putString("urlDetalle", url);
	       f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gridview, container, false);
		gridView = (GridView) v.findViewById(R.id.gridview);
		emptyView = (TextView) v.findViewById(android.R.id.empty);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		urlDetalle = getArguments().getString("urlDetalle");
		// The "fenomenos" key exists only when onSaveInstanceState saved a non-empty list.
		if (savedInstanceState != null && savedInstanceState.containsKey("fenomenos")) {
			avisos = new ArrayList();
			String[] fenomenos = savedInstanceState.getStringArray("fenomenos");
			String[] riesgos = savedInstanceState.getStringArray("riesgos");
			String[] ambitos = savedInstanceState.getStringArray("ambitos");
			String[] comienzos = savedInstanceState.getStringArray("comienzos");
			String[] finales = savedInstanceState.getStringArray("finalizaciones");
			// If any array is missing, avisos stays an empty list, so the check below starts a
			// fresh load. The other arrays are indexed by fenomenos' length because all five are
			// written together with the same size.
			if (fenomenos != null && riesgos != null && ambitos != null && comienzos != null
					&& finales != null) {
				AlertPhenomenon ap;
				for (int i=0; i<fenomenos.length; i++) {
					ap = new AlertPhenomenon();
					ap.setFenomeno(fenomenos[i]);
					ap.setRiesgo(riesgos[i]);
					ap.setAmbito(ambitos[i]);
					ap.setComienzo(comienzos[i]);
					ap.setFinalizacion(finales[i]);
					avisos.add(ap);
				}
			}
		}
		// On a first creation avisos is still null here, and the adapter gets null until a load
		// finishes.
		adapter = new AvisosAdapter(getActivity(), avisos);
		gridView.setAdapter(adapter);
		
		emptyView.setText(R.string.sin_avisos);
		// A non-empty restored list is shown without a network load; otherwise restartLoader
		// forces a new load instead of reusing an existing loader.
		if (avisos != null && !avisos.isEmpty()) {
			emptyView.setVisibility(View.GONE);
		} else {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty or null list saves nothing, so after recreation the alerts are loaded again.
		if (avisos != null && !avisos.isEmpty()) {
			String[] fenomenos = new String[avisos.size()];
			String[] riesgos = new String[fenomenos.length];
			String[] ambitos = new String[fenomenos.length];
			String[] comienzos = new String[fenomenos.length];
			String[] finales = new String[fenomenos.length];
			int i = 0;
			AlertPhenomenon ap;
			// Each phenomenon's five fields go to the same index i in every array, so the restore
			// step can rebuild it. Example: two alerts give five arrays of length 2.
			for (Object aviso : avisos) {
				ap = (AlertPhenomenon) aviso;
				fenomenos[i] = ap.getFenomeno();
				riesgos[i] = ap.getRiesgo();
				ambitos[i] = ap.getAmbito();
				comienzos[i] = ap.getComienzo();
				finales[i] = ap.getFinalizacion();
				i++;
			}
			outState.putStringArray("fenomenos", fenomenos);
			outState.putStringArray("riesgos", riesgos);
			outState.putStringArray("ambitos", ambitos);
			outState.putStringArray("comienzos", comienzos);
			outState.putStringArray("finalizaciones", finales);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actualizar, menu);
		MenuItem item = menu.findItem(R.id.menu_actualizar);
		if (item != null) {
			refreshItem = new MenuRefresher(item, this);
		}
		// Now that the refresh item exists, it is brought in line with any load already running.
		setLoading(loading);
	}

	@Override
	public final void onRefresh(int id) {
		// Restarting creates a new AvisosLoader2 for the same URL, discarding the previous result.
		getLoaderManager().restartLoader(0, null, this);
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
		if (getActivity() != null) {
			if (refreshItem != null) {
				refreshItem.setRefreshing(loading);
			}

			// The empty text appears only after loading ends with no alerts; while loading it
			// stays hidden.
			if (!loading && (avisos == null || avisos.isEmpty())) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		setLoading(true);
		return new AvisosLoader2(getActivity(), urlDetalle);
	}

	@Override
	public void onLoadFinished(Loader<Object> arg0, Object arg1) {
		AlertResult result = (AlertResult) arg1;
		// Resetting the text first stops an earlier error message from staying after a successful
		// reload. Toasts are shown only while attached to an activity.
		emptyView.setText(R.string.sin_avisos);
		if (result.getError() != null) {
			if (getActivity() != null) {
				// code 1: no network connection
				if (result.getError().getCode() == 1) {
					ToastUtils.showToast(getActivity(), R.string.error_no_connection);
					emptyView.setText(R.string.error_connection);
				} else {
					ToastUtils.showToast(getActivity(), R.string.error_cargando_datos);
					emptyView.setText(R.string.error_unexpected);
				}
			}
		}
		
		// The data is taken even when an error was reported, so whatever getData returns,
		// including null, replaces the previous list.
		avisos = (List) result.getData();
		adapter.setData(avisos);
		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<Object> arg0) {
		// The list is cleared together with the adapter so that setLoading shows the empty text.
		avisos = null;
		adapter.setData(null);
		setLoading(false);
	}
	
	/**
	 * Null becomes "", which matches no name. Null and unknown names both fall back to 0, the
	 * first level. Matching ignores case, so "riesgo importante" gives 2.
	 */
	public static int riesgoIndex(String riesgo) {
		if (riesgo == null) {
			riesgo = "";
		} else {
			riesgo = riesgo.toUpperCase();
		}
		for (int i=0; i<riesgoNames.length; i++) {
			if (riesgo.equalsIgnoreCase(riesgoNames[i])) {
				return i;
			}
		}
		return 0;
	}
}
