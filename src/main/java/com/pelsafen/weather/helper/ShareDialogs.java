package com.pelsafen.weather.helper;

import android.content.Context;

import com.pelsafen.weather.R;

/**
 * Utilidades para compartir los datos.<br>
 * Muestra un dialogo con las opciones de compartir o copiar al portapapeles.
 */
public class ShareDialogs {

    /**
     * @param context Contexto de la activity
     * @param dialog  Dialogo a usar
     */
    public static void show(Context context, final ShareDialogBase dialog) {
        // Choice 0 shares as text and choice 1 copies to the clipboard, matching the which == 0
        // test in ShareDialogBase.onClick. The DialogInterface passed on is null.
        DialogUtils.showSingleChoiceDialog(context, 0, R.string.elige, false,
                new String[]{context.getString(R.string.compartir), context.getString(R.string.compartir_portapapeles)},
                new DialogUtils.SingleChoiceListener() {

                    @Override
                    public void onChoiceSelected(int dialogId, int which) {
                        dialog.onClick(null, which);
                    }
                });
    }
}
