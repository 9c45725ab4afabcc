/*
 * Lists mountain ranges read from the local database and reports a tapped range's code and name to
 * the host activity, which must implement OnMountainSelectedListener. onActivityCreated sets up an
 * adapter with no cursor and starts loader 0. The loader fetches ranges through the cache only
 * when asked to reload or when none are stored, then returns a cursor over the stored rows. The
 * refresh button restarts the loader with reload set, and setLoading toggles the button and list
 * visibility.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.loader.AbstractCursorLoader;
import com.pelsafen.weather.view.ActionButton;

/**
 * A list fragment showing the mountain ranges
 */
public class MountainListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, ActionButton.OnActionClickListener {

	/**
	 * The fragment's listener
	 */
	private OnMountainSelectedListener listener;

	/**
	 * The adapter to use in the list
	 */
	private MountainCursorAdapter adapter;
	private ActionButton refreshHelper;

	private boolean loading;

	/**
	 * Adapter showing the mountain names from a cursor
	 */
	class MountainCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public MountainCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Column 0 holds the code and column 1 the name. Both are kept as view tags, so
			// onListItemClick can read them from the tapped row without the cursor.
			String name = cursor.getString(1);

			view.setTag(R.id.codigo_montana, cursor.getString(0));
			view.setTag(R.id.nombre_montana, cursor.getString(1));

			TextView textView = (TextView)view;
			textView.setText(name);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflated root must be a TextView, because bindView casts the whole row to one.
			return inflater.inflate(R.layout.simple_texto_item, parent, false);
		}
	}

	static class MountainListLoader extends AbstractCursorLoader {

		private AemetCache cacheProvider;

		public MountainListLoader(Activity activity, boolean reload) {
			super(activity, reload);

			TiempoAemetApplication app = (TiempoAemetApplication) activity.getApplication();
			cacheProvider = app.getAemetCache();
		}


		@Override
		public Cursor loadInBackground() {

			WeatherDatabase helper = WeatherDatabase.getInstance( getContext() );

			// The region map is fetched when forceReload is set or the database holds no
			// mountains. Otherwise the stored rows are returned.
			if(forceReload || !helper.hasMountains()) {
				// The outcome of loadMountains is not checked; the stored rows are returned either
				// way, possibly none.
				cacheProvider.loadMountains(forceReload);
			}

			return helper.getMountainsCursor();
		}
	}

	@Override
	public void onAction(int id) {
		reload();
	}

	/**
	 * Callback for when an item has been selected.
	 */
	public interface OnMountainSelectedListener {
		/**
		 * Called when an item has been selected in the list.
		 */
		void onMountainSelected(String placeCode, String placeName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		// This empty text appears when the loaded cursor has no rows.
		setEmptyText(getString(R.string.problema_lista, "Cadenas Montañosas"));
		setListShown(false);

		adapter = new MountainCursorAdapter(getActivity(), null, false);
		setListAdapter(adapter);

		// initLoader keeps an existing loader 0 and its result; only reload() forces a new load.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time, so onListItemClick can rely on the listener interface.
		if(!(activity instanceof OnMountainSelectedListener)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
		listener = (OnMountainSelectedListener) activity;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		setLoading(true);

		boolean reload = false;
		if(args!=null) {
			// Null args, as passed by initLoader, mean a normal load without reload.
			reload = args.getBoolean("reload", false);
		}

		return new MountainListLoader(getActivity(), reload);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actualizar, menu);

		MenuItem item = menu.findItem(R.id.menu_actualizar);
		if(item!=null) {
			refreshHelper = new ActionButton(item, this);
		}

		setLoading(loading);
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {

		String placeCode = (String) view.getTag(R.id.codigo_montana);
		String placeName = (String) view.getTag(R.id.nombre_montana);

		// Rows without a code tag, and clicks after onDetach has cleared the listener, are
		// ignored.
		if(null != placeCode && listener!=null) {
			listener.onMountainSelected(placeCode, placeName);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setLoading(false);
		// Drops the adapter's reference to the cursor the loader is releasing.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setLoading(false);

		adapter.swapCursor( cursor );
		// The list appears with an animation only when the fragment is resumed, and without one
		// otherwise.
		if(isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	/**
	 * Restarts loader 0 with reload true, so the cache fetches the ranges even if rows are already
	 * stored.
	 */
	public void reload() {
		Bundle args = new Bundle();
		args.putBoolean("reload", true);

		getLoaderManager().restartLoader(0, args, this);
	}

	/**
	 * The list is shown only when not loading; the call is skipped until the refresh button exists
	 * and the fragment is attached.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;

		if(refreshHelper!=null && getActivity()!=null) {
			refreshHelper.setLoading(loading);

			try {
				// Failures while the list is not available are ignored
				setListShown( !loading );
			} catch (Exception ignore) {}
		}
	}
}
