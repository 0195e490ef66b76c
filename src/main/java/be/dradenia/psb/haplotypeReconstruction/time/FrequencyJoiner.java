/*
 * Combines per-time-point variant counts into one tab-separated table with one row per site. Each
 * input path is reduced to a base path, from which a variant-site file (.snpout) and a sampling
 * hap file (.extension.hap) are read. The union of window positions from all hap files decides
 * which rows appear. For each site, buildLine writes three columns per time point: the
 * non-reference frequency, the most counted alternative and, for coding sites, the resulting amino
 * acid. These are followed by gene, type and original codon data. join loads the reference
 * sequences into SharedInfo before anything else.
 */
package be.dradenia.psb.haplotypeReconstruction.time;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction;
import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.CodonUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.biojava3.core.sequence.DNASequence;

/**
 * Joins the results from the global haplotype model of several time points. Builds a text file with the frequencies
 * of every position and aminoacid.
 */
public class FrequencyJoiner {

    /**
     * Base paths of the time points in the order given; this order fixes the column order of the
     * table.
     */
    List<String> timePointFiles;
    File output;
    File referenceFile;

    public FrequencyJoiner(File referenceFile, List<File> globalHapFiles, File output) {
        this.referenceFile = referenceFile;
        timePointFiles = new ArrayList<String>(globalHapFiles.size());
        for (File file : globalHapFiles) {
            // Strips the global hap extension and every "_sorted"; for example, /data/t1_sorted
            // followed by that extension becomes /data/t1.
            String fileName = file.getAbsolutePath().replace(HaplotypeReconstruction.ParameterType.GLOBAL_HAP.getMainExtention(), "").replaceAll("_sorted", "");
            timePointFiles.add(fileName);
        }
        this.output = output;
    }


