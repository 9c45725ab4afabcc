package app.weather2;

/**
 * Representa el contenido de una celda 'td' de un tabla html.
 */
public class CellValue {

	/**
	 * Set by the two-argument constructor; the empty constructor leaves value null and colspan
	 * zero.
	 */
	private String valor;
	private int colspan;

	public CellValue() { }

	public int getColspan() {
		return colspan;
	}

	public String getValue() {
		return valor;
	}

	@Override
	public String toString() {
		return "Dato [colspan=" + colspan + ", valor=" + valor + "]";
	}

	public CellValue(String valor, int colspan) {
		this.valor = valor;
		this.colspan = colspan;
	}
}
