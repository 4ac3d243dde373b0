/*
 * Shows a modal window listing the license texts bundled as classpath resources under licenses/,
 * in the order given by licenses/index.txt. entries() parses the index into title and resource
 * pairs for the list, and selecting a row calls show(), which loads that resource through text()
 * into the read-only text area. The constructor selects the first row, and that selection fires
 * the listener that fills the text. When the index is missing or empty, a fixed message appears
 * instead. Escape disposes the dialog.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Modální okno s texty z adresáře {@code licenses/} —
 * licence a upozornění knihoven, které M3K Project View používá.
 */
final class LicenseDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * The name is relative, so Class.getResourceAsStream resolves it against this class's package,
     * i.e. cz/garbevo/viewer/licenses/.
     */
    private static final String DIR = "licenses/";

    /** Položka seznamu: název + průvodní soubor v adresáři licencí. */
    record Entry(String title, String resource) {
        @Override
        public String toString() {
            // The default list renderer prints toString(), so each row shows only the title.
            return title;
        }
    }

    private final JTextArea text = new JTextArea();

    LicenseDialog(Window owner) {
        super(owner, Str.t("Licence"), Dialog.ModalityType.APPLICATION_MODAL);
        List<Entry> entries = entries();
        JList<Entry> list = new JList<>(entries.toArray(new Entry[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(Theme.BASE);
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(
                        l, value, index, isSelected, cellHasFocus);
                label.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
                // Bolding goes by position only, so the order of lines in index.txt decides which
                // two entries stand out.
                if (index < 2) {
                    label.setFont(Theme.BOLD); // první dvě položky tučně
                }
                return label;
            }
        });
        list.addListSelectionListener(e -> {
            // Skips the intermediate events fired while a selection is still being dragged, and
            // the null value seen when the selection is cleared.
            if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) {
                show(list.getSelectedValue());
            }
        });

        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        text.setMargin(new Insets(10, 12, 10, 12));

        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setMinimumSize(new Dimension(260, 100));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                listScroll, new JScrollPane(text));
        split.setDividerLocation(330);
        split.setBorder(null);

        JPanel root = new JPanel(new BorderLayout());
        JLabel head = new JLabel("<html><b>M<span style='color:#FF790A'>3</span>K</b> Project View"
                + Str.t(" je freeware – zdarma k použití i k dalšímu šíření v nezměněné podobě.<br>")
                + Str.t("Knihovny třetích stran a běhové prostředí Java mají vlastní licence; ")
                + Str.t("stejné texty jsou i ve složce <b>licenses</b> vedle programu.</html>"));
        head.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
        head.setFont(Theme.BASE);
        root.add(head, BorderLayout.NORTH);
        root.add(split, BorderLayout.CENTER);

        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child has focus,
        // including the list or the text area.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        root.getActionMap().put("close", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        setContentPane(root);
        setSize(980, 640);
        setMinimumSize(new Dimension(640, 400));
        setLocationRelativeTo(owner);

        // setSelectedIndex(0) fires the selection listener, so the first text is loaded through
        // show() without a direct call.
        if (!entries.isEmpty()) {
            list.setSelectedIndex(0);
        } else {
            text.setText("Licenční texty nejsou v tomto sestavení k dispozici "
                    + "(chybí zdroje licenses/).");
        }
    }

    private void show(Entry e) {
        text.setText(text(e.resource()));
        // Moves the caret to the start so the scroll pane shows the top of the new text rather
        // than following the caret set by setText.
        text.setCaretPosition(0);
    }

    /** Právě zobrazený text. */
    String currentText() {
        return text.getText();
    }

    /** Položky seznamu podle {@code licenses/index.txt} (zachovává pořadí). */
    static List<Entry> entries() {
        // A missing or unreadable index comes back as "", which yields an empty list.
        String idx = text("index.txt");
        if (idx.isEmpty()) {
            return Collections.emptyList();
        }
        List<Entry> out = new ArrayList<>();
        // Splitting on "\n" alone is enough because text() has already turned CRLF into LF.
        for (String line : idx.split("\n")) {
            int bar = line.indexOf('|');
            // Only lines of the form title|resource count: bar > 0 drops blank lines and lines
            // with an empty title. For example, "Apache License | apache.txt" gives title "Apache
            // License" and resource "apache.txt", split at the first bar.
            if (bar > 0) {
                out.add(new Entry(line.substring(0, bar).trim(),
                        line.substring(bar + 1).trim()));
            }
        }
        return out;
    }

    /** Načte zdroj z adresáře licencí (UTF-8); chybějící zdroj = prázdný text. */
    static String text(String resource) {
        // getResourceAsStream returns null when the resource does not exist. Try-with-resources
        // closes the stream on every path.
        try (InputStream in = LicenseDialog.class.getResourceAsStream(DIR + resource)) {
            if (in == null) {
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
        } catch (IOException ex) {
            return "";
        }
    }
}
