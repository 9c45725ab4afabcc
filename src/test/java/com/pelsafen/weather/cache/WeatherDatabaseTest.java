/*
 * Tests WeatherDatabase in two parts. The first covers lookups in the reference data: communities,
 * provinces, towns and stations found by code, by text and by position. The second is a set of
 * round trips that save each cached object type under a key and read it back through the matching
 * getter's TimedValue. setUp resets the databases before each test, so saved caches and favourites
 * never carry over. The counts and codes asserted here pin the reference data's contents, so
 * editing that data means updating these numbers.
 */
package com.pelsafen.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import app.forecast.bulletin.ForecastText;
import app.forecast.bulletin.Panel;
import app.forecast.readings.Period;
import app.forecast.readings.Reading;
import app.weather.catalog.DayOffset;
import app.weather.model.DailyForecast;
import app.weather.model.DailySummary;
import app.weather.model.Forecast;
import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;
import app.weather.model.HourlyForecast;
import app.weather.model.MarineForecast;
import app.weather.model.TextPrediction;
import app.weather.model.WeatherDetail;
import app.weather.model.WeatherObservation;

import com.pelsafen.weather.TestDatabases;
import com.pelsafen.weather.location.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeatherDatabaseTest {

    private WeatherDatabase db;

    @Before
    public void setUp() {
        TestDatabases.reset();
        db = WeatherDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Drains the cursor from its current position, reads the named column of each row as a string
     * and closes the cursor. Callers pass fresh cursors, so every row is collected.
     * getColumnIndexOrThrow fails fast if the column is missing.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    @Test
    public void referenceDatabaseListsCommunitiesAndProvinces() {
        // Communities come back in name order, so Andalucía is first of the 19.
        List<String> communities = column(db.getCommunitiesCursor(), "nombre");
        assertEquals(19, communities.size());
        assertEquals("Andalucía", communities.get(0));
        assertEquals(52, column(db.getProvincesCursor(), "codigo").size());
        assertEquals("Comunidad de Madrid", db.getCommunityName("mad"));
        // Town codes end in an id whose first two digits are the province: madrid-id28079 belongs
        // to province 28.
        assertTrue(db.hasProvinceCode("28", "madrid-id28079"));
        assertEquals(4, db.getProvinceNamesByCommunity("cat").size());
        // Lookup is by the upper-case unaccented name. Element 0 of the returned array is compared
        // to a latitude of 36.84.
        double[] coordinates = db.getCoordinates("ALMERIA");
        assertEquals(36.84, coordinates[0], 0.01);
    }

    @Test
    public void findsTownByTextAndByPosition() {
        // Prefix matches come first, then names containing the text; accents are ignored.
        List<String> towns = column(db.queryLocalities(null, "avila"), "codigo");
        assertEquals("avila-id05019", towns.get(0));
        // Passing province 38 restricts the text match to that province, which leaves three towns
        // containing "cruz".
        List<String> cruz = column(db.queryLocalities("38", "cruz"), "nombre");
        assertEquals(3, cruz.size());
        assertTrue(cruz.contains("Puerto de la Cruz"));

        // The last argument limits the result, so only the single nearest town to central Madrid
        // is returned.
        Collection<Station> nearest = db.nearestLocalities(40.41, -3.71, 1);
        assertEquals(1, nearest.size());
        Station town = nearest.iterator().next();
        assertEquals("madrid-id28079", town.getLocalityCode());
        assertEquals("28", town.getProvinceCode());
        Map<String, String> details = db.getLocalityDetails("madrid-id28079");
        // The details map uses keys such as nombrePadreExtra, here naming the parent province.
        assertEquals("Madrid", details.get("nombrePadreExtra"));
    }

    @Test
    public void findsStationsByCommunityTextAndPosition() {
        // Without text each station of the community is listed once.
        assertEquals(2, column(db.searchStations("mad", null), "codigo").size());
        // With no community, the text search spans every station. The accentless "malaga" still
        // finds the single station 6155A.
        assertEquals(Collections.singletonList("6155A"), column(db.searchStations(null, "malaga"), "codigo"));
        // The nearest station map carries both the station code and, under codigoPadreExtra, its
        // community code.
        Map<String, String> station = db.nearestStation(40.48, -3.57);
        assertEquals("3129", station.get("codigoExtra"));
        assertEquals("mad", station.get("codigoPadreExtra"));
    }

    @Test
    public void islandTownsReadTheirIslandProvinceCode() {
        assertEquals("071", db.getLocalityProvinceCode("mao-id07032"));
        assertEquals("383", db.getLocalityProvinceCode("santa-cruz-de-la-palma-id38037"));
        assertEquals("28", db.getLocalityProvinceCode("madrid-id28079"));
    }

    @Test
    public void savesAndReadsStationAndMountainCaches() {
        HourlyForecast hourly = new HourlyForecast();
        hourly.setLastUpdate("16/12/2026 10:00");
        hourly.setAltitude("667");
        WeatherObservation observation = new WeatherObservation();
        observation.setTemperature(12.5);
        hourly.setObservations(Collections.singletonList(observation));
        db.saveDataCache(hourly, "3195");
        HourlyForecast readHourly = (HourlyForecast) db.getDataCache("3195").getValue();
        assertEquals(12.5, readHourly.getObservations().get(0).getTemperature(), 0.001);

        DailyForecast daily = new DailyForecast();
        daily.setLastUpdate("16/12/2026");
        daily.setAltitude("667");
        DailySummary day = new DailySummary();
        day.setMaxTemperature(18.2);
        daily.setDays(Collections.singletonList(day));
        db.saveSummaryCache(daily, "3195");
        TimedValue summary = db.getSummaryCache("3195");
        // Saving stamps the row with a time, so the timestamp is above zero.
        assertTrue(summary.getTimestamp() > 0);
        assertEquals(18.2, ((DailyForecast) summary.getValue()).getDays().get(0).getMaxTemperature(), 0.001);

        Panel panel = new Panel();
        panel.setSnowText("Nieve por encima de 1500 m");
        ForecastText section = new ForecastText();
        section.setHeader("Estado del cielo");
        section.setText("Despejado.");
        panel.setPrimaryLayers(Collections.singletonList(section));
        db.saveMountainCache(panel, "nav1");
        Panel readPanel = (Panel) db.getMountainCache("nav1").getValue();
        assertEquals("Nieve por encima de 1500 m", readPanel.getSnowText());
        assertEquals("Despejado.", readPanel.getPrimaryLayers().get(0).getText());
    }

    @Test
    public void savesAndReadsMarineWarningPredictionAndBeachCaches() {
        MarineForecast marine = new MarineForecast();
        Reading warning = new Reading();
        warning.setText("Aviso de temporal");
        Reading situation = new Reading();
        situation.setText("Borrasca al norte");
        marine.setWarning(warning);
        marine.setSituation(situation);
        marine.setPrediction(new Period());
        // The first argument selects the marine cache slot, and reading must pass the same value
        // with the same key.
        db.saveMarineCache(0, marine, "42");
        MarineForecast readMarine = (MarineForecast) db.getMarineCache(0, "42").getValue();
        assertEquals("Aviso de temporal", readMarine.getWarning().getText());
        assertEquals("Borrasca al norte", readMarine.getSituation().getText());

        ForecastReport report = new ForecastReport();
        report.setDate(new Date());
        ForecastArea area = new ForecastArea();
        area.setProvince("Madrid");
        WeatherDetail detail = new WeatherDetail();
        detail.setPhenomenon("Lluvias");
        area.setDetails(Collections.singletonList(detail));
        report.setAreas(Collections.singletonList(area));
        db.saveForecastCache(report, "mad");
        // The forecast report is saved without a day but read back under DayOffset.HOY, so a saved
        // report is found as today's.
        ForecastReport readReport = (ForecastReport) db.getForecastCache(DayOffset.HOY, "mad").getValue();
        assertEquals("Lluvias", readReport.getAreas().get(0).getDetails().get(0).getPhenomenon());

        TextPrediction prediction = new TextPrediction();
        prediction.addPrediction("Cielos despejados.");
        db.savePredictions(Collections.singletonList(prediction), "28");
        // getValue() returns an untyped object, so the list cast is unchecked.
        @SuppressWarnings("unchecked")
        List<TextPrediction> predictions = (List<TextPrediction>) db.getPredictions("28").getValue();
        assertEquals("Cielos despejados.", predictions.get(0).getPredictions().get(0));

        Forecast beach = new Forecast();
        beach.setZone("Playa de la Malvarrosa");
        db.saveBeachCache(beach, "4625001");
        assertEquals("Playa de la Malvarrosa", ((Forecast) db.getBeachCache("4625001").getValue()).getZone());
    }
}
