package be.dradenia.psb.haplotypeReconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each dataset driver started as a user starts it, in a folder holding its files under
 * the names it builds (relative ones, where its own folder is missing).
 */
public class RealDataTest {

	static final String ECOLI_LAB = "C:/Users/researcher/Documents/PhD_big/data/ecoli_lab/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File file(String name) {
		return new File(folder.getRoot(), name);
	}

	/** The reference as FASTA and GFF named after the driver's reference, and one BAM a name. */
	void sample(String reference, String... bams) throws Exception {
		File dir = file(reference).getParentFile();
		dir.mkdirs();
		SampleData.writeReference(dir);
		FileUtils.moveFile(new File(dir, "REF.fasta"), file(reference));
		FileUtils.moveFile(new File(dir, "REF.gff"), file(reference.replaceAll("\\.f[a-z]*$", ".gff")));
		for (int i = 0; i < bams.length; i++) {
			File bam = file(bams[i]);
			bam.getParentFile().mkdirs();
			SampleData.writeBam(bam.getParentFile(), "tmp", 2 + i % 4);
			FileUtils.moveFile(new File(bam.getParentFile(), "tmp_sorted.bam"), bam);
		}
	}

	/** Runs the driver in its own JVM with the folder as working directory; returns what it printed. */
	String run(String driver, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "be.dradenia.psb.haplotypeReconstruction.realData." + driver));
		command.addAll(Arrays.asList(args));
		File log = file(driver + ".log");
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		int exit = process.waitFor();
		String printed = FileUtils.readFileToString(log);
		assertEquals(printed, 0, exit);
		return printed;
	}

	int lineCount(String name) throws Exception {
		return FileUtils.readLines(file(name)).size();
	}

	@Test
	public void bramData() throws Exception {
		sample(ECOLI_LAB + "EcoliK12MG1655.fasta", ECOLI_LAB + "final_327/HSD000327_sorted.bam", ECOLI_LAB + "final_326/HSD000326_sorted.bam");
		run("BramData");
		// the output name has no "_join.fasta": the frequency table still gets a name of its own
		assertEquals(SampleData.SNPS.length + 1, lineCount(ECOLI_LAB + "final_join/join.freqs"));
		assertTrue(FileUtils.readFileToString(file(ECOLI_LAB + "final_join/join.txt")).startsWith("REF\tevolved into\tTP0_"));
	}

	@Test
	public void yeastData() throws Exception {
		String dir = "C:/Users/analyst/Documents/PhD_big/data/yeast-data/";
		List<String> bams = new ArrayList<String>();
		for (String experiment : "1.33 1.40 1.46 1.50 1.60 1.80 1.90 1.100 1.130 1.200 2.20 2.30 2.40 2.50 2.60 2.70 2.80 2.85 2.90 2.100".split(" ")) {
			bams.add(dir + experiment + ".p.sorted.bam");
		}
		sample(dir + "yeast-reference.fasta", bams.toArray(new String[0]));
		run("YeastData");
		for (String population : new String[] { "1", "2" }) {
			assertEquals(SampleData.SNPS.length + 1, lineCount(dir + population + "_join.freqs"));
			// printChangesInTimeByHaplotype: tables of the parent haplotypes of time points 0 to 8
			Set<String> parents = new TreeSet<String>();
			for (String name : file(dir).list()) {
				if (name.startsWith(population + "_join_TP")) {
					parents.add(name.split("_")[2]);
				}
			}
			assertEquals(9, parents.size());
		}
	}

	@Test
	public void salmonellaData() throws Exception {
		sample("Senterica_typ_14028S.fa", "TP0_sorted.bam", "pool1/P1TP2_sorted.bam", "pool1/P1TP3_sorted.bam", "pool2/P2TP2_sorted.bam",
				"pool2/P2TP3_sorted.bam", "pool3/P3TP2_sorted.bam", "pool3/P3TP3_sorted.bam");
		run("SalmonellaData");
		for (int pool = 1; pool <= 3; pool++) {
			assertEquals(SampleData.SNPS.length + 1, lineCount("pool" + pool + "/P" + pool + "_join.freqs"));
			assertTrue(FileUtils.readFileToString(file("pool" + pool + "/P" + pool + "_join.txt")).contains("#impotant mutations for TP0_"));
		}
	}

	@Test
	public void salmonellaDataAllJoined() throws Exception {
		SampleData.writeReference(folder.getRoot());
		FileUtils.moveFile(file("REF.fasta"), file("Senterica_typ_14028S.fa"));
		// the share of G at chr1:301 (reference A) rises 0.1 a time point; 0.15 needs two steps
		String[] names = { "TP0", "pool1/P1TP1", "pool1/P1TP2", "pool1/P1TP3", "pool2/P2TP1", "pool2/P2TP2", "pool2/P2TP3", "pool3/P3TP1",
				"pool3/P3TP2", "pool3/P3TP3" };
		for (String name : names) {
			int g = 10 * (name.equals("TP0") ? 0 : name.charAt(name.length() - 1) - '0');
			FileUtils.write(file(name + ".snpout"), "chr1\t301\tA/" + (100 - g) + ",G/" + g + ",\t\tG1\tCDS\t+\t1\tGAG\n");
			FileUtils.write(file(name + ".extension.hap"), "\n*\tchr1:301-301\t301\nA\t50.0\nG\t50.0");
		}
		run("SalmonellaDataAllJoined", "0.15", "0.15", "0.15", "0.05", "0.15", "0.05");
		List<String> table = FileUtils.readLines(file("bla.txt"));
		assertEquals(2, table.size());
		assertEquals("G1\t0\t1\t1\t1\t1\t1", String.join("\t", Arrays.asList(table.get(1).split("\t")).subList(0, 7)));
	}

	@Test
	public void toonData() throws Exception {
		List<String> bams = new ArrayList<String>();
		for (String timePoint : "N2L2_190113 N2L2_210113 N2L2_020213 N2L5_010313 N2L5_270613 N2L5_300613 N2L9_180213 N2L9_140313 N2L9_280413 N3L4_020513 N3L4_030713 N3L4_050713 N3L4_190713 N3L4_220713"
				.split(" ")) {
			bams.add("Pool_" + timePoint + "_sorted.bam");
		}
		sample("EcoliK12MG1655.fasta", bams.toArray(new String[0]));
		// a clone that only the alternative haplotype matches, then one carrying the alternative
		// base at 301 and the reference one at 320
		FileUtils.write(file("LineClones/N2L2_190113.txt"), "chr\tpos\ttype\tref\tmutation\nchr1\t301\tSNV\tA\t" + SampleData.haplotype(true, 301) + "\n");
		FileUtils.write(file("LineClones/N2L2_210113.txt"), "chr\tpos\ttype\tref\tmutation\nchr1\t301\tSNV\tA\t" + SampleData.haplotype(true, 301)
				+ "\nchr1\t320\tSNV\tT\t" + SampleData.haplotype(false, 320) + "\n");
		// a clone that no haplotype matches, then one that the alternative haplotype matches
		FileUtils.write(file("LineClones/N2L5_010313.txt"), "chr\tpos\ttype\tref\tmutation\nchr1\t301\tSNV\tA\tT\n");
		FileUtils.write(file("LineClones/N2L5_270613.txt"), "chr\tpos\ttype\tref\tmutation\nchr1\t301\tSNV\tA\t" + SampleData.haplotype(true, 301) + "\n");
		String printed = run("ToonData");
		for (String experiment : new String[] { "N2L2", "N2L5", "N2L9", "N3L4" }) {
			assertEquals(SampleData.SNPS.length + 1, lineCount("Pool_" + experiment + "_join.freqs"));
		}
		assertTrue(printed, printed.contains("N2L2_190113 most similar to "));
		assertTrue(printed, printed.contains("N2L2_210113 most similar to "));
		assertTrue(printed, printed.contains("N2L2_210113 second most similar to "));
		assertTrue(printed, printed.contains("N2L5_270613 most similar to "));
	}

	@Test
	public void mixedInfectionData() throws Exception {
		// the server form: every file in the working directory
		sample("NC_009089.fna", "C00012069_sorted.bam");
		FileUtils.write(file("selected_loci.txt"), "chr1:301-301\nchr1:320-320\nchr1:345-345\n");
		FileUtils.write(file("Dataset_S1/haplotype_sequence.txt"), "major\t" + SampleData.haplotype(false, 301, 320, 345).replace(",", "")
				+ "\nminor\t" + SampleData.haplotype(true, 301, 320, 345).replace(",", "") + "\n");
		// the other samples of the study, already analysed
		for (int i = 41; i <= 94; i++) {
			if (i != 69) {
				FileUtils.write(file("C000120" + i + ".hapfreq.obs"), "#frequency\tweight\n0.1: 1.0,\n");
				FileUtils.write(file("C000120" + i + ".hapfreq"), "\t[Freq: 0.1]\nchr1:301\tA\n");
			}
		}
		String printed = run("MixedInfectionData");
		assertTrue(printed, printed.matches("(?s).*\n69\t0\\.7[0-9]*\n.*"));
		assertTrue(printed, printed.contains("\n69\t1.0\t1.0\n"));
	}
}
