/*
 * Stand-in for the conditional probability table of the sneroll.myBayes library, which no
 * registry serves. It is looked up by values alone, the node's value followed by its parents'
 * values in parent order, so one table serves every node with the same values.
 */
package sneroll.myBayes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionalProbabilityTable {

	private final Map<List<Object>, Double> probabilities = new HashMap<List<Object>, Double>();

	void put(List<Object> values, double p) {
		probabilities.put(values, p);
	}

	/** 0 for values the table does not hold. */
	double getP(List<Object> values) {
		Double p = probabilities.get(values);
		return p == null ? 0 : p;
	}
}
