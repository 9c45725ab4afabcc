package com.pelsafen.weather.cache;

import app.weather.catalog.DayOffset;
import app.forecast.model.Location2;
import app.weather.model.DailyForecast;
import app.weather.model.Forecast;
import app.weather.model.ForecastReport;
import app.weather.model.HourlyForecast;
import app.weather.model.MarineForecast;
import app.weather.model.ProvinceIndex;
import app.weather.model.TextPrediction;
import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Panel;
import app.core.format.AppLogger;
import app.core.format.LocaleDateFormats;

import com.pelsafen.weather.alarmas.model.Alarm;
import com.pelsafen.weather.alarmas.model.AlarmCondition;
import com.pelsafen.weather.location.GeocoderUtil;
import com.pelsafen.weather.location.Station;
import com.pelsafen.weather.helper.JSONUtil;
import com.pelsafen.weather.helper.TextNormalizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acceso a las bases de datos SQLite de la aplicaci&oacute;n.
 * <p>
 * Centraliza las consultas a las tablas de referencia (comunidades, provincias, localidades y
 * estaciones), las tablas auxiliares (playas, monta&ntilde;as, radares y zonas costeras), la cache
 * de previsiones y las entidades de la aplicaci&oacute;n (favoritos, alarmas y condiciones).
 */
public class WeatherDatabase {

    /**
     * Sincroniza la obtenci&oacute;n de la base de datos de escritura.
     */
    private static final Object writeLock = new Object();

    /**
     * Guards creation of the single instance in getInstance.
     */
    private static final Object classLock = new Object();

    private static WeatherDatabase instance;

    private SimpleDateFormat dateFormat;

    private boolean dirty;

    /**
     * Used for the cache, beaches, mountains, radar, coastal zones, favorites and alarm tables.
     */
    private AemetDatabaseHelper dbHelper;

    /**
     * Used for comunidades, provincias, localidades and estaciones.
     */
    private AemetDatabase readHelper;

    private WeatherDatabase(Context context) {
        dbHelper = new AemetDatabaseHelper(context);
        readHelper = new AemetDatabase(context);
    }

    /**
     * Only the first caller's context builds the helpers. Later calls return the same instance and
     * ignore their argument.
     */
    public static WeatherDatabase getInstance(Context context) {
        synchronized (classLock) {
            if (instance == null) {
                instance = new WeatherDatabase(context);
            }
            return instance;
        }
    }

    /**
     * Devuelve el formato de fecha utilizado como prefijo en las claves de cache de avisos.
     */
    private SimpleDateFormat getDateFormat() {
        // The format is created lazily and reused by both warning cache methods. Its pattern fixes
        // the key prefix, so changing it orphans existing entries.
        if (dateFormat == null) {
            dateFormat = LocaleDateFormats.createFormat("dd/MM/yyyy_");
        }
        return dateFormat;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Comprueba que exista un registro de provincia con el c&oacute;digo y el c&oacute;digo de capital dados.
     * @return true si existe dicho registro, falso de lo contrario
     */
    public boolean hasProvinceCode(String code, String capitalCode) {
        // Any exception, missing argument or missing row yields false.
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null && code != null && capitalCode != null) {
            try {
                Cursor cursor = db.query("provincias", new String[] {"nombre"}, "codigo = ? AND codigo_capital = ?",
                        new String[] {code, capitalCode}, null, null, null);
                if (cursor != null) {
                    boolean resultado = cursor.moveToNext();
                    closeCursor(cursor);
                    return resultado;
                }
            } catch (Exception e) {}
        }
        return false;
    }

