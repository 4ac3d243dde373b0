package cz.garbevo.viewer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mpxj.ProjectFile;
import org.mpxj.Task;

/**
 * Hierarchical (WBS) model of tasks with a search/filter mode. The tree is built once per
 * loaded project, and the visible row list is rebuilt on structure or filter change.
 */
public final class TaskTree {

    /** A filter mode. Mutually exclusive (one active at a time); text query composes on top. */
    public enum Filter {
        ALL(Str.t("Všechny úkoly")),
        CRITICAL(Str.t("Kritické úkoly")),
        MILESTONES(Str.t("Milníky")),
        INCOMPLETE(Str.t("Nedokončené")),
        IN_PROGRESS(Str.t("Rozpracované")),
        COMPLETED(Str.t("Dokončené")),
        LATE(Str.t("Zpožděné (po termínu)")),
        THIS_WEEK(Str.t("Probíhá tento týden")),
        NEXT_3_WEEKS(Str.t("Nejbližší tři týdny")),
        SUMMARY(Str.t("Jen souhrnné úkoly")),
        WITH_RESOURCES(Str.t("S přiřazenými zdroji")),
        INACTIVE(Str.t("Neaktivní"));

        public final String label;

        Filter(String label) {
            this.label = label;
        }

        /** The human label, so a {@code JComboBox<Filter>} renders it without a custom renderer. */
        @Override
        public String toString() {
            return label;
        }
    }

    /** One row of the grid. Stable identity (same Row object) per loaded project. */
    public static final class Row {
        public final Task task;
        public final Row parent; // null for WBS roots
        public final int depth;
        public final int seq;    // registration order — a stable tie-break for sorted views
        public final List<Row> children = new ArrayList<>();

        Row(Task task, Row parent, int depth, int seq) {
            this.task = task;
            this.parent = parent;
            this.depth = depth;
            this.seq = seq;
        }

        /** Summary = flagged in MSP, or actually has subtasks (covers files that lack the flag). */
        public boolean isSummary() {
            return task.getSummary() || !children.isEmpty();
        }

        /** Stable expand key: the UniqueID, or the identity hash when it is absent. */
        public Integer key() {
            // Rows without a UniqueID fall back to the identity hash, so their collapsed state is
            // tied to this Task object and is lost once the project is loaded again.
            return task.getUniqueID() != null ? task.getUniqueID().intValue() : System.identityHashCode(task);
        }
    }

    private final List<Row> roots = new ArrayList<>();
    private final List<Row> all = new ArrayList<>();
    private final List<Row> visible = new ArrayList<>();
    private final Set<Integer> collapsed = new HashSet<>();

    private String query = "";
    private Filter filter = Filter.ALL;
    private int maxDepth = Integer.MAX_VALUE;
    private java.time.LocalDate today = java.time.LocalDate.now();

    /** Secondary predicate (null = off); composes with query/filter/depth. */
    private java.util.function.Predicate<Row> extra;

    /** Installs the secondary predicate and rebuilds the visible rows in place. */
    public void setExtra(java.util.function.Predicate<Row> extra) {
        this.extra = extra;
        rebuild();
    }

    /** True when a secondary predicate is installed. */
    public boolean hasExtra() {
        return extra != null;
    }

    private int matchCount; // maintained by rebuild(): O(1) badge count, no re-scan

    /** Drops all rows, indexes and collapse state. */
    public void clear() {
        roots.clear();
        all.clear();
        visible.clear();
        visibleIndex = null;
        byTask.clear();
        collapsed.clear();
        matchCount = 0;
    }

    /** Builds the tree from the project's real WBS. The synthetic root (ID 0) is excluded. */
    public void load(ProjectFile project) {
        // Clearing first also empties byTask, so find() refills its index on the next lookup after
        // a reload.
        clear();
        // Start from ChildTasks (true WBS).
        Set<Task> reachable = new HashSet<>();
        List<Task> roots = project.getChildTasks();
        for (Task r : roots) {
            addTask(r, null, 0, reachable);
        }
        // Add any task never linked by ChildTasks as an extra root, so it is not hidden.
        List<Task> orphans = new ArrayList<>();
        for (Task t : project.getTasks()) {
            if (!reachable.contains(t) && isRealTask(t)) {
                orphans.add(t);
            }
        }
        // Tasks without an ID sort last (Integer.MAX_VALUE), so the order of orphan roots does not
        // depend on the task list order.
        orphans.sort((a, b) -> Integer.compare(id(a), id(b)));
        for (Task o : orphans) {
            addTask(o, null, 0, reachable);
        }
        // The initial collapse state comes from each task's own expanded flag, but only summary
        // rows can be collapsed.
        for (Row r : all) {
            if (r.isSummary() && !r.task.getExpanded()) {
                collapsed.add(r.key());
            }
        }
        rebuild();
    }

