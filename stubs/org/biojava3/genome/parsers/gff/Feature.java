/*
 * Stand-in for the GFF feature of the biojava3 genome module, which no registry serves: one GFF3
 * line as GFF3Reader reads it.
 */
package org.biojava3.genome.parsers.gff;

import java.util.Map;

public class Feature implements FeatureI {

	private final String type;
	private final Location location;
	private final Map<String, String> attributes;

	public Feature(String type, Location location, Map<String, String> attributes) {
		this.type = type;
		this.location = location;
		this.attributes = attributes;
	}

	@Override
	public String type() {
		return type;
	}

	@Override
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Location location() {
		return location;
	}
}
