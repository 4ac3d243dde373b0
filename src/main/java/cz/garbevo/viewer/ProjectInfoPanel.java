/*
 * Renders a read-only HTML summary of an opened project into a scrollable editor pane. Each
 * setProject call rebuilds the whole page: a title, then label/value rows for file facts, project
 * properties, scheduling parameters and counts taken from the task tree, resources and calendars.
 * The section and row helpers append to one StringBuilder. Section closes the previous table when
 * the tableOpen flag says one is open, and the final closing tag ends the last one. A null project
 * replaces the page with a short prompt.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.mpxj.ProjectCalendar;
import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Resource;
import org.mpxj.ScheduleFrom;
import org.mpxj.Task;

/**
 * „Projekt" – stránka s informacemi, které soubor sám uchovává:
 * vlastnosti projektu (autor, společnost, komentář, …), datum a čas změny,
 * plánovací parametry a aktuální statistiky otevřeného projektu.
 */
public final class ProjectInfoPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JEditorPane pane = new JEditorPane("text/html", "");
    /**
     * True from the moment section opens a table until setProject finishes a page, so the next
     * section knows to close the previous table first.
     */
    private boolean tableOpen;

    public ProjectInfoPanel() {
        super(new BorderLayout());
        pane.setEditable(false);
        // Without this client property the HTML would ignore the component font set on the next
        // line and use the pane's default stylesheet font.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(Theme.BASE);
        pane.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
        add(new JScrollPane(pane), BorderLayout.CENTER);
        // Starts the panel in its empty state, before any project is opened.
        setProject(null, null, null);
    }

    /**
     * @param file  Otevřený projekt (nebo {@code null} = zobrazí se výzva k otevření).
     * @param path  Cesta k souboru, odkud byl načten.
     * @param tree  Aktuální strom úkolů – z něj se počítají statistiky.
     */
    public void setProject(ProjectFile file, Path path, TaskTree tree) {
        // With no project, path and tree are ignored and the page is only the muted prompt;
        // tableOpen is not touched because no table is started.
        if (file == null) {
            pane.setText("<html><body style='" + Theme.HTML_MUTED + "'>"
                    + Str.t("Není otevřen žádný projekt.") + "</body></html>");
            return;
        }
        ProjectProperties p = file.getProjectProperties();
        String sym = Fmt.text(p.getCurrencySymbol());

        StringBuilder sb = new StringBuilder("<html><body style='" + Theme.HTML_BODY + "'>");
        // The heading falls back from project title to name to file name; if every candidate is
        // null or blank, firstNonBlank returns "" and the heading div stays empty.
        String title = firstNonBlank(p.getProjectTitle(), p.getName(),
                path == null ? null : path.getFileName().toString());
        sb.append("<div style='font-size:14pt;font-weight:bold;margin-bottom:8px'>")
                .append(Fmt.html(title)).append("</div>");

        section(sb, Str.t("Soubor"));
        row(sb, Str.t("Cesta"), path == null ? "—" : path.toAbsolutePath().toString());
        String size = "—";
        if (path != null) {
            // Bytes are divided by 1024.0, so 2,560,000 bytes becomes 2500.0 before Fmt.number.
            // Any failure while reading the size leaves the dash in place.
            try {
                size = Fmt.number(Files.size(path) / 1024.0) + " KB";
            } catch (Exception ignored) {
            }
        }
        row(sb, Str.t("Velikost"), size);
        String format = Fmt.orDash(p.getFileType());
        if (p.getMppFileType() != null) {
            // For example, MPP file type 14 yields "(MPP14 – Project 2010 a novější)"; a type
            // mppVersion does not know gets only "(MPPn)".
            format += " (MPP" + p.getMppFileType() + mppVersion(p.getMppFileType()) + ")";
        }
        row(sb, Str.t("Formát"), format);
        row(sb, Str.t("Aplikace"),
                Fmt.orDash(firstNonBlank(p.getFullApplicationName(), p.getFileApplication()))
                        + (p.getApplicationVersion() == null
                        ? "" : Str.t(" · verze ") + p.getApplicationVersion()));
        row(sb, Str.t("Vytvořeno"), Fmt.dateTime(p.getCreationDate()));
        row(sb, Str.t("Naposledy uloženo"), Fmt.dateTime(p.getLastSaved()));

        section(sb, Str.t("Projekt"));
        row(sb, Str.t("Název"), Fmt.orDash(p.getName()));
        row(sb, Str.t("Titul"), Fmt.orDash(p.getProjectTitle()));
        row(sb, Str.t("Předmět"), Fmt.orDash(p.getSubject()));
        row(sb, Str.t("Autor"), Fmt.orDash(p.getAuthor()));
        row(sb, Str.t("Manažer"), Fmt.orDash(p.getManager()));
        row(sb, Str.t("Společnost"), Fmt.orDash(p.getCompany()));
        row(sb, Str.t("Kategorie"), Fmt.orDash(p.getCategory()));
        row(sb, Str.t("Klíčová slova"), Fmt.orDash(p.getKeywords()));
        row(sb, Str.t("Komentář"), Fmt.orDash(p.getComments()));

        section(sb, Str.t("Harmonogram"));
        row(sb, Str.t("Zahájení projektu"), Fmt.dateTime(p.getStartDate()));
        row(sb, Str.t("Dokončení projektu"), Fmt.dateTime(p.getFinishDate()));
        row(sb, Str.t("Datum stavu"), Fmt.dateTime(p.getStatusDate()));
        row(sb, Str.t("Aktuální datum"), Fmt.dateTime(p.getCurrentDate()));
        // Only START reads as start date; any other value is shown as finish date.
        row(sb, Str.t("Plánovat od"), p.getScheduleFrom() == null ? "—"
                : p.getScheduleFrom() == ScheduleFrom.START
                ? Str.t("data zahájení") : Str.t("data dokončení"));
        // MS Project files carry the totals on the project summary task (UniqueID 0); MPXJ fills
        // the properties only from MPX.
        Task total = file.getTaskByUniqueID(0);
        // Each of these four rows falls back to the project properties only when the file has no
        // task with UniqueID 0.
        row(sb, Str.t("Trvání"), Fmt.duration(total != null ? total.getDuration() : p.getDuration()));
        row(sb, Str.t("Práce"), Fmt.duration(total != null ? total.getWork() : p.getWork()));
        row(sb, Str.t("Náklady"), Fmt.money(total != null ? total.getCost() : p.getCost(), sym));
        row(sb, Str.t("Dokončeno"), Fmt.percent(total != null ? total.getPercentageComplete() : p.getPercentageComplete()));
        row(sb, Str.t("Základní plán uložen"), Fmt.dateTime(p.getBaselineDate()));

        ProjectCalendar cal = null;
        // A runtime failure while resolving the default calendar is swallowed, and the row then
        // shows a dash.
        try {
            cal = file.getDefaultCalendar();
        } catch (RuntimeException ignored) {
        }
        row(sb, Str.t("Výchozí kalendář"), cal == null ? "—" : Fmt.orDash(cal.getName()));
        // Minutes are converted to hours, e.g. 480 per day and 2400 per week show as 8 / 40;
        // either side shows a dash on its own when its value is missing.
        row(sb, Str.t("Hodin denně / týdně"),
                (p.getMinutesPerDay() == null ? "—" : Fmt.number(p.getMinutesPerDay().intValue() / 60.0)) + " / "
                        + (p.getMinutesPerWeek() == null ? "—" : Fmt.number(p.getMinutesPerWeek().intValue() / 60.0)));
        row(sb, Str.t("Dnů v měsíci"), p.getDaysPerMonth() == null ? "—" : String.valueOf(p.getDaysPerMonth()));
        row(sb, Str.t("Měna"), Fmt.orDash(firstNonBlank(p.getCurrencyCode(), p.getCurrencySymbol())));

        section(sb, Str.t("Statistika"));
        int ukolu = 0;
        int milniku = 0;
        int souhrn = 0;
        int kritickych = 0;
        int hotovych = 0;
        int neaktivnich = 0;
        if (tree != null) {
            // A summary row is never also counted as a milestone, but the critical, finished and
            // inactive counts are independent, so one task can appear in several of them. With no
            // tree, every count stays 0.
            for (TaskTree.Row r : tree.all()) {
                Task t = r.task;
                ukolu++;
                if (r.isSummary()) {
                    souhrn++;
                } else if (t.getMilestone()) {
                    milniku++;
                }
                if (t.getCritical()) {
                    kritickych++;
                }
                // A task counts as finished only when its percentage is known and at least 100.
                if (t.getPercentageComplete() != null
                        && t.getPercentageComplete().doubleValue() >= 100.0) {
                    hotovych++;
                }
                if (!t.getActive()) {
                    neaktivnich++;
                }
            }
        }
        row(sb, Str.t("Úkolů celkem"), String.valueOf(ukolu));
        row(sb, Str.t("z toho souhrnných"), String.valueOf(souhrn));
        row(sb, Str.t("z toho milníků"), String.valueOf(milniku));
        row(sb, Str.t("Kritických"), String.valueOf(kritickych));
        row(sb, Str.t("Dokončených"), String.valueOf(hotovych));
        row(sb, Str.t("Neaktivních"), String.valueOf(neaktivnich));
        int lidi = 0;
        int prirazeni = 0;
        // Resources with a null or blank name are not counted. Assignments are counted under the
        // resources, as the Zdroje tab lists them, so placeholders of tasks with no resource are not.
        for (Resource r : file.getResources()) {
            if (r.getName() != null && !r.getName().isBlank()) {
                lidi++;
                prirazeni += r.getTaskAssignments().size();
            }
        }
        row(sb, Str.t("Zdrojů"), String.valueOf(lidi));
        row(sb, Str.t("Přiřazení"), String.valueOf(prirazeni));
        StringBuilder kals = new StringBuilder();
        // Calendars with a null name are skipped, and the rest are joined with commas; if none
        // remain, the empty string is shown as a dash.
        for (ProjectCalendar c : file.getCalendars()) {
            if (c.getName() == null) {
                continue;
            }
            if (kals.length() > 0) {
                kals.append(", ");
            }
            kals.append(c.getName());
        }
        row(sb, Str.t("Kalendáře"), Fmt.orDash(kals.toString()));

        StringBuilder vlozeno = new StringBuilder();
        // This scans the file's own task list rather than the tree. Each task with a non-blank
        // subproject file adds a "ID · name → file" line, with lines separated by <br>.
        for (Task t : file.getTasks()) {
            if (t.getSubprojectFile() != null && !t.getSubprojectFile().isBlank()) {
                vlozeno.append(vlozeno.length() > 0 ? "<br>" : "")
                        .append(Fmt.html(Fmt.text(t.getID()))).append(" · ")
                        .append(Fmt.html(Fmt.text(t.getName()))).append(" → ")
                        .append(Fmt.html(t.getSubprojectFile()));
            }
        }
        if (vlozeno.length() > 0) {
            section(sb, Str.t("Vložené podprojekty "
                    + "(otevřou se samostatně přes odkaz v detailu úkolu)"));
            // The list is appended directly instead of through row because its pieces already went
            // through Fmt.html and it contains <br> markup that must survive. It fills one cell
            // spanning both columns.
            sb.append("<tr><td colspan='2'>").append(vlozeno).append("</td></tr>");
        }

        // Closes the table opened by the last section. This is sound because every non-null page
        // opens at least the file section.
        sb.append("</table></body></html>");
        tableOpen = false;
        pane.setText(sb.toString());
        // After setText, this puts the view back at the top of the new page.
        pane.setCaretPosition(0);
    }

    private static String mppVersion(Integer type) {
        // The switch unboxes its argument, so the only caller checks for null first. Numbers other
        // than 8, 9, 12 and 14 get no label.
        return switch (type) {
            case 8 -> Str.t(" – Project 98");
            case 9 -> " – Project 2000/2002";
            case 12 -> " – Project 2003/2007";
            case 14 -> Str.t(" – Project 2010 a novější");
            default -> "";
        };
    }

    /**
     * Returns the first argument that is neither null nor blank, in argument order, or "" when
     * none qualifies.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return "";
    }

    /**
     * Every section starts a fresh two-column table, so rows must be appended only after at least
     * one section call.
     */
    private void section(StringBuilder sb, String title) {
        if (tableOpen) {
            sb.append("</table>");
        }
        sb.append("<div style='font-size:11pt;font-weight:bold;color:")
                .append(Theme.ACCENT_HEX)
                .append(";margin-top:10px;margin-bottom:2px'>").append(title)
                .append("</div><table cellspacing='0' cellpadding='2'>");
        tableOpen = true;
    }

    /**
     * The label is appended as given, while the value goes through Fmt.html. Callers therefore
     * pass raw text as the value and never markup.
     */
    private static void row(StringBuilder sb, String label, String value) {
        sb.append("<tr><td style='color:").append(Theme.MUTED_HEX)
                .append(";padding-right:14px;white-space:nowrap'>").append(label)
                .append("</td><td>").append(Fmt.html(value)).append("</td></tr>");
    }
}