    /** ID or the end when absent, so orphans sort deterministically by id. */
    private static int id(Task t) {
        return t.getID() == null ? Integer.MAX_VALUE : t.getID();
    }

    /** Skips blank rows (no name, start or finish) and parentless ID-0 rows. */
    private static boolean isRealTask(Task t) {
        if (t.getName() == null && t.getStart() == null && t.getFinish() == null) {
            return false;
        }
        // An ID-0 row is dropped only when it has no parent; a row with a null ID is kept.
        return t.getID() == null || t.getID() != 0 || t.getParentTask() != null;
    }

    /** MSP's synthetic project-summary row: no parent, ID 0, UniqueID 0 — excluded from the tree. */
    private static boolean isProjectSummary(Task t) {
        return t.getParentTask() == null
                && t.getID() != null && t.getID() == 0
                && t.getUniqueID() != null && t.getUniqueID() == 0;
    }

    /** One pending node for the iterative pre-order walk. */
    private record Frame(Task task, Row parent, int depth) {}

    /** Iterative pre-order walk (deep WBS chains must not overflow the stack). */
    private void addTask(Task first, Row parent, int depth, Set<Task> reachable) {
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        stack.push(new Frame(first, parent, depth));
        while (!stack.isEmpty()) {
            Frame f = stack.pop();
            Task t = f.task();
            // The set also stops a task listed under two parents, or in a cycle, from being placed
            // twice; only its first position in pre-order counts.
            if (t == null || !reachable.add(t)) {
                continue; // skip a null entry or a task already placed once
            }
            Row row = f.parent();
            int d = f.depth();
            // A skipped task (the project summary or a blank row) gets no Row, but its children
            // are still walked under the same parent at the same depth. This is how the children
            // of the synthetic root become depth-0 roots.
            if (!isProjectSummary(t) && isRealTask(t)) {
                // seq is the pre-order position in all, e.g. the third row registered gets seq 2.
                Row r = new Row(t, row, d, all.size());
                all.add(r);
                if (row == null) {
                    roots.add(r);
                } else {
                    row.children.add(r);
                }
                row = r;
                d++;
            }
            // push children in reverse so they pop in document order
            List<Task> children = t.getChildTasks();
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(new Frame(children.get(i), row, d));
            }
        }
    }

    public List<Row> visible() {
        return Collections.unmodifiableList(visible);
    }

    public List<Row> all() {
        return Collections.unmodifiableList(all);
    }

    public int size() {
        return all.size();
    }

    public int matchCount() {
        return matchCount;
    }

    public boolean isFiltering() {
        // The depth limit is not counted here, so a depth limit on its own still takes the
        // unfiltered path and keeps the collapse state.
        return !query.isEmpty() || filter != Filter.ALL || extra != null;
    }

    public boolean isCollapsed(Row row) {
        return collapsed.contains(row.key());
    }

    // ---------------- state changes (each rebuilds the visible list) ----------------

    public void setQuery(String q) {
        // The query is stored stripped and lowercased with Locale.ROOT, and matches() lowercases
        // the searched text the same way, so search ignores case.
        query = q == null ? "" : q.strip().toLowerCase(Locale.ROOT);
        rebuild();
    }

    public void setFilter(Filter f) {
        filter = f == null ? Filter.ALL : f;
        rebuild();
    }

    public Filter getFilter() {
        return filter;
    }

    public void setMaxDepth(int depth) {
        // Zero or a negative value removes the limit. Depths are 0-based, so maxDepth 1 shows only
        // the roots.
        maxDepth = depth <= 0 ? Integer.MAX_VALUE : depth;
        rebuild();
    }

    public void setToday(java.time.LocalDate today) {
        // Does not rebuild; the new date takes effect on the next rebuild().
        this.today = today;
    }

    /** Optional sibling order (e.g. by Start) — null restores the document order. Rebuilds rows. */
    private Comparator<Row> order;

    public void setOrder(Comparator<Row> cmp) {
        // Deterministic total order: fall back to registration (seq = document order) so siblings
        // with equal keys never reshuffle between rebuilds.
        order = cmp == null ? null : (a, b) -> {
            int c = cmp.compare(a, b);
            return c != 0 ? c : Integer.compare(a.seq, b.seq);
        };
        rebuild();
    }

    /** Whole rows (not columns) may reorder when a sort is active. */
    public boolean isSorted() {
        return order != null;
    }

    /** Siblings in the active order — lists with fewer than two rows skip the copy. */
    private List<Row> ordered(List<Row> rows) {
        // With no sort, the row's own list is returned without a copy, so callers must only read
        // it.
        if (order == null || rows.size() < 2) {
            return rows;
        }
        List<Row> copy = new ArrayList<>(rows);
        copy.sort(order);
        return copy;
    }

    public void toggle(Row row) {
        // Leaf rows are never put in the collapsed set.
        if (!row.isSummary()) {
            return;
        }
        // add() returns false when the key is already present, so a second call expands the row
        // again.
        if (!collapsed.add(row.key())) {
            collapsed.remove(row.key());
        }
        rebuild();
    }

    /** Sets the collapsed state of one row and rebuilds the visible list. */
    public void setCollapsed(Row row, boolean collapse) {
        if (collapse) {
            collapsed.add(row.key());
        } else {
            collapsed.remove(row.key());
        }
        rebuild();
    }

    public void expandAll() {
        collapsed.clear();
        rebuild();
    }

    public void collapseAll() {
        collapsed.clear();
        for (Row r : all) {
            if (r.isSummary()) {
                collapsed.add(r.key());
            }
        }
        rebuild();
    }

    /** Collapse so that rows at depth ≥ {@code level} (1-based) are hidden. */
    public void expandToLevel(int level) {
        collapsed.clear();
        for (Row r : all) {
            // level 1 collapses depth-0 summaries, so only the roots show. level 2 collapses
            // summaries at depth 1 and deeper, so roots and their children show.
            if (r.isSummary() && r.depth >= level - 1) {
                collapsed.add(r.key());
            }
        }
        rebuild();
    }

    /** Expands every collapsed ancestor of the row; rebuilds only if one was collapsed. */
    public void reveal(Row row) {
        boolean changed = false;
        Row p = row.parent;
        while (p != null) {
            // Uses |= without short-circuiting, so every ancestor up to the root is expanded, not
            // only the first collapsed one.
            changed |= collapsed.remove(p.key());
            p = p.parent;
        }
        if (changed) {
            rebuild();
        }
    }

    /** Lazy identity index from task to row over {@code all}, refilled when the row count changes. */
    private final Map<Task, Row> byTask = new IdentityHashMap<>();
    private Map<Row, Integer> visibleIndex;

    public Row find(Task task) {
        if (task == null) {
            return null;
        }
        // Tasks are unique per tree, so after a refill the map size equals the row count; a size
        // mismatch means the tree was reloaded or cleared.
        if (byTask.size() != all.size()) {
            byTask.clear();
            for (Row r : all) {
                byTask.put(r.task, r);
            }
        }
        return byTask.get(task);
    }

    /** Row index in the visible list, or -1 — O(1) after the lazy identity index is built. */
    public int indexOfVisible(Row row) {
        // Reset to null by rebuild() and clear(), so the index always matches the current visible
        // list.
        if (visibleIndex == null) {
            visibleIndex = new IdentityHashMap<>();
            for (int i = 0; i < visible.size(); i++) {
                visibleIndex.put(visible.get(i), i);
            }
        }
        Integer idx = visibleIndex.get(row);
        return idx == null ? -1 : idx;
    }

    // ---------------- matching ----------------

    /** The extra predicate, the query and the filter must all hold. */
    private boolean matches(Row row) {
        Task t = row.task;
        if (extra != null && !extra.test(row)) {
            return false;
        }
        if (!query.isEmpty()) {
            // Fields are joined with single spaces, so a match can cross a field boundary only if
            // the query contains that space.
            StringBuilder hay = new StringBuilder(96)
                    .append(Fmt.text(t.getName())).append(' ')
                    .append(Fmt.text(t.getID())).append(' ')
                    .append(Fmt.resources(t)).append(' ')
                    .append(Fmt.text(t.getWBS())).append(' ')
                    .append(Fmt.text(t.getNotes()));
            if (!hay.toString().toLowerCase(Locale.ROOT).contains(query)) {
                return false;
            }
        }
        // A missing percentage counts as 0: the task is treated as incomplete and never as in
        // progress.
        double pct = t.getPercentageComplete() == null ? 0.0 : t.getPercentageComplete().doubleValue();
        switch (filter) {
            case ALL:
                return true;
            case CRITICAL:
                return t.getCritical();
            case MILESTONES:
                return t.getMilestone();
            case INCOMPLETE:
                // Progress filters skip summary rows so only leaf work matches; a summary still
                // appears as the ancestor of a matching child.
                return pct < 100.0 && !row.isSummary();
            case IN_PROGRESS:
                return pct > 0.0 && pct < 100.0 && !row.isSummary();
            case COMPLETED:
                return pct >= 100.0 && !row.isSummary();
            case LATE:
                // Late = not finished and the finish date is already before today.
                var fin = t.getFinish();
                // Compares whole dates, so a task due today is not late.
                return pct < 100.0 && fin != null && fin.toLocalDate().isBefore(today) && !row.isSummary();
            case THIS_WEEK: {
                // The Monday of the Monday–Sunday week that contains today; for a Wednesday, that
                // is two days earlier, and the window runs to Sunday.
                java.time.LocalDate mon = today.with(java.time.DayOfWeek.MONDAY);
                return !row.isSummary() && overlaps(t, mon, mon.plusDays(6));
            }
            case NEXT_3_WEEKS:
                // An inclusive window of 22 calendar days, today through today + 21.
                return !row.isSummary() && overlaps(t, today, today.plusDays(21));
            case SUMMARY:
                return row.isSummary();
            case WITH_RESOURCES:
                return !Fmt.resources(t).isEmpty();
            case INACTIVE:
                return !t.getActive();
            default:
                return true;
        }
    }

    /** Task occupies any part of the [from, to] window (for "this week / next 3 weeks"). */
    private static boolean overlaps(Task t, java.time.LocalDate from, java.time.LocalDate to) {
        var s = t.getStart();
        var f = t.getFinish();
        if (s == null || f == null) {
            return false;
        }
        java.time.LocalDate ts = s.toLocalDate(), tf = f.toLocalDate();
        // Both ends are inclusive: a task finishing exactly on from, or starting exactly on to,
        // counts.
        return !ts.isAfter(to) && !tf.isBefore(from);
    }

    // ---------------- rebuild ----------------

    /** Rebuilds the visible row list; with an active filter, ancestors of matches are kept. */
    public void rebuild() {
        visible.clear();
        visibleIndex = null;
        matchCount = 0;
        // Only the unfiltered view honours the collapse state; here the match count is simply the
        // number of visible rows.
        if (!isFiltering()) {
            for (Row r : ordered(roots)) {
                addVisible(r);
            }
            matchCount = visible.size();
        } else {
            // A filtered view ignores the collapse state, so every match is shown even inside a
            // collapsed summary.
            Set<Row> keep = new LinkedHashSet<>();
            for (Row r : all) {
                if (r.depth < maxDepth && matches(r)) {
                    // Counts only direct matches, not the ancestors kept for context.
                    matchCount++;
                    keep.add(r);
                    for (Row p = r.parent; p != null; p = p.parent) {
                        keep.add(p); // ancestor context of every match
                    }
                }
            }
            for (Row r : ordered(roots)) {
                addFiltered(r, keep);
            }
        }
    }

    /** Preorder walk that prunes whole non-matching subtrees. */
    private void addFiltered(Row start, Set<Row> keep) {
        ArrayDeque<Row> stack = new ArrayDeque<>();
        stack.push(start);
        while (!stack.isEmpty()) {
            Row r = stack.pop();
            // Every kept row has all its ancestors kept too, so pruning a row that is not kept
            // never hides a match below it.
            if (!keep.contains(r)) {
                continue; // prune the whole subtree
            }
            visible.add(r);
            List<Row> kids = ordered(r.children);
            for (int i = kids.size() - 1; i >= 0; i--) {
                stack.push(kids.get(i));
            }
        }
    }

    private void addVisible(Row start) {
        ArrayDeque<Row> stack = new ArrayDeque<>();
        stack.push(start);
        while (!stack.isEmpty()) {
            Row r = stack.pop();
            // Rows past the limit are skipped together with their whole subtree, since none of
            // their children are pushed.
            if (r.depth >= maxDepth) {
                continue;
            }
            visible.add(r);
            // A collapsed row stays visible; only its descendants are hidden.
            if (collapsed.contains(r.key())) {
                continue;
            }
            List<Row> kids = ordered(r.children);
            for (int i = kids.size() - 1; i >= 0; i--) {
                stack.push(kids.get(i));
            }
        }
    }

    public int maxDepthInProject() {
        int m = 0;
        for (Row r : all) {
            // Depth is 0-based, so this is the number of levels; an empty tree gives 0.
            m = Math.max(m, r.depth + 1);
        }
        return m;
    }
}
