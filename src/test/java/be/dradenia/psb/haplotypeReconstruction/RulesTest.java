/*
 * Small tests of single rules the pipeline keeps, each in a fresh temporary folder. Some run
 * actions through main on SampleData's reads; others pass hand-written snpout, hap or hapfreq text
 * straight to the class under test. Several change static state in SharedInfo; the loci and CNV
 * settings are reset in finally blocks so that later tests in the same JVM see no restriction.
 * Covered here are name resolution, strand and codon assignment, allowed intervals, SNP
 * acceptance, codon grouping, matrix selection, window handling in estimation, frequency
 * decomposition and the expectation-maximization loop.
 */
package be.dradenia.psb.haplotypeReconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.dradenia.psb.haplotypeReconstruction.global.ExpectationMaximization;
import be.dradenia.psb.haplotypeReconstruction.global.Frequency;
import be.dradenia.psb.haplotypeReconstruction.global.GlobalReconstruction;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowProcessor;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;
import be.dradenia.psb.haplotypeReconstruction.util.SubstitutionMatrixSelector;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.apache.commons.io.FileUtils;
import org.biojava3.alignment.SimpleSubstitutionMatrix;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.AminoAcidCompound;
import org.biojava3.core.sequence.compound.AminoAcidCompoundSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the pipeline rests on: file name resolution, windows the codon models take, allowed
 * intervals, SNP acceptance, codon grouping, matrix selection, window ordering in frequency
 * estimation and frequency decomposition.
 */
public class RulesTest {

