/*
 * Stand-in for the biojava3 alignment module's matrix reader, which no registry serves. It reads a
 * matrix text: lines starting with '#' are comments, the first other line names the columns, and
 * each following non-blank line is a row compound followed by one integer per column. Both the
 * tab layout of a .blosum file and the space layout of the standard BLOSUM texts are read.
 */
package org.biojava3.alignment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.template.Compound;
import org.biojava3.core.sequence.template.CompoundSet;

public class SimpleSubstitutionMatrix<C extends Compound> implements SubstitutionMatrix<C> {

	private final Map<C, Integer> rows = new HashMap<C, Integer>();
	private final Map<C, Integer> columns = new HashMap<C, Integer>();
	private final short[][] matrix;

	public SimpleSubstitutionMatrix(CompoundSet<C> compoundSet, Reader input, String name) {
		List<short[]> values = new ArrayList<short[]>();
		try (BufferedReader reader = new BufferedReader(input)) {
			String[] header = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] tokens = line.trim().split("\\s+");
				if (header == null) {
					header = tokens;
					for (int i = 0; i < header.length; i++) {
						columns.put(compoundSet.getCompoundForString(header[i]), i);
					}
					continue;
				}
				short[] row = new short[tokens.length - 1];
				for (int i = 0; i < row.length; i++) {
					row[i] = Short.parseShort(tokens[i + 1]);
				}
				rows.put(compoundSet.getCompoundForString(tokens[0]), values.size());
				values.add(row);
			}
		} catch (IOException e) {
			throw new RuntimeException("Matrix " + name + " could not be read", e);
		}
		matrix = values.toArray(new short[values.size()][]);
	}

	@Override
	public short[][] getMatrix() {
		return matrix;
	}

	@Override
	public short getValue(C from, C to) {
		return matrix[rows.get(from)][columns.get(to)];
	}
}
