/*
 * Reads a BAM file once and hands each accepted read to the sliding windows it overlaps, so that
 * every window gathers its reads before it is analysed. Windows come from a window list file,
 * keeping only those with at least one variant site, sorted by interval. The code relies on reads
 * arriving in start order within a reference. A window is removed and analysed as soon as a read
 * starts past its end, and windows still left when the reads run out are analysed afterwards.
 * There are two analysis paths: Bayesian inference on coding windows (sampling or likelihood), and
 * clustering-based haplotype selection, whose text lines are buffered in toPrint and appended to
 * the output file in batches. The constructor must run first, because it loads the reference
 * sequences into SharedInfo and the variant-site map that both paths read.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction.WindowProcess;
import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SlidingWindowUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SubstitutionMatrixSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.biojava3.alignment.SimpleSubstitutionMatrix;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.compound.AminoAcidCompound;
import org.biojava3.core.sequence.compound.AminoAcidCompoundSet;

/**
 * Does the sampling and haplotype construction sliding windows all at once.
 * Variant in which haplotype selection is done here.
 */
public class SlidingWindowProcessor {
    /**
     * Buffer size at which processWindow appends the pending lines to the output file and starts a
     * new buffer; with 300, the window whose results bring the buffer to 300 or more lines
     * triggers the write.
     */
    private static final int WINDOW_WAIT_TO_WRITE = 300;
    private File inputFastaFile;
    private File inputSortedBamFile;
    private File snpChangeInfoFile;
    private File windowListFile;
    private File blosumFile;
    private File outputFile;
    /**
     * Variant sites keyed by location, loaded once in the constructor and passed on whenever
     * windows are built from the list file.
     */
    Map<SviLocation, SiteVariationInformation> snps;
    /**
     * Pending clustering result lines; replaced by a new list after each batch write, and whatever
     * remains is appended at the end of selectByClustering.
     */
    List<String> toPrint = new LinkedList<String>();

    /**
     * Loads the reference sequences into SharedInfo and parses the variant-site file; window
     * loading and analysis both read these later, so they are ready before any process method
     * runs.
     */
    public SlidingWindowProcessor(File inputFastaFile, File inputSortedBamFile, File indexBamFile, File snpChangeInfoFile, File windowListFile, File blosumFile, File outputFile) throws Exception {
        this.inputFastaFile = inputFastaFile;
        this.inputSortedBamFile = inputSortedBamFile;
        this.snpChangeInfoFile = snpChangeInfoFile;
        this.windowListFile = windowListFile;
        this.blosumFile = blosumFile;
        this.outputFile = outputFile;

        SharedInfo.loadSequences(inputFastaFile);
        snps = SiteVariationUtils.loadFromFile(snpChangeInfoFile);
    }


    public void processSampling() throws Exception {
        System.out.println("Depth SnpsQty lenght snpProportion ranking");
        processByInference(WindowProcess.sampling);
    }

    private void processByInference(WindowProcess process) throws Exception {
        // A fresh window list is loaded for each run, because windows are removed from it as they
        // are processed.
        LinkedList<SlidingWindowInfo> windowInfos = loadWindowsFromFile(windowListFile, snps);

        SAMFileReader inputBam = new SAMFileReader(inputSortedBamFile);


        for (SAMRecord samRecord : inputBam) {
            if (!QualityUtil.isInAllowedIntervals(samRecord)) {
                continue; // skips reads outside the allowed intervals
            }
            if (!QualityUtil.isAcceptableRead(samRecord)) {
                continue;
            }

            // Windows are in start order, so the first window of this read's reference that starts
            // after this read ends ends the scan for this read.
            Iterator<SlidingWindowInfo> windows_it = windowInfos.iterator();
            while (windows_it.hasNext()) {
                SlidingWindowInfo currentWindow = windows_it.next();
                // Windows of other references take none of this read's bases.
                if (!StringUtils.equals(currentWindow.getReferenceName(), samRecord.getReferenceName())) {
                    continue;
                }
                if (currentWindow.getStart() > samRecord.getAlignmentEnd()) {
                    break;
                }
                // The window ended before this read starts, so with start-ordered reads no later
                // read can overlap it; it is dropped from the list and analysed now. For example,
                // a window 100-150 is finished by a read aligned at 160-260.
                if (currentWindow.getEnd() < samRecord.getAlignmentStart()) {
                    windows_it.remove();

                    inferWindow(currentWindow, samRecord.getReferenceName(), process);

                } else {
                    // Otherwise the window starts at or before the read's end and ends at or after
                    // its start, so the read overlaps it and is attached.
                    currentWindow.addTouchingWindowReads(samRecord);
                }
            }
        }
        // Windows that no later read passed, after the last allowed read, are processed here.
        for (SlidingWindowInfo currentWindow : windowInfos) {
            inferWindow(currentWindow, currentWindow.getReferenceName(), process);
        }

        inputBam.close();

    }

