/*
 * Orders genome features and integer positions against each other, so a position can be compared
 * directly with a feature's location.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import java.util.Comparator;

import org.biojava3.genome.parsers.gff.FeatureI;

class StrandComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof FeatureI && o2 instanceof FeatureI) {
                FeatureI f1 = (FeatureI) o1;
                FeatureI f2 = (FeatureI) o2;
                // Features with equal locations compare as equal. Otherwise only the start
                // coordinates decide, so different features that share a start also give 0.
                if (f1.location().equals(f2.location())) {
                    return 0;
                } else {
                    Integer start1 = f1.location().start();
                    Integer start2 = f2.location().start();
                    return start1.compareTo(start2);
                }
            } else if (o1 instanceof Integer && o2 instanceof FeatureI
                    || o2 instanceof Integer && o1 instanceof FeatureI) {
                FeatureI f;
                Integer pos;
                if (o1 instanceof Integer) {
                    f = (FeatureI) o2;
                    pos = (Integer) o1;
                } else {
                    f = (FeatureI) o1;
                    pos = (Integer) o2;
                }
                // A position strictly inside the feature counts as a match. For a feature spanning
                // 100 to 200, position 150 gives 0, 50 gives a negative value and 250 a positive
                // one. The endpoints fall through to the start comparison, so 100 gives 0 and 200
                // gives a positive value.
                if (f.location().start() < pos && pos < f.location().end()) {
                    return 0;
                } else {
                    return pos.compareTo(f.location().start());
                }
            } else if (o2 instanceof Integer && o1 instanceof Integer) {
                Integer value1 = (Integer) o1;
                Integer value2 = (Integer) o2;
                return value1.compareTo(value2);
            } else {
                throw new RuntimeException();
            }
        }
    }
