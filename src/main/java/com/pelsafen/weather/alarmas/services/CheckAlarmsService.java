package com.pelsafen.weather.alarmas.services;

import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Cell;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.Grid;
import app.forecast.bulletin.NumericMeasurement;
import app.core.format.AppLogger;
import app.core.format.LocaleDateFormats;
import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;
import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.alarmas.adapter.AlarmNotifier;
import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.helper.TextNormalizer;
import com.pelsafen.weather.location.Station;
import com.pelsafen.weather.preferences.TimePickerPreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * IntentService run by the repeating schedule. Each run re-evaluates every enabled alarm, stores
 * its active flag, and refreshes the notification when any alarm is active. Intents are handled
 * one at a time on a single worker thread.
 */
public class CheckAlarmsService extends IntentService {

    private WeatherDatabase alarmStore;

    private AemetCache cacheProvider;

    /**
     * Resolved at most once per service instance. A failed lookup is cached too, so there is no
     * retry within the same instance.
     */
    private double[] lastLocation;

    private SimpleDateFormat dateFormat;

    /**
     * Most localities looked up near the current location.
     */
    private static final int MATCHED_PROVINCES_LIMIT = 1;

    public CheckAlarmsService() {
        super("CheckAlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmStore = WeatherDatabase.getInstance(CheckAlarmsService.this);
        cacheProvider = ((TiempoAemetApplication) CheckAlarmsService.this
                .getApplication()).getAemetCache();
        // The fixed-width, zero-padded pattern lets formatted dates be ordered by plain string
        // comparison, which checkForecastAlarm relies on. Forecast titles are parsed with the same
        // pattern.
        dateFormat = LocaleDateFormats.createFormat("yyyy-MM-dd");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        alarmStore = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Alarm> alarms = alarmStore.getAlarms(true);
        if (alarms == null || alarms.isEmpty()) {
            // With nothing enabled, the repeating trigger is removed so the service is no longer
            // woken for nothing.
            CheckAlarmsService.cancelScheduledCheck(CheckAlarmsService.this);
            return;
        }
        // Shared by all alarms in this run. Each check resets it to now before using it, because
        // checkForecastAlarm moves it forward.
        Calendar calendar = Calendar.getInstance();
        AppLogger.getInstance().debug("CheckAlarmsService", "Checking alarms");
        boolean notificationVisible = false;
        boolean alarmActive;
        for (Alarm alarm : alarms) {
            // First, alarms with location to be set
            if (alarm.isLocationEnabled()) {
                double[] latlng = this.getLocation();
                Station nearest = null;
                // A zero latitude or longitude counts as "no location", so real positions on the
                // equator or the prime meridian are treated as unknown.
                if (latlng != null && latlng[0] != 0 && latlng[1] != 0) {
                    // Then search for localities near
                    Collection<Station> localities = alarmStore
                            .nearestLocalities(latlng[0], latlng[1], MATCHED_PROVINCES_LIMIT);
                    if (localities != null && !localities.isEmpty()) {
                        // Get only the nearest
                        nearest = localities.iterator().next();
                    }
                }
                if (nearest != null) {
                    // Change province reference for the nearest that we found
                    if (alarm.getType() == 0) {
                        // Type 0 alarms take the locality's code and name. Every other type is
                        // mapped to the community that contains the station's province code.
                        alarm.setCode(nearest.getLocalityCode());
                        alarm.setName(nearest.getLocalityName());
                    } else {
                        // Get the community from the stored province
                        Community province = Community.findByProvinceCode(nearest
                                .getProvinceCode());
                        if (province == null) {
                            // The alarm is neither evaluated nor saved, so it keeps the active
                            // flag from its previous run.
                            continue;
                        }
                        alarm.setCode(province.getCode());
                        alarm.setName(getString(province.getNameResId()));
                    }
                } else if (alarm.getCode() == null) {
                    // Got no match and alarm has no code, continue
                    continue;
                }
            }
            AppLogger.getInstance().debug("CheckAlarmsService", "Checking " + alarm.getName() + " - location? " +
                    alarm.isLocationEnabled());
            if (alarm.getType() == 1) {
                // Check for weather in a community
                alarmActive = false;
                Community province = Community.findByCode(alarm.getCode());
                if (province != null) {
                    // Alarm has a valid community, check forecast from
                    // today to day after tomorrow. If there's no information
                    // about any of them, it will not alert the user
                    for (DayOffset day : new DayOffset[] {DayOffset.HOY,
                            DayOffset.MANANA, DayOffset.PASADO}) {
                        CacheResult<ForecastReport> result = cacheProvider
                                .loadWarnings(day, province);
                        if (result.getDate() != null && result.getData() != null
                                && result.getData().getAreas() != null
                                && !result.getData().getAreas().isEmpty()) {
                            // Some forecast found, check the alarm's province against its areas
                            alarmActive = this.isLocationAllowed(result.getData().getAreas(), alarm);
                            break;
                        }
                    }
                }
            } else {
                CacheResult<Bulletin> result = cacheProvider.loadWeather(alarm.getCode(), false);
                List<AlarmCondition> conditions = alarmStore.getConditions(alarm.getId());
                // With no cached bulletin, the minDate/afterDays stored by an earlier forecast
                // check are replayed against today's date.
                if (result.getData() == null) {
                    // No weather info yet, check whether it could be alarmed by repeat option
                    alarmActive = this.checkRepeatAlarm(calendar, alarm, conditions);
                } else {
                    alarmActive = this.checkForecastAlarm(calendar, alarm, conditions, result.getData()
                            .getForecasts());
                }
            }
            // Notify if at least one alarm is active
            notificationVisible = notificationVisible || alarmActive;
            // Every evaluated alarm is saved, active or not. The notification is only refreshed
            // here when at least one alarm is active.
            alarm.setActive(alarmActive);
            alarmStore.saveAlarm(alarm);
        }
        if (notificationVisible) {
            // Something alarmed, update the notification
            AlarmNotifier.updateNotification(CheckAlarmsService.this, alarmStore, false);
        }
    }

    /**
     * <p>Disables the alarm with the given id, or deletes it if it no longer
     * exists, and regenerates the notification.</p>
     *
     * @param context Context used to reach the alarm store
     * @param id ID of the alarm to be refreshed
     */
    public static void refreshAlarm(Context context, int id) {
        // Ids of zero or below are ignored, and the notification is not touched either.
        if (id > 0) {
            WeatherDatabase store = WeatherDatabase.getInstance(context);
            Alarm alarm = store.getAlarm(id);
            if (alarm == null) {
                store.deleteAlarm(id);
            } else {
                store.disableAlarm(alarm);
            }
            /* Regenerate the notification in any case */
            AlarmNotifier.updateNotification(context, store, true);
        }
    }

    /**
     * Checks whether a repeat alarm is true, by checking whether the current day
     * is included in the user conditions.
     *
     * @param calendar Current time/date
     * @param alarm Alarm to be checked
     * @param conditions List of all conditions
     * @return True if the conditions match the current day according to the
     * alarm logic. False otherwise
     */
    private boolean checkRepeatAlarm(Calendar calendar,
                                     Alarm alarm,
                                     List<AlarmCondition> conditions) {
        // An empty condition list never alarms, whatever the logic.
        if (conditions == null || conditions.isEmpty()) {
            return false;
        }
        // Start from the current date
        calendar.setTime(new Date());
        /* Logic 1 and 2 start as true, any other logic starts as false */
        boolean afterReference = (alarm.getLogic() == 1
                || alarm.getLogic() == 2);
        for (AlarmCondition condition : conditions) {
            boolean today = this.checkDayMatch(calendar, condition);
            // Logic 1 means all conditions must hold, logic 2 means none may hold, and any other
            // value means at least one must hold. With logic 1 the loop stops at the first miss,
            // so the remaining conditions are not passed to checkDayMatch and their stored dates
            // are not advanced.
            if (alarm.getLogic() == 1) {
                // All conditions must match the date
                afterReference = afterReference && today;
                if (!afterReference) {
                    break;
                }
            } else if (alarm.getLogic() == 2) {
                // No condition may match the date
                if (today) {
                    return false;
                }
            } else {
                // Some condition matched, true, otherwise false
                if (!afterReference && !today) {
                    // This is equivalent to afterReference = afterReference || today.
                    afterReference = false;
                } else {
                    afterReference = true;
                }
            }
        }
        return afterReference;
    }

    /**
     * Checks the alarm conditions against the forecasts that fall within the
     * period set in the alarm.
     *
     * @param calendar Current calendar object
     * @param alarm The alarm being checked
     * @param conditions The list of conditions attached to the alarm
     * @param forecasts List of forecasts to be checked
     * @return True if the conditions are fulfilled according to the alarm logic
     */
    private boolean checkForecastAlarm(Calendar calendar, Alarm alarm, List<AlarmCondition> conditions, List<Forecast> forecasts) {
        // No conditions or no forecasts never alarm. The condition records are left untouched in
        // that case.
        if (conditions == null || conditions.isEmpty() || forecasts == null
                || forecasts.isEmpty()) {
            // No conditions or forecasts, do nothing
            return false;
        }
        // Start from the current date
        calendar.setTime(new Date());
        // Get current time and forecast's time limit
        String today = dateFormat.format(calendar.getTime());
        // Period 0 adds 12 hours, 2 adds 24 hours, 4 adds 48 hours, and any other value adds one
        // month. Only the date part is kept, so at 15:00 a 12-hour period reaches the next
        // calendar day.
        if (alarm.getPeriod() == 0) {
            calendar.add(Calendar.HOUR_OF_DAY, 12);
        } else if (alarm.getPeriod() == 2) {
            calendar.add(Calendar.HOUR_OF_DAY, 24);
        } else if (alarm.getPeriod() == 4) {
            calendar.add(Calendar.HOUR_OF_DAY, 48);
        } else {
            calendar.add(Calendar.MONTH, 1);
        }
        String timeLimit = dateFormat.format(calendar.getTime());
        // Discard forecasts outside the period
        Iterator<Forecast> forecastsInterval = forecasts.iterator();
        while (forecastsInterval.hasNext()) {
            String date = forecastsInterval.next().getTitle();
            // Forecasts titled between today and the limit, both inclusive, are kept. The removal
            // acts on the passed list itself.
            if (timeLimit.compareTo(date) < 0
                    || today.compareTo(date) > 0) {
                // Forecast is not within the interval, discarding
                forecastsInterval.remove();
            }
        }
        /* Logic 1 and 2 start as true, any other logic starts as false */
        boolean afterReference = (alarm.getLogic() == 1
                || alarm.getLogic() == 2);
        for (AlarmCondition condition : conditions) {
            boolean currentResult = this.checkConditions(alarm.getTimeSlot(),
                    condition, forecasts);
            if (alarm.getLogic() == 1) {
                afterReference = afterReference && currentResult;
                if (!afterReference) {
                    break;
                }
            } else if (alarm.getLogic() == 2) {
                // No condition may be fulfilled
                if (currentResult) {
                    return false;
                }
            } else {
                // Same OR as in checkRepeatAlarm: true once any condition is fulfilled.
                afterReference = !afterReference && !currentResult ? false : true;
            }
        }
        return afterReference;
    }

    /**
     * Schedules the periodic alarm check at the time set in the preferences
     * (07:00 by default), repeating every 12 or 24 hours.
     * @param context Context in order to get reference to system services
     */
    public static void scheduleDailyCheck(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Will update everyday at 07:00 default
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        /* Schedule next alarm trigger at preference time setting */
        int[] parts = TimePickerPreference
                .parseTime(preferences.getString("alarm_time_key",
                        "07:00"));
        boolean halfUpdate = preferences.getBoolean("alarm_repeat_key", true);
        // A configured time already passed, down to the minute, moves the first trigger to
        // tomorrow. For example, at 08:30 with "07:00" the first run is 07:00 the next day. Within
        // the configured minute itself it stays today.
        if (calendar.get(Calendar.HOUR_OF_DAY) > parts[0]
                || (calendar.get(Calendar.HOUR_OF_DAY) == parts[0] && calendar
                .get(Calendar.MINUTE) > parts[1])) {
            calendar.add(Calendar.DATE, 1);
        }
        // Set the configured time
        calendar.set(Calendar.HOUR_OF_DAY, parts[0]);
        // Seconds and milliseconds keep their current values; the inexact repeating alarm does not
        // need them.
        calendar.set(Calendar.MINUTE, parts[1]);
        // "alarm_repeat_key" defaults to true, which gives a check every 12 hours instead of every
        // 24.
        long whenTriggered = halfUpdate ? AlarmManager.INTERVAL_HALF_DAY
                : AlarmManager.INTERVAL_DAY;
        // Request code 0 and the same explicit intent yield the same PendingIntent. Rescheduling
        // therefore replaces the previous alarm, and cancelScheduledCheck can match it.
        PendingIntent sender = PendingIntent.getService(context, 0, new Intent(
                        context, CheckAlarmsService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; a trigger due while asleep is delivered when the device
        // next wakes.
        am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                whenTriggered, sender);
    }

    /**
     * Checks whether the current date passed matches the reference date of the
     * condition. If one of the following enabled days matches instead, it
     * becomes the new reference date and the remaining days are kept.
     * @param calendar Current date to be compared
     * @param condition The condition being checked
     * @return True if current date matches the reference date
     */
    private boolean checkDayMatch(Calendar calendar, AlarmCondition condition) {
        Date oldestReference = condition.getMinDate();
        boolean matches = false;
        // A condition without a reference date never matches on its own, but it is still saved
        // below.
        if (oldestReference != null) {
            Calendar reference = Calendar.getInstance();
            reference.setTime(condition.getMinDate());
            boolean[] combination = condition.getAfterDays();
            // Days are compared by day of year.
            if (reference.get(Calendar.DAY_OF_YEAR) == calendar
                    .get(Calendar.DAY_OF_YEAR)) {
                // Reference date matches
                matches = true;
            } else if (combination != null && combination.length > 0) {
                // Check whether one of the following days matches, and save
                for (int i = 0; i < combination.length; i++) {
                    // afterDays[i] describes the day i + 1 days after the reference date.
                    reference.add(Calendar.DAY_OF_YEAR, 1);
                    if (combination[i]
                            && reference.get(Calendar.DAY_OF_YEAR) == calendar
                                    .get(Calendar.DAY_OF_YEAR)) {
                        // The reference moves to today and the consumed flags are dropped.
                        // Example: reference Monday with afterDays [false, true, true], checked on
                        // Wednesday, gives reference Wednesday with afterDays [true].
                        condition.setMinDate(reference.getTime());
                        if (i < combination.length - 1) {
                            condition.setAfterDays(Arrays.copyOfRange(
                                    combination, i + 1, combination.length));
                        } else {
                            condition.setAfterDays(null);
                        }
                        break;
                    }
                }
            }
        }
        // Always save the condition
        this.alarmStore.saveCondition(condition);
        return matches;
    }

    /**
     * Checks whether an interval of days fulfill the condition set by the user.
     * @param timeSlot The part of the day that range period must be within in
     * @param condition The user condition
     * @param forecasts List of forecasts to be checked
     * @return Returns True if the alarm condition matches
     */
    private boolean checkConditions(int timeSlot, AlarmCondition condition,
            List<Forecast> forecasts) {
        // The stored reference is rebuilt from scratch each time forecasts are available. It is
        // what checkRepeatAlarm replays when they are not.
        condition.setMinDate(null);
        condition.setAfterDays(null);
        boolean[] combination = new boolean[forecasts.size()];
        int combinationIndex = 0;
        boolean conditionFulfilled = false;
        for (Forecast forecast : forecasts) {
            // Forecasts with an unparsable title are skipped and take no slot in the combination.
            Date date = this.parseDate(forecast.getTitle());
            if (date != null) {
                boolean weatherAlarm = false;
                // Each condition type reads the data source chosen here.
                if (condition.getDataType() == AlarmCondition.TEMPERATURE) {
                    // Get values in cells
                    weatherAlarm = this.checkDayForecast(timeSlot, condition,
                            forecast.getTemperatureGrid());
                } else if (condition.getDataType() == AlarmCondition.RADIATION) {
                    // Radiation only affect on the summary
                    weatherAlarm = this.matchesThreshold(condition,
                            forecast.getMaxUvIndex());
                } else if (condition.getDataType() == AlarmCondition.HUMIDITY) {
                    // Get values in cells
                    weatherAlarm = this.checkDayForecast(timeSlot, condition,
                            forecast.getHumidityGrid());
                } else if (condition.getDataType() == AlarmCondition.PROBABILITY) {
                    weatherAlarm = this.matchesForecastPeriods(timeSlot,
                            condition, forecast.getPrecipitationProbabilities());
                } else if (condition.getDataType() == AlarmCondition.WIND) {
                    weatherAlarm = this.matchesForecastPeriods(timeSlot,
                            condition, forecast.getNumericItems());
                } else if (condition.getDataType() == AlarmCondition.SNOW) {
                    weatherAlarm = this.matchesForecastPeriods(timeSlot,
                            condition, forecast.getSnowLevels());
                }
                // The first matching date becomes minDate, and every later forecast fills one
                // flag. Example: results [false, true, false, true] give minDate as the second
                // date and afterDays [false, true]. Replaying this one day per flag assumes the
                // forecasts come in date order on consecutive days.
                if (condition.getMinDate() != null) {
                    // The oldest day with alarm was already selected
                    combination[combinationIndex] = weatherAlarm;
                    combinationIndex++;
                } else if (weatherAlarm) {
                    // Some conditions was found on this date, set as oldest
                    condition.setMinDate(date);
                    conditionFulfilled = true;
                }
            }
        }
        if (combinationIndex > 0) {
            // Trimmed to the flags actually filled.
            condition.setAfterDays(Arrays.copyOf(combination, combinationIndex));
        } else {
            condition.setAfterDays(null);
        }
        // Always save the condition
        this.alarmStore.saveCondition(condition);
        return conditionFulfilled;
    }

    /**
     * Checks whether any combination of the given grid could throw any alarm
     * @param timeSlot Time slot of the alarm
     * @param condition The condition definition
     * @param grid The grid to be checked
     * @return Whether any of the grid values match the condition
     */
    private boolean checkDayForecast(int timeSlot, AlarmCondition condition, Grid grid) {
        int[] values;
        List<Cell> cells = grid.getCells();
        // EQUAL compares text: the threshold is truncated to an int and must equal the cell string
        // exactly. For example, 5.7 becomes "5", which does not match a cell holding "05".
        if (condition.getCondition() == AlarmCondition.EQUAL) {
            if (cells == null) {
                return false;
            }
            String threshold = Integer.toString((int) condition.getValue());
            for (Cell cell : cells) {
                // Check whether equals to any of the samples
                if (this.isPeriodRelevant(timeSlot, cell)
                        && threshold.equals(cell.getValue())) {
                    return true;
                }
            }
            return false;
        } else {
            // Check minimum/maximum
            values = new int[cells == null ? 0 : cells.size()];
            boolean available = false;
            if (cells != null) {
                // Sentinel for skipped or unparsable cells. MIN_VALUE is never greater and
                // MAX_VALUE never less than a threshold, so such cells cannot trigger.
                int comparison = (condition.getCondition() == AlarmCondition.GREATER ? Integer.MIN_VALUE
                        : Integer.MAX_VALUE);
                int i = 0;
                for (Cell cell : cells) {
                    // Equivalent to available = available || value != null: true once any cell
                    // carries a value.
                    if (!available && cell.getValue() == null) {
                        available = false;
                    } else {
                        available = true;
                    }
                    if (this.isPeriodRelevant(timeSlot, cell)) {
                        values[i] = this.parseIntOr(
                                cell.getValue(), comparison);
                        i++;
                    } else {
                        values[i] = comparison;
                        i++;
                    }
                }
            }
            // When no cell carries a value, the grid's row count (for GREATER) or column count
            // (for LESS) is compared with the threshold instead.
            if (available) {
                // Values available, check using cells
                for (int value : values) {
                    if (condition.getCondition() == AlarmCondition.GREATER
                            && value > condition.getValue()) {
                        return true;
                    } else if (condition.getCondition() == AlarmCondition.LESS
                            && value < condition.getValue()) {
                        return true;
                    }
                }
            } else {
                // No cell values, check using the maximum or minimum
                if (condition.getCondition() == AlarmCondition.GREATER
                        && grid.getMaximum() > condition.getValue()) {
                    return true;
                } else if (condition.getCondition() == AlarmCondition.LESS
                        && grid.getMinimum() < condition.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether a grid's cell with a value belongs to the given time slot
     * of the day. The filter works as follows:
     * <li>For slot 0 (whole day) it will return true for all the cells</li>
     * <li>For slot 1 (00/12) it will return true for hours 6 and 12</li>
     * <li>For slot 2 (12/24) it will return true for hours 18 and 24</li>
     * <li>For slot 3 (00/06) it will return true for hour 6 only</li>
     * <li>For slot 4 (06/12) it will return true for hours 6 and 12</li>
     * <li>For slot 5 (12/18) it will return true for hours 12 and 18</li>
     * <li>For slot 6 (18/24) it will return true for hours 18 and 24</li>
     * @param timeSlot Time slot of the alarm
     * @param cell The grid cell with weather info
     * @return Whether the cell belongs to the time slot
     */
    private boolean isPeriodRelevant(int timeSlot, Cell cell) {
        // Cells without a value are never relevant, whatever the slot. Any slot other than 0 to 6
        // matches nothing.
        if (cell.getValue() != null) {
            if (timeSlot == 0) {
                // In this case all the cells will be checked
                return true;
            } else if (cell.getHour() == 6
                    && (timeSlot == 3
                    || timeSlot == 4 || timeSlot == 1)) {
                return true;
            } else if (cell.getHour() == 12
                    && (timeSlot == 4
                    || timeSlot == 5 || timeSlot == 1)) {
                return true;
            } else if (cell.getHour() == 18
                    && (timeSlot == 2
                    || timeSlot == 5 || timeSlot == 6)) {
                return true;
            } else if (cell.getHour() == 24
                    && (timeSlot == 2
                    || timeSlot == 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a value of the array must be checked for the given time
     * slot. Indexes of the array and time slots are:
     * <li>0: 00-24</li>
     * <li>1: 00-12</li>
     * <li>2: 12-24</li>
     * <li>3: 00-06</li>
     * <li>4: 06-12</li>
     * <li>5: 12-18</li>
     * <li>6: 18-24</li>
     * A slot is checked when it matches the time slot, or when it contains the
     * time slot and the narrower values are missing.
     * @param timeSlot Time slot of the alarm
     * @param index Index of the value being checked
     * @param values The array of values that is being checked
     * @return check whether the value must be checked
     */
    private boolean isSlotAvailable(int timeSlot, int index, String[] values) {
        // The quarter slots 3 to 6 use their own value first. They fall back to the containing
        // half-day only when their own value is missing, and to the whole day only when both are
        // missing. Example: with only 00-24 and 00-12 present, slot 4 checks index 1 and not index
        // 0. Slots 1 and 2 check the half-day and its two quarters, never the whole day.
        if (values[index] != null) {
            if (timeSlot == 0) {
                return true;
            } else if (timeSlot == 3) {
                if (index != 3
                        && (index != 1 || values[3] != null)
                        && (index != 0 || values[1] != null || values[3] != null)) {
                    return false;
                }
                return true;
            } else if (timeSlot == 4) {
                if (index != 4
                        && (index != 1 || values[4] != null)
                        && (index != 0 || values[1] != null || values[4] != null)) {
                    return false;
                }
                return true;
            } else if (timeSlot == 5) {
                if (index != 5
                        && (index != 2 || values[5] != null)
                        && (index != 0 || values[2] != null || values[5] != null)) {
                    return false;
                }
                return true;
            } else if (timeSlot == 6) {
                if (index != 6
                        && (index != 2 || values[6] != null)
                        && (index != 0 || values[2] != null || values[6] != null)) {
                    return false;
                }
                return true;
            } else if (timeSlot == 1) {
                if (index != 1
                    && index != 3
                    && index != 4) {
                    return false;
                }
                return true;
            } else if (timeSlot == 2) {
                if (index != 2
                    && index != 5
                    && index != 6) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the given date to match condition to weather
     * @param date Date to be parsed
     * @return Date object if it's a valid date, or null otherwise
     */
    private Date parseDate(String date) {
        try {
            // Failure does not depend on the time of day; only the date part of the title is used.
            return dateFormat.parse(date);
        } catch (ParseException e) {
            // Do nothing, incorrect date format
            return null;
        }
    }

    /**
     * Checks whether the given values matches condition based on logic set
     * @param condition The alarm condition to be checked
     * @param value Value extracted from forecast
     * @return condition checked against the logic set by the user
     */
    private boolean matchesThreshold(AlarmCondition condition, String value) {
        // Unparsable text yields -1, and any negative amount, parsed or not, never matches.
        int amount = this.parseIntOr(value, -1);
        if (amount < 0) {
            return false;
        }
        boolean matches = false;
        if (condition.getCondition() == AlarmCondition.EQUAL) {
            matches = amount == (int) condition.getValue();
        } else if (condition.getCondition() == AlarmCondition.GREATER) {
            matches = amount > condition.getValue();
        } else if (condition.getCondition() == AlarmCondition.LESS) {
            matches = amount < condition.getValue();
        }
        return matches;
    }

    /**
     * Checks whether a value extracted matches alarm condition in the given
     * time slot, looping through all its possible values. The method
     * will check whether value is available and it belongs to the time
     * slot.
     * @param timeSlot The time slot to be checked for the setting
     * @param condition The condition to be checked
     * @param values Values to be checked, per period of the day
     * @return Whether the values matches the conditions
     */
    private boolean matchesForecastPeriods(int timeSlot, AlarmCondition condition,
            List<? extends ForecastItem> values) {
        boolean matchesCondition = false;
        if (values != null && !values.isEmpty()) {
            // One entry per slot, in the index order documented on isSlotAvailable. A repeated
            // period keeps its last value.
            String[] parts = new String[7];
            for (ForecastItem part : values) {
                // Wind items keep the speed apart from their String value (the direction).
                String value = part instanceof NumericMeasurement
                        ? Integer.toString(((NumericMeasurement) part).getSpeed()) : part.getValue();
                if ("00-24".equals(part.getPeriod())) {
                    parts[0] = value;
                } else if ("00-12".equals(part.getPeriod())) {
                    parts[1] = value;
                } else if ("12-24".equals(part.getPeriod())) {
                    parts[2] = value;
                } else if ("00-06".equals(part.getPeriod())) {
                    parts[3] = value;
                } else if ("06-12".equals(part.getPeriod())) {
                    parts[4] = value;
                } else if ("12-18".equals(part.getPeriod())) {
                    parts[5] = value;
                } else if ("18-24".equals(part.getPeriod())) {
                    parts[6] = value;
                } else if (parts[0] == null) {
                    // Period not parsed in any interval but available
                    parts[0] = value;
                }
            }
            // Same sentinel rule as in checkDayForecast, so unparsable slots cannot satisfy
            // GREATER or LESS.
            int comparison = (condition.getCondition() == AlarmCondition.GREATER ? Integer.MIN_VALUE
                    : Integer.MAX_VALUE);
            for (int i = 0; i < parts.length; i++) {
                if (this.isSlotAvailable(timeSlot, i, parts)) {
                    int amount = this.parseIntOr(parts[i], comparison);
                    if (condition.getCondition() == AlarmCondition.EQUAL) {
                        matchesCondition = amount == (int) condition.getValue();
                    } else if (condition.getCondition() == AlarmCondition.GREATER) {
                        matchesCondition = amount > condition.getValue();
                    } else if (condition.getCondition() == AlarmCondition.LESS) {
                        matchesCondition = amount < condition.getValue();
                    }
                    // The first matching slot wins. Otherwise the result of the last checked slot
                    // is returned, which is false.
                    if (matchesCondition) {
                        return true;
                    }
                }
            }
        }
        return matchesCondition;
    }

    /**
     * Parses an integer returning a reference value if it's unable to parse
     * @param value The value to be parsed
     * @param def The default value if not possible to parse
     * @return Value parsed or the default
     */
    private int parseIntOr(String value, int def) {
        try {
            // Integer.parseInt throws NumberFormatException for null, blank or decimal text, so
            // those all yield def.
            def = Integer.parseInt(value);
        } catch (Exception e) {
            // Do nothing, defaulting to comparison
        }
        return def;
    }

    /**
     * Checks whether the alarm's province appears in the forecast areas.
     * Alarms whose name is not a known province are always allowed.
     * @param currentProvinces Areas of the forecast
     * @param alarm Selected alarm to be checked
     * @return True if the alarm's province is allowed
     */
    private boolean isLocationAllowed(List<ForecastArea> currentProvinces,
                                      Alarm alarm) {
        // Names not listed as provinces pass without comparison, so a forecast with any areas
        // activates the alarm.
        if (WeatherDatabase.getInstance(CheckAlarmsService.this)
                .hasProvinceName(alarm.getName())) {
            /* Compare the alarm's province with the forecast areas */
            String provinceName = TextNormalizer.normalizeForSearch(alarm.getName());
            for (ForecastArea area : currentProvinces) {
                if (provinceName
                        .equals(TextNormalizer.normalizeForSearch(area.getProvince()))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the preferred location to check nearest province
     * @return The saved location, or the best last known location
     */
    private double[] getLocation() {
        if (lastLocation == null) {
            lastLocation = LocationReceiver.getSavedLocation(CheckAlarmsService.this);
            // The saved location is used unless either coordinate is zero.
            if (lastLocation[0] == 0 || lastLocation[1] == 0) {
                /* Fall back to the most accurate last known location, or the
                 * newest one while none is accurate */
                Location bestResult = null;
                float bestAccuracy = Float.MAX_VALUE;
                long bestTime = Long.MIN_VALUE;
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> matchingProviders = manager.getAllProviders();
                for (String provider : matchingProviders) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null) {
                        float accuracy = location.getAccuracy();
                        long time = location.getTime();
                        // A location without an accuracy reports 0.0 and so ranks as the most
                        // accurate.
                        if (accuracy < bestAccuracy) {
                            // More accurate location
                            bestResult = location;
                            bestAccuracy = accuracy;
                            bestTime = time;
                        } else if (bestAccuracy == Float.MAX_VALUE
                                && time > bestTime) {
                            // No accurate location yet, prefer the newest
                            bestResult = location;
                            bestTime = time;
                        }
                    }
                }
                // With no last known location from any provider, the saved, zero-containing array
                // is kept and cached for this instance.
                if (bestResult != null) {
                    lastLocation = new double[] { bestResult.getLatitude(),
                            bestResult.getLongitude() };
                }
            }
        }
        return lastLocation;
    }

    /**
     * <p>Cancels the scheduled alarm check.</p>
     *
     * @param context Context used to get the {@link AlarmManager}
     */
    public static void cancelScheduledCheck(Context context) {
        // Must use the same request code and intent as scheduleDailyCheck, or the cancel matches
        // nothing. FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, which makes
        // cancelling harmless when nothing is scheduled.
        PendingIntent sender = PendingIntent.getService(context, 0, new Intent(
                        context, CheckAlarmsService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(sender);
    }
}
