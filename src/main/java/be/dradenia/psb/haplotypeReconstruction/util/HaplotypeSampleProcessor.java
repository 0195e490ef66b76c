/*
 * Tallies samples drawn from a Bayesian network for one sliding window: each processSample call
 * joins the sampled values of every codon's OBS_ variable into a key and counts the sample under
 * that key as error-free or, when any codon's SE_ variable came out as Y, as error-flagged. The
 * counts build up in a map held by the instance across calls, and end() renders them as text once
 * sampling finishes. init and processTempSample do nothing.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.Haplotype;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowInfo;

import java.util.HashMap;
import java.util.Map;

import sneroll.myBayes.BayesianNetwork;
import sneroll.myBayes.ConditionalProbabilityTable;
import sneroll.myBayes.Node;
import sneroll.myBayes.sampling.SampleProcessorAdapter;

public class HaplotypeSampleProcessor extends SampleProcessorAdapter{
	/**
	 * Keyed by the concatenated observation values; an entry exists only for keys seen at least
	 * once, so an entry's two counters are never both zero.
	 */
	private Map<String, SampleInfo> haplotypeFrequency = new HashMap<String, SampleInfo>();
	private SlidingWindowInfo slidingWindowInfo;
	private Haplotype haplotype;
	public static int COUNT = 0;
	public HaplotypeSampleProcessor(BayesianNetwork bayesianNetwork, Map<Node, ConditionalProbabilityTable> cpts, SlidingWindowInfo slidingWindowInfo, Haplotype haplotype) {
		this.slidingWindowInfo = slidingWindowInfo;
		this.haplotype = haplotype;
	}

	@Override
	public void init() {}

	@Override
	public void processTempSample(Map<String, Object> sample) {
	}

	@Override
	public void processSample(Map<String, Object> sample) {
		boolean error = isError(sample);
		
		// Values are appended with no separator, in window codon order, so codon values A, C and T
		// give the key ACT; a codon absent from the sample contributes the text null.
		StringBuilder sb = new StringBuilder();
		for (CodonInfo codonInfo : slidingWindowInfo.getCodons()) {
			Object sampled = sample.get(codonInfo.getName("OBS_"));
			sb.append(sampled);
		}
		
		SampleInfo freq = haplotypeFrequency.get(sb.toString());
		if(freq == null){
			freq = new SampleInfo();
			haplotypeFrequency.put(sb.toString(), freq);
		}
		if(!error){
			freq.byMutation.increment();
		}else{
			freq.byError.increment();
		}
	}
	
	/**
	 * One Y on any codon's SE_ variable flags the whole sample.
	 */
	private boolean isError(Map<String, Object> sample) {
		for (CodonInfo codonInfo : slidingWindowInfo.getCodons()) {
			if("Y".equals(sample.get(codonInfo.getName("SE_")))){
				return true;
			}
		}
		return false;
	}

	@Override
	public String end() {
		// Each record is the key, the error-free count, the error-flagged count and this
		// haplotype's read count, tab separated, one record a line. Records follow HashMap order.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, SampleInfo> entry : haplotypeFrequency.entrySet()) {
			SampleInfo si = entry.getValue();
			if (sb.length() > 0) {
				// Separators go before every record but the first, so each line except the last
				// ends with a tab.
				sb.append("\t").append(System.getProperty("line.separator"));
			}
			sb.append(entry.getKey()).append("\t").append(si.byMutation.intValue()).append("\t").append(si.byError.intValue()).append("\t").append(haplotype.getReads().size());
		}
		return sb.toString();
	}
}
