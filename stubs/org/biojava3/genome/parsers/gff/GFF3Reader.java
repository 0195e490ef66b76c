/*
 * Stand-in for the GFF3 reader of the biojava3 genome module, which no registry serves. Blank lines
 * and lines starting with '#' are skipped; every other line has nine tab-separated columns:
 * seqid, source, type, start, end (1-based, inclusive), score, strand, phase and
 * "key=value;key=value" attributes.
 */
package org.biojava3.genome.parsers.gff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GFF3Reader {

	public static List<FeatureI> read(String path) throws IOException {
		List<FeatureI> features = new ArrayList<FeatureI>();
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] columns = line.split("\t");
			Map<String, String> attributes = new HashMap<String, String>();
			for (String attribute : columns[8].split(";")) {
				int equals = attribute.indexOf('=');
				if (equals > 0) {
					attributes.put(attribute.substring(0, equals).trim(), attribute.substring(equals + 1).trim());
				}
			}
			Location location = Location.fromBio(Integer.parseInt(columns[3]), Integer.parseInt(columns[4]), columns[6].charAt(0));
			features.add(new Feature(columns[2], location, attributes));
		}
		return features;
	}
}
