/*
 * Serializable text forecast for one day, with a weekday pair and one string for each period of
 * the day.
 */
package app.weather.model;

import app.forecast.radiation.StringPair;

import java.io.Serializable;

public class DayDetail implements Serializable {

    private static final long serialVersionUID = -6433296381909240341L;

    /**
     * A StringPair of the kind the DayUtils weekday finders build, pairing a full weekday name
     * with a value.
     */
    private StringPair weekday;
    private String morning;
    private String afternoon;
    private String night;
    /**
     * Evening is a separate field from night; each period is set and read on its own and may stay
     * null.
     */
    private String evening;

    public void setWeekday(StringPair weekday) {
        this.weekday = weekday;
    }

    public String getEvening() {
        return evening;
    }

    public StringPair getWeekday() {
        return weekday;
    }

    public String getMorning() {
        return morning;
    }

    public String getAfternoon() {
        return afternoon;
    }

    public String getNight() {
        return night;
    }

    public void setEvening(String evening) {
        this.evening = evening;
    }

    public void setMorning(String morning) {
        this.morning = morning;
    }

    public void setAfternoon(String afternoon) {
        this.afternoon = afternoon;
    }

    public void setNight(String night) {
        this.night = night;
    }

}
