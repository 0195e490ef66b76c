/*
 * Builds the argument list for an evolutionExperiment run over two experiment folders and passes
 * it to HaplotypeReconstruction.main. The order is the action, the reference FASTA, one sample
 * prefix per experiment, and the join FASTA last.
 */
package be.dradenia.psb.haplotypeReconstruction.realData;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction;

public class BramData {

	public static void main(String[] args) throws Exception {
		// local run
		int[] experiments = {327, 326};
		
		// There are three fixed slots (action, reference, join output) plus one per experiment, so
		// two experiments give five entries, with the samples at indices 2 and 3 and the join file
		// at index 4.
		args = new String[experiments.length+3];
		args[0] = HaplotypeReconstruction.Action.evolutionExperiment.toString();
		args[1] = "C:/Users/researcher/Documents/PhD_big/data/ecoli_lab/EcoliK12MG1655.fasta";
		for(int i=0;i<experiments.length;i++)
			args[2+i] = "C:/Users/researcher/Documents/PhD_big/data/ecoli_lab/final_"+experiments[i]+"/HSD000"+experiments[i];
		args[args.length-1] = "C:/Users/researcher/Documents/PhD_big/data/ecoli_lab/final_join/join.fasta";
		HaplotypeReconstruction.main(args);
	}

}
