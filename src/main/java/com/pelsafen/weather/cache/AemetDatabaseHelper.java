/*
 * Creates and migrates the app's SQLite database at schema version 14. It holds lookup tables for
 * radar stations, beaches, mountains, communities and coastal zones, a timestamped blob cache,
 * favorites, and alarms with their conditions. onCreate builds every table with CREATE TABLE IF
 * NOT EXISTS, so onUpgrade can run its version-gated steps and then call onCreate to create
 * whatever was dropped or never existed. After an upgrade, cache rows older than one week are
 * purged.
 */
package com.pelsafen.weather.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import java.util.Date;

public class AemetDatabaseHelper extends SQLiteOpenHelper {
    
    public AemetDatabaseHelper(Context context) {
        // The version 14 passed here is what triggers onUpgrade for older databases; raising it
        // needs a matching oldVersion check in onUpgrade.
        super(context, "aemetWeather.db", null, 14);
    }
    
    /**
     * Shared by onCreate and the version-11 upgrade step so both build the same alarm schema;
     * franja and tipo here must match the columns added by the version-12 and version-13 steps.
     */
    public void appendAlarmTableSql(StringBuilder sql) {
        sql.append("CREATE TABLE IF NOT EXISTS ").append("alarmas").append(" (");
        sql.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sql.append("code").append(" TEXT, ");
        sql.append("name").append(" TEXT, ");
        sql.append("titulo").append(" TEXT, ");

        sql.append("localizacion").append(" INTEGER, ");
        sql.append("tipo").append(" INTEGER, ");
        sql.append("plazo").append(" INTEGER, ");
        sql.append("logica").append(" INTEGER, ");
        sql.append("franja").append(" INTEGER, ");
        sql.append("activa").append(" INTEGER);");
    }

    /**
     * Also shared by onCreate and the version-11 step; alarmaId is a plain INTEGER with no
     * foreign-key constraint.
     */
    public void appendConditionTableSql(StringBuilder sql) {
        sql.append("CREATE TABLE IF NOT EXISTS ").append("condiciones").append(" (");
        sql.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sql.append("alarmaId").append(" INTEGER, ");
        sql.append("dato").append(" INTEGER, ");
        sql.append("condicion").append(" INTEGER, ");
        sql.append("valor").append(" REAL, ");
        sql.append("activa").append(" INTEGER, ");
        sql.append("fechaMinima").append(" INTEGER, ");
        sql.append("diasPosteriores").append(" TEXT);");
    }

        
    @Override
    public void onCreate(SQLiteDatabase db) {
        // buildTextTableSql gives each table an autoincrement id plus the listed columns as TEXT
        // NOT NULL, e.g. radarStations(id, code, name).
        db.execSQL(buildTextTableSql("radarStations", "code", "name"));
        db.execSQL(buildTextTableSql("provincesBeach", "code", "name"));
        db.execSQL(buildTextTableSql("beachs", "image", "provinceCode", "localidad", "code", "name"));
        db.execSQL(buildTextTableSql("mountains", "code", "name"));
        db.execSQL(buildTextTableSql("comunidadesSignificativo", "code", "name"));
        db.execSQL(new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("zonasCosteras").append(" (")
        		.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        		.append("type").append(" INTEGER NOT NULL, ")
        		.append("code").append(" TEXT NOT NULL, ")
        		.append("parentCode").append(" TEXT, ")
        		.append("name").append(" TEXT NOT NULL);").toString());
        // updated is compared against epoch milliseconds in deleteExpiredCache, so writers must
        // store it in the same unit.
        db.execSQL(new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("cache").append(" (")
        		.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        		.append("type").append(" TEXT NOT NULL, ")
        		.append("code").append(" TEXT NOT NULL, ")
        		.append("updated").append(" INTEGER NOT NULL, ")
        		.append("data").append(" BLOB NOT NULL);").toString());
        db.execSQL(new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("favoritesTable").append(" (")
        		.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        		.append("type").append(" INTEGER NOT NULL, ")
        		.append("parentCode").append(" TEXT, ")
        		.append("parentName").append(" TEXT, ")
        		.append("groupName").append(" TEXT, ")
        		.append("code").append(" TEXT NOT NULL, ")
        		.append("name").append(" TEXT NOT NULL);").toString());
        StringBuilder alarmTable = new StringBuilder();
        appendAlarmTableSql(alarmTable);
        db.execSQL(alarmTable.toString());
        StringBuilder conditionTable = new StringBuilder();
        appendConditionTableSql(conditionTable);
        db.execSQL(conditionTable.toString());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Databases older than 10 lose these lookup tables with their rows; the onCreate call at
    	// the end recreates the six current ones empty, while comunitiesData and dataStations are
    	// not recreated.
    	if (oldVersion < 10) {
            db.execSQL("DROP TABLE IF EXISTS comunitiesData");
            db.execSQL("DROP TABLE IF EXISTS dataStations");
            db.execSQL("DROP TABLE IF EXISTS radarStations");
            db.execSQL("DROP TABLE IF EXISTS provincesBeach");
            db.execSQL("DROP TABLE IF EXISTS beachs");
            db.execSQL("DROP TABLE IF EXISTS mountains");
            db.execSQL("DROP TABLE IF EXISTS comunidadesSignificativo");
            db.execSQL("DROP TABLE IF EXISTS zonasCosteras");
    	}
    	if (oldVersion < 11) {
            StringBuilder alarmTable = new StringBuilder();
            appendAlarmTableSql(alarmTable);
            db.execSQL(alarmTable.toString());
            StringBuilder conditionTable = new StringBuilder();
            appendConditionTableSql(conditionTable);
            db.execSQL(conditionTable.toString());
    	}
    	// The checks are independent, so a version-11 database passes the 12, 13 and 14 steps in
    	// turn. Each backfill runs only when the column was actually added, so existing values are
    	// never overwritten.
    	if (oldVersion < 12) {
    		if (addColumnIfMissing(db, "alarmas", "franja", "INTEGER")) {
    			db.execSQL("UPDATE alarmas SET franja = 0");
    		}
    	}
    	if (oldVersion < 13) {
    		if (addColumnIfMissing(db, "alarmas", "tipo", "INTEGER")) {
    			db.execSQL("UPDATE alarmas SET tipo = 0");
    		}
    	}
    	if (oldVersion < 14) {
    		// When parentCode is newly added, rows of type 1 are deleted; rows of other types stay
    		// with a null parentCode.
    		if (addColumnIfMissing(db, "zonasCosteras", "parentCode", "TEXT")) {
    			db.execSQL("DELETE FROM zonasCosteras WHERE type = 1");
    		}
    	}
        // Runs last so tables dropped above are recreated and tables absent from older schemas are
        // created; IF NOT EXISTS leaves existing tables untouched.
        onCreate(db);
        deleteExpiredCache(db);
    }
    