    public Cursor getCommunitiesCursor() {
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null) {
            // COLLATE LOCALIZED sorts with the current device locale's collation, so accented
            // names sort next to their plain letters.
            return db.query("comunidades", new String[] {BaseColumns._ID, "codigo", "nombre"},
                    null, null, null, null, "nombre COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Obtiene el c&oacute;digo de la provincia en que se encuentra la localidad.
     * <p>
     * Si la tabla no tiene a&uacute;n la columna del c&oacute;digo alternativo, se a&ntilde;ade y se
     * rellena antes de repetir la consulta.
     * @param localityCode el c&oacute;digo de la localidad / municipio
     * @return el c&oacute;digo de la provincia
     */
    public String getLocalityProvinceCode(String localityCode) {
        // A writable handle is used because the catch branch below may ALTER the table.
        SQLiteDatabase db = readHelper.getWritableDatabase();
        if (db != null) {
            Cursor c = null;
            try {
                try {
                    // The query throws SQLiteException when the column codigo_provincia_alt does
                    // not exist yet. The catch adds that column, fills it, and retries once.
                    c = db.query("localidades", new String[] {"codigo_provincia", "codigo_provincia_alt"},
                            "codigo = ?", new String[] {localityCode}, null, null, null);
                } catch (SQLiteException e) {
                    try {
                        db.execSQL("ALTER TABLE localidades ADD COLUMN codigo_provincia_alt TEXT");
                        LocalityCodeUpdater.updateLocalityProvinceCodes(db);
                        c = db.query("localidades", new String[] {"codigo_provincia", "codigo_provincia_alt"},
                                "codigo = ?", new String[] {localityCode}, null, null, null);
                    } catch (Exception e2) {
                        // If adding the column or the retry fails, c stays null and the method
                        // returns null.
                        AppLogger.getInstance().warn("AemetDBHelper", e);
                    }
                }
                if (c != null && c.moveToNext()) {
                    // The alternative province code takes precedence. An empty or null value falls
                    // back to codigo_provincia.
                    String code = c.getString(1);
                    if (TextUtils.isEmpty(code)) {
                        code = c.getString(0);
                    }
                    return code;
                }
            } finally {
                // The cursor from either attempt is closed here, including when the method returns
                // inside the try.
                closeCursor(c);
            }
        }
        return null;
    }

    /**
     * Recupera el nombre de una comunidad.
     * @param code el código de la comunidad que se quiere consultar
     * @return el nombre de la comunidad
     */
    public String getCommunityName(String code) {
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null) {
            Cursor c = db.query("comunidades", new String[] {"nombre"}, "codigo = ?",
                    new String[] {code}, null, null, null);
            String name = null;
            if (c != null) {
                if (c.moveToNext()) {
                    name = c.getString(0);
                }
            }
            closeCursor(c);
            return name;
        }
        return null;
    }

    public Cursor getMountainsCursor() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            // Aliasing code as _id gives the cursor the _id column that Android's CursorAdapter
            // requires.
            return db.query("mountains", new String[] {"code _id", "name"},
                    null, null, null, null, "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Recupera un mapa con los datos identificativos de una localidad a partir de su código.
     * @param localityCode el código de la localidad
     * @return un mapa con los datos identificativos de la localidad
     */
    public Map<String, String> getLocalityDetails(String localityCode) {
        // Returns an empty map, not null, when the locality or its province is not found. Keys are
        // nombreExtra, codigoPadreExtra and nombrePadreExtra, the same names nearestStation uses.
        Map<String, String> details = new HashMap<String, String>();
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null) {
            Cursor c = db.rawQuery("SELECT localidades.nombre, provincias.codigo codigoPadre, provincias.nombre nombrePadre FROM " +
                    "localidades, provincias WHERE localidades.codigo_provincia = provincias.codigo AND localidades.codigo = ?",
                    new String[] {localityCode});
            if (c != null) {
                if (c.moveToNext()) {
                    details.put("nombreExtra", c.getString(0));
                    details.put("codigoPadreExtra", c.getString(1));
                    details.put("nombrePadreExtra", c.getString(2));
                }
            }
            closeCursor(c);
        }
        return details;
    }

    /**
     * Any runtime failure opening the database yields null here instead of propagating.
     */
    public Cursor getProvincesCursor() {
        SQLiteDatabase db = null;
        try {
            db = readHelper.getReadableDatabase();
        } catch (RuntimeException ignored) {}
        if (db != null) {
            return db.query("provincias", new String[] {BaseColumns._ID, "codigo", "nombre"},
                    null, null, null, null, "nombre COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Consulta las localidades de una provincia.
     * @param provinceCode el código de la provincia
     * @return el cursor con los datos de las localidades
     */
    public Cursor getLocalitiesByProvince(String provinceCode) {
        return queryLocalities(provinceCode, null);
    }

    public Map<String, String> getRadarStationMap() {
        return getTableMap("radarStations");
    }

    /**
     * Consulta las playas de una provincia.
     * @param code el código de la provincia de donde se quiere obtener las playas
     * @return el cursor con los datos de las playas
     */
    public Cursor getBeachesByProvince(String code) {
        SQLiteDatabase db = getReadableDb();
        if (db != null && code != null) {
            return db.query("beachs", new String[] {"code _id", "name", "localidad", "image", "provinceCode"},
                    "provinceCode = ?", new String[] {code}, null, null, "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Obtiene el nombre de la provincia con el código dado.
     * @param code el código de la provincia
     * @return el nombre de la provincia, o null si no existe
     */
    public String getProvinceName(String code) {
        String name = null;
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null && code != null) {
            Cursor c = db.query("provincias", new String[] {"nombre"}, "codigo = ?",
                    new String[] {code}, null, null, null);
            if (c != null && c.moveToNext()) {
                name = c.getString(0);
            }
            closeCursor(c);
        }
        return name;
    }

    /**
     * Consulta las provincias pertenecientes a la comunidad pasada como argumento.
     * @param commCode el código de la comunidad para la cual se recuperan las provincias
     * @return una lista con los nombres de las provincias
     */
    public List<String> getProvinceNamesByCommunity(String commCode) {
        // Null only when the database handle is null. A community with no provinces gives an empty
        // list.
        List<String> provinces = null;
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null) {
            provinces = new ArrayList<String>();
            Cursor c = db.query("provincias", new String[] {"nombre"}, "codigo_comunidad = ?",
                    new String[] {commCode}, null, null, "nombre COLLATE LOCALIZED ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    provinces.add(c.getString(0));
                }
                closeCursor(c);
            }
        }
        return provinces;
    }

    /**
     * Recupera las predicciones cacheadas de una provincia.
     * @param code el código de la provincia por el que se quiere consultar las predicciones
     * @return las predicciones junto con la fecha de actualización del registro
     */
    public TimedValue getPredictions(String code) {
        return getCache("predicciones", code);
    }

    public Cursor getCoastalZonesCursor() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            return db.query("zonasCosteras", new String[] {"code _id", "name", "type"},
                    "type = 0", null, null, null, "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Consulta la imagen de una playa determinada.
     * @param code la clave de la playa de la cual se quiere consultar
     * @return el nombre de la imagen
     */
    public String getBeachImage(String code) {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null && code != null) {
            // The limit of "1" stops at the first match. The existence checks below use the same
            // limit.
            c = db.query("beachs", new String[] {"image"}, "code = ?",
                    new String[] {code}, null, null, null, "1");
        }
        String imageName = null;
        if (c != null) {
            if (c.moveToNext()) {
                imageName = c.getString(0);
            }
            closeCursor(c);
        }
        return imageName;
    }

    /**
     * Comprueba que la provincia tenga al menos una playa definida.
     * @param code el código de la provincia que alberga las playas
     * @return true si la provincia tiene al menos una playa
     */
    public boolean hasBeachesInProvince(String code) {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null) {
            c = db.query("beachs", new String[] {"code"}, "provinceCode = ?",
                    new String[] {code}, null, null, null, "1");
        }
        boolean result = false;
        if (c != null) {
            result = c.moveToNext();
            closeCursor(c);
        }
        return result;
    }

    /**
     * Valida que exista una provincia con el nombre introducido.
     * @return true si existe una provincia con dicho nombre
     */
    public boolean hasProvinceName(String provinceName) {
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null && provinceName != null) {
            Cursor cursor = db.query("provincias", new String[] {"nombre"}, "nombre = ?",
                    new String[] {provinceName}, null, null, null);
            boolean result = false;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = true;
                }
            }
            closeCursor(cursor);
            return result;
        } else {
            return false;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasMountains() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = db.query("mountains", new String[] {"code _id", "name"}, null, null, null, null, null, "1");
            boolean result = false;
            if (c != null) {
                result = c.moveToNext();
                closeCursor(c);
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Verifica si existen registros de provincias de playa
     */
    public boolean hasProvincesBeach() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = db.query("provincesBeach", new String[] {"code"}, null, null, null, null, null, "1");
            boolean result = false;
            if (c != null) {
                result = c.moveToNext();
                closeCursor(c);
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Comprueba que existan las estaciones de radar.
     * @return true si existen estaciones de radar
     */
    public boolean hasRadarStations() {
        SQLiteDatabase db = getReadableDb();
        boolean result = false;
        if (db != null) {
            Cursor c = db.query("radarStations", new String[] {"code _id", "name"}, null, null, null, null, null, "1");
            if (c != null) {
                result = c.moveToNext();
                closeCursor(c);
            }
        }
        return result;
    }

    /**
     * Comprueba que existan las zonas costeras del tipo 0.
     * @return true en caso de que existan
     */
    public boolean hasCoastalZones() {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null) {
            c = db.query("zonasCosteras", new String[] {"code"}, "type = 0",
                    null, null, null, null, "1");
        }
        boolean result = false;
        if (c != null) {
            result = c.moveToNext();
            closeCursor(c);
        }
        return result;
    }

    /**
     * Obtiene un mapa asociando el nombre de cada registro de la tabla con su código.
     * @param tableName el nombre de la tabla
     * @return el mapa con los datos de la tabla
     */
    private Map<String, String> getTableMap(String tableName) {
        return queryMap(tableName, null);
    }

    /**
     * Busca localidades por nombre en todas las provincias.
     * @param query el texto de búsqueda
     * @return el cursor con el resultado de la búsqueda
     */
    public Cursor searchLocalitiesByName(String query) {
        return queryLocalities(null, query);
    }

    /**
     * Consulta las provincias con predicción de playas.
     * @return el cursor con las provincias ordenadas por nombre
     */
    public Cursor getBeachProvincesCursor() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            return db.query("provincesBeach", new String[] {"code _id", "name"}, null, null, null, null,
                    "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Recupera la predicción en montaña cacheada en la base de datos.
     * @param cityCode el código por el que se quiere recuperar la información
     * @return el {@link Panel} con la predicción junto con su fecha de actualización
     */
    public TimedValue getMountainCache(String cityCode) {
        SQLiteDatabase db = getReadableDb();
        JSONObject json = null;
        Cursor c = null;
        if (db != null && cityCode != null) {
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[] {"montana", cityCode}, null, null, null);
        }
        Panel forecast = null;
        long date = 0;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    // The bytes were written with String.getBytes() and are read back with new
                    // String(byte[]), both in the platform default charset.
                    json = new JSONObject(new String(data));
                    forecast = JSONUtil.parseTownForecast(json);
                    date = c.getLong(c.getColumnIndex("updated"));
                }
            } catch (IllegalStateException | JSONException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        // When no row exists, or the blob is not valid JSON, the value is null and the date is 0.
        // Callers can treat date 0 as "never updated".
        return new TimedValue(forecast, date);
    }

    public Map<String, String> getCoastalZoneMap() {
        return queryMap("zonasCosteras", "type = 0");
    }

    /**
     * Ejecuta una consulta completa en la tabla de estaciones, filtrando por las condiciones
     * indicadas como argumentos.
     * <p>
     * Si se indica el c&oacute;digo de comunidad, se buscan solo las estaciones que se encuentren
     * en dicha comunidad. Si se incluye la cadena de texto, se buscan las estaciones cuyo nombre
     * la contenga, apareciendo primero las que empiezan por ella.
     *
     * @param comm el c&oacute;digo de la comunidad para el filtro, o vac&iacute;o para todas
     * @param query el texto por el que filtrar los registros
     * @return el cursor con los registros que cumplen las condiciones
     */
    public Cursor searchStations(String comm, String query) {
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT DISTINCT ").append(BaseColumns._ID).append(", ").append("codigo").append(", ")
                    .append("nombre").append(", ").append("provincia").append(", ")
                    .append("codigo_comunidad").append(", ").append("prioridad")
                    .append(" FROM ( ");
            // Two subqueries split the matches into prioridad 1 (name starts with the query) and
            // prioridad 2 (name contains it elsewhere). The NOT LIKE in the second keeps the two
            // sets disjoint, so UNION plus DISTINCT does not return the same station twice for a
            // non-empty query.
            appendStationQuery(sb, comm, query, true);
            if (!TextUtils.isEmpty(query)) {
                sb.append(" UNION ");
                appendStationQuery(sb, comm, query, false);
            }
            // Prefix matches are listed first, then rows are sorted by province and name under the
            // device locale's collation.
            sb.append(" ) ORDER BY ").append("prioridad").append(" ASC, ")
                    .append("provincia").append(" COLLATE LOCALIZED ASC, ")
                    .append("nombre").append(" COLLATE LOCALIZED ASC");
            return db.rawQuery(sb.toString(), null);
        } else {
            return null;
        }
    }

    /**
     * Obtiene las playas de la provincia indicada agrupadas por localidad, identificadas por su
     * nombre y clave, junto con la imagen de la provincia.
     * @param code código de la provincia
     * @return la imagen y el índice de playas por localidad
     */
    public ProvinceIndex getBeachGroups(String code) {
        // Rows are ordered by localidad, and LinkedHashMap keeps that order, with beaches in row
        // order inside each locality. A repeated beach name within one locality keeps the last
        // code. The result is null only when the database handle or the code is null.
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null && code != null) {
            c = db.query("beachs", new String[] {"image", "localidad", "code", "name"}, "provinceCode = ?",
                    new String[] {code}, null, null, "localidad");
        }
        ProvinceIndex provIndex = null;
        if (c != null) {
            provIndex = new ProvinceIndex();
            Map<String, Map<String, String>> index = new LinkedHashMap<String, Map<String, String>>();

            while (c.moveToNext()) {
                // The province image comes from the first row with a non-null image. saveBeaches
                // stores "" instead of null, so data written there gives "".
                if (provIndex.getProvince() == null) {
                    provIndex.setProvince(c.getString(c.getColumnIndex("image")));
                }

                String locality = c.getString(c.getColumnIndex("localidad"));
                Map<String, String> beaches;
                if (index.containsKey(locality)) {
                    beaches = index.get(locality);
                } else {
                    beaches = new LinkedHashMap<String, String>();
                    index.put(locality, beaches);
                }

                String beachCode = c.getString(c.getColumnIndex("code"));
                beaches.put(c.getString(c.getColumnIndex("name")), beachCode);
            }
            provIndex.setIndex(index);
            closeCursor(c);
        }
        return provIndex;
    }

