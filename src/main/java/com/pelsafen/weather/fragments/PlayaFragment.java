/*
 * Shows a beach forecast in an expandable list, with an optional picture as the list footer, and
 * offers favorite, web page, info and share actions. The arguments give the beach code, name,
 * province, group and an optional image URL. onActivityCreated reads them, sets the star from the
 * stored favorite of type 3, starts loader 0 and loads the picture through Picasso, sized to the
 * screen width. onLoadFinished either keeps the forecast and passes it to the adapter, or clears
 * the adapter and shows an error dialog that carries the web page URL. The info and share actions
 * read the forecast field.
 */
package com.pelsafen.weather.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.pelsafen.core.BeachUrls;
import com.pelsafen.core.favorites.FavoriteItem;
import com.pelsafen.core.model.BeachForecast;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.AlertResult;
import com.pelsafen.weather.data.FavoritesManager;
import com.pelsafen.weather.data.LoadError;
import com.pelsafen.weather.util.BeachShare;
import com.pelsafen.weather.util.ErrorDialog;
import com.pelsafen.weather.util.FavoriteUtils;
import com.pelsafen.weather.util.InfoDialog;
import com.pelsafen.weather.util.ShareLauncher;
import com.pelsafen.weather.util.ToastUtils;
import com.pelsafen.weather.view.BeachListAdapter;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Fragmento que muestra la predicción de la costa seleccionada en
 * la lista.
 */
