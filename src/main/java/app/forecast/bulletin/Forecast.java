package app.forecast.bulletin;

import java.util.ArrayList;
import java.util.List;

/**
 * Every item list is created lazily, so its getter returns null until the first add or set.
 */
public class Forecast {

	private String title;
	private String summary;
	private List<ForecastItem> morning;
	private List<ForecastItem> afternoon;
	private List<ForecastItem> evening;
	private List<LabelMeasurement> textItems;
	private List<NumericMeasurement> numericItems;
	private Grid rainGrid;
	private Grid tempGrid;
	private Grid windGrid;

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the most recently added morning item, not the earliest. Returns null when the list
	 * is absent or empty.
	 */
	public ForecastItem getFirstMorning() {
		if (morning != null && !morning.isEmpty())
			return morning.get(morning.size() - 1);
		return null;
	}

	/**
	 * Creates the list on first use. Each add appends, so getFirstMorning then returns this item.
	 */
	public void addMorning(ForecastItem item) {
		if (morning == null)
			morning = new ArrayList<>();
		morning.add(item);
	}

	/**
	 * Like getFirstMorning, this returns the latest afternoon item, or null.
	 */
	public ForecastItem getFirstAfternoon() {
		if (afternoon != null && !afternoon.isEmpty()) {
			return afternoon.get(afternoon.size() - 1);
		}
		return null;
	}

	public void addAfternoon(ForecastItem item) {
		if (afternoon == null)
			afternoon = new ArrayList<>();
		afternoon.add(item);
	}

	public ForecastItem getFirstEvening() {
		if (evening != null && !evening.isEmpty()) {
			return evening.get(evening.size() - 1);
		}
		return null;
	}

	public void addEvening(ForecastItem item) {
		if (evening == null)
			evening = new ArrayList<>();
		evening.add(item);
	}

	/**
	 * Returns the last text item typed as ForecastItem. Returns null when there is none.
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

	public Grid getRainGrid() {
		return rainGrid;
	}

	public void setRainGrid(Grid rainGrid) {
		this.rainGrid = rainGrid;
	}

	public Grid getTempGrid() {
		return tempGrid;
	}

	public void setTempGrid(Grid tempGrid) {
		this.tempGrid = tempGrid;
	}

	public Grid getWindGrid() {
		return windGrid;
	}

	public void setWindGrid(Grid windGrid) {
		this.windGrid = windGrid;
	}

	public String getTitle() {
		return title;
	}

	public List<ForecastItem> getAfternoon() {
		return afternoon;
	}

	/**
	 * Keeps the caller's list itself, so later addAfternoon calls also change that list.
	 */
	public void setAfternoon(List<ForecastItem> afternoon) {
		this.afternoon = afternoon;
	}

	public List<ForecastItem> getEvening() {
		return evening;
	}

	public void setEvening(List<ForecastItem> evening) {
		this.evening = evening;
	}

	public List<ForecastItem> getMorning() {
		return morning;
	}

	public void setMorning(List<ForecastItem> morning) {
		this.morning = morning;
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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * Does nothing when the list is null or empty, so repeated calls never throw.
	 */
	public void removeLastTextItem() {
		if (textItems != null && !textItems.isEmpty())
			textItems.remove(textItems.size() - 1);
	}

	public void removeLastMorning() {
		if (morning != null && !morning.isEmpty())
			morning.remove(morning.size() - 1);
	}

	public void removeLastAfternoon() {
		if (afternoon != null && !afternoon.isEmpty())
			afternoon.remove(afternoon.size() - 1);
	}

	public void removeLastEvening() {
		if (evening != null && !evening.isEmpty())
			evening.remove(evening.size() - 1);
	}

	/**
	 * Works on any list passed in, including one not held by this forecast. A null or empty list
	 * gives null.
	 */
	public ForecastItem getLastItem(List<? extends ForecastItem> list) {
		if (list != null && !list.isEmpty()) {
			return list.get(list.size() - 1);
		}
		return null;
	}

	/**
	 * Removing from a wildcard list compiles because remove takes an index, not an element.
	 */
	public void removeLastItem(List<? extends ForecastItem> list) {
		if (list != null && !list.isEmpty()) {
			list.remove(list.size() - 1);
		}
	}

}
