/*
 * Edits one alarm inside a list screen. A header holds the title, a location label and up to three
 * spinners, and the list below shows the alarm's conditions, which come from the host activity.
 * The alarm is built from the fragment arguments or, after recreation, from the saved state, and
 * bindAlarm then fills every header view, so onCreateView must have run first. Spinner picks write
 * straight into the alarm object. Saving, condition actions and closing go to the activity through
 * AlarmEditListener, which onAttach requires. Type 1 alarms reuse the logic spinner for
 * communities and the time-slot spinner for provinces.
 */
package com.pelsafen.weather.alarmas.dialog;

import app.weather.catalog.Community;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.adapter.ConditionAdapter;
import com.pelsafen.weather.alarmas.adapter.ItemAdapter;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.DialogUtils;

import java.util.List;

public class AlarmEditFragment extends ListFragment implements View.OnClickListener, ItemAdapter.OnAlarmActionListener {

    /**
     * Spinner position i stores PLAZO_VALUES[i], so this order must match the four labels built in
     * bindAlarm. The alarm keeps the array value, not the position.
     */
    private static final int[] PLAZO_VALUES = {0, 2, 4, 16};
    /**
     * Logic spinner position i stores LOGICA_VALUES[i], so this order must match the three labels
     * bindAlarm builds for alarms that are not type 1.
     */
    private static final int[] LOGICA_VALUES = {0, 1, 2};
    /**
     * Time-slot spinner position i stores FRANJA_VALUES[i], matching the seven labels bindAlarm
     * builds for alarms that are not type 1.
     */
    private static final int[] FRANJA_VALUES = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Set in onAttach and cleared in onDetach. onClick and the spinner callbacks check it, so they
     * do nothing once the fragment is detached.
     */
    private AlarmEditListener listener;
    /**
     * Spinner callbacks and the title dialog result change this object in place, and
     * onSaveInstanceState writes it out so those edits survive recreation.
     */
    private Alarm alarm;

    private TextView titleView;
    private TextView localizacionView;
    private Spinner plazoSpinner;
    private Spinner logicaSpinner;
    private Spinner franjaSpinner;

