package app.weather.model;

import java.io.Serializable;
import java.util.List;

/**
 * One named area of a ForecastReport, holding its zone, free text and details. The details list is
 * stored as given.
 */
public class ForecastArea implements Serializable {

    private static final long serialVersionUID = -7974366618712635721L;

    private String name;
    private String zone;
    private String description;
    private List<WeatherDetail> details;

    public String getName() {
        return name;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZone() {
        return zone;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<WeatherDetail> getDetails() {
        return details;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetails(List<WeatherDetail> details) {
        this.details = details;
    }

}
