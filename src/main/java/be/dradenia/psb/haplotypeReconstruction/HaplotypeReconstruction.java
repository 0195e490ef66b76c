/*
 * Command-line driver for a haplotype reconstruction pipeline. main reads an action name and file
 * arguments and hands them to one static step method. Each step resolves its input and output
 * files through getParam, fills the static SharedInfo state where it needs it, and runs one
 * processing object. completeAnalysis chains the steps on one sample name by calling main again
 * for each step, skipping any step whose main output file already exists, so a rerun resumes where
 * it stopped. evolutionExperiment runs completeAnalysis for each time point and then joins the
 * per-point global results.
 */
package be.dradenia.psb.haplotypeReconstruction;

import be.dradenia.psb.haplotypeReconstruction.frequency.HaplotypeFrequencyEstimation;
import be.dradenia.psb.haplotypeReconstruction.global.GlobalReconstruction;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SnpChangeCounter;
import be.dradenia.psb.haplotypeReconstruction.siteVariation.SubstitutionMatrixBuilder;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowFinder;
import be.dradenia.psb.haplotypeReconstruction.slidingWindow.SlidingWindowProcessor;
import be.dradenia.psb.haplotypeReconstruction.time.FrequencyJoiner;
import be.dradenia.psb.haplotypeReconstruction.time.HaplotypeJoiner;
import be.dradenia.psb.haplotypeReconstruction.windowExtention.WindowExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HaplotypeReconstruction {

    /**
     * File types the pipeline reads or writes, each with the suffixes getParam tries in the listed
     * order; the first suffix names new files and is the one completeAnalysis tests to decide
     * whether a step's output already exists.
     */
    public enum ParameterType {

        FASTA(".fasta", ".fa", ".fna"),
        GFF(".gff"),
        WINDOW_LIST(".windows"), // produced by SlidingWindowFinder
        /**
         * The sorted-name suffixes come first, so for the base name "REL606" the file
         * "REL606_sorted.bam" is found before "REL606.bam" when both exist.
         */
        BAM("_sorted.bam", ".sorted.bam", ".bam"),
        /**
         * For the base name "REL606", "REL606.bai" is looked for before "REL606.bam.bai".
         */
        BAM_INDEX(".bai", ".bam.bai","_sorted.bam.bai", ".sorted.bam.bai"),
        SNP_COUNTS(".snpout"), // produced by SnpChangeCounter
        EVO_MATRIX(".blosum"), // produced by SubstitutionMatrixBuilder
        /**
         * Built from the clustering constant, giving ".clustering.hap"; windowProcessor always
         * uses clustering, so its output and this suffix agree.
         */
        WINDOW_PROCESS(".".concat(WindowProcess.clustering.name()).concat(".hap")),
        FREQUENCY_ESTIMATION(".hapfreq"), // produced by HaplotypeFrequencyEstimation
        WINDOW_EXTENSION(".extension.hap"), // produced by WindowExtension
        GLOBAL_HAP(".global.hapfreq"), // produced by GlobalReconstruction
        GLOBAL_FASTA(".haplotypes.fasta");

        String[] extention;

        ParameterType(String... extention) {
            this.extention = extention;
        }

        public String[] getExtention() {
            return extention;
        }

        /**
         * Used wherever a file must be named rather than found, since it may not exist yet.
         */
        public String getMainExtention() {
            return this.extention[0];
        }

    }

    /**
     * Window haplotype selection methods; each maps to one SlidingWindowProcessor call in
     * windowProcessor, and the clustering name is also part of the WINDOW_PROCESS suffix.
     */
    public enum WindowProcess {

        sampling,
        likelihood,
        clustering

    }

    /**
     * Names given as the first argument; Enum.valueOf needs the exact, case-sensitive constant
     * name.
     */
    public enum Action {

        snpCounter,
        subsMatrixBuilder,
        windowFinder,
        windowProcessor,
        haplotypeFrequencyEstimation,
        windowExtention,
        globalReconstruction,
        joinGlobalHap2fasta,
        completeAnalysis,
        evolutionExperiment;

    }

    public static void main(String[] args) throws Exception {
        // Every action needs at least one name or file after the action, so fewer than two
        // arguments only prints the usage.
        if (args.length < 2) {
            printUsage();
            return;
        }
        // An unknown or misspelled action makes valueOf throw IllegalArgumentException before the
        // switch is reached.
        Action action = Action.valueOf(args[0]);
        switch (action) {
            case snpCounter:
                snpCounter(args);
                break;

            case subsMatrixBuilder:

                subsMatrixBuilder(args);
                break;

            case windowFinder:

                windowFinder(args);
                break;

            case windowProcessor:

                windowProcessor(args);
                break;

            case haplotypeFrequencyEstimation:

                haplotypeFrequencyEstimation(args);
                break;

            case windowExtention:

                windowExtention(args);
                break;

            case globalReconstruction:

                globalReconstruction(args);
                break;

            case joinGlobalHap2fasta:

                joinGlobalHap2fasta(args);
                break;

            case completeAnalysis:

                completeAnalysis(args);
                break;

            case evolutionExperiment:

                evolutionExperiment(args);
                break;

            default:
                System.out.println("Action [" + args[0] + "] not recognized.\n");
                printUsage();

        }
    }

    /**
     * Printed when there are too few arguments; it only writes to standard output and does not end
     * the program.
     */
    private static void printUsage() {
        System.out.println("Usage: HaplotypeReconstruction <method> <files>\n"
                + "Methods:\n\t"
                + "- snpCounter: Count SNPs in sorted bam file\n" + "\t  "
                + "files: <genotype fasta> <annotation gff> <sorted bam> <outputfile snpout>\n"
                + "\n\t"
                + "- subsMatrixBuilder: build a substitution matrix from observed data\n" + "\t  "
                + "files: <snp count snpout> <outputfile blosum>\n" + "\n\t"
                + "- windowFinder: find and order a list of windows\n" + "\t  "
                + "files: <snp count snpout> <outputfile windows>\n" + "\n\t"
                + "- windowProcessor: process each window in window file\n"
                + "\t  files: <genotype fasta> <sorted bam> <bam index bam.bai> <snp count snpout> <window list windows> <sub matrix blosum> <output sampling file>\n"
                + "\n\t"
                + "- windowExtention: load processing results and extend window haplotypes\n"
                + "\t  files: <genotype fasta> <snp count snpout> <sub matrix blosum> <process file> <output haplotype fasta file\n"
                + "\n\t"
                + "- globalReconstruction: load extension results and construct haplotypes\n"
                + "\t  files: <genotype fasta> <snp count snpout> <sub matrix blosum> <extension file> <output haplotype fasta file\n"
                + "\n\t"
                + "- joinGlobalHap2fasta: join different global.hapfreq files into one joined hap files with fasta format\n"
                + "\t  files: <genotype fasta> <file1.global.hapfreq> <file2.global.hapfreq> ... <fileN.global.hapfreq> <output.join.fasta file>\n"
                + "\n\t"
                + "- completeAnalysis: run the complete pipeline to a bam file\n"
                + "\t  files: <genotypeName - .fasta & .gff> <sorted bam>\n"
                + "\n\t"
                + "- evolutionExperiment: analize different timepoint of an evolution experiment\n"
                + "\t  files: <genotype fasta> <baseNameTimePoint1> <baseNameTimePoint2> ... <baseNameTimePointN> <joinFile>\n"
                + "\nNOTE: if only one file is used its assumed all files have the same name\n"
                + "e.g. \"HaplotypeReconstruction snpCounter REL606\" is the same as \"HaplotypeReconstruction snpCounter REL606_sorted.bam REL606.fa REL606.gff REL606.snpout\"");
    }

    /**
     * Runs the steps in dependency order on one sample: counting, matrix, windows, processing,
     * extension, frequency, global. Each step gets the fasta and the bare sample name as its last
     * argument, so getParam fills in the remaining files from that name. Outputs are tested only
     * by the existence of name plus main suffix, so any existing file of that name makes its step
     * skip.
     */
    private static void completeAnalysis(String[] args) throws Exception {
        // A single genotype name stands for the fasta and the sample alike.
        String fastaFile = args.length > 2 ? args[1] : getParam(args, 1, ParameterType.FASTA).getPath();
        // The gff path is the fasta path with each fasta suffix replaced, e.g. "REL606.fa" becomes
        // "REL606.gff"; a name with none of these suffixes stays unchanged.
        String gffFile = fastaFile;
        for (String ext : ParameterType.FASTA.extention) {
            gffFile = gffFile.replace(ext, ".gff");
        }
        // Strips the sorted-bam parts to get the sample base name, e.g. "REL606_sorted.bam"
        // becomes "REL606"; every output below is named from it.
        String file_name = args[args.length - 1].replace("_sorted", "").replace(".bam", "");
        System.out.println(file_name + " snpCounter");
        if (!new File(file_name + ParameterType.SNP_COUNTS.getMainExtention()).exists()) {
            // With these four arguments the bam resolves from the base name as the last argument,
            // and the snpout output, at a position past the end, becomes the base name plus
            // ".snpout".
            main(new String[]{Action.snpCounter.toString(), fastaFile, gffFile, file_name});
        }
        System.out.println(file_name + " subsMatrixBuilder");
        if (!new File(file_name + ParameterType.EVO_MATRIX.getMainExtention()).exists()) {
            main(new String[]{Action.subsMatrixBuilder.toString(), file_name});
        }
        System.out.println(file_name + " windowFinder");
        if (!new File(file_name + ParameterType.WINDOW_LIST.getMainExtention()).exists()) {
            // With {windowFinder, fasta, name}, positions 2 to 5 all resolve from the name: bam,
            // index, snpout and the new windows file.
            main(new String[]{Action.windowFinder.toString(), fastaFile, file_name});
        }
        System.out.println(file_name + " windowProcessor");
        if (!new File(file_name + ParameterType.WINDOW_PROCESS.getMainExtention()).exists()) {
            main(new String[]{Action.windowProcessor.toString(), fastaFile, file_name});
        }
        System.out.println(file_name + " windowExtention");
        if (!new File(file_name + ParameterType.WINDOW_EXTENSION.getMainExtention()).exists()) {
            // Extension runs before frequency estimation because, when
            // SharedInfo.reconstructFromExtention is set, the frequency step reads the extension
            // file.
            main(new String[]{Action.windowExtention.toString(), fastaFile, file_name});
        }
        System.out.println(file_name + " frequency calculation");
        if (!new File(file_name + ParameterType.FREQUENCY_ESTIMATION.getMainExtention()).exists()) {
            main(new String[]{Action.haplotypeFrequencyEstimation.toString(), fastaFile, file_name});
        }
        System.out.println(file_name + " globalReconstruction");
        if (!new File(file_name + ParameterType.GLOBAL_HAP.getMainExtention()).exists()) {
            // Global reconstruction reads both the extension and the frequency files, so it runs
            // last.
            main(new String[]{Action.globalReconstruction.toString(), fastaFile, file_name});
        }
        System.out.println(file_name + " Done!");
    }

    /**
     * Requires the fasta, at least two time-point base names and the join output, hence at least
     * five arguments.
     */
    private static void evolutionExperiment(String[] args) throws Exception {
        if (args.length < 5) {
            printUsage();
            return;
        }
        String fastaFile = args[1];
        //process Each time point for a complete analysis.
        for (int i = 2; i < args.length - 1; i++) {
            String file_name = args[i];
            // SharedInfo is static and outlives each time point; when no cnv file exists for this
            // point the value is set to null instead of keeping an earlier point's file.
            if (SharedInfo.isLookForCnvFiles()) {
                File cnvFile = new File(file_name + ".cnv");
                if (cnvFile.exists()) {
                    System.out.println(String.format(">>> Using file %s as cnvs.", file_name));
                    SharedInfo.setCnv(file_name + ".cnv");
                } else {
                    SharedInfo.setCnv(null);
                }
            }
            // Three arguments make completeAnalysis take args[1] directly as the fasta.
            main(new String[]{Action.completeAnalysis.toString(), fastaFile, file_name});
            //replace base name of file by global haplotype final file name
            args[i] = file_name + ParameterType.GLOBAL_HAP.getMainExtention();
        }
        //join all results to get the frequencies
        args[0] = Action.joinGlobalHap2fasta.toString();
        // The edited array now reads, e.g., {joinGlobalHap2fasta, REL606.fasta, t1.global.hapfreq,
        // t2.global.hapfreq, join.fasta}, the layout joinGlobalHap2fasta expects; the caller's
        // array is changed in place.
        main(args);
        System.out.println("Done!");
    }

    /**
     * Expects the fasta at position 1, the files to join in between and the output last; both
     * joins receive the same input list.
     */
    private static void joinGlobalHap2fasta(String[] args) {
        if (args.length < 5) {
            printUsage();
            return;
        }

        //join frequencies and haplotypes
        List<File> toJoin = new ArrayList<File>(args.length - 3);
        // Every argument between the fasta and the output is taken as a global.hapfreq file, in
        // argument order.
        for (int i = 2; i < args.length - 1; i++) {
            toJoin.add(new File(args[i]));
        }

        System.out.println("Joining Frequencies!");
        try { //Joining frequencies
            // The frequency output name swaps a final ".fasta" for ".freqs", or adds ".freqs", so
            // it never takes the path of the haplotype join.
            new FrequencyJoiner(new File(args[1]),
                    toJoin,
                    new File(args[args.length - 1].replaceFirst("(\\.fasta)?$", ".freqs"))).join();
        } catch (Exception e) {
            // Each join has its own try block, so a failed frequency join is printed and the
            // haplotype join still runs.
            e.printStackTrace();
        }

        System.out.println("Joining Haplotypes!");
        try { //Joining haplotypes frequencies to fasta file format
            new HaplotypeJoiner(new File(args[1]),
                    toJoin,
                    new File(args[args.length - 1])).join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads seven positions; called as {globalReconstruction, fasta, name}, the five after the
     * fasta all derive from the name, the two outputs getting ".global.hapfreq" and
     * ".haplotypes.fasta".
     */
    private static void globalReconstruction(String[] args) throws Exception {
        int arg = 1;
        File inputFastaFile = getParam(args, arg++, ParameterType.FASTA);
        File snpChangeInfoFile = getParam(args, arg++, ParameterType.SNP_COUNTS);
        File blosumFile = getParam(args, arg++, ParameterType.EVO_MATRIX);
        File hapFile = getParam(args, arg++, ParameterType.WINDOW_EXTENSION);
        File freqFile = getParam(args, arg++, ParameterType.FREQUENCY_ESTIMATION);
        File outputFileHap = getParam(args, arg++, ParameterType.GLOBAL_HAP);
        File outputFileFasta = getParam(args, arg++, ParameterType.GLOBAL_FASTA);

        // Shared state and reference sequences are loaded before the reconstruction object is
        // built, as in the extension and frequency steps.
        SharedInfo.init(snpChangeInfoFile, blosumFile);
        SharedInfo.loadSequences(inputFastaFile);

        new GlobalReconstruction(inputFastaFile, hapFile, freqFile, outputFileHap, outputFileFasta).reconstruct();
    }

    /**
     * Reads the ".clustering.hap" window results written by windowProcessor and writes the
     * ".extension.hap" file.
     */
    private static void windowExtention(String[] args) throws Exception {
        int arg = 1;
        File inputFastaFile = getParam(args, arg++, ParameterType.FASTA);
        File snpChangeInfoFile = getParam(args, arg++, ParameterType.SNP_COUNTS);
        File blosumFile = getParam(args, arg++, ParameterType.EVO_MATRIX);
        File inputSampling = getParam(args, arg++, ParameterType.WINDOW_PROCESS);
        File outputFile = getParam(args, arg++, ParameterType.WINDOW_EXTENSION);

        SharedInfo.init(snpChangeInfoFile, blosumFile);
        SharedInfo.loadSequences(inputFastaFile);
        WindowExtension we = new WindowExtension(snpChangeInfoFile, inputSampling, outputFile);
        we.extend();
    }

    private static void haplotypeFrequencyEstimation(String[] args) throws Exception {
        int arg = 1;
        File inputFastaFile = getParam(args, arg++, ParameterType.FASTA);
        File snpChangeInfoFile = getParam(args, arg++, ParameterType.SNP_COUNTS);
        File inputSampling;
        //input is either the extended haplotypes or the processed window haplotypes
        if (SharedInfo.reconstructFromExtention) {
            inputSampling = getParam(args, arg++, ParameterType.WINDOW_EXTENSION);
        } else {
            inputSampling = getParam(args, arg++, ParameterType.WINDOW_PROCESS);
        }

        File outputFile = getParam(args, arg++, ParameterType.FREQUENCY_ESTIMATION);

        // No substitution matrix is passed here; only the snp counts and the sequences are set up.
        SharedInfo.init(snpChangeInfoFile, null);
        SharedInfo.loadSequences(inputFastaFile);

        HaplotypeFrequencyEstimation we
                = new HaplotypeFrequencyEstimation(snpChangeInfoFile,
                        inputSampling,
                        outputFile);
        we.calculate();
    }

    private static void windowProcessor(String[] args) throws Exception {
        int arg = 1;
        File inputFastaFile = getParam(args, arg++, ParameterType.FASTA);
        File inputSortedBamFile = getParam(args, arg++, ParameterType.BAM);
        File indexBamFile = getParam(args, arg++, ParameterType.BAM_INDEX);
        File snpChangeInfoFile = getParam(args, arg++, ParameterType.SNP_COUNTS);
        File windowListFile = getParam(args, arg++, ParameterType.WINDOW_LIST);
        File blosumFile = getParam(args, arg++, ParameterType.EVO_MATRIX);
        File outputFile = getParam(args, arg++, ParameterType.WINDOW_PROCESS);

        // The fasta is handed to the processor directly; sequences are not loaded into SharedInfo
        // in this step.
        SharedInfo.init(snpChangeInfoFile, blosumFile);
        //method of reconstruction
        WindowProcess process = WindowProcess.clustering;

        SlidingWindowProcessor swp = new SlidingWindowProcessor(inputFastaFile,
                inputSortedBamFile, indexBamFile,
                snpChangeInfoFile, windowListFile,
                blosumFile, outputFile);

        // Only the clustering branch can run, because process is fixed above; the WINDOW_PROCESS
        // suffix is built from the same constant.
        if (WindowProcess.sampling.equals(process)) {
            swp.processSampling();
        } else if (WindowProcess.likelihood.equals(process)) {
            swp.processMinLikelihood();
        } else if (WindowProcess.clustering.equals(process)) {
            swp.selectByClustering();
        }
    }

    private static void windowFinder(String[] args) throws Exception {
        int arg = 1;
        File inputFastaFile = getParam(args, arg++, ParameterType.FASTA);
        File inputSortedBamFile = getParam(args, arg++, ParameterType.BAM);
        File indexBamFile = getParam(args, arg++, ParameterType.BAM_INDEX);
        File snpChangeInfoFile = getParam(args, arg++, ParameterType.SNP_COUNTS);
        File windowListFile = getParam(args, arg++, ParameterType.WINDOW_LIST);

        // Window finding is given only the snp counts; the matrix argument is null.
        SharedInfo.init(snpChangeInfoFile, null);

        new SlidingWindowFinder(inputFastaFile, inputSortedBamFile,
                indexBamFile, snpChangeInfoFile, windowListFile).findOverlapedWindows();
    }

    /**
     * Needs no SharedInfo setup; it reads the snpout and writes the ".blosum" matrix.
     */
    private static void subsMatrixBuilder(String[] args) {
        int arg = 1;
        File snpChangeInfoFile = getParam(args, arg++, ParameterType.SNP_COUNTS);
        File outputBlosumFile = getParam(args, arg++, ParameterType.EVO_MATRIX);
        new SubstitutionMatrixBuilder(snpChangeInfoFile, outputBlosumFile).find();

    }

    private static void snpCounter(String[] args) throws IOException {
        int arg = 1;
        File inputFastaFile = getParam(args, arg++, ParameterType.FASTA);
        File gffFile = getParam(args, arg++, ParameterType.GFF);
        File inputSortedBamFile = getParam(args, arg++, ParameterType.BAM);
        File outputFile = getParam(args, arg++, ParameterType.SNP_COUNTS);

        // Both SharedInfo inputs are null because this step writes the snpout and runs before the
        // matrix exists.
        SharedInfo.init(null, null);
        new SnpChangeCounter(inputFastaFile, inputSortedBamFile, gffFile, outputFile).countChanges();
    }

    /**
     * A position before the last argument is returned as a plain file, with no existence check.
     * From the last argument on, every position reuses the last argument. An existing file of that
     * exact name wins. Otherwise each extension of the type is appended in order; a name already
     * ending in one of them is taken as it is, and the main extension is the fallback even if that
     * file is absent. Example: {"snpCounter", "REL606"}
     * resolves the fasta as "REL606.fasta", "REL606.fa" or "REL606.fna", and the output as
     * "REL606.snpout".
     */
    private static File getParam(String[] args, int argPos, ParameterType type) {
        // When argPos reaches or passes the last index, the last argument serves as the base name;
        // e.g. {snpCounter, a.fa, a.gff, REL606} resolves position 3 (the bam) and position 4 (the
        // snpout) both from "REL606".
        if (args.length - 1 <= argPos) {
            argPos = args.length - 1;
            //the last argument may be a full file name or a base name without extension
            if (args.length - 1 == argPos) {
                File file = new File(args[argPos]);
                if (file.exists()) {
                    return file;
                }
            }
            // An existing base-plus-suffix file is checked before the endsWith test of the same
            // suffix, so "REL606.fasta" given as FASTA first looks for "REL606.fasta.fasta".
            for (String ext : type.getExtention()) {
                File file = new File(args[argPos] + ext);
                if (file.exists()) {
                    return file;
                }
                // a full name of this type that does not exist yet, such as a new output file
                if (args[argPos].endsWith(ext)) {
                    return new File(args[argPos]);
                }
            }
            return new File(args[argPos] + type.getExtention()[0]);
        } else {
            return new File(args[argPos]);
        }
    }
}
