/*
 * Checks the percentage result filter with the filtering property at 8%, set in a static block
 * when the class loads so that it is in place before SharedInfo reads it. The first test applies
 * the cutoff to hand-made window values. The second passes a hand-written clustering.hap through
 * frequency estimation and checks that the filtered haplotype leaves no frequency of its own.
 */
package be.dradenia.psb.haplotypeReconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering.ResultFilter;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering.ResultFilterFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The percentage result filter, with -Dfiltering=8% as MixedInfectionData sets it. SharedInfo reads
 * the setting once, so this class runs in a JVM of its own.
 */
public class FilteringTest {

	static {
		System.setProperty("filtering", "8%");
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filtersHaplotypesUnderTheShareOfTheWindowSupport() {
		// The values sum to 100, so the 8% cutoff is exactly 8: C at 8 is not below it and stays,
		// while G at 7.9 is filtered out.
		WindowSamplingInfo window = new WindowSamplingInfo("w", new ArrayList<SviLocation>());
		window.putErrorCorrectionResult("A", 84.1);
		window.putErrorCorrectionResult("C", 8);
		window.putErrorCorrectionResult("G", 7.9);
		ResultFilter filter = ResultFilterFactory.getInstance(window);
		assertFalse(filter.filterOut("A"));
		assertFalse(filter.filterOut("C"));
		assertTrue(filter.filterOut("G"));
	}

	@Test
	public void frequencyEstimationMergesFilteredHaplotypes() throws Exception {
		File dir = folder.getRoot();
		SampleData.writeReference(dir);
		SampleData.writeBam(dir, "S", 3);
		String base = new File(dir, "S").getPath();
		// Only snpCounter runs first; estimation needs S.snpout, while the windows come from the
		// hand-written file below.
		HaplotypeReconstruction.main(new String[] { "snpCounter", new File(dir, "REF.fasta").getPath(), new File(dir, "REF.gff").getPath(), base });
		// G,T,T has 4 of the window's 134 support, under 8%: it joins A,T,T and no frequency near 0.04 is left
		FileUtils.write(new File(dir, "S.clustering.hap"), "\n*\tchr1:301-345\t301,320,345\nA,T,T\t31\t90.0\t0.7\nG,C,C\t13\t40.0\t0.27\n"
				+ "G,T,T\t2\t4.0\t0.03\n*\tchr1:902-951\t902,925,951\nG,C,G\t28\t98.4\t0.71\nA,T,A\t11\t40.5\t0.29\n");
		// Makes estimation read the clustering.hap written above, since no extension.hap exists
		// here; the static flag stays set for the rest of this JVM.
		SharedInfo.reconstructFromExtention = false;
		HaplotypeReconstruction.main(new String[] { "haplotypeFrequencyEstimation", new File(dir, "REF.fasta").getPath(), base });
		List<String> obs = FileUtils.readLines(new File(dir, "S.hapfreq.obs"));
		// A header and two frequencies, near 0.3 and 0.7; an unmerged G,T,T would add a third
		// line.
		assertEquals(3, obs.size());
		assertEquals(0.3, Double.parseDouble(obs.get(1).split(":")[0]), 0.06);
	}
}
