/*
 * Stand-in for the genome location of the biojava3 genome module, which no registry serves. A
 * location is a 0-based half-open range [start, end); a minus-strand range is stored negated, so
 * bio 100..300 on '+' is [99, 300) and on '-' is [-300, -99). getBegin and getEnd follow the
 * strand's reading direction: on '-' they are end and start (-99 and -300 above), so that their
 * absolute values are the plus-strand bounds.
 */
package org.biojava3.genome.parsers.gff;

public class Location {

	private final int start;
	private final int end;

	private Location(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** From 1-based inclusive coordinates; any strand other than '-' is the plus strand. */
	public static Location fromBio(int start, int end, char strand) {
		if (strand == '-') {
			return new Location(-end, -(start - 1));
		}
		return new Location(start - 1, end);
	}

	public int start() {
		return start;
	}

	public int end() {
		return end;
	}

	public int getBegin() {
		return isNegative() ? end : start;
	}

	public int getEnd() {
		return isNegative() ? start : end;
	}

	public boolean isNegative() {
		return start < 0;
	}

	public char bioStrand() {
		return isNegative() ? '-' : '+';
	}

	/** Same strand and other lies inside this range. */
	public boolean contains(Location other) {
		return isNegative() == other.isNegative() && start <= other.start && other.end <= end;
	}

	/** The gap between two ranges of one strand, 0 when they overlap. */
	public int distance(Location other) {
		return Math.max(0, Math.max(start, other.start) - Math.min(end, other.end));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location)) {
			return false;
		}
		Location other = (Location) obj;
		return start == other.start && end == other.end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}
}
