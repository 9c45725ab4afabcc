/*
 * Lists the communities through ComunidadesAdapter and passes the tapped one to the host activity,
 * which must implement ComunidadesCallbacks. A tap is translated by looking up the row position in
 * Community.COMUNIDADES.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.pelsafen.aemet.data.Community;

public class ComunidadesFragment extends ListFragment {

	private ComunidadesCallbacks listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof ComunidadesCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		this.listener = (ComunidadesCallbacks) activity;
	}

	@Override
	public void onDetach() {
		// Cleared so that a click arriving after detach is ignored.
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ComunidadesAdapter(getActivity()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener != null) {
			// The row position indexes COMUNIDADES directly, which relies on the adapter's rows
			// having the same order as that array. Row 3 selects COMUNIDADES[3].
			listener.onComunidadSelected(Community.COMUNIDADES[position]);
		}
	}
}
