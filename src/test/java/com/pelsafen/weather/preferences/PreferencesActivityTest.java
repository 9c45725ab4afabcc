/*
 * Runs PreferencesActivity and moves through its category menu the way taps would. open() finds a
 * menu entry by its prefixed key and calls its click listener, and current() returns whichever
 * fragment fills android.R.id.content. choose() imitates a preference dialog by asking the change
 * listener before storing a value. The tests cover each category's screen, a start-screen choice
 * that fills the favourites list from the database, and an alarm time that reschedules the check.
 */
package com.pelsafen.weather.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.pelsafen.weather.TestDatabases;
import com.pelsafen.weather.cache.WeatherDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.forecast.model.Location2;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private Application app;
	private PreferencesActivity activity;

	@Before
	public void setUp() {
		TestDatabases.reset();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Idling after setup lets the activity's first fragment transaction commit before
		// current() looks it up.
		ShadowLooper.idleMainLooper();
	}

	private PreferenceFragment current() {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Opens a category from the menu, as a tap on it does. */
	private PreferenceFragment open(String category) {
		Preference item = current().findPreference("com.pelsafen.weather.preferences." + category);
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		ShadowLooper.idleMainLooper();
		return current();
	}

	/** Chooses a value as the preference's dialog does. */
	private static void choose(Preference preference, String value) {
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		// As with a real dialog, the value is stored only when there is no listener or the
		// listener accepts it. A ListPreference stores it through setValue, and any other
		// preference writes it to its editor under its key.
		if (listener == null || listener.onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				preference.getEditor().putString(preference.getKey(), value).commit();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void menuOpensEachCategory() {
		for (String[] category : new String[][] {{"PRINCIPAL", "inicio_key"}, {"CONTENIDO", "text_pred_key"},
				{"IMAGENES", "anim_key"}, {"SERVICIOS", "alarm_time_key"}}) {
			assertNotNull(category[0], open(category[0]).findPreference(category[1]));
			// Popping back to the menu fragment is needed, because open() looks up the next
			// category's entry in the current fragment.
			activity.getFragmentManager().popBackStackImmediate();
		}
	}

	@Test
	public void favouriteStartScreenListsTheStoredFavourites() {
		Location2 town = new Location2();
		town.setType(1);
		town.setKey("madrid-id28079");
		town.setName("Madrid");
		WeatherDatabase.getInstance(app).saveFavorite(town);

		PreferenceFragment principal = open("PRINCIPAL");
		ListPreference start = (ListPreference) principal.findPreference("inicio_key");
		ListPreference favorite = (ListPreference) principal.findPreference("inicio_favorito_key");
		// The favourite list stays disabled until start screen "3" is chosen, and choosing it
		// fills the list from the favourites saved above.
		assertFalse(favorite.isEnabled());

		choose(start, "3");
		assertTrue(favorite.isEnabled());
		assertEquals(1, favorite.getEntries().length);
		assertTrue(favorite.getEntries()[0].toString().startsWith("Madrid"));
		// Each entry's value is the favourite's position as a string, and the single favourite is
		// selected.
		assertEquals(town.getPosition().toString(), favorite.getValue());
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("inicio_key", null));
	}

	@Test
	public void changingTheAlarmTimeReschedulesTheCheck() {
		// Choosing "09:30" schedules the next check for 9:30 local time, repeating every half day.
		choose(open("SERVICIOS").findPreference("alarm_time_key"), "09:30");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(9, when.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, when.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.interval);
	}
}
