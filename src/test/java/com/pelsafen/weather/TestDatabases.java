package com.pelsafen.weather;

import android.database.sqlite.SQLiteOpenHelper;

import com.pelsafen.weather.cache.WeatherDatabase;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, so the WeatherDatabase singleton
 * would keep the first test's databases. Call reset() in @Before: the next getInstance opens fresh
 * databases in the current test's folder.
 */
public final class TestDatabases {

    private TestDatabases() {
    }

    public static void reset() {
        try {
            Field field = WeatherDatabase.class.getDeclaredField("instance");
            field.setAccessible(true);
            Object database = field.get(null);
            if (database != null) {
                for (String name : new String[] {"dbHelper", "readHelper"}) {
                    Field helper = WeatherDatabase.class.getDeclaredField(name);
                    helper.setAccessible(true);
                    ((SQLiteOpenHelper) helper.get(database)).close();
                }
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
