/*
 * Builds per-site base tallies from a sorted BAM file: each accepted read is walked along its
 * CIGAR, and every aligned base, deleted base or insertion is added to a SiteVariationInformation
 * record for its reference position. Records live in an AnnotationAwareLRUCache keyed by
 * "name:pos". The constructor builds that cache from the GFF file, the output file and the
 * sequences SharedInfo loads from the FASTA file. countChanges sets the BAM header on the cache
 * before any record is added and ends by dumping the cache to the output file.
 */
package be.dradenia.psb.haplotypeReconstruction.siteVariation;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.util.AnnotationAwareLRUCache;
import be.dradenia.psb.haplotypeReconstruction.util.QualityUtil;

import java.io.File;
import java.util.List;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.apache.commons.io.FileUtils;

/**
 * Input: Sorted bam file. 
 * Output: Returns information about the SNP changes in the provided bam file 
 * regarding the site position.
 */
public class SnpChangeCounter
{
	/**
	 * Opened only inside countChanges, so each call reads the BAM from its first record.
	 */
	private File inputSortedBamFile;
	private AnnotationAwareLRUCache siteInfo;	
	
	public SnpChangeCounter(File inputFastaFile, File inputSortedBamFile, File gffFile, File outputFile)
	{
		this.inputSortedBamFile = inputSortedBamFile;
		try {			
			List<String> fastaLines = FileUtils.readLines(inputFastaFile);
			StringBuilder seq = new StringBuilder();
			boolean first = true;
			for (String line : fastaLines) {
				if (first) {
					first = false;
					continue;
				}					
				seq.append(line);			
			}		
			// SharedInfo.sequences, filled here, is passed to the cache below, so this load has to
			// come first.
			SharedInfo.loadSequences(inputFastaFile);			
		} catch (Exception e) {
			// Any failure reading or loading the FASTA file surfaces as an unchecked exception
			// from the constructor.
			throw new RuntimeException(e);
		}
				
		siteInfo = new AnnotationAwareLRUCache(gffFile, outputFile, SharedInfo.sequences, 5000);
	}

	/**
	 * Counts changes based on CIGAR string
	 */
	public void countChanges()
	{		
		SAMFileReader inputBam = new SAMFileReader(inputSortedBamFile);
		// LENIENT lets records that fail validation be read anyway instead of stopping the loop.
		inputBam.setValidationStringency(SAMFileReader.ValidationStringency.LENIENT);
		siteInfo.setSAMFileHeader(inputBam.getFileHeader());
		for (SAMRecord samRecord : inputBam)
		{
			// A read is skipped when either QualityUtil check fails; the same interval check is
			// applied again to each reference position in processCigar.
			if (!QualityUtil.isInAllowedIntervals(samRecord) || 
					!QualityUtil.isAcceptableRead(samRecord)) continue;
			processCigar(samRecord);			
		}
		System.out.println("dumping cache...");
		// Records are written only once every read has been counted, and the reader is closed
		// after that.
		siteInfo.dumpToFile();
		inputBam.close();				
		System.out.println("done.");
	}
		
	private void processCigar(SAMRecord samRecord)
	{
		Cigar cigar = samRecord.getCigar();
		// positionInRead indexes the read string from 0 while positionInRef starts at the
		// alignment start, and each operator moves one or both. Example: 2S3M1I2M at start 100
		// puts read bases 2 to 4 at 100 to 102, inserted base 5 on 102, and bases 6 to 7 at 103 to
		// 104.
		int positionInRead = 0;
		int positionInRef = samRecord.getAlignmentStart();
		String read_str = samRecord.getReadString();
		for (CigarElement ce : cigar.getCigarElements())
		{
			// M, = and X consume a base of the read and of the reference alike.
			if (ce.getOperator().consumesReadBases() && ce.getOperator().consumesReferenceBases())
			{
				for (int i = 0; i < ce.getLength(); i++)
				{
					SviLocation loc = SviLocation.getInstance(samRecord.getReferenceName(), positionInRef);
					if (QualityUtil.isInAllowedIntervals(loc))
					{
						SiteVariationInformation svi = getAndAddSVI(loc);
						char base = read_str.charAt(positionInRead);
						svi.add(base);
					}
					positionInRead++;
					positionInRef++;
				}
			}
			else if (ce.getOperator().equals(CigarOperator.I))
			{
				int toPos = positionInRead + ce.getLength();
				String insert = read_str.substring(positionInRead, toPos);
				// An insertion has no reference position of its own, so it is attached to the last
				// aligned reference base and the reference offset does not move.
				SviLocation loc = SviLocation.getInstance(samRecord.getReferenceName(), positionInRef - 1);
				if (QualityUtil.isInAllowedIntervals(loc))
				{
					SiteVariationInformation svi = getAndAddSVI(loc);
					svi.addInsert(insert);
				}
				positionInRead += ce.getLength();
			}
			else if (ce.getOperator().equals(CigarOperator.D))
			{				
				for (int i = 0; i < ce.getLength(); i++)
				{
					SviLocation loc = SviLocation.getInstance(samRecord.getReferenceName(), positionInRef);
					if (QualityUtil.isInAllowedIntervals(loc))
					{
						SiteVariationInformation svi = getAndAddSVI(loc);
						// A deletion counts '-' as the base at each deleted reference position
						// while the read offset stays put.
						svi.add('-');
					}
					positionInRef++;
				}
			}
			else if (ce.getOperator().equals(CigarOperator.N))
			{
				// A skipped region, such as an intron, has no read bases and no counts.
				positionInRef += ce.getLength();
			}
			else if (ce.getOperator().equals(CigarOperator.H))
			{
				// Hard-clipped bases are not in the read string, so neither offset moves.
				continue;
			}
			else {
				// Soft-clipped bases, for example, are in the read string but not aligned, so only
				// the read offset moves.
				positionInRead += ce.getLength();
			}
		}
	}
		
	/**
	 * Returns the record for loc, creating and caching an empty one on first use so later bases at
	 * the same position add to it.
	 */
	private SiteVariationInformation getAndAddSVI(SviLocation loc)
	{
		String key = getSviKey(loc);
		SiteVariationInformation svi = (SiteVariationInformation)siteInfo.get(key);
		if (svi == null) {
			svi = new SiteVariationInformation(loc);
			siteInfo.put(key, svi);
		}
		return svi;
	}	 	
	
	/**
	 * For example, name chr1 and position 100 give "chr1:100", the key used for the cache.
	 */
	public static String getSviKey(SviLocation loc) {
		return loc.name + ":" + loc.pos;
	}
}
