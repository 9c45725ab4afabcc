/*
 * Shows weather warnings for one day offset and community as a grid of provinces, each tinted with
 * the colour of its highest risk level. AvisosLoader fetches the report in the background from the
 * application's AemetCache. onLoadFinished sorts the areas by province and hands them to
 * AvisosAdapter, while setLoading keeps the refresh button and the empty view in step. The loaded
 * rows are flattened into parallel string arrays on save and rebuilt by restoreState, so
 * onActivityCreated only restarts the loader when nothing was restored. The host activity must
 * implement MessageListener, which receives the province and detail URL of a tapped cell.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.core.format.LocaleDateFormats;
import app.core.format.ResultLoader;
import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;
import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;
import app.weather.model.WeatherDetail;

import com.pelsafen.weather.AvisosActivity;
import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.callback.MessageListener;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.view.ActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvisosFragment extends Fragment implements LoaderManager.LoaderCallbacks<CacheResult<ForecastReport>>,
		ActionButton.OnActionClickListener, AdapterView.OnItemClickListener {

	/**
	 * Takes the cache from the activity's Application, so the context must be an Activity whose
	 * Application is TiempoAemetApplication or the cast fails; loadInBackground just delegates to
	 * loadWarnings with the two filters captured here.
	 */
	static class AvisosLoader extends ResultLoader<CacheResult<ForecastReport>> {

		private AemetCache cacheProvider;
		private DayOffset avisosFilter;
		private Community comunidadFilter;

		public AvisosLoader(Activity context, DayOffset period, Community community) {
			super(context);
			this.cacheProvider = ((TiempoAemetApplication) context.getApplication()).getAemetCache();
			this.avisosFilter = period;
			this.comunidadFilter = community;
		}

		@Override
		public CacheResult<ForecastReport> loadInBackground() {
			return this.cacheProvider.loadWarnings(this.avisosFilter, this.comunidadFilter);
		}
	}

	static class ProvinceComparator implements Comparator<ForecastArea> {

		@Override
		public int compare(ForecastArea lhs, ForecastArea rhs) {
			// Areas with a null province sort before all others and compare as equal to each other.
			boolean lhsNull = lhs == null || lhs.getProvince() == null;
			boolean rhsNull = rhs == null || rhs.getProvince() == null;
			if (lhsNull || rhsNull) {
				// Example: a null-province area against one with a province returns -1, two
				// null-province areas return 0, and otherwise the province strings decide.
				return lhsNull == rhsNull ? 0 : (lhsNull ? -1 : 1);
			}
			return lhs.getProvince().compareTo(rhs.getProvince());
		}
	}

	static class AvisosAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<ForecastArea> avisos;

		/**
		 * The index from AvisosActivity.indexOfRiskLevel selects an entry here, so it must stay
		 * within 0 to 3 or getView fails on the array lookup; the colours are resolved once into
		 * colorValues in the constructor.
		 */
		final int[] riskColors = {
				R.color.avisos_sin_riesgo,
				R.color.avisos_riesgo,
				R.color.avisos_importante,
				R.color.avisos_extremo
		};

		private int[] colorValues;

		public AvisosAdapter(Context context, List<ForecastArea> avisos) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.avisos = avisos;

			this.colorValues = new int[riskColors.length];
			for (int i = 0; i < riskColors.length; i++) {
				this.colorValues[i] = ContextCompat.getColor(context, riskColors[i]);
			}
		}

		public void setAvisos(List<ForecastArea> avisos) {
			this.avisos = avisos;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the adapter can be built before any data has loaded.
			return this.avisos != null ? this.avisos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.avisos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AvisosViewHolder holder;
			// Recycled views carry their holder as a tag, set by the AvisosViewHolder constructor,
			// so inflation and findViewById happen only for new cells.
			if (view == null) {
				view = this.inflater.inflate(R.layout.aviso_item, parent, false);
				holder = new AvisosViewHolder(view);
			} else {
				holder = (AvisosViewHolder) view.getTag();
			}
			ForecastArea item = (ForecastArea) getItem(position);
			holder.provincia.setText(item.getProvince());
			// A null details list gives zero iterations, leaving the text empty and the colour
			// index at 0.
			int details = item.getDetails() == null ? 0 : item.getDetails().size();
			StringBuilder sb = new StringBuilder();
			// Starts at the first colour and only rises; example: details whose risk levels map to
			// indexes 1 and 3 give index 3, so the cell shows the extreme-risk colour.
			int riesgoColor = 0;
			for (int i = 0; i < details; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				WeatherDetail detail = item.getDetails().get(i);
				sb.append(detail.getPhenomenon());
				int riesgoIndex = AvisosActivity.indexOfRiskLevel(detail.getRiskLevel());
				if (riesgoIndex > riesgoColor) {
					riesgoColor = riesgoIndex;		// El color es el del riesgo más alto
				}
			}
			holder.aviso.setText(sb);
			holder.colorView.setBackgroundColor(this.colorValues[riesgoColor]);
			return view;
		}
	}

	static class AvisosViewHolder {
		TextView aviso;
		View colorView;
		TextView provincia;

		AvisosViewHolder(View view) {
			this.provincia = view.findViewById(R.id.provincia);
			this.aviso = view.findViewById(R.id.aviso);
			this.colorView = view.findViewById(R.id.color_aviso);
			// Registering the holder as the view's tag is what getView reads back when the view is
			// recycled.
			view.setTag(this);
		}
	}

	/**
	 * The bundle keys written here are the ones onCreate reads back, so both sides must change
	 * together.
	 */
	public static AvisosFragment newInstance(DayOffset avisos, Community comunidad) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("avisos", avisos);
		bundle.putSerializable("comunidad", comunidad);
		
		AvisosFragment avisosfragment = new AvisosFragment();
		avisosfragment.setArguments(bundle);
		return avisosfragment;
	}
	
	GridView gridView;
	TextView emptyView;
	
	private ActionButton refreshMenuItem;
	
	private DayOffset avisosType;
	private Community comunidad;
	
	private AvisosAdapter avisosAdapter;
	private MessageListener listener;
	private boolean loading;
	
	SimpleDateFormat dateFormat;
	/**
	 * The same list reference is given to the adapter, so a click position in onItemClick indexes
	 * the row that is shown.
	 */
	private List<ForecastArea> avisos;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		// Runs after onCreateView has found gridView, and after restoreState so that restored rows
		// reach the adapter.
		this.avisosAdapter = new AvisosAdapter(getActivity(), this.avisos);
		this.gridView.setAdapter(this.avisosAdapter);
		this.gridView.setOnItemClickListener(this);
		
		this.emptyView.setText(R.string.sin_avisos);
		// Restored, non-empty data is shown without a fetch; otherwise loader 0 is restarted, and
		// its callbacks clear or show the empty view.
		if (this.avisos == null || this.avisos.isEmpty()) {
			getLoaderManager().restartLoader(0, null, this);
		} else {
			this.emptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MessageListener) {
			this.listener = (MessageListener)activity;
		}
		else {
			throw new IllegalStateException("Activity must implement fragment\'s callback");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.avisosType = (DayOffset) getArguments().getSerializable("avisos");
		this.comunidad = (Community) getArguments().getSerializable("comunidad");
		this.dateFormat = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
	}

	@Override
	public Loader<CacheResult<ForecastReport>> onCreateLoader(int id, Bundle args) {
		// The refresh button may not exist yet, so the flag is stored and onCreateOptionsMenu
		// applies it again once the button is built.
		setLoading(true);
		return new AvisosLoader(getActivity(), this.avisosType, this.comunidad);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actualizar, menu);
		MenuItem refreshItem = menu.findItem(R.id.menu_actualizar);
		if (refreshItem != null) {
			refreshMenuItem = new ActionButton(refreshItem, this);
		}
		setLoading(loading);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedFragmentState) {
		View view = inflater.inflate(R.layout.gridview, container, false);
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
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		if (this.listener != null) {
			// The bounds check guards against the list being replaced between layout and click.
			if (this.avisos != null && position >= 0 && position < this.avisos.size()) {
				ForecastArea forecastArea = this.avisos.get(position);
				listener.onDetailPageSelected(forecastArea.getProvince(), forecastArea.getDetailUrl());
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<CacheResult<ForecastReport>> loader) {
		onLoadFinished(loader, null);		// End loading
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("avisos", this.avisosType);
		outState.putSerializable("comunidad", this.comunidad);

		// Each area takes one index across five parallel arrays, and its details are joined with
		// ";"; example: phenomena "Lluvias" and "Viento" become "Lluvias;Viento", with the
		// matching risk levels joined in the same order.
		if (this.avisos != null && !this.avisos.isEmpty()) {
			String[] comunidades = new String[this.avisos.size()];
			String[] provincias = new String[comunidades.length];
			String[] urls = new String[comunidades.length];
			String[] fenomenos = new String[comunidades.length];
			String[] riesgos = new String[comunidades.length];

			int i = 0;
			for (ForecastArea forecastArea : this.avisos) {
				comunidades[i] = forecastArea.getCommunity();
				provincias[i] = forecastArea.getProvince();
				urls[i] = forecastArea.getDetailUrl();
				if (forecastArea.getDetails() != null && !forecastArea.getDetails().isEmpty()) {
					StringBuilder sbFenomenos = new StringBuilder();
					StringBuilder sbRiesgos = new StringBuilder();
					boolean first = true;
					for (WeatherDetail detail : forecastArea.getDetails()) {
						if (!first) {
							sbFenomenos.append(";");
							sbRiesgos.append(";");
						}
						sbFenomenos.append(detail.getPhenomenon());
						sbRiesgos.append(detail.getRiskLevel());
						first = false;
					}
					fenomenos[i] = sbFenomenos.toString();
					riesgos[i] = sbRiesgos.toString();
				} else {
					// Areas without details store empty strings, which restoreState recognises
					// through its isEmpty check.
					fenomenos[i] = "";
					riesgos[i] = "";
				}
				i++;
			}
			outState.putStringArray("comunidades", comunidades);
			outState.putStringArray("provincias", provincias);
			outState.putStringArray("urls", urls);
			outState.putStringArray("fenomenos", fenomenos);
			outState.putStringArray("riesgos", riesgos);
		}
	}

	private void restoreState(Bundle state) {
		if (state.containsKey("avisos")) {
			this.avisosType = (DayOffset) state.getSerializable("avisos");
			this.comunidad = (Community) getArguments().getSerializable("comunidad");
		}
		if (state.containsKey("comunidades")) {
			String[] comunidades = state.getStringArray("comunidades");
			String[] provincias = state.getStringArray("provincias");
			String[] urls = state.getStringArray("urls");
			String[] fenomenos = state.getStringArray("fenomenos");
			String[] riesgos = state.getStringArray("riesgos");

			// The list is non-null even when an array is missing, but it stays empty, so
			// onActivityCreated still restarts the loader.
			avisos = new ArrayList<>();

			if (comunidades != null && provincias != null && urls != null && fenomenos != null && riesgos != null) {
				for (int i = 0; i < comunidades.length; i++) {
					ForecastArea forecastArea = new ForecastArea();
					forecastArea.setCommunity(comunidades[i]);
					forecastArea.setProvince(provincias[i]);
					forecastArea.setDetailUrl(urls[i]);
					forecastArea.setDetails(new ArrayList<WeatherDetail>());
					String[] fenomenosArray = fenomenos[i].split(";");
					String[] riesgosArray = riesgos[i].split(";");
					// "".split(";") yields one empty element, so the isEmpty test is what skips
					// empty areas; if the phenomenon and risk counts differ, the area is kept with
					// no details.
					if (fenomenosArray.length > 0 && !fenomenos[i].isEmpty() && riesgosArray.length == fenomenosArray.length) {
						for (int j = 0; j < fenomenosArray.length; j++) {
							WeatherDetail detail = new WeatherDetail();
							detail.setPhenomenon(fenomenosArray[j]);
							detail.setRiskLevel(riesgosArray[j]);
							forecastArea.getDetails().add(detail);
						}
					}
					avisos.add(forecastArea);
				}
			}
		}
	}

	@Override
	public void onAction(int buttonId) {
		// The refresh button reloads with the current type.
		setAvisosType(this.avisosType);
	}

	@Override
	public void onLoadFinished(Loader<CacheResult<ForecastReport>> loader, CacheResult<ForecastReport> result) {
		List<ForecastArea> list = new ArrayList<>();
		// A null result, as passed from onLoaderReset, or missing data leaves an empty list, so
		// the grid clears.
		if (result != null && result.getData() != null) {
			// A snackbar appears only when data came back with an error marked as from the cache,
			// and names the cache date when one is known.
			if (result.getError() != null && result.getError().isFromCache() && getActivity() != null) {
				String message;
				if (result.getDate() == null) {
					message = getString(R.string.avisos_datos_cache);
				} else {
					message = getString(R.string.avisos_datos_cache_fecha, dateFormat.format(result.getDate()));
				}
				MessageUtils.showSnackbarText(getView(), message);
			}
			// getAreas may return null; the adapter then counts zero rows and setLoading shows the
			// empty view.
			list = result.getData().getAreas();
			if (list != null) {
				// Sorts the report's own list in place by province.
				Collections.sort(list, new ProvinceComparator());
			}
		}
		this.avisos = list;
		this.avisosAdapter.setAvisos(this.avisos);
		setLoading(false);		// finish process
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
		// The empty view is updated only when the refresh button exists and the fragment is
		// attached, so in any other state it keeps its last visibility.
		if (this.refreshMenuItem != null && getActivity() != null) {
			this.refreshMenuItem.setLoading(loading);
			if (!loading && (this.avisos == null || this.avisos.isEmpty())) {
				this.emptyView.setVisibility(View.VISIBLE);
				return;
			}
			this.emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Set avisos type and reload the data.
	 * @param avisosType Avisos type.
	 */
	public void setAvisosType(DayOffset avisosType) {
		// The new type is read by onCreateLoader when loader 0 restarts.
		this.avisosType = avisosType;
		getLoaderManager().restartLoader(0, null, this);
	}
}
