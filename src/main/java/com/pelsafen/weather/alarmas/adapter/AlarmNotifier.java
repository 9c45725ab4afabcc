/*
 * Builds and posts one status-bar notification summarising the alarms returned by the weather
 * database, or removes it when none remain. updateNotification reads the list once and gets sound
 * and vibration from preferences, ringer mode and permission through NotificationSettings. The
 * first alarm drives buildText and buildContentIntent, while buildStyle runs buildText over every
 * alarm. buildText reads each alarm's conditions from the database again and orders them with
 * ConditionDateComparator, so dates print in ascending order.
 */
package com.pelsafen.weather.alarmas.adapter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import app.core.format.LocaleDateFormats;

import com.pelsafen.weather.AvisosActivity;
import com.pelsafen.weather.R;
import com.pelsafen.weather.TiempoActivity;
import com.pelsafen.weather.TiempoAemetActivity;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.cache.WeatherDatabase;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmNotifier {
    /**
     * When delete is true, NotificationSettings turns off both sound and vibration, but the text,
     * count and intent are still rebuilt. A null list leaves any current notification untouched.
     */
    public static void updateNotification(Context context, WeatherDatabase db, boolean delete) {
        List<Alarm> alarms = db.getAlarms(false);
        // With no alarms, any earlier notification with id 5 is cancelled.
        if (alarms != null) {
            NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!alarms.isEmpty()) {
                NotificationSettings settings = new NotificationSettings(context, delete);

                // The first alarm alone sets the collapsed text and the tap target; the others
                // appear only in the expanded big-text style.
                Alarm firstAlarm = alarms.get(0);

                NotificationCompat.Builder notBuilder = buildNotification(context, buildText(context, db, firstAlarm));
                // The combined case is checked first because setDefaults replaces the flags rather
                // than adding to them, so one call per flag would keep only the last.
                if (settings.hasSoundAndVibrate()) {
                    notBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND
                            | NotificationCompat.DEFAULT_VIBRATE);
                } else if (settings.playSound) {
                    notBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                } else if (settings.vibrate) {
                    notBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                }
                // The badge number counts alarms, not conditions; for example, three alarms give
                // 3.
                notBuilder.setNumber(alarms.size());
                notBuilder.setContentIntent(buildContentIntent(context, firstAlarm));
                notBuilder.setStyle(buildStyle(context, db, alarms));
                notBuilder.setAutoCancel(true);
                Notification notification = notBuilder.build();
                // The fixed id 5 makes each call replace the previous notification instead of
                // adding another, and it matches the cancel below.
                notManager.notify(5, notification);
            } else {
                notManager.cancel(5);
            }
        }
    }

    static boolean canVibrate(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Sound and vibration choices, read once per update; both preferences default to true when
     * their keys are absent.
     */
    static class NotificationSettings {
        public final boolean playSound;
        public final boolean vibrate;

        NotificationSettings(Context context, boolean delete) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Sound needs the normal ringer mode, while vibration is also allowed in vibrate mode
            // and is blocked only in silent mode. For example, vibrate mode with both preferences
            // on gives playSound false and, with the permission, vibrate true.
            playSound = !delete && preferences.getBoolean("alarm_sound_key", true)
                    && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
            vibrate = !delete && preferences.getBoolean("alarm_vibrate_key", true)
                    && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && canVibrate(context);
        }

        boolean hasSoundAndVibrate() {
            return this.playSound && this.vibrate;
        }
    }

    private static NotificationCompat.Builder buildNotification(Context context, String contentText) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.title_alarm_notification))
                .setContentText(contentText);
    }

    /**
     * Every intent carries alarmaId. TiempoAemetActivity's parent stack is placed under the target
     * screen, so back navigation leads there.
     */
    private static PendingIntent buildContentIntent(Context context, Alarm alarm) {
        Intent resultIntent;
        // Type 1 alarms refer to weather warnings
        if (alarm.getType() == 1) {
            resultIntent = new Intent(context, AvisosActivity.class);
            resultIntent.putExtra("comunidadArg", alarm.getCode());
        } else {
            resultIntent = new Intent(context, TiempoActivity.class);
            resultIntent.putExtra("codigoExtra", alarm.getCode());
            resultIntent.putExtra("nombreExtra", alarm.getName());
        }
        resultIntent.putExtra("alarmaId", alarm.getId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(TiempoAemetActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each update
        // overwrites its extras with the current first alarm's.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns one line per alarm. The line is a label (the title if non-empty, otherwise a
     * name-based string chosen by type and location), then a colon, then either the warnings text
     * for type 1 or the dated kinds of condition.
     */
    private static String buildText(Context context, WeatherDatabase db, Alarm alarm) {
        StringBuilder contentText = new StringBuilder();

        if (!TextUtils.isEmpty(alarm.getTitle())) {
            contentText.append(alarm.getTitle());
        } else {
            if (alarm.getType() == 1) {
                contentText.append(context.getString(R.string.alarma_localizacion_avisos, alarm.getName()));
            } else if (alarm.isLocationEnabled()) {
                contentText.append(context.getString(R.string.alarma_localizacion, alarm.getName()));
            } else {
                contentText.append(alarm.getName());
            }
        }
        contentText.append(":");

        if (alarm.getType() == 1) {
            contentText.append(" ").append(context.getString(R.string.alarma_avisos_titulo, alarm.getName()));
        } else {
            // Sorts the returned list in place. Conditions without a minimum date go last and are
            // then skipped by the null check below.
            List<AlarmCondition> conditions = db.getConditions(alarm.getId());
            Collections.sort(conditions, new ConditionDateComparator());
            SimpleDateFormat sdf = LocaleDateFormats.createFormat(" EEE dd ");
            String lastDate = null;
            boolean first = true;
            for (AlarmCondition condition : conditions) {
                if (condition.getMinDate() != null) {
                    String conditionDate = sdf.format(condition.getMinDate());
                    // lastDate suppresses repeats, so consecutive conditions on the same day share
                    // one printed date. The comma comes after any new date and before the label.
                    if (!conditionDate.equals(lastDate)) {
                        contentText.append(conditionDate);
                        lastDate = conditionDate;
                    }
                    if (!first) {
                        contentText.append(", ");
                    }
                    first = false;

                    // A data type outside these six adds no label, though its date and comma are
                    // still written.
                    if (condition.getDataType() == AlarmCondition.PROBABILITY) {
                        contentText.append(context.getString(R.string.notification_probabilidad));
                    } else if (condition.getDataType() == AlarmCondition.HUMIDITY) {
                        contentText.append(context.getString(R.string.notification_humedad));
                    } else if (condition.getDataType() == AlarmCondition.TEMPERATURE) {
                        contentText.append(context.getString(R.string.notification_temperatura));
                    } else if (condition.getDataType() == AlarmCondition.RADIATION) {
                        contentText.append(context.getString(R.string.notification_radiacion));
                    } else if (condition.getDataType() == AlarmCondition.WIND) {
                        contentText.append(context.getString(R.string.notification_viento));
                    } else if (condition.getDataType() == AlarmCondition.SNOW) {
                        contentText.append(context.getString(R.string.notification_nieve));
                    }
                }
            }
        }

        return contentText.toString();
    }

    /**
     * Joins buildText for every alarm with newlines. The only caller passes a non-empty list, so
     * stringBuilder is never null at bigText.
     */
    private static NotificationCompat.BigTextStyle buildStyle(Context context, WeatherDatabase db, List<Alarm> alarms) {
        StringBuilder stringBuilder = null;
        for (Alarm alarm : alarms) {
            if (stringBuilder == null) {
                stringBuilder = new StringBuilder();
            } else {
                stringBuilder.append("\n");
            }
            stringBuilder.append(buildText(context, db, alarm));
        }

        return new NotificationCompat.BigTextStyle()
                .bigText(stringBuilder);
    }

    /**
     * Sorts by minimum date ascending, with null dates after all others; two nulls compare equal.
     */
    static class ConditionDateComparator implements Comparator<AlarmCondition> {
        @Override
        public int compare(AlarmCondition condition1, AlarmCondition condition2) {
            if (condition1.getMinDate() == null) {
                return condition2.getMinDate() == null ? 0 : 1;
            } else {
                return (condition2.getMinDate() == null) ? -1 : condition1.getMinDate().compareTo(condition2.getMinDate());
            }

        }
    }
}
