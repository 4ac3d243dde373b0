/*
 * Shows a non-modal table of per-task differences between an older schedule file and the schedule
 * open in the owner window. The constructor builds the layout and calls fill(), which filters the
 * full row list into the shown list and puts a new model on the table. The colour renderer, the
 * selection lookup and the text export all use table row indexes as positions in shown, so shown
 * and the model are always rebuilt together. The same text export feeds the clipboard as plain
 * tab-separated text and a CSV file as quoted, semicolon-separated text.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Přehled změn mezi starší verzí a aktuálně otevřeným souborem.
 */
final class CompareDialog extends JDialog {

    private final MainWindow owner;
    /**
     * Every diff row from the caller; it is never filtered, so the summary in the heading always
     * covers all rows, including hidden unchanged ones.
     */
    private final List<ScheduleDiff.Row> all;
    private final Path olderPath;
    private final JTable table = new JTable();
    private final JCheckBox showSame = new JCheckBox(Str.t("Zobrazit i úkoly beze změny"));
    private final JLabel head = new JLabel();
    /**
     * Rows currently in the table, in table order; fill() replaces the whole list on each call.
     */
    private List<ScheduleDiff.Row> shown = new ArrayList<>();

    CompareDialog(MainWindow owner, Path olderPath, List<ScheduleDiff.Row> rows) {
        super(owner, Str.t("Porovnání verzí"), false);
        this.owner = owner;
        this.olderPath = olderPath;
        this.all = rows;

        head.setFont(Theme.BOLD);

        Ui.styleTable(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Colours a cell's text by its row's kind, and selected cells keep the selection colour.
        // The bounds check keeps a repaint for a row outside shown from throwing.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean sel,
                                                           boolean focus, int row, int col) {
                Component c = super.getTableCellRendererComponent(t, value, sel, focus, row, col);
                if (!sel && row >= 0 && row < shown.size()) {
                    // The switch expression has no default, so a new Kind constant will not
                    // compile until it is given a colour here.
                    c.setForeground(switch (shown.get(row).kind()) {
                        case ADDED -> Theme.TASK;
                        case REMOVED -> Theme.CRITICAL;
                        case CHANGED -> Theme.HIGHLIGHT;
                        case SAME -> Theme.MUTED;
                    });
                }
                return c;
            }
        });

        showSame.setFont(Theme.BASE);
        showSame.setOpaque(false);
        // Toggling the box runs fill() again, which rebuilds shown and replaces the table model.
        showSame.addActionListener(e -> fill());

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel top = new JPanel(new BorderLayout());
        top.add(head, BorderLayout.NORTH);
        // The legend shows an empty name for the open file when the owner has no current path.
        JLabel legend = new JLabel(Str.t("Starší verze: ") + olderPath.getFileName()
            + "      " + Str.t("Otevřený soubor: ")
            + (owner.currentPath == null ? "" : owner.currentPath.getFileName()));
        legend.setFont(Theme.SMALL);
        legend.setForeground(Theme.MUTED);
        top.add(legend, BorderLayout.CENTER);
        top.add(showSame, BorderLayout.SOUTH);
        content.add(top, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(1000, 420));
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons(), BorderLayout.SOUTH);

        setContentPane(content);
        // fill() runs before pack() so the heading label already has its text when the dialog is
        // sized.
        fill();
        pack();
        setLocationRelativeTo(owner);

        Ui.bindKey(content, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close", this::dispose);
        // Puts the same "close" action key into the WHEN_IN_FOCUSED_WINDOW map, so Escape triggers
        // the action bound under that name wherever focus sits in the dialog.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
    }

    private JComponent buttons() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton select = new JButton(Str.t("Vybrat úkol v tabulce"));
        // With no selected row, or a removed task, nothing is sent to the owner; otherwise the
        // owner gets a one-element list.
        select.addActionListener(e -> {
            ScheduleDiff.Row r = selected();
            // Odebrané úkoly nemají v otevřeném souboru protějšek.
            if (r != null && r.newTask() != null) {
                owner.selectTasks(List.of(r.newTask()));
            }
        });
        JButton copy = new JButton(Str.t("Kopírovat přehled"));
        // A tab separator makes text() skip CSV quoting. setContents throws IllegalStateException
        // when the clipboard is unavailable, which the catch absorbs.
        copy.addActionListener(e -> {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text('\t')), null);
            } catch (RuntimeException ignored) {
                // chyba schránky se ignoruje
            }
        });
        JButton csv = new JButton(Str.t("Uložit CSV…"));
        csv.addActionListener(e -> saveCsv());
        JButton close = new JButton(Str.t("Zavřít"));
        close.addActionListener(e -> dispose());
        p.add(select);
        p.add(copy);
        p.add(csv);
        p.add(Box.createHorizontalStrut(16));
        p.add(close);
        return p;
    }

    private ScheduleDiff.Row selected() {
        int r = table.getSelectedRow();
        // Returns null both for no selection (index -1) and for an index past the end of shown.
        return r < 0 || r >= shown.size() ? null : shown.get(r);
    }

    /**
     * Keeps SAME rows only while the checkbox is ticked, then builds a fresh read-only model whose
     * ten columns match the order text() writes.
     */
    private void fill() {
        shown = new ArrayList<>();
        for (ScheduleDiff.Row r : all) {
            if (showSame.isSelected() || r.kind() != ScheduleDiff.Kind.SAME) {
                shown.add(r);
            }
        }
        DefaultTableModel m = Ui.readOnlyModel(
            Str.t("Stav"), Str.t("WBS"), Str.t("Úkol"),
            Str.t("Zahájení dřív"), Str.t("Zahájení teď"), Str.t("Posun"),
            Str.t("Dokončení dřív"), Str.t("Dokončení teď"), Str.t("Posun"),
            Str.t("Změny"));
        for (ScheduleDiff.Row r : shown) {
            m.addRow(new Object[]{
                r.kind().label, r.wbs(), r.name(),
                Fmt.date(r.oldStart()), Fmt.date(r.newStart()), shiftText(r.startShift()),
                Fmt.date(r.oldFinish()), Fmt.date(r.newFinish()), shiftText(r.finishShift()),
                r.changesText()});
        }
        table.setModel(m);
        // One preferred width per column; the loop stops at whichever runs out first, the array or
        // the model's columns. AUTO_RESIZE_OFF keeps these widths, and the scroll pane scrolls
        // sideways instead of squeezing the columns.
        int[] widths = {90, 80, 300, 100, 100, 60, 100, 100, 60, 320};
        for (int i = 0; i < widths.length && i < table.getColumnModel().getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // With 10 rows, 3 of them SAME and the box unticked, the summary covers all 10 and the
        // count reads 7 rows.
        head.setText(ScheduleDiff.summary(all) + Str.t("  •  zobrazeno ") + shown.size()
            + Str.t(" řádků"));
    }

    /**
     * Zero becomes an empty cell, and positive values get an explicit plus sign: 3 gives "+3", -2
     * gives "-2" (the minus comes from the number itself).
     */
    private static String shiftText(long days) {
        return days == 0L ? "" : (days > 0 ? "+" : "") + days;
    }

    /** Přehled jako text s oddělovačem sloupců — do schránky i do CSV. */
    private String text(char sep) {
        // The CSV quotes fields as the schedule check's CSV does; the clipboard text stays plain.
        UnaryOperator<String> q = s -> sep == ';' ? ScheduleCheckDialog.csv(s) : s;
        StringBuilder sb = new StringBuilder();
        // The first line names the older file and the open file; the latter is empty when no path
        // is set.
        sb.append(Str.t("Porovnání verzí")).append(sep).append(q.apply(String.valueOf(olderPath))).append(sep)
            .append(q.apply(owner.currentPath == null ? "" : owner.currentPath.toString())).append('\n');
        sb.append(String.join(String.valueOf(sep),
            Str.t("Stav"), Str.t("WBS"), Str.t("Úkol"),
            Str.t("Zahájení dřív"), Str.t("Zahájení teď"), Str.t("Posun"),
            Str.t("Dokončení dřív"), Str.t("Dokončení teď"), Str.t("Posun"),
            Str.t("Změny"))).append('\n');
        for (ScheduleDiff.Row r : shown) {
            // Only the WBS, name and change text go through q; the kind label, dates and shift
            // values are joined as they are.
            sb.append(String.join(String.valueOf(sep),
                r.kind().label, q.apply(r.wbs()), q.apply(r.name()),
                Fmt.date(r.oldStart()), Fmt.date(r.newStart()), shiftText(r.startShift()),
                Fmt.date(r.oldFinish()), Fmt.date(r.newFinish()), shiftText(r.finishShift()),
                q.apply(r.changesText()))).append('\n');
        }
        return sb.toString();
    }

    private void saveCsv() {
        // The starting folder is the owner's "lastExportDir" preference, or the user's home
        // folder; this method only reads that preference. A null result means the dialog was
        // cancelled, so nothing is written.
        File f = FileDialogs.save(this, Str.t("Uložit porovnání jako CSV"),
            owner.prefs.get("lastExportDir", System.getProperty("user.home")),
            "porovnani-verzi.csv", new FileDialogs.Filter("CSV (*.csv)", "csv"));
        if (f == null) {
            return;
        }
        try {
            // The BOM lets spreadsheet programs detect UTF-8. text() ends lines with "\n", which
            // becomes CRLF here. Cells are joined with ';'.
            Files.writeString(f.toPath(), "\uFEFF" + text(';').replace("\n", "\r\n"),
                StandardCharsets.UTF_8);
            // Success is reported in the owner's status bar. An IOException goes to the owner's
            // error dialog, and the status text stays unchanged.
            owner.status.setText(Str.t("Porovnání uloženo do ") + f.getAbsolutePath());
        } catch (IOException ex) {
            owner.showError(Str.t("Uložení se nezdařilo."), ex);
        }
    }
}
