package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mpxj.Availability;
import org.mpxj.Resource;

/** The "Vytížení" tab of a window with the sample open. */
class ResourceUsagePanelTest {

    static MainWindow window;

    @BeforeAll
    static void open() throws Exception {
        window = Gui.open(Samples.write(Path.of("target/samples")));
    }

    private static Object cell(ResourceUsagePanel.Period period, int row, int col) throws Exception {
        return Gui.edt(() -> {
            window.usage.setPeriod(period);
            window.usage.waitForCompute();
            return window.usage.table().getValueAt(row, col);
        });
    }

    @Test
    void weekShowsDoneAndRemainingWork() throws Exception {
        // Jana: 40 h in the first week, half of it done.
        assertEquals("40", cell(ResourceUsagePanel.Period.WEEKS, 0, 0));
    }

    @Test
    void dayOffInResourceCalendarGetsNoHours() throws Exception {
        // Petr: Tuesday and Thursday worked, his Wednesday off empty.
        assertEquals("8", cell(ResourceUsagePanel.Period.DAYS, 1, 1));
        assertEquals("", cell(ResourceUsagePanel.Period.DAYS, 1, 2));
        assertEquals("8", cell(ResourceUsagePanel.Period.DAYS, 1, 3));
    }

    /** A table of the tab beside the matrix: the names, which share its selection, or the tasks below. */
    private static JTable other(ResourceUsagePanel usage, boolean sharesSelection) {
        JTable matrix = usage.table();
        return Gui.find(usage, JTable.class).stream().filter(t -> t != matrix
                && (t.getSelectionModel() == matrix.getSelectionModel()) == sharesSelection).findFirst().get();
    }

    @Test
    void onlyOverloadedResourcesKeepTheirNamesBesideTheirRows() throws Exception {
        MainWindow w = Gui.open(Samples.write(Path.of("target/samples")));
        Gui.edt(() -> {
            // Jana at 50 % has 20 h a week, under her 40 h of work.
            Resource jana = w.project.getResources().stream().filter(r -> "Jana".equals(r.getName())).findFirst().get();
            Availability all = jana.getAvailability().get(0);
            jana.getAvailability().set(0, new Availability(all.getRange().getStart(), all.getRange().getEnd(), Double.valueOf(50)));
            w.usage.setProject(w.project);
            w.usage.waitForCompute();
            JTable names = other(w.usage, true);
            List<Object> heard = new ArrayList<>();
            names.getModel().addTableModelListener(heard::add);
            Gui.find(w.usage, JCheckBox.class).get(0).doClick(0);
            assertFalse(heard.isEmpty(), "the names table is not told of the change");
            assertEquals("Jana", names.getValueAt(0, 0));
            return null;
        });
    }

    @Test
    void modeSwitchKeepsTheResourceAndItsTasks() throws Exception {
        MainWindow w = Gui.open(Samples.write(Path.of("target/samples")));
        Gui.edt(() -> {
            w.usage.waitForCompute();
            w.usage.table().setRowSelectionInterval(1, 1);
            Gui.find(w.usage, JComboBox.class).get(1).setSelectedItem(ResourceUsagePanel.Mode.PERCENT);
            assertEquals(1, w.usage.table().getSelectedRow());
            // Petr's one task.
            assertEquals(1, other(w.usage, false).getRowCount());
            return null;
        });
    }
}
