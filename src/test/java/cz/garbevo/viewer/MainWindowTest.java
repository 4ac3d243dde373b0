package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main window's menus, columns, views and chart as the program joins them. */
class MainWindowTest {

    static Path sample;

    @BeforeAll
    static void samples() throws Exception {
        sample = Samples.write(Path.of("target/samples"));
        Preferences.userNodeForPackage(MainWindow.class).remove("columns");
    }

    private static int[] pixels(BufferedImage img, int height) {
        return img.getRGB(0, 0, img.getWidth(), height, null, 0, img.getWidth());
    }

    @Test
    void viewMenuToggleSwitchesTheChartFeature() throws Exception {
        MainWindow w = Gui.open(sample);
        Gui.edt(() -> {
            BufferedImage before = w.gantt.renderImage();
            Gui.menuItem(w, "Zobrazit popisky zdrojů").doClick(0);
            assertFalse(w.labelsBox.isSelected());
            BufferedImage after = w.gantt.renderImage();
            assertFalse(java.util.Arrays.equals(pixels(before, before.getHeight()), pixels(after, after.getHeight())),
                    "the resource labels are still drawn");
            return null;
        });
    }

    @Test
    void savedCustomFieldColumnIsShownWhenTheFileOpens() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
        prefs.put("columns", "id:46,custom:TEXT1:90,name:300");
        MainWindow w = Gui.open(sample);
        Gui.edt(() -> {
            // In its saved place, although the window started with no file that knows TEXT1.
            assertEquals(List.of("id", "custom:TEXT1", "name"), w.model.shown().stream().map(c -> c.key).toList());
            assertTrue(prefs.get("columns", "").contains("custom:TEXT1"));
            return null;
        });
        prefs.remove("columns");
    }

    @Test
    void selectedTaskStaysSelectedWhenTheRowsAreSorted() throws Exception {
        MainWindow w = Gui.open(sample);
        Gui.edt(() -> {
            w.table.setRowSelectionInterval(1, 1);
            w.sortBy(Columns.NAME);
            assertEquals("Task 1", w.tree.visible().get(w.table.getSelectedRow()).task.getName());
            return null;
        });
    }

    @Test
    void noKnownColumnLeavesTheNameColumn() throws Exception {
        MainWindow w = Gui.open(sample);
        Gui.edt(() -> {
            w.applyColumns(List.<String[]>of(new String[] {"custom:NUMBER9", ""}));
            assertEquals(1, w.table.getColumnCount());
            assertEquals(Columns.NAME.width, w.table.getColumnModel().getColumn(0).getPreferredWidth());
            return null;
        });
        Preferences.userNodeForPackage(MainWindow.class).remove("columns");
    }

    @Test
    void viewOutlineLevelCanBeWidenedAgain() throws Exception {
        MainWindow w = Gui.open(sample);
        Gui.edt(() -> {
            w.applyView(new SavedView("v", "", "ALL", "", 1, ""));
            assertEquals(1, w.tree.visible().size());
            w.levelBox.setSelectedIndex(0);
            assertEquals(5, w.tree.visible().size());
            return null;
        });
    }

    @Test
    void savedViewsKeepThePreferencesFileReadable() throws Exception {
        Preferences prefs = Preferences.userRoot().node("m3k-saved-view-test");
        SavedView.save(prefs, new SavedView("Týden", "id:46,name:300", "ALL", "a\tb", 2, "WEEKS"));
        prefs.flush();
        Path file = Path.of(System.getProperty("java.util.prefs.userRoot"), ".java", ".userPrefs", "m3k-saved-view-test",
                "prefs.xml");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.newDocumentBuilder().parse(file.toFile());
        assertEquals("WEEKS", SavedView.load(prefs).get(0).zoom());
        prefs.removeNode();
    }

    @Test
    void columnChooserOpensFromTheMenuWithNoFileOpen() throws Exception {
        MainWindow w = Gui.edt(() -> {
            MainWindow window = new MainWindow();
            window.setVisible(true);
            return window;
        });
        Gui.waitFor(w::isShowing, "the window");
        Gui.edt(() -> {
            Gui.menuItem(w, "Sloupce tabulky…").doClick(0);
            assertTrue(MenuSelectionManager.defaultManager().getSelectedPath()[0] instanceof JPopupMenu);
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    @Test
    void exportedChartHeaderDoesNotDependOnTheWindowWidth() throws Exception {
        MainWindow w = Gui.open(sample);
        BufferedImage[] images = new BufferedImage[2];
        int[] widths = {900, 1300};
        for (int i = 0; i < 2; i++) {
            int width = widths[i];
            images[i] = Gui.edt(() -> {
                w.setSize(width, 700);
                w.validate();
                w.gantt.setZoom(GanttPanel.Zoom.DAYS);
                w.validate();
                return w.gantt.renderImage();
            });
        }
        assertEquals(images[0].getWidth(), images[1].getWidth());
        assertArrayEquals(pixels(images[0], Theme.HEADER), pixels(images[1], Theme.HEADER));
    }
}
