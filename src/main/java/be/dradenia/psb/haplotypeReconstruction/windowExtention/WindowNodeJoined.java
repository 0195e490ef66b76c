/*
 * Merges neighbouring sliding windows into one growing window of haplotypes. A joined node starts
 * as a copy of one WindowNode, then setNext and setPrev call join. join groups both sides'
 * haplotypes by their alleles at the shared positions and merges groups until both sides have the
 * same keys. It then pairs haplotypes within each group, either directly or through expectation
 * maximization, links each pair, and replaces the node's haplotypes and positions with spliced
 * sequences over the union of positions. New read counts are averages weighted by how many windows
 * are already merged, and a join whose groups cannot be reconciled leaves the node unchanged.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.global.ExpectationMaximization;
import be.dradenia.psb.haplotypeReconstruction.global.Frequency;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationInformation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowInfo;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

/**
 * Haplotypes held here are HaplotypeNodeJoined instances whose comma-separated sequences are
 * indexed through positions, which maps each genomic location to its column.
 */
public class WindowNodeJoined extends WindowNode {

	/**
	 * The node this one was built from; nothing in this class reads it after construction.
	 */
	WindowNode main;
	/**
	 * Windows merged so far, starting with the initial one; its size before a join is the weight n
	 * given to the existing estimate when averaging read counts and frequencies.
	 */
	LinkedList<WindowNode> windows;
	
	/**
	 * Each haplotype is copied into a HaplotypeNodeJoined owned by this node, so later joins can
	 * replace the list without touching the initial window's haplotypes.
	 */
	WindowNodeJoined(WindowNode initial) {

		this.main = initial;
		this.positions = initial.getPositions();
		this.haplotypes = new ArrayList<>(initial.haplotypes.size());
		
		for(HaplotypeNode hn : initial.haplotypes) {
			
			HaplotypeNodeJoined hnj = 
					new HaplotypeNodeJoined(this, hn.getSequence(), hn.getReadCount(), hn.getPositions());
			this.haplotypes.add(hnj);
		}
		
		this.windows = new LinkedList<>();
		this.windows.add(initial);
	}
	
	/**
	 * Always throws, so a joined node can only be built from an existing WindowNode.
	 */
	WindowNodeJoined(SlidingWindowInfo window) {
		throw new RuntimeException();
	}
	
	/**
	 * The window is recorded only after join returns, so join still sees the old window count; a
	 * NoExtendableException is swallowed and the node keeps its previous haplotypes and positions.
	 */
	@Override
	public void setNext(WindowNode next) {
		try {
			
			WindowNodeJoined.join(this, next, this);
			windows.add(next);
			
		} catch(NoExtendableException e) {}
	}

	/**
	 * Same as setNext with this node on the after side, so prev's columns lie before this node's
	 * in the merged order.
	 */
	@Override
	public void setPrev(WindowNode prev) {
		try {
			
			WindowNodeJoined.join(prev, this, this);
			windows.add(prev);
			
		} catch(NoExtendableException e) {}
	}

