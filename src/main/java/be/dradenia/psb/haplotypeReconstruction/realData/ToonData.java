/*
 * Runs the haplotype reconstruction "evolution experiment" action on four pooled experiments, each
 * with its own list of time-point labels. Each run then scores every reconstructed haplotype
 * against a clone mutation table. runExperiment builds the argument array for
 * HaplotypeReconstruction.main. assignClones then reads, for each time point, the SNP count file
 * and the global haplotype assignment file named by the ParameterType extensions. It counts how
 * often each haplotype's call matches the clone's mutation at positions the pool has not nearly
 * fixed, and prints the best and second-best haplotype.
 */
package be.dradenia.psb.haplotypeReconstruction.realData;

import be.dradenia.psb.haplotypeReconstruction.HaplotypeReconstruction;
import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.frequency.FreqFileUtils;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;

public class ToonData {

	public static void main(String[] args) throws Exception {
		// Set once, before any run, so every experiment below sees the same setting.
		SharedInfo.setLookForCnvFiles(true);
		try {
			// Each experiment has its own try block, so a failure only prints a stack trace and
			// the next experiment still runs.
			runExperiment("N2L2", new String[] {"190113", "210113", "020213"});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			runExperiment("N2L5", new String[] {"010313", "270613", "300613"});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			runExperiment("N2L9", new String[] {"180213", "140313", "280413"});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			runExperiment("N3L4", new String[] {"020513", "030713", "050713", "190713", "220713"});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Argument layout is action, reference fasta, one pool prefix per time point, then the join
	 * fasta, so the array has time_points.length + 3 entries; with three time points the pools sit
	 * at indices 2 to 4 and the join file at 5.
	 */
	private static void runExperiment(String experiment, String[] time_points) throws Exception {
		String dir = "C:/Users/analyst/Documents/PhD_big/data/ecoli_lab/";
		boolean server = false;
		
		// When the local data directory is absent the prefix becomes empty, so every file name
		// below resolves against the working directory.
		if (!new File(dir).exists()) {
			dir = "";
			server = true;
			System.out.println("RUNNING on the Server");
		}
		
		String[] args = new String[time_points.length + 3];
		args[0] = HaplotypeReconstruction.Action.evolutionExperiment.toString();
		args[1] = dir + "EcoliK12MG1655.fasta";
		for (int i = 0; i < time_points.length; i++) {
			args[2 + i] = dir + "Pool_" + experiment + "_" + time_points[i];
		}
		args[args.length - 1] = dir + "Pool_" + experiment + "_join.fasta";
		
		HaplotypeReconstruction.main((args));
		
		// Runs only after main returns, and reads files named from the same pool prefixes, so it
		// needs the SNP_COUNTS and GLOBAL_HAP files to exist by then.
		assignClones(experiment, time_points, dir);
	}

	
	private static void assignClones(String experiment, String[] time_points, String dir) throws IOException {
		String clonesDir = dir + "LineClones/";
		for (String time_point : time_points) {
			Map<SviLocation, SiteVariationInformation> snps = SiteVariationUtils.loadFromFile(new File(dir + "Pool_" + experiment + "_" + time_point + HaplotypeReconstruction.ParameterType.SNP_COUNTS.getMainExtention()));
			SparseMatrix<SviLocation, Double, String> haplotypes = FreqFileUtils.loadFreqAssignmentFile(new File(dir + "Pool_" + experiment + "_" + time_point + HaplotypeReconstruction.ParameterType.GLOBAL_HAP.getMainExtention()));
			
			// One zeroed match/size counter per haplotype column, keyed by the same Double used as
			// the column key.
			Map<Double, SimilarityInfo> similarities = new HashMap<Double, SimilarityInfo>();
			for (Double hap : haplotypes.getColumnList()) {
				similarities.put(hap, new SimilarityInfo());
			}
			
			String clone = experiment + "_" + time_point;
			
			File clone_file = new File(clonesDir + clone + ".txt");
			// Time points without a clone table under LineClones are skipped with no output.
			if (clone_file.exists()) {
				BufferedReader br = null;
				double non100positions = 0;
				try {
					br = new BufferedReader(new FileReader(clone_file));
					boolean first = true;
					String line;
					while ((line = br.readLine()) != null) {
						// The first line is a header and is skipped.
						if (first) {
							first = false;
							continue;
						}
						// Columns used: 0 chromosome, 1 position, 2 variant type, 4 mutation; only
						// the integer before the first '^' or '.' in the position is kept, so
						// "1234.5" gives 1234.
						String[] data = line.split("\t");
						String chr = data[0];
						data[1].split ("[\\^\\.]");
						int pos = Integer.parseInt(data[1].split ("[\\^\\.]")[0]);
						String type = data[2];
						String mutation = data[4];
						SviLocation loc = SviLocation.getInstance(chr, pos);
						SiteVariationInformation svi = snps.get(loc);
						for (Double hap : haplotypes.getColumnList()) {
							String hap_mut = haplotypes.get(loc, hap);
							// A blank cell means the haplotype has no call here; all-lowercase
							// calls are also skipped just below.
							if (StringUtils.isBlank(hap_mut)) {
								continue;
							}
							// Checked on the untrimmed call, so the insert-count lookup below
							// still applies after the prefix is stripped.
							boolean hap_insert = hap_mut.contains("^");
							if (StringUtils.isAllLowerCase(hap_mut)) {
								continue;
							}
							// SNV and Deletion calls are used as they are; an Insertion call drops
							// everything up to and including '^', so "A^GT" becomes "GT"; any
							// other type throws, which ends reading this clone file.
							if (!"SNV".equals(type) && !"Deletion".equals(type)) {
								if (!"Insertion".equals(type)) {
									throw new RuntimeException();
								}
								if (hap_insert) {
									hap_mut = hap_mut.substring(hap_mut.indexOf("^") + 1, hap_mut.length()); 
								}
							}
							double counts;
							// Inserts are looked up by the whole upper-cased string, other calls
							// by their first character; a missing key makes the lookup throw a
							// NullPointerException, which is taken as a count of 0.
							try {
								if (hap_insert) {
									counts = svi.getInsertCounts().get(hap_mut.toUpperCase()).doubleValue();
								} else {
									counts = svi.getCounts().get(hap_mut.toUpperCase().charAt(0)).doubleValue();
								}
							} catch (NullPointerException npe) {
								counts = 0;
							}
							
							// The denominator is base plus gap counts plus all insert counts. With
							// 100 of 100 reads the frequency is 1.0 and the position is skipped;
							// with 99 of 100 it is exactly 0.99, not above, so the position is
							// kept.
							double freq = counts / (double)(svi.getTotalCounts() + svi.getTotalInsertCounts()); 
							if (freq > 0.99) {
								continue;
							}
							// Incremented once per haplotype compared, so it counts
							// haplotype-position pairs rather than distinct positions.
							non100positions++;
							
							// A match needs the clone mutation to equal the trimmed call, ignoring
							// case; size grows for every compared pair either way.
							if (mutation.equalsIgnoreCase(hap_mut)) {
								similarities.get(hap).similar.increment();
							}
							similarities.get(hap).size.increment();
						}
					}
				} catch (Exception e) {
					// Any error stops reading this file but keeps the counts gathered so far; the
					// reader is closed in finally.
					e.printStackTrace();
				} finally {
					if (br != null) {
						br.close();
					}
				}
				System.out.println(non100positions);
				
				// Rate is similar/size with a strict greater-than, so ties keep whichever
				// haplotype the HashMap yields first. A 0/0 rate is NaN and never wins, and a rate
				// of 0 never beats the start value, so mostSimilar can stay null. Example: 3/4 =
				// 0.75 beats 1/2.
				Double mostSimilar = null;
				double max_similarityRate = 0;
				for (Double hap : similarities.keySet()) {
					SimilarityInfo si = similarities.get(hap);
					double similarityRate = si.similar.doubleValue() / si.size.doubleValue();
					if (similarityRate > max_similarityRate) {
						max_similarityRate = similarityRate;
						mostSimilar = hap;
					}
				}
				
				// Same scan with the winner excluded; it also prints every other haplotype's
				// ratio.
				Double scondMostSimilar = null;
				max_similarityRate = 0;
				for (Double hap : similarities.keySet()) {
					if (hap.equals(mostSimilar)) {
						continue;
					}
					SimilarityInfo si = similarities.get(hap);
					double similarityRate = si.similar.doubleValue() / si.size.doubleValue();
					System.out.println("\t" + hap + "\t(" + si.similar.doubleValue() + "/" + si.size.doubleValue() + " = " + si.similar.doubleValue() / si.size.doubleValue() + ")");
					if (similarityRate > max_similarityRate) {
						max_similarityRate = similarityRate;
						scondMostSimilar = hap;
					}
				}
				
				// HashMap.get(null) returns null, so the lookup is harmless before the null check
				// that guards the print.
				SimilarityInfo mostSimilar_si = similarities.get(mostSimilar);
				if (mostSimilar != null) {
					System.out.println(clone + " most similar to " + mostSimilar + " (" + mostSimilar_si.similar.doubleValue() + "/" + mostSimilar_si.size.doubleValue() + " = " + mostSimilar_si.similar.doubleValue() / mostSimilar_si.size.doubleValue() + ")");
				}
				mostSimilar_si = similarities.get(scondMostSimilar);
				if (scondMostSimilar != null) {
					System.out.println(clone + " second most similar to " + scondMostSimilar + " (" + mostSimilar_si.similar.doubleValue() + "/" + mostSimilar_si.size.doubleValue() + " = " + mostSimilar_si.similar.doubleValue() / mostSimilar_si.size.doubleValue() + ")");
				}
			}
		}
	}
	
	/**
	 * Per-haplotype tally: similar counts matching mutations, size counts compared positions; both
	 * are updated in place inside the map.
	 */
	public static final class SimilarityInfo {
		
		MutableInt similar = new MutableInt();
		MutableInt size = new MutableInt();
	} 
}
