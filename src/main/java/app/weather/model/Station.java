package app.weather.model;

/**
 * Update time, altitude and coordinates of a station. Coordinates are primitives, so an unset one reads 0.0,
 * not null.
 */
public class Station {

    private String lastUpdate;
    private String altitude;
    private double latitude;
    private double longitude;

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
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

}
