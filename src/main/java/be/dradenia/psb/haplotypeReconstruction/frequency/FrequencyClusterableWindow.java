/*
 * Summarises a window by its mean reference-allele frequency and its mean read depth over its
 * positions. It returns null for a window whose reference haplotype has no Poisson entry.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

import JSci.maths.statistics.PoissonDistribution;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;

import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

public class FrequencyClusterableWindow {
	WindowSamplingInfo	window;
	double				refFreq;
	double				totalCount;

	static FrequencyClusterableWindow getInstance( WindowSamplingInfo window, Map<SviLocation, SiteVariationInformation> snps, Map<String, String> ref_sequence ) {
		StringBuilder ref_hap = getRefHap( window, snps, ref_sequence );
		PoissonDistribution pd = window.getPoissons().get( ref_hap.toString() );
		if( pd == null )
			return null; //Ignore this window, can not be clustered by this feature

		// At each position the reference count is divided by the total plus insert counts, and
		// both values are then averaged over positions. For example, reference counts of 80 of 100
		// and 60 of 100 give refFreq 0.7 and totalCount 100.
		double refFreq = 0;
		double totalCount = 0;
		for( SviLocation loc : window.getPositions() ) {
			SiteVariationInformation snp = snps.get( loc );
			char ref = ref_sequence.get( loc.name ).charAt( loc.pos -1 );
			int windowCount = snp.getTotalCounts() + snp.getTotalInsertCounts();
			refFreq += snp.getCounts().get( ref ).doubleValue() / windowCount;
			totalCount += windowCount;
		}
		refFreq /= window.getPositions().size();
		totalCount /= window.getPositions().size();
		FrequencyClusterableWindow c = new FrequencyClusterableWindow();
		c.refFreq = refFreq;
		c.window = window;
		c.totalCount = totalCount;
		return c;
	}

	/**
	 * Positions are 1-based, hence pos - 1. Bases are joined with commas to match the Poisson map
	 * keys, so A and G give "A,G".
	 */
	private static StringBuilder getRefHap( WindowSamplingInfo window, Map<SviLocation, SiteVariationInformation> snps, Map<String, String> ref_sequence ) {
		StringBuilder ref_hap = new StringBuilder();
		for( SviLocation loc : window.getPositions() ) {
			char ref = ref_sequence.get( loc.name ).charAt( loc.pos -1 );
			if( ref_hap.length() > 0 )
				ref_hap.append( ',' );
			ref_hap.append( ref );
		}
		return ref_hap;
	}
}
