/*
 * Pairs the tasks of an old and a new schedule and classifies each as added, removed, changed or
 * unchanged, reading both projects without modifying them. compare indexes every named old task
 * under four keys (GUID, unique ID, WBS plus lowercased name, lowercased name alone). It then
 * walks the new tasks and takes the first still-unmatched old task found by those keys in that
 * order. row computes field differences for each pair, and old tasks left over become removals.
 * summary only reads the finished rows.
 */
package cz.garbevo.viewer;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mpxj.Duration;
import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Task;
import org.mpxj.TimeUnit;

/** Srovnání dvou verzí plánu – párování úkolů a výpočet rozdílů. Jen čtení, bez vlivu na plán. */
public final class ScheduleDiff {

    /**
     * Labels are fixed when the constants are created; summary counts ADDED, REMOVED and CHANGED
     * rows and ignores SAME ones.
     */
    public enum Kind {
        ADDED(Str.t("přidán")), REMOVED(Str.t("odebrán")), CHANGED(Str.t("změněn")), SAME(Str.t("beze změny"));
        public final String label;
        Kind(String l) { label = l; }
    }

    /** Jeden řádek srovnání. U REMOVED chybí newTask, u ADDED oldTask. */
    public record Row(Kind kind, Task oldTask, Task newTask, String name, String wbs,
            LocalDateTime oldStart, LocalDateTime newStart, LocalDateTime oldFinish, LocalDateTime newFinish,
            long startShift, long finishShift, double durationDelta, double percentDelta, List<String> changes) {
        public String changesText() { return String.join(", ", changes); }
    }

    private ScheduleDiff() {
    }

    public static List<Row> compare(ProjectFile oldProject, ProjectFile newProject) {
        // Each map keeps only the first old task seen for a key, so with two old tasks of the same
        // name only the earlier one is reachable through byName.
        Map<String, Task> byGuid = new HashMap<>();
        Map<String, Task> byUid = new HashMap<>();
        Map<String, Task> byWbsName = new HashMap<>();
        Map<String, Task> byName = new HashMap<>();
        List<Task> oldTasks = new ArrayList<>();
        for (Task t : oldProject.getTasks()) {
            if (t == null || t.getName() == null || t.getName().isBlank()) {
                continue; // úkoly bez názvu se přeskakují
            }
            oldTasks.add(t);
            put(byGuid, t.getGUID() == null ? null : t.getGUID().toString(), t);
            put(byUid, t.getUniqueID() == null ? null : "u" + t.getUniqueID(), t);
            put(byWbsName, key(t.getWBS(), t.getName()), t);
            put(byName, key(null, t.getName()), t);
        }

        // Matching is by object identity, and once an old task is paired it can never pair with a
        // second new task.
        Set<Task> matched = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Row> rows = new ArrayList<>();
        ProjectProperties props = newProject.getProjectProperties();
        for (Task nt : newProject.getTasks()) {
            if (nt == null || nt.getName() == null || nt.getName().isBlank()) {
                continue; // úkoly bez názvu se přeskakují
            }
            // Keys go from most to least specific; hitting an already paired task counts as a miss
            // and falls through to the next key rather than searching that map further.
            Task ot = find(byGuid, nt.getGUID() == null ? null : nt.getGUID().toString(), matched);
            if (ot == null) {
                ot = find(byUid, nt.getUniqueID() == null ? null : "u" + nt.getUniqueID(), matched);
            }
            if (ot == null) {
                ot = find(byWbsName, key(nt.getWBS(), nt.getName()), matched);
            }
            if (ot == null) {
                ot = find(byName, key(null, nt.getName()), matched);
            }
            // Rows follow new-project order, and removals are appended afterwards in old-project
            // order.
            if (ot != null) {
                matched.add(ot);
                rows.add(row(ot, nt, props));
            } else {
                rows.add(new Row(Kind.ADDED, null, nt, Fmt.text(nt.getName()), Fmt.text(nt.getWBS()),
                        null, nt.getStart(), null, nt.getFinish(), 0, 0, 0, 0, List.of(Str.t("nový úkol"))));
            }
        }
        for (Task ot : oldTasks) {
            if (!matched.contains(ot)) {
                rows.add(new Row(Kind.REMOVED, ot, null, Fmt.text(ot.getName()), Fmt.text(ot.getWBS()),
                        ot.getStart(), null, ot.getFinish(), null, 0, 0, 0, 0, List.of(Str.t("v nové verzi chybí"))));
            }
        }
        return rows;
    }

    public static String summary(List<Row> rows) {
        int added = 0, removed = 0, changed = 0;
        // Keeps the signed finish shift with the largest magnitude among CHANGED rows; shifts +3
        // and -5 leave -5, and on a tie the first one seen stays.
        long biggest = 0;
        for (Row r : rows) {
            switch (r.kind()) {
                case ADDED -> added++;
                case REMOVED -> removed++;
                case CHANGED -> {
                    changed++;
                    if (Math.abs(r.finishShift()) > Math.abs(biggest)) {
                        biggest = r.finishShift();
                    }
                }
                default -> {
                }
            }
        }
        String s = Str.t("Změněno: ") + changed + Str.t(", přidáno: ") + added + Str.t(", odebráno: ") + removed;
        if (biggest != 0) {
            s += Str.t("  •  největší posun dokončení: ") + (biggest > 0 ? "+" : "") + biggest + Str.t(" dní");
        }
        return s;
    }

