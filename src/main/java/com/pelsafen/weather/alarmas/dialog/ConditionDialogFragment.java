/*
 * A dialog for editing one alarm condition: the measurement it checks, how it compares, and the
 * threshold value. The condition is rebuilt from the fragment arguments each time the dialog is
 * created. Spinner picks update it at once, while the typed value is read only when OK is pressed.
 * OK hands the condition to the host through ConditionDialogListener, and Cancel reports the
 * cancel. onAttach rejects hosts that do not implement that interface.
 */
package com.pelsafen.weather.alarmas.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.core.format.DeviceInfo;

import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.model.AlarmCondition;

public class ConditionDialogFragment extends DialogFragment {

    /**
     * Data spinner position i stores DATO_VALUES[i], so this order must match the six labels in
     * setupDatoSpinner.
     */
    private static final int[] DATO_VALUES = {AlarmCondition.TEMPERATURE, AlarmCondition.PROBABILITY, AlarmCondition.HUMIDITY,
            AlarmCondition.RADIATION, AlarmCondition.WIND, AlarmCondition.SNOW};

    /**
     * Comparison spinner position i stores CONDICION_VALUES[i], in the order of the three labels
     * in setupCondicionSpinner.
     */
    private static final int[] CONDICION_VALUES = {AlarmCondition.GREATER, AlarmCondition.LESS, AlarmCondition.EQUAL};
    private ConditionDialogListener listener;
    private AlarmCondition condition;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ConditionDialogListener)) {
            throw new IllegalStateException("Activity " + activity.getClass().getName() + " must implement " + ConditionDialogListener.class.getName());
        }
        listener = (ConditionDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        condition = new AlarmCondition(getArguments());

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The view is inflated without a parent because the AlertDialog places it through setView.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_condicion, null);

        Spinner datoSpinner = (Spinner) view.findViewById(R.id.dato);
        setupDatoSpinner(datoSpinner, condition);

        Spinner condicionSpinner = (Spinner) view.findViewById(R.id.condicion);
        setupCondicionSpinner(condicionSpinner, condition);

        final EditText valueInput = (EditText) view.findViewById(R.id.valor);
        // The current threshold is shown in Float.toString form, so a value of 25 appears as 25.0.
        valueInput.setText(Float.toString(condition.getValue()));

        dialog.setTitle(R.string.condicion_titulo);

        if (!DeviceInfo.isModernDevice()) {
            dialog.setInverseBackgroundForced(true);
        }

        dialog.setView(view);

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                listener.onConditionCancelled();
            }
        });

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Text that is not a valid float stores 0 instead of failing. For example, both
                // "abc" and an empty field give 0.
                if (condition != null) {
                    try {
                        condition.setValue(Float.parseFloat(valueInput.getText().toString()));
                    } catch (Exception e) {
                        condition.setValue(0);
                    }
                }
                // The condition passed on already includes the spinner picks applied by their
                // callbacks.
                listener.onConditionSaved(condition);
            }
        });

        return dialog.create();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    private void setupCondicionSpinner(Spinner spinner, AlarmCondition condition) {
        String[] items = new String[]{getString(R.string.condicion_mayor), getString(R.string.condicion_menor),
                getString(R.string.condicion_igual)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Falls back to the last entry when no value matches
        int selected = 0;
        // A comparison code that matches none of the three values leaves selected at 2, the last
        // entry.
        for (int i = 0; i < CONDICION_VALUES.length; i++) {
            selected = i;
            if (condition.getCondition() == CONDICION_VALUES[i]) {
                break;
            }
        }

        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The listener check keeps a callback that arrives after onDetach from
                    // changing the condition.
                    ConditionDialogFragment.this.condition.setCondition(CONDICION_VALUES[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void setupDatoSpinner(Spinner spinner, AlarmCondition condition) {
        String[] items = new String[]{getString(R.string.temperatura), getString(R.string.probabilidad), getString(R.string.humedad),
                getString(R.string.radiacion), getString(R.string.viento), getString(R.string.nieve)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Falls back to the last entry when no value matches
        int selected = 0;
        // A data type outside DATO_VALUES leaves selected at 5, the last of the six entries.
        for (int i = 0; i < DATO_VALUES.length; i++) {
            selected = i;
            if (condition.getDataType() == DATO_VALUES[i]) {
                break;
            }
        }

        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    ConditionDialogFragment.this.condition.setDataType(DATO_VALUES[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Implemented by the host activity, as onAttach checks. onConditionSaved receives the edited
     * condition, and onConditionCancelled receives nothing.
     */
    public interface ConditionDialogListener {
        void onConditionSaved(AlarmCondition condition);

        void onConditionCancelled();
    }

}
