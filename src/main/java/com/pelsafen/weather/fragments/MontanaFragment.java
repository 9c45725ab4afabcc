/*
 * Shows one mountain zone's forecast in a tabbed pager and offers favorite, share, refresh and
 * web-page actions for it. onCreateView finds the pager and tab strip, and onActivityCreated binds
 * a MountainPagerAdapter to them. It then reads the zone code and name from the arguments, sets
 * the star from the stored favorite of type 4 and starts loader 0 without forcing a reload. The
 * refresh action restarts the same loader with "recargar" true. onCreateLoader marks the menu as
 * refreshing, and showForecast clears that mark and passes the result, or null on reset, to the
 * adapter. The favorito and recargando fields keep state that is set before the menu exists, so
 * onCreateOptionsMenu can apply it later.
 */
package com.pelsafen.weather.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelsafen.core.MountainUrls;
import com.pelsafen.core.favorites.FavoriteItem;
import com.pelsafen.core.model.mountain.MountainForecast;
import com.pelsafen.weather.R;
import com.pelsafen.weather.data.FavoritesManager;
import com.pelsafen.weather.util.FavoriteUtils;
import com.pelsafen.weather.util.MountainShare;
import com.pelsafen.weather.util.ShareLauncher;
import com.pelsafen.weather.util.ToastUtils;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;
import com.pelsafen.weather.view.SlidingTabLayout;

/**
 * Fragmento que muestra la predicción meteorológica de la montaña seleccionada en
 * la lista.
 */
public class MontanaFragment extends Fragment
		implements LoaderCallbacks<MountainForecast>, RefreshListener {

	/** Código de la zona */
	private String codigo;
	/** Nombre de la zona */
	private String nombre;
	/** Indica si el favorito está almacenado a día de hoy */
	private boolean favorito;
	
	/**
	 * Null until onCreateOptionsMenu runs; setFavorite checks for that and only stores the flag
	 * until then.
	 */
	private MenuItem menuFavorito;
	private SlidingTabLayout mTabs;
	private ViewPager viewPager;

	/** Adaptadores mediante los cuáles se cargarán las listas. */
	private MountainPagerAdapter mAdapter;
	/**
	 * Null until the menu is inflated and only set when the refresh item exists, so setRefreshing
	 * must tolerate null.
	 */
	private MenuRefresher menuRefresher;
	/**
	 * Last refreshing state, kept so it can be applied to the menu when the menu is created after
	 * a load has already started.
	 */
	private boolean recargando;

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
		
		mAdapter = new MountainPagerAdapter(getActivity());

		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(0);

		mTabs.setViewPager(viewPager);
		
		Bundle args = getArguments();
		// Without arguments codigo stays null, no load starts, and onRefresh then does nothing
		// because of its own codigo check.
		if(args != null) {
			codigo = args.getString("codigoExtra");
			nombre = args.getString("nombreExtra");
			
			// A stored favorite counts only when its id is greater than zero; a missing item is
			// treated as id 0, so not a favorite.
			FavoriteItem item = FavoritesManager.getInstance(getActivity())
					.getFavorite(4, codigo);
			
			setFavorite((item == null ? 0 : item.getId()) > 0);

			Bundle arguments = new Bundle();
			arguments.putBoolean("recargar", false);
			// restartLoader discards any existing loader 0 and builds a new one through
			// onCreateLoader with these arguments.
			getLoaderManager().restartLoader(0, arguments, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.actualizar_fav, menu);
		
		MenuItem actualizar = menu.findItem(R.id.menu_actualizar);
		if (actualizar != null) {
			menuRefresher = new MenuRefresher(actualizar, this);
		}
		
		menuFavorito = menu.findItem(R.id.menu_favorito);
		// Only the true case is applied; when favorito is false the item keeps the icon it was
		// inflated with.
		if(favorito) {
			setFavorite(true);
		}
		if(recargando) {
			setRefreshing(true);
		}
	}
	
	@Override
	public final void onRefresh(int mTipo) {
		if(codigo != null) {
			Bundle args = new Bundle();
			args.putBoolean("recargar", true);
			getLoaderManager().restartLoader(0, args, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retorno = true;
		if (item.getItemId() == R.id.menu_favorito) {
			FavoritesManager favManager = FavoritesManager.getInstance(getActivity());
			
			FavoriteItem fav = new FavoriteItem();
			fav.setCodigo(codigo);
			fav.setNombre(nombre);
			fav.setTipo(4);
			
			setFavorite(FavoriteUtils.toggleFavorite(getActivity(), favManager, fav));
		} else if (item.getItemId() == R.id.menu_compartir) {
			// Sharing needs a loaded forecast with a prediction; otherwise a toast reports that
			// there is nothing to share.
			MountainForecast prediccion = mAdapter.getForecast();
			if (prediccion == null || prediccion.getPrediction() == null) {
				ToastUtils.showMessage(getActivity(), R.string.error_no_datos_compartir);
			} else {
				// Built with false here, while the browser action below passes true for the same
				// zone code.
				String url = MountainUrls.getUrl(codigo, false);
				
				ShareLauncher.share(
						getActivity(),
						new MountainShare(getActivity(), url, nombre, prediccion));
			}
		} else if (item.getItemId() == R.id.menu_aemet) {
			String url = MountainUrls.getUrl(codigo, true);
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			startActivity(intent);
		} else {
			retorno = super.onOptionsItemSelected(item);
		}
        return retorno;
	}
	
	/**
	 * Always stores the flag, but updates the menu only once a refresher exists and the fragment
	 * is attached to an activity.
	 */
	private void setRefreshing(boolean refrescando) {
		this.recargando = refrescando;
		if(menuRefresher != null && getActivity() != null) {
			menuRefresher.setRefreshing(refrescando);
		}
	}
	/**
	 * The icon is only changed when the menu item exists; onCreateOptionsMenu applies the stored
	 * flag later.
	 */
	private void setFavorite(boolean favorite) {
		favorito = favorite;
		
		int icono = favorito ? R.drawable.ic_action_star_on
				: R.drawable.ic_action_star;
		
		if(menuFavorito != null) {
			menuFavorito.setIcon(icono);
		}
	}

	@Override
	public Loader<MountainForecast> onCreateLoader(int id, Bundle args) {
		// Both callers pass a Bundle that holds "recargar", which is forwarded to the loader as
		// its reload flag.
		setRefreshing(true);
		return new MountainLoader(getActivity(), codigo, args.getBoolean("recargar"));
	}

	@Override
	public void onLoadFinished(Loader<MountainForecast> loader, MountainForecast data) {
		showForecast(data);
	}
	@Override
	public void onLoaderReset(Loader<MountainForecast> loader) {
		showForecast(null);
	}

	/**
	 * Shared by onLoadFinished and onLoaderReset; on reset the null forecast is handed to the
	 * adapter.
	 */
	private void showForecast(MountainForecast data) {
		setRefreshing(false);
		if (mAdapter != null) {
			mAdapter.setForecast(data);
		}
	}
}
