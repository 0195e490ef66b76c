/*
 * Writes and reads frequency text files. print emits a header and then one mean and weight line
 * for each FreqInfo. loadFreqAssignmentFile reads a tab-separated location-by-frequency table into
 * a SparseMatrix keyed by location and frequency value. That table's headers may be plain numbers
 * or the FreqInfo.toString form that HaplotypeFrequencyAssigner.printResults writes.
 */
package be.dradenia.psb.haplotypeReconstruction.frequency;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.util.SparseMatrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FreqFileUtils {

	/**
	 * Each entry becomes "mean: weight,", so mean 0.2 with weight 3 gives "0.2: 3.0,". The target
	 * file is overwritten.
	 */
	public static void print( File freqFile, List<FreqInfo> freqs) throws IOException {		
		StringBuilder sb = new StringBuilder();
		sb.append( "#frequency\tweight\n" );		
		for( FreqInfo f : freqs ) {
			sb.append( f.getMean() )
			.append( ": " )
			.append( f.getWeight() )
			.append(',')
			.append( '\n' );
		}
		FileUtils.write( freqFile, sb.toString() );
	}

	public static List<FreqInfo> loadFrequencies( File freqFile ) throws IOException {
		List<String> lines = FileUtils.readLines( freqFile );
		List<FreqInfo> freqs = new ArrayList<>( lines.size() - 1 );
		boolean firstLine = true;
		for( String line : lines ) {			
			if( !firstLine )
				throw new RuntimeException( "Review split format before continue [Fix]" );
			//NOT PROCESSED
			firstLine = false;			
		}
		return freqs;
	}

	public static SparseMatrix<SviLocation, Double, String> loadFreqAssignmentFile( File file ) throws IOException {
		SparseMatrix<SviLocation, Double, String> matrix = new SparseMatrix<>();
		List<String> lines = FileUtils.readLines( file );
		Iterator<String> it = lines.iterator();
		// The first line is the header, and an empty file makes it.next throw
		// NoSuchElementException. The header's first column labels the location column and is
		// skipped.
		String[] header = it.next().split( "\t" );
		double[] colums = new double[header.length-1];
		for( int i = 0; i < colums.length; i++ ) {
			String h = header[i+1];
			try {
				colums[i] = Double.parseDouble( h );
			} catch( NumberFormatException e ) {
				// A header that is not a plain number is read as FreqInfo.toString output.
				// Removing the 7-character "[Freq: " prefix and the closing bracket from "[Freq:
				// 0.25]" leaves "0.25".
				String freq_str = h.substring( 7, h.length() - 1 );
				colums[i] = Double.parseDouble( freq_str );
			}
		}
		while( it.hasNext() ) {
			String[] row = it.next().split( "\t" );
			// Row labels read name:pos, and the pos part must parse as an int.
			String[] loc_str = row[0].split(":");
			SviLocation loc = SviLocation.getInstance( loc_str[0], Integer.parseInt( loc_str[1]) );
			for( int i = 0; i + 1 < row.length; i++ ) {
				// Blank cells are left out, so the matrix holds only assigned cells. Cell i+1 of a
				// row belongs to header column i.
				if( StringUtils.isNotBlank( row[i + 1] ) )
					matrix.put( loc, colums[i], row[i+1] );
			}			
		}
		return matrix;
	}
}
