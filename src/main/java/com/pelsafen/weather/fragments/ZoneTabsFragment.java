/*
 * Shows the forecast texts of one maritime zone as ViewPager pages, with titles supplied through
 * SlidingTabLayout. newInstance stores the group, code and name. onActivityCreated builds a
 * TabsPagerAdapter with three or four tabs, sets the favorite star and starts loader 0 with
 * "recargar" false. ForecastLoader asks the application cache for a coastal or an offshore
 * forecast depending on the group. onLoadFinished passes the result to setData, which turns its
 * parts into CoastalForecast pages. The menu refreshes, toggles the favorite, shares the page
 * texts or opens the zone's web page. favorite and updating are stored so that a menu created
 * later shows the current state.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.weather.ForecastClient;
import app.forecast.model.Location2;
import app.weather.model.MarineForecast;
import app.forecast.readings.AlertSubzone;
import app.forecast.readings.Period;
import app.forecast.readings.Reading;
import app.forecast.readings.Series;
import app.core.format.ResultLoader;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.holder.CoastalForecastViewHolder;
import com.pelsafen.weather.holder.CoastalForecastViewHolder.CoastalForecast;
import com.pelsafen.weather.helper.AppNavigation;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.helper.PlainShareText;
import com.pelsafen.weather.helper.ShareDialogs;
import com.pelsafen.weather.view.ActionButton;
import com.pelsafen.weather.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra en pestañas los textos de la predicción de una zona marítima.
 */
public class ZoneTabsFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<MarineForecast>, ActionButton.OnActionClickListener {

  private boolean favorite;
  private ViewPager viewPager;
  private SlidingTabLayout slidingTabs;
  private String group, zoneName, zoneCode;
  private TabsPagerAdapter adapter;
  private ActionButton refreshMenu;
  private MenuItem favoriteItem;
  private boolean updating;

  public static ZoneTabsFragment newInstance(String group, String zoneCode, String zoneName) {
    ZoneTabsFragment instance = new ZoneTabsFragment();
    Bundle arguments = new Bundle();
    arguments.putString("grupoExtra", group);
    arguments.putString("codigoExtra", zoneCode);
    arguments.putString("nombreExtra", zoneName);
    instance.setArguments(arguments);

    return instance;
  }

  public void reload() {
    Bundle arguments = new Bundle();
    arguments.putBoolean("recargar", true);
    // With "recargar" true, onCreateLoader passes a reload flag of true to ForecastLoader, and the
    // loader hands it to the cache call.
    getLoaderManager().restartLoader(0, arguments, this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle arguments = getArguments();
    if (arguments != null) {
      group = arguments.getString("grupoExtra");
      zoneCode = arguments.getString("codigoExtra");
      zoneName = arguments.getString("nombreExtra");
    }

    // Coastal zones get four tabs and the other groups get three. TabsPagerAdapter.setData adds
    // the trend only when the count is 4.
    int tabs = "zonasCosteras".equals(group) ? 4:3;
    adapter = new TabsPagerAdapter(getActivity(), tabs);
    // viewPager and slidingTabs come from onCreateView, which the fragment lifecycle runs before
    // onActivityCreated.
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(0);

    slidingTabs.setViewPager(viewPager);

    // Without a zone code, no loader starts and pages stays null, so every tab binds a null item,
    // which is the loading state.
    if (zoneCode != null) {
      // getFavoritePosition returns the stored position, so the star is lit only
      // for a position above zero.
      int favoritePosition = getFavoritePosition(WeatherDatabase.getInstance(getActivity()));
      setFavoriteIcon(favoritePosition > 0);

      Bundle loaderArguments = new Bundle();
      loaderArguments.putBoolean("recargar", false);
      // restartLoader builds a fresh loader each time the activity is created, whereas initLoader
      // would reuse an existing one.
      getLoaderManager().restartLoader(0, loaderArguments, this);
    }
  }

  @Override
  public Loader<MarineForecast> onCreateLoader(int id, Bundle args) {
    setUpdating(true);

    // args is read without a null check. Both callers in this class, reload and onActivityCreated,
    // pass a Bundle.
    boolean reload = args.getBoolean("recargar");
    return new ForecastLoader(getActivity(), group, zoneCode, reload);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.actualizar_fav, menu);

    MenuItem actualizar = menu.findItem(R.id.menu_actualizar);
    if (actualizar != null) {
      refreshMenu = new ActionButton(actualizar, this);
    }
    favoriteItem = menu.findItem(R.id.menu_favorito);
    setFavoriteIcon(favorite);
    setUpdating(updating);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.texto, container, false);

