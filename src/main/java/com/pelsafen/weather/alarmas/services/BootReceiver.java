package com.pelsafen.weather.alarmas.services;

import app.core.format.AppLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsafen.weather.cache.WeatherDatabase;

/**
 * Re-schedules the periodic alarm check ({@link CheckAlarmsService}) when the
 * broadcast is received, if there are alarms stored.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.getInstance().debug("BootReceiver", "BootReceiver.onReceive");
        // Scheduling is skipped when no alarms are stored. The service also cancels its own
        // schedule once it finds no enabled alarms, so the two stay consistent.
        if (WeatherDatabase.getInstance(context).hasAlarms()) {
            CheckAlarmsService.scheduleDailyCheck(context);
        }
    }
}
