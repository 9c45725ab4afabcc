/*
 * Pairs a label with rows held as string arrays; nothing checks row lengths, so rows may differ in
 * width.
 */
package app.forecast.bulletin;

import java.util.List;

public class StringTable {

	private String label;
	private List<String[]> rows;
	
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	public List<String[]> getRows() {
		return rows;
	}
	public void setRows(List<String[]> rows) {
		this.rows = rows;
	}
	
}
