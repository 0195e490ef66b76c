/*
 * One connected set of windows linked through shared positions, together with the sorted union of
 * their positions.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;

import java.util.ArrayList;
import java.util.TreeSet;

class WindowGroup {
	TreeSet<SviLocation> positions = new TreeSet<SviLocation>();	
	ArrayList<WindowSamplingInfo> windows = new ArrayList<WindowSamplingInfo>();	
}
