/*
 * Stand-in for the hierarchical clustering of the jMEF library, which no registry serves.
 * Agglomerative clustering of a mixture's components: each step merges the two clusters with the
 * smallest average symmetrised Kullback-Leibler divergence between their members, giving one
 * mixture for each number of components from the input's size down to 1.
 */
package jMEF;

import java.util.ArrayList;
import java.util.List;

public class BregmanHierarchicalClustering {

	public enum LINKAGE_CRITERION {
		AVERAGE_DISTANCE
	}

	public static HierarchicalMixtureModel build(MixtureModel mixture, Clustering.CLUSTERING_TYPE type, LINKAGE_CRITERION linkage) {
		List<List<Integer>> clusters = new ArrayList<List<Integer>>();
		for (int i = 0; i < mixture.size; i++) {
			List<Integer> cluster = new ArrayList<Integer>();
			cluster.add(i);
			clusters.add(cluster);
		}
		HierarchicalMixtureModel hierarchy = new HierarchicalMixtureModel(mixture);
		hierarchy.levels.add(merge(mixture, clusters));
		while (clusters.size() > 1) {
			int bestA = 0, bestB = 1;
			double best = Double.POSITIVE_INFINITY;
			for (int a = 0; a < clusters.size(); a++) {
				for (int b = a + 1; b < clusters.size(); b++) {
					double distance = averageDistance(mixture, clusters.get(a), clusters.get(b));
					if (distance < best) {
						best = distance;
						bestA = a;
						bestB = b;
					}
				}
			}
			clusters.get(bestA).addAll(clusters.remove(bestB));
			hierarchy.levels.add(merge(mixture, clusters));
		}
		return hierarchy;
	}

	private static double averageDistance(MixtureModel mixture, List<Integer> a, List<Integer> b) {
		double sum = 0;
		for (int i : a) {
			for (int j : b) {
				sum += mixture.EF.divergence(mixture.param[i], mixture.param[j]) + mixture.EF.divergence(mixture.param[j], mixture.param[i]);
			}
		}
		return sum / (a.size() * b.size());
	}

	/** One component per cluster: the sum of its members' weights and their weight-averaged p. */
	private static MixtureModel merge(MixtureModel mixture, List<List<Integer>> clusters) {
		MixtureModel merged = new MixtureModel(clusters.size());
		merged.EF = mixture.EF;
		for (int c = 0; c < clusters.size(); c++) {
			double weight = 0, p = 0;
			for (int i : clusters.get(c)) {
				weight += mixture.weight[i];
				p += mixture.weight[i] * mixture.param[i].array[0];
			}
			merged.weight[c] = weight;
			merged.param[c] = new PVector(p / weight);
		}
		return merged;
	}
}
