/*
 * Estimates global haplotype frequencies from the per-window counts of observed haplotypes by
 * expectation-maximization. process() runs init() once, then alternates expectation() and
 * maximization() until the summed log-likelihood moves by less than likelihoodDiference or the
 * iteration cap is reached. init() merges windows that hold surplus haplotypes and seeds the
 * frequencies. expectation() gives, per window, each frequency to one observed haplotype so that
 * the Poisson log-likelihood score is highest: it searches exhaustively for up to 8 frequencies
 * and by randomized hill climbing above that. maximization() shares each observed count among the
 * frequencies given to it and renormalizes. The search methods share state through originalWindow,
 * bestLogP and bestGroups, which expectation() resets before each window.
 */
package be.dradenia.psb.haplotypeReconstruction.global;

import JSci.maths.ArrayMath;
import JSci.maths.ExtraMath;
import JSci.maths.statistics.PoissonDistribution;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ExpectationMaximization {
   
	
	
	/**
	 * Shared by all instances for the random group picks of hill climbing.
	 */
	private static final Random random = new Random();
	int iterations = 100;
	double likelihoodDiference = 1.0E-5;
	List<WindowSamplingInfo> windows;

	/**
	 * Per window, the assignment from the latest expectation(), mapping each observed haplotype
	 * name to the frequencies grouped under it; maximization() reads it and throws on a null
	 * value.
	 */
	Map<WindowSamplingInfo, Map<String, Frequency[]>> expected = new HashMap<WindowSamplingInfo, Map<String, Frequency[]>>();

	/**
	 * Current global frequencies, named Haplotype1 to HaplotypeN by init(). maximization()
	 * replaces the list with new objects, so the arrays in expected still hold the objects from
	 * the previous expectation().
	 */
	List<Frequency> frequencies;
	int haplotypeQty;

	/**
	 * The window being scored. calculateLogP and calculateP read its counts and read count, so it
	 * must be set before either is called.
	 */
	WindowSamplingInfo originalWindow;
	/**
	 * Best assignment for the current window; it stays null until a complete assignment beats
	 * bestLogP.
	 */
	Map<String, Frequency[]> bestGroups;
	/**
	 * Holds the best log-likelihood of the window being searched. After expectation() it holds the
	 * last window's value; getLogLikelihood() returns the sum over all windows.
	 */
	double bestLogP = 1.0;

	/**
	 * Sum of each window's best log-likelihood from the latest expectation(). The 1.0 start only
	 * serves as the first previous value that process() compares against.
	 */
	double global_bestLogP = 1.0;

	private boolean randomInit;

	public ExpectationMaximization(Collection<WindowSamplingInfo> windows,
			int haplotypeQty) {
		// The list is copied so that init() can swap in collapsed windows without changing the
		// caller's collection.
		this.windows = new ArrayList<>(windows);
		this.haplotypeQty = haplotypeQty;
	}

	public int getHaplotypeQty() {
		return this.haplotypeQty;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	public void setLikelihoodDiference(double likelihoodDiference) {
		this.likelihoodDiference = likelihoodDiference;
	}

	public List<Frequency> getFrequencies() {
		return this.frequencies;
	}

	public double getLogLikelihood() {
		return this.global_bestLogP;
	}

	public Map<WindowSamplingInfo, Map<String, Frequency[]>> getExpected() {
		return Collections.unmodifiableMap(this.expected);
	}

	public void setRandomInit(boolean randomInit) {
		this.randomInit = randomInit;
	}

	public ExpectationMaximization process() {
		init();
		boolean convergence = false;
		for (int i = 0; (i < this.iterations) && (!convergence); i++) {
			// Taken before expectation() rebuilds the sum. On the first pass it is the 1.0 start,
			// or the value left by an earlier run.
			double lastBestLogP = this.global_bestLogP;

			expectation();
			maximization();

			// This compares log-likelihoods, which stay apart where the likelihoods both round to
			// 0.0.
			if (Math.abs(lastBestLogP - this.global_bestLogP) < this.likelihoodDiference) {
				convergence = true;
			}
		}
		return this;
	}

	public void init() {
		// Also collapses the windows with more haplotypes than requested, whatever the start.
		double[] totalFreqs = buildTotalFreqs(new double[this.haplotypeQty]);

		// After the first value, each value is a random share of what the previous one left, and
		// the last value takes the rest. For example, 0.6, then 0.4*0.5 = 0.2, then 1 - 0.2 = 0.8.
		// The set need not sum to 1 until it is normalized below.
		if (this.randomInit) {
			for (int i = 0; i < this.haplotypeQty; i++) {
				if (i == 0)
					totalFreqs[i] = Math.random();
				else if (i < this.haplotypeQty - 1)
					totalFreqs[i] = ((1.0 - totalFreqs[i - 1]) * Math
							.random());
				else {
					totalFreqs[i] = (1.0 - totalFreqs[i - 1]);
				}
			}
		} else {
			// This check runs after collapsing, so a window that had more haplotypes counts too.
			boolean enoughInfo = false;
			for (WindowSamplingInfo window : this.windows) {
				if (window.getHaplotypeCount() >= this.haplotypeQty) {
					enoughInfo = true;
					break;
				}
			}

			// With no window of haplotypeQty haplotypes the summed counts are all zero, so i
			// squared plus 1 gives distinct weights instead. For 3 haplotypes that is 1, 2 and 5,
			// normalized to 0.125, 0.25 and 0.625.
			if (!enoughInfo) {
				for (int i = 0; i < this.haplotypeQty; i++) {
					totalFreqs[i] = (Math.pow(i, 2.0) + 1.0);
				}
			}
		}

		// Scales the values to sum to 1. In the count-based start, entry k is the sum of each
		// window's k-th largest count, so Haplotype1 gets the largest share. For example, windows
		// (60, 40) and (70, 30) give (130, 70), which becomes 0.65 and 0.35.
		totalFreqs = ArrayMath.scalarMultiply(1.0 / ArrayMath
				.mass(totalFreqs), totalFreqs);

		int hap = 1;
		this.frequencies = new ArrayList<>();
		for (double freq : totalFreqs) {
			Frequency frequency = new Frequency("Haplotype" + hap++);
			frequency.setValue(freq);
			this.frequencies.add(frequency);
		}
	}

	/**
	 * Adds up the counts of windows with haplotypeQty haplotypes. As a side effect, windows with
	 * more haplotypes are replaced in this.windows by collapsed copies, whose counts are added
	 * too. Windows with fewer are left unchanged and add nothing.
	 */
	private double[] buildTotalFreqs(double[] totalFreqs) {
		for (int i = 0; i < this.windows.size(); i++) {
			WindowSamplingInfo window = this.windows.get(i);

			if (window.getHaplotypeCount() > this.haplotypeQty) {
				window = colapseWindow(window);
				this.windows.set(i, window);
			}
			if (window.getHaplotypeCount() == this.haplotypeQty) {
				double[] windowFreqs = new double[this.haplotypeQty];
				int index = 0;
				for (PoissonDistribution distribution : window.getPoissons()
						.values()) {
					// The counts are the Poisson means. Sorting before adding lines up the windows
					// by rank, not by haplotype name.
					windowFreqs[index++] = distribution
							.getIntervalParameter();
				}
				windowFreqs = ArrayMath.sortMaxToMin(windowFreqs);
				totalFreqs = ArrayMath.add(totalFreqs, windowFreqs);
			}
		}
		return totalFreqs;
	}

	/**
	 * Copies the counts, then repeats original size minus haplotypeQty times: the haplotype with
	 * the lowest count is merged into the nearest other haplotype by
	 * SequenceUtils.getHaplotypeDistance, and its count is added there. For example, A=50, B=30
	 * and C=5 reduced to 2 haplotypes: C's 5 joins whichever of A or B is nearer.
	 */
	private WindowSamplingInfo colapseWindow(WindowSamplingInfo window) {
		WindowSamplingInfo newWindow = new WindowSamplingInfo(window.getName(),
				window.getPositions());
		for (Map.Entry<String, PoissonDistribution> e : window.getPoissons()
				.entrySet()) {
			newWindow.putHaplotypeCount(e.getKey(),
					e.getValue()
							.getIntervalParameter());
		}
		List<CodonInfo> snps_codon = SiteVariationUtils.buildCodonInfo(SharedInfo.snps, window.getPositions());

		for (int r = 0; r < window.getPoissons().size() - this.haplotypeQty; r++) {
			double min = Double.POSITIVE_INFINITY;
			String toRemove = null;
			for (Map.Entry<String, PoissonDistribution> e : newWindow
					.getPoissons().entrySet()) {
				// Strict comparison means that, on a tie, the first entry in map iteration order
				// is removed.
				if (e.getValue().getIntervalParameter() < min) {
					min = e.getValue()
							.getIntervalParameter();
					toRemove = e.getKey();
				}
			}
			min = Double.POSITIVE_INFINITY;
			String toJoin = null;
			for (String h : newWindow.getPoissons().keySet()) {
				double dist = SequenceUtils.getHaplotypeDistance(toRemove, h,
						snps_codon, SharedInfo.myBlosum);
				if (!h.equals(toRemove)) {
					if (dist < min) {
						min = dist;
						toJoin = h;
					}
				}

			}

			// Both counts are read from the collapsing window, so a target that already absorbed a
			// haplotype keeps what it absorbed.
			double toRemoveCounts = newWindow.getPoissons()
					.get(toRemove).getIntervalParameter();
			double toJoinCounts = newWindow.getPoissons()
					.get(toJoin).getIntervalParameter();
			newWindow.putHaplotypeCount(toJoin, toJoinCounts
					+ toRemoveCounts);
			// Removing the haplotype after the merge keeps it out of the next round's search for
			// the minimum.
			newWindow.removeHaplotypeCount(toRemove);
		}
		return newWindow;
	}

	public void expectation() {
		this.global_bestLogP = 0.0;

		for (WindowSamplingInfo window : this.windows) {

			this.bestLogP = Double.NEGATIVE_INFINITY;
			this.originalWindow = window;
			this.bestGroups = null;
			// The exhaustive search walks every ordering, 8! = 40320 for 8 frequencies, so larger
			// sets use hill climbing.
			if (this.frequencies.size() > 8)
				hillClimbingExpectation(window);
			else {
				exaustiveConvinatorialExpectation(window);
			}
			this.global_bestLogP += this.bestLogP;
			// A window where no assignment was found stores null here, which maximization()
			// rejects.
			this.expected.put(window, this.bestGroups);
		}
	}

	/**
	 * Makes 20 random restarts. Each one climbs until 100 consecutive moves fail to improve. The
	 * window needs no more haplotypes than there are frequencies.
	 */
	private void hillClimbingExpectation(WindowSamplingInfo window) {
		int multipleStarts = 20;
		int not_improving_limit = 100;
		List<Group> bestGroups = null;
		for (int i = 0; i < multipleStarts; i++) {
			List<Group> groups = initRandomGroups(window);
			double bestLogP_iteration = calculateP(groups);
			for (int not_improving = 0; not_improving < not_improving_limit; not_improving++) {
				double logP = changeFrequency(groups, bestLogP_iteration);
				if (logP > bestLogP_iteration) {
					bestLogP_iteration = logP;
					// The value -1 becomes 0 after the loop increment, so each gain restarts the
					// count of failed moves.
					not_improving = -1;
				}
			}

			if (bestLogP_iteration > this.bestLogP) {
				this.bestLogP = bestLogP_iteration;
				bestGroups = groups;
			}
		}

		this.bestGroups = new HashMap<String, Frequency[]>();
		for (Group g : bestGroups)
			this.bestGroups.put(g.haplotype, g.frequencies
					.toArray(new Frequency[0]));
	}

	/**
	 * Moves one random frequency to another group. If the source group empties, a frequency from
	 * the target is sent back, so the move becomes a swap and no group is left empty. The move is
	 * kept if the total is not below the current best; otherwise both groups and their cached logP
	 * are restored. Equal totals are kept but return the same value, so they count as no
	 * improvement.
	 */
	private double changeFrequency(List<Group> groups,
			double bestLogP_iteration) {
		// A single group has nowhere to move a frequency to.
		if (groups.size() < 2) {
			return bestLogP_iteration;
		}
		Group g_from = groups.get(random.nextInt(groups.size()));

		Frequency f = getRandomFrequency(g_from);

		Group g_to = null;
		do {
			// Redraws until a different group comes up, which the size check above makes possible.
			g_to = groups.get(random.nextInt(groups.size()));
		} while (g_from == g_to);

		// Drawn before the move, so it can never be f.
		Frequency f_random = getRandomFrequency(g_to);

		g_from.frequencies.remove(f);
		g_to.frequencies.add(f);
		boolean empty_from = g_from.frequencies.isEmpty();
		if (empty_from) {
			g_to.frequencies.remove(f_random);
			g_from.frequencies.add(f_random);
		}

		double g_from_oldLogP = g_from.logP;
		double g_to_oldLogP = g_to.logP;

		// Only the two touched groups change, so only their cached terms are recomputed before the
		// total is summed.
		g_from.logP = calculateP(g_from);
		g_to.logP = calculateP(g_to);
		double logP = calculateP(groups);
		if (logP < bestLogP_iteration) {
			g_to.frequencies.remove(f);
			g_from.frequencies.add(f);
			if (empty_from) {
				g_from.frequencies.remove(f_random);
				g_to.frequencies.add(f_random);
			}

			g_from.logP = g_from_oldLogP;
			g_to.logP = g_to_oldLogP;
			return bestLogP_iteration;
		}
		bestLogP_iteration = logP;
		return bestLogP_iteration;
	}

	private Frequency getRandomFrequency(Group g) {
		int item = random.nextInt(g.frequencies.size());
		int i = 0;
		for (Frequency f : g.frequencies) {
			if (i == item)
				return f;
			i++;
		}

		return null;
	}

	/**
	 * Gives each window haplotype one frequency, then scatters the rest at random and caches each
	 * group's log term. The shuffle reorders this.frequencies in place.
	 */
	private List<Group> initRandomGroups(WindowSamplingInfo window) {
		List<Group> groups = new ArrayList<Group>();

		for (String hap : window.getPoissons().keySet()) {
			Group g = new Group();
			g.haplotype = hap;
			groups.add(g);
		}
		Collections.shuffle(this.frequencies);
		Iterator<Frequency> freqs = this.frequencies.iterator();
		for (Group g : groups) {
			g.frequencies.add(freqs.next());
		}
		while (freqs.hasNext()) {
			int index = random.nextInt(groups.size());
			groups.get(index).frequencies.add(freqs
					.next());
		}

		for (Group g : groups) {
			g.logP = calculateP(g);
		}
		return groups;
	}

	/**
	 * calculateLogP cuts each permutation into consecutive runs, one per haplotype in key order.
	 * Across all permutations this covers every way to group the frequencies, many of them
	 * repeatedly. Results land in bestLogP and bestGroups; the return value is not used.
	 */
	private void exaustiveConvinatorialExpectation(WindowSamplingInfo window) {
		Collections.sort(this.frequencies);
		Collection<List<Frequency>> permutations = Collections2.permutations(
				this.frequencies);
		for (List<Frequency> permutation : permutations) {
			List<String> haplotypes = new ArrayList<>(window.getPoissons()
					.keySet());

			HashMap<String, Frequency[]> best = new HashMap<>();
			calculateLogP(haplotypes, permutation, best);
		}
	}

	/**
	 * Shares each window's observed count among the frequencies assigned to that haplotype in
	 * proportion to their current values. It adds the shares per frequency name and divides by the
	 * grand total. For example, a count of 100 with a group of 0.2 and 0.6 gives 25 and 75.
	 */
	public void maximization() {
		Map<String, Frequency> freqMap = new HashMap<>();
		for (Frequency f : this.frequencies) {
			Frequency frequency = new Frequency(f.getName());
			freqMap.put(f.getName(), frequency);
		}

		double sumFreqs = 0.0;

		for (Map.Entry<WindowSamplingInfo, Map<String, Frequency[]>> bestGroups : this.expected.entrySet()) {
			if ((bestGroups == null) || (bestGroups.getValue() == null)) {
				throw new RuntimeException(
						"Initial Frequencies not able to optimize");
			}

			for (String observedHaplotype : bestGroups.getValue()
					.keySet()) {
				Frequency[] g = bestGroups.getValue()
						.get(observedHaplotype);
				double totalFreq = 0.0;
				for (Frequency f : g) {
					totalFreq += f.getValue();
				}

				for (Frequency f : g) {
					double tmp = bestGroups
							.getKey().getPoissons().get(observedHaplotype)
							.getIntervalParameter()
							* f.getValue()
							/ totalFreq;

					freqMap.get(f.getName()).add(tmp);

					sumFreqs += tmp;
				}

			}

		}

		// The list order follows the HashMap, not the previous order.
		List<Frequency> newF = new ArrayList<>(freqMap.values());
		for (Frequency f : newF)
			f.setValue(f.getValue() / sumFreqs);
		this.frequencies = newF;
	}

	private double calculateLogP(List<String> haplotypes,
			List<Frequency> frequencies, Map<String, Frequency[]> groups) {
		return calculateLogP(haplotypes, frequencies, groups, 0.0);
	}

	/**
	 * For each feasible g, gives the first g frequencies to the first haplotype, adds that
	 * haplotype's term to upperLogP and recurses on the rest. The last haplotype takes all
	 * remaining frequencies. maxGroupSize leaves one frequency for each later haplotype; 5
	 * frequencies over 3 haplotypes allow groups of 1 to 3. With more haplotypes than frequencies
	 * no size fits and nothing is recorded.
	 */
	private double calculateLogP(List<String> haplotypes,
			List<Frequency> frequencies, Map<String, Frequency[]> groups,
			double upperLogP) {
		if (haplotypes.size() == 0) {
			throw new RuntimeException();
		}
		if (haplotypes.size() == 1) {
			Frequency[] group = new Frequency[frequencies.size()];
			double mass = 0.0;
			for (int i = 0; i < group.length; i++) {
				group[i] = frequencies.get(i);
				mass += group[i].getValue();
			}

			groups.put(haplotypes.get(0), group);

			String currentHaplotype = haplotypes.get(0);
			PoissonDistribution poisson = this.originalWindow
					.getPoissons().get(currentHaplotype);
			double lambda = poisson.getIntervalParameter();
			// X is the read count this frequency mass would explain, and logP is the Poisson
			// log-probability of X with the observed count lambda as mean. For example, a mass of
			// 0.25 over 200 reads gives X = 50.
			double X = mass * this.originalWindow.getReadCount();
			double logP = X * Math.log(lambda) - lambda
					- ExtraMath.logFactorial(X);

			logP += upperLogP;

			// Only a complete assignment that beats every earlier one replaces bestGroups.
			if (logP > this.bestLogP) {
				this.bestLogP = logP;
				this.bestGroups = groups;
			}
			return logP;
		}

		int maxGroupSize = frequencies.size() - haplotypes.size() + 1;
		int minGroupSize = 1;
		if (groups.size() == this.originalWindow.getHaplotypeCount() - 1) {
			minGroupSize = maxGroupSize;
		}

		for (int g = minGroupSize; g <= maxGroupSize; g++) {
			Frequency[] group = new Frequency[g];
			double mass = 0.0;
			for (int i = 0; i < g; i++) {
				group[i] = frequencies.get(i);
				mass += group[i].getValue();
			}

			String currentHaplotype = haplotypes.get(0);

			PoissonDistribution poisson = this.originalWindow
					.getPoissons().get(currentHaplotype);
			double lambda = poisson.getIntervalParameter();
			double X = mass * this.originalWindow.getReadCount();
			double logP = X * Math.log(lambda) - lambda
					- ExtraMath.logFactorial(X);

			double newUpperLogP = upperLogP + logP;

			// prune branches that cannot beat the best assignment found so far
			if (newUpperLogP <= this.bestLogP) {
				continue;
			}

			// Copying the map keeps sibling branches from seeing each other's assignments.
			Map<String, Frequency[]> subGroup = new HashMap<String, Frequency[]>();
			subGroup.putAll(groups);
			subGroup.put(haplotypes.get(0), group);

			List<Frequency> subFrequencies = frequencies.subList(g,
					frequencies.size());

			List<String> subHaplotypes = haplotypes.subList(1,
					haplotypes.size());

			calculateLogP(subHaplotypes, subFrequencies, subGroup,
					newUpperLogP);
		}

		return this.bestLogP;
	}

	/**
	 * The same Poisson term as in calculateLogP, for one hill-climbing group; callers cache the
	 * result in g.logP.
	 */
	private double calculateP(Group g) {
		double mass = 0.0;
		for (Frequency f : g.frequencies) {
			mass += f.getValue();
		}
		PoissonDistribution poisson = this.originalWindow
				.getPoissons().get(g.haplotype);
		double lambda = poisson.getIntervalParameter();
		double X = mass * this.originalWindow.getReadCount();
		return X * Math.log(lambda) - lambda - ExtraMath.logFactorial(X);
	}

	/**
	 * Sums the cached terms, so each group's logP must already be current.
	 */
	private double calculateP(List<Group> groups) {
		double logP = 0.0;
		for (Group g : groups) {
			logP += g.logP;
		}
		return logP;
	}
}
