/*
 * Stand-in for the Bayesian network of the sneroll.myBayes library, which no registry serves: its
 * nodes by name, in the order they were first added.
 */
package sneroll.myBayes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BayesianNetwork {

	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();

	/** Adds both nodes and makes from a parent of to. */
	public void addEdge(Node from, Node to) {
		nodes.put(from.getName(), from);
		nodes.put(to.getName(), to);
		to.getParents().add(from);
		from.getChildren().add(to);
	}

	public Node getNode(String name) {
		return nodes.get(name);
	}

	public Collection<Node> getNodes() {
		return nodes.values();
	}
}
