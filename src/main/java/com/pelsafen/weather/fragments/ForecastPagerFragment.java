/*
 * Shows a mountain forecast on two pager pages with tabs, plus refresh, favorite, share and
 * web-link menu actions. Page 0 holds the text layers and a table of markers, and page 1 holds the
 * snow text. onCreateView finds the pager and tab strip. onActivityCreated attaches an adapter
 * that starts in a loading state, reads the place from the arguments and starts loader 0. The
 * loader returns only the Panel data, and showForecast passes it to the adapter, which rebuilds
 * both pages. The adapter's Panel is also what the share action reads.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.weather.MountainForecastClient;
import app.forecast.bulletin.ForecastText;
import app.forecast.bulletin.Marker2;
import app.forecast.bulletin.Panel;
import app.forecast.model.Location2;
import app.core.format.ResultLoader;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.helper.ShareDialogs;
import com.pelsafen.weather.helper.TextShareDialog;
import com.pelsafen.weather.helper.WeatherFormatter;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.SlidingTabLayout;

import java.util.List;

/**
 * A fragment showing a mountain forecast in a pager with two tabs.
 */
public class ForecastPagerFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Panel>, ActionButton.OnActionClickListener {

	private ForecastPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private SlidingTabLayout slidingTabs;

	private ActionButton refreshHelper;
	private MenuItem favoriteItem;

	private String placeCode;
	private String placeName;

	private boolean isFavorite;
	/**
	 * Kept so that a menu created after a load began can still show the refresh state.
	 */
	private boolean loading;

	/**
	 * Loads off the main thread through the application's cache and keeps only the CacheResult's
	 * data, so the fragment gets a Panel or null with no error details.
	 */
	static class ForecastLoader extends ResultLoader<Panel> {

		private AemetCache cacheProvider;
		private boolean reload;
		private String placeCode;

		ForecastLoader(Activity activity, String placeCode, boolean reload) {
			super(activity);

			TiempoAemetApplication app = (TiempoAemetApplication) activity.getApplication();
			cacheProvider = app.getAemetCache();

			this.placeCode = placeCode;
			this.reload = reload;
		}

		@Override
		public Panel loadInBackground() {
			CacheResult<Panel> result = cacheProvider.loadMountain(placeCode, reload);
			return result.getData();
		}
	}