	/**
	 * Nothing is written to self until the last two lines, and the only shown throw of
	 * NoExtendableException happens while reconciling groups, before any haplotype is linked.
	 */
	private static void join(WindowNode before, WindowNode after, WindowNodeJoined self) throws NoExtendableException {

		WindowNodeJoined joined;
		
		// The calling node, one of the two sides, is the one that gets updated, even when the
		// other side is a WindowNodeJoined too.
		if(before == self) joined = self; else
		if(after == self) joined = self; else
			throw new RuntimeException();
		
		// tojoin is whichever side is not self, so the frequency formulas below can weight self by
		// its window count regardless of direction.
		WindowNode tojoin = (after == joined) ? before : after;

		// DEBUG
		SviLocation l = SviLocation.getInstance("CP001363", 638915);
		if(joined.getPositions().get(l) != null || tojoin.getPositions().get(l) != null)
			System.out.println(WindowNodeJoined.class);
		
		// Running average of read counts over windows, e.g. self at 100 with 2 windows and tojoin
		// at 70 gives (100*2 + 70) / 3 = 90.
		double new_scale = (joined.getReadCount() * joined.windows.size() + tojoin.getReadCount()) / (joined.windows.size() + 1);

		TreeSet<SviLocation> allPositions = new TreeSet<>();
		allPositions.addAll(before.positions.keySet());
		allPositions.addAll(after.positions.keySet());
		
		// The TreeSet sorts the union, so column indices follow genomic order; for example,
		// locations A<B<C<D become 0,1,2,3.
		Map<SviLocation, Integer> positions_new = buildNewPositions(allPositions);

		List<HaplotypeNode> haplotypes_new = new ArrayList<HaplotypeNode>(Math.max(before.haplotypes.size(), after.haplotypes.size()));
		
		// Only locations present in both windows can tie a before haplotype to an after haplotype;
		// sorting makes the group keys built from them comparable between the two sides.
		Collection<SviLocation> tmp = CollectionUtils.intersection(before.positions.keySet(), after.positions.keySet());
		List<SviLocation> genomicPositions = new ArrayList<>(tmp);
		Collections.sort(genomicPositions);

		Map<String, List<HaplotypeNode>> before_groups = getGroups(before, genomicPositions);
		Map<String, List<HaplotypeNode>> after_groups = getGroups(after, genomicPositions);
		
		// Each shrink removes one key from the side with more keys, so the loop ends either with
		// identical key sets or with a NoExtendableException.
		while(!congruentGroups(before_groups, after_groups))
			shrinkGroup(before_groups, after_groups, genomicPositions, SharedInfo.snps);

		for(String extension_sequence : before_groups.keySet()) {

			// Expectation maximization is needed only when both sides offer several haplotypes for
			// the same overlap; otherwise each pair is resolved directly from read shares.
			boolean isEM_necesary =
					before_groups.get(extension_sequence).size() > 1 && after_groups.get(extension_sequence).size() > 1;

			// Set of sequences to remove duplicates given the en deletion of
			// empty columns
			Set<String> sequences = new HashSet<>();

			if (isEM_necesary) {

				// Each side's group becomes one sampling window over the overlap positions, and
				// the EM estimates frequencies with as many haplotypes as the larger group has.
				List<WindowSamplingInfo> windows = new ArrayList<>(2);
				
				WindowSamplingInfo main =
						buildSamplingWindow("Main", before_groups, extension_sequence, genomicPositions);
				windows.add(main);
				
				WindowSamplingInfo other = 
						buildSamplingWindow("Other", after_groups, extension_sequence, genomicPositions);
				windows.add(other);

				Map<WindowSamplingInfo, Map<String, Frequency[]>> expected =
						new ExpectationMaximization(windows, Math.max(main.getHaplotypeCount(), other.getHaplotypeCount()))
									.process()
									.getExpected();

				Map<String, Frequency[]> main_freqs = expected.get(main);
				Map<String, Frequency[]> other_freqs = expected.get(other);

				List<HaplotypeNode> beforeHaplotypes = before_groups.get(extension_sequence);
				double before_h_submass = getReadCount(beforeHaplotypes);
				
				// Every estimated frequency of every before haplotype is compared with every
				// frequency of every after haplotype in the same group.
				for(HaplotypeNode before_hn : beforeHaplotypes)
					for(Frequency main_f : main_freqs.get(before_hn.getSequence())) {

						List<HaplotypeNode> afterHaplotypes = after_groups.get(extension_sequence);
						double after_h_submass = getReadCount(afterHaplotypes);

						// The == test compares references, so a before and an after haplotype are
						// paired only when the EM result lists the very same Frequency instance
						// for both.
						for(HaplotypeNode after_hn : afterHaplotypes)
							for(Frequency other_f : other_freqs.get(after_hn.getSequence()))
								if(main_f == other_f) {

									// Links are weighted by the pair's estimated frequency times
									// the partner's read count, and they are added even when the
									// spliced sequence turns out to be a duplicate below.
									before_hn.addNext(after_hn, main_f.getValue() * after_hn.getReadCount());
									after_hn.addPrev(before_hn, other_f.getValue() * before_hn.getReadCount());

									// Share of its whole window's read count held by this group,
									// taken on self's side; tojoin_freq is the same share on the
									// other side.
									double joined_freq = (after == joined) ? after_h_submass / after.getReadCount() : before_h_submass / before.getReadCount();
									double tojoin_freq = (after == joined) ? before_h_submass / before.getReadCount() : after_h_submass / after.getReadCount();

									// The group shares are averaged with self weighted by its
									// window count, then scaled by the pair's EM frequency;
									// multiplying by new_scale turns that into a read count.
									double freq = (main_f.getValue() * (joined_freq * joined.windows.size() + tojoin_freq)) / (joined.windows.size() + 1);
									double readCount = new_scale * freq;

									StringBuilder sequence = buildNewSequence(before, after, allPositions, before_hn, after_hn);

									// Linking has already happened at this point; only the
									// creation of a second identical haplotype is skipped.
									if(sequences.contains(sequence.toString())) continue;
									sequences.add(sequence.toString());

									debug2("EM", before, after, joined, before_groups, after_groups, positions_new, before_hn, after_hn, sequence, allPositions);

									HaplotypeNode hnj = 
											new HaplotypeNodeJoined(joined, sequence.toString(), readCount, positions_new);
									haplotypes_new.add(hnj);
								}
					}
			} else {
				
				// At least one side has a single haplotype here, so every pairing is determined
				// without estimation.
				List<HaplotypeNode> beforeHaplotypes = before_groups.get(extension_sequence);
				double before_h_submass = getReadCount(beforeHaplotypes);

				for(HaplotypeNode before_hn : beforeHaplotypes) {

					List<HaplotypeNode> afterHaplotypes = after_groups.get(extension_sequence);
					double after_h_submass = getReadCount(afterHaplotypes);

					for(HaplotypeNode after_hn : afterHaplotypes) {

						// Unlike the EM branch, links carry the partner's full read count.
						before_hn.addNext(after_hn, after_hn.getReadCount());
						after_hn.addPrev(before_hn, before_hn.getReadCount());
						
						HaplotypeNode joined_hn = (after == joined) ? after_hn : before_hn;
						HaplotypeNode tojoin_hn = (after == joined) ? before_hn : after_hn;

						// Each haplotype's share inside its own group; the check below requires at
						// least one share to be exactly 1, as for a group of one.
						double joined_subfreq = (after == joined) ? after_hn.readCount / after_h_submass : before_hn.readCount / before_h_submass;
						double tojoin_subfreq = (after == joined) ? before_hn.readCount / before_h_submass : after_hn.readCount / after_h_submass;
						if(joined_subfreq != 1d && tojoin_subfreq != 1d) throw new RuntimeException("Only one should have more than one in group");
						
						// Example with self on the before side and one window merged: a before
						// haplotype of 30 reads in a window of 100, paired with an after haplotype
						// of 20 reads out of a group of 30 in a window of 60. This gives
						// joined_freq = 30*(20/30)/100 = 0.2, tojoin_freq = 20*1/60 ≈ 0.333, freq
						// ≈ 0.267 and, with new_scale 80, about 21.3 reads.
						double joined_freq = joined_hn.readCount * tojoin_subfreq / joined.getReadCount();
						double tojoin_freq = tojoin_hn.readCount * joined_subfreq / tojoin.getReadCount();
						
						double freq = (joined_freq * joined.windows.size() + tojoin_freq) / (joined.windows.size() + 1);
						double readCount = new_scale * freq;

						StringBuilder sequence = buildNewSequence(before, after, allPositions, before_hn, after_hn);

						if(sequences.contains(sequence.toString())) continue;
						sequences.add(sequence.toString());

						debug2("DI", before, after, joined, before_groups, after_groups, positions_new, before_hn, after_hn, sequence, allPositions);

						HaplotypeNode hnj =
								new HaplotypeNodeJoined(joined, sequence.toString(), readCount, positions_new);
						haplotypes_new.add(hnj);
					}
				}
			}
		}
		
		// Replacing both fields together keeps every new sequence consistent with the new column
		// map.
		joined.haplotypes = haplotypes_new;
		joined.positions = positions_new;
	}
	
