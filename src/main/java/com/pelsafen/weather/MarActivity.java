/*
 * Shows sea forecasts, either as a list of zones or as the detail tabs of one zone, both in
 * R.id.contenido. grupo selects the coastal or the high-seas variant, and codigo and nombre
 * identify the zone. All three come from intent extras on a first launch and from the saved bundle
 * after that. Picking a zone replaces the list with ZoneTabsFragment and puts it on the back
 * stack. A back-stack listener recomputes the title from whichever fragment is showing.
 */
package com.pelsafen.weather;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsafen.weather.callback.ErrorListener;
import com.pelsafen.weather.fragments.SeaAreaListFragment;
import com.pelsafen.weather.fragments.ZoneTabsFragment;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.view.AdFragmentActivity;

public class MarActivity extends AdFragmentActivity implements ErrorListener {

    private String grupo;
    private String codigo;
    private String nombre;

    @Override
    public void onZoneSelected(String codigo, String nombre) {
        this.codigo = codigo;
        this.nombre = nombre;
        // true puts the detail on the back stack, so Back returns to the list; the back-stack
        // change then runs refreshTitleFromFragment to set the zone name as title.
        showDetailFragment(true);
    }

    /**
     * Example: with grupo "zonasCosteras", detail true and nombre "Cantábrico", the title is the
     * zone name; with detail false, or an empty or null nombre, it is the zonas_costeras string.
     * Any other grupo, including null, gives alta_mar.
     */
    void updateTitle(final boolean detail) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final int titulo = "zonasCosteras".equals(grupo) ? R.string.zonas_costeras : R.string.alta_mar;
            if (detail && !TextUtils.isEmpty(nombre)) {
                actionBar.setTitle(nombre);
            } else {
                actionBar.setTitle(titulo);
            }
        }
    }

    /**
     * Uses the fragment actually in the container instead of a stored flag, so popping the detail
     * back to the list turns the title back to the group name.
     */
    void refreshTitleFromFragment() {
        FragmentManager fm = getSupportFragmentManager();
        boolean detail = fm.findFragmentById(R.id.contenido) instanceof ZoneTabsFragment;
        updateTitle(detail);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            grupo = getIntent().getStringExtra("grupoExtra");
            codigo = getIntent().getStringExtra("codigoExtra");
            nombre = getIntent().getStringExtra("nombreExtra");
        } else {
            // recupera los argumentos
            grupo = savedInstanceState.getString("grupoExtra");
            codigo = savedInstanceState.getString("codigoExtra");
            nombre = savedInstanceState.getString("nombreExtra");
        }

        FragmentManager fm = getSupportFragmentManager();
        // The listener is registered before any transaction, so it also catches back-stack changes
        // from restored or later transactions.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshTitleFromFragment();
            }
        });

        if (savedInstanceState == null) {
            // Both code and name are needed to open a zone directly; otherwise the zone list is
            // shown.
            if (codigo != null && nombre != null) {
                // muestra directamente el detalle de la zona
                showDetailFragment(false);
                updateTitle(true);
            } else {
                // lista de zonas
                final SeaAreaListFragment frag = "zonasCosteras".equals(grupo) ? SeaAreaListFragment.newCoastalInstance() : SeaAreaListFragment.newInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.contenido, frag);
                ft.commit();
                updateTitle(false);
            }
        } else {
            // On recreation the FragmentManager restores the previous fragment, and the title is
            // taken from it.
            refreshTitleFromFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppNavigation.navigateUp(this, false, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // guarda los argumentos
        outState.putString("grupoExtra", grupo);
        outState.putString("codigoExtra", codigo);
        outState.putString("nombreExtra", nombre);
    }
    
    void showDetailFragment(boolean navigateToList) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        final ZoneTabsFragment frag = ZoneTabsFragment.newInstance(grupo, codigo, nombre);
        ft.replace(R.id.contenido, frag);
        if (navigateToList) {
            ft.addToBackStack(null);
        }
        // State loss is allowed, so a call made after the state has been saved does not throw, but
        // this change may not be restored.
        ft.commitAllowingStateLoss();
    }

}
