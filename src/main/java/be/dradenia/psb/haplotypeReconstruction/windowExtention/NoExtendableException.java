/*
 * Checked exception type that declares no fields or messages.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

public class NoExtendableException extends Exception {
	private static final long serialVersionUID = 7755679693429025450L;
}
