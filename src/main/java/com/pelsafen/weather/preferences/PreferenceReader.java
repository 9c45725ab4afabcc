/*
 * Static readers over the default SharedPreferences, each with a fallback for an unset key. List
 * values are stored as strings and converted with TextNormalizer.parseIntOrZero, with defaults of
 * "2" for favorite order and "1" for text prediction. The boolean defaults are false for inverted
 * favorites and true for image sharing.
 */
package com.pelsafen.weather.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelsafen.weather.helper.TextNormalizer;

public class PreferenceReader {

	public static int getFavoriteOrder(Context context) {
		String order = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString("orden_fav_key", "2");

		return TextNormalizer.parseIntOrZero(order);
	}

	public static boolean isFavoriteInverted(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean("fav_inv_key", false);
	}

	public static boolean isShareImages(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("share_img_key", true);
	}

	public static int getTextPrediction(Context context) {
		String value = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString("text_pred_key", "1");

		return TextNormalizer.parseIntOrZero(value);
	}

}
