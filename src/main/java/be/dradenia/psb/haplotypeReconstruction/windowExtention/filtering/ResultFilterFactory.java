package be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.global.WindowSamplingInfo;

import java.util.Map;

public class ResultFilterFactory {

	/**
	 * The filter named by the "filtering" property. Unset, nothing is filtered out. A percentage
	 * such as "8%" filters out each haplotype whose error-correction value is below that share of
	 * the sum of the window's values: with values 90 and 10, 8% gives 8, so neither goes, while 95
	 * and 5 drop the 5.
	 */
	public static ResultFilter getInstance(WindowSamplingInfo window) {
		if (SharedInfo.FILTERING_METHOD == null) {
			return new ResultFilter() {
				@Override
				public boolean filterOut(String haplotype) {
					return false;
				}
			};
		}
		final Map<String, Double> results = window.getErrorCorrectionResults();
		double sum = 0;
		for (double value : results.values()) {
			sum += value;
		}
		final double minimum = sum * Double.parseDouble(SharedInfo.FILTERING_METHOD.replace("%", "")) / 100;
		return new ResultFilter() {
			@Override
			public boolean filterOut(String haplotype) {
				return results.get(haplotype) < minimum;
			}
		};
	}
}
