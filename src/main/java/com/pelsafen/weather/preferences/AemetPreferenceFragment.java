/*
 * Shows one preference screen, chosen by the "pref" argument: either a menu whose items report
 * their key to the host, or one of four category screens loaded from XML. The host activity must
 * implement AemetPreferences. onAttach casts the host into callbacks and onDetach clears it.
 * onCreate loads the XML and wires the menu clicks. onActivityCreated, which runs later, asks the
 * host to bind the favorite list on the main screen, or the alarm time and repeat preferences on
 * the services screen.
 */
package com.pelsafen.weather.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.pelsafen.weather.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AemetPreferenceFragment extends PreferenceFragment {

	/** The fragment's current callback object. */
	AemetPreferences callbacks;

	/**
	 * Set in onCreate and read again in onActivityCreated, so both steps act on the same screen.
	 */
	String category;

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Runs after onCreate has added the XML, so findPreference can see the keys of the chosen
		// screen.
		if ("com.pelsafen.weather.preferences.PRINCIPAL".equals(category)) {
			ListPreference principal = (ListPreference) findPreference("inicio_key");
			ListPreference favorito = (ListPreference) findPreference("inicio_favorito_key");

			// Link Favorite
			callbacks.bindFavoriteList(principal, favorito);

		} else if ("com.pelsafen.weather.preferences.SERVICIOS".equals(category)) {
			Preference timePreference = findPreference("alarm_time_key");
			Preference repeatPreference = findPreference("alarm_repeat_key");

			// Link Alarm Time
			callbacks.bindAlarmPreferences(timePreference, repeatPreference);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement AemetPreferences.
		callbacks = (AemetPreferences) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments, the category is the MENU key. A bundle without "pref" gives null, and
		// that also falls through to the menu branch below.
		category = getArguments() == null
				? "com.pelsafen.weather.preferences.MENU"
				: getArguments().getString("pref");

		if ("com.pelsafen.weather.preferences.CONTENIDO".equals(category)) {
			addPreferencesFromResource(R.xml.preferences_contenido);
		} else if ("com.pelsafen.weather.preferences.IMAGENES".equals(category)) {
			addPreferencesFromResource(R.xml.preferences_imagenes);
		} else if ("com.pelsafen.weather.preferences.SERVICIOS".equals(category)) {
			addPreferencesFromResource(R.xml.preferences_alarmas);
		} else if ("com.pelsafen.weather.preferences.PRINCIPAL".equals(category)) {
			addPreferencesFromResource(R.xml.preferences_principal);
		} else {
			addPreferencesFromResource(R.xml.preference_menu);

			// One listener serves all four menu items. It reads callbacks at click time, so a
			// click after detach is ignored. It always returns true, which marks the click as
			// handled.
			Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					AemetPreferences current = callbacks;
					if (current != null)
						current.onPreferenceSelected(preference.getKey());
					return true;
				}
			};

			// A key missing from the menu XML returns null and is skipped.
			Preference item = findPreference("com.pelsafen.weather.preferences.PRINCIPAL");
			if (item != null) item.setOnPreferenceClickListener(listener);
			item = findPreference("com.pelsafen.weather.preferences.CONTENIDO");
			if (item != null) item.setOnPreferenceClickListener(listener);
			item = findPreference("com.pelsafen.weather.preferences.IMAGENES");
			if (item != null) item.setOnPreferenceClickListener(listener);
			item = findPreference("com.pelsafen.weather.preferences.SERVICIOS");
			if (item != null) item.setOnPreferenceClickListener(listener);
		}
	}

	@Override
	public void onDetach() {
		// Cleared before super.onDetach, so the fragment does not keep the old activity and menu
		// clicks after detach do nothing.
		callbacks = null;
		super.onDetach();
	}
}
