/*
 * Checks the viewer's tabs and its check and compare dialogs against one sample project, written
 * into target/samples before any test runs. Every test shares the window opened on that sample, so
 * changes one test makes to its selection or sorting stay for the rest. Values are read through
 * Gui.edt, which hands back what the lambda returns. The dialog tests show a dialog, wait until it
 * is on screen, and then drive it with key events or button clicks.
 */
package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mpxj.ProjectFile;
import org.mpxj.Resource;
import org.mpxj.Task;

/** The Projekt, Kalendáře, Zdroje and Časová osa tabs and the check and compare dialogs. */
class TabsAndToolsTest {

    static Path sample;
    /**
     * Shared by all tests; only the tests that build their own panel or project stay independent
     * of it.
     */
    static MainWindow window;

    @BeforeAll
    static void open() throws Exception {
        sample = Samples.write(Path.of("target/samples"));
        window = Gui.open(sample);
    }

    private static String text(ProjectInfoPanel info) throws Exception {
        var doc = Gui.find(info, JEditorPane.class).get(0).getDocument();
        // Turns runs of whitespace and non-breaking spaces into one plain space, so expected texts
        // such as "Náklady 21 000,00 Kč" match however the panel spaces or wraps them.
        return doc.getText(0, doc.getLength()).replaceAll("[\\s\u00a0]+", " ");
    }

    @Test
    void projectTabShowsScheduleFromStartAndTheSummaryTotals() throws Exception {
        String text = Gui.edt(() -> text(window.info));
        assertTrue(text.contains("data zahájení"), text);
        // Duration, work, cost and completion of the project summary task.
        for (String total : new String[] {"Trvání 9 dnů", "Práce 10 dnů", "Náklady 21 000,00 Kč", "Dokončeno 25 %"}) {
            assertTrue(text.contains(total), total + " in " + text);
        }
    }

    @Test
    void projectTabCountsOnlyAssignmentsWithAResource() throws Exception {
        // A fresh copy, so the placeholder added below never reaches the shared window's project.
        ProjectFile p = ProjectLoader.load(sample, null);
        // "Hotovo" gets a placeholder, as Microsoft Project keeps one for a task with no resource.
        p.getTaskByID(Integer.valueOf(6)).addResourceAssignment((Resource) null);
        String text = Gui.edt(() -> {
            ProjectInfoPanel info = new ProjectInfoPanel();
            info.setProject(p, sample, window.tree);
            return text(info);
        });
        // The sample has three assignments with a resource (Jana twice, Petr once), so the
        // placeholder must not raise the count. The trailing space stops "30" or "31" from
        // matching.
        assertTrue(text.contains("Přiřazení 3 "), text);
    }

    @Test
    void calendarsTabMarksInheritedDays() throws Exception {
        Gui.edt(() -> {
            // Index 1 selects a derived calendar, whose days carry the "(výchozí)" mark because
            // they come from the parent calendar.
            window.calendars.calendarList().setSelectedIndex(1);
            JTable week = Gui.find(window.calendars, JTable.class).get(0);
            assertEquals("pracovní (výchozí)", week.getValueAt(0, 1));
            assertEquals("nepracovní (výchozí)", week.getValueAt(6, 1));
            return null;
        });
    }

    @Test
    void resourcesTabSortsCostsByValue() throws Exception {
        Gui.edt(() -> {
            JTable table = window.resources.table();
            // One toggle sorts ascending. Sorted as text, "12 000" would come before "9 000"; by
            // value, Jana's 9000 comes before Petr's 12000.
            table.getRowSorter().toggleSortOrder(10);
            // 9 000 Kč before 12 000 Kč.
            assertEquals("Jana", table.getValueAt(0, 1));
            return null;
        });
    }

