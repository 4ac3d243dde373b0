package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The English UI, as started with -Dm3k.lang=en. */
class EnglishTest {

    static {
        // Str reads the language once, when it is first used.
        System.setProperty("m3k.lang", "en");
    }

    static MainWindow window;

    @BeforeAll
    static void open() throws Exception {
        window = Gui.open(Samples.write(Path.of("target/samples")));
    }

    @Test
    void windowTextsAreEnglish() throws Exception {
        Gui.edt(() -> {
            assertTrue(window.status.getText().startsWith("Loaded: "), window.status.getText());
            assertEquals("Filter…", window.extraFilterButton.getText());
            assertTrue(window.search.getToolTipText().startsWith("Searches"), window.search.getToolTipText());
            assertTrue(window.table.getTableHeader().getToolTipText().startsWith("Click sorts"));
            Path txt = Files.writeString(Path.of("target/samples/notes.txt"), "x");
            assertTrue(assertThrows(Exception.class, () -> ProjectLoader.load(txt, null)).getMessage()
                    .startsWith("Unsupported extension"));
            window.table.setRowSelectionInterval(1, 1);
            assertEquals("Resources (1)", window.details.tabs().getTitleAt(1));
            JComponent chart = window.gantt.getChart();
            String tip = chart.getToolTipText(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0, 10,
                    Theme.ROW + 3, 0, false));
            assertTrue(tip.contains("Duration: ") && tip.contains("Resources: ") && tip.contains("Critical task"), tip);
            return null;
        });
    }

    @Test
    void filterWithPeriodCanBeReopenedAndApplied() throws Exception {
        TaskFilter filter = new TaskFilter("", "", LocalDate.of(2026, 9, 15), LocalDate.of(2026, 9, 30),
                null, null, "", "", false);
        Gui.edt(() -> {
            window.applyExtraFilter(filter);
            return null;
        });
        SwingUtilities.invokeLater(window.extraFilterButton::doClick);
        JDialog dialog = Gui.dialog("Advanced Filter");
        // Later, so that a warning the dialog opens cannot block the test.
        SwingUtilities.invokeLater(() -> Gui.find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(b -> "Apply".equals(b.getText())).findFirst().get().doClick(0));
        Gui.waitFor(() -> !dialog.isShowing(), "the dialog to close");
        assertEquals(filter, window.extraFilter);
    }
}
