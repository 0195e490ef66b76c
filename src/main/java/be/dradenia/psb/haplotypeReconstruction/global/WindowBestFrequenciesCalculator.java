/*
 * Finds, for one window, the split of the frequencies among its haplotypes with the highest summed
 * Poisson log-probability. process tries every permutation of the sorted list. For each one,
 * calculateLogP cuts the permutation into consecutive nonempty runs, one per haplotype in key
 * order, and scores each run against that haplotype's Poisson parameter. bestLogP and bestGroups
 * are shared state updated at the leaves, and branches that can no longer beat them are pruned.
 */
package be.dradenia.psb.haplotypeReconstruction.global;

import JSci.maths.ExtraMath;
import JSci.maths.statistics.PoissonDistribution;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowBestFrequenciesCalculator {

    private WindowSamplingInfo window;
    private List<Frequency> frequencies;
    private Map<String, List<Frequency>> bestGroups;
    /**
     * Reset to negative infinity at the start of process, so this initial value is never compared.
     */
    private double bestLogP = 1.0d;

    public WindowBestFrequenciesCalculator(WindowSamplingInfo window,
            List<Frequency> frequencies) {
        this.window = window;
        this.frequencies = frequencies;

        // Each haplotype must receive at least one frequency.
        if (window.getHaplotypeCount() > frequencies.size()) {
            throw new RuntimeException();
        }
    }

    public Map<String, List<Frequency>> getBestGroups() {
        // Results are cached; if process leaves bestGroups null, the next call searches again.
        if (bestGroups == null) {
            process();
        }

        return bestGroups;
    }

    private void process() {
        bestLogP = Double.NEGATIVE_INFINITY;
        bestGroups = null;

        // sort the frequencies
        Collections.sort(frequencies);

        // n frequencies give n! orderings, e.g. 5 give 120, each searched separately.
        Collection<List<Frequency>> permutations = Collections2.permutations(frequencies);

        for (List<Frequency> permutation : permutations) {
            // permutate the haplotypes with the frequencies
	    List<String> haplotypes = new ArrayList<String>(window.getPoissons().keySet());

            // find the best group for one permutation
            HashMap<String,List<Frequency>> best = new HashMap<String,List<Frequency>>();
            // The returned score is not used; the best split is recorded in the fields.
            calculateLogP(haplotypes, permutation, best);
        }
    }

    private double calculateLogP(List<String> haplotypes,
            List<Frequency> frequencies,
            Map<String,List<Frequency>> groups) {
        return calculateLogP(haplotypes, frequencies, groups, 0);
    }

    private double calculateLogP(List<String> haplotypes,
            List<Frequency> frequencies,
            Map<String,List<Frequency>> groups,
            double upperLogP) {
        if (haplotypes.isEmpty()) {
            throw new RuntimeException();
        } else if (haplotypes.size() == 1) {
            /**
             * last group, use remainder of frequencies each individual
             * frequency has atleast 1 observation
             */
            List<Frequency> group = new ArrayList<Frequency>(frequencies.size());
            double mass = 0;

            // The last haplotype takes every frequency not yet assigned.
            for (int i = 0; i < frequencies.size(); i++) {
                group.add(frequencies.get(i));
                mass += frequencies.get(i).getValue();
            }

            groups.put(haplotypes.get(0), group);

            // calculate Poisson logP for the current haplotype
            String currentHaplotype = haplotypes.get(0);
            PoissonDistribution poisson = window.getPoissons().get(currentHaplotype);
            double lambda = poisson.getIntervalParameter();
            double X = mass * window.getReadCount();
            // Log of the Poisson probability of X: X ln lambda - lambda - ln X!; e.g. lambda 10,
            // mass 0.3 and 20 reads give X = 6 and 13.82 - 10 - 6.58 = -2.76.
            double logP = X * Math.log(lambda) - lambda - ExtraMath.logFactorial(X);
            logP = upperLogP + logP;
            if (logP > bestLogP) {
                bestLogP = logP;
                // Keeps the map object itself; each branch receives its own copy, so later
                // branches do not alter a stored best.
                bestGroups = groups;
            }

            return logP;
        } else {
            /**
             * loop over different number of frequencies to assign, this set to
             * the current element has atleast 1 frequency and leave the rest
             * for the other elements
             */
            int maxGroupSize = frequencies.size() - haplotypes.size() + 1;
            int minGroupSize = 1;
            if(groups.size() == window.getHaplotypeCount()-1){
                minGroupSize = maxGroupSize;
            }
            for (int g = minGroupSize; g <= maxGroupSize; g++) {
                // try group with this many frequencies
                List<Frequency> group = new ArrayList<Frequency>(g);
                double mass = 0;

                for (int i = 0; i < g; i++) {
                    group.add(frequencies.get(i));
                    mass += frequencies.get(i).getValue();
                }

                // calculate Poisson logP for the current haplotype
                String currentHaplotype = haplotypes.get(0);
		PoissonDistribution poisson = window.getPoissons().get(currentHaplotype);
                
                double lambda = poisson.getIntervalParameter();
                double X = mass * window.getReadCount();
                double logP = X * Math.log(lambda) - lambda - ExtraMath.logFactorial(X);
                double newUpperLogP = upperLogP + logP;
                // Written as a negation, so the branch continues whenever the partial score
                // exceeds the best, which includes the first pass against negative infinity.
                if (!(newUpperLogP <= bestLogP)) {
                    Map<String,List<Frequency>> subGroup = new HashMap<String,List<Frequency>>();
                    subGroup.putAll(groups);
                    subGroup.put(haplotypes.get(0), group);

                    // do remaining gruops
                    List<Frequency> subFrequencies = frequencies.subList(g, frequencies.size());
                    List<String> subHaplotypes = haplotypes.subList(1, haplotypes.size());
                    // use poisson logP as upperlimit, remaining groups will only decrease
                    // the total logP!!

                    calculateLogP(subHaplotypes, subFrequencies, subGroup, newUpperLogP);
                }
            }

            // Returns the shared best score, not a score for this branch.
            return bestLogP;
        }
    }
}