    private TextView mensajeView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState == null) {
            // Saved state takes precedence over the arguments, so changes made before recreation
            // are kept.
            alarm = new Alarm(getArguments());
        } else {
            alarm = new Alarm(savedInstanceState);
        }
        bindAlarm(alarm);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one passed to setTargetFragment when onClick opens the title
        // dialog, so only that dialog's result updates the title.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The title is written to the alarm as well as the view. The save button checks
                // only the view text, but saveAlarm receives the alarm.
                alarm.setTitle(data.getStringExtra("titulo"));
                titleView.setText(alarm.getTitle());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement AlarmEditListener fails here at attach time rather than
        // later on a click.
        if (!(activity instanceof AlarmEditListener)) {
            throw new IllegalStateException("Activity " + activity.getClass().getName() + " must implement " + AlarmEditListener.class.getName());
        }
        listener = (AlarmEditListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Every action below goes through the listener, so clicks that arrive after onDetach are
        // dropped.
        if (listener == null) return;
        if (v.getId() == android.R.id.closeButton) {
            listener.closeEditor();
        } else if (v.getId() == android.R.id.button1) {

            String name = null;
            if (titleView.getText() != null) {
                // Trimming means a title made only of spaces counts as empty and shows the error
                // instead of saving.
                name = titleView.getText().toString().trim();
            }
            if (TextUtils.isEmpty(name)) {
                titleView.setError(getString(R.string.error_titulo));
            } else {
                // Type 0 alarms (forecast) need conditions; type 1 alarms (warnings) do not
                if (alarm.getType() == 0) {
                    List<AlarmCondition> conditions = listener.getConditions(alarm);
                    if (conditions == null || conditions.isEmpty()) {
                        // A forecast alarm without conditions still saves if the user confirms. It
                        // is saved before createCondition is asked to start a condition for it.
                        DialogUtils.showMessage(getActivity(), getString(R.string.atencion),
                                getString(R.string.crear_condiciones_guardar), true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        listener.saveAlarm(alarm);
                                        listener.createCondition(alarm);
                                    }
                                }, null);
                    } else {
                        listener.saveAlarm(alarm);
                    }
                } else {
                    listener.saveAlarm(alarm);
                }
            }

        } else if (v.getId() == android.R.id.title) {
            // The dialog starts from the current title, and its result returns through
            // onActivityResult.
            DialogFragment dialog = TitleDialogFragment.newInstance(alarm.getTitle());
            dialog.setTargetFragment(this, 1);
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_alarma_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarma, container, false);

        ListView listView = (ListView) view.findViewById(android.R.id.list);

        mensajeView = (TextView) view.findViewById(R.id.mensaje);
        view.findViewById(android.R.id.closeButton).setOnClickListener(this);

        view.findViewById(android.R.id.button1).setOnClickListener(this);

        View header = inflater.inflate(R.layout.fragment_alarma_header, listView, false);

        titleView = (TextView) header.findViewById(android.R.id.title);
        localizacionView = (TextView) header.findViewById(android.R.id.text1);
        plazoSpinner = (Spinner) header.findViewById(R.id.plazo);
        logicaSpinner = (Spinner) header.findViewById(R.id.logica);
        franjaSpinner = (Spinner) header.findViewById(R.id.franja);

        listView.addHeaderView(header);

        return view;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // Type 1 alarms take no conditions, so for them the add item only shows a message.
            // Other types ask the activity to start a new condition.
            if (alarm.getType() == 1) {
                Toast.makeText(getActivity(), R.string.alarma_avisos_sin_condiciones, Toast.LENGTH_SHORT).show();
            } else {
                listener.createCondition(alarm);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // alarm is null before onActivityCreated and after bindAlarm(null), and in that case
        // nothing is written.
        if (alarm != null) {
            alarm.saveToBundle(outState);
        }
    }

    @Override
    public void onDelete(int position) {
        listener.removeCondition(alarm, position);
    }

    @Override
    public void onEdit(int position) {
        listener.addCondition(alarm, position);
    }

    /**
     * Makes the given alarm the one being edited and fills every header view and the condition
     * list from it. A null alarm closes the editor instead. It needs the views from onCreateView
     * and an attached listener, because it reads the conditions through the listener.
     */
    public void bindAlarm(Alarm alarm) {
        this.alarm = alarm;

        if (alarm == null) {
            listener.closeEditor();
        } else {
            // A null title becomes empty, so the view and later reads of the title always get a
            // string.
            if (alarm.getTitle() == null) {
                alarm.setTitle("");
            }
            titleView.setText(alarm.getTitle());
            titleView.setOnClickListener(this);

            // With location enabled, the label is a fixed text for each type instead of the stored
            // name. Type 1 alarms without location wrap the name in a format string.
            if (alarm.isLocationEnabled()) {
                if (alarm.getType() == 1) {
                    localizacionView.setText(R.string.alarma_titulo_avisos_localizacion);
                } else {
                    localizacionView.setText(R.string.prediccion_localizacion);
                }
            } else {
                if (alarm.getType() == 1) {
                    localizacionView.setText(getString(R.string.alarma_localizacion_avisos, alarm.getName()));
                } else {
                    localizacionView.setText(alarm.getName());
                }
            }

            String[] items = new String[]{getString(R.string.plazo_12_horas), getString(R.string.plazo_24_horas), getString(R.string.plazo_48_horas),
                    getString(R.string.plazo_todo)};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            plazoSpinner.setAdapter(adapter);

            // Falls back to the last entry when no value matches
            int selected = 0;
            // For example, a period of 4 stops the loop at i = 2 and selects position 2. A period
            // of 8 matches nothing and leaves selected at 3, the last entry.
            for (int i = 0; i < PLAZO_VALUES.length; i++) {
                selected = i;
                if (alarm.getPeriod() == PLAZO_VALUES[i]) {
                    break;
                }
            }
            plazoSpinner.setSelection(selected);

            plazoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // The position is mapped through PLAZO_VALUES, so picking the last entry
                        // stores 16, not 3.
                        AlarmEditFragment.this.alarm.setPeriod(PLAZO_VALUES[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (alarm.getType() == 1) {
                // Labels follow the order of Community.COMMUNITIES, so a spinner position maps
                // back to the same community.
                final String[] locations = new String[Community.COMMUNITIES.length];
                for (int i = 0; i < Community.COMMUNITIES.length; i++) {
                    locations[i] = getString(Community.COMMUNITIES[i].getNameResId());
                }

                ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, locations);
                locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                logicaSpinner.setAdapter(locationAdapter);

                // Unlike the other lookups, this one defaults to the first community when no code
                // matches, because selectedCodigo changes only on a match.
                int selectedCodigo = 0;
                for (int i = 0; i < Community.COMMUNITIES.length; i++) {
                    if (Community.COMMUNITIES[i].getCode().equals(alarm.getCode())) {
                        selectedCodigo = i;
                        break;
                    }
                }
                // Each community picked goes through addLocation, which either fills the time-slot
                // spinner with that community's provinces or stores the community as the alarm's
                // location.
                logicaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            addLocation(Community.COMMUNITIES[position].getCode(), locations[position]);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                logicaSpinner.setSelection(selectedCodigo);
            } else {
                items = new String[]{getString(R.string.logica_alguna),
                        getString(R.string.logica_todas), getString(R.string.logica_ninguna)};
                adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                logicaSpinner.setAdapter(adapter);

                selected = 0;
                // This uses the same fallback as the period lookup: a logic value outside 0 to 2
                // selects position 2.
                for (int i = 0; i < LOGICA_VALUES.length; i++) {
                    selected = i;
                    if (alarm.getLogic() == LOGICA_VALUES[i]) {
                        break;
                    }
                }
                logicaSpinner.setSelection(selected);
                logicaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            AlarmEditFragment.this.alarm.setLogic(LOGICA_VALUES[position]);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // For type 1 the time-slot spinner starts hidden, and only addLocation can show it
            // again, filled with province names.
            if (alarm.getType() != 1) {
                franjaSpinner.setVisibility(View.VISIBLE);

                items = new String[]{getString(R.string.franja_todo),
                        getString(R.string.franja_0012), getString(R.string.franja_1224),
                        getString(R.string.franja_0006), getString(R.string.franja_0612),
                        getString(R.string.franja_1218), getString(R.string.franja_1824)};
                adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                franjaSpinner.setAdapter(adapter);

                selected = 0;
                // A time slot outside 0 to 6 leaves selected at 6, the last label.
                for (int i = 0; i < FRANJA_VALUES.length; i++) {
                    selected = i;
                    if (alarm.getTimeSlot() == FRANJA_VALUES[i]) {
                        break;
                    }
                }

                franjaSpinner.setSelection(selected);
                franjaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            AlarmEditFragment.this.alarm.setTimeSlot(FRANJA_VALUES[position]);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                franjaSpinner.setVisibility(View.GONE);
            }
            // A type 0 alarm with no conditions shows the message view. This is the same case in
            // which saving asks for confirmation first.
            List<AlarmCondition> conditions = listener.getConditions(alarm);

            if (alarm.getType() == 0 && (conditions == null || conditions.isEmpty())) {
                mensajeView.setVisibility(View.VISIBLE);
            } else {
                mensajeView.setVisibility(View.GONE);
            }

            // The adapter reports row deletes and edits back through onDelete and onEdit.
            // conditions may be null here and is passed on as it is.
            ItemAdapter<AlarmCondition> conditionAdapter = new ConditionAdapter(getActivity(), conditions);
            conditionAdapter.setListener(this);
            setListAdapter(conditionAdapter);
        }
    }

    /**
     * Runs for each community picked. code is the community's code and avisos is its display name.
     * If the database lists provinces for that code, the time-slot spinner offers them plus the
     * community name. Otherwise the community itself becomes the alarm's location and the spinner
     * is hidden.
     */
    private void addLocation(final String code, final String avisos) {

        List<String> provinces = WeatherDatabase.getInstance(getActivity()).getProvinceNamesByCommunity(code);
        if (!provinces.isEmpty()) {
            franjaSpinner.setVisibility(View.VISIBLE);

            // Appending puts the community name last, so it is both a choice and the fallback
            // selection.
            provinces.add(avisos);
            final String[] names = provinces.toArray(new String[provinces.size()]);

            ArrayAdapter<String> franjaArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
            franjaArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            franjaSpinner.setAdapter(franjaArrayAdapter);

            int selected = 0;
            // For example, provinces A and B under community C give the names A, B, C. An alarm
            // named B selects position 1, and a name that matches none selects position 2, the
            // community itself.
            for (int i = 0; i < names.length; i++) {
                selected = i;
                if (names[i].equals(alarm.getName())) {
                    break;
                }
            }

            franjaSpinner.setSelection(selected);
            franjaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        localizacionView.setText(getString(R.string.alarma_localizacion_avisos, names[position]));
                        // The code stored is always the community code, even when a province name
                        // is chosen.
                        alarm.setName(names[position]);
                        alarm.setCode(code);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            localizacionView.setText(getString(R.string.alarma_localizacion_avisos, avisos));
            alarm.setName(avisos);
            alarm.setCode(code);
            franjaSpinner.setVisibility(View.GONE);
        }

    }

    /**
     * Implemented by the host activity, as onAttach requires. The fragment only edits the Alarm
     * object and leaves saving, condition handling and closing to these methods.
     */
    public interface AlarmEditListener {
        void saveAlarm(Alarm alarm);

        void createCondition(Alarm alarm);

        void addCondition(Alarm alarm, int position);

        void removeCondition(Alarm alarm, int position);

        List<AlarmCondition> getConditions(Alarm alarm);

        void closeEditor();
    }

}