    /**
     * The codon models need a codon at every site, so a window with an intergenic site is left
     * out.
     */
    private void inferWindow(SlidingWindowInfo currentWindow, String referenceName, WindowProcess process) throws Exception {
        if (!currentWindow.isCDS()) {
            return;
        }
        SequenceUtils.buildHaplotypes(currentWindow);
        // Only the likelihood process uses the single-network inference; sampling, and any other
        // value, goes to HaplotypeBayesianInference.
        if (WindowProcess.likelihood.equals(process)) {
            new SingleNetworkHaplotypeBayesianInference(SharedInfo.sequences.get(referenceName), currentWindow, blosumFile, outputFile).calculate().printLikelihood();
        } else {
            new HaplotypeBayesianInference(SharedInfo.sequences.get(referenceName), currentWindow, blosumFile, outputFile).exec();
        }
    }

    public static LinkedList<SlidingWindowInfo> loadWindowsFromFile(File windowListFile, Map<SviLocation, SiteVariationInformation> snps) throws IOException, FileNotFoundException {
        // One window per line, read in the platform default charset.
        LineIterator windows_li = IOUtils.lineIterator(new FileInputStream(windowListFile), Charset.defaultCharset());
        LinkedList<SlidingWindowInfo> windowInfos = new LinkedList<SlidingWindowInfo>();

        while (windows_li.hasNext()) {
            SlidingWindowInfo currentWindow = SlidingWindowUtils.buildFromString(windows_li.nextLine(), snps);
            // Windows without any variant site are dropped here, so they are never matched against
            // reads or analysed.
            if (currentWindow.getSnpCount() == 0) {
                continue;
            }
            windowInfos.add(currentWindow);
        }
        windows_li.close();
        // Interval order is what lets the read loops stop at the first window that starts beyond a
        // read.
        Collections.sort(windowInfos, new Comparator<SlidingWindowInfo>() {
            @Override
            public int compare(SlidingWindowInfo o1, SlidingWindowInfo o2) {
                return o1.getInterval().compareTo(o2.getInterval());
            }
        });
        return windowInfos;
    }


    public void processMinLikelihood() throws Exception {
        processByInference(WindowProcess.likelihood);
    }

    public void selectByClustering() throws Exception {
        // windowInfos_all holds every window not yet processed, across all references; windowInfos
        // holds only those of the current read's reference. A processed window leaves both lists.
        LinkedList<SlidingWindowInfo> windowInfos_all = loadWindowsFromFile(windowListFile, snps);
        LinkedList<SlidingWindowInfo> windowInfos = null;

        SAMFileReader inputBam = new SAMFileReader(inputSortedBamFile);
        // Lenient validation makes the reader warn about malformed records instead of throwing on
        // them.
        inputBam.setValidationStringency(SAMFileReader.ValidationStringency.LENIENT);

        String lastReferenceName = null;
        for (SAMRecord samRecord : inputBam) {
            if (!QualityUtil.isInAllowedIntervals(samRecord)) {
                continue; // skips reads outside the allowed intervals
            }
            if (!QualityUtil.isAcceptableRead(samRecord)) {
                continue;
            }


            if (!StringUtils.equals(lastReferenceName, samRecord.getReferenceName())) { // reference change, keep only the windows of the new reference
                // Windows of the previous reference that no read passed stay in windowInfos_all
                // and are handled by the final loop.
                windowInfos = filterWindows(windowInfos_all, samRecord);
            }

            assignToWindows(windowInfos, windowInfos_all, samRecord);


            // Remembered so the filter above runs only on a reference change, not for every read.
            lastReferenceName = samRecord.getReferenceName();
        }
        // Windows that no later read passed, the last ones of a reference or those after the last
        // allowed read, are processed here.
        for (SlidingWindowInfo currentWindow : windowInfos_all) {
            processWindow(currentWindow, currentWindow.getReferenceName());
        }


        // Appends the lines still buffered after the last batch write; here the output file is
        // only appended to, so earlier content is kept.
        FileUtils.writeLines(outputFile, toPrint, true);
        inputBam.close();
    }

