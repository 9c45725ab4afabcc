/*
 * Lists the alarms supplied by the host activity and lets the user start a new one from the add
 * menu item or the empty view. Row delete and edit actions, and the kind of new alarm chosen, are
 * passed to the activity through AlarmListListener. An attached listener is optional here: without
 * one the adapter gets a null list and the chooser returns at once.
 */
package com.pelsafen.weather.alarmas.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.forecast.model.Location2;

import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.adapter.AlarmAdapter;
import com.pelsafen.weather.alarmas.adapter.ItemAdapter;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.helper.DialogUtils;

import java.util.List;

public class AlarmListFragment extends ListFragment implements ItemAdapter.OnAlarmActionListener {

    private AlarmListListener listener;
    /**
     * Set in onCreateView. onActivityCreated, which runs after it, sets this view's visibility.
     */
    private View emptyView;

    @Override
    public void onDelete(int position) {
        listener.onAlarmDelete(position);
    }

    @Override
    public void onEdit(int position) {
        listener.onAlarmEdit(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // alarms is null when no listener is attached, and both null and empty show the empty
        // view.
        List<Alarm> alarms = listener == null ? null : listener.getAlarms();

        ItemAdapter<Alarm> adapter = new AlarmAdapter(getActivity(), alarms);
        adapter.setListener(this);
        setListAdapter(adapter);

        if (alarms == null || alarms.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement AlarmListListener is accepted, and listener stays null.
        if (activity instanceof AlarmListListener) {
            listener = (AlarmListListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_list_alarmas_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarmas, container, false);

        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlarmTypeChooser();
            }
        });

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
            showAlarmTypeChooser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds three fixed entries followed by the favourite locations. The positions and types
     * arrays have the same length as choices, so one chosen index reads all three. With no
     * favourites, a fourth placeholder entry is added that only shows a message when picked.
     */
    void showAlarmTypeChooser() {
        if (getActivity() == null || listener == null) return;

        final List<Location2> favoriteLocations = listener.getFavorites();
        final int favoritos = favoriteLocations == null ? 0 : favoriteLocations.size();
        // For example, two favourites give 2 + 3 = 5 entries at indexes 0 to 4. No favourites give
        // 4 entries, the last being the placeholder.
        final int choicesSize = favoritos == 0 ? 4 : favoritos + 3;

        final int[] positions = new int[choicesSize];
        final int[] types = new int[choicesSize];
        final String[] choices = new String[choicesSize];
        // Unset slots keep Java's default 0. Index 0 and every favourite are therefore type 0, and
        // the first three entries pass position 0.
        choices[0] = getString(R.string.prediccion_localizacion);
        choices[1] = getString(R.string.alarma_titulo_avisos_localizacion);
        // Type 1: weather warnings alarm
        types[1] = 1;
        choices[2] = getString(R.string.alarma_avisos);
        types[2] = 1;
        int i = 3;
        if (favoritos > 0) {
            for (Location2 locationItem : favoriteLocations) {
                positions[i] = locationItem.getPosition();
                choices[i] = locationItem.getName();
                i++;
            }
        } else {
            choices[3] = getString(R.string.alarma_sin_favoritos);
        }

        DialogUtils.showSingleChoiceDialog(getActivity(), 0, R.string.elige,
                false, choices, new DialogUtils.SingleChoiceListener() {
                    @Override
                    public void onChoiceSelected(int which, int position) {
                        if (favoritos == 0 && position == choices.length - 1) {
                            Toast.makeText(getActivity(), R.string.alarmas_aviso_sin_favoritos, Toast.LENGTH_SHORT).show();
                        } else {
                            // position < 2 marks the first two entries as the location-based ones.
                            // The third entry and all favourites pass false, and favourites also
                            // pass their own location position.
                            listener.onAlarmChosen(types[position], position < 2, positions[position],
                                    choices[position]);
                        }
                    }
                });
    }

    public interface AlarmListListener {
        void onAlarmChosen(int alarmType, boolean locationEnabled, int position, String locationName);

        void onAlarmEdit(int position);

        void onAlarmDelete(int position);

        List<Alarm> getAlarms();

        List<Location2> getFavorites();
    }
}
