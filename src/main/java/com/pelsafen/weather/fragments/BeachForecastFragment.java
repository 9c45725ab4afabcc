/*
 * Shows a beach forecast in an expandable list, with an optional photo added as a list footer, and
 * menu actions for favorites, the web forecast, an info dialog and sharing. onCreateView inflates
 * the list and, when the arguments carry an image key, the image view. onActivityCreated then
 * reads the place fields from the arguments, sets the star from the favorites table, starts loader
 * 0 and attaches the adapter. The loader fetches through the application's cache off the main
 * thread. onLoadFinished either stores the forecast for the menu actions and hands it to the
 * adapter, or clears the adapter and shows an error dialog.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.weather.ForecastClient;
import app.weather.model.Forecast;
import app.forecast.model.Location2;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.AlarmStatus;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.ForecastShareText;
import com.pelsafen.weather.helper.InfoDialogs;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.helper.ShareDialogs;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.BeachForecastAdapter;

import app.core.format.ResultLoader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class BeachForecastFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<CacheResult<Forecast>>, ActionButton.OnActionClickListener {

	private ActionButton refreshHelper;
	private boolean loading;
	private BeachForecastAdapter forecastAdapter;

	private String placeCode;
	private String placeName;
	private String groupName;
	private String parentName;
	private String parentCode;
	private String imageUrl;
	private boolean isFavorite;
	private MenuItem favoriteItem;

	private ExpandableListView expListView;
	private ImageView beachImage;

	private Forecast forecast;

	/**
	 * Calls cacheProvider.loadBeach on a background thread; reload is passed through unchanged,
	 * false on first display and true when started from the refresh button.
	 */
	static class BeachForecastLoader extends ResultLoader<CacheResult<Forecast>> {
		private AemetCache cacheProvider;
		private boolean reload;
		private String placeCode;

		public BeachForecastLoader(Activity activity, String placeCode, boolean reload) {
			super(activity);

			TiempoAemetApplication app = (TiempoAemetApplication) activity.getApplication();
			cacheProvider = app.getAemetCache();

			this.placeCode = placeCode;
			this.reload = reload;
		}

		@Override
		public CacheResult<Forecast> loadInBackground() {
			return cacheProvider.loadBeach(placeCode, reload);
		}
	}

	/**
	 * Loads the photo at imageUrl, resized to the screen width minus a 20dp margin and
	 * center-cropped into beachImage.
	 */
	private void loadBeachImage() {

		RequestCreator request = Picasso.with(getActivity()).load(imageUrl);

		// Converts 20dp to pixels, with +0.5 rounding to the nearest pixel before the int cast.
		int margin = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);

		Point size = new Point();
		Display display = getActivity().getWindowManager().getDefaultDisplay();

        // Display.getSize exists from API 13 on; the catch covers a runtime without it, and older
        // APIs use the width and height getters directly.
        if(Build.VERSION.SDK_INT >= 13) {
        	try {
				display.getSize(size);
			} catch (NoSuchMethodError ignore) {
				// Fall back to the deprecated display size getters
				@SuppressWarnings("deprecation")
				int width = display.getWidth();
				size.x = width;

				@SuppressWarnings("deprecation")
				int height = display.getHeight();
				size.y = height;
			}
        } else {
        	@SuppressWarnings("deprecation")
			int width = display.getWidth();
			size.x = width;

			@SuppressWarnings("deprecation")
			int height = display.getHeight();
			size.y = height;
        }

		int w = size.x - margin;
        int h = 518;

        // Widths of 800 px or more keep the fixed 518 px height; narrower ones scale by 324/500.
        // Example: a 720 px screen at density 2 gives margin 40, w 680 and h (int)(324*1.36)=440.
        if(w<800) {
        	h = (int) (324 * (w / 500d));
        }

        request.resize(w, h);
        request.centerCrop();

        request.into(beachImage);
	}

	/**
	 * The flag is stored even when no menu exists yet, so onCreateOptionsMenu can apply the right
	 * icon later.
	 */
	private void updateFavoriteIcon(boolean isFavorite) {
		this.isFavorite = isFavorite;

		int resIconId = isFavorite? R.drawable.ic_action_star_on : R.drawable.ic_action_star;
		if(favoriteItem!=null) {
			favoriteItem.setIcon(resIconId);
		}
	}

	/**
	 * restartLoader drops any running load for id 0 and builds a new one through onCreateLoader,
	 * which reads the recargar flag from this bundle.
	 */
	private void reloadForecast(boolean reload) {
		Bundle args = new Bundle();
		args.putBoolean("recargar", reload);

		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// Without arguments no place is known, so neither the star state nor a load is started.
		Bundle args = getArguments();
		if(args!=null) {
			placeCode = args.getString("codigoExtra");
			placeName = args.getString("nombreExtra");
			groupName = args.getString("grupoExtra");
			parentName = args.getString("nombrePadreExtra");
			parentCode = args.getString("codigoPadreExtra");
			imageUrl = args.getString("imagenPlaya");

			WeatherDatabase helper = WeatherDatabase.getInstance(getActivity());
			// A favorite counts as set only when its stored position is above zero;
			// getFavoritePosition returns 0 when no entry exists.
			updateFavoriteIcon(getFavoritePosition(helper) > 0);

			reloadForecast(false);
		}

		forecastAdapter = new BeachForecastAdapter(getActivity(), null);

		// imageUrl is non-null only when the image key was present, which is also when
		// onCreateView inflated beachImage. The footer goes in before setAdapter, which older
		// ListView versions require.
		if(imageUrl!=null) {
			expListView.addFooterView(beachImage);
			loadBeachImage();
		}

		expListView.setAdapter(forecastAdapter);
		expListView.setOnItemLongClickListener(forecastAdapter);
	}

	@Override
	public Loader<CacheResult<Forecast>> onCreateLoader(int id, Bundle args) {
		setLoading(true);

		// args is never null here, because reloadForecast always passes a bundle.
		return new BeachForecastLoader(getActivity(), placeCode, args.getBoolean("recargar"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.tiempo, menu);

		MenuItem item = menu.findItem(R.id.menu_actualizar);
		if(item!=null) {
			refreshHelper = new ActionButton(item, this);
		}

		// Reapplies the stored flag, because a load may have started before this menu and
		// refreshHelper existed.
		setLoading(loading);

		favoriteItem = menu.findItem(R.id.menu_favorito);
		if(isFavorite) {
			updateFavoriteIcon(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.predicciones_playa, container, false);
		expListView = (ExpandableListView) view;

		// beachImage stays null when the arguments have no image key.
		if(getArguments()!=null && getArguments().containsKey("imagenPlaya")) {
			beachImage = (ImageView) inflater.inflate(R.layout.imagen_playa, expListView, false);
		}

		return view;
	}

	@Override
	public void onLoaderReset(Loader<CacheResult<Forecast>> loader) {
		setLoading(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Activity activity = getActivity();
		// Menu actions need both a host activity and a view; otherwise the item is reported as
		// unhandled.
		if(activity==null || getView()==null) {
			return false;
		}

		if(item.getItemId() == R.id.menu_favorito) {

			WeatherDatabase helper = WeatherDatabase.getInstance(activity);

			Location2 location = new Location2();
			location.setKey(placeCode);
			location.setName(placeName);
			location.setGroup(groupName);
			location.setParentCode(parentCode);
			location.setParentName(parentName);
			// Code 3 must match the one used by getFavoritePosition, or the star would not find this
			// entry again.
			location.setType(3);

			// The state returned by toggleFavorite becomes the new star state.
			isFavorite = AppNavigation.toggleFavorite(getActivity(), helper, location);
			updateFavoriteIcon(isFavorite);

			return true;
		}
		else if(item.getItemId() == R.id.menu_aemet) {
			String urlPrediccion = ForecastClient.beachUrl(placeCode);
			AppNavigation.openCustomTabFromFragment(this, urlPrediccion);
			return true;
		}
		else if(item.getItemId() == R.id.menu_info) {
			// With no forecast loaded yet, nothing is shown, but the item still counts as handled.
			if(forecast!=null) {
				CharSequence message = InfoDialogs.formatBeachInfo(activity, parentName, forecast);
				DialogUtils.showSimpleMessage(activity, placeName, message);
			}
			return true;
		}
		else if(item.getItemId() == R.id.menu_compartir) {
			if(forecast==null) {
				MessageUtils.showSnackbar(getView(), R.string.error_no_datos_compartir);
			}
			else {
				String playaUrl = ForecastClient.beachUrl(placeCode);
				ForecastShareText shareDialog = new ForecastShareText(activity, playaUrl, forecast);
				ShareDialogs.show(activity, shareDialog);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAction(int id) {
		reloadForecast(true);
	}

	/**
	 * The flag is always recorded, but the button and list change only once the menu's refresh
	 * button exists and the fragment is attached. The list is hidden while loading.
	 */
	public void setLoading(boolean loading) {

		this.loading = loading;

		if(refreshHelper!=null && getActivity()!=null) {
			refreshHelper.setLoading(loading);

			try {
				// Failures while the list is not available are ignored
				setListShown( !loading );
			} catch (Exception ignore) {}
		}
	}

	/**
	 * Returns the stored position of this beach's favorite entry of type 3, or 0 when there is
	 * none.
	 */
	private int getFavoritePosition(WeatherDatabase helper) {
		Location2 location = helper.findFavorite(3, placeCode);

		if(location==null) {
			return 0;
		}
		return location.getPosition();
	}

	@Override
	public void onLoadFinished(Loader<CacheResult<Forecast>> loader, CacheResult<Forecast> result) {
		setLoading(false);

		// A null result is reported as new AlarmStatus(3, null); otherwise the result's own error
		// is shown. The forecast field is not cleared, so info and share still use the last
		// successful load.
		if(result==null || result.getData()==null) {
			forecastAdapter.setForecast(null);

			String weatherUrl = ForecastClient.beachUrl(placeCode);
			AlarmStatus error = result==null? new AlarmStatus(3, null) : result.getError();
			InfoDialogs.showErrorDialog(getActivity(), error, weatherUrl);
		}
		else {
			forecast = result.getData();
			forecastAdapter.setForecast( result.getData() );
		}
	}
}
