package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

/** Nápověda → Licence… */
class LicenseDialogTest {

    @Test
    void opensOnTheProgramLicenceAndShowsTheChosenEntry() throws Exception {
        Gui.edt(() -> {
            LicenseDialog dialog = new LicenseDialog(new MainWindow());
            JList<?> list = Gui.find(dialog.getContentPane(), JList.class).get(0);
            assertEquals(0, list.getSelectedIndex());
            assertTrue(dialog.currentText().contains("freeware"));
            assertTrue(list.getModel().getSize() >= 20);
            list.setSelectedIndex(2);
            assertTrue(dialog.currentText().startsWith("MPXJ 14.3.4"), dialog.currentText());
            return null;
        });
    }
}
