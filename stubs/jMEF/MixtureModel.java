/*
 * Stand-in for the mixture model of the jMEF library, which no registry serves: size components
 * of the family EF, each with its weight and parameter.
 */
package jMEF;

public class MixtureModel {

	public int size;
	public double[] weight;
	public PVector[] param;
	public BinomialFixedN EF;

	public MixtureModel(int size) {
		this.size = size;
		this.weight = new double[size];
		this.param = new PVector[size];
	}

	/** Scales the weights to sum 1. */
	public void normalizeWeights() {
		double sum = 0;
		for (double w : weight) {
			sum += w;
		}
		for (int i = 0; i < size; i++) {
			weight[i] /= sum;
		}
	}

	/** log of the mixture density at x, summed in log space so that small tails do not vanish. */
	double logDensity(int x) {
		double max = Double.NEGATIVE_INFINITY;
		double[] terms = new double[size];
		for (int i = 0; i < size; i++) {
			terms[i] = Math.log(weight[i]) + EF.logDensity(x, param[i]);
			max = Math.max(max, terms[i]);
		}
		double sum = 0;
		for (double term : terms) {
			sum += Math.exp(term - max);
		}
		return max + Math.log(sum);
	}
}
