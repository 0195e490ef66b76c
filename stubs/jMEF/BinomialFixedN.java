/*
 * Stand-in for the binomial family of the jMEF library, which no registry serves: binomials with n
 * trials, each component given by its p. The densities come from commons-math3.
 */
package jMEF;

import org.apache.commons.math3.distribution.BinomialDistribution;

public class BinomialFixedN {

	final int n;

	public BinomialFixedN(int n) {
		this.n = n;
	}

	double logDensity(int x, PVector param) {
		return new BinomialDistribution(null, n, param.array[0]).logProbability(x);
	}

	/** Kullback-Leibler divergence of the binomial a from the binomial b, both with n trials. */
	double divergence(PVector a, PVector b) {
		double p = a.array[0], q = b.array[0];
		return n * (p * Math.log(p / q) + (1 - p) * Math.log((1 - p) / (1 - q)));
	}
}
