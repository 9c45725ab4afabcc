/*
 * Holds a name and a value string, both set once in the constructor, with value-based equality, a
 * matching hash and a readable text form.
 */
package app.forecast.radiation;

import java.io.Serializable;

public class Radiation implements Serializable {

	private static final long serialVersionUID = -2644937285132121175L;
	private String name;
	private String value;

	public Radiation(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Demands the exact class, so a subclass instance never equals a Radiation; two null names or
	 * two null values count as equal.
	 */
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (Radiation.class != o.getClass()) {
			return false;
		}
		final Radiation other = (Radiation) o;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}

		if (this.value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!this.value.equals(other.value)) {
			return false;
		}
		return true;
	}

	/**
	 * Computes 31 * (31 + h(name)) + h(value), with h of null taken as 0, so equal objects hash
	 * alike; with both fields null the result is 31 * 31 = 961.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
		return result;
	}

	/**
	 * Produces for example Radiacion [nombre=uv, valor=5]; a null field is printed as null.
	 */
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Radiacion");
		str.append(" ");
		str.append("[");
		str.append("nombre");
		str.append("=");
		str.append(this.name);
		str.append(", ");
		str.append("valor");
		str.append("=");
		str.append(this.value);
		str.append("]");
		return str.toString();
	}
}
