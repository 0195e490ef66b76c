/*
 * Stand-in for the table key of the sneroll.myBayes library, which no registry serves: one value
 * for each parent of a node.
 */
package sneroll.myBayes;

import java.util.LinkedHashMap;
import java.util.Map;

public class CPTKey {

	private final Map<Node, Object> key = new LinkedHashMap<Node, Object>();

	/** Each parent node with its value, in parent order. */
	public Map<Node, Object> getKey() {
		return key;
	}
}
