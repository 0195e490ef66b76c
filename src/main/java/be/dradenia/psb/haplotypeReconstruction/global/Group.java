/*
 * Holds one haplotype string, the Frequency objects assigned to it and a log-probability; toString
 * prints them together with their summed values as mass.
 */
package be.dradenia.psb.haplotypeReconstruction.global;

import java.util.HashSet;
import java.util.Set;

class Group {

    String haplotype;
    Set<Frequency> frequencies = new HashSet<Frequency>();
    double logP;
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("\n****\nHap: ").append(haplotype).append("\nFreqs:");
        double mass = 0;
        for(Frequency f: frequencies){
            sb.append(" ").append(f.value);
            mass += f.value;
        }
        sb.append("\nMass: ").append(mass);
        sb.append("\nlogP: ").append(logP);
        return sb.toString();
    }
}
