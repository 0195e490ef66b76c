/*
 * A named, mutable weight used as one global haplotype frequency; maximization accumulates into it
 * through add().
 */
package be.dradenia.psb.haplotypeReconstruction.global;

public class Frequency implements Comparable<Frequency> {
	String name;
	double value;

	public Frequency(String name) {
		this.name = name;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void add(double val) {
		this.value += val;
	}

	public String getName() {
		return this.name;
	}

	public double getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return this.name + " : " + this.value;
	}

	@Override
	public int compareTo(Frequency o) {
		// Negating the Double order sorts larger values first, so 0.7 comes before 0.2, and equal
		// values compare as 0.
		return -1 * Double.valueOf(this.value).compareTo(Double.valueOf(o.value));
	}
}
