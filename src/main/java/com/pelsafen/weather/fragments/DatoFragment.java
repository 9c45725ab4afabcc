/*
 * Shows one data set as a list, or a loading state, depending on arguments supplied by whoever
 * creates the fragment. The data comes from the host activity through DatoCallbacks.getDatos().
 * With argCargando true the list stays hidden. Otherwise a DatoAdapter is built or refreshed with
 * argTipoDatos and argOpciones.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.pelsafen.weather.R;

public class DatoFragment extends ListFragment {

	private DatoCallbacks listener;
	private DatoAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof DatoCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.listener = (DatoCallbacks) activity;
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Defaults used when there are no arguments: loading is true, so only the progress state
		// appears.
		boolean cargando = true;
		int opciones = 0;
		int tipoDatos = 0;
		
		if (getArguments() != null) {
			tipoDatos = getArguments().getInt("argTipoDatos", 0);
			// Without a default, a missing argOpciones gives 0 and a missing argCargando gives
			// false. So arguments without argCargando show the data straight away.
			opciones = getArguments().getInt("argOpciones");
			cargando = getArguments().getBoolean("argCargando");
		}
		
		setEmptyText(getActivity().getString(R.string.error_cargando_datos));
		if (cargando) {
			 setListShown(false);
		} else {
			setListShown(true);
			// A later call reuses the existing adapter and updates it in place instead of
			// replacing it.
			if (adapter == null) {
				// listener was set in onAttach, which runs before onActivityCreated.
				adapter = new DatoAdapter(getActivity(), tipoDatos, listener.getDatos(), opciones);
				setListAdapter(adapter);
			} else {
				adapter.update(getActivity(), tipoDatos, listener.getDatos(), opciones);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
