/*
 * Builds a Bayesian network for one sliding window, with four nodes per codon, and fills its
 * probability tables from the reference, the substitution matrix and the reads. It then runs one
 * Gibbs sampler per haplotype on the thread pool and writes their results with HapFileUtil. The
 * constructor order matters: nodes must exist before any table looks them up, and the substitution
 * matrix must be loaded before the mutation tables are built. Shared tables live in cpts. Each
 * haplotype gets a copy whose sequencing-error tables are rebuilt from its own reads plus the main
 * haplotype's.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.util.CodonUtils;
import be.dradenia.psb.haplotypeReconstruction.util.HaplotypeSampleProcessor;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMRecord;

import org.biojava3.core.sequence.DNASequence;

import sneroll.myBayes.BayesUtils;
import sneroll.myBayes.BayesianNetwork;
import sneroll.myBayes.ConditionalProbabilityTable;
import sneroll.myBayes.Node;
import sneroll.myBayes.sampling.GibbsSampler;
import sneroll.myBayes.sampling.Sampler;

public class HaplotypeBayesianInference extends HaplotypeBayesianInferenceBase {

	BayesianNetwork bayesianNetwork;

	public HaplotypeBayesianInference(DNASequence sequence, SlidingWindowInfo slidingWindow, File blosumFile,
			File outputFile) throws FileNotFoundException {
		super();
		this.slidingWindow = slidingWindow;
		this.sequence = sequence;
		this.bayesianNetwork = new BayesianNetwork();
		this.cpts = new HashMap<Node, ConditionalProbabilityTable>();
		this.blosumFile = blosumFile;
		this.outputFile = outputFile;
		buildBayesianNetwork();
		getBestSubstitutionMatrix();
		buildConditionalProbabilityTables();
	}

	private void buildConditionalProbabilityTables() {

		Set<SAMRecord> allReads = slidingWindow.getAllReads();

		// The sequencing-error tables built here from all window reads are the defaults;
		// likelihood and sample replace them in per-haplotype copies.
		buildReference();

		buildSequencingErrors(cpts, allReads);

		buildMutations();

		buildObservations();

	}

	private void buildObservations() {
		for (CodonInfo codonInfo : slidingWindow.getCodons()) {
			final Node nObs = bayesianNetwork.getNode(codonInfo.getName(OBS));
			final Node nMut = bayesianNetwork.getNode(codonInfo.getName(MUT));
			final Node nSE = bayesianNetwork.getNode(codonInfo.getName(SEQ_ERROR));
			buildObservationCPT(codonInfo, nObs, nMut, nSE);
		}

	}

	private void buildReference() {

		for (CodonInfo codonInfo : slidingWindow.getCodons()) {
			final Node nRef = bayesianNetwork.getNode(codonInfo.getName(REF));
			buildCodonInfoCPT(nRef, codonInfo);
		}

	}

	private void buildMutations() {
		for (CodonInfo codonInfo : slidingWindow.getCodons()) {

			Node nMut = bayesianNetwork.getNode(codonInfo.getName(MUT));
			buildMutationCPT(codonInfo, nMut);

		}
	}

	/**
	 * Only the main haplotype's reads and this haplotype's reads feed the error tables, and the
	 * tables go into the given map, not the shared one.
	 */
	private void buildHaplotypeSequencingError(Map<Node, ConditionalProbabilityTable> cpts, Haplotype haplotype) {

		Haplotype refHap = slidingWindow.getMainHaplotype();

		List<SAMRecord> reads = new LinkedList<SAMRecord>();
		reads.addAll(refHap.getReads());
		reads.addAll(haplotype.getReads());

		buildSequencingErrors(cpts, reads);

	}

	private void buildSequencingErrors(Map<Node, ConditionalProbabilityTable> cpts, Collection<SAMRecord> reads) {

		for (CodonInfo codonInfo : slidingWindow.getCodons()) {

			Node nSE = bayesianNetwork.getNode(codonInfo.getName(SEQ_ERROR));
			Node nMut = bayesianNetwork.getNode(codonInfo.getName(MUT));
			BayesianSnpCaller bsc = new BayesianSnpCaller(nMut);
			for (SAMRecord read : reads) {
				for (AlignmentBlock ab : read.getAlignmentBlocks()) {
					// A read counts only if a single alignment block covers the codon from its
					// first to its last position; a block that covers only part of the codon is
					// skipped.
					if (codonInfo.getFirstPos() >= ab.getReferenceStart()
							&& codonInfo.getLastPos() < ab.getReferenceStart() + ab.getLength()) {
						String bases = "";
						short minE = Short.MAX_VALUE;
						for (SiteVariationInformation svi : codonInfo.getSnps()) {
							// Converts a 1-based reference position to a 0-based index in the read
							// string: block read start 1, reference start 100 and a SNP at 102
							// give index 2.
							int pos = (ab.getReadStart() + svi.getPosition() - 1) - ab.getReferenceStart();
							bases += read.getReadString().charAt(pos);
							// The weakest quality among the codon's SNP bases sets the weight of
							// the whole observation. The base qualities are phred values already.
							short e = read.getBaseQualities()[pos];
							if (e < minE) {
								minE = e;
							}

						}

						// Each read adds its codon bases with weight one minus the error
						// probability of that lowest quality.
						bsc.add(bases, 1 - QualityUtil.getSequencingError(minE));

					}
				}

			}

			// Row 0 is "N" and row 1 is "Y", matching Y_N order, with one column per MUT value. A
			// codon value well supported by reads therefore gets a high chance of no sequencing
			// error.
			final double pSE[][] = new double[Y_N.length][nMut.getPosibleValues().size()];
			int i = 0;
			for (Object pv : nMut.getPosibleValues()) {
				double p = bsc.getPWithPrior(pv.toString());
				pSE[0][i] = p;
				pSE[1][i] = 1 - p;

				i++;

			}

			cpts.put(nSE, BayesUtils.buildCPTFromMatrix(nSE, pSE));

		}
	}

	/**
	 * For each codon, REF points to MUT, MUT points to OBS and SE, and SE points to OBS, so OBS is
	 * conditioned on both the true codon and the error flag. REF, MUT and OBS share the value set
	 * for the codon's SNP count.
	 */
	private void buildBayesianNetwork() {
		for (CodonInfo codonInfo : slidingWindow.getCodons()) {

			String[] posibleValues = CodonUtils.getPossibleValues(codonInfo.getSnps().size());
			Node nM = (new Node(codonInfo.getName(MUT)).addPosibleValues(posibleValues));
			Node nR = new Node(codonInfo.getName(REF)).addPosibleValues(posibleValues);
			Node nO = new Node(codonInfo.getName(OBS)).addPosibleValues(posibleValues);
			Node nSE = new Node(codonInfo.getName(SEQ_ERROR)).addPosibleValues(Y_N);

			bayesianNetwork.addEdge(nR, nM);
			bayesianNetwork.addEdge(nM, nO);
			bayesianNetwork.addEdge(nSE, nO);
			bayesianNetwork.addEdge(nM, nSE);
		}

	}

	public void analizeHaplotypes() {
		for (Haplotype haplotype : slidingWindow.getHaplotypes()) {

			System.out.println(haplotype.getSequence());

		}
	}

	/**
	 * Scores each haplotype with a full assignment, evaluated by BayesUtils.getP: reference bases
	 * for REF, the haplotype's bases for both MUT and OBS, and no sequencing error.
	 */
	private Map<String, Double> likelihood() {

		Map<String, Double> likelihood = new HashMap<String, Double>();
		for (Haplotype haplotype : slidingWindow.getHaplotypes()) {
			Map<String, Object> data = new HashMap<String, Object>();
			Map<Node, ConditionalProbabilityTable> cpts = new HashMap<Node, ConditionalProbabilityTable>();
			cpts.putAll(this.cpts);
			buildHaplotypeSequencingError(cpts, haplotype);

			int pos = 0;
			for (CodonInfo codonInfo : slidingWindow.getCodons()) {

				String ref = "";
				String obs = "";
				for (SiteVariationInformation svi : codonInfo.getSnps()) {

					ref += sequence.getCompoundAt(svi.getPosition()).getUpperedBase();
					// pos runs across all codons, so the haplotype has one comma-separated field
					// per SNP in codon order.
					obs += haplotype.getSequenceSplit()[pos];
					pos++;
				}

				data.put(codonInfo.getName(REF), ref);
				data.put(codonInfo.getName(MUT), obs);
				data.put(codonInfo.getName(SEQ_ERROR), "N");
				data.put(codonInfo.getName(OBS), obs);

			}
			double p = BayesUtils.getP(bayesianNetwork, cpts, data);
			likelihood.put(haplotype.getSequence(), p);
		}

		return likelihood;
	}

	public void exec() throws Exception {

		List<Future<String>> responses = sample();

		HapFileUtil.printSamplingToFile(outputFile, responses, slidingWindow);

	}

	private List<Future<String>> sample() throws InterruptedException {

		System.out.println("Starting Sampling... - Reads: " + slidingWindow.getAllReads().size());

		List<Sampler> haplotypeSamplers = new ArrayList<Sampler>();
		for (Haplotype haplotype : slidingWindow.getHaplotypes()) {

			// Evidence fixes only REF and OBS for each codon; MUT and SE are left for the Gibbs
			// sampler to draw.
			Map<Node, Object> evidence = new HashMap<Node, Object>();
			Map<Node, ConditionalProbabilityTable> cpts = new HashMap<Node, ConditionalProbabilityTable>();
			// Each haplotype gets its own copy, so rebuilding its error tables does not touch
			// this.cpts or the other samplers.
			cpts.putAll(this.cpts);

			buildHaplotypeSequencingError(cpts, haplotype);

			int pos = 0;
			for (CodonInfo codonInfo : slidingWindow.getCodons()) {
				String ref = "";
				String obs = "";
				for (SiteVariationInformation svi : codonInfo.getSnps()) {

					ref += sequence.getCompoundAt(svi.getPosition()).getUpperedBase();
					obs += haplotype.getSequenceSplit()[pos];
					pos++;
				}

				evidence.put(bayesianNetwork.getNode(codonInfo.getName(REF)), ref);
				evidence.put(bayesianNetwork.getNode(codonInfo.getName(OBS)), obs);
			}

			Sampler sampler = new GibbsSampler(bayesianNetwork, cpts, evidence,
					new HaplotypeSampleProcessor(bayesianNetwork, cpts, this.slidingWindow, haplotype));

			System.out.println("Creating sampling for: " + haplotype.getSequence() + "/" + haplotype.getReads().size());

			haplotypeSamplers.add(sampler);
		}
		// invokeAll waits until every sampler has finished; the executor is then shut down and
		// takes no further tasks.
		List<Future<String>> responses = executor.invokeAll(haplotypeSamplers);
		executor.shutdownNow();

		return responses;
	}

}
