/*
 * Shows forecast entries that the host activity owns. It reads them through ForecastCallbacks and
 * is updated through the ForecastListener methods showLoading and showForecast. The "tipo"
 * argument selects the view: 1 uses a DailyForecastAdapter over a filtered copy of the entries,
 * and any other value uses a HourlyForecastAdapter. The layout has its own progress view, list and
 * empty view, and setListShown is overridden to switch between them.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsafen.weather.ForecastListener;
import com.pelsafen.weather.R;
import com.pelsafen.weather.model.ForecastEntry;
import com.pelsafen.weather.fragments.callbacks.ForecastCallbacks;
import com.pelsafen.weather.view.DailyForecastAdapter;
import com.pelsafen.weather.view.HourlyForecastAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TiempoFragment extends ListFragment implements ForecastListener {

	private ForecastCallbacks callbacks;
	private View progressView;
	private TextView emptyView;
	private ListView listView;
	/**
	 * 0 at first, 1 when the list is shown and -1 while loading, so the first call always applies
	 * and repeated calls do nothing.
	 */
	private int shownState;
	private int tipo;

	public TiempoFragment() {}

    /**
     * Stores tipo in the arguments, which survive recreation; onActivityCreated reads it.
     */
    public static TiempoFragment newInstance(int tipo) {
        Bundle bundle = new Bundle();
        bundle.putInt("tipo", tipo);
        TiempoFragment fragment = new TiempoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The callbacks are kept only when the host implements ForecastCallbacks.
		if (activity instanceof ForecastCallbacks) {
			this.callbacks = ((ForecastCallbacks)activity);
		}
	}

	@Override
	public void onDetach() {
		this.callbacks = null;
		super.onDetach();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.predicciones, container, false);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.emptyView = (TextView) view.findViewById(android.R.id.empty);
        this.progressView = view.findViewById(android.R.id.progress);

        // The ListView swaps between itself and emptyView according to whether the adapter is
        // empty.
        this.listView.setEmptyView(this.emptyView);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        this.tipo = getArguments() == null ? 0 : getArguments().getInt("tipo", 0);

		// While the host is still loading, the progress state stays and the list waits for a later
		// showForecast call.
		if (!this.callbacks.isLoading()) {
			showLoading(false);
			showForecast(this.callbacks.getForecasts());
		}
	}

    @Override
	public final void showLoading(boolean loading) {
		try {
			// Calls the override below, which only touches this fragment's own views; exceptions
			// are ignored.
			setListShown(!loading);
		} catch (Exception e) {}
	}

    @SuppressWarnings("unchecked")
    @Override
	public final void showForecast(List forecasts) {
        ListAdapter listAdapter = this.listView.getAdapter();

		if (this.tipo == 1) {
			// A copy is filtered, so removing entries never changes the host's list.
			List<ForecastEntry> filtered = forecasts != null
					? new ArrayList<ForecastEntry>(forecasts) : null;
			if (filtered != null) {
				// drop the entries without any detailed data
				Iterator<ForecastEntry> it = filtered.iterator();
				int q;
				while (it.hasNext()) {
					ForecastEntry fe = it.next();
					// Counts the fields that hold more than a minimum number of values: sky state,
					// temperature and humidity need more than 2, the others more than 1. For
					// example, an entry with a sky-state array of length 2 and every other field
					// null gets q = 0 and is dropped.
					q = 0;
					if (fe.estadoCielo != null && fe.estadoCielo.length > 2) {
						q ++;
					}
					if (fe.probPrecipitacion != null && fe.probPrecipitacion.length > 1) {
						q ++;
					}
					if (fe.cotaNieve != null && fe.cotaNieve.length > 1) {
						q ++;
					}
					if (fe.viento != null && fe.viento.length > 1) {
						q ++;
					}
					if (fe.temperatura != null && fe.temperatura.length > 2) {
						q ++;
					}
					if (fe.humedad != null && fe.humedad.length > 2) {
						q ++;
					}
					if (q == 0) {
						it.remove();
					}
				}
			}
			// The current adapter is reused only if it already has the right type; otherwise a new
			// one replaces it, for example when switching from hourly to daily.
			if (listAdapter instanceof DailyForecastAdapter) {
				((DailyForecastAdapter)listAdapter).setForecasts(filtered);
                ((DailyForecastAdapter) listAdapter).notifyDataSetChanged();
			} else {
				DailyForecastAdapter adapter = new DailyForecastAdapter(getActivity(), filtered);
                this.listView.setAdapter(adapter);
			}
		} else {
			if (listAdapter instanceof HourlyForecastAdapter) {
				((HourlyForecastAdapter)listAdapter).setForecasts(forecasts);
				((HourlyForecastAdapter)listAdapter).notifyDataSetChanged();
			} else {
                HourlyForecastAdapter adapter = new HourlyForecastAdapter(getActivity(), forecasts);
                this.listView.setAdapter(adapter);
                // The hourly adapter also handles row clicks.
                this.listView.setOnItemClickListener(adapter);
            }
		}
	}

    @Override
    public void setListShown(boolean shown) {
        // Does nothing before the view exists.
        if (getView() != null) {
            // shown maps to 1 and loading to -1.
            int newState = shown ? 1 : -1;
            if (this.shownState != newState) {
                this.shownState = newState;
                if (shown) {
                    this.progressView.setVisibility(View.GONE);

                    this.listView.setVisibility(View.VISIBLE);
                    this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    this.progressView.setVisibility(View.VISIBLE);

                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                }
            }
        }
    }
}
