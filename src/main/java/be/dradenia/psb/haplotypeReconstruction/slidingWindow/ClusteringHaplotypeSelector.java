/*
 * Spreads each read of a sliding window over the window's haplotypes that agree with it, then
 * hands the per-haplotype totals to HapFileUtil for output. select rebuilds the support map and
 * fills it. printResults only formats that map, so it must run after select. A read field of "="
 * matches any haplotype value at that position.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;
import be.dradenia.psb.haplotypeReconstruction.util.hapfile.HapFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMRecord;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.AminoAcidCompound;

public class ClusteringHaplotypeSelector {

	SlidingWindowInfo currentWindow;
	DNASequence sequence;
	File outputFile;
	Map<Haplotype, MutableDouble> readsSupport;

	SubstitutionMatrix<AminoAcidCompound> substitutionMatrix;

	public ClusteringHaplotypeSelector(SlidingWindowInfo currentWindow, DNASequence dnaSequence,
			SubstitutionMatrix<AminoAcidCompound> substitutionMatrix, File outputFile)
			throws FileNotFoundException {
		super();
		this.currentWindow = currentWindow;
		this.sequence = dnaSequence;
		this.substitutionMatrix = substitutionMatrix;
		this.outputFile = outputFile;

	}

	public void select() {
		// The map is rebuilt on every call, so repeated select calls do not add up.
		initReadSupport();
		for (SAMRecord read : currentWindow.getTouchingWindowReads()) {
			String hap = SequenceUtils.buildHaplotypeSeq(currentWindow, read);

			final String[] haplotypeSeq = hap.split(",");
			List<Haplotype> supportedHaplotypes = new LinkedList<Haplotype>();
			double mass = 0;
			for (Haplotype h : currentWindow.getHaplotypes()) {
				boolean support = true;
				// Stops at the first field that differs, comparing by index against the
				// haplotype's comma-split fields.
				for (int i = 0; support && i < haplotypeSeq.length; i++) {
					if (!"=".equals(haplotypeSeq[i]) && !haplotypeSeq[i].equals(h.getSequenceSplit()[i])) {
						support = false;
					}
				}
				if (support) {
					supportedHaplotypes.add(h);
					// Each read adds one unit in total, split in proportion to the read counts of
					// the matching haplotypes: matches with 3 and 1 reads get 0.75 and 0.25.
					mass += h.getReadCount();

				}

			}
			for (Haplotype h : supportedHaplotypes) {
				readsSupport.get(h).add(h.getReadCount() / mass);
			}

		}
	}

	private void initReadSupport() {
		readsSupport = new HashMap<Haplotype, MutableDouble>();
		for (Haplotype h : currentWindow.getHaplotypes()) {
			readsSupport.put(h, new MutableDouble());
		}

	}

	public void printResults(List<String> toPrint) throws IOException {

		// Windows without SNPs, and windows whose formatted text is blank, add nothing to toPrint.
		if (currentWindow.getSnps().isEmpty()) {
			return;
		}
		String window = HapFileUtil.clusteringToString(readsSupport, currentWindow);
		if (StringUtils.isBlank(window)) {
			return;
		}
		toPrint.add(window);

	}
}
