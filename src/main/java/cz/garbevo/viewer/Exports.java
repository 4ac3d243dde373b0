/*
 * Writes the open project out of the main window as CSV, an XLSX workbook, a PNG of the Gantt
 * chart, a print job or a PDF. Each public action follows the same path: it checks that a project
 * and its file path are present, asks for a target file starting in the remembered export folder,
 * writes, stores that folder in the preferences and reports either in the status bar or in an
 * error dialog. All state is read from the window: preferences, current path, project, visible
 * tree rows and the on-screen table column order. Print and PDF share a pre-flight check and a
 * layout built from one rendered snapshot, and every chart image is size-checked against
 * MAX_PIXELS before it is rendered.
 */
package cz.garbevo.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.mpxj.Duration;
import org.mpxj.ProjectProperties;
import org.mpxj.Resource;
import org.mpxj.ResourceAssignment;
import org.mpxj.Task;
import org.mpxj.TimeUnit;

/**
 * Everything that writes project content out of the program: flat CSV, the XLSX
 * workbook (tasks, resources, assignments, weekly usage and project info on their own sheets),
 * the Gantt PNG, and the print/PDF path (A4/A3, paginated).
 */
final class Exports {

    /** ISO paper sizes in points. */
    private static final double A4_W = 595.28;
    /**
     * writePdf swaps these pairs to get landscape pages: an A4 landscape page is A4_H wide and
     * A4_W high.
     */
    private static final double A4_H = 841.89;
    private static final double A3_W = 841.89;
    private static final double A3_H = 1190.55;

    /** Largest chart image (in pixels) that is still rendered for PNG, print or PDF. */
    private static final long MAX_PIXELS = 60_000_000L;

    /**
     * Source of all state read here (project, path, prefs, tree, table, columns) and the parent
     * for every dialog and status message.
     */
    private final MainWindow window;

    Exports(MainWindow window) {
        this.window = window;
    }

    /**
     * The saved "lastExportDir" preference wins; only if it is absent does this fall back to the
     * open file's folder, and then to the user's home directory.
     */
    private String exportDir() {
        return this.window.prefs.get("lastExportDir",
                this.window.currentPath != null && this.window.currentPath.getParent() != null
                        ? this.window.currentPath.getParent().toString() : System.getProperty("user.home"));
    }

    /**
     * Needs currentPath to be non-null, so the public actions call this only after requireProject
     * has passed.
     */
    private String baseName() {
        return Ui.stripExt(this.window.currentPath.getFileName().toString());
    }

    /**
     * Called only after a successful write; a file with no parent folder leaves the preference
     * unchanged.
     */
    private void rememberDir(File saved) {
        if (saved.getParent() != null) {
            this.window.prefs.put("lastExportDir", saved.getParent());
        }
    }

    /**
     * Both the project and its path are needed, because file names, sheet content and page headers
     * are derived from the path.
     */
    private boolean requireProject(String title) {
        if (this.window.project != null && this.window.currentPath != null) {
            return true;
        }
        JOptionPane.showMessageDialog(this.window, Str.t("Nejprve otevřete projekt."), title,
                JOptionPane.INFORMATION_MESSAGE);
        return false;
    }

    /**
     * Pixel size of the full chart image for the current visible rows; used to reject
     * images that would be too large to render.
     */
    private long[] imageSize() {
        // Width is the table's preferred width plus the chart's; height is the header plus one ROW
        // per visible row, and at least 1 pixel more than the header when no rows are visible.
        Dimension chartSize = this.window.gantt.getChart().getPreferredSize();
        // The width is widened to long so callers can multiply width by height without int
        // overflow.
        long width = (long) this.window.table.getPreferredSize().width + chartSize.width;
        long height = (long) Theme.HEADER + Math.max(1, this.window.tree.visible().size() * Theme.ROW);
        return new long[]{width, height};
    }

    // ===== CSV =============================================================