    public static void deleteExpiredCache(SQLiteDatabase db) {
        // The cutoff is now minus one week in milliseconds: at now = 1,000,000,000 it is
        // 395,200,000, and every row with a smaller updated value is removed.
        db.execSQL("DELETE FROM cache WHERE updated < "+(new Date().getTime()- DateUtils.WEEK_IN_MILLIS));
    }

    private String buildTextTableSql(String tableName, String... fields) {
    	return buildCreateTableSql(tableName, true, fields);
    }
    
    private String buildCreateTableSql(String tableName, boolean primaryKey, String... fields) {
        StringBuilder sqlCreateTable = new StringBuilder();
        sqlCreateTable.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");

        if (primaryKey) {
            sqlCreateTable.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT")
            .append(", ");
        }

        // The separator goes only between fields, so the last column is followed directly by the
        // closing ");".
        for (int index = 0; index < fields.length; index++) {
            sqlCreateTable.append(fields[index]).append(" TEXT NOT NULL");
            if (index < fields.length - 1) {
                sqlCreateTable.append(", ");
            }
        }
        sqlCreateTable.append(");");

        return sqlCreateTable.toString();
    }

    // Adds the column when the table exists but lacks it; returns true only if it was added
    private boolean addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
    	boolean tableExist = true;
    	Cursor c = null;
    	try {
            // A query that throws is taken to mean the table does not exist; LIMIT 0,1 keeps the
            // read to at most one row.
            c = db.rawQuery("SELECT * FROM "+table+" LIMIT 0,1", null);
    	} catch (Exception e) {
    		tableExist = false;
    	}
    	if (tableExist) {
    		try {
    			if (c!=null) c.close();
    		} catch (Exception e) {}
    	}
    	
    	boolean columnExist = tableExist && c!=null && c.getColumnIndex(column)>=0;
    	// ALTER TABLE ADD COLUMN leaves existing rows null, which is why the callers backfill a
    	// value when this returns true.
    	if (tableExist && c!=null && !columnExist) {
    		db.execSQL("ALTER TABLE "+table+" ADD COLUMN "+column+" "+type);
    		return true;
    	} else {
    		return false;
    	}

    }
    
}