    /**
     * Recupera los datos cacheados de una estación.
     * @param code el código de la estación
     * @return el objeto {@link HourlyForecast} junto con su fecha de actualización
     */
    public TimedValue getDataCache(String code) {
        SQLiteDatabase db = getReadableDb();
        HourlyForecast result = null;
        Cursor c = null;
        if (db != null && code != null) {
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[] {"datos", code}, null, null, null);
        }
        long date = 0;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    JSONObject json = new JSONObject(new String(data));
                    result = JSONUtil.parseStationObservations(json);
                    date = c.getLong(c.getColumnIndex("updated"));
                }
            } catch (IllegalStateException | JSONException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        return new TimedValue(result, date);
    }

    /**
     * Recupera el resumen cacheado de la estaci&oacute;n con la clave dada.
     * @param code el c&oacute;digo de la estaci&oacute;n
     * @return el objeto {@link DailyForecast} junto con su fecha de actualización
     */
    public TimedValue getSummaryCache(String code) {
        SQLiteDatabase db = getReadableDb();
        DailyForecast result = null;
        Cursor c = null;
        if (db != null && code != null) {
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[] {"datos_resumen", code}, null, null, null);
        }
        long date = 0;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    JSONObject json = new JSONObject(new String(data));
                    result = JSONUtil.parseStationSummary(json);
                    date = c.getLong(c.getColumnIndex("updated"));
                }
            } catch (IllegalStateException | JSONException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        return new TimedValue(result, date);
    }

    /**
     * Obtiene la instancia de lectura de la base de datos.
     * @return la instancia de readableDatabase, o null si ha habido algún error al obtenerla
     */
    public SQLiteDatabase getReadableDb() {
        // An SQLException while opening yields null. Every caller of this method checks for null
        // before querying.
        try {
            return dbHelper.getReadableDatabase();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Obtiene la previsi&oacute;n cacheada de una población.
     * @param code el código de la población
     * @return la previsi&oacute;n junto con su fecha de actualización
     */
    public TimedValue getWeatherCache(String code) {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null && code != null) {
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[] {"tiempo", code}, null, null, null);
        }
        Bulletin result = null;
        long date = 0;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    JSONObject json = new JSONObject(new String(data));
                    result = JSONUtil.parseDailyForecast(json);
                    date = c.getLong(c.getColumnIndex("updated"));
                }
            } catch (IllegalStateException | JSONException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        return new TimedValue(result, date);
    }

    /**
     * Las listas de booleanos se almacenan como una cadena de '1' y '0' separados por ';'.
     * Este m&eacute;todo toma dicha cadena y devuelve el array de booleanos.
     * @param titles la cadena separada por ';'
     * @return el array de booleanos, o null si la cadena es null
     */
    private boolean[] parseBooleans(String titles) {
        // Example: "1;0;1" gives [true, false, true]. Any token other than "1" is false.
        // String.split drops trailing empty tokens, so "1;0;" gives two values. An empty string
        // gives a single false.
        boolean[] booleans = null;
        if (titles != null) {
            String[] array = titles.split(";");
            booleans = new boolean[array.length];
            for (int i = 0; i < array.length; i++) {
                booleans[i] = "1".equals(array[i]);
            }
        }
        return booleans;
    }

    /**
     * Sustituye las vocales con tilde o di&eacute;resis, la &ntilde; y la &ccedil; por sus equivalentes
     * sin signos, pasa la cadena a may&uacute;sculas y la escapa como literal SQL.
     * @param expression la cadena de entrada
     * @return la cadena normalizada y escapada
     */
    public static String normalizeForSearch(String expression) {
        // Each character of original maps to the character at the same index of ascii, so both
        // strings must keep equal length.
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String output = expression;
        for (int i = 0; i < original.length(); i++) {
            // Reemplazamos los caracteres especiales.
            output = output.replace(original.charAt(i), ascii.charAt(i));
        }
        // The result is already a quoted SQL literal, built with sqlEscapeString, which wraps it
        // in single quotes and doubles embedded quotes. It must be appended as is and never
        // wrapped again. Example: "o'Donnell%" becomes 'O''DONNELL%'. LIKE wildcards typed by the
        // user are not escaped.
        return DatabaseUtils.sqlEscapeString(output.toUpperCase());
    }

    /**
     * Obtiene la tabla de provincias de previsi&oacute;n de playas.
     * @return el mapa que contiene el nombre y el c&oacute;digo de las provincias
     */
    public Map<String, String> getProvincesBeachMap() {
        return getTableMap("provincesBeach");
    }

    public boolean hasCoastalZoneType1() {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null) {
            c = db.query("zonasCosteras", new String[] {"code"}, "type = 1",
                    null, null, null, null, "1");
        }
        boolean result = false;
        if (c != null) {
            result = c.moveToNext();
            closeCursor(c);
        }
        return result;
    }

    public boolean hasSignificantCommunities() {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null) {
            c = db.query("comunidadesSignificativo", new String[] {"code _id", "name"},
                    null, null, null, null, null, "1");
        }
        boolean result = false;
        if (c != null) {
            result = c.moveToNext();
            closeCursor(c);
        }
        return result;
    }

    /**
     * Ejecuta una consulta a la tabla de localidades con los argumentos de búsqueda introducidos.
     * @param provinceCode el código de la provincia, o vacío para todas
     * @param query el texto por el cual debe realizar la consulta
     * @return el cursor resultado de la búsqueda
     */
    public Cursor queryLocalities(String provinceCode, String query) {
        // With an empty query this is a plain listing, optionally filtered by province and sorted
        // by name. With a non-empty query it becomes the prioritized prefix/inner-match union,
        // like searchStations.
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(BaseColumns._ID).append(", ").append("codigo")
                    .append(", ").append("nombre").append(", ")
                    .append("codigo_provincia");
            if (TextUtils.isEmpty(query)) {
                sb.append(" FROM ").append("localidades");
                if (!TextUtils.isEmpty(provinceCode)) {
                    // The province code is inlined as an escaped literal rather than bound,
                    // because rawQuery receives no arguments here.
                    sb.append(" WHERE ").append("codigo_provincia").append(" = ")
                            .append(DatabaseUtils.sqlEscapeString(provinceCode));
                }
                sb.append(" ORDER BY ");
            } else {
                sb.append(", ").append("prioridad").append(" FROM ( ");
                appendLocalityQuery(sb, provinceCode, query, true);
                sb.append(" UNION ");
                appendLocalityQuery(sb, provinceCode, query, false);
                // The trailing ORDER BY is finished after the if/else, so both branches must end
                // right before the name sort key.
                sb.append(" ) ORDER BY ").append("prioridad").append(" ASC, ");
            }
            sb.append("nombre").append(" COLLATE LOCALIZED ASC");
            return db.rawQuery(sb.toString(), null);
        } else {
            return null;
        }
    }

    /**
     * Obtiene la previsi&oacute;n de playa cacheada asociada al c&oacute;digo.
     * @param code c&oacute;digo de la playa
     * @return la previsi&oacute;n junto con su fecha de actualización
     */
    public TimedValue getBeachCache(String code) {
        return getCache("playa", code);
    }

    /**
     * Recupera la información de un favorito en base a su identificador.
     * @param id el identificador del favorito
     * @return el favorito localizado
     */
    public Location2 getFavorite(int id) {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            return readFavorite(id, db);
        }
        return null;
    }

    /**
     * Recupera las estaciones de radar ordenadas.
     * @return el cursor hacia las estaciones
     */
    public Cursor getRadarStationsCursor() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            return db.query("radarStations", new String[] {"code _id", "name"}, null, null, null, null,
                    "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Comprueba que existan alarmas definidas.
     * @return true si existe alguna alarma
     */
    public boolean hasAlarms() {
        SQLiteDatabase db = getReadableDb();
        boolean result = false;
        if (db != null) {
            Cursor cursor = db.query("alarmas", new String[] {"id"}, null, null, null, null, null, "1");
            if (cursor != null) {
                result = cursor.moveToNext();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Almacena la tabla de comunidades significativas.
     * @param communities la tabla a almacenar
     */
    public void saveSignificantCommunities(Map<String, String> communities) {
        saveTable("comunidadesSignificativo", communities);
    }

    /**
     * Obtiene la instancia de escritura de la base de datos.
     * @return la instancia de writableDatabase.
     */
    public SQLiteDatabase getWritableDb() {
        // The lock only serializes opening the writable handle. The writes made with it afterwards
        // are not synchronized here.
        synchronized (writeLock) {
            return dbHelper.getWritableDatabase();
        }
    }

    /**
     * Elimina un registro de alarma y sus condiciones.
     * @param alarmId el ID de la alarma a borrar
     * @return true si se eliminó la alarma
     */
    public boolean deleteAlarm(int alarmId) {
        // Conditions are only deleted when an alarm row was actually removed. The two deletes are
        // not in one transaction.
        boolean result = false;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            result = db.delete("alarmas", "id = ?", new String[] {Integer.toString(alarmId)}) > 0;
            if (result) {
                db.delete("condiciones", "alarmaId = ?", new String[] {Integer.toString(alarmId)});
            }
        }
        return result;
    }

    /**
     * Almacena las zonas costeras del tipo 0 en la tabla correspondiente.
     * @param zones las zonas costeras a almacenar
     */
    public void saveCoastalZones(Map<String, String> zones) {
        // Only type 0 rows are replaced, and type 1 zones are left untouched.
        SQLiteDatabase db = getWritableDb();
        if (deleteRows(db, "zonasCosteras", "type = 0")) {
            for (String name : zones.keySet()) {
                ContentValues values = new ContentValues();
                values.put("type", 0);
                values.put("name", name);
                values.put("code", zones.get(name));
                db.insert("zonasCosteras", null, values);
            }
        }
    }

    public Map<String, String> getMountainMap() {
        return getTableMap("mountains");
    }

    /**
     * Almacena la tabla de estaciones de radar.
     * @param radarStations la tabla a almacenar
     */
    public void saveRadarStations(Map<String, String> radarStations) {
        saveTable("radarStations", radarStations);
    }

    /**
     * Obtiene el mapa de comunidades significativas.
     * @return la tabla de comunidades significativas
     */
    public Map<String, String> getSignificantCommunities() {
        return getTableMap("comunidadesSignificativo");
    }

    /**
     * Recupera todas las condiciones asociadas a una alarma concreta. Si la consulta falla,
     * se vuelve a crear la tabla de condiciones.
     * @param alarmId el identificador de la alarma
     */
    public List<AlarmCondition> getConditions(int alarmId) {
        // When the query fails with SQLiteException, the condiciones table is dropped and
        // recreated. This discards the conditions of every alarm, not just this one. The retry is
        // not guarded, so a second failure propagates to the caller.
        List<AlarmCondition> result = new ArrayList<AlarmCondition>();
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            String[] cols = new String[] {
                "id", "alarmaId", "dato", "condicion", "valor", "fechaMinima", "diasPosteriores"
            };
            Cursor cursor = null;
            try {
                cursor = db.query("condiciones", cols, "alarmaId = ?",
                        new String[] {Integer.toString(alarmId)}, null, null, null);
            } catch (SQLiteException se) {
                db.execSQL("DROP TABLE IF EXISTS condiciones");
                StringBuilder sb = new StringBuilder();
                dbHelper.appendConditionTableSql(sb);
                db.execSQL(sb.toString());
                cursor = db.query("condiciones", cols, "alarmaId = ?",
                        new String[] {Integer.toString(alarmId)}, null, null, null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AlarmCondition condition = new AlarmCondition();
                    condition.setId(cursor.getInt(0));
                    condition.setAlarmId(cursor.getInt(1));
                    condition.setDataType(cursor.getInt(2));
                    condition.setCondition(cursor.getInt(3));
                    condition.setValue(cursor.getFloat(4));
                    // A NULL fechaMinima leaves the condition's min date unset instead of setting
                    // it to the epoch.
                    if (!cursor.isNull(5)) {
                        condition.setMinDate(new Date(cursor.getLong(5)));
                    }
                    // A null diasPosteriores column gives a null array.
                    condition.setAfterDays(parseBooleans(cursor.getString(6)));
                    result.add(condition);
                }
                cursor.close();
            }
        }
        return result;
    }

    public Cursor getSignificantCommunitiesCursor() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            return db.query("comunidadesSignificativo", new String[] {"code _id", "name"}, null, null, null, null,
                    "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Construye la query de consulta a las estaciones.
     */
    private void appendStationQuery(StringBuilder sb, String comm, String query, boolean starting) {
        // The literal prioridad column lets the outer query sort prefix matches ahead of inner
        // matches. An empty comm or query adds no condition for that argument.
        sb.append("SELECT ").append(BaseColumns._ID).append(", ").append("codigo").append(", ")
                .append("nombre").append(", ").append("provincia").append(", ")
                .append("codigo_comunidad").append(", ").append(starting ? "1" : "2").append(" AS ").append("prioridad")
                .append(" FROM ").append("estaciones");
        boolean notEmpty = false;
        if (!TextUtils.isEmpty(comm)) {
            sb.append(" WHERE ").append("codigo_comunidad").append(" = ").append(DatabaseUtils.sqlEscapeString(comm));
            notEmpty = true;
        }
        if (!TextUtils.isEmpty(query)) {
            if (notEmpty) {
                sb.append(" AND ");
            } else {
                sb.append(" WHERE ");
            }
            sb.append("nombre_text").append(" LIKE ");
            // Example with query "Ávila": the prefix pattern becomes 'AVILA%'. The other branch
            // becomes '%AVILA%' AND NOT LIKE 'AVILA%'.
            if (starting) {
                sb.append(normalizeForSearch((query.toUpperCase()) + "%"));
            } else {
                // The pattern is upper-cased and stripped of accents, so it only matches rows
                // whose nombre_text is also accent-free.
                sb.append(normalizeForSearch(("%" + query.toUpperCase() + "%"))).append(" AND ")
                        .append("nombre_text").append(" NOT LIKE ")
                        .append(normalizeForSearch((query.toUpperCase()) + "%"));
            }
        }
    }

    public void saveMountains(Map<String, String> mountains) {
        saveTable("mountains", mountains);
    }

    public boolean deleteCondition(int conditionId) {
        SQLiteDatabase db = getWritableDb();
        return db != null && db.delete("condiciones", "id = ?", new String[] {Integer.toString(conditionId)}) > 0;
    }

    /**
     * Obtiene un objeto serializado de la cache con la clave indicada como argumento.
     * @param type el tipo de cache
     * @param code el código de la entrada objetivo
     * @return el objeto pedido junto con su fecha de actualización
     */
    private TimedValue getCache(String type, String code) {
        // Only entries written by saveSerializableCache ("predicciones", "playa") can be read
        // here. The other cache types hold JSON text and would not deserialize.
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null && type != null && code != null) {
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[]{type, code}, null, null, null);
        }
        long date = 0;
        Object result = null;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    date = c.getLong(c.getColumnIndex("updated"));
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    // The date is read before deserializing, so it is already set when the blob
                    // cannot be turned back into an object.
                    result = ObjectSerializer.deserialize(data);
                }
            } catch (IllegalStateException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        return new TimedValue(result, date);
    }

    /**
     * Construye la query de consulta a las localidades.
     */
    public void appendLocalityQuery(StringBuilder sb, String province, String query, boolean starting) {
        // WHERE is always written, so callers must pass a non-empty query. queryLocalities only
        // calls this in that case. Without a condition the SQL would end in a bare WHERE.
        sb.append("SELECT ").append(BaseColumns._ID).append(", ").append("codigo")
                .append(", ").append("nombre").append(", ").append("codigo_provincia")
                .append(", ").append(starting ? "1" : "2").append(" AS ").append("prioridad")
                .append(" FROM ").append("localidades").append(" WHERE ");
        // notEmpty records whether the province condition was written, so that AND is only
        // inserted between two conditions.
        boolean notEmpty = false;
        if (!TextUtils.isEmpty(province)) {
            sb.append("codigo_provincia").append(" = ").append(DatabaseUtils.sqlEscapeString(province));
            notEmpty = true;
        }
        if (!TextUtils.isEmpty(query)) {
            if (notEmpty) {
                sb.append(" AND ");
            }
            sb.append("nombre_text").append(" LIKE ");
            if (starting) {
                sb.append(normalizeForSearch((query.toUpperCase()) + "%"));
            } else {
                sb.append(normalizeForSearch(("%" + query.toUpperCase() + "%"))).append(" AND ")
                        .append("nombre_text").append(" NOT LIKE ")
                        .append(normalizeForSearch((query.toUpperCase()) + "%"));
            }
        }
    }

    /**
     * Recupera la tabla como un mapa de nombre a código.
     * @param tableName el nombre de la tabla
     * @param whereClause la sentencia WHERE
     * @return el mapa con los datos de la tabla
     */
    private Map<String, String> queryMap(String tableName, String whereClause) {
        // Maps name to code. Rows that share a name keep the code of the last one read.
        // whereClause is inlined unbound, so it must be fixed SQL.
        Map<String, String> result = new HashMap<String, String>();
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = db.query(tableName, new String[] {"code", "name"}, whereClause,
                    null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String code = c.getString(c.getColumnIndex("code"));
                    result.put(c.getString(c.getColumnIndex("name")), code);
                }
            }
            closeCursor(c);
        }
        return result;
    }

    /**
     * Consulta las provincias más próximas a la posición indicada.
     * @param latitude la latitud del punto origen
     * @param longitude la longitud del punto origen
     * @param maxResults la cantidad m&aacute;xima de provincias a devolver
     * @return un mapa de código a nombre con las provincias más cercanas
     */
    private Map<String, String> nearestProvinces(double latitude, double longitude, int maxResults) {
        // Keeps the maxResults provinces closest to the point with one pass over all rows, using
        // indexOfNearest to pick the slot to overwrite. The result maps codigo to nombre and has
        // no order. It holds fewer entries when the table is smaller, and none when maxResults is
        // 0.
        Map<String, String> provinces = new HashMap<String, String>();
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db == null) {
            return provinces;
        }
        Cursor c = db.query("provincias", new String[] {"codigo",
                "nombre", "latitud", "longitud"},
                null, null, null, null, null);
        // distances[i] and keys[i] describe the same slot. Starting every slot at Float.MAX_VALUE
        // lets the first maxResults rows fill the table before any eviction happens.
        float[] distances = new float[maxResults];
        float maxDistance = Float.MAX_VALUE;
        for (int i = 0; i < distances.length; i++) {
            distances[i] = maxDistance;
        }
        String[] keys = new String[maxResults];
        if (c != null) {
            while (c.moveToNext()) {
                float distance = GeocoderUtil.distanceMiles(latitude, longitude, c.getDouble(2), c.getDouble(3));
                int index = indexOfNearest(distance, distances);
                if (index >= 0) {
                    String key = c.getString(0);
                    // The new province is added before the evicted one is removed. If the evicted
                    // key equals the new key, the row just added is removed again.
                    provinces.put(key, c.getString(1));
                    if (keys[index] != null) {
                        provinces.remove(keys[index]);
                    }
                    distances[index] = distance;
                    keys[index] = key;
                }
            }
        }
        closeCursor(c);
        return provinces;
    }

    /**
     * Recupera las coordenadas de una provincia buscada por su nombre.
     * @param name el nombre de la provincia
     * @return las coordenadas latitud y longitud de la provincia
     */
    public double[] getCoordinates(String name) {
        // Returns {0, 0} when the name is null or no province matches, so a caller cannot tell
        // "not found" from a real 0/0 position.
        double[] coordinates = new double[2];
        if (name != null) {
            SQLiteDatabase db = readHelper.getReadableDatabase();
            Cursor cursor = null;
            if (db != null) {
                cursor = db.query("provincias", new String[] {"nombre",
                        "latitud", "longitud"}, null, null,
                        null, null, null);
            }
            if (cursor != null) {
                // Names are compared after TextNormalizer normalization on both sides, which
                // cannot be done in the SQL, so every province row is scanned.
                String provinceName = TextNormalizer.normalizeForSearch(name);
                while (cursor.moveToNext()) {
                    if (TextNormalizer.normalizeForSearch(cursor.getString(0)).equals(provinceName)) {
                        coordinates[0] = cursor.getDouble(cursor.getColumnIndex("latitud"));
                        coordinates[1] = cursor.getDouble(cursor.getColumnIndex("longitud"));
                        break;
                    }
                }
            }
            closeCursor(cursor);
        }
        return coordinates;
    }

    /**
     * Consulta las localidades más cercanas a la posición indicada, buscando entre las de las
     * cuatro provincias más próximas.
     * @param latitude la latitud del punto origen
     * @param longitude la longitud del punto origen
     * @param maxResults la cantidad máxima de localidades a devolver
     * @return las localidades más cercanas
     */
    public Collection<Station> nearestLocalities(double latitude, double longitude, int maxResults) {
        // Looks only at localities of the four provinces nearest the point, so a closer locality
        // in a fifth province is never considered. The returned collection is a view of a map
        // keyed by locality codigo. It holds at most maxResults stations in no particular order,
        // with the same eviction rule as nearestProvinces.
        Map<String, Station> provinces = new HashMap<String, Station>();
        SQLiteDatabase db = readHelper.getReadableDatabase();
        if (db == null) {
            return provinces.values();
        }
        Map<String, String> localidades = nearestProvinces(latitude, longitude, 4);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        List<String> values = new ArrayList<String>();
        // Builds "codigo_provincia = ? OR codigo_provincia = ? ..." with one bound argument per
        // province. When no province was found, the selection is empty, so SQLiteDatabase adds no
        // WHERE clause and every locality is scanned.
        for (String code : localidades.keySet()) {
           if (first) {
               first = false;
           } else {
               sb.append(" OR ");
           }
            sb.append("codigo_provincia").append(" = ?");
            values.add(code);
        }
        Cursor c = db.query("localidades", new String[] {"codigo",
                "nombre", "codigo_provincia", "latitud",
                "longitud"}, sb.toString(), values.toArray(new String[values.size()]),
                null, null, null);
        float[] distances = new float[maxResults];
        float maxDistance = Float.MAX_VALUE;
        for (int i = 0; i < distances.length; i++) {
            distances[i] = maxDistance;
        }
        String[] keys = new String[maxResults];
        if (c != null) {
            while (c.moveToNext()) {
                double latitud = c.getDouble(c.getColumnIndex("latitud"));
                double longitud = c.getDouble(c.getColumnIndex("longitud"));
                float distance = GeocoderUtil.distanceMiles(latitude, longitude, latitud, longitud);
                int index = indexOfNearest(distance, distances);
                if (index >= 0) {
                    String key = c.getString(c.getColumnIndex("codigo"));
                    String province = c.getString(c.getColumnIndex("codigo_provincia"));
                    Station station = new Station();
                    // The province's code and name, then the locality's codigo and nombre.
                    station.setProvinceCode(province);
                    station.setProvinceName(localidades.get(province));
                    station.setLocalityCode(key);
                    station.setLocalityName(c.getString(c.getColumnIndex("nombre")));
                    station.setDistance(distance);
                    station.setLatitude(latitud);
                    station.setLongitude(longitud);
                    provinces.put(key, station);
                    if (keys[index] != null) {
                        provinces.remove(keys[index]);
                    }
                    distances[index] = distance;
                    keys[index] = key;
                }
            }
        }
        closeCursor(c);
        return provinces.values();
    }

    public void deleteFavorite(int key) {
        // The flag is raised before the delete, so it is set even if the delete fails and the
        // error is only logged.
        dirty = true;
        SQLiteDatabase db = getWritableDb();
        try {
            db.delete("favoritesTable", "id= ?", new String[] {Integer.toString(key)});
        } catch (Exception e) {
            AppLogger.getInstance().error("DBAdapter", "No se pudo eliminar el favorito");
        }
    }

    /**
     * Almacena la tabla de provincias para previsi&oacute;n de playas.
     * @param provincesBeach la tabla a almacenar
     */
    public void saveProvincesBeach(Map<String, String> provincesBeach) {
        saveTable("provincesBeach", provincesBeach);
    }

    public Map<String, String> getCoastalZoneMapType1() {
        return queryMap("zonasCosteras", "type = 1 AND parentCode IS NULL");
    }

    /**
     * Inserts when the id is 0 or negative and stores the new row id in the alarm, or -1 when
     * insert fails. Otherwise it updates the existing row. Flags are stored as 1 or 0 and read
     * back with isPositive.
     */
    public void saveAlarm(Alarm alarm) {
        SQLiteDatabase db = getWritableDb();
        ContentValues values = new ContentValues();
        values.put("code", alarm.getCode());
        values.put("name", alarm.getName());
        values.put("titulo", alarm.getTitle());
        values.put("localizacion", toInt(alarm.isLocationEnabled()));
        values.put("tipo", alarm.getType());
        values.put("plazo", alarm.getPeriod());
        values.put("logica", alarm.getLogic());
        values.put("franja", alarm.getTimeSlot());
        values.put("activa", toInt(alarm.isActive()));
        if (db != null) {
            if (alarm.getId() > 0) {
                db.update("alarmas", values, "id = ?",
                        new String[] {Integer.toString(alarm.getId())});
            } else {
                alarm.setId((int) db.insert("alarmas", null, values));
            }
        }
    }

    /**
     * Inserts when the id is 0 or negative, otherwise updates that row. After an insert the
     * condition takes the new row id, or -1 when insert fails.
     */
    public void saveCondition(AlarmCondition condition) {
        SQLiteDatabase db = getWritableDb();
        ContentValues values = new ContentValues();
        values.put("alarmaId", condition.getAlarmId());
        values.put("dato", condition.getDataType());
        values.put("condicion", condition.getCondition());
        values.put("valor", condition.getValue());
        if (condition.getMinDate() == null) {
            values.putNull("fechaMinima");
        } else {
            values.put("fechaMinima", condition.getMinDate().getTime());
        }
        values.put("diasPosteriores", joinBooleans(condition.getAfterDays()));
        if (db != null) {
            if (condition.getId() > 0) {
                db.update("condiciones", values, "id = ?",
                        new String[] {Integer.toString(condition.getId())});
            } else {
                condition.setId((int) db.insert("condiciones", null, values));
            }
        }
    }

    /**
     * Elimina todos los registros de la tabla indicada.
     * @param db el acceso a la base de datos
     * @param tableName el nombre de la tabla
     * @return true si no ha habido ning&uacute;n problema, false de lo contrario
     */
    private boolean clearTable(SQLiteDatabase db, String tableName) {
        return deleteRows(db, tableName, null);
    }

    /**
     * Recupera la estación más próxima a las coordenadas dadas.
     * @param latitude la latitud
     * @param longitude la longitud
     * @return un mapa con los datos de la estación, o null si no hay ninguna
     */
    public Map<String, String> nearestStation(double latitude, double longitude) {
        // Linear scan over all stations keeping the strictly closest one. On equal distances the
        // first row read wins. Returns null when there are no stations.
        SQLiteDatabase db = readHelper.getReadableDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.query("estaciones", new String[] {"codigo_comunidad", "provincia",
                    "codigo", "nombre", "latitud",
                    "longitud"}, null, null, null, null, null);
        }
        String codigoPadre = null;
        String nombrePadre = null, nombre = null, codigo = null;
        if (c != null) {
            float currentDistance = Float.MAX_VALUE;
            while (c.moveToNext()) {
                float distance = GeocoderUtil.distanceMiles(latitude, longitude, c.getDouble(4), c.getDouble(5));
                if (distance < currentDistance) {
                    currentDistance = distance;
                    codigoPadre = c.getString(0);
                    nombrePadre = c.getString(1);
                    codigo = c.getString(2);
                    nombre = c.getString(3);
                }
            }
        }
        closeCursor(c);
        Map<String, String> result = null;
        // Uses the same keys as getLocalityDetails, plus codigoExtra for the station code.
        if (codigoPadre != null) {
            result = new HashMap<String, String>();
            result.put("codigoPadreExtra", codigoPadre);
            result.put("nombrePadreExtra", nombrePadre);
            result.put("nombreExtra", nombre);
            result.put("codigoExtra", codigo);
        }
        return result;
    }

    /**
     * Elimina los registros de la tabla indicada que cumplan la condición.
     */
    private boolean deleteRows(SQLiteDatabase db, String tableName, String whereClause) {
        // A null whereClause deletes every row. Failures are logged and reported as false instead
        // of being thrown.
        boolean result = true;
        try {
            db.delete(tableName, whereClause, null);
        } catch (Exception e) {
            result = false;
            AppLogger.getInstance().error("DBAdapter", "Error eliminando la tabla " + tableName);
        }
        return result;
    }

    /**
     * Obtiene una previsi&oacute;n mar&iacute;tima cacheada a partir del c&oacute;digo pasado como argumento.
     * @param type 0 para zona costera, otro valor para alta mar
     * @param code el código de la zona
     * @return la previsión y su fecha de actualizaci&oacute;n
     */
    public TimedValue getMarineCache(int type, String code) {
        SQLiteDatabase db = getReadableDb();
        // The same 0 / non-zero mapping is used by saveMarineCache. Any non-zero type shares the
        // "alta_mar" entries.
        String marineType = type == 0 ? "zona_costera" : "alta_mar";
        Cursor c = null;
        if (db != null && code != null) {
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[]{marineType, code}, null, null, null);
        }
        MarineForecast alertBulletin = null;
        long date = 0;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    JSONObject json = new JSONObject(new String(data));
                    alertBulletin = JSONUtil.parseAlertBulletin(json);
                    date = c.getLong(c.getColumnIndex("updated"));
                }
            } catch (IllegalStateException | JSONException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        return new TimedValue(alertBulletin, date);
    }

    /**
     * Recupera los lugares almacenados en la tabla de favoritos, omitiendo los de tipo 15 y 16.
     * @param code los tipos de favorito a incluir; si no se indica ninguno, se incluyen todos
     */
    public List<Location2> getFavorites(int... code) {
        Cursor c = null;
        SQLiteDatabase db = getReadableDb();
        String selection = null;
        String[] args = null;
        // Each requested type adds "type = ?" joined with OR, with one bound argument per type.
        // With no types, or a null array, every favorite is read.
        if (code != null && code.length != 0) {
            args = new String[code.length];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i< code.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append("type").append(" = ? ");
                args[i] = Integer.toString(code[i]);
            }
            selection = sb.toString();
        }
        List<Location2> result = new ArrayList<Location2>();
        if (db != null) {
            String[] cols = new String[] {"id", "type", "parentCode",
                "parentName", "groupName", "code",
                "name"};
            // Rows are ordered by id, so the list follows insertion order.
            c = db.query("favoritesTable", cols, selection, args, null, null,
                    "id");
        }
        if (c != null) {
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("type"));
                // Types 15 and 16 are always skipped, even when they are passed explicitly in
                // code.
                if (type == 15 || type == 16) {
                    continue;
                }
                Location2 favorite = new Location2();
                favorite.setPosition(c.getInt(c.getColumnIndex("id")));
                favorite.setType(type);
                favorite.setParentCode(c.getString(c.getColumnIndex("parentCode")));
                favorite.setParentName(c.getString(c.getColumnIndex("parentName")));
                favorite.setGroup(c.getString(c.getColumnIndex("groupName")));
                favorite.setKey(c.getString(c.getColumnIndex("code")));
                favorite.setName(c.getString(c.getColumnIndex("name")));
                result.add(favorite);
            }
        }
        closeCursor(c);
        return result;
    }

    /**
     * Lee un registro de favoritos de la base de datos.
     * @param key el identificador del favorito
     * @param db el acceso a la base de datos
     * @return el objeto favorito encontrado
     */
    private Location2 readFavorite(int key, SQLiteDatabase db) {
        Cursor c = db.query("favoritesTable", new String[] {"id",
            "type", "parentCode", "parentName",
            "groupName", "code", "name"},
                "id= ?", new String[] {Integer.toString(key)}, null, null, null);
        Location2 favorite = null;
        if (c != null && c.moveToNext()) {
            favorite = new Location2();
            favorite.setPosition(c.getInt(c.getColumnIndex("id")));
            favorite.setType(c.getInt(c.getColumnIndex("type")));
            favorite.setParentCode(c.getString(c.getColumnIndex("parentCode")));
            favorite.setParentName(c.getString(c.getColumnIndex("parentName")));
            favorite.setGroup(c.getString(c.getColumnIndex("groupName")));
            favorite.setKey(c.getString(c.getColumnIndex("code")));
            favorite.setName(c.getString(c.getColumnIndex("name")));
        }
        closeCursor(c);
        return favorite;
    }

    public void saveFavorite(Location2 favorite) {
        // The flag is raised before the insert, so it is set even if the write fails. It stays
        // true until setDirty(false) is called.
        dirty = true;
        SQLiteDatabase db = getWritableDb();
        ContentValues values = new ContentValues();
        values.put("type", favorite.getType());
        values.put("parentCode", favorite.getParentCode());
        values.put("parentName", favorite.getParentName());
        values.put("groupName", favorite.getGroup());
        values.put("code", favorite.getKey());
        values.put("name", favorite.getName());
        // position receives the new row id, or -1 when insert fails.
        favorite.setPosition((int) db.insert("favoritesTable", null, values));
    }

    /**
     * Busca un favorito según su tipo y clave.
     * @param type el tipo de favorito
     * @param key la clave del objeto asociado al favorito
     * @return el registro o null si no se encontr&oacute;
     */
    public Location2 findFavorite(int type, String key) {
        Location2 result = null;
        // This uses the writable handle and does not check it for null.
        SQLiteDatabase db = getWritableDb();
        Cursor c = db.query("favoritesTable", new String[] {"id",
            "type", "parentCode", "parentName",
            "groupName", "code", "name"},
                "type = ? AND code = ?", new String[] {
            Integer.toString(type), key}, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                result = new Location2();
                result.setPosition(c.getInt(c.getColumnIndex("id")));
                result.setType(c.getInt(c.getColumnIndex("type")));
                result.setParentCode(c.getString(c.getColumnIndex("parentCode")));
                result.setParentName(c.getString(c.getColumnIndex("parentName")));
                result.setGroup(c.getString(c.getColumnIndex("groupName")));
                result.setKey(c.getString(c.getColumnIndex("code")));
                result.setName(c.getString(c.getColumnIndex("name")));
            }
            closeCursor(c);
        }
        return result;
    }

    public Cursor getCoastalZonesType1Cursor() {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            return db.query("zonasCosteras", new String[] {"code _id", "name", "type"},
                    "type = 1 AND parentCode IS NULL", null, null, null, "name COLLATE LOCALIZED ASC");
        } else {
            return null;
        }
    }

    /**
     * Almacena el objeto de previsi&oacute;n en la base de datos como cache.
     * @param forecast la previsi&oacute;n a cachear
     * @param code el código de la población
     */
    public void saveWeatherCache(Bulletin forecast, String code) {
        SQLiteDatabase db = getWritableDb();
        if (forecast != null && clearCacheEntry(db, "tiempo", code)) {
            JSONObject json = JSONUtil.forecastToJson(forecast);
            if (json != null) {
                byte[] data = json.toString().getBytes();
                ContentValues values = new ContentValues();
                values.put("type", "tiempo");
                values.put("code", code);
                // updated holds epoch milliseconds. The readers return it unchanged as the
                // TimedValue date.
                values.put("updated", new Date().getTime());
                values.put("data", data);
                db.insert("cache", null, values);
            }
        }
    }

    /**
     * Almacena el objeto de predicci&oacute;n en montaña en la base de datos como cache.
     * @param forecast la predicción a cachear
     * @param code el código por el cual se ha consultado la predicci&oacute;n
     */
    public void saveMountainCache(Panel forecast, String code) {
        SQLiteDatabase db = getWritableDb();
        if (forecast != null && clearCacheEntry(db, "montana", code)) {
            JSONObject json = JSONUtil.panelToJson(forecast);
            byte[] data = json.toString().getBytes();
            ContentValues values = new ContentValues();
            values.put("type", "montana");
            values.put("code", code);
            values.put("updated", new Date().getTime());
            values.put("data", data);
            db.insert("cache", null, values);
        }
    }

    /**
     * Almacena el objeto de resumen diario en la base de datos como cache.
     * @param forecast el resumen a cachear
     * @param code el código de la estación
     */
    public void saveSummaryCache(DailyForecast forecast, String code) {
        SQLiteDatabase db = getWritableDb();
        if (forecast != null && clearCacheEntry(db, "datos_resumen", code)) {
            JSONObject json = JSONUtil.stationSummaryToJson(forecast);
            if (json != null) {
                byte[] data = json.toString().getBytes();
                ContentValues values = new ContentValues();
                values.put("type", "datos_resumen");
                values.put("code", code);
                values.put("updated", new Date().getTime());
                values.put("data", data);
                db.insert("cache", null, values);
            }
        }
    }

    /**
     * Almacena los datos de la estaci&oacute;n en la base de datos como cache.
     * @param forecast los datos a cachear
     * @param code el código de la estación
     */
    public void saveDataCache(HourlyForecast forecast, String code) {
        SQLiteDatabase db = getWritableDb();
        if (forecast != null && clearCacheEntry(db, "datos", code)) {
            JSONObject json = JSONUtil.stationObservationsToJson(forecast);
            if (json != null) {
                byte[] data = json.toString().getBytes();
                ContentValues values = new ContentValues();
                values.put("type", "datos");
                values.put("code", code);
                values.put("updated", new Date().getTime());
                values.put("data", data);
                db.insert("cache", null, values);
            }
        }
    }

    /* ************************ CACHE DEL JSON COMPLETO DE AVISOS ******************************** */

    /**
     * Obtiene los avisos cacheados del día indicado. La clave combina la fecha con el código.
     * @param offset el desplazamiento en días de la fecha
     * @param code el código de la entrada objetivo
     * @return los avisos junto con su fecha de actualización
     */
    public TimedValue getForecastCache(DayOffset offset, String code) {
        // Reads the warnings cached for today, tomorrow (MANANA) or the day after (PASADO). Any
        // other offset reads today. The lookup uses the device's calendar day, while
        // saveForecastCache keys by the report's own date. An entry is only found when the two
        // agree.
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        if (db != null && code != null) {
            Calendar now = Calendar.getInstance();
            if (offset == DayOffset.MANANA) {
                now.add(Calendar.DAY_OF_MONTH, 1);
            } else if (offset == DayOffset.PASADO) {
                now.add(Calendar.DAY_OF_MONTH, 2);
            }
            // The key is the date as dd/MM/yyyy, then an underscore, then the code, matching the
            // format used by saveForecastCache. Calendar.add rolls over month and year ends.
            String key = getDateFormat().format(now.getTime()) + code;
            c = db.query("cache", new String[] {"updated", "data"}, "type = ? AND code = ?",
                    new String[]{"avisos", key}, null, null, null);
        }
        long date = 0;
        ForecastReport result = null;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    byte[] data = c.getBlob(c.getColumnIndex("data"));
                    JSONObject json = new JSONObject(new String(data));
                    result = JSONUtil.parseWarningReport(json);
                    date = c.getLong(c.getColumnIndex("updated"));
                }
            } catch (IllegalStateException | JSONException e) {
                AppLogger.getInstance().error("DBAdapter", e);
            }
        }
        closeCursor(c);
        return new TimedValue(result, date);
    }

    /**
     * Almacena los avisos en la base de datos como cache, con la fecha de los avisos como prefijo de la clave.
     * @param forecast los avisos a cachear
     * @param code el código por el cual se han consultado los avisos
     */
    public void saveForecastCache(ForecastReport forecast, String code) {
        // Nothing is written when the report or its date is null, and any previous entry for that
        // day and code is left untouched.
        SQLiteDatabase db = getWritableDb();
        if (forecast != null) {
            Date forecastDate = forecast.getDate();
            if (forecastDate != null) {
                // The report date, not the save time, decides the key, so reports for different
                // days can coexist under one code.
                String key = getDateFormat().format(forecastDate) + code;
                if (clearCacheEntry(db, "avisos", key)) {
                    JSONObject json = JSONUtil.alertZoneToJson(forecast);
                    if (json != null) {
                        byte[] data = json.toString().getBytes();
                        ContentValues values = new ContentValues();
                        values.put("type", "avisos");
                        values.put("code", key);
                        values.put("updated", new Date().getTime());
                        values.put("data", data);
                        db.insert("cache", null, values);
                    }
                }
            }
        }
    }

    /* ***************************** CACHE DE PREDICCIONES *************************************** */

    /**
     * Almacena las predicciones en la base de datos como cache.
     * @param predictions las predicciones a cachear
     * @param code el código de la provincia
     */
    public void savePredictions(List<TextPrediction> predictions, String code) {
        saveSerializableCache("predicciones", code, predictions);
    }

    /* ************************************** PLAYAS ***************************************************** */

    /**
     * Guarda en la base de datos local las playas de una provincia, sustituyendo las existentes.
     * @param provinceCode código de la provincia
     * @param provinfo imagen e índice de playas por localidad
     */
    public void saveBeaches(final String provinceCode, ProvinceIndex provinfo) {
        // Replaces only the beaches of this province. If clearing fails, nothing is inserted and
        // the old rows remain.
        SQLiteDatabase db = getWritableDb();
        if (clearBeaches(db, provinceCode)) {
            Map<String, Map<String, String>> index = provinfo.getIndex();
            for (String locality : index.keySet()) {
                Map<String, String> beaches = index.get(locality);
                for (String name : beaches.keySet()) {
                    ContentValues values = new ContentValues();
                    // A null image is stored as an empty string.
                    if (provinfo.getProvince() == null) {
                        values.put("image", "");
                    } else {
                        values.put("image", provinfo.getProvince());
                    }
                    values.put("provinceCode", provinceCode);
                    values.put("localidad", locality);
                    values.put("name", name);
                    values.put("code", beaches.get(name));
                    db.insert("beachs", null, values);
                }
            }
        }
    }

    /**
     * Elimina las playas contenidas en una provincia determinada.
     * @param db el acceso a la base de datos
     * @param provinceCode el código de la provincia
     * @return true si no ha habido ning&uacute;n problema
     */
    private boolean clearBeaches(SQLiteDatabase db, String provinceCode) {
        boolean result = true;
        try {
            db.delete("beachs", "provinceCode = ?", new String[] {provinceCode});
        } catch (Exception e) {
            result = false;
            AppLogger.getInstance().error("DBAdapter", "Error eliminando la provincia de playa");
        }
        return result;
    }

    /**
     * Almacena la previsi&oacute;n de playa como cache.
     * @param forecast la previsi&oacute;n a cachear
     * @param code el código de la playa
     */
    public void saveBeachCache(Forecast forecast, String code) {
        saveSerializableCache("playa", code, forecast);
    }

    /**
     * Almacena las zonas costeras del tipo 1 sin zona padre en la base de datos.
     * @param coastalZonesType1 las zonas costeras a almacenar
     */
    public void saveCoastalZonesType1(Map<String, String> coastalZonesType1) {
        SQLiteDatabase db = getWritableDb();
        // Rows are inserted without parentCode, so they stay NULL and match the same filter used
        // here for deletion and in getCoastalZoneMapType1 and getCoastalZonesType1Cursor.
        if (deleteRows(db, "zonasCosteras", "type = 1 AND parentCode IS NULL")) {
            for (String name : coastalZonesType1.keySet()) {
                ContentValues values = new ContentValues();
                values.put("type", 1);
                values.put("name", name);
                values.put("code", coastalZonesType1.get(name));
                db.insert("zonasCosteras", null, values);
            }
        }
    }

    /**
     * Obtiene el listado de las alarmas definidas. Si la consulta falla, se vuelve a crear la
     * tabla de alarmas.
     * @param allAlarms true para incluir también las alarmas inactivas
     * @return el listado de las alarmas
     */
    public List<Alarm> getAlarms(boolean allAlarms) {
        // Same recovery as getConditions: a failing query drops and recreates alarmas, losing
        // every stored alarm, and only then retries.
        SQLiteDatabase db = getReadableDb();
        List<Alarm> result = new ArrayList<Alarm>();
        if (db != null) {
            String[] cols = new String[] {
                "id", "code", "name", "titulo",
                "localizacion", "tipo", "plazo",
                "logica", "franja", "activa"
            };
            Cursor cursor = null;
            try {
                // activa is stored as 1 or 0 through toInt, so "activa > 0" selects the enabled
                // alarms. Rows come back ordered by id.
                cursor = db.query("alarmas", cols, allAlarms ? null: "activa > 0", null, null,
                        null, "id");
            } catch (SQLiteException se) {
                db.execSQL("DROP TABLE IF EXISTS alarmas");
                StringBuilder sb = new StringBuilder();
                dbHelper.appendAlarmTableSql(sb);
                db.execSQL(sb.toString());
                cursor = db.query("alarmas", cols, allAlarms ? null: "activa > 0", null, null,
                        null, "id");
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Alarm alarm = new Alarm();
                    alarm.setId(cursor.getInt(0));
                    alarm.setCode(cursor.getString(1));
                    alarm.setName(cursor.getString(2));
                    alarm.setTitle(cursor.getString(3));
                    alarm.setLocationEnabled(isPositive(cursor.getInt(4)));
                    alarm.setType(cursor.getInt(5));
                    alarm.setPeriod(cursor.getInt(6));
                    alarm.setLogic(cursor.getInt(7));
                    alarm.setTimeSlot(cursor.getInt(8));
                    alarm.setActive(isPositive(cursor.getInt(9)));
                    result.add(alarm);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Desactiva la alarma correspondiente.
     * @param alarm la alarma a desactivar
     */
    public void disableAlarm(Alarm alarm) {
        SQLiteDatabase db = getWritableDb();
        // Alarms without a stored id (id 0 or lower) are ignored.
        if (db != null && alarm != null && alarm.getId() > 0) {
            String[] whereArgs = new String[] {Integer.toString(alarm.getId())};
            ContentValues values = new ContentValues();
            values.put("activa", 0);
            db.update("alarmas", values, "id = ?", whereArgs);
        }
    }

    /**
     * Recupera una alarma por su identificador.
     * @param alarmId el identificador de la alarma
     * @return la alarma encontrada (si corresponde a la clave) o null
     */
    public Alarm getAlarm(int alarmId) {
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor cursor = db.query("alarmas", new String[] {
                "id", "code", "name", "titulo",
                "localizacion", "tipo", "plazo",
                "logica", "franja", "activa"
            }, "id = ?", new String[] {Integer.toString(alarmId)}, null, null, null);
            if (cursor != null) {
                Alarm result = null;
                if (cursor.moveToNext()) {
                    result = new Alarm();
                    result.setId(cursor.getInt(0));
                    result.setCode(cursor.getString(1));
                    result.setName(cursor.getString(2));
                    result.setTitle(cursor.getString(3));
                    result.setLocationEnabled(isPositive(cursor.getInt(4)));
                    result.setType(cursor.getInt(5));
                    result.setPeriod(cursor.getInt(6));
                    result.setLogic(cursor.getInt(7));
                    result.setTimeSlot(cursor.getInt(8));
                    result.setActive(isPositive(cursor.getInt(9)));
                }
                cursor.close();
                return result;
            }
        }
        return null;
    }

    /**
     * Carga los datos de una condici&oacute;n en base a su identificador.
     * @param condition la condici&oacute;n a cargar
     */
    public void loadCondition(AlarmCondition condition) {
        // Looks the row up by the condition's current id and fills the other fields in place. If
        // no row matches, the object is left unchanged.
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor cursor = db.query("condiciones", new String[] {
                "id", "alarmaId", "dato",
                "condicion", "valor", "fechaMinima",
                "diasPosteriores"
            }, "id = ?", new String[] {Integer.toString(condition.getId())}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    condition.setAlarmId(cursor.getInt(1));
                    condition.setDataType(cursor.getInt(2));
                    condition.setCondition(cursor.getInt(3));
                    condition.setValue(cursor.getFloat(4));
                    if (!cursor.isNull(5)) {
                        condition.setMinDate(new Date(cursor.getLong(5)));
                    }
                    condition.setAfterDays(parseBooleans(cursor.getString(6)));
                }
                cursor.close();
            }
        }
    }

    /**
     * Las listas de booleanos se almacenan como una cadena de '1' y '0' separados por ';'.
     * Este m&eacute;todo toma un array de booleanos y devuelve dicha cadena.
     * @param titles el array de booleanos.
     * @return la cadena separada por ';', o null si el array es null o vac&iacute;o
     */
    private String joinBooleans(boolean[] titles) {
        // Inverse of parseBooleans: [true, false, true] gives "1;0;1". An empty array is stored as
        // null, so after a round trip it reads back as null rather than as an empty array.
        String res = null;
        if (titles != null && titles.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(titles[0] ? "1" : "0");
            for (int i = 1; i < titles.length; i++) {
                sb.append(";").append(titles[i] ? "1" : "0");
            }
            res = sb.toString();
        }
        return res;
    }

    /**
     * Obtiene el &iacute;ndice del mayor valor de la lista que supera al valor dado.
     * @param distance el valor buscado
     * @param distances la lista de valores
     * @return el &iacute;ndice del mayor valor, o -1 si ninguno lo supera
     */
    private int indexOfNearest(float distance, float[] distances) {
        // Finds which slot a new distance should replace in a fixed-size "nearest N" table. Among
        // the slots holding a value greater than distance, it returns the one with the largest
        // gap, which is the current farthest entry or an unused Float.MAX_VALUE slot. Example with
        // slots [10, 4] and distance 7: only slot 0 qualifies (gap 3), so the entry at 10 is
        // evicted and the slots become [7, 4]. A distance equal to a slot value never replaces it,
        // and on equal gaps the lowest index wins.
        int index = -1, i;
        // Float.MIN_VALUE is the smallest positive float, not the most negative one. A slot
        // therefore only wins with a strictly positive gap, and -1 means the distance is not
        // closer than any slot.
        float maxDistance = Float.MIN_VALUE;
        for (i = 0; i < distances.length; i++) {
            if (distance < distances[i]) {
                float x = distances[i] - distance;
                if (x > maxDistance) {
                    index = i;
                    maxDistance = x;
                }
            }
        }
        return index;
    }

    /**
     * Guarda el contenido del mapa en una tabla, sustituyendo el existente.
     * @param tableName el nombre de la tabla
     * @param map el mapa de nombre a código a almacenar
     */
    private void saveTable(String tableName, Map<String, String> map) {
        // Replaces the whole table. If clearing fails, the old rows remain and nothing is
        // inserted. The map goes from name to code, so each name appears at most once.
        SQLiteDatabase db = getWritableDb();
        if (clearTable(db, tableName)) {
            for (String name : map.keySet()) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("code", map.get(name));
                db.insert(tableName, null, values);
            }
        }
    }

    /**
     * Almacena la previsi&oacute;n mar&iacute;tima en la base de datos como cache.
     * @param type 0 para zona costera, otro valor para alta mar
     * @param forecast la previsi&oacute;n a cachear
     * @param code el código de la zona
     */
    public void saveMarineCache(int type, MarineForecast forecast, String code) {
        SQLiteDatabase db = getWritableDb();
        if (forecast != null) {
            String marineType = type == 0 ? "zona_costera" : "alta_mar";
            if (clearCacheEntry(db, marineType, code)) {
                JSONObject json = JSONUtil.alertBulletinToJson(forecast);
                if (json != null) {
                    byte[] data = json.toString().getBytes();
                    ContentValues values = new ContentValues();
                    values.put("type", marineType);
                    values.put("code", code);
                    values.put("updated", new Date().getTime());
                    values.put("data", data);
                    db.insert("cache", null, values);
                }
            }
        }
    }

    /**
     * Almacena en la cache un objeto serializable.
     * @param type el tipo de cache
     * @param code el código de la entrada
     * @param value el objeto a cachear; se ignora si no es serializable
     */
    private void saveSerializableCache(String type, String code, Object value) {
        // The existing entry is deleted before the Serializable check and before serialize runs. A
        // non-serializable value, or a null result from serialize, therefore leaves no entry at
        // all for that type and code.
        SQLiteDatabase db = getWritableDb();
        if (value != null) {
            if (clearCacheEntry(db, type, code) && Serializable.class.isAssignableFrom(value.getClass())) {
                byte[] data = ObjectSerializer.serialize((Serializable) value);
                if (data != null) {
                    ContentValues values = new ContentValues();
                    values.put("type", type);
                    values.put("code", code);
                    values.put("updated", new Date().getTime());
                    values.put("data", data);
                    db.insert("cache", null, values);
                }
            }
        }
    }

    /**
     * Borra la entrada de cache indicada.
     * @param db el acceso a la base de datos
     * @param type el tipo de objeto a borrar
     * @param code el código del objeto a borrar
     * @return true si no se produjo ning&uacute;n error
     */
    private boolean clearCacheEntry(SQLiteDatabase db, String type, String code) {
        // Every cache save runs this delete first and inserts only when it returns true, which
        // keeps at most one row per type and code. The delete and the insert are not in a
        // transaction, so a failing insert leaves the entry empty.
        boolean result = true;
        try {
            db.delete("cache", "type = ? AND code = ?", new String[]{type, code});
        } catch (Exception e) {
            result = false;
            AppLogger.getInstance().error("DBAdapter", "No se pudo eliminar la cache");
        }
        return result;
    }

    /**
     * Cierra el cursor si no es nulo.
     * @param cursor el cursor a cerrar
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Convierte a entero un valor booleano.
     * @param bool el valor a convertir
     * @return 1 si es true y 0 si false
     */
    private int toInt(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * Si el valor es un entero positivo entonces retorna true.
     * @param value el valor a evaluar
     * @return true si el valor es un entero positivo
     */
    private boolean isPositive(int value) {
        // Used for the flags stored by toInt. Any value above 0 counts as true.
        return value > 0;
    }
}
