/*
 * Modal editor for a TaskFilter that also manages named profiles kept in Preferences. The
 * constructor fills the resource and column choices, loads the saved profiles, builds the form and
 * shows the current filter through fill. The OK button parses the form with read(false) and only
 * on success stores the result and sets applied, so result() stays null after cancel, Escape or
 * closing. Saved profiles live in a list mirrored by savedBox behind a placeholder at index 0, so
 * list index equals box index minus one. They are persisted as newline-joined serialized lines
 * under one preference key, which savedFilters also reads without opening the dialog.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.mpxj.ProjectFile;
import org.mpxj.Resource;

/**
 * Extended filter: resource, period, % complete range, text in a column
 * — plus named profiles saved under the chosen name. The top selector loads a
 * saved profile.
 */
final class FilterDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final String PREF_KEY = "savedFilters";
    /**
     * Tried in this order by parseDate; fill writes dates with the first pattern, so text it
     * writes parses back on the first try, e.g. "15. 9. 2026". Four-digit patterns come before
     * two-digit ones, so "15.9.2026" matches the second pattern and "15.9.26" only the last.
     */
    private static final DateTimeFormatter[] DATE_FORMATS = {
            DateTimeFormatter.ofPattern("d. M. yyyy"),
            DateTimeFormatter.ofPattern("d.M.yyyy"),
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("d. M. yy"),
            DateTimeFormatter.ofPattern("d.M.yy")
    };

    /**
     * Index 0 is a placeholder meaning no saved profile; entries from index 1 follow the order of
     * saved.
     */
    private final JComboBox<String> savedBox = new JComboBox<>();
    private final JComboBox<String> resourceBox = new JComboBox<>();
    private final JTextField fromField = new JTextField(10);
    private final JTextField toField = new JTextField(10);
    private final JTextField pctMin = new JTextField(4);
    private final JTextField pctMax = new JTextField(4);
    /**
     * Its first item is null, rendered with a default label and read back as an empty column key.
     */
    private final JComboBox<Columns.Column> columnBox = new JComboBox<>();
    private final JTextField textField = new JTextField(18);
    private final JCheckBox leafOnly = new JCheckBox(Str.t("Jen běžné úkoly a milníky (bez souhrnných)"));

    private final Preferences prefs;
    private final List<TaskFilter> saved = new ArrayList<>();
    /**
     * Meaningful only when applied is true; result() checks applied before returning it.
     */
    private TaskFilter result;
    private boolean applied;

    FilterDialog(Window owner, Preferences prefs, ProjectFile project, Columns columns, TaskFilter current) {
        super(owner, Str.t("Rozšířený filtr"), Dialog.ModalityType.APPLICATION_MODAL);
        this.prefs = prefs;

        // Editable so a partial name can be typed; read takes the editor's text rather than the
        // selected item.
        resourceBox.setEditable(true);
        // The empty first item stands for no resource restriction.
        resourceBox.addItem("");
        if (project != null) {
            for (Resource r : project.getResources()) {
                if (r.getName() != null && !r.getName().isBlank()) resourceBox.addItem(Fmt.text(r.getName()));
            }
        }
        columnBox.addItem(null);
        for (Columns.Column c : columns.all()) columnBox.addItem(c);
        columnBox.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list,
                        value == null ? Str.t("název, poznámky, WBS") : ((Columns.Column) value).title,
                        index, selected, focus);
            }
        });

        loadSaved();
        // The bounds check turns the placeholder (i = -1) into a no-op; picking a profile
        // overwrites every form field with its values.
        savedBox.addActionListener(e -> {
            int i = savedBox.getSelectedIndex() - 1;
            if (i >= 0 && i < saved.size()) fill(saved.get(i));
        });

        JPanel grid = new JPanel(new GridBagLayout());
        grid.setBorder(BorderFactory.createEmptyBorder(12, 14, 6, 14));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.WEST;
        int row = 0;
        add(grid, g, row++, Str.t("Uložený filtr:"), savedBox, savedButtons());
        add(grid, g, row++, Str.t("Zdroj (část názvu):"), resourceBox, null);
        JPanel period = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        period.add(fromField);
        period.add(new JLabel(" – "));
        period.add(toField);
        period.add(muted(Str.t("(d. M. yyyy; úkol zasahuje do období)")));
        add(grid, g, row++, Str.t("Období:"), period, null);
        JPanel pct = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        pct.add(pctMin);
        pct.add(new JLabel(" – "));
        pct.add(pctMax);
        pct.add(muted("%"));
        add(grid, g, row++, Str.t("Dokončeno:"), pct, null);
        JPanel col = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        col.add(columnBox);
        col.add(new JLabel(Str.t(" obsahuje ")));
        col.add(textField);
        add(grid, g, row++, Str.t("Text ve sloupci:"), col, null);
        add(grid, g, row++, "", leafOnly, null);
        // Gives every input the same font as the row labels drawn by add.
        for (JComponent c : new JComponent[]{savedBox, resourceBox, fromField, toField,
                pctMin, pctMax, columnBox, textField, leafOnly}) c.setFont(Theme.BASE);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton clear = new JButton(Str.t("Vymazat"));
        // Resets only the fields; the selected profile stays, so a later read still carries its
        // name.
        clear.addActionListener(e -> fill(TaskFilter.EMPTY));
        JButton cancel = new JButton(Str.t("Zrušit"));
        cancel.addActionListener(e -> dispose());
        JButton ok = new JButton(Str.t("Použít"));
        // On invalid input read has already warned and returned null, so the dialog stays open for
        // correction.
        ok.addActionListener(e -> {
            TaskFilter f = read(false);
            if (f != null) {
                result = f;
                applied = true;
                dispose();
            }
        });
        buttons.add(clear);
        buttons.add(cancel);
        buttons.add(ok);
        getRootPane().setDefaultButton(ok);
        // Escape closes the dialog like Cancel, leaving applied false.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
        getRootPane().getActionMap().put("esc", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel body = new JPanel(new BorderLayout());
        body.add(grid, BorderLayout.CENTER);
        body.add(buttons, BorderLayout.SOUTH);
        setContentPane(body);
        // Null current is shown as the empty filter.
        fill(current == null ? TaskFilter.EMPTY : current);
        pack();
        setLocationRelativeTo(owner);
    }

    // ---- saved-profile buttons (beside the selector)

    private JPanel savedButtons() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JButton saveAs = new JButton(Str.t("Uložit jako…"));
        saveAs.addActionListener(e -> {
            // Silent read: an invalid form makes Save As do nothing, with no warning.
            TaskFilter f = read(true);
            if (f == null) return;
            // Suggests the current profile name, or the filter's describe() text when it has none.
            String name = JOptionPane.showInputDialog(this, Str.t("Název filtru:"),
                    f.name() == null || f.name().isBlank() ? f.describe() : f.name());
            if (name == null || name.isBlank()) return;
            TaskFilter named = new TaskFilter(name.strip(), f.resource(), f.from(), f.to(),
                    f.pctMin(), f.pctMax(), f.columnKey(), f.text(), f.leafOnly());
            // Names match case-insensitively, so saving "Mine" replaces "mine"; the replacement
            // moves to the end of the list.
            saved.removeIf(s -> s.name().equalsIgnoreCase(named.name()));
            saved.add(named);
            storeSaved();
            // The offset of one skips the placeholder; the selection fires the savedBox listener,
            // which refills the form with the just-saved values.
            savedBox.setSelectedIndex(saved.indexOf(named) + 1);
        });
        JButton delete = new JButton(Str.t("Smazat"));
        delete.addActionListener(e -> {
            // With the placeholder selected nothing is deleted; after a deletion the rebuilt box
            // shows the placeholder and the form keeps its values.
            int i = savedBox.getSelectedIndex() - 1;
            if (i >= 0 && i < saved.size()) {
                saved.remove(i);
                storeSaved();
            }
        });
        p.add(saveAs);
        p.add(delete);
        return p;
    }

    // ---- layout helpers

    private static JLabel muted(String s) {
        JLabel l = new JLabel(s);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.MUTED);
        return l;
    }

    /**
     * Shares one constraints object across rows, so each call rewrites gridx, gridy and weightx
     * and resets fill to NONE after the field to keep later labels and extras from stretching.
     */
    private static void add(JPanel grid, GridBagConstraints g, int row, String label,
                            JComponent field, JComponent extra) {
        g.gridx = 0;
        g.gridy = row;
        g.weightx = 0;
        JLabel l = new JLabel(label);
        l.setFont(Theme.BASE);
        l.setForeground(Theme.MUTED);
        grid.add(l, g);
        g.gridx = 1;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        grid.add(field, g);
        g.fill = GridBagConstraints.NONE;
        if (extra != null) {
            g.gridx = 2;
            g.weightx = 0;
            grid.add(extra, g);
        }
    }

    // ---- state

    private void fill(TaskFilter f) {
        resourceBox.setSelectedItem(f.resource() == null ? "" : f.resource());
        fromField.setText(f.from() == null ? "" : DATE_FORMATS[0].format(f.from()));
        toField.setText(f.to() == null ? "" : DATE_FORMATS[0].format(f.to()));
        pctMin.setText(f.pctMin() == null ? "" : String.valueOf(f.pctMin()));
        pctMax.setText(f.pctMax() == null ? "" : String.valueOf(f.pctMax()));
        Columns.Column match = null;
        // Starts at 1 to skip the null entry; an empty or unknown column key leaves match null and
        // selects the default entry.
        for (int i = 1; i < columnBox.getItemCount(); i++) {
            if (columnBox.getItemAt(i).key.equals(f.columnKey())) match = columnBox.getItemAt(i);
        }
        columnBox.setSelectedItem(match);
        textField.setText(f.text() == null ? "" : f.text());
        leafOnly.setSelected(f.leafOnly());
    }

    /** Parses the form into a filter; returns null on invalid input (with a warning unless silent). */
    private TaskFilter read(boolean silent) {
        try {
            LocalDate from = parseDate(fromField.getText());
            LocalDate to = parseDate(toField.getText());
            // Equal start and end dates are accepted; only an end before the start is rejected.
            if (from != null && to != null && to.isBefore(from)) {
                throw new IllegalArgumentException(Str.t("Konec období je před začátkem."));
            }
            Integer pMin = parseInt(pctMin.getText());
            Integer pMax = parseInt(pctMax.getText());
            Object res = resourceBox.getEditor().getItem();
            Columns.Column col = (Columns.Column) columnBox.getSelectedItem();
            // keep the name of the selected saved profile when editing one
            int si = savedBox.getSelectedIndex() - 1;
            String profileName = (si >= 0 && si < saved.size()) ? saved.get(si).name() : "";
            return new TaskFilter(profileName, res == null ? "" : res.toString().strip(), from, to,
                    pMin, pMax, col == null ? "" : col.key, textField.getText().strip(),
                    leafOnly.isSelected());
        } catch (IllegalArgumentException e) {
            if (!silent) {
                JOptionPane.showMessageDialog(this, e.getMessage(), Str.t("Rozšířený filtr"),
                        JOptionPane.WARNING_MESSAGE);
            }
            return null;
        }
    }

    /** Tolerant date parsing: d. M. yyyy, d.M.yyyy, ISO 2026-09-15, and two-digit years. */
    static LocalDate parseDate(String text) {
        // Blank means an open end of the period, not an error.
        if (text == null || text.isBlank()) return null;
        String s = text.strip();
        for (DateTimeFormatter f : DATE_FORMATS) {
            try {
                return LocalDate.parse(s, f);
            } catch (DateTimeParseException ignored) {
            }
        }
        // Reached only after every pattern in DATE_FORMATS failed.
        throw new IllegalArgumentException(Str.t("Nerozumím datu „") + s
                + Str.t("“ – zadejte např. 15. 9. 2026."));
    }

    private static Integer parseInt(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // A percent sign and surrounding spaces are dropped: "50 %" gives 50, while "5.5"
            // fails parsing and "120" fails the range check. Both 0 and 100 are accepted.
            int v = Integer.parseInt(text.strip().replace("%", "").strip());
            if (v < 0 || v > 100) {
                throw new IllegalArgumentException(Str.t("Procenta musí být 0–100."));
            }
            return v;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(Str.t("Procenta musí být celé číslo 0–100."));
        }
    }

    // ---- saved profiles persistence (one serialized line per profile)

    private void loadSaved() {
        // Rebuilds the list from scratch; lines that do not deserialize or have a blank name are
        // dropped.
        saved.clear();
        String blob = prefs.get(PREF_KEY, "");
        if (!blob.isBlank()) {
            for (String line : blob.split("\n")) {
                TaskFilter f = TaskFilter.deserialize(line);
                if (f != null && !f.name().isBlank()) saved.add(f);
            }
        }
        refreshSavedBox();
    }

    private void storeSaved() {
        StringBuilder sb = new StringBuilder();
        for (TaskFilter f : saved) {
            // Newline-joined, matching the split used by loadSaved and savedFilters.
            if (sb.length() > 0) sb.append('\n');
            sb.append(f.serialize());
        }
        prefs.put(PREF_KEY, sb.toString());
        refreshSavedBox();
    }

    /**
     * Restores the placeholder at index 0 so box and list indices stay offset by one.
     */
    private void refreshSavedBox() {
        savedBox.removeAllItems();
        savedBox.addItem(Str.t("(nový filtr)"));
        for (TaskFilter f : saved) savedBox.addItem(f.name());
    }

    TaskFilter result() {
        return applied ? result : null;
    }

    /** Saved profiles stored in the preferences. */
    static List<TaskFilter> savedFilters(Preferences prefs) {
        // Same parsing and skipping rules as loadSaved, but without touching any dialog state.
        List<TaskFilter> list = new ArrayList<>();
        String blob = prefs.get(PREF_KEY, "");
        if (!blob.isBlank()) {
            for (String line : blob.split("\n")) {
                TaskFilter f = TaskFilter.deserialize(line);
                if (f != null && !f.name().isBlank()) list.add(f);
            }
        }
        return list;
    }
}