    void exportCsv() {
        if (!this.requireProject(Str.t("Export CSV"))) {
            return;
        }
        File out = FileDialogs.save(this.window, Str.t("Exportovat zobrazené úkoly do CSV"), this.exportDir(), this.baseName() + ".csv",
                new FileDialogs.Filter("CSV (*.csv)", "csv"));
        if (out == null) {
            return;
        }
        try {
            // Columns are collected in view order, because the user may have moved table columns;
            // getModelIndex maps each view column back to its model column.
            List<Columns.Column> columns = new ArrayList<>();
            for (int i = 0; i < this.window.table.getColumnModel().getColumnCount(); i++) {
                columns.add(this.window.model.columnAt(this.window.table.getColumnModel().getColumn(i).getModelIndex()));
            }
            // Only the visible rows are written, so rows that are filtered out or collapsed do not
            // appear in the file.
            CsvExport.write(out.toPath(), this.window.tree.visible(), this.window.columns, columns);
            this.rememberDir(out);
            this.window.status.setText(Str.t("Exportováno ") + this.window.tree.visible().size() + Str.t(" řádků do ") + out.getAbsolutePath());
        } catch (Exception e) {
            this.window.showError(Str.t("Export se nezdařil."), e);
        }
    }

    // ===== XLSX ============================================================

    void exportXlsx() {
        if (!this.requireProject(Str.t("Export do Excelu"))) {
            return;
        }
        File out = FileDialogs.save(this.window, Str.t("Exportovat do Excelu"), this.exportDir(), this.baseName() + ".xlsx",
                new FileDialogs.Filter("Excel (*.xlsx)", "xlsx"));
        if (out == null) {
            return;
        }
        try {
            int tasks = this.writeXlsx(out.toPath());
            this.rememberDir(out);
            this.window.status.setText(Str.t("Sešit uložen do ") + out.getAbsolutePath() + " (" + tasks + Str.t(" řádků úkolů)"));
        } catch (Exception | OutOfMemoryError e) {
            this.window.showError(Str.t("Export do Excelu se nezdařil."), e);
        }
    }

    /** @return number of task rows written */
    int writeXlsx(Path out) throws IOException {
        ProjectProperties pp = this.window.project.getProjectProperties();
        // The symbol is passed to the writer and also added to the resource cost header when it is
        // not blank.
        String currency = Fmt.text(pp.getCurrencySymbol());
        try (XlsxWriter xw = new XlsxWriter(out, currency)) {
            // Tasks: exactly the visible table columns, grouping preserved by indenting the name
            List<Columns.Column> columns = new ArrayList<>();
            for (int i = 0; i < this.window.table.getColumnModel().getColumnCount(); i++) {
                Columns.Column column = this.window.model.columnAt(this.window.table.getColumnModel().getColumn(i).getModelIndex());
                // Unlike the CSV path, columns that do not resolve to a known Column are dropped,
                // which keeps titles, widths and cells aligned.
                if (column != null) {
                    columns.add(column);
                }
            }
            int[] taskWidths = new int[columns.size()];
            String[] taskTitles = new String[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                // Pixel widths are divided by 7 to give the sheet's width units, with a floor of
                // 8: a 210 px column becomes 30, a 40 px column becomes 8.
                taskWidths[i] = Math.max(8, columns.get(i).width / 7);
                taskTitles[i] = columns.get(i).title;
            }
            // The writer is order-driven: sheet() opens a sheet, header() writes its first row,
            // and each row() starts a row that the following cell calls fill from left to right.
            xw.sheet(Str.t("Úkoly"), taskWidths);
            xw.header(taskTitles);
            for (TaskTree.Row r : this.window.tree.visible()) {
                xw.row();
                for (Columns.Column column : columns) {
                    this.writeCell(xw, column, r);
                }
            }

            // Resources
            this.writeResources(xw, currency);

            // Assignments
            this.writeAssignments(xw);

            // Usage by week
            this.writeUsage(xw);

            // Project metadata
            this.writeProject(xw, pp);
            // Only task rows are counted; rows on the other sheets are not included in the
            // returned number.
            return this.window.tree.visible().size();
        }
    }