public class PlayaFragment extends ListFragment
		implements LoaderCallbacks<AlertResult>, RefreshListener {

	/** Código de la zona */
	private String codigo;
	/** Nombre de la zona */
	private String nombre;
	/** Código de la provincia */
	private String codigoPadre;
	/** Nombre de la provincia */
	private String nombrePadre;
	/** Grupo de la zona */
	private String grupo;
	/** Url de la imagen de la playa */
	private String imagenPlaya;
	/** Indica si el favorito está almacenado a día de hoy */
	private boolean favorito;
	
	/**
	 * Null until onCreateOptionsMenu; setFavorite only stores the flag until then.
	 */
	private MenuItem menuFavorito;
	/** Adaptador que construye la lista con los resultados obtenidos */
	private BeachListAdapter adapter;
	/**
	 * Only inflated when the arguments hold the "imagenPlaya" key.
	 */
	private ImageView imagenAltura;
	private ExpandableListView lVistaPredicciones;

	private MenuRefresher menuRefresher;
	private boolean recargando;
	/**
	 * Last successful forecast. A failed load clears the adapter but leaves this value, so info
	 * and share still use the previous forecast.
	 */
	private BeachForecast forecast;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lVistaPredicciones = (ExpandableListView) inflater.inflate(
				R.layout.predicciones_playa, container, false);
		
		// Only the presence of the key is checked here; the footer itself is added later, only
		// when the URL read from the arguments is not null.
		if((getArguments() != null
				&& getArguments().containsKey("imagenPlaya"))) {
			// Inflated with the list as parent but not attached, so layout parameters fit the list
			// and addFooterView can add it later.
			imagenAltura = (ImageView) inflater.inflate(R.layout.imagen_playa,
					lVistaPredicciones, false);
		}
		
		return lVistaPredicciones;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle arguments = getArguments();
		if (arguments != null) {
			codigo = arguments.getString("codigoExtra");
			nombre = arguments.getString("nombreExtra");
			grupo = arguments.getString("grupoExtra");
			nombrePadre = arguments.getString("nombrePadreExtra");
			codigoPadre = arguments.getString("codigoPadreExtra");
			imagenPlaya = arguments.getString("imagenPlaya");

			FavoriteItem item = FavoritesManager.getInstance(getActivity())
					.getFavorite(3, codigo);

			setFavorite((item == null ? 0 : item.getId()) > 0);

			// The load starts before the adapter below is created; onLoadFinished relies on the
			// adapter existing by then.
			loadData(false);
		}

		adapter = new BeachListAdapter(getActivity());
		
		if(imagenPlaya != null) {
			// The footer is added before setAdapter further down, which older list views require.
			lVistaPredicciones.addFooterView(imagenAltura);
			
			RequestCreator loader = Picasso.with(getActivity()).load(imagenPlaya);
			
			// 20 dp converted to pixels and rounded; at density 2 this gives 40.5, which becomes
			// 40.
			int margen = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
            
			Point size = new Point();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			// getSize exists from API 13, so older devices use the deprecated getWidth and
			// getHeight. A missing method at run time falls back the same way.
			if (Build.VERSION.SDK_INT < 13) {
				size.x = display.getWidth();
				size.y = display.getHeight();
			} else {
				try {
					display.getSize(size);
				} catch (NoSuchMethodError e) {
					size.x = display.getWidth();
					size.y = display.getHeight();
				}
			}
			
            // Narrow screens keep a 500:324 ratio. For example, a 720 px screen at density 2 gives
            // width 680 and height 680*324/500 = 440.64, which becomes 440. Widths of 800 or more
            // get a fixed height of 518.
            int imageWidth = size.x - margen;
            if (imageWidth < 800) {
                int imageHeight = (int) ((double) imageWidth * 324D / 500D);
                loader.resize(imageWidth, imageHeight);
            } else {
                loader.resize(imageWidth, 518);
            }
            // centerCrop fills the exact resized box and crops whatever exceeds it.
            loader.centerCrop();
            loader.into(imagenAltura);
		}

		lVistaPredicciones.setAdapter(adapter);
		// Long clicks on list items are handled by the adapter.
		lVistaPredicciones
				.setOnItemLongClickListener(adapter);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.tiempo, menu);
		
		MenuItem actualizar = menu.findItem(R.id.menu_actualizar);
		if (actualizar != null) {
			menuRefresher = new MenuRefresher(actualizar, this);
		}

		// Applies a refreshing state that began before the menu existed.
		setRefreshing(recargando);
		
		menuFavorito = menu.findItem(R.id.menu_favorito);
		// Only the true case is applied; otherwise the item keeps the icon it was inflated with.
		if(favorito) {
			setFavorite(true);
		}
	}
	
	@Override
	public final void onRefresh(int mTipo) {
		loadData(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retorno = true;
		FragmentActivity activity = getActivity();
		// With no activity or view, the action is reported as not handled.
		if(activity == null || getView() == null) {
			retorno = false;
		} else if (item.getItemId() == R.id.menu_favorito) {
			FavoritesManager favManager = FavoritesManager.getInstance(activity);
			
			FavoriteItem fav = new FavoriteItem();
			fav.setCodigo(codigo);
			fav.setNombre(nombre);
			fav.setGrupo(grupo);
			fav.setCodigoPadre(codigoPadre);
			fav.setNombrePadre(nombrePadre);
			fav.setTipo(3);
			
			setFavorite(FavoriteUtils.toggleFavorite(activity, favManager, fav));
		} else if (item.getItemId() == R.id.menu_aemet) {
			String host = BeachUrls.getUrl(codigo, true);
			
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(host));
			startActivity(intent);
		} else if(item.getItemId() == R.id.menu_info) {
			if(forecast != null) {
				String titulo = nombre;
				
				String provinciaNombre = nombrePadre;
				BeachForecast tiempo = forecast;
				
				String mensaje;
				StringBuilder builder = new StringBuilder();
				
				// Without a province name only the no-data message is shown.
				if(provinciaNombre == null || tiempo == null) {
					builder.append(activity.getString(R.string.sin_datos));
				} else {
					builder.append(activity.getString(R.string.info_provincia, provinciaNombre));
					builder.append("\n");
					
					// The municipality line is added only when it differs from the province name.
					if(!provinciaNombre.equals(tiempo.getMunicipality())) {
						builder.append(activity.getString(R.string.info_playa_municipio, tiempo.getMunicipality()));
						builder.append("\n");
					}
				
					builder.append(activity.getString(R.string.info_actualizado, tiempo.getLastUpdate()));
				}
				
				mensaje = builder.toString();
				
				InfoDialog.show(activity, titulo, mensaje);
			}
		} else if(item.getItemId() == R.id.menu_compartir) {
			if(forecast == null) {
				ToastUtils.showMessage(activity, R.string.error_no_datos_compartir);
			} else {
				String sky = BeachUrls.getUrl(codigo, false);
				
				ShareLauncher.share(
						activity,
						new BeachShare(activity, sky, forecast));
			}
		} else {
			retorno = super.onOptionsItemSelected(item);
		}
        return retorno;
	}
	
	/**
	 * Hides the list while loading and shows it afterwards, but only once the refresh menu item
	 * exists.
	 */
	private void setRefreshing(boolean refrescando) {
		this.recargando = refrescando;
		if(menuRefresher != null && getActivity() != null) {
			menuRefresher.setRefreshing(refrescando);
			try {
				setListShown(!refrescando);
			} catch (Exception e) {
				//ignoramos problemas con el ciclo de vida del Activity
			}
		}
	}
	
	/**
	 * Any running loader 0 is replaced, so a refresh discards a load already in progress.
	 */
	private void loadData(boolean recargar) {
		Bundle args = new Bundle();
		args.putBoolean("recargar", recargar);
		getLoaderManager().restartLoader(0, args, this);
	}
	
	private void setFavorite(boolean favorite) {
		favorito = favorite;
		
		int icono = favorito ? R.drawable.ic_action_star_on
				: R.drawable.ic_action_star;
		
		if(menuFavorito != null) {
			menuFavorito.setIcon(icono);
		}
	}

	@Override
	public Loader<AlertResult> onCreateLoader(int id, Bundle args) {
		setRefreshing(true);
		return new BeachLoader(getActivity(), codigo, args.getBoolean("recargar"));
	}
	
	@Override
	public void onLoadFinished(Loader<AlertResult> loader, AlertResult data) {
		setRefreshing(false);
		
		// A null result is reported with LoadError(3, null); otherwise the result's own error is
		// shown with a link to the web page.
		if(data == null || data.getData() == null) {
			adapter.setForecast(null);
			
			String url = BeachUrls.getUrl(codigo, true);
			LoadError error = data == null ? new LoadError(3, null) : data.getError();
			ErrorDialog.show(getActivity(), error, url);
		} else {
			forecast = (BeachForecast) data.getData();
			adapter.setForecast((BeachForecast) data.getData());
		}
	}
	@Override
	public void onLoaderReset(Loader<AlertResult> loader) {
		// On reset only the refreshing state is stopped; the adapter and the forecast field keep
		// their data.
		setRefreshing(false);
	}
}
