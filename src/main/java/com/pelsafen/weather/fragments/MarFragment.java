package com.pelsafen.weather.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelsafen.core.favorites.FavoriteItem;
import com.pelsafen.core.model.MarineForecast;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.FavoritesManager;
import com.pelsafen.weather.util.FavoriteUtils;
import com.pelsafen.weather.util.MarineShare;
import com.pelsafen.weather.util.ShareLauncher;
import com.pelsafen.weather.util.ToastUtils;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;
import com.pelsafen.weather.view.SlidingTabLayout;

/**
 * Fragmento que muestra la predicción meteorológica de la Mar
 */
public class MarFragment extends Fragment
		implements LoaderCallbacks<MarineForecast>, RefreshListener {

	/** Grupo de la predicción */
	private String grupo;
	/** Código de la área */
	private String codigoPadre;
	/** código de la zona */
	private String codigo;
	/** Nombre de la zona */
	private String nombre;
	/** Indica si el favorito almacenado a día de hoy */
	private boolean favorito;
	private MarinePagerAdapter mAdapter;
	private SlidingTabLayout mTabs;
	
	private MenuItem menuFavorito;
	private MenuRefresher menuRefresher;
	private boolean recargando;
	private ViewPager viewPager;
	
	/**
	 * Método estático que construye el fragmento por defecto. <br/>
	 * Los argumentos necesarios para utilizar este método son:
	 * {@link Bundle#putString(String, String)}} con nombre de clave grupoExtra
	 * que indica el nombre del Grupo de las costas. (p.e. Islas Baleares)
	 * {@link Bundle#putString(String, String)}} con nombre de clave codigoExtra
	 * que indica la zona de la costa seleccionada. (p.e. Alcudia-Pollensa)
	 * {@link Bundle#putString(String, String)}} con nombre de clave nombreExtra
	 * que indica el nombre de la zona de la costa seleccionada. (p.e. Alcudia-Pollensa)
	 * @param grupo grupo de la Mar
	 * @param codigo código de la Mar
	 * @param nombre nombre de la Mar
	 * @return MarFragment para mostrar el fragmento.
	 */
	public static MarFragment newInstance(String grupo, String codigo,
	                                      String nombre) {
		// Without a parent area the fragment shows three pages, and buildUrl uses the zone-only
		// query.
		return createWithArguments(grupo, null, codigo, nombre);
	}

	/**
	 * Método estático que constuye el fragmento con la información del área padre de la que forma parte
	 * Los argumentos necesarios para utilizar este método son:
	 * {@link Bundle#putString(String, String)}} con nombre de clave grupoExtra
	 * que indica el nombre del Grupo de las costas. (p.e. Islas Baleares)
	 * {@link Bundle#putString(String, String)}} con nombre de clave codigoPadreExtra
	 * que indica el área de la que forma parte. (p.e. Cataluña)
	 * {@link Bundle#putString(String, String)}} con nombre de clave codigoExtra
	 * que indica la zona de la costa seleccionada. (p.e. Mataró-Palamós)
	 * {@link Bundle#putString(String, String)}} con nombre de clave nombreExtra
	 * que indica el nombre de la zona de la costa seleccionada. (p.e. Mataró-Palamós)
	 * @param codigoPadre área de la que forma parte la costa
	 * @return MarFragment para mostrar el fragmento
	 */
	public static MarFragment newInstanceWithParent(String grupo,
	    String codigoPadre, String codigo, String nombre) {
		return createWithArguments(grupo, codigoPadre, codigo, nombre);
	}

	/**
	 * Shared builder for both factories. The parent code key is written only when it is non-null,
	 * so onActivityCreated reads it back as null and takes the three-page, zone-only path.
	 */
	private static MarFragment createWithArguments(String grupo,
	    String codigoPadre, String codigo, String nombre) {

		MarFragment fragment = new MarFragment();

		Bundle arguments = new Bundle();
		arguments.putString("grupoExtra", grupo);
		arguments.putString("codigoExtra", codigo);
		arguments.putString("nombreExtra", nombre);
		if(codigoPadre != null) {
			arguments.putString("codigoPadreExtra", codigoPadre);
		}
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.texto, container, false);

		viewPager = (ViewPager)parentView.findViewById(R.id.view_pager);
		mTabs = (SlidingTabLayout)parentView.findViewById(R.id.sliding_tabs);
		
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle arguments = getArguments();
		if(arguments != null) {
			grupo = arguments.getString("grupoExtra");
			codigoPadre = arguments.getString("codigoPadreExtra");
			codigo = arguments.getString("codigoExtra");
			nombre = arguments.getString("nombreExtra");
		}
		
		// Three pages for a zone alone and two when a parent area is given. An empty parent code
		// counts as absent, the same rule buildUrl applies.
		int numPages = 3;
		if(!TextUtils.isEmpty(codigoPadre)) {
			numPages = 2;
		}
		mAdapter = new MarinePagerAdapter(getActivity(), numPages);

		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(0);

		mTabs.setViewPager(viewPager);
		
		// Without a zone code, neither the favourite lookup nor the first load runs, and the pager
		// stays without a forecast.
		if(codigo != null) {
			FavoriteItem item = FavoritesManager.getInstance(getActivity())
					.getFavorite(6, codigo);
			
			// A stored favourite counts only with an id above zero. A missing item reads as 0, so
			// it is not a favourite.
			setFavorite((item == null ? 0 : item.getId()) > 0);

			Bundle args = new Bundle();
			// The first load asks for no forced refresh; only reload passes true. Restarting
			// loader 0 replaces any load already running under that id.
			args.putBoolean("recargar", false);
			getLoaderManager().restartLoader(0, args, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actualizar_fav, menu);
		
		MenuItem actualizar = menu.findItem(R.id.menu_actualizar);
		if (actualizar != null) {
			menuRefresher = new MenuRefresher(actualizar, this);
		}
		menuFavorito = menu.findItem(R.id.menu_favorito);
		
		// The menu can be built after onActivityCreated has already set the favourite and loading
		// state, so the stored flags are replayed onto the new items.
		setFavorite(favorito);
		
		setRefreshing(recargando);
	}
	
	@Override
	public final void onRefresh(int mTipo) {
		Bundle args = new Bundle();
		args.putBoolean("recargar", true);
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retorno = true;
		if (item.getItemId() == R.id.menu_favorito) {
			FavoritesManager favManager = FavoritesManager.getInstance(getActivity());
			
			FavoriteItem fav = new FavoriteItem();
			fav.setCodigo(codigo);
			fav.setNombre(nombre);
			fav.setCodigoPadre(codigoPadre);
			fav.setGrupo(grupo);
			fav.setTipo(6);
			
			setFavorite(FavoriteUtils.toggleFavorite(getActivity(), favManager, fav));
		} else if (item.getItemId() == R.id.menu_compartir) {
			// There is nothing to share until a forecast with a body has been loaded, so a message
			// is shown instead.
			MarineForecast prediccion = mAdapter == null ? null : mAdapter.getForecast();
			if (prediccion == null || prediccion.getForecast() == null) {
				ToastUtils.showMessage(getActivity(), R.string.error_no_datos_compartir);
			} else {
				String[] datos = {
						prediccion.getTitle(),
						prediccion.getIssued(),
						prediccion.getValidity(),
						prediccion.getWarnings(),
						prediccion.getSituation(),
						prediccion.getForecast(),
						prediccion.getOutlook(),
						prediccion.getAreaForecast(),
						prediccion.getNotes()
				};
				
				// Null or empty fields are skipped, and each kept field ends with a newline. For
				// example, title "A" and forecast "B" with every other field empty give "A\nB\n".
				StringBuilder text = new StringBuilder();
				for(int i = 0; i < datos.length; i++) {
					String dato = datos[i];
					if (!TextUtils.isEmpty(dato)) {
						text.append(dato);
						text.append("\n");
					}
				}
				
				String url = buildUrl(false);
				
				ShareLauncher.share(
						getActivity(),
						new MarineShare(getActivity(), url, nombre, text.toString()));
			}
		} else if (item.getItemId() == R.id.menu_aemet) {
			String url = buildUrl(true);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} else {
			retorno = super.onOptionsItemSelected(item);
		}
        return retorno;
	}
	
	/**
	 * The flag is stored even when there is no menu yet, so onCreateOptionsMenu can replay it. The
	 * menu item is touched only while attached to an activity.
	 */
	private void setRefreshing(boolean refrescando) {
		this.recargando = refrescando;
		if(menuRefresher != null && getActivity() != null) {
			menuRefresher.setRefreshing(refrescando);
		}
	}
	/**
	 * The state is stored first and the icon is updated only once the menu item exists.
	 */
	private void setFavorite(boolean favorite) {
		favorito = favorite;
		
		int icono = favorito ? R.drawable.ic_action_star_on
				: R.drawable.ic_action_star;
		
		if(menuFavorito != null) {
			menuFavorito.setIcon(icono);
		}
	}
	
	/**
	 * true gives the mobile page opened by menu_aemet, and false gives the page put into shared
	 * text. With a parent the query also carries the area, for example area=P&zona=Z.
	 */
	private String buildUrl( boolean wap) {
		String hostUrls = wap ? "http://www.aemet.es/es/movil/maritima" : "http://www.aemet.es/es/eltiempo/prediccion/maritima";
		
		String url;
		if(TextUtils.isEmpty(codigoPadre)) {
			url = hostUrls + "?opc1=0&opc2=0&zona=" + codigo;
		} else {
			url = hostUrls + "?opc1=1&opc2=martot&opc3=1&area=" + codigoPadre + "&zona=" + codigo;
		}
		
		return url;
	}

	@Override
	public Loader<MarineForecast> onCreateLoader(int id, Bundle args) {
		// Every new loader turns the refresh indicator on, and showForecast turns it off again on
		// finish or reset.
		setRefreshing(true);
		return new MarineLoader(getActivity(), codigoPadre, codigo, args.getBoolean("recargar"));
	}
	@Override
	public void onLoadFinished(Loader<MarineForecast> loader, MarineForecast data) {
		showForecast(data);
	}
	@Override
	public void onLoaderReset(Loader<MarineForecast> loader) {
		// On reset the adapter gets null, so it drops the forecast delivered by the loader being
		// destroyed.
		showForecast(null);
	}

	private void showForecast(MarineForecast data) {
		setRefreshing(false);
		if (mAdapter != null) {
			mAdapter.setForecast(data);
		}
	}
}
