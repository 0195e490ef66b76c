/*
 * Runs the haplotype reconstruction evolution-experiment action for two yeast populations, each
 * over its own list of numeric sample labels, with one system property set beforehand for both
 * runs.
 */
package be.dradenia.psb.haplotypeReconstruction.realData;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction;

public class YeastData {

	public static void main(String[] args) throws Exception {
		System.setProperty("printChangesInTimeByHaplotype", Boolean.TRUE.toString());
		
		String dir = "C:/Users/analyst/Documents/PhD_big/data/yeast-data";
		runAnalysis("1", dir, new int[] {33,40,46,50,60,80,90,100,130,200});
		runAnalysis("2", dir, new int[] {20,30,40,50,60,70,80,85,90,100});
	}

	/**
	 * Builds action, reference fasta, one "population.label.p.sorted" file per label, then the
	 * join fasta; population "1" with label 33 gives dir + "/1.33.p.sorted", and the array holds
	 * experiments.length + 3 entries.
	 */
	private static void runAnalysis(String population, String dir, int[] experiments) throws Exception {
		String[] args = new String[experiments.length + 3];
		args[0] = HaplotypeReconstruction.Action.evolutionExperiment.toString();
		args[1] = dir + "/yeast-reference.fasta";
		for (int i = 0; i < experiments.length; i++) {
			args[2 + i] = dir + "/" + population + "." + experiments[i] + ".p.sorted";
		}
		args[args.length - 1] = dir + "/" + population + "_join.fasta";
		
		HaplotypeReconstruction.main((args));
	}
}
