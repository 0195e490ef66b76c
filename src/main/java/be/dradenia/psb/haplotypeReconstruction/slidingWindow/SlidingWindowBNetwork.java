/*
 * Declares no fields or methods, so instances carry no state.
 */
package be.dradenia.psb.haplotypeReconstruction.slidingWindow;

public class SlidingWindowBNetwork {
}
