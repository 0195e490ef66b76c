/*
 * Stand-in for the GFF feature type of the biojava3 genome module, which no registry serves. Only
 * the members this project calls.
 */
package org.biojava3.genome.parsers.gff;

public interface FeatureI {

	/** The feature type, column 3 of a GFF3 line (gene, CDS, ...). */
	String type();

	/** The value of a column-9 attribute, or null when the feature has none of that name. */
	String getAttribute(String name);

	Location location();
}
