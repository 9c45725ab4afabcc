/*
 * Writes and reads a MapConfig to a Parcel in one fixed order: type name, subtype, list code, list
 * name, error image, date index, then the date map. The map is written as a count followed by a
 * key and a date list for each entry. Each list is a count followed by parcelable ForecastItems,
 * and a ForecastItem's own entry is its time in milliseconds followed by its label. Each reader
 * must consume exactly what the matching writer produced, in the same order.
 */
package com.pelsafen.weather.layers;

import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import app.core.format.ParcelStrings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Serialización (Parcel) de {@link MapConfig} y {@link ForecastItem}. */
class MapConfigParcel {

    static void writeMapConfig(MapConfig c, Parcel dest, int flags) {
        // A null type is written as an empty string, and readMapConfig turns an empty or null name
        // back into null.
        ParcelStrings.writeNullableString(dest, c.type == null ? "" : c.type.name());
        dest.writeInt(c.subtype);
        ParcelStrings.writeNullableString(dest, c.listCode);
        ParcelStrings.writeNullableString(dest, c.listName);
        ParcelStrings.writeNullableString(dest, c.errorImage);
        dest.writeInt(c.dateIndex);
        writeMapDates(c.mapDates, dest, flags);
    }

    /**
     * A count of zero yields null, and a key whose list reads back null is skipped. As a result, a
     * round trip turns an empty map into null and drops keys whose list was null or empty.
     */
    private static SparseArray<List<ForecastItem>> readMapDates(Parcel in) {
        int size = in.readInt();
        if (size > 0) {
            SparseArray<List<ForecastItem>> mapDates = new SparseArray<>(size);
            for (int i = 0; i < size; i++) {
                int key = in.readInt();
                List<ForecastItem> value = MapConfigParcel.readDateList(in);
                if (value != null) {
                    mapDates.put(key, value);
                }
            }
            return mapDates;
        }
        return null;
    }

    static MapConfig readMapConfig(Parcel in) {
        String typeName = ParcelStrings.readNullableString(in);
        // MapLayer.valueOf throws IllegalArgumentException for a name that matches no constant.
        MapLayer type = TextUtils.isEmpty(typeName) ? null : MapLayer.valueOf(typeName);
        int subtype = in.readInt();
        String listCode = ParcelStrings.readNullableString(in);
        String listName = ParcelStrings.readNullableString(in);
        String errorImage = ParcelStrings.readNullableString(in);
        int dateIndex = in.readInt();
        SparseArray<List<ForecastItem>> mapDates = readMapDates(in);

        // The constructor takes only the final fields, so dateIndex and mapDates are applied
        // afterwards through their setters.
        MapConfig config = new MapConfig(type, subtype, listCode, listName, errorImage);
        config.setDateIndex(dateIndex);
        config.setMapDates(mapDates);
        return config;
    }

    static ForecastItem readDateEntry(Parcel in) {
        long time = in.readLong();
        Date d;
        // Any time at or below zero reads back as null, which pairs with writeDateEntry writing 0
        // for a null date; a date at or before the epoch also comes back null.
        if (time > 0) {
            d = new Date(time);
        } else {
            d = null;
        }
        String label = in.readString();
        return new ForecastItem(d, label);
    }

    private static void writeMapDates(SparseArray<List<ForecastItem>> array, Parcel dest, int flags) {
        int size = array == null ? 0 : array.size();
        dest.writeInt(size);
        if (size > 0) {
            // array.get(key) returns the same list as valueAt(i) here, since the key was just
            // taken from index i.
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                dest.writeInt(key);
                writeDateList(array.get(key), dest, flags);
            }
        }
    }

    /**
     * Null and empty lists are both written as count 0, and readDateList returns null for either.
     */
    private static void writeDateList(List<ForecastItem> list, Parcel dest, int flags) {
        int size = list == null ? 0 : list.size();
        dest.writeInt(size);
        if (size > 0) {
            for (ForecastItem item : list) {
                // writeParcelable records the class name before the item, which readDateList's
                // readParcelable resolves through ForecastItem's class loader.
                dest.writeParcelable(item, flags);
            }
        }
    }

    private static List<ForecastItem> readDateList(Parcel in) {
        int size = in.readInt();
        if (size > 0) {
            List<ForecastItem> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(in.readParcelable(ForecastItem.class.getClassLoader()));
            }
            return list;
        }
        return null;
    }

    /**
     * Writes the time in milliseconds (0 for a null date) followed by the label; readDateEntry
     * reads them back in this order.
     */
    static void writeDateEntry(ForecastItem f, Parcel dest, int flags) {
        dest.writeLong(f.date == null ? 0 : f.date.getTime());
        dest.writeString(f.label);
    }
}
