package app.forecast.bulletin;

import java.util.ArrayList;
import java.util.List;

/**
 * rows and columns are set independently of cells. Nothing ties the cell count to rows times
 * columns.
 */
public class Grid {

	private int rows;
	private int columns;
	private List<Cell> cells;

	
	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getRows() {
		return rows;
	}
	
	public int getColumns() {
		return columns;
	}
	
	/**
	 * Returns null until a cell is added or a non-empty list is set.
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

	public void setColumns(int columns) {
		this.columns = columns;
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
