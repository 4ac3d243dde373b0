package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chart of a window with the sample open. */
class GanttPanelTest {

    static MainWindow window;

    @BeforeAll
    static void open() throws Exception {
        window = Gui.open(Samples.write(Path.of("target/samples")));
    }

    private static String tooltip(int row) throws Exception {
        return Gui.edt(() -> {
            JComponent chart = window.gantt.getChart();
            return chart.getToolTipText(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0,
                    10, row * Theme.ROW + 3, 0, false));
        });
    }

    @Test
    void splitTaskShowsItsWorkingPieces() throws Exception {
        TaskTree.Row split = window.tree.visible().get(3);
        assertEquals("Rozdělená práce", split.task.getName());
        // Work, gap, work in the file: two pieces, the gap left empty.
        var pieces = GanttPanel.splits(split.task);
        assertEquals(2, pieces.size());
        assertEquals(Samples.MONDAY.plusDays(9), pieces.get(0).getEnd().toLocalDate().plusDays(1));
        assertEquals(Samples.MONDAY.plusDays(10), pieces.get(1).getStart().toLocalDate());
        assertTrue(tooltip(3).contains("2 částí"), tooltip(3));
    }
}
