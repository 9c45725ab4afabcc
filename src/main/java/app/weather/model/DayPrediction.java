/*
 * Serializable forecast for one day that combines sky, wind, visibility, waves, temperature and
 * sea state texts with rain and storm flags and a UV rating.
 */
package app.weather.model;

import app.forecast.radiation.Radiation;
import app.forecast.radiation.StringPair;

import java.io.Serializable;

public class DayPrediction implements Serializable {

    /**
     * Fixed stream id; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -9085838768234811667L;

    /**
     * Day label as a StringPair, the type the DayUtils weekday finders return.
     */
    private StringPair day;
    /**
     * These flags are primitives, so they read false until set, unlike the string fields, which
     * read null.
     */
    private boolean raining;
    private boolean stormy;
    private String sky;
    private String wind;
    private String visibility;
    private String waves;
    private String temperature;
    private String seaState;
    /**
     * A Radiation, the type DayUtils.describeUvIndex builds from a raw index string; it is null
     * until set.
     */
    private Radiation uvIndex;

    public StringPair getDay() {
        return day;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setSeaState(String seaState) {
        this.seaState = seaState;
    }

    public void setWaves(String waves) {
        this.waves = waves;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getWaves() {
        return waves;
    }

    public String getWind() {
        return wind;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getSeaState() {
        return seaState;
    }

    public boolean isStormy() {
        return stormy;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setDay(StringPair day) {
        this.day = day;
    }

    public String getSky() {
        return sky;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public Radiation getUvIndex() {
        return uvIndex;
    }

    public void setStormy(boolean stormy) {
        this.stormy = stormy;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public void setSky(String sky) {
        this.sky = sky;
    }

    public void setUvIndex(Radiation uvIndex) {
        this.uvIndex = uvIndex;
    }

}
