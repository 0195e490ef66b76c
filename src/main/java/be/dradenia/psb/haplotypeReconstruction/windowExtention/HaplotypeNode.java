/*
 * Base for a haplotype inside a window chain: it holds a sequence, a read count, and two sets of
 * weighted links to other haplotype nodes, one forward and one backward. Each set is created on
 * the first addNext or addPrev call. Subclasses decide where the position map comes from.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class HaplotypeNode {
	String sequence;
	double readCount;
	Set<TransitionInfo> next_transitions;
	Set<TransitionInfo> prev_transitions;
	
	public String getSequence() {
		return sequence;
	}
	
	public double getReadCount() {
		return readCount;
	}
	
	public void addNext(HaplotypeNode nextNode, double freq) {
		if(next_transitions == null)
			next_transitions = new HashSet<TransitionInfo>();
		
		// TransitionInfo keeps Object equality, so repeated calls for the same node add separate
		// entries.
		next_transitions.add(new TransitionInfo(nextNode, freq));
	}
	
	public void addPrev(HaplotypeNode prevNode, double freq) {
		if(prev_transitions == null)
			prev_transitions = new HashSet<TransitionInfo>();
		
		prev_transitions.add(new TransitionInfo(prevNode, freq));
	}
	
	public abstract Map<SviLocation, Integer> getPositions();
}
