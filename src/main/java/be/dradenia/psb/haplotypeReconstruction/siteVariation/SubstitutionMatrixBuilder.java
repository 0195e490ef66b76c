/*
 * Derives a BLOSUM-style amino acid substitution matrix from per-site base counts stored one site
 * per line. find runs init, which seeds every amino acid count and every unordered pair count with
 * 1. It then runs count, which keeps CDS sites, puts each observed base into the site's codon, and
 * adds read counts per amino acid and pair counts per amino acid pair. buildBlosumString turns the
 * two shared maps into rounded log-odds scores with a gap row and column, and the text is written
 * to the output file.
 */
package be.dradenia.psb.haplotypeReconstruction.siteVariation;

import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.math3.util.ArithmeticUtils;
import org.apache.commons.math3.util.BigReal;
import org.apache.commons.math3.util.FastMath;

public class SubstitutionMatrixBuilder {

	/**
	 * Row and column order of the matrix; init seeds a count for each letter, so every cell lookup
	 * in buildBlosumString finds a value.
	 */
	private static final String[] B_AA = new String[] {"A", "R", "N", "D", "C", "Q", "E",
															"G", "H", "I", "L", "K", "M", "F", "P",
															"S", "T", "W", "Y", "V", "B", "Z", "X"};
	
	/**
	 * Score written in the '*' row and column for every amino acid; the '*' against '*' cell gets
	 * 1 instead.
	 */
	private static final short GAP_PENALTY = -10;
	
	private File snpChangeInfoFile;
	private File outputBlosumFile;
	/**
	 * Read count per amino acid after base substitution, starting at 1 each.
	 */
	private Map<String, BigReal> aaGlobalCount;
	/**
	 * Pair count per unordered amino acid pair, keyed by buildTwoCodonKey, starting at 1 each.
	 */
	private Map<String, BigReal> aaAlignmentCount;
		
	public SubstitutionMatrixBuilder(File snpChangeInfoFile, File outputBlosumFile) {
		this.snpChangeInfoFile = snpChangeInfoFile;
		this.outputBlosumFile = outputBlosumFile;
		if (outputBlosumFile.exists())
			outputBlosumFile.delete();
	}
	
	public void find() {
		// init has to come first: it replaces both maps, so a second find starts again from the
		// pseudocounts instead of adding to earlier totals.
		init();
		count();	
		StringBuilder blosum = buildBlosumString();
		writeToOutputFile(blosum);
	}

