/*
 * Builds one joined window from a group of windows. It picks a starting window, then attaches
 * neighbours outward, one to the right and one to the left at each step, until the whole list is
 * used. call runs analyze and returns the joined node. getMain and getHaplotypes only give results
 * after that has run.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class WindowExtentionAnalyzer implements Callable<WindowNodeJoined>{
	List<WindowSamplingInfo> windows;
	int startingWindow;
	WindowNodeJoined main;
	WindowNode start;
	WindowNode end;

	
	
	public List<HaplotypeNode> getHaplotypes() {
		return main.haplotypes;
	}
	
	public WindowNodeJoined getMain() {
		return main;
	}

	public WindowExtentionAnalyzer(List<WindowSamplingInfo> windows) {
		startingWindow = windows.size()/2;
		this.windows = windows;
		// This sorts the caller's list in place. The middle index set above is only a default that
		// initStartingWindow may replace.
		Collections.sort(this.windows);
	}

	@Override
	public WindowNodeJoined call() {
		analyze();
		return main;
	}
	
	public void analyze() {
		initStartingWindow();
		WindowNode node = new WindowNode(windows.get(startingWindow));
		WindowNode next = node;
		WindowNode prev = node;
		start = node;
		end = node;
		main = new WindowNodeJoined(start);
		// Step i attaches the window i places right, then the one i places left. With 5 windows
		// and a start of 2, the order is 3, 1, 4, 0.
		for(int i = 1; startingWindow-i >= 0 || startingWindow+i < windows.size(); i++) {
			if(startingWindow+i < windows.size()) {
				next = new WindowNode(windows.get(startingWindow+i));
				main.setNext(next);
				end = next;
			}
			if(startingWindow-i >= 0) {
				prev = new WindowNode(windows.get(startingWindow-i));
				main.setPrev(prev);
				start = prev;
			}
		}
		// If one side has no windows, start or end stays at the starting node, since prev and next
		// began there.
		start = prev;
		end = next;
	}

	private void initStartingWindow() {
		double max_readCount = 0;
		int max_pos_size = 0;
		int max_number_haplotypes = 0;
		int count = 0;
		for(WindowSamplingInfo window : windows) {
			// A window qualifies only with at least 3 positions and by matching or beating the
			// best so far on read count, position count and haplotype count together. Because of
			// >=, the last such window wins. If none qualifies, the default index stays.
			if(window.getReadCount() >= max_readCount
			   && window.getPositions().size() >= 3
			   && window.getPositions().size() >= max_pos_size
			   && window.getHaplotypeCount() >= max_number_haplotypes) {
				startingWindow = count;
				max_readCount = window.getReadCount();
				max_pos_size = window.getPositions().size();
				max_number_haplotypes = window.getHaplotypeCount();
			}
			count++;
		}
	}
}