	@Override
	public void onAction(int id) {
		// Refresh is ignored until a place code has been read from the arguments.
		if(placeCode!=null) {
			Bundle args = new Bundle();
			args.putBoolean("recargar", true);

			getLoaderManager().restartLoader(0, args, this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The adapter exists before any load starts and shows its loading text until the first
		// setForecast.
		pagerAdapter = new ForecastPagerAdapter(getActivity(), null);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		slidingTabs.setViewPager(viewPager);

		Bundle args = getArguments();
		if(args!=null) {
			placeCode = args.getString("codigoExtra");
			placeName = args.getString("nombreExtra");

			WeatherDatabase helper = WeatherDatabase.getInstance(getActivity());
			// A favorite counts as set only when getFavoritePosition returns a position above
			// zero.
			updateFavoriteIcon(getFavoritePosition(helper) > 0);

			Bundle loaderArgs = new Bundle();
			loaderArgs.putBoolean("recargar", false);

			// restartLoader starts a fresh load each time the activity is created, instead of
			// reusing an earlier loader's result.
			getLoaderManager().restartLoader(0, loaderArgs, this);
		}
	}

	@Override
	public Loader<Panel> onCreateLoader(int id, Bundle args) {

		setLoading(true);
		// args is never null here, because both callers pass a bundle with recargar.
		return new ForecastLoader(getActivity(), placeCode, args.getBoolean("recargar"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.actualizar_fav, menu);

		MenuItem updateItem = menu.findItem(R.id.menu_actualizar);
		if(updateItem!=null) {
			refreshHelper = new ActionButton(updateItem, this);
		}

		favoriteItem = menu.findItem(R.id.menu_favorito);
		if(isFavorite) {
			updateFavoriteIcon(true);
		}

		// Only a pending load is reapplied, so the button shows loading when it was created
		// mid-load.
		if(loading) {
			setLoading(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.texto, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		slidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

		return view;
	}

	@Override
	public void onLoaderReset(Loader<Panel> loader) {
		// A reset is handled like an empty load: showForecast(null) marks loading done and
		// switches the pages to their no-forecast text.
		onLoadFinished(loader, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.menu_favorito) {

			WeatherDatabase helper = WeatherDatabase.getInstance(getActivity());

			Location2 location = new Location2();
			location.setKey(placeCode);
			location.setName(placeName);
			// Code 4 must match the one used by getFavoritePosition, or the star would not find this
			// entry again.
			location.setType(4);

			isFavorite = AppNavigation.toggleFavorite(getActivity(), helper, location);
			updateFavoriteIcon(isFavorite);

			return true;
		}
		else if(item.getItemId() == R.id.menu_compartir) {

			Panel panel = pagerAdapter.getForecast();
			// Sharing needs at least one primary layer; a panel with only snow text or markers
			// gets the no-data message.
			if(panel!=null && panel.getPrimaryLayers()!=null && !panel.getPrimaryLayers().isEmpty()) {

				String mountainUrl = MountainForecastClient.mountainUrl(placeCode);
				TextShareDialog shareDialog = new TextShareDialog(getActivity(), mountainUrl, placeName, panel);
				ShareDialogs.show(getActivity(), shareDialog);
			}
			else {
				MessageUtils.showSnackbar(getView(), R.string.error_no_datos_compartir);
			}

			return true;
		}
		else if(item.getItemId() == R.id.menu_aemet) {
			String urlPrediccion = MountainForecastClient.mountainUrl(placeCode);
			AppNavigation.openCustomTabFromFragment(this, urlPrediccion);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void updateFavoriteIcon(boolean isFavorite) {
		this.isFavorite = isFavorite;

		int resIconId = isFavorite? R.drawable.ic_action_star_on : R.drawable.ic_action_star;
		if(favoriteItem!=null) {
			favoriteItem.setIcon(resIconId);
		}
	}

	/**
	 * Only the refresh button reflects loading. During a refresh the pages keep the previous
	 * Panel, because the adapter's loading text appears only before the first setForecast.
	 */
	protected void setLoading(boolean loading) {
		this.loading = loading;

		if(refreshHelper!=null && getActivity()!=null) {
			refreshHelper.setLoading(loading);
		}
	}

	protected void showForecast(Panel forecast) {
		setLoading(false);
		// The null check covers a result delivered while no adapter has been created.
		if(pagerAdapter!=null) {
			pagerAdapter.setForecast(forecast);
		}
	}

	/**
	 * Returns the stored position of this place's favorite entry of type 4, or 0 when there is
	 * none.
	 */
	private int getFavoritePosition(WeatherDatabase helper) {
		Location2 location = helper.findFavorite(4, placeCode);

		if(location==null) {
			return 0;
		}
		return location.getPosition();
	}

	@Override
	public void onLoadFinished(Loader<Panel> loader, Panel forecast) {
		showForecast(forecast);
	}

	/**
	 * Builds both pages from one Panel. forecastLoading starts true and is cleared by the first
	 * setForecast, even one with null; after that, each page shows data or the no-forecast text.
	 */
	static class ForecastPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private Panel forecast;
		/**
		 * Indices match pager positions: 0 for the layered forecast, 1 for the snow text.
		 */
		final String[] pageTitles = new String[2];
		private boolean forecastLoading;

		public ForecastPagerAdapter(Context context, Panel forecast) {

			pageTitles[0] = context.getString(R.string.meteorologica);
			pageTitles[1] = context.getString(R.string.nivologica);

			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.forecast = forecast;
			this.forecastLoading = true;
		}

		public void setForecast(Panel forecast) {
			this.forecast = forecast;
			this.forecastLoading = false;

			// Together with getItemPosition returning POSITION_NONE, this makes the pager destroy
			// and re-create both pages from the new Panel.
			notifyDataSetChanged();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout;
			// While loading, both positions use the plain text layout, so page 0 also shows the
			// loading message.
			if(position==1 || forecastLoading) {
				layout = inflater.inflate(R.layout.prediccion_texto, container, false);

				TextView predictionText = (TextView) layout.findViewById(R.id.texto);
				if( forecastLoading ) {
					predictionText.setText(R.string.cargando_prediccion);
				}
				else if( forecast!=null && forecast.getSnowText()!=null ) {
					predictionText.setText(forecast.getSnowText());
				} else {
					predictionText.setText(R.string.sin_prediccion);
				}
			} else {

				layout = inflater.inflate(R.layout.prediccion_montana, container, false);

				TextView predictionPrimary = (TextView) layout.findViewById(R.id.prediccion);
				// Missing or empty primary layers show the no-forecast text, while missing
				// secondary layers or markers hide their views.
				if( forecast==null || forecast.getPrimaryLayers()==null || forecast.getPrimaryLayers().isEmpty() ) {
					predictionPrimary.setText(R.string.sin_prediccion);
				}
				else {
					SpannableStringBuilder message = buildHighlightedText(forecast.getPrimaryLayers());
					predictionPrimary.setText(message);
				}

				TextView predictionSecondary = (TextView) layout.findViewById(R.id.atmosfera);
				if( forecast==null || forecast.getSecondaryLayers()==null || forecast.getSecondaryLayers().isEmpty() ) {
					predictionSecondary.setVisibility(View.GONE);
				}
				else {
					SpannableStringBuilder message = buildHighlightedText(forecast.getSecondaryLayers());

					predictionSecondary.setVisibility(View.VISIBLE);
					predictionSecondary.setText(message);
				}

				ViewGroup temperaturesContainer = (ViewGroup) layout.findViewById(R.id.temperaturas);

				if( forecast==null || forecast.getMarkers()==null || forecast.getMarkers().isEmpty() ) {
					temperaturesContainer.setVisibility(View.GONE);
				}
				else {
					temperaturesContainer.setVisibility(View.VISIBLE);

					// Each marker adds one row with name, altitude, minimum and maximum, and the
					// two thermal-sensation values, all formatted by WeatherFormatter.
					for(Marker2 marker : forecast.getMarkers()) {
						View rowView = inflater.inflate(R.layout.prediccion_montana_fila, temperaturesContainer, false);

						TextView textViewRow = (TextView) rowView.findViewById(R.id.nombre);
						textViewRow.setText( marker.getName() );

						textViewRow = (TextView) rowView.findViewById(R.id.altitud);
						textViewRow.setText( WeatherFormatter.formatMeters( marker.getAltitude() ) );

						textViewRow = (TextView) rowView.findViewById(R.id.minima);
						textViewRow.setText( WeatherFormatter.formatDegrees( marker.getMinimum() ) );

						textViewRow = (TextView) rowView.findViewById(R.id.minima_st);
						textViewRow.setText( WeatherFormatter.formatDegrees( marker.getMinimumThermalSensation() ) );

						textViewRow = (TextView) rowView.findViewById(R.id.maxima);
						textViewRow.setText( WeatherFormatter.formatDegrees( marker.getMaximum() ) );

						textViewRow = (TextView) rowView.findViewById(R.id.maxima_st);
						textViewRow.setText( WeatherFormatter.formatDegrees( marker.getMaximumThermalSensation() ) );

						temperaturesContainer.addView(rowView);
					}
				}
			}

		    container.addView(layout);

			return layout;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// Without POSITION_NONE, pages already created would keep the text of the old Panel
			// after notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its root view, which instantiateItem both adds and returns.
			return view == object;
		}

		public Panel getForecast() {
			return forecast;
		}

		/**
		 * Joins the entries that have both a header and text into bold header, newline, text, with
		 * a newline between entries. Example: (A,"x") and (B,"y") give "A\nx\nB\ny", with bold
		 * over 0–1 and 4–5.
		 */
		SpannableStringBuilder buildHighlightedText(List<ForecastText> predictionForecastList) {

			SpannableStringBuilder predictionText = new SpannableStringBuilder();

			for(ForecastText predictionForecast : predictionForecastList) {

				if(TextUtils.isEmpty(predictionForecast.getHeader()) ||
						TextUtils.isEmpty(predictionForecast.getText())) {
					continue;
				}

				int start = predictionText.length();
				if(start>0) {
					predictionText.append("\n");
					// Moves start past the separator, so the bold span covers only the header.
					start++;
				}

				predictionText.append(predictionForecast.getHeader());
				predictionText.setSpan( new StyleSpan(Typeface.BOLD), start,
										start+predictionForecast.getHeader().length(),
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
				predictionText.append("\n").append(predictionForecast.getText());
			}

			return predictionText;
		}

	}
}
