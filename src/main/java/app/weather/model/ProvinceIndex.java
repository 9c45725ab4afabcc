/*
 * Pairs a province with a two-level string map; ForecastClient.fetchBeachIndex returns one from
 * AlertTableHandler.
 */
package app.weather.model;

import java.util.Map;

public class ProvinceIndex {

    private String province;
    private Map<String, Map<String, String>> index;

    public String getProvince() {
        return province;
    }

    public Map<String, Map<String, String>> getIndex() {
        return index;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * The map is stored without copying.
     */
    public void setIndex(Map<String, Map<String, String>> index) {
        this.index = index;
    }

}
