package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start-up as the user starts the program, and the two self-test modes. */
class AppTest {

    static Path sample;

    @BeforeAll
    static void samples() throws Exception {
        // Closing the last window would end the test JVM.
        MainWindow.restarting = true;
        sample = Samples.write(Path.of("target/samples"));
    }

    @AfterEach
    void close() throws Exception {
        Gui.edt(() -> {
            for (MainWindow w : new java.util.ArrayList<>(MainWindow.WINDOWS)) {
                w.dispose();
            }
            MainWindow.WINDOWS.clear();
            return null;
        });
    }

    @Test
    void startWithFileShowsItsTasksInTableAndChart() throws Exception {
        App.main(new String[] {sample.toString()});
        Gui.waitFor(() -> !MainWindow.WINDOWS.isEmpty() && MainWindow.WINDOWS.get(0).project != null,
                "the window with the file");
        MainWindow w = MainWindow.WINDOWS.get(0);
        Gui.edt(() -> {
            assertEquals(sample, w.currentPath);
            assertEquals(5, w.table.getRowCount());
            assertEquals("Task 1", w.tree.visible().get(1).task.getName());
            // The chart draws the same rows as the table.
            assertTrue(w.gantt.getChart().getPreferredSize().height >= 5 * Theme.ROW);
            return null;
        });
    }

    @Test
    void startWithMissingFileShowsErrorDialog() throws Exception {
        App.main(new String[] {"target/no-such-file.xml"});
        JDialog dialog = Gui.dialog(Str.t("Chyba"));
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertTrue(String.valueOf(pane.getMessage()).contains("no-such-file.xml"));
        Gui.edt(() -> {
            dialog.dispose();
            return null;
        });
    }

    @Test
    void selfTestModesPassOnTheSamples() throws Exception {
        Path dir = sample.getParent();
        App.main(new String[] {"--test", sample.toString(), dir.resolve("sample.mpx").toString()});
        Path png = dir.resolve("ui/out.png");
        Files.createDirectories(png.getParent());
        App.main(new String[] {"--ui-test", sample.toString(), png.toString()});
        for (String name : new String[] {"out.png", "out.pdf", "out.xlsx"}) {
            assertTrue(Files.size(png.resolveSibling(name)) > 0, name);
        }
    }
}
