/*
 * Edits an alarm title in a dialog. newInstance puts the current title under "titulo", and
 * onSaveInstanceState writes the typed text under the same key, so a recreated dialog shows the
 * edit rather than the original title. OK is handled by TituloConfirmListener; cancel only
 * dismisses.
 */
package com.pelsafen.weather.alarmas.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelsafen.util.ThemeUtils;
import com.pelsafen.weather.R;

public class EditarTituloDialogFragment extends DialogFragment {

	EditText tituloEditText;

	public static DialogFragment newInstance(String title) {

		Bundle args = new Bundle();
		args.putString("titulo", title);
		EditarTituloDialogFragment alarmaFragment = new EditarTituloDialogFragment();
		alarmaFragment.setArguments(args);
		return alarmaFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Stays null when there is no activity, so nothing is built.
		Dialog ret = null;

		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_edittext, null);

			tituloEditText = (EditText) view.findViewById(android.R.id.text1);
			// Arguments on first show, saved text after recreation.
			if (savedInstanceState == null) {
				tituloEditText.setText(this.getArguments().getString("titulo"));
			} else {
				tituloEditText.setText(savedInstanceState.getString("titulo"));
			}
			tituloEditText.setHint(R.string.alarma_titulo);

			builder.setTitle(R.string.alarma_titulo);
			if (!ThemeUtils.isHolo()) {
				builder.setInverseBackgroundForced(true);
			}
			builder.setView(view);

			builder.setPositiveButton(android.R.string.ok,
					new TituloConfirmListener(this));

			builder.setNegativeButton(android.R.string.cancel, null);

			ret = builder.create();
		}

		return ret;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tituloEditText is null when onCreateDialog ran without an activity, so nothing is saved
		// then.
		if (tituloEditText != null) {
			String titulo = tituloEditText.getText().toString();
			outState.putString("titulo", titulo);
		}
	}

}
