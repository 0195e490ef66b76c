/*
 * Holds a reconstructed haplotype: a sequence builder, the ordered SviLocation positions it covers
 * and its frequency. The getters return the live builder and set, so changes made through them
 * alter this object.
 */
package be.dradenia.psb.haplotypeReconstruction.global;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;

import java.util.TreeSet;

public class GlobalHaplotype implements Comparable<GlobalHaplotype> {
	StringBuilder sequence = new StringBuilder();

	TreeSet<SviLocation> positions = new TreeSet<>();
	double freq;

	public StringBuilder getSequence() {
		return this.sequence;
	}

	public TreeSet<SviLocation> getPositions() {
		return this.positions;
	}

	public double getFreq() {
		return this.freq;
	}

	@Override
	public String toString() {
		return this.sequence + "\t" + this.freq;
	}

	@Override
	public int compareTo(GlobalHaplotype o) {
		// Reversed comparison, so sorting puts the most frequent haplotype first.
		return -1 * Double.valueOf(this.freq).compareTo(Double.valueOf(o.freq));
	}
}
