/*
 * Shows the hourly forecast tables for one location in a list, loading them on a background thread
 * through a loader that asks the application's cache. The location travels as a fragment argument
 * from newInstance to onCreate. onViewCreated looks up the views, and onActivityCreated then
 * builds the adapter and either restores tables from the saved bundle or starts loader 0.
 * onLoadFinished pushes each result into the adapter. onSaveInstanceState flattens the current
 * tables into the bundle so that a recreated fragment can skip the load. reload forces a fresh
 * load.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forecast.bulletin.StringTable;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.loader.AbstractObjectLoader;
import com.pelsafen.weather.view.HourlyForecastAdapter;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecastFragment extends Fragment implements LoaderManager.LoaderCallbacks<CacheResult<List<StringTable>>> {

    private HourlyForecastAdapter adapter;
    private TextView empty;
    private String location;
    private ListView list;
    private View progress;

    private int state;
    private List<StringTable> days;

    /**
     * The location is stored under the "localidad" key, which onCreate reads back into the
     * location field.
     */
    public static HourlyForecastFragment newInstance(String location) {
		Bundle args = new Bundle();
        args.putString("localidad", location);
        HourlyForecastFragment fragment = new HourlyForecastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds tables from the keys that writeForecasts writes, with 1-based indices: "fecha{d}"
     * holds a label and "datos{d}_{h}" holds one row. Reading stops at the first missing key, with
     * at most 5 days and 24 rows per day. For example, if fecha1 and fecha2 are present but fecha3
     * is missing, two tables come back. Days past 5 and rows past 24 are not read.
     */
    private List<StringTable> readForecasts(Bundle savedInstanceState) {
		int d = 1;
		List<StringTable> tables = new ArrayList<>();
		while (d <= 5) {
			String fecha = savedInstanceState.getString("fecha" + d);
			if (fecha == null) {
				break;
			} else {
				StringTable items = new StringTable();
				items.setLabel(fecha);
				items.setRows(new ArrayList<>());
				tables.add(items);
				int h = 1;
				while (h <= 24) {
					String[] datos = savedInstanceState.getStringArray("datos" + d + "_" + h);
					if (datos == null) {
						break;
					} else {
						items.getRows().add(datos);
					}
					h++;
				}
				d++;
			}
		}
		return tables;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// The adapter starts with whatever days currently holds; both branches below then set it
		// properly.
		adapter = new HourlyForecastAdapter(getActivity(), days);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		list.setEmptyView(empty);
		// After recreation with saved tables the data is read back from the bundle and the loader is
		// not started, so no network or cache load runs.
		List<StringTable> restored = savedInstanceState == null ? null : readForecasts(savedInstanceState);
		if (restored != null && !restored.isEmpty()) {
			days = restored;
			setLoading(false);
			adapter.setItems(days);
			adapter.notifyDataSetChanged();
		} else {
			// Clearing days means a save that happens before the loader delivers writes no tables.
			days = null;
			// initLoader reuses a surviving loader with id 0 and redelivers its last result; only
			// when there is none does it call onCreateLoader.
			getLoaderManager().initLoader(0, null, this);
		}
    }

	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
        location = getArguments() == null ? null : getArguments().getString("localidad");
	}

	@Override
	public Loader<CacheResult<List<StringTable>>> onCreateLoader(int id, Bundle args) {
		// The progress view is shown as soon as a new loader is created, and onLoadFinished hides
		// it again.
		setLoading(true);
		return new HourlyForecastLoader(getActivity(),location);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tiempo_horas, container, false);
	}

	@Override
	public void onLoaderReset(Loader<CacheResult<List<StringTable>>> loader) {
		// A reset is treated as a finished load with no data, so the adapter drops the loader's
		// list.
		onLoadFinished(loader, null);
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		writeForecasts(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list = view.findViewById(android.R.id.list);
		empty = view.findViewById(android.R.id.empty);
		progress = view.findViewById(android.R.id.progress);
	}

	/**
	 * state is 0 at first, 1 when the list is shown and -1 when it is hidden. Because 0 matches
	 * neither, the first call always applies, and later repeats of the same value change nothing.
	 */
	public void setListShown(boolean shown) {
		int newState = shown ? 1 : -1;
		if (state == newState) {
			return;
		}
		state = newState;
		if (shown) {
			progress.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
		}
	}

	/**
	 * Tables with a null label or null rows are skipped without using up a day index. This keeps
	 * the indices contiguous, which matters because readForecasts stops at the first gap. For
	 * example, if the second of three tables has a null label, the third is written as fecha2.
	 */
	private void writeForecasts(Bundle outState) {
		if (days != null && !days.isEmpty()) {
			int d = 1;
			for (StringTable items : days) {
				if (items.getLabel() != null && items.getRows() != null) {
					outState.putString("fecha" + d, items.getLabel());
					int h = 1;
					for (String[] datos : items.getRows()) {
						outState.putStringArray("datos" + d + "_" + h, datos);
						h++;
					}
					d++;
				}
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<CacheResult<List<StringTable>>> loader, CacheResult<List<StringTable>> data) {
		setLoading(false);
		// A null result (from a reset or a failed load) empties the adapter.
		days = data == null ? null : data.getData();
		adapter.setItems(days);
		adapter.notifyDataSetChanged();
	}

	public void reload() {
        // restartLoader discards the current loader and builds a new one through onCreateLoader,
        // so the cache is queried again.
        getLoaderManager().restartLoader(0, null, this);
	}

    /**
     * Any exception from setListShown is swallowed, for example one thrown when the views have not
     * been looked up yet, so a loading-state change never breaks the caller.
     */
    private void setLoading(boolean isLoading) {
        try {
            setListShown(!isLoading);
        } catch (Exception e) {
            // ignored
        }
    }

	/**
	 * Runs loadHourlyForecast on the application's AemetCache for the location, and its
	 * CacheResult goes to onLoadFinished. The constructor casts the activity's application to
	 * TiempoAemetApplication.
	 */
	static class HourlyForecastLoader extends AbstractObjectLoader<CacheResult<List<StringTable>>> {

		private AemetCache cacheProvider;
		private String location;

		public HourlyForecastLoader(Activity activity, String location) {
			super(activity);
			cacheProvider = ((TiempoAemetApplication)activity.getApplication()).getAemetCache();
			this.location = location;
		}

		@Override
		public CacheResult<List<StringTable>> loadInBackground() {
			return cacheProvider.loadHourlyForecast(location);
		}

	}
	
}
