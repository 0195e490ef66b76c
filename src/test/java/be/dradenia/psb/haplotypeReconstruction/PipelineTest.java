package be.dradenia.psb.haplotypeReconstruction;

import static be.dradenia.psb.haplotypeReconstruction.SampleData.SNPS;
import static be.dradenia.psb.haplotypeReconstruction.SampleData.haplotype;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowFinder;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The pipeline's actions on one sample, in pipeline order: each step reads what the steps before
 * it wrote. Reads carry the reference haplotype (70%) or the alternative one (30%).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PipelineTest {

	/**
	 * Static and a class rule, so one folder outlives every test method and carries files from
	 * step to step.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set once in writeSample and used by every step.
	 */
	static File dir;

	@BeforeClass
	public static void writeSample() throws Exception {
		dir = folder.getRoot();
		SampleData.writeReference(dir);
		SampleData.writeBam(dir, "S", 3);
	}

	static String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Some outputs contain empty lines; removeAll drops each of them, so indexes count only
	 * content rows.
	 */
	static List<String> lines(String name) throws Exception {
		List<String> lines = new ArrayList<String>(FileUtils.readLines(new File(dir, name)));
		lines.removeAll(Arrays.asList(""));
		return lines;
	}

	@Test
	public void step01SnpCounter() throws Exception {
		// Arguments are reference, GFF and the base name S, from which S_sorted.bam is found and
		// S.snpout written.
		HaplotypeReconstruction.main(new String[] { "snpCounter", path("REF.fasta"), path("REF.gff"), path("S") });
		String reference = SampleData.reference();
		List<String> lines = lines("S.snpout");
		// One row per SNP, in SNPS order.
		assertEquals(SNPS.length, lines.size());
		for (int i = 0; i < SNPS.length; i++) {
			int pos = SNPS[i];
			String[] f = lines.get(i).split("\t");
			// Genes start at 201 and 1801 (0-based codon offset from the gene start): for 301,
			// (301 - 201) % 3 = 1, and the codon is substring(299, 302), the 1-based bases 300 to
			// 302.
			int codonPos = (pos - (pos < 1800 ? 201 : 1801)) % 3;
			assertEquals("chr1\t" + pos, f[0] + "\t" + f[1]);
			// The counts field holds base/count pairs: 63 reference and 27 alternative reads, a
			// 0.3 share of 90.
			assertTrue(f[2], f[2].contains(reference.charAt(pos - 1) + "/63") && f[2].contains(SampleData.alternative(reference, pos) + "/27"));
			// Fields 4 to 8 are gene, feature type, strand, codon position and codon.
			assertEquals(Arrays.asList(pos < 1800 ? "G1" : "G2", "CDS", "+", "" + codonPos, reference.substring(pos - 1 - codonPos, pos + 2 - codonPos)),
					Arrays.asList(f).subList(4, 9));
		}
	}

	@Test
	public void step02SubsMatrixBuilder() throws Exception {
		// Reads S.snpout and writes S.blosum.
		HaplotypeReconstruction.main(new String[] { "subsMatrixBuilder", path("S") });
		List<String> lines = lines("S.blosum");
		List<String> header = Arrays.asList(lines.get(0).trim().split("\t"));
		// 24 symbols in the header, so 25 lines with their rows.
		assertEquals(24, header.size());
		assertEquals(25, lines.size());
		Map<String, String[]> rows = new HashMap<String, String[]>();
		for (String line : lines.subList(1, lines.size())) {
			rows.put(line.split("\t")[0], line.split("\t"));
		}
		// Every pair must score the same both ways: the matrix is symmetric.
		for (String a : header) {
			for (String b : header) {
				assertEquals(rows.get(a)[header.indexOf(b) + 1], rows.get(b)[header.indexOf(a) + 1]);
			}
		}
		// The last column of the * row.
		assertEquals("1", rows.get("*")[24]);
		// the site at 301 turns GAG (E) into GGG (G); no site gives W
		int observed = Integer.parseInt(rows.get("E")[header.indexOf("G") + 1]);
		assertTrue(observed > Integer.parseInt(rows.get("E")[header.indexOf("W") + 1]));
	}

	@Test
	public void step03WindowFinder() throws Exception {
		// Field 0 of S.windows is the interval and field 3 its SNP positions.
		HaplotypeReconstruction.main(new String[] { "windowFinder", path("REF.fasta"), path("S") });
		List<String> windows = new ArrayList<String>();
		for (String line : lines("S.windows")) {
			String[] f = line.split("\t");
			windows.add(f[0] + " " + f[3]);
		}
		// Neighbouring SNPs are grouped, and 320 and 345 sit in two overlapping windows.
		assertEquals(Arrays.asList("chr1:301-345 301,320,345", "chr1:320-371 320,345,371", "chr1:902-951 902,925,951",
				"chr1:2110-2131 2110,2131"), windows);
		// the separated windows: one grown from each SNP, the last ones too, by descending ranking
		SharedInfo.loadSequences(new File(dir, "REF.fasta"));
		new SlidingWindowFinder(new File(dir, "REF.fasta"), new File(dir, "S_sorted.bam"), null, new File(dir, "S.snpout"),
				new File(dir, "S.separated.windows")).findSeparatedWindows();
		List<String> separated = lines("S.separated.windows");
		// One separated window per SNP.
		assertEquals(SNPS.length, separated.size());
		for (int i = 1; i < separated.size(); i++) {
			// Field 2, the ranking, must not rise from one row to the next.
			assertTrue(separated.get(i), Double.parseDouble(separated.get(i - 1).split("\t")[2]) >= Double.parseDouble(separated.get(i).split("\t")[2]));
		}
	}

	@Test
	public void step04WindowProcessor() throws Exception {
		// hapWindows maps each "interval<TAB>positions" key to its haplotype rows.
		HaplotypeReconstruction.main(new String[] { "windowProcessor", path("REF.fasta"), path("S") });
		Map<String, List<String[]>> windows = SampleData.hapWindows(new File(dir, "S.clustering.hap"));
		assertEquals(4, windows.size());
		for (Map.Entry<String, List<String[]>> window : windows.entrySet()) {
			int[] positions = Arrays.stream(window.getKey().split("\t")[1].split(",")).mapToInt(Integer::parseInt).toArray();
			Map<String, Double> share = new HashMap<String, Double>();
			for (String[] h : window.getValue()) {
				// Field 0 is the haplotype and field 3 its share.
				share.put(h[0], Double.parseDouble(h[3]));
			}
			assertEquals(2, share.size());
			// Both haplotypes within 0.05 of the designed shares.
			assertEquals(0.7, share.get(haplotype(false, positions)), 0.05);
			assertEquals(0.3, share.get(haplotype(true, positions)), 0.05);
		}
	}

	@Test
	public void step05WindowExtention() throws Exception {
		HaplotypeReconstruction.main(new String[] { "windowExtention", path("REF.fasta"), path("S") });
		Map<String, List<String[]>> windows = SampleData.hapWindows(new File(dir, "S.extension.hap"));
		// The windows 301-345 and 320-371 share 320 and 345, so they join into one window of four
		// positions, leaving three windows in all.
		List<String[]> joined = windows.get("chr1:301-371\t301,320,345,371");
		assertEquals(3, windows.size());
		assertEquals(2, joined.size());
		Map<String, Double> count = new HashMap<String, Double>();
		for (String[] h : joined) {
			// In the extension file field 1 is a count, so the share is recomputed from the two
			// counts.
			count.put(h[0], Double.parseDouble(h[1]));
		}
		double alternative = count.get(haplotype(true, 301, 320, 345, 371));
		assertEquals(0.3, alternative / (alternative + count.get(haplotype(false, 301, 320, 345, 371))), 0.05);
	}

	@Test
	public void step06HaplotypeFrequencyEstimation() throws Exception {
		// A header, then the frequencies in ascending order.
		HaplotypeReconstruction.main(new String[] { "haplotypeFrequencyEstimation", path("REF.fasta"), path("S") });
		List<String> obs = lines("S.hapfreq.obs");
		assertEquals(3, obs.size());
		assertEquals(0.3, Double.parseDouble(obs.get(1).split(":")[0]), 0.06);
		assertEquals(0.7, Double.parseDouble(obs.get(2).split(":")[0]), 0.06);
		// In S.hapfreq the 0.3 haplotype is in column 2; in S.global.hapfreq it is in column 1.
		assertAssigned(lines("S.hapfreq"), 2);
	}

	/** Each site row holds the alternative base under the low frequency, the reference under the high one. */
	static void assertAssigned(List<String> table, int lowColumn) {
		// The header, then one row per SNP in SNPS order.
		assertEquals(SNPS.length + 1, table.size());
		for (int i = 0; i < SNPS.length; i++) {
			String[] f = table.get(i + 1).split("\t");
			assertEquals("chr1:" + SNPS[i], f[0]);
			assertEquals(haplotype(true, SNPS[i]), f[lowColumn]);
			assertEquals(haplotype(false, SNPS[i]), f[lowColumn + 1]);
		}
	}

	@Test
	public void step07GlobalReconstruction() throws Exception {
		// Reads S.hapfreq and writes S.global.hapfreq with exactly two frequencies.
		HaplotypeReconstruction.main(new String[] { "globalReconstruction", path("REF.fasta"), path("S") });
		List<String> table = lines("S.global.hapfreq");
		String[] header = table.get(0).trim().split("\t");
		assertEquals(2, header.length);
		assertEquals(0.3, Double.parseDouble(header[0]), 0.06);
		assertAssigned(table, 1);
	}

	@Test
	public void step08Usage() throws Exception {
		// Output is captured to check the usage text; the finally block restores System.out even
		// if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// An action given none of its files.
			HaplotypeReconstruction.main(new String[] { "snpCounter" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Usage: HaplotypeReconstruction <method> <files>"));
	}

	@Test
	public void step09Sampling() throws Exception {
		// Called directly, so the shared SNP and matrix state is loaded here; step10 runs on this
		// same state and does not load it again.
		SharedInfo.init(new File(dir, "S.snpout"), new File(dir, "S.blosum"));
		new SlidingWindowProcessor(new File(dir, "REF.fasta"), new File(dir, "S_sorted.bam"), null, new File(dir, "S.snpout"),
				new File(dir, "S.windows"), new File(dir, "S.blosum"), new File(dir, "S.sampling.hap")).processSampling();
		Map<String, List<String[]>> windows = SampleData.hapWindows(new File(dir, "S.sampling.hap"));
		assertEquals(4, windows.size());
		for (Map.Entry<String, List<String[]>> window : windows.entrySet()) {
			int[] positions = Arrays.stream(window.getKey().split("\t")[1].split(",")).mapToInt(Integer::parseInt).toArray();
			List<String[]> lines = window.getValue();
			assertEquals(2, lines.size());
			// Error-free plus error-flagged samples of the first row; every other row of the
			// window must reach the same total.
			int samples = Integer.parseInt(lines.get(0)[1]) + Integer.parseInt(lines.get(0)[2]);
			assertTrue(samples > 0);
			for (String[] h : lines) {
				// key: the sampled observation; then error-free and error-flagged sample counts, reads
				assertTrue(h[0], h[0].equals(haplotype(false, positions).replace(",", "")) || h[0].equals(haplotype(true, positions).replace(",", "")));
				assertEquals(samples, Integer.parseInt(h[1]) + Integer.parseInt(h[2]));
				assertTrue(Integer.parseInt(h[3]) > 0);
			}
		}
	}

	@Test
	public void step10Likelihood() throws Exception {
		// No SharedInfo.init here: this step depends on step09 having run in the same JVM.
		new SlidingWindowProcessor(new File(dir, "REF.fasta"), new File(dir, "S_sorted.bam"), null, new File(dir, "S.snpout"),
				new File(dir, "S.windows"), new File(dir, "S.blosum"), new File(dir, "S.likelihood.hap")).processMinLikelihood();
		Map<String, List<String[]>> windows = SampleData.hapWindows(new File(dir, "S.likelihood.hap"));
		assertEquals(4, windows.size());
		for (Map.Entry<String, List<String[]>> window : windows.entrySet()) {
			int[] positions = Arrays.stream(window.getKey().split("\t")[1].split(",")).mapToInt(Integer::parseInt).toArray();
			Map<String, double[]> stats = new HashMap<String, double[]>();
			for (String[] h : window.getValue()) {
				// reads, min, sum, mean, std, 10th, 15th and 25th percentiles
				stats.put(h[0], Arrays.stream(h).skip(1).mapToDouble(Double::parseDouble).toArray());
			}
			double[] reference = stats.get(haplotype(false, positions)), alternative = stats.get(haplotype(true, positions));
			// Field 0 is reads: the reference haplotype carries more, the alternative some.
			assertTrue(reference[0] > alternative[0] && alternative[0] > 0);
			// the haplotype more reads carry is the likelier one, after sampling ran in this JVM
			assertTrue(window.getKey(), reference[1] > alternative[1] && alternative[1] > 0);
			// a codon's error probability sums those of the other observations; no vanishing product
			assertTrue(window.getKey(), alternative[1] > 1e-6 && reference[1] <= 1);
			// min at most mean, mean at most sum, and the 10th percentile at most the 25th.
			assertTrue(reference[1] <= reference[3] && reference[3] <= reference[2] && reference[5] <= reference[7]);
		}
	}
}
