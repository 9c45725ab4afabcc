/*
 * Hosts the settings fragments and forwards their binding callbacks to one PreferenceBinder,
 * passing itself as the context. The first fragment is added only on a fresh start. Each selected
 * category replaces the content and goes on the back stack under its key, so Back returns to the
 * previous screen.
 */
package com.pelsafen.weather.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Settings screen: shows the category menu first, and each selected category in its own
 * AemetPreferenceFragment.
 */
public class PreferencesActivity extends AppCompatPreferencesActivity implements AemetPreferences {

	private final PreferenceBinder binder = new PreferenceBinder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragments, so adding one here would
		// stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AemetPreferenceFragment())
					.commit();
		}
	}

	@Override
	public void bindFavoriteList(ListPreference principal, ListPreference favorito) {
		binder.bindFavoriteList(this, principal, favorito);
	}

	@Override
	public void bindAlarmPreferences(Preference time, Preference repeat) {
		binder.bindAlarmPreferences(this, time, repeat);
	}

	@Override
	public void onPreferenceSelected(String key) {
		AemetPreferenceFragment fragment = new AemetPreferenceFragment();
		Bundle args = new Bundle();
		// The selected category's key travels to the fragment under "pref".
		args.putString("pref", key);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack(key)
				.commit();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only AemetPreferenceFragment may be loaded into this activity by class name; any other
		// name is refused.
		return AemetPreferenceFragment.class.getName().equals(fragmentName);
	}
}
