/*
 * Lists the text forecast for each day, taken from the ForecastDay list held by the host activity.
 * onActivityCreated pulls the host's state through MapCatalog: whether data is loaded, whether it
 * is updating, and the current days. After that, the host pushes changes through the
 * ForecastListener methods onDataLoaded and onRefreshChanged. A single adapter is created on the
 * first data call and then reused, with its list swapped on later calls.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.weather.model.TextPrediction;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoActivity;
import com.pelsafen.weather.callback.MapCatalog;
import com.pelsafen.weather.loader.ForecastLoader.ForecastDay;

import java.util.ArrayList;
import java.util.List;

public class PredictionTextFragment extends ListFragment implements TiempoActivity.ForecastListener {

	/**
	 * Holds the host activity as set in onAttach when it implements MapCatalog; it is cleared in
	 * onDetach.
	 */
	MapCatalog callbacks;
	PredictionTextAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MapCatalog) {
			callbacks = (MapCatalog)activity;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the host has finished loading, an empty list means an error. Otherwise the text
		// forecast was not loaded, and the message points to the settings screen.
		setEmptyText(callbacks.isLoaded() ? getString(R.string.error_cargando_datos): 
			"No se ha cargado la predicción de texto.\n"
				+ "Elija cuando cargar la predicción de texto en:\n"
				+ "Configuración -> Contenido");
		
		setListShown(!callbacks.isUpdating());

		// Pulls the days the host already holds, so the list fills without waiting for the next
		// onDataLoaded call.
		onDataLoaded(callbacks.getLists());
	}
	
	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}
	
	/**
	 * Keeps only days with a non-null prediction, so adapter positions need not match day indices.
	 * For example, three days where the second has no prediction give two rows. A null days list
	 * becomes a null predictions list, which the adapter counts as zero rows.
	 */
	@Override
	public void onDataLoaded(List<ForecastDay> days) { 
		List<TextPrediction> predicciones;
		if (days == null) {
			predicciones = null;
		} else {
			predicciones = new ArrayList<>();
			for (ForecastDay d : days) {
				if (d.prediction != null) {
					predicciones.add(d.prediction);
				}
			}
		}

		if (adapter == null) {
			adapter = new PredictionTextAdapter(getActivity(), predicciones);
			setListAdapter(adapter);
		} else {
			adapter.setPredictions(predicciones);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefreshChanged(boolean refreshing) {
		// Refresh events can arrive when no view exists, and ListFragment.setListShown throws
		// while its content view is not created; both cases are skipped.
		if (getView() == null) {
			return;
		}
		try {
			setListShown(!refreshing);
		} catch (Exception e) {
			// ignored
		}
	}

	static class PredictionTextAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<TextPrediction> predictions;
		
		PredictionTextAdapter(Context context, List<TextPrediction> predictions) {
			inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.predictions = predictions;
		}
		
		public void setPredictions(List<TextPrediction> predictions) {
			this.predictions = predictions;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null list counts as zero rows, so the ListView never asks getItem or getView for a
			// position in it.
			return predictions == null ? 0 : predictions.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return predictions.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int,
		 * android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			// A new row's holder registers itself as the view's tag, and recycled rows fetch it
			// back from that tag.
			final PredictionViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.prediccion_texto_provincia, root, false);
				holder = new PredictionViewHolder(convertView);
			} else {
				holder = (PredictionViewHolder) convertView.getTag();
			}

			TextPrediction prediction = predictions.get(position);
			if (hasContent(prediction)) {
				// The title joins the two parts of the prediction's day with a space.
				holder.title.setText(prediction.getDay().getFirst() + " " + prediction.getDay().getSecond());
				boolean first = true;
				// The first line replaces any text left in a recycled row, and each later line is
				// appended after a newline; for example, lines "A" and "B" give "A\nB".
				for (String line : prediction.getPredictions()) {
					if (first) {
						holder.text.setText(line);
						first = false;
					} else {
						holder.text.append("\n" + line);
					}
				}
			} else {
				// Rows with no content are cleared so that a recycled view does not keep another
				// day's text.
				holder.title.setText("");
				holder.text.setText("");
			}

			return convertView;
		}

		private boolean hasContent(TextPrediction prediction) {
			return prediction != null && prediction.getDay() != null
					&& prediction.getPredictions() != null
					&& !prediction.getPredictions().isEmpty();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ListAdapter#areAllItemsEnabled()
		 */
		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled, this makes every row non-selectable and non-clickable.
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ListAdapter#isEnabled(int)
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

	}
	
	/**
	 * Caches the title and text1 views of a row layout; the constructor stores the holder as the
	 * view's tag.
	 */
	static class PredictionViewHolder {
		
		TextView title;
		TextView text;
		
		PredictionViewHolder(View view) {
			title = view.findViewById(android.R.id.title);
			text = view.findViewById(android.R.id.text1);
			view.setTag(this);
		}
		
	}
	
}
