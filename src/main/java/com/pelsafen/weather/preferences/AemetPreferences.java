package com.pelsafen.weather.preferences;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Callbacks that AemetPreferenceFragment asks of its host activity.
 */
public interface AemetPreferences {

	void bindFavoriteList(ListPreference principal, ListPreference favorito);

	void bindAlarmPreferences(Preference time, Preference repeat);

	void onPreferenceSelected(String key);
}
