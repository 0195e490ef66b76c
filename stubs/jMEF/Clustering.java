/*
 * Stand-in for the clustering options of the jMEF library, which no registry serves.
 */
package jMEF;

public class Clustering {

	/** SYMMETRIC: components are compared by the symmetrised Kullback-Leibler divergence. */
	public enum CLUSTERING_TYPE {
		SYMMETRIC
	}
}
