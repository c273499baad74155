/*
 * Reads a space-separated time-series table, whose header holds one column per species per
 * subvolume, and a mesh table that gives each subvolume a volume. It then writes one file per
 * selected species with per-row concentration averages and spreads for the dendrite, neck, head
 * and PSD regions, plus an overall value. The header is read once to find the block size, the
 * region counts and the dendrite cytosol positions. The mesh file is read next for volumes, and
 * the data file is then reopened and scanned once for each selected species. Columns inside each
 * block must run dendrite, neck, head, PSD, because one pointer walks them in that order and the
 * mesh rows are looked up by the same offsets.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;

public class StocMeshMorphMol {

    public static void main(String[] args) {
        // Fewer than three arguments prints the usage text and exits with status 1.
        if (args.length < 3) {
            System.out.println("Usage: java -jar StocAveMesh.jar <Input File> <Mesh File> <Output File Prefix> [specie,specie,...]");
            System.out.println("args.length = " + args.length);
            System.exit(1);
        } else {
            try {

                String inFilePath = args[0];
                String meshFilePath = args[1];
                String outFilePath = args[2];

                String[] outputSpecies ;

                // The filter is read only when there are exactly four arguments; with five or more
                // it stays empty, and an empty filter makes checkOutputspecie accept every
                // species.
                if (args.length == 4) {
                    outputSpecies = args[3].split(",");
                } else {
                    outputSpecies = new String[0];
                }

                // These counts cover only the first species block, since the header loop stops
                // where the second block begins; every block is assumed to share that layout.
                int dendriteMembraneSubVol = 0;
                int dendriteCytosolSubVol = 0;
                int headSubVol = 0;
                int neckSubVol = 0;
                int psdSubVol = 0;
                System.out.println("Analyzing Data, please wait ...");
                BufferedReader in = new BufferedReader(new FileReader(inFilePath));
                String line = in.readLine();
                // The header is split on single spaces; column 0 is not a subvolume and is later
                // copied as the Time field of each output row.
                String strs[] = line.split(" ");
                String dendriteCytosols = "";
                /*
                 * check parition data
                 */
                int firstVolPointer = 1;
                // The first column after column 1 whose name contains "_0_" is taken as the start
                // of the second block; column 1 is excluded from that test so the first block's
                // own opening column does not end the scan.
                for (int i = 1; i < strs.length; i++) {

                    // indexOf(...) > 0 only matches text at position 1 or later, so a name that
                    // starts with the searched text is not counted.
                    if (strs[i].indexOf("_0_") > 0 && i > 1) {
                        firstVolPointer = i;
                        break;
                    }

                    if (strs[i].indexOf("_dendrite") > 0 && strs[i].indexOf("_submembrane") > 0) {
                        dendriteMembraneSubVol++;
                    }
                    if (strs[i].indexOf("_dendrite") > 0 && strs[i].indexOf("_cytosol") > 0) {
                        // The header index is stored because the first block starts at column 1,
                        // so it equals the 1-based position inside any block; checkConVol compares
                        // against that position for every species.
                        dendriteCytosols += i + ",";
                        dendriteCytosolSubVol++;
                    }
                    if (strs[i].indexOf("_head_") > 0) {
                        headSubVol++;
                    }
                    if (strs[i].indexOf("_neck_") > 0) {
                        neckSubVol++;
                    }
                    if (strs[i].indexOf("_PSD_") > 0) {
                        psdSubVol++;
                    }
                }

                int nSubVol;
                // Example: with a break at column 4, nSubVol is 3; with no break, every column
                // after Time is one subvolume of a single species.
                if (firstVolPointer > 1) {
                    nSubVol = firstVolPointer - 1;
                } else {
                    nSubVol = strs.length - 1;
                }

                // Integer division, so columns beyond the last full block are ignored; e.g. Time
                // plus 6 columns with nSubVol 3 gives 2 species.
                int nPara = (strs.length - 1) / nSubVol;

                System.out.println("Total number of Spieces: " + nPara);
                System.out.println("Total number of subvolumes: " + nSubVol);
                int dendriateSubVol = dendriteMembraneSubVol + dendriteCytosolSubVol;
                String[] dendriteCytosolVols ;

                // Drops the trailing comma before splitting; with no cytosol columns the list
                // stays empty.
                if (dendriteCytosols.length()>0) {
                    dendriteCytosols = dendriteCytosols.substring(0, dendriteCytosols.length() - 1);
                    dendriteCytosolVols = dendriteCytosols.split(",");

                } else {
                    dendriteCytosolVols = new String[0];
                }


                System.out.println("Dendrite Membrane Subvolume #: " + dendriteMembraneSubVol);
                System.out.println("Dendrite Cytosol Subvolume #: " + dendriteCytosolSubVol);
                System.out.println("Total Dendrite Subvolume #: " + dendriateSubVol);
                System.out.println("Neck Subvolume #: " + neckSubVol);
                System.out.println("Head Subvolume #: " + headSubVol);
                System.out.println("PSD Subvolume #: " + psdSubVol);

                System.out.print("\nSpecies: ");
                String labels[] = new String[nPara];
                for (int i = 0; i < nPara; i++) {
                    // Each species name is the text after the last "Spc_" in the first column of
                    // its block.
                    labels[i] = strs[i * nSubVol + 1].substring(strs[i * nSubVol + 1].lastIndexOf("Spc_") + 4);
                    System.out.print(labels[i] + " ");
                }
                in.close();


                /*
                 * handle the mesh file
                 */
                System.out.println("\n\nProcessing Mesh Data, please wait ...");
                double[] volumes = new double[nSubVol];
                int meshCounter = 0;
                BufferedReader inMesh = new BufferedReader(new FileReader(meshFilePath));
                String meshLine = inMesh.readLine();
                // The line read just above is skipped as a header; each later line is split on
                // runs of spaces and field 13 is taken as the volume. Rows past nSubVol are
                // counted but not stored, so the check below can catch extra rows.
                while ((meshLine = inMesh.readLine()) != null) {
                    String[] tokens = meshLine.split(" +");
                    if (meshCounter < nSubVol) {
                        volumes[meshCounter] = new Double(tokens[13]);
                    }
                    ++meshCounter;
                }

                if (meshCounter != nSubVol) {
                    System.out.println("\nMesh file does not match the output data!\n");
                    System.exit(1);
                }


                // Row 0's volume serves every dendrite subvolume, and the neck, head and PSD
                // volumes come from the first row of each region. Example: 4 dendrite, 1 neck and
                // 2 head subvolumes give neck row 4, head rows 5 and 6, PSD row 7.
                double dend_volume = volumes[0];
                double neck_volume = 0.0;
                if (neckSubVol > 0) {
                    neck_volume = volumes[dendriateSubVol];
                }

                double head1_volume = volumes[dendriateSubVol + neckSubVol];
                double head2_volume = volumes[dendriateSubVol + neckSubVol + 1];
                double psd_volume = volumes[dendriateSubVol + neckSubVol + headSubVol];

                System.out.println("Dendrite Subvolume Size: " + dend_volume);
                if (neckSubVol > 0) {
                    System.out.println("Neck Subvolume Size: " + neck_volume);
                }
                System.out.println("Head Subvolume 1 Size: " + head1_volume);
                System.out.println("Head Subvolume 2 Size: " + head2_volume);
                System.out.println("PSD Subvolume Size: " + psd_volume);

                inMesh.close();
                /*
                 * process data
                 */

                System.out.println("\n\nProcessing Data, please wait ...");

                for (int i = 0; i < nPara; i++) {
                    if (checkOutputspecie(labels[i], outputSpecies)) {
                        System.out.println("Processing specie: " + labels[i]);
                        // One file per species, named prefix_species.txt, with auto-flush on
                        // println.
                        PrintWriter out = new PrintWriter(new FileWriter(outFilePath + "_" + labels[i] + ".txt"), true);
                        in = new BufferedReader(new FileReader(inFilePath));

                        // The header has 14 fields, matching the 14 fields each data row gets
                        // below.
                        out.print("Time ");
                        out.print("S_" + labels[i] + "_DendAve ");
                        out.print("S_" + labels[i] + "_DendSTDEV ");

                        out.print("S_" + labels[i] + "_DendMemAve ");
                        out.print("S_" + labels[i] + "_DendMemSTDEV ");

                        out.print("S_" + labels[i] + "_DendCytAve ");
                        out.print("S_" + labels[i] + "_DendCytSTDEV ");

                        out.print("S_" + labels[i] + "_NeckAve ");
                        out.print("S_" + labels[i] + "_NeckSTDEV ");

                        out.print("S_" + labels[i] + "_HeadAve ");
                        out.print("S_" + labels[i] + "_HeadSTDEV ");


                        out.print("S_" + labels[i] + "_PSDAve ");
                        out.print("S_" + labels[i] + "_PSDSTDEV ");

                        out.print("S_" + labels[i] + "_Ave ");
                        out.println("");



                        // Skips the header line of the reopened input.
                        line = in.readLine();
                        while ((line = in.readLine()) != null) {
                            strs = line.split(" ");
                            String newLine = strs[0];


                            // values and sizes are filled in column order. Only the first counter
                            // slots, the ones filled, go into the final average_con.
                            double[] values = new double[nSubVol];
                            // sizes holds the volume used for each entry of values, so the final
                            // overall column is weighted by these volumes.
                            double[] sizes = new double[nSubVol];
                            int counter = 0;

                            // Starts at the first column of species i's block; each region below
                            // advances it by its own count.
                            int pointer = i * nSubVol + 1;

                            /*
                             * process dendrite subvolume
                             */
                            double[] dendriteMembraneValues = new double[dendriteMembraneSubVol];
                            double[] dendriteCytosolValues = new double[dendriteCytosolSubVol];
                            double[] dendriteValues = new double[dendriateSubVol];

                            double ave = 0;
                            double memAve = 0;
                            double cytAve = 0;

                            int memPointer = 0;
                            int cytPointer = 0;

                            // Every dendrite value is stored with the single dendrite volume and
                            // is also sorted into the cytosol or membrane group.
                            for (int j = 0; j < dendriateSubVol; j++) {
                                dendriteValues[j] = new Double(strs[pointer + j]);
                                ave += dendriteValues[j];
                                values[counter] = dendriteValues[j];
                                sizes[counter] = dend_volume;
                                counter++;
                                // pointer - i * nSubVol + j equals 1 + j, the in-block position
                                // compared with the cytosol positions taken from the header.
                                if (checkConVol(pointer - i * nSubVol + j, dendriteCytosolVols)) {
                                    dendriteCytosolValues[cytPointer] = dendriteValues[j];
                                    cytPointer++;
                                    cytAve += dendriteValues[j];
                                } else {
                                    dendriteMembraneValues[memPointer] = dendriteValues[j];
                                    memPointer++;
                                    memAve += dendriteValues[j];
                                }
                            }

                            // Plain means of the raw values; a group with no members divides 0 by
                            // 0 and yields NaN.
                            ave = ave / dendriateSubVol;
                            cytAve = cytAve / dendriteCytosolSubVol;
                            memAve = memAve / dendriteMembraneSubVol;

                            // The means are converted with calConcentration, while stdev is taken
                            // on the raw values about the raw mean.
                            if (dendriateSubVol > 1) {
                                newLine += " " + calConcentration(ave, dend_volume) + " " + stdev(dendriteValues, ave) + " " +
                                        calConcentration(memAve, dend_volume) + " " + stdev(dendriteMembraneValues, memAve) +
                                        " " + calConcentration(cytAve, dend_volume) + " " + stdev(dendriteCytosolValues, cytAve) + " ";
                            } else {
                                // With at most one dendrite subvolume, the mean fills both the
                                // dendrite and membrane fields and the remaining spread and
                                // cytosol fields are 0.0.
                                newLine += " " + calConcentration(ave, dend_volume) + " 0.0 " + " " +
                                        calConcentration(ave, dend_volume) + " 0.0 0.0 0.0 ";
                            }

                            pointer += dendriateSubVol;

                            /* Process neck subvolume*/
                            if (neckSubVol > 0) {
                                // Neck subvolumes all use the first neck row's volume; the mean is
                                // converted, but the spread stays on raw values.
                                double[] neckValues = new double[neckSubVol];
                                ave = 0;
                                for (int j = 0; j < neckSubVol; j++) {
                                    neckValues[j] = new Double(strs[pointer + j]);
                                    ave += neckValues[j];
                                    values[counter] = neckValues[j];
                                    sizes[counter] = neck_volume;
                                    counter++;
                                }
                                ave = ave / neckSubVol;
                                if (neckSubVol > 1) {
                                    newLine += calConcentration(ave, neck_volume) + " " + stdev(neckValues, ave) + " ";
                                } else {
                                    newLine += calConcentration(ave, neck_volume) + " 0.0 ";
                                }
                                pointer += neckSubVol;
                            } else {
                                // Without a neck, two zero fields keep each row at 14 fields.
                                newLine += "0.0 0.0 ";
                            }

                            /*Process head subvolume*/

                            double[] headValues = new double[headSubVol];
                            double[] headVsizes = new double[headSubVol];

                            ave = 0;
                            memAve = 0;
                            cytAve = 0;

                            memPointer = 0;
                            cytPointer = 0;
                            // The first head subvolume takes head1_volume and every later one
                            // takes head2_volume.
                            for (int j = 0; j < headSubVol; j++) {
                                headValues[j] = new Double(strs[pointer + j]);

                                if (j == 0) {
                                    headVsizes[j] = head1_volume;
                                    sizes[counter] = head1_volume;

                                } else {
                                    headVsizes[j] = head2_volume;
                                    sizes[counter] = head2_volume;
                                }
                                values[counter] = headValues[j];
                                counter++;

                            }

                            // ave is the volume-weighted mean of the raw values and only centres
                            // stdev; ave_con is total value over 0.6023 times total head volume,
                            // e.g. values 10 and 20 with volumes 1 and 2 give ave 16.67 and
                            // ave_con 30 / 1.8069 ≈ 16.60.
                            ave = average(headValues, headVsizes);
                            double ave_con = average_con(headValues, headVsizes);
                            if (headSubVol > 1) {
                                newLine += ave_con + " " + stdev(headValues, ave) + " ";
                            } else {
                                newLine += ave_con + " 0.0 ";
                            }

                            pointer += headSubVol;
                            /*Process psd subvolume*/
                            double[] psdValues = new double[psdSubVol];
                            // The PSD mean is a plain mean over PSD subvolumes, all converted with
                            // the first PSD row's volume.
                            ave = 0;
                            for (int j = 0; j < psdSubVol; j++) {
                                psdValues[j] = new Double(strs[pointer + j]);
                                ave += psdValues[j];
                                values[counter] = psdValues[j];
                                sizes[counter] = psd_volume;
                                counter++;
                            }
                            ave = ave / psdSubVol;

                            if (psdSubVol > 1) {
                                newLine += calConcentration(ave, psd_volume) + " " + stdev(psdValues, ave) + " ";
                            } else {
                                newLine += calConcentration(ave, psd_volume) + " 0.0 ";
                            }

                            //compute all values avg
                            newLine += average_con(Arrays.copyOf(values, counter), Arrays.copyOf(sizes, counter));
                            // The last field, from average_con over every filled slot, equals the
                            // sum of all region values divided by 0.6023 times the sum of their
                            // volumes.
                            out.println(newLine);
                        }
                        // The input is closed here and reopened for the next selected species, so
                        // the data file is read once per species.
                        in.close();
                        out.close();
                    }

                }

                System.out.println("Done.");
            } catch (Exception ex) {
                // The message is printed and the exit status is 1. Output files already written
                // stay as they are.
                System.out.println(ex.getMessage());
                System.exit(1);

            }
        }
    }

    /**
     * Parses each stored position on every call and returns true on the first match; an empty list
     * always gives false.
     */
    private static boolean checkConVol(int pointer, String[] cytosolSubVols) {
        if (cytosolSubVols.length == 0) {
            return false;
        }
        for (int i = 0; i < cytosolSubVols.length; i++) {
            if (pointer == new Integer(cytosolSubVols[i]).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty filter selects every species; otherwise names match ignoring case.
     */
    private static boolean checkOutputspecie(String specie, String[] outputspecies) {
        if (outputspecies.length == 0) {
            return true;
        }
        for (int i = 0; i < outputspecies.length; i++) {
            if (specie.equalsIgnoreCase(outputspecies[i])) {
                return true;
            }

        }
        return false;
    }

    /**
     * Sample standard deviation with n - 1 in the denominator, about the given mean; e.g. values 1
     * and 3 with mean 2 give sqrt(2 / 1) ≈ 1.414. Fewer than two values give 0.0.
     */
    private static double stdev(double[] values, double mean) {
        if (values.length < 2) {
            return 0.0;
        }
        double s = 0.0;
        for (int i = 0; i < values.length; i++) {
            s += (values[i] - mean) * (values[i] - mean);
        }
        return Math.sqrt(s / (values.length - 1));

    }

    /**
     * Volume-weighted mean, sum(value × size) / sum(size); e.g. values 10, 20 with sizes 1, 2 give
     * 50 / 3 ≈ 16.67. Empty arrays give 0 / 0, which is NaN.
     */
    private static double average(double[] values, double[] sizes) {
        int n = values.length;
        double sum = 0.0;
        double total_volume = 0.0;
        for (int i = 0; i < n; i++) {
            sum += values[i] * sizes[i];
            total_volume += sizes[i];
        }
        return (sum / total_volume);
    }

    /**
     * Because calConcentration(v, s) × s is v / 0.6023, the result reduces to sum(values) /
     * (0.6023 × sum(sizes)); e.g. values 10, 20 with sizes 1, 2 give 30 / 1.8069 ≈ 16.60.
     */
    private static double average_con(double[] values, double[] sizes) {
        int n = values.length;
        double sum = 0.0;
        double total_volume = 0.0;
        for (int i = 0; i < n; i++) {
            sum += calConcentration(values[i], sizes[i]) * sizes[i];
            total_volume += sizes[i];
        }
        return (sum / total_volume);
    }

    /**
     * Example: 12.046 with volume 2 gives 12.046 / 1.2046 = 10.0; a zero volume gives an infinite
     * or NaN result rather than an exception.
     */
    private static double calConcentration(double mN, double volume) {
        return (mN / (0.6023 * volume));
    }
}
