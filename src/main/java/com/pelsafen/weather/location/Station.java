package com.pelsafen.weather.location;

/**
 * Mutable holder; distance is only stored here, never computed, and findNearestStation ranks
 * stations by it.
 */
public class Station {

    private String code;
    private String name;
    private String municipality;
    private String province;
    private double latitude;
    private double longitude;
    private float distance;

    public Station() {}

    public String getMunicipality() {
        return municipality;
    }

    public String getCode() {
        return code;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvince() {
        return province;
    }

    public String getName() {
        return name;
    }

    public float getDistance() { return distance; }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setDistance(float distance) { this.distance = distance; }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
