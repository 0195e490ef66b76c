/*
 * Loads a sparse table of mutations keyed by site location and haplotype frequency. When more than
 * two nonzero frequencies remain, it merges frequency columns that look like sums or remnants of
 * other columns, then writes the table as tab-separated text. reconstruct runs the steps in a
 * fixed order: it first builds a similarity matrix indexed by positions in an unmodifiable copy of
 * the sorted frequencies. decompose and purgeFrequencies then shrink the mutable sorted list, but
 * they still look up matrix indices through that copy. Mutations are copied into blank cells of
 * the surviving columns, so the shared SparseMatrix is edited in place. The remaining private
 * helpers assemble per-window haplotypes into FASTA text and group frequencies per window.
 */
package be.dradenia.psb.haplotypeReconstruction.global;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.frequency.FreqFileUtils;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.biojava3.core.sequence.DNASequence;

public class GlobalReconstruction {

    private File hapFile;
    /**
     * Read by reconstruct as the frequency assignment table whose columns are the candidate
     * haplotype frequencies.
     */
    private File freqFile;
    private File outputFastaFile;
    /**
     * Destination of the tab-separated table written by print; buildFastaHaplotypes also writes
     * the ordered haplotypes here through HapFileUtil.
     */
    private File outputHapFile;
    private File inputFastaFile;

    public GlobalReconstruction(File inputFastaFile, File hapFile, File freqFile, File outputHapFile, File outputFastaFile) {
        this.inputFastaFile = inputFastaFile;
        this.hapFile = hapFile;
        this.freqFile = freqFile;
        this.outputHapFile = outputHapFile;
        this.outputFastaFile = outputFastaFile;
    }

    /**
     * Declares Exception because loading the frequency file may fail; writing the output wraps
     * IOException in a RuntimeException instead.
     */
    public void reconstruct() throws Exception {    

        SparseMatrix<SviLocation, Double, String> freq_assignments = FreqFileUtils.loadFreqAssignmentFile(freqFile); // obtain frequency assignments.
        // Works on a new list holding the column keys, sorted ascending so the smallest frequency
        // comes first, which decompose relies on.
        LinkedList<Double> final_frequencies = new LinkedList<Double>(freq_assignments.getColumnList());
        Collections.sort(final_frequencies);
        // An empty table makes peekFirst return null, so this equals call throws; only the first
        // zero entry is dropped.
        if (final_frequencies.peekFirst().equals(0.0)) {
            final_frequencies.pollFirst();
        }

        // Frozen snapshot whose indices match the similarity matrix rows and columns, so lookups
        // stay valid while final_frequencies loses entries.
        List<Double> original_frequencies = Collections.unmodifiableList(new ArrayList<Double>(final_frequencies));
        // With one or two frequencies nothing is merged and the table is printed as loaded.
        if (final_frequencies.size() > 2) {
            // 1: build similarity matrix
            // this will allow you to cluster the data later on
            double[][] similarity_matrix = getDistanceMatrix(freq_assignments, original_frequencies);

            // 2: permutate the frequencies to recompose higher ones
            decompose(freq_assignments, final_frequencies, similarity_matrix, original_frequencies);

            // 3: purge the ones that can be merged into others and drop the ones that are too small
            purgeFrequencies(freq_assignments, final_frequencies, similarity_matrix, original_frequencies);
        }

        print(freq_assignments, final_frequencies);
        System.out.println();
    }
    
