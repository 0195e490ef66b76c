/*
 * Holds the shared state and table builders for haplotype inference: the thread pool, the
 * node-name prefixes, the reference sequence, the substitution matrix, and the cpts map that every
 * build method writes into. Reference and observation tables use an error mass of codonInfo.size()
 * squared over 100. Mutation tables come from substitution scores and are cached across instances.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.util.CodonUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SubstitutionMatrixSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.math3.util.BigReal;
import org.apache.commons.math3.util.FastMath;
import org.biojava3.alignment.SimpleSubstitutionMatrix;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.AminoAcidCompound;
import org.biojava3.core.sequence.compound.AminoAcidCompoundSet;

import sneroll.myBayes.BayesUtils;
import sneroll.myBayes.CPTKey;
import sneroll.myBayes.ConditionalProbabilityTable;
import sneroll.myBayes.Node;

public class HaplotypeBayesianInferenceBase {

	static final int maxThreads = 7;
	/**
	 * Seven threads with a fair queue of seven; once both are full, the submitting thread runs the
	 * task itself instead of rejecting it.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 1L, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(maxThreads, true), new ThreadPoolExecutor.CallerRunsPolicy());

	public static final String OBS = "OBS_";
	public static final String MUT = "MUT_";
	public static final String REF = "REF_";
	public static final String ALIGN_ERROR = "AE";
	public static final String SEQ_ERROR = "SE_";
	/**
	 * Order matters: index 0 is "N" and index 1 is "Y", matching the rows of the sequencing-error
	 * tables.
	 */
	public static final String[] Y_N = new String[] { "N", "Y" };

	SlidingWindowInfo slidingWindow;
	DNASequence sequence;
	SubstitutionMatrix<AminoAcidCompound> substitutionMatrix;
	File blosumFile;
	File outputFile;

	Map<Node, ConditionalProbabilityTable> cpts;

	/**
	 * Loads the matrix text from blosumFile and lets SubstitutionMatrixSelector derive the matrix
	 * used by buildMutationCPT; a missing file throws FileNotFoundException.
	 */
	protected void getBestSubstitutionMatrix() throws FileNotFoundException {
		SubstitutionMatrix<AminoAcidCompound> myBlosum = new SimpleSubstitutionMatrix<AminoAcidCompound>(
				AminoAcidCompoundSet.getAminoAcidCompoundSet(), new InputStreamReader(new FileInputStream(blosumFile)),
				"myBlosum");

		substitutionMatrix = new SubstitutionMatrixSelector().getSubstitutionMatrix(myBlosum);

	}

	protected void buildCodonInfoCPT(Node nRef, CodonInfo codonInfo) {
		// With size 2, errorP is 0.04, so the reference codon gets 0.96 and, with 4 values, each
		// other value gets 0.04 / 3 ≈ 0.013.
		double errorP = Math.pow(codonInfo.size(), 2) / 100.0;

		String ref = "";
		for (SiteVariationInformation svi : codonInfo.getSnps()) {

			ref += sequence.getCompoundAt(svi.getPosition()).getUpperedBase();

		}
		// A single column, since REF nodes have no parents.
		double pRef[][] = new double[nRef.getPosibleValues().size()][1];

		for (int i = 0; i < nRef.getPosibleValues().size(); i++) {

			if (nRef.getPosibleValues().get(i).equals(ref)) {
				pRef[i][0] = 1 - errorP;// Main reference
			} else {
				pRef[i][0] = (errorP / (nRef.getPosibleValues().size() - 1));// others
			}
		}
		cpts.put(nRef, BayesUtils.buildCPTFromMatrix(nRef, pRef));
	}

	/**
	 * Static and shared by all instances, keyed by the first SNP's "codon" attribute and the codon
	 * positions of the sites, which set the table's values. A cached table keeps the substitution
	 * matrix of the instance that built it.
	 */
	private static LRUMap mutationCptCache = new LRUMap(200);

	protected void buildMutationCPT(CodonInfo codonInfo, Node nMut) {
		if (codonInfo.getSnps().size() == 0) {
			System.out.println();
		}
		String key = codonInfo.getSnps().get(0).getAttribute("codon") + Arrays.toString(codonInfo.getCodonPos());

		ConditionalProbabilityTable mutationCPT;
		if ((mutationCPT = (ConditionalProbabilityTable) mutationCptCache.get(key)) == null) {

			final char[] codon = codonInfo.getCodon();
			final char[] codon2 = codonInfo.getCodon();
			final int[] codonPos = codonInfo.getCodonPos();
			final double[][] pMut = new double[nMut.getPosibleValues().size()][nMut.getPosibleValues().size()];
			final double[] columSum = new double[nMut.getPosibleValues().size()];
			// Row i is the MUT value and column j the value of its REF parent; both are written
			// into a codon and translated to an amino acid before scoring.
			for (int i = 0; i < nMut.getPosibleValues().size(); i++) {

				CodonUtils.changeCodon(nMut.getPosibleValues().get(i), codon, codonPos);
				final String aminoAcid = SequenceUtils.getAminoAcid(codon);
				final AminoAcidCompound aa = CodonUtils.AMINO_ACID_COMPOUND_SET.getCompoundForString(aminoAcid);

				for (int j = 0; j < nMut.getPosibleValues().size(); j++) {
					CodonUtils.changeCodon(nMut.getPosibleValues().get(j), codon2, codonPos);
					final String aminoAcid2 = SequenceUtils.getAminoAcid(codon2);
					final AminoAcidCompound aa2 = CodonUtils.AMINO_ACID_COMPOUND_SET.getCompoundForString(aminoAcid2);
					short S = substitutionMatrix.getValue(aa, aa2);

					Double qi = CodonUtils.getBlosumBackgroudValue(aminoAcid);
					Double qj = CodonUtils.getBlosumBackgroudValue(aminoAcid2);

					double p;
					if (qi == null || qj == null) {
						p = BigDecimal.ONE.movePointLeft(6).doubleValue();
					} else {
						// With S = 0 the weight is just qi * qj; amino acids without a background
						// value get 1e-6.
						p = qi * qj * FastMath.pow(2, 0.347 * S);
					}

					pMut[i][j] = p;
					columSum[j] += p;
				}
			}

			for (int i = 0; i < nMut.getPosibleValues().size(); i++) {
				for (int j = 0; j < nMut.getPosibleValues().size(); j++) {

					// Scales each column to sum to 1: entries 0.4 and 0.1 with a column sum of 0.5
					// become 0.8 and 0.2.
					pMut[i][j] = new BigReal(pMut[i][j]).divide(new BigReal(columSum[j])).doubleValue();

				}
			}
			mutationCPT = BayesUtils.buildCPTFromMatrix(nMut, pMut);
			mutationCptCache.put(key, mutationCPT);

		}

		// Whether cached or freshly built, the table is put into this instance's cpts under its
		// own MUT node.
		cpts.put(nMut, mutationCPT);

	}

	protected void buildObservationCPT(CodonInfo codonInfo, final Node nObs, final Node nMut, final Node nSE) {

		int columns = 1;
		for (Node parent : nObs.getParents()) {
			// For OBS with parents MUT and SE, this is the number of MUT values times 2.
			columns = columns * parent.getPosibleValues().size();
		}

		double[][] pObs = new double[nMut.getPosibleValues().size()][columns];
		int column = 0;
		final double errorP = Math.pow(codonInfo.size(), 2) / 100.0;
		Set<CPTKey> parentKeys = BayesUtils.getAllKeys(nObs);
		// Columns are filled in the iteration order of BayesUtils.getAllKeys.
		for (final CPTKey key : parentKeys) {
			Object se = key.getKey().get(nSE);
			Object rna = key.getKey().get(nMut);

			int row = 0;
			for (Object rnaRow : nMut.getPosibleValues()) {
				// When SE is "Y" the observation is uniform over all values and ignores MUT; with
				// 4 values each gets 0.25.
				if (se.equals("Y")) {
					pObs[row][column] = 1.0 / nMut.getPosibleValues().size();
				} else if (rna.equals(rnaRow)) {
					pObs[row][column] = 1 - errorP;
				} else {
					pObs[row][column] = errorP / (nMut.getPosibleValues().size() - 1);
				}

				row++;
			}

			column++;
		}

		cpts.put(nObs, BayesUtils.buildCPTFromMatrix(nObs, pObs));

	}

}
