/*
 * A day label with an ordered list of prediction texts; fetchProvinceForecasts collects these.
 */
package app.weather.model;

import app.forecast.radiation.StringPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TextPrediction implements Serializable {

    private static final long serialVersionUID = 8186010076507751794L;

    private StringPair day;
    /**
     * Created empty and, with no setter, never replaced, so getPredictions never returns null and
     * returns the live list.
     */
    private List<String> predictions = new ArrayList<String>();

    public StringPair getDay() {
        return day;
    }

    public List<String> getPredictions() {
        return predictions;
    }

    @Override
    public String toString() {
        return "PrediccionTexto [dia=" + day + ", predicciones=" + predictions + "]";
    }

    public void setDay(StringPair day) {
        this.day = day;
    }

    /**
     * Appends in call order, keeping duplicates and null.
     */
    public void addPrediction(String prediccion) {
        predictions.add(prediccion);
    }

}
