/*
 * Assigns haplotype alleles at each location to candidate frequencies, kept in a SparseMatrix of
 * location by FreqInfo that holds allele strings. The base class analyze fills the matrix one
 * position at a time through frequencyAnalysis. analyzeComplexWindows can then rewrite the rows of
 * multi-position windows by whole haplotype. printResults writes the matrix as a tab-separated
 * table with FreqInfo.toString headers.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

import JSci.maths.statistics.PoissonDistribution;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

class HaplotypeFrequencyAssigner extends FrequencyAnalizer<SparseMatrix<SviLocation, FreqInfo, String>, SparseMatrix<SviLocation, FreqInfo, String>> {

	private File outputFile;
	private List<FreqInfo> freqs;

	public HaplotypeFrequencyAssigner( Map<SviLocation, SiteVariationInformation> snps, List<FreqInfo> freqs, File outputFile ) {
		super( snps );
		this.outputFile = outputFile;
		// Works on a copy of the given list, padded with means 0 and 1 at weight 0 and sorted by
		// mean. The candidates therefore always cover both ends and are never empty.
		this.freqs = new ArrayList<>( freqs.size() + 2 );
		this.freqs.add( new FreqInfo( 0, 0 ) );
		this.freqs.addAll( freqs );
		this.freqs.add( new FreqInfo( 0, 1 ) );
		Collections.sort( this.freqs );
	}

	@Override
	protected SparseMatrix<SviLocation, FreqInfo, String> getModel(Object... params) {
		return new SparseMatrix<>();
	}

	@Override
	protected void frequencyAnalysis(SparseMatrix<SviLocation, FreqInfo, String> model, LocationFrequencyData data, Object... params) {
		// A candidate is plausible when it lies within two binomial standard errors of the
		// observed frequency. For freq 0.3 with 100 reads, mean 0.25 gives a std of about 0.043,
		// and 0.05 ≤ 0.087, so that candidate is kept. Means 0 and 1 have std 0 and match only
		// exact frequencies.
		double minDiff = Double.POSITIVE_INFINITY;
		List<FreqInfo> possibles = new LinkedList<FreqInfo>();
		FreqInfo mostSimilar = null;
		for( FreqInfo obsFreq : freqs ) {
			double mean = obsFreq.getMean();
			double diff = Math.abs( mean - data.freq );
			double std = Math.sqrt( mean* (1 - mean) / data.totalCount );
			if( Math.abs( mean - data.freq ) <= 2 * std )
				possibles.add( obsFreq );
			// Strict < keeps the lowest mean on ties.
			if (diff < minDiff) {
				mostSimilar = obsFreq;
				minDiff = diff;
			}
		}
		// If no candidate is plausible, the closest one is used alone; the padded list ensures
		// mostSimilar is set.
		if( possibles.isEmpty() )
			possibles.add( mostSimilar );
		for( FreqInfo possible : possibles ) {
			String currentValue = model.get( data.loc, possible );
			if( currentValue == null ) {
				 currentValue = "";
			} else {
				currentValue += "/";
			}
			// Several haplotypes can share a cell and are joined with '/'. Upper case marks the
			// closest candidate, and lower case marks the other plausible ones.
			if( possible == mostSimilar )
				model.put( data.loc, possible, currentValue + data.hInLoc.toUpperCase() );
			else
				model.put( data.loc, possible, currentValue + data.hInLoc.toLowerCase() );
		}
	}

	@Override
	protected SparseMatrix<SviLocation, FreqInfo, String> getResult(SparseMatrix<SviLocation, FreqInfo, String> model, Object ...params ) {
		return model;
	}

	/**
	 * Only windows with more than one position are handled. Their per-position assignments are
	 * overwritten and whole haplotypes reassigned. Each haplotype goes to the frequency closest to
	 * its Poisson mean over read count, or to the closest unused one if an earlier haplotype of
	 * this window took it. When every frequency is taken, haplotypes share the closest one and
	 * its cells join their alleles with '/'.
	 */
	public void analyzeComplexWindows( SparseMatrix<SviLocation, FreqInfo, String> freqResult, Collection<WindowSamplingInfo> windows ) {
		for( WindowSamplingInfo window : windows ) {
			if( window.getPositions().size() <= 1 )
				continue; //Only windows with several positions
			for( SviLocation row : window.getPositions() ) {
				for( FreqInfo f : freqResult.getColumnList() )
					freqResult.put( row, f, null ); //Clean non assignations for this locs
			}
			HashSet<FreqInfo> usedFreqs = new HashSet<>();
			for( String hap : window.getPoissons().keySet() ) {
				// Here the frequency comes from the Poisson mean, and alleles are written without
				// any change of case.
				double freq =  window.getPoissons().get( hap ).getMean() / window.getReadCount();
				FreqInfo closerFreq = getCloserFreq( freqs, freq, null );
				// The size check ensures getCloserFreq still finds an unused entry. usedFreqs
				// matches by identity, which works because candidates are always the same
				// instances held in freqs.
				if( usedFreqs.contains( closerFreq ) && usedFreqs.size() < freqs.size() )
					closerFreq = getCloserFreq( freqs, freq, usedFreqs );
				int count = 0;
				String[] hap_split = hap.split(",");
				for( SviLocation row : window.getPositions() ) {
					String currentValue = freqResult.get( row, closerFreq );
					freqResult.put( row, closerFreq, (currentValue == null ? "" : currentValue + "/") + hap_split[count++] );
				}
				usedFreqs.add( closerFreq );
			}
		}
	}

	/**
	 * Returns the entry of freqs nearest to freq, skipping any in avoid. Ties keep the earlier
	 * entry, which has the lower mean.
	 */
	private FreqInfo getCloserFreq(List<FreqInfo> freqs, double freq, Set<FreqInfo> avoid) {
		FreqInfo closerFreq = null;
		double minDistance = Double.POSITIVE_INFINITY;
		for( FreqInfo f : freqs ) {
			if( avoid != null && avoid.contains( f ) )
				continue;
			double distance = Math.abs( freq - f.getMean() );
			if( closerFreq == null || distance < minDistance ) {
				closerFreq = f;
				minDistance = distance;
			}
		}
		return closerFreq;
	}

	/**
	 * Columns follow freqs, padding included, and null cells print as empty fields. The output
	 * file is overwritten, and IO failures are rethrown unchecked.
	 */
	public void printResults( SparseMatrix<SviLocation, FreqInfo, String> model ) {
		StringBuilder sb = new StringBuilder();
		for( FreqInfo f : freqs )
			sb.append( '\t' ).append( f );
		sb.append( '\n' );
		for( SviLocation loc : model.getRowList() ) {
			sb.append( loc );
			for( FreqInfo f : freqs ) {
				sb.append( '\t' );
				String hap = model.get( loc, f );
				if( hap != null )
					sb.append( hap );
			}
			sb.append( '\n' );
		}
		try {
			FileUtils.write( outputFile, sb );
		} catch (IOException e) {
			throw new RuntimeException( e );
		}		
	}

}
