/*
 * Buffers per-site variation records in a size-bounded LRU map and writes an annotated line for
 * each of them to a file. When the map evicts its least recently used entry, removeLRU queues the
 * record, and the queue is flushed in batches; dumpToFile queues and removes whatever is left,
 * then flushes. Each written line gets the closest GFF3 feature, found in per-strand sorted sets
 * that the constructor builds, plus either codon or intergenic details. setSAMFileHeader adds SAM
 * sequence names as extra keys of the sequence map that the writing steps look sequences up in.
 */
package be.dradenia.psb.haplotypeReconstruction.util;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.NucleotideCompound;
import org.biojava3.core.sequence.template.SequenceView;
import org.biojava3.genome.parsers.gff.FeatureI;
import org.biojava3.genome.parsers.gff.GFF3Reader;
import org.biojava3.genome.parsers.gff.Location;

public class AnnotationAwareLRUCache<E> extends LRUMap {

	private static final long serialVersionUID = -6738658675234693192L;
	/**
	 * Evicted records are written once this many are queued.
	 */
	private static final int DUMP_FREQ = 1000000;
	private LinkedHashMap<String, DNASequence> sequences;
	private File finalFile;
	private Queue<SiteVariationInformation> toWrite = new LinkedList<SiteVariationInformation>();
	/**
	 * Gathers total plus insert counts for each record that passes through removeLRU; records
	 * flushed by dumpToFile are not added.
	 */
	SummaryStatistics counts = new SummaryStatistics();
	TreeSet posStrandFeatures = new TreeSet<FeatureI>(new StrandComparator());
	TreeSet negStrandFeatures = new TreeSet<FeatureI>(new StrandComparator());

