/*
 * Holds a list of cells plus integer maximum and minimum values; addCell appends cells one at a
 * time and creates the list on first use.
 */
package app.forecast.bulletin;

import java.util.ArrayList;
import java.util.List;

/**
 * maximum and minimum are set independently of the cells.
 */
public class Grid {

	private int maximum;
	private int minimum;
	private List<Cell> cells;

	
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public int getMaximum() {
		return maximum;
	}
	
	public int getMinimum() {
		return minimum;
	}
	
	/**
	 * Returns the most recently added cell, or null when the list is null or empty, for example
	 * after setCells(null).
	 */
	public Cell getLastCell() {
		if (cells == null || cells.isEmpty()) {
			return null;
		}
		return cells.get(cells.size() - 1);
	}
	
	public List<Cell> getCells() {
		return cells;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	public void setCells(List<Cell> cells) {
		this.cells = cells;
	}
	
	public void addCell(Cell cell) {
		if (cells == null)
			cells = new ArrayList<>();
		cells.add(cell);
	}
	
}
