/*
 * Static helpers for filtering reads and SNP sites. They convert Phred-scaled base and mapping
 * qualities into error probabilities, accept or reject reads, check a read or position against the
 * CNV and loci intervals held by SharedInfo, and decide from per-base counts whether to accept a
 * SNP site.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;

import java.util.LinkedHashMap;

import net.sf.picard.util.Interval;
import net.sf.samtools.SAMRecord;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.math3.util.FastMath;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.NucleotideCompound;

public class QualityUtil {
	public static double getSequencingError(int base_quality){
		return (net.sf.picard.util.QualityUtil.getErrorProbabilityFromPhredScore(base_quality));
	}
	
	/**
	 * Applies the same Phred conversion to mapping quality, 10^(-Q/10), so quality 20 gives 0.01
	 * and quality 0 gives 1.
	 */
	public static double getAlignmentError(int mapping_quality){
		return FastMath.pow(10, (mapping_quality/-10.0));
	}
	
	/**
	 * isValid() yields the read's validation errors, and any error rejects the read; a mapping
	 * quality below 5 also rejects it.
	 */
	public static boolean isAcceptableRead(SAMRecord read){
		if(!CollectionUtils.isEmpty(read.isValid())){
			return false;
		}
		if(read.getMappingQuality() < 5){
			return false;
		}
		if(read.getReadPairedFlag() && read.getMateAlignmentStart()==0){
			return false;//cannot be used alone
		}
		return true;
	}
	
	public static boolean isInAllowedIntervals(SAMRecord record){
		if(record.getReadUnmappedFlag()){
			return false;
		}
		Interval other = new Interval(record.getReferenceName(), record.getAlignmentStart(), record.getAlignmentEnd());
		return isInAllowedIntervals(other);
	}
	
	public static boolean isInAllowedIntervals(SviLocation loc){
		Interval other = new Interval(loc.name, loc.pos, loc.pos);
		return isInAllowedIntervals(other);
	}
	
	/**
	 * An overlap with any CNV interval rejects outright. The loci list restricts only when it is
	 * non-empty, and then at least one locus must overlap.
	 */
	public static boolean isInAllowedIntervals(Interval other) {
		for (Interval i : SharedInfo.getCnvIntervals()) {
			if(i.intersects(other)){
				return false;
			}
		}
		if(!CollectionUtils.isEmpty(SharedInfo.getLociIntervals())){
			boolean found = false;
			for (Interval i : SharedInfo.getLociIntervals()) {
				if(i.intersects(other)){
					found = true;
					break;
				}
			}
			if(!found){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Accepts when more than 3 insertions were counted or more than 3 counts differ from the
	 * reference base. With 10 counts of which 6 match the reference, 4 differ and the site is
	 * accepted; with 8 matching, only 2 differ and it is rejected.
	 */
	public static boolean acceptSnp(SiteVariationInformation svi, LinkedHashMap<String, DNASequence> sequences){
		if(svi.getTotalInsertCounts()>3){//hard condition
			return true;
		}
		int totalCounts = svi.getTotalCounts();
		DNASequence sequence = SequenceUtils.getDNASequence(sequences, svi.getGenomeName());
		NucleotideCompound ref = sequence.getCompoundAt(svi.getPosition());
		MutableInt refCounts = svi.getCounts().get(ref.getUpperedBase().charAt(0));
		if(totalCounts>3 && refCounts==null){//hard condition
			return true;
		}
		int rc = refCounts==null?0:refCounts.intValue();
		if((totalCounts - rc)>3){//hard conditions
			return true;
		}
		return false;
	}
}
