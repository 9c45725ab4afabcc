/*
 * Static helpers that show a short toast, or a short snackbar from a resource id or plain text, or
 * a long snackbar with an action button. Each helper does nothing when its context or view is
 * null. Each also swallows any exception raised while building or showing the message, so callers
 * get no error either way.
 */
package com.pelsafen.weather.helper;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class MessageUtils {

    public static void showToast(Context context, int messageRes) {
        if (context != null) {
            try {
                Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
            } catch (Exception ignore) {
            }
        }
    }

    public static void showSnackbar(View view, int messageRes) {
        if (view != null) {
            try {
                Snackbar.make(view, messageRes, Snackbar.LENGTH_SHORT).show();
            } catch (Exception ignore) {
            }
        }
    }

    public static void showSnackbarText(View view, String message) {
        if (view != null) {
            try {
                Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Uses LENGTH_LONG, unlike the other helpers, and attaches actionRes as the button label with
     * listener as its click handler.
     */
    public static void showSnackbarAction(View view, int messageRes, int actionRes, View.OnClickListener listener) {
        if (view != null) {
            try {
                Snackbar snackbar = Snackbar.make(view, messageRes, Snackbar.LENGTH_LONG);
                snackbar.setAction(actionRes, listener);
                snackbar.show();
            } catch (Exception ignore) {
            }
        }
    }
}
