package app.weather.model;

/**
 * Name, code and coordinates of a station. Coordinates are primitives, so an unset one reads 0.0,
 * not null.
 */
public class Station {

    private String name;
    private String code;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

}
