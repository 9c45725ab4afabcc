/*
 * Hosts a search screen that puts either a locality list or a weather map fragment into the
 * content container, chosen by an integer search type taken from saved state or the launching
 * intent. When a fragment asks for the current position, the activity requests location
 * permissions and starts location updates. On the first fix it stops the updates and hands the
 * location to a background task that reverse-geocodes it and looks up the nearest station. The
 * station, or an error message, is then routed through displayResult to whichever fragment
 * currently occupies the container.
 */
package com.pelsafen.weather;

import app.core.format.AppLogger;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pelsafen.weather.callback.UpdateListener;
import com.pelsafen.weather.fragments.LocalityListFragment;
import com.pelsafen.weather.fragments.WeatherMapFragment;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.location.GeocoderUtil;
import com.pelsafen.weather.location.Station;
import com.pelsafen.weather.view.AdFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Actividad donde se realiza la búsqueda por localidades o mapa.
 */
public class TiempoBusquedaActivity extends AdFragmentActivity implements UpdateListener, GeocoderUtil.LocationUpdateListener {

	/**
	 * Search mode: 0 and 2 show the locality list, with 2 also asking it to load by location, and
	 * 1 shows the map; any other value adds no fragment. It is restored from onSaveInstanceState
	 * on recreation.
	 */
	private int searchType;
	/**
	 * Latest geocoding task, kept so that an older run can be cancelled and detached when a new
	 * fix arrives or the activity is destroyed.
	 */
	private GeocodeLocationTask locationTask;
	