	@SuppressWarnings("unused")
	private static void debug2(String step, 
			WindowNode before, WindowNode after, WindowNodeJoined joined, 
			Map<String, List<HaplotypeNode>> before_groups, Map<String, List<HaplotypeNode>> after_groups,
			Map<SviLocation, Integer> positions_new, 
			HaplotypeNode before_hn, HaplotypeNode after_hn, StringBuilder sequence, 
			TreeSet<SviLocation> allPositions) {
	}

	/**
	 * Merges into the nearest shared key the lightest group that exists only in the side with more
	 * keys; the other side is never changed.
	 */
	private static void shrinkGroup(Map<String, List<HaplotypeNode>> before_groups,
			Map<String, List<HaplotypeNode>> after_groups, List<SviLocation> genomicPositions,
			Map<SviLocation, SiteVariationInformation> snps) throws NoExtendableException {

		Map<String, List<HaplotypeNode>> large, small;

		// On equal key counts the after groups are the ones shrunk.
		if(before_groups.size() > after_groups.size()) {
			large = before_groups;
			small = after_groups;
		} else {
			large = after_groups;
			small = before_groups;
		}

		// Lightest means the smallest summed read count over the group's haplotypes.
		String min_key = null;
		double min_readCount = Double.POSITIVE_INFINITY;
		for(Entry<String, List<HaplotypeNode>> e : large.entrySet()) {

			if(small.containsKey(e.getKey()))
				continue;

			double read_count = getReadCount(e.getValue());

			if(read_count < min_readCount) {
				min_readCount = read_count;
				min_key = e.getKey();
			}
		}

		double min_distance = Double.POSITIVE_INFINITY;
		String to_join = null;
		
		// Distance between keys is measured over the overlap positions using codon information for
		// the SNPs and the BLOSUM-style matrix held in SharedInfo.
		List<CodonInfo> snps_codon = SiteVariationUtils.buildCodonInfo(snps, genomicPositions);

		for(Entry<String, List<HaplotypeNode>> e : large.entrySet()) {

			if(!small.containsKey(e.getKey()))
				continue;

			double d = SequenceUtils.getHaplotypeDistance(e.getKey(), min_key, snps_codon, SharedInfo.myBlosum);

			if(d < min_distance) {
				min_distance = d;
				to_join = e.getKey();
			}
		}

		List<HaplotypeNode> not_present = large.remove(min_key);
		
		// Fails when no unique key was found or no key is shared by both sides, so there is
		// nothing to merge into.
		if(large == null || large.get(to_join) == null || not_present == null
				)
			throw new NoExtendableException();
		
		// The merged group keeps its key, so its list can now hold haplotypes whose overlap
		// alleles differ from that key.
		large.get(to_join).addAll(not_present);
	}

