/*
 * Holds process-wide static settings and data for haplotype reconstruction. Scalar options are
 * read from JVM system properties once, when the class loads. The substitution matrix and the site
 * variation map are filled by init, and the sequence map by loadSequences. CNV and loci intervals
 * are parsed lazily from the files named by cnv and loci, and stay cached until setCnv or setLoci
 * replaces the path. Callers read these fields directly, so init and loadSequences must run before
 * code reads myBlosum, snps or sequences.
 */
package be.dradenia.psb.haplotypeReconstruction;

import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SubstitutionMatrixSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.picard.util.Interval;

import org.apache.commons.io.FileUtils;
import org.biojava3.alignment.SimpleSubstitutionMatrix;
import org.biojava3.alignment.template.SubstitutionMatrix;
import org.biojava3.core.sequence.DNASequence;
import org.biojava3.core.sequence.compound.AminoAcidCompound;
import org.biojava3.core.sequence.compound.AminoAcidCompoundSet;
import org.biojava3.core.sequence.io.FastaReaderHelper;

public class SharedInfo {
	public static final String FILTERING_METHOD			= System.getProperty( "filtering" );
	public static final boolean	PRINT_HAPLOTYPE_CHANGE	= getPropertyBoolean( "printChangesInTimeByHaplotype", false );

	
	/**
	 * The value is parsed as an int and then widened to double, so a value such as 90.5 throws
	 * NumberFormatException during class initialisation.
	 */
	public static double READ_LENGHT = getPropertyInt( "readlenght", 90);
	public static boolean reconstructFromExtention = getPropertyBoolean("reconstructFromExtention", true);

	public static String cnv					= System.getProperty( "cnv" );
	public static String loci				= System.getProperty( "loci" );

	/**
	 * Stays null until init is given a non-null snp file.
	 */
	public static Map<SviLocation, SiteVariationInformation> snps;
	public static SubstitutionMatrix<AminoAcidCompound>	myBlosum;

	public static List<Interval> cnvIntervals;
	public static List<Interval>		lociIntervals;
	/**
	 * Set by loadSequences, which also returns this same map instance to its caller.
	 */
	public static LinkedHashMap<String,DNASequence> sequences;
	public static boolean					lookForCnvFiles;

	public static int 				current_coverage;
	public static String 			current_freq;
	public static int				current_rep;

	/**
	 * Clearing the cache makes the next getCnvIntervals call parse the new file; a null path then
	 * yields an empty list.
	 */
	public static void setCnv(String cnv) {
		SharedInfo.cnv = cnv;
		SharedInfo.cnvIntervals = null;
	}
	
	
	/**
	 * Resets the cache the same way setCnv does, here for getLociIntervals.
	 */
	public static void setLoci(String loci) {
		SharedInfo.loci = loci;
		SharedInfo.lociIntervals = null;
	}
	
	public static void setLookForCnvFiles(boolean lookForCnvFiles) {
		SharedInfo.lookForCnvFiles = lookForCnvFiles;
	}
	
	public static boolean isLookForCnvFiles() {
		return lookForCnvFiles;
	}
	
	/**
	 * Either file may be null, which leaves the matching field unchanged. The matrix read from
	 * blosumFile is replaced by whatever SubstitutionMatrixSelector returns for it, so myBlosum
	 * holds that result, not the matrix as read.
	 */
	public static void init(File snpChangeInfoFile, File blosumFile) throws IOException {
		if( blosumFile != null ) {
			SharedInfo.myBlosum = new SimpleSubstitutionMatrix<AminoAcidCompound>( AminoAcidCompoundSet.getAminoAcidCompoundSet(), new InputStreamReader( new FileInputStream( blosumFile ) ), "myBlosum" );
			SharedInfo.myBlosum = new SubstitutionMatrixSelector().getSubstitutionMatrix( SharedInfo.myBlosum );
		}
		
		if( snpChangeInfoFile != null )			
			snps = SiteVariationUtils.loadFromFile(snpChangeInfoFile);
	}
	