	/**
	 * Forwards the selected locality unchanged as four string extras under these keys and opens
	 * TiempoActivity.
	 */
	@Override
	public void onLocalitySelected(String code, String name, String parent, String parentName) {
		Intent intent = new Intent(this, TiempoActivity.class);
		intent.putExtra("codigoExtra", code);
		intent.putExtra("nombreExtra", name);
		intent.putExtra("codigoPadreExtra", parent);
		intent.putExtra("nombrePadreExtra", parentName);
		startActivity(intent);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.ad_content;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onProviderDisabled(String provider) {
		// Reports the disabled location with a null station to the current fragment, then stops
		// listening so that no later fix starts geocoding.
		displayResult(R.string.localizacion_desactivada, null);
		GeocoderUtil.removeLocationUpdates(this, this);
	}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onLocationUnavailable() {
		// The same null-station path as a disabled provider, but with the no-connection message,
		// which is also logged.
		displayResult(R.string.error_no_connection, null);
		AppLogger.getInstance().error("LocalidadesFragment", getString(R.string.error_no_connection));
	}
	
	@Override
	public void onLocationRequested() {	
		
		// Both coarse and fine permissions are requested. The rationale callback just continues
		// the request, so no explanation is shown before the system prompt.
		Dexter.withActivity(this)
				.withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
				.withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						token.continuePermissionRequest();
					}

					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						// proceed if at least one permission was granted
						if (report.getGrantedPermissionResponses() != null && !report.getGrantedPermissionResponses().isEmpty()) {
							checkLocationProviders();
						} else {
							// When both permissions are denied, a snackbar offers a retry action
							// that runs this whole permission request again.
							MessageUtils.showSnackbarAction(findViewById(R.id.contenido), R.string.localizacion_necesaria, R.string.reintentar,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										TiempoBusquedaActivity.this.onLocationRequested();
									}
								});
						}
					}
				})
				.check();
	}
	
	/**
	 * Registers for location updates and gets back the provider used. A GPS provider only adds a
	 * warning snackbar. A null provider leads to a dialog that either opens the system location
	 * settings or reports disabled location.
	 */
	void checkLocationProviders() {
		String provider = GeocoderUtil.requestLocationUpdates(this, this);
		if (provider != null) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				MessageUtils.showSnackbar(findViewById(R.id.contenido), R.string.error_location_GPS);
			}
		} else {
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Passes a null station to the fragment, exactly as a provider being switched
					// off does.
					displayResult(R.string.localizacion_desactivada, null);
				}
			};
			DialogUtils.showMessage(this, getString(R.string.warning_title),
					getString(R.string.error_location_providers), false, positiveListener, negativeListener);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Defaults to mode 0 without focus. Saved state takes priority over the intent, and the
		// focus flag is read only from the intent.
		searchType = 0;
		boolean searchFocus = false;

		if (savedInstanceState != null && savedInstanceState.containsKey("tipoBusqueda")) {
			searchType = savedInstanceState.getInt("tipoBusqueda");
		} else if (getIntent() != null && getIntent().getExtras() != null) {
			searchType = getIntent().getIntExtra("tipoBusqueda", 0);
			searchFocus = getIntent().getBooleanExtra("searchFocus", false);
		}
			
		// Fragments are added only on first creation; after recreation the FragmentManager
		// restores the previous fragment itself.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			
			if (searchType == 0 || searchType == 2) {
				Fragment localidadFragment = new LocalityListFragment();
				
				// The two argument flags are exclusive: type 2 gets carga_localizacion, and type 0
				// gets search_focus only when the intent asked for it.
				if (searchType == 2) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("carga_localizacion", true);
					localidadFragment.setArguments(bundle);					
				} else if (searchType == 0 && searchFocus) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("search_focus", true);
					localidadFragment.setArguments(bundle);
				}

				fragmentManager.beginTransaction().replace(R.id.contenido, localidadFragment).commit();
				
			} else if (searchType == 1) {
				Fragment mapaFragment = new WeatherMapFragment();
				fragmentManager.beginTransaction().replace(R.id.contenido, mapaFragment).commit();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a running task and clears its weak reference, so onPostExecute finds no activity
		// and skips all UI work.
		if (locationTask != null) {
			if (locationTask.getStatus() == AsyncTask.Status.RUNNING && !locationTask.isCancelled()) {
				locationTask.cancel(true);
			}
			locationTask.detachActivity();
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Any previous task is cancelled and detached so that its stale result cannot overwrite
		// the new one.
		if (locationTask != null) {
			if (locationTask.getStatus() == AsyncTask.Status.RUNNING && !locationTask.isCancelled()) {
				locationTask.cancel(true);
			}
			locationTask.detachActivity();
		}
		locationTask = new GeocodeLocationTask(this);
		locationTask.execute(location);
		
		// Updates are removed right after the first fix, so each location request yields a single
		// geocoding run.
		GeocoderUtil.removeLocationUpdates(this, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
	        case android.R.id.home:
	            AppNavigation.navigateUp(this, false, 0);
	            return true;
	        
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the search type is saved, because the fragment arguments are not rebuilt after
		// recreation.
		outState.putInt("tipoBusqueda", searchType);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		// Location tracking stops while the screen is hidden; updates resume only through another
		// checkLocationProviders call.
		GeocoderUtil.removeLocationUpdates(this, this);
		super.onStop();
	}
	
	/**
	 * Muestra el resultado de la búsqueda mediante localización.
	 * 
	 * @param messageResourceId	Identificador de recurso de mensaje en caso de error
	 * @param station Contiene información de la localidad selecionada
	 */
	protected void displayResult(int messageResourceId, Station station) {
		// A message id of 0 means no snackbar. For example, a successful lookup arrives as (0,
		// station), and a failed one as (localizacion_desconocido, null).
		if (messageResourceId != 0) {
			MessageUtils.showSnackbar(findViewById(R.id.contenido), messageResourceId);
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contenido);
		// If the container holds neither fragment type, the result is dropped.
		if (fragment instanceof LocalityListFragment) {
			((LocalityListFragment) fragment).onLocationFound(station);
		} else if (fragment instanceof WeatherMapFragment) {
			((WeatherMapFragment) fragment).moveToStation(station);
		}
	}
	
	/**
	 * Holds the activity only through a weak reference, so a pending geocode does not keep a
	 * destroyed activity alive.
	 */
	static class GeocodeLocationTask extends AsyncTask<Location, Void, Station> {
		
		private WeakReference<TiempoBusquedaActivity> activityRef;
		
		public GeocodeLocationTask(TiempoBusquedaActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		void detachActivity() {
			activityRef.clear();
		}
		
		@Override
		protected Station doInBackground(Location... location) {
			// The activity is needed here as the context for both geocoder calls; if it is gone or
			// the location is null, the task returns null.
			TiempoBusquedaActivity activity = activityRef.get();
			Station station = null;
			
			if (location[0] != null && activity != null) {
				Address address = GeocoderUtil.findAddress(activity, location[0].getLatitude(), location[0].getLongitude());
				
				String localidad = null;
				// The locality name is passed only as a hint and stays null when reverse geocoding
				// finds no address.
				if (address != null) {
					localidad = address.getLocality();
				}
				
				station = GeocoderUtil.findNearestStation(activity, location[0].getLatitude(), location[0].getLongitude(), localidad);
			}
			
			return station;
		}
		
		@Override
		protected void onPostExecute(Station station) {
			TiempoBusquedaActivity activity = activityRef.get();
			
			// A detached or collected activity means the result is silently discarded.
			if (activity != null) {
				if (station == null) {
					activity.displayResult(R.string.localizacion_desconocido, null);
				} else {
					activity.displayResult(0, station);
				}
			}
		}
	}

}
