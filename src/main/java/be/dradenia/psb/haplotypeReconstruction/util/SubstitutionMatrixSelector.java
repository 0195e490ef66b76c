/*
 * Picks, from a fixed list of BLOSUM levels, the amino-acid substitution matrix closest to a given
 * one. Closeness is the sum of squared differences over the first 21 rows and columns. It falls
 * back to BLOSUM80 when the given matrix has no data.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import java.lang.reflect.Method;

import org.apache.commons.math3.util.BigReal;
import org.biojava3.alignment.SubstitutionMatrixHelper;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.compound.AminoAcidCompound;

public class SubstitutionMatrixSelector {

    private static int[] availableBlosumMatrices = new int[]{30, 35, 40, 45, 50, 55, 60, 62, 65, 70, 75, 80, 85, 90, 100};

    public SubstitutionMatrix<AminoAcidCompound> getSubstitutionMatrix(SubstitutionMatrix<AminoAcidCompound> dataBlosum) {
        short[][] dataSubsMatrix = dataBlosum.getMatrix();
        if (dataSubsMatrix == null)
            return SubstitutionMatrixHelper.getBlosum80();

        SubstitutionMatrix<AminoAcidCompound> selectedMatrix = null;
        try {
            // The helper's private loader is reached by reflection and called with names such as
            // blosum62; any reflection or loading failure is rethrown as a RuntimeException.
            Method m = SubstitutionMatrixHelper.class.getDeclaredMethod("getAminoAcidCompoundSubstitutionMatrix", String.class);
            m.setAccessible(true);
            BigReal bestSE = new BigReal(Double.MAX_VALUE);
            for (int blosum : availableBlosumMatrices) {
                SubstitutionMatrix<AminoAcidCompound> sm = (SubstitutionMatrix<AminoAcidCompound>) m.invoke(null, "blosum" + blosum);

                short[][] matrix = sm.getMatrix();
                BigReal se = BigReal.ZERO;
                for (int row = 0; row < 21; row++) {
                    for (int j = 0; j < 21; j++) {
                        // For example, cells holding 4 and 1 differ by 3 and add 9 to the total.
                        BigReal diff = new BigReal(dataSubsMatrix[row][j] - matrix[row][j]);
                        se = se.add(diff.multiply(diff));
                    }
                }

                // The comparison is strict, so on a tie the earlier, lower-numbered matrix stays
                // selected.
                if (se.doubleValue() < bestSE.doubleValue()) {
                    bestSE = se;
                    selectedMatrix = sm;
                }
            }

            return selectedMatrix;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
