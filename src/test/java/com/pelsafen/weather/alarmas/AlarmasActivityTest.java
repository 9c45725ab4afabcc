/*
 * Exercises the alarms activity under Robolectric against freshly reset databases. The tests
 * create a forecast alarm for a favourite town with a temperature condition and a warnings alarm
 * for a province picked through its community. They also add and delete conditions of an existing
 * alarm, delete an alarm, and check that a Play services error dialog is not showing after
 * recreation. The last test covers the daily check scheduled when the activity is left. Dialogs,
 * spinners and popups are driven by clicking their views, with the main looper idled after each
 * step, and results are read back from WeatherDatabase.
 */
package com.pelsafen.weather.alarmas;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import app.forecast.model.Location2;
import app.weather.catalog.Community;

import com.pelsafen.weather.AlertsSite;
import com.pelsafen.weather.R;
import com.pelsafen.weather.TestDatabases;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.cache.WeatherDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmasActivityTest {

    private Context context;
    private WeatherDatabase db;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        context = RuntimeEnvironment.getApplication();
        db = WeatherDatabase.getInstance(context);
    }

    /**
     * Runs the work queued on the main looper, so dialogs and list changes posted by a click exist
     * before the next step looks for them.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Saves the alarm before building its condition, because the condition takes the alarm's id
     * after saveAlarm; the condition's value is 30.
     */
    private Alarm alarmWithCondition() {
        Alarm alarm = new Alarm();
        alarm.setCode("madrid-id28079");
        alarm.setName("Madrid");
        alarm.setTitle("Calor");
        db.saveAlarm(alarm);
        AlarmCondition condition = new AlarmCondition();
        condition.setAlarmId(alarm.getId());
        condition.setValue(30);
        db.saveCondition(condition);
        return alarm;
    }

    /** Chooses "Eliminar" in the popup of the row's overflow button. */
    private static void deleteFromPopup(ListView list, int position) {
        // button1 in the row is the overflow button; its popup's list is found by walking the
        // content view, and position 1 with id 1 is the delete entry.
        list.getAdapter().getView(position, null, list).findViewById(android.R.id.button1).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findList(popup.getContentView()).performItemClick(null, 1, 1);
        idle();
    }

    /**
     * Depth-first search returning the first ListView at or under the view, or null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void forecastAlarmForFavouriteTownWithTemperatureCondition() {
        Location2 favourite = new Location2();
        favourite.setType(1);
        favourite.setKey("getafe-id28065");
        favourite.setName("Getafe");
        favourite.setParentName("Madrid");
        favourite.setParentCode("28");
        // A stored type 1 favourite, which item 3 of the add dialog then brings into the editor as
        // Getafe.
        db.saveFavorite(favourite);
        AlarmasActivity activity = Robolectric.setupActivity(AlarmasActivity.class);

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("Getafe", ((TextView) activity.findViewById(android.R.id.text1)).getText().toString());

        // The title row opens a text dialog; its positive button keeps the typed title.
        activity.findViewById(android.R.id.title).performClick();
        idle();
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(android.R.id.text1)).setText("Calor en Getafe");
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((Spinner) activity.findViewById(R.id.plazo)).setSelection(1);
        idle();

        // Saving without a condition brings the prompt; accepting it opens the condition dialog.
        activity.findViewById(android.R.id.button1).performClick();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.crear_condiciones_guardar), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog condition = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) condition.findViewById(R.id.valor)).setText("30");
        condition.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<Alarm> alarms = db.getAlarms(true);
        assertEquals(1, alarms.size());
        Alarm alarm = alarms.get(0);
        // Title, name, code, type 0 and period 2, so plazo position 1 maps to period 2.
        assertEquals(Arrays.asList("Calor en Getafe", "Getafe", "getafe-id28065", 0, 2),
                Arrays.asList(alarm.getTitle(), alarm.getName(), alarm.getCode(), alarm.getType(), alarm.getPeriod()));
        List<AlarmCondition> conditions = db.getConditions(alarm.getId());
        assertEquals(1, conditions.size());
        // The condition dialog's data and comparison spinners were left untouched, and the saved
        // condition is temperature, greater than, 30.
        assertEquals(AlarmCondition.TEMPERATURE, conditions.get(0).getDataType());
        assertEquals(AlarmCondition.GREATER, conditions.get(0).getCondition());
        assertEquals(30f, conditions.get(0).getValue(), 0f);
    }

    @Test
    public void warningsAlarmForCommunityProvince() {
        AlarmasActivity activity = Robolectric.setupActivity(AlarmasActivity.class);
        // Clicking the empty view also starts a new alarm, and item 2 gives a warnings alarm,
        // stored as type 1.
        activity.findViewById(android.R.id.empty).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        // Castilla y León has more provinces than Andalucía, which the editor opens on.
        ((Spinner) activity.findViewById(R.id.logica))
                .setSelection(Arrays.asList(Community.COMMUNITIES).indexOf(Community.CASTILLA_Y_LEÓN));
        idle();
        TextView location = activity.findViewById(android.R.id.text1);
        assertEquals("Avisos en Castilla y León", location.getText().toString());
        Spinner provinces = activity.findViewById(R.id.franja);
        // Finds León's position by comparing each adapter item, since the list depends on the
        // community selected before.
        int leon = 0;
        while (!"León".equals(provinces.getAdapter().getItem(leon))) {
            leon++;
        }
        provinces.setSelection(leon);
        idle();
        assertEquals("Avisos en León", location.getText().toString());
        activity.findViewById(android.R.id.button1).performClick();
        idle();

        Alarm alarm = db.getAlarms(true).get(0);
        // Warnings alarm: type 1, code cle and the province name.
        assertEquals(Arrays.asList(1, "cle", "León"), Arrays.asList(alarm.getType(), alarm.getCode(), alarm.getName()));
    }

    @Test
    public void editAlarmAddsAndDeletesConditions() {
        Alarm alarm = alarmWithCondition();
        AlarmasActivity activity = Robolectric.setupActivity(AlarmasActivity.class);
        ListView alarms = activity.findViewById(android.R.id.list);
        // Clicking the bound row opens the alarm's editor, whose list then shows the conditions.
        alarms.getAdapter().getView(0, null, alarms).performClick();
        idle();

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();
        AlertDialog condition = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) condition.findViewById(R.id.dato)).setSelection(4);
        ((EditText) condition.findViewById(R.id.valor)).setText("50");
        idle();
        condition.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView conditions = activity.findViewById(android.R.id.list);
        ListAdapter rows = conditions.getAdapter();
        // Row 0 is not a condition. Row 1 is the stored temperature condition and row 2 the new
        // wind one, so deleting position 1 leaves only wind.
        assertEquals(2, rows.getCount() - 1);
        assertEquals(context.getString(R.string.condicion_mayor_viento, "50"),
                ((TextView) rows.getView(2, null, conditions).findViewById(android.R.id.text2)).getText().toString());

        deleteFromPopup(conditions, 1);
        List<AlarmCondition> left = db.getConditions(alarm.getId());
        assertEquals(1, left.size());
        assertEquals(AlarmCondition.WIND, left.get(0).getDataType());
    }

    @Test
    public void deleteAlarmFromList() {
        alarmWithCondition();
        AlarmasActivity activity = Robolectric.setupActivity(AlarmasActivity.class);
        deleteFromPopup(activity.findViewById(android.R.id.list), 0);
        assertTrue(db.getAlarms(true).isEmpty());
        // With the only alarm deleted, the empty view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void playServicesErrorDialogSurvivesRotation() {
        ActivityController<AlarmasActivity> controller = Robolectric.buildActivity(AlarmasActivity.class).setup();
        // The fragment is handed its dialog directly and shown. After recreate the latest dialog
        // must not be showing, and the new activity shows its empty view since no alarm exists.
        AlarmasActivity.ErrorDialogFragment error = new AlarmasActivity.ErrorDialogFragment();
        error.setDialog(new AlertDialog.Builder(controller.get()).setMessage("Play").create());
        error.show(controller.get().getSupportFragmentManager(), "error_dialog");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, controller.get().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void leavingSchedulesCheckAtSetTime() {
        alarmWithCondition();
        // Check at 06:30 without repeat, written with commit so the values are stored before the
        // activity runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("alarm_time_key", "06:30").putBoolean("alarm_repeat_key", false).commit();
        ActivityController<AlarmasActivity> controller = Robolectric.buildActivity(AlarmasActivity.class).setup();
        // Leaving the activity, pause then stop, is what must schedule the check.
        controller.pause().stop();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = alarms.getNextScheduledAlarm();
        // The check repeats daily at 06:30 local time. ahead may be up to a minute in the past and
        // at most a day ahead; made at 07:00, the next 06:30 is 84,600,000 ms away, under
        // 86,400,000.
        assertEquals(AlarmManager.INTERVAL_DAY, check.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(check.triggerAtTime);
        assertEquals(Arrays.asList(6, 30), Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        long ahead = check.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > -60000 && ahead <= AlarmManager.INTERVAL_DAY);
    }
}
