package app.weather.model;

/**
 * One labelled value of a forecast area. Every field is a plain string, including hour, so nothing
 * is parsed or checked here.
 */
public class WeatherDetail {

    private String value;
    private String trend;
    private String label;
    private String note;
    private String hour;

    public String getValue() {
        return value;
    }

    public String getTrend() {
        return trend;
    }

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public String getHour() {
        return hour;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

}
