/*
 * Shows a list of forecast days that the hosting activity supplies through the
 * TiempoActivity.ForecastListener methods, reading the first batch from the activity as a
 * MapCatalog when the fragment's activity is created. The "tipo" argument set by newInstance picks
 * the row style: 1 keeps only days with at least one filled series and shows them with a
 * DailyForecastAdapter, and any other value shows every day with a ForecastListAdapter that also
 * handles item clicks. setListShown switches between the progress view and the list plus empty
 * view, and it remembers the last state so repeated calls do nothing.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoActivity;
import com.pelsafen.weather.callback.MapCatalog;
import com.pelsafen.weather.loader.ForecastLoader;
import com.pelsafen.weather.view.DailyForecastAdapter;
import com.pelsafen.weather.view.ForecastListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForecastListFragment extends ListFragment implements TiempoActivity.ForecastListener {

	private TextView emptyView;
	private ListView list;
	private View progressView;
	private MapCatalog listener;
	/**
	 * Visibility state last applied by setListShown: 1 shown, -1 hidden, and 0 before any call, so
	 * the first call always takes effect.
	 */
	private int shownState;
	private int type;

	/**
	 * The type is stored under "tipo" and read back in onActivityCreated, where a missing bundle
	 * or key gives 0.
	 */
	public static ForecastListFragment newInstance(int type) {
		Bundle args = new Bundle();
		args.putInt("tipo", type);
		ForecastListFragment fragment = new ForecastListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onRefreshChanged(boolean refreshing) {

		// The list is hidden while refreshing, and any exception from setListShown is ignored.
		try {
			setListShown(!refreshing);
		} catch (final Exception e) {}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		type = getArguments() == null ? 0 : getArguments().getInt("tipo", 0);

		// When the activity is not updating, the progress view is hidden and its current lists are
		// shown at once; otherwise the view stays as it is until the listener methods are called.
		if (!listener.isUpdating()) {
			onRefreshChanged(false);
			onDataLoaded(listener.getLists());
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The listener stays null if the activity does not implement MapCatalog.
		if (activity instanceof MapCatalog)
			listener = (MapCatalog) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.predicciones, container, false);
	}

	@Override
	public void onDetach() {
		// The listener is dropped here so the detached fragment no longer refers to the activity.
		listener = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		list = view.findViewById(android.R.id.list);
		emptyView = view.findViewById(android.R.id.empty);
		progressView = view.findViewById(android.R.id.progress);
		// The ListView shows emptyView by itself whenever its adapter has no rows.
		list.setEmptyView(emptyView);
	}

	@Override
	public void setListShown(boolean shown) {
		// The method returns without touching shownState while there is no view, so the same
		// request still applies once the view exists.
		if (getView() == null) {
			return;
		}
		final int state = shown ? 1 : -1;
		if (shownState == state)
			return;
		shownState = state;

		if (shown) {
			progressView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDataLoaded(List<ForecastLoader.ForecastDay> forecast) {

		// An adapter of the matching type is refilled in place, which keeps the list's scroll
		// position; otherwise a new one is set.
		ListAdapter adapter = list.getAdapter();
		// Type 1 only lists the days that have some data
		if (type == 1) {
			// The filtering works on a copy so the caller's list is never changed; a null forecast
			// stays null and is passed on to the adapter as is.
			List<ForecastLoader.ForecastDay> items = forecast == null ? null : new ArrayList<>(forecast);
			if (items != null) {
				Iterator<ForecastLoader.ForecastDay> it = items.iterator();
				while (it.hasNext()) {
					ForecastLoader.ForecastDay prediction = it.next();
					// For example, a day with 1 temperature and 1 wind entry scores 0 and is
					// removed, while a day with 2 wind entries scores 1 and stays.
					if (countFilledFields(prediction) == 0)
						it.remove();
				}
			}
			if (adapter instanceof DailyForecastAdapter) {
				DailyForecastAdapter adp = (DailyForecastAdapter) adapter;
				adp.setItems(items);
				adp.notifyDataSetChanged();
			} else {
				adapter = new DailyForecastAdapter(getActivity(), items);
				list.setAdapter(adapter);
			}
		} else {
			if (adapter instanceof ForecastListAdapter) {
				ForecastListAdapter adp = (ForecastListAdapter) adapter;
				adp.setItems(forecast);
				adp.notifyDataSetChanged();
			} else {
				adapter = new ForecastListAdapter(getActivity(), forecast);
				list.setAdapter(adapter);
				// The same ForecastListAdapter object also serves as the row click listener.
				list.setOnItemClickListener((ForecastListAdapter) adapter);
			}
		}
	}

	/**
	 * Counts how many data series hold enough entries. Temperature, thermal sensation and humidity
	 * need more than 2 entries; precipitation probability, snow level and wind need more than 1.
	 * Example: 2 temperatures and 3 snow levels score 1.
	 */
	private int countFilledFields(ForecastLoader.ForecastDay prediction) {
		int rating = 0;
		if (prediction.temperatures != null && prediction.temperatures.length > 2)
			rating ++;
		if (prediction.precipitationProbabilities != null && prediction.precipitationProbabilities.length > 1)
			rating ++;
		if (prediction.snowLevels != null && prediction.snowLevels.length > 1)
			rating ++;
		if (prediction.winds != null && prediction.winds.length > 1)
			rating ++;
		if (prediction.thermalSensations != null && prediction.thermalSensations.length > 2)
			rating ++;
		if (prediction.humidities != null && prediction.humidities.length > 2)
			rating ++;
		return rating;
	}
}