    private void writeCell(XlsxWriter xw, Columns.Column column, TaskTree.Row r) throws IOException {
        // The cell type is chosen from the sort key together with the displayed text: empty text
        // gives a blank cell even when a key exists, dates become date cells, and numbers become
        // numeric cells only when the text is one of the number's own formats.
        Object key = this.window.columns.sortKey(column, r);
        String text = this.window.columns.text(column, r);
        if (text.isEmpty()) {
            xw.blank();
        } else if (key instanceof LocalDateTime ldt) {
            xw.date(ldt);
        } else if (key instanceof Number num && !(key instanceof Boolean) && (text.equals(Fmt.number(num.doubleValue()))
                || text.equals(String.valueOf(num)) || text.equals(Fmt.percent(num)) || text.startsWith(Fmt.money(num, "")))) {
            // Only where the table shows the number itself (ID, %, costs, plain numbers); durations,
            // levels, priorities and flags sort by a number but are written as the table's text.
            String id = column.key.toLowerCase(Locale.ROOT);
            // The style comes from the column key: a key containing "cost" gets MONEY and one
            // starting with "percent" gets PERCENT, so "actualCost" is written as money.
            XlsxWriter.Style style = id.contains("cost") ? XlsxWriter.Style.MONEY
                    : id.startsWith("percent") ? XlsxWriter.Style.PERCENT : XlsxWriter.Style.NUMBER;
            xw.number(num.doubleValue(), style);
        } else if (column == Columns.NAME) {
            // Outline depth is kept with four spaces per level, capped at 8 levels (32 spaces);
            // summary rows are bold.
            xw.text("    ".repeat(Math.min(r.depth, 8)) + text,
                    r.isSummary() ? XlsxWriter.Style.BOLD : XlsxWriter.Style.TEXT);
        } else {
            xw.text(text);
        }
    }

    private void writeResources(XlsxWriter xw, String currency) throws IOException {
        // Eight widths, one for each of the eight header cells below.
        xw.sheet(Str.t("Zdroje"), new int[]{8, 34, 14, 12, 14, 12, 14, 12});
        xw.header(Str.t("ID"), Str.t("Název"), Str.t("Typ"), Str.t("Max. jednotky %"), Str.t("Standardní sazba"),
                Str.t("Práce (h)"), Str.t("Náklady") + (currency.isBlank() ? "" : " (" + currency + ")"), Str.t("Přetížený"));
        for (Resource resource : this.window.project.getResources()) {
            // Resources without a name are left out of the sheet.
            if (resource.getName() == null || resource.getName().isBlank()) {
                continue;
            }
            xw.row();
            // A missing value is written as 0 so that every cell in the column stays numeric.
            xw.number(resource.getID() == null ? 0.0 : resource.getID().doubleValue(), XlsxWriter.Style.NUMBER);
            xw.text(Fmt.text(resource.getName()));
            xw.text(Labels.resourceType(resource.getType()));
            xw.number(resource.getMaxUnits() == null ? 0.0 : resource.getMaxUnits().doubleValue(), XlsxWriter.Style.NUMBER);
            xw.number(resource.getStandardRate() == null ? 0.0 : resource.getStandardRate().getAmount(), XlsxWriter.Style.MONEY);
            xw.number(this.hours(resource.getWork()), XlsxWriter.Style.NUMBER);
            xw.number(resource.getCost() == null ? 0.0 : resource.getCost().doubleValue(), XlsxWriter.Style.MONEY);
            xw.text(resource.getOverAllocated() ? Str.t("ano") : Str.t("ne"));
        }
    }

