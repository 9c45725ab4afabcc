/*
 * Location helpers that register and unregister a LocationUpdateListener, pick a weather station
 * near a coordinate, reverse-geocode a coordinate to an address, and compute great-circle
 * distances. requestLocationUpdates first checks the network, then picks a provider and registers
 * the listener; removeLocationUpdates must later be given the same listener instance.
 * findNearestStation prefers a candidate whose locality name matches an administrative-area name,
 * which is rewritten through the static CITY_ALIASES table, and otherwise falls back to the
 * smallest distance. findAddress retries the Geocoder up to three times and keeps the first result
 * that has both a sub-admin area and a locality.
 */
package com.pelsafen.weather.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;

import app.core.format.AppLogger;

import com.pelsafen.weather.cache.ConnectionException;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.TextNormalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Capa de servicio de localización que reúne la lógica de la app basada en
 * posición (actualización GPS/red, búsqueda de la estación meteorológica más
 * cercana y geocodificación de direcciones postales).
 */
public class GeocoderUtil {

	/**
	 * Both keys and values pass through normalizeForSearch, so a normalized area name can be
	 * looked up and replaced directly by pickClosestStation.
	 */
	private static final Map<String, String> CITY_ALIASES = new HashMap<>();

	private static final String TAG = "GeocoderUtil";

	static {
		CITY_ALIASES.put(TextNormalizer.normalizeForSearch("Guipúzcoa"), TextNormalizer.normalizeForSearch("Gipuzkoa"));
		CITY_ALIASES.put(TextNormalizer.normalizeForSearch("Vizcaya"), TextNormalizer.normalizeForSearch("Bizkaia"));
		CITY_ALIASES.put(TextNormalizer.normalizeForSearch("Baleares"), TextNormalizer.normalizeForSearch("Illes Balears"));
		CITY_ALIASES.put(TextNormalizer.normalizeForSearch("Gerona"), TextNormalizer.normalizeForSearch("Girona"));
		CITY_ALIASES.put(TextNormalizer.normalizeForSearch("Bilbo"), TextNormalizer.normalizeForSearch("Bilbao"));
		CITY_ALIASES.put(TextNormalizer.normalizeForSearch("Santurce"), TextNormalizer.normalizeForSearch("Santurtzi"));
	}

	/**
	 * Interfaz de LocationListener que añade una notificación cuando la ubicación
	 * no está disponible.
	 */
	public interface LocationUpdateListener extends LocationListener {
		void onLocationUnavailable();
	}

