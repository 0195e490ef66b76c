/*
 * Runs the complete analysis on a range of mixed-infection samples, then reads each sample's
 * frequency-estimation output back in. For each sample it reports the dominant mixture frequency,
 * and how closely the reconstructed low- and high-frequency haplotypes match a table of known
 * haplotypes. main sets system properties first and picks the data directory by checking whether
 * the local one exists. It then runs the algorithm before the analysis, because the analysis reads
 * the files the runs write. Before each sample run the loci are reloaded into SharedInfo from
 * selected_loci.txt.
 */
package be.dradenia.psb.haplotypeReconstruction.realData;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction;
import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.frequency.FreqFileUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One sample mixed infection test
 */
public class MixedInfectionData {

	public static void main(String[] args) throws Exception {
		String local_dir = "C:/Users/researcher/Documents/PhD_big/data/mixedinfection_study/";
		String server_dir = "";
		
		// Set before any run, so every run below sees the same values.
		System.setProperty("reconstructFromExtention", "false");
		System.setProperty("filtering", "8%");
		
		// decides whether it runs on the server
		boolean server = false;
		// A missing local directory is treated as the server case, which switches to the empty
		// server_dir (relative paths) and the wider sample range.
		if (!new File(local_dir).exists()) {
			server = true;
			System.out.println("RUNNING on the Server");
		}

		String dir = (server ? server_dir : local_dir);
		
		runAlgorithmInOneDataset(server, dir);
		analyseResultsFromAllDatasets(server, dir);
		
		
	}

	private static void analyseResultsFromAllDatasets(boolean server, String dir) throws IOException {
		// Both branches give 41..94, so the analysis reads output for samples C00012041 through
		// C00012094 in either case.
		int min = (server?41:41), max = (server?94:94);

		System.out.println("Frequency Prediction");
		for(int i=min; i<=max; i++){
			
			String filename = dir+"C000120"+i+HaplotypeReconstruction.ParameterType.FREQUENCY_ESTIMATION.getMainExtention()+".obs";
			List<String> lines = FileUtils.readLines(new File(filename));
			
			Double selectedFreq = null;
			Double maxWeight = null;
			for(String line: lines){
				if(line.startsWith("#"))
					continue;
				
				// Each non-comment line splits on ':' or ','; the first field is a frequency and
				// the second its weight.
				String[] data = line.split("[:,]");
				double freq = Double.parseDouble(data[0].trim());
				double weight = Double.parseDouble(data[1].trim());
				
				// The first data line seeds the choice, and later lines replace it only with a
				// strictly larger weight, so ties keep the earlier line: for 0.3:2, 0.7:5, 0.4:5
				// the result is 0.7.
				if(selectedFreq==null || weight > maxWeight){
					selectedFreq = freq;
					maxWeight = weight;
				}
				
			}
			
			// gt05 folds the frequency onto the upper half: 0.3 prints as 0.7, 0.8 stays 0.8.
			System.out.println(i+"\t"+gt05(selectedFreq));
		}
		

		System.out.println("Haplotype Similarity");
		// The order of this list matters, because a location's index in it is the character index
		// looked up in every known haplotype string.
		List<SviLocation> locations = getUsedLocations(dir);
		Map<String,String> realHaplotypes = getRealHaplotypes(dir);
		
		for(int i=min; i<=max; i++){
			
			String filename = dir+"C000120"+i+HaplotypeReconstruction.ParameterType.FREQUENCY_ESTIMATION.getMainExtention();
			SparseMatrix<SviLocation, Double, String> m = FreqFileUtils.loadFreqAssignmentFile( new File(filename));
			Map<SviLocation, Character> lowFreqHap = new HashMap<SviLocation, Character>();
			Map<SviLocation, Character> highFreqHap = new HashMap<SviLocation, Character>();

			loadHaplotypes(m, lowFreqHap, highFreqHap);
			
			double lowFreqRealHapSimilarity = getClosestRealHaplotype(locations, realHaplotypes, lowFreqHap);
			double highFreqRealHapSimilarity = getClosestRealHaplotype(locations, realHaplotypes, highFreqHap);
			
			System.out.println(i+"\t"+lowFreqRealHapSimilarity+"\t"+highFreqRealHapSimilarity);
		}
		
		
	}

