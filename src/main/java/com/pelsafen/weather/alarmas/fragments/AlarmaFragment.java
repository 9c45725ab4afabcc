/*
 * Edits one alarm. It shows a header with the title, the location and three spinners above a list
 * of conditions, and passes save, close and condition add, edit and delete actions to the host
 * activity, which must implement AlarmaFragmentListener. The AlarmaModel is built from the
 * fragment arguments on first creation and from the saved bundle after recreation, and it is
 * written back in onSaveInstanceState. showAlarma maps model codes to spinner positions through
 * the *_VALORES arrays and installs selection listeners that hold this fragment. It needs the
 * views from onCreateView, which onActivityCreated guarantees.
 */
package com.pelsafen.weather.alarmas.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsafen.core.regions.Community;
import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.adapter.AlarmaCondicionesAdapter;
import com.pelsafen.weather.alarmas.adapter.AlarmaListener;
import com.pelsafen.weather.alarmas.model.AlarmaModel;
import com.pelsafen.weather.alarmas.model.CondicionModel;
import com.pelsafen.weather.data.ZonasProvider;

import java.util.List;

public class AlarmaFragment extends ListFragment implements View.OnClickListener,
		AlarmaListener {

	/**
	 * Plazo codes in the same order as the plazo labels built in showAlarma: spinner position i
	 * stands for PLAZO_VALORES[i], so the labels and this array must change together.
	 */
	static final int[] PLAZO_VALORES = { 0, 2, 4, 16 };
	/**
	 * Logica codes in the same order as the three logica labels; not used for type 1 alarms, whose
	 * logica spinner lists communities instead.
	 */
	static final int[] LOGICA_VALORES = { 0, 1, 2 };
	/**
	 * Franja codes matching, by index, the seven franja labels in showAlarma.
	 */
	static final int[] FRANJA_VALORES = { 0, 1, 2, 3, 4, 5, 6 };

	/**
	 * Host callback, set in onAttach and cleared in onDetach, so it is only usable while the
	 * fragment is attached.
	 */
	AlarmaFragmentListener listener;

	/**
	 * Model being edited; onActivityResult changes it in place and onSaveInstanceState persists
	 * it.
	 */
	AlarmaModel alarma;

	private TextView tituloView;

	TextView localizacionView;

	private Spinner plazoSpinner;

	private Spinner logicaSpinner;

	Spinner franjaSpinner;

	private TextView mensajeView;

	/**
	 * Fills the franja spinner with the zones of the given community, or
	 * uses the whole community when it has no zones.
	 */
	static void showZonas(AlarmaFragment fragment, String comunidad,
			String nombre) {
		List<String> zonas = ZonasProvider.getInstance(fragment.getActivity())
				.getZonas(comunidad);
		if (!zonas.isEmpty()) {
			fragment.franjaSpinner.setVisibility(View.VISIBLE);
			// Appends the community name after its zones, so the whole community is the last
			// choice in the spinner.
			zonas.add(nombre);
			String[] nombres = zonas.toArray(new String[zonas.size()]);

			ArrayAdapter<String> zonasAdapter = new ArrayAdapter<String>(
					fragment.getActivity(), android.R.layout.simple_spinner_item,
					nombres);

			zonasAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fragment.franjaSpinner.setAdapter(zonasAdapter);

			// pos tracks i even when nothing matches, so an unknown location falls to the last
			// entry, the community. Example: zones [A, B] plus "Com" give [A, B, Com]; location
			// "B" selects 1, location "X" selects 2.
			int pos = 0;
			for (int i = 0; i < nombres.length; i++) {
				pos = i;
				if (nombres[i].equals(fragment.alarma.getLocalizacion())) {
					break;
				}
			}
			fragment.franjaSpinner.setSelection(pos);
			fragment.franjaSpinner
					.setOnItemSelectedListener(new ZonaSelectionListener(
							fragment, nombres, comunidad));
		} else {
			// With no zones, the community itself becomes the alarm's location and code, and the
			// franja spinner is hidden.
			fragment.localizacionView.setText(fragment.getString(
					R.string.alarma_localizacion_avisos, nombre));
			fragment.alarma.setLocalizacion(nombre);
			fragment.alarma.setComunidad(comunidad);
			fragment.franjaSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast on attach, because later callbacks call listener without a null check.
		if (!(activity instanceof AlarmaFragmentListener)) {
			throw new IllegalStateException("Activity " + 
					 activity.getClass().getName() + 
					" must implement " + AlarmaFragmentListener.class.getName());
		}

		listener = (AlarmaFragmentListener) activity;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_alarma, container, false);

		ListView list = (ListView) root.findViewById(android.R.id.list);

		mensajeView = (TextView) root.findViewById(R.id.mensaje);

		// Both buttons route to onClick, which tells them apart by id.
		root.findViewById(android.R.id.closeButton).setOnClickListener(this);
		root.findViewById(android.R.id.button1).setOnClickListener(this);

		// Inflated against the list for layout params but not attached; addHeaderView puts it
		// above the condition rows, and this happens before showAlarma sets the list adapter.
		View header = inflater.inflate(R.layout.fragment_alarma_header, list,
				false);
		tituloView = (TextView) header.findViewById(android.R.id.title);
		localizacionView = (TextView) header.findViewById(android.R.id.text1);
		plazoSpinner = (Spinner) header.findViewById(R.id.plazo);
		logicaSpinner = (Spinner) header.findViewById(R.id.logica);
		franjaSpinner = (Spinner) header.findViewById(R.id.franja);

		list.addHeaderView(header);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// Arguments give the initial alarm; after recreation the saved bundle wins, so unsaved
		// edits survive.
		if (savedInstanceState == null) {
			alarma = new AlarmaModel(this.getArguments());
		} else {
			alarma = new AlarmaModel(savedInstanceState);
		}

		showAlarma(alarma);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (alarma != null) {
			alarma.saveState(outState);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_alarma_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; other items go to the superclass result.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_add:
			// tipo 1: alarma de avisos, sin condiciones
			if (alarma.getTipo() == 1) {
				Toast.makeText(getActivity(),
						R.string.alarma_avisos_sin_condiciones,
						Toast.LENGTH_SHORT).show();
			} else {
				listener.onAddCondicion(alarma);
			}
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == android.R.id.closeButton) {
			listener.onCloseAlarma();
		} else if (view.getId() == android.R.id.button1) {

			// The title is trimmed first, so a blank title such as "   " becomes "" and is
			// rejected with an error instead of being saved.
			String titulo = tituloView.getText() == null ? null : tituloView
					.getText().toString().trim();

			if (TextUtils.isEmpty(titulo)) {
				tituloView.setError(getString(R.string.error_titulo));
			} else {
				listener.onSaveAlarma(alarma);
			}
		} else if (view.getId() == android.R.id.title) {
			DialogFragment dialog = EditarTituloDialogFragment
					.newInstance(alarma.getTitulo());
			// Request code 1 is the value onActivityResult checks to accept the new title.
			dialog.setTargetFragment(AlarmaFragment.this, 1);
			dialog.show(getFragmentManager(), "dialog");
		}

	}

	@Override
	public final void onItemEdit(int position) {
		listener.onEditCondicion(alarma, position);
	}

	@Override
	public final void onItemDelete(int position) {
		listener.onDeleteCondicion(alarma, position);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 1
				&& resultCode == Activity.RESULT_OK) {

			// Reads the "titulo" extra, the same key the title dialog uses for its arguments and
			// saved state.
			alarma.setTitulo(intent.getStringExtra("titulo"));
			tituloView.setText(alarma.getTitulo());

		}
	}

	public final void showAlarma(final AlarmaModel model) {
		// The model replaces the current alarma; a null model closes the editor instead of showing
		// anything.
		alarma = model;

		if (alarma == null) {
			listener.onCloseAlarma();
		} else {

			// A null title is turned into an empty string so the view and the save check always
			// see a string.
			if (alarma.getTitulo() == null) {
				alarma.setTitulo("");
			}
			tituloView.setText(alarma.getTitulo());
			tituloView.setOnClickListener(this);

			// tipo 1: alarma de avisos
			if (alarma.isLocalizacionActual()) {

				if (alarma.getTipo() == 1) {
					localizacionView
							.setText(R.string.alarma_titulo_avisos_localizacion);
				} else {
					localizacionView.setText(R.string.prediccion_localizacion);
				}
			} else {
				if (alarma.getTipo() == 1) {
					localizacionView.setText(
							getString(R.string.alarma_localizacion_avisos,
									model.getLocalizacion()));
				} else {
					localizacionView.setText(model.getLocalizacion());
				}
			}

			// Label order must match PLAZO_VALORES.
			String[] plazos = new String[4];
			plazos[0] = getString(R.string.plazo_12_horas);
			plazos[1] = getString(R.string.plazo_24_horas);
			plazos[2] = getString(R.string.plazo_48_horas);
			plazos[3] = getString(R.string.plazo_todo);

			ArrayAdapter<String> plazosAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					plazos);

			plazosAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			plazoSpinner.setAdapter(plazosAdapter);

			// Same search as for the other spinners: without a match pos ends at 3, the last
			// label.
			int pos = 0;
			for (int i = 0; i < PLAZO_VALORES.length; i++) {
				pos = i;
				if (alarma.getPlazo() == PLAZO_VALORES[i]) {
					break;
				}
			}
			plazoSpinner.setSelection(pos);
			plazoSpinner
					.setOnItemSelectedListener(new PlazoSelectionListener(this));

			// For type 1 the logica spinner is reused to pick a community, with one entry per
			// Community.ALL element in that order.
			if (alarma.getTipo() == 1) {

				String[] comunidades = new String[Community.ALL.length];

				for (int c = 0; c < Community.ALL.length; c++) {
					comunidades[c] = getString(Community.ALL[c].getNameRes());
				}

				ArrayAdapter<String> comAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						comunidades);

				comAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				logicaSpinner.setAdapter(comAdapter);

				// Unlike the other searches, pos changes only on a match, so an unknown or null
				// community code selects the first community.
				pos = 0;

				for (int i = 0; i < Community.ALL.length; i++) {
					if (Community.ALL[i].getCode().equals(alarma.getComunidad())) {
						pos = i;
						break;
					}
				}
				logicaSpinner
						.setOnItemSelectedListener(new ComunidadSelectionListener(
								this, comunidades));
				logicaSpinner.setSelection(pos);

			} else {

				String[] logica = new String[3];
				logica[0] = getString(R.string.logica_alguna);
				logica[1] = getString(R.string.logica_todas);
				logica[2] = getString(R.string.logica_ninguna);

				ArrayAdapter<String> logicaAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						logica);

				logicaAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				logicaSpinner.setAdapter(logicaAdapter);

				pos = 0;
				for (int i = 0; i < LOGICA_VALORES.length; i++) {
					pos = i;
					if (alarma.getLogica() == LOGICA_VALORES[i]) {
						break;
					}
				}
				logicaSpinner.setSelection(pos);
				logicaSpinner
						.setOnItemSelectedListener(new LogicaSelectionListener(
								this));
			}

			// For type 1 the franja spinner is left alone here; showZonas fills or hides it for a
			// community.
			if (alarma.getTipo() != 1) {

				franjaSpinner.setVisibility(View.VISIBLE);
				String[] franjas = new String[7];

				franjas[0] = getString(R.string.franja_todo);
				franjas[1] = getString(R.string.franja_0012);
				franjas[2] = getString(R.string.franja_1224);
				franjas[3] = getString(R.string.franja_0006);
				franjas[4] = getString(R.string.franja_0612);
				franjas[5] = getString(R.string.franja_1218);
				franjas[6] = getString(R.string.franja_1824);

				ArrayAdapter<String> franjasAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						franjas);

				franjasAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				franjaSpinner.setAdapter(franjasAdapter);

				pos = 0;
				for (int i = 0; i < FRANJA_VALORES.length; i++) {
					pos = i;
					if (alarma.getFranja() == FRANJA_VALORES[i]) {
						break;
					}
				}
				franjaSpinner.setSelection(pos);
				franjaSpinner
						.setOnItemSelectedListener(new FranjaSelectionListener(
								this));
			}

			// Conditions come from the host, not from the model; the hint message shows only for
			// type 0 alarms with no conditions.
			List<CondicionModel> condiciones = listener.getCondiciones(model);
			if (alarma.getTipo() == 0 && (condiciones == null || condiciones.isEmpty())) {
				mensajeView.setVisibility(View.VISIBLE);
			}else{
				mensajeView.setVisibility(View.GONE);
			}
			AlarmaCondicionesAdapter adapter = new AlarmaCondicionesAdapter(
					getActivity(), condiciones);
			// Row edit and delete events come back to onItemEdit and onItemDelete, which forward
			// them with this alarma.
			adapter.setListener(this);
			setListAdapter(adapter);
		}
	}

}
