package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.picard.util.SamLocusIterator;
import net.sf.samtools.SAMFileReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Groups CDS SNPs into windows whose first-to-last span stays under SlidingWindowInfo.MAX_LENGHT.
 */
public class SlidingWindowFinder {
	
	HashMap<SiteVariationInformation, SlidingWindowInfo> windows = new HashMap<>();
	private File inputSortedBamFile;
	private File indexBamFile;
	private File snpChangeInfoFile;
	private File windowsOutputFile;
	private File windowsOutputTmpFile;

	public SlidingWindowFinder(File inputFastaFile, File inputSortedBamFile, File indexBamFile, File snpChangeInfoFile,
			File windowsOutputFile) {
		this.inputSortedBamFile = inputSortedBamFile;
		this.indexBamFile = indexBamFile;
		this.snpChangeInfoFile = snpChangeInfoFile;
		this.windowsOutputFile = windowsOutputFile;
		// Windows are appended to this file in batches. It is cleared at construction and deleted
		// when the JVM exits.
		this.windowsOutputTmpFile = new File(this.windowsOutputFile.getAbsolutePath()+".tmp");
		
		if (this.windowsOutputTmpFile.exists()) {
			this.windowsOutputTmpFile.delete();
		}
		this.windowsOutputTmpFile.deleteOnExit();
	}

	public void findSeparatedWindows() {
		this.buildWindowsInTmpFile();
		if (windowsOutputFile.exists()) {
			windowsOutputFile.delete();
		}
		
		orderAndWriteToOutputFile();
	}

