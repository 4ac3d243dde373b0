/*
 * Builds the task table's columns: a fixed builtin list made once in a static block, plus
 * interim-baseline and custom-field columns that setProject adds to each instance's key map. Each
 * Column pairs a text function with a sort-key function, and both receive the row and the owning
 * Columns, so the currency symbol and the minute conversion are read from that instance when the
 * cell is evaluated. text and sortKey wrap these functions so a failing getter gives an empty cell
 * or an absent key. comparator orders rows by the typed keys, and setProject must run again
 * whenever the loaded file changes, because the dynamic columns and both conversions depend on it.
 */
package cz.garbevo.viewer;

import static cz.garbevo.viewer.Str.t;

import java.text.Collator;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mpxj.CustomField;
import org.mpxj.DataType;
import org.mpxj.Duration;
import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Task;
import org.mpxj.TaskField;
import org.mpxj.TaskType;
import org.mpxj.TimeUnit;

import cz.garbevo.viewer.TaskTree.Row;

/**
 * Columns — the catalogue of displayable task fields for the table.
 *
 * Builtin columns are a fixed list (see {@link #BUILTIN}). Interim baselines and custom fields are
 * discovered from the loaded file; a custom field's head is its Czech kind name and number (Text1, …),
 * preceded by the alias the plan gives it, if any. Each column carries both a text provider (what the
 * cell renders, via {@link Fmt}) and a sort-key provider (a typed, comparable value), so sorting the
 * tree is by real magnitude/time, not by formatted text.
 */
public final class Columns {

    /**
     * Builtin and custom number, money, percent and duration columns use RIGHT; text, date and
     * yes/no columns use LEFT.
     */
    public enum Align { LEFT, RIGHT }

    /** Groups columns into the picker's checkbox sections. */
    public enum Category {
        GENERAL(t("Obecné")), DATES(t("Termíny")), WORK_COST(t("Práce a náklady")),
        BASELINE(t("Základní plán")), SLACK(t("Rezervy a kritická cesta")),
        OTHER(t("Ostatní")), CUSTOM(t("Vlastní pole"));

        /**
         * The section heading, already passed through t when the constant is created.
         */
        public final String label;
        Category(String label) { this.label = label; }
    }

    public static final class Column {
        public final String key;                 // stable identifier (prefs + menu); custom: "custom:<TASKFIELD_NAME>"
        public final String title;               // table header (the plan's own name, when it has one)
        public final Category category;
        /**
         * A starting width chosen where the column is created; the builtins range from 46 (ID) to
         * 330 (task name), and the dynamic columns use 70 to 150.
         */
        public final int width;
        public final Align align;
        /**
         * Both functions get the owning Columns as their second argument, so money and minute
         * values depend on the instance's current project and not on this static column. They are
         * called only through Columns.text and Columns.sortKey, which turn a runtime exception
         * into an empty string or an absent key.
         */
        private final BiFunction<Row, Columns, String> text;
        private final BiFunction<Row, Columns, Object> sortKey;

        Column(String key, String title, Category category, int width, Align align,
               BiFunction<Row, Columns, String> text, BiFunction<Row, Columns, Object> sortKey) {
            this.key = key; this.title = title; this.category = category;
            this.width = width; this.align = align; this.text = text; this.sortKey = sortKey;
        }

        /**
         * Only columns built from custom fields in setProject use this category; interim-baseline
         * columns use BASELINE.
         */
        public boolean isCustom() { return category == Category.CUSTOM; }

        /** Shown in the column-picker menu. */
        @Override public String toString() { return title; }
    }

    /**
     * Locale-aware collator, used by compareKeys only as the last resort, when two keys are
     * neither both numbers nor of a mutually comparable class.
     */
    private static final Collator COLLATOR = Collator.getInstance(Fmt.LOCALE);

    /**
     * Matches TaskField constant names such as TEXT5 or ENTERPRISE_COST12: group 1 marks the
     * enterprise variant, group 2 is the kind and group 3 the number, and customTitle uses all
     * three.
     */
    private static final Pattern CUSTOM_FIELD =
            Pattern.compile("^(ENTERPRISE_)?(TEXT|NUMBER|FLAG|DATE|DURATION|COST|START|FINISH|OUTLINE_CODE)(\\d+)$");