    /**
     * All deltas are new minus old, so positive means later, longer, further along or more work or
     * cost. Conversions for both versions use the new project's properties. Differences of 0.01 or
     * less in days or percentage points, and of 0.5 or less in work hours or cost, are not
     * reported. The kind is SAME only when no rule added a description.
     */
    private static Row row(Task ot, Task nt, ProjectProperties props) {
        List<String> changes = new ArrayList<>();
        long startShift = shift(ot.getStart(), nt.getStart());
        long finishShift = shift(ot.getFinish(), nt.getFinish());
        double durDelta = days(nt.getDuration(), props) - days(ot.getDuration(), props);
        double pctDelta = percent(nt) - percent(ot);
        if (startShift != 0) {
            changes.add(Str.t("začátek ") + sign(startShift) + Str.t(" dní"));
        }
        if (finishShift != 0) {
            changes.add(Str.t("konec ") + sign(finishShift) + Str.t(" dní"));
        }
        if (Math.abs(durDelta) > 0.01) {
            changes.add(Str.t("trvání ") + Fmt.number(days(ot.getDuration(), props)) + " → "
                    + Fmt.number(days(nt.getDuration(), props)) + Str.t(" dní"));
        }
        if (Math.abs(pctDelta) > 0.01) {
            changes.add(Str.t("dokončeno ") + Fmt.number(percent(ot)) + " → " + Fmt.number(percent(nt)) + " %");
        }
        if (!Fmt.text(ot.getName()).equals(Fmt.text(nt.getName()))) {
            changes.add(Str.t("přejmenován z „") + Fmt.text(ot.getName()) + "“");
        }
        if (ot.getCritical() != nt.getCritical()) {
            changes.add(nt.getCritical() ? Str.t("nově kritický") : Str.t("už není kritický"));
        }
        double workDelta = hours(nt.getWork(), props) - hours(ot.getWork(), props);
        if (Math.abs(workDelta) > 0.5) {
            // The work delta is rounded for display, so 0.6 extra hours passes the threshold and
            // reads as "+1".
            changes.add(Str.t("práce ") + sign(Math.round(workDelta)) + Str.t(" h"));
        }
        double costOld = ot.getCost() == null ? 0 : ot.getCost().doubleValue();
        double costNew = nt.getCost() == null ? 0 : nt.getCost().doubleValue();
        if (Math.abs(costNew - costOld) > 0.5) {
            changes.add(Str.t("náklady ") + sign(Math.round(costNew - costOld)));
        }
        Kind kind = changes.isEmpty() ? Kind.SAME : Kind.CHANGED;
        return new Row(kind, ot, nt, Fmt.text(nt.getName()), Fmt.text(nt.getWBS()),
                ot.getStart(), nt.getStart(), ot.getFinish(), nt.getFinish(),
                startShift, finishShift, durDelta, pctDelta, changes);
    }

    private static String sign(long v) {
        return (v > 0 ? "+" : "") + v;
    }

    private static double percent(Task t) {
        return t.getPercentageComplete() == null ? 0 : t.getPercentageComplete().doubleValue();
    }

    /**
     * Counts calendar days between the dates and ignores the time of day: moving from 23:00 one
     * day to 01:00 the next gives 1. A missing date on either side gives 0, so no shift is
     * reported.
     */
    private static long shift(LocalDateTime a, LocalDateTime b) {
        return (a == null || b == null) ? 0 : ChronoUnit.DAYS.between(a.toLocalDate(), b.toLocalDate());
    }

    private static double days(Duration d, ProjectProperties p) {
        return convert(d, TimeUnit.DAYS, p);
    }

    private static double hours(Duration d, ProjectProperties p) {
        return convert(d, TimeUnit.HOURS, p);
    }

    /**
     * A matching unit returns the raw number unconverted. A null duration or a failed conversion
     * gives 0, so the caller's delta then equals the other version's value.
     */
    private static double convert(Duration d, TimeUnit unit, ProjectProperties p) {
        if (d == null) {
            return 0;
        }
        try {
            return d.getUnits() == unit ? d.getDuration() : d.convertUnits(unit, p).getDuration();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps keys independent of the default locale; a blank WBS drops
     * the prefix. Example: WBS " 1.2 " and name " Foundations " give "1.2|foundations".
     */
    private static String key(String wbs, String name) {
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return (wbs == null || wbs.isBlank() ? "" : wbs.trim() + "|") + n;
    }

    private static void put(Map<String, Task> map, String key, Task t) {
        if (key != null && !key.isBlank()) {
            map.putIfAbsent(key, t);
        }
    }

    /**
     * Returns null for a blank, unknown or already paired key, so compare moves on to the next
     * key.
     */
    private static Task find(Map<String, Task> map, String key, Set<Task> matched) {
        if (key == null || key.isBlank()) {
            return null;
        }
        Task t = map.get(key);
        return (t != null && !matched.contains(t)) ? t : null;
    }
}
