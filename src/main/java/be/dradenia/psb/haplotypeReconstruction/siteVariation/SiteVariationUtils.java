/*
 * Parses tab-separated site-variation lines into records keyed by location and groups records into
 * codons. loadFromFile passes every line to buildFromString; a later line at the same location
 * replaces the earlier record. buildCodonInfo sorts the requested positions, keeps those with a
 * record, and hands them to buildCodons, which groups consecutive records with
 * CodonInfo.isSameCodon.
 */
package be.dradenia.psb.haplotypeReconstruction.siteVariation;

import be.dradenia.psb.haplotypeReconstruction.SviLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

public class SiteVariationUtils {
	
	/**
	 * RNA base letters, with U standing where DNA has T.
	 */
	public static final Character[] RNA = {'A', 'C', 'G', 'U'};
	
	
	/**
	 * On a bad line the line is printed, the iterator is closed and the exception rethrown; an
	 * empty file gives an empty map.
	 */
	public static Map<SviLocation, SiteVariationInformation> loadFromFile(File snpChangeInfoFile) throws IOException, FileNotFoundException {
		LineIterator lines = IOUtils.lineIterator(new FileInputStream(snpChangeInfoFile), Charset.defaultCharset());
		
		Map<SviLocation, SiteVariationInformation> snps = new HashMap<SviLocation, SiteVariationInformation>();
		while (lines.hasNext()) {
			String snpsChange = lines.next();
			
			try {
				SiteVariationInformation svi = buildFromString(snpsChange);
				
				snps.put(svi.getLocation(), svi);
			} catch (RuntimeException e) {
				System.out.println(snpsChange);
				LineIterator.closeQuietly(lines);
				throw e;
			}
		}
		LineIterator.closeQuietly(lines);
		return snps;
	}
	
	
	/**
	 * Columns: 0 genome, 1 position, 2 base counts, 3 insert counts, 4 gene name, 5 type (must be
	 * CDS or IGR, else valueOf throws), 6 ignored, then codon position and codon for CDS only.
	 * Counts "A/10,T/3" split on '/' and ',' into [A,10,T,3], giving A=10, T=3 and U=3. Too few
	 * columns throws ArrayIndexOutOfBoundsException.
	 */
	public static SiteVariationInformation buildFromString(String snpsChange) {
		String[] data = snpsChange.split("\t");
		int arg = 0;
		SiteVariationInformation svi = new SiteVariationInformation(data[arg++], Integer.parseInt(data[arg++]));
		{ // counts
			
			String counts_data = data[arg++];
			if (StringUtils.isNotBlank(counts_data)) {
				String[] counts = counts_data.split("[/,]");
				for (int i = 0; i < counts.length; i+=2) {
					char base = counts[i].charAt(0);
					svi.setCount(base, Integer.parseInt(counts[i+1]));
					if (base == 'T') {// T counts are also stored under 'U'
						svi.setCount('U', Integer.parseInt(counts[i+1]));
					}
				}
			}
		}
		{ // insert counts
			
			String insertsData = data[arg++];
			if (StringUtils.isNotBlank(insertsData)) {
				String[] inserts = insertsData.split("[/,]");
				for (int i = 0; i < inserts.length; i+=2) {
					svi.setInsertCount(inserts[i], Integer.parseInt(inserts[i+1]));
				}
			}
		}
		svi.setGeneName(data[arg++]);
		svi.setType(SiteVariationInformation.Type.valueOf(data[arg++]));
		// Column 6 is skipped.
		arg++;
		if (SiteVariationInformation.Type.CDS.equals(svi.getType())) {
			svi.setAttribute(SiteVariationInformation.CDS_CODON_POS, data[arg++]);
			svi.setAttribute(SiteVariationInformation.CDS_CODON, data[arg++]);
		}
		
		return svi;
	}

	
	public static List<CodonInfo> buildCodonInfo(
			Map<SviLocation, SiteVariationInformation> snps,
			Collection<SviLocation> positions) {
		// The TreeSet sorts by SviLocation order and drops duplicates; positions without a record
		// are skipped.
		TreeSet<SviLocation> orderedPos = new TreeSet<SviLocation>(positions);
		List<SiteVariationInformation> hap_snps = new ArrayList<SiteVariationInformation>();
		for (SviLocation snp : orderedPos) {
			SiteVariationInformation svi = snps.get(snp);
			if (svi != null) {
				hap_snps.add(svi);
			}
		}
		
		List<CodonInfo> snps_codon = buildCodons(hap_snps);
		return snps_codon;
	}
	
	
	/**
	 * Starts with an empty group that accepts the first non-null record. A record that does not
	 * fit closes the current group and starts a new one. A null record fails isSameCodon and
	 * pushes the current group.
	 */
	public static List<CodonInfo> buildCodons(Collection<SiteVariationInformation> snps) {
		List<CodonInfo> codons = new LinkedList<CodonInfo>();
		
		CodonInfo codonInfo = new CodonInfo();
		for (SiteVariationInformation svi : snps) {
			if (codonInfo.isSameCodon(svi)) {
				codonInfo.add(svi);
				
			} else {
				codons.add(codonInfo);
				codonInfo = new CodonInfo();

				codonInfo.add(svi);
			}
		}
		
		// CodonInfo does not override equals, so this is an identity check. The current group is
		// never already in the list, so it is always appended, and empty input yields one empty
		// group.
		if (!codons.contains(codonInfo)) {
			codons.add(codonInfo);
		}
		
		return codons;
	}
}