	@SuppressWarnings({ "unchecked", "deprecation" })
	public AnnotationAwareLRUCache(File gffFile, File finalFile, LinkedHashMap<String, DNASequence> sequences, int maximumCapacity) {
		super(maximumCapacity);
		this.sequences = sequences;
		// Output is appended in batches, so a file left from an earlier run is removed first.
		if (finalFile.exists())finalFile.delete();
		this.finalFile = finalFile;
		try {
			// The GFF3 feature list is copied, each copy is filtered with StrandPredicate true or
			// false, and the result is loaded into a set ordered by StrandComparator.
			List posStrandFeatures = new LinkedList<FeatureI>(GFF3Reader.read(gffFile.getAbsolutePath()));
			List negStrandFeatures = new LinkedList<FeatureI>(posStrandFeatures);
			CollectionUtils.filter(posStrandFeatures, new StrandPredicate(true));
			CollectionUtils.filter(negStrandFeatures, new StrandPredicate(false));
			this.posStrandFeatures.addAll(posStrandFeatures);
			this.negStrandFeatures.addAll(negStrandFeatures);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void setSAMFileHeader(SAMFileHeader fileHeader) {
		for(SAMSequenceRecord ssr : fileHeader.getSequenceDictionary().getSequences()) {
			String samSN = ssr.getSequenceName();
			if(sequences.get(samSN) == null) {
				String samAS = ssr.getAssembly();
				// When the fasta map and the dictionary each hold one sequence, an unmatched name
				// is left unmapped instead of failing.
				if(sequences.size() == 1 && fileHeader.getSequenceDictionary().size() == 1)continue;
				if(sequences.get(samAS) == null) {
					// For an assembly that contains '|', the part after the last '|' is dropped
					// and the last remaining field is used; for example, a|b|c| gives c and a|b
					// gives a.
					if(samAS != null && samAS.indexOf('|') >= 0) {
						samAS = samAS.substring(0, samAS.lastIndexOf('|'));
						String[] samASsplit = samAS.split("\\|");
						samAS = samASsplit[samASsplit.length - 1]; 
					}	
					if(sequences.get(samAS) == null) {
						throw new RuntimeException("The SAMHeader have sequences not present in the fasta files: "+ ssr.getSequenceName());
					} else {
						// The SAM name becomes another key for the same DNASequence, so later
						// lookups by either name find it.
						sequences.put(samSN, sequences.get(samAS));
					}
				} else {
					sequences.put(samSN, sequences.get(samAS));
				}
			}
		}
	}

	@Override
	protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry) {
		SiteVariationInformation svi = (SiteVariationInformation) entry.getValue();
		toWrite.add(svi);
		counts.addValue(svi.getTotalCounts() + svi.getTotalInsertCounts());
		if (toWrite.size() >= DUMP_FREQ) writeToOutputFile();
		return true;
	}

	private void writeToOutputFile() {
		List<String> lines = new LinkedList<String>();
		while (!toWrite.isEmpty()) {
			SiteVariationInformation svi = toWrite.poll();
			// Records that fail QualityUtil.acceptSnp or sit at position 0 are dropped, and the
			// rest are appended in queue order.
			if (!QualityUtil.acceptSnp(svi, sequences) || svi.getPosition() == 0) continue;
			lines.add(createInfoLine(svi));
		}
		try {
			FileUtils.writeLines(finalFile, lines, true);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds tab-separated columns: genome name, position, base/count pairs in SequenceUtils.DNA
	 * order followed by a deletion count, insert sequence/count pairs, the feature's locus_tag,
	 * then the CDS or IGR details.
	 */
	private String createInfoLine(SiteVariationInformation svi) {
		StringBuilder sb = new StringBuilder();
		sb.append(svi.getGenomeName()).append("\t").append(svi.getPosition()).append("\t");
		for (String nc : SequenceUtils.DNA) {
			MutableInt ncCount = svi.getCounts().get(nc.charAt(0));
			if (ncCount != null) sb.append(nc).append("/").append(ncCount.intValue()).append(",");
		}
		MutableInt ncCount = svi.getCounts().get('-');
		if (ncCount != null) sb.append('-').append("/").append(ncCount.intValue()).append(",");
		sb.append("\t");
		for (Map.Entry<String, MutableInt> entry : svi.getInsertCounts().entrySet()) {
			sb.append(entry.getKey()).append("/").append(entry.getValue().intValue()).append(",");
		}
		sb.append("\t");
		FeatureI feature = getClosestFeature(svi);
		sb.append(feature.getAttribute("locus_tag")) .append("\t");
		Location location;
		if (feature.location().isNegative()) {
			location = Location.fromBio(svi.getPosition(), svi.getPosition(), '-');
		} else {
			location = Location.fromBio(svi.getPosition(), svi.getPosition(), '+');
		}
		// A site outside the feature is reported as IGR, with its distance to the feature and the
		// reference base at the position.
		if (feature.location().contains(location)) addCodingSequenceInformation(sb, svi, feature, location);
		else {
			DNASequence sequence = SequenceUtils.getDNASequence(sequences, svi.getGenomeName());
			sb.append(SiteVariationInformation.Type.IGR).append("\t").append(feature.location().distance(location)).append("\t")
					.append(sequence.getCompoundAt(svi.getPosition())).append("\t");
		}
		return sb.toString();
	}

	private void addCodingSequenceInformation(StringBuilder sb, SiteVariationInformation svi, FeatureI feature, Location location) {
		int start = feature.location().getBegin();
		// codonMod is the site's offset within its codon, counted from the feature begin. For
		// example, begin 100 and end 105 give (105-100-1)%3 = 1 and the codon span 104..106.
		int codonMod = (Math.abs(location.getEnd()) - Math.abs(start) - 1) % 3;
		int subSeqStart = Math.abs(location.getEnd()) - codonMod;
		int subSeqEnd = Math.abs(location.getEnd()) - codonMod + 2;
		sb.append(SiteVariationInformation.Type.CDS).append("\t").append(location.bioStrand()).append("\t");
		DNASequence sequence = SequenceUtils.getDNASequence(sequences, svi.getGenomeName());
		SequenceView<NucleotideCompound> subSeq;
		if (!location.isNegative()) {
			subSeq = sequence.getSubSequence(subSeqStart, subSeqEnd);
			sb.append(codonMod).append("\t").append(subSeq.getSequenceAsString());
		} else {
			// On the minus strand the codon is read from the complement and reversed, and the
			// offset is mirrored, so 0 becomes 2 and 2 becomes 0.
			subSeq = sequence.getComplement().getSubSequence(subSeqStart, subSeqEnd);
			sb.append(Math.abs(codonMod - 2)).append("\t").append(StringUtil.reverseString(subSeq.getSequenceAsString()));
		}

	}

	@SuppressWarnings("unchecked")
	private FeatureI getClosestFeature(SiteVariationInformation svi) {
		Location sviLocation = Location.fromBio(svi.getPosition(), svi.getPosition(), '+');
		Location sviNegLocation = Location.fromBio(svi.getPosition(), svi.getPosition(), '-');
		// TreeSet.ceiling picks the positive-strand candidate and floor picks the negative-strand
		// one, each wrapping to the set's first or last feature when it finds none. A candidate
		// that covers the site is returned at once.
		FeatureI pF = (FeatureI) posStrandFeatures.ceiling(sviLocation.getBegin());
		if (!posStrandFeatures.isEmpty() && pF == null) pF = (FeatureI) posStrandFeatures.first();
		if (pF != null && pF.location().contains(sviLocation)) return pF;
		FeatureI nF = (FeatureI) negStrandFeatures.floor(sviNegLocation.getBegin());
		if (!negStrandFeatures.isEmpty() && nF == null) nF = (FeatureI) negStrandFeatures.last();
		if (nF != null && nF.location().contains(sviNegLocation)) return nF;
		// Otherwise the nearer candidate by start coordinate wins, and a missing candidate counts
		// as Integer.MAX_VALUE; ties go to the negative strand.
		int distInPosStrand = pF != null ? Math.abs(pF.location().start() - sviLocation.end()) : Integer.MAX_VALUE;
		int distInNegStrand = nF != null ? Math.abs(nF.location().start() - sviNegLocation.start()) : Integer.MAX_VALUE;
		if (distInPosStrand < distInNegStrand) return pF;
		else return nF;
	}

	public void dumpToFile() {
		// Each entry is removed through the iterator, so the remaining records reach the queue
		// without passing through removeLRU, and one flush then writes them.
		MapIterator it = mapIterator();
		while (it.hasNext()) {
			it.next();
			SiteVariationInformation svi = (SiteVariationInformation) it.getValue();
			toWrite.add(svi);
			it.remove();
		}
		writeToOutputFile();
	}
}
