/*
 * Shows UV radiation per city as a non-clickable list with one chart per row, loaded through the
 * application's AemetCache by a loader. Each loaded RegionIndex is converted into RadiationData, a
 * set of parallel arrays of hours, city names, per-city values and the largest value, which
 * RadiationAdapter turns into one GraficoRadiacionView per city. The data is written into the
 * saved state, so a recreated fragment shows it again without loading; a load is started only when
 * nothing was restored. The menu offers a forced refresh and a link that opens the UV page in a
 * custom tab.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.TextNormalizer;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.ActionButton.OnActionClickListener;
import com.pelsafen.weather.view.GraficoRadiacionView;

import app.core.format.AppLogger;
import app.core.format.ResultLoader;
import app.weather.ObservationService;
import app.weather.model.RegionIndex;

import java.util.ArrayList;
import java.util.List;

public class RadiationFragment extends ListFragment implements LoaderCallbacks<CacheResult<RegionIndex>>, OnActionClickListener {

	private ActionButton progressMenu;
	private boolean refreshing;
	private RadiationAdapter adapter;
	/**
	 * This field holds the data last loaded or restored, and only it is saved in
	 * onSaveInstanceState. The adapter gets its own copy.
	 */
	private RadiationData data;

	/**
	 * Nothing happens without a view. A null RegionIndex gives a RadiationData with null values,
	 * so the adapter shows no rows and the no-data text.
	 */
	public void showData(RegionIndex data) {
		if (getView() != null) {
			setEmptyText(getString(R.string.sin_datos));
			adapter.setData(new RadiationData(data));
		}
	}

	/**
	 * The list is emptied and the error text takes the place of the no-data text.
	 */
	private void showError() {
		if (getView() != null) {
			setEmptyText(getActivity().getString(R.string.error_cargando_radiacion));
			adapter.setData(null);
		}
	}

	/**
	 * The stored flag is applied again in onCreateOptionsMenu once the refresh button exists. An
	 * IllegalStateException from setListShown is logged, not thrown.
	 */
	private void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if (progressMenu != null && getActivity() != null) {
			progressMenu.setLoading(refreshing);
			try {
				setListShown(!refreshing);
			} catch (IllegalStateException e) {
				AppLogger.getInstance().warn("RadiacionFragment", "No se puede actualizar la lista");
			}
		}
	}

	static class RadiationLoader extends ResultLoader<CacheResult<RegionIndex>> {

		private AemetCache cache;

		public RadiationLoader(Activity context) {
			super(context);
			cache = ((TiempoAemetApplication) context.getApplication()).getAemetCache();
		}

		@Override
		public CacheResult<RegionIndex> loadInBackground() {
			return cache.loadUvIndex();
		}

	}

	@Override
	public Loader<CacheResult<RegionIndex>> onCreateLoader(int id, Bundle args) {
		// The progress state is shown when a load starts, and no loader is created without an
		// activity.
		setRefreshing(true);
		if (getActivity() != null)
			return new RadiationLoader(getActivity());
		return null;
	}

	@Override
	public void onLoadFinished(Loader<CacheResult<RegionIndex>> loader, CacheResult<RegionIndex> data) {
		setRefreshing(false);
		// A result without data still replaces the field, with null arrays, so a later save stores
		// nothing and a recreated fragment loads again.
		this.data = new RadiationData(data.getData());
		if (data.getData() == null)
			showError();
		else
			showData(data.getData());
	}

	@Override
	public void onLoaderReset(Loader<CacheResult<RegionIndex>> loader) {
		// After a reset the list is emptied and the saved data dropped.
		setRefreshing(false);
		data = null;
		showData(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.radiacion, menu);

		MenuItem update = menu.findItem(R.id.menu_actualizar);
		if (update != null)
			progressMenu = new ActionButton(update, this);

		setRefreshing(refreshing);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// Restored data is used as is; a bundle without "datos" leaves every array null.
		if (savedInstanceState != null)
			data = new RadiationData(savedInstanceState);

		adapter = new RadiationAdapter(getActivity(), data);
		setListAdapter(adapter);

		setEmptyText(getString(R.string.sin_datos));

		// restartLoader runs only when no values were restored, so recreation with saved data
		// makes no request.
		if (data == null || data.values == null || data.values.length == 0)
			getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is written when no data was ever loaded; RadiationData.saveState also skips
		// empty data.
		if (data != null)
			data.saveState(outState);
	}

	@Override
	public void onAction(int menuItemId) {
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * The three arrays are parallel: cities[i] is the name of row i, values[i] holds its series,
	 * and hours labels the chart axis. maxValue is shared by every chart so all rows use one
	 * scale.
	 */
	static class RadiationData {
		String[] hours;
		String[] cities;
		String[][] values;
		int maxValue;

		RadiationData(Bundle state) {
			if (state.containsKey("datos")) {
				hours = state.getStringArray("horas");
				cities = state.getStringArray("ciudades");
				String[] values = state.getStringArray("datos");
				this.values = new String[values == null ? 0 : values.length][];
				// The -1 limit keeps trailing empty entries, so "4;" gives two entries, "4" and
				// "". An empty string becomes an empty array because split would otherwise return
				// one empty entry.
				if (values != null)
					for (int i = 0; i < values.length; i++)
						this.values[i] = values[i].isEmpty() ? new String[0] : values[i].split(";", -1);
				maxValue = state.getInt("maximo");
			}
		}

		RadiationData(RegionIndex data) {
			if (data != null && data.getGroups() != null) {
				// cities and values are sized by the number of map keys and filled in the keySet's
				// order, so index i refers to the same city in both arrays.
				hours = data.getNames().toArray(new String[data.getNames().size()]);
				cities = new String[data.getGroups().keySet().size()];
				values = new String[data.getGroups().keySet().size()][];
				int i = 0, j;
				maxValue = 0;

				for (String city:data.getGroups().keySet()) {
					cities[i] = city;
					List<String> vals = new ArrayList<>(data.getGroups().get(city));
					// The last value of each series is dropped
					if (vals.size() > 0)
						vals.remove(vals.size() - 1);
					values[i] = vals.toArray(new String[vals.size()]);
					for (j = 0; j < values[i].length; j++) {
						// Each kept value is parsed with TextNormalizer.parseIntOrZero, and the
						// largest becomes maxValue. Since it starts at 0, it is never negative.
						// For example, 2, 7 and 5 give 7.
						int val = TextNormalizer.parseIntOrZero(values[i][j]);
						if (val > maxValue)
							maxValue = val;
					}
					i++;
				}
			} else {
				// Without data or groups every array is null, which RadiationAdapter counts as
				// zero rows.
				hours = null;
				cities = null;
				values = null;
				maxValue = 0;
			}
		}

		void saveState(Bundle state) {
			// Each series is joined into one string because the bundle takes only a flat String
			// array; the Bundle constructor splits it again.
			if (values != null && values.length > 0) {
				state.putStringArray("horas", hours);
				state.putStringArray("ciudades", cities);
				String[] vals = new String[values.length];
				for (int i = 0; i < values.length; i++)
					vals[i] = join(values[i]);
				state.putStringArray("datos", vals);
				state.putInt("maximo", maxValue);
			}
		}

		/**
		 * Values are joined with ";" and nothing is escaped; for example, "3", "" and "5" become
		 * "3;;5", which splits back into three values.
		 */
		String join(String[] values){
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < values.length; i++){
				if (i > 0)
					builder.append(";");
				builder.append(values[i]);
			}
			return builder.toString();
		}
	}

	/**
	 * The holder saves itself as the row's tag so recycled rows skip the findViewById calls.
	 */
	static class RadiationRowHolder {
		FrameLayout grafico;
		TextView ciudad;
		RadiationRowHolder(View convertView) {
			ciudad = (TextView) convertView.findViewById(R.id.ciudad);
			grafico = (FrameLayout) convertView.findViewById(R.id.grafico);
			convertView.setTag(this);
		}
	}

	static class RadiationAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private RadiationData data;

		private RadiationAdapter(Context context, RadiationData data) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
		}

		public void setData(RadiationData data) {
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getCount() {
			// The row count is the number of series; null data or null values give 0.
			return data != null && data.values != null ? data.values.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.cities[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so rows only display data and do not respond to taps.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RadiationRowHolder row;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.radiacion, parent, false);
				row = new RadiationRowHolder(convertView);
			} else
				row = (RadiationRowHolder) convertView.getTag();

			row.ciudad.setText(data.cities[position]);

			// A recycled row still holds the previous chart, which is removed so the frame keeps
			// only one chart.
			if (row.grafico.getChildCount() > 0)
				row.grafico.removeViewAt(0);
			row.grafico.addView(new GraficoRadiacionView(context, data.hours, data.values[position], data.maxValue));

			return convertView;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The UV page opens in a custom tab; every other item goes to the default handling.
		if (item.getItemId() == R.id.menu_aemet) {
			AppNavigation.openCustomTabFromFragment(this, ObservationService.getUvUrl());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
