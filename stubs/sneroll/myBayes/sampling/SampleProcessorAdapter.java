/*
 * Stand-in for the sample processor of the sneroll.myBayes library, which no registry serves.
 * Each sample is a map from node name to value; every step does nothing unless overridden.
 */
package sneroll.myBayes.sampling;

import java.util.Map;

public class SampleProcessorAdapter {

	public void init() {
	}

	/** A burn-in sample. */
	public void processTempSample(Map<String, Object> sample) {
	}

	/** A kept sample. */
	public void processSample(Map<String, Object> sample) {
	}

	public String end() {
		return "";
	}
}
