/*
 * Shows hourly forecast days for the locality given in the arguments. The data comes from
 * TiempoHorasLoader as an AlertResult whose data is a list of DayForecast. On save, each day is
 * written to the bundle under "fecha<i>" and each of its rows under "datos<i>_<j>". On recreation,
 * the days are rebuilt from those keys instead of being loaded. Progress, list and empty views are
 * switched by showLoading, with shownState to skip repeated changes.
 */
package com.pelsafen.weather.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsafen.data.model.hourly.DayForecast;
import com.pelsafen.weather.R;
import com.pelsafen.weather.result.AlertResult;
import com.pelsafen.weather.view.HoursAdapter;

import java.util.ArrayList;
import java.util.List;

public class TiempoHorasFragment extends Fragment implements LoaderCallbacks {

	/**
	 * Read from the arguments in onCreate and passed to every TiempoHorasLoader.
	 */
	private String localidad;

	private HoursAdapter adapter;

    private View progressView;

    private TextView emptyView;

    private ListView listView;

    /**
     * 0 at first, -1 while loading and 1 when shown, so the first showLoading call always applies.
     */
    private int shownState;

	/**
	 * The raw list of DayForecast, shared with the adapter; it is null when nothing has been
	 * loaded or a reset happened.
	 */
	private List days;

    @Override
    public void onLoadFinished(Loader loader, Object arg1) {
		AlertResult data = (AlertResult)arg1;
		showResult(data);
	}

    public static TiempoHorasFragment newInstance(String localidad) {
        Bundle bundle = new Bundle();
        bundle.putString("localidad", localidad);
        TiempoHorasFragment fragment = new TiempoHorasFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public TiempoHorasFragment() {}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localidad = getArguments() == null ? null : getArguments().getString("localidad");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tiempo_horas, container, false);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.emptyView = (TextView) view.findViewById(android.R.id.empty);
        this.progressView = view.findViewById(android.R.id.progress);
    }

    @SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created before any restore, so it starts with whatever days holds; a
		// restore replaces them through setDays.
		this.adapter = new HoursAdapter(getActivity(), this.days);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this.adapter);
        this.listView.setEmptyView(this.emptyView);

		// A saved "fecha1" means at least one day was saved.
		if (savedInstanceState != null && savedInstanceState.getString("fecha1") != null) {
			// restore up to 5 days of up to 24 hours each
			List<DayForecast> days = new ArrayList<DayForecast>();
			String fecha;
			DayForecast dia;
			int i = 1;
			int j;
			List<String[]> iterable;
			String[] arr;
			// Keys start at 1, and reading stops at the first missing key or at the limit. For
			// example, with fecha1, fecha2, datos1_1 to datos1_3 and datos2_1 saved, the result is
			// two days holding three rows and one row.
			while (i <= 5 && (fecha = savedInstanceState.getString("fecha" + i)) != null) {
				dia = new DayForecast();
				dia.setFecha(fecha);
				dia.setDatos(new ArrayList<String[]>());
				// Rows are added to the same list that was just set on the day, so they become
				// part of the day.
				iterable = (List<String[]>) dia.getDatos();
				days.add(dia);
				j = 1;
				while (j <= 24 && (arr = savedInstanceState.getStringArray("datos" + i + "_" + j)) != null) {
					iterable.add(arr);
					j ++;
				}
				i ++;
			}
			this.days = days;
			showLoading(false);
			this.adapter.setDays(this.days);
			this.adapter.notifyDataSetChanged();
		} else {
			// Without saved days, the data comes from the loader.
			this.days = null;
			// initLoader reuses a loader that is already running or finished with id 0, so its
			// result is delivered again without a new load.
			getLoaderManager().initLoader(0, null, this);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.days != null && !this.days.isEmpty()) {
            int dias = 1;
            int horas;
            for (DayForecast day : (List<DayForecast>)this.days) {
                // Days without a date or without data are skipped without advancing dias, so the
                // numbers stay contiguous for the restore loop, which stops at the first gap.
                if (day.getFecha() != null && day.getDatos() != null) {
                    outState.putString("fecha" + dias, day.getFecha());
                    horas = 1;
                    for (String[] aux : (List<String[]>)day.getDatos()) {
                        outState.putStringArray("datos" + dias + "_" + horas, aux);
                        horas ++;
                    }
                    dias ++;
                }
            }
        }
    }

    @Override
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		showLoading(true);
		return new TiempoHorasLoader(getActivity(), this.localidad);
	}

	private void showResult(AlertResult result) {
		showLoading(false);
		// A null result clears the days; otherwise the result's data is used as the list of
		// DayForecast.
		this.days = result == null ? null : (List) result.getData();
		this.adapter.setDays(this.days);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		showResult(null);
	}

	/**
	 * Exceptions are ignored, such as those raised when the views are not yet bound.
	 */
	private void showLoading(boolean loading) {
        try {
            int newState = loading ? -1 : 1;
            if (this.shownState != newState) {
                this.shownState = newState;
                if (loading) {
                    this.progressView.setVisibility(View.VISIBLE);

                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                } else {
                    this.progressView.setVisibility(View.GONE);

                    this.listView.setVisibility(View.VISIBLE);
                    this.emptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored) {}
	}
}
