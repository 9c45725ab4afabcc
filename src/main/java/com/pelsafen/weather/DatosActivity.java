/*
 * Shows one station's weather data in a three-tab pager, as hourly observations (tipo 0) or daily
 * summaries (any other tipo), using station codes and names from the launching Intent. onCreate
 * builds the pager and calls loadData(false). LoadDataTask fetches through AemetCache on a
 * background thread, stores the result in hourlyData or dailyData and clears the other, then calls
 * showData or showEmptyState, which take the adapter out of its loading state and rebuild the
 * pages. The fragments read the items back through getItems. Menu actions toggle the favourite,
 * switch between hourly and daily, and pass the loaded data to the chart, info and share screens,
 * each guarded by hasData.
 */
package com.pelsafen.weather;

import app.core.format.AppLogger;
import app.weather.ObservationService;
import app.forecast.model.Location2;
import app.weather.model.DailyForecast;
import app.weather.model.DailySummary;
import app.weather.model.DatedItem;
import app.weather.model.HourlyForecast;
import app.weather.model.WeatherObservation;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.WeatherDataFragment;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.DailyShareDialog;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.HourlyShareDialog;
import com.pelsafen.weather.helper.InfoDialogs;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.helper.ShareDialogBase;
import com.pelsafen.weather.helper.ShareDialogs;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.AdFragmentActivity;
import com.pelsafen.weather.view.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity donde se muestra los datos de una ciudad.
 *
 */
