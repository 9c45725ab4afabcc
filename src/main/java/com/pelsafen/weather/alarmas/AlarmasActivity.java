package com.pelsafen.weather.alarmas;

import app.core.format.AppLogger;
import app.forecast.model.Location2;
import app.weather.catalog.Community;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.dialog.AlarmEditFragment;
import com.pelsafen.weather.alarmas.dialog.AlarmListFragment;
import com.pelsafen.weather.alarmas.dialog.ConditionDialogFragment;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.alarmas.services.CheckAlarmsService;
import com.pelsafen.weather.alarmas.services.LocationReceiver;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.MessageUtils;
import com.pelsafen.weather.view.BaseFragmentActivity;

import java.util.List;

/**
 * Actividad para la gestion de las alarmas
 * 
 */
public class AlarmasActivity extends BaseFragmentActivity implements
		AlarmListFragment.AlarmListListener,
		AlarmEditFragment.AlarmEditListener,
		ConditionDialogFragment.ConditionDialogListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Lista de posiciones favoritas.
	 */
	private List<Location2> locations;

	/**
	 * Lista de alarmas.
	 */
	private List<Alarm> alarms;

	/**
	 * Base de datos de la aplicacion
	 */
	private WeatherDatabase database;

	/**
	 * Configuracion para obtener la localizacion
	 */
	private LocationRequest locationRequest;

	/**
	 * Cliente de google play
	 */
	private GoogleApiClient apiClient;

	/**
	 * Resultado de la conexion al cliente
	 */
	private ConnectionResult connectionResult;
	
	private boolean locationPermissionGranted;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_alarmas);

		// Set the toolbar as the ActionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
	    if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Configuracion de intervalo de obtencion de localizacion
		locationRequest = LocationRequest.create();
		// Interval is 10,800,000 ms (3 hours), fastest interval 5,000 ms (5 s), smallest
		// displacement 1,000 m. With PRIORITY_NO_POWER, fixes arrive only when other apps request
		// location, so this costs no extra power.
		locationRequest.setInterval(10800000);
		locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
		locationRequest.setFastestInterval(5000);
		locationRequest.setSmallestDisplacement(1000);

		// Cliente de localizacion
		apiClient = new GoogleApiClient.Builder(this).addApi(
				LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		database = WeatherDatabase.getInstance(this);
		locations = database.getFavorites(new int[]{1});
		
		// Recuperamos la lista de alarmas
		alarms = database.getAlarms(true);

		// On recreation the FragmentManager restores the current fragment. Replacing it here would
		// throw away the open editor.
		if (savedState == null) {
			showAlarmList();
		}

		// The flag is cleared before each request and set only by the listener. Until the user
		// answers, location alarms are refused.
		this.locationPermissionGranted = false;
		requestLocationPermission();
	}

	/**
	 * Muestra el listado de alarmas
	 */
	private void showAlarmList() {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment, new AlarmListFragment())
				.commit();
	}

	private void requestLocationPermission() {
		// Obtenemos los permisos de localización, si es necesario
		Dexter.withActivity(this)
				.withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
								 Manifest.permission.ACCESS_FINE_LOCATION)
				.withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
						// The request goes ahead without showing any rationale to the user.
						permissionToken.continuePermissionRequest();
					}

					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						// One granted permission, coarse or fine, is enough to count as granted.
						if (!(report.getGrantedPermissionResponses() == null || report.getGrantedPermissionResponses().isEmpty())) {
							locationPermissionGranted = true;
						}
					}
				}).check();
	}

	/**
	 * Comienza a obtener informacion sobre la localizacion
	 */
	private void startLocationUpdates() {
		if (apiClient.isConnected()) {

			// Servicio a llamar cuando obtenga una nueva localizacion
			Intent intent = new Intent(this, LocationReceiver.class);
			// Same component and request code 0 as in stopLocationUpdates, so both calls refer to
			// the same broadcast.
			PendingIntent locationIntent = PendingIntent.getBroadcast(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						apiClient, locationRequest, locationIntent);
			} catch (SecurityException ex) {
				AppLogger.getInstance().error("AlarmasActivity", ex);
			}
		}
	}

	/**
	 * Deja de obtener informacion sobre la localizacion
	 */
	private void stopLocationUpdates() {
		if (apiClient.isConnected()) {

			// Creamos el pending intent necesario para poder parar las
			// actualizaciones de localizacion
			Intent intent = new Intent(this, LocationReceiver.class);
			PendingIntent locationIntent = PendingIntent.getBroadcast(this, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);

			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
					locationIntent);
		}
	}

	/**
	 * Nos indica si la aplicacion esta conectada al api de google play
	 */
	@Override
	public void onConnected(Bundle arg0) {
	}

	/**
	 * Nos indica que se ha perdido la conexion
	 */
	@Override
	public void onConnectionSuspended(int arg0) {
	}

	/**
	 * Nos indica que se ha producido un fallo en la comunicacion
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		connectionResult = result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9000 is the request code used by startResolutionForResult and showErrorDialog in
		// checkPlayServices.
		if (requestCode == 9000) {
			if (resultCode != Activity.RESULT_OK) {
				AppLogger.getInstance().debug("AlarmasActivity", getString(R.string.no_resolution));
			} else {
				AppLogger.getInstance().debug("AlarmasActivity", getString(R.string.resolved));
			}
		} else {
			AppLogger.getInstance().debug("AlarmasActivity", getString(R.string.unknown_activity_request_code, requestCode));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Nos conectamos al api de google play
		apiClient.connect();
	}

	@Override
	public void onStop() {
		// The location decision is made here, when leaving the screen: any alarm with location
		// enabled starts updates, otherwise they are stopped. It has to run before disconnect()
		// below, because both helpers do nothing unless the client is connected.
		boolean hasAlarms = (alarms != null && !alarms.isEmpty());
		boolean locationNeeded = false;
		if(hasAlarms) {
			// Comprobamos si hay alguna alarma con localizacion activada
			for(Alarm alarm: alarms) {
				if(alarm.isLocationEnabled()) {
					locationNeeded = true;
					break;
				}
			}
		}
		
		// With resolve=false and send=false, a stored failure that has a resolution still starts
		// it. A failure without a resolution shows nothing. With no stored failure, the
		// availability error dialog is shown with request code 0.
		if(checkPlayServices(false, false)) {
			if(locationNeeded) {
				// Comenzamos a obtener la posicion
				startLocationUpdates();
			}
			else {
				// Paramos la obtencion de la localizacion
				stopLocationUpdates();	
			}
		}

		// The daily check is scheduled whenever any alarm exists, whether or not it uses location.
		if(hasAlarms) {
			// Se programan las comprobaciones
			CheckAlarmsService.scheduleDailyCheck(this);
		}
		
		// Updates requested with a PendingIntent go to LocationReceiver, not to this activity, so
		// the client can be disconnected when the screen stops.
		apiClient.disconnect();

		super.onStop();
	}

	/**
	 * Abre la pantalla para editar una alarma
	 * 
	 * @param alarm
	 *            Alarma a editar
	 */
	private void showAlarm(Alarm alarm) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = fm.findFragmentById(R.id.fragment);

		// If the editor is already showing, it is rebound so that a second editor is not stacked
		// on the back stack.
		if (fragment instanceof AlarmEditFragment) {
			((AlarmEditFragment) fragment).bindAlarm(alarm);
		} else {
			// Abrimos el panel de edicion
			Bundle arguments = new Bundle();
			alarm.saveToBundle(arguments);

			AlarmEditFragment alarmEditFragment = new AlarmEditFragment();
			alarmEditFragment.setArguments(arguments);
			// Added to the back stack so that closeEditor() can pop back to the list.
			transaction.replace(R.id.fragment, alarmEditFragment).addToBackStack("fragment_alarma")
			.commit();
		}
	}

	@Override
	public void onAlarmEdit(int alarmId) {
		// Obtenemos la alarma a editar
		Alarm alarm = database.getAlarm(alarmId);
		if (alarm != null) {
			// Mostramos la alarma
			showAlarm(alarm);
		}
	}

	@Override
	public void onAlarmDelete(int alarmId) {
		// The list is reloaded and shown again only when the delete succeeds.
		if (database.deleteAlarm(alarmId)) {
			// Recuperamos las alarmas
			alarms = database.getAlarms(true);

			showAlarmList();
		}
	}

	@Override
	public List<Alarm> getAlarms() {
		return alarms;
	}

	/**
	 * Comprobamos los servicios de google play
	 * 
	 * @param resolve
	 *            Indica si se debe intentar resolver el problema
	 * @return Resultado de las comprobacion
	 */
	private boolean checkPlayServices(boolean resolve, boolean send) {
		// Returns true only when Play Services reports SUCCESS. In that case it also starts
		// connecting the client if it is not already connected.
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result == ConnectionResult.SUCCESS) {
			if (!apiClient.isConnected()) {
				apiClient.connect();
			}

			return true;
		} else if ((resolve || !send) && connectionResult != null) {
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(this, 9000);
				} catch (IntentSender.SendIntentException ex) {
					AppLogger.getInstance().error("AlarmasActivity", "Error", ex);
				}
			} else if (send) {
				showErrorDialog(connectionResult.getErrorCode(), 9000);
			}
		} else {
			showErrorDialog(result, 0);
		}

		return false;
	}

	/**
	 * Muestra un mensaje de error
	 * 
	 * @param error
	 *            Error a mostrar
	 */
	private void showErrorDialog(int error, int code)
	{
		Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, error, code);
		if(dialog != null) {
			ErrorDialogFragment fragment = new ErrorDialogFragment();
			fragment.setDialog(dialog);
			fragment.show(getSupportFragmentManager(), "error_dialog");
		}
	}

	/**
	 * Cierra el editor.
	 */
	@Override
	public void closeEditor() {
		// Pops whatever is on top of the back stack: the editor, or a condition dialog added by
		// showConditionDialog.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void saveAlarm(Alarm alarm) {
		// A null alarm saves nothing, but the editor is still closed.
		if (alarm != null) {
			// Guardamos la alarma
			database.saveAlarm(alarm);

			alarms = database.getAlarms(true);
		}
		closeEditor();
	}

	/**
	 * Muestra un dialogo para editar o crear una condicion
	 * 
	 * @param alarm
	 *            Alarma con las condiciones
	 * @param conditionId
	 *            Número de condicion
	 */
	private void showConditionDialog(Alarm alarm, int conditionId) {
		AlarmCondition condition = new AlarmCondition();
		// Id 0 means a new condition for this alarm. Any other id is loaded from the database.
		if (conditionId == 0) {
			condition.setAlarmId(alarm.getId());
		} else {
			condition.setId(conditionId);
			database.loadCondition(condition);
		}

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Any previous condition dialog is removed so that only one is shown. Back stack entry
		// lets Back dismiss it.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("fragment_condicion");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.addToBackStack(null);

		ConditionDialogFragment dialog = new ConditionDialogFragment();

		Bundle arguments = new Bundle();
		condition.saveToBundle(arguments);

		dialog.setArguments(arguments);
		dialog.show(transaction, "fragment_condicion");
	}

	@Override
	public void removeCondition(Alarm alarm, int conditionId) {
		if (database.deleteCondition(conditionId)) {
			showAlarm(alarm);
		}
	}

	@Override
	public void onConditionCancelled() {
	}

	@Override
	public List<Location2> getFavorites() {
		return locations;
	}

	@Override
	public List<AlarmCondition> getConditions(Alarm alarm) {
		List<AlarmCondition> result = null;

		// Id 0 marks an alarm that has not been saved yet. For such an alarm, or for null, this
		// returns null rather than an empty list.
		if (alarm != null && alarm.getId() != 0) {
			result = database.getConditions(alarm.getId());
		}

		return result;
	}

	@Override
	public void onAlarmChosen(int type, boolean useLocation, int position,
			String name) {
		Alarm alarm = null;
		if(useLocation) {
			// Location alarms need both the permission and Play Services. This check may start a
			// resolution or show an error dialog.
			if(locationPermissionGranted && checkPlayServices(true, true)){
				alarm = new Alarm();
				alarm.setType(type);
				alarm.setLocationEnabled(true);
			}
			else {
				MessageUtils.showSnackbarAction(findViewById(R.id.fragment), R.string.localizacion_necesaria, R.string.reintentar, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestLocationPermission();
					}
				});
			}
		}
		else if(type == 0) {
			// Type 0 uses the favorite whose position matches. If none matches, alarm stays null
			// and nothing is shown.
			if (locations != null) {
				alarm = null;
				for(Location2 location: locations) {
					if(location.getPosition() == position) {
						alarm = new Alarm();
						alarm.setLocationEnabled(false);
						alarm.setCode(location.getKey());
						alarm.setName(location.getName());
						break;
					}
				}
			}
		}
		else {
			// Any other type starts with the Andalucia community code and name as its default
			// region.
			alarm = new Alarm();
			alarm.setType(type);
			alarm.setLocationEnabled(false);
			alarm.setCode(Community.ANDALUCIA.getCode());
			alarm.setName(getString(R.string.comunidad_andalucia));
		}
		if(alarm != null) {
			alarm.setTitle(name);
			showAlarm(alarm);
		}
	}

	@Override
	public void createCondition(Alarm alarm) {
		if(alarm != null) {
			// Conditions refer to the alarm through getId(), so an unsaved alarm is stored first.
			// That happens only after the user confirms; if they cancel, nothing is saved.
			if(alarm.getId() == 0){
				DialogUtils.showMessage(this, getString(R.string.atencion),
					getString(R.string.crear_alarma_condiciones), true,
					(dialogInterface, i) -> {
						database.saveAlarm(alarm);
						alarms = database.getAlarms(true);
						addCondition(alarm, 0);
					}, null);
			}
			else {
				addCondition(alarm, 0);
			}
		}
	}

	@Override
	public void addCondition(Alarm alarm, int conditionId) {
		showConditionDialog(alarm, conditionId);
	}

	@Override
	public void onConditionSaved(AlarmCondition condition) {
		Alarm changedAlarm = null;

		if(condition != null) {
			database.saveCondition(condition);

			// The owning alarm is looked up in the cached list. If it is not found, the editor is
			// closed instead of being refreshed.
			for(Alarm alarm: alarms) {
				if(alarm.getId() == condition.getAlarmId()) {
					changedAlarm = alarm;
					break;
				}
			}
		}

		if (changedAlarm != null) {
			showAlarm(changedAlarm);
		}
		else {
			closeEditor();
		}
	}

	/**
	 * Dialogo para mostrar el error de la api de google play
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		/**
		 * Dialogo a mostrar
		 */
		private Dialog dialog = null;

		/**
		 * Establece el dialogo a mostrar
		 * 
		 * @param dialog
		 *            Dialogo a mostrar
		 */
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns the dialog built by GoogleApiAvailability and passed in through setDialog. A
			// fragment restored after a rotation has none, so it closes instead of showing nothing.
			if (dialog == null) {
				setShowsDialog(false);
				dismiss();
			}
			return dialog;
		}
	}
}
