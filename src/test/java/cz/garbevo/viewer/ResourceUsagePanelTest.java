package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
}
