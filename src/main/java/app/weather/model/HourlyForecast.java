/*
 * Station metadata paired with a list of observations, the hourly counterpart of DailyForecast.
 */
package app.weather.model;

import java.util.List;

public class HourlyForecast {

    private String lastUpdate;
    private String altitude;
    private double latitude;
    private double longitude;
    /**
     * Each WeatherObservation carries its own date through DatedItem.
     */
    private List<WeatherObservation> observations;

    /**
     * Leaves the strings and observations null and the coordinates at 0.0.
     */
    public HourlyForecast() {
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

    public List<WeatherObservation> getObservations() {
        return observations;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Copies the station's four fields; observations stay null until setObservations.
     */
    public HourlyForecast(Station s) {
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
     * The list is stored as given, not copied.
     */
    public void setObservations(List<WeatherObservation> observations) {
        this.observations = observations;
    }

}
