/*
 * Exercises the alarm check end to end: each test stores alarms in WeatherDatabase, writes
 * forecast or warnings pages under a temporary folder that SiteServer serves, runs
 * CheckAlarmsService once, and reads back through fired() which alarms the check marked. setUp
 * resets the databases before each test, so no alarm leaks between tests. It also writes the
 * Madrid town page, whose values must keep Calor (> 30) and Viento (> 30) matching and Frio (< 20)
 * not matching. Other tests cover the notification's tap targets, rescheduling after boot, and
 * alarms whose town comes from a location kept by LocationReceiver.
 */
package com.pelsafen.weather.alarmas;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelsafen.weather.AlertsSite;
import com.pelsafen.weather.AvisosActivity;
import com.pelsafen.weather.TiempoActivity;
import com.pelsafen.weather.TestDatabases;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.alarmas.services.CheckAlarmsService;
import com.pelsafen.weather.alarmas.services.LocationReceiver;
import com.pelsafen.weather.cache.WeatherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.site.SiteServer;

import static com.pelsafen.weather.AlertsSite.AVISOS;
import static com.pelsafen.weather.AlertsSite.province;
import static com.pelsafen.weather.AlertsSite.town;
import static com.pelsafen.weather.AlertsSite.warnings;
import static com.pelsafen.weather.AlertsSite.write;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckAlarmsServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private WeatherDatabase db;
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        context = RuntimeEnvironment.getApplication();
        db = WeatherDatabase.getInstance(context);
        site = SiteServer.start(folder.getRoot());
        write(folder.getRoot(), "www.aemet.es/xml/municipios/localidad_28079.xml", town("Madrid", 35, 10, 40));
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Saves the alarm before building the condition, because the condition must carry the id that
     * saving assigns. Only type 0 alarms get a condition. For other types the last three arguments
     * are ignored, and matching relies on the code, as the warnings alarm with "mad" shows.
     */
    private Alarm alarm(int type, String code, String name, String title, int dataType, int comparison, float value) {
        Alarm alarm = new Alarm();
        alarm.setType(type);
        alarm.setCode(code);
        alarm.setName(name);
        alarm.setTitle(title);
        db.saveAlarm(alarm);
        if (type == 0) {
            AlarmCondition condition = new AlarmCondition();
            condition.setAlarmId(alarm.getId());
            condition.setDataType(dataType);
            condition.setCondition(comparison);
            condition.setValue(value);
            db.saveCondition(condition);
        }
        return alarm;
    }

    /**
     * Creates the IntentService through Robolectric and handles one intent on the calling thread.
     * Every database change the check makes is therefore done when this returns.
     */
    private void runCheck() {
        Robolectric.buildIntentService(CheckAlarmsService.class, new Intent(context, CheckAlarmsService.class))
                .create().handleIntent();
    }

    /**
     * Lists the titles of the alarms that db.getAlarms(false) returns, in that order. The
     * assertions treat exactly these as the alarms that fired and have not yet been seen.
     */
    private List<String> fired() {
        List<String> titles = new ArrayList<>();
        for (Alarm alarm : db.getAlarms(false)) {
            titles.add(alarm.getTitle());
        }
        return titles;
    }

    @Test
    public void checkFiresMatchingAlarmsAndNotificationOpensWarnings() throws Exception {
        // The warnings page for today and community "mad" holds one Madrid province risk, which
        // the type 1 alarm with code "mad" matches.
        write(folder.getRoot(), AVISOS + "hoy&k=mad", warnings("Comunidad de Madrid",
                province("Madrid", "Riesgo. Vientos")));
        Alarm warningsAlarm = alarm(1, "mad", "Madrid", "Avisos Madrid", 0, 0, 0);
        alarm(0, "madrid-id28079", "Madrid", "Calor", AlarmCondition.TEMPERATURE, AlarmCondition.GREATER, 30);
        // Rain probability (10) is below 20, temperature is not: the comparison goes to temperature.
        alarm(0, "madrid-id28079", "Madrid", "Frio", AlarmCondition.TEMPERATURE, AlarmCondition.LESS, 20);

        runCheck();

        // Frio is absent although it was stored, so a condition that does not hold leaves the
        // alarm out of this list.
        assertEquals(Arrays.asList("Avisos Madrid", "Calor"), fired());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // All matches share one notification; its big text has one line per fired alarm, two here.
        assertEquals(1, notifications.size());
        String text = notifications.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertEquals(2, text.split("\n").length);
        assertTrue(text.contains("Avisos Madrid") && text.contains("Calor") && !text.contains("Frio"));

        // The notification's PendingIntent may hold several intents; the last saved one is the
        // screen a tap shows.
        Intent[] tap = shadowOf(notifications.get(0).contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertEquals(AvisosActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mad", open.getStringExtra("comunidadArg"));
        assertEquals(warningsAlarm.getId(), open.getIntExtra("alarmaId", 0));
        // Opening AvisosActivity with that alarmaId clears only that alarm, so Calor stays listed.
        Robolectric.buildActivity(AvisosActivity.class, open).setup();
        assertEquals(Arrays.asList("Calor"), fired());

        // The notification is fetched again because opening the warnings screen replaced it. Its
        // new target is TiempoActivity, and opening that screen removes the notification.
        tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntents();
        Robolectric.buildActivity(TiempoActivity.class, tap[tap.length - 1]).setup();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void windConditionComparesSpeed() {
        alarm(0, "madrid-id28079", "Madrid", "Viento", AlarmCondition.WIND, AlarmCondition.GREATER, 30);
        runCheck();
        assertEquals(Arrays.asList("Viento"), fired());
    }

    @Test
    public void bootReschedulesCheck() {
        alarm(0, "madrid-id28079", "Madrid", "Calor", AlarmCondition.TEMPERATURE, AlarmCondition.GREATER, 30);
        // The boot broadcast is delivered on the main looper, so idle() must run before the
        // AlarmManager shadow shows the repeating half-day check.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, shadowOf(manager).getNextScheduledAlarm().interval);
    }

    @Test
    public void locationAlarmUsesKeptLocation() throws Exception {
        // Barcelona gets its own town page, because the location alarm is checked against the town
        // nearest the kept position.
        write(folder.getRoot(), "www.aemet.es/xml/municipios/localidad_08019.xml", town("Barcelona", 35, 10, 5));
        Location barcelona = new Location(LocationManager.PASSIVE_PROVIDER);
        barcelona.setLatitude(41.39);
        barcelona.setLongitude(2.17);
        // The location reaches LocationReceiver as a broadcast extra, and idle() lets it be stored
        // before the check runs.
        context.sendBroadcast(new Intent(context, LocationReceiver.class)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, barcelona));
        shadowOf(getMainLooper()).idle();
        // The alarm has no code or name and is saved a second time so the enabled location flag is
        // persisted.
        Alarm alarm = alarm(0, null, null, "Aqui", AlarmCondition.TEMPERATURE, AlarmCondition.GREATER, 30);
        alarm.setLocationEnabled(true);
        db.saveAlarm(alarm);

        runCheck();

        // The check resolves the nearest town from the kept position and stores its code in the
        // alarm. The alarm is active because the Barcelona page meets the > 30 temperature
        // condition.
        Alarm checked = db.getAlarm(alarm.getId());
        assertEquals("barcelona-id08019", checked.getCode());
        assertTrue(checked.isActive());
    }
}
