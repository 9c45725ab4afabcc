/*
 * One dated weather reading: temperature, wind and gust speed with direction, precipitation,
 * pressure, tendency and humidity. Every reading is a wrapper type, so an unset value reads null
 * instead of 0.
 */
package app.weather.model;

import java.io.Serializable;

public class WeatherObservation extends DatedItem implements Serializable {

    private static final long serialVersionUID = 754594493731263030L;

    private Double temperature;
    /**
     * Speeds and humidity are Integer, while temperature, precipitation, pressure and tendency are
     * Double.
     */
    private Integer windSpeed;
    /**
     * Directions are free strings; nothing here parses or checks them.
     */
    private String windDirection;
    private Integer gustSpeed;
    private String gustDirection;
    private Double precipitation;
    private Double pressure;
    /**
     * Held as a Double; nothing here relates it to pressure.
     */
    private Double tendency;
    private Integer humidity;

    public void setGustDirection(String gustDirection) {
        this.gustDirection = gustDirection;
    }

    public void setWindDirection(String direcionViento) {
        this.windDirection = direcionViento;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public void setTendency(Double tendency) {
        this.tendency = tendency;
    }

    public Double getPrecipitation() {
        return precipitation;
    }

    public Double getPressure() {
        return pressure;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getTendency() {
        return tendency;
    }

    public Integer getGustSpeed() {
        return gustSpeed;
    }

    public Integer getWindSpeed() {
        return windSpeed;
    }

    @Override
    public String toString() {
        // Uses Spanish labels and includes the inherited date; null readings print as "null".
        return "Dato [fecha=" + getDate() + ", temperatura=" + temperature + ", velocidadViento=" + windSpeed
                + ", direccionViento=" + windDirection + ", velocidadRacha=" + gustSpeed + ", direccionRacha="
                + gustDirection + ", precipitacion=" + precipitation + ", presion=" + pressure + ", tendencia="
                + tendency + ", humedad=" + humidity + "]";
    }

    public void setPrecipitation(Double precipitation) {
        this.precipitation = precipitation;
    }

    public void setGustSpeed(Integer gustSpeed) {
        this.gustSpeed = gustSpeed;
    }

    public void setWindSpeed(Integer windSpeed) {
        this.windSpeed = windSpeed;
    }

    public Integer getHumidity() {
        return humidity;
    }

    /**
     * Accepts null, which clears the reading.
     */
    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public String getGustDirection() {
        return gustDirection;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setPressure(Double pressure) {
        this.pressure = pressure;
    }

}
