/*
 * Static helpers that build AlertDialogs and show them through showBuilder, which logs a failure
 * of show() instead of throwing. showMessage gives an OK button and an optional Cancel button.
 * showSingleChoiceDialog reports the tapped index together with a type value supplied by the
 * caller. showMultiChoiceDialog keeps its own checked array, treats item 0 as a select-all toggle,
 * and hands the array to the listener on OK.
 */
package com.pelsafen.weather.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelsafen.weather.R;

import app.core.format.AppLogger;

public class DialogUtils {

    /**
     * Receives the type value passed to showSingleChoiceDialog unchanged, together with the index
     * of the tapped item.
     */
    public interface SingleChoiceListener {
        void onChoiceSelected(int type, int item);
    }

    public interface MultiChoiceListener {
        void onChecked(boolean[] choiceItems);
    }

    public static void showMessage(Context context, String title, CharSequence message, boolean cancelable,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(cancelable);
        alertBuilder.setPositiveButton(android.R.string.ok, positiveListener);
        // The Cancel button is added only when a listener is given, while the OK button is always
        // added, even with a null listener.
        if (negativeListener != null) {
            alertBuilder.setNegativeButton(android.R.string.cancel, negativeListener);
        }
        showBuilder(alertBuilder);
    }

    public static void showSimpleMessage(Context context, String title, CharSequence message) {
        showMessage(context, title, message, true, null, null);
    }


    public static void showSingleChoiceDialog(final Context context, final int type, int title,
                                              boolean showCancel, CharSequence[] choiceItems,
                                              final SingleChoiceListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        // Tapping an item reports its index at once; this dialog has no OK button.
        alertBuilder.setItems(choiceItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onChoiceSelected(type, which);
            }
        });
        if (showCancel) {
            alertBuilder.setNegativeButton(android.R.string.cancel, null);
        }
        showBuilder(alertBuilder);
    }

    public static void showMultiChoiceDialog(final Context context, int title, CharSequence[] choiceItems,
                                              final MultiChoiceListener listener) {
        // Every item starts unchecked. This array is passed to setMultiChoiceItems and is the one
        // handed to the listener on OK.
        final boolean[] checked = new boolean[choiceItems.length];
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMultiChoiceItems(choiceItems, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Item 0 acts as select-all: its new state is copied to every other item, both in
                // the array and in the list view. Toggling any other item leaves item 0 unchanged.
                if (which == 0) {
                    for (int i = 1; i < checked.length; i++) {
                        checked[i] = isChecked;
                        ((AlertDialog) dialog).getListView().setItemChecked(i, isChecked);
                    }
                }
            }
        });
        alertBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                // The listener is called only from the OK button, so closing the dialog any other
                // way reports nothing.
                listener.onChecked(checked);
            }
        });
        showBuilder(alertBuilder);
    }

    public static void showBuilder(AlertDialog.Builder alertBuilder) {
        // Any exception from show() is logged with its message and is not rethrown.
        try {
            alertBuilder.show();
        } catch (Exception ex) {
            AppLogger.getInstance().error("MessagesBuilder", "Error mostrando dialogo: " + ex.getMessage());
        }
    }
}
