/*
 * Pair of counters for one haplotype key: error-free and error-flagged samples.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import org.apache.commons.lang3.mutable.MutableInt;

class SampleInfo{
	MutableInt byMutation = new MutableInt();
	MutableInt byError = new MutableInt();
}
