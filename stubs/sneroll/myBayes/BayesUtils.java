/*
 * Stand-in for the helpers of the sneroll.myBayes library, which no registry serves: parent value
 * combinations, tables built from matrices, and the joint probability of a full assignment.
 */
package sneroll.myBayes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BayesUtils {

	/**
	 * Every combination of the parents' values, the last parent varying fastest: with one parent
	 * in that parent's value order, with none a single empty key.
	 */
	public static Set<CPTKey> getAllKeys(Node node) {
		Set<CPTKey> keys = new LinkedHashSet<CPTKey>();
		keys.add(new CPTKey());
		for (Node parent : node.getParents()) {
			Set<CPTKey> extended = new LinkedHashSet<CPTKey>();
			for (CPTKey key : keys) {
				for (Object value : parent.getPosibleValues()) {
					CPTKey longer = new CPTKey();
					longer.getKey().putAll(key.getKey());
					longer.getKey().put(parent, value);
					extended.add(longer);
				}
			}
			keys = extended;
		}
		return keys;
	}

	/** Row i is the node's i-th value, column j the j-th key of getAllKeys. */
	public static ConditionalProbabilityTable buildCPTFromMatrix(Node node, double[][] p) {
		ConditionalProbabilityTable cpt = new ConditionalProbabilityTable();
		int column = 0;
		for (CPTKey key : getAllKeys(node)) {
			for (int row = 0; row < node.getPosibleValues().size(); row++) {
				List<Object> values = new ArrayList<Object>();
				values.add(node.getPosibleValues().get(row));
				values.addAll(key.getKey().values());
				cpt.put(values, p[row][column]);
			}
			column++;
		}
		return cpt;
	}

	/** The joint probability of a full assignment, data keyed by node name. */
	public static double getP(BayesianNetwork network, Map<Node, ConditionalProbabilityTable> cpts, Map<String, Object> data) {
		return Math.exp(getLogP(network, cpts, data));
	}

	public static double getLogP(BayesianNetwork network, Map<Node, ConditionalProbabilityTable> cpts, Map<String, Object> data) {
		double logP = 0;
		for (Node node : network.getNodes()) {
			logP += Math.log(getP(node, cpts, data));
		}
		return logP;
	}

	/** P(node's value | its parents' values) under the given assignment. */
	public static double getP(Node node, Map<Node, ConditionalProbabilityTable> cpts, Map<String, Object> data) {
		List<Object> values = new ArrayList<Object>();
		values.add(data.get(node.getName()));
		for (Node parent : node.getParents()) {
			values.add(data.get(parent.getName()));
		}
		return cpts.get(node).getP(values);
	}
}
