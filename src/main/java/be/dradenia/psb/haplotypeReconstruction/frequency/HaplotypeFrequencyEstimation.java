/*
 * Estimates haplotype frequencies from site-variation counts and sampled read windows, loading the
 * site data once in the constructor. calculate first loads, filters and orders the windows, copies
 * the reference sequences to strings and derives a bounded median coverage. It then fits a
 * binomial mixture with MixtureModelHelper, collapses it by hierarchical clustering and writes the
 * resulting weight/mean pairs to a ".obs" file. HaplotypeFrequencyAssigner then maps those
 * frequencies onto the windows and prints them. The snps map is shared by coverage estimation, the
 * helper and the assigner.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering.ResultFilterFactory;

import jMEF.MixtureModel;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.biojava3.core.sequence.DNASequence;

public class HaplotypeFrequencyEstimation {

	File snpChangeInfoFile;
	File samplingFile;
	File outputFile;
	/**
	 * Keyed by location. Locations with no entry are skipped when coverage is computed.
	 */
	Map<SviLocation, SiteVariationInformation> snps;

	public HaplotypeFrequencyEstimation(File snpChangeInfoFile,
			File samplingFile, File outputFile) throws Exception {

		this.snpChangeInfoFile = snpChangeInfoFile;
		this.samplingFile = samplingFile;
		this.outputFile = outputFile;

		snps = SiteVariationUtils.loadFromFile(this.snpChangeInfoFile);
	}

	public void calculate() throws Exception {

		// Removes output left by an earlier run before anything is written for this one.
		if (outputFile.exists())
			outputFile.delete();

		Collection<WindowSamplingInfo> windows = loadWindowsOrdered();

		Map<String, String> ref_sequence = loadReference();

		// Bounded to 50..150 and used as the fixed trial count of the binomial family in the
		// mixture.
		int coverage = getCoverage(windows);

		MixtureModelHelper mmHelper = new MixtureModelHelper(snps);

		MixtureModel mmef = mmHelper.analyze(windows, ref_sequence, coverage);

		MixtureModel optimal = mmHelper.doBregmanHierarchicalClustering(mmef);

		List<FreqInfo> freqs = mmHelper.getFrequencies(optimal);

		// Written beside the main output with ".obs" appended, so "out.txt" gives "out.txt.obs".
		File observedFreqs = new File(outputFile.getPath()+".obs");
		FreqFileUtils.print(observedFreqs, freqs);

		HaplotypeFrequencyAssigner hfa = new HaplotypeFrequencyAssigner(snps, freqs,
				outputFile);

		SparseMatrix<SviLocation, FreqInfo, String> freqResult = hfa.analyze(windows,
				ref_sequence);

		// Runs after analyze, because it works on the matrix that analyze fills.
		hfa.analyzeComplexWindows(freqResult, windows);
		hfa.printResults(freqResult);
	}
	

	private Map<String, String> loadReference() {
		Map<String, String> ref_sequence = new HashMap<String, String>();
		// Each sequence is stored as a plain string under the same key as in SharedInfo.sequences.
		for (Map.Entry<String, DNASequence> entry : SharedInfo.sequences.entrySet())
			ref_sequence.put(entry.getKey(), entry.getValue()
					.getSequenceAsString());
		return ref_sequence;
	}

	private Collection<WindowSamplingInfo> loadWindowsOrdered()
			throws IOException {
		Collection<WindowSamplingInfo> windows = HapFileUtil
				.loadSamplingFromHapFile(samplingFile);

		// The per-window result filter is applied only when not reconstructing from extension.
		if (!SharedInfo.reconstructFromExtention)
			for (WindowSamplingInfo window : windows)
				window.applyFilter(ResultFilterFactory.getInstance(window));

		// CollectionUtils.filter removes, in place, every window that has no positions.
		CollectionUtils.filter(windows, new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				WindowSamplingInfo window = (WindowSamplingInfo) object;

				if (window.getPositions().size() > 0)
					return true;
				return false;
			}

		});

		// complex windows first, then by descending read count, haplotype count and SNP count
		TreeSet<WindowSamplingInfo> orderedWindows = new TreeSet<WindowSamplingInfo>(
				new Comparator<WindowSamplingInfo>() {

					@Override
					public int compare(WindowSamplingInfo w1,
							WindowSamplingInfo w2) {

						// A window is complex when it has more than one position. Comparing w2 to
						// w1 puts complex windows before simple ones.
						Integer w1_complex = (w1.getPositions().size() > 1) ? 1
								: 0;
						Integer w2_complex = (w2.getPositions().size() > 1) ? 1
								: 0;

						if (!w1_complex.equals(w2_complex))
							return w2_complex.compareTo(w1_complex);

						Double w1_reads = w1.getReadCount();
						Double w2_reads = w2.getReadCount();

						if (!w1_reads.equals(w2_reads))
							return w2_reads.compareTo(w1_reads);

						Integer w1_haps = w1.getHaplotypeCount();
						Integer w2_haps = w2.getHaplotypeCount();

						if (!w1_haps.equals(w2_haps))
							return w2_haps.compareTo(w1_haps);

						Integer w1_snps = w1.getPositions().size();
						Integer w2_snps = w2.getPositions().size();

						if (!w1_snps.equals(w2_snps))
							return w2_snps.compareTo(w1_snps);

						// Distinct windows alike in all of the above are told apart by their positions.
						return w1.compareTo(w2);
					}

				});
		// TreeSet keeps just one of any windows the comparator reports as equal. The final
		// compareTo tie-break is therefore what keeps distinct but otherwise alike windows apart.
		orderedWindows.addAll(windows);
		return orderedWindows;
	}

	private int getCoverage(Collection<WindowSamplingInfo> windows) {
		// calculate the coverage
		DescriptiveStatistics coverage_stats = new DescriptiveStatistics();
		for (WindowSamplingInfo window : windows)
			for (SviLocation loc : window.getPositions()) {
				SiteVariationInformation snp = snps.get(loc);
				if (snp == null)
					continue;
				// Each sample is the site's total counts plus its insert counts. A location shared
				// by several windows is counted once per window.
				coverage_stats.addValue(snp.getTotalCounts()
						+ snp.getTotalInsertCounts());
			}
		// Takes the median of the samples. With no samples the percentile is NaN, the int cast
		// gives 0, and the bounds below raise it to 50.
		int coverage = (int) coverage_stats.getPercentile(50.0);

		// Clamps the median into 50..150. For example, 200 becomes 150 and 30 becomes 50.
		coverage = Math.max(coverage, 50);
		coverage = Math.min(coverage, 150);

		return coverage;
	}
}