    /**
     * Walks the frequencies from smallest to largest and tests whether a frequency is the sum of
     * smaller, similar ones; e.g. with 0.10 and 0.15 both over 0.7 similar to 0.26, the sum 0.25
     * misses by 0.01, under the 0.02 tolerance, so the 0.26 mutations fill those two columns and
     * 0.26 is removed.
     */
    private void decompose(SparseMatrix<SviLocation,Double,String> freq_assignments, 
            LinkedList<Double> final_frequencies, double[][] similarity_matrix, List<Double> original_frequencies) {
        for (int i = 0; i < final_frequencies.size(); i++) {
            Double decomposableFreq = final_frequencies.get(i);
            Set<Double> to_permute = new HashSet<Double>();
            // The list is sorted ascending, so the break below stops at the first frequency not
            // smaller than the one being decomposed.
            for (Double tmp_freq : final_frequencies) { // only freqencies to compare to
                if (tmp_freq >= decomposableFreq) {
                    break;
                }
                // indexOf matches by equals, so the Double value, not the object, selects the
                // matrix row.
                int x = original_frequencies.indexOf(decomposableFreq); // indices are based on the original frequencies and cannot be altered. 
                int y = original_frequencies.indexOf(tmp_freq);
                double similiraty = similarity_matrix[x][y];
                if (similiraty > 0.7) {
                    to_permute.add(tmp_freq);
                }
            }
            // A sum needs at least two parts, so fewer candidates cannot decompose this frequency.
            if(to_permute.size() >= 2){
                // Guava's powerSet holds 2^n subsets and rejects inputs of more than 30 elements
                // with IllegalArgumentException.
                Set<Set<Double>> powerSets = Sets.powerSet(to_permute);
                double allowedError = 0.02;

                for(Set<Double> powerSet : powerSets){
                    if(powerSet.size() < 2){
                        continue;
                    }
                    double sum = 0.0;
                    for(double freq : powerSet){
                        sum +=freq;
                        // A partial sum above the target plus tolerance already fails the check
                        // below, so adding further terms is skipped.
                        if(sum > decomposableFreq+allowedError) break;
                    }
                    if(Math.abs(sum-decomposableFreq) < allowedError){
                        // should recombine
                        for(double frequency : powerSet){
                            for(SviLocation row : freq_assignments.getRowList()){
                                String mut = freq_assignments.get(row, frequency);
                                // A subset column keeps any mutation it already has at this
                                // location; only blank cells are filled.
                                if(StringUtils.isNotBlank(mut)){
                                    continue;
                                }

                                String decomposable_mut = freq_assignments.get(row, decomposableFreq);
                                // Blank cells and mutations made only of lowercase letters in the
                                // larger column are not copied.
                                if(StringUtils.isBlank(decomposable_mut) || StringUtils.isAllLowerCase(decomposable_mut)){
                                    continue;
                                }

                                freq_assignments.put(row, frequency, decomposable_mut);
                            }
                        }
                        // all SNPs are now implemented. We should remove the larger frequency; the
                        // next one moves into its slot, so the index steps back to check it too.
                        if (final_frequencies.remove(decomposableFreq)) {
                            // remove returns true only the first time, so later matching subsets
                            // in this loop do not step the index back again.
                            i--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeatedly takes the largest remaining frequency and folds it into a similar frequency when
     * its complement is small; e.g. for 0.9 against 0.3 the spread is 0.3*0.7/20 = 0.0105, and
     * 1-0.9 = 0.1 is below 0.3-0.0315 = 0.2685, so the merge happens. It stops once the largest
     * has no such partner.
     */
    private void purgeFrequencies(SparseMatrix<SviLocation,Double,String> freq_assignments, 
            LinkedList<Double> final_frequencies, double[][] similarity_matrix, List<Double> original_frequencies) {
        while(true){
            Double current_freq = final_frequencies.peekLast();

            boolean popable = false;
            for (Double frequency : final_frequencies) {

                if (current_freq == frequency) {
                    continue;
                }

                // Binomial variance p(1-p) scaled by 20; three times this value is subtracted as a
                // margin below.
                double std_20X = frequency * (1 - frequency) / 20.0;
                int x = original_frequencies.indexOf(current_freq);
                int y = original_frequencies.indexOf(frequency);
                double similiraty = similarity_matrix[x][y];
                // The two conditions together select a partner; with 0.6 against 0.3 the
                // complement 0.4 is not below 0.2685, so no merge.
                if (similiraty >= 0.7 && (1 - current_freq) < (frequency-3*std_20X)) {
                    for (SviLocation row : freq_assignments.getRowList()) {
                        String mut = freq_assignments.get(row, frequency);
                        if(!StringUtils.isBlank(mut)){
                            continue;
                        }

                        String current_mut = freq_assignments.get(row, current_freq);
                        if(StringUtils.isBlank(current_mut) || StringUtils.isAllLowerCase(current_mut)){
                            continue;
                        }

                        freq_assignments.put(row, frequency, current_mut);
                    }
                    freq_assignments.getColumnList().remove(current_freq); // we can just pop of the last one by the second condition
                    popable = true;
                } 
            }
            if (popable) {
                // Several partners may have received mutations in this pass, but the largest
                // frequency is removed from the list only once.
                final_frequencies.pollLast(); // we just remove the last one so no need to remove anything else
            } else {
                break;
            }
        }
    }

    /**
     * Matrix is a double matrix where the first coord is indicative of the x
     * and the second for the y side.
     */
    private double[][] getDistanceMatrix(SparseMatrix<SviLocation,Double,String> freq_assignments, 
            List<Double> original_frequencies) {
        // Entry [i][j] is the share of locations with an informative mutation in column i where
        // column j is null or identical. For example, 4 such locations with 2 equal and 1 null
        // give 3/4 = 0.75. The matrix need not be symmetric, and a row is 0.0 when column i has no
        // informative cell.
        double[][] distance_matrix = new double[original_frequencies.size()][original_frequencies.size()];

        for (int i = 0; i < original_frequencies.size(); i++) {
            Double lastHapFreq = original_frequencies.get(i);

            for (int j = 0; j < original_frequencies.size(); j++) {
                Double currentHapFreq = original_frequencies.get(j);

                double similarities = 0.0;
                double size = 0.0;
                for (SviLocation loc : freq_assignments.getRowList()) {
                    String lastHap = freq_assignments.get(loc, lastHapFreq);
                    String currentHap = freq_assignments.get(loc, currentHapFreq);
                    // Null cells and mutations made only of lowercase letters in column i are
                    // neither counted in the denominator nor compared.
                    if (lastHap == null || StringUtils.isAllLowerCase(lastHap)) {
                        continue;
                    }

                    // A null in column j counts as agreement, so sparse columns look similar to
                    // everything.
                    if (currentHap == null || lastHap.equals(currentHap)) {
                        similarities = similarities + 1;
                    }

                    size = size + 1;
                }

                distance_matrix[i][j] = size == 0 ? 0.0 : similarities / size;
            }
        }
        return distance_matrix;
    }

    /**
     * Writes a header of tab-prefixed frequencies, then one row per location with one
     * tab-separated cell per frequency; null cells stay empty so the columns line up.
     */
    private void print(SparseMatrix<SviLocation,Double,String> model, 
            LinkedList<Double> final_frequencies) {
        StringBuilder sb = new StringBuilder();

        for (Double f : final_frequencies) {
            sb.append('\t').append(f);
        }
        sb.append('\n');
        
        // The TreeSet orders rows by SviLocation's natural order.
        TreeSet<SviLocation> locations = new TreeSet<SviLocation>(model.getRowList());
        for (SviLocation loc : locations) {
            sb.append(loc);

            for (Double f : final_frequencies) {
                sb.append('\t');
                String hap = model.get(loc, f);
                if (hap != null) {
                    sb.append(hap);
                }
            }
            sb.append('\n');
        }
        try {
            FileUtils.write(outputHapFile, sb);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the ordered haplotypes to outputHapFile first, then builds FASTA only when exactly
     * one reference sequence is loaded; otherwise it returns an empty builder.
     */
    private StringBuilder buildFastaHaplotypes(Map<Frequency,GlobalHaplotype> final_haplotypes) throws Exception, IOException {
        StringBuilder fasta = new StringBuilder();
        boolean first = true;
        TreeSet<GlobalHaplotype> ordered_haps = new TreeSet<GlobalHaplotype>(final_haplotypes.values());
        HapFileUtil.printGlobalToFile(outputHapFile, ordered_haps);
        int hap_count = 0;
        if(SharedInfo.sequences.size() != 1){
            return fasta;
        }
        // The single reference sequence serves as the template for every haplotype record.
        String sequence = SharedInfo.sequences.values().toArray(new DNASequence[1])[0].getSequenceAsString();
        for (GlobalHaplotype jh : ordered_haps) {
            if (!first) {
                fasta.append(System.lineSeparator());
            }
            first = false;

            fasta.append(">HAP").append(hap_count++).append("_").append(jh.freq);
            int posInHap = 0;
            int print_count = 0;
            for (int pos = 0; pos < sequence.length(); pos++) {
                // wrap sequence lines at 80 characters
                if (print_count % 80 == 0) {
                    fasta.append(System.lineSeparator());
                }

                // Variation sites are keyed by 1-based position, while the sequence string is
                // 0-based.
                SiteVariationInformation svi = SharedInfo.snps.get(pos + 1);
                if (svi != null &&
                        jh.positions.contains(pos + 1) && svi.getType().equals(SiteVariationInformation.Type.CDS)) {
                    fasta.append(jh.sequence.charAt(posInHap));
                    posInHap++;
                } else {
                    fasta.append(sequence.charAt(pos));
                }

                print_count++;
            }
        }

        return fasta;
    }

    /**
     * Unite the haplotype that are per window calculated together into a full
     * genome length haplotype.
     *
     * @param windows
     * @param expected
     * @return
     */
    private Map<Frequency,GlobalHaplotype> buildFinalHaplotypes(TreeSet<WindowSamplingInfo> windows, 
            Map<WindowSamplingInfo,Map<String,List<Frequency>>> expected) {
        // Builds one GlobalHaplotype per Frequency object: each window's haplotype string is
        // appended to every frequency assigned to it, and the window's positions are added.
        Map<Frequency,GlobalHaplotype> final_haplotypes = new HashMap<Frequency,GlobalHaplotype>();
        boolean first = true;
        GlobalHaplotype jh;

        // Windows come in WindowSamplingInfo order, by first and then last sorted position, which
        // fixes the order of the appended segments.
        for (WindowSamplingInfo wsi : windows) {
            Map<String,List<Frequency>> freq_map = expected.get(wsi);

            for (String h_seq : freq_map.keySet()) {
                List<Frequency> freqs = freq_map.get(h_seq);

                for (Frequency freq : freqs) {
                    if ((jh = final_haplotypes.get(freq)) == null) {
                        jh = new GlobalHaplotype();
                        jh.freq = freq.getValue();
                        final_haplotypes.put(freq, jh);
                    }

                    // first is reset only after a whole window, so no comma is added anywhere in
                    // the first window's segments.
                    if (!first) {
                        jh.sequence.append(",");
                    }

                    // positions in window
                    jh.sequence.append(h_seq);
                    jh.positions.addAll(wsi.getPositions());
                }
            }

            first = false;
        }

        return final_haplotypes;
    }

    /**
     * Calculate the expected frequencies for the windows.
     *
     * @param windows
     * @param frequencies
     * @return
     */
    private Map<WindowSamplingInfo,Map<String,List<Frequency>>> getExpectedFrequencies(TreeSet<WindowSamplingInfo> windows, 
            List<Frequency> frequencies) {
        // Runs one calculator per window, all sharing the same frequencies list, which each
        // calculator sorts in place; a window with more haplotypes than frequencies makes the
        // constructor throw.
        Map<WindowSamplingInfo,Map<String,List<Frequency>>> expected = new HashMap<WindowSamplingInfo,Map<String,List<Frequency>>>();

        for (WindowSamplingInfo window : windows) {
            WindowBestFrequenciesCalculator wbfc = new WindowBestFrequenciesCalculator(window, frequencies);
            expected.put(window, wbfc.getBestGroups());
        }

        return expected;
    }

}
