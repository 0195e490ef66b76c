/*
 * Groups observed per-location frequencies into clusters of nearby values and turns the clusters
 * into a binomial mixture with a fixed trial count. It then reduces that mixture by Bregman
 * hierarchical clustering and reads the result back as sorted weight/mean pairs. getModel starts
 * with an empty cluster list, frequencyAnalysis grows it and records each accepted point in
 * dataPoints, and getResult weights clusters by scanning those recorded points.
 * includeComplexWindows matches the haplotype frequencies of multi-position windows against the
 * list and adds new entries for those that match poorly.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

import JSci.maths.ArrayMath;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;

import jMEF.BinomialFixedN;
import jMEF.BregmanHierarchicalClustering;
import jMEF.Clustering;
import jMEF.HierarchicalMixtureModel;
import jMEF.MixtureModel;
import jMEF.PVector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

class MixtureModelHelper extends
		FrequencyAnalizer<List<SummaryStatistics>, MixtureModel> {

	/**
	 * Holds each point accepted by frequencyAnalysis. getWeight scans all of them, so weights are
	 * only meaningful once this list is filled.
	 */
	List<LocationFrequencyData> dataPoints = new LinkedList<LocationFrequencyData>();

	protected MixtureModelHelper(
			Map<SviLocation, SiteVariationInformation> snps) {
		super(snps);
	}

	@Override
	protected MixtureModel getResult(List<SummaryStatistics> dataOfModels,
			Object... params) {

		// params[0] must be an Integer coverage; it becomes the fixed N of every component.
		int coverage = (Integer) params[0];
		int size = dataOfModels.size();

		MixtureModel mmef = new MixtureModel(dataOfModels.size());
		mmef.EF = new BinomialFixedN(coverage);

		double[] weights = new double[size];
		for (int i = 0; i < size; i++) {
			SummaryStatistics ss = dataOfModels.get(i);
			double mean = ss.getMean();
			weights[i] = getWeight(mean);
		}

		// Divides by the summed weights so they add up to one. If every weight is zero, the
		// quotients are NaN.
		double weight_mass = ArrayMath.mass(weights);

		for (int i = 0; i < size; i++) {
			SummaryStatistics ss = dataOfModels.get(i);
			double mean = ss.getMean();
			// Each component's parameter is its cluster's mean frequency, held as a one-element
			// vector.
			mmef.param[i] = new PVector(mean);
			mmef.weight[i] = weights[i] / weight_mass;
		}

		mmef.normalizeWeights();
		return mmef;
	}

	private double getWeight(double mean) {
		double weight = 0;
		for (LocationFrequencyData data : dataPoints) {
			// Standard error of a proportion, sqrt(p(1-p)/n). For example, mean 0.2 with 100 reads
			// gives sqrt(0.16/100) = 0.04.
			double std = Math.sqrt(mean * (1 - mean) / data.totalCount);
			// NormalDistribution rejects a zero deviation, which occurs when the mean is 0 or 1.
			// Such a point then adds nothing, and only a stack trace is printed.
			try {
				NormalDistribution nd = new NormalDistribution(mean, std);
				double cum = nd.cumulativeProbability(data.freq);
				// The smaller tail probability peaks at 0.5 when the point equals the mean, so
				// points close to the cluster add the most weight.
				weight += Math.min(cum, (1 - cum));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return weight;
	}

	@Override
	protected void frequencyAnalysis(List<SummaryStatistics> dataOfModels,
			LocationFrequencyData data, Object... params) {

		// Frequencies of exactly 0 or 1 are neither clustered nor recorded in dataPoints.
		if (data.freq <= 0 || data.freq >= 1)
			return;

		double weights[] = new double[dataOfModels.size()];

		boolean belongToAny = false;
		for (int j = 0; j < weights.length; j++) {
			SummaryStatistics ss = dataOfModels.get(j);
			double mean = ss.getMean();

			double std = Math.sqrt(mean * (1 - mean) / data.totalCount);
			// A point joins every cluster within one standard error, possibly several, and each
			// addition shifts that cluster's mean. For example, mean 0.3 with 100 reads gives
			// about 0.046, so 0.33 joins.
			if (Math.abs(mean - data.freq) <= std) {
				belongToAny = true;
				ss.addValue(data.freq);
			}
		}

		// A point that fits no cluster starts a new cluster of its own.
		if (!belongToAny) {
			SummaryStatistics ss = new SummaryStatistics();
			ss.addValue(data.freq);
			dataOfModels.add(ss);
		}
		dataPoints.add(data);
	}

	@Override
	protected List<SummaryStatistics> getModel(Object... params) {
		return new ArrayList<SummaryStatistics>();
	}

	public List<FreqInfo> getFrequencies(MixtureModel optimal) {
		List<FreqInfo> freqs = new ArrayList<FreqInfo>(optimal.weight.length);

		for (int i = 0; i < optimal.size; i++) {
			FreqInfo f = new FreqInfo(optimal.weight[i], optimal.param[i].array[0]);
			freqs.add(f);
		}
		// Sorted by FreqInfo's natural ordering, once per component.
		Collections.sort(freqs);
		return freqs;
	}

	public List<FreqInfo> includeComplexWindows(List<FreqInfo> freqs, Collection<WindowSamplingInfo> windows, Map<String, String> ref_sequence, int coverage){
		for (WindowSamplingInfo window : windows){
			if (window.getPositions().size()<=1)
				continue;
		
			HashSet<FreqInfo> usedFreqs = new HashSet<FreqInfo>();
			HashSet<String> usedHaps = new HashSet<String>();
			// Each pass matches one unused haplotype until the window's haplotype count is
			// reached.
			while (usedHaps.size()<window.getHaplotypeCount()){
				String mostSimilar = getUnusedHaplotypeWithMostCloserUnusedFrequency(freqs, window, usedFreqs, usedHaps);
				usedHaps.add(mostSimilar);
				// The expected read count divided by the window's reads, so 30 of 120 reads gives
				// 0.25.
				double freq = window.getPoissons().get(mostSimilar).getMean()/window.getReadCount();
				FreqInfo closerFreq = getCloserFreq(freqs, freq, usedFreqs);
				double std = Math.sqrt(freq * (1 - freq)/ window.getReadCount());
				// A match farther than five standard errors adds a new entry at the observed
				// frequency, reusing the nearest entry's weight. For 0.25 over 120 reads the limit
				// is about 0.198.
				if (Math.abs(freq - closerFreq.getMean()) > 5*std){
					FreqInfo new_freq = new FreqInfo(closerFreq.getWeight(),freq);
					freqs.add(new_freq);
					usedFreqs.add(new_freq);
				}else{
					usedFreqs.add(closerFreq);
				}
			}
		}
		
		Collections.sort(freqs);
		
		return freqs;
	}
	
	/**
	 * Picks the unused haplotype whose frequency lies closest to its nearest unused entry. The
	 * strict comparison keeps the first haplotype found when distances tie.
	 */
	private String getUnusedHaplotypeWithMostCloserUnusedFrequency(List<FreqInfo> freqs, WindowSamplingInfo window, HashSet<FreqInfo> usedFreqs, HashSet<String> usedHaps){
		String mostSimilar = null;
		double min_distance = Double.POSITIVE_INFINITY;
		
		for (String hap : window.getPoissons().keySet()){
			if (usedHaps.contains(hap))
				continue;
			double freq = window.getPoissons().get(hap).getMean()/window.getReadCount();
			FreqInfo closerFreq = getCloserFreq(freqs, freq, usedFreqs);
			
			double distance = Math.abs(closerFreq.getMean() - freq);
			
			if (distance < min_distance){
				mostSimilar = hap;
				min_distance = distance;
			}
		}
		
		return mostSimilar;
	}
	
	/**
	 * Returns null when freqs is empty. When every entry is avoided, the nearest of all is
	 * returned. avoid may be null.
	 */
	private FreqInfo getCloserFreq(List<FreqInfo> freqs, double freq, Set<FreqInfo> avoid){
		
		FreqInfo closerFreq = null;
		double minDistance = Double.POSITIVE_INFINITY;
		for (FreqInfo f : freqs){
			if (avoid!=null && avoid.contains(f))
				continue;
			double distance = Math.abs(freq -f.getMean()); 
			if (closerFreq == null || distance<minDistance){
				closerFreq = f;
				minDistance = distance;
			}
				
		}
		if (closerFreq == null && avoid != null)
			return getCloserFreq(freqs, freq, null);
		return closerFreq;
	}

	MixtureModel doBregmanHierarchicalClustering(MixtureModel mmef) {
		HierarchicalMixtureModel hmm = BregmanHierarchicalClustering.build(mmef,
				Clustering.CLUSTERING_TYPE.SYMMETRIC,
				BregmanHierarchicalClustering.LINKAGE_CRITERION.AVERAGE_DISTANCE);

		MixtureModel optimal = hmm.getOptimalMixtureModel(0.01, 100000);

		// Renormalizes the weights of the chosen mixture so they add up to one.
		optimal.normalizeWeights();
		return optimal;
	}
}
