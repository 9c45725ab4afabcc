/*
 * Static helpers used by activities and fragments: a network precondition that throws
 * ConnectionException, adding or removing a favorite location with a toast, navigating up the
 * parent hierarchy with TiempoAemetActivity as the fallback, and opening a URL in a Custom Tab
 * tinted with the app colors. The methods keep no shared state. Fragment callers go through
 * openCustomTabFromFragment, which opens nothing when the fragment has no activity.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.format.AppLogger;
import app.core.format.DeviceInfo;
import app.forecast.model.Location2;

import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoAemetActivity;
import com.pelsafen.weather.cache.ConnectionException;
import com.pelsafen.weather.cache.WeatherDatabase;

public class AppNavigation {

	/**
	 * Throws the checked ConnectionException when DeviceInfo reports no network, so a caller stops
	 * before any request is made.
	 */
	public static void ensureNetwork(Context context) throws ConnectionException {
		if (!DeviceInfo.isNetworkAvailable(context)) {
			throw new ConnectionException();
		}
	}

	/**
	 * Returns true only when the location was just added. Removing an existing favorite and
	 * ignoring a location without a key both return false. The favorite is looked up by type plus
	 * key, and it is deleted by the stored favorite's position, not by the passed location.
	 */
	public static boolean toggleFavorite(Activity activity, WeatherDatabase db, Location2 location) {
		if (location.getKey() != null) {
			final Location2 favorite = db.findFavorite(location.getType(), location.getKey());

			if (favorite == null) {
				db.saveFavorite(location);
				MessageUtils.showToast(activity, R.string.favorito_insertado);

				return true;
			} else {
				db.deleteFavorite(favorite.getPosition());
				MessageUtils.showToast(activity, R.string.favorito_eliminado);
			}
		}

		return false;
	}

	/**
	 * Navigate up to the ancestor activities in the Hierarchical Navigation.
	 *
	 * @param activity  the caller activity.
	 * @param forceHome forces the start of the main activity.
	 * @param menuExtra selects any item from the menu.
	 */
	public static void navigateUp(Activity activity, boolean forceHome, int menuExtra) {
		// Null when the activity declares no parent. In that case TiempoAemetActivity is started
		// in a new task with the activities above it cleared.
		Intent upIntent = NavUtils.getParentActivityIntent(activity);

		if (upIntent == null) {
			AppLogger.getInstance().info("Util", "ParentActivity is null");
			upIntent = new Intent(activity, TiempoAemetActivity.class);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// Added on both paths, so the target activity always receives the menu selection.
		upIntent.putExtra("menuExtra", menuExtra);

		// A forced home, or an up target outside this task, rebuilds the back stack with its
		// parents. Otherwise the activity navigates up within the current task.
		if (forceHome || NavUtils.shouldUpRecreateTask(activity, upIntent)) {
			TaskStackBuilder
					.create(activity)
					.addNextIntentWithParentStack(upIntent)
					.startActivities();
		} else {
			NavUtils.navigateUpTo(activity, upIntent);
		}

		// Finishes the caller on both branches, so it does not stay on the stack behind its
		// parent.
		activity.finish();
	}

	/**
	 * Both toolbars are colored from app resources. If no app can handle the intent,
	 * ActivityNotFoundException is caught and a short toast is shown instead.
	 */
	public static void openCustomTab(Activity activity, String url) {
		try {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

			builder.setToolbarColor(ContextCompat.getColor(activity, R.color.primary_color));
			builder.setSecondaryToolbarColor(ContextCompat.getColor(activity, R.color.primary_color_dark));

			CustomTabsIntent customTabsIntent = builder.build();

			customTabsIntent.launchUrl(activity, Uri.parse(url));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.error_start_activity, Toast.LENGTH_SHORT).show();
		}
	}

	public static void openCustomTabFromFragment(Fragment androidFragment, String url) {
		// getActivity returns null when the fragment is not attached. In that case no tab opens
		// and no message is shown.
		FragmentActivity activity = androidFragment.getActivity();

		if (activity != null) {
			openCustomTab(activity, url);
		}
	}

}
