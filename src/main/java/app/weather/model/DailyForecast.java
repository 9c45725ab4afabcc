/*
 * Holds station metadata together with a list of daily summaries.
 */
package app.weather.model;

import java.util.List;

public class DailyForecast {

    private String lastUpdate;
    private String altitude;
    private double latitude;
    private double longitude;
    private List<DailySummary> days;

    /**
     * Leaves the strings and days null and the coordinates at 0.0.
     */
    public DailyForecast() {
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public List<DailySummary> getDays() {
        return days;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Copies the station's four fields but leaves days null until setDays.
     */
    public DailyForecast(Station s) {
        this.lastUpdate = s.getLastUpdate();
        this.altitude = s.getAltitude();
        this.latitude = s.getLatitude();
        this.longitude = s.getLongitude();
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show here.
     */
    public void setDays(List<DailySummary> days) {
        this.days = days;
    }

}
