/*
 * Collects the parts of one forecast: a title, a UV index string, three lists of generic items,
 * one list of labelled and one of numeric measurements, and three grids. The list fields start
 * null and are created by the first add call, so their getters return null until an add or set
 * runs. Each list works like a stack: add appends, getLast reads the final element and removeLast
 * drops it, so the newest entry can be read, replaced or undone. getLastItem and removeLastItem
 * apply the same steps to any list passed in.
 */
package app.forecast.bulletin;

import java.util.ArrayList;
import java.util.List;

public class Forecast {

	private String title;
	private String maxUvIndex;
	/**
	 * Stays null until addPrecipitationProbability or setPrecipitationProbabilities runs.
	 */
	private List<ForecastItem> precipitationProbabilities;
	private List<ForecastItem> snowLevels;
	private List<ForecastItem> maxGusts;
	/**
	 * Holds LabelMeasurement elements, but getLastTextItem returns them typed as ForecastItem.
	 */
	private List<LabelMeasurement> textItems;
	private List<NumericMeasurement> numericItems;
	/**
	 * The grids are plain references with no creation on first use, so each grid getter returns
	 * null until its setter runs.
	 */
	private Grid temperatureGrid;
	private Grid humidityGrid;
	private Grid thermalSensationGrid;

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the most recently added precipitation probability. Returns null when the list is
	 * absent or empty.
	 */
	public ForecastItem getLastPrecipitationProbability() {
		if (precipitationProbabilities != null && !precipitationProbabilities.isEmpty())
			return precipitationProbabilities.get(precipitationProbabilities.size() - 1);
		return null;
	}

	/**
	 * Creates the list on first use. Each add appends, so getLastPrecipitationProbability then
	 * returns this item.
	 */
	public void addPrecipitationProbability(ForecastItem item) {
		if (precipitationProbabilities == null)
			precipitationProbabilities = new ArrayList<>();
		precipitationProbabilities.add(item);
	}

	/**
	 * Like getLastPrecipitationProbability, this returns the latest snow level, or null.
	 */
	public ForecastItem getLastSnowLevel() {
		if (snowLevels != null && !snowLevels.isEmpty()) {
			return snowLevels.get(snowLevels.size() - 1);
		}
		return null;
	}

	public void addSnowLevel(ForecastItem item) {
		if (snowLevels == null)
			snowLevels = new ArrayList<>();
		snowLevels.add(item);
	}

	/**
	 * Same rule as the snow level getter: the last element, or null for a null or empty list.
	 */
	public ForecastItem getLastMaxGust() {
		if (maxGusts != null && !maxGusts.isEmpty()) {
			return maxGusts.get(maxGusts.size() - 1);
		}
		return null;
	}

	public void addMaxGust(ForecastItem item) {
		if (maxGusts == null)
			maxGusts = new ArrayList<>();
		maxGusts.add(item);
	}

	/**
	 * The last LabelMeasurement comes back as ForecastItem, so a caller must cast it to
	 * LabelMeasurement to read its label.
	 */
	public ForecastItem getLastTextItem() {
		ForecastItem item;
		if (textItems != null && !textItems.isEmpty()) {
			item = textItems.get(textItems.size() - 1);
		} else {
			item = null;
		}
		return item;
	}

	public void addTextItem(LabelMeasurement item) {
		if (textItems == null)
			textItems = new ArrayList<>();
		textItems.add(item);
	}

	/**
	 * The last NumericMeasurement comes back as ForecastItem, so a caller must cast it to
	 * NumericMeasurement to read its speed.
	 */
	public ForecastItem getLastNumericItem() {
		ForecastItem item;
		if (numericItems != null && !numericItems.isEmpty()) {
			item = numericItems.get(numericItems.size() - 1);
		} else {
			item = null;
		}
		return item;
	}

	public void addNumericItem(NumericMeasurement item) {
		if (numericItems == null)
			numericItems = new ArrayList<>();
		numericItems.add(item);
	}

	public Grid getTemperatureGrid() {
		return temperatureGrid;
	}

	public void setTemperatureGrid(Grid temperatureGrid) {
		this.temperatureGrid = temperatureGrid;
	}

	public Grid getHumidityGrid() {
		return humidityGrid;
	}

	public void setHumidityGrid(Grid humidityGrid) {
		this.humidityGrid = humidityGrid;
	}

	public Grid getThermalSensationGrid() {
		return thermalSensationGrid;
	}

	public void setThermalSensationGrid(Grid thermalSensationGrid) {
		this.thermalSensationGrid = thermalSensationGrid;
	}

	public String getTitle() {
		return title;
	}

	public List<ForecastItem> getSnowLevels() {
		return snowLevels;
	}

	/**
	 * Keeps the caller's list itself, so later addSnowLevel calls also change that list.
	 */
	public void setSnowLevels(List<ForecastItem> snowLevels) {
		this.snowLevels = snowLevels;
	}

	public List<ForecastItem> getMaxGusts() {
		return maxGusts;
	}

	public void setMaxGusts(List<ForecastItem> maxGusts) {
		this.maxGusts = maxGusts;
	}

	public List<ForecastItem> getPrecipitationProbabilities() {
		return precipitationProbabilities;
	}

	/**
	 * Replacing the list changes what getLastPrecipitationProbability sees; passing null makes the
	 * next add start a fresh list.
	 */
	public void setPrecipitationProbabilities(List<ForecastItem> precipitationProbabilities) {
		this.precipitationProbabilities = precipitationProbabilities;
	}

	public List<LabelMeasurement> getTextItems() {
		return textItems;
	}

	public void setTextItems(List<LabelMeasurement> textItems) {
		this.textItems = textItems;
	}

	public List<NumericMeasurement> getNumericItems() {
		return numericItems;
	}

	public void setNumericItems(List<NumericMeasurement> numericItems) {
		this.numericItems = numericItems;
	}

	public String getMaxUvIndex() {
		return maxUvIndex;
	}

	public void setMaxUvIndex(String maxUvIndex) {
		this.maxUvIndex = maxUvIndex;
	}

	/**
	 * Does nothing on a null or empty list; otherwise drops the element getLastTextItem would
	 * return, so for items [a, b] the list becomes [a] and a is now last.
	 */
	public void removeLastTextItem() {
		if (textItems != null && !textItems.isEmpty())
			textItems.remove(textItems.size() - 1);
	}

	public void removeLastPrecipitationProbability() {
		if (precipitationProbabilities != null && !precipitationProbabilities.isEmpty())
			precipitationProbabilities.remove(precipitationProbabilities.size() - 1);
	}

	public void removeLastSnowLevel() {
		if (snowLevels != null && !snowLevels.isEmpty())
			snowLevels.remove(snowLevels.size() - 1);
	}

	public void removeLastMaxGust() {
		if (maxGusts != null && !maxGusts.isEmpty())
			maxGusts.remove(maxGusts.size() - 1);
	}

	/**
	 * Handles any of the lists, for example getSnowLevels(); returns null when the list is null or
	 * empty.
	 */
	public ForecastItem getLastItem(List<? extends ForecastItem> list) {
		if (list != null && !list.isEmpty()) {
			return list.get(list.size() - 1);
		}
		return null;
	}

	/**
	 * Removes from the list object itself, so passing a getter's result changes this forecast's
	 * own list.
	 */
	public void removeLastItem(List<? extends ForecastItem> list) {
		if (list != null && !list.isEmpty()) {
			list.remove(list.size() - 1);
		}
	}

}