public class DatosActivity
        extends AdFragmentActivity
        implements ActionButton.OnActionClickListener, WeatherDataFragment.WeatherDataProvider {

    /**
     * Static, so every DatosActivity instance shares it. loadData and onDestroy cancel it if it is
     * still running and clear its activity reference before replacing it or leaving, so an old
     * task never writes into a newer activity.
     */
    private static LoadDataTask loadTask;
    private DatosPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabs;
    private ActionButton refreshMenu;
    private MenuItem favoriteItem;
    private MenuItem summaryItem;
    /**
     * 0 selects hourly observations and any other value selects daily summaries. The menu toggle
     * only ever sets 0 or 1.
     */
    private int tipo;
    private String codigo;
    private String nombre;
    private String codigoPadre;
    private String nombrePadre;
    /**
     * Kept so onCreateOptionsMenu can restore the refresh button's spinner, because the menu may
     * be built after the task has already started.
     */
    private boolean loading;
    private boolean favorite;
    /**
     * True unless the Intent action is "ver_favorito". It is passed to AppNavigation.navigateUp
     * when Up is pressed.
     */
    private boolean externalAccess;
    /**
     * At most one of hourlyData and dailyData holds data after a load, because onPostExecute nulls
     * the one that does not match the loaded type.
     */
    protected HourlyForecast hourlyData;
    protected DailyForecast dailyData;

    /**
     * Cancels a previous task that is still running and clears its weak reference, so its
     * onPostExecute finds no activity. It then starts a new task for the current tipo. The network
     * flag travels as a string and doInBackground parses it back to a boolean.
     */
    private void loadData(boolean useNetwork) {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING
                    && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask.clearActivity();
        }

        // The task copies tipo here, so its result is stored under the type that was requested
        // even if tipo changes later.
        loadTask = new LoadDataTask(this, tipo);
        loadTask.execute(codigoPadre, codigo, Boolean.toString(useNetwork));
    }

    private void updateFavoriteIcon() {
        int favoriteIcon = favorite ? R.drawable.ic_action_star_on : R.drawable.ic_action_star;
        if (favoriteItem != null) {
            favoriteItem.setIcon(favoriteIcon);
        }
    }

    /**
     * With hourly data (tipo 0) the item gets the resumen icon and title, and with daily data it
     * gets the datos ones. The item may be null if the menu is not built yet.
     */
    private void updateSummaryIcon() {
        int summaryIcon;
        int summaryTitle;
        if (tipo == 0) {
            summaryIcon = R.drawable.ic_action_datos_resumen;
            summaryTitle = R.string.menu_datos_resumen;
        } else {
            summaryIcon = R.drawable.ic_action_datos;
            summaryTitle = R.string.menu_datos;
        }
        if (summaryItem != null) {
            summaryItem.setIcon(summaryIcon);
            summaryItem.setTitle(summaryTitle);
        }
    }

    /**
     * Packs the loaded series into parallel primitive arrays sent as Intent extras to
     * GraficoDatosActivity. The "tipo" extra tells it which set of keys is present. It is only
     * called after hasData, so the active list is non-null and non-empty.
     */
    private void openChart() {
        Intent intentGrafico = new Intent(this, GraficoDatosActivity.class);
        if (tipo == 0) {
            intentGrafico.putExtra("tipo", 0);
            List<WeatherObservation> items =
                    new ArrayList<>(hourlyData.getObservations());
            // Only the copy is reversed, so the loaded list keeps its order and index 0 of the
            // arrays holds its last element. For example, [a, b, c] becomes [c, b, a].
            Collections.reverse(items);
            long[] fechas = new long[items.size()];
            double[] temperaturas = new double[items.size()];
            int[] velocidadViento = new int[items.size()];
            int[] rachaViento = new int[items.size()];
            String[] direccionViento = new String[items.size()];
            double[] presion = new double[items.size()];
            double[] lluvia = new double[items.size()];
            int[] humedad = new int[items.size()];

            int i = 0;
            for (WeatherObservation item : items) {
                fechas[i] = item.getDate().getTime();
                // Primitive arrays cannot hold null, so a missing reading is stored as -10000
                // through the helpers.
                temperaturas[i] = doubleOrMissing(item.getTemperature());
                velocidadViento[i] = intOrMissing(item.getWindSpeed());
                rachaViento[i] = intOrMissing(item.getGustSpeed());
                // Spanish direction names become abbreviations. Any other text, including null,
                // leaves a null entry in the String array.
                direccionViento[i] = compassDirection(item.getWindDirection());
                presion[i] = doubleOrMissing(item.getPressure());
                lluvia[i] = doubleOrMissing(item.getPrecipitation());
                humedad[i] = intOrMissing(item.getHumidity());

                i++;
            }

            intentGrafico.putExtra("fechas", fechas);
            intentGrafico.putExtra("array_temperaturas", temperaturas);
            intentGrafico.putExtra("array_velocidad_viento", velocidadViento);
            intentGrafico.putExtra("array_racha_viento", rachaViento);
            intentGrafico.putExtra("array_direccion_viento", direccionViento);
            intentGrafico.putExtra("array_presion", presion);
            intentGrafico.putExtra("array_precipitacion", lluvia);
            intentGrafico.putExtra("array_humedad", humedad);
        } else {
            intentGrafico.putExtra("tipo", 1);
            List<DailySummary> items = new ArrayList<>(dailyData.getDays());
            Collections.reverse(items);
            long[] fechas = new long[items.size()];
            double[] temperaturasMin = new double[items.size()];
            double[] temperaturasMax = new double[items.size()];
            int[] velocidadViento = new int[items.size()];
            double[] lluvia = new double[items.size()];

            int i = 0;
            for (DailySummary item : items) {
                fechas[i] = item.getDate().getTime();
                temperaturasMin[i] = doubleOrMissing(item.getMinTemperature());
                temperaturasMax[i] = doubleOrMissing(item.getMaxTemperature());
                velocidadViento[i] = intOrMissing(item.getMaxSpeed());
                lluvia[i] = doubleOrMissing(item.getPrecipitation());

                i++;
            }

            intentGrafico.putExtra("fechas", fechas);
            intentGrafico.putExtra("array_temperaturas_min", temperaturasMin);
            intentGrafico.putExtra("array_temperaturas_max", temperaturasMax);
            intentGrafico.putExtra("array_velocidad_viento", velocidadViento);
            intentGrafico.putExtra("array_precipitacion", lluvia);
        }

        startActivity(intentGrafico);
    }

    /**
     * Both share dialogs get the same ObservationService link and the station name. tipo decides
     * between the hourly and the daily variant.
     */
    private ShareDialogBase buildShareContent() {
        String link = ObservationService.buildObservationUrl(codigoPadre, codigo);
        if (tipo == 0) {
            return new HourlyShareDialog(this, link, nombre, hourlyData);
        } else {
            return new DailyShareDialog(this, link, nombre, dailyData);
        }
    }

    /**
     * Only the dataset for the current tipo counts. For example, after switching to tipo 1 while
     * only hourlyData is loaded, this returns false until the daily load finishes.
     */
    private boolean hasData() {
        if (tipo == 0) {
            return hourlyData != null
                    && hourlyData.getObservations() != null
                    && !hourlyData.getObservations().isEmpty();
        } else {
            return dailyData != null
                    && dailyData.getDays() != null
                    && !dailyData.getDays().isEmpty();
        }
    }

    /**
     * Reads altitude and last update from the active dataset. Callers check hasData first, so that
     * dataset is non-null here.
     */
    private String buildInfoText() {
        String altitude;
        String lastUpdate;
        if (tipo == 0) {
            altitude = hourlyData.getAltitude();
            lastUpdate = hourlyData.getLastUpdate();
        } else {
            altitude = dailyData.getAltitude();
            lastUpdate = dailyData.getLastUpdate();
        }

        return InfoDialogs.formatStationInfo(
                this,
                nombrePadre,
                nombre,
                altitude,
                lastUpdate);
    }

    /**
     * The only ActionButton is the refresh item built in onCreateOptionsMenu, so the id is ignored
     * and a network load is requested.
     */
    @Override
    public void onAction(int id) {
        loadData(true);
    }

    /**
     * Clears the loading flag and sets the adapter's cargando to false, so newly created fragments
     * leave their loading state. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged recreates every page, and each page then pulls data through getItems.
     * Re-attaching the tabs also refreshes the titles, which depend on tipo. An
     * IllegalStateException is logged, not rethrown.
     */
    void showData() {
        this.loading = false;
        try {
            pagerAdapter.setConfig(tipo, false);
            slidingTabs.setViewPager(viewPager);

            pagerAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            AppLogger.getInstance().error("DatosActivity", e);
        }
    }

    /**
     * Delegates to showData. The fragments then receive null from getItems for the missing
     * dataset.
     */
    void showEmptyState() {
        showData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Station identity comes only from the Intent extras. The favourite flag is true only when
        // a stored position above 0 is found.
        if (getIntent() != null) {
            tipo = getIntent().getIntExtra("argTipoDatos", 0);
            codigo = getIntent().getStringExtra("codigoExtra");
            nombre = getIntent().getStringExtra("nombreExtra");
            codigoPadre = getIntent().getStringExtra("codigoPadreExtra");
            nombrePadre = getIntent().getStringExtra("nombrePadreExtra");
            WeatherDatabase cache = WeatherDatabase.getInstance(this);
            favorite = getFavoritePosition(cache) > 0;

            externalAccess = !"ver_favorito".equals(getIntent().getAction());
        }

        // Without codigo or codigoPadre the activity finishes at once, and no pager or load is set
        // up.
        if (codigo == null
                || codigoPadre == null) {

            finish();
        } else {
            // The adapter starts with cargando true, so the first pages render in loading state
            // until showData switches it off.
            pagerAdapter =
                    new DatosPagerAdapter(getSupportFragmentManager(), getResources(), tipo, true);
            viewPager = findViewById(R.id.view_pager);
            viewPager.setAdapter(pagerAdapter);
            slidingTabs = findViewById(R.id.sliding_tabs);
            slidingTabs.setViewPager(viewPager);

            if (actionbar != null) {
                actionbar.setTitle(nombre);
            }

            // The first load passes false and leaves the network choice to AemetCache. Only the
            // refresh button passes true.
            loadData(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dato, menu);
        MenuItem item = menu.findItem(R.id.menu_actualizar);
        if (item != null) {
            refreshMenu = new ActionButton(item, this);
        }

        // Re-applies the loading flag, because the task may have started in onCreate before this
        // menu existed.
        setRefreshing(this.loading);

        favoriteItem = menu.findItem(R.id.menu_favorito);
        updateFavoriteIcon();

        summaryItem = menu.findItem(R.id.menu_resumen);
        updateSummaryIcon();

        return true;
    }

    @Override
    public void onDestroy() {
        // Detaches the task before the activity is destroyed, so a late onPostExecute finds no
        // activity to update.
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING
                    && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask.clearActivity();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppNavigation.navigateUp(this, externalAccess, 2);
            return true;
        } else if (item.getItemId() == R.id.menu_favorito) {
            WeatherDatabase cache = WeatherDatabase.getInstance(this);

            // Builds the favourite entry from the Intent values with type 2, the same type that
            // getFavoritePosition looks up.
            Location2 location = new Location2();
            location.setKey(codigo);
            location.setName(nombre);
            location.setParentCode(codigoPadre);
            location.setParentName(nombrePadre);
            location.setType(2);

            // toggleFavorite returns the new state, which drives the star icon.
            this.favorite = AppNavigation.toggleFavorite(this, cache, location);
            updateFavoriteIcon();
            return true;
        } else if (item.getItemId() == R.id.menu_grafico) {
            // The chart, info and share actions need loaded data for the current tipo. Otherwise
            // they only show a snackbar.
            if (hasData()) {
                openChart();
            } else {
                MessageUtils.showSnackbar(viewPager, R.string.aun_no_hay_datos);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_info) {
            if (hasData()) {
                DialogUtils.showSimpleMessage(this, nombre, buildInfoText());
            } else {
                MessageUtils.showSnackbar(viewPager, R.string.aun_no_hay_datos);
            }

            return true;
        } else if (item.getItemId() == R.id.menu_aemet) {
            AppNavigation.openCustomTab(this, ObservationService.buildObservationUrl(codigoPadre, codigo));
            return true;
        } else if (item.getItemId() == R.id.menu_compartir) {
            if (hasData()) {
                ShareDialogs.show(this, buildShareContent());
            } else {
                MessageUtils.showSnackbar(viewPager, R.string.aun_no_hay_datos);
            }

            return true;
        } else if (item.getItemId() == R.id.menu_resumen) {
            // Flips between hourly and daily and reloads. The tabs keep their old titles and pages
            // until showData runs, and hasData reports false meanwhile because the field for the
            // new tipo is still null.
            if (tipo == 0) {
                tipo = 1;
            } else {
                tipo = 0;
            }

            loadData(false);

            updateSummaryIcon();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The task calls this from onPreExecute and onPostExecute. The flag is stored even when the
     * menu does not exist yet.
     */
    void setRefreshing(boolean loading) {
        this.loading = loading;
        if (refreshMenu != null) {
            refreshMenu.setLoading(loading);
        }
    }

    /**
     * Maps a null reading to -10000 so it fits a double array.
     */
    private double doubleOrMissing(Double value) {
        return value == null ? -10000d : value;
    }

    private int intOrMissing(Integer value) {
        return value == null ? -10000 : value;
    }

    /**
     * Matches eight Spanish compass names to their abbreviations, ignoring case. For example,
     * "sudoeste" becomes "SO". Any other text, or null, returns null.
     */
    private String compassDirection(String value) {
        if ("Este".equalsIgnoreCase(value)) {
            return "E";
        } else if ("Oeste".equalsIgnoreCase(value)) {
            return "O";
        } else if ("Norte".equalsIgnoreCase(value)) {
            return "N";
        } else if ("Sur".equalsIgnoreCase(value)) {
            return "S";
        } else if ("Sudoeste".equalsIgnoreCase(value)) {
            return "SO";
        } else if ("Noroeste".equalsIgnoreCase(value)) {
            return "NO";
        } else if ("Sudeste".equalsIgnoreCase(value)) {
            return "SE";
        } else if ("Noreste".equalsIgnoreCase(value)) {
            return "NE";
        }

        return null;
    }

    /**
     * Returns the stored position. It is 0 when codigo is null or no favourite is
     * found.
     */
    private int getFavoritePosition(WeatherDatabase cache) {
        Location2 favorito = null;
        if (codigo != null) {
            favorito = cache.findFavorite(2, codigo);
        }

        return favorito == null ? 0 : favorito.getPosition();
    }

    /**
     * Holds the activity only weakly, and each callback checks for null before using it. The
     * AemetCache is taken from the application at construction, which happens on the UI thread in
     * loadData.
     */
    static class LoadDataTask extends AsyncTask<String, Void, CacheResult> {
        private WeakReference<DatosActivity> activityRef;
        private int tipoDatos;
        private AemetCache cacheProvider;

        public LoadDataTask(DatosActivity activity, int tipoDatos) {
            activityRef = new WeakReference<>(activity);
            cacheProvider = ((TiempoAemetApplication) activity.getApplication()).getAemetCache();
            this.tipoDatos = tipoDatos;
        }

        void clearActivity() {
            activityRef.clear();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            DatosActivity activity = activityRef.get();
            if (activity != null) {
                activity.setRefreshing(true);
            }
        }

        @Override
        protected CacheResult doInBackground(String... params) {
            // If the params do not have exactly three entries, useNetwork defaults to false.
            // params[0] is codigoPadre and params[1] is codigo, matching the execute call in
            // loadData.
            boolean useNetwork = params.length == 3
                    ? Boolean.parseBoolean(params[2])
                    : false;

            if (tipoDatos == 0) {
                return cacheProvider.loadStationObservations(params[0], params[1], useNetwork);
            } else {
                return cacheProvider.loadStationSummary(params[0], params[1], useNetwork);
            }
        }

        @Override
        protected void onPostExecute(CacheResult result) {
            super.onPostExecute(result);

            DatosActivity activity = activityRef.get();
            if (activity != null) {
                activity.setRefreshing(false);

                if (tipoDatos == 0) {
                    // The cast follows tipoDatos: 0 expects a HourlyForecast and any other value a
                    // DailyForecast. The other field is nulled so that only one dataset stays set.
                    activity.hourlyData = (HourlyForecast) result.getData();
                    activity.dailyData = null;
                } else {
                    activity.dailyData = (DailyForecast) result.getData();
                    activity.hourlyData = null;
                }

                if (result.getData() == null) {
                    activity.showEmptyState();
                } else {
                    activity.showData();
                }
            }
        }
    }

    /**
     * Always has three pages. Titles and each fragment's range option depend on tipoDatos, and
     * cargando is passed to each fragment as "argCargando".
     */
    static class DatosPagerAdapter extends FragmentStatePagerAdapter {
        private final Resources resources;
        private int tipoDatos;
        private boolean cargando;

        DatosPagerAdapter(FragmentManager fm, Resources resources, int tipoDatos, boolean cargando) {
            super(fm);
            this.resources = resources;
            setConfig(tipoDatos, cargando);
        }

        /**
         * Changes take effect only on fragments created afterwards. showData therefore follows
         * this with notifyDataSetChanged.
         */
        void setConfig(int tipoDatos, boolean cargando) {
            this.tipoDatos = tipoDatos;
            this.cargando = cargando;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new WeatherDataFragment set up only through arguments. The data
            // itself comes from the activity through getItems.
            Fragment fragment = new WeatherDataFragment();
            Bundle args = new Bundle();
            args.putInt("argTipoDatos", tipoDatos);
            args.putInt("argOpciones", getPageRange(position));
            args.putBoolean("argCargando", cargando);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (tipoDatos == 0) {
                if (position == 0) {
                    return resources.getString(R.string.tab_temperatura_precipitacion);
                } else if (position == 1) {
                    return resources.getString(R.string.tab_viento_racha);
                }

                return resources.getString(R.string.tab_humedad_presion_y_tendencia);
            } else {
                if (position == 0) {
                    return resources.getString(R.string.tab_temperaturas);
                } else if (position == 1) {
                    return resources.getString(R.string.tab_vientos);
                }

                return resources.getString(R.string.tab_precipitaciones);
            }
        }

        /**
         * Gives fixed values per type for page 0, page 1 and any later page. For example, daily
         * page 1 gets 24. The value is passed as "argOpciones".
         */
        int getPageRange(int position) {
            if (tipoDatos == 0) {
                if (position == 0) {
                    return 3;
                } else if (position == 1) {
                    return 12;
                }

                return 112;
            } else {
                if (position == 0) {
                    return 7;
                } else if (position == 1) {
                    return 24;
                }

                return 480;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which is how
         * setConfig changes reach pages that already exist.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Returns the list for the active tipo, or null when that dataset is not loaded.
     */
    @Override
    public List<? extends DatedItem> getItems() {
        if (tipo == 0) {
            return hourlyData != null ? hourlyData.getObservations() : null;
        } else {
            return dailyData != null ? dailyData.getDays() : null;
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.datos;
    }

}
