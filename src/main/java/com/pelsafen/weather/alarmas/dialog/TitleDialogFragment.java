/*
 * Shows an edit-text dialog for an alarm title and sends the entered text back to the target
 * fragment through onActivityResult with RESULT_OK. The text starts from the titulo argument set
 * by newInstance, or from saved state after recreation, so edits survive a configuration change.
 */
package com.pelsafen.weather.alarmas.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.core.format.DeviceInfo;

import com.pelsafen.weather.R;

public class TitleDialogFragment extends DialogFragment {
    private EditText titleInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays null, and null is returned, when the fragment has no activity.
        AlertDialog dialog = null;
        if (getActivity() != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.fragment_edittext, null);
            titleInput = view.findViewById(android.R.id.text1);
            if (savedInstanceState == null) {
                titleInput.setText(getArguments().getString("titulo"));
            } else {
                titleInput.setText(savedInstanceState.getString("titulo"));
            }
            titleInput.setHint(R.string.alarma_titulo);
            builder.setTitle(R.string.alarma_titulo);
            // The inverse background is forced only on devices that DeviceInfo reports as legacy.
            if (DeviceInfo.isLegacyAndroid()) {
                builder.setInverseBackgroundForced(true);
            }
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The title goes in as the titulo extra on the hosting activity's own intent,
                    // not on a new one, so that intent keeps the value afterwards.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("titulo", titleInput.getText().toString());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });
            // Cancel just closes the dialog and sends nothing to the target.
            builder.setNegativeButton(android.R.string.cancel, null);
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // titleInput is null if onCreateDialog never inflated the view.
        if (titleInput != null) {
            outState.putString("titulo", titleInput.getText().toString());
        }
    }

    public static DialogFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("titulo", title);
        TitleDialogFragment fragment = new TitleDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
