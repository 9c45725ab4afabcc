/*
 * Lists one of two sets of sea zones read from the local weather database, picked by the coastal
 * flag that the factory methods store under "zonasCosteras". onActivityCreated reads that flag,
 * installs a cursor adapter with no cursor and starts loader 0. SeaAreaCursorLoader fills the
 * database through the application's cache when needed and returns a cursor, which onLoadFinished
 * swaps into the adapter. The refresh action restarts the loader with "reload" set. A row click
 * sends the code and name kept as view tags to the host's ErrorListener, and onAttach throws if
 * the host does not implement it.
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
import com.pelsafen.weather.callback.ErrorListener;
import com.pelsafen.weather.loader.AbstractCursorLoader;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.ActionButton.OnActionClickListener;

/**
 * Muestra la lista de zonas costeras o de alta mar.
 */
public class SeaAreaListFragment extends ListFragment
  implements LoaderManager.LoaderCallbacks<Cursor>, OnActionClickListener {

  private SeaAreaCursorAdapter adapter;
  private ErrorListener callbacks;
  private ActionButton refreshMenu;
  /**
   * updating keeps the loading state so that onCreateOptionsMenu can apply it to a refresh button
   * that is created after loading has started.
   */
  private boolean coastal, updating;

  public static SeaAreaListFragment newInstance() {
    return create(false);
  }

  public static SeaAreaListFragment newCoastalInstance() {
    return create(true);
  }

  @Override
  public void onAction(int action) {
    reload();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle arguments = getArguments();
    if (arguments != null) {
      coastal = arguments.getBoolean("zonasCosteras", false);
    }

    // The adapter starts with no cursor, so rows appear only after onLoadFinished swaps one in.
    adapter = new SeaAreaCursorAdapter(getActivity(), null, false);
    setListAdapter(adapter);

    // The empty text names the selected zone set, so coastal must already be read from the
    // arguments at this point.
    setEmptyText(getString(R.string.problema_lista, getString(coastal ? R.string.zonas_costeras:R.string.alta_mar)));
    // initLoader keeps an existing loader 0, so recreating the activity does not download again.
    // reload() uses restartLoader to force a new load.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    if (activity instanceof ErrorListener) {
      callbacks = (ErrorListener) activity;
    } else {
      throw new IllegalStateException("Activity must implement fragment's callback");
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    setUpdating(true);

    boolean reload = false;
    if (args != null) {
      reload = args.getBoolean("reload", false);
    }

    // When the fragment is detached, no loader is created.
    if (getActivity() != null) {
      return new SeaAreaCursorLoader(getActivity(), coastal, reload);
    }

    return null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.actualizar, menu);

    MenuItem actualizar = menu.findItem(R.id.menu_actualizar);
    if (actualizar != null) {
      refreshMenu = new ActionButton(actualizar, this);
    }
    // This reapplies the stored loading state to the new button.
    setUpdating(updating);
  }

  @Override
  public void onDetach() {
    callbacks = null;
    super.onDetach();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // bindView stores column 0 as the code and column 1 as the name. Rows with no code are
    // ignored, and so are clicks after onDetach has cleared callbacks.
    String codigo = (String) v.getTag(R.id.codigo_mar);
    String nombre = (String) v.getTag(R.id.nombre_mar);
    if (codigo != null && callbacks != null) {
      callbacks.onZoneSelected(codigo, nombre);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    setUpdating(false);
    // swapCursor returns the old cursor without closing it, so the adapter stops reading a cursor
    // that the loader is discarding.
    adapter.swapCursor(null);
  }

  private static SeaAreaListFragment create(boolean coastal) {
    SeaAreaListFragment instance = new SeaAreaListFragment();
    Bundle arguments = new Bundle();
    arguments.putBoolean("zonasCosteras", coastal);
    instance.setArguments(arguments);

    return instance;
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    setUpdating(false);
    adapter.swapCursor(data);
  }

  public void reload() {
    Bundle arguments = new Bundle();
    arguments.putBoolean("reload", true);
    // restartLoader replaces loader 0. onCreateLoader then reads "reload" as true and passes it to
    // the loader as forceReload.
    getLoaderManager().restartLoader(0, arguments, this);
  }

  private void setUpdating(boolean updating) {
    this.updating = updating;
    // Until both the button and the activity exist, only the flag is stored.
    if (refreshMenu != null && getActivity() != null) {
      refreshMenu.setLoading(updating);

      try {
        // While loading, the list is hidden and the progress view is shown. Any exception, for
        // example when the list view is not yet created, is ignored.
        setListShown(!updating);
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  static class SeaAreaCursorLoader extends AbstractCursorLoader {

    private AemetCache cache;
    private final boolean coastal;

    public SeaAreaCursorLoader(Activity activity, boolean coastal, boolean reload) {
      super(activity, reload);
      cache = ((TiempoAemetApplication) activity.getApplication()).getAemetCache();
      this.coastal = coastal;
    }

    /**
     * This returns true when the database holds no rows of the selected set, which triggers a
     * download even without forceReload.
     */
    private boolean needsRefresh(WeatherDatabase database, boolean coastal) {
      if (coastal) {
        return !database.hasCoastalZones();
      }
      return !database.hasCoastalZoneType1();
    }

    @Override
    public Cursor loadInBackground() {
      WeatherDatabase database = WeatherDatabase.getInstance(getContext());
      // The map is downloaded when forceReload is set or the matching zones are absent. The
      // cursor is always read from the database afterwards.
      if (forceReload || needsRefresh(database, coastal)) {
        if (coastal) {
          cache.loadCoastalMap(forceReload);
        } else {
          cache.loadOffshoreZones(forceReload);
        }
      }

      if (coastal) {
        return database.getCoastalZonesCursor();
      }
      // The non-coastal branch reads the type 1 rows, the same set that needsRefresh checks.
      return database.getCoastalZonesType1Cursor();
    }
  }

  static class SeaAreaCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public SeaAreaCursorAdapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {
      // Column 0 is the zone code and column 1 the display name. onListItemClick reads both back
      // from the tags.
      String zoneName = cursor.getString(1);
      view.setTag(R.id.codigo_mar, cursor.getString(0));
      view.setTag(R.id.nombre_mar, zoneName);

      // The cast requires the root of simple_texto_item to be a TextView.
      TextView zonaTexto = (TextView) view;
      zonaTexto.setText(zoneName);
    }

    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return inflater.inflate(R.layout.simple_texto_item, parent, false);
    }

  }
}
