/*
 * Lists the saved alarms that the host activity supplies and offers a chooser for the kind of new
 * alarm to create. The host is optional here: onAttach keeps the listener only if the activity
 * implements AlarmasListListener, and every use checks for null, which gives an empty list and no
 * favorites. Row edit and delete events reach the host as positions through onItemEdit and
 * onItemDelete.
 */
package com.pelsafen.weather.alarmas.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelsafen.core.favorites.FavoriteItem;
import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.adapter.AlarmaListener;
import com.pelsafen.weather.alarmas.adapter.AlarmasAdapter;
import com.pelsafen.weather.alarmas.model.AlarmaModel;
import com.pelsafen.weather.util.DialogUtils;

import java.util.List;

public class AlarmasListFragment extends ListFragment implements AlarmaListener {

	AlarmasListListener listener;

	private View emptyView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// No exception when the host lacks the interface; listener just stays null.
		if (activity instanceof AlarmasListListener) {
			listener = (AlarmasListListener) activity;
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_alarmas, container, false);
		emptyView = root.findViewById(android.R.id.empty);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing host yields a null list, which the adapter receives and the empty view then
		// covers.
		List<AlarmaModel> alarmas = listener == null ? null : listener.getAlarmas();

		AlarmasAdapter adapter = new AlarmasAdapter(getActivity(), alarmas);
		adapter.setListener(this);
		setListAdapter(adapter);

		if (alarmas == null || alarmas.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_list_alarmas_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_add:

			// Three fixed entries come first: a forecast for the current location and two warnings
			// alarms. Then there is one entry per favorite, or a single "no favorites" entry.
			// Example: two favorites give size 5 with favorites at 3 and 4; none give size 4.
			List<FavoriteItem> favoritos = listener == null ? null : listener.getFavoritos();
			
			int sizeFavoritos = favoritos == null ? 0 : favoritos.size(); 

			int size = sizeFavoritos == 0 ? 4
					: sizeFavoritos + 3;

			int[] array = new int[size];
			String[] items = new String[size];
			// tipos defaults to 0 for every slot, and array keeps 0 in the fixed slots; only
			// favorite slots hold ids, at the same index as their names.
			int[] tipos = new int[size];

			// tipo 1: alarma de avisos
			items[0] = getString(R.string.prediccion_localizacion);
			items[1] = getString(R.string.alarma_titulo_avisos_localizacion);
			tipos[1] = 1;
			items[2] = getString(R.string.alarma_avisos);
			tipos[2] = 1;

			if (sizeFavoritos > 0) {
				int i = 3;
				for (FavoriteItem favorite : favoritos) {
					array[i] = favorite.getId();
					items[i] = favorite.getName();
					i++;
				}
			} else {
				items[3] = getString(R.string.alarma_sin_favoritos);
			}

			// The listener gets the counts, types and ids so it can interpret the chosen index.
			DialogUtils.showChoiceDialog(getActivity(),
					R.string.elige, items, new TipoAlarmaListener(this,
					sizeFavoritos, size, tipos, array));

			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public final void onItemEdit(int position) {
		if (listener != null) {
			listener.onEditAlarma(position);
		}
	}

	@Override
	public final void onItemDelete(int position) {
		if (listener != null) {
			listener.onDeleteAlarma(position);
		}
	}

}