    private Iterator<SlidingWindowInfo> assignToWindows(LinkedList<SlidingWindowInfo> windowInfos, LinkedList<SlidingWindowInfo> windowInfos_all, SAMRecord samRecord) throws FileNotFoundException {

        // Guard on the list relation: the per-reference list is built from the full list and every
        // removal is applied to both, so it can never be the larger one.
        if (windowInfos.size() > windowInfos_all.size()) {
            throw new RuntimeException();
        }

        Iterator<SlidingWindowInfo> windows_it = windowInfos.iterator();
        while (windows_it.hasNext()) {
            SlidingWindowInfo currentWindow = windows_it.next();
            if (currentWindow.getStart() > samRecord.getAlignmentEnd()) {
                break;
            }
            if (currentWindow.getEnd() < samRecord.getAlignmentStart()) {
                windows_it.remove();

                processWindow(currentWindow, samRecord.getReferenceName());
                // Removing it from the full list as well keeps the final loop of
                // selectByClustering from processing it a second time.
                windowInfos_all.remove(currentWindow);

            } else {
                currentWindow.addTouchingWindowReads(samRecord);
            }
        }


        return windows_it;
    }

    /**
     * Builds the window's haplotypes from its reads and queues its clustering result.
     */
    private void processWindow(SlidingWindowInfo currentWindow, String referenceName) throws FileNotFoundException {
        // The substitution matrix is parsed from blosumFile again on every call; a missing file
        // raises FileNotFoundException to the caller rather than being caught below.
        SubstitutionMatrix<AminoAcidCompound> myBlosum = new SimpleSubstitutionMatrix<AminoAcidCompound>(AminoAcidCompoundSet.getAminoAcidCompoundSet(), new InputStreamReader(new FileInputStream(blosumFile)), "myBlosum");
        SubstitutionMatrix<AminoAcidCompound> substitutionMatrix = new SubstitutionMatrixSelector().getSubstitutionMatrix(myBlosum);

        SequenceUtils.buildHaplotypes(currentWindow);

        try {
            // Unlike inferWindow, this path does not skip non-coding windows.
            ClusteringHaplotypeSelector chs = new ClusteringHaplotypeSelector(currentWindow, SequenceUtils.getDNASequence(SharedInfo.sequences, referenceName),
                    substitutionMatrix, outputFile);
            chs.select();

            chs.printResults(toPrint);

            if (toPrint.size() >= WINDOW_WAIT_TO_WRITE) {
                FileUtils.writeLines(outputFile, toPrint, true);
                toPrint = new LinkedList<>();
            }
        } catch (Exception e) {
            // A failure during selection or printing skips only this window: the stack trace is
            // printed and the read loop continues.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list rather than filtering in place, so windowInfos_all keeps the windows of
     * every reference.
     */
    private LinkedList<SlidingWindowInfo> filterWindows(LinkedList<SlidingWindowInfo> windowInfos_all, SAMRecord samRecord) {
        LinkedList<SlidingWindowInfo> windowInfos = new LinkedList<SlidingWindowInfo>();
        for (SlidingWindowInfo swi : windowInfos_all) {
            if (StringUtils.equals(swi.getReferenceName(), samRecord.getReferenceName())) {
                windowInfos.add(swi);
            }
        }
        return windowInfos;
    }


}
