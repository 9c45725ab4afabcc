/*
 * Describes one map view as a Parcelable value: a MapLayer type, a subtype, list code and name, an
 * error image, and a selected position within date lists. The date lists live in a SparseArray
 * keyed by subtype. getDates, getSelectedValue and getSelectedDate read only the list under this
 * config's own subtype and index it with dateIndex. mapDates and dateIndex are set after
 * construction through their setters, which is how MapConfigParcel.readMapConfig rebuilds an
 * instance. equals and hashCode cover every field, including the contents of the date map, and
 * parceling is handed to MapConfigParcel.
 */
package com.pelsafen.weather.layers;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MapConfig implements Parcelable {

	public final MapLayer type;
	public final String listCode;
	public final String listName;
	public final String errorImage;
	/**
	 * Key into mapDates for every lookup here; lists stored under other keys are still compared,
	 * hashed and parceled, but never read.
	 */
	final int subtype;
	/**
	 * Not range-checked on assignment; the getters return null instead when it falls outside the
	 * current list.
	 */
	int dateIndex;
	/**
	 * Null until setMapDates is called; each getter treats null like a missing list.
	 */
	SparseArray<List<ForecastItem>> mapDates;

	/**
	 * Android finds this static field by name to rebuild instances; reading is delegated so the
	 * field order is defined next to writeToParcel's.
	 */
	public static final Parcelable.Creator<MapConfig> CREATOR = new Parcelable.Creator<MapConfig>() {
		@Override
		public MapConfig createFromParcel(Parcel in) {
			return MapConfigParcel.readMapConfig(in);
		}
		@Override
		public MapConfig[] newArray(int size) {
			return new MapConfig[size];
		}
	};

	/**
	 * Leaves mapDates null and dateIndex at 0, so a fresh instance has no dates until setMapDates
	 * is called.
	 */
	MapConfig(MapLayer type, int subtype, String listCode, String listName, String errorImage) {
		this.type = type;
		this.subtype = subtype;
		this.listCode = listCode;
		this.listName = listName;
		this.errorImage = errorImage;
	}

	/**
	 * Example: with 3 dates under the subtype, only 0, 1 and 2 are valid; with no list for the
	 * subtype every index is invalid.
	 */
	public boolean isValidDateIndex(int dateIndex) {
		return hasDates() && dateIndex >= 0 && dateIndex < this.getDates().size();
	}

	/**
	 * Reads the label straight from the subtype's list without building a Date list; returns null
	 * when the map or list is missing or the index is negative or past the end.
	 */
	public String getSelectedValue() {
		if (this.mapDates == null || this.dateIndex < 0)
			return null;

		List<ForecastItem> dates = this.mapDates.get(this.subtype);
		if (dates == null || this.dateIndex >= dates.size())
			return null;

		return dates.get(this.dateIndex).getLabel();
	}

	public int getDateIndex() {
		return this.dateIndex;
	}

	/**
	 * The index check guards the lookup, but the returned Date can still be null if the entry was
	 * read back from a parcel with a non-positive time.
	 */
	public Date getSelectedDate() {
		if (!this.isValidDateIndex(this.dateIndex))
			return null;

		return this.getDates().get(this.dateIndex);
	}

	/**
	 * Builds a new list on every call and never returns null; it is empty when mapDates or the
	 * subtype's list is absent. hasDates and getDateCount call this twice each, rebuilding the
	 * list both times.
	 */
	public List<Date> getDates() {
		List<ForecastItem> entries = this.mapDates == null ? null : this.mapDates.get(this.subtype);
		List<Date> dates = new ArrayList<>();
		if (entries != null) {
			for (ForecastItem entry : entries) {
				dates.add(entry.getDate());
			}
		}
		return dates;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class comparison, so a subclass instance is never equal to a MapConfig.
		if (obj == null || MapConfig.class != obj.getClass())
			return false;
		MapConfig other = (MapConfig) obj;
		if (this.subtype != other.subtype)
			return false;
		if (this.dateIndex != other.dateIndex)
			return false;
		if (this.type != other.type)
			return false;
		if (!Objects.equals(this.listCode, other.listCode))
			return false;
		if (!Objects.equals(this.listName, other.listName))
			return false;
		if (!Objects.equals(this.errorImage, other.errorImage))
			return false;
		// Compares keys in index order and the per-key lists with List.equals, so equality depends
		// on ForecastItem.equals.
		return sparseArraysEqual(this.mapDates, other.mapDates);
	}

	public boolean hasDates() {
		return this.getDates() != null && !this.getDates().isEmpty();
	}

	/**
	 * True for nine listed MapLayer values, including the two that isHydricBalance tests, so a
	 * config can satisfy both methods at once.
	 */
	public boolean isRadarOrSatellite() {
		return this.type == MapLayer.RAYOS_CANARIAS
				|| this.type == MapLayer.RAYOS_PENINSULA
				|| this.type == MapLayer.SATELITE_INFRARROJA
				|| this.type == MapLayer.SATELITE_MASAS
				|| this.type == MapLayer.SATELITE_VISIBLE
				|| this.type == MapLayer.RADAR_COMPOSICION
				|| this.type == MapLayer.RADAR_REGIONAL
				|| this.type == MapLayer.MAPA_BALANCE_HIDRICO_PENINSULA
				|| this.type == MapLayer.MAPA_BALANCE_HIDRICO_CANARIAS;
	}

	public int getDateCount() {
		return getDates() == null ? 0 : getDates().size();
	}

	@Override
	public int hashCode() {
		// Mixes the same fields equals compares, so equal configs get equal hashes.
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (listCode != null ? listCode.hashCode() : 0);
		result = 31 * result + (listName != null ? listName.hashCode() : 0);
		result = 31 * result + (errorImage != null ? errorImage.hashCode() : 0);
		result = 31 * result + subtype;
		result = 31 * result + dateIndex;
		result = 31 * result + sparseArrayHash(mapDates);
		return result;
	}

	public boolean isHydricBalance() {
		return this.type == MapLayer.MAPA_BALANCE_HIDRICO_PENINSULA
				|| this.type == MapLayer.MAPA_BALANCE_HIDRICO_CANARIAS;
	}

	@Override
	public String toString() {
		return "ConfigMapa{" +
				"tipoMapa=" + type +
				", codigoLista='" + listCode + '\'' +
				", nombreLista='" + listName + '\'' +
				", imagenError='" + errorImage + '\'' +
				", subtipoMapa=" + subtype +
				", fechaActual=" + dateIndex +
				", mapDateLinkList=" + mapDates +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		MapConfigParcel.writeMapConfig(this, dest, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * False only for the eleven listed layer types; any other type, including a null type, counts
	 * as plain.
	 */
	public boolean isPlainMap() {
		return this.type != MapLayer.AVISOS &&
				this.type != MapLayer.TEMPERATURAS_PENINSULA &&
				this.type != MapLayer.TEMPERATURAS_CANARIAS &&
				this.type != MapLayer.PRECIPITACION_PENINSULA &&
				this.type != MapLayer.PRECIPITACION_CANARIAS &&
				this.type != MapLayer.MAPA_RADIACION_PENINSULA &&
				this.type != MapLayer.MAPA_RADIACION_CANARIAS &&
				this.type != MapLayer.MAPA_BALANCE_HIDRICO_PENINSULA &&
				this.type != MapLayer.MAPA_BALANCE_HIDRICO_CANARIAS &&
				this.type != MapLayer.MAPA_INCENDIOS_PENINSULA &&
				this.type != MapLayer.MAPA_INCENDIOS_CANARIAS;
	}

	/**
	 * For AVISOS or MAPA_HARMONIE_CCAA with a list name, the title is just that name. Otherwise it
	 * is the type's description string followed by a space and the list name. For example, a
	 * description "X" and name "Y" give "X Y"; a zero description resource with name "Y" gives "
	 * Y".
	 */
	public String getTitle(Resources res) {
		StringBuilder sb = new StringBuilder();
		if ((this.type == MapLayer.AVISOS || this.type == MapLayer.MAPA_HARMONIE_CCAA)
				&& this.listName != null) {
			sb.append(this.listName);
		} else {
			int titleRes = this.type.getDescriptionRes();
			if (titleRes != 0) {
				sb.append(res.getString(titleRes));
			}
			if (this.listName != null) {
				sb.append(" ");
				sb.append(this.listName);
			}
		}
		return sb.toString();
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	/**
	 * Keeps the given array itself, so later changes to it by the caller show through this config.
	 */
	public void setMapDates(SparseArray<List<ForecastItem>> mapDates) {
		this.mapDates = mapDates;
	}

	/**
	 * Index-by-index comparison works because SparseArray keeps its keys sorted ascending: the
	 * same key set lines up at the same indices in both arrays.
	 */
	private <T> boolean sparseArraysEqual(SparseArray<T> a, SparseArray<T> b) {
		if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;

		int size = a.size();
		int[] keysA = new int[size];
		Object[] valuesA = new Object[size];
		int[] keysB = new int[size];
		Object[] valuesB = new Object[size];

		for (int i = 0; i < size; i++) {
			keysA[i] = a.keyAt(i);
			valuesA[i] = a.valueAt(i);
			keysB[i] = b.keyAt(i);
			valuesB[i] = b.valueAt(i);
		}

		return Arrays.equals(keysA, keysB) &&
				Arrays.equals(valuesA, valuesB);
	}

	/**
	 * Hash over keys and values in index order, consistent with sparseArraysEqual.
	 */
	private static <T> int sparseArrayHash(SparseArray<T> a) {
		// Null hashes to 0 and an empty array to 1, matching equals, where only null equals null.
		if (a == null) return 0;
		int h = 1;
		for (int i = 0; i < a.size(); i++) {
			h = 31 * h + a.keyAt(i);
			h = 31 * h + Objects.hashCode(a.valueAt(i));
		}
		return h;
	}
}
