/*
 * Loads site-variation data and sampled windows from files and filters each window. It then groups
 * windows that share positions, runs one analyzer per group to build a joined window, and writes
 * every joined window to the output file. extend drives this path and separateWindows does the
 * grouping. The constructor reads the site-variation file right away, so an unreadable file fails
 * at construction.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering.ResultFilterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WindowExtension {
	File snpChangeInfoFile;
	File samplingFile;
	File outputFile;
	Map<SviLocation, SiteVariationInformation> snps;

	public WindowExtension(File snpChangeInfoFile, File samplingFile,
			File outputFile) throws FileNotFoundException, IOException {
		this.snpChangeInfoFile = snpChangeInfoFile;
		this.samplingFile = samplingFile;
		this.outputFile = outputFile;
		snps = SiteVariationUtils.loadFromFile(this.snpChangeInfoFile);

	}

	public void extend() throws Exception {
		
		// Any earlier output file is removed first so the result does not mix with old content.
		if(outputFile.exists())
			outputFile.delete();
		
		Collection<WindowSamplingInfo> all_windows = HapFileUtil.loadSamplingFromHapFile(samplingFile);
		for(WindowSamplingInfo window : all_windows) {
			// The factory picks a filter for each window, and it is applied before grouping, so
			// grouping and analysis see filtered windows.
			window.applyFilter(ResultFilterFactory.getInstance(window));
		}
		Set<WindowGroup> separate_windows = separateWindows(all_windows); 
		List<WindowNodeJoined> joinedWindows = new ArrayList<WindowNodeJoined>(separate_windows.size());
		for(WindowGroup g: separate_windows) {
			// Groups are analysed one after another on this thread, because call is invoked
			// directly rather than through an executor.
			WindowExtentionAnalyzer wea = new WindowExtentionAnalyzer(g.windows);
			joinedWindows.add(wea.call());
		}
		HapFileUtil.printExtentionToFile(outputFile, joinedWindows);
	}

	private Set<WindowGroup> separateWindows(
			Collection<WindowSamplingInfo> all_windows) {
		List<WindowSamplingInfo> sorted_all_windows = new ArrayList<WindowSamplingInfo>(all_windows.size());
		for(WindowSamplingInfo window : all_windows) {
			// Windows with no positions are dropped, since they could never share a position with
			// a group.
			if(window.getPositions().size() < 1)
				continue;
			sorted_all_windows.add(window);
		}
		// Windows are sorted by their natural order, and groups are built up in that order.
		Collections.sort(sorted_all_windows);
		
		Set<WindowGroup> windowGroups = new HashSet<WindowGroup>(); 

		for(WindowSamplingInfo window : sorted_all_windows) {
			List<WindowGroup> belongsTo = new ArrayList<WindowGroup>();
			
			// This collects every existing group that shares at least one position with the
			// current window.
			for(WindowGroup g : windowGroups) {
				if(!Collections.disjoint(g.positions, window.getPositions()))
					belongsTo.add(g);			
			}
			// A window that touches several groups merges them: the first group is kept, and the
			// others are folded into it and removed, leaving one entry. Example: groups {A,B} and
			// {D,E} with a window on {B,D} become one group {A,B,D,E} holding all three windows.
			if(belongsTo.size() > 1) {
				boolean first = true;
				 WindowGroup joinedGroup = null;
				for (Iterator<WindowGroup> iterator = belongsTo.iterator(); iterator.hasNext();) {
					WindowGroup windowGroup = iterator.next();
					if(first) {
						joinedGroup = windowGroup;
						first = false;
						continue;
					} else {
						joinedGroup.positions.addAll(windowGroup.positions);
						joinedGroup.windows.addAll(windowGroup.windows);
						windowGroups.remove(windowGroup);
						iterator.remove();
					}
				}
			} else if(belongsTo.isEmpty()) {
				// When nothing overlaps, a new empty group is started and filled below like any
				// other.
				WindowGroup g = new WindowGroup();
				windowGroups.add(g);
				belongsTo.add(g);
			}
			if(belongsTo.size() != 1) 
				throw new RuntimeException("Each window should only belong to one group");
			
			WindowGroup g = belongsTo.get(0);
			// The window's positions join the group, so later windows that overlap only these
			// sites land in the same group.
			g.positions.addAll(window.getPositions());
			g.windows.add(window);
			
		}
		return windowGroups;
	}
}
