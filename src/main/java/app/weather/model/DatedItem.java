/*
 * Abstract base holding the Date that DailySummary and WeatherObservation share.
 */
package app.weather.model;

import java.util.Date;

public abstract class DatedItem {

    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