    private void writeAssignments(XlsxWriter xw) throws IOException {
        xw.sheet(Str.t("Přiřazení"), new int[]{8, 40, 24, 12, 12, 14, 14, 14});
        xw.header(Str.t("ID úkolu"), Str.t("Úkol"), Str.t("Zdroj"), Str.t("Jednotky %"), Str.t("Práce (h)"),
                Str.t("Náklady"), Str.t("Zahájení"), Str.t("Dokončení"));
        // Every task in the project is listed here, not just the visible rows, and assignments
        // without a resource are skipped.
        for (Task task : this.window.project.getTasks()) {
            for (ResourceAssignment a : task.getResourceAssignments()) {
                if (a.getResource() == null) {
                    continue;
                }
                xw.row();
                xw.number(task.getID() == null ? 0.0 : task.getID().doubleValue(), XlsxWriter.Style.NUMBER);
                xw.text(Fmt.text(task.getName()));
                xw.text(Fmt.text(a.getResource().getName()));
                xw.number(a.getUnits() == null ? 0.0 : a.getUnits().doubleValue(), XlsxWriter.Style.NUMBER);
                xw.number(this.hours(a.getWork()), XlsxWriter.Style.NUMBER);
                xw.number(a.getCost() == null ? 0.0 : a.getCost().doubleValue(), XlsxWriter.Style.MONEY);
                xw.date(a.getStart());
                xw.date(a.getFinish());
            }
        }
    }

    private void writeUsage(XlsxWriter xw) throws IOException {
        // Usage is recomputed by week for this export; headers holds one label per week.
        ResourceUsagePanel.Usage usage = ResourceUsagePanel.compute(this.window.project, ResourceUsagePanel.Period.WEEKS);
        // Three fixed columns plus one for each period: 12 weeks give 15 widths.
        int[] widths = new int[usage.headers.length + 3];
        widths[0] = 30;
        widths[1] = 18;
        widths[2] = 12;
        for (int i = 3; i < widths.length; i++) {
            widths[i] = 10;
        }
        xw.sheet(Str.t("Vytížení (týdny)"), widths);
        // The header row is built cell by cell so the three fixed titles come before the variable
        // period labels.
        xw.row();
        xw.text(Str.t("Zdroj"), XlsxWriter.Style.HEADER);
        xw.text(Str.t("Detail"), XlsxWriter.Style.HEADER);
        xw.text(Str.t("Celkem h"), XlsxWriter.Style.HEADER);
        for (String header : usage.headers) {
            xw.text(header, XlsxWriter.Style.HEADER);
        }
        // names, detail and work are parallel lists indexed by the same i.
        for (int i = 0; i < usage.names.size(); i++) {
            xw.row();
            xw.text(usage.names.get(i));
            xw.text(usage.detail.get(i));
            // The total is summed first because its column comes before the weekly cells: work [8,
            // 0, 4] gives a total of 12, then cells 8, blank, 4.
            double total = 0;
            for (double h : usage.work.get(i)) {
                total += h;
            }
            xw.number(total, XlsxWriter.Style.NUMBER);
            for (double h : usage.work.get(i)) {
                // Weeks with zero hours are left blank to keep the sheet readable.
                if (h == 0) {
                    xw.blank();
                } else {
                    xw.number(h, XlsxWriter.Style.NUMBER);
                }
            }
        }
    }

    private void writeProject(XlsxWriter xw, ProjectProperties pp) throws IOException {
        xw.sheet(Str.t("Projekt"), new int[]{28, 46});
        xw.header(Str.t("Údaj"), Str.t("Hodnota"));
        pair(xw, Str.t("Soubor"), this.window.currentPath.toAbsolutePath().toString());
        pair(xw, Str.t("Název projektu"), Fmt.text(pp.getProjectTitle()));
        pair(xw, Str.t("Společnost"), Fmt.text(pp.getCompany()));
        pair(xw, Str.t("Vedoucí"), Fmt.text(pp.getManager()));
        pair(xw, Str.t("Zahájení"), Fmt.date(pp.getStartDate()));
        pair(xw, Str.t("Dokončení"), Fmt.date(pp.getFinishDate()));
        pair(xw, Str.t("Datum stavu"), Fmt.date(pp.getStatusDate()));
        // tree.size() counts all tasks, while the next line counts only the rows currently shown.
        pair(xw, Str.t("Úkolů celkem"), String.valueOf(this.window.tree.size()));
        pair(xw, Str.t("Zobrazeno řádků"), String.valueOf(this.window.tree.visible().size()));
        pair(xw, Str.t("Zdrojů"), String.valueOf(this.window.project.getResources().size()));
        pair(xw, Str.t("Exportováno"), Fmt.dateTime(LocalDateTime.now()) + "  ·  M3K Project View " + MainWindow.VERSION);
    }

