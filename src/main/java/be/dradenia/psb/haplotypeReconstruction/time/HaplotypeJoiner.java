/*
 * Links haplotypes across successive time points into an ancestry table. join loads the reference
 * sequences into SharedInfo, then reads each time-point file in list order as a matrix of location
 * rows, frequency columns and allele strings. The matrix just read is kept as the parent set for
 * the next file. Each child column is linked to its best-matching parent column, and every link
 * line goes into one buffer that is written to the link file after the last time point.
 */
package be.dradenia.psb.haplotypeReconstruction.time;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.frequency.FreqFileUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class HaplotypeJoiner {

	private File referenceFile;
	private List<File> hapFiles;
	private File outputFileFasta;
	private File outputFileCmap;

	public HaplotypeJoiner(File referenceFile, List<File> evolvingHaplotypeFiles, File outputFile) {
		this.referenceFile = referenceFile;
		this.hapFiles = evolvingHaplotypeFiles;
		this.outputFileFasta = outputFile;
		// The link file sits next to the fasta output, e.g. out.fasta gives out.txt and out gives
		// out.txt.
		this.outputFileCmap = new File(outputFileFasta.getPath().replaceFirst("(\\.fasta)?$", ".txt"));
	}

	@SuppressWarnings("unchecked")
	public void join() throws Exception {
		// Reference bases looked up below come from SharedInfo.sequences, so the reference must be
		// loaded before any time point is compared.
		SharedInfo.loadSequences(referenceFile);
		SparseMatrix<SviLocation, Double, String> results_parentTP_ = null;
		StringBuilder cmap = new StringBuilder();
		int tp = 0;
		for (File timePointFile : hapFiles) {
			SparseMatrix<SviLocation, Double, String> results_TP_ = FreqFileUtils.loadFreqAssignmentFile(timePointFile);
			// The first file has no parent matrix, so each of its columns is linked to REF under
			// the label TP0_<frequency>.
			if (results_parentTP_ == null) {
				for (Double col : results_TP_.getColumnList()) {
					cmap.append("REF").append("\t").append("evolved into").append("\t").append("TP" + tp + "_" + col).append('\n');
				}
			} else {
				Multimap<Double, Double> evolution = LinkedListMultimap.create();
				// assign each child haplotype to the parent sharing the highest rate of non-reference alleles
				for (Double childFreq : results_TP_.getColumnList()) {
					// Starting from null makes the first parent the default. A later parent
					// replaces it only with a strictly higher rate, so on a tie the earlier column
					// is kept.
					Double mostSimilarParent = null;
					double maxSimiliratyRate = 0.0;
					for (Double parentFreq : results_parentTP_.getColumnList()) {
						double similarities = 0.0;
						double size = 0.0;
						// Only locations where the parent carries a non-reference allele are
						// counted, and a child allele equal to the reference drops the location. A
						// null child allele still adds to size but never matches. For example, 4
						// counted locations with 3 matches give a rate of 0.75.
						for (SviLocation loc : results_parentTP_.getRowList()) {
							String ref = SharedInfo.sequences.get(loc.name).getCompoundAt(loc.pos).getBase();
							String parentHap = results_parentTP_.get(loc, parentFreq);
							if (parentHap == null || ref.equalsIgnoreCase(parentHap)) continue;
							String currentHap = results_TP_.get(loc, childFreq);
							if (ref.equalsIgnoreCase(currentHap)) continue;
							if (parentHap.equalsIgnoreCase(currentHap)) similarities++;
							size++;
						}
						// A parent with no counted location shares nothing, rather than NaN.
						double similarityRate = size > 0 ? similarities / size : 0;
						if (mostSimilarParent == null || maxSimiliratyRate < similarityRate) {
							mostSimilarParent = parentFreq;
							maxSimiliratyRate = similarityRate;
						}
					}
					// LinkedListMultimap keeps parents in the order their first child was
					// assigned, and that order is the order of the per-parent reports below.
					evolution.put(mostSimilarParent, childFreq);
					cmap.append("TP" + (tp - 1) + "_" + mostSimilarParent)
							.append("\t").append("evolved into").append("\t")
							.append("TP" + tp + "_" + childFreq).append('\n');

				}
				// With PRINT_HAPLOTYPE_CHANGE set, one table per parent is written next to the
				// fasta output; for example, out.fasta with parent 0.3 of time point TP1 gives
				// out_TP1_0.3.txt. Its rows are the child matrix's locations in TreeSet order.
				if (SharedInfo.PRINT_HAPLOTYPE_CHANGE) {
					TreeSet<SviLocation> all_locations = new TreeSet<SviLocation>();
					all_locations.addAll(results_TP_.getRowList());
					for (Double parent : evolution.keySet()) {
						StringBuilder sb = new StringBuilder().append("loc").append('\t').append("parent_").append(parent);
						for (Double child : evolution.get(parent)) {
							sb.append('\t').append("child_").append(child);
						}
						for (SviLocation loc : all_locations) {
							sb.append('\n').append(loc.toString());
							String parentHap = results_parentTP_.get(loc, parent);
							char parentRepresentation = getRepresentation(parentHap);
							sb.append('\t').append(parentRepresentation);
							boolean atLeastOneMutation = false;
							for (Double child : evolution.get(parent)) {
								String childHap = results_TP_.get(loc, child);
								char childRepresentation = getRepresentation(childHap);
								sb.append('\t').append(childRepresentation);
								if(parentRepresentation == ' ' && childRepresentation == 'M')
									atLeastOneMutation = true;
							}
							boolean childrenMutationPresentInOtherParents = false;
							for (Double otherParent : evolution.keySet()) {
								if(otherParent == parent)continue;
								String otherParentHap = results_parentTP_.get(loc, otherParent);
								if (StringUtils.isBlank(otherParentHap)) continue;
								for (Double child : evolution.get(parent)) {
									String childHap = results_TP_.get(loc, child);
									if(otherParentHap.equals(childHap))
										childrenMutationPresentInOtherParents = true;
								}
							}
							// A location is flagged when the parent has no allele there while some
							// child has an uppercase allele, and another parent holds a non-blank
							// allele exactly equal to one of this parent's children's alleles;
							// every other location gets NoProblem.
							if (atLeastOneMutation && childrenMutationPresentInOtherParents)
								sb.append('\t').append("PosibleProblem");
							else
								sb.append('\t').append("NoProblem");

						}
						String str = outputFileFasta.getPath().replaceFirst("(\\.fasta)?$",
						"_TP" + (tp - 1) + "_" + parent + ".txt");
						FileUtils.write(new File(str), sb);
					}
				}
				// locations where all children of a parent share the same new, non-reference mutation
				for (Double parentFreq : evolution.keySet()) {
					List<SviLocation> important = new ArrayList<SviLocation>();
					for (SviLocation loc : results_TP_.getRowList()) {
						String ref = SharedInfo.sequences.get(loc.name).getCompoundAt(loc.pos).getBase();
						String parentHap = results_parentTP_.get(loc, parentFreq);
						boolean accept = true;
						String lastChildMut = null;
						for (double childFreq : evolution.get(parentFreq)) {
							String currentHap = results_TP_.get(loc, childFreq);
							// Blank child alleles are ignored, so a location where every child is
							// blank is still accepted. Otherwise each child allele must differ
							// from the parent's allele and from the reference, and must equal
							// every earlier child's allele.
							if (StringUtils.isBlank(currentHap)) continue;
							if (StringUtils.equalsIgnoreCase(parentHap, currentHap)) {
								accept = false;
								break;
							}
							if (StringUtils.equalsIgnoreCase(ref, currentHap)) {
								accept = false;
								break;
							}
							if (lastChildMut != null && !StringUtils.equalsIgnoreCase(lastChildMut, currentHap)) {
								accept = false;
								break;
							}
							if (currentHap != null) lastChildMut = currentHap;
						}
						if (accept) important.add(loc);
					}
					// The list is written to the link file, as a # line, only when the
					// printImportantMutations property is true.
					if(SharedInfo.getPropertyBoolean("printImportantMutations", false))
						cmap.append("#impotant mutations for TP" + (tp - 1) + "_" + parentFreq
								+ " children: " + important).append('\n');
				}
			}
			for (Double childFreq : results_TP_.getColumnList()) {
				double maxSimiliratyRate = 0;
				Double mostSimilarBrother = null;
				for (Double otherBrotherFreq : results_TP_.getColumnList()) {
					if (childFreq.equals(otherBrotherFreq)) continue;
					double similarities = 0;
					double size = 0;
					for (SviLocation loc : results_TP_.getRowList()) {
						String ref = SharedInfo.sequences.get(loc.name).getCompoundAt(loc.pos).getBase();
						String brotherHap = results_TP_.get(loc, otherBrotherFreq);
						if (brotherHap == null || ref.equalsIgnoreCase(brotherHap)) continue;
						String currentHap = results_TP_.get(loc, childFreq);
						if (ref.equalsIgnoreCase(currentHap)) continue;
						if (brotherHap.equalsIgnoreCase(currentHap)) similarities++;
						size++;
					}
					double similarityRate = similarities;
					if (mostSimilarBrother == null || maxSimiliratyRate < similarityRate) {
						mostSimilarBrother = otherBrotherFreq;
						maxSimiliratyRate = similarityRate;
					}
				}
			}
			// The current matrix becomes the parent of the next file and tp advances, so link
			// labels carry the list index of each file.
			results_parentTP_ = results_TP_;
			tp++;
		}
		System.out.println();
		FileUtils.write(outputFileCmap, cmap);
	}

	/**
	 * Encodes an allele for the change table: null becomes a space, a non-empty string equal to
	 * its uppercase form becomes M, an empty string becomes 0 and anything else becomes n. For
	 * example, "A" gives M and "a" gives n.
	 */
	private char getRepresentation(String hap) {
		if (hap == null) return ' ';
		if (!hap.isEmpty() && hap.equals(hap.toUpperCase())) return 'M';
		return (StringUtils.isEmpty(hap)) ? '0' : 'n';
	}

}
