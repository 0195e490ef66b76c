/*
 * Stand-in for the substitution matrix type of the biojava3 alignment module, which no registry
 * serves. Only the members this project calls.
 */
package org.biojava3.alignment.template;

import org.biojava3.core.sequence.template.Compound;

public interface SubstitutionMatrix<C extends Compound> {

	/** Scores with rows and columns in the order of the text the matrix was read from. */
	short[][] getMatrix();

	/** The score at from's row and to's column. */
	short getValue(C from, C to);
}
