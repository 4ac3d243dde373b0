/*
 * Holds one set of task-list filter conditions as an immutable record and turns it into a row
 * predicate, a short description and a one-line text form. predicate normalises the conditions
 * once and returns a closure that rejects a row at the first failing condition. When isEmpty finds
 * nothing to filter it returns null instead. serialize writes the nine components tab-separated in
 * declaration order, and deserialize reads them back in that same order.
 */
package cz.garbevo.viewer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.function.Predicate;

import org.mpxj.ResourceAssignment;
import org.mpxj.Task;

/** Filtr seznamu úkolů. Čistě čtecí. */
public record TaskFilter(
        String name,
        String resource,
        /** Od / do nezávisle: úkol je ve filtru, pokud obvod [start; dokončení] protíná [from; to]. */
        LocalDate from,
        LocalDate to,
        Integer pctMin,
        Integer pctMax,
        /** Klíč sloupce, ve kterém se „text" prohledává (obsah sloupce, ne jen název). */
        String columnKey,
        String text,
        boolean leafOnly) {

    /**
     * Empty strings and nulls throughout, so isEmpty is true and predicate returns null.
     */
    public static final TaskFilter EMPTY = new TaskFilter("", "", null, null, null, null, "", "", false);

    /**
     * name and columnKey are not checked, so a filter that sets only them counts as empty; text
     * and resource count only when not blank.
     */
    public boolean isEmpty() {
        return (resource == null || resource.isBlank()) && from == null && to == null
                && pctMin == null && pctMax == null
                && (text == null || text.isBlank()) && !leafOnly;
    }

    /** Stručný popis aktivních podmínek (prázdný, když filtr nic neomezuje). */
    public String describe() {
        // Each active condition appends one clause, with ", " before it when something is already
        // written. A missing percentage bound prints as 0 or 100, so pctMin 20 alone gives "20–100
        // %".
        StringBuilder b = new StringBuilder();
        if (resource != null && !resource.isBlank()) {
            b.append(Str.t("zdroj „")).append(resource).append("“");
        }
        if (from != null || to != null) {
            b.append(b.length() > 0 ? ", " : "").append(Str.t("období "))
                    .append(from == null ? "…" : Fmt.DATE.format(from))
                    .append(" – ").append(to == null ? "…" : Fmt.DATE.format(to));
        }
        if (pctMin != null || pctMax != null) {
            b.append(b.length() > 0 ? ", " : "").append(Str.t("dokončeno "))
                    .append(pctMin == null ? 0 : pctMin)
                    .append("–").append(pctMax == null ? 100 : pctMax).append(" %");
        }
        if (text != null && !text.isBlank()) {
            b.append(b.length() > 0 ? ", " : "").append(Str.t("text „")).append(text).append("“");
        }
        if (leafOnly) {
            b.append(b.length() > 0 ? ", " : "").append(Str.t("bez souhrnů"));
        }
        return b.toString();
    }

    /** Predikát nad řádky stromu; {@code null} = nic nefiltruj. */
    public Predicate<TaskTree.Row> predicate(Columns columns) {
        if (isEmpty()) {
            return null;
        }
        // Terms are stripped and lowercased once here instead of for each row; candidate texts are
        // lowercased at comparison, so matching is case-insensitive substring matching.
        final String resLow = resource == null ? "" : resource.strip().toLowerCase(Locale.ROOT);
        final String textLow = text == null ? "" : text.strip().toLowerCase(Locale.ROOT);
        // With a blank key the text is searched in the name, notes and WBS joined by spaces
        // instead of in a column.
        final Columns.Column column = (columnKey == null || columnKey.isBlank())
                ? null : columns.byKey(columnKey);
        final LocalDateTime fromDt = from == null ? null : from.atStartOfDay();
        // The range is half-open: from starts at midnight of its day and to moves to midnight of
        // the next day. A task starting at 18:00 on the to day is kept, and one starting at 08:00
        // the day after is dropped.
        final LocalDateTime toDt = to == null ? null : to.plusDays(1).atStartOfDay();

        return row -> {
            Task task = row.task;
            // The cheapest check runs first, and each block below returns false on failure, so a
            // row passes only if every set condition holds.
            if (leafOnly && row.isSummary()) {
                return false;
            }
            if (!resLow.isEmpty()) {
                boolean assigned = false;
                // One assignment whose resource name contains the term is enough.
                for (ResourceAssignment ra : task.getResourceAssignments()) {
                    if (ra.getResource() != null && ra.getResource().getName() != null
                            && ra.getResource().getName().toLowerCase(Locale.ROOT).contains(resLow)) {
                        assigned = true;
                        break;
                    }
                }
                if (!assigned) {
                    return false;
                }
            }
            if (fromDt != null || toDt != null) {
                LocalDateTime ts = task.getStart();
                LocalDateTime tf = task.getFinish();
                if (ts == null && tf == null) {
                    return false;                                 // úkol bez termínu nemá co protínat
                }
                // A task with only one of its dates is treated as a single instant at that date.
                if (ts == null) ts = tf;
                if (tf == null) tf = ts;
                if (toDt != null && !ts.isBefore(toDt)) {
                    return false;                                 // začíná až po „do"
                }
                if (fromDt != null && tf.isBefore(fromDt)) {
                    return false;                                 // skončil ještě před „od"
                }
            }
            if (pctMin != null || pctMax != null) {
                // A missing completion counts as 0, and both bounds are inclusive, so with pctMin
                // 50 a task at exactly 50 passes.
                double pct = task.getPercentageComplete() == null ? 0 : task.getPercentageComplete().doubleValue();
                if (pctMin != null && pct < pctMin) {
                    return false;
                }
                if (pctMax != null && pct > pctMax) {
                    return false;
                }
            }
            if (!textLow.isEmpty()) {
                String haystack;
                if (column != null) {
                    haystack = columns.text(column, row); // „text sloupce" = přesně to, co je vidět v buňce
                } else {
                    haystack = Fmt.text(task.getName()) + " " + Fmt.text(task.getNotes())
                            + " " + Fmt.text(task.getWBS());
                }
                if (!haystack.toLowerCase(Locale.ROOT).contains(textLow)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** Jednořádkové uložení, pole oddělená tabulátorem. */
    public String serialize() {
        return String.join("\t",
                esc(name), esc(resource),
                from == null ? "" : from.toString(),
                to == null ? "" : to.toString(),
                pctMin == null ? "" : String.valueOf(pctMin),
                pctMax == null ? "" : String.valueOf(pctMax),
                esc(columnKey), esc(text),
                leafOnly ? "1" : "0");
    }

    /** Načte {@link #serialize()}; {@code null} při neplatném formátu. */
    public static TaskFilter deserialize(String s) {
        // Limit -1 keeps empty fields, which stand for null or empty components. Fewer than nine
        // fields fails, and extra fields are ignored.
        String[] p = s.split("\t", -1);
        if (p.length < 9) {
            return null;
        }
        try {
            // Text fields come back as empty strings, not null, and any last field other than "1"
            // gives leafOnly false. A bad date or number makes the whole line return null.
            return new TaskFilter(
                    p[0], p[1],
                    p[2].isEmpty() ? null : LocalDate.parse(p[2]),
                    p[3].isEmpty() ? null : LocalDate.parse(p[3]),
                    p[4].isEmpty() ? null : Integer.valueOf(p[4]),
                    p[5].isEmpty() ? null : Integer.valueOf(p[5]),
                    p[6], p[7],
                    "1".equals(p[8]));
        } catch (DateTimeParseException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tabs and newlines become spaces, so a value cannot add fields or lines; null is written as
     * an empty field.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }
}
