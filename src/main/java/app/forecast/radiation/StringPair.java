/*
 * Holds two strings fixed at construction and compares them by content, so pairs with the same two
 * strings are equal and hash alike.
 */
package app.forecast.radiation;

import java.io.Serializable;

public class StringPair implements Serializable {

	private static final long serialVersionUID = -8452173296795416634L;
	private String first;
	private String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public String getFirst() {
		return this.first;
	}

	public String getSecond() {
		return this.second;
	}

	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		// Checks the exact class rather than using instanceof, so a subclass instance never equals
		// a StringPair.
		if (StringPair.class != o.getClass()) {
			return false;
		}

		final StringPair other = (StringPair) o;
		if (this.first == null) {
			if (other.first != null) {
				return false;
			}
		} else if (!this.first.equals(other.first)) {
			return false;
		}

		if (this.second == null) {
			if (other.second != null) {
				return false;
			}
		} else if (!this.second.equals(other.second)) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same 31-based scheme as Radiation; with first and second both null the result is
	 * 961.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.first == null) ? 0 : this.first.hashCode());
		result = prime * result + ((this.second == null) ? 0 : this.second.hashCode());
		return result;
	}

	/**
	 * Joins the two strings with one space, so (a b, c) and (a, b c) both print as a b c; a null
	 * field prints as null.
	 */
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(this.first);
		str.append(" ");
		str.append(this.second);
		return str.toString();
	}
}
