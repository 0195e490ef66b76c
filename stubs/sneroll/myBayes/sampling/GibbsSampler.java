/*
 * Stand-in for the Gibbs sampler of the sneroll.myBayes library, which no registry serves. The
 * evidence stays fixed; every other node is drawn in turn from its Markov blanket, its own table
 * times its children's tables. Burn-in samples go to processTempSample and kept ones to
 * processSample. The random source is seeded, so runs repeat.
 */
package sneroll.myBayes.sampling;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import sneroll.myBayes.BayesUtils;
import sneroll.myBayes.BayesianNetwork;
import sneroll.myBayes.ConditionalProbabilityTable;
import sneroll.myBayes.Node;

public class GibbsSampler implements Sampler {

	static final int BURN_IN = 500;
	static final int SAMPLES = 2000;

	private final BayesianNetwork network;
	private final Map<Node, ConditionalProbabilityTable> cpts;
	private final Map<Node, Object> evidence;
	private final SampleProcessorAdapter processor;

	public GibbsSampler(BayesianNetwork network, Map<Node, ConditionalProbabilityTable> cpts, Map<Node, Object> evidence, SampleProcessorAdapter processor) {
		this.network = network;
		this.cpts = cpts;
		this.evidence = evidence;
		this.processor = processor;
	}

	@Override
	public String call() {
		Random random = new Random(1);
		Map<String, Object> state = new HashMap<String, Object>();
		for (Node node : network.getNodes()) {
			List<Object> values = node.getPosibleValues();
			state.put(node.getName(), evidence.containsKey(node) ? evidence.get(node) : values.get(random.nextInt(values.size())));
		}
		processor.init();
		for (int i = 0; i < BURN_IN + SAMPLES; i++) {
			for (Node node : network.getNodes()) {
				if (!evidence.containsKey(node)) {
					draw(node, state, random);
				}
			}
			if (i < BURN_IN) {
				processor.processTempSample(new HashMap<String, Object>(state));
			} else {
				processor.processSample(new HashMap<String, Object>(state));
			}
		}
		return processor.end();
	}

	private void draw(Node node, Map<String, Object> state, Random random) {
		List<Object> values = node.getPosibleValues();
		double[] weights = new double[values.size()];
		double total = 0;
		for (int v = 0; v < weights.length; v++) {
			state.put(node.getName(), values.get(v));
			weights[v] = BayesUtils.getP(node, cpts, state);
			for (Node child : node.getChildren()) {
				weights[v] *= BayesUtils.getP(child, cpts, state);
			}
			total += weights[v];
		}
		double u = random.nextDouble() * total;
		int v = 0;
		while (v < weights.length - 1 && u >= weights[v]) {
			u -= weights[v++];
		}
		state.put(node.getName(), values.get(v));
	}
}
