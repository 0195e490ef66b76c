/*
 * Holds one haplotype sequence with its read count and any extra values passed as trailing
 * arguments.
 */
package be.dradenia.psb.haplotypeReconstruction.util.hapfile;

public class HapFileHaplotype {

    String sequence;
    double readCount;
    Object[] additionalInfo;

    public HapFileHaplotype(String sequence, double readCount, Object...  additionalInfo) {
        this.sequence = sequence;
        this.readCount = readCount;
        this.additionalInfo = additionalInfo;
    }
}
