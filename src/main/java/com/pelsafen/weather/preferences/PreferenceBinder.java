/*
 * Attaches change listeners to preferences. The favorite start list follows the choice in the
 * start list, and the alarm time and repeat preferences reschedule the daily alarm check.
 * bindFavoriteList fills the favorite list once from the current start value, then refills it on
 * every change. updateFavoriteEntries reads favorites from WeatherDatabase and sets the entries,
 * values, summary and enabled state. Both binders do nothing when either preference is null.
 */
package com.pelsafen.weather.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import app.forecast.model.Location2;

import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.services.CheckAlarmsService;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.FavoritosFragment;
import com.pelsafen.weather.helper.TextNormalizer;

import java.util.List;

public class PreferenceBinder {

	/**
	 * Returns favoriteList as given, even when nothing was bound.
	 */
	ListPreference bindFavoriteList(final Context context,
			final ListPreference principal,
			final ListPreference favoriteList) {
		if (principal != null && favoriteList != null) {
			updateFavoriteEntries(context, principal.getValue(), favoriteList);

			principal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The listener runs before the new value is stored, so the new value is passed
					// in explicitly rather than read back from principal. Returning true accepts
					// the change.
					updateFavoriteEntries(context, (String) newValue, favoriteList);
					return true;
				}
			});
		}

		return favoriteList;
	}

	private void updateFavoriteEntries(Context context, String newValue, ListPreference favoriteList) {
		int selection = TextNormalizer.parseIntOrZero(newValue);

		// Only start value 3 enables the favorite list. Any other value disables it, shows the
		// not-selected summary and resets the stored value to "0".
		if (selection != 3) {
			favoriteList.setEnabled(false);
			favoriteList.setSummary(R.string.favorito_no_seleccionado);
			favoriteList.setValue("0");
		} else {
			List<Location2> favorites = WeatherDatabase
					.getInstance(context)
					.getFavorites();

			// With a null or empty favorites list, the favorite list is disabled and its value is
			// reset to "0" as well.
			if (favorites == null || favorites.isEmpty()) {
				favoriteList.setEnabled(false);
				favoriteList.setSummary(R.string.no_hay_favoritos);
				favoriteList.setValue("0");
			} else {
				favoriteList.setEnabled(true);
				// selection is reused here to hold the stored favorite position.
				selection = TextNormalizer.parseIntOrZero(favoriteList.getValue());

				final String[] labels = new String[favorites.size()];
				final String[] values = new String[favorites.size()];
				boolean found = false;
				int i = 0;

				// Each label reads "name (category)". Each value is the favorite's position as a
				// string, so position 4 is stored as "4" and compared with a stored selection of
				// 4.
				for (Location2 location : favorites) {
					labels[i] = String.format("%s (%s)",
							location.getName(),
							context.getString(FavoritosFragment.getCategoryName(location.getType())));
					values[i] = location.getPosition().toString();

					if (selection == location.getPosition()) {
						favoriteList.setSummary(labels[i]);
						found = true;
					}

					i++;
				}

				favoriteList.setEntries(labels);
				favoriteList.setEntryValues(values);

				// When no favorite has the stored position, for example after a deletion or while
				// the value is "0", the first favorite becomes both the value and the summary.
				if (!found) {
					favoriteList.setSummary(labels[0]);
					favoriteList.setValue(values[0]);
				}

				// Set again on every refresh, so the listener always uses the current labels and
				// values. A new value that matches no entry leaves the summary unchanged.
				favoriteList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						for (int i = 0; i < values.length; i++) {
							if (values[i].equals(newValue)) {
								preference.setSummary(labels[i]);
								break;
							}
						}

						return true;
					}
				});
			}
		}
	}

	/**
	 * A change to either preference reschedules the daily check, once the new value is saved.
	 */
	void bindAlarmPreferences(final Context context, Preference time, Preference repeat) {
		if (time != null && repeat != null) {
			// One listener is shared by both preferences and always accepts the change.
			Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The value is saved after this returns, so the check is scheduled afterwards
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main thread once the change listener has returned.
							CheckAlarmsService.scheduleDailyCheck(context);
						}
					});
					return true;
				}
			};

			time.setOnPreferenceChangeListener(listener);
			repeat.setOnPreferenceChangeListener(listener);
		}
	}

}
