/*
 * Scores each haplotype of one sliding window codon by codon with a four-node Bayesian network
 * over REF_, MUT_, SE_ and OBS_. The constructor builds the network once. For each haplotype,
 * calculate visits every codon that carries SNPs: it pads the codon to three positions, rebuilds
 * the conditional probability tables from that haplotype's reads, and sums the probability of
 * every observed codon other than the haplotype's own. The per-codon sums are kept by haplotype
 * sequence. printLikelihood turns them into descriptive statistics written to the output file, so
 * calculate must run first.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.util.CodonUtils;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMRecord;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.biojava3.core.sequence.DNASequence;

import sneroll.myBayes.BayesUtils;
import sneroll.myBayes.BayesianNetwork;
import sneroll.myBayes.ConditionalProbabilityTable;
import sneroll.myBayes.Node;

public class SingleNetworkHaplotypeBayesianInference extends HaplotypeBayesianInferenceBase{
	
	private BayesianNetwork bayesianNetwork;
	/**
	 * Keyed by haplotype sequence, each list holds one summed error probability per codon that
	 * carries SNPs, in codon order; two haplotypes with the same sequence share one key, so the
	 * later one replaces the earlier.
	 */
	HashMap<String, List<Double>> haplotype_likelihoods;
	HashMap<String, Double> haplotype_avgLikelihoods;
	
	public SingleNetworkHaplotypeBayesianInference(DNASequence sequence, SlidingWindowInfo slidingWindow, File blosumFile, File outputFile) throws Exception {
		this.slidingWindow = slidingWindow;
		this.sequence = sequence;
		this.blosumFile = blosumFile;
		this.outputFile = outputFile;
		
		buildBayesianNetworkByCodonSize();
		getBestSubstitutionMatrix();
	}
	
	public SingleNetworkHaplotypeBayesianInference calculate() {
		haplotype_likelihoods = new HashMap<>();
		
		for (Haplotype haplotype: slidingWindow.getHaplotypes()) {
			List<Double> likelihoods = new ArrayList<>(slidingWindow.getCodons().size());
			Map<String,Object> data = new HashMap<>();
			
			// A window without codons leaves the haplotype out of haplotype_likelihoods
			// altogether, so it gets no statistics later.
			if (slidingWindow.getCodons().isEmpty()) {
				continue;
			}
			
			// Reads one comma-separated haplotype field per window SNP, in codon order, across all
			// codons of the window.
			int hap_pos = 0;
			
			for (CodonInfo codonInfo: slidingWindow.getCodons()) {
				if (codonInfo.getSnps().isEmpty()) {
					continue;
				}
				// The padded codon has all three positions, so ref and obs cover the whole codon,
				// matching the codon values of the network nodes.
				CodonInfo codonInfo_tmp = buildFullCodon(codonInfo);
				
				String obs="", ref="";
				
				for (SiteVariationInformation svi: codonInfo_tmp.getSnps()) {
					ref += sequence.getCompoundAt(svi.getPosition()).getUpperedBase();
					
					boolean added = false;
					for (SiteVariationInformation svi2: codonInfo.getSnps()) {
						if (svi.getPosition() == svi2.getPosition()) {
							// Positions that are window SNPs take the haplotype's next field;
							// padded positions fall back to the reference base below.
							obs += haplotype.getSequenceSplit()[hap_pos];
							hap_pos++;
							added = true;
						}
					}
					if (!added) {
						obs += sequence.getCompoundAt(svi.getPosition()).getUpperedBase();
					}
				}
				
				
				// Tables are rebuilt for every codon because they depend on the codon's bases and
				// on this haplotype's reads.
				buildCpts(haplotype, codonInfo_tmp);
				data.put("REF_", ref);
				data.put("OBS_", obs);
				data.put("MUT_", obs);
				data.put("SE_", "Y");
				
				Node obs_node = this.bayesianNetwork.getNode("OBS_");
				double p_error = 0.0;
				// Each getP term covers one OBS_ value that differs from the observed codon; the
				// error probability is their sum.
				for (Object value: obs_node.getPosibleValues()) {
					if (!value.equals(obs)) {
						data.put("OBS_", value);
						p_error += BayesUtils.getP(bayesianNetwork, cpts, data);						
					}
				}
				// data keeps the last OBS_ value tried until the next codon puts obs back in.
				likelihoods.add(p_error);
			}
			haplotype_likelihoods.put(haplotype.getSequence(),likelihoods);
		}
		return this;
	}
	
	/**
	 * Returns a codon of exactly three sites from initPos to initPos+2, reusing the real SNPs and
	 * adding sites with the same genome, type and codon attribute for the missing offsets.
	 */
	private CodonInfo buildFullCodon(CodonInfo codonInfo) {
		CodonInfo codonInfo_tmp = new CodonInfo();
		SiteVariationInformation firstSnp = codonInfo.getSnps().get(0);
		// codon_pos is read as a 0 to 2 offset, matching the loop below; a first SNP at 102 with
		// codon_pos 2 gives initPos 100 and sites 100, 101 and 102.
		int initPos = codonInfo.getFirstPos() - Integer.valueOf(codonInfo.getSnps().get(0).getAttribute("codon_pos"));
		String codon_str = firstSnp.getAttribute("codon");
		
		for (int i=0;i<3;i++) {
			SiteVariationInformation present_svi = null;
			for (SiteVariationInformation svi: codonInfo.getSnps()) {
				int codonPos = Integer.valueOf(svi.getAttribute("codon_pos"));
				
				if (codonPos == i) {
					present_svi = svi;
				}
			}
			if (present_svi == null) {
				present_svi = new SiteVariationInformation(firstSnp.getGenomeName(), initPos+i);
				present_svi.setType(firstSnp.getType());
				present_svi.setAttribute("codon_pos", i+"");
				present_svi.setAttribute("codon", codon_str);
			}
			codonInfo_tmp.add(present_svi);
		}
		return codonInfo_tmp;
	}
	
	/**
	 * cpts is replaced on each call, and OBS_ is built last from the MUT_ and SE_ nodes.
	 */
	private void buildCpts(Haplotype haplotype, CodonInfo codonInfo) {
		cpts = new HashMap<>();
		Node nObs = bayesianNetwork.getNode("OBS_");
		Node nMut = bayesianNetwork.getNode("MUT_");
		Node nSE = bayesianNetwork.getNode("SE_");
		Node nRef = bayesianNetwork.getNode("REF_");
		
		//REF
		buildCodonInfoCPT(nRef, codonInfo);
		
		//MUT
		buildMutationCPT(codonInfo, nMut);
		
		buildHaplotypeSequencingError(codonInfo, cpts, haplotype.getReads());
		
		//OBS
		buildObservationCPT(codonInfo, nObs, nMut, nSE);
		
	}
	

	private void buildBayesianNetworkByCodonSize() {
		int codonSize = 3;
		
		final String[] posibleValues = CodonUtils.getPossibleValues(codonSize);
		bayesianNetwork = new BayesianNetwork();
		
		Node nM = new Node("MUT_")
					.addPosibleValues(posibleValues);
				
		Node nR = new Node("REF_")
				.addPosibleValues(posibleValues);
		
		Node nO = new Node("OBS_")
				.addPosibleValues(posibleValues);
		
		Node nSE = new Node("SE_")
				.addPosibleValues(Y_N);
		
		// The edges make REF_ the parent of MUT_, MUT_ the parent of SE_, and both MUT_ and SE_
		// parents of OBS_.
		bayesianNetwork.addEdge(nR, nM);
		bayesianNetwork.addEdge(nM, nO);
		bayesianNetwork.addEdge(nSE, nO);
		bayesianNetwork.addEdge(nM, nSE);

	}
	/**
	 * Every alignment block that spans the whole codon passes the read's bases at the codon sites
	 * to a BayesianSnpCaller, weighted by one minus the error of the lowest base quality among
	 * them.
	 */
	private void buildHaplotypeSequencingError(CodonInfo codonInfo, Map<Node, ConditionalProbabilityTable> cpts, Collection<SAMRecord> reads) {
		Node nSE = bayesianNetwork.getNode("SE_");
		Node nMut = bayesianNetwork.getNode("MUT_");
		BayesianSnpCaller bsc = new BayesianSnpCaller(nMut);
		
		for (SAMRecord read: reads) {
			for (AlignmentBlock ab:read.getAlignmentBlocks()) {
				if (codonInfo.getFirstPos()>=ab.getReferenceStart() && codonInfo.getLastPos() < ab.getReferenceStart()+ab.getLength()) {
					// codon lies within this alignment block
					String bases = "";
					short minE = Short.MAX_VALUE;
					
					for (SiteVariationInformation svi: codonInfo.getSnps()) {
						short e;
						// Converts the 1-based reference position into a 0-based read index;
						// readStart 1, referenceStart 100 and position 102 give index 2.
						int pos = (ab.getReadStart()+svi.getPosition()-1)-ab.getReferenceStart();
						String read_str = read.getReadString();
						
						// Positions outside the read or read as N take the reference base and
						// quality Short.MAX_VALUE, so they never lower minE.
						if (pos<0 || pos>=read_str.length() || read_str.charAt(pos) == 'N') {
							// is a hole
							bases += sequence.getCompoundAt(svi.getPosition()).getUpperedBase();
							e = Short.MAX_VALUE;
						} else {
							bases += read_str.charAt(pos);
							e = read.getBaseQualities()[pos];
						}
						
						if (e<minE) {
							minE = e;
						}
					}
					bsc.add(bases, 1-QualityUtil.getSequencingError(minE));
				}
			}
		}
		
		// Row 0 holds the probability for the first Y_N value and row 1 its complement, one column
		// per MUT_ value in the node's iteration order.
		double[][] pSE = new double[Y_N.length][nMut.getPosibleValues().size()];
		
		int i=0;
		for (Object pv: nMut.getPosibleValues()) {
			double p = bsc.getP(pv.toString());
			pSE[0][i] = p;
			pSE[1][i] = 1-p;
			i++;
		}
		cpts.put(nSE, BayesUtils.buildCPTFromMatrix(nSE, pSE));
	}
	
	public void printLikelihood() throws Exception {
		Map<String, DescriptiveStatistics> l_stats = getLikelihoodStatistic();
		HapFileUtil.printLikelihoodToFile(outputFile, l_stats, slidingWindow);
	}
	
	private Map<String, DescriptiveStatistics> getLikelihoodStatistic() {
		HashMap<String, DescriptiveStatistics> haplotype_stats = new HashMap<>();
		
		// Dereferences haplotype_likelihoods, which only calculate creates.
		for (Map.Entry<String, List<Double>> e: this.haplotype_likelihoods.entrySet()) {
			DescriptiveStatistics stats = new DescriptiveStatistics();
			for (double l: e.getValue()) {
				stats.addValue(l);
			}
			haplotype_stats.put(e.getKey(), stats);
		}
		return haplotype_stats;
	}
}
