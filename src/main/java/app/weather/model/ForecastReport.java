/*
 * A dated list of ForecastArea entries; the list is stored and returned as the same reference, so
 * callers share it.
 */
package app.weather.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ForecastReport implements Serializable {

    private static final long serialVersionUID = -2252726107297982304L;

    private Date date;
    private List<ForecastArea> areas;

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public List<ForecastArea> getAreas() {
        return areas;
    }

    public void setAreas(List<ForecastArea> areas) {
        this.areas = areas;
    }

}
