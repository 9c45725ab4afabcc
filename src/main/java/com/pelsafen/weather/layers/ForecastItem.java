/*
 * Holds a Date and a label in final fields, forming one dated entry of a layer's image series.
 * Equality and hash code both cover the two fields and treat null as its own value, so items can
 * be compared or kept in hash collections. Parceling is handed off both ways to static helpers on
 * MapConfigParcel, whose write and read must handle the fields in the same order.
 */
package com.pelsafen.weather.layers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ForecastItem implements Parcelable {

    final Date date;
    final String label;

    ForecastItem(Date fecha, String etiqueta) {
        this.date = fecha;
        this.label = etiqueta;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object comparado) {
        if (this == comparado) return true;
        // Requires the exact class rather than instanceof, so an instance of a subclass never
        // equals a ForecastItem.
        if (comparado == null || ForecastItem.class != comparado.getClass()) return false;

        ForecastItem that = (ForecastItem) comparado;

        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = date != null ? date.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    // Implementación Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        MapConfigParcel.writeDateEntry(this, output, flags);
    }

    public static final Creator<ForecastItem> CREATOR = new Creator<ForecastItem>() {

        @Override
        public ForecastItem createFromParcel(Parcel input) {
            return MapConfigParcel.readDateEntry(input);
        }

        @Override
        public ForecastItem[] newArray(int size) {
            return new ForecastItem[size];
        }
    };
}
