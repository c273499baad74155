/*
 * Runs the StocMeshMorphMol entry point on a sample output file and mesh, then checks the
 * per-species summaries it writes as prefix_Species.txt. Each summary row is parsed into numbers
 * and compared with expected concentrations: molecule count divided by 0.6023 times mesh volume,
 * pooled per region. Some tests rewrite the input to drop a species or the neck region. A child
 * JVM is used to observe exit codes and messages on bad arguments.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StocMeshMorphMolTest {

    private static final String INPUT = "example/output.txt";
    private static final String MESH = "example/mesh.txt";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String prefix() {
        return new File(tmp.getRoot(), "out").getPath();
    }

    private static List<String> read(String path) throws Exception {
        return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    }

    private static double[] row(List<String> lines, int index) {
        // Fields must be separated by single spaces, because a double space yields an empty field
        // that Double.parseDouble rejects.
        String[] fields = lines.get(index).trim().split(" ");
        double[] values = new double[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = Double.parseDouble(fields[i]);
        }
        return values;
    }

    @Test
    public void summarisesEverySpecies() throws Exception {
        StocMeshMorphMol.main(new String[] {INPUT, MESH, prefix()});

        // Exactly two files are written, so the sample input holds the species Ca and CaM and
        // nothing else.
        assertEquals(2, tmp.getRoot().list().length);
        List<String> ca = read(prefix() + "_Ca.txt");
        assertEquals(3, ca.size());
        assertTrue(ca.get(0).startsWith("Time S_Ca_DendAve S_Ca_DendSTDEV S_Ca_DendMemAve"));
        assertTrue(ca.get(0).trim().endsWith("S_Ca_PSDSTDEV S_Ca_Ave"));
        assertTrue(new File(prefix() + "_CaM.txt").isFile());

        // Time 0 of Ca: dendrite 10 (membrane) and 20 (cytosol) in volume 1, neck 5 in 0.5,
        // head 100 and 300 in 1 and 3, PSD 2 in 0.5.
        double[] r = row(ca, 1);
        // The row holds Time, then average and deviation pairs ending with the PSD pair, then one
        // overall average, which makes 14 columns.
        assertEquals(14, r.length);
        assertEquals(0, r[0], 0);
        // Region averages pool counts over volume: (10 + 20) / (0.6023 * 2) = 15 / 0.6023.
        assertEquals(15 / 0.6023, r[1], 1e-9);
        // sqrt(50) is the sample (n - 1) standard deviation of the raw counts 10 and 20, not of
        // their concentrations.
        assertEquals(Math.sqrt(50), r[2], 1e-9);
        assertEquals(10 / 0.6023, r[3], 1e-9);
        assertEquals(20 / 0.6023, r[5], 1e-9);
        assertEquals(5 / (0.6023 * 0.5), r[7], 1e-9);
        assertEquals(400 / (0.6023 * 4), r[9], 1e-9);
        assertEquals(2 / (0.6023 * 0.5), r[11], 1e-9);
        // The overall value sums all six counts (437) over the total volume 7.
        assertEquals(437 / (0.6023 * 7), r[13], 1e-9);
    }

    @Test
    public void writesChosenSpeciesOnlyIgnoringCase() throws Exception {
        StocMeshMorphMol.main(new String[] {INPUT, MESH, prefix(), "cam"});

        // Lowercase "cam" still selects CaM, and no Ca file is written.
        assertArrayEquals(new String[] {"out_CaM.txt"}, tmp.getRoot().list());
        assertEquals(3, read(prefix() + "_CaM.txt").size());
    }

    @Test
    public void oneSpeciesInputCountsEveryColumnAsSubvolume() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : read(INPUT)) {
            // Keeping the first seven fields leaves Time plus the six Ca columns, so CaM
            // disappears from the input.
            lines.add(String.join(" ", Arrays.copyOf(line.split(" "), 7)));
        }
        File input = tmp.newFile("one.txt");
        Files.write(input.toPath(), lines, StandardCharsets.UTF_8);

        StocMeshMorphMol.main(new String[] {input.getPath(), MESH, prefix()});

        List<String> ca = read(prefix() + "_Ca.txt");
        assertFalse(new File(prefix() + "_CaM.txt").exists());
        // The overall value is unchanged because the same Ca columns and mesh volumes are used.
        assertEquals(437 / (0.6023 * 7), row(ca, 1)[13], 1e-9);
    }

    @Test
    public void noNeckKeepsColumnsAndUntaggedColumnLeavesOverall() throws Exception {
        File input = tmp.newFile("noneck.txt");
        Files.write(input.toPath(), Arrays.asList("Time Vol_0_dendrite_submembrane_Spc_Ca"
                + " Vol_1_dendrite_cytosol_Spc_Ca Vol_2_head_Spc_Ca Vol_3_head_Spc_Ca Vol_4_PSD_Spc_Ca"
                + " Vol_5_spine_Spc_Ca", "0 10 20 100 300 2 7"), StandardCharsets.UTF_8);

        StocMeshMorphMol.main(new String[] {input.getPath(), MESH, prefix()});

        // Head volumes are now the mesh rows 2 and 3 (0.5 and 1), PSD is row 4 (3).
        double[] r = row(read(prefix() + "_Ca.txt"), 1);
        assertEquals(14, r.length);
        // Without a neck column, the mesh rows line up with the new column order, giving 400 /
        // (0.6023 * (0.5 + 1)).
        assertEquals(400 / (0.6023 * 1.5), r[9], 1e-9);
        // The untagged spine column (count 7) stays out of the overall value: 437 minus the
        // dropped neck's 5 gives 432, over 7 - 0.5 = 6.5.
        assertEquals(432 / (0.6023 * 6.5), r[13], 1e-9);
    }

    /**
     * Runs main in a separate JVM on the same classpath, so its exit status and merged output can
     * be checked.
     */
    private String runChild(int expectedExit, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "StocMeshMorphMol"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The \A delimiter turns the whole stream into one token, and reading it before waitFor
        // keeps a full pipe from stalling the child.
        Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
        String text = output.hasNext() ? output.next() : "";
        assertEquals(expectedExit, process.waitFor());
        return text;
    }

    @Test
    public void rejectsTooFewArgumentsAndMismatchedMesh() throws Exception {
        assertTrue(runChild(1, INPUT, MESH).contains("Usage: java -jar StocAveMesh.jar"));

        List<String> mesh = read(MESH);
        File shortMesh = tmp.newFile("mesh.txt");
        // Dropping the last mesh row leaves one fewer volume than there are data columns.
        Files.write(shortMesh.toPath(), mesh.subList(0, mesh.size() - 1), StandardCharsets.UTF_8);
        assertTrue(runChild(1, INPUT, shortMesh.getPath(), prefix())
                .contains("Mesh file does not match the output data!"));

        // Only the short mesh file remains, so neither failing run created output files.
        assertArrayEquals(new String[] {"mesh.txt"}, tmp.getRoot().list());
    }
}
