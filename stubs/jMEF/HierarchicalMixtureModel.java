/*
 * Stand-in for the hierarchical mixture model of the jMEF library, which no registry serves: the
 * mixtures that BregmanHierarchicalClustering built, from the input's size down to one component.
 */
package jMEF;

import java.util.ArrayList;
import java.util.List;

public class HierarchicalMixtureModel {

	private final MixtureModel input;
	/** Level i holds input.size - i components. */
	final List<MixtureModel> levels = new ArrayList<MixtureModel>();

	HierarchicalMixtureModel(MixtureModel input) {
		this.input = input;
	}

	/**
	 * The mixture with the fewest components whose Kullback-Leibler divergence from the input is
	 * below threshold. The divergence is summed exactly over the binomial support 0..N, so the n
	 * points a sampled estimate would draw are not needed and runs repeat. A mixture of one
	 * component or none is its own optimum.
	 */
	public MixtureModel getOptimalMixtureModel(double threshold, int n) {
		if (input.size <= 1) {
			return input;
		}
		for (int i = levels.size() - 1; i > 0; i--) {
			if (divergence(input, levels.get(i)) < threshold) {
				return levels.get(i);
			}
		}
		return levels.get(0);
	}

	private static double divergence(MixtureModel f, MixtureModel g) {
		double sum = 0;
		for (int x = 0; x <= f.EF.n; x++) {
			double logF = f.logDensity(x);
			sum += Math.exp(logF) * (logF - g.logDensity(x));
		}
		return sum;
	}
}
