/*
 * Runs the whole command-line pipeline through HaplotypeReconstruction.main in a temporary folder
 * and checks the files it leaves there. completeAnalysis turns a reference and a BAM into
 * per-sample outputs named after the BAM's base name. joinGlobalHap2fasta and evolutionExperiment
 * then join two time points' global hapfreq tables into a frequency table and a list of "evolved
 * into" links, which assertJoin checks for both routes. Each test starts from an empty folder, so
 * no test reads another's outputs.
 */
package be.dradenia.psb.haplotypeReconstruction;

import static be.dradenia.psb.haplotypeReconstruction.SampleData.haplotype;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The whole pipeline on one sample, and two time points, 30% and 40% alternative,
 * joined.
 */
public class ExperimentTest {

	/**
	 * A fresh folder per test method, removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Outputs land beside their inputs because they are named after them, so every path in these
	 * tests resolves inside the one folder.
	 */
	String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * Writes REF.fasta, REF.gff and two BAMs; the assertions expect about 0.30 alternative for the
	 * one written with 3 and 0.40 for the one written with 4.
	 */
	File timePoints() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "TP1", 3);
		SampleData.writeBam(folder.getRoot(), "TP2", 4);
		return folder.getRoot();
	}

	@Test
	public void joinGlobalHap2fasta() throws Exception {
		timePoints();
		// Each time point must be analysed before the join, which reads its global.hapfreq and its
		// snpout.
		HaplotypeReconstruction.main(new String[] { "completeAnalysis", path("REF.fasta"), path("TP1_sorted.bam") });
		HaplotypeReconstruction.main(new String[] { "completeAnalysis", path("REF.fasta"), path("TP2_sorted.bam") });
		// Arguments are the reference, the hapfreq tables in time order, then the output FASTA;
		// out_join.freqs and out_join.txt take their names from it.
		HaplotypeReconstruction.main(new String[] { "joinGlobalHap2fasta", path("REF.fasta"), path("TP1.global.hapfreq"),
				path("TP2.global.hapfreq"), path("out_join.fasta") });
		assertJoin();
		// a site the last time point lacks keeps its codon columns from an earlier one
		List<String> sites = FileUtils.readLines(new File(path("TP2.snpout")));
		// snpout rows follow SampleData.SNPS, so dropping the first row removes the site at 301
		// from TP2 only.
		FileUtils.writeLines(new File(path("TP2.snpout")), sites.subList(1, sites.size()));
		HaplotypeReconstruction.main(new String[] { "joinGlobalHap2fasta", path("REF.fasta"), path("TP1.global.hapfreq"),
				path("TP2.global.hapfreq"), path("out_join.fasta") });
		// TP1's three columns keep 0.30, the haplotype and G, TP2's three are empty, and Gene to
		// CodonPos still come from TP1's site.
		assertEquals("chr1:301\t0.30\t" + haplotype(true, 301) + "\tG\t\t\t\tG1\tCDS\tGAG\tE\t1",
				FileUtils.readLines(new File(path("out_join.freqs"))).get(1));
	}

	@Test
	public void aChildJoinsTheParentItSharesMutationsWith() throws Exception {
		// No BAMs here: both hapfreq tables are written by hand as a header of frequencies, then
		// one row per site with a base under each frequency.
		SampleData.writeReference(folder.getRoot());
		String reference = haplotype(false, 301), alternative = haplotype(true, 301);
		// the first parent carries no mutation at all
		FileUtils.write(new File(path("TP0.global.hapfreq")), "\t0.4\t0.6\nchr1:301\t" + reference + "\t" + alternative + "\n");
		FileUtils.write(new File(path("TP1.global.hapfreq")), "\t1.0\nchr1:301\t" + alternative + "\n");
		HaplotypeReconstruction.main(new String[] { "joinGlobalHap2fasta", path("REF.fasta"), path("TP0.global.hapfreq"),
				path("TP1.global.hapfreq"), path("out_join.fasta") });
		List<String> links = FileUtils.readLines(new File(path("out_join.txt")));
		assertEquals("TP0_0.6\tevolved into\tTP1_1.0", links.get(links.size() - 1));
	}

	@Test
	public void completeAnalysis() throws Exception {
		SampleData.writeReference(folder.getRoot());
		SampleData.writeBam(folder.getRoot(), "S", 3);
		HaplotypeReconstruction.main(new String[] { "completeAnalysis", path("REF.fasta"), path("S_sorted.bam") });
		// Each of the seven per-sample outputs must exist and be non-empty.
		for (String output : new String[] { "snpout", "blosum", "windows", "clustering.hap", "extension.hap", "hapfreq", "hapfreq.obs" }) {
			assertTrue(output, new File(path("S." + output)).length() > 0);
		}
		List<String> global = FileUtils.readLines(new File(path("S.global.hapfreq")));
		// One header row plus one row per SNP.
		assertEquals(SampleData.SNPS.length + 1, global.size());
		String[] header = global.get(0).trim().split("\t");
		// The header lists the low frequency first; each is allowed 0.06 off the designed 0.3 and
		// 0.7.
		assertEquals(0.3, Double.parseDouble(header[0]), 0.06);
		assertEquals(0.7, Double.parseDouble(header[1]), 0.06);
		// a second run finds every output and redoes nothing
		long counted = new File(path("S.snpout")).lastModified();
		// The pause gives any rewrite a later modification time than the one just read.
		Thread.sleep(20);
		HaplotypeReconstruction.main(new String[] { "completeAnalysis", path("REF.fasta"), path("S_sorted.bam") });
		assertEquals(counted, new File(path("S.snpout")).lastModified());
	}

	@Test
	public void evolutionExperiment() throws Exception {
		timePoints();
		// Given base names with no extension and no earlier run, this action does the per-sample
		// analysis itself and yields the same join as the explicit route.
		HaplotypeReconstruction.main(new String[] { "evolutionExperiment", path("REF.fasta"), path("TP1"), path("TP2"), path("out_join.fasta") });
		assertJoin();
	}

	/** A row per site with each time point's share of the alternative base, and the haplotype links. */
	void assertJoin() throws Exception {
		List<String> freqs = FileUtils.readLines(new File(path("out_join.freqs")));
		// One Freq, Change and New AA column per time point, named after its input's base name,
		// followed by the shared annotation columns.
		assertEquals("Location\tFreq TP1\tChange TP1\tNew AATP1\tFreq TP2\tChange TP2\tNew AATP2\tGene\tType\tCodon\tOriginal AA\tCodonPos",
				freqs.get(0));
		assertEquals(SampleData.SNPS.length + 1, freqs.size());
		String[] site = freqs.get(1).split("\t");
		// 301: GAG (E) becomes GGG (G) in the alternative haplotype
		assertEquals("chr1:301 0.30 " + haplotype(true, 301) + " G 0.40 " + haplotype(true, 301) + " G G1 CDS GAG E 1", String.join(" ", site));
		List<String> links = FileUtils.readLines(new File(path("out_join.txt")));
		// Links name time points by their input order, TP0 and TP1, not by the file names TP1 and
		// TP2; the first link comes from REF.
		assertTrue(links.get(0), links.get(0).startsWith("REF\tevolved into\tTP0_"));
		assertTrue(links.get(links.size() - 1), links.get(links.size() - 1).matches("TP0_[0-9.]+\tevolved into\tTP1_[0-9.]+"));
	}
}
