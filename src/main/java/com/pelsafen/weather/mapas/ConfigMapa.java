/*
 * Holds the settings of one weather map view and carries them through a Parcel. Each link pairs a
 * date with per-region values. setLinks stores the links and rebuilds a matching date list, and
 * index selects the current link. getDate and getSelectedValue read the entry at index, with
 * regionId choosing the value. buildTitle turns mapType and subtitle into a display title, and
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.pelsafen.weather.mapas;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelsafen.util.ParcelUtils;
import com.pelsafen.weather.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfigMapa implements Parcelable {

    public static final Creator<ConfigMapa> CREATOR = new ConfigMapaCreator();

    MapType mapType;
    int regionId;
    String title;
    String subtitle;
    /**
     * Position into links and dates; getDate and getSelectedValue return null when it is outside
     * the list.
     */
    int index;
    /**
     * Built only by setLinks, which readFromParcel also calls. It is not written to the parcel.
     */
    private List<Date> dates;
    List<EnlaceMapa> links;
    String note;

    // Restores the fields in the order written by writeToParcel
    static void readFromParcel(ConfigMapa mapa, Parcel parcel) {
        String type = ParcelUtils.readString(parcel);
        // writeToParcel stores an empty string for a null mapType, so in that case mapType is left
        // untouched rather than passed to valueOf.
        if (!TextUtils.isEmpty(type)) {
            mapa.mapType = MapType.valueOf(type);
        }
        mapa.regionId = parcel.readInt();
        mapa.title = ParcelUtils.readString(parcel);
        mapa.subtitle = ParcelUtils.readString(parcel);
        mapa.index = parcel.readInt();
        int size = parcel.readInt();
        List<EnlaceMapa> list;
        // A count of 0 yields null links, so an empty list that was written comes back as null,
        // and setLinks then sets dates to null too.
        if (size > 0) {
            list = new ArrayList<EnlaceMapa>(size);
            for (int i = 0; i < size; i++) {
                list.add((EnlaceMapa) parcel.readParcelable(EnlaceMapa.class.getClassLoader()));
            }
        } else {
            list = null;
        }
        // Goes through setLinks so that dates is rebuilt from the restored links.
        mapa.setLinks(list);
        mapa.note = ParcelUtils.readString(parcel);
    }

    public final boolean hasDates() {
        return dates != null && !dates.isEmpty();
    }

    public final boolean hasDateAt(int position) {
        return hasDates() && position >= 0 && position < dates.size();
    }

    public final Date getDate() {
        return hasDateAt(index) ? dates.get(index) : null;
    }

    public final boolean supportsTimeSteps() {
        // True for every type except the seven listed, and also for a null mapType; for example,
        // RADAR_REGIONAL returns true and AVISOS false.
        return mapType != MapType.AVISOS && mapType != MapType.TEMPERATURAS_PENINSULA && mapType != MapType.TEMPERATURAS_CANARIAS && mapType != MapType.PRECIPITACION_PENINSULA && mapType != MapType.PRECIPITACION_CANARIAS && mapType != MapType.MAPA_RADIACION_PENINSULA && mapType != MapType.MAPA_RADIACION_CANARIAS;
    }

    public final String buildTitle(Resources resources) {
        StringBuilder builder = new StringBuilder();
        int titleRes = 0;
        // AVISOS and HIRLAM_016 show the subtitle alone when one is set; with a null subtitle they
        // fall through to their own string resource below.
        if ((this.mapType == MapType.AVISOS || this.mapType == MapType.HIRLAM_016) && subtitle != null) {
            builder.append(subtitle);
        } else {
            if (this.mapType == MapType.PREDICCION_GENERAL || this.mapType == MapType.PREDICCION_COMUNIDADES) {
                titleRes = R.string.prediccion_mapa_titulo;
            } else if (this.mapType == MapType.SATELITE_INFRARROJA || this.mapType == MapType.SATELITE_VISIBLE || this.mapType == MapType.SATELITE_MASAS) {
                titleRes = R.string.prediccion_satelite_titulo;
            } else if (this.mapType == MapType.RADAR_COMPOSICION || this.mapType == MapType.RADAR_REGIONAL) {
                titleRes = R.string.prediccion_radar_titulo;
            } else if (this.mapType == MapType.RAYOS_PENINSULA || this.mapType == MapType.RAYOS_CANARIAS) {
                titleRes = R.string.prediccion_rayos_titulo;
            } else if (this.mapType == MapType.TEMPERATURAS_PENINSULA || this.mapType == MapType.TEMPERATURAS_CANARIAS) {
                titleRes = R.string.prediccion_temperaturas_titulo;
            } else if (this.mapType == MapType.PRECIPITACION_PENINSULA || this.mapType == MapType.PRECIPITACION_CANARIAS) {
                titleRes = R.string.prediccion_precipitacion_titulo;
            } else if (this.mapType == MapType.AVISOS) {
                titleRes = R.string.avisos_compartir;
            } else if (this.mapType == MapType.HIRLAM_016) {
                titleRes = R.string.hirlam_016;
            } else if (this.mapType == MapType.HIRLAM_005) {
                titleRes = R.string.hirlam_005;
            } else if (this.mapType == MapType.CEPPM) {
                titleRes = R.string.ceppm;
            } else if (this.mapType == MapType.MAPA_RADIACION_PENINSULA || this.mapType == MapType.MAPA_RADIACION_CANARIAS) {
                titleRes = R.string.prediccion_mapa_radiacion;
            }
            // titleRes stays 0 for types that no branch names, so no resource is read for them.
            if (titleRes != 0) {
                builder.append(resources.getString(titleRes));
            }
            // For the other types the subtitle follows the resource text after a space; for
            // example, RADAR_REGIONAL with subtitle "Madrid" gives the radar title, then "
            // Madrid".
            if (subtitle != null && this.mapType != MapType.AVISOS && this.mapType != MapType.HIRLAM_016) {
                builder.append(" ").append(subtitle);
            }
        }
        return builder.toString();
    }

    public final String getSelectedValue() {
        // Returns the link at index resolved for regionId, or null if links is null or index is
        // out of range; a link with no value for that region also gives null.
        return links != null && index >= 0 && index < links.size() ? links.get(index).getValue(regionId) : null;
    }

    public final MapType getMapType() {
        return mapType;
    }

    public final void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public final void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final List<Date> getDates() {
        return dates;
    }

    public final String getNote() {
        return note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final void setLinks(List<EnlaceMapa> links) {
        this.links = links;
        // dates keeps the same length and order as links, so one index reads both; for example,
        // three links give three dates, with null where a link has no date.
        if (links == null) {
            dates = null;
        } else {
            dates = new ArrayList<Date>(links.size());
            for (EnlaceMapa link : links) {
                dates.add(link.getDate());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null mapType is written as an empty string, which readFromParcel recognises and skips.
        ParcelUtils.writeString(dest, mapType == null ? "" : mapType.name());
        dest.writeInt(this.regionId);
        ParcelUtils.writeString(dest, title);
        ParcelUtils.writeString(dest, subtitle);
        dest.writeInt(this.index);
        // Writes the count first and then each link, matching the loop in readFromParcel.
        int size = links == null ? 0 : links.size();
        dest.writeInt(size);
        if (size > 0) {
            for (EnlaceMapa link : links) {
                dest.writeParcelable(link, flags);
            }
        }
        ParcelUtils.writeString(dest, note);
    }
}
