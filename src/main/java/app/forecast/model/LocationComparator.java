package app.forecast.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares locations by position, type, parent name or name depending on the sort mode.
 */
public class LocationComparator implements Comparator<Location2> {

	private Collator collator;

	private int sortMode;

	public LocationComparator(final int sortMode) {
		// Spanish collation at PRIMARY strength ignores case and accents, so "Ávila" and "avila"
		// compare as equal.
		collator = Collator.getInstance(new Locale("es", "ES"));
		collator.setStrength(Collator.PRIMARY);
		this.sortMode = sortMode;
	}

	@Override
	public int compare(final Location2 a, final Location2 b) {
		// Mode 4: manual order by position
		if (sortMode == 4) {
			// Mode 4 sorts by ascending position. Locations without a position go last.
			if (a.getPosition() == null) {
				if (b.getPosition() == null) {
					return 0;
				} else {
					return 1;
				}
			} else if (b.getPosition() == null) {
				return -1;
			} else {
				return a.getPosition().intValue() -
						b.getPosition().intValue();
			}
		} else {
			// Modes 2 and 3 compare the type first
			if (sortMode == 3 ||
				sortMode == 2) {
				if (a.getType() != b.getType()) {
					// Modes 2 and 3 order by ascending type first. Mode 3 then goes straight to
					// the name.
					return a.getType() - b.getType();
				}
			}
			int result = 0;
			// Modes 1 and 2 compare the parent name next
			if (sortMode == 1 ||
				sortMode == 2) {
				if (a.getParentName() != null && b.getParentName() != null) {
					result = collator.compare(a.getParentName(), b.getParentName());
				} else if (a.getParentName() == null && b.getParentName() != null) {
					result = 1;
				} else if (b.getParentName() == null && a.getParentName() != null) {
					result = -1;
				}
				if (result != 0) {
					return result;
				}
			}
			// Every mode except 4 ends on the name, with null names last. Any mode value not
			// handled above sorts by name alone.
			if (a.getName() != null && b.getName() != null) {
				return collator.compare(a.getName(), b.getName());
			} else if (a.getName() == null && b.getName() != null) {
				return 1;
			} else if (b.getName() == null && a.getName() != null) {
				return -1;
			} else {
				return 0;
			}
		}
	}

}
