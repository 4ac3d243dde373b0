package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

/** Nápověda → Licence… */
class LicenseDialogTest {

    private static JList<?> list(Container c) {
        for (Component child : c.getComponents()) {
            JList<?> found = child instanceof JList<?> l ? l : child instanceof Container k ? list(k) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void opensOnTheProgramLicenceAndShowsTheChosenEntry() throws Exception {
        Gui.edt(() -> {
            LicenseDialog dialog = new LicenseDialog(new MainWindow());
            JList<?> list = list(dialog.getContentPane());
            assertEquals(0, list.getSelectedIndex());
            assertTrue(dialog.currentText().contains("freeware"));
            assertTrue(list.getModel().getSize() >= 20);
            list.setSelectedIndex(2);
            assertTrue(dialog.currentText().startsWith("MPXJ 14.3.4"), dialog.currentText());
            return null;
        });
    }
}