	/**
	 * Plain sum of read counts; an empty list gives 0.
	 */
	private static double getReadCount(List<HaplotypeNode> haps) {
		double readCount = 0;
		for(HaplotypeNode hn : haps)
			readCount += hn.readCount;
		return readCount;
	}

	/**
	 * True only when both maps have exactly the same keys with non-null lists.
	 */
	private static boolean congruentGroups(Map<String, List<HaplotypeNode>> before_groups,
			Map<String, List<HaplotypeNode>> after_groups) {
		
		for(String before_key : before_groups.keySet())
			if(after_groups.get(before_key) == null)
				return false;

		for(String after_key : after_groups.keySet())
			if(before_groups.get(after_key) == null)
				return false;

		return true;
	}

	/**
	 * Prints each side's locations in descending order, then every group with each haplotype's
	 * read count as a fraction of that side's total grouped mass.
	 */
	@SuppressWarnings("unused")
	private static void debug(WindowNode before, WindowNode after, Map<String, List<HaplotypeNode>> before_groups,
			Map<String, List<HaplotypeNode>> after_groups, String key) {

		System.out.println("**** [1] extension_sequence: " + key);
		List<SviLocation> before_positions = new LinkedList<>(before.positions.keySet());
		Collections.sort(before_positions);
		Collections.reverse(before_positions);
		for(SviLocation pos : before_positions)
			System.out.print(pos + " ");
		System.out.println();
		double mass = 0d;
		for(Entry<String, List<HaplotypeNode>> e : before_groups.entrySet())
			for(HaplotypeNode hn : e.getValue())
				mass += hn.getReadCount();
		for(Entry<String, List<HaplotypeNode>> e : before_groups.entrySet()) {
			System.out.println(e.getKey());
			for(HaplotypeNode hn : e.getValue())
				System.out.println(hn.getSequence() + " - " + hn.getReadCount() + "/" + mass + " = "
						+ hn.getReadCount() / mass);
		}
		System.out.println("-");
		List<SviLocation> after_positions = new LinkedList<>(after.positions.keySet());
		Collections.sort(after_positions);
		Collections.reverse(after_positions);
		for(SviLocation pos : after_positions)
			System.out.print(pos + " ");
		System.out.println();
		mass = 0d;
		for(Entry<String, List<HaplotypeNode>> e : after_groups.entrySet())
			for(HaplotypeNode hn : e.getValue())
				mass += hn.getReadCount();
		for(Entry<String, List<HaplotypeNode>> e : after_groups.entrySet()) {
			System.out.println(e.getKey());
			for(HaplotypeNode hn : e.getValue())
				System.out.println(hn.getSequence() + " - " + hn.getReadCount() + "/" + mass + " = "
						+ hn.getReadCount() / mass);
		}
		System.out.println();
	}

