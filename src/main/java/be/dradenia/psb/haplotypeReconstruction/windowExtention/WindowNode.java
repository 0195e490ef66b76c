/*
 * One window in the analyzer's chain. It maps each position to its index and turns each sequence's
 * Poisson distribution into a haplotype node whose read count is that distribution's interval
 * parameter. getReadCount sums those counts over all haplotypes.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import JSci.maths.statistics.PoissonDistribution;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowNode {
	List<HaplotypeNode> haplotypes;
	Map<SviLocation, Integer> positions; 
	WindowNode next;
	WindowNode prev;
	/**
	 * This constructor leaves every field null, so whatever uses it must fill them.
	 */
	WindowNode() { }
	
	WindowNode(WindowSamplingInfo window) {
		this.haplotypes = new ArrayList<HaplotypeNode>(window.getHaplotypeCount());
		this.positions = new HashMap<SviLocation, Integer>();
		int i = 0;
		// Indexes follow the iteration order of getPositions; for example, positions p, q, r map
		// to 0, 1, 2.
		for(SviLocation position : window.getPositions())
			positions.put(position, i++);	
		for(Map.Entry<String, PoissonDistribution> e : window.getPoissons().entrySet()) {
			haplotypes.add(new HaplotypeNodeReal(this, e.getKey(), e.getValue().getIntervalParameter()));
		}
	}
	
	public List<HaplotypeNode> getHaplotypes() {
		return haplotypes;
	}
	
	public Map<SviLocation, Integer> getPositions() {
		return positions;
	}

	/**
	 * Links the neighbour window in the chain; WindowNodeJoined overrides both setters to join the
	 * neighbour into itself.
	 */
	public void setNext(WindowNode next) {
		this.next = next;
	}

	public void setPrev(WindowNode prev) {
		this.prev = prev;
	}

	public double getReadCount() {
		double count = 0;
		// The sum covers every haplotype node, giving 0 for a window with none.
		for(HaplotypeNode hn : haplotypes) {
			count += hn.getReadCount();
		}
		return count;
	}
}
