/*
 * Share dialog with no options: buildOptions returns null, and buildMessage ignores the selection
 * and returns the URL, label and subject on one line, followed by the body.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;

import com.pelsafen.weather.R;

public class PlainShareText extends ShareDialogBase {
    private String subject;
    private String body;

    public PlainShareText(Activity activity, String url, String subject, String body) {
        super(activity, url);
        this.subject = subject;
        this.body = body;
    }

    @Override
    protected String buildMessage(boolean[] selectedItems) {
        return shareUrl + " " + activity.getString(R.string.compartir_etiqueta) + " " + subject + "\n" + body;
    }

    @Override
    protected String[] buildOptions() {
        return null;
    }
}
