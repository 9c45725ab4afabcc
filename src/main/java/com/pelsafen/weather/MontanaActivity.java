/*
 * Mountain forecasts: a MountainListFragment of ranges and, for the chosen range, a
 * ForecastPagerFragment, swapped in R.id.contenido. The tags "fragmentLista" and
 * "fragmentPrediccion" are how onBackPressed and onCreate tell which screen is showing. Swaps are
 * not put on the back stack, so Back from a forecast rebuilds the list by hand. The exception is
 * an activity started with the "ver_favorito" action, where Back finishes.
 */
package com.pelsafen.weather;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsafen.weather.fragments.ForecastPagerFragment;
import com.pelsafen.weather.fragments.MountainListFragment;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.view.AdFragmentActivity;

/**
 * Prediccion del tiempo en montaña.
 * <p>Muestra la lista de cadenas montañosas y la predicción de la seleccionada</p>
 */
public class MontanaActivity extends AdFragmentActivity implements MountainListFragment.OnMountainSelectedListener {

    // indica si la vista se ha generado desde los favoritos cuando es sólo un fragmento el que
    // se muestra
    private boolean isFavorite;


    /**
     * The range code and name go into the fragment's argument bundle; onCreate later reads
     * "nombreExtra" from it to restore the title.
     */
    @Override
    public void onMountainSelected(final String codigoCordillera, final String nombreCordillera) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(nombreCordillera);
        }
        final FragmentManager fm = getSupportFragmentManager();

        // Create fragment to show
        Fragment fragment = new ForecastPagerFragment();

        // micro paso de parametros
        Bundle arguments = new Bundle();
        arguments.putString("codigoExtra", codigoCordillera);
        arguments.putString("nombreExtra", nombreCordillera);
        fragment.setArguments(arguments);

        // show fragment
        FragmentTransaction ft = fm.beginTransaction();
        // The "fragmentPrediccion" tag is what onBackPressed and onCreate check to detect the
        // forecast screen.
        ft.replace(R.id.contenido, fragment, "fragmentPrediccion");
        // State loss is allowed because this also runs from onCreate and from list callbacks; a
        // change made after the state is saved may not be kept.
        ft.commitAllowingStateLoss();
       
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.contenido);
        // Only a forecast that was not opened from favorites goes back to the list; in every other
        // case, including an empty container or the list itself, the activity finishes.
        if (!isFavorite && fragment != null && "fragmentPrediccion".equals(fragment.getTag())) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.cadenas_montanosas);
            }
            Fragment newFragment = new MountainListFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.contenido, newFragment, "fragmentLista");
            // A new list replaces the forecast instead of popping a back stack, so the title has
            // to be reset to cadenas_montanosas just above.
            ft.commit();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.cadenas_montanosas);

        // An intent carrying both extras opens that forecast directly and skips the list. The
        // intent persists, so on recreation the restored fragment is kept instead.
        if (getIntent() != null) {
            // Opening from favorites is recognised only by the "ver_favorito" intent action.
            isFavorite = "ver_favorito".equals(getIntent().getAction());
            String codigoCordillera = getIntent().getStringExtra("codigoExtra");
            String nombreCordillera = getIntent().getStringExtra("nombreExtra");
            if (savedInstanceState == null && codigoCordillera != null && nombreCordillera != null) {
                onMountainSelected(codigoCordillera, nombreCordillera);
                return;
            }
        }

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment mainFragment = fm.findFragmentById(R.id.contenido);
        // An empty container means nothing was restored, so the range list is shown.
        if (mainFragment == null) {
            Fragment frag = new MountainListFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.contenido, frag, "fragmentLista");
            ft.commit();
        } else if ("fragmentPrediccion".equals(mainFragment.getTag())
                && mainFragment.getArguments() != null) {
            // A restored forecast overrides the list title set at the start of onCreate with the
            // range name saved in its arguments.
            getSupportActionBar().setTitle(mainFragment.getArguments().getString("nombreExtra"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppNavigation.navigateUp(this, false, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
