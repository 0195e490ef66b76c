/*
 * Groups a sorted set of positions with their haplotypes.
 */
package be.dradenia.psb.haplotypeReconstruction.util.hapfile;

import java.util.Collection;
import java.util.TreeSet;

public class HapFileWindow {

    TreeSet<Integer> positions;
    Collection<HapFileHaplotype> haplotypes;
}
