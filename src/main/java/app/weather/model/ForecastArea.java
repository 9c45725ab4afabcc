/*
 * Serializable value holder with plain getters and setters; unset fields read null.
 */
package app.weather.model;

import java.io.Serializable;
import java.util.List;

/**
 * One area of a ForecastReport, holding its community, province, detail page and details. The details list is
 * stored as given.
 */
public class ForecastArea implements Serializable {

    /**
     * Explicit stream id; changing it makes previously serialized areas unreadable.
     */
    private static final long serialVersionUID = -7974366618712635721L;

    /**
     * Community and province are independent strings; nothing ties a province to its community.
     */
    private String community;
    private String province;
    /**
     * A URL string kept as set; nothing here fetches or checks it.
     */
    private String detailUrl;
    private List<WeatherDetail> details;

    public String getCommunity() {
        return community;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public List<WeatherDetail> getDetails() {
        return details;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setDetails(List<WeatherDetail> details) {
        this.details = details;
    }

}
