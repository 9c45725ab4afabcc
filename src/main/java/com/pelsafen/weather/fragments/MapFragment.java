package com.pelsafen.weather.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forecast.model.Location2;
import app.core.format.AppLogger;
import app.core.format.DeviceInfo;
import app.core.format.LocaleDateFormats;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.layers.ForecastItem;
import com.pelsafen.weather.layers.LayerDataLoader;
import com.pelsafen.weather.layers.LayerFactory;
import com.pelsafen.weather.layers.MapConfig;
import com.pelsafen.weather.layers.MapLayer;
import com.pelsafen.weather.preferences.PreferenceReader;
import com.pelsafen.weather.view.ActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A fragment that includes the selected weather map.
 */
public class MapFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<SparseArray<List<ForecastItem>>>,
        ActionButton.OnActionClickListener, Target {
	
	/**
	 * An object that holds the map configuration.
	 */
	private MapConfig mapConfig;
	
	/**
	 * Flag used to indicate that data or an image is loading.
	 */
	private boolean loading;
	
	/**
	 * Flag to indicate if it should show error when image could not be loaded or try instead with
	 * a fallback URL.
	 */
	private boolean reloadOnError;
	
	/**
	 * Flag to indicate if the selected map is a favorite map.
	 */
	private boolean favorite;
	
	/**
	 * Flag to indicate if the images are playing.
	 */
	private boolean playing;
	
	/**
	 * Flag to indicate if the loop doesn't stop when last image is reached.
	 */
	private boolean loopAnimation;
	
	/**
	 * Delay between frames of the loop.
	 */
	private int animationDelay;
	
	/**
	 * Flag to indicate if the timeline should start at the latest element.
	 */
	private boolean startAtLast;
	
	/**
	 * A cache provider to manage the application's data.
	 */
	private AemetCache cacheProvider;
	
	/**
	 * An object to format dates using locale.
	 */
	private SimpleDateFormat dateTimeFormat;
	
	private SimpleDateFormat dateFormat;
	
	/**
	 * A toolbar with controls to navigate the timeline.
	 */
	private View topButtons;
	private View buttons;
	
	/**
	 * A view to show descriptive messages like error messages.
	 */
	private TextView messageText;
	
	/**
	 * A view to show the progress.
	 */
	private View progressView;
	
	/**
	 * A spinner list with the options of the timeline.
	 */
	private Spinner titleSpinner;
	
	/**
	 * A flag to indicate that the spinner item selection must be ignored.
	 */
	private boolean ignoreSpinnerSelection;
	
	/**
	 * A view to show the map image.
	 */
	private ImageView imageView;
	
	/**
	 * A view to show a play button.
	 */
	private ImageButton playButton;
	
	/**
	 * A seek bar to navigate the timeline.
	 */
	private SeekBar seekBar;
	
	/**
	 * A view to show a back navigation button.
	 */
	private View prevButton;
	
	/**
	 * A view to show a next navigation button.
	 */
	private View nextButton;
	
	/**
	 * A refresh button in the action bar.
	 */
	ActionButton refreshItem;
	
	/**
	 * A menu item in the action bar which represents favorite.
	 */
	private MenuItem favoriteMenuItem;
	
	/**
	 * A class that lets the user to perform zoom over an image.
	 */
	private PhotoViewAttacher photoAttacher;
	
	/**
	 * The current bitmap shown in the screen.
	 */
	private WeakReference<Bitmap> currentBitmap;
	
	/**
	 * A handler to schedule the animations.
	 */
	private MapHandler handler = new MapHandler(this);
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application object must be a TiempoAemetApplication, or this cast throws.
		Application app = getActivity().getApplication();
		
		// Get the cache content provider
		cacheProvider = ((TiempoAemetApplication) app).getAemetCache();
		
		if (savedInstanceState != null) {
			// This key must match the one written in onSaveInstanceState.
			mapConfig = savedInstanceState.getParcelable("mapaConfig");
		}
		
		if (mapConfig == null) {
			MapLayer mapType = MapLayer.fromIndex(getArguments().getInt("tipoMapa"));
			int subType = getArguments().getInt("subTipoMapa");
			String codigoLocalidad = getArguments().getString("codigoExtra");
			String nombreLocalidad = getArguments().getString("nombreExtra");
			
			mapConfig = LayerFactory.create(cacheProvider.getRadarApi(), mapType, subType, codigoLocalidad,
					nombreLocalidad);
		}
		
		final SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Read animation delay...
		double animDelayDouble = Double.parseDouble(prefsManager.getString("anim_key", "1"));
		// The preference holds seconds as text, for example "1.5", which becomes 1500 ms; the
		// default "1" gives 1000 ms. Text that is not a number throws NumberFormatException here.
		animationDelay = (int) (1000 * animDelayDouble);
		loopAnimation = prefsManager.getBoolean("anim_loop_key", true);
		// First image
		int keyFirstImage = Integer.parseInt(prefsManager.getString("first_image_key", "3"));
		// Preference values: 0 always starts at the first date and 1 always at the last. With 2,
		// only maps that are not radar or satellite start at the last date. With 3 (the default),
		// only radar or satellite maps start at the last date. Any other value starts at the first
		// date.
		if (keyFirstImage == 0) {
			startAtLast = false;
		} else if (keyFirstImage == 1) {
			startAtLast = true;
		} else if (mapConfig.isRadarOrSatellite()) {
			startAtLast = keyFirstImage == 3;
		} else {
			startAtLast = keyFirstImage == 2;
		}
		
		int favoritePosition = getFavoritePosition(WeatherDatabase.getInstance(getActivity()));
		favorite = favoritePosition > 0;
		
		// The menu may not exist yet; onPrepareOptionsMenu applies the icon again once it does.
		updateFavoriteIcon();
		
		// If there is no information saved about current map then it is
		// loaded now.
		if (!mapConfig.hasDates()) {
			// restartLoader discards any earlier result, so this always fetches fresh data for the
			// current map.
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		} else {
			final int restoredIndex = mapConfig.getDateIndex();
			setupTimeline();
			mapConfig.setDateIndex(restoredIndex);
			showCurrentImage();
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Should have an options menu
		setHasOptionsMenu(true);
		dateTimeFormat = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
		dateFormat = LocaleDateFormats.createFormat("dd/MM/yyyy");
	}
	
	@Override
	@NonNull
	public Loader<SparseArray<List<ForecastItem>>> onCreateLoader(final int id, final Bundle args) {
		// Dates are cleared and the index reset before loading, so the old timeline is never mixed
		// with new data. The controls stay disabled until onLoadFinished rebuilds them.
		mapConfig.setMapDates(null);
		mapConfig.setDateIndex(0);
		loading = true;
		updateLoadingState();
		seekBar.setEnabled(false);
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		
		return new LayerDataLoader(getActivity(), cacheProvider.getRadarApi(), cacheProvider.getSummaryApi(),
				mapConfig.type, mapConfig.listCode);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.mapa, menu);
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_actualizar);
		if (refreshMenuItem != null) {
			refreshItem = new ActionButton(refreshMenuItem, this);
		}
		favoriteMenuItem = menu.findItem(R.id.menu_favorito);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_vista_mapa, container, false);
		
		topButtons = result.findViewById(R.id.botones_arriba);
		buttons = result.findViewById(R.id.botones);
		messageText = (TextView) result.findViewById(android.R.id.text1);
		progressView = result.findViewById(android.R.id.progress);
		titleSpinner = (Spinner) result.findViewById(R.id.titulo_spinner);
		titleSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// advanceFrame sets this flag before moving the seek bar. The resulting spinner
				// selection is swallowed once, so the animation is not stopped by its own
				// progress.
				if (ignoreSpinnerSelection) {
					ignoreSpinnerSelection = false;
				} else {
					stopAnimation();
					seekBar.setProgress(position);
				}
			}
			
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
		
		imageView = (ImageView) result.findViewById(R.id.imagen);
		photoAttacher = new PhotoViewAttacher(imageView);
		playButton = (ImageButton) result.findViewById(R.id.boton_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				if (playing) {
					stopAnimation();
				} else {
					playButton.setImageResource(R.drawable.ic_media_pause);
					playing = true;
					scheduleAnimation();
				}
			}
		});
		
		OnClickListener navigateListener = new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				if (mapConfig.hasDates()) {
					int newDateIndex = -1;
					if (view == prevButton) {
						newDateIndex = mapConfig.getDateIndex() - 1;
					} else if (view == nextButton) {
						newDateIndex = mapConfig.getDateIndex() + 1;
					}
					stopAnimation();
					// newDateIndex stays -1 for any other view. SeekBar clamps values outside its
					// range, so a step past either end changes nothing.
					seekBar.setProgress(newDateIndex);
				}
			}
		};
		prevButton = result.findViewById(R.id.boton_anterior);
		prevButton.setOnClickListener(navigateListener);
		nextButton = result.findViewById(R.id.boton_siguiente);
		nextButton.setOnClickListener(navigateListener);
		
		seekBar = (SeekBar) result.findViewById(R.id.seek_bar);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(final SeekBar refSeekBar, final int progress, final boolean fromUser) {
				// The equality check breaks the loop where showCurrentImage calls setProgress with
				// the index it already holds. Invalid indices are ignored, so the stored index
				// never leaves the date range.
				if (mapConfig.getDateIndex() != progress) {
					if (mapConfig.isValidDateIndex(progress)) {
						mapConfig.setDateIndex(progress);
						// A user drag is debounced. Each change replaces the pending message and
						// waits 1000 ms, so only the final position loads an image. arg1 = 0 makes
						// advanceFrame show the current image rather than step forward.
						if (fromUser) {
							stopAnimation();
							handler.removeMessages(1);
							final Message message = handler.obtainMessage(1);
							message.arg1 = 0; // Image select
							message.arg2 = progress;
							handler.sendMessageDelayed(message, 1000);
						} else {
							showCurrentImage();
						}
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		return result;
	}
	
	@Override
	public void onLoaderReset(@NonNull final Loader<SparseArray<List<ForecastItem>>> loader) {
		// A reset is handled like a load that returned no data.
		onLoadFinished(loader, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_favorito) {
			WeatherDatabase database = WeatherDatabase.getInstance(getActivity());
			Location2 mapFav = new Location2();
			mapFav.setKey(mapConfig.listCode);
			mapFav.setName(mapConfig.listName);
			mapFav.setType(mapConfig.type.getGroup());
			favorite = AppNavigation.toggleFavorite(getActivity(), database, mapFav);
			updateFavoriteIcon();
			return true;
		} else if (item.getItemId() == R.id.menu_guardar) {
			saveImage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		updateLoadingState();
		updateFavoriteIcon();
	}
	
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mapaConfig", mapConfig);
	}
	
	@Override
	public void onStop() {
		// Pending frame messages are dropped so no image loads after the fragment stops.
		stopAnimation();
		super.onStop();
	}
	
	/**
	 * Activate or deactivate the timeline container depending on if map is static or animated.
	 */
	private void setupTimeline() {
		int dateCount = mapConfig.getDateCount();
		if (mapConfig.isHydricBalance()) {
			// Si es un balance hídrico, no debe mostrar el timeline
			topButtons.setVisibility(View.GONE);
			buttons.setVisibility(View.GONE);
		} else if (!mapConfig.isHydricBalance() && dateCount > 0) {
			topButtons.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.VISIBLE);
			// The seek bar range is 0..dateCount-1; for example, 5 dates give 0..4, and
			// startAtLast then selects 4.
			seekBar.setMax(dateCount - 1);
			if (startAtLast) {
				mapConfig.setDateIndex(dateCount - 1);
			}
			titleSpinner.setEnabled(true);
			String[] titleItems = new String[dateCount];
			int i = 0;
			// Spinner entries follow the order of getDates, so spinner position, seek bar progress
			// and date index all stay equal.
			for (final Date date : mapConfig.getDates()) {
				titleItems[i++] = formatDate(date);
			}
			if (getActivity() != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
						android.R.layout.simple_spinner_item, titleItems);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				titleSpinner.setAdapter(adapter);
			}
		} else {
			topButtons.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.VISIBLE);
			seekBar.setEnabled(false);
			titleSpinner.setEnabled(false);
		}
	}
	
	/**
	 * Store the image in the sd card storage.
	 */
	private void saveImage() {
		if (getActivity() != null) {
			Dexter.withActivity(getActivity()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.withListener(new PermissionListener() {
						@Override
						public void onPermissionDenied(final PermissionDeniedResponse response) {
							final View view = getView();
							if (view != null) {
								Snackbar snackbar = Snackbar.make(view, R.string.acceso_sdcard, Snackbar.LENGTH_LONG);
								snackbar.setAction(R.string.reintentar, new OnClickListener() {
									@Override
									public void onClick(final View v) {
										saveImage();
									}
								});
								snackbar.show();
							}
						}
						
						@Override
						public void onPermissionGranted(final PermissionGrantedResponse response) {
							// On grant the image is saved, then shared if the preference allows
							// it.
							shareImage();
						}
						
						@Override
						public void onPermissionRationaleShouldBeShown(final PermissionRequest permission,
								final PermissionToken token) {
							// The permission request continues without showing a rationale. Denial
							// offers a retry that runs saveImage again.
							token.continuePermissionRequest();
						}
					}).check();
		}
	}
	
	/**
	 * The old frame is cleared together with the message, which also leaves nothing to save.
	 */
	private void showError(final int messageId) {
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(messageId);
		showBitmap(null);
	}
	
	@Override
	public void onLoadFinished(@NonNull final Loader<SparseArray<List<ForecastItem>>> loader,
			@Nullable final SparseArray<List<ForecastItem>> loaderData) {
		mapConfig.setMapDates(loaderData);
		setupTimeline();
		showCurrentImage();
	}
	
	/**
	 * Show current selected image.
	 */
	private void showCurrentImage() {
		loading = false;
		updateLoadingState();
		
		if (mapConfig.getDates() != null && !mapConfig.getDates().isEmpty()) {
			// If the stored index points at no date, it falls back to the first one.
			if (mapConfig.getSelectedDate() == null) {
				if (mapConfig.hasDates()) {
					mapConfig.setDateIndex(0);
				}
			}
			
			seekBar.setEnabled(true);
			// This fires onProgressChanged with fromUser false. The index already matches, so it
			// returns at once.
			seekBar.setProgress(mapConfig.getDateIndex());
			titleSpinner.setSelection(mapConfig.getDateIndex());
			// Each navigation button is enabled only while its neighbouring index exists.
			prevButton.setEnabled(mapConfig.isValidDateIndex(mapConfig.getDateIndex() - 1));
			nextButton.setEnabled(mapConfig.isValidDateIndex(mapConfig.getDateIndex() + 1));
			
			String selectedMapValue = mapConfig.getSelectedValue();
			loadImage(selectedMapValue, false);
		} else {
			showError(R.string.error_unexpected);
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
	}
	
	/**
	 * Save the current map shown in external storage and then share using an external application.
	 */
	private void shareImage() {
		// The weak reference may already be cleared, or may hold null after an error. Either way
		// nothing is saved and no message is shown.
		Bitmap bitmap = currentBitmap == null ? null : currentBitmap.get();
		if (bitmap != null && mapConfig.getSelectedDate() != null) {
			// The task copies the selected date now, so moving the timeline later does not change
			// the file name or share text.
			new SaveImageTask(mapConfig, this).execute(bitmap);
		}
	}
	
	/**
	 * Activates the animation.
	 */
	private void scheduleAnimation() {
		// Removing pending messages first keeps at most one frame message queued. arg1 = 1 means
		// step forward.
		handler.removeMessages(1);
		final Message message = handler.obtainMessage(1);
		message.arg1 = 1;
		// The next frame is scheduled only after the current image has loaded (onBitmapLoaded or
		// onBitmapFailed). The delay is therefore counted from load completion, not at a fixed
		// rate.
		handler.sendMessageDelayed(message, animationDelay);
	}
	
	/**
	 * Modify the favorite icon depending if it is favorite or not.
	 */
	private void updateFavoriteIcon() {
		int favoriteIcon = favorite ? R.drawable.ic_action_star_on : R.drawable.ic_action_star;
		if (favoriteMenuItem != null) {
			favoriteMenuItem.setIcon(favoriteIcon);
		}
	}
	
	/**
	 * Load an image using a Picasso instance.
	 * 
	 * @param imageUrl
	 *        the image URL to load.
	 * @param throwError
	 *        indicates if it should show error when image could not be loaded or try instead with a
	 *        fallback URL.
	 */
	private void loadImage(final String imageUrl, final boolean throwError) {
		// true means the fallback URL is already being tried. A second failure then shows an error
		// instead of retrying, which stops an endless fallback loop.
		reloadOnError = throwError;
		messageText.setVisibility(View.GONE);
		
		// With an empty URL no request starts and no bitmap callback arrives, so nothing schedules
		// the next animation frame.
		if (!TextUtils.isEmpty(imageUrl)) {
			loading = true;
			updateLoadingState();
			// The fragment itself is the Picasso Target. A new load into the same target cancels
			// the earlier pending request, so only the latest frame is delivered.
			Picasso.with(getActivity()).load(imageUrl).into(this);
		}
	}
	
	/**
	 * Try with an error image.
	 */
	private void loadFallbackImage() {
		String errorUrl = mapConfig.errorImage;
		if (errorUrl != null) {
			loadImage(errorUrl, true);
		} else {
			showError(R.string.error_descargando_imagen);
			if (playing) {
				scheduleAnimation();
			}
		}
	}
	
	/**
	 * Set the image into the layout.
	 * 
	 * @param bitmap
	 *        bitmap with the image to show.
	 */
	private void showBitmap(final Bitmap bitmap) {
		// Records whether a bitmap was shown before this call. Zoom and pan are carried over only
		// from an earlier image, so the first image opens at the attacher's default fit.
		boolean hadPreviousBitmap = currentBitmap != null;
		currentBitmap = new WeakReference<>(bitmap);
		if (imageView != null) {
			// Scale and shown rectangle are read before setImageBitmap, because update() resets
			// them for the new drawable. The attacher reuses its rectangle, so it is copied.
			float scale = photoAttacher.getScale();
			RectF display = photoAttacher.getDisplayRect();
			display = display != null ? new RectF(display) : null;
			try {
				imageView.setImageBitmap(bitmap);
				photoAttacher.update();
				if (hadPreviousBitmap) {
					// A null bitmap (from showError) has nothing to keep the zoom for, so the old
					// scale and position are dropped.
					if (bitmap != null && display != null) {
						photoAttacher.setScale(scale);
						RectF shown = photoAttacher.getDisplayRect();
						photoAttacher.onDrag(display.left - shown.left, display.top - shown.top);
					}
				}
			} catch (Exception e) {
				AppLogger.getInstance().error("MapaFragment", e);
			}
		}
	}
	
	/**
	 * Show or hide the progress indicator at the action bar.
	 */
	void updateLoadingState() {
		if (progressView != null) {
			if (loading) {
				progressView.setVisibility(View.VISIBLE);
			} else {
				progressView.setVisibility(View.GONE);
			}
		}
		if (refreshItem != null) {
			refreshItem.setLoading(loading);
		}
	}
	
	/**
	 * Look up the current map among the stored favorites.
	 * 
	 * @param db
	 *        the application database.
	 * @return the position of the stored map, or 0 if it is not stored.
	 */
	private int getFavoritePosition(final WeatherDatabase db) {
		Location2 localidadAemet = null;
		if (mapConfig.type != null) {
			localidadAemet = db.findFavorite(mapConfig.type.getGroup(), mapConfig.listCode);
		}
		// The stored position is returned; favorite is true only when it is greater than 0.
		return localidadAemet == null ? 0 : localidadAemet.getPosition();
	}
	
	/**
	 * An object that stores in the external storage a weather map.
	 */
	private static class SaveImageTask extends AsyncTask<Bitmap, Void, String> {
		
		private MapConfig mapConfig;
		
		private String shareText;
		
		private MapLayer mapType;
		
		private Date date;
		
		private SimpleDateFormat dateTimeFormat;
		
		private SimpleDateFormat fileNameFormat;
		
		private SoftReference<Fragment> fragmentRef;
		
		SaveImageTask(final MapConfig refMapConfig, final Fragment fragment) {
			mapConfig = refMapConfig;
			mapType = refMapConfig.type;
			date = refMapConfig.getSelectedDate();
			this.fragmentRef = new SoftReference<>(fragment);
			dateTimeFormat = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
			fileNameFormat = LocaleDateFormats.createFormat("yyyy_MM_dd-HH_mm");
		}
		
		@Override
		protected String doInBackground(final Bitmap... params) {
			File folder = getImageDirectory();
			if (folder == null) {
				return null;
			}
			
			// File name is the layer prefix plus the date in yyyy_MM_dd-HH_mm format and a ".png"
			// extension.
			String fileName = mapType.getFilePrefix() + fileNameFormat.format(date) + ".png";
			File file = new File(folder, fileName);
			String path = file.getAbsolutePath();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				params[0].compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				AppLogger.getInstance().error("MapaFragment", e);
				path = null;
			}
			return path;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task can outlive the fragment, so every callback checks that an activity is
			// still attached.
			Fragment frag = fragmentRef.get();
			Activity activity = frag == null ? null : frag.getActivity();
			if (activity != null) {
				// The share text is built here on the main thread while the activity is still
				// reachable; it stays null if the fragment is gone.
				shareText = buildShareText();
				MessageUtils.showSnackbar(frag.getView(), R.string.imagen_guardar_inicio);
			}
		}
		
		@Override
		protected void onPostExecute(final String path) {
			super.onPostExecute(path);
			Fragment frag = fragmentRef.get();
			Activity activity = frag == null ? null : frag.getActivity();
			if (activity != null) {
				if (path == null) {
					MessageUtils.showSnackbar(frag.getView(), R.string.imagen_guardar_error);
				} else {
					MessageUtils.showSnackbar(frag.getView(), R.string.imagen_guardar_exito);
					
					// Intent shared with other applications
					int i = path.lastIndexOf('.');
					// The extension is taken after the last dot; it must be non-empty and not
					// start the path. Sharing happens only when the share preference is on.
					if (i > 0 && i < (path.length() - 1) && PreferenceReader.isShareImages(activity)) {
						String extension = path.substring(i + 1);
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/" + extension);
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
						try {
							// Starting the chooser can fail, for example with
							// ActivityNotFoundException when no app accepts the intent; the
							// failure is only logged.
							frag.startActivity(shareIntent);
						} catch (Exception e) {
							AppLogger.getInstance().error("MapaFragment", e);
						}
					}
				}
			}
		}
		
		private String buildShareText() {
			Fragment frag = fragmentRef.get();
			Activity activity = frag == null ? null : frag.getActivity();
			String text = "";
			if (activity != null) {
				text = mapConfig.getTitle(activity.getResources()) + " "
						+ dateTimeFormat.format(date) + " "
						+ activity.getResources().getString(R.string.compartir_etiqueta);
			}
			return text;
		}
		
		/**
		 * Returns null when external storage is unavailable or a directory cannot be created,
		 * which makes doInBackground report failure.
		 */
		private File getImageDirectory() {
			File folder = null;
			if (DeviceInfo.isExternalStorageAvailable()) {
				File picDir = null;
				if (DeviceInfo.supportsPublicPictures()) {
					picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				} else {
					picDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
					if (!picDir.exists() && !picDir.mkdir()) {
						picDir = null;
					}
				}
				if (picDir != null) {
					// Create app directory if needed
					folder = new File(picDir, "tiempoMETEO");
					if (!folder.exists() && !folder.mkdirs()) {
						folder = null;
					}
				}
			}
			return folder;
		}
	}
	
	/**
	 * A handler that presents all the animation images concatenated in a small delay.
	 */
	private static class MapHandler extends Handler {
		
		/**
		 * The handler holds the fragment softly and ignores messages once it is gone. For what 1,
		 * arg1 1 steps the animation forward and any other value reloads the current image.
		 */
		final SoftReference<MapFragment> fragmentRef;
		
		MapHandler(final MapFragment fragment) {
			this.fragmentRef = new SoftReference<>(fragment);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			MapFragment fragment = fragmentRef.get();
			if (fragment != null) {
				switch (msg.what) {
					case 1:
						fragment.advanceFrame(msg.arg1 == 1);
						break;
				}
			}
		}
	}
	
	/**
	 * Move the animation to the next image, or show the currently selected image.
	 * 
	 * @param forward
	 *        indicates if it is animated and should go to next image.
	 */
	private void advanceFrame(final boolean forward) {
		if (forward) {
			// Ignore auto-load for this change
			ignoreSpinnerSelection = true;
			if (!mapConfig.hasDates()) {
				// If there is no info, then it generates the first image which
				// will be loaded asynchronously
				seekBar.setProgress(0);
			} else if (mapConfig.isValidDateIndex(mapConfig.getDateIndex() + 1)) {
				seekBar.setProgress(mapConfig.getDateIndex() + 1);
			} else if (loopAnimation) {
				seekBar.setProgress(0);
			} else {
				ignoreSpinnerSelection = false;
				stopAnimation();
			}
		} else {
			showCurrentImage();
		}
	}
	
	/**
	 * Stop the animation.
	 */
	private void stopAnimation() {
		playing = false;
		if (handler != null) {
			handler.removeMessages(1);
		}
		if (playButton != null) {
			playButton.setImageResource(R.drawable.ic_media_play);
		}
	}
	
	/**
	 * Called when a user clicks a action item shown in the action bar.
	 * 
	 * @param itemId
	 *        Id of the action item clicked.
	 */
	@Override
	public void onAction(final int itemId) {
		// Refresh reloads only the current image; the loader does not run again.
		showCurrentImage();
	}
	
	private String formatDate(final Date date) {
		// Plain maps show date and time, other maps only the date.
		return mapConfig.isPlainMap() ? dateTimeFormat.format(date) : dateFormat.format(date);
	}
	
	@Override
	public void onPrepareLoad(Drawable drawable) {
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
		loading = false;
		updateLoadingState();
		showBitmap(bitmap);
		// While playing, each loaded image queues the next frame.
		if (playing) {
			scheduleAnimation();
		}
	}
	
	@Override
	public void onBitmapFailed(final Drawable drawable) {
		loading = false;
		updateLoadingState();
		// The first failure tries mapConfig.errorImage. Only a failure of that fallback shows the
		// error, and a playing animation keeps going past it.
		if (reloadOnError) {
			showError(R.string.error_descargando_imagen);
			if (playing) {
				scheduleAnimation();
			}
		} else {
			loadFallbackImage();
		}
	}
}
