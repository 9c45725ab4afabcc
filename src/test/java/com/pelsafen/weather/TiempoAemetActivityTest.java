/*
 * Tests the main menu activity: the tiles of its menu pages, a map choice that depends on the
 * default time zone, the start page picked by an extra or a preference, the favourites page and
 * the options menu. setUp resets the database singleton, saves the default time zone for tearDown
 * to restore, and describes a phone with OpenGL ES 2 and the store installed so the map entries
 * show. Pages are looked up by the ViewPager's fragment tag. After each click, the next intent
 * started is read from the application's shadow.
 */
package com.pelsafen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.alarmas.AlarmasActivity;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.layers.MapLayer;
import com.pelsafen.weather.preferences.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.forecast.model.Location2;

@RunWith(RobolectricTestRunner.class)
public class TiempoAemetActivityTest {

	private Application app;
	private TimeZone timeZone;

	@Before
	public void setUp() {
		TestDatabases.reset();
		// The default time zone applies to the whole JVM, and canaryTimeZoneShowsTheIslandsMaps
		// changes it, so it is saved here and restored in tearDown.
		timeZone = TimeZone.getDefault();
		app = RuntimeEnvironment.getApplication();
		Start.describePhone(app);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	private TiempoAemetActivity start(Intent intent) {
		TiempoAemetActivity activity = Robolectric.buildActivity(TiempoAemetActivity.class, intent).setup().get();
		// Runs the work that setup() left posted on the main looper, so the pager and its pages
		// exist before a test reads them.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private Fragment page(TiempoAemetActivity activity, int position) {
		ViewPager pager = activity.findViewById(R.id.view_pager);
		pager.setCurrentItem(position);
		ShadowLooper.idleMainLooper();
		// This is the tag format FragmentPagerAdapter gives its fragments: the pager's view id and
		// the item id, which this lookup takes to be the position.
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
	}

	/** Clicks every tile of a menu and returns the intents they send. */
	private List<Intent> clickTiles(TiempoAemetActivity activity, int menu) {
		GridView grid = page(activity, menu).getView().findViewById(R.id.gridview);
		List<Intent> intents = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The view passed is null and the id equals the position. Each click must start
			// exactly one activity, and getNextStartedActivity removes it, so tile i is paired
			// with its own intent.
			grid.performItemClick(null, i, i);
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertNotNull("tile " + i + " of menu " + menu, intent);
			intents.add(intent);
		}
		return intents;
	}

	@Test
	public void everyMenuTileOpensItsScreen() {
		TiempoAemetActivity activity = start(new Intent(app, TiempoAemetActivity.class));
		int screens = 0;
		for (int menu = 0; menu < 3; menu++) {
			for (Intent intent : clickTiles(activity, menu)) {
				// Intents with no component are links and must be ACTION_VIEW on the site. Every
				// other intent must resolve to an activity declared in the manifest.
				if (intent.getComponent() == null) {
					assertEquals(Intent.ACTION_VIEW, intent.getAction());
					assertTrue(intent.getDataString().startsWith("http://www.aemet.es/"));
					continue;
				}
				assertNotNull(intent.getComponent().getClassName(),
						app.getPackageManager().resolveActivity(intent, 0));
				if (intent.getComponent().getClassName().equals(MapaActivity.class.getName())) {
					// When tipoMapa is missing, -1 is read. The check therefore fails both for a
					// missing extra and for an index MapLayer does not know.
					assertNotNull(MapLayer.fromIndex(intent.getIntExtra("tipoMapa", -1)));
				}
				screens++;
			}
		}
		// 6 forecast, 12 map and 7 observation tiles open screens of the app; the other 3 are links
		assertEquals(25, screens);
	}

	@Test
	public void canaryTimeZoneShowsTheIslandsMaps() {
		// Set before start, so the tiles are built for the islands. The second tile of page 2 is
		// then expected to carry RAYOS_CANARIAS.
		TimeZone.setDefault(TimeZone.getTimeZone("Atlantic/Canary"));
		TiempoAemetActivity activity = start(new Intent(app, TiempoAemetActivity.class));
		Intent lightning = clickTiles(activity, 2).get(1);
		assertEquals(MapLayer.RAYOS_CANARIAS.getIndex(), lightning.getIntExtra("tipoMapa", -1));
	}

