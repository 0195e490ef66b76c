/*
 * Holds one window of SNPs, kept sorted in a TreeSet, together with haplotypes and reads supplied
 * from outside. The span, ranking and codons all derive from the SNP set. Ranking and codons are
 * cached, and every SNP change clears both through reset. copy duplicates only the SNP set.
 * toString writes a tab-separated line whose third field is the ranking.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.picard.util.Interval;
import net.sf.samtools.SAMRecord;

import org.apache.commons.lang3.StringUtils;

public class SlidingWindowInfo implements Comparable<SlidingWindowInfo> {
	
	/**
	 * For a read length of 100 this is 70; longer windows rank at the floor value.
	 */
	public static final double MAX_LENGHT = SharedInfo.READ_LENGHT*0.7;
	private TreeSet<SiteVariationInformation> snps = new TreeSet<>();
	private Collection<Haplotype> haplotypes = new LinkedList<>();
	private List<SAMRecord> touchingWindowReads = new ArrayList<>();
	private Double ranking;
	private List<CodonInfo> codons;
	
	public SlidingWindowInfo() {
		// empty window
	}

	public SlidingWindowInfo(SiteVariationInformation snp) {
		this();
		addSnp(snp);
	}
	
	
	
	public List<SAMRecord> getTouchingWindowReads() {
		return touchingWindowReads;
	}

	/**
	 * Reads failing QualityUtil.isAcceptableRead are dropped without notice.
	 */
	public void addTouchingWindowReads(SAMRecord read) {
		if (QualityUtil.isAcceptableRead(read)) {
			this.touchingWindowReads.add(read);
		}
		
	}
	
	/*
	 * rename to get firstPos
	 */
	public int getStart() {
		// first() on an empty TreeSet throws NoSuchElementException, so getStart, getEnd and
		// getLenght need at least one SNP.
		return snps.first().getPosition();
	}

	/*
	 * rename to get lastPos
	 */
	public int getEnd() {
		return snps.last().getPosition();
	}
	
	public int getLenght() {
		if (!snps.isEmpty()) {
			String refName = getReferenceName();
			for (SiteVariationInformation snp: snps) {
				if (!StringUtils.equals(snp.getGenomeName(), refName)) {
					// SNPs on different references make the span Integer.MAX_VALUE, far above
					// MAX_LENGHT.
					return Integer.MAX_VALUE;
				}
			}
		}
		
		return getEnd()-getStart();
	}
	
	/**
	 * Computed on first use from the haplotypes present at that moment and cached until an SNP
	 * change calls reset.
	 */
	public Double getRanking() {
		if (ranking == null) {
			ranking = calculateRanking();
		}
		return ranking;
	}
	
	public void setHaplotypes(Collection<Haplotype> haplotypes) {
		this.haplotypes = haplotypes;
	}
	
	public Collection<Haplotype> getHaplotypes() {
		return haplotypes;
	}
	
	/**
	 * Scores how evenly haplotype frequencies split; two haplotypes at 0.7 and 0.3 score 0.3 + 0.3
	 * = 0.6. Empty, IGR-led or too-long windows get Double.MIN_VALUE, the smallest positive
	 * double.
	 */
	private double calculateRanking() {
		if (snps.isEmpty()) {
			return Double.MIN_VALUE;
		}
		
		if (SiteVariationInformation.Type.IGR.equals(snps.first().getType())) {
			return Double.MIN_VALUE;
		}
		
		if (getLenght()>MAX_LENGHT) {
			return Double.MIN_VALUE;
		}
		
		double ranking = 0.0;
		
		for (Haplotype haplotype: haplotypes) {
			ranking += Math.min(haplotype.getFrequency(), 1.0-haplotype.getFrequency());
		}
		
		return ranking;
	}

	public TreeSet<SiteVariationInformation> getSnps() {
		return snps;
	}

	public void addSnp(SiteVariationInformation snp) {
		reset();
		this.snps.add(snp);
	}

	public void remove(SiteVariationInformation svi) {
		reset();
		this.snps.remove(svi);
	}
	
	
	/**
	 * Orders windows by their genomic interval.
	 */
	@Override
	public int compareTo(SlidingWindowInfo o) {
		// Windows over the same interval compare equal, so a TreeSet of windows keeps only one of
		// them.
		return getInterval().compareTo(o.getInterval());
	}

	public int getSnpCount() {
		return this.snps.size();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(getReferenceName())
			.append(":")
			.append(getStart())
			.append("-")
			.append(getEnd())
			.append("\t")
			.append(getLenght())
			.append("\t")
			.append(getRanking())
			.append("\t");
		
		Iterator<SiteVariationInformation> iterator = this.snps.iterator();
		while (iterator.hasNext()) {
			SiteVariationInformation svi = iterator.next();
			sb.append(svi.getPosition());
			if (iterator.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("\tH:");
		
		for (Haplotype haplotype: haplotypes) {
			sb.append("\t").append(haplotype.getSequence()).append("/").append(haplotype.getReadCount());
		}
		return sb.toString();
	}

	public String getReferenceName() {
		if (snps.isEmpty()) {
			return null;
		}
		
		return snps.first().getGenomeName();
	}

	public Set<SAMRecord> getAllReads() {
		Set<SAMRecord> allReads = new HashSet<>();
		
		for (Haplotype haplotype: haplotypes) {
			allReads.addAll(haplotype.getReads());
		}
		return allReads;
	}
	
	/**
	 * The copy starts with no haplotypes or reads and recomputes ranking and codons.
	 */
	public SlidingWindowInfo copy() {
		SlidingWindowInfo copy = new SlidingWindowInfo();
		if (this.snps != null) {
			copy.snps.addAll(this.snps);
		}
		
		return copy;
	}

	public void removeFirst() {
		reset();
		this.snps.pollFirst();
	}
	
	/**
	 * Clears both values derived from the SNP set.
	 */
	private void reset() {
		ranking = null;
		codons = null;
	}

	/**
	 * Returns the haplotype with the most reads, the first on ties, or null when there are none or
	 * all have zero reads.
	 */
	public Haplotype getMainHaplotype() {
		assert(haplotypes != null);	//TODO test windows without haplotype
		
		int maxSize = 0;
		Haplotype toReturn = null;
		
		for (Haplotype haplotype: haplotypes) {
			if (haplotype.getReads().size()>maxSize) {
				toReturn = haplotype;
				maxSize = haplotype.getReads().size();
			}
		}
		
		return toReturn;
	}

	public List<CodonInfo> getCodons() {
		if (codons == null) {
			codons = SiteVariationUtils.buildCodons(getSnps());
		}
		
		return codons;
	}

	/**
	 * An empty window counts as CDS.
	 */
	public boolean isCDS() {
		for (SiteVariationInformation svi: getSnps()) {
			if (!SiteVariationInformation.Type.CDS.equals(svi.getType())) {
				return false;
			}
		}
		return true;
	}

	public Interval getInterval() {
		return new Interval(getReferenceName(), getStart(), getEnd());
	}
}
