/*
 * Shows a sequence of dated map images for one map type, with playback, seeking, and favorite and
 * save actions. On first creation it builds a ConfigMapa from its arguments, or restores one from
 * saved state, then reads animation and start-position preferences. If the config has no dates it
 * runs a MapLoader, whose result flows through applyItems into updateSpinner and updateUi.
 * updateUi syncs the seek bar, spinner and navigation buttons to the config's index and calls
 * loadImage, which asks Picasso to deliver the bitmap to imageTarget. One Handler carries both
 * frame and button-hide messages, so startAnimation, stopAnimation and scheduleHide each clear
 * only their own message type.
 */
package com.pelsafen.weather.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsafen.aemet.MapLayerFactory;
import com.pelsafen.aemet.model.FavoriteItem;
import com.pelsafen.aemet.types.SatelliteLayer;
import com.pelsafen.aemet.types.SatelliteRegion;
import com.pelsafen.logging.Logger;
import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.data.AemetCacheContentProvider;
import com.pelsafen.weather.data.FavoritesManager;
import com.pelsafen.weather.mapas.ConfigMapa;
import com.pelsafen.weather.mapas.MapLoader;
import com.pelsafen.weather.mapas.MapType;
import com.pelsafen.weather.util.FavoriteUtils;
import com.pelsafen.weather.view.MenuRefresher;
import com.pelsafen.weather.view.RefreshListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment for seeing maps.
 *
 */
