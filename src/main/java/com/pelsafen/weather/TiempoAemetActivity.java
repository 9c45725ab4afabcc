/*
 * Builds the tabbed main screen and turns favourites into screens to open. onCreate sets the
 * toolbar, a ViewPager whose adapter yields three menu pages and one favourites page, and the tab
 * strip. On a fresh start it picks the first page from the intent extra or the preference.
 * onFavoriteSelected serves both the FavoritoListener callback and onCreate: it maps a Location2's
 * type to an activity and passes the favourite's key, names and group as extras. The options menu
 * opens the settings, alarms and about screens.
 */
package com.pelsafen.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.alarmas.AlarmasActivity;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.FavoritosFragment;
import com.pelsafen.weather.fragments.MainMenuFragment;
import com.pelsafen.weather.helper.TextNormalizer;
import com.pelsafen.weather.layers.MapLayer;
import com.pelsafen.weather.preferences.PreferencesActivity;
import com.pelsafen.weather.view.AdFragmentActivity;
import com.pelsafen.weather.view.SlidingTabLayout;

import java.util.TimeZone;

import app.forecast.model.Location2;

/**
 * Main activity: the forecast, maps and observation menus and the favourites, one tab each.
 * The int extra "menuExtra" (0, 1, 2) picks the menu; without it the "inicio_key" preference
 * does, and its value "3" opens the favourite whose id "inicio_favorito_key" holds.
 */
public class TiempoAemetActivity extends AdFragmentActivity implements FavoritosFragment.FavoritoListener {

	/**
	 * Tab order matters: indices 0-2 are the menu pages given to MainMenuFragment and the last is
	 * favourites. getCount, the titles and the start-page choice all follow this array.
	 */
	private static final int[] TAB_TITLES = { R.string.menu_prediccion, R.string.menu_mapas,
			R.string.menu_observacion, R.string.favoritos };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The Canary Islands menus show their own map variants
		int zone = "Atlantic/Canary".equals(TimeZone.getDefault().getID()) ? 1 : 0;
		ViewPager viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(new MenuPagerAdapter(this, getSupportFragmentManager(), zone));
		SlidingTabLayout tabs = findViewById(R.id.sliding_tabs);
		tabs.setViewPager(viewPager);

		// On recreation the start page is not chosen again and no favourite is reopened.
		if (savedInstanceState == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			int start = TextNormalizer.parseIntOrZero(preferences.getString("inicio_key", "0"));
			int menu = getIntent().getIntExtra("menuExtra", -1);
			// An explicit extra wins over the preference; -1 marks it as absent.
			if (menu >= 0) {
				viewPager.setCurrentItem(menu);
			} else if (start == 3) {
				// Value 3 selects the favourites tab, the last of the four, then opens the stored
				// favourite over it.
				viewPager.setCurrentItem(TAB_TITLES.length - 1);
				Location2 favorite = WeatherDatabase.getInstance(this).getFavorite(
						TextNormalizer.parseIntOrZero(preferences.getString("inicio_favorito_key", "0")));
				// If the stored id finds no favourite, only the favourites tab is shown.
				if (favorite != null) {
					onFavoriteSelected(favorite);
				}
			} else {
				// Values 0-2 pick the matching menu page; for example "1" shows the maps tab.
				viewPager.setCurrentItem(start);
			}
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_main;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.principal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the three handled items; any other item goes to the superclass.
		if (item.getItemId() == R.id.menu_ajustes) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else if (item.getItemId() == R.id.menu_alarmas) {
			startActivity(new Intent(this, AlarmasActivity.class));
		} else if (item.getItemId() == R.id.menu_acerca) {
			startActivity(new Intent(this, AboutActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onFavoriteSelected(Location2 item) {
		Intent intent;
		// Types 1, 2, 3, 4 and 6 open fixed screens; every other type is treated as a map
		// favourite.
		switch (item.getType()) {
			case 1:
				intent = new Intent(this, TiempoActivity.class);
				break;
			case 2:
				intent = new Intent(this, DatosActivity.class);
				break;
			case 3:
				intent = new Intent(this, PlayaActivity.class);
				break;
			case 4:
				intent = new Intent(this, MontanaActivity.class);
				break;
			case 6:
				intent = new Intent(this, MarActivity.class);
				break;
			default:
				// A map favourite keeps the layer's group as code and its name as key, or, for a
				// layer with a list, the list item's code
				MapLayer layer = null;
				// A layer matches when its group equals the type and either its name equals the
				// key, or it has no name and nothing has matched yet. A later named match replaces
				// an earlier nameless one, but a nameless layer never replaces a match.
				for (MapLayer candidate : MapLayer.values()) {
					if (candidate.getGroup() == item.getType() && (candidate.getName() == null
							? layer == null : candidate.getName().equals(item.getKey()))) {
						layer = candidate;
					}
				}
				// No layer matches, so nothing is opened.
				if (layer == null) {
					return;
				}
				intent = new Intent(this, MapaActivity.class);
				intent.putExtra("tipoMapa", layer.getIndex());
		}
		// Every target gets the same action and five extras, whichever branch chose it.
		intent.setAction("ver_favorito");
		intent.putExtra("codigoExtra", item.getKey());
		intent.putExtra("nombreExtra", item.getName());
		intent.putExtra("codigoPadreExtra", item.getParentCode());
		intent.putExtra("nombrePadreExtra", item.getParentName());
		intent.putExtra("grupoExtra", item.getGroup());
		startActivity(intent);
	}

	/**
	 * Static nested class, so it holds no implicit reference to the activity; it gets the Context
	 * it needs for titles explicitly.
	 */
	private static class MenuPagerAdapter extends FragmentPagerAdapter {
		private final Context context;
		private final int zone;

		MenuPagerAdapter(Context context, FragmentManager fm, int zone) {
			super(fm);
			this.context = context;
			this.zone = zone;
		}

		@Override
		public int getCount() {
			return TAB_TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0-2 become menu fragments carrying the zone found in onCreate; position 3
			// becomes the favourites page.
			return position < 3 ? MainMenuFragment.newInstance(position, zone) : new FavoritosFragment();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return context.getString(TAB_TITLES[position]);
		}
	}
}