    viewPager = view.findViewById(R.id.view_pager);
    slidingTabs = view.findViewById(R.id.sliding_tabs);

    return view;
  }

  @Override
  public void onLoaderReset(Loader<MarineForecast> loader) {
    // A reset is handled like a load that returned null. setData then builds an empty list, and
    // every tab shows the no-forecast page.
    onLoadFinished(loader, null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_favorito) {
      WeatherDatabase database = WeatherDatabase.getInstance(getActivity());
      Location2 location = new Location2();
      location.setKey(zoneCode);
      location.setName(zoneName);
      location.setGroup(group);
      // This is the same type 6 that getFavoritePosition uses to find the favorite.
      location.setType(6);

      // The value returned by toggleFavorite becomes the new star state.
      setFavoriteIcon(AppNavigation.toggleFavorite(getActivity(), database, location));
      return true;
    } else if (item.getItemId() == R.id.menu_compartir) {
      // adapter is null before onActivityCreated, and pages is null until the first load. Both
      // cases, and an empty list, fall through to the snackbar.
      final List<CoastalForecast> pages = (adapter == null)?null:adapter.getPages();
      if (pages != null && !pages.isEmpty()) {
        StringBuilder builder = new StringBuilder();
        for (CoastalForecast forecast : pages) {
          if (!TextUtils.isEmpty(forecast.title)) {
            builder.append(forecast.title);
            builder.append("\n");
          }

          if (!TextUtils.isEmpty(forecast.text)) {
            builder.append(forecast.text);
            builder.append("\n");
          }
        }

        String text = builder.toString();
        // The shared text lists every page in tab order, with each non-empty title and text ending
        // in a newline.
        PlainShareText share = new PlainShareText(getActivity(), getZoneUrl(), zoneName, text);
        ShareDialogs.show(getActivity(), share);

      } else {
        MessageUtils.showSnackbar(getView(), R.string.error_no_datos_compartir);
      }
      return true;
    } else if (item.getItemId() == R.id.menu_aemet) {
      AppNavigation.openCustomTabFromFragment(this, getZoneUrl());
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * The state is stored even before the menu exists, so that onCreateOptionsMenu can apply it.
   */
  void setFavoriteIcon(boolean favorite) {
    this.favorite = favorite;
    int iconRes = favorite ? R.drawable.ic_action_star_on:R.drawable.ic_action_star;
    if (favoriteItem != null) {
      favoriteItem.setIcon(iconRes);
    }
  }

  @Override
  public void onAction(int action) {
    reload();
  }

  void setUpdating(boolean updating) {
    this.updating = updating;
    if (refreshMenu != null && getActivity() != null) {
      refreshMenu.setLoading(updating);
    }
  }

  int getFavoritePosition(WeatherDatabase database) {
    Location2 location = database.findFavorite(6, zoneCode);
    // A zone that is not a favorite gives 0, so the star stays off.
    return location == null ? 0:location.getPosition();
  }

  String getZoneUrl() {
    if ("zonasCosteras".equals(group)) {
      return ForecastClient.zoneUrl(zoneCode);
    }
    // Non-coastal groups pass a query fragment built from the code. For example, code "42" gives
    // "&area=42".
    return ForecastClient.maritimeUrl("&area=" + zoneCode);
  }

  @Override
  public void onLoadFinished(Loader<MarineForecast> loader, MarineForecast data) {
    setUpdating(false);

    if (adapter != null) {
      adapter.setData(data);
    }
  }

  static class ForecastLoader extends ResultLoader<MarineForecast> {
    private AemetCache aemetCache;
    private String group, zoneCode;
    private boolean reloadFlag;

    ForecastLoader(Activity activity, String group, String zoneCode, boolean reloadFlag) {
      super(activity);
      aemetCache = ((TiempoAemetApplication) activity.getApplication()).getAemetCache();
      this.group = group;
      this.zoneCode = zoneCode;
      this.reloadFlag = reloadFlag;
    }

    @Override
    public MarineForecast loadInBackground() {
      // loadCoastZone and loadOffshore both return a wrapper whose getData is the forecast. The
      // reload flag is passed to the cache unchanged.
      return ("zonasCosteras".equals(group)
          ? aemetCache.loadCoastZone(zoneCode, reloadFlag)
          : aemetCache.loadOffshore(zoneCode, reloadFlag)).getData();
    }
  }

  static class TabsPagerAdapter extends PagerAdapter {

    private CoastalForecastViewHolder pageViewBuilder;
    private Context appContext;
    /**
     * tabCount is fixed at construction. getCount returns it even before any data has arrived, so
     * that number of tabs is always shown.
     */
    private int tabCount;
    private List<CoastalForecast> pages;

    public TabsPagerAdapter(Context context, int tabCount) {
      appContext = context.getApplicationContext();
      this.tabCount = tabCount;
      pageViewBuilder = new CoastalForecastViewHolder(context);
    }

    void setData(MarineForecast data) {
      // A new list is built on every call. Null data leaves it empty, so every tab binds an empty
      // page.
      pages = new ArrayList<>();
      if (data != null) {
        // The page order must match getPageTitle: 0 warnings, 1 situation, 2 prediction built from
        // a Period, and 3 trend on four-tab adapters only.
        pages.add(toSituation(data.getWarning()));
        pages.add(toSituation(data.getSituation()));
        pages.add(toWarning(data.getPrediction()));
        if (tabCount == 4) {
          pages.add(toSituation(data.getTrend()));
        }
      }
      // Because getItemPosition returns POSITION_NONE, this call makes the ViewPager destroy and
      // rebuild every page it currently holds.
      notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getCount() {
      return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      if (position == 0) {
        return appContext.getString(R.string.zona_costera_avisos);
      } else if (position == 1) {
        return appContext.getString(R.string.zona_costera_situacion);
      } else if (position == 2) {
        return appContext.getString(R.string.zona_costera_prediccion);
      } else {
        // Every position of 3 or above gets the trend title, which only four-tab adapters reach.
        return appContext.getString(R.string.zona_costera_tendencia);
      }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Each call creates a new view. The one CoastalForecastViewHolder only creates and binds
      // views.
      View view = pageViewBuilder.createView(container);

      CoastalForecast item = null;
      // A null item means still loading. Once loaded, missing or short data binds an empty page,
      // which shows the no-forecast text.
      if (pages != null && position >= 0 && position < pages.size()) {
        item = pages.get(position);
      } else if (pages != null) {
        item = toSituation(null);
      }

      pageViewBuilder.bind(item, view);

      container.addView(view);
      return view;
    }

    private CoastalForecast toSituation(Reading reading) {
      if (reading != null) {
        // A null name or text becomes "", so pages never hold null strings.
        return new CoastalForecast(reading.getName() == null ? "":reading.getName(),
            reading.getStart(), reading.getEnd(), reading.getText() == null ? "":reading.getText());
      }
      // A missing reading becomes an empty page with both times set to 0.
      return new CoastalForecast("", 0L, 0L, "");
    }

    private CoastalForecast toWarning(Period period) {
      if (period != null && period.getEntries() != null && !period.getEntries().isEmpty()) {
        // Prediction pages have no title. Their times come from the period's from and to, and
        // their text is every entry joined.
        return new CoastalForecast("", period.getFrom(), period.getTo(), joinText(period.getEntries()));
      }
      return new CoastalForecast("", 0L, 0L, "");
    }

    private String joinText(List<Series> entries) {
      StringBuilder builder = new StringBuilder();

      for (Series entry : entries) {
        if (entry.getValues() != null) {
          // A label is written only above entries with more than one subzone. An entry labelled L
          // with subzones A and B produces "L\n\nA\ntextA\n\nB\ntextB\n".
          if (entry.getValues().size() > 1 && entry.getLabel() != null) {
            builder.append(entry.getLabel());
            builder.append("\n");
          }

          for (AlertSubzone sub : entry.getValues()) {
            if (sub.getName() != null) {
              builder.append("\n");
              builder.append(sub.getName());
              builder.append("\n");
            }
            if (sub.getText() != null) {
              builder.append(sub.getText());
              builder.append("\n");
            }
          }
        }
      }

      return builder.toString();
    }

    List<CoastalForecast> getPages() {
      // This returns the list itself, not a copy. It is null until setData first runs.
      return pages;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE marks every page as changed, so a new forecast replaces pages that are
      // already on screen.
      return PagerAdapter.POSITION_NONE;
    }
  }
}
