/*
 * Holds a frequency mean together with its weight, ordered by mean alone.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

public class FreqInfo implements Comparable<FreqInfo> {
	private final double weight;
	private final double mean;

	public FreqInfo( double weight, double mean ) {
		this.weight = weight;
		this.mean = mean;
	}

	public double getWeight() {
		return weight;
	}

	public double getMean() {
		return mean;
	}

	/**
	 * Weight is ignored, so two equal means compare as 0. equals is not overridden, so hash sets
	 * match FreqInfo objects by identity.
	 */
	@Override
	public int compareTo(FreqInfo o) {
		return Double.compare( mean, o.mean );
	}

	@Override
	public String toString() {
		return "[Freq: " + mean + "]";
	}
}