	@Test
	public void menuExtraAndStartPreferenceChooseTheMenu() {
		TiempoAemetActivity activity = start(new Intent(app, TiempoAemetActivity.class).putExtra("menuExtra", 2));
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

		// commit writes synchronously, so the next start already reads inicio_key "1". That start
		// has no menuExtra, so the preference alone picks page 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("inicio_key", "1").commit();
		activity = start(new Intent(app, TiempoAemetActivity.class));
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
	}

	private Location2 favorite(int type, String key, String name) {
		Location2 favorite = new Location2();
		favorite.setType(type);
		favorite.setKey(key);
		favorite.setName(name);
		// The parent code, parent name and group are fixed, so favouriteAsStartScreenOpensIt can
		// check that each of them reaches the intent extras.
		favorite.setParentCode("padre");
		favorite.setParentName("Nombre padre");
		favorite.setGroup("grupo");
		WeatherDatabase.getInstance(app).saveFavorite(favorite);
		return favorite;
	}

	@Test
	public void favouriteAsStartScreenOpensIt() {
		Location2 town = favorite(1, "madrid-id28079", "Madrid");
		// inicio_key "3" selects a favourite as the start screen. The favourite is named by its
		// position string, which the launch turns into a TiempoActivity intent with action
		// ver_favorito.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("inicio_key", "3")
				.putString("inicio_favorito_key", town.getPosition().toString()).commit();
		start(new Intent(app, TiempoAemetActivity.class));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TiempoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("ver_favorito", intent.getAction());
		assertEquals("madrid-id28079", intent.getStringExtra("codigoExtra"));
		assertEquals("Madrid", intent.getStringExtra("nombreExtra"));
		assertEquals("padre", intent.getStringExtra("codigoPadreExtra"));
		assertEquals("Nombre padre", intent.getStringExtra("nombrePadreExtra"));
		assertEquals("grupo", intent.getStringExtra("grupoExtra"));
	}

	@Test
	public void eachFavouriteTypeOpensItsScreen() {
		// Columns are type, key, expected activity and expected tipoMapa, where -1 means the
		// intent has no map. Types 11 and 7 both open MapaActivity, but with different layers.
		Object[][] favorites = {
				{1, "madrid-id28079", TiempoActivity.class, -1},
				{2, "3195", DatosActivity.class, -1},
				{3, "2807901", PlayaActivity.class, -1},
				{4, "nav1", MontanaActivity.class, -1},
				{6, "6101", MarActivity.class, -1},
				{11, "sateliteVisible", MapaActivity.class, MapLayer.SATELITE_VISIBLE.getIndex()},
				{7, "ma", MapaActivity.class, MapLayer.RADAR_REGIONAL.getIndex()},
		};
		for (Object[] f : favorites) {
			favorite((Integer) f[0], (String) f[1], "Sitio " + f[1]);
		}
		TiempoAemetActivity activity = start(new Intent(app, TiempoAemetActivity.class));
		GridView grid = page(activity, 3).getView().findViewById(R.id.gridview);
		// One tile per saved favourite. The grid order may differ from the table, so each shown
		// tile is matched by its key.
		assertEquals(favorites.length, grid.getAdapter().getCount());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Location2 shown = (Location2) grid.getAdapter().getItem(i);
			// Clicks the tile's own view rather than the grid item, so the launch has to come from
			// the listener that the adapter sets on the view.
			grid.getAdapter().getView(i, null, grid).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			for (Object[] f : favorites) {
				if (f[1].equals(shown.getKey())) {
					assertEquals(((Class<?>) f[2]).getName(), intent.getComponent().getClassName());
					// f[3] is an Integer and the int read back is boxed, so assertEquals compares
					// two Integers by value.
					assertEquals(f[3], intent.getIntExtra("tipoMapa", -1));
					assertEquals(f[1], intent.getStringExtra("codigoExtra"));
				}
			}
		}
	}

	@Test
	public void optionsMenuOpensSettingsAlarmsAndAbout() {
		TiempoAemetActivity activity = start(new Intent(app, TiempoAemetActivity.class));
		int[] items = {R.id.menu_ajustes, R.id.menu_alarmas, R.id.menu_acerca};
		Class<?>[] screens = {PreferencesActivity.class, AlarmasActivity.class, AboutActivity.class};
		// items and screens are paired by index. Each menu click must start exactly the activity
		// at the same index.
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
