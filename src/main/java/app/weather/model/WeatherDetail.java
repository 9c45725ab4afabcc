package app.weather.model;

/**
 * One warning of a forecast area. Every field is a plain string, including riskLevel, so nothing
 * is parsed or checked here.
 */
public class WeatherDetail {

    private String scope;
    private String start;
    private String phenomenon;
    private String end;
    private String riskLevel;

    public String getScope() {
        return scope;
    }

    public String getStart() {
        return start;
    }

    public String getPhenomenon() {
        return phenomenon;
    }

    public String getEnd() {
        return end;
    }

    public String getRiskLevel() {
        return riskLevel;
    }
    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setPhenomenon(String phenomenon) {
        this.phenomenon = phenomenon;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

}
