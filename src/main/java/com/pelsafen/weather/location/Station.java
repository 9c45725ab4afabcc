/*
 * Mutable holder for a station's province and locality codes and names, its coordinates, and a
 * distance, all filled through setters after the no-argument constructor. GeocoderUtil reads
 * getDistance and getLocalityName to choose among candidate stations.
 */
package com.pelsafen.weather.location;

public class Station {

    private String provinceCode;
    private String provinceName;
    private String localityCode;
    private String localityName;
    private double latitude;
    private double longitude;
    /**
     * No unit is fixed here; findNearestStation only compares these values against each other, so
     * all candidates must use the same unit.
     */
    private float distance;

    public Station() {}

    public String getLocalityCode() {
        return localityCode;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getLocalityName() {
        return localityName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public float getDistance() { return distance; }

    public void setLocalityCode(String localityCode) {
        this.localityCode = localityCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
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
