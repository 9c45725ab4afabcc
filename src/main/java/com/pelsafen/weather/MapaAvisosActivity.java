/*
 * Shows weather warnings on a map: an AvisosMapFragment fills R.id.contenido, and a spinner in the
 * toolbar picks today, tomorrow or the day after. A spinner pick goes through setSelectedDay,
 * which turns the index into a DayOffset and hands it to the fragment's loadPeriod. selectedDay
 * and provincia survive recreation through the saved-instance bundle. When provincia is set, the
 * toolbar shows it as the title and hides the spinner. Detail pages reported through
 * MessageListener open in a Custom Tab.
 */
package com.pelsafen.weather;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.weather.catalog.DayOffset;
import com.pelsafen.weather.callback.MessageListener;
import com.pelsafen.weather.fragments.AvisosMapFragment;
import com.pelsafen.weather.view.AdFragmentActivity;

public class MapaAvisosActivity extends AdFragmentActivity implements MessageListener {

    private Spinner spinner;

    /**
     * Spinner position: 0 is today, 1 is tomorrow, and any other value is the day after.
     */
    private int selectedDay;

    /**
     * Set only from the saved bundle, so it is null on a first launch; when non-null it replaces
     * the title and hides the spinner.
     */
    private String provincia;

    @Override
    public int getLayoutResource() {
        return R.layout.ad_content_spinner;
    }

    /**
     * Selecciona un día para mostrar los avisos
     * @param dia día seleccionado en el spinner
     */
    private void setSelectedDay(final int dia) {
        // The guard means a selection callback that reports the day already shown does not reload
        // the map, including position 0 on a first launch.
        if(selectedDay != dia) {
            selectedDay = dia;

            FragmentManager fm = getSupportFragmentManager();
            // The map only updates if the fragment in the container really is an
            // AvisosMapFragment; otherwise the stored day still changes and nothing is reloaded.
            Fragment f = fm.findFragmentById(R.id.contenido);
            DayOffset periodoSeleccionado = getSelectedForecastDay();
            if (f instanceof AvisosMapFragment) {
                ((AvisosMapFragment) f).loadPeriod(periodoSeleccionado);
            }
        }
    }

    private DayOffset getSelectedForecastDay() {
        DayOffset out;
        // Example: spinner index 1 gives MANANA, while 2, or any value past the three entries,
        // falls through to PASADO.
        if (selectedDay == 0) {
            out = DayOffset.HOY;
        } else if (selectedDay == 1) {
            out = DayOffset.MANANA;
        } else {
            out = DayOffset.PASADO;
        }
        return out;
    }

    @Override
    public void onDetailPageSelected(String title, String url) {
        // The URL is opened in a Custom Tab, and the title is not used.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        spinner = findViewById(R.id.toolbar_spinner);
        // The order of these three labels fixes the index-to-DayOffset mapping in
        // getSelectedForecastDay.
        final String[] datos = new String[] { getString(R.string.dia_hoy), getString(R.string.dia_manana), getString(R.string.dia_pasado) };
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_item, android.R.id.text1, datos);
        adapter.setDropDownViewResource(R.layout.toolbar_dropdown_spinner_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSelectedDay(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        // A null bundle means a first launch: today is selected and no province is set.
        if (savedInstanceState == null) {
            selectedDay = 0;
            provincia = null;
        } else {
            // recupera el día seleccionado y la provincia
            selectedDay = savedInstanceState.getInt("seleccionado");
            provincia = savedInstanceState.getString("provincia");
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            if(provincia != null) {
                supportActionBar.setTitle(provincia);
                spinner.setVisibility(View.GONE);
            } else {
                supportActionBar.setTitle(R.string.avisos);
                spinner.setVisibility(View.VISIBLE);
            }
        }
        // The map fragment is only created on a first launch; after recreation the FragmentManager
        // restores the existing one, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.contenido, new AvisosMapFragment());
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // guarda el día seleccionado y la provincia
        outState.putInt("seleccionado", selectedDay);
        outState.putString("provincia", provincia);
    }


}