	/**
	 * A fresh folder per test method.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File file(String name) {
		return new File(folder.getRoot(), name);
	}

	@Test
	public void aBaseNameResolvesEveryFileByItsExtensions() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "S", 3);
		// .fa after .fasta, .sorted.bam after _sorted.bam
		FileUtils.moveFile(file("REF.fasta"), file("S.fa"));
		FileUtils.moveFile(file("REF.gff"), file("S.gff"));
		FileUtils.moveFile(file("S_sorted.bam"), file("S.sorted.bam"));
		// A single base name: main finds the reference, GFF and BAM under it by their extensions.
		HaplotypeReconstruction.main(new String[] { "snpCounter", file("S").getPath() });
		assertEquals(SampleData.SNPS.length, FileUtils.readLines(file("S.snpout")).size());
		// a full output name that does not exist yet is taken as it is
		HaplotypeReconstruction.main(new String[] { "snpCounter", file("S.fa").getPath(), file("S.gff").getPath(), file("S.sorted.bam").getPath(),
				file("T.snpout").getPath() });
		assertEquals(SampleData.SNPS.length, FileUtils.readLines(file("T.snpout")).size());
	}

	@Test
	public void aSiteOnAMinusStrandGeneGetsTheCodonInReadingDirection() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "S", 3);
		// Turns the strand of the gene ending at 2499 to minus.
		FileUtils.write(file("REF.gff"), FileUtils.readFileToString(file("REF.gff")).replace("2499\t.\t+", "2499\t.\t-"));
		HaplotypeReconstruction.main(new String[] { "snpCounter", file("REF.fasta").getPath(), file("REF.gff").getPath(), file("S").getPath() });
		// Bases 2110 to 2112, reverse-complemented by prepending each complement: "ACG" would give
		// "CGT".
		String forward = SampleData.reference().substring(2109, 2112), reverse = "";
		for (char base : forward.toCharArray()) {
			reverse = "TGCA".charAt("ACGT".indexOf(base)) + reverse;
		}
		// gene2 is read from 2499 down: 2110 is the third base of the codon 2112..2110
		String site = FileUtils.readLines(file("S.snpout")).get(7);
		assertEquals("G2 CDS - 2 " + reverse, String.join(" ", Arrays.asList(site.split("\t")).subList(4, 9)));
	}

	@Test
	public void windowsThatNoLaterReadPassesAreStillProcessed() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "S", 3);
		// Restricts the analysis to 301-345, so no read starting past that window is allowed.
		FileUtils.write(file("loci"), "chr1:301-345\n");
		String fasta = file("REF.fasta").getPath(), base = file("S").getPath();
		try {
			// no allowed read starts after the window's end
			SharedInfo.setLoci(file("loci").getPath());
			HaplotypeReconstruction.main(new String[] { "snpCounter", fasta, file("REF.gff").getPath(), base });
			HaplotypeReconstruction.main(new String[] { "subsMatrixBuilder", base });
			HaplotypeReconstruction.main(new String[] { "windowFinder", fasta, base });
			HaplotypeReconstruction.main(new String[] { "windowProcessor", fasta, base });
		} finally {
			SharedInfo.setLoci(null);
		}
		// The window still gets both of its haplotypes.
		assertEquals(2, SampleData.hapWindows(file("S.clustering.hap")).get("chr1:301-345\t301,320,345").size());
	}

	@Test
	public void theCodonModelsLeaveOutWindowsWithAnIntergenicSite() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "S", 3);
		// gene1 ends at 899, so the sites at 902, 925 and 951 are intergenic
		FileUtils.write(file("REF.gff"), FileUtils.readFileToString(file("REF.gff")).replace("1199", "899"));
		String fasta = file("REF.fasta").getPath(), base = file("S").getPath();
		HaplotypeReconstruction.main(new String[] { "snpCounter", fasta, file("REF.gff").getPath(), base });
		HaplotypeReconstruction.main(new String[] { "subsMatrixBuilder", base });
		HaplotypeReconstruction.main(new String[] { "windowFinder", fasta, base });
		for (String process : new String[] { "sampling", "likelihood" }) {
			// Both codon models, on the same windows.
			SlidingWindowProcessor swp = new SlidingWindowProcessor(file("REF.fasta"), file("S_sorted.bam"), null, file("S.snpout"), file("S.windows"),
					file("S.blosum"), file("S." + process + ".hap"));
			if (process.equals("sampling")) {
				swp.processSampling();
			} else {
				swp.processMinLikelihood();
			}
			// Only the window holding intergenic sites is missing; the rest stay in order.
			assertEquals(process, Arrays.asList("chr1:301-345\t301,320,345", "chr1:320-371\t320,345,371", "chr1:2110-2131\t2110,2131"),
					new ArrayList<String>(SampleData.hapWindows(file("S." + process + ".hap")).keySet()));
		}
	}

	@Test
	public void cnvIntervalsExcludeAndLociIntervalsRestrict() throws Exception {
		// CNV interval chr1:300-310 excludes its end too: 310 is out, 311 in, and chr2 is
		// untouched.
		FileUtils.write(file("cnv"), "chr1:300-310\n");
		FileUtils.write(file("loci"), "chr1:900-1000\nchr2:1-50\n");
		try {
			SharedInfo.setCnv(file("cnv").getPath());
			assertFalse(QualityUtil.isInAllowedIntervals(SviLocation.getInstance("chr1", 310)));
			assertTrue(QualityUtil.isInAllowedIntervals(SviLocation.getInstance("chr1", 311)));
			assertTrue(QualityUtil.isInAllowedIntervals(SviLocation.getInstance("chr2", 305)));
			SharedInfo.setLoci(file("loci").getPath());
			// With loci set only positions inside them pass: chr1:311 is outside 900-1000, and
			// chr2:50, at the end of 1-50, is inside.
			assertFalse(QualityUtil.isInAllowedIntervals(SviLocation.getInstance("chr1", 311)));
			assertTrue(QualityUtil.isInAllowedIntervals(SviLocation.getInstance("chr1", 950)));
			assertTrue(QualityUtil.isInAllowedIntervals(SviLocation.getInstance("chr2", 50)));
			// A CNV file that does not exist must make getCnvIntervals throw.
			SharedInfo.setCnv(file("missing").getPath());
			try {
				SharedInfo.getCnvIntervals();
				fail("a missing CNV file must not pass as no intervals");
			} catch (RuntimeException expected) {
			}
		} finally {
			SharedInfo.setCnv(null);
			SharedInfo.setLoci(null);
		}
	}

	@Test
	public void aSnpNeedsMoreThanThreeReadsOffTheReference() {
		LinkedHashMap<String, DNASequence> sequences = new LinkedHashMap<String, DNASequence>();
		// Position 1 of chr1 is A, the reference base of every site below.
		sequences.put("chr1", new DNASequence("ACGT"));
		// 3 reads off the reference fail and 4 pass, whether or not reference reads are present.
		assertFalse(QualityUtil.acceptSnp(site("A/7,C/3"), sequences));
		assertTrue(QualityUtil.acceptSnp(site("A/6,C/4"), sequences));
		assertTrue(QualityUtil.acceptSnp(site("C/2,G/2"), sequences));
		assertFalse(QualityUtil.acceptSnp(site("C/3"), sequences));
		SiteVariationInformation inserts = site("A/10");
		// Four reads with an insert count as off the reference, so this site passes on inserts
		// alone.
		inserts.setInsertCount("GT", 4);
		assertTrue(QualityUtil.acceptSnp(inserts, sequences));
	}

	static SiteVariationInformation site(String counts) {
		// An intergenic site at chr1:1 with codon position 0.
		return SiteVariationUtils.buildFromString("chr1\t1\t" + counts + "\t\tG1\tIGR\t0\tA");
	}

	@Test
	public void sitesShareACodonOnlyWhenTheirOffsetsMatchTheirCodonPositions() {
		List<SiteVariationInformation> sites = new ArrayList<SiteVariationInformation>();
		// 100 at position 0 and 101 at 1 share a codon, as do 103 and 104; 101 and 103 both at
		// position 1 do not.
		for (String line : new String[] { "100\t0", "101\t1", "103\t1", "104\t2" }) {
			sites.add(SiteVariationUtils.buildFromString("chr1\t" + line.split("\t")[0] + "\tA/5,C/5\t\tG1\tCDS\t+\t" + line.split("\t")[1] + "\tACG"));
		}
		// The intergenic site forms a codon of its own.
		sites.add(site("A/5"));
		List<String> codons = new ArrayList<String>();
		for (CodonInfo codon : SiteVariationUtils.buildCodons(sites)) {
			codons.add(codon.getName("c"));
		}
		// Names are the prefix followed by the positions joined with "_".
		assertEquals(Arrays.asList("c100_101", "c103_104", "c1"), codons);
	}

	@Test
	public void theSelectorReturnsTheBlosumMatrixClosestToTheData() {
		// The BLOSUM62 matrix, read from the classpath.
		SubstitutionMatrix<AminoAcidCompound> blosum62 = new SimpleSubstitutionMatrix<AminoAcidCompound>(AminoAcidCompoundSet.getAminoAcidCompoundSet(),
				new InputStreamReader(getClass().getResourceAsStream("/matrices/blosum62.txt")), "blosum62");
		// Given BLOSUM62 as the data, the selector must return a matrix with the same scores.
		SubstitutionMatrix<AminoAcidCompound> selected = new SubstitutionMatrixSelector().getSubstitutionMatrix(blosum62);
		assertArrayEquals(blosum62.getMatrix(), selected.getMatrix());
	}

	@Test
	public void frequencyEstimationKeepsWindowsThatDifferOnlyInTheirPositions() throws Exception {
		SampleData.writeReference(folder.getRoot());
		StringBuilder snps = new StringBuilder();
		// Seven sites with the same counts, so only their positions tell them apart.
		for (int pos : new int[] { 301, 320, 345, 902, 925, 2110, 2131 }) {
			snps.append("chr1\t" + pos + "\tA/30,C/20,\t\tG1\tIGR\t0\tA\n");
		}
		FileUtils.write(file("S.snpout"), snps);
		// The windows 902-925 and 2110-2131 have two positions and the same counts each; both must
		// keep their rows.
		FileUtils.write(file("S.extension.hap"), "\n*\tchr1:301-345\t301,320,345\nA,T,T\t30.0\nG,C,C\t20.0\n"
				+ "*\tchr1:902-925\t902,925\nG,C\t30.0\nA,T\t20.0\n*\tchr1:2110-2131\t2110,2131\nC,T\t30.0\nT,C\t20.0");
		HaplotypeReconstruction.main(new String[] { "haplotypeFrequencyEstimation", file("REF.fasta").getPath(), file("S").getPath() });
		List<String> rows = new ArrayList<String>();
		// Rows 1 to 7 of the table, after its header.
		for (String line : FileUtils.readLines(file("S.hapfreq")).subList(1, 8)) {
			rows.add(line.split("\t")[0]);
		}
		// the two windows of two positions differ in nothing else
		assertEquals(Arrays.asList("chr1:301", "chr1:320", "chr1:345", "chr1:902", "chr1:925", "chr1:2110", "chr1:2131"), rows);
	}

	@Test
	public void aWindowWithMoreHaplotypesThanFrequenciesSharesTheClosest() throws Exception {
		SampleData.writeReference(folder.getRoot());
		// Two sites, each with all four bases at 25 reads.
		FileUtils.write(file("S.snpout"), "chr1\t301\tA/25,C/25,G/25,T/25,\t\tG1\tIGR\t0\tA\nchr1\t320\tA/25,C/25,G/25,T/25,\t\tG1\tIGR\t0\tA\n");
		// four haplotypes of a quarter each, against the frequencies 0, 0.25 and 1
		FileUtils.write(file("S.extension.hap"), "\n*\tchr1:301-320\t301,320\nA,A\t25.0\nC,C\t25.0\nG,G\t25.0\nT,T\t25.0");
		HaplotypeReconstruction.main(new String[] { "haplotypeFrequencyEstimation", file("REF.fasta").getPath(), file("S").getPath() });
		List<String> table = FileUtils.readLines(file("S.hapfreq"));
		// Three frequency columns; trim drops the header's leading tab.
		assertEquals(3, table.get(0).trim().split("\t").length);
		for (String row : table.subList(1, 3)) {
			// Joins the haplotype columns of a row and collapses runs of "/"; the four bases must
			// all appear, so some column holds more than one.
			String alleles = String.join("/", Arrays.asList(row.split("\t")).subList(1, row.split("\t").length)).replaceAll("/+", "/");
			assertEquals(row, 4, alleles.replaceAll("[^ACGT]", "").length());
		}
	}

	@Test
	public void aFrequencyMadeOfSmallerOnesIsDecomposedIntoThem() throws Exception {
		// 0.5 equals 0.2 plus 0.3, and its column's bases at 301, 320 and 345 spread into both
		// parts, leaving 0.2 and 0.3 each with G, C and T.
		FileUtils.write(file("S.hapfreq"), "\t0.2\t0.3\t0.5\nchr1:301\tG\t\tG\nchr1:320\t\tC\tC\nchr1:345\t\t\tT\n");
		// Only the input and output tables are given.
		new GlobalReconstruction(null, null, file("S.hapfreq"), file("S.global.hapfreq"), null).reconstruct();
		assertEquals(Arrays.asList("\t0.2\t0.3", "chr1:301\tG\tG", "chr1:320\tC\tC", "chr1:345\tT\tT"),
				FileUtils.readLines(file("S.global.hapfreq")));
		// 0.3 and then 0.31, the next one, are both made of 0.1 and 0.2
		FileUtils.write(file("S.hapfreq"), "\t0.1\t0.2\t0.3\t0.31\nchr1:301\tG\t\tG\tG\nchr1:320\t\tC\tC\tC\n");
		new GlobalReconstruction(null, null, file("S.hapfreq"), file("S.global.hapfreq"), null).reconstruct();
		assertEquals(Arrays.asList("\t0.1\t0.2", "chr1:301\tG\tG", "chr1:320\tC\tC"), FileUtils.readLines(file("S.global.hapfreq")));
	}

	@Test
	public void aSynonymousSiteCountsEveryPairOfItsTwoBases() throws Exception {
		// CTC and CTT are both L: all C(90,2) = 4005 read pairs at the site are L-L pairs
		FileUtils.write(file("S.snpout"), "chr1\t320\tC/27,T/63,\t\tG1\tCDS\t+\t2\tCTT\n");
		// Reads only the hand-written snpout.
		HaplotypeReconstruction.main(new String[] { "subsMatrixBuilder", file("S").getPath() });
		List<String> lines = FileUtils.readLines(file("S.blosum"));
		// A-A has its pseudocount alone: 2 log2((1 / (276 + 4005)) / (1 / 113^2)) = 3.15
		assertEquals("3", lines.get(1).split("\t")[1]);
	}

	@Test
	public void splicedReadsAndSequenceMatchOperatorsGiveTheirBasesAtTheirOwnSites() throws Exception {
		SampleData.writeReference(folder.getRoot());
		// Reads aligned with "=" and "X" blocks and a 10-base N skip between the first two.
		SampleData.writeBam(folder.getRoot(), "S", 3, "30=10N30X30M");
		String fasta = file("REF.fasta").getPath(), base = file("S").getPath();
		HaplotypeReconstruction.main(new String[] { "snpCounter", fasta, file("REF.gff").getPath(), base });
		HaplotypeReconstruction.main(new String[] { "subsMatrixBuilder", base });
		HaplotypeReconstruction.main(new String[] { "windowFinder", fasta, base });
		HaplotypeReconstruction.main(new String[] { "windowProcessor", fasta, base });
		List<String> sites = FileUtils.readLines(file("S.snpout"));
		assertEquals(SampleData.SNPS.length, sites.size());
		for (int i = 0; i < sites.size(); i++) {
			// 90 reads cover each site: 30 in their first block and 60 in their second
			assertTrue(sites.get(i), sites.get(i).contains(SampleData.alternative(SampleData.reference(), SampleData.SNPS[i]) + "/27"));
		}
		// a read that skips a site of the window tells nothing of it
		for (Map.Entry<String, List<String[]>> window : SampleData.hapWindows(file("S.clustering.hap")).entrySet()) {
			int[] positions = Arrays.stream(window.getKey().split("\t")[1].split(",")).mapToInt(Integer::parseInt).toArray();
			Set<String> haplotypes = new HashSet<String>();
			for (String[] h : window.getValue()) {
				haplotypes.add(h[0]);
			}
			// Each window holds only the reference and alternative haplotypes.
			assertEquals(new HashSet<String>(Arrays.asList(SampleData.haplotype(false, positions), SampleData.haplotype(true, positions))), haplotypes);
		}
	}

	/**
	 * Takes alternating haplotype names and Integer counts; any other count type fails the cast.
	 */
	static WindowSamplingInfo window(Object... haplotypeCounts) {
		WindowSamplingInfo window = new WindowSamplingInfo("w", new ArrayList<SviLocation>());
		for (int i = 0; i < haplotypeCounts.length; i += 2) {
			window.putHaplotypeCount((String) haplotypeCounts[i], (Integer) haplotypeCounts[i + 1]);
		}
		return window;
	}

