/*
 * Shows the results of a schedule check in a non-modal window: a table with one row per finding,
 * coloured by level, and a text area for the selected finding and its tasks. Rows are added in the
 * order of the findings list, so the renderer, the selection and the detail view all resolve a
 * model row index directly against that list. Buttons hand the selected finding's tasks to the
 * main window, copy a tab-separated summary to the clipboard, or write a semicolon-separated CSV
 * file.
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
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.mpxj.Task;

/** Okno výsledků {@link ScheduleCheck}. */
final class ScheduleCheckDialog extends JDialog {
    private final MainWindow owner;
    private final List<ScheduleCheck.Finding> findings;
    private final JTable table;
    private final JTextArea detail = new JTextArea(5, 60);

    ScheduleCheckDialog(MainWindow owner, List<ScheduleCheck.Finding> findings) {
        super(owner, Str.t("Kontrola kvality plánu"), false);
        this.owner = owner;
        this.findings = findings;
        DefaultTableModel model = Ui.readOnlyModel(Str.t("Kontrola"), Str.t("Nález"), Str.t("Podíl"), Str.t("Závažnost"));
        for (ScheduleCheck.Finding f : findings) {
            // A finding without tasks shows the word for none and an empty share. Shares are
            // rounded to one decimal by rounding ten times the value: 2 of 3 tasks give 66.666…,
            // then 667, then 66.7.
            model.addRow(new Object[]{f.rule(), f.count() == 0 ? Str.t("nic") : String.valueOf(f.count()),
                    f.count() == 0 ? "" : Fmt.number(Math.round(f.share() * 10) / 10.0) + " %", f.level().label});
        }
        table = new JTable(model);
        Ui.styleTable(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setPreferredWidth(260);
        table.getColumnModel().getColumn(1).setPreferredWidth(70);
        table.getColumnModel().getColumn(2).setPreferredWidth(70);
        table.getColumnModel().getColumn(3).setPreferredWidth(110);
        // Colours each row by the level of its finding after converting the view row to the model
        // row; selected rows keep the selection colours.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable tbl, Object value, boolean selected,
                                                                     boolean focus, int row, int column) {
                Component c = super.getTableCellRendererComponent(tbl, value, selected, focus, row, column);
                ScheduleCheck.Finding f = ScheduleCheckDialog.this.findings.get(tbl.convertRowIndexToModel(row));
                if (!selected) c.setForeground(switch (f.level()) {
                    case WARNING -> Theme.CRITICAL; case NOTE -> Theme.HIGHLIGHT; case OK -> Theme.MUTED;
                });
                return c;
            }
        });
        // Reacts only once a selection change has settled; the listener is registered before the
        // first row is selected below, so the detail area is filled as the window opens.
        table.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) showDetail(); });

        detail.setEditable(false);
        detail.setLineWrap(true);
        detail.setWrapStyleWord(true);
        detail.setFont(Theme.BASE);
        detail.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JLabel summary = new JLabel(ScheduleCheck.summary(findings));
        summary.setFont(Theme.BOLD);
        content.add(summary, BorderLayout.NORTH);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(760, 320));
        JScrollPane detailScroll = new JScrollPane(detail);
        detailScroll.setPreferredSize(new Dimension(760, 150));
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.add(tableScroll, BorderLayout.CENTER);
        center.add(detailScroll, BorderLayout.SOUTH);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons(), BorderLayout.SOUTH);

        setContentPane(content);
        // With no findings nothing is selected and the detail area stays empty.
        if (!findings.isEmpty()) table.setRowSelectionInterval(0, 0);
        pack();
        setLocationRelativeTo(owner);
        Ui.bindKey(content, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close", this::dispose);
        // Puts Escape under the name close in the input map that is consulted while focus is
        // anywhere in this window.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
    }

    private JComponent buttons() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton select = new JButton(Str.t("Vybrat úkoly v tabulce"));
        // Does nothing when no row is selected or the finding has no tasks.
        select.addActionListener(e -> { ScheduleCheck.Finding f = selected(); if (f != null && !f.tasks().isEmpty()) owner.selectTasks(f.tasks()); });
        JButton copy = new JButton(Str.t("Kopírovat přehled"));
        // Runtime errors from the clipboard are swallowed, so a failed copy leaves the dialog as
        // it was.
        copy.addActionListener(e -> { try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report()), null); } catch (RuntimeException ignored) { } });
        JButton csv = new JButton(Str.t("Uložit CSV…"));
        csv.addActionListener(e -> saveCsv());
        JButton close = new JButton(Str.t("Zavřít"));
        close.addActionListener(e -> dispose());
        panel.add(select); panel.add(copy); panel.add(csv); panel.add(Box.createHorizontalStrut(16)); panel.add(close);
        return panel;
    }

    private ScheduleCheck.Finding selected() {
        int row = table.getSelectedRow();
        // Bounds are checked on the view row, which is then converted to its model index for the
        // lookup; no selection gives null.
        return row < 0 || row >= findings.size() ? null : findings.get(table.convertRowIndexToModel(row));
    }

    private void showDetail() {
        ScheduleCheck.Finding f = selected();
        if (f == null) { detail.setText(""); return; }
        StringBuilder sb = new StringBuilder(f.detail());
        if (f.count() > 0) {
            sb.append("\n\n").append(Str.t("Dotčené úkoly (")).append(f.count()).append("):");
            int shown = 0;
            // The counter is tested before each append, so tasks 1 to 30 are listed and a 31st
            // only adds an ellipsis line.
            for (Task t : f.tasks()) { if (shown++ == 30) { sb.append("\n…"); break; } sb.append("\n").append(Fmt.text(t.getID())).append(" · ").append(Fmt.plain(Fmt.text(t.getName()))); }
        }
        detail.setText(sb.toString());
        // Moving the caret to the start scrolls the area back to the top for each new finding.
        detail.setCaretPosition(0);
    }

    private String report() {
        StringBuilder sb = new StringBuilder(Str.t("Kontrola kvality plánu")).append(" – ").append(ScheduleCheck.summary(findings)).append("\n\n");
        // One tab-separated line per finding: rule, count, rounded share and level.
        for (ScheduleCheck.Finding f : findings) sb.append(f.rule()).append('\t').append(f.count()).append('\t')
                .append(f.count() == 0 ? "" : Fmt.number(Math.round(f.share() * 10) / 10.0) + " %").append('\t').append(f.level().label).append('\n');
        return sb.toString();
    }

    private void saveCsv() {
        // Starts in the directory stored under lastExportDir in the owner's preferences, or in the
        // user's home directory.
        File file = FileDialogs.save(this, Str.t("Uložit kontrolu jako CSV"), owner.prefs.get("lastExportDir", System.getProperty("user.home")),
                "kontrola-planu.csv", new FileDialogs.Filter("CSV (*.csv)", "csv"));
        if (file == null) return;
        // A byte order mark at the start lets spreadsheet programs recognise the file as UTF-8.
        StringBuilder sb = new StringBuilder("\uFEFF");
        sb.append(Str.t("Kontrola")).append(';').append(Str.t("Nález")).append(';').append(Str.t("Podíl %")).append(';')
                .append(Str.t("Závažnost")).append(';').append(Str.t("Úkoly")).append("\r\n");
        for (ScheduleCheck.Finding f : findings) {
            StringBuilder ids = new StringBuilder();
            // Task IDs go space-separated into the last column.
            for (Task t : f.tasks()) { if (ids.length() > 0) ids.append(' '); ids.append(Fmt.text(t.getID())); }
            // Unlike the table, the share is always written, also for findings without tasks; the
            // count is numeric and needs no quoting.
            sb.append(csv(f.rule())).append(';').append(f.count()).append(';').append(csv(Fmt.number(Math.round(f.share() * 10) / 10.0))).append(';')
                    .append(csv(f.level().label)).append(';').append(csv(ids.toString())).append("\r\n");
        }
        try {
            // On failure the error goes to the owner's error dialog and the status bar is left
            // unchanged.
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
            owner.status.setText(Str.t("Kontrola uložena do ") + file.getAbsolutePath());
        } catch (IOException e) { owner.showError(Str.t("Uložení se nezdařilo."), e); }
    }

    /**
     * A value is quoted only if it contains a semicolon, a quote or a line break, and inner quotes
     * are doubled, so a"b becomes "a""b".
     */
    static String csv(String value) {
        // Null is written as an empty field.
        String s = value == null ? "" : value;
        return s.contains(";") || s.contains("\"") || s.contains("\n") || s.contains("\r") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }
}
