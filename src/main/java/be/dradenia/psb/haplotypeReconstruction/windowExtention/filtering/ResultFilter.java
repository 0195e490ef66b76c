package be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering;

/**
 * Decides which haplotypes of a window's error-correction results are dropped; a haplotype
 * filtered out is merged into its most similar one by WindowSamplingInfo.applyFilter.
 */
public interface ResultFilter {

	boolean filterOut(String haplotype);
}
