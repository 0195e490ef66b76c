/*
 * Holds one candidate haplotype of a window: its comma-separated sequence and the reads assigned
 * to it. The read count is the size of a set, so a record added twice counts once. getFrequency
 * divides that count by the value given to setTotalReads.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.samtools.SAMRecord;

import org.apache.commons.math3.util.BigReal;

public class Haplotype {

	private SlidingWindowInfo window;
	private final String sequence;
	private String[] sequenceSplit;
	private Set<SAMRecord> reads = new HashSet<SAMRecord>();
	private int totalReads;

	public Haplotype(SlidingWindowInfo window, String sequence) {
		super();
		this.window = window;
		this.sequence = sequence;
	}

	public SlidingWindowInfo getWindow() {
		return window;
	}

	public double getFrequency() {
		return new BigReal(getReadCount()).divide(new BigReal(totalReads)).doubleValue();
	}

	public String getSequence() {
		return sequence;
	}

	public String[] getSequenceSplit() {
		// Split once on first use and cached; the sequence is final, so the cache stays valid.
		if (sequenceSplit == null) {
			sequenceSplit = sequence.split(",");
		}
		return sequenceSplit;
	}

	public void setTotalReads(int totalReads) {
		this.totalReads = totalReads;
	}

	public void addRead(SAMRecord read) {
		reads.add(read);
	}

	public int getReadCount() {
		return reads.size();
	}

	public Set<SAMRecord> getReads() {
		return Collections.unmodifiableSet(reads);
	}

	@Override
	public String toString() {
		return sequence + "[" + getReadCount() + "]";
	}

}