	/**
	 * Each line must read name:start-end, so "chr1:100-200" gives Interval("chr1", 100, 200). The
	 * name ends at the first ':' and the start ends at the first '-'. A line lacking either
	 * character, a blank line included, throws from substring or parseInt.
	 */
	public static List<Interval> getCnvIntervals() {
		if( cnvIntervals == null ) {
			if( cnv != null ) {
				// Filled aside and cached only once the whole file is read, so a failed read is
				// not cached.
				List<Interval> intervals = new LinkedList<Interval>();
				File file = new File( cnv );
				if( !file.exists() )
					throw new RuntimeException( "CNV file \"" + cnv + "\" does not exist." );
				List<String> intervals_str;
				try {
					intervals_str = FileUtils.readLines( file );
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				for( String s : intervals_str ) {
					s = s.trim();
					String seq = s.substring( 0, s.indexOf( ':' ) );
					int start = Integer.parseInt( s.substring( s.indexOf( ':' ) + 1, s.indexOf( '-' ) ) );
					int end = Integer.parseInt( s.substring( s.indexOf( '-' ) + 1, s.length() ) );
					intervals.add( new Interval( seq, start, end ) );
				}
				cnvIntervals = intervals;
			} else {
				// With no path the result is an empty list, cached so later calls get the same
				// instance instead of null.
				cnvIntervals = new ArrayList<Interval>( 0 );
			}
		}
		return cnvIntervals;
	}
	
	/**
	 * Parses the loci file exactly as getCnvIntervals parses the CNV file, with the same line
	 * format and the same failures.
	 */
	public static List<Interval> getLociIntervals() {
		if( lociIntervals == null ) {
			if( loci != null ) {
				// Filled aside and cached only once the whole file is read, so a failed read is
				// not cached.
				List<Interval> intervals = new LinkedList<Interval>();
				File file = new File( loci );
				if( !file.exists() )
					throw new RuntimeException( "LOCI file \"" + loci + "\" does not exist." );
				List<String> intervals_str;
				try {
					intervals_str = FileUtils.readLines( file );
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				for( String s : intervals_str ) {
					s = s.trim();
					String seq = s.substring( 0, s.indexOf( ':' ) );
					int start = Integer.parseInt( s.substring( s.indexOf( ':' ) + 1, s.indexOf( '-' ) ) );
					int end = Integer.parseInt( s.substring( s.indexOf( '-' ) + 1, s.length() ) );
					intervals.add( new Interval( seq, start, end ) );
				}
				lociIntervals = intervals;
			} else {
				lociIntervals = new ArrayList<Interval>( 0 );
			}
		}
		return lociIntervals;
	}

	private static long[] toLongArray(String prop) {
		String[] items = prop.split(",");
		long[] results = new long[items.length];
		for (int i = 0; i < items.length; i++)
			results[i] = Long.parseLong(items[i]);
		return results;
	}
	
	
	private static String getProperty(String pname, String _default) {
		String property    = System.getProperty(pname);
		return property != null ? property : _default;
	}
	/**
	 * Integer.parseInt throws for a value that is present but not numeric; the default applies
	 * only when the property is absent.
	 */
	public static int getPropertyInt(String pname, int _default) {
		String property    = System.getProperty(pname);
		return property != null ? Integer.parseInt( property ) : _default;
	}
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so another present value
	 * such as "yes" gives false, not the default.
	 */
	public static boolean getPropertyBoolean(String pname, boolean _default) {
		String property    = System.getProperty(pname);
		return property != null ? Boolean.parseBoolean( property ) : _default;
	}


	/**
	 * Always returns clustering; no property or field selects another mode.
	 */
	public static HaplotypeReconstruction.WindowProcess getWindowProcess() {
		return HaplotypeReconstruction.WindowProcess.clustering;
	}

	/**
	 * Reads the FASTA file with FastaReaderHelper and stores the map in sequences, replacing any
	 * earlier map.
	 */
	public static LinkedHashMap<String, DNASequence> loadSequences( File inputFastaFile ) throws Exception {
		SharedInfo.sequences = FastaReaderHelper.readFastaDNASequence( inputFastaFile );		
		return SharedInfo.sequences;
	}

}
