/*
 * Holds an origin haplotype node plus a double weight per target node.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import java.util.Map;

public class HaplotypeEdge {
	HaplotypeNode origin;
	Map<HaplotypeNode, Double> transitions;
}
