/*
 * Stand-in for the sampler type of the sneroll.myBayes library, which no registry serves: a task
 * that returns its sample processor's summary.
 */
package sneroll.myBayes.sampling;

import java.util.concurrent.Callable;

public interface Sampler extends Callable<String> {
}
