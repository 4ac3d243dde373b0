/*
 * Maps MPXJ constraint, priority and resource-type values, plus a task-tree row, to display
 * labels, each passed through Str.t. A null value gives an em dash, and any constant without its
 * own case falls back to its toString() text.
 */
package cz.garbevo.viewer;

import org.mpxj.ConstraintType;
import org.mpxj.Priority;
import org.mpxj.ResourceType;
import org.mpxj.Task;

/**
 * Lidsky čitelné popisky výčtů MPXJ.
 */
public final class Labels {

    private Labels() {}

    public static String constraint(ConstraintType t) {
        if (t == null) return "—";
        return switch (t) {
            case AS_SOON_AS_POSSIBLE -> Str.t("Co nejdříve");
            case AS_LATE_AS_POSSIBLE -> Str.t("Co nejpozději");
            case MUST_START_ON -> Str.t("Musí začít");
            case MUST_FINISH_ON -> Str.t("Musí skončit");
            case START_NO_EARLIER_THAN -> Str.t("Zahájit nejdříve");
            case START_NO_LATER_THAN -> Str.t("Zahájit nejpozději");
            case FINISH_NO_EARLIER_THAN -> Str.t("Dokončit nejdříve");
            case FINISH_NO_LATER_THAN -> Str.t("Dokončit nejpozději");
            default -> t.toString();
        };
    }

    /**
     * Slovní název priority podle její hodnoty s číslem v závorce;
     * hodnota 1000 a více znamená „Nevyrovnávat“.
     */
    public static String priority(Priority p) {
        if (p == null) return "—";
        int v = p.getValue();
        String name;
        // Bands are tested from the top, so each value lands in the first band whose lower bound
        // it reaches. 500 gives "Střední (500)", 850 gives "Velmi vysoká (850)", and anything
        // below 200 gives "Nejnižší". The raw number is always appended.
        if (v >= 1000) name = Str.t("Nevyrovnávat");
        else if (v >= 900) name = Str.t("Nejvyšší");
        else if (v >= 800) name = Str.t("Velmi vysoká");
        else if (v >= 700) name = Str.t("Vyšší");
        else if (v >= 600) name = Str.t("Vysoká");
        else if (v >= 500) name = Str.t("Střední");
        else if (v >= 400) name = Str.t("Nízká");
        else if (v >= 300) name = Str.t("Nižší");
        else if (v >= 200) name = Str.t("Velmi nízká");
        else name = Str.t("Nejnižší");
        return name + " (" + v + ")";
    }

    public static String resourceType(ResourceType t) {
        if (t == null) return "—";
        return switch (t) {
            case WORK -> Str.t("Pracovní");
            case MATERIAL -> Str.t("Materiálový");
            case COST -> Str.t("Nákladový");
            default -> t.toString();
        };
    }

    /** Druh úkolu: neaktivní, podprojekt, souhrn, milník nebo běžný úkol. */
    public static String taskKind(TaskTree.Row row) {
        Task t = row.task;
        // The checks run in order, so an inactive summary or milestone is labelled inactive. A
        // blank subproject path does not count as a subproject.
        if (!t.getActive()) return Str.t("Neaktivní úkol");
        if (t.getSubprojectFile() != null && !t.getSubprojectFile().isBlank()) return Str.t("Vložený podprojekt");
        // Summary status comes from the tree row rather than the task and is tested before the
        // milestone flag, so a summary that is also flagged as a milestone reads as a summary.
        if (row.isSummary()) return Str.t("Souhrnný úkol");
        if (t.getMilestone()) return Str.t("Milník");
        return Str.t("Úkol");
    }
}
