/*
 * Accepts only gene, cds or rRNA features, matched case-insensitively, that lie on the strand
 * chosen at construction.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import org.apache.commons.collections.Predicate;
import org.biojava3.genome.parsers.gff.FeatureI;

class StrandPredicate implements Predicate {

        private boolean positive;

        public StrandPredicate(boolean positive) {
            this.positive = positive;
        }

        @Override
        public boolean evaluate(Object object) {
            assert object instanceof FeatureI;
            FeatureI f = (FeatureI) object;
            if (!("gene".equalsIgnoreCase(f.type())
                    || "cds".equalsIgnoreCase(f.type())
                    || "rRNA".equalsIgnoreCase(f.type()))) {

                return false;
            }
            // With positive true, any location not marked negative passes; with positive false,
            // only negative-strand locations pass.
            if (positive && !f.location().isNegative()) {
                return true;
            } else if (!positive && f.location().isNegative()) {
                return true;
            } else {
                return false;
            }
        }
    }