public class MapaFragment extends Fragment implements
        LoaderCallbacks, RefreshListener {

    /**
     * Bundle key under which onSaveInstanceState stores config and onActivityCreated reads it
     * back; the keys below are read from the fragment's arguments only on first creation.
     */
    private static final String STATE_PARAM_CONFIG = "mapaConfig";
    private static final String TIPO_MAPA_EXTRA = "tipoMapa";
    private static final String CODIGO_MAPA_EXTRA = "subTipoMapa";
    private static final String CODIGO_EXTRA_EXTRA = "codigoExtra";
    private static final String NOMBRE_EXTRA_EXTRA = "nombreExtra";

    /**
     * Message codes for animationHandler, kept distinct so removeMessages in stopAnimation or
     * scheduleHide cancels one kind without touching the other.
     */
    private static final int MSG_ANIMATE = 1;
    private static final int MSG_HIDE_BUTTONS = 2;

    /**
     * Image target.
     */
    Target imageTarget = new ImageLoadCallback(this);

    /**
     * Handler used for image animation and for hiding the buttons.
     */
    Handler animationHandler = new AnimationHandler(this);

    /**
     * Holds the map type, region, titles, note, loaded links and selected index; it is the only
     * value this fragment puts into saved state, so everything else is rebuilt from it and from
     * preferences.
     */
    ConfigMapa config;
    /**
     * Last bitmap passed to showBitmap; the save menu action writes it out, and it becomes null
     * after showError.
     */
    Bitmap bitmap;
    PhotoViewAttacher photoViewAttacher;
    /**
     * True while a list load or an image load is in progress; updateProgress mirrors it to the
     * progress view and the refresh menu item.
     */
    boolean loading;
    View progressView;
    View buttonsPanel;
    View topButtonsPanel;
    ImageView mapImage;
    MenuRefresher refreshController;
    MenuItem favoriteMenuItem;
    ImageButton playButton;
    Spinner titleSpinner;
    SeekBar seekBar;
    View prevButton;
    View nextButton;
    TextView statusText;

    boolean isFavorite;

    SimpleDateFormat timestampFormat;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateFormat;

    /**
     * Duration of a single frame in ms.
     */
    int frameDelay;
    boolean loopAnimation;
    boolean hideButtons;
    boolean playing;
    /**
     * Decides whether updateSpinner moves the index to the last date; set once in
     * onActivityCreated from the first_image_key preference.
     */
    boolean startAtLast;
    boolean trackingTouch;
    /**
     * Set true in onCreateView because the panels start shown; setButtonsVisible keeps it in step
     * afterwards.
     */
    boolean buttonsVisible;
    boolean subtitleVisible;

    /**
     * Application-wide cache holder whose cache and client are handed to each new MapLoader.
     */
    AemetCacheContentProvider cacheProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the options menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
        timestampFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm");
        // These two formats build the spinner titles: dateTimeFormat, with hour and minute, when
        // the config supports time steps, and dateFormat, with the day only, otherwise.
        dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_vista_mapa,
                container, false);
        statusText = (TextView) root.findViewById(android.R.id.text1);
        progressView = root.findViewById(android.R.id.progress);
        titleSpinner = (Spinner) root.findViewById(R.id.titulo_spinner);
        titleSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        mapImage = (ImageView) root.findViewById(R.id.imagen);
        photoViewAttacher = new PhotoViewAttacher(mapImage);
        photoViewAttacher
                .a(new PhotoTapListener(this));

        buttonsPanel = root.findViewById(R.id.botones);
        topButtonsPanel = root.findViewById(R.id.botones_arriba);
        playButton = (ImageButton) root.findViewById(R.id.boton_play);
        playButton.setOnClickListener(new PlayClickListener(this));
        // A single listener object is registered on both the previous and the next button.
        NavClickListener navListener = new NavClickListener(this);
        prevButton = root.findViewById(R.id.boton_anterior);
        prevButton.setOnClickListener(navListener);
        nextButton = root.findViewById(R.id.boton_siguiente);
        nextButton.setOnClickListener(navListener);
        seekBar = (SeekBar) root.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        buttonsVisible = true;
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cacheProvider = ((TiempoAemetApplication)getActivity()
                        .getApplication()).getAemetCache();

        // A restored config keeps its links and index, so the loader is skipped below when it
        // already has dates.
        if (savedInstanceState != null) {
            config = savedInstanceState.getParcelable(STATE_PARAM_CONFIG);
        } else {
            final int tipoMapa = getArguments().getInt(TIPO_MAPA_EXTRA);
            final int codigoMapa = getArguments().getInt(CODIGO_MAPA_EXTRA);
            final String codigoExtra = getArguments().getString(
                    CODIGO_EXTRA_EXTRA);
            final String nombreExtra = getArguments().getString(
                    NOMBRE_EXTRA_EXTRA);

            final MapType mapType = MapType.fromId(tipoMapa);

            cacheProvider.getCache();

            ConfigMapa c = new ConfigMapa();
            c.setMapType(mapType);
            c.setRegionId(codigoMapa);
            c.setTitle(codigoExtra);
            c.setSubtitle(nombreExtra);
            // Only radar, lightning and satellite types get a note from MapLayerFactory, and every
            // other type leaves it null. The regional radar note depends on codigoExtra, while the
            // lightning and satellite notes depend on a fixed region or layer.
            String note = mapType == MapType.RADAR_COMPOSICION ?
                    MapLayerFactory.getRadarNote() :
                        mapType == MapType.RADAR_REGIONAL ?
                                MapLayerFactory.getRegionalRadarNote(codigoExtra)
                                : mapType == MapType.RAYOS_PENINSULA ?
                                        MapLayerFactory.getLightningNote(SatelliteRegion.PENINSULA)
                                        : mapType == MapType.RAYOS_CANARIAS ?
                                                MapLayerFactory.getLightningNote(SatelliteRegion.CANARIAS)
                                                : mapType == MapType.SATELITE_INFRARROJA ?
                                                        MapLayerFactory.getSatelliteNote(SatelliteLayer.INFRARROJA)
                                                        : mapType == MapType.SATELITE_MASAS ?
                                                                MapLayerFactory.getSatelliteNote(SatelliteLayer.MASAS_AIRE)
                                                                : mapType == MapType.SATELITE_VISIBLE ?
                                                                        MapLayerFactory.getSatelliteNote(SatelliteLayer.VISIBLE)
                                                                        : null;
            c.setNote(note);
            config = c;
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        String animatioDelayStr = prefs.getString("anim_key", "1");
        // The preference holds seconds as text, so "1" gives 1000 ms per frame and "0.5" gives
        // 500; a non-numeric value makes Double.parseDouble throw.
        frameDelay = (int) (Double.parseDouble(animatioDelayStr) * 1000);

        loopAnimation = prefs.getBoolean("anim_loop_key", true);

        hideButtons = prefs.getBoolean("hide_map_buttons_key", false);

        // Options 0 and 1 force the first or the last image; any other value depends on the map
        // type, as traced in the switch.
        final int first = Integer.parseInt(prefs.getString(
                "first_image_key", "3"));
        final MapType type = config.getMapType();
        // Radar, lightning and satellite maps start at the last image with option 3, the rest with option 2
        boolean radarOrSatellite = type == MapType.RAYOS_CANARIAS
                || type == MapType.RAYOS_PENINSULA
                || type == MapType.SATELITE_INFRARROJA
                || type == MapType.SATELITE_MASAS
                || type == MapType.SATELITE_VISIBLE
                || type == MapType.RADAR_COMPOSICION
                || type == MapType.RADAR_REGIONAL;
        // Example: with the default 3, a radar map starts at its last image while any other map
        // type starts at its first; with 2 it is the other way round.
        switch (first) {
        case 0:
            startAtLast = false;
            break;
        case 1:
            startAtLast = true;
            break;
        default:
            startAtLast = radarOrSatellite ? first == 3
                    : first == 2;
            break;
        }
        // Starts the hide countdown at once if the hide preference is on.
        scheduleHide();

        final FavoriteItem f = FavoritesManager.getInstance(getActivity())
                .getFavorite(config.getMapType().getCode(),
                        config.getTitle());
        // A missing favorite counts as 0, so only a stored favorite with a positive id marks the
        // map as favorite.
        final int count = f == null ? 0 : f.getId().intValue();
        isFavorite = count > 0;
        updateFavoriteIcon();

        if (!config.hasDates()) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            // updateSpinner moves the index to the last date when startAtLast is set, so the
            // restored index is kept first and put back afterwards, preserving the user's position
            // across recreation.
            final int restoredIndex = config.getIndex();
            updateSpinner();
            config.setIndex(restoredIndex);
            updateUi();
        }
    }

    @Override
    public void onStop() {
        // Cancels pending frame messages so playback does not keep advancing while the fragment is
        // stopped.
        stopAnimation();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PARAM_CONFIG, config);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapa, menu);
        final MenuItem refreshItem = menu.findItem(R.id.menu_actualizar);
        if (refreshItem != null) {
            refreshController = new MenuRefresher(refreshItem, this);
        }
        favoriteMenuItem = menu.findItem(R.id.menu_favorito);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu items exist by now, so the loading state and star icon set before the menu was
        // created are applied here.
        updateProgress();
        updateFavoriteIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_favorito) {
            FavoritesManager manager =
                    FavoritesManager.getInstance(getActivity());
            FavoriteItem f = new FavoriteItem();
            f.setCode(config.getTitle());
            f.setName(config.getSubtitle());
            f.setType(config.getMapType().getCode());
            // Only HIRLAM_005 favorites get a description string.
            if (config.getMapType() == MapType.HIRLAM_005) {
                f.setDescription(getString(R.string.hirlam_005));
            }
            // The result of toggleFavorite becomes isFavorite and drives the star icon.
            isFavorite = FavoriteUtils.toggleFavorite(getActivity(), manager, f);
            updateFavoriteIcon();
        } else if (item.getItemId() == R.id.menu_guardar) {
            // Saving needs both an image and a selected date; otherwise the item is reported as
            // handled with nothing done.
            if (bitmap != null && config.getDate() != null) {
                new SaveImageTask(this, config.getMapType(), config.getDate())
                        .execute(new Bitmap[]{bitmap});
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Loader onCreateLoader(int arg0, Bundle arg1) {
        // Clears earlier results and resets to the first entry before fetching, and disables
        // navigation until onLoadFinished re-enables it through updateUi.
        config.setLinks(null);
        config.setIndex(0);
        loading = true;
        updateProgress();
        seekBar.setEnabled(false);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        return new MapLoader(
                getActivity(), cacheProvider.getCache(), cacheProvider.getClient(), config.getMapType(),
                config.getTitle());
    }

    @Override
    public void onLoadFinished(Loader arg0, Object data) {
        // The loader is raw-typed, so its result is cast to a List and stored as the config's
        // links.
        applyItems((List) data);
    }

    private void applyItems(List data) {
        config.setLinks(data);
        updateSpinner();
        updateUi();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passing null clears the links and reruns the spinner and UI refresh with that empty
        // state.
        applyItems(null);
    }

    @Override
    public final void onRefresh(int id) {
        // Refresh restarts the loader, so newer maps are fetched.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void updateSpinner() {
        // Null dates count as zero, which takes the disabling branch below.
        final int count = config.getDates() == null ? 0 : config.getDates().size();
        if (count > 0) {
            // Seek bar positions map one-to-one to dates: 5 dates give max 4, and with startAtLast
            // the index becomes 4.
            seekBar.setMax(count - 1);
            if (startAtLast) {
                config.setIndex(count - 1);
            }
            titleSpinner.setEnabled(true);
            String[] titles = new String[count];
            int i = 0;
            // Titles follow the order of getDates, so spinner position i and seek bar progress i
            // both mean date i.
            for (Date d : (List<Date>) config.getDates()) {
                titles[i++] = config.supportsTimeSteps() ? dateTimeFormat
                                .format(d) : dateFormat.format(d);
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, titles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            titleSpinner.setAdapter(adapter);
        } else {
            // Any adapter from an earlier load stays attached; the controls are only disabled.
            seekBar.setEnabled(false);
            titleSpinner.setEnabled(false);
        }
    }

    /**
     * Refresca la información que se muestra.
     */
    final void updateUi() {
        // Clears loading first; loadImage sets it again if an image fetch actually starts.
        loading = false;
        updateProgress();
        // Both null and empty dates show the generic error and clear the image.
        if (config.getDates() == null || config.getDates().isEmpty()) {
            showError(R.string.error_unexpected);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            // When the current index has no date but dates exist, the selection falls back to the
            // first one.
            if (config.getDate() == null && config.hasDates()) {
                config.setIndex(0);
            }

            seekBar.setEnabled(true);
            seekBar.setProgress(config.getIndex());
            titleSpinner.setSelection(config.getIndex());
            // Each navigation button is enabled only if config.hasDateAt reports a date at the
            // neighbouring index.
            prevButton.setEnabled(config.hasDateAt(config.getIndex() - 1));
            nextButton.setEnabled(config.hasDateAt(config.getIndex() + 1));
            loadImage(config.getSelectedValue(), false);
        }
    }

    /**
     * Loads a map image.
     *
     * @param imageUrl Image URL.
     * @param subtitleVisible Should the subtitle be visible?
     */
    final void loadImage(String imageUrl, boolean subtitleVisible) {
        this.subtitleVisible = subtitleVisible;
        // Hides any earlier error before a new attempt.
        statusText.setVisibility(View.GONE);
        // An empty or null URL starts nothing and leaves loading as the caller set it.
        if (!TextUtils.isEmpty(imageUrl)) {
            loading = true;
            updateProgress();
            // Picasso keeps only a weak reference to a Target, which is why imageTarget is held in
            // a field rather than created for each call.
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .into(imageTarget);
        }
    }

    /**
     * Shows an error to the user.
     *
     * @param textId res id of message
     */
    final void showError(int textId) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(textId);
        // Clears both the shown image and the stored bitmap, so saving does nothing until a new
        // image arrives.
        showBitmap(null);
    }

    /**
     * Shows a bitmap in the screen.
     *
     * @param bitmap Bitmap to show.
     */
    final void showBitmap(Bitmap bitmap) {
        // Checked before the field is overwritten, since the restore below depends on whether a
        // bitmap was shown before.
        boolean hasOldBitmap = MapaFragment.this.bitmap != null;
        MapaFragment.this.bitmap = bitmap;
        // mapImage is null before onCreateView, and in that case only the field is updated.
        if (mapImage != null) {
            // Read before setImageBitmap so they come from the state of the old image.
            final float currentScale = photoViewAttacher.d();
            final Matrix prevSuppMatrix = photoViewAttacher.g();
            try {
                mapImage.setImageBitmap(MapaFragment.this.bitmap);
                photoViewAttacher.f();
                // The values read before the swap are passed back only when one bitmap replaces
                // another, so the first image and a cleared image skip this step.
                if (hasOldBitmap && bitmap != null) {
                    photoViewAttacher.a(currentScale, false);
                    photoViewAttacher.a(prevSuppMatrix);
                }
            } catch (Exception ex) {
                Logger.getInstance().error("MapaFragment", ex);
            }
        }
    }

    /**
     * Updates the UI when progress has changed.
     */
    final void updateProgress() {
        // Either may be null: the view before onCreateView, and the controller before the menu is
        // created.
        if (progressView != null) {
            progressView.setVisibility(
                    loading ? View.VISIBLE
                            : View.GONE);
        }
        if (refreshController != null) {
            refreshController.setRefreshing(loading);
        }
    }

    /**
     * Updates favorite icon.
     */
    private void updateFavoriteIcon() {
        final int resId = isFavorite ?
                R.drawable.ic_action_star_on
                : R.drawable.ic_action_star;
        // Null until onCreateOptionsMenu; onPrepareOptionsMenu calls this method again once the
        // item exists.
        if (favoriteMenuItem != null) {
            favoriteMenuItem.setIcon(resId);
        }
    }

    /**
     * Sets the visibility of the overlay buttons.
     *
     * @param visible Is it visible?
     */
    final void setButtonsVisible(boolean visible) {
        buttonsVisible = visible;
        com.b.a.d animation = new com.b.a.d();
        // Shown means translationY 0. Hidden moves the top panel up by its own height and the
        // bottom panel down by its own, so a 120 px panel goes to -120 or 120. Heights are read at
        // call time, so a panel not yet laid out has height 0 and does not move.
        if (visible) {
            animation.a(
                    com.b.a.q.a(topButtonsPanel, "translationY", new float[]{0.0F}),
                    com.b.a.q.a(buttonsPanel, "translationY", new float[]{0.0F}));
        } else {
            animation.a(
                    com.b.a.q.a(topButtonsPanel, "translationY",
                            new float[]{-topButtonsPanel.getHeight()}),
                    com.b.a.q.a(buttonsPanel, "translationY",
                            new float[]{buttonsPanel.getHeight()}));
        }
        animation.b(1000L).a();
    }

    /**
     * Stops the animation it it is running.
     */
    final void stopAnimation() {
        // Resets the playing flag and the play icon; pending MSG_HIDE_BUTTONS messages are left
        // alone.
        playing = false;
        if (animationHandler != null) {
            animationHandler.removeMessages(MSG_ANIMATE);
        }
        // playButton is null before onCreateView.
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    /**
     * Starts the animation loop.
     */
    final void startAnimation() {
        // Removing pending frames first keeps at most one frame message queued, so repeated calls
        // do not speed up playback.
        animationHandler.removeMessages(MSG_ANIMATE);
        final Message msg = animationHandler.obtainMessage(MSG_ANIMATE);
        msg.arg1 = 1;
        // The first frame message fires after one frameDelay, not immediately.
        animationHandler.sendMessageDelayed(msg,
                frameDelay);
    }

    /**
     * Schedules hiding the overlay buttons if that preference is enabled.
     */
    final void scheduleHide() {
        // Each call restarts the 3000 ms countdown; with the preference off it only cancels a
        // pending hide.
        animationHandler.removeMessages(MSG_HIDE_BUTTONS);
        if (hideButtons) {
            animationHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTONS,
                    3000L);
        }
    }

}