	/**
	 * The haplotype with the smaller share of its own window decides every column it covers, and
	 * the other haplotype fills the rest. With before at 10/100 and after at 30/100, the before
	 * alleles win on the overlap; ties go to the after haplotype.
	 */
	private static StringBuilder buildNewSequence(WindowNode before, WindowNode after, TreeSet<SviLocation> allPositions,
			HaplotypeNode before_hn, HaplotypeNode after_hn) {
		
		StringBuilder sequence = new StringBuilder();

		double before_readCount = getReadCount(before.haplotypes);
		double after_readCount = getReadCount(after.haplotypes);

		WindowNode one, two;
		HaplotypeNode one_hn, two_hn;
		if(before_hn.getReadCount() / before_readCount < after_hn.getReadCount() / after_readCount) {
			one = before;
			two = after;
			one_hn = before_hn;
			two_hn = after_hn;
		} else {
			one = after;
			two = before;
			one_hn = after_hn;
			two_hn = before_hn;
		}

		String[] one_seq = one_hn.getSequence().split(",");
		String[] two_seq = two_hn.getSequence().split(",");

		boolean first = true;
		// allPositions is the union of both windows, so each location is found in at least one of
		// them and the result has one comma-separated entry per column.
		for(SviLocation genPos : allPositions) {
			
			if(!first)
				sequence.append(",");
			
			Integer hapPos;
			if((hapPos = one.positions.get(genPos)) != null) {
				sequence.append(one_seq[hapPos]);
			} else if((hapPos = two.positions.get(genPos)) != null) {
				sequence.append(two_seq[hapPos]);
			}
			first = false;
		}
		return sequence;
	}

	/**
	 * Insertion order of the LinkedHashMap matches the TreeSet order, so iterating the map also
	 * yields columns in genomic order.
	 */
	private static Map<SviLocation, Integer> buildNewPositions(TreeSet<SviLocation> allPositions) {
		Map<SviLocation, Integer> positions_new = new LinkedHashMap<>(allPositions.size());
		int pos = 0;
		for(SviLocation genPos : allPositions)
			positions_new.put(genPos, pos++);
		return positions_new;
	}

	/**
	 * Used for either side's groups: only the haplotypes under extension_sequence are added, with
	 * their sequences and read counts.
	 */
	private static WindowSamplingInfo buildSamplingWindow(String name, Map<String, List<HaplotypeNode>> before_groups,
			String extension_sequence, Collection<SviLocation> genomicPositions) {

		WindowSamplingInfo window = new WindowSamplingInfo(name, genomicPositions);

		for(HaplotypeNode haplNode : before_groups.get(extension_sequence)) {
			window.putHaplotypeCount(haplNode.getSequence(), haplNode.getReadCount());
		}
		return window;
	}

	/**
	 * The key is the haplotype's concatenated alleles at the overlap; HashMap gives no fixed
	 * order, so the order of groups processed in join is not defined.
	 */
	private static Map<String, List<HaplotypeNode>> getGroups(WindowNode windowNode, Collection<SviLocation> genomicPositions) {
		
		Map<String, List<HaplotypeNode>> this_groups = new HashMap<>();

		for(HaplotypeNode hn : windowNode.haplotypes) {

			String hn_extSeq = getExtentionSequence(hn, genomicPositions);

			List<HaplotypeNode> this_group;
			if((this_group = this_groups.get(hn_extSeq)) == null) {
				this_group = new ArrayList<>();
				this_groups.put(hn_extSeq, this_group);
			}

			this_group.add(hn);
		}
		
		return this_groups;
	}

	private static String getExtentionSequence(HaplotypeNode hn, Collection<SviLocation> genomicPositions) {

		StringBuilder extensionSeq = new StringBuilder();

		String[] seq = hn.getSequence().split(",");

		for(SviLocation gPos : genomicPositions) {
			
			// Each location must be in the haplotype's position map, because the looked-up Integer
			// is unboxed; join only passes locations common to both windows.
			int pos = hn.getPositions().get(gPos);
			extensionSeq.append(seq[pos]);
		}
		
		return extensionSeq.toString();
	}
}
