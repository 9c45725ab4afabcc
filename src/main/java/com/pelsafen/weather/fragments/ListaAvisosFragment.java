/*
 * Shows the weather alert areas for one AlertSet and Community in a grid and lets the user open
 * one. The two values come in through the arguments built by newInstance. onActivityCreated either
 * rebuilds the areas from saved state or starts an AlertsLoader through the loader manager. The
 * result reaches showAlertResult, which sorts the areas, stores them in the field the click
 * handler reads and passes them to the adapter. The refresh menu item and setAlerts both restart
 * loader 0. Selected areas go to the host activity, which must implement AlertsListener.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelsafen.model.alerts.AlertArea;
import com.pelsafen.model.alerts.AlertCollection;
import com.pelsafen.model.alerts.AlertPhenomenon;
import com.pelsafen.model.regions.AlertSet;
import com.pelsafen.model.regions.Community;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.AlertResult;
import com.pelsafen.weather.fragments.callbacks.AlertsListener;
import com.pelsafen.weather.util.ToastUtils;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragmento para mostrar la lista de avisos.
 *
 */
public class ListaAvisosFragment extends Fragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, RefreshListener {

	GridView gridView;
	private AlertsAdapter adapter;
	private MenuRefresher refreshMenuItem;
	private AlertsListener listener;
	TextView emptyView;
	private AlertSet alerts;
	/**
	 * Raw list of AlertArea in adapter order; onItemClick reads it by grid position, so it must be
	 * replaced together with the adapter's list, as showAlertResult does.
	 */
	private List areas;
	private Community community;
	/**
	 * Remembered because the options menu can be built after the loader has started;
	 * onCreateOptionsMenu replays this value onto the new menu item.
	 */
	private boolean loading;
	SimpleDateFormat formatter;