	/**
	 * The timeout makes an expectation-maximization loop that never ends fail.
	 */
	@Test(timeout = 60000)
	public void expectationMaximizationCollapsesSurplusHaplotypesAndEnds() {
		// Leaves no sites from earlier tests in the shared SNP map.
		SharedInfo.snps = new HashMap<SviLocation, SiteVariationInformation>();
		// A,T then A,G fold into A,A, which keeps both: 50 + 3 + 4 against 40
		ExpectationMaximization em = new ExpectationMaximization(Arrays.asList(window("A,A", 50, "C,C", 40, "A,T", 3, "A,G", 4)), 2).process();
		double largest = 0;
		for (Frequency f : em.getFrequencies()) {
			largest = Math.max(largest, f.getValue());
		}
		// A,A ends with 50 + 3 + 4 = 57 of the 97 reads.
		assertEquals(57.0 / 97, largest, 1e-6);
		// no window with exactly the haplotypes asked for; then a random start
		for (boolean randomInit : new boolean[] { false, true }) {
			// Three haplotypes against two frequencies.
			em = new ExpectationMaximization(Arrays.asList(window("A,A", 50, "C,C", 40, "A,T", 10)), 2);
			em.setRandomInit(randomInit);
			for (Frequency f : em.process().getFrequencies()) {
				assertTrue(f.getName() + " " + randomInit, f.getValue() > 0 && f.getValue() < 1);
			}
		}
		// more than eight frequencies, and a window of a single haplotype
		em = new ExpectationMaximization(Arrays.asList(window("A,A", 50)), 9).process();
		// For each window, each haplotype has one expected value per frequency, nine here.
		assertEquals(9, em.getExpected().values().iterator().next().get("A,A").length);
	}

