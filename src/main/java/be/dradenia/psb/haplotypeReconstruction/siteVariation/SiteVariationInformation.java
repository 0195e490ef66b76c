/*
 * Holds read counts for one genome location: base and gap counts keyed by character, and insert
 * counts keyed by the inserted string. It also stores a CDS/IGR type, a gene name and lazily
 * created string attributes, such as the codon and codon position the loader sets for CDS sites.
 * Counts are built either by add/addInsert, which increment, or by setCount/setInsertCount, which
 * overwrite. Equality, hash and ordering all depend on the location alone.
 */
package be.dradenia.psb.haplotypeReconstruction.siteVariation;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

public class SiteVariationInformation implements Comparable<SiteVariationInformation> {
	
	/**
	 * Attribute keys read by CodonInfo and filled by SiteVariationUtils.buildFromString for CDS
	 * records.
	 */
	public static final String CDS_CODON = "codon";
	public static final String CDS_CODON_POS = "codon_pos";
	private SviLocation location;
	private Type type;
	private String geneName;
	private Map<String, String> attributes;

	public enum Type{CDS, IGR};
	
	public SviLocation getLocation() {
		return location;
	}

	public String getGenomeName() {
		return location.name;
	}

	public int getPosition() {
		return location.pos;
	}

	public String getGeneName() {
		return geneName;
	}

	public void setGeneName(String geneName) {
		this.geneName = geneName;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Keyed by base character; the loader stores T counts under both 'T' and 'U'.
	 */
	private Map<Character, MutableInt> counts = new HashMap<Character, MutableInt>();
	private Map<String, MutableInt> insert_counts = new HashMap<String, MutableInt>();
	
	public SiteVariationInformation(String genomeName, int position) {
		this(SviLocation.getInstance(genomeName, position));
	}
	
	public SiteVariationInformation(SviLocation location) {
		this.location = location;
	}
	
	public Map<String, MutableInt> getInsertCounts() {
		return insert_counts;
	}

	/**
	 * Creates a zero counter on first sight and then increments it, so the first call leaves a
	 * count of 1.
	 */
	public void addInsert(String insert) {
		MutableInt i = insert_counts.get(insert);
		if (i == null) {
			i = new MutableInt();
			insert_counts.put(insert, i);
		}
		i.increment();
	}
	
	public void add (Character nc) {
		// The assert runs only when assertions are enabled; otherwise a null key goes into the
		// HashMap.
		assert nc != null;
		MutableInt i = counts.get(nc);
		if (i == null) {
			i = new MutableInt();
			counts.put(nc, i);
		}
		i.increment();
	}

	@Override
	public String toString() {
		return location.toString();
	}

	/**
	 * Only keys matching the first letter of an entry in SequenceUtils.DNA, plus '-', are summed;
	 * any other key is left out.
	 */
	public int getTotalCounts() {
		int total = 0;
		for (String dna : SequenceUtils.DNA) {
			MutableInt c = counts.get(dna.charAt(0));
			if (c != null) {
				total += c.intValue();
			}
		}
		MutableInt c = counts.get('-');
		if (c != null) {
			total += c.intValue();
		}
		return total;
	}

	/**
	 * Sum over all inserted strings; 0 when there are none.
	 */
	public int getTotalInsertCounts() {
		int total = 0;
		for (MutableInt insertCount : insert_counts.values()) {
			total += insertCount.intValue();
		}
		return total;
	}
	
	/**
	 * The view blocks adding or removing keys, but the MutableInt values in it can still be
	 * changed.
	 */
	public Map<Character, MutableInt> getCounts() {
		return Collections.unmodifiableMap(counts);
	}	
	
	/**
	 * Replaces the counter instead of adding to it.
	 */
	public void setCount(Character nc, int i) {
		counts.put(nc, new MutableInt(i));
	}

	public void setInsertCount(String insert, int count) {
		insert_counts.put(insert, new MutableInt(count));
	}
	
	/**
	 * Ordering, equals and hashCode all use the location alone, so two records at one location
	 * with different counts compare equal.
	 */
	@Override
	public int compareTo(SiteVariationInformation o) {
		return this.getLocation().compareTo(o.getLocation());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SiteVariationInformation other = (SiteVariationInformation) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		return true;
	}

	/**
	 * Returns null both when no attribute was ever set and when the name is absent.
	 */
	public String getAttribute(String attName) {
		if (attributes == null) {
			return null;
		}
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(attName, value);
	}
}
