/*
 * A haplotype node tied to one window whose positions are read through that window on each call.
 * Its toString lists the sequences of linked next and previous haplotypes.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;

import java.util.Map;

public class HaplotypeNodeReal extends HaplotypeNode {
	WindowNode window;
	
	public HaplotypeNodeReal(WindowNode window, String sequence, double readCount) {
		this.window = window;
		this.sequence = sequence;
		this.readCount = readCount;
	}

	@Override
	public Map<SviLocation, Integer> getPositions() {
		// This returns the window's own map object, so later changes to that map show here.
		return window.getPositions();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Haplotype: ").append(getSequence()).append('\n');
		sb.append("Next: ").append('\n');
		// The transition sets stay null until addNext or addPrev first runs, so a null set is
		// printed as [Empty].
		if(next_transitions != null) {
			for(TransitionInfo e : next_transitions)
				sb.append("H ").append(" -> ").append(e.haplotypeNode.getSequence()).append('\n');
		} else {
			sb.append("[Empty]\n");
		}
		
		sb.append("Prev: ").append('\n');
		if(prev_transitions != null) {
			for(TransitionInfo e : prev_transitions)
				sb.append(e.haplotypeNode.getSequence()).append(" <- ").append(" H").append('\n');
		} else {
			sb.append("[Empty]\n");
		}
		
		return sb.toString();
	}
}