    private static void pair(XlsxWriter xw, String k, String v) throws IOException {
        xw.row();
        xw.text(k, XlsxWriter.Style.BOLD);
        xw.text(v);
    }

    /**
     * Returns 0 for a missing duration. Otherwise it converts to hours using the project's
     * calendar settings, and if conversion throws it falls back to the raw amount in its original
     * unit.
     */
    private double hours(Duration d) {
        if (d == null) {
            return 0;
        }
        try {
            return d.convertUnits(TimeUnit.HOURS, this.window.project.getProjectProperties()).getDuration();
        } catch (RuntimeException e) {
            return d.getDuration();
        }
    }

    // ===== PNG =============================================================

    void exportPng() {
        if (!this.requireProject(Str.t("Uložit PNG"))) {
            return;
        }
        long[] size = this.imageSize();
        // Checked before the file dialog so the user is not asked for a name for an image that
        // will not be rendered: 10000 × 7000 px is 70 million pixels and is refused.
        if (size[0] * size[1] > MAX_PIXELS) {
            JOptionPane.showMessageDialog(this.window,
                    Str.t("Obrázek by byl příliš velký (") + size[0] + " × " + size[1]
                    + " px).\n" + Str.t("Zmenšete měřítko nebo sbalte část osnovy."),
                    Str.t("Uložit PNG"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        File out = FileDialogs.save(this.window, Str.t("Uložit Ganttův diagram jako PNG"), this.exportDir(), this.baseName() + ".png",
                new FileDialogs.Filter("PNG (*.png)", "png"));
        if (out == null) {
            return;
        }
        try {
            // The chart is rendered only after a file has been chosen.
            BufferedImage image = this.window.renderImage();
            ImageIO.write(image, "png", out);
            this.rememberDir(out);
            this.window.status.setText(Str.t("Diagram uložen do ") + out.getAbsolutePath() + " (" + image.getWidth()
                    + " × " + image.getHeight() + " px)");
        } catch (Exception | OutOfMemoryError e) {
            this.window.showError(Str.t("Uložení obrázku se nezdařilo."), e);
        }
    }

    /** Save an already-rendered image. */
    void savePng(BufferedImage image, String suggested, String title) {
        // A null image returns without a message; otherwise the same project check is used as for
        // the other exports.
        if (image == null || !this.requireProject(title)) {
            return;
        }
        // The suggested text is appended to the base name: a project "plan" with suffix "-x" is
        // offered as "plan-x.png".
        File out = FileDialogs.save(this.window, title, this.exportDir(), this.baseName() + suggested + ".png",
                new FileDialogs.Filter("PNG (*.png)", "png"));
        if (out == null) {
            return;
        }
        try {
            ImageIO.write(image, "png", out);
            this.rememberDir(out);
            this.window.status.setText(Str.t("Uloženo do ") + out.getAbsolutePath() + " (" + image.getWidth()
                    + " × " + image.getHeight() + " px)");
        } catch (Exception e) {
            this.window.showError(Str.t("Uložení obrázku se nezdařilo."), e);
        }
    }

    // ===== Print / PDF =====================================================

    /** Pre-flight shared by print and PDF export. */
    private boolean checkPrintable(String title) {
        if (!this.requireProject(title)) {
            return false;
        }
        // An empty visible set would produce no pages, so the user is told that the filter matches
        // nothing.
        if (this.window.tree.visible().isEmpty()) {
            JOptionPane.showMessageDialog(this.window, Str.t("Není co tisknout – filtru neodpovídá žádný úkol."),
                    title, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /** Page layout built from a snapshot of the current visible state; null if the image would be too large. */
    private PrintLayout printLayout(boolean fitPage) {
        // The layout is a snapshot: the image, row count and header are taken now, so later view
        // changes do not affect it.
        long[] size = this.imageSize();
        long pixels = size[0] * size[1];
        if (pixels > MAX_PIXELS) {
            return null;
        }
        // Print scale for the image grab: 2× if affordable, otherwise 1×
        double scale = pixels * 4L > 40_000_000L ? 1.0 : 2.0;
        String header = this.window.currentPath.getFileName() + "   —   "
                + Fmt.text(this.window.project.getProjectProperties().getProjectTitle());
        return new PrintLayout(this.window.renderImage(scale), scale, this.window.tree.visible().size(), fitPage, header);
    }

    private static JPanel printOptions(JCheckBox fit) {
        // One column of rows: the fit checkbox first and the help text last; exportPdf inserts its
        // page-size row between them.
        JPanel box = new JPanel(new GridLayout(0, 1, 0, 4));
        fit.setFont(Theme.BASE);
        box.add(fit);
        JLabel help = new JLabel("<html><span style='color:" + Theme.MUTED_HEX + "'>"
                + Str.t("Tiskne se to, co je zobrazeno: viditelné řádky, zvolené sloupce a měřítko diagramu.<br>")
                + Str.t("Hlavička tabulky a časová osa se opakují na každé stránce.</span></html>"));
        help.setFont(Theme.SMALL);
        box.add(help);
        return box;
    }

    void printChart() {
        if (!this.checkPrintable(Str.t("Tisk"))) {
            return;
        }
        JCheckBox fit = new JCheckBox(Str.t("Přizpůsobit na šířku stránky (jinak měřítko 1:1 a více stránek vedle sebe)"),
                this.window.prefs.getBoolean("printFit", true));
        JPanel box = printOptions(fit);
        if (JOptionPane.showConfirmDialog(this.window, box, Str.t("Tisk"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        // Stored as soon as OK is pressed, even if the system print dialog is cancelled later.
        this.window.prefs.putBoolean("printFit", fit.isSelected());
        // The layout is built after the options dialog so the chosen fit mode applies.
        PrintLayout layout = this.printLayout(fit.isSelected());
        if (layout == null) {
            JOptionPane.showMessageDialog(this.window, Str.t("Diagram je pro tisk příliš velký. Zmenšete měřítko nebo sbalte část osnovy."),
                    Str.t("Tisk"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("M3K Project View – " + this.window.currentPath.getFileName());
        PageFormat format = job.defaultPage();
        // Landscape is only the initial format; the job prints only if the user confirms the
        // system dialog.
        format.setOrientation(PageFormat.LANDSCAPE);
        job.setPrintable(layout, format);
        if (job.printDialog()) {
            try {
                job.print();
                this.window.status.setText(Str.t("Odesláno na tiskárnu: ") + (job.getPrintService() == null ? "" : job.getPrintService().getName()));
            } catch (PrinterException | RuntimeException e) {
                this.window.showError(Str.t("Tisk se nezdařil."), e);
            }
        }
    }

    /** Built-in PDF export: A4/A3 pages, landscape or portrait, no print dialog involved. */
    void exportPdf() {
        if (!this.checkPrintable(Str.t("Uložit jako PDF"))) {
            return;
        }
        JCheckBox fit = new JCheckBox(Str.t("Přizpůsobit na šířku stránky (jinak měřítko 1:1 a více stránek vedle sebe)"),
                this.window.prefs.getBoolean("printFit", true));
        JComboBox<String> size = new JComboBox<>(new String[]{Str.t("A4 na šířku"), Str.t("A4 na výšku"), Str.t("A3 na šířku"), Str.t("A3 na výšku")});
        // The stored index is clamped to 0–3 (7 becomes 3, -1 becomes 0). writePdf relies on this
        // order: index 2 and above is A3, and odd indexes are portrait.
        size.setSelectedIndex(Math.max(0, Math.min(3, this.window.prefs.getInt("pdfSize", 0))));
        size.setFont(Theme.BASE);
        JPanel box = printOptions(fit);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.add(Ui.label(Str.t("Stránka:")));
        row.add(size);
        // Index 1 places the page-size row between the checkbox and the help text.
        box.add(row, 1);
        if (JOptionPane.showConfirmDialog(this.window, box, Str.t("Uložit jako PDF"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        this.window.prefs.putBoolean("printFit", fit.isSelected());
        // Both choices are saved before the file dialog, so cancelling there keeps them.
        this.window.prefs.putInt("pdfSize", size.getSelectedIndex());
        File out = FileDialogs.save(this.window, Str.t("Uložit jako PDF"), this.exportDir(), this.baseName() + ".pdf",
                new FileDialogs.Filter("PDF (*.pdf)", "pdf"));
        if (out == null) {
            return;
        }
        try {
            int pages = this.writePdf(out.toPath(), fit.isSelected(), size.getSelectedIndex());
            this.rememberDir(out);
            this.window.status.setText(Str.t("PDF uloženo do ") + out.getAbsolutePath() + " (" + pages + Str.t(" str.)"));
        } catch (Exception | OutOfMemoryError e) {
            this.window.showError(Str.t("Uložení PDF se nezdařilo."), e);
        }
    }

    /** @return number of pages written */
    int writePdf(Path out, boolean fitPage, int sizeIndex) throws IOException {
        PrintLayout layout = this.printLayout(fitPage);
        if (layout == null) {
            // Thrown as an IOException so the caller's catch shows the message in its error
            // dialog.
            throw new IOException(Str.t("Diagram je příliš velký – zmenšete měřítko nebo sbalte část osnovy."));
        }
        // Landscape by default: index 1 starts at 841.89 × 595.28 and is then swapped to portrait
        // 595.28 × 841.89.
        double pw = sizeIndex >= 2 ? A3_H : A4_H;
        double ph = sizeIndex >= 2 ? A3_W : A4_W;
        if (sizeIndex % 2 == 1) { // portrait
            double t = pw;
            pw = ph;
            ph = t;
        }
        // A 36-point margin on each side leaves 769.89 × 523.28 points of printable area on A4
        // landscape.
        double margin = 36; // 0.5 inch
        double printW = pw - 2 * margin;
        double printH = ph - 2 * margin;
        // The page count is fixed here from the printable area; PdfWriter then asks the callback
        // for each page index in turn.
        int pageCount = layout.pageCount(printW, printH);
        // Effectively final copies of pw and ph, because the lambda cannot capture variables that
        // were reassigned.
        final double pwF = pw;
        final double phF = ph;
        PdfWriter.write(out, pageCount, pageIndex -> {
            double dpi = 150; // rendering resolution for the snapshot image
            // Each page is rasterised at 150 dpi: A4 landscape gives round(1753.9) = 1754 by
            // round(1240.2) = 1240 pixels.
            BufferedImage page = new BufferedImage((int) Math.round(pwF * dpi / 72), (int) Math.round(phF * dpi / 72),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            // A TYPE_INT_RGB image starts black, so the page is filled white first.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, page.getWidth(), page.getHeight());
            // Scaling comes before translating so the margin and everything painted after it are
            // in page points.
            g.scale(dpi / 72.0, dpi / 72.0); // logical page points → image pixels
            g.translate(margin, margin);
            // paintPage draws the given page index within the printW × printH area, offset by the
            // margin.
            layout.paintPage(g, pageIndex, printW, printH);
            g.dispose();
            return page;
        }, pw, ph, this.window.currentPath.getFileName().toString());
        // Returns the count computed before writing, which the status message shows.
        return pageCount;
    }
}
