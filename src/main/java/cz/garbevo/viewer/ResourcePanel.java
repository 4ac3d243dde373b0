/*
 * Shows a loaded project's resources in a sortable, read-only table, with the task assignments of
 * the selected resource in a second table below it in a vertical split. setProject rebuilds the
 * resource rows. It also rebuilds the resources list in the same order, so a model row index picks
 * the matching Resource. Each final selection change runs showAssignments, which refills the lower
 * table and the asgTasks list in step with each other. A double-click on an assignment row passes
 * the task at that index to the navigator callback, if one is set.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.mpxj.ProjectFile;
import org.mpxj.Resource;
import org.mpxj.ResourceAssignment;
import org.mpxj.Task;
import org.mpxj.TimeUnit;

/**
 * Resources view — a table of all resources of the project.
 *
 * When a resource row is selected, the assignment table below it shows every task
 * the resource is assigned to (task id + name, allocation units, work, dates, cost).
 * Double-clicking an assignment row hands the corresponding task to the caller so
 * the matching task can be located in the Gantt chart.
 */
public final class ResourcePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String[] RES_COLS = {
        Str.t("ID"), Str.t("Název zdroje"), Str.t("Typ"), Str.t("Iniciály"), Str.t("Skupina"),
        Str.t("Max. jednotky"), Str.t("Standardní sazba"), Str.t("Přesčasová sazba"),
        Str.t("Náklady na použití"), Str.t("Práce"), Str.t("Náklady"),
        Str.t("Přetížen"), Str.t("E-mail") };
    /**
     * Needs one width per entry of RES_COLS, because the constructor reads it by the same column
     * index.
     */
    private static final int[] RES_WIDTHS = {44, 220, 90, 60, 110, 90, 120, 120, 110, 100, 110, 70, 180};

    private static final String[] ASG_COLS = {
        Str.t("ID úkolu"), Str.t("Úkol"), Str.t("Jednotky"), Str.t("Práce"),
        Str.t("Zahájení"), Str.t("Dokončení"), Str.t("% práce"), Str.t("Náklady") };

    private final DefaultTableModel resModel = new DefaultTableModel(RES_COLS, 0) {
        private static final long serialVersionUID = 1L;
        @Override public boolean isCellEditable(int r, int c) { return false; }
        // The ID and the numeric columns 5 to 10 hold Num cells, which the row sorter compares by value.
        @Override public Class<?> getColumnClass(int c) { return c == 0 || (c >= 5 && c <= 10) ? Num.class : Object.class; }
    };

    /** A numeric cell: shows the formatted text and sorts by the value, a missing value first. */
    private record Num(String text, Number value) implements Comparable<Num> {
        @Override public String toString() { return text; }
        @Override public int compareTo(Num o) {
            // A null value counts as negative infinity, so a missing value sorts before any
            // number. For example, Num("", null) against Num("5", 5) compares negative infinity
            // with 5 and returns a negative result.
            return Double.compare(value == null ? Double.NEGATIVE_INFINITY : value.doubleValue(),
                    o.value == null ? Double.NEGATIVE_INFINITY : o.value.doubleValue());
        }
    }
    private final DefaultTableModel asgModel = new DefaultTableModel(ASG_COLS, 0) {
        private static final long serialVersionUID = 1L;
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };

    private final JTable resTable = new JTable(resModel);
    private final JTable asgTable = new JTable(asgModel);
    private final JLabel summary = new JLabel(" ");
    private final JLabel asgTitle = new JLabel(Str.t("Přiřazení vybraného zdroje"));

    /**
     * Holds the Resource behind each model row of resModel, in the same order. Nameless resources
     * are skipped in both, so model row i is resources.get(i).
     */
    private final List<Resource> resources = new ArrayList<>();
    /**
     * Holds the Task behind each asgModel row. asgTable has no row sorter, so a view row equals a
     * model row, and the double-click handler relies on that.
     */
    private final List<Task> asgTasks = new ArrayList<>();

    /**
     * Currency symbol text passed to Fmt for the rate and money cells of both tables. It is set
     * per project and stays empty when no project is loaded.
     */
    private String currency = "";
    private Consumer<Task> navigator;

    public ResourcePanel() {
        super(new BorderLayout());

        for (JTable t : new JTable[] { resTable, asgTable }) {
            t.setFont(Theme.BASE);
            t.setRowHeight(24);
            t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            t.getTableHeader().setReorderingAllowed(false);
            t.setShowVerticalLines(false);
            t.setGridColor(Theme.GRID);
            t.setFillsViewportHeight(true);
        }
        // Only the resource table sorts. Its model's getColumnClass makes the Num columns sort
        // through Num.compareTo rather than as text.
        resTable.setAutoCreateRowSorter(true);

        DefaultTableCellRenderer right = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                setHorizontalAlignment(SwingConstants.RIGHT); return this; } };
        for (int c = 0; c < RES_COLS.length; c++) {
            resTable.getColumnModel().getColumn(c).setPreferredWidth(RES_WIDTHS[c]);
            // Right-aligns exactly the columns that hold Num cells.
            if (c == 0 || (c >= 5 && c <= 10)) resTable.getColumnModel().getColumn(c).setCellRenderer(right);
        }
        int[] aw = {70, 320, 90, 100, 100, 100, 80, 110};
        for (int c = 0; c < ASG_COLS.length; c++) {
            asgTable.getColumnModel().getColumn(c).setPreferredWidth(aw[c]);
            // Right-aligns the ID, units, work, percent and cost columns. These hold plain
            // formatted strings, since this table does not sort.
            if (c == 0 || c == 2 || c == 3 || c == 6 || c == 7) asgTable.getColumnModel().getColumn(c).setCellRenderer(right);
        }

        // Reacts only to the final event of a selection change, so dragging across rows does not
        // rebuild the assignment table at every step.
        resTable.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) showAssignments(); });

        asgTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Single clicks do nothing, and neither does any click while no navigator is set.
                if (e.getClickCount() != 2 || navigator == null) return;
                int r = asgTable.getSelectedRow();
                // Skips a selected row that has no entry in asgTasks.
                if (r < 0 || r >= asgTasks.size()) return;
                navigator.accept(asgTasks.get(r));
            }
        });

        summary.setFont(Theme.BASE);
        summary.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        asgTitle.setFont(Theme.BOLD);
        asgTitle.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));

        JPanel top = new JPanel(new BorderLayout());
        top.add(summary, BorderLayout.NORTH);
        top.add(new JScrollPane(resTable), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(asgTitle, BorderLayout.NORTH);
        bottom.add(new JScrollPane(asgTable), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
        // Gives 60% of any extra height to the resource table and the rest to the assignment
        // table.
        split.setResizeWeight(0.6);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);
    }

    /** Callback used to navigate to a task in another view (Gantt chart). */
    public void setNavigator(Consumer<Task> navigator) {
        this.navigator = navigator;
    }

    /** Underlying table of resources. */
    public JTable table() { return resTable; }

    /**
     * Clears both models and both lists before reading, so a null file leaves empty tables and a
     * blank summary. Resources whose name is null or blank get no row and are not counted in the
     * summary.
     */
    public void setProject(ProjectFile file) {
        resModel.setRowCount(0);
        asgModel.setRowCount(0);
        resources.clear();
        asgTasks.clear();

        // The currency is reset before the null check, so no symbol from an earlier project is
        // left behind.
        currency = file == null ? "" : Fmt.text(file.getProjectProperties().getCurrencySymbol());
        if (file == null) { summary.setText(" "); return; }

        int over = 0;
        for (Resource r : file.getResources()) {
            if (r.getName() == null || r.getName().isBlank()) continue;
            resources.add(r);
            if (r.getOverAllocated()) over++;
            // Each Num pairs the formatted text with the raw value it sorts by. Rates sort by
            // their amount. Work is converted to hours using the project properties, so durations
            // stored in different units compare on one scale.
            resModel.addRow(new Object[] {
                    new Num(Fmt.text(r.getID()), r.getID()), Fmt.text(r.getName()), Labels.resourceType(r.getType()),
                    Fmt.text(r.getInitials()), Fmt.text(r.getGroup()), new Num(Fmt.units(r.getMaxUnits()), r.getMaxUnits()),
                    new Num(Fmt.rate(r.getStandardRate(), currency), r.getStandardRate() == null ? null : r.getStandardRate().getAmount()),
                    new Num(Fmt.rate(r.getOvertimeRate(), currency), r.getOvertimeRate() == null ? null : r.getOvertimeRate().getAmount()),
                    new Num(Fmt.money(r.getCostPerUse(), currency), r.getCostPerUse()),
                    new Num(Fmt.duration(r.getWork()), r.getWork() == null ? null
                            : r.getWork().convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration()),
                    new Num(Fmt.money(r.getCost(), currency), r.getCost()),
                    (r.getOverAllocated() ? Str.t("ano") : ""), Fmt.text(r.getEmailAddress()) });
        }
        // The overload part appears only when at least one listed resource is over-allocated. The
        // double-click hint follows whenever the list is not empty.
        summary.setText(resources.isEmpty()
                ? Str.t("Projekt neobsahuje žádné zdroje.")
                : resources.size() + Str.t(" zdrojů")
                  + (over > 0 ? ("   •   " + over + Str.t(" přetížených")) : "")
                  + Str.t("   •   Dvojklik na přiřazení přejde na úkol v Ganttově diagramu."));
        // Runs after the rows are rebuilt, so the lower table and its title match whatever
        // selection the new rows have.
        showAssignments();
    }

    /** Populate the assignment table with the tasks of the currently selected resource. */
    private void showAssignments() {
        asgModel.setRowCount(0);
        asgTasks.clear();
        int sel = resTable.getSelectedRow();
        // With no selection, the title goes back to its default text and the table stays empty.
        if (sel < 0) { asgTitle.setText(Str.t("Přiřazení vybraného zdroje")); return; }
        // The row sorter may reorder the view, while resources is in model order, so the view
        // index has to be converted first.
        int modelIdx = resTable.convertRowIndexToModel(sel);
        // On an out-of-range index, the method returns with the table already cleared and the
        // title unchanged.
        if (modelIdx < 0 || modelIdx >= resources.size()) return;
        Resource r = resources.get(modelIdx);
        asgTitle.setText(Fmt.plain(Str.t("Přiřazení zdroje: ") + r.getName()));

        for (ResourceAssignment a : r.getTaskAssignments()) {
            Task t = a.getTask();
            // Assignments with no task, or a task with no name, are left out of both asgTasks and
            // the model, which keeps row indexes aligned for the double-click handler.
            if (t == null || t.getName() == null) continue;
            asgTasks.add(t);
            // These cells are formatted strings only, so the assignment table has no sort keys.
            asgModel.addRow(new Object[] {
                    Fmt.text(t.getID()), Fmt.text(t.getName()), Fmt.units(a.getUnits()),
                    Fmt.duration(a.getWork()), Fmt.date(a.getStart()), Fmt.date(a.getFinish()),
                    Fmt.percent(a.getPercentageWorkComplete()), Fmt.money(a.getCost(), currency) });
        }
    }
}
