package app.weather.model;

import app.forecast.readings.Period;
import app.forecast.readings.Reading;

/**
 * The warning, situation and trend readings plus a prediction, and any of them may be null.
 * fetchFullMarineForecast sets the warning from the "/WO" feed only when a matching link exists.
 */
public class MarineForecast {

    private Reading warning;
    private Reading situation;
    private Period prediction;
    private Reading trend;

    public Reading getWarning() {
        return warning;
    }

    public void setSituation(Reading situation) {
        this.situation = situation;
    }

    public Reading getSituation() {
        return situation;
    }

    public Reading getTrend() {
        return trend;
    }

    public void setWarning(Reading warning) {
        this.warning = warning;
    }

    public Period getPrediction() {
        return prediction;
    }

    public void setTrend(Reading trend) {
        this.trend = trend;
    }

    public void setPrediction(Period prediction) {
        this.prediction = prediction;
    }

}
