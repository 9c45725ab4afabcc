/*
 * Lists the saved favourite locations from WeatherDatabase in a grid, with a spinner to filter
 * them by category type. onActivityCreated loads the favourites and builds the spinner from their
 * distinct types. Choosing a spinner entry sets selectedCategory and calls refreshFavoritos, which
 * filters a copy of the list, sorts it with LocationComparator using the order preferences read in
 * onResume, and pushes it into the FavoritesAdapter. The database's dirty flag triggers a reload
 * in onResume and is cleared in onPause, and a delete reloads at once. The host activity must
 * implement FavoritoListener, which receives the favourite that was tapped.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.forecast.model.Location2;
import app.forecast.model.LocationComparator;

import com.pelsafen.weather.R;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.preferences.PreferenceReader;
import com.pelsafen.weather.view.FavoritesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment que muestra los lugares favoritos en un grid.
 */
public class FavoritosFragment extends Fragment implements FavoritesAdapter.OnItemActionListener {

	public interface FavoritoListener {
		void onFavoriteSelected(Location2 item);
	}

	private Spinner spinner;
	FavoritoListener listener;

	FavoritesAdapter adapter;
	GridView gridView;
	TextView emptyView;
	private List<Location2> favoritos;
	private int selectedCategory;
	private int sortMode;
	private boolean sortReversed;

	/**
	 * Equality compares only the id, so items.contains removes duplicate categories, while
	 * ordering uses the display name.
	 */
	static class FavoritoItem implements Comparable<FavoritoItem> {
		int id;
		String name;
		
		FavoritoItem() {
			
		}
		
