/*
 * Shows one of several tile menus in a grid, where each tile either starts an app activity
 * carrying at most one typed extra or opens a web page. newInstance stores the menu type and zone
 * as arguments, and onCreate reads them back. onCreateView inflates the grid, and onViewCreated
 * then builds the tile list, sizes the tiles and wires the click handling. MenuAdapter turns each
 * MenuItem2 into a recycled cell, caching its views in a MenuItemViewHolder and scaling the icon
 * to the computed column width. gridView is assigned in onCreateView, which the fragment lifecycle
 * runs before onViewCreated reads it.
 */
package com.pelsafen.weather.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsafen.weather.AvisosActivity;
import com.pelsafen.weather.DatosListaActivity;
import com.pelsafen.weather.MapaActivity;
import com.pelsafen.weather.MapaAvisosActivity;
import com.pelsafen.weather.MarActivity;
import com.pelsafen.weather.MontanaActivity;
import com.pelsafen.weather.PlayaActivity;
import com.pelsafen.weather.R;
import com.pelsafen.weather.RadiacionActivity;
import com.pelsafen.weather.TiempoBusquedaActivity;
import com.pelsafen.weather.layers.MapLayer;
import com.pelsafen.weather.helper.AnalyticsLogger;
import com.pelsafen.weather.helper.DeviceCapabilities;
import com.pelsafen.weather.helper.MessageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.core.format.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends Fragment {

	/**
	 * Bundle key for the menu type; newInstance writes it and onCreate reads it back.
	 */
	private final static String ARG_TYPE = "tipo";

	/**
	 * Bundle key for the zone, handled the same way as ARG_TYPE.
	 */
	private final static String ARG_ZONE = "zona";

	/**
	 * Selects which tile set buildMenuItems produces; any value other than 0, 1 or 2 yields an
	 * empty list and so an empty grid.
	 */
	private int menuType;

	/**
	 * Only the value 1 chooses the alternative tiles; every other value, including the default 0,
	 * takes the else branches.
	 */
	private int zone;

	private GridView gridView;

	/**
	 * Values go into the arguments Bundle rather than fields, so they survive when the framework
	 * re-creates the fragment.
	 */
	public static MainMenuFragment newInstance(int type, int zona) {
		MainMenuFragment fragment = new MainMenuFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		args.putInt(ARG_ZONE, zona);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both fields keep their default 0, giving the forecast menu with the
		// non-1 zone tiles.
		if (getArguments() != null) {
			menuType = getArguments().getInt(ARG_TYPE);
			zone = getArguments().getInt(ARG_ZONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.menu_gridview, container, false);
		gridView = (GridView) root.findViewById(R.id.gridview);
		return root;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DeviceCapabilities capabilities = new DeviceCapabilities(view.getContext());
		List<MenuItem2> items = buildMenuItems(capabilities);
		// Returns 0 when the width cannot be measured, and the adapter then shows icons unscaled.
		int columnWidth = computeColumnWidth(getActivity());
		gridView.setAdapter(new MenuAdapter(columnWidth, items));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's getItem returns the MenuItem2 at this position, so the cast
				// matches the list built above.
				MenuItem2 item = (MenuItem2) parent.getItemAtPosition(position);
				if (item.activityClass != null) {
					Intent intent = new Intent(getActivity(), item.activityClass);
					// An extra is added only when both key and value are set, and only for
					// Integer, Boolean or String values; any other type is silently dropped. For
					// example, the first forecast tile puts the int 0 under "tipoBusqueda".
					if (item.extraKey != null && item.extraValue != null) {
						if (item.extraValue instanceof Integer) {
							intent.putExtra(item.extraKey, (int) (Integer) item.extraValue);
						} else if (item.extraValue instanceof Boolean) {
							intent.putExtra(item.extraKey, (boolean) (Boolean) item.extraValue);
						} else if (item.extraValue instanceof String) {
							intent.putExtra(item.extraKey, (String) item.extraValue);
						}
					}
					startActivity(intent);
					// Logging happens after the start request, using the target class's simple
					// name and the same extra pair.
					AnalyticsLogger.logMenuView(item.activityClass.getSimpleName(), item.extraKey, item.extraValue);
				} else if (getContext() != null && "link".equals(item.extraKey)) {
					// Items without an activity open their URL in the browser
					if (item.extraValue instanceof String) {
						// Parsing or launching can throw, for instance when no installed app
						// handles ACTION_VIEW, and a toast is shown instead. Tiles with neither an
						// activity nor a "link" key do nothing when tapped.
						try {
							Uri webpage = Uri.parse((String) item.extraValue);
							Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
							startActivity(intent);
						} catch (Exception e) {
							MessageUtils.showToast(getContext(), R.string.no_disponible);
						}
					}
				}
			}
		});
	}

	/**
	 * Width is the screen width in pixels divided by the num_columnas_menu integer resource, using
	 * integer division: 1080 px with 3 columns gives 360. A zero column count throws
	 * ArithmeticException, which the RuntimeException catch turns into a result of 0.
	 */
	private int computeColumnWidth(Context context) {
		int columnWidth = 0;
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				columnWidth = size.x / getResources().getInteger(R.integer.num_columnas_menu);
			}
		} catch (RuntimeException e) {
			AppLogger.getInstance().debug("MainMenuFragment", "Can't determine screen width");
		}
		return columnWidth;
	}

	// menuType: 0 forecast, 1 weather maps, 2 observation data; zone 1 selects the Canary Islands variants
	private List<MenuItem2> buildMenuItems(DeviceCapabilities capabilities) {
		List<MenuItem2> items = new ArrayList<>();
		if (menuType == 0) {
			items.add(new MenuItem2(TiempoBusquedaActivity.class,
					R.string.prediccion_lista,
					R.drawable.fondo_menu_localidades,
					"tipoBusqueda",
					0));
			if (capabilities.isSupported()) {
				items.add(new MenuItem2(TiempoBusquedaActivity.class,
						R.string.prediccion_mapa,
						R.drawable.fondo_menu_prediccion_mapa,
						"tipoBusqueda",
						1));
			}
			items.add(new MenuItem2(PlayaActivity.class, R.string.prediccion_playas_titulo,
					R.drawable.fondo_menu_playas, null, null));
			// Both sea tiles open the same activity and differ only in the "grupoExtra" string
			// value.
			items.add(new MenuItem2(MarActivity.class, R.string.zonas_costeras,
					R.drawable.fondo_menu_zonas_costeras, "grupoExtra", "zonasCosteras"));
			items.add(new MenuItem2(MarActivity.class, R.string.alta_mar,
					R.drawable.fondo_menu_alta_mar, "grupoExtra", "altaMar"));
			items.add(new MenuItem2(MontanaActivity.class, R.string.montanas,
					R.drawable.fondo_menu_montanas, null, null));

		} else if (menuType == 1) {
			// A null activity class with the "link" key sends the tap to the browser branch of the
			// click handler.
			items.add(new MenuItem2(null, R.string.completo, R.drawable.fondo_menu_prediccion_completo,
					"link", "http://www.aemet.es/es/eltiempo/prediccion/espana"));
			// icon is reused for several tiles below, so each one must be reassigned before its
			// add call.
			int icon = zone == 1 ?
					R.drawable.fondo_menu_prediccion_comunidad_canarias
					: R.drawable.fondo_menu_prediccion_comunidad;
			items.add(new MenuItem2(null, R.string.por_comunidades, icon,
					"link", "http://www.aemet.es/es/eltiempo/prediccion/comunidades"));

			// layer and layer2 are reused: first for precipitation and temperature, then for the
			// later zone-dependent maps.
			MapLayer layer, layer2;
			int icon2;
			if (zone == 1) {
				layer = MapLayer.PRECIPITACION_CANARIAS;
				icon = R.drawable.fondo_menu_precipitacion_canarias;
				layer2 = MapLayer.TEMPERATURAS_CANARIAS;
				icon2 = R.drawable.fondo_menu_temperaturas_canarias;
			} else {
				layer = MapLayer.PRECIPITACION_PENINSULA;
				icon = R.drawable.fondo_menu_precipitacion_peninsula;
				layer2 = MapLayer.TEMPERATURAS_PENINSULA;
				icon2 = R.drawable.fondo_menu_temperaturas_peninsula;
			}
			items.add(new MenuItem2(MapaActivity.class, R.string.mapa_precipitacion, icon,
					"tipoMapa", layer.getIndex()));
			items.add(new MenuItem2(MapaActivity.class, R.string.mapa_temperaturas, icon2,
					"tipoMapa", layer2.getIndex()));
			items.add(new MenuItem2(MapaActivity.class, R.string.meteoalarm,
					R.drawable.fondo_menu_meteoalarm, "tipoMapa", MapLayer.AVISOS.getIndex()));
			items.add(new MenuItem2(AvisosActivity.class, R.string.prediccion_avisos_titulo,
					R.drawable.fondo_menu_avisos, null, null));
			if (capabilities.isSupported()) {
				items.add(new MenuItem2(MapaAvisosActivity.class,
						R.string.prediccion_avisos_mapa_titulo,
						R.drawable.fondo_menu_avisos_mapa, null, null));
			}

			if (zone == 1) {
				layer = MapLayer.MAPA_HARMONIE_CANARIAS;
				icon = R.drawable.fondo_menu_harmonie_canarias;
			} else {
				layer = MapLayer.MAPA_HARMONIE_PENINSULA;
				icon = R.drawable.fondo_menu_harmonie_peninsula;
			}
			items.add(new MenuItem2(MapaActivity.class, R.string.mapa_harmonie, icon,
					"tipoMapa", layer.getIndex()));
			// The CCAA and the two CEPPM tiles are identical for both zones.
			icon = R.drawable.fondo_menu_harmonie_ccaa;
			items.add(new MenuItem2(MapaActivity.class, R.string.mapa_harmonie_ccaa, icon,
					"tipoMapa", MapLayer.MAPA_HARMONIE_CCAA.getIndex()));
			icon = R.drawable.fondo_menu_ceppm;
			items.add(new MenuItem2(MapaActivity.class, R.string.ceppm_atlantico_norte, icon,
					"tipoMapa", MapLayer.CEPPM_ATLANTICO_NORTE.getIndex()));
			icon = R.drawable.fondo_menu_ceppm_areas;
			items.add(new MenuItem2(MapaActivity.class, R.string.ceppm_areas, icon,
					"tipoMapa", MapLayer.CEPPM_AREAS.getIndex()));

			if (zone == 1) {
				layer = MapLayer.MAPA_RADIACION_CANARIAS;
				icon = R.drawable.fondo_menu_radiacion_canarias;
			} else {
				layer = MapLayer.MAPA_RADIACION_PENINSULA;
				icon = R.drawable.fondo_menu_radiacion_peninsula;
			}
			items.add(new MenuItem2(MapaActivity.class, R.string.prediccion_mapa_radiacion, icon,
					"tipoMapa", layer.getIndex()));
			icon = zone == 1 ?
					R.drawable.fondo_menu_balance_hidrico_canarias
					: R.drawable.fondo_menu_balance_hidrico;
			// Icon and layer are picked by the same zone test, so a tile never pairs a Canary icon
			// with a peninsula layer.
			layer = zone == 1
					?  MapLayer.MAPA_BALANCE_HIDRICO_CANARIAS
					: MapLayer.MAPA_BALANCE_HIDRICO_PENINSULA;
			items.add(new MenuItem2(MapaActivity.class, R.string.mapa_balance_hidrico, icon,
					"tipoMapa", layer.getIndex()));
			icon = zone == 1 ?
					R.drawable.fondo_menu_incendios_canarias
					: R.drawable.fondo_menu_incendios;
			layer = zone == 1
					? MapLayer.MAPA_INCENDIOS_CANARIAS
					: MapLayer.MAPA_INCENDIOS_PENINSULA;
			items.add(new MenuItem2(MapaActivity.class, R.string.mapa_incendios, icon,
					"tipoMapa", layer.getIndex()));

		} else if (menuType == 2) {
			// The data list tile passes the int 0 under "argTipoDatos".
			items.add(new MenuItem2(DatosListaActivity.class, R.string.datos,
					R.drawable.fondo_menu_datos,
					"argTipoDatos",
					0));

			if (zone == 1) {
				items.add(new MenuItem2(MapaActivity.class,
						R.string.prediccion_rayos_titulo,
						R.drawable.fondo_menu_rayos_canarias,
						"tipoMapa", MapLayer.RAYOS_CANARIAS.getIndex()));
			} else {
				items.add(new MenuItem2(MapaActivity.class,
						R.string.prediccion_rayos_titulo, R.drawable.fondo_menu_rayos_peninsula,
						"tipoMapa", MapLayer.RAYOS_PENINSULA.getIndex()));
			}
			items.add(new MenuItem2(MapaActivity.class, R.string.visible,
					R.drawable.fondo_menu_satelite_visible,
					"tipoMapa", MapLayer.SATELITE_VISIBLE.getIndex()));
			items.add(new MenuItem2(MapaActivity.class, R.string.infrarroja,
					R.drawable.fondo_menu_satelite_infrarroja,
					"tipoMapa", MapLayer.SATELITE_INFRARROJA.getIndex()));
			items.add(new MenuItem2(MapaActivity.class, R.string.masas_de_aire,
					R.drawable.fondo_menu_satelite_masas,
					"tipoMapa", MapLayer.SATELITE_MASAS.getIndex()));
			// Both zones link to the same radar page and differ only in the URL fragment. The
			// regional tile uses the same RADAR_REGIONAL layer in both zones and changes only its
			// icon.
			if (zone == 1) {
				items.add(new MenuItem2(null, R.string.composicion,
						R.drawable.fondo_menu_radar_composicion,
						"link", "http://www.aemet.es/es/eltiempo/observacion/radar#tab2"));
				items.add(new MenuItem2(MapaActivity.class, R.string.regionales,
						R.drawable.fondo_menu_radar_regional_canarias,
						"tipoMapa", MapLayer.RADAR_REGIONAL.getIndex()));
			} else {
				items.add(new MenuItem2(null, R.string.composicion,
						R.drawable.fondo_menu_radar_composicion,
						"link", "http://www.aemet.es/es/eltiempo/observacion/radar#tab1"));
				items.add(new MenuItem2(MapaActivity.class, R.string.regionales,
						R.drawable.fondo_menu_radar_regional,
						"tipoMapa", MapLayer.RADAR_REGIONAL.getIndex()));
			}
			items.add(new MenuItem2(RadiacionActivity.class, R.string.radiacion,
					R.drawable.fondo_menu_radiacion, null, null));
		}

		return items;
	}



	/**
	 * Describes one tile. A null activityClass marks a link tile whose URL is the String in
	 * extraValue, and extraValue is typed Object so one field can carry an Integer, Boolean or
	 * String extra.
	 */
	static class MenuItem2 {
		public final Class<?> activityClass;
		public final int titleRes;
		public final int iconRes;
		final String extraKey;
		final Object extraValue;

		MenuItem2(Class<?> activityClass, int titleRes, int iconRes, String extraKey, Object extraValue) {
			this.activityClass = activityClass;
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.extraKey = extraKey;
			this.extraValue = extraValue;
		}
	}

	/**
	 * imageSize is the column width from computeColumnWidth; the value 0 means "unknown" and
	 * disables scaling in getView.
	 */
	static class MenuAdapter extends BaseAdapter {
		private final List<MenuItem2> items;
		private final int imageSize;

		MenuAdapter(int imageSize, List<MenuItem2> items) {
			this.imageSize = imageSize;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MenuItem2 getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, which is enough because the list is fixed once the adapter is
			// created.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated only when no recycled view is offered; the holder is kept in
			// the view's tag so that reused cells skip the view lookups.
			MenuItemViewHolder viewHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A holder is created only if the inflater service is available, and the binding
				// below runs only when a holder exists.
				if (inflater != null) {
					convertView = inflater.inflate(R.layout.elemento_main_menu, parent, false);
					viewHolder = new MenuItemViewHolder(convertView);
					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = (MenuItemViewHolder) convertView.getTag();
			}
			MenuItem2 item = getItem(position);
			if (viewHolder != null) {
				viewHolder.title.setText(item.titleRes);
				// Without a known column width the image is set unscaled
				if (imageSize == 0) {
					viewHolder.icon.setImageResource(item.iconRes);
				} else {
					// Picasso loads the drawable and resizes it to a square of imageSize by
					// imageSize pixels before placing it in the cell's ImageView.
					RequestCreator req = Picasso.with(parent.getContext()).load(item.iconRes);
					req.resize(imageSize, imageSize);
					req.into(viewHolder.icon);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the cell's image and text views, found by the ids image and text in
	 * elemento_main_menu, for reuse on recycled cells.
	 */
	static class MenuItemViewHolder {
		TextView title;
		ImageView icon;

		MenuItemViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.image);
			title = (TextView) view.findViewById(R.id.text);
		}
	}
}
