package app.weather.model;

import app.forecast.readings.Period;
import app.forecast.readings.Reading;

/**
 * Up to three period readings plus a summary, and any of them may be null. fetchFullMarineForecast
 * sets the first period from the "/WO" warnings only when a matching link exists.
 */
public class MarineForecast {

    private Reading firstPeriod;
    private Reading secondPeriod;
    private Period summary;
    private Reading thirdPeriod;

    public Reading getFirstPeriod() {
        return firstPeriod;
    }

    public void setSecondPeriod(Reading secondPeriod) {
        this.secondPeriod = secondPeriod;
    }

    public Reading getSecondPeriod() {
        return secondPeriod;
    }

    public Reading getThirdPeriod() {
        return thirdPeriod;
    }

    public void setFirstPeriod(Reading firstPeriod) {
        this.firstPeriod = firstPeriod;
    }

    public Period getSummary() {
        return summary;
    }

    public void setThirdPeriod(Reading thirdPeriod) {
        this.thirdPeriod = thirdPeriod;
    }

    public void setSummary(Period summary) {
        this.summary = summary;
    }

}