		FavoritoItem(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int compareTo(FavoritoItem b) {
			return this.name.compareTo(b.name);
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof FavoritoItem) {
				return this.id == ((FavoritoItem)o).id;
			}
			return false;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * getItemId returns the category id, which the spinner listener then stores as
	 * selectedCategory.
	 */
	static class FavoritoAdapter extends ArrayAdapter<FavoritoItem> {
		
		FavoritoAdapter(Context context, int resource, List<FavoritoItem> items) {
			super(context, resource, items);
		}
		
		public long getItemId(int i) {
			FavoritoItem favoritoitem = super.getItem(i);
			return favoritoitem.id;
		}
	}

	private void populateSpinner() {
		if (this.favoritos == null || this.favoritos.isEmpty()) {
			spinner.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.VISIBLE);

			List<FavoritoItem> items = new ArrayList<>();
			for (Location2 location : this.favoritos) {
				// One entry per distinct type; example: favourites of types 1, 1 and 3 produce two
				// entries, named by getCategoryName.
				FavoritoItem favoritoItem = new FavoritoItem(location.getType(), getString(getCategoryName(location.getType())));
				if (!items.contains(favoritoItem)) {
					items.add(favoritoItem);
				}
			}

			Collections.sort(items);
			
			// Its id stays 0, but the listener maps position 0 to -1 and never reads this id.
			FavoritoItem all = new FavoritoItem();
			all.name = "Todos";
			items.add(0, all);

			ArrayAdapter<FavoritoItem> adapter = new FavoritoAdapter(getActivity(),
					android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}

	@Override
	public void onView(int position) {
		Location2 favorite = WeatherDatabase.getInstance(getActivity()).getFavorite(position);
		// A null from the database is ignored, so no callback fires.
		if (favorite != null) {
			listener.onFavoriteSelected(favorite);
		}
	}

	@Override
	public void onDelete(int position) {
		WeatherDatabase.getInstance(getActivity()).deleteFavorite(position);
		refreshFavoritos(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		emptyView.setText(R.string.no_hay_favoritos);
		// The grid itself is filled by onResume's refreshFavoritos, which runs after this.
		this.favoritos = WeatherDatabase.getInstance(getActivity()).getFavorites(new int[0]);
		populateSpinner();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FavoritoListener) {
			this.listener = (FavoritoListener)activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_favoritos, container, false);
		this.spinner = view.findViewById(R.id.selector_favoritos);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// -1 switches off the filter in filterFavoritos.
				if (position == 0) {
					selectedCategory = -1;
				} else {
					selectedCategory = (int)id;
				}
				refreshFavoritos(false);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		this.gridView = view.findViewById(R.id.gridview);
		this.emptyView = view.findViewById(android.R.id.empty);
		return view;
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		// onResume reloads from the database only if the flag has been set again by then.
		WeatherDatabase.getInstance(getActivity()).setDirty(false);
		super.onPause();
	}

	@Override
	 public void onResume() {
		super.onResume();
		this.sortMode = PreferenceReader.getFavoriteOrder(getActivity());
		this.sortReversed = PreferenceReader.isFavoriteInverted(getActivity());
		refreshFavoritos(WeatherDatabase.getInstance(getActivity()).isDirty());
	}

	private List<Location2> filterFavoritos() {
		// Filtering a copy leaves favoritos whole for later category changes.
		List<Location2> result = new ArrayList<>(this.favoritos);
		if (this.selectedCategory >= 0) {
			for (Iterator<Location2> iterator = result.iterator(); iterator.hasNext(); ) {
				Location2 location2 = iterator.next();
				if (this.selectedCategory != location2.getType()) {
					iterator.remove();
				}
			}
		}
		return result;
	}

	private void refreshFavoritos(boolean refresh) {
		FragmentActivity activity = getActivity();
		if (activity != null) {	// El fragment puede estar detached
			if (refresh) {		// Hay cambios por lo que se recarga la lista
				this.favoritos = WeatherDatabase.getInstance(activity).getFavorites(new int[0]);
				populateSpinner();
			}
			List<Location2> locations = filterFavoritos();
			if (locations.isEmpty()) {
				this.emptyView.setVisibility(View.VISIBLE);
			} else {
				this.emptyView.setVisibility(View.GONE);
				Comparator<Location2> comparator;
				comparator = new LocationComparator(this.sortMode);
				// reverseOrder wraps the same comparator, so the inverted preference flips every
				// comparison.
				Collections.sort(locations, this.sortReversed ? Collections.<Location2>reverseOrder(comparator) : comparator);
			}
			// The adapter is built once and then only given new lists, keeping the item action
			// listener attached.
			if (this.adapter == null) {
				this.adapter = new FavoritesAdapter(activity, locations);
				this.adapter.setOnItemActionListener(this);
			} else {
				this.adapter.setFavorites(locations);
			}
			this.gridView.setAdapter(this.adapter);
		}
	}
	
	/**
	 * Maps a favourite type code to the string resource for its spinner label; any code not
	 * listed, negative ones included, falls back to R.string.montanas.
	 */
	public static int getCategoryName(int categoryCode) {
		if (categoryCode == 1) {
			return R.string.localidades;
		}
		else if (categoryCode == 2) {
			return R.string.datos;
		}
		else if (categoryCode == 3) {
			return R.string.playas;
		}
		else if (categoryCode == 6) {
			return R.string.mar;
		}
		else if (categoryCode == 7) {
			return R.string.estaciones_radar;
		}
		else if (categoryCode == 8) {
			return R.string.mapa_prediccion;
		}
		else if (categoryCode == 10) {
			return R.string.rayos;
		}
		else if (categoryCode == 11) {
			return R.string.satelite;
		}
		else if (categoryCode == 12) {
			return R.string.avisos;
		}
		else if (categoryCode == 13) {
			return R.string.mapa_temperaturas;
		}
		else if (categoryCode == 14) {
			return R.string.mapa_precipitacion;
		}
		else if (categoryCode == 21) {
			return R.string.ceppm_areas;
		}
		else if (categoryCode == 20) {
			return R.string.ceppm_atlantico_norte;
		}
		else if (categoryCode == 17) {
			return R.string.prediccion_mapa_radiacion;
		}
		else if (categoryCode == 18) {
			return R.string.prediccion_mapa_harmonie;
		}
		else if (categoryCode == 19) {
			return R.string.prediccion_mapa_harmonie;
		}
		else if (categoryCode == 22) {
			return R.string.mapa_balance_hidrico;
		}
		else if (categoryCode == 23) {
			return R.string.mapa_incendios;
		}
		else {
			return R.string.montanas;
		}
	}
}
