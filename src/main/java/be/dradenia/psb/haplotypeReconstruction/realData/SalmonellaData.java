/*
 * For each of three pools, runs an evolutionExperiment whose arguments are the reference, the
 * shared TP0 sample, the pool's TP2 and TP3 samples, and the pool's join output. The property is
 * set once in main, before the first pool runs.
 */
package be.dradenia.psb.haplotypeReconstruction.realData;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction;

import java.io.File;

/**
 * Salmonella experiment
 */
public class SalmonellaData {

	public static void main(String[] args) throws Exception {
		System.setProperty("printImportantMutations", "true");
		
		analyzeTimePoint(1);
		analyzeTimePoint(2);
		analyzeTimePoint(3);
		
	}

	private static void analyzeTimePoint(int pool) throws Exception {
		String local_dir = "C:/Users/researcher/Documents/PhD_big/data/salmonela/poolseq/";
		String server_dir = "";
		
		// decides whether it runs on the server
		boolean server = false;
		// A missing local directory switches to the empty server_dir, making all paths relative.
		if (!new File(local_dir).exists()) {
			server = true;
			System.out.println("RUNNING on the Server");
		}

		String dir = (server ? server_dir : local_dir);
		String pool_dir = dir + "pool"+pool+"/P"+pool;
		
		int timepoints = 2;
		
		// There are timepoints+1+3 = 6 entries: action, reference, TP0, two pool samples and the
		// join file.
		String[] args = new String[timepoints+1+3];
		args[0] = HaplotypeReconstruction.Action.evolutionExperiment.toString();
		args[1] = dir + "Senterica_typ_14028S.fa";
		args[2] = dir + "TP0";
		
		// i=1 puts TP2 at index 3 and i=2 puts TP3 at index 4, leaving index 5 for the join file.
		for(int i=1; i<=timepoints; i++)
			args[2+i] = pool_dir + "TP"+ (i+1);
		
		args[args.length-1] = pool_dir + "_join.fasta";

		HaplotypeReconstruction.main(args);
	}

}
