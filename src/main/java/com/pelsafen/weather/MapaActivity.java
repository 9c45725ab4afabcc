/*
 * Hosts weather map layers in a single container, switching between a region list fragment and a
 * map fragment, with a toolbar spinner for the layer's sub-variants. The state (layer, subtype,
 * code and name) comes from the intent on first launch or from the saved bundle after recreation,
 * and is copied into each MapFragment's arguments. Picking a list item reaches onMapItemSelected,
 * which rebuilds the spinner through seleccionarItem. The spinner's selection callback then
 * reaches seleccionarSubtipo and mostrarMapa. The omitirSeleccion flag lets one callback pass
 * without replacing the map, and an ad banner follows the lifecycle callbacks.
 */
package com.pelsafen.weather;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsafen.weather.fragments.MapFragment;
import com.pelsafen.weather.fragments.MapListFragment;
import com.pelsafen.weather.layers.MapLayer;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.view.AdBanner;

public class MapaActivity extends AppCompatActivity implements
		FragmentManager.OnBackStackChangedListener,
		MapListFragment.OnMapItemSelectedListener {

	/**
	 * Code and display name of the chosen region or layer; both are forwarded to MapFragment and
	 * saved across recreation.
	 */
	private String codigoExtra;
	private String nombreExtra;
	private MapLayer tipoMapa;
	/**
	 * Position of the chosen spinner entry for the layer; it starts at 0 on a fresh launch.
	 */
	private int subTipoMapa;

	private Spinner spinner;
	/**
	 * One-shot flag: while true, the next spinner callback is consumed instead of rebuilding the
	 * map.
	 */
	private boolean omitirSeleccion;

	private AdBanner adsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_content_spinner);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		spinner = (Spinner) findViewById(R.id.toolbar_spinner);

		if (savedInstanceState != null) {
			// A saved bundle takes precedence over the intent, so a recreation keeps the region
			// chosen in the list rather than the launch extras.
			tipoMapa = MapLayer.fromIndex(savedInstanceState.getInt("tipoMapa"));
			subTipoMapa = savedInstanceState.getInt("subTipoMapa");
			codigoExtra = savedInstanceState.getString("codigoExtra");
			nombreExtra = savedInstanceState.getString("nombreExtra");
		} else if (getIntent() != null) {
			// A missing "tipoMapa" extra is read as -1 and passed to MapLayer.fromIndex; a null
			// result makes the activity finish below.
			tipoMapa = MapLayer.fromIndex(getIntent().getIntExtra("tipoMapa",
					-1));
			subTipoMapa = 0;
			codigoExtra = getIntent().getStringExtra("codigoExtra");
			nombreExtra = getIntent().getStringExtra("nombreExtra");
		}

		if (tipoMapa == null) {
			finish();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			fm.addOnBackStackChangedListener(this);

			ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads);
			adsManager = new AdBanner(this, adsContainer);
			adsManager.load();

			if (savedInstanceState == null) {
				// A standalone layer with both code and name from the intent opens its map at
				// once; without them the list selector is shown first. Other layers take their own
				// name and title string.
				if (tipoMapa.isStandalone()) {
					if (codigoExtra == null || nombreExtra == null) {
						mostrarSelector();
					} else {
						seleccionarItem(-1);
					}
				} else {
					codigoExtra = tipoMapa.getName();
					nombreExtra = getString(tipoMapa.getTitleRes());
					seleccionarItem(-1);
				}
			} else {
				// Si vuelvo de una rotacion de pantalla vuelvo a seleccionar la
				// posicion previa de la lista de fragmento
				// del mapa
				Fragment f = fm.findFragmentById(R.id.contenido);

				if (f instanceof MapListFragment) {
					actualizarTituloSeleccion();
				} else if (f instanceof MapFragment) {
					// The fragment manager has already restored the map fragment, so the callback
					// caused by restoring the spinner position must not replace it.
					// seleccionarItem clears the flag itself when there are no options.
					omitirSeleccion = true;
					seleccionarItem(savedInstanceState.getInt("selected"));
				}
			}
		}
	}

	@Override
	public void onBackStackChanged() {
		// When popping back reveals the list, the spinner is hidden and the prompt title is
		// restored.
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.contenido);
		if (f instanceof MapListFragment) {
			actualizarTituloSeleccion();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tipoMapa", tipoMapa.getIndex());
		outState.putInt("subTipoMapa", subTipoMapa);
		outState.putString("codigoExtra", codigoExtra);
		outState.putString("nombreExtra", nombreExtra);
		// Read back in onCreate and handed to seleccionarItem when a map fragment was on screen.
		outState.putInt("selected", spinner.getSelectedItemPosition());
	}

	@Override
	protected void onDestroy() {
		if (adsManager != null) {
			ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads);
			adsManager.destroy(adsContainer);
			adsManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adsManager != null) {
			adsManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adsManager != null) {
			ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads);
			adsManager.resume(adsContainer);
		}
	}

	@Override
	public void onMapItemSelected(String code, String name) {
		// Called from MapListFragment; the new region goes through seleccionarItem(-1), which
		// starts at the first sub-variant.
		this.codigoExtra = code;
		this.nombreExtra = name;
		seleccionarItem(-1);
	}

	/**
	 * Rebuilds the title and spinner, then selects an entry so that the spinner listener shows the
	 * map. Out-of-range values fall back to 0, for example -1, or a saved 5 when only 4 options
	 * exist. With no entries, the map is shown directly and any pending skip is dropped.
	 */
	void seleccionarItem(final int selected) {
		actualizarOpciones();
		final int count = spinner.getCount();
		if (count > 0) {
			if (selected < 0 || selected >= count) {
				spinner.setSelection(0);
			} else {
				spinner.setSelection(selected);
			}
		} else {
			omitirSeleccion = false;
			mostrarMapa();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lightning, satellite and radar layers count as observation layers; they pass 2 instead
		// of 1 to AppNavigation.navigateUp.
		boolean observationLayer = tipoMapa == MapLayer.RAYOS_CANARIAS
				|| tipoMapa == MapLayer.RAYOS_PENINSULA
				|| tipoMapa == MapLayer.SATELITE_INFRARROJA
				|| tipoMapa == MapLayer.SATELITE_MASAS
				|| tipoMapa == MapLayer.SATELITE_VISIBLE
				|| tipoMapa == MapLayer.RADAR_COMPOSICION
				|| tipoMapa == MapLayer.RADAR_REGIONAL;

		int id = item.getItemId();
		if (id == android.R.id.home) {
			AppNavigation.navigateUp(this, false, observationLayer ? 2 : 1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	private void actualizarOpciones() {

		// A name from the intent, the bundle or the list is kept. Only when none is set does the
		// layer get a default title string, and layers not listed here leave it null.
		if (nombreExtra == null) {
			if (tipoMapa == MapLayer.PREDICCION_GENERAL) {
				nombreExtra = getString(R.string.mapa_prediccion);
			} else if (tipoMapa == MapLayer.RADAR_COMPOSICION) {
				nombreExtra = getString(R.string.imagen_radar);
			} else if (tipoMapa == MapLayer.RAYOS_PENINSULA
					|| tipoMapa == MapLayer.RAYOS_CANARIAS) {
				nombreExtra = getString(R.string.rayos);
			} else if (tipoMapa == MapLayer.SATELITE_INFRARROJA
					|| tipoMapa == MapLayer.SATELITE_MASAS
					|| tipoMapa == MapLayer.SATELITE_VISIBLE) {
				nombreExtra = getString(R.string.satelite);
			} else if (tipoMapa == MapLayer.AVISOS) {
				nombreExtra = getString(R.string.mapa_avisos);
			} else if (tipoMapa == MapLayer.TEMPERATURAS_PENINSULA
					|| tipoMapa == MapLayer.TEMPERATURAS_CANARIAS) {
				nombreExtra = getString(R.string.mapa_temperaturas);
			} else if (tipoMapa == MapLayer.PRECIPITACION_PENINSULA
					|| tipoMapa == MapLayer.PRECIPITACION_CANARIAS) {
				nombreExtra = getString(R.string.mapa_precipitacion);
			} else if (tipoMapa == MapLayer.MAPA_HARMONIE_PENINSULA
					|| tipoMapa == MapLayer.MAPA_HARMONIE_CANARIAS) {
				nombreExtra = getString(R.string.mapa_harmonie);
			} else if (tipoMapa == MapLayer.CEPPM_AREAS) {
				nombreExtra = getString(R.string.ceppm_areas);
			} else if (tipoMapa == MapLayer.CEPPM_ATLANTICO_NORTE) {
				nombreExtra = getString(R.string.ceppm_atlantico_norte);
			} else if (tipoMapa == MapLayer.MAPA_BALANCE_HIDRICO_PENINSULA
					|| tipoMapa == MapLayer.MAPA_BALANCE_HIDRICO_CANARIAS) {
				nombreExtra = getString(R.string.mapa_balance_hidrico);
			} else if (tipoMapa == MapLayer.MAPA_INCENDIOS_PENINSULA
					|| tipoMapa == MapLayer.MAPA_INCENDIOS_CANARIAS) {
				nombreExtra = getString(R.string.mapa_incendios);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(nombreExtra);
		}

		// An entry's position in these arrays becomes subTipoMapa, so reordering entries changes
		// which value reaches MapFragment.
		final String[] options;
		if (tipoMapa == MapLayer.TEMPERATURAS_PENINSULA
				|| tipoMapa == MapLayer.TEMPERATURAS_CANARIAS) {
			options = new String[] { getString(R.string.mapa_temperaturas_minimas),
					getString(R.string.mapa_temperaturas_minimas_var),
					getString(R.string.mapa_temperaturas_maximas),
					getString(R.string.mapa_temperaturas_maximas_var) };
		} else if (tipoMapa == MapLayer.PRECIPITACION_PENINSULA
				|| tipoMapa == MapLayer.PRECIPITACION_CANARIAS) {
			options = new String[] {
					getString(R.string.mapa_precipitacion_05),
					getString(R.string.mapa_precipitacion_2),
					getString(R.string.mapa_precipitacion_10),
					getString(R.string.mapa_precipitacion_20),
					getString(R.string.mapa_precipitacion_media),
					getString(R.string.mapa_precipitacion_maxima) };

		} else if (tipoMapa == MapLayer.MAPA_HARMONIE_PENINSULA
				|| tipoMapa == MapLayer.MAPA_HARMONIE_CANARIAS) {
			options = new String[] { getString(R.string.mapa_harmonie_temperatura),
					getString(R.string.mapa_harmonie_precipitacion),
					getString(R.string.mapa_harmonie_presion),
					getString(R.string.mapa_harmonie_viento),
					getString(R.string.mapa_harmonie_nubosidad),
					getString(R.string.mapa_harmonie_racha),
					getString(R.string.mapa_harmonie_descargas) };
		} else if (tipoMapa == MapLayer.MAPA_HARMONIE_CCAA) {
			options = new String[] {
					getString(R.string.mapa_harmonie_temperatura),
					getString(R.string.mapa_harmonie_precipitacion_ccaa),
					getString(R.string.mapa_harmonie_presion),
					getString(R.string.mapa_harmonie_viento),
					getString(R.string.mapa_harmonie_nubosidad),
					getString(R.string.mapa_harmonie_racha),
					getString(R.string.mapa_harmonie_descargas) };

		} else if (tipoMapa == MapLayer.CEPPM_AREAS) {
			options = new String[] { getString(R.string.mapa_ceppm_areas_superficie),
					getString(R.string.mapa_ceppm_areas_hpa500) };

		} else if (tipoMapa == MapLayer.CEPPM_ATLANTICO_NORTE) {
			options = new String[] {
					getString(R.string.mapa_ceppm_superficie_presion),
					getString(R.string.mapa_ceppm_superficie_precipitacion),
					getString(R.string.mapa_ceppm_superficie_viento),
					getString(R.string.mapa_ceppm_superficie_nubosidad),
					getString(R.string.mapa_ceppm_superficie_temperatura),
					getString(R.string.mapa_ceppm_hpa850),
					getString(R.string.mapa_ceppm_hpa500),
					getString(R.string.mapa_ceppm_hpa300) };
		} else if (tipoMapa == MapLayer.MAPA_BALANCE_HIDRICO_PENINSULA
				|| tipoMapa == MapLayer.MAPA_BALANCE_HIDRICO_CANARIAS) {
			options = new String[] {
					getString(R.string.mapa_balance_hidrico_prec_acum),
					getString(R.string.mapa_balance_hidrico_etp_acum),
					getString(R.string.mapa_balance_hidrico_humedad_suelo_superf),
					getString(R.string.mapa_balance_hidrico_humedad_suelo_max_min) };
		} else if (tipoMapa == MapLayer.MAPA_INCENDIOS_PENINSULA
				|| tipoMapa == MapLayer.MAPA_INCENDIOS_CANARIAS) {
			// An empty array hides the spinner just as null does, so these layers show a single
			// map.
			options = new String[] {};
		} else {
			options = null;
		}

		if (options != null && options.length != 0) {
			spinner.setVisibility(View.VISIBLE);

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
					R.layout.toolbar_spinner_item, android.R.id.text1, options);
			arrayAdapter.setDropDownViewResource(R.layout.toolbar_dropdown_spinner_item);
			spinner.setAdapter(arrayAdapter);

			// Every reported selection goes through seleccionarSubtipo, where the skip flag is
			// checked.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					seleccionarSubtipo(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			spinner.setVisibility(View.GONE);
		}
	}

	private void seleccionarSubtipo(int position) {
		// Consumes the flag set in onCreate after recreation, so the restored map fragment
		// survives this callback.
		if (omitirSeleccion) {
			omitirSeleccion = false;
		} else {
			subTipoMapa = position;
			mostrarMapa();
		}
	}

	/**
	 * Hides the spinner and shows a prompt title for the layers that have a list; for any other
	 * layer the title stays as it was.
	 */
	void actualizarTituloSeleccion() {
		spinner.setVisibility(View.GONE);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (tipoMapa == MapLayer.PREDICCION_COMUNIDADES) {
				actionBar.setTitle(R.string.selecciona_comunidad);
			} else if (tipoMapa == MapLayer.RADAR_REGIONAL) {
				actionBar.setTitle(R.string.selecciona_region);
			} else if (tipoMapa == MapLayer.MAPA_HARMONIE_CCAA) {
				actionBar.setTitle(R.string.selecciona_comunidad);
			} else if (tipoMapa == MapLayer.CEPPM_AREAS) {
				actionBar.setTitle(R.string.selecciona_zona);
			}
		}
	}

	void mostrarMapa() {
		FragmentManager fm = getSupportFragmentManager();

		Bundle args = new Bundle();
		// The fragment receives a snapshot of the current state, so every later change needs a new
		// fragment, which this method always creates.
		args.putInt("tipoMapa", tipoMapa.getIndex());
		args.putInt("subTipoMapa", subTipoMapa);
		args.putString("codigoExtra", codigoExtra);
		args.putString("nombreExtra", nombreExtra);

		MapFragment mapFragment = new MapFragment();
		mapFragment.setArguments(args);

		FragmentTransaction ft = fm.beginTransaction();
		// Only the step from list to map goes on the back stack, so Back returns to the list,
		// while switching sub-variants replaces the map in place.
		if (fm.findFragmentById(R.id.contenido) instanceof MapListFragment) {
			ft.addToBackStack(null);
		}
		ft.replace(R.id.contenido, mapFragment);
		// Allowing state loss lets a commit issued from a spinner callback run even after
		// onSaveInstanceState, instead of throwing.
		ft.commitAllowingStateLoss();

	}

	void mostrarSelector() {
		actualizarTituloSeleccion();
		FragmentManager fm = getSupportFragmentManager();

		MapListFragment mapListFragment = null;

		// Solo estos tipos de mapa tienen lista de seleccion
		if (tipoMapa == MapLayer.PREDICCION_COMUNIDADES
				|| tipoMapa == MapLayer.RADAR_REGIONAL
				|| tipoMapa == MapLayer.MAPA_HARMONIE_CCAA
				|| tipoMapa == MapLayer.CEPPM_AREAS) {
			// For layers outside this set, no list is created and the container is left unchanged.
			mapListFragment = MapListFragment.newInstance(tipoMapa);
		}

		if (mapListFragment != null) {
			fm.beginTransaction().replace(R.id.contenido, mapListFragment)
					.commit();
		}
	}


}
