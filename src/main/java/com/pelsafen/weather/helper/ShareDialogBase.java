/*
 * Holds the shared share flow; subclasses supply buildOptions and buildMessage. onClick sets the
 * delivery mode from which: 0 sends the text through a chooser, and any other value copies it to
 * the clipboard. A null options array builds the message at once from null; otherwise a
 * multi-choice dialog asks first and builds the message from the checked items. A null message
 * ends the flow silently.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import app.core.format.AppLogger;
import app.core.format.DeviceInfo;

import com.pelsafen.weather.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ShareDialogBase implements DialogInterface.OnClickListener {

	protected String shareUrl;

	protected boolean shareAsText;

	protected Activity activity;

	public ShareDialogBase(Activity activity, String url) {
		super();
		this.activity = activity;
		try {
			// The url is encoded as ISO-8859-1 before it goes into the compartir_url string. If
			// that encoding fails, the raw url is used instead.
			shareUrl = activity.getString(R.string.compartir_url, URLEncoder.encode(url, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			AppLogger.getInstance().error("DialogoCompartir", e);
			shareUrl = url;
		}
	}

	void copyToClipboard(Activity activity, String message) {
		try {
			DeviceInfo.copyToClipboard(activity, "Tiempo METEO", message);
			MessageUtils.showToast(activity, R.string.compartir_portapapeles_copiado);
		} catch (Exception exception) {
			AppLogger.getInstance().error("DialogCompartir", "Hubo un error al copiar en el portapapeles");
			MessageUtils.showToast(activity, R.string.compartir_portapapeles_error);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Kept in a field because the multi-choice callback runs later, after onClick returns, and
		// reads it then.
		shareAsText = which == 0;
		String[] options = buildOptions();
		// Null options means the subclass needs no selection, so buildMessage receives null
		// instead of a checked array.
		if (options == null) {
			String message = buildMessage(null);
			if (message != null) {
				if (shareAsText) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.compartir_con)));
				} else {
					copyToClipboard(activity, message);
				}
			}
		} else {
			DialogUtils.showMultiChoiceDialog(activity, R.string.compartir_seleccione,
					options, new DialogUtils.MultiChoiceListener() {

						@Override
						public void onChecked(boolean[] checkedItems) {
							String message = buildMessage(checkedItems);
							if (message != null) {
								if (shareAsText) {
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
									activity.startActivity(Intent.createChooser(intent, activity
											.getString(R.string.compartir_con)));
								} else {
									copyToClipboard(activity, message);
								}
							}
						}
					});
		}
	}

	protected abstract String buildMessage(boolean[] checked);

	protected abstract String[] buildOptions();

	/**
	 * Writes part1, formatted with resId when resId is above 0, plus the suffix. Then, when part2
	 * is non-empty and differs from part1, it writes "/part2" with the suffix. valid adds a
	 * leading ", ". With part1 "20", part2 "25", suffix "º", resId 0 and valid true, the result is
	 * ", 20º/25º". An empty part1 writes nothing and returns false.
	 */
	boolean appendPart(StringBuilder builder, boolean valid, int resId,
					   String suffix, String part1, String part2) {
		boolean result = false;
		if (!TextUtils.isEmpty(part1)) {
			result = true;
			if (valid) {
				builder.append(", ");
			}
			if (resId > 0) {
				builder.append(activity.getString(resId, part1));
			} else {
				builder.append(part1);
			}
			if (suffix != null) {
				builder.append(suffix);
			}
			if (!TextUtils.isEmpty(part2) && !part1.equals(part2)) {
				builder.append("/");
				builder.append(part2);
				if (suffix != null) {
					builder.append(suffix);
				}
			}
		}
		return result;
	}

}
