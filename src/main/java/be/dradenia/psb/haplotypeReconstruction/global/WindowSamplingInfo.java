package be.dradenia.psb.haplotypeReconstruction.global;

import JSci.maths.statistics.PoissonDistribution;

import be.dradenia.psb.haplotypeReconstruction.SharedInfo;
import be.dradenia.psb.haplotypeReconstruction.SviLocation;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.CodonInfo;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SiteVariationUtils;
import be.dradenia.psb.haplotypeReconstruction.util.SequenceUtils;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.filtering.ResultFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-window haplotype counts, each held as a Poisson distribution with the count as mean, plus
 * the window's positions and total read count.
 */
public class WindowSamplingInfo implements Comparable<WindowSamplingInfo> {

    private String name;
    private Map<String,PoissonDistribution> poissons = new HashMap<String,PoissonDistribution>();
    private Map<String,Double> errorCorrectionResults = new HashMap<String,Double>();
    private Collection<SviLocation> positions;
    private double readCount;

    public WindowSamplingInfo(String name, Collection<SviLocation> positions) {
        this.name = name;
        this.positions = positions;
    }

    public Collection<SviLocation> getPositions() {
        return positions;
    }

    public String getName() {
        return name;
    }
    
    public Map<String,Double> getErrorCorrectionResults(){
        return Collections.unmodifiableMap(errorCorrectionResults);
    }

    /**
     * 
     * @param hapSeq
     * @param count the haplotype count; values below one are raised to one
     */
    public void putHaplotypeCount(String hapSeq, double count) {
        if (count < 1) {
            count = 1; // we set the minimum to one, to allow for the calculations
        }

        // Replaces any earlier distribution for hapSeq.
        poissons.put(hapSeq, new PoissonDistribution(count));
        // Fractional counts add as they are, so 3 + 2.7 stores 5.7. Raised counts add 1.
        readCount += count;
    }
    
    public void putErrorCorrectionResult(String hapSeq, double sample){
        errorCorrectionResults.put(hapSeq,sample);
    }

    /**
     * Every haplotype here needs an entry in values, since a missing one fails on unboxing. A zero
     * probability gives −Infinity.
     */
    public double getLogP(Map<String,Double> values) {
        assert poissons.keySet().containsAll(values.keySet());

        double logP = 0;

        for (String haplotype : poissons.keySet()) {
            PoissonDistribution poisson = poissons.get(haplotype);
            double value = values.get(haplotype);
            double p = poisson.probability(value);

            logP += Math.log(p);
        }
            
        return logP;
    }

    public int getHaplotypeCount() {
        return poissons.size();
    }

    public double getReadCount() {
        return readCount;
    }

    public Map<String,PoissonDistribution> getPoissons() {
        return Collections.unmodifiableMap(poissons);
    }
    
