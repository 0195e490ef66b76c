/*
 * Static helpers for codon work: a lazily built table of BLOSUM background values for each amino
 * acid letter, writing candidate bases into codon positions, and listing every base combination
 * for a given number of varying positions.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import java.util.HashMap;
import java.util.Map;

import org.biojava3.core.sequence.compound.AminoAcidCompoundSet;

public class CodonUtils {

	public static final AminoAcidCompoundSet AMINO_ACID_COMPOUND_SET = new AminoAcidCompoundSet();
	private static Map<String, Double> BLOSUM_BACKGROUND_VALUES;
	
	private static void initBlosumBackgroundValues() {
		// The table is built on the first lookup, and letters missing from it give null.
		if (BLOSUM_BACKGROUND_VALUES == null) {
			BLOSUM_BACKGROUND_VALUES = new HashMap<String, Double>();
			BLOSUM_BACKGROUND_VALUES.put("A", 0.074);
			BLOSUM_BACKGROUND_VALUES.put("C", 0.025);
			BLOSUM_BACKGROUND_VALUES.put("D", 0.054);
			BLOSUM_BACKGROUND_VALUES.put("E", 0.054);
			BLOSUM_BACKGROUND_VALUES.put("F", 0.047);
			BLOSUM_BACKGROUND_VALUES.put("G", 0.074);
			BLOSUM_BACKGROUND_VALUES.put("H", 0.026);
			BLOSUM_BACKGROUND_VALUES.put("I", 0.068);
			BLOSUM_BACKGROUND_VALUES.put("L", 0.099);
			BLOSUM_BACKGROUND_VALUES.put("K", 0.058);
			BLOSUM_BACKGROUND_VALUES.put("M", 0.025);
			BLOSUM_BACKGROUND_VALUES.put("N", 0.045);
			BLOSUM_BACKGROUND_VALUES.put("P", 0.039);
			BLOSUM_BACKGROUND_VALUES.put("Q", 0.034);
			BLOSUM_BACKGROUND_VALUES.put("R", 0.052);
			BLOSUM_BACKGROUND_VALUES.put("S", 0.057);
			BLOSUM_BACKGROUND_VALUES.put("T", 0.051);
			BLOSUM_BACKGROUND_VALUES.put("V", 0.073);
			BLOSUM_BACKGROUND_VALUES.put("W", 0.013);
			BLOSUM_BACKGROUND_VALUES.put("Y", 0.034);
		}
	}
	
	public static Double getBlosumBackgroudValue(String aa) {
		initBlosumBackgroundValues();
		return BLOSUM_BACKGROUND_VALUES.get(aa);
	}

	public static void changeCodon(Object possibleValue, char[] codon, int[] codonPos) {
		// T is turned into U so the codon holds RNA letters, and the i-th character goes to index
		// codonPos[i], so the value needs at least codonPos.length characters. The reassigned
		// parameter is local, so only the codon array changes.
		possibleValue = possibleValue.toString().replaceAll("T", "U");
		for (int i = 0; i < codonPos.length; i++) {
			codon[codonPos[i]]= possibleValue.toString().charAt(i); 
		}		
	}

	/**
	 * With k entries in SequenceUtils.DNA the result has k^n strings. Each round appends every
	 * base to every earlier string, placing it at index j*k+j2; for example, k=4 and n=2 give 16.
	 * For n of 1 or less the DNA array itself is returned.
	 */
	public static String[] getPossibleValues(int codonInfoSnpsSize) {
		String[] posibleValues = SequenceUtils.DNA; 
		for (int i = 1; i < codonInfoSnpsSize; i++) {
			String[] tmp = posibleValues;
			posibleValues = new String[tmp.length * SequenceUtils.DNA.length];
			for (int j = 0; j < tmp.length; j++) {
				for (int j2 = 0; j2 < SequenceUtils.DNA.length; j2++) {
					posibleValues[j * SequenceUtils.DNA.length + j2] = tmp[j] + SequenceUtils.DNA[j2];
				}	
			}
		}
		return posibleValues;
	}

}