	/**
	 * Selecciona el proveedor óptimo y registra el listener en el LocationManager.
	 * Devuelve el proveedor registrado, o null si no se pudo registrar.
	 */
	public static String requestLocationUpdates(Context context, LocationUpdateListener myLocationListener) {
		String provider = null;
		try {
			// If this throws ConnectionException, no provider is looked up: the listener receives
			// onLocationUnavailable and the method returns null.
			AppNavigation.ensureNetwork(context);
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// Passing true restricts the match to enabled providers, so null here means no enabled
			// provider fits the criteria.
			String bestProvider = locationManager.getBestProvider(criteria, true);
			// The fallback checks all providers, enabled or not, preferring network over GPS. A
			// disabled pick then fails the enabled check below, and the method returns null
			// without notifying the listener.
			if (bestProvider == null) {
				List<String> providers = locationManager.getAllProviders();
				if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
					bestProvider = LocationManager.NETWORK_PROVIDER;
				} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
					bestProvider = LocationManager.GPS_PROVIDER;
				}
			}
			if (bestProvider != null && locationManager.isProviderEnabled(bestProvider)) {
				try {
					// A minimum time and distance of 0 ask for every fix the provider delivers.
					// Without a Looper argument, callbacks go to the calling thread's Looper, so
					// the calling thread needs one.
					locationManager.requestLocationUpdates(bestProvider, 0, 0, myLocationListener);
					provider = bestProvider;
				} catch (SecurityException e) {
					AppLogger.getInstance().warn(TAG, e);
				}
			}
		} catch (ConnectionException e) {
			myLocationListener.onLocationUnavailable();
		}
		return provider;
	}

	public static void removeLocationUpdates(Context context, LocationUpdateListener myLocationListener) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.removeUpdates(myLocationListener);
		} catch (SecurityException e) {
			AppLogger.getInstance().warn(TAG, e);
		}
	}

	/**
	 * Candidates come from nearestLocalities. A name match against adminLevel3 takes precedence
	 * over distance; only when adminLevel3 is null or nothing matches is the smallest getDistance
	 * chosen. An empty candidate set yields null.
	 */
	public static Station findNearestStation(Context context, double latitude, double longitude, String adminLevel3) {
		WeatherDatabase dbHelper = WeatherDatabase.getInstance(context);
		Collection<Station> lstSation = dbHelper.nearestLocalities(latitude, longitude, 5);

		Station nearest = null;
		if (adminLevel3 != null) {
			nearest = pickClosestStation(lstSation, adminLevel3);
		}
		if (nearest == null) {
			float minDistance = Float.MAX_VALUE;
			for (Station station : lstSation) {
				// The strict comparison keeps the first station on a distance tie.
				if (station.getDistance() < minDistance) {
					minDistance = station.getDistance();
					nearest = station;
				}
			}
		}
		return nearest;
	}

	public static Address findAddress(Context context, double latitude, double longitude) {
		// Requests results in a Spanish locale, so returned area and locality names are
		// Spanish-language where the service provides them.
		Geocoder geocoder = new Geocoder(context, new Locale("es", "ES"));

		List<Address> addresses = getFromLocationWithRetry(geocoder, latitude, longitude);
		if (addresses != null) {
			for (Address addr : addresses) {
				String subAdminArea = addr.getSubAdminArea();
				String locality = addr.getLocality();
				if (subAdminArea == null || locality == null) {
					continue;
				}
				return addr;
			}
		}
		return null;
	}

	/**
	 * Distancia ortodrómica en millas entre dos coordenadas (haversine).
	 * Orden de los argumentos: (latitud1, longitud1, latitud2, longitud2).
	 */
	public static float distanceMiles(double lat1, double lon1, double lat2, double lon2) {
		// With these constants, two points one degree of latitude apart on the same meridian give
		// c ≈ 0.017453 and about 69.09 miles.
		final double EARTH_RADIUS_MILES = 3958.75;
		final double dLat = Math.toRadians(lat2 - lat1);
		final double dLon = Math.toRadians(lon2 - lon1);
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// The atan2 form of haversine stays well-conditioned for both very close and nearly
		// opposite points.
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (float) (EARTH_RADIUS_MILES * c);
	}

	private static List<Address> getFromLocationWithRetry(Geocoder geocoder, double latitude, double longitude) {
		// The loop stops at the first call that returns a list, even an empty one. Exceptions are
		// logged and retried, and null is returned if all three attempts fail.
		final int MAX_RETRIES = 3;
		List<Address> addresses = null;
		int retries = 0;
		while (retries < MAX_RETRIES && addresses == null) {
			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 3);
			} catch (Exception e) {
				AppLogger.getInstance().error(TAG, e.getMessage());
			}
			retries++;
		}
		return addresses;
	}

	/**
	 * Dos nombres de provincia coinciden si uno contiene al otro.
	 */
	private static boolean namesMatch(String target, String candidate) {
		if (target == null || candidate == null) {
			return false;
		}
		// Substring test in either direction: for example, "girona" and "girona capital" match
		// whichever is the target.
		return candidate.contains(target) || target.contains(candidate);
	}

	/**
	 * Selecciona la estación de {@code lstSation} cuya provincia coincide con {@code adminLevel3}.
	 * Si hay varias y ninguna coincide exactamente, elige la de longitud de nombre más parecida.
	 */
	private static Station pickClosestStation(Collection<Station> lstSation, String adminLevel3) {
		if (lstSation == null || lstSation.isEmpty()) {
			return null;
		}

		List<Station> stations = new ArrayList<>();
		List<String> provinces = new ArrayList<>();
		String normalizedAdmin = TextNormalizer.normalizeForSearch(adminLevel3);
		// The alias is applied after normalization, so any spelling that normalizes to a key is
		// redirected to the alternative name.
		if (CITY_ALIASES.containsKey(normalizedAdmin)) {
			normalizedAdmin = CITY_ALIASES.get(normalizedAdmin);
		}
		for (Station station : lstSation) {
			// The match is made against each station's locality name, normalized the same way as
			// the area name.
			String normalizedProvince = TextNormalizer.normalizeForSearch(station.getLocalityName());
			if (namesMatch(normalizedAdmin, normalizedProvince)) {
				stations.add(station);
				provinces.add(normalizedProvince);
			}
		}
		if (stations.isEmpty()) {
			return null;
		}
		if (stations.size() == 1) {
			return stations.get(0);
		}
		// An exact name match wins and ends the loop; otherwise the smallest length difference
		// wins, with ties keeping the earlier entry. Example: for area "girona" (6 letters) and
		// matches "girona nord" (11) and "x girona" (8), the differences are 5 and then 2, so
		// index 1 is chosen.
		int idx = 0;
		int minDiff = Integer.MAX_VALUE;
		for (String province : provinces) {
			if (province.equals(normalizedAdmin)) {
				// indexOf returns the first occurrence, so when names repeat, the first station
				// with that name is chosen.
				idx = provinces.indexOf(province);
				break;
			} else if (Math.abs(province.length() - normalizedAdmin.length()) < minDiff) {
				idx = provinces.indexOf(province);
				minDiff = Math.abs(province.length() - normalizedAdmin.length());
			}
		}
		return stations.get(idx);
	}

}
