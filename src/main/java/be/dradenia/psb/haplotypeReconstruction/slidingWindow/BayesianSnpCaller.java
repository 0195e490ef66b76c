/*
 * Keeps a weighted tally for each possible value of a node and turns it into a probability. Each
 * value starts with a pseudo-count of 1, and totalReads starts at the number of values. add raises
 * one tally by its weight but raises totalReads by exactly 1.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.lang3.mutable.MutableInt;

import sneroll.myBayes.Node;

class BayesianSnpCaller {

	Map<String, MutableDouble> baseCounts;
	MutableInt totalReads;
	static final double prior = 0.075;// Use a prior of 7.5%

	public BayesianSnpCaller(Node node) {

		totalReads = new MutableInt(node.getPosibleValues().size());
		baseCounts = new HashMap<String, MutableDouble>();
		for (Object pv : node.getPosibleValues()) {
			baseCounts.put(pv.toString(), new MutableDouble(1));
		}
	}

	void add(String base, double p) {
		baseCounts.get(base).add(p);
		totalReads.increment();

	}

	/**
	 * With 3 values and no reads added: 1 / (1 + 3 * 0.075 + 2) ≈ 0.31.
	 */
	double getPWithPrior(String base) {

		MutableDouble count = baseCounts.get(base);

		return count.doubleValue()/(count.doubleValue()+totalReads.intValue() * prior + 2);
	}

	public double getP(String base) {
		MutableDouble count = baseCounts.get(base);
		return count.doubleValue() / totalReads.intValue();
	}

}
