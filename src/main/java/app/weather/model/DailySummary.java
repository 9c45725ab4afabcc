/*
 * Holds one day's summary: extreme and mean temperatures with their times, peak gust and speed
 * with their times, and five precipitation values, dated through DatedItem. Every reading is a
 * wrapper type, so an unset one reads null rather than 0.
 */
package app.weather.model;

import java.io.Serializable;

public class DailySummary extends DatedItem implements Serializable {

    /**
     * An explicit id keeps the serialized form's version fixed instead of derived from the class
     * shape; changing it makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 754594493731263030L;

    private Double maxTemperature;
    /**
     * Times are kept as strings exactly as set, and nothing here parses or validates them.
     */
    private String maxTemperatureTime;
    private Double minTemperature;
    private String minTemperatureTime;
    private Double meanTemperature;
    /**
     * Gust and speed are Integer while temperatures and precipitation are Double, so fractional
     * wind values cannot be held.
     */
    private Integer maxGust;
    private String maxGustTime;
    private Integer maxSpeed;
    private String maxSpeedTime;
    private Double precipitation;
    /**
     * precipitation1 to precipitation4 are independent slots; nothing here relates them to
     * precipitation or to each other.
     */
    private Double precipitation1;
    private Double precipitation2;
    private Double precipitation3;
    private Double precipitation4;

    /**
     * Setters accept null, which clears a reading.
     */
    public void setMaxGust(Integer maxGust) {
        this.maxGust = maxGust;
    }

    public void setMaxTemperatureTime(String maxTemperatureTime) {
        this.maxTemperatureTime = maxTemperatureTime;
    }

    public String getMaxTemperatureTime() {
        return maxTemperatureTime;
    }

    public String getMinTemperatureTime() {
        return minTemperatureTime;
    }

    public String getMaxSpeedTime() {
        return maxSpeedTime;
    }

    public void setMaxTemperature(Double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setMeanTemperature(Double meanTemperature) {
        this.meanTemperature = meanTemperature;
    }

    public void setMinTemperature(Double minTemperature) {
        this.minTemperature = minTemperature;
    }

    public Double getPrecipitation3() {
        return precipitation3;
    }

    public Double getPrecipitation4() {
        return precipitation4;
    }

    public Integer getMaxGust() {
        return maxGust;
    }

    public Double getMaxTemperature() {
        return maxTemperature;
    }

    public Double getMeanTemperature() {
        return meanTemperature;
    }

    public Double getMinTemperature() {
        return minTemperature;
    }

    public Integer getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public String toString() {
        // Uses Spanish field labels and includes the inherited date through getDate(); null
        // readings print as "null".
        return "DatoResumen [fecha=" + getDate() + ", temperaturaMaxima=" + maxTemperature
                + ", horaTemperaturaMaxima=" + maxTemperatureTime + ", temperaturaMinima=" + minTemperature
                + ", horaTemperaturaMinima=" + minTemperatureTime + ", temperaturaMedia=" + meanTemperature
                + ", rachaMaxima=" + maxGust + ", horaRachaMaxima=" + maxGustTime + ", velocidadMaxima=" + maxSpeed
                + ", horaVelocidadMaxima=" + maxSpeedTime + ", precipitacion=" + precipitation + ", precipitacion1="
                + precipitation1 + ", precipitacion2=" + precipitation2 + ", precipitacion3=" + precipitation3
                + ", precipitacion4=" + precipitation4 + "]";
    }

    public void setMaxGustTime(String maxGustTime) {
        this.maxGustTime = maxGustTime;
    }

    public String getMaxGustTime() {
        return maxGustTime;
    }

    public void setMinTemperatureTime(String minTemperatureTime) {
        this.minTemperatureTime = minTemperatureTime;
    }

    public void setMaxSpeedTime(String maxSpeedTime) {
        this.maxSpeedTime = maxSpeedTime;
    }

    public void setPrecipitation4(Double precipitation4) {
        this.precipitation4 = precipitation4;
    }

    public Double getPrecipitation() {
        return precipitation;
    }

    public Double getPrecipitation1() {
        return precipitation1;
    }

    public Double getPrecipitation2() {
        return precipitation2;
    }

    public void setPrecipitation(Double precipitation) {
        this.precipitation = precipitation;
    }

    public void setMaxSpeed(Integer maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setPrecipitation2(Double precipitation2) {
        this.precipitation2 = precipitation2;
    }

    public void setPrecipitation3(Double precipitation3) {
        this.precipitation3 = precipitation3;
    }

    public void setPrecipitation1(Double precipitation1) {
        this.precipitation1 = precipitation1;
    }

}
