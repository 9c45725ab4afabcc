/*
 * Shows a town's forecast in four pager tabs. It takes the locality code from saved state, a VIEW
 * URI or intent extras, and fills in missing names from WeatherDatabase. It then runs loader 0
 * with ForecastLoader. When the loader finishes it either stores the formatted date and day list
 * and pushes them to the pages, or shows an error dialog. The adapter keeps weak references to
 * live pages so that refresh state and data reach any page implementing ForecastListener. Menu
 * actions toggle the favorite, show info, open the town page, share the days or navigate up.
 */
package com.pelsafen.weather;

import app.weather.TownForecastClient;
import app.forecast.model.Location2;
import app.core.format.LocaleDateFormats;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.alarmas.services.CheckAlarmsService;
import com.pelsafen.weather.cache.AlarmStatus;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.ForecastListFragment;
import com.pelsafen.weather.fragments.HourlyForecastFragment;
import com.pelsafen.weather.fragments.PredictionTextFragment;
import com.pelsafen.weather.callback.MapCatalog;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.DayListShareText;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.InfoDialogs;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.helper.ShareDialogs;
import com.pelsafen.weather.loader.ForecastLoader;
import com.pelsafen.weather.loader.ForecastLoader.ForecastDay;
import com.pelsafen.weather.preferences.PreferenceReader;
import com.pelsafen.weather.view.AdFragmentActivity;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Actividad para la visualización de los datos de la predicción. Esta actividad tiene una acción
 * para la recarga de datos y gestiona la entrada por medio de alarmas.
 */
