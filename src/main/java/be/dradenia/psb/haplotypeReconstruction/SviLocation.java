package be.dradenia.psb.haplotypeReconstruction;

/**
 * A 1-based position on a named reference sequence. Locations with the same name and position are
 * equal, and they sort by name, then by position. The text form "name:pos", for example
 * "chr1:1234", is the row label that the hap and frequency files write and read back.
 */
public class SviLocation implements Comparable<SviLocation> {

	public final String name;
	public final int pos;

	private SviLocation(String name, int pos) {
		this.name = name;
		this.pos = pos;
	}

	public static SviLocation getInstance(String name, int pos) {
		return new SviLocation(name, pos);
	}

	@Override
	public int compareTo(SviLocation o) {
		int byName = name.compareTo(o.name);
		return byName != 0 ? byName : Integer.compare(pos, o.pos);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + pos;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SviLocation))
			return false;
		SviLocation other = (SviLocation) obj;
		return pos == other.pos && name.equals(other.name);
	}

	@Override
	public String toString() {
		return name + ":" + pos;
	}
}