	private void orderAndWriteToOutputFile() {
		try {
			List<String> fileWindows = FileUtils.readLines(windowsOutputTmpFile, Charset.defaultCharset());
			
			// Sorts by descending ranking, the third tab field, then by the whole line. As a
			// TreeSet, it keeps only one of identical lines.
			TreeSet<String> windows = new TreeSet<String>(new Comparator<String>() {
				
				@Override
				public int compare(String o1, String o2) {
					String[] window1 = o1.split("\t");
					String[] window2 = o2.split("\t");
					
					if (window1.length<5 && window2.length<=5) {
						throw new RuntimeException("Window file have wrong windows:\nw1: "+o1+"\nw2: "+o2);
					}
					
					int byRanking = Double.compare(Double.parseDouble(window2[2]), Double.parseDouble(window1[2]));
					return byRanking != 0 ? byRanking : o1.compareTo(o2);
				}
			});
			windows.addAll(fileWindows);
			FileUtils.writeLines(this.windowsOutputFile, windows);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void buildWindowsInTmpFile() {
		SAMFileReader samReader = new SAMFileReader(inputSortedBamFile, indexBamFile);
		LineIterator svis = null;
		
		try {
			SamLocusIterator locusIterator = new SamLocusIterator(samReader);

			locusIterator.iterator();
			svis = IOUtils.lineIterator(new FileInputStream(snpChangeInfoFile), Charset.defaultCharset());
			SiteVariationInformation svi = next(svis);
			Map<SiteVariationInformation, SlidingWindowInfo> currentWindows = new HashMap<>();
			
			SlidingWindowInfo lastNewSwi = null;
			
			while (locusIterator.hasNext()) {
				SamLocusIterator.LocusInfo locusInfo = locusIterator.next();

				// A SNP ahead of the locus must lie on a reference of the BAM. Otherwise the two
				// inputs are out of step.
				if (compareToLocus(svi, locusInfo, samReader) > 0) {
					// SNP on a sequence the BAM does not have
					if (samReader.getFileHeader().getSequenceIndex(svi.getGenomeName()) < 0) {
						throw new RuntimeException();
					}
				}
				
				// Stops at the last line even when that SNP does not qualify, which is why the
				// next check repeats both conditions.
				while ((!svi.getType().equals(SiteVariationInformation.Type.CDS) || compareToLocus(svi, locusInfo, samReader) < 0) && svis.hasNext()) {
					svi = next(svis);
				}
				
				// The SNP pairs with its own locus only, not with the loci after the last SNP.
				if (svi.getType().equals(SiteVariationInformation.Type.CDS) && compareToLocus(svi, locusInfo, samReader) == 0) {
					assert(svi.getPosition() == locusInfo.getPosition());
					
					if (!currentWindows.containsKey(svi)) {
						lastNewSwi = new SlidingWindowInfo(svi);
						buildWindowHaplotypes(locusInfo, lastNewSwi);
						currentWindows.put(svi, lastNewSwi);
					}
					
					Iterator<Map.Entry<SiteVariationInformation, SlidingWindowInfo>> iter = currentWindows.entrySet().iterator();
					
					while (iter.hasNext()) {
						Map.Entry<SiteVariationInformation, SlidingWindowInfo> entry = iter.next();
						SlidingWindowInfo swi = entry.getValue();
						// A newly seeded window must not be extended with its own seed SNP.
						if (swi == lastNewSwi) {
							continue;
						}
						
						// Extension is tried on a copy. Once the copy reaches the limit, the
						// pre-extension window is stored and stops growing.
						SlidingWindowInfo copySwi = swi.copy();
						copySwi.addSnp(svi);
						
						if (copySwi.getLenght() >= SlidingWindowInfo.MAX_LENGHT) {
							windows.put(entry.getKey(), swi);

							// Flushes closed windows in batches of just over 500 to keep the map
							// small. printToTmpFile replaces the map.
							if (windows.size()>500) {
								printToTmpFile();
							}
							iter.remove();
							continue;
						}
						
						buildWindowHaplotypes(locusInfo, copySwi);
						
						// On equal ranking the extended window wins.
						if (copySwi.getRanking() >= swi.getRanking()) {
							entry.setValue(copySwi);
						}
					}
				}

				
			}
			// Windows still open when the loci run out are stored too.
			windows.putAll(currentWindows);
			printToTmpFile();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			LineIterator.closeQuietly(svis);
			samReader.close();
		}
	}

	/**
	 * Orders a SNP against a locus by the BAM's reference order, then by position.
	 */
	private int compareToLocus(SiteVariationInformation svi, SamLocusIterator.LocusInfo locusInfo, SAMFileReader samReader) {
		int byReference = Integer.compare(samReader.getFileHeader().getSequenceIndex(svi.getGenomeName()), locusInfo.getSequenceIndex());
		return byReference != 0 ? byReference : Integer.compare(svi.getPosition(), locusInfo.getPosition());
	}

	private void printToTmpFile() {
		try {
			FileUtils.writeLines(this.windowsOutputTmpFile, windows.values(), true);
			windows = new HashMap<>();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null at the end of the file.
	 */
	private SiteVariationInformation next(LineIterator lines) {
		if (!lines.hasNext()) {
			return null;
		}
		
		String snpsChange = lines.next();
		SiteVariationInformation currentSvi = SiteVariationUtils.buildFromString(snpsChange);
		return currentSvi;
	}

	private void buildWindowHaplotypes(SamLocusIterator.LocusInfo locusInfo, SlidingWindowInfo currentWindow) {
		int start = currentWindow.getStart();
		int end = currentWindow.getEnd();
		
		SequenceUtils.buildHaplotypes(start, end, currentWindow, locusInfo);
	}

	@SuppressWarnings("deprecation")
	public void findOverlapedWindows() throws Exception {
		// Ordered by interval, so two windows with the same interval count as one.
		Set<SlidingWindowInfo> windows = new TreeSet<>();
		LineIterator svis = IOUtils.lineIterator(new FileInputStream(snpChangeInfoFile), Charset.defaultCharset());
		SiteVariationInformation svi = next(svis);
		
		// If no SNP lies in an allowed interval, next returns null and getLocation throws a
		// NullPointerException.
		while (!QualityUtil.isInAllowedIntervals(svi.getLocation())) {
			svi = next(svis);
		}
		
		SlidingWindowInfo currentSwi = new SlidingWindowInfo(svi);
		
		while (svis.hasNext()) {
			while (currentSwi.getLenght() <= SlidingWindowInfo.MAX_LENGHT && svis.hasNext() ) {
				svi = next(svis);
				
				if (!QualityUtil.isInAllowedIntervals(svi.getLocation())) {
					continue;
				}
				currentSwi.addSnp(svi);
			}
			// The file can end before the span passes the limit; that last window keeps every SNP
			// read into it and is stored below.
			if (currentSwi.getLenght() <= SlidingWindowInfo.MAX_LENGHT) {
				break;
			}
			// Otherwise the last SNP read pushed the span over the limit. It is removed, the window
			// is stored, and that SNP seeds the next window, trimmed from the front until the span
			// fits. For example, with a limit of 70 and SNPs at 10, 50 and 90, the stored window
			// is 10–50 and the next one is 50–90.
			currentSwi.remove(svi);
			windows.add(currentSwi);
			currentSwi = currentSwi.copy();
			currentSwi.addSnp(svi);
			while (currentSwi.getLenght() > SlidingWindowInfo.MAX_LENGHT) {
				currentSwi.removeFirst();
			}
		}
		windows.add(currentSwi);
		LineIterator.closeQuietly(svis);
		
		if (windowsOutputFile.exists()) {
			windowsOutputFile.delete();
		}
		
		FileUtils.writeLines(windowsOutputFile, windows, false);
	}
}
