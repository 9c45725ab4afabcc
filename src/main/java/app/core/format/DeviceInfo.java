/*
 * Answers yes/no questions about the running device and puts text on the system clipboard. It
 * holds no state and cannot be instantiated, so each static call reads the current device state
 * afresh. Most version checks compare Build.VERSION.SDK_INT against one fixed API level.
 */
package app.core.format;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

/**
 * Static checks of what the device offers: network, Android version and storage.
 */
public final class DeviceInfo {

	/**
	 * Private, so the class is only used through its static methods.
	 */
	private DeviceInfo() {
	}

	/**
	 * True when the device has an active network connection, or one being set up.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as no network rather than an error.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which also yields false.
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * The Android version the maps need (2.2 or later).
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isModernDevice() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isLegacyAndroid() {
		// Exact complement of isModernDevice: for any SDK level exactly one of the two is true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isCopyOfRangeSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isExternalStorageAvailable() {
		// Only the fully mounted state counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean supportsPublicPictures() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void copyToClipboard(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The label only describes the clip; the text is what a later paste receives.
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}
}