	private void writeToOutputFile(StringBuilder blosum) {
		try {
			FileUtils.writeStringToFile(outputBlosumFile, blosum.toString());			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
	}

	private void count() {
		LineIterator lines = null;
		try {
			// Lines are parsed one by one with SiteVariationUtils.buildFromString, so the file is
			// streamed rather than loaded whole.
			lines = IOUtils.lineIterator(new FileInputStream(this.snpChangeInfoFile), Charset.defaultCharset());
			while (lines.hasNext()) {
				String snpsChange = lines.next(); 
				SiteVariationInformation svi = SiteVariationUtils.buildFromString(snpsChange);
				// Sites of any other type add nothing to either map.
				if (!SiteVariationInformation.Type.CDS.equals(svi.getType()))
					continue;

				// T becomes U in two separate copies of the codon; codonChar takes the outer base
				// and codon2 the inner base, each at codon_pos.
				char[] codonChar = svi.getAttribute("codon").replaceAll("T", "U").toCharArray();
				char[] codon2 = svi.getAttribute("codon").replaceAll("T", "U").toCharArray();
				for (int i = 0; i < SiteVariationUtils.RNA.length; i++) {
					Character base = SiteVariationUtils.RNA[i];
					MutableInt currentCountMI = svi.getCounts().get(base);
					if (currentCountMI == null) continue;
					int currentCount = currentCountMI.intValue();
					// Bases with no count or a count of zero add nothing.
					if (currentCount == 0) continue;

					// codon_pos is used directly as an array index, so it must lie within the
					// codon, 0 to 2 for three letters.
					int codonPos = Integer.valueOf(svi.getAttribute("codon_pos"));
					codonChar[codonPos] = base;
					String aminoAcid = SequenceUtils.getAminoAcid(codonChar);
					BigReal counter = aaGlobalCount.get(aminoAcid);
					if (counter == null)
						counter = BigReal.ZERO;
					// Each read carrying this base adds one to the amino acid the changed codon
					// codes for; 5 reads with G add 5.
					aaGlobalCount.put(aminoAcid, counter.add(new BigReal(currentCount)));
					// j starts at i so each unordered pair of bases is visited once, the base with
					// itself included.
					for (int j = i; j < SiteVariationUtils.RNA.length; j++) {
						Character base2 = SiteVariationUtils.RNA[j];
						MutableInt otherCount = svi.getCounts().get(base2);
						if (otherCount == null || otherCount.intValue() == 0) continue;

						codon2[codonPos] = base2;
						String aminoAcid2 = SequenceUtils.getAminoAcid(codon2);
						// The same base gives C(currentCount,2), so a count of 4 gives 6.
						// Two bases give the product, so 3 and 2 give 6, also where both code for
						// the same amino acid. A null result means no pair.
						BigReal total = getConvinatorial(base.toString(), base2.toString(), currentCount, otherCount.intValue());
						if (total == null) continue;
						String key = buildTwoCodonKey(aminoAcid, aminoAcid2);
						BigReal alignmentCounter = aaAlignmentCount.get(key);
						if (alignmentCounter == null)
							alignmentCounter = BigReal.ZERO;
						aaAlignmentCount.put(key, alignmentCounter.add(total));
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			// Other failures are printed and rethrown unchecked; the finally block closes the
			// reader in every case, and closeQuietly also accepts lines still being null.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			LineIterator.closeQuietly(lines);
		}
	}

	private StringBuilder buildBlosumString() {
		// Each cell is 2·log2((observed/alignedPairs)/(expected/global²)), rounded. With only the
		// init pseudocounts, 23 amino acids give global² = 529 and 276 unordered pairs. A diagonal
		// cell then scores 2·log2(529/276) ≈ 1.88, written as 2. An off-diagonal cell, with
		// expected doubled to 2, scores 2·(0.94 − 1) ≈ −0.12, written as 0.
		BigReal alignedPairs = getAlignedPairs();		
		BigReal globalCount = getGlobalCount();
		// Squared because every expected count is a product of two amino acid counts.
		globalCount = globalCount.multiply(globalCount);
		double logAlignedPairs = FastMath.log(2, alignedPairs.doubleValue());
		double logGlobalCount = FastMath.log(2, globalCount.doubleValue());

		StringBuilder blosum = new StringBuilder();
		for (String aa1 : B_AA)
			blosum.append('\t').append(aa1);
		blosum.append('\t').append("*");

		for (String aa1 : B_AA) {					
			blosum.append(System.getProperty("line.separator")).append(aa1);
			for (String aa2 : B_AA) {
				String _2codonKey = buildTwoCodonKey(aa1, aa2);
				BigReal observedCount = aaAlignmentCount.get(_2codonKey);
				BigReal expectedCount = aaGlobalCount.get(aa1).multiply(aaGlobalCount.get(aa2));
				// Different amino acids can pair in either order while sharing one key, so their
				// expected count is doubled.
				if (!aa1.equals(aa2))
					expectedCount = expectedCount.multiply(new BigReal(2));					 
				double logExpectedCount = FastMath.log(2, expectedCount.doubleValue());
				double logObservedCount = FastMath.log(2, observedCount.doubleValue());
				double result = 2 * (logObservedCount - logAlignedPairs - (logExpectedCount - logGlobalCount));
				blosum.append('\t').append(Math.round(result));
			}
			// Each row ends with the gap penalty for the '*' column.
			blosum.append('\t').append(GAP_PENALTY);
		}
		blosum.append(System.getProperty("line.separator")).append("*");
		for (int i = 0; i < B_AA.length; i++) {
			blosum.append('\t').append(GAP_PENALTY);
		}
		blosum.append('\t').append("1");
		return blosum;
	}
		
	private void init() {
		aaGlobalCount = new HashMap<String, BigReal>(); 
		aaAlignmentCount = new HashMap<String, BigReal>();
		for (String aa1 : B_AA) {			
			aaGlobalCount.put(aa1, BigReal.ONE);
			for (String aa2 : B_AA)
				aaAlignmentCount.put(buildTwoCodonKey(aa1, aa2), BigReal.ONE);
		}		
	}	
		
	/**
	 * Sums every key in the map, including any that count added outside B_AA.
	 */
	private BigReal getGlobalCount() {
		BigReal globalCount = BigReal.ZERO;
		for (BigReal value : aaGlobalCount.values()) {
			globalCount = globalCount.add(value);
		}
		return globalCount;
	}

	private BigReal getAlignedPairs() {
		BigReal alignedPairs = BigReal.ZERO;
		for (BigReal value : aaAlignmentCount.values()) {
			alignedPairs = alignedPairs.add(value);
		}
		return alignedPairs;
	}

	private BigReal getConvinatorial(String base1, String base2, int currentCount,
																  int otherCount) {
		BigReal total;
		if (base1.equals(base2)) {
			if (currentCount >= 2)
				total = new BigReal(ArithmeticUtils.binomialCoefficientDouble(currentCount, 2));
			else
				total = null;
		}
		else 
			total = new BigReal(currentCount).multiply(new BigReal(otherCount));
		return total;
	}

	/**
	 * Puts the name that sorts higher first, so argument order does not matter: ("A","R") and
	 * ("R","A") both give "R_A".
	 */
	private String buildTwoCodonKey(String codon1, String codon2) {
		if (codon1.compareTo(codon2) >= 0)
			return codon1 + "_" + codon2;
		else 
			return codon2 + "_" + codon1;
	}

}
