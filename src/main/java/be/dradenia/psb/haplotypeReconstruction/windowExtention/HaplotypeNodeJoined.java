/*
 * A haplotype node for a joined window that stores its own position map. The map is given at
 * construction and returned as is, rather than being read from a window.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;

import java.util.Map;

public class HaplotypeNodeJoined extends HaplotypeNode {
	WindowNodeJoined joinWindow;
	Map<SviLocation, Integer> positions;
	
	HaplotypeNodeJoined(WindowNodeJoined joinWindow, String sequence, double readCount, Map<SviLocation, Integer> postions) {
		this.joinWindow = joinWindow;
		this.sequence = sequence;
		this.readCount = readCount;
		this.positions = postions;
	}

	@Override
	public Map<SviLocation, Integer> getPositions() {
		return positions;
	}
}
