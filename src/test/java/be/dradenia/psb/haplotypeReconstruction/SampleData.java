package be.dradenia.psb.haplotypeReconstruction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.TextCigarCodec;

import org.apache.commons.io.FileUtils;

/**
 * Writes a small sample: reference "chr1" (REF.fasta, 3000 bp), its GFF3 with two plus-strand
 * genes (201-1199 and 1801-2499), and a coordinate-sorted BAM of 90 bp reads, one starting at each
 * position, mixing the reference haplotype with an alternative one carrying every SNP.
 */
public class SampleData {

	public static final int LENGTH = 3000;
	public static final int READ_LENGTH = 90;
	/** The alternative base at each of these positions; all lie in gene1 or gene2. */
	public static final int[] SNPS = { 301, 320, 345, 371, 902, 925, 951, 2110, 2131 };

	public static String reference() {
		Random random = new Random(7);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			sb.append("ACGT".charAt(random.nextInt(4)));
		}
		return sb.toString();
	}

	/** The base the alternative haplotype carries at a 1-based position. */
	public static char alternative(String reference, int pos) {
		char ref = reference.charAt(pos - 1);
		return ref == 'A' ? 'G' : ref == 'G' ? 'A' : ref == 'C' ? 'T' : 'C';
	}

	public static void writeReference(File dir) throws IOException {
		FileUtils.write(new File(dir, "REF.fasta"), ">chr1\n" + reference() + "\n");
		FileUtils.write(new File(dir, "REF.gff"), "##gff-version 3\n"
				+ "chr1\ttest\tgene\t201\t1199\t.\t+\t.\tID=gene1;locus_tag=G1\n"
				+ "chr1\ttest\tCDS\t201\t1199\t.\t+\t0\tID=cds1;locus_tag=G1\n"
				+ "chr1\ttest\tgene\t1801\t2499\t.\t+\t.\tID=gene2;locus_tag=G2\n"
				+ "chr1\ttest\tCDS\t1801\t2499\t.\t+\t0\tID=cds2;locus_tag=G2\n");
	}

	/**
	 * Writes NAME_sorted.bam in dir. Of every ten consecutive reads, altInTen carry the alternative
	 * haplotype.
	 */
	public static void writeBam(File dir, String name, int altInTen) {
		writeBam(dir, name, altInTen, READ_LENGTH + "M");
	}

	/** The same with every read aligned as cigar; its N and D parts skip reference bases. */
	public static void writeBam(File dir, String name, int altInTen, String cigar) {
		String reference = reference();
		char[] alternative = reference.toCharArray();
		for (int pos : SNPS) {
			alternative[pos - 1] = alternative(reference, pos);
		}
		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		header.addSequence(new SAMSequenceRecord("chr1", LENGTH));
		SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, new File(dir, name + "_sorted.bam"));
		Cigar elements = TextCigarCodec.getSingleton().decode(cigar);
		char[] qualities = new char[elements.getReadLength()];
		Arrays.fill(qualities, 'I');
		for (int start = 1; start + elements.getReferenceLength() - 1 <= LENGTH; start++) {
			SAMRecord read = new SAMRecord(header);
			read.setReadName("r" + start);
			read.setReferenceName("chr1");
			read.setAlignmentStart(start);
			read.setCigarString(cigar);
			read.setMappingQuality(60);
			String source = start % 10 < altInTen ? new String(alternative) : reference;
			StringBuilder bases = new StringBuilder();
			int pos = start - 1;
			for (CigarElement element : elements.getCigarElements()) {
				if (element.getOperator().consumesReadBases()) {
					bases.append(source, pos, pos + element.getLength());
				}
				pos += element.getOperator().consumesReferenceBases() ? element.getLength() : 0;
			}
			read.setReadString(bases.toString());
			read.setBaseQualityString(new String(qualities));
			writer.addAlignment(read);
		}
		writer.close();
	}

	/** The bases of one haplotype at the given positions, comma-separated as in the hap files. */
	public static String haplotype(boolean alternative, int... positions) {
		String reference = reference();
		StringBuilder sb = new StringBuilder();
		for (int pos : positions) {
			sb.append(sb.length() > 0 ? "," : "").append(alternative ? alternative(reference, pos) : reference.charAt(pos - 1));
		}
		return sb.toString();
	}

	/** The windows of a hap file: each "*" header's interval and positions, with its tab-split lines. */
	public static Map<String, List<String[]>> hapWindows(File file) throws IOException {
		Map<String, List<String[]>> windows = new LinkedHashMap<String, List<String[]>>();
		List<String[]> current = null;
		for (String line : FileUtils.readLines(file)) {
			if (line.startsWith("*\t")) {
				current = new ArrayList<String[]>();
				windows.put(line.substring(2), current);
			} else if (!line.isEmpty()) {
				current.add(line.split("\t"));
			}
		}
		return windows;
	}
}