public class TiempoActivity extends AdFragmentActivity
        implements MapCatalog, ActionButton.OnActionClickListener,
        LoaderManager.LoaderCallbacks<CacheResult<List<ForecastDay>>> {
    /**
     * Código de la localidad de predicción.
     */
    private String codigo;
    /**
     * Nombre de la predicción.
     */
    private String nombre;
    /**
     * Código de la provincia o comunidad de la predicción.
     */
    private String codigoPadre;
    /**
     * Nombre de la provincia o comunidad.
     */
    private String nombrePadre;
    /**
     * Muestra si se ha accedido desde el exterior.
     */
    private boolean accesoExterno;
    /**
     * Indica si se solicita la predicción en texto.
     */
    private boolean textoPrediccion;
    /**
     * Indica si se está cargando la predicción.
     */
    private boolean refreshing;
    /**
     * Indica si la localidad es favorita.
     */
    private boolean favorito;
    /**
     * Fecha formateada de la predicción.
     */
    private String textoInfo;
    /**
     * Last loaded forecast days; null until a load succeeds and again after onLoaderReset, so
     * sharing and getLists must handle null.
     */
    private List<ForecastDay> datos;
    /**
     * Acción para la recarga de los datos.
     */
    private ActionButton refreshItem;
    /**
     * Acción para el guardado de la localidad.
     */
    private MenuItem favoriteItem;
    /**
     * Created in onCreate; stays null if onCreate finishes early for lack of a code, which is why
     * notifyFragments checks it.
     */
    private FragmentsAdapter adapter;
    /**
     * Its current page decides what the refresh action reloads, and it also anchors the share
     * snackbar.
     */
    private ViewPager viewPager;

    /**
     * Pager adapter with a fixed set of four pages that also records each attached page by
     * position, so the activity can reach the fragments without keeping them alive.
     */
    static class FragmentsAdapter extends FragmentStatePagerAdapter {
        private final String[] titles;
        private final String codigo;
        /**
         * Keyed by page position; filled in instantiateItem and emptied in destroyItem, so it only
         * lists attached pages, and a reference may still come back cleared.
         */
        private final SparseArray<WeakReference<Fragment>> fragments;
        FragmentsAdapter(FragmentManager fm, String[] titles, String codigo) {
            super(fm);
            this.titles = titles;
            this.codigo = codigo;
            this.fragments = new SparseArray<>();
        }

        @Override
        public void destroyItem(ViewGroup container, final int position, Object object) {
            // Drop the entry first so notifications never target a page that is being destroyed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions map to 0 text forecast, 1 daily list (argument 0), 2 list by time bands
            // (argument 1), and any other position the hourly page for this code, matching the
            // titles order.
            if (position == 0) {
                return new PredictionTextFragment();
            } else if (position == 1) {
                return ForecastListFragment.newInstance(0);
            } else if (position == 2) {
                return ForecastListFragment.newInstance(1);
            } else {
                return HourlyForecastFragment.newInstance(codigo);
            }
        }

        @Override
        public int getCount() {
            // Must match the four titles, because getPageTitle indexes the array directly.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The superclass may hand back a fragment restored from state instead of calling
            // getItem, so recording here covers both new and restored pages.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, new WeakReference<>(f));
            return f;
        }

        public SparseArray<WeakReference<Fragment>> getFragments() {
            return fragments;
        }
    }

    /**
     * Implemented by pages that want the loading state (onRefreshChanged) or the loaded days
     * (onDataLoaded) from notifyFragments.
     */
    public interface ForecastListener {
        void onRefreshChanged(boolean refreshing);
        void onDataLoaded(List<ForecastDay> forecast);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.datos;
    }

    /**
     * @inheritDoc
     *
     * Establece los textos correspondientes a la localidad y recarga los datos de la predicción.
     *
     * @param savedInstanceState En caso de que se recargue el Activity se recibe la información
     *                           previa del Activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(findViewById(R.id.toolbar));
        codigo = null;
        nombre = null;
        codigoPadre = null;
        nombrePadre = null;
        // Saved state takes precedence over the intent, so a recreated activity keeps the locality
        // it was showing.
        if (savedInstanceState != null && savedInstanceState.containsKey("codigoExtra")) {
            codigo = savedInstanceState.getString("codigoExtra");
            nombre = savedInstanceState.getString ("nombreExtra");
            codigoPadre = savedInstanceState.getString ("codigoPadreExtra");
            nombrePadre = savedInstanceState.getString ("nombrePadreExtra");
            accesoExterno = savedInstanceState.getBoolean("accesoExterno");
        } else if (getIntent() != null) {
            Uri uri = getIntent().getData();
            // A VIEW link only carries the code as its last path segment; the names are filled
            // from the database below and accesoExterno keeps its default false.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null) {
                codigo = uri.getLastPathSegment();
            } else if (getIntent().getExtras() != null
                    && getIntent().hasExtra("codigoExtra")) {
                codigo = getIntent().getStringExtra("codigoExtra");
                nombre = getIntent().getStringExtra("nombreExtra");
                codigoPadre = getIntent().getStringExtra("codigoPadreExtra");
                nombrePadre = getIntent().getStringExtra("nombrePadreExtra");
                // Any action other than ver_favorito counts as external access, which later
                // changes how up navigation behaves.
                accesoExterno = !"ver_favorito".equals(getIntent().getAction());
                // The alarm id defaults to 0 when the extra is absent.
                CheckAlarmsService.refreshAlarm(this, getIntent().getIntExtra("alarmaId", 0));
            }
        }
        // Without a code nothing can be loaded, so the activity closes before building any views.
        if (codigo == null) {
            finish();
            return;
        }
        WeatherDatabase weatherDatabase = WeatherDatabase.getInstance(this);
        // Runs when any of the three names is missing; a given nombre is kept, but the parent code
        // and name are always replaced from the database in this branch.
        if (codigoPadre == null || nombrePadre == null || nombre == null) {
            Map<String, String> localidad = weatherDatabase.getLocalityDetails(codigo);
            if (nombre == null) {
                nombre = localidad.get("nombreExtra");
            }
            codigoPadre = localidad.get("codigoPadreExtra");
            nombrePadre = localidad.get("nombrePadreExtra");
        }
        textoPrediccion = false;
        // A preference of 2 always asks for the text forecast, 1 only when the database has a
        // province code for this pair, and any other value leaves it off.
        int predictionType = PreferenceReader.getTextPrediction (this);
        if (predictionType == 2) {
            textoPrediccion = true;
        } else if (predictionType == 1) {
            textoPrediccion = weatherDatabase.hasProvinceCode(codigoPadre, codigo);
        }
        // getFavoritePosition returns the stored position, so the star is only set for a position
        // greater than zero.
        setFavorite(getFavoritePosition(weatherDatabase) > 0);
        // Order must match the positions in FragmentsAdapter.getItem.
        String[] titles = {"Texto provincia", "Diaria", "Por franjas", "Por horas"};
        adapter = new FragmentsAdapter(getSupportFragmentManager(), titles, codigo);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (nombre == null) {
                bar.setTitle(R.string.prediccion);
            } else {
                bar.setTitle(nombre);
            }
        }
        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);
        // Opens on the daily tab (position 1) rather than the text tab.
        viewPager.setCurrentItem(1);
        // The first load does not force a reload; the refresh action passes true instead.
        loadData (false);
    }

    /**
     * Stores the state and updates the star icon if the menu already exists; otherwise
     * onCreateOptionsMenu applies it later.
     */
    void setFavorite(final boolean favorito) {
        this.favorito = favorito;
        int iconResource = favorito ? R.drawable.ic_action_star_on : R.drawable.ic_action_star;
        if (favoriteItem != null) {
            favoriteItem.setIcon(iconResource);
        }
    }

    /**
     * @inheritDoc
     *
     * Crea el menú con las opciones de la predicción.
     *
     * @param menu Menú superior.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.tiempo, menu);
        MenuItem refresh = menu.findItem(R.id.menu_actualizar);
        if (refresh != null) {
            refreshItem = new ActionButton(refresh, this);
        }
        // The loader started in onCreate may already have set refreshing before the menu existed,
        // so the button state is replayed here.
        setRefreshing(refreshing);
        favoriteItem = menu.findItem(R.id.menu_favorito);
        // A star set during onCreate could not reach the item, which was still null, so it is
        // applied now.
        if (favorito) {
            setFavorite(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps the flag, the refresh button spinner and the pages (action 0) in step.
     */
    void setRefreshing(final boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshItem != null) {
            refreshItem.setLoading(refreshing);
        }
        notifyFragments(0, null, refreshing);
    }

    /**
     * @inheritDoc
     *
     * Gestiona las opciones del menú superior.
     *
     * @param item Acción seleccionada del menú.
     *
     * @return <code>true</code> si se ha gestionado la acción.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorito) {
            final WeatherDatabase db = WeatherDatabase.getInstance(this);
            Location2 location = new Location2();
            location.setKey(codigo);
            location.setName(nombre);
            location.setParentCode(codigoPadre);
            location.setParentName(nombrePadre);
            // Type 1 is the same type getFavoritePosition searches with, so toggling and lookup
            // refer to the same favorite.
            location.setType(1);
            // The toggle's result becomes the new star state.
            setFavorite(AppNavigation.toggleFavorite(this, db, location));
            return true;
        } else if (item.getItemId() == R.id.menu_info) {
            // Info is only shown once a load has set textoInfo; before that or after a reset the
            // action does nothing.
            if (textoInfo != null) {
                DialogUtils.showSimpleMessage(this, nombre,
                        InfoDialogs.formatLocationInfo(this, nombre, nombrePadre, textoInfo));
            }
            return true;
        } else if (item.getItemId() == R.id.menu_aemet) {
            String url = TownForecastClient.townUrl (codigo);
            AppNavigation.openCustomTab(this, url);
            return true;
        } else if (item.getItemId() == R.id.menu_compartir) {
            // Sharing needs at least one loaded day; otherwise a snackbar explains why nothing
            // happens.
            if (datos == null || datos.isEmpty()) {
                MessageUtils.showSnackbar (viewPager, R.string.error_no_datos_compartir);
                return true;
            }

            String url = TownForecastClient.townUrl(codigo);
            DayListShareText shareListener = new DayListShareText(this, url, nombre, datos);
            ShareDialogs.show(this, shareListener);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The accesoExterno flag decides how navigating up leaves this screen.
            AppNavigation.navigateUp (this, accesoExterno, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAction(int action) {
        // On the hourly page only that fragment reloads; if its reference is missing or cleared
        // the action does nothing. Every other page restarts the shared loader with a forced
        // reload.
        if (viewPager.getCurrentItem() == 3) {
            WeakReference<Fragment> fragmentRef = adapter.getFragments().get(3);
            if (fragmentRef != null) {
                Fragment fragment = fragmentRef.get();
                if (fragment instanceof HourlyForecastFragment) {
                    ((HourlyForecastFragment) fragment).reload();
                }
            }
        } else {
            loadData (true);
        }
    }

    /**
     * The bundle keys are read by ForecastLoader. Restarting loader 0 replaces any running load
     * and triggers onCreateLoader, which turns the refresh indicator on.
     */
    void loadData(boolean refresh) {
        Bundle args = new Bundle();
        args.putString ("codigo", codigo);
        args.putBoolean("prediccion_texto", textoPrediccion);
        args.putBoolean("recargar", refresh);
        getSupportLoaderManager().restartLoader (0, args, this);
    }

    /**
     * @inheritDoc
     *
     * Guarda el estado de las variables de clase.
     *
     * @param outState Información del estado del Activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads back; textoPrediccion and the favorite state are
        // recomputed there, and the data is loaded again.
        outState.putString("codigoExtra", codigo);
        outState.putString ("nombreExtra", nombre);
        outState.putString ("codigoPadreExtra", codigoPadre);
        outState.putString ("nombrePadreExtra", nombrePadre);
        outState.putBoolean("accesoExterno", accesoExterno);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<CacheResult<List<ForecastDay>>> onCreateLoader(final int loaderId, final Bundle args) {
        // Each new loader switches the indicator on; onLoadFinished or onLoaderReset switch it
        // off.
        setRefreshing(true);
        return new ForecastLoader (this, args);
    }

    @Override
    public void onLoadFinished(Loader<CacheResult<List<ForecastDay>>> loader,
                               CacheResult<List<ForecastDay>> data) {
        setRefreshing(false);
        // A result carries either days, which are stored and pushed to the pages, or an error
        // shown in a dialog together with the town page URL.
        if (data.getData() != null) {
            setInfo (formatDate (data.getDate()), data.getData());
        } else {
            showAlert (data.getError(), TownForecastClient.townUrl (codigo));
        }
    }

    /**
     * Formats as day/month/year hours:minutes. A null date yields an empty string, not null, so
     * the info action still opens its dialog.
     */
    static String formatDate (Date date) {
        if (date != null) {
            SimpleDateFormat df = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
            return df.format(date);
        } else {
            return "";
        }
    }

    /**
     * Reports whether the text forecast was requested, not whether data has arrived.
     */
    @Override
    public boolean isLoaded() {
        return textoPrediccion;
    }

    @Override
    public boolean isUpdating() {
        return refreshing;
    }

    /**
     * Returns 0 when the locality is not a favorite, which onCreate reads as no star.
     */
    int getFavoritePosition(WeatherDatabase db) {
        Location2 location = db.findFavorite(1, codigo);
        return location == null ? 0 : location.getPosition();
    }

    /**
     * Keeps the date text and days for info, sharing and getLists, then sends the days to the
     * pages with action 1.
     */
    void setInfo (String textoInfo, List<ForecastDay> datos) {
        this.textoInfo = textoInfo;
        this.datos = datos;
        notifyFragments(1, datos, false);
    }

    /**
     * Avisa a los fragmentos visibles: con la acción 0 del estado de carga, con cualquier otra
     * de los datos recibidos.
     */
    private void notifyFragments(int action, List<ForecastDay> datos, boolean refreshing) {
        if (adapter != null) {
            SparseArray<WeakReference<Fragment>> fragments = adapter.getFragments();
            int size = fragments.size();
            for (int i = 0; i < size; i++) {
                // A cleared weak reference gives null, which fails the instanceof check and is
                // skipped.
                Fragment fragment = fragments.valueAt(i).get();
                if (fragment instanceof ForecastListener) {
                    if (action == 0) {
                        ((ForecastListener) fragment).onRefreshChanged(refreshing);
                    } else {
                        ((ForecastListener) fragment).onDataLoaded(datos);
                    }
                }
            }
        }
    }

    void showAlert (AlarmStatus status, String url) {
        InfoDialogs.showErrorDialog(this, status, url);
    }

    @Override
    public void onLoaderReset(Loader<CacheResult<List<ForecastDay>>> loader) {
        // Clearing both fields disables info and sharing until the next successful load; the pages
        // only get the refresh-off notice.
        setRefreshing(false);
        textoInfo = null;
        datos = null;
    }

    @Override
    public List<ForecastDay> getLists() {
        return datos;
    }
}
