/*
 * Stand-in for the biojava3 alignment module's matrix helper, which no registry serves. The
 * standard BLOSUM texts come as data from the served biojava-core jar (matrices/blosumN.txt).
 */
package org.biojava3.alignment;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.compound.AminoAcidCompound;
import org.biojava3.core.sequence.compound.AminoAcidCompoundSet;

public class SubstitutionMatrixHelper {

	private static final Map<String, SubstitutionMatrix<AminoAcidCompound>> loaded = new HashMap<String, SubstitutionMatrix<AminoAcidCompound>>();

	public static SubstitutionMatrix<AminoAcidCompound> getBlosum80() {
		return getAminoAcidCompoundSubstitutionMatrix("blosum80");
	}

	/** Reads matrices/NAME.txt once and keeps it for later calls. */
	private static synchronized SubstitutionMatrix<AminoAcidCompound> getAminoAcidCompoundSubstitutionMatrix(String name) {
		SubstitutionMatrix<AminoAcidCompound> matrix = loaded.get(name);
		if (matrix == null) {
			matrix = new SimpleSubstitutionMatrix<AminoAcidCompound>(AminoAcidCompoundSet.getAminoAcidCompoundSet(),
					new InputStreamReader(SubstitutionMatrixHelper.class.getResourceAsStream("/matrices/" + name + ".txt")), name);
			loaded.put(name, matrix);
		}
		return matrix;
	}
}
