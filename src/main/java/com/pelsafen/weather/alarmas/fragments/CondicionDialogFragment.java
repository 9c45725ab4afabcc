/*
 * Edits one weather condition in a dialog with a data spinner, a comparison spinner and a value
 * field. The CondicionModel is rebuilt from the arguments each time onCreateDialog runs; the
 * spinner listeners and the confirm and cancel listeners all receive this fragment. The host
 * activity must implement CondicionListener, which onAttach checks. Spinner positions map to
 * CondicionModel constants through DATO_VALORES and CONDICION_VALORES, so those arrays must keep
 * the order of the labels.
 */
package com.pelsafen.weather.alarmas.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelsafen.util.ThemeUtils;
import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.model.CondicionModel;

public class CondicionDialogFragment extends DialogFragment {

	/**
	 * Index i matches label i in setupDatoSpinner.
	 */
	static final int[] DATO_VALORES = { CondicionModel.DATO_TEMPERATURA,
			CondicionModel.DATO_PROBABILIDAD, CondicionModel.DATO_HUMEDAD,
			CondicionModel.DATO_RADIACION, CondicionModel.DATO_VIENTO,
			CondicionModel.DATO_NIEVE };
	/**
	 * Index i matches label i in setupCondicionSpinner.
	 */
	static final int[] CONDICION_VALORES = { CondicionModel.CONDICION_MAYOR,
			CondicionModel.CONDICION_MENOR, CondicionModel.CONDICION_IGUAL };

	CondicionListener listener;

	CondicionModel condicion;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof CondicionListener)) {
			throw new IllegalStateException("Activity "
					+ activity.getClass().getName() + " must implement "
					+ CondicionListener.class.getName());
		}

		listener = (CondicionListener) activity;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built from the arguments on each creation; nothing here puts it in saved state.
		condicion = new CondicionModel(getArguments());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_condicion, null);

		setupDatoSpinner((Spinner) view.findViewById(R.id.dato), condicion);
		setupCondicionSpinner((Spinner) view.findViewById(R.id.condicion),
				condicion);

		EditText valorEditText = (EditText) view.findViewById(R.id.valor);

		// Float.toString shows the value with a decimal, for example 25 becomes "25.0".
		valorEditText.setText(Float.toString(condicion.getValor()));

		builder.setTitle(R.string.condicion_titulo);
		// The inverse background is forced only for themes that ThemeUtils does not report as
		// Holo.
		if (!ThemeUtils.isHolo()) {
			builder.setInverseBackgroundForced(true);
		}
		builder.setView(view);

		builder.setNegativeButton(android.R.string.cancel,
				new CancelListener(this));

		// The EditText is passed in so the listener can read the value when OK is pressed, not
		// when the dialog is built.
		builder.setPositiveButton(android.R.string.ok, new ConfirmListener(
				this, valorEditText));

		return builder.create();
	}

	private void setupDatoSpinner(Spinner spinner, CondicionModel condicion) {
		String[] tiempoValores = new String[6];

		tiempoValores[0] = getString(R.string.temperatura);
		tiempoValores[1] = getString(R.string.probabilidad);
		tiempoValores[2] = getString(R.string.humedad);
		tiempoValores[3] = getString(R.string.radiacion);
		tiempoValores[4] = getString(R.string.viento);
		tiempoValores[5] = getString(R.string.nieve);

		ArrayAdapter<String> tiempoAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				tiempoValores);
		tiempoAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(tiempoAdapter);

		// Without a match pos ends at the last index, so an unknown dato selects the last label.
		int pos = 0;
		for (int i = 0; i < DATO_VALORES.length; i++) {
			pos = i;
			if (condicion.getDato() == DATO_VALORES[i]) {
				break;
			}
		}
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new DatoSelectionListener(this));

	}

	private void setupCondicionSpinner(Spinner spinner,
			CondicionModel condicion) {
		String[] condicionValores = new String[3];

		condicionValores[0] = getString(R.string.condicion_mayor);
		condicionValores[1] = getString(R.string.condicion_menor);
		condicionValores[2] = getString(R.string.condicion_igual);

		ArrayAdapter<String> condicionAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				condicionValores);
		condicionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(condicionAdapter);

		int pos = 0;
		// Same fallback: an unknown comparison code selects the third label.
		for (int i = 0; i < CONDICION_VALORES.length; i++) {
			pos = i;
			if (condicion.getCondicion() == CONDICION_VALORES[i]) {
				break;
			}
		}
		spinner.setSelection(pos);

		spinner.setOnItemSelectedListener(new CondicionSelectionListener(this));
	}

}