    @Test
    void timelineLabelsTheMonthItStartsIn() throws Exception {
        BufferedImage img = Gui.edt(() -> {
            window.timeline.rebuild();
            return window.timeline.renderImage(1200, 1.0);
        });
        // The project lies within one month, whose label starts left of the chart.
        boolean text = false;
        // Looks for a dark pixel in the top-left 200×16 area. Black sums to 0 and passes, while a
        // mid grey of 128 per channel sums to 384 and does not.
        for (int y = 0; y < 16 && !text; y++) {
            for (int x = 0; x < 200 && !text; x++) {
                int rgb = img.getRGB(x, y);
                text = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 300;
            }
        }
        assertTrue(text, "no month label");
    }

    /**
     * The Escape key goes through the table's key bindings. A dialog that has closed itself is
     * disposed, so isDisplayable turns false.
     */
    private static void pressEscapeIn(JDialog dialog) throws Exception {
        Gui.edt(() -> {
            dialog.setVisible(true);
            return null;
        });
        Gui.waitFor(dialog::isShowing, "the dialog");
        Gui.edt(() -> {
            JTable table = Gui.find(dialog.getContentPane(), JTable.class).get(0);
            SwingUtilities.processKeyBindings(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0,
                    KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertFalse(dialog.isDisplayable(), dialog.getTitle());
    }

    /**
     * Moving the start a week earlier makes the current schedule seven days later. The line break
     * in the new name makes the CSV cell need quoting.
     */
    private static List<ScheduleDiff.Row> changedSpec() throws Exception {
        ProjectFile older = ProjectLoader.load(sample, null);
        for (Task t : older.getTasks()) {
            if ("Design; spec".equals(t.getName())) {
                t.setStart(t.getStart().minusDays(7));
                t.setName("Design\nspec");
            }
        }
        return ScheduleDiff.compare(older, window.project);
    }

    @Test
    void escapeClosesCheckAndCompareFromTheirTables() throws Exception {
        pressEscapeIn(Gui.edt(() -> new ScheduleCheckDialog(window, ScheduleCheck.run(window.project))));
        List<ScheduleDiff.Row> rows = changedSpec();
        pressEscapeIn(Gui.edt(() -> new CompareDialog(window, sample, rows)));
    }

    @Test
    void compareCsvQuotesCellsWithASemicolonOrALineBreak() throws Exception {
        List<ScheduleDiff.Row> rows = changedSpec();
        JDialog compare = Gui.edt(() -> new CompareDialog(window, sample, rows));
        Gui.edt(() -> {
            compare.setVisible(true);
            return null;
        });
        Gui.waitFor(compare::isShowing, "the compare dialog");
        // invokeLater rather than Gui.edt, because the click opens a modal save dialog and would
        // not return until that dialog closed.
        SwingUtilities.invokeLater(() -> Gui.find(compare.getContentPane(), AbstractButton.class).stream()
                .filter(b -> "Uložit CSV…".equals(b.getText())).findFirst().get().doClick(0));
        JDialog save = Gui.dialog("Uložit porovnání jako CSV");
        File csv = new File("target/samples/compare.csv").getAbsoluteFile();
        Files.deleteIfExists(csv.toPath());
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = Gui.find(save.getContentPane(), JFileChooser.class).get(0);
            chooser.setSelectedFile(csv);
            chooser.approveSelection();
        });
        Gui.waitFor(csv::exists, "the CSV");
        // The file can exist before it is fully written, so the read waits a moment.
        Thread.sleep(200);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        String row = lines.stream().filter(l -> l.contains("Design; spec")).findFirst().orElseThrow();
        assertTrue(row.contains(";\"Design; spec\";"), row);
        assertEquals(lines.get(1).split(";").length, row.replace("\"Design; spec\"", "x").split(";", -1).length);
        // The old name's line break is written as CRLF inside the quotes, and the row itself ends
        // with CRLF.
        assertTrue(Files.readString(csv.toPath(), StandardCharsets.UTF_8).contains(";\"začátek +7 dní, přejmenován z „Design\r\nspec“\"\r\n"));
    }
}