	@Test
	public void samplingKeepsEachReferenceToItsOwnReads() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "ONE", 3);
		// chr2 is a copy of chr1, with the same genes and reads
		FileUtils.write(file("REF.fasta"), FileUtils.readFileToString(file("REF.fasta")).replace("chr1", "chr2"), true);
		// The GFF's version header is dropped so it appears only once.
		FileUtils.write(file("REF.gff"), FileUtils.readFileToString(file("REF.gff")).replace("##gff-version 3\n", "").replace("chr1", "chr2"), true);
		SAMFileReader one = new SAMFileReader(file("ONE_sorted.bam"));
		SAMFileHeader header = one.getFileHeader().clone();
		header.addSequence(new SAMSequenceRecord("chr2", SampleData.LENGTH));
		// The writer is told its input is presorted: all chr1 reads are written before all chr2
		// reads, which follows the header's order.
		SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, file("S_sorted.bam"));
		for (String reference : new String[] { "chr1", "chr2" }) {
			for (SAMRecord read : one) {
				read.setHeader(header);
				read.setReferenceName(reference);
				writer.addAlignment(read);
			}
			one.close();
			// A pass over the reader consumes it, so it is reopened for the second reference.
			one = new SAMFileReader(file("ONE_sorted.bam"));
		}
		writer.close();
		String fasta = file("REF.fasta").getPath(), base = file("S").getPath();
		HaplotypeReconstruction.main(new String[] { "snpCounter", fasta, file("REF.gff").getPath(), base });
		HaplotypeReconstruction.main(new String[] { "subsMatrixBuilder", base });
		HaplotypeReconstruction.main(new String[] { "windowFinder", fasta, base });
		new SlidingWindowProcessor(file("REF.fasta"), file("S_sorted.bam"), null, file("S.snpout"), file("S.windows"), file("S.blosum"), file("S.sampling.hap"))
				.processSampling();
		Map<String, List<String[]>> windows = SampleData.hapWindows(file("S.sampling.hap"));
		// Four windows on each of the two references.
		assertEquals(8, windows.size());
		for (Map.Entry<String, List<String[]>> window : windows.entrySet()) {
			// Splits "chr1:301-345<TAB>positions" into reference, start, end and positions.
			String[] interval = window.getKey().split("[:\t-]");
			int reads = 0;
			for (String[] h : window.getValue()) {
				reads += Integer.parseInt(h[3]);
			}
			// the reads of its own reference that span the window
			assertEquals(window.getKey(), SampleData.READ_LENGTH - 2 - (Integer.parseInt(interval[2]) - Integer.parseInt(interval[1])), reads);
		}
	}
}
