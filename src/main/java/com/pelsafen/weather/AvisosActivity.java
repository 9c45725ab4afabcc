/*
 * Shows either ProvinceListFragment or an AvisosFragment for a chosen Community in one content
 * container, with a toolbar spinner picking one of three days. The community comes from saved
 * state, the launching intent or a selection in the province list. A back-stack listener calls
 * updateTitle, which sets the title and the spinner's visibility from whichever fragment is
 * showing. Spinner positions become DayOffset values through getSelectedDay and reach
 * AvisosFragment through selectDay. The community code and day position are kept across recreation
 * in the instance state bundle.
 */
package com.pelsafen.weather;

import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsafen.weather.alarmas.services.CheckAlarmsService;
import com.pelsafen.weather.fragments.AvisosFragment;
import com.pelsafen.weather.fragments.ProvinceListFragment;
import com.pelsafen.weather.callback.MessageListener;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.view.AdFragmentActivity;

public class AvisosActivity extends AdFragmentActivity implements MessageListener, ProvinceListFragment.OnProvinceSelectedListener {
    /**
     * The array index is the value indexOfRiskLevel returns, and matching ignores case.
     */
    private static final String [] RISK_LABELS = new String [] { "Sin riesgo", "Riesgo", "Riesgo importante", "Riesgo extremo" };

    /**
     * Spinner position 0 to 2, converted by getSelectedDay.
     */
    private int selectedDay;
    private Toolbar toolbar;
    private Spinner spinner;
    private Community community;

    private void selectDay(int pos) {
        // Only a changed position does any work, so the spinner reporting the same item again
        // leaves the fragment alone.
        if (selectedDay != pos) {
            selectedDay = pos;
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.contenido);
            DayOffset day = getSelectedDay();

            // When the province list is showing, only the field changes; a later AvisosFragment
            // picks up the day through getSelectedDay in showInitialFragment.
            if (f instanceof AvisosFragment) {
                AvisosFragment avisos = (AvisosFragment)f;
                avisos.setAvisosType(day);
            }
        }
    }

    private void updateTitle() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.contenido);

        ActionBar actionBar = getSupportActionBar();
        if (currentFragment instanceof AvisosFragment) {
            if (actionBar != null)
                actionBar.setTitle(R.string.avisos);
            spinner.setVisibility(View.VISIBLE);
            selectDay(selectedDay);
        } else if (currentFragment instanceof ProvinceListFragment) {
            if (actionBar != null)
                actionBar.setTitle(R.string.selecciona_comunidad);
            spinner.setVisibility(View.GONE);
        } else {
            if (actionBar != null)
                actionBar.setTitle(R.string.avisos);
            spinner.setVisibility(View.GONE);
        }
    }

    private DayOffset getSelectedDay() {
        // 0 maps to HOY, 1 to MANANA, and any other value to PASADO.
        return selectedDay == 0 ? DayOffset.HOY : selectedDay == 1 ? DayOffset.MANANA : DayOffset.PASADO;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.ad_content_spinner;
    }

    @Override
    public void onDetailPageSelected(String title, String url) {
        AppNavigation.openCustomTab(this, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        spinner = (Spinner)findViewById(R.id.toolbar_spinner);
        String[] options = new String [] { getString(R.string.dia_hoy),
                getString(R.string.dia_manana), getString(R.string.dia_pasado) };
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_item,
                android.R.id.text1, options);
        spinnerAdapter.setDropDownViewResource(R.layout.toolbar_dropdown_spinner_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                selectDay(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Saved state takes priority over intent extras. On recreation the fragment manager
        // restores the shown fragment, so showInitialFragment runs only on a fresh start.
        if (savedInstanceState != null) {
            this.community = Community.findByCode(savedInstanceState.getString("comunidadArg"));
            this.selectedDay = savedInstanceState.getInt("seleccionado");
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            this.community = Community.findByCode(getIntent().getStringExtra("comunidadArg"));
            this.selectedDay = 0;
            // A fresh launch with extras also calls refreshAlarm with the alarmaId extra, or 0 if
            // it is missing.
            CheckAlarmsService.refreshAlarm(this, getIntent().getIntExtra("alarmaId", 0));
        }

        FragmentManager fm = getSupportFragmentManager();
        // Keeps the title and spinner in step when back navigation swaps the fragment in the
        // container.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });

        if (savedInstanceState == null) {
            showInitialFragment(fm);
            // Runs the commit now, so the findFragmentById call in updateTitle sees the new
            // fragment.
            fm.executePendingTransactions();
        }

        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("seleccionado", selectedDay);

        // The key is left out when no community has been chosen yet.
        if (this.community != null)
            outState.putString("comunidadArg", community.getCode());
    }

    private void showInitialFragment(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();

        if (this.community == null) {
            ProvinceListFragment province = new ProvinceListFragment();
            ft.replace(R.id.contenido, province).commit();
        } else {
            // A back-stack entry is added only if something is already shown. Example: after
            // choosing from the province list, back returns to the list. On a first launch with a
            // community, no entry is added.
            boolean addBackStack = fm.findFragmentById(R.id.contenido) != null;
            ft.replace(R.id.contenido, AvisosFragment.newInstance(getSelectedDay(), this.community));
            if (addBackStack)
                ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onProvinceSelected(Community community) {
        this.community = community;
        // Replacing the list with a back-stack entry fires the back-stack listener, which updates
        // the title and shows the spinner.
        showInitialFragment(getSupportFragmentManager());
    }

    // Unknown risk levels map to the first entry.
    public static int indexOfRiskLevel(String level) {
        // A null level becomes an empty string, which matches no label and yields 0. Example:
        // "riesgo importante" matches index 2.
        String riskLevel = level == null ? "" : level.toUpperCase();
        int index = 0;
        for (; index < RISK_LABELS.length; index++) {
            if (riskLevel.equalsIgnoreCase(RISK_LABELS[index]))
                return index;
        }

        return 0;
    }
}
