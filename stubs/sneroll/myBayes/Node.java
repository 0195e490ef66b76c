/*
 * Stand-in for the Bayesian network node of the sneroll.myBayes library, which no registry
 * serves: a named variable with its possible values, its parents and its children.
 */
package sneroll.myBayes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Node {

	private final String name;
	private final List<Object> posibleValues = new ArrayList<Object>();
	private final List<Node> parents = new ArrayList<Node>();
	private final List<Node> children = new ArrayList<Node>();

	public Node(String name) {
		this.name = name;
	}

	public Node addPosibleValues(String... values) {
		posibleValues.addAll(Arrays.asList(values));
		return this;
	}

	public String getName() {
		return name;
	}

	/** In the order given. */
	public List<Object> getPosibleValues() {
		return posibleValues;
	}

	/** In the order the edges were added. */
	public List<Node> getParents() {
		return parents;
	}

	public List<Node> getChildren() {
		return children;
	}
}
