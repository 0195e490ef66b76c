/*
 * Stand-in for the parameter vector of the jMEF library, which no registry serves. A binomial
 * component is given by its p, held at index 0.
 */
package jMEF;

public class PVector {

	public double[] array;

	public PVector(double p) {
		this.array = new double[] { p };
	}
}
