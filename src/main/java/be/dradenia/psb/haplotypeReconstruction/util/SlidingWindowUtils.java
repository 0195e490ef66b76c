/*
 * Builds site-variation lookups and sliding windows from text. One method reads a file with one
 * site variation per line into a map keyed by position. The other parses a window interval and
 * collects the matching site variations from a location-keyed map.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Contains methods to load Sliding window data.
 *
 */
public class SlidingWindowUtils {
    
    /**
     * Load the snp data from the SiteVariationInformation file
     *
     * @param snpChangeInfoFile containing variation information
     * @return Map with the SiteVariationInformation instance for each
     * position
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Map<Integer, SiteVariationInformation> loadFromFile(File snpChangeInfoFile)
            throws IOException, FileNotFoundException {
        // Lines are decoded with the platform default charset, so the same file can read
        // differently on machines with different defaults.
        LineIterator lines = IOUtils.lineIterator(new FileInputStream(snpChangeInfoFile), Charset.defaultCharset());

        Map<Integer, SiteVariationInformation> snps = new HashMap<Integer, SiteVariationInformation>();
        try {
            while (lines.hasNext()) {
                String snpsChange = lines.next();
                SiteVariationInformation svi = SiteVariationUtils.buildFromString(snpsChange);
                // The key is the position alone, so a later line with the same position replaces
                // the earlier entry whatever its reference name.
                snps.put(svi.getPosition(), svi);
            }
        } finally {
            // Closing in the finally block releases the underlying stream even when a line fails
            // to parse.
            lines.close();
        }
        return snps;
    }

    public static SlidingWindowInfo buildFromString(String string, Map<SviLocation, SiteVariationInformation> snps) {
        // Only the first tab-separated field is read, and it must have the form ref:start-end, for
        // example chr1:10-12.
        String interval = string.split("\t")[0];
        String[] data = interval.split(":");
        String refName = data[0];
        data = data[1].split("-");
        int start = Integer.valueOf(data[0]);
        int end = Integer.valueOf(data[1]);
        SlidingWindowInfo currentWindow = new SlidingWindowInfo();
        // Bounds are inclusive: chr1:10-12 looks up positions 10, 11 and 12, adds the hits in
        // ascending order and skips positions that have no entry.
        for (int i = start; i <= end; i++) {
            SiteVariationInformation svi = snps.get(SviLocation.getInstance(refName, i));
            if (svi != null) {
                currentWindow.addSnp(svi);
            }
        }
        return currentWindow;
    }
}
