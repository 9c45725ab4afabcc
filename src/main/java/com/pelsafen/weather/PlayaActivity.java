/*
 * Beach forecasts: a PlaceListFragment browses provinces and their beaches, and a
 * BeachForecastFragment shows the chosen beach, both in R.id.contenido. An intent carrying a beach
 * code, name, parent code and parent name skips the list and opens that forecast, with the image
 * looked up in WeatherDatabase. Back walks from forecast to list to the list's root before
 * finishing, except with the "ver_favorito" action, where it finishes at once. notFavorite is
 * passed to up navigation.
 */
package com.pelsafen.weather;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.BeachForecastFragment;
import com.pelsafen.weather.fragments.PlaceListFragment;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.view.AdFragmentActivity;

/**
 * Prediccion meteorológica de las playas
 * 
 * <p>Aplicación con el pronóstico del tiempo para playas.
 * Se muestra la lista de provincias y playas de cada provincia.</p>
 * 
 *
 */
public class PlayaActivity extends AdFragmentActivity implements PlaceListFragment.OnPlaceSelectedListener {

	/**
	 * Indica si la actividad se ha abierto desde favoritos
	 */
	private boolean isFavorite;

	/**
	 * Indica si se ha abierto directamente el detalle de una playa sin venir de favoritos
	 */
	private boolean notFavorite;
	
	@Override
	public void onPlaceSelected(final String codigoPlaya, final String nombrePlaya, final String grupoPlaya, final String codigoParent, final String nombreParent, final String imagenPlaya) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(nombrePlaya);
		final FragmentManager fm = getSupportFragmentManager();

        // Create fragment to show
        Fragment f = new BeachForecastFragment();

        // micro paso de parametros
        Bundle arguments = new Bundle();
        // onBackPressed reuses this argument bundle, with these keys, when it rebuilds the list
        // from the forecast.
        arguments.putString("codigoExtra", codigoPlaya);
        arguments.putString("nombreExtra", nombrePlaya);
        arguments.putString("grupoExtra", grupoPlaya);
        arguments.putString("codigoPadreExtra", codigoParent);
        arguments.putString("nombrePadreExtra", nombreParent);
        arguments.putString("imagenPlaya", imagenPlaya);
        f.setArguments(arguments);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.contenido, f);
        // State loss is allowed, so a call after the state is saved does not throw, but the swap
        // may be lost.
        ft.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.contenido);
		// Favorites always finish on Back, and so does an empty container.
		if (isFavorite || fragment == null) {
			finish();
		} else if (fragment instanceof PlaceListFragment) {
			PlaceListFragment placeFragment = (PlaceListFragment)fragment;
			// While hasParent reports true, Back calls showRootLevel and reload(false) on the
			// list; only at the top level does it finish.
			if (placeFragment.hasParent()) {
				placeFragment.showRootLevel();
				placeFragment.reload(false);
			} else {
				finish();
			}
		} else if (fragment instanceof BeachForecastFragment) {
        	getSupportActionBar().setTitle(R.string.provincias);
			Fragment newFragment = new PlaceListFragment();
        	if (fragment.getArguments() != null) {
        		// The forecast's arguments (beach and parent codes and names, group, image) are
        		// handed to the new list.
        		newFragment.setArguments(fragment.getArguments());
        	}
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.replace(R.id.contenido, newFragment);
        	ft.commit();
        } else {
			finish();
		}
	}
 
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	if (getIntent() != null) {
    		isFavorite = "ver_favorito".equals(getIntent().getAction());
            String codigoPlaya = getIntent().getStringExtra("codigoExtra");
            String nombrePlaya = getIntent().getStringExtra("nombreExtra");
            String grupoPlaya = getIntent().getStringExtra("grupoExtra");
            String codigoParent = getIntent().getStringExtra("codigoPadreExtra");
            String nombreParent = getIntent().getStringExtra("nombrePadreExtra");
            // The group extra is optional; the other four must all be present to open a beach
            // directly.
            if (codigoPlaya != null && nombrePlaya != null && codigoParent != null && nombreParent != null) {
            	// Set before the savedInstanceState check, so it is recomputed from the intent on
            	// recreation too.
            	notFavorite = !isFavorite;
            	if (savedInstanceState == null) {
            		// The image is read from the WeatherDatabase singleton by beach code; it is
            		// not an intent extra.
            		onPlaceSelected(codigoPlaya, nombrePlaya, grupoPlaya, codigoParent, nombreParent, WeatherDatabase.getInstance(this).getBeachImage(codigoPlaya));
            		return;
            	}
            }
    	}

    	// Reached on a first launch without full extras, and on every recreation; the title is
    	// then fixed below from the restored fragment if needed.
    	getSupportActionBar().setTitle(R.string.provincias);
		final FragmentManager fm = getSupportFragmentManager();
		final Fragment mainFragment = fm.findFragmentById(R.id.contenido);
		if (mainFragment == null) {
	        Fragment f = new PlaceListFragment();
	
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(R.id.contenido, f);
	        ft.commit();
		} else if (mainFragment instanceof BeachForecastFragment && mainFragment.getArguments() != null) {
			getSupportActionBar().setTitle(mainFragment.getArguments().getString("nombreExtra"));
		}
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			AppNavigation.navigateUp(this, notFavorite, 0);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
