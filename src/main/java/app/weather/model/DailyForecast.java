package app.weather.model;

import java.util.List;

/**
 * A station's identity and location plus its daily summaries. The Station constructor copies the
 * four values, and days stays null until set.
 */
public class DailyForecast {

    private String name;
    private String code;
    private double latitude;
    private double longitude;
    private List<DailySummary> days;

    public DailyForecast() {
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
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
     * s must be non-null; the days list is not set here.
     */
    public DailyForecast(Station s) {
        this.name = s.getName();
        this.code = s.getCode();
        this.latitude = s.getLatitude();
        this.longitude = s.getLongitude();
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

    public void setDays(List<DailySummary> days) {
        this.days = days;
    }

}