    public void join() throws Exception {
        if (output.exists()) {
            output.delete();
        }
        SharedInfo.loadSequences(referenceFile);

        // Reference bases as plain strings keyed by sequence name, used for per-position lookup in
        // buildLine.
        Map<String, String> ref_sequence = new HashMap<String, String>();
        for (Map.Entry<String, DNASequence> entry : SharedInfo.sequences.entrySet()) {
            ref_sequence.put(entry.getKey(), entry.getValue().getSequenceAsString());
        }


        int timepoints = timePointFiles.size();
        // A TreeSet keeps each location once and in SviLocation order, which becomes the row
        // order.
        Set<SviLocation> positions = new TreeSet<SviLocation>();

        List<Map<SviLocation, SiteVariationInformation>> snps_all = new ArrayList<Map<SviLocation, SiteVariationInformation>>(timepoints);


        StringBuilder sb = new StringBuilder();
        sb.append("Location");
        for (String timePointFile : timePointFiles) {
            Map<SviLocation, SiteVariationInformation> snps = SiteVariationUtils.loadFromFile(new File(timePointFile + ".snpout"));
            snps_all.add(snps);
            List<WindowSamplingInfo> loaded_windows = HapFileUtil.loadSamplingFromHapFile(new File(timePointFile + ".extension.hap"));

            for (WindowSamplingInfo window : loaded_windows) {
                positions.addAll(window.getPositions());
            }

            String timePointName = getTimePointName(timePointFile);
            // Three header columns per time point, matching the three value columns buildLine
            // appends for each one.
            sb.append("\t").append("Freq ").append(timePointName).append("\t").append("Change ").append(timePointName).append("\t").append("New AA").append(timePointName);
        }
        sb.append("\t").append("Gene").append("\t").append("Type").append("\t").append("Codon").append("\t").append("Original AA").append("\t").append("CodonPos");


        List<String> lines = new ArrayList<String>(positions.size());
        lines.add(sb.toString());
        for (SviLocation loc : positions) {
            try {
                sb = buildLine(ref_sequence, snps_all, loc);
                lines.add(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeLines(output, lines);

        System.out.println("Done freqs file.");
    }

    private StringBuilder buildLine(Map<String, String> ref_sequence, List<Map<SviLocation, SiteVariationInformation>> snps_all, SviLocation loc) {
        double refChange;
        StringBuilder sb = new StringBuilder();
        sb.append(loc);
        SiteVariationInformation svi_notNull = null;
        for (Iterator<Map<SviLocation, SiteVariationInformation>> iterator = snps_all.iterator(); iterator.hasNext(); ) {
            Map<SviLocation, SiteVariationInformation> snps = iterator.next();
            SiteVariationInformation svi = snps.get(loc);
            if (svi != null) {
                svi_notNull = svi;
                refChange = 0;

                // Depth is base calls plus insertion calls at this site.
                int total = svi.getTotalCounts() + svi.getTotalInsertCounts();

                // Locations are 1-based, so position 1 reads the first reference character.
                char refBase = ref_sequence.get(svi.getLocation().name).charAt(svi.getLocation().pos - 1);
                // Reference base count, or 0 when the reference base was never observed.
                MutableInt tmp = svi.getCounts().get(refBase);
                if (tmp != null) {
                    refChange = tmp.intValue();
                }

                String bestChange = "";
                int bestCounts = 0;
                // Picks the most counted non-reference base, ignoring 'U'. The strict > keeps the
                // first one met on a tie, and bestChange stays empty if nothing qualifies.
                for (Map.Entry<Character, MutableInt> e : svi.getCounts().entrySet()) {
                    if (e.getKey().equals(refBase)) {
                        continue;
                    }
                    if (e.getKey().equals('U')) {
                        continue;
                    }
                    if (e.getValue().intValue() > bestCounts) {
                        bestChange = e.getKey().toString();
                        bestCounts = e.getValue().intValue();
                    }
                }

                // Insertions compete through the same running maximum, so an insertion replaces
                // the best base only with a strictly higher count.
                for (Map.Entry<String, MutableInt> e : svi.getInsertCounts().entrySet()) {
                    if (e.getKey().equals(refBase)) {
                        continue;
                    }
                    if (e.getValue().intValue() > bestCounts) {
                        bestChange = e.getKey().toString();
                        bestCounts = e.getValue().intValue();
                    }
                }

                if (svi.getType().equals(SiteVariationInformation.Type.CDS)) {
                    // The codon attribute gets U in place of T, then the best change is applied at
                    // codon_pos before translating to the new amino acid.
                    char[] codon = svi.getAttribute("codon").replaceAll("T", "U").toCharArray();

                    int codonPos = Integer.parseInt(svi_notNull.getAttribute("codon_pos"));
                    CodonUtils.changeCodon(bestChange, codon, new int[]{codonPos});

                    String aminoAcid = SequenceUtils.getAminoAcid(codon);
                    // Share of non-reference calls, rounded to two significant digits; for
                    // example, 150 reference calls out of 200 give 1 - 0.75 = 0.25. With a total
                    // of 0 the division yields NaN, BigDecimal throws, and join drops the row.
                    sb.append("\t").append(new BigDecimal(1 - refChange / total, new MathContext(2)))
                            .append("\t").append(bestChange)
                            .append("\t").append(aminoAcid);

                } else {
                    sb.append("\t").append(new BigDecimal(1 - refChange / total, new MathContext(2)))
                            .append("\t").append(bestChange)
                            .append("\t").append("");
                }


            } else {
                // A time point without data at this site gets three empty columns, keeping the
                // later columns aligned.
                sb.append("\t").append("")
                        .append("\t")
                        .append("")
                        .append("\t")
                        .append("");
            }
            // The shared columns come from the last time point that had the site, because
            // svi_notNull is overwritten at every hit.
            if (!iterator.hasNext()) { // if last one write common data
                sb.append("\t").append(svi_notNull.getGeneName());
                sb.append("\t").append(svi_notNull.getType());

                if (svi_notNull.getType().equals(SiteVariationInformation.Type.CDS)) {
                    if (svi_notNull != null) {
                        char[] codon = svi_notNull.getAttribute("codon").replaceAll("T", "U").toCharArray();

                        String aminoAcid = SequenceUtils.getAminoAcid(codon);

                        // The original codon as stored (still with T), its amino acid and the
                        // codon position.
                        sb.append("\t").append(svi_notNull.getAttribute("codon"))
                                .append("\t").append(aminoAcid)
                                .append("\t").append(svi_notNull.getAttribute("codon_pos"));

                    } else {
                        sb.append("\t")
                                .append("")
                                .append("\t").append("")
                                .append("\t").append("");

                    }

                } else {
                    // A non-coding site gets three empty columns, keeping the row as wide as the
                    // header.
                    sb.append("\t")
                            .append("")
                            .append("\t").append("")
                            .append("\t").append("");
                }

            }
        }
        return sb;
    }

    /**
     * Returns the last path segment, split on '/' or, if there is none, on a backslash; /data/t1
     * gives t1, and a path with neither separator is returned whole.
     */
    private String getTimePointName(String timePointFile) {
        int index = timePointFile.lastIndexOf('/');
        if (index < 0) {
            index = timePointFile.lastIndexOf('\\');
        }
        if (index < 0) {
            return timePointFile;
        }
        return timePointFile.substring(index + 1);
    }
}