    public static final Column ID;
    public static final Column NAME;
    public static final List<Column> BUILTIN;
    static {
        // Insertion order here becomes the order of BUILTIN and of the first entries in every
        // instance's byKey map, so it sets the order the picker and all() list builtins in.
        List<Column> c = new ArrayList<>();
        // --- Obecné ---
        ID = add(c, "id", t("ID"), Category.GENERAL, 46, Align.RIGHT,
                (r, x) -> Fmt.text(r.task.getID()), (r, x) -> r.task.getID());
        // Names sort by locale collation key, and a blank or missing name gives a null key, so
        // such rows go last.
        NAME = add(c, "name", t("Název úkolu"), Category.GENERAL, 330, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getName()), (r, x) -> str(r.task.getName()));
        add(c, "duration", t("Trvání"), Category.GENERAL, 92, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getDuration()), (r, x) -> x.minutes(r.task.getDuration()));
        add(c, "start", t("Zahájení"), Category.GENERAL, 96, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getStart()), (r, x) -> r.task.getStart());
        add(c, "finish", t("Dokončení"), Category.GENERAL, 96, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getFinish()), (r, x) -> r.task.getFinish());
        add(c, "percent", t("% dokonč."), Category.GENERAL, 78, Align.RIGHT,
                (r, x) -> Fmt.percent(r.task.getPercentageComplete()), (r, x) -> num(r.task.getPercentageComplete()));
        add(c, "predecessors", t("Předchůdci"), Category.GENERAL, 110, Align.LEFT,
                (r, x) -> Fmt.predecessors(r.task), (r, x) -> str(Fmt.predecessors(r.task)));
        add(c, "resources", t("Názvy zdrojů"), Category.GENERAL, 190, Align.LEFT,
                (r, x) -> Fmt.resources(r.task), (r, x) -> str(Fmt.resources(r.task)));
        add(c, "work", t("Práce"), Category.WORK_COST, 90, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getWork()), (r, x) -> x.minutes(r.task.getWork()));
        add(c, "cost", t("Náklady"), Category.WORK_COST, 100, Align.RIGHT,
                (r, x) -> Fmt.money(r.task.getCost(), x.currency), (r, x) -> num(r.task.getCost()));
        add(c, "totalSlack", t("Celková rezerva"), Category.SLACK, 110, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getTotalSlack()), (r, x) -> x.minutes(r.task.getTotalSlack()));
        add(c, "wbs", t("WBS"), Category.GENERAL, 70, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getWBS()), (r, x) -> str(r.task.getWBS()));

        // Výchozí výběr — všechny sloupce přidané výše.
        DEFAULT_KEYS = List.of("id", "name", "duration", "start", "finish", "percent",
                "predecessors", "resources", "work", "cost", "totalSlack", "wbs");

        // --- Obecné (další) ---
        add(c, "uniqueId", t("Jedinečné ID"), Category.GENERAL, 90, Align.RIGHT,
                (r, x) -> Fmt.text(r.task.getUniqueID()), (r, x) -> r.task.getUniqueID());
        add(c, "outlineNumber", t("Číslo osnovy"), Category.GENERAL, 90, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getOutlineNumber()), (r, x) -> str(r.task.getOutlineNumber()));
        // The cell shows a one-based level while the key is the raw depth; both give the same
        // order, so no conversion is needed for sorting.
        add(c, "level", t("Úroveň"), Category.GENERAL, 60, Align.RIGHT,
                (r, x) -> String.valueOf(r.depth + 1), (r, x) -> r.depth);
        add(c, "kind", t("Typ"), Category.GENERAL, 110, Align.LEFT,
                (r, x) -> Labels.taskKind(r), (r, x) -> str(Labels.taskKind(r)));
        add(c, "successors", t("Následníci"), Category.GENERAL, 110, Align.LEFT,
                (r, x) -> Fmt.successors(r.task), (r, x) -> str(Fmt.successors(r.task)));
        add(c, "initials", t("Iniciály zdrojů"), Category.GENERAL, 110, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getResourceInitials()), (r, x) -> str(r.task.getResourceInitials()));
        // Sorting uses the priority's numeric value rather than its label, so rows order by
        // magnitude and not alphabetically by the Czech wording.
        add(c, "priority", t("Priorita"), Category.GENERAL, 110, Align.LEFT,
                (r, x) -> Labels.priority(r.task.getPriority()),
                (r, x) -> r.task.getPriority() == null ? null : Integer.valueOf(r.task.getPriority().getValue()));
        add(c, "taskType", t("Typ úkolu"), Category.GENERAL, 120, Align.LEFT,
                (r, x) -> taskType(r.task.getType()), (r, x) -> str(taskType(r.task.getType())));
        add(c, "calendar", t("Kalendář"), Category.GENERAL, 120, Align.LEFT,
                (r, x) -> r.task.getCalendar() == null ? "" : Fmt.text(r.task.getCalendar().getName()),
                (r, x) -> r.task.getCalendar() == null ? null : str(r.task.getCalendar().getName()));
        add(c, "notes", t("Poznámky"), Category.GENERAL, 220, Align.LEFT,
                (r, x) -> firstLine(r.task.getNotes()), (r, x) -> str(firstLine(r.task.getNotes())));

        // --- Termíny ---
        add(c, "actualStart", t("Skutečné zahájení"), Category.DATES, 110, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getActualStart()), (r, x) -> r.task.getActualStart());
        add(c, "actualFinish", t("Skutečné dokončení"), Category.DATES, 110, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getActualFinish()), (r, x) -> r.task.getActualFinish());
        add(c, "deadline", t("Termín"), Category.DATES, 96, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getDeadline()), (r, x) -> r.task.getDeadline());
        // The cell joins the constraint label and its date, but the sort key uses the label alone,
        // so rows with the same constraint type keep no date order among themselves.
        add(c, "constraint", t("Omezení"), Category.DATES, 170, Align.LEFT,
                (r, x) -> Labels.constraint(r.task.getConstraintType())
                        + (r.task.getConstraintDate() == null ? "" : " " + Fmt.date(r.task.getConstraintDate())),
                (r, x) -> str(Labels.constraint(r.task.getConstraintType())));
        add(c, "constraintDate", t("Datum omezení"), Category.DATES, 100, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getConstraintDate()), (r, x) -> r.task.getConstraintDate());
        add(c, "earlyStart", t("Nejdřívější zahájení"), Category.DATES, 120, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getEarlyStart()), (r, x) -> r.task.getEarlyStart());
        add(c, "earlyFinish", t("Nejdřívější dokončení"), Category.DATES, 120, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getEarlyFinish()), (r, x) -> r.task.getEarlyFinish());
        add(c, "lateStart", t("Nejzazší zahájení"), Category.DATES, 120, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getLateStart()), (r, x) -> r.task.getLateStart());
        add(c, "lateFinish", t("Nejzazší dokončení"), Category.DATES, 120, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getLateFinish()), (r, x) -> r.task.getLateFinish());
        add(c, "created", t("Vytvořeno"), Category.DATES, 100, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getCreateDate()), (r, x) -> r.task.getCreateDate());
        add(c, "startVariance", t("Odchylka zahájení"), Category.DATES, 120, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getStartVariance()), (r, x) -> x.minutes(r.task.getStartVariance()));
        add(c, "finishVariance", t("Odchylka dokončení"), Category.DATES, 120, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getFinishVariance()), (r, x) -> x.minutes(r.task.getFinishVariance()));

        // --- Práce a náklady ---
        add(c, "actualWork", t("Skutečná práce"), Category.WORK_COST, 100, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getActualWork()), (r, x) -> x.minutes(r.task.getActualWork()));
        add(c, "remainingWork", t("Zbývající práce"), Category.WORK_COST, 100, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getRemainingWork()), (r, x) -> x.minutes(r.task.getRemainingWork()));
        add(c, "percentWork", t("% práce"), Category.WORK_COST, 70, Align.RIGHT,
                (r, x) -> Fmt.percent(r.task.getPercentageWorkComplete()), (r, x) -> num(r.task.getPercentageWorkComplete()));
        add(c, "actualCost", t("Skutečné náklady"), Category.WORK_COST, 110, Align.RIGHT,
                (r, x) -> Fmt.money(r.task.getActualCost(), x.currency), (r, x) -> num(r.task.getActualCost()));
        add(c, "remainingCost", t("Zbývající náklady"), Category.WORK_COST, 110, Align.RIGHT,
                (r, x) -> Fmt.money(r.task.getRemainingCost(), x.currency), (r, x) -> num(r.task.getRemainingCost()));
        add(c, "fixedCost", t("Pevné náklady"), Category.WORK_COST, 100, Align.RIGHT,
                (r, x) -> Fmt.money(r.task.getFixedCost(), x.currency), (r, x) -> num(r.task.getFixedCost()));
        add(c, "workVariance", t("Odchylka práce"), Category.WORK_COST, 110, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getWorkVariance()), (r, x) -> x.minutes(r.task.getWorkVariance()));
        add(c, "costVariance", t("Odchylka nákladů"), Category.WORK_COST, 110, Align.RIGHT,
                (r, x) -> Fmt.money(r.task.getCostVariance(), x.currency), (r, x) -> num(r.task.getCostVariance()));

        // --- Základní plán ---
        add(c, "baselineStart", t("Zahájení (zákl. plán)"), Category.BASELINE, 120, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getBaselineStart()), (r, x) -> r.task.getBaselineStart());
        add(c, "baselineFinish", t("Dokončení (zákl. plán)"), Category.BASELINE, 120, Align.LEFT,
                (r, x) -> Fmt.date(r.task.getBaselineFinish()), (r, x) -> r.task.getBaselineFinish());
        add(c, "baselineDuration", t("Trvání (zákl. plán)"), Category.BASELINE, 110, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getBaselineDuration()), (r, x) -> x.minutes(r.task.getBaselineDuration()));
        add(c, "baselineWork", t("Práce (zákl. plán)"), Category.BASELINE, 110, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getBaselineWork()), (r, x) -> x.minutes(r.task.getBaselineWork()));
        add(c, "baselineCost", t("Náklady (zákl. plán)"), Category.BASELINE, 120, Align.RIGHT,
                (r, x) -> Fmt.money(r.task.getBaselineCost(), x.currency), (r, x) -> num(r.task.getBaselineCost()));

        // --- Rezervy a kritická cesta ---
        add(c, "freeSlack", t("Volná rezerva"), Category.SLACK, 100, Align.RIGHT,
                (r, x) -> Fmt.duration(r.task.getFreeSlack()), (r, x) -> x.minutes(r.task.getFreeSlack()));
        // Yes/no columns sort by 1 or 0, which compareKeys compares as numbers, so in ascending
        // order the "no" rows come first.
        add(c, "critical", t("Kritický"), Category.SLACK, 70, Align.LEFT,
                (r, x) -> Fmt.yesNo(r.task.getCritical()), (r, x) -> r.task.getCritical() ? 1 : 0);

        // --- Ostatní ---
        add(c, "milestone", t("Milník"), Category.OTHER, 70, Align.LEFT,
                (r, x) -> Fmt.yesNo(r.task.getMilestone()), (r, x) -> r.task.getMilestone() ? 1 : 0);
        add(c, "summary", t("Souhrnný"), Category.OTHER, 80, Align.LEFT,
                (r, x) -> Fmt.yesNo(r.isSummary()), (r, x) -> r.isSummary() ? 1 : 0);
        add(c, "active", t("Aktivní"), Category.OTHER, 70, Align.LEFT,
                (r, x) -> Fmt.yesNo(r.task.getActive()), (r, x) -> r.task.getActive() ? 1 : 0);
        add(c, "estimated", t("Odhad"), Category.OTHER, 70, Align.LEFT,
                (r, x) -> Fmt.yesNo(r.task.getEstimated()), (r, x) -> r.task.getEstimated() ? 1 : 0);
        add(c, "effortDriven", t("Řízený úsilím"), Category.OTHER, 100, Align.LEFT,
                (r, x) -> Fmt.yesNo(r.task.getEffortDriven()), (r, x) -> r.task.getEffortDriven() ? 1 : 0);
        add(c, "hyperlink", t("Odkaz"), Category.OTHER, 160, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getHyperlink()), (r, x) -> str(r.task.getHyperlink()));
        add(c, "contact", t("Kontakt"), Category.OTHER, 120, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getContact()), (r, x) -> str(r.task.getContact()));
        add(c, "subproject", t("Podprojekt"), Category.OTHER, 160, Align.LEFT,
                (r, x) -> Fmt.text(r.task.getSubprojectFile()), (r, x) -> str(r.task.getSubprojectFile()));

        // Only this read-only view of c is kept, so the builtin catalogue cannot change after
        // class initialisation.
        BUILTIN = Collections.unmodifiableList(c);
    }

    /** Běžně vybrané sloupce nového projektu. */
    public static final List<String> DEFAULT_KEYS;

    /** Indexes of the baselines present in the plan: 0 = the main baseline, 1–10 = interims. */
    public static List<Integer> availableBaselines(ProjectFile file) {
        // Returns the indexes in ascending order, 0 to 10, each at most once; a null file gives an
        // empty list.
        List<Integer> out = new ArrayList<>();
        if (file == null) return out;
        // A baseline counts as present as soon as one task has a start or a finish in it; the
        // inner loop stops at the first such task, so the cost is at most 11 passes over the
        // tasks.
        for (int i = 0; i <= 10; i++)
            for (Task t : file.getTasks())
                if (baselineStart(t, i) != null || baselineFinish(t, i) != null) { out.add(i); break; }
        return out;
    }

    // Index 0 is the main baseline; 1–10 the interims.
    public static LocalDateTime baselineStart(Task t, int b) {
        // Index 0 uses the main-baseline getter and any other index the numbered getter. A runtime
        // exception from the library becomes null, so such an index reads as "no baseline" for
        // availableBaselines and as an empty cell.
        try { return b == 0 ? t.getBaselineStart() : t.getBaselineStart(b); } catch (RuntimeException e) { return null; }
    }
    public static LocalDateTime baselineFinish(Task t, int b) {
        try { return b == 0 ? t.getBaselineFinish() : t.getBaselineFinish(b); } catch (RuntimeException e) { return null; }
    }
    public static Duration baselineDuration(Task t, int b) {
        try { return b == 0 ? t.getBaselineDuration() : t.getBaselineDuration(b); } catch (RuntimeException e) { return null; }
    }
    public static Duration baselineWork(Task t, int b) {
        try { return b == 0 ? t.getBaselineWork() : t.getBaselineWork(b); } catch (RuntimeException e) { return null; }
    }
    public static Number baselineCost(Task t, int b) {
        try { return b == 0 ? t.getBaselineCost() : t.getBaselineCost(b); } catch (RuntimeException e) { return null; }
    }

    /** Czech name of a baseline. */
    public static String baselineName(int b) {
        // For example, b = 3 gives the translated main-baseline name followed by "3"; for 0 the
        // bare name is used.
        return b == 0 ? t("Základní plán") : t("Základní plán ") + b;
    }

    /**
     * Seeds byKey with every builtin in catalogue order. Builtin keys are never removed later, so
     * all() always starts with them and puts the dynamic columns after.
     */
    public Columns() { for (Column c : BUILTIN) byKey.put(c.key, c); }

    /**
     * Key to column for every column this instance offers: the builtins, plus the current
     * project's interim-baseline and custom-field columns.
     */
    private final Map<String, Column> byKey = new LinkedHashMap<>();
    /**
     * Custom-field columns of the current project only, in TaskField declaration order.
     */
    private final List<Column> custom = new ArrayList<>();
    private final List<Integer> baselines = new ArrayList<>();
    /**
     * Currency symbol of the current project, or empty when none is loaded; read by the money
     * formatting of builtin and dynamic columns.
     */
    private String currency = "";

    // Used only to convert durations to minutes through the project's own conversion factors.
    private ProjectProperties props;

    /**
     * Creates one builtin column and appends it to the list being built, returning it so that ID
     * and NAME can also be kept as constants.
     */
    private static Column add(List<Column> c, String key, String title, Category category, int width, Align align,
                        BiFunction<Row, Columns, String> text, BiFunction<Row, Columns, Object> sortKey) {
        Column col = new Column(key, title, category, width, align, text, sortKey);
        c.add(col);
        return col;
    }

    /** Rebuilds the interim baseline and custom field columns for a newly opened/closed project. */
    public void setProject(ProjectFile file) {
        // Drops every column from the previous project. Interim-baseline keys are found by a digit
        // right after "baseline": "baseline3Cost" has '3' at index 8 and is removed, while builtin
        // "baselineCost" has 'C' there and stays.
        byKey.keySet().removeIf(k -> k.startsWith("custom:")
                || (k.startsWith("baseline") && Character.isDigit(k.charAt(8))));
        custom.clear();
        baselines.clear();
        // With no file, props becomes null, so minutes falls back to its fixed factors, and the
        // currency becomes empty.
        props = file == null ? null : file.getProjectProperties();
        currency = file == null ? "" : Fmt.text(file.getProjectProperties().getCurrencySymbol());
        if (file == null) return;

        // The list keeps index 0 when the main baseline is present, because baselines() reports it
        // too, although the loop below creates no columns for it.
        baselines.addAll(availableBaselines(file));
        for (int b : baselines) {
            if (b == 0) continue;     // the main baseline is already in BUILTIN (plain headers)
            // Suffix added to each interim head, so the five columns of baseline 2 read as the
            // plain builtin title followed by the translated tag and 2.
            final String tag = t(" (ZP ") + b + ")";
            // Five columns for each interim: Start, Finish, Duration, Work and Cost, with keys
            // like "baseline2Work". The lambdas capture b, so each column reads its own baseline
            // through the exception-safe accessors above.
            for (Column col : new Column[] {
                    new Column("baseline" + b + "Start", t("Zahájení") + tag, Category.BASELINE, 110, Align.LEFT,
                            (r, x) -> Fmt.date(baselineStart(r.task, b)), (r, x) -> baselineStart(r.task, b)),
                    new Column("baseline" + b + "Finish", t("Dokončení") + tag, Category.BASELINE, 110, Align.LEFT,
                            (r, x) -> Fmt.date(baselineFinish(r.task, b)), (r, x) -> baselineFinish(r.task, b)),
                    new Column("baseline" + b + "Duration", t("Trvání") + tag, Category.BASELINE, 100, Align.RIGHT,
                            (r, x) -> Fmt.duration(baselineDuration(r.task, b)),
                            (r, x) -> x.minutes(baselineDuration(r.task, b))),
                    new Column("baseline" + b + "Work", t("Práce") + tag, Category.BASELINE, 100, Align.RIGHT,
                            (r, x) -> Fmt.duration(baselineWork(r.task, b)),
                            (r, x) -> x.minutes(baselineWork(r.task, b))),
                    new Column("baseline" + b + "Cost", t("Náklady") + tag, Category.BASELINE, 110, Align.RIGHT,
                            (r, x) -> Fmt.money(baselineCost(r.task, b), x.currency),
                            (r, x) -> num(baselineCost(r.task, b)))
            }) byKey.put(col.key, col);
        }

        // A custom field gets a column only if it has an alias or some task has a value set in it.
        for (TaskField f : TaskField.values()) {
            // Only the TaskField constants whose names match the pattern count as custom fields;
            // every other field is skipped.
            Matcher m = CUSTOM_FIELD.matcher(f.name());
            if (!m.matches()) continue;
            String alias;
            // A failing custom-field lookup is treated as "no alias", so the field can still get a
            // column through its task values.
            try {
                CustomField cf = file.getCustomFields().get(f);
                alias = cf == null ? null : cf.getAlias();
            } catch (RuntimeException e) { alias = null; }
            // With no non-blank alias, the tasks are scanned and the scan stops at the first value
            // that isSet accepts; a field that is never filled and has no alias gets no column.
            boolean used = alias != null && !alias.isBlank();
            if (!used) for (Task t : file.getTasks()) {
                if (isSet(t.getCachedValue(f))) { used = true; break; }
            }
            if (!used) continue;
            // For example, TEXT3 with alias "Owner" gives "Owner (" + kind name + "3)", and
            // without an alias just the kind name and 3.
            String head = customTitle(m, alias);
            DataType type = f.getDataType();
            String key = "custom:" + f.name();
            // The alignment and width follow the field's declared data type, not the value
            // actually stored, so every cell of a column lines up the same way.
            Align align = (type == DataType.NUMERIC || type == DataType.CURRENCY
                    || type == DataType.DURATION) ? Align.RIGHT : Align.LEFT;
            int width = type == DataType.STRING ? 150 : type == DataType.BOOLEAN ? 70 : 100;
            // The lambdas capture f and type, and read the cached value per row each time, so the
            // cell text and the sort key always reflect the task's current value.
            Column col = new Column(key, head, Category.CUSTOM, width, align,
                    (r, x) -> x.format(r.task.getCachedValue(f), type),
                    (r, x) -> x.sortValue(r.task.getCachedValue(f)));
            custom.add(col);
            byKey.put(col.key, col);
        }
    }

    /**
     * Decides whether a cached value counts as filled in: false and blank strings do not, and
     * numbers and durations count only when their magnitude exceeds 1e-9, so a stored 0 does not
     * count. Any other non-null value, a date for example, counts.
     */
    private static boolean isSet(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return !s.isBlank();
        if (v instanceof Number n) return Math.abs(n.doubleValue()) > 1e-9;
        if (v instanceof Duration d) return Math.abs(d.getDuration()) > 1e-9;
        return true;
    }

    /** Czech name of a custom field's kind (TEXT, NUMBER, …); unknown codes are returned as they are. */
    private static String czechName(String code) {
        // Maps the kind group of CUSTOM_FIELD; every alternative in that pattern has a case, so
        // the default is reached only when called with some other code.
        return switch (code) {
            case "TEXT" -> t("Text");
            case "NUMBER" -> t("Číslo");
            case "FLAG" -> t("Příznak");
            case "DATE" -> t("Datum");
            case "DURATION" -> t("Doba trvání");
            case "COST" -> t("Náklady");
            case "START" -> t("Zahájení");
            case "FINISH" -> t("Dokončení");
            case "OUTLINE_CODE" -> t("Kód osnovy");
            default -> code;
        };
    }

    // The column head of a custom field: its Czech name and number, prefixed with "Podnik." for
    // enterprise fields, and preceded by the alias when there is one.
    private static String customTitle(Matcher m, String alias) {
        // Group 1 is present only for ENTERPRISE_ names, which adds the enterprise prefix, so
        // ENTERPRISE_NUMBER7 gives the prefix, the kind name and 7.
        String base = (m.group(1) == null ? "" : t("Podnik. ")) + czechName(m.group(2)) + m.group(3);
        return alias == null || alias.isBlank() ? base : alias + " (" + base + ")";
    }

    /** A single cell from an untyped value, by the field's declared type. */
    String format(Object v, DataType type) {
        // The value's runtime class chooses the formatter; the declared type is used only to tell
        // money from plain numbers. False gives an empty cell, as absent values do.
        if (v == null) return "";
        if (v instanceof Boolean b) return b ? t("ano") : "";
        if (v instanceof LocalDateTime d) return Fmt.date(d);
        if (v instanceof Duration d) return Fmt.duration(d);
        if (v instanceof Number n)
            return type == DataType.CURRENCY ? Fmt.money(n, currency) : Fmt.number(n.doubleValue());
        return Fmt.text(v);
    }

    /** Sort-key counterpart of {@link #format}. */
    Object sortValue(Object v) {
        // Keys match compareKeys: booleans become 1 or 0, durations become minutes, numbers become
        // doubles, strings become collation keys or null when blank, and dates stay comparable as
        // they are.
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof Duration d) return minutes(d);
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) return str(s);
        return v;     // dates and null are returned as they are
    }

    public List<Column> builtin() { return BUILTIN; }
    public List<Column> custom() { return Collections.unmodifiableList(custom); }
    /** Index of the main (0) plus all interim (1–10) baselines present in the plan. */
    public List<Integer> baselines() { return Collections.unmodifiableList(baselines); }
    /**
     * Returns a fresh copy, so the caller may change it without touching byKey; the order is
     * builtins, then interim-baseline columns, then custom fields.
     */
    public List<Column> all() { return new ArrayList<>(byKey.values()); }
    /**
     * Returns null for a key this project does not offer, for example a stored custom key after a
     * different file is opened.
     */
    public Column byKey(String key) { return byKey.get(key); }
    public String currency() { return currency; }

    /** Display text for one column of one row (null-safe — never throws into the renderer). */
    public String text(Column c, Row r) {
        // Runtime exceptions from getters or formatters become an empty cell, so one bad value
        // cannot break painting the table.
        try {
            String s = c.text.apply(r, this);
            return s == null ? "" : s;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Typed sort key for one column of one row; {@code null} ⇒ the value is absent. */
    public Object sortKey(Column c, Row r) {
        try { return c.sortKey.apply(r, this); }
        catch (RuntimeException e) { return null; }
    }

    /** Comparator on {@link Row}s for one column; absent values always sort last, in either direction. */
    public Comparator<Row> comparator(Column c, boolean ascending) {
        // Absent keys are handled before the direction is applied, so they sort last both ways.
        // With keys 5, null and 2, ascending gives 2, 5, null and descending gives 5, 2, null.
        return (a, b) -> {
            Object ka = sortKey(c, a), kb = sortKey(c, b);
            if (ka == null && kb == null) return 0;
            if (ka == null) return 1;
            if (kb == null) return -1;
            int r = compareKeys(ka, kb);
            return ascending ? r : -r;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(Object a, Object b) {
        // Numbers of mixed classes compare by double value, so an Integer 1 and a Double 0.5 still
        // compare by value. Otherwise the keys are compared directly when b is an instance of a's
        // class, for example two dates or two collation keys, and by collated text as the last
        // resort.
        if (a instanceof Number na && b instanceof Number nb) return Double.compare(na.doubleValue(), nb.doubleValue());
        if (a instanceof Comparable ca && a.getClass().isInstance(b)) return ca.compareTo(b);
        return COLLATOR.compare(String.valueOf(a), String.valueOf(b));
    }

    // Sort keys for the string/number columns whose formatted text is not the sort order.
    private static Object str(String s) { return s == null || s.isBlank() ? null : Collator.getInstance(Fmt.LOCALE).getCollationKey(s.strip()); }

    /**
     * Widening to double keeps numeric sort keys of one kind, so that compareKeys' number branch
     * handles them all.
     */
    private static Object num(Number n) { return n == null ? null : n.doubleValue(); }

    /** A duration in minutes for ordering — via the file's own unit conversion, otherwise by fixed factors. */
    Double minutes(Duration d) {
        // The project's conversion is tried first; when no project is loaded, or the conversion
        // throws, the value is scaled from its own unit by fixed factors.
        if (d == null) return null;
        try {
            if (props != null) return d.convertUnits(TimeUnit.MINUTES, props).getDuration();
        } catch (RuntimeException ignore) { }
        TimeUnit u = d.getUnits();
        double v = d.getDuration();
        if (u == null) return v;
        return switch (u) {
            case MINUTES, ELAPSED_MINUTES -> v;
            case HOURS, ELAPSED_HOURS -> v * 60;
            // For example, 2 days is 2 × 480 = 960 minutes; a month is 20 × 480 = 9600, and a year
            // is 12 × 9600 = 115200.
            case DAYS, ELAPSED_DAYS -> v * 480;        // 8-hour day
            case WEEKS, ELAPSED_WEEKS -> v * 2400;     // 40-hour week
            case MONTHS, ELAPSED_MONTHS -> v * 9600;   // a month = 20 working days
            case YEARS, ELAPSED_YEARS -> v * 115200;
            default -> v;
        };
    }

    /** A task's type in Czech. */
    static String taskType(TaskType tt) {
        // A null type gives an empty cell; the four listed types get Czech labels, and any other
        // constant falls back to its toString.
        if (tt == null) return "";
        return switch (tt) {
            case FIXED_UNITS -> t("Pevné jednotky");
            case FIXED_DURATION -> t("Pevná doba trvání");
            case FIXED_WORK -> t("Pevná práce");
            case FIXED_DURATION_AND_UNITS -> t("Pevná doba trvání a jednotky");
            default -> tt.toString();
        };
    }

    /** Limits a multi-line note to one line for the table cell. */
    static String firstLine(String notes) {
        // Trims the text, removes carriage returns, keeps everything before the first newline with
        // " …" appended, then caps the result. A 200-character single line becomes its first 117
        // characters plus "…", which is 118 in all.
        if (notes == null) return "";
        String s = notes.strip().replace("\r", "");
        int nl = s.indexOf('\n');
        if (nl >= 0) s = s.substring(0, nl) + " …";
        return s.length() > 120 ? s.substring(0, 117) + "…" : s;
    }
}
