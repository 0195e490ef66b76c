/*
 * For each of three pools and each of the six pairs drawn from four time points, compares
 * non-reference allele frequencies between the earlier and later sample. It collects the gene
 * names whose frequency rose by more than that pair's threshold and writes a tab-separated gene by
 * pool-pair matrix of 1/0 to bla.txt. The reference must be loaded into SharedInfo first, since
 * each position's reference base is read from it. args must hold at least six numbers, which are
 * reused for every pool.
 */
package be.dradenia.psb.haplotypeReconstruction.realData;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.biojava3.core.sequence.DNASequence;
import org.paukov.combinatorics.Factory;
import org.paukov.combinatorics.Generator;
import org.paukov.combinatorics.ICombinatoricsVector;

/**
 * Salmonella experiment
 */
public class SalmonellaDataAllJoined {

	public static void main(String[] args) throws Exception {
		String dir = "C:/Users/researcher/Documents/PhD_big/data/salmonela/poolseq/";
		// If the local folder is missing, dir becomes empty and the data paths are taken relative
		// to the working directory.
		if (!new File(dir).exists()) {
			dir = "";
		}
		
		File referenceFile = new File("C:/Users/researcher/Documents/PhD_big/data/salmonela/Senterica_typ_14028S.fa");
		if(!referenceFile.exists()){
			referenceFile = new File("Senterica_typ_14028S.fa");
		}
		SharedInfo.loadSequences(referenceFile);
		
		Map<String, String> ref_sequence = new HashMap<String, String>();
		for(Map.Entry<String, DNASequence> entry: SharedInfo.sequences.entrySet())
			ref_sequence.put(entry.getKey(), entry.getValue().getSequenceAsString());
		
		Map<String, Set<String>> freqChangedGenes = new HashMap<>();
		TreeSet<String> allGenes = new TreeSet<String>();
		
		for(String pool: new String[]{"1", "2", "3"}){
			// count restarts for each pool, so args[0..5] are matched to the pairs in the
			// generator's order every time.
			int count = 0;
			ICombinatoricsVector<String> initialVector = Factory.createVector(new String[] { "TP0", "TP1", "TP2", "TP3" });
			Generator<String> gen = Factory.createSimpleCombinationGenerator( initialVector, 2);
			for(ICombinatoricsVector<String> combination: gen){
				
				// one frequency difference threshold per time point pair, in the order of the combinations
				double difFreq = Double.parseDouble(args[count++]);
				System.out.println("[Pool"+pool+"] using "+combination.getValue(0)+" with "+combination.getValue(1)+" for frequency higher than "+difFreq);
				
				String[] pool_dir = new String[2];
				// TP0 files are shared by all pools and sit directly in dir, not under a pool
				// folder.
				if(combination.getVector().get(0).equals("TP0"))
					pool_dir[0] = dir;
				else
					pool_dir[0] = dir + "pool"+pool+"/P"+pool;
				
				pool_dir[1] = dir + "pool"+pool+"/P"+pool;
				
				String fileBefore = pool_dir[0] + combination.getVector().get(0);
				String fileAfter = pool_dir[1] + combination.getVector().get(1);
			
				Map<SviLocation, SiteVariationInformation> snpsBefor = SiteVariationUtils.loadFromFile(new File(fileBefore+".snpout"));
				Map<SviLocation, SiteVariationInformation> snpsAfter = SiteVariationUtils.loadFromFile(new File(fileAfter+".snpout"));
				// Positions come only from the later sample's hap windows, and the TreeSet removes
				// the duplicates where windows overlap.
				List<WindowSamplingInfo> loaded_windows = HapFileUtil.loadSamplingFromHapFile(new File(fileAfter+".extension.hap"));
				
				Set<SviLocation> positions = new TreeSet<SviLocation>(); 
				for(WindowSamplingInfo window: loaded_windows)
					positions.addAll(window.getPositions());
				
				Set<String> tmp = new HashSet<String>();
				for(SviLocation location: positions) {
					SiteVariationInformation beforSnp = snpsBefor.get(location);
					SiteVariationInformation afterSnp = snpsAfter.get(location);
					
					Character ref = SequenceUtils.getDNASequence(SharedInfo.sequences, location.name).getCompoundAt(location.pos).getBase().charAt(0);
					
					double beforFreq, afterFreq;
					// A position with no earlier record counts as frequency 0.
					if(beforSnp==null) {
						beforFreq = 0;
					} else {
						double refCountsBefor = (beforSnp.getCounts().get(ref)!=null?beforSnp.getCounts().get(ref).doubleValue():0);
						// The non-reference frequency is 1 minus the reference count over the
						// total plus insert counts: reference 30, total 40 and inserts 10 give
						// 1-30/50 = 0.4.
						beforFreq = 1 - (refCountsBefor/(beforSnp.getTotalCounts() + beforSnp.getTotalInsertCounts()));
					}
					
					double refCountsAfter = (afterSnp.getCounts().get(ref)!=null?afterSnp.getCounts().get(ref).doubleValue():0);
					afterFreq = 1- (refCountsAfter/(afterSnp.getTotalCounts() + afterSnp.getTotalInsertCounts()));
					
					double diff = afterFreq-beforFreq; 
					// The test is strict: before 0.1, after 0.4 and a threshold of 0.25 give a
					// diff of 0.3, so the gene is kept.
					if(diff>difFreq){
						tmp.add(afterSnp.getGeneName());
						allGenes.add(afterSnp.getGeneName());
					}
				}
		
				// The key, such as "P1TP0TP1", matches the header and lookup keys built below.
				freqChangedGenes.put("P"+pool+combination.getVector().get(0)+combination.getVector().get(1), tmp);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		// The header starts each column with a tab, so it lines up after the gene-name column.
		for(String pool: new String[]{"P1", "P2", "P3"}){
			ICombinatoricsVector<String> initialVector = Factory.createVector(new String[] { "TP0", "TP1", "TP2", "TP3" });
			Generator<String> gen = Factory.createSimpleCombinationGenerator( initialVector, 2);
			for(ICombinatoricsVector<String> combination: gen)
				sb.append("\t").append(pool+combination.getVector().get(0)+combination.getVector().get(1));
				
		}
		
		// allGenes is a TreeSet, so the rows come out in sorted order, each cell being 1 when that
		// pool-pair set holds the gene.
		for(String gene: allGenes){
			sb.append("\n").append(gene);
			for(String pool: new String[]{"P1", "P2", "P3"}){
				ICombinatoricsVector<String> initialVector = Factory.createVector(new String[] { "TP0", "TP1", "TP2", "TP3" });
				Generator<String> gen = Factory.createSimpleCombinationGenerator( initialVector, 2);
				for(ICombinatoricsVector<String> combination: gen){
					Set<String> genes = freqChangedGenes.get(pool+combination.getVector().get(0)+combination.getVector().get(1));
					sb.append("\t").append(genes.contains(gene)?1:0);
				}
			}
		}
		
		// bla.txt is written to the working directory.
		FileUtils.write(new File("bla.txt"), sb.toString());
		System.out.println("Done freqs file.");
	}

}
