/*
 * Pairs a target haplotype node with the read count weighting that link.
 */
package be.dradenia.psb.haplotypeReconstruction.windowExtention;

class TransitionInfo {
	HaplotypeNode haplotypeNode;
	double readCount;
	public TransitionInfo(HaplotypeNode haplotypeNode, double frequency) {
		this.haplotypeNode = haplotypeNode;
		this.readCount = frequency;
	}	
}
