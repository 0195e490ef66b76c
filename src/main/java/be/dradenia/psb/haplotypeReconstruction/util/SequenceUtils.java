/*
 * Turns aligned reads into per-window haplotypes. buildHaplotypeSeq walks a read's CIGAR to find
 * its base, deletion or insertion at each SNP of the window, and findExpectedHaplotypes collects
 * those strings. removeUselessSnps drops from the window the SNPs at which no haplotype differs
 * from the reference. buildHaplotypes then rebuilds the strings against the reduced SNP set and
 * groups reads with identical strings into Haplotype objects stored back on the window. Reference
 * sequences are looked up by name through getDNASequence, and codons are translated to amino acids
 * through a shared cache.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.Haplotype;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.picard.util.SamLocusIterator;
import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.TranslationTable;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.AminoAcidCompound;
import org.biojava3.core.sequence.compound.NucleotideCompound;
import org.biojava3.core.sequence.template.SequenceView;

public class SequenceUtils {
	/**
	 * Haplotype string alphabet: = marks a SNP the read does not cover, - a deleted reference
	 * base, ^ the start of inserted bases, and a comma separates SNP entries.
	 */
	public static final String NOT_IN_READ = "=";
	public static final String[] DNA = new String[]{"A", "C", "G", "T"};
	public static final char DEL = '-';
	public static final char INSERT_MARKER = '^';
	public static final String HAP_SEPARATION = ",";
	public static final Pattern dnaSeqPattern = Pattern.compile("[ACGT,-^]*");
	
	public static boolean isMatchDnaPattern(String dna){
		// The character class ,-^ is a range from comma to caret that also spans = and N, so this
		// check rejects those two before the regex runs.
		if(dna.contains("=") || dna.contains("N")){
			return false;
		}
		return dnaSeqPattern.matcher(dna).matches();
	}
	
	public static final Alphabet RNA_ALPHABER = AlphabetManager.alphabetForName("(RNA x RNA x RNA)");
	public static final TranslationTable table = RNATools.getGeneticCode("UNIVERSAL");
	
	// translated codons, keyed by the three codon characters
	private static Map<String, String> aminoAcidCache = new HashMap<String, String>();
	/**
	 * Requires exactly three characters and throws otherwise. Translation uses the universal
	 * genetic code and the protein token alphabet. Only successful results are cached, so a codon
	 * that fails to translate throws again on every call.
	 */
	public static String getAminoAcid(char[] codonChar){
		if(codonChar.length !=3 ){
			throw new RuntimeException();
		}
		String aaKey = "" + codonChar[0]+codonChar[1]+codonChar[2]; 
		String aa = aminoAcidCache.get(aaKey);
		if(aa == null){
			try {
				SymbolList codon = RNATools.createRNA(new String(codonChar));
				Symbol sym = RNA_ALPHABER.getSymbol(codon.toList());
				Symbol aminoAcid = table.translate(sym);
				SymbolTokenization tok = ProteinTools.getTAlphabet().getTokenization("token");
				aa = tok.tokenizeSymbol(aminoAcid);
				if(StringUtils.isEmpty(aa)){
					throw new RuntimeException();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			aminoAcidCache.put(aaKey, aa);
		}
		return aa;
	}
	
	/**
	 * The reference interval is inclusive: a block starting at reference 100 with length 50 yields
	 * positions 100 to 149.
	 */
	public static SequenceView<NucleotideCompound> getAlignmentSequence(DNASequence sequence, AlignmentBlock alignment){
		Integer bioStart = alignment.getReferenceStart();
		Integer bioEnd = alignment.getReferenceStart() + alignment.getLength()-1;
		SequenceView<NucleotideCompound> subSeq = sequence.getSubSequence(bioStart, bioEnd);
		return subSeq;
	}
	
	/**
	 * Tries the exact name first. Failing that, a map holding one sequence returns it whatever the
	 * name; otherwise the one key contained in seqName is used. With keys chr1 and chr2, chr1_x
	 * resolves to chr1; with keys chr1 and chr, both are contained and it throws. When nothing
	 * matches, it prints the known names and throws.
	 */
	public static DNASequence getDNASequence(Map<String, DNASequence> sequences, String seqName){
		DNASequence dnaSequence = sequences.get(seqName);
		if(dnaSequence==null){
			for (String seq : sequences.keySet()) {
				if(sequences.size() == 1){
					return sequences.get(seq);
				}
				//e.g.:  seq=K03455 and read.chr=K03455indfsd
				if(seqName.indexOf(seq) != -1){
					if(dnaSequence==null){
						dnaSequence = sequences.get(seq);
					}else{
						throw new RuntimeException("Two or more sequence (in the Reference) share the name \""+seq+"\"");
					}
				}
			}
		}
		if(dnaSequence==null){
			System.out.println("Ssequences sizes: " + sequences.size());
			for (String seq : sequences.keySet()) {
				System.out.println("\""+seq+"\"");
			}
			throw new RuntimeException("Sequence \""+seqName+"\" not found");
		}
		return dnaSequence;
	}

	public static void buildHaplotypes(int start, int end, SlidingWindowInfo currentWindow, SamLocusIterator.LocusInfo locusInfo){
		buildHaplotypes(start, end, currentWindow, locusInfo, null);
	}
	/**
	 * Works from the reads already attached to the window and keeps only those covering the whole
	 * window from start to end. Nothing is set on the window when no read yields a usable
	 * haplotype string.
	 */
	public static void buildHaplotypes(SlidingWindowInfo currentWindow){
		int start= currentWindow.getStart(); 
		int end = currentWindow.getEnd(); 
		
		Map<String, Haplotype> haplotypes = new HashMap<String, Haplotype>();//key = haplotype sequence
		List<SAMRecord> windowReads = new LinkedList<SAMRecord>(currentWindow.getTouchingWindowReads());
		for (Iterator<SAMRecord> iterator = windowReads.iterator(); iterator.hasNext();) {
			SAMRecord read = iterator.next();
			if(read.getAlignmentStart() > start || read.getAlignmentEnd() < end){
				iterator.remove();	
			}
		}

		List<String> haplotypeSeqs = findExpectedHaplotypes(currentWindow, windowReads);
		if(haplotypeSeqs.isEmpty()){
			return;
		}
		// Each pass removes the non-varying SNPs from the window itself, so the strings built
		// below use only the remaining SNPs. The loop ends once every SNP varies or the list is
		// empty.
		while(isAnySnpUseless(currentWindow, haplotypeSeqs)){
			haplotypeSeqs = removeUselessSnps(currentWindow, haplotypeSeqs);
		}
		// Reads with identical strings share one Haplotype; reads whose string contains = or N
		// join no haplotype.
		for (SAMRecord read : windowReads) {
			String haplotypeSeq = buildHaplotypeSeq(currentWindow, read);
			if(!isMatchDnaPattern(haplotypeSeq)){
				continue;		
			}
			Haplotype haplotype = haplotypes.get(haplotypeSeq);
			if(haplotype==null){
				haplotype = new Haplotype(currentWindow, haplotypeSeq);
				haplotypes.put(haplotypeSeq, haplotype);
			}
			haplotype.addRead(read);
		}
		//set the number of total reads in the region used to calculate this window
		final int totalReads = windowReads.size();
		// The total counts every spanning read, including those left out above, so the haplotypes'
		// read counts can sum to less than it.
		CollectionUtils.forAllDo(haplotypes.values(), new Closure() {
			@Override
			public void execute(Object input) {
				((Haplotype)input).setTotalReads(totalReads);
			}
		});
		currentWindow.setHaplotypes(haplotypes.values());
	}

	/**
	 * Groups reads the same way as the window-based overload, but takes them from a single locus
	 * through loadAllReads; acceptable reads are also added to touchingWindowReads when it is
	 * given.
	 */
	public static void buildHaplotypes(int start, int end, SlidingWindowInfo currentWindow, SamLocusIterator.LocusInfo locusInfo, List<SAMRecord> touchingWindowReads){
		Map<String, Haplotype> haplotypes = new HashMap<String, Haplotype>();
		List<SAMRecord> allReads = loadAllReads(start, end, locusInfo, touchingWindowReads);
		List<String> haplotypeSeqs = findExpectedHaplotypes(currentWindow, allReads);
		if(haplotypeSeqs.isEmpty()){
			return;
		}
		// Called for its effect on the window: after it, the strings built below carry only the
		// SNPs that vary.
		removeUselessSnps(currentWindow, haplotypeSeqs);
		for (SAMRecord read : allReads) {
			String haplotypeSeq = buildHaplotypeSeq(currentWindow, read);
			if(!isMatchDnaPattern(haplotypeSeq)){
				continue;		
			}
			Haplotype haplotype = haplotypes.get(haplotypeSeq);
			if(haplotype==null){
				haplotype = new Haplotype(currentWindow, haplotypeSeq);
				haplotypes.put(haplotypeSeq, haplotype);
			}
			haplotype.addRead(read);
		}
		//set the number of total reads in the region used to calculate this window
		final int totalReads = allReads.size();
		CollectionUtils.forAllDo(haplotypes.values(), new Closure() {
			@Override
			public void execute(Object input) {
				((Haplotype)input).setTotalReads(totalReads);
			}
		});
		currentWindow.setHaplotypes(haplotypes.values());
	}

	private static boolean isAnySnpUseless(SlidingWindowInfo currentWindow,
			List<String> haplotypeSeqs) {
		if(haplotypeSeqs.isEmpty()){
			return false;
		}
		List<String[]> haplotypes = transformHaplotypes(haplotypeSeqs);
		
		int i=0;
		for (SiteVariationInformation svi : currentWindow.getSnps()) {
			boolean usefulSnp = isSnpUseful(haplotypes, i, svi.getLocation());
			if(!usefulSnp){
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Blank strings are skipped, so the result can be shorter than the input.
	 */
	private static List<String[]> transformHaplotypes(List<String> haplotypeSeqs) {
		List<String[]> haplotypes = new ArrayList<String[]>(haplotypeSeqs.size());
		for (String haplotype : haplotypeSeqs) {
			if(StringUtils.isBlank(haplotype)){
				continue;
			}
			haplotypes.add(haplotype.split(HAP_SEPARATION));
		}
		return haplotypes;
	}

	/**
	 * A SNP is useful as soon as one haplotype's entry in column i differs from the reference
	 * base. With reference A, entries A and A make it useless, while a C, a - or an A^GG insertion
	 * makes it useful.
	 */
	private static boolean isSnpUseful(List<String[]> haplotypes, int i,
			SviLocation location) {
		String lastMutation = null;
		java.lang.String ref = SequenceUtils.getDNASequence(SharedInfo.sequences, location.name).getCompoundAt(location.pos).getBase();
		for (String[] haplotypeSeq : haplotypes) {
			if(!StringUtils.equals(ref, haplotypeSeq[i])){
				return true;
			}
			
			if(lastMutation==null){
				lastMutation = haplotypeSeq[i];
			}else{
				if(!StringUtils.equals(haplotypeSeq[i], lastMutation)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds each haplotype string from the useful columns only: with reference A,C,G and
	 * haplotypes A,C,G and A,T,G, only the second column differs, giving C and T. Columns stay
	 * aligned with getSnps() because the window is changed only after the loop. Strings left
	 * empty, as when no SNP is useful, are dropped.
	 */
	public static List<String> removeUselessSnps(SlidingWindowInfo currentWindow,
			List<String> haplotypeSeqs) {
		List<String[]> haplotypes = transformHaplotypes(haplotypeSeqs);
		List<SiteVariationInformation> toRemove = new ArrayList<SiteVariationInformation>(10);
		
		List<String> newHaplotypeSeqs = new ArrayList<String>(haplotypes.size());
		for (@SuppressWarnings("unused") String[] hapseq: haplotypes) {
			newHaplotypeSeqs.add("");
		}
		int i=0;
		for (SiteVariationInformation svi : currentWindow.getSnps()) {
			boolean usefulSnp = isSnpUseful(haplotypes, i, svi.getLocation());
			if(usefulSnp){
				int count = 0;
				for (String[] hapseq : haplotypes) {
					String newHap = newHaplotypeSeqs.get(count);
					if(!newHap.isEmpty()){
						newHap += HAP_SEPARATION;
					}
					newHap += hapseq[i];
					newHaplotypeSeqs.set(count, newHap);
					count++;
				}
			}else{
				toRemove.add(svi);
			}
			i++;
		}
		for (SiteVariationInformation svi : toRemove) {
			currentWindow.remove(svi);
		}
		for (Iterator<String> iterator = newHaplotypeSeqs.iterator(); iterator.hasNext();) {
			String string = iterator.next();
			if(StringUtils.isBlank(string)){
				iterator.remove();
			}
		}
		
		return newHaplotypeSeqs;
	}

	/**
	 * Returns one string per read whose haplotype lies fully in the read, duplicates included. An
	 * entry count that differs from the window's SNP count throws; insert entries carry no comma,
	 * so A^GG counts as one entry.
	 */
	public static List<String> findExpectedHaplotypes(
			SlidingWindowInfo currentWindow, List<SAMRecord> allReads) {
		List<String> haplotypeSeqs = new LinkedList<String>();
		for (SAMRecord read : allReads) {
			String haplotypeSeq = buildHaplotypeSeq(currentWindow, read);
			if(!isMatchDnaPattern(haplotypeSeq)){
				continue;		
			}
			if(haplotypeSeq.split(HAP_SEPARATION).length != currentWindow.getSnpCount()){
				throw new RuntimeException("ERROR on sliding window (number of snp positions > sequence):\n\n"+currentWindow.toString());
			}
			
			haplotypeSeqs.add(haplotypeSeq);
		}
		return haplotypeSeqs;
	}
	
	/**
	 * Reads failing isAcceptableRead are skipped entirely. The rest go to overlapingWindowReads
	 * when it is given, but only those spanning start to end are returned.
	 */
	public static List<SAMRecord> loadAllReads(int start, int end,
			SamLocusIterator.LocusInfo locusInfo, List<SAMRecord> overlapingWindowReads) {
		List<SAMRecord> allReads = new LinkedList<SAMRecord>();
		for (SamLocusIterator.RecordAndOffset rno : locusInfo.getRecordAndPositions()) {
			SAMRecord read = rno.getRecord();
			if(!QualityUtil.isAcceptableRead(read)){
				continue;
			}
			if(overlapingWindowReads != null){
				overlapingWindowReads.add(read);
			}
			if(read.getAlignmentStart() > start || read.getAlignmentEnd() < end){
				continue;
			}
			allReads.add(read);
		}
		return allReads;
	}

	/**
	 * Gives each SNP one entry, comma-separated in getSnps() order. The entry is the read base, -
	 * if the base is deleted, or = if it is skipped or the SNP is not strictly between alignment
	 * start and end, so a SNP at either end counts as outside. An insertion right after the SNP
	 * base appends ^ and the inserted bases to that entry.
	 */
	public static String buildHaplotypeSeq(SlidingWindowInfo currentWindow, SAMRecord read) {
		StringBuilder seqBuilder = new StringBuilder();
		String readStr = read.getReadString();
		nextSnp:
		for (SiteVariationInformation svi : currentWindow.getSnps()) {
			// The read and reference cursors restart for every SNP, so the CIGAR is walked once
			// per SNP.
			int positionInRead = 0;
			int positionInRef = read.getAlignmentStart();
			
			if(read.getAlignmentStart() < svi.getPosition() && svi.getPosition() < read.getAlignmentEnd()){
				 Cigar cigar = read.getCigar();
				 for (CigarElement ce : cigar.getCigarElements()) {
					 // M, = and X consume a base of the read and of the reference alike.
					 if(ce.getOperator().consumesReadBases() && ce.getOperator().consumesReferenceBases()){
							 for (int i = 0; i < ce.getLength(); i++) {
								 if(svi.getPosition() == positionInRef){
									 if(seqBuilder.length() > 0){
										 seqBuilder.append(HAP_SEPARATION);
									 }
									 seqBuilder.append(readStr.charAt(positionInRead));
								 }
								 positionInRead++;
								 positionInRef++; 
							 }
					 }else if(ce.getOperator().equals(CigarOperator.N)){
						 // A skipped region, such as an intron, holds no read base for a SNP in it.
						 if(positionInRef <= svi.getPosition() && svi.getPosition() < positionInRef + ce.getLength()){
							 if(seqBuilder.length() > 0){
								 seqBuilder.append(HAP_SEPARATION);
							 }
							 seqBuilder.append(NOT_IN_READ);
							 continue nextSnp;
						 }
						 positionInRef += ce.getLength();
					 }else if(ce.getOperator().equals(CigarOperator.D)){
						 for (int i = 0; i < ce.getLength(); i++) {
							 if(svi.getPosition() == positionInRef){
								 if(seqBuilder.length() > 0){
									 seqBuilder.append(HAP_SEPARATION);
								 }
								 seqBuilder.append(DEL);
								 continue nextSnp;
							 }else{
								 //nothing is appended to the haplotype
							 }
							 positionInRef++; 
						 }
					 }else if(!(ce.getOperator().equals(CigarOperator.H) || ce.getOperator().equals(CigarOperator.I))){
						 positionInRead += ce.getLength();
					 }
					 
					 // Example: alignment start 100, CIGAR 5M2I5M, read ACGTAGGCCCCC, SNP at 104.
					 // The match loop appends A from read index 4 and leaves the cursors at
					 // reference 105 and read 5; the insertion then meets 104 == 105-1 and appends
					 // ^GG, giving A^GG.
					 if(ce.getOperator().equals(CigarOperator.I)){
						 if(svi.getPosition() == positionInRef-1){
							 int toPos = positionInRead + ce.getLength();
							 String insert = readStr.substring(positionInRead,toPos);
							 seqBuilder.append(INSERT_MARKER).append(insert);
							 break;//no more insert considered on that SNP (we shift all of them to the same position!)
						 }
						 positionInRead += ce.getLength();	 
					 }
				 }
			}else{
				if(seqBuilder.length() > 0){
					 seqBuilder.append(HAP_SEPARATION);
				 }
				seqBuilder.append(NOT_IN_READ);
			}
		}
		//obtain the aligned haplotypes
		StringBuilder alignBuilder = new StringBuilder();
		boolean inAligment = false;
		for (SiteVariationInformation svi : currentWindow.getSnps()) {
			if(read.getAlignmentStart() < svi.getPosition() && svi.getPosition() < read.getAlignmentEnd()){
				 for (AlignmentBlock ab : read.getAlignmentBlocks()) {
					 if(ab.getReferenceStart() < svi.getPosition() && svi.getPosition() < (ab.getReferenceStart() + ab.getLength())){
						 int index = ab.getReadStart() + svi.getPosition() - ab.getReferenceStart(); 
						 char base = read.getReadString().charAt(index-1);
						 alignBuilder.append(base);
						 inAligment = true;
					 }
				 }
				 if(!inAligment){
					 alignBuilder.append(DEL);
				 }
			}else{
				alignBuilder.append(NOT_IN_READ);
			}
		}
		
		return seqBuilder.toString();
	}

	public static double getHaplotypeDistance(String seq1, String seq2, List<CodonInfo> snp_codons, SubstitutionMatrix<AminoAcidCompound> substitutionMatrix) {
		// plain edit distance; the codons and the substitution matrix are not used
		return StringUtils.getLevenshteinDistance(seq1, seq2);
    }

}
