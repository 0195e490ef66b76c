/*
 * Groups up to three site-variation records into one codon, remembering the first and last
 * position added. isSameCodon decides whether a record may join. An IGR record joins only an empty
 * group. A CDS record joins when its genomic distance to each held record equals its distance in
 * codon position. SiteVariationUtils.buildCodons feeds records in order and starts a new group
 * whenever this check fails.
 */
package be.dradenia.psb.haplotypeReconstruction.siteVariation;

import java.util.ArrayList;
import java.util.List;

public class CodonInfo {

	private Integer firstPos;
	private Integer lastPos;
	/**
	 * Records in insertion order; add caps the list at three.
	 */
	List<SiteVariationInformation> snps = new ArrayList<SiteVariationInformation>(3);
	
	public List<SiteVariationInformation> getSnps() {
		return snps;
	}

	/**
	 * Example: a held record at 100 with codon_pos 1 accepts one at 102 with codon_pos 3 (2 = 3 -
	 * 1) but rejects one at 105 with codon_pos 3. A non-empty group that is not CDS accepts
	 * nothing. A missing or non-numeric codon_pos on the new record is rethrown as a
	 * RuntimeException.
	 */
	boolean isSameCodon(SiteVariationInformation newsvi) {
		if (newsvi == null) {
			return false;
		}
		if (SiteVariationInformation.Type.IGR.equals(newsvi.getType())) {
			return snps.isEmpty();
		}
		if (!snps.isEmpty() && !isCDS()) {
			return false;
		}
		boolean toReturn = true;
		
		int newsviCodonPos;
		try {
			newsviCodonPos = Integer.valueOf(newsvi.getAttribute(SiteVariationInformation.CDS_CODON_POS));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		for (SiteVariationInformation svi : snps) {
			int codonPos = Integer.valueOf(svi.getAttribute(SiteVariationInformation.CDS_CODON_POS));
			if (newsvi.getPosition() - svi.getPosition() != newsviCodonPos - codonPos) {
				toReturn = false;
			}
		}
		return toReturn;
	}

	/**
	 * firstPos and lastPos are null until add is called, and unboxing null throws, so call these
	 * only on a non-empty group.
	 */
	public int getFirstPos() {
		return firstPos;
	}
	
	public int getLastPos() {
		return lastPos;
	}

	/**
	 * Prefix followed by positions joined with '_': prefix "c" with positions 100 and 102 gives
	 * "c100_102".
	 */
	public String getName(String prefix) {
		StringBuilder sb = new StringBuilder(prefix); 
		boolean first = true;
		for (SiteVariationInformation svi : snps) {
			if (!first) {
				sb.append("_");
			}
			first = false;
			sb.append(svi.getPosition());
		}
		
		return sb.toString();
	}

	public void add(SiteVariationInformation svi) {
		// A fourth record throws.
		if (this.snps.size() >= 3) {
			throw new RuntimeException();
		}
		if (firstPos == null) {
			firstPos = svi.getPosition();
		}
		this.snps.add(svi);
		this.lastPos = svi.getPosition();
	}

	public int size() {
		return snps.size();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (SiteVariationInformation svi : snps) {
			sb.append(svi.getPosition()).append(" ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * False for an empty group or when any record is IGR.
	 */
	public boolean isCDS() {
		if (snps.isEmpty()) {
			return false;
		}
		for (SiteVariationInformation svi : snps) {
			if (SiteVariationInformation.Type.IGR.equals(svi.getType())) {
				return false;
			}
		}
		return true;
	}

	public char[] getCodon() {
		if (snps.isEmpty()) {
			return null;
		}
		// The codon comes from the first record only, with every T turned into U; an empty group
		// returns null.
		return snps.get(0).getAttribute(SiteVariationInformation.CDS_CODON).replaceAll("T", "U").toCharArray();
	}

	public int[] getCodonPos() {
		int[] codonPos = new int[size()];
		for (int i = 0; i < this.size(); i++) {
			SiteVariationInformation svi = snps.get(i);
			int cp = Integer.valueOf(svi.getAttribute(SiteVariationInformation.CDS_CODON_POS));
			codonPos[i] = cp;
		}
		return codonPos;
	}
	
}