    /**
     * Removes sequences from the frequency model that are no fully functional and merges those haplotypes if they exist in the model in a more frequent variant.
     * @param filter 
     */
    public void applyFilter(ResultFilter filter){
        // convert the errorCorrectionResults map to a list
        List<String> toCluster = new LinkedList<>();
        // Candidates come from errorCorrectionResults, not from poissons.
        for(Map.Entry<String,Double> sample : errorCorrectionResults.entrySet()){
            
            if(filter.filterOut(sample.getKey())){
                toCluster.add(sample.getKey());
            }
        }
        
        List<CodonInfo> snps_codon = SiteVariationUtils.buildCodonInfo(SharedInfo.snps, positions);
        
        // merge in those haplotypes that are good enough
        for(String h : toCluster){
            // Removed first so it cannot be its own nearest match.
            PoissonDistribution pd = poissons.remove(h);
            
            // merge into the most similar remaining haplotype
            double min_distance = Double.POSITIVE_INFINITY; 
            String most_similar = null;
            for(Map.Entry<String,PoissonDistribution> e : poissons.entrySet()){
                double distance = SequenceUtils.getHaplotypeDistance(h, e.getKey(), snps_codon, SharedInfo.myBlosum);
                
                // Strict < keeps the first of equally distant haplotypes in map iteration order.
                if(distance < min_distance){
                    min_distance = distance;
                    most_similar = e.getKey();
                }
            }
            
            // With nothing left to merge into, the removed count is dropped.
            if(poissons.isEmpty()){
                continue;
            }
            
            // The merged mean is the sum, so 3 and 12 give 15.
            PoissonDistribution new_pd = new PoissonDistribution(pd.getIntervalParameter()+poissons.get(most_similar).getIntervalParameter());
            poissons.put(most_similar, new_pd);
        }
        
        
        // Splits a key once into its per-position values and collects the kept ones.
        class KeyInfo{
            String[] key_split;
            KeyInfo(String key){
                key_split = key.split(",");
            }

            StringBuilder key_sb = new StringBuilder();
            
            @Override
            public String toString(){
                return key_sb.toString();
            }
        }
        
        // validate whether positions are good enough for further use
        Map<String,KeyInfo> new_keys = new HashMap<>();
        for(String key: poissons.keySet()){
            new_keys.put(key, new KeyInfo(key));
        }
        
        // here we have also found the positions that are not variable
        // we should delete them
        int key_pos = 0;
        boolean first = true;
        // Key fields match positions by index, so positions must iterate in key order. Removal
        // goes through the iterator and changes the collection given to the constructor.
        for(Iterator<SviLocation> it=positions.iterator(); it.hasNext();){
            SviLocation loc = it.next();
            
            // found the ref base in the mapped genome.
            String ref = SequenceUtils.getDNASequence(SharedInfo.sequences, loc.name).getCompoundAt(loc.pos).getBase();
            
            
            // A position is dropped only when every remaining haplotype equals the reference
            // there. With no haplotypes left, every position goes.
            boolean remove = true;
            String mutation = null; 
            for(String key : new_keys.keySet()){
                String val = new_keys.get(key).key_split[key_pos];
                if(!StringUtils.equals(ref, val)){
                    // this would be an acceptable mutation
                    remove = false;
                }
                
                // we wouldn't remove this variable position because there can be more than 1 variation.
                if(mutation != null && !mutation.equals(val)){
                    remove = false;
                }
                mutation = new_keys.get(key).key_split[key_pos];
            }
            
            if(remove){
                it.remove();
            } else {
                // apply the change to the keys given
                for(String key : poissons.keySet()){
                    if(!first)
                        new_keys.get(key).key_sb.append(","); // no separator before the first kept position
                    new_keys.get(key).key_sb.append(new_keys.get(key).key_split[key_pos]);
                }
                first = false;
            }
            key_pos++;
        }
        
        // now merge the haplotypes that are exactly the same now
        Map<String,PoissonDistribution> new_poissons = new HashMap<>();
        for(Map.Entry<String,KeyInfo> e : new_keys.entrySet()){
            // Haplotypes whose rebuilt keys coincide are combined by summing their means.
            if(new_poissons.get(e.getValue().key_sb.toString()) == null){
                new_poissons.put(e.getValue().key_sb.toString(), poissons.get(e.getKey()));
            } else {
                // merge the entries in the Map
                double p_parameter = poissons.get(e.getKey()).getIntervalParameter() + new_poissons.get(e.getValue().key_sb.toString()).getIntervalParameter();
                PoissonDistribution pd = new PoissonDistribution(p_parameter);
                new_poissons.put(e.getValue().key_sb.toString(), pd);
            }
        }
        poissons = new_poissons;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("WindowState:").append(name);
        for (Map.Entry<String,PoissonDistribution> entry : poissons.entrySet()) {
            sb.append("\t").append(entry.getKey()).append("/").append(entry.getValue().getIntervalParameter());
        }
        return sb.toString();
    }

    public void removeHaplotypeCount(String hap) {
        poissons.remove(hap);
    }
    
    @Override
    public int compareTo(WindowSamplingInfo o2){
        LinkedList<SviLocation> o1_pos = new LinkedList<>(this.getPositions());
        LinkedList<SviLocation> o2_pos = new LinkedList<>(o2.getPositions());
        Collections.sort(o1_pos);
        Collections.sort(o2_pos);
        // A window without positions sorts after one with positions; two empty windows compare
        // equal.
        if(o1_pos.isEmpty() || o2_pos.isEmpty()){
            return Double.compare(o2_pos.size(), o1_pos.size());
        }
        // Equal first and last positions compare as equal, so a TreeSet keeps only one such
        // window.
        if(o1_pos.getFirst().compareTo(o2_pos.getFirst()) == 0){
            return o1_pos.getLast().compareTo(o2_pos.getLast());
        } else {
            return o1_pos.getFirst().compareTo(o2_pos.getFirst());
        }
    }
}
