/*
 * Pairs a date with string values keyed by region id and flattens both into a Parcel.
 * writeToParcel stores the time, the entry count and then the key/value pairs, and the Parcel
 * constructor reads them back in that order.
 */
package com.pelsafen.weather.mapas;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Date;

public class EnlaceMapa implements Parcelable {

    public static final Creator<EnlaceMapa> CREATOR = new EnlaceMapaCreator();

    private final Date date;
    private final SparseArray values;

    public EnlaceMapa(Date date, SparseArray values) {
        this.date = date;
        this.values = values;
    }

    public final Date getDate() {
        return this.date;
    }

    public final String getValue(int regionId) {
        return values == null ? null : (String) values.get(regionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is stored as 0; the reading constructor maps any time of 0 or below back to
        // null, so a date at the epoch also comes back as null.
        dest.writeLong(date == null ? 0 : date.getTime());
        int size = values == null ? 0 : values.size();
        dest.writeInt(size);
        if (size > 0) {
            for (int i = 0; i < values.size(); i++) {
                int key = values.keyAt(i);
                dest.writeInt(key);
                dest.writeString((String) values.get(key));
            }
        }
    }

    private EnlaceMapa(Parcel in) {
        long time = in.readLong();
        if (time > 0) {
            this.date = new Date(time);
        } else {
            this.date = null;
        }
        this.values = readValues(in);
    }

    private static SparseArray readValues(Parcel in) {
        SparseArray values;
        int length = in.readInt();
        // A count of 0 gives null rather than an empty array, and getValue then returns null for
        // every region.
        if (length > 0) {
            values = new SparseArray(length);
            for (int i = 0; i < length; i++) {
                int key = in.readInt();
                values.put(key, in.readString());
            }
        } else {
            values = null;
        }
        return values;
    }
}
