/*
 * Serializable beach forecast, which BeachBuilder builds for ForecastClient.fetchBeach: province,
 * zone and title, a list of per-day predictions and one detailed day.
 */
package app.weather.model;

import java.io.Serializable;
import java.util.List;

public class Forecast implements Serializable {

    private static final long serialVersionUID = -7996901555341859677L;

    private String province;
    private String zone;
    private String title;
    /**
     * Stored as given, not copied, so later changes to the caller's list show here.
     */
    private List<DayPrediction> predictions;
    /**
     * A single DayDetail, separate from the predictions list and null until setDay.
     */
    private DayDetail day;

    public void setPredictions(List<DayPrediction> predictions) {
        this.predictions = predictions;
    }

    public void setZone(String zona) {
        this.zone = zona;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProvince() {
        return province;
    }

    public List<DayPrediction> getPredictions() {
        return predictions;
    }

    public String getTitle() {
        return title;
    }

    public DayDetail getDay() {
        return day;
    }

    public String getZone() {
        return zone;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setDay(DayDetail day) {
        this.day = day;
    }

    public void setLatitude(double latitude) {
    }

    public void setLongitude(double longitude) {
    }
}