	/**
	 * For each known haplotype it counts the locations where the reconstructed base equals that
	 * string's character at the location's list index, keeps the best count, and divides it by
	 * hapSize, the number of listed locations the reconstruction covers. hapSize depends only on
	 * the reconstruction, so it is the same after every pass. Example: 10 loci, 8 covered and a
	 * best match of 6 give 0.75. If no locus is covered, the result is NaN (0.0/0.0).
	 */
	private static double getClosestRealHaplotype(List<SviLocation> locations,
			Map<String, String> realHaplotypes,
			Map<SviLocation, Character> lowFreqHap) {
		Map<SviLocation, Character> hap;
		double maxSimilarity = -1, hapSize = 0;
		
		hap = lowFreqHap;
		
		for(String realHaplotypeName: realHaplotypes.keySet()){
			hapSize = 0;
			int similarity = 0, count = 0;
			String realHaplotype = realHaplotypes.get(realHaplotypeName);
			
			for(SviLocation loc: locations){
				if(hap.get(loc)!=null){
					hapSize++;
					// charAt's char is boxed to Character, so equals compares base values.
					if(hap.get(loc).equals(realHaplotype.charAt(count)))
						similarity++;
				}
	
				count++;
			}
			
			maxSimilarity = Math.max(maxSimilarity, similarity);
		}
		
		return maxSimilarity/hapSize;
	}

	/**
	 * Each non-null cell (row location, column frequency) holds alleles separated by '/'. The one
	 * that is all upper case becomes the base; if several are, the last wins, and if none is, null
	 * is stored. Columns below 0.5 fill the low map and the rest fill the high map, and a later
	 * column on the same side overwrites an earlier one.
	 */
	private static void loadHaplotypes(SparseMatrix<SviLocation, Double, String> m,
			Map<SviLocation, Character> lowFreqHap,
			Map<SviLocation, Character> highFreqHap) {
		for(SviLocation loc: m.getRowList()){
			for(Double freq: m.getColumnList()){
				if(m.get(loc, freq)==null)
					continue;
				
				String[] haps = m.get(loc, freq).split("/");
				Character mainHap = null;
				for(String hap: haps){	
					if(StringUtils.isAllUpperCase(hap))
						mainHap = hap.charAt(0);
				}
					
				if(freq<0.5)
					lowFreqHap.put(loc, mainHap);
				else
					highFreqHap.put(loc, mainHap);
			}
		}
	}

	private static List<SviLocation> getUsedLocations(String dir) throws IOException {
		List<SviLocation> locations = new ArrayList<SviLocation>();
		
		for(String line: FileUtils.readLines(new File(dir + "selected_loci.txt"))){
			// Splitting on ':' or '-' takes the sequence name from field 0 and the position from
			// field 1, so "X:120-130" gives X and 120.
			String[] data = line.split("[:-]");
			locations.add(SviLocation.getInstance(data[0],  Integer.parseInt(data[1])));
		}
		
		return locations;
	}

	private static Map<String, String> getRealHaplotypes(String dir) throws IOException {
		Map<String, String> haplotypes = new HashMap<String, String>();
		
		for(String line: FileUtils.readLines(new File(dir + "Dataset_S1/haplotype_sequence.txt"))){
			// The lines are tab-separated name and sequence; a repeated name keeps its last line.
			String[] data = line.split("\t");
			haplotypes.put(data[0].trim(), data[1].trim());
		}
		
		return haplotypes;
	}

	private static double gt05(double best_conflict) {
		return (best_conflict>0.5?best_conflict:1-best_conflict);
	}

	private static void runAlgorithmInOneDataset(boolean server, String dir)
			throws Exception {
		
		String[] args = new String[3];
		args[0] = HaplotypeReconstruction.Action.completeAnalysis.toString();
		args[1] = dir + "NC_009089.fna";
				
		// Locally only sample 69 is run; on the server the range is 41..94.
		int min = (server?41:69), max = (server?94:69);
		for(int i=min; i<=max; i++){
			args[2] = dir + "C000120"+i;
			// The loci are reloaded before every sample.
			SharedInfo.setLoci(dir+"selected_loci.txt");
			// A failing sample prints its stack trace, and the loop moves on to the next.
			try {
				HaplotypeReconstruction.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
