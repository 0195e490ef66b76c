/*
 * Defines a template for per-location frequency analysis over sampled windows. analyze creates a
 * model with getModel and passes each haplotype allele at each window position to
 * frequencyAnalysis. It then returns getResult for that model. Subclasses supply the three hooks
 * and share the snps map given at construction.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

import JSci.maths.statistics.PoissonDistribution;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

abstract class FrequencyAnalizer<Model, Result> {

	protected Map<SviLocation, SiteVariationInformation> snps;

	protected FrequencyAnalizer( Map<SviLocation, SiteVariationInformation> snps ) {
		this.snps = snps;
	}

	protected abstract Model getModel( Object ...params );

	protected abstract void frequencyAnalysis( Model model, LocationFrequencyData data, Object ...params );

	protected abstract Result getResult( final Model model, Object ...params );

	/**
	 * Haplotype keys hold comma-separated alleles in the order of window.getPositions(). Keys that
	 * SequenceUtils.isMatchDnaPattern rejects are skipped. A key whose allele count differs from
	 * the number of positions throws.
	 */
	public final Result analyze( Collection<WindowSamplingInfo> windows, Map<String, String> ref_sequence, Object ...params ) {

		Model model = getModel( params );

		TreeSet<SviLocation> analysedLocations = new TreeSet<>();
		for( WindowSamplingInfo window : windows ) {
			List<SviLocation> locs = new ArrayList<>( window.getPositions() );
			for( String hap : window.getPoissons().keySet() ) {
				if( !SequenceUtils.isMatchDnaPattern(hap) )
					continue;
				String[] haplotype = hap.split( "," );
				if( haplotype.length != window.getPositions().size() )
					throw new RuntimeException( "Window " + window.getName() + " have incongruent haplotype size" );
				for( int i = 0; i < locs.size(); i++ ) {
					LocationFrequencyData lfd = new LocationFrequencyData();
					lfd.loc = locs.get( i );
					// Only the first window that holds a location contributes to it. Locations are
					// recorded only after all haplotypes of a window are done, so every haplotype
					// of that first window is still analysed there.
					if( analysedLocations.contains( lfd.loc ) )
						continue; //avoid repeat locs positions
					if( lfd.loc.pos == 2783477 )
						System.out.println();
					lfd.window = window;
					lfd.svi = snps.get( lfd.loc );
					lfd.totalCount = window.getReadCount();
					lfd.hInLoc = haplotype[i];
					// For example, an interval parameter of 50 in a window of 200 reads gives freq
					// 0.25.
					lfd.freq = window.getPoissons().get( hap ).getIntervalParameter() / lfd.totalCount;
					frequencyAnalysis( model, lfd, params );
				}
			}
			analysedLocations.addAll( locs );
		}
		return getResult( model, params );
	}

	public static class LocationFrequencyData {
		public WindowSamplingInfo window;
		public SviLocation loc;
		public SiteVariationInformation svi;
		public String hInLoc;
		public double freq;
		public double totalCount;
	}

}