	/**
	 * Both values are stored as Serializable under "avisos" and "comunidad", the keys onCreate
	 * reads back, so an instance built with the plain constructor has no arguments and fails in
	 * onCreate.
	 */
	public static ListaAvisosFragment newInstance(final AlertSet alerts, final Community community) {
		Bundle args = new Bundle();
		args.putSerializable("avisos", alerts);
		args.putSerializable("comunidad", community);
		ListaAvisosFragment fragment = new ListaAvisosFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Failing here, when the fragment is attached, surfaces a wrong host at once instead of at
		// the first click.
		if (!(activity instanceof AlertsListener)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.listener = (AlertsListener) activity;
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is not null-checked, so the fragment must be created through newInstance.
		this.alerts = (AlertSet) this.getArguments().getSerializable("avisos");
		this.community = (Community) this.getArguments().getSerializable("comunidad");
		this.formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gridview, container, false);
		// Enlazar GridView
		this.gridView = (GridView) v.findViewById(R.id.gridview);
		this.emptyView = (TextView) v.findViewById(android.R.id.empty);
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Only a recreated fragment restores areas; on a first start areas stays null and the load
		// below runs.
		if (savedInstanceState != null) {
			// Recuperar avisos generales
			if (savedInstanceState.containsKey("avisos")) {
				this.alerts = (AlertSet) savedInstanceState.getSerializable("avisos");
				this.community = (Community) this.getArguments().getSerializable("comunidad");
			}

			// Recuperar avisos comunidades
			if (savedInstanceState.containsKey("comunidades")) {
				// Five parallel arrays written by onSaveInstanceState, where index i of each
				// describes the same area; phenomena and risks are ';'-joined strings aligned by
				// position.
				String[] comunidades = savedInstanceState.getStringArray("comunidades");
				String[] provincias = savedInstanceState.getStringArray("provincias");
				String[] urls = savedInstanceState.getStringArray("urls");
				String[] fenomenos = savedInstanceState.getStringArray("fenomenos");
				String[] riesgos = savedInstanceState.getStringArray("riesgos");

				this.areas = new ArrayList();
				// If any array is missing, areas stays an empty list, which makes the code below
				// start a fresh load.
				if (comunidades != null && provincias != null && urls != null && fenomenos != null && riesgos != null) {
					for (int i = 0; i < comunidades.length; i++) {
						AlertArea area = new AlertArea();
						area.setName(comunidades[i]);
						area.setProvince(provincias[i]);
						area.setUrl(urls[i]);
						area.setPhenomena(new ArrayList());
						String[] listafenomenos = fenomenos[i].split(";");
						String[] listariesgos = riesgos[i].split(";");
						// "".split(";") returns one empty element, so the isEmpty check keeps an
						// area saved without phenomena from gaining a blank one. If the phenomenon
						// and risk counts differ, for example "rain;wind" with "yellow", the area
						// is restored with an empty phenomenon list.
						if (!fenomenos[i].isEmpty() && listafenomenos.length > 0 && listariesgos.length == listafenomenos.length) {
							for (int j = 0; j < listafenomenos.length; j++) {
								AlertPhenomenon phenomenon = new AlertPhenomenon();
								phenomenon.setPhenomenon(listafenomenos[j]);
								phenomenon.setRisk(listariesgos[j]);
								area.getPhenomena().add(phenomenon);
							}
						}
						this.areas.add(area);
					}
				}
			}
		}

		// areas may still be null here; showAlertResult later replaces the adapter's list when the
		// loader delivers.
		this.adapter = new AlertsAdapter(getActivity(), this.areas);
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnItemClickListener(this);

		// Carga inicial
		this.emptyView.setText(R.string.sin_avisos);
		// restartLoader rather than initLoader, so a fresh fetch runs even if the loader manager
		// kept an earlier result.
		if (this.areas == null || this.areas.isEmpty()) {
			this.getLoaderManager().restartLoader(0, null, this);
		} else {
			this.emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Guardar avisos generales
		outState.putSerializable("avisos", this.alerts);
		outState.putSerializable("comunidad", this.community);

		// Guardar avisos comunidades
		if (this.areas != null && !this.areas.isEmpty()) {
			String[] comunidades = new String[this.areas.size()];
			String[] provincias = new String[this.areas.size()];
			String[] urls = new String[this.areas.size()];
			String[] fenomenos = new String[this.areas.size()];
			String[] riesgos = new String[this.areas.size()];

			int i = 0;
			for (Object o : this.areas) {
				AlertArea area = (AlertArea) o;
				comunidades[i] = area.getName();
				provincias[i] = area.getProvince();
				urls[i] = area.getUrl();
				if (area.getPhenomena() == null || area.getPhenomena().isEmpty()) {
					fenomenos[i] = "";
					riesgos[i] = "";
				} else {
					// Builds the two joined strings in step, separated only between items:
					// phenomena A and B with risks x and y become "A;B" and "x;y", which the split
					// in onActivityCreated turns back into pairs.
					StringBuilder s = new StringBuilder();
					StringBuilder r = new StringBuilder();
					boolean first = true;
					for (Object ap : area.getPhenomena()) {
						AlertPhenomenon phenomenon = (AlertPhenomenon) ap;
						if (!first) {
							s.append(";");
							r.append(";");
						}
						s.append(phenomenon.getPhenomenon());
						r.append(phenomenon.getRisk());
						first = false;
					}
					fenomenos[i] = s.toString();
					riesgos[i] = r.toString();
				}
				i++;
			}

			outState.putStringArray("comunidades", comunidades);
			outState.putStringArray("provincias", provincias);
			outState.putStringArray("urls", urls);
			outState.putStringArray("fenomenos", fenomenos);
			outState.putStringArray("riesgos", riesgos);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.actualizar, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_actualizar);
		if (menuItem != null) {
			this.refreshMenuItem = new MenuRefresher(menuItem, this);
		}
		// Applies the loading state that may have been set before this menu existed, such as by
		// onCreateLoader during onActivityCreated.
		this.setLoading(this.loading);
	}

	@Override
	public final void onRefresh(final int item) {
		// Reloads with the current alert set; setAlerts restarts the loader.
		this.setAlerts(this.alerts);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Loader onCreateLoader(final int id, final Bundle args) {
		this.setLoading(true);
		// Called again on every restartLoader, so the loader always takes the current alerts and
		// community.
		return new AlertsLoader(this.getActivity(), this.alerts, this.community);
	}

	@SuppressWarnings("unchecked")
	private void showAlertResult(final AlertResult result) {
		List areaList = new ArrayList();
		if (result != null && result.getCollection() != null) {
			// Mostrar mensaje si los avisos están cacheados
			if (result.getStatus() != null && result.getStatus().isCached() && this.getActivity() != null) {
				String message;
				if (result.getDate() == null) {
					message = this.getString(R.string.avisos_datos_cache);
				} else {
					message = this.getString(R.string.avisos_datos_cache_fecha, this.formatter.format(result.getDate()));
				}
				ToastUtils.showMessage(this.getActivity(), message);
			}

			AlertCollection collection = (AlertCollection) result.getCollection();
			areaList = collection.getAreas();
			if (areaList != null) {
				// Ordenar las áreas
				Collections.sort(areaList, new AlertAreaComparator());
			}
		}
		this.areas = areaList;
		this.adapter.setAreas(areaList);
		this.setLoading(false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onLoadFinished(final Loader loader, final Object result) {
		this.showAlertResult((AlertResult) result);
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		this.showAlertResult(null);
	}

	/** Controla la barra de progreso */
	private void setLoading(final boolean loading) {
		this.loading = loading;
		// Without a menu item or activity only the flag is stored; the views are updated when
		// onCreateOptionsMenu calls this again.
		if (this.refreshMenuItem != null && this.getActivity() != null) {
			this.refreshMenuItem.setRefreshing(loading);
			// The empty text is hidden during loading and when there are areas, so "no alerts"
			// shows only after a load that produced none.
			if (loading || this.areas != null && !this.areas.isEmpty()) {
				this.emptyView.setVisibility(View.GONE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void setAlerts(final AlertSet alerts) {
		this.alerts = alerts;
		// Restarting discards the previous loader so onCreateLoader builds one with the new alert
		// set.
		this.getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
		// The bounds check keeps a click after the list has been replaced, or while areas is null,
		// from indexing past the list.
		if (this.listener != null && this.areas != null && position >= 0 && position < this.areas.size()) {
			AlertArea area = (AlertArea) this.areas.get(position);
			this.listener.onAlertAreaSelected(area.getProvince(), area.getUrl());
		}
	}
}
