/*
 * Writes and reads the tab-separated haplotype text format used for sliding windows, extended
 * windows and global haplotypes. Each block starts with a header line made of *, a region name and
 * comma-separated positions, separated by tabs. One line per haplotype follows, holding its
 * sequence and values. Before writing, the print methods check that every haplotype sequence has
 * one entry per position, and most of them append, so repeated calls build one file of many
 * blocks. Reading walks the lines in order, starts a new window at each header and fills it from
 * the entry lines that follow.
 */
package be.dradenia.psb.haplotypeReconstruction.util.hapfile;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.GlobalHaplotype;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.Haplotype;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowInfo;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.HaplotypeNode;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.WindowNodeJoined;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class HapFileUtil {

    /**
     * Each future is waited on in list order, so the method blocks until every sampling result is
     * ready; a failed task surfaces as ExecutionException before anything is written.
     */
    public static void printSamplingToFile(File outputFile, List<Future<String>> responses, SlidingWindowInfo slidingWindow)
            throws InterruptedException, ExecutionException, IOException {
        for (Haplotype h : slidingWindow.getHaplotypes()) {
            // This guard is shared by the window printers: every haplotype must have exactly one
            // split value per SNP in the window, otherwise the whole window is reported in a
            // RuntimeException.
            if (h.getSequenceSplit().length != slidingWindow.getSnpCount()) {
                throw new RuntimeException("ERROR on sliding window (number of snp positions > sequence):\n\n" + slidingWindow.toString());
            }
        }
        StringBuilder sb = new StringBuilder();
        appendWindowHeader(slidingWindow, sb);

        for (Future<String> future : responses) {
            String f = future.get();
            // Each result goes on its own line and ends with a tab.
            sb.append(System.getProperty("line.separator")).append(f).append("\t");
        }
        FileUtils.write(outputFile, sb.toString(), true);
        System.out.println("End sampling...");
    }

    public static void printLikelihoodToFile(File outputFile, Map<String, DescriptiveStatistics> hap_stats, SlidingWindowInfo slidingWindow) throws IOException {
        for (Haplotype h : slidingWindow.getHaplotypes()) {
            if (h.getSequenceSplit().length != slidingWindow.getSnpCount()) {
                throw new RuntimeException("ERROR on sliding window (number of snp positions > sequence):\n\n" + slidingWindow.toString());
            }
        }

        StringBuilder sb = new StringBuilder();
        appendWindowHeader(slidingWindow, sb);
        for (Haplotype h : slidingWindow.getHaplotypes()) {
            // Every haplotype sequence needs an entry in hap_stats. Each line then holds the
            // sequence, read count, minimum, sum, mean, standard deviation and the 10th, 15th and
            // 25th percentiles.
            DescriptiveStatistics stats = hap_stats.get(h.getSequence());
            double min = stats.getMin();
            double mean = stats.getMean();
            double std = stats.getStandardDeviation();
            sb.append("\n").append(h.getSequence()).append("\t");
            sb.append(h.getReadCount()).append("\t");
            sb.append(min).append("\t").append(stats.getSum()).append("\t");
            sb.append(mean).append("\t").append(std);
            for (int percentile : new int[]{10, 15, 25}) {
                sb.append("\t").append(stats.getPercentile(percentile));
            }
        }
        FileUtils.write(outputFile, sb.toString(), true);
        System.out.println("End min likelihood...");
    }

    public static void printClusteringToFile(File outputFile, Map<Haplotype, MutableDouble> readsSupport, SlidingWindowInfo slidingWindow) throws IOException {
        FileUtils.write(outputFile, clusteringToString(readsSupport, slidingWindow), true);
    }

    /**
     * Returns null when the window has no haplotypes; otherwise every haplotype in the window
     * needs an entry in readsSupport.
     */
    public static String clusteringToString(Map<Haplotype, MutableDouble> readsSupport, SlidingWindowInfo slidingWindow) {
        for (Haplotype h : slidingWindow.getHaplotypes()) {
            if (h.getSequenceSplit().length != slidingWindow.getSnpCount()) {
                throw new RuntimeException("ERROR on sliding window (number of snp positions > sequence):\n\n" + slidingWindow.toString());
            }
        }

        StringBuilder sb = new StringBuilder();
        appendWindowHeader(slidingWindow, sb);
        // Total support is summed over every value in readsSupport, whether or not its haplotype
        // is in this window, and is the denominator for each relative support.
        double mass = 0;
        for (MutableDouble d : readsSupport.values()) {
            mass += d.doubleValue();
        }
        if (slidingWindow.getHaplotypes().isEmpty()) {
            return null;
        } else {
            for (Haplotype h : slidingWindow.getHaplotypes()) {
                MutableDouble support = readsSupport.get(h);
                sb.append("\n").append(h.getSequence()).append("\t");
                sb.append(h.getReadCount()).append("\t");
                sb.append(support.toDouble()).append("\t");
                // For relative support, a support of 3 out of a total of 12 gives 0.25 in the last
                // column.
                sb.append(support.toDouble() / mass);
            }
            return sb.toString();
        }
    }

    /**
     * Produces the block header: a line separator, then *, tab, chr1:100-200, tab, 105,150 for a
     * window on chr1 with SNPs at 105 and 150. Positions keep the window's SNP order.
     */
    private static void appendWindowHeader(SlidingWindowInfo slidingWindow, StringBuilder sb) {
        sb.append(System.getProperty("line.separator")).append("*\t");
        sb.append(slidingWindow.getReferenceName()).append(":");
        sb.append(slidingWindow.getStart()).append("-").append(slidingWindow.getEnd()).append("\t");
        boolean first = true;

        for (SiteVariationInformation svi : slidingWindow.getSnps()) {
            if (!first) {
                sb.append(",");
            }
            sb.append(svi.getPosition());
            first = false;
        }
    }

    /**
     * Returns distinct windows in hash set order, not file order; a window equal to one already
     * loaded is dropped and the first is kept.
     */
    public static List<WindowSamplingInfo> loadSamplingFromHapFile(File samplingFile) throws IOException {
        Set<WindowSamplingInfo> windows = new HashSet<WindowSamplingInfo>(500000);
        int count = 0;
        WindowSamplingInfo window = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(samplingFile)));
        // The first line is read and never parsed; files written by the print methods begin with a
        // line separator, so that line is empty.
        String line = reader.readLine();
        while (line != null) {
            // Reading before parsing means the final iteration sees null, which the blank-line
            // branch ignores.
            line = reader.readLine();
            count++;

            // Progress output is a dot every 5000 lines and a new line every 500000.
            if (count % 500000 == 0) {
                System.out.println();
            }
            if (count % 5000 == 0) {
                System.out.print(".");
            }

            if (line == null || line.isEmpty()) {
                // nothing to parse on blank lines
            } else if (line.startsWith("*")) {
                window = startLine(windows, window, line);
            } else {
                // Entry lines must come after a header; before the first header the window is
                // still null.
                entryLine(window, line);
            }
        }

        System.out.println();
        reader.close();
        // The last window has no following header to push it into the set, so it is added here
        // after the loop.
        addIfNewWindow(windows, window);

        return new ArrayList<WindowSamplingInfo>(windows);
    }

    private static void entryLine(WindowSamplingInfo window, String line) {
        String[] data = line.split("\t");
        // The entry format is sequence, tab, count, with an optional third field stored as the
        // error correction result for that sequence.
        window.putHaplotypeCount(data[0], Double.parseDouble(data[1]));
        if (data.length > 2) {
            window.putErrorCorrectionResult(data[0], Double.parseDouble(data[2]));
        }
    }

    private static WindowSamplingInfo startLine(Set<WindowSamplingInfo> windows, WindowSamplingInfo window, String line) {
        // The window built so far is stored before this header starts a new one.
        addIfNewWindow(windows, window);

        String[] line_info = line.split("\t");
        // Header fields are *, the window name such as chr1:100-200, and the comma-separated
        // positions; the assertions only run when enabled.
        assert line_info.length == 3;
        assert line_info[0].equals("*");
        String windowName = line_info[1];
        String[] pos_str = splitComas(line_info);

        window = buildWindow(windowName, pos_str);

        return window;
    }

    static void addIfNewWindow(Set<WindowSamplingInfo> windows, WindowSamplingInfo window) {
        if (window != null && !windows.contains(window)) {
            windows.add(window);
        }
    }

    static String[] splitComas(String[] line_info) {
        String[] pos_str = line_info[2].split(",");
        return pos_str;
    }

    static WindowSamplingInfo buildWindow(String windowName, String[] pos_str) {
        // The reference name comes from the window name before the colon. A position written as
        // ref:pos replaces it for that position and every later one, so chr1:100-200 with
        // 105,chr2:7,9 yields chr1:105, chr2:7 and chr2:9.
        String refName = windowName.split(":")[0];
        List<SviLocation> positions = new ArrayList<SviLocation>(pos_str.length);
        for (String pos : pos_str) {
            if (pos.indexOf(':') >= 0) {
                String[] tmp = pos.split(":");
                refName = tmp[0];
                pos = tmp[1];
            }
            positions.add(SviLocation.getInstance(refName, Integer.parseInt(pos)));
        }
        WindowSamplingInfo window = new WindowSamplingInfo(windowName, positions);
        return window;
    }

    /**
     * Overwrites the output file rather than appending, and skips joined windows that have no
     * haplotypes or no positions.
     */
    public static void printExtentionToFile(File outputFile, List<WindowNodeJoined> joinedWindows) throws IOException {
        StringBuilder sb = new StringBuilder();

        for (WindowNodeJoined wnj : joinedWindows) {
            if (wnj.getHaplotypes().isEmpty() || wnj.getPositions().isEmpty()) {
                continue;
            }

            LinkedList<SviLocation> pos = new LinkedList<SviLocation>(wnj.getPositions().keySet());
            // Positions are sorted so the header range runs from the first to the last location,
            // using the first location's reference name.
            Collections.sort(pos);

            sb.append(System.getProperty("line.separator")).append("*\t");
            sb.append(pos.getFirst().name).append(":");
            sb.append(pos.getFirst().pos);
            sb.append("-").append(pos.getLast().pos).append("\t");

            for (HaplotypeNode h : wnj.getHaplotypes()) {
                // The check runs after the start of this header is appended, so the error message
                // shows the output up to this window.
                if (h.getSequence().split(",").length != pos.size()) {
                    throw new RuntimeException("ERROR on sliding window (number of snp positions > sequence):\n\n" + sb.toString());
                }
            }

            boolean first = true;
            for (SviLocation p : pos) {
                if (!first) {
                    sb.append(",");
                }
                sb.append(p.pos);
                first = false;
            }

            for (HaplotypeNode hn : wnj.getHaplotypes()) {
                sb.append(System.getProperty("line.separator")).append(hn.getSequence()).append("\t");
                sb.append(hn.getReadCount());
            }
        }
        FileUtils.write(outputFile, sb.toString());
    }

    /**
     * Writes a single header from the first haplotype's positions, using each location's string
     * form, then one line per haplotype with its sequence and frequency. Later haplotypes' own
     * positions are checked but not written.
     */
    public static void printGlobalToFile(File outputFile, Collection<GlobalHaplotype> haplotypes) throws IOException {
        for (GlobalHaplotype h : haplotypes) {
            if (h.getSequence().toString().split(",").length != h.getPositions().size()) {
                throw new RuntimeException("ERROR on sliding window (number of snp positions > sequence):\n\n" + h);
            }
        }

        boolean first_hap = true;
        StringBuilder sb = new StringBuilder();
        for (GlobalHaplotype gh : haplotypes) {
            if (first_hap) {
                first_hap = false;
                sb.append(System.getProperty("line.separator")).append("*\t");
                sb.append(gh.getPositions().first()).append("-").append(gh.getPositions().last()).append("\t");
                boolean first = true;
                for (SviLocation p : gh.getPositions()) {
                    if (!first) {
                        sb.append(",");
                    }
                    sb.append(p);
                    first = false;
                }
            }
            sb.append(System.getProperty("line.separator")).append(gh.getSequence()).append("\t");
            sb.append(gh.getFreq());
        }
        FileUtils.write(outputFile, sb.toString(), true);
    }
}
