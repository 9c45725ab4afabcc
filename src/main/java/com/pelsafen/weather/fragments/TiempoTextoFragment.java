/*
 * Shows the text forecasts from the host's ForecastEntry list, one row for each entry that has a
 * texto value. The host pushes updates through the ForecastListener methods. The empty text
 * distinguishes a load error from a text forecast that was never loaded.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.pelsafen.weather.ForecastListener;
import com.pelsafen.weather.R;
import com.pelsafen.weather.model.ForecastEntry;
import com.pelsafen.weather.fragments.callbacks.ForecastCallbacks;

import java.util.ArrayList;
import java.util.List;

public class TiempoTextoFragment extends ListFragment implements ForecastListener {

	ForecastCallbacks callbacks;
	TiempoTextoAdapter adapter;

	public TiempoTextoFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String msg = "No se ha cargado la predicción de texto.\n"
				+ "Elija cuando cargar la predicción de texto en:\n"
				+ "Configuración -> Contenido";
		// Shows the load-error message if the host reports an error; otherwise shows a message
		// saying the text forecast has not been loaded and pointing to the setting that turns it
		// on.
		setEmptyText(callbacks.hasLoadError() ? getString(R.string.error_cargando_datos) : msg);
		// The list stays hidden while the host is still loading.
		setListShown(!callbacks.isLoading());
		showForecast(callbacks.getForecasts());
	}

	@Override
	public final void showLoading(boolean loading) {
		// Does nothing before the view exists.
		if (getView() != null) {
			try {
				setListShown(!loading);
			} catch (Exception e) {}
		}
	}

	@Override
	public final void showForecast(List forecasts) {
        // Null forecasts give a null text list; entries without texto are skipped, so rows can be
        // fewer than entries.
        List<String> text = null;
        if (forecasts != null) {
            text = new ArrayList<String>();
            for (ForecastEntry entry : (List<ForecastEntry>)forecasts) {
                if (entry.texto != null) {
                    text.add(entry.texto);
                }
            }
        }

        // The first call creates and installs the adapter; later calls replace its textos list in
        // place and notify it.
        if (this.adapter == null) {
            this.adapter = new TiempoTextoAdapter(getActivity(), text);
            setListAdapter(this.adapter);
        } else {
            this.adapter.textos = text;
            this.adapter.notifyDataSetChanged();
        }
    }
}
