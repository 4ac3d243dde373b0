/*
 * Runs a fixed set of quality checks over the active, named, non-summary tasks of a project and
 * returns one Finding per check, each with its matched tasks and a level. A single pass sorts
 * every task into the lists of the checks it fails, comparing durations, slack and lags in days
 * and dates against the status date. Each list then becomes a Finding whose level depends on the
 * share of checked tasks it holds, and summary condenses the findings into one line.
 */
package cz.garbevo.viewer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.mpxj.ConstraintType;
import org.mpxj.Duration;
import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Relation;
import org.mpxj.RelationType;
import org.mpxj.Task;
import org.mpxj.TimeUnit;

/**
 * Jednoduchá automatická kontrola kvality plánu (vazby, omezení,
 * rezervy, skutečné hodnoty). Závažnost nálezu se určuje podle prahového
 * podílu dotčených úkolů.
 */
public final class ScheduleCheck {
    /** Hranice ve dnech pro vysokou rezervu a dlouhé trvání. */
    private static final double LONG_DAYS = 44;

    /**
     * Severity of a finding; each label is taken from Str.t once, when the enum is first used.
     */
    public enum Level {
        OK(Str.t("v pořádku")), NOTE(Str.t("k zamyšlení")), WARNING(Str.t("varování"));
        public final String label;

        Level(String label) {
            this.label = label;
        }
    }

    public record Finding(String rule, String detail, int count, int total,
                          List<Task> tasks, Level level) {
        /**
         * Percentage of checked tasks in this finding, from 0 to 100; a total of zero gives 0
         * instead of a division by zero.
         */
        public double share() {
            return total <= 0 ? 0 : count * 100.0 / total;
        }
    }

    private ScheduleCheck() {
    }

    public static List<Finding> run(ProjectFile file) {
        List<Task> tasks = new ArrayList<>();
        for (Task t : file.getTasks()) {
            // Only the tasks kept here are checked, and their count is the denominator for every
            // share.
            if (t != null && t.getName() != null && !t.getSummary() && t.getActive()) tasks.add(t);
        }
        int total = tasks.size();
        List<Finding> out = new ArrayList<>();
        // With no checkable tasks the result is an empty list, not a list of OK findings.
        if (total == 0) return out;

        ProjectProperties pp = file.getProjectProperties();
        // Without a status date in the project the current date is used, so the progress checks
        // depend on the day they run.
        LocalDate status = (pp.getStatusDate() != null ? pp.getStatusDate() : LocalDateTime.now()).toLocalDate();

        List<Task> noPred = new ArrayList<>(), noSucc = new ArrayList<>(),
                hard = new ArrayList<>(), negative = new ArrayList<>(),
                slackHigh = new ArrayList<>(), longTasks = new ArrayList<>(),
                lagged = new ArrayList<>(), softLinks = new ArrayList<>(),
                lateProgress = new ArrayList<>(), futureActuals = new ArrayList<>(),
                startWithoutActual = new ArrayList<>(), orphanMilestones = new ArrayList<>(),
                leadOnly = new ArrayList<>(),
                noResources = new ArrayList<>();

        for (Task t : tasks) {
            List<Relation> pred = safe(t.getPredecessors());
            List<Relation> succ = safe(t.getSuccessors());
            if (pred.isEmpty()) noPred.add(t);
            if (succ.isEmpty()) noSucc.add(t);
            if (t.getMilestone() && pred.isEmpty() && succ.isEmpty()) orphanMilestones.add(t);

            ConstraintType ct = t.getConstraintType();
            boolean hardConstraint = ct == ConstraintType.MUST_START_ON || ct == ConstraintType.MUST_FINISH_ON
                    || ct == ConstraintType.START_NO_LATER_THAN || ct == ConstraintType.FINISH_NO_LATER_THAN;
            if (hardConstraint) hard.add(t);

            // The 0.01-day tolerance keeps rounding noise from counting as negative slack; slack
            // that cannot be converted counts as 0 and lands in neither list.
            double slack = days(t.getTotalSlack(), pp);
            if (slack < -0.01) negative.add(t);
            else if (slack > LONG_DAYS) slackHigh.add(t);

            if (!t.getMilestone() && days(t.getDuration(), pp) > LONG_DAYS) longTasks.add(t);

            // A task with several lagged or non finish-to-start predecessors goes into each list
            // once, because add(list, task) skips a task equal to the last element; one task can
            // still land in both the lag and the lead list.
            for (Relation rel : pred) {
                double lag = days(rel.getLag(), pp);
                if (lag > 0.01) add(lagged, t);
                else if (lag < -0.01) add(leadOnly, t);
                // A relation without a type is not counted as a soft link.
                if (rel.getType() != null && rel.getType() != RelationType.FINISH_START) {
                    add(softLinks, t);
                }
            }

            double percent = t.getPercentageComplete() == null ? 0 : t.getPercentageComplete().doubleValue();
            LocalDateTime finish = t.getFinish();
            // Only dates are compared, so a task finishing on the status date itself is not late.
            if (percent < 100 && finish != null && finish.toLocalDate().isBefore(status)) lateProgress.add(t);
            if (after(t.getActualStart(), status) || after(t.getActualFinish(), status)) futureActuals.add(t);
            if (percent > 0 && t.getActualStart() == null) startWithoutActual.add(t);
            // Tasks of zero length are left out, so a zero-duration task without resources is not
            // reported.
            if (!t.getMilestone() && t.getResourceAssignments().isEmpty() && days(t.getDuration(), pp) > 0) noResources.add(t);
        }

        // The last argument is the warning threshold in percent: with 40 tasks, 2 without a
        // predecessor are 5.0 % and a note, while 3 are 7.5 % and a warning. A threshold of 0
        // makes any match a warning, and findings keep the order of these calls.
        add(out, Str.t("Úkoly bez předchůdce"), Str.t("Nemají na co navazovat – při posunu začátku se samy neposunou."), noPred, total, 5);
        add(out, Str.t("Úkoly bez následníka"), Str.t("Nic z nich nevychází, takže jejich zpoždění se v plánu neprojeví."), noSucc, total, 5);
        add(out, Str.t("Tvrdá omezení"), Str.t("„Musí začít/skončit“ a „nejpozději“ přebíjejí vazby a zakrývají skutečnou kritickou cestu."), hard, total, 0);
        add(out, Str.t("Záporná celková rezerva"), Str.t("Plán je v konfliktu – termín nelze splnit bez změny vazeb nebo omezení."), negative, total, 0);
        add(out, Str.t("Rezerva nad 44 dní"), Str.t("Vysoká rezerva bývá známkou chybějící nebo volné vazby."), slackHigh, total, 5);
        add(out, Str.t("Trvání nad 44 dní"), Str.t("Dlouhé úkoly se špatně řídí; obvykle jde o nerozpadlý balík práce."), longTasks, total, 5);
        add(out, Str.t("Vazby s prodlevou"), Str.t("Prodleva ve vazbě skrývá činnost, která v plánu není vidět."), lagged, total, 5);
        add(out, Str.t("Vazby s předstihem"), Str.t("Záporná prodleva (překryv) podle DCMA v plánu být nemá."), leadOnly, total, 0);
        add(out, Str.t("Jiné vazby než konec–začátek"), Str.t("SS/FF/SF vazby jsou v pořádku, pokud je jich málo a jsou zdůvodněné."), softLinks, total, 10);
        add(out, Str.t("Zpožděné proti datu stavu"), Str.t("Dokončení je před datem stavu, ale úkol není hotový."), lateProgress, total, 5);
        add(out, Str.t("Skutečné termíny v budoucnosti"), Str.t("Skutečné zahájení nebo dokončení je po datu stavu – chyba ve výkazu."), futureActuals, total, 0);
        add(out, Str.t("Rozpracované bez skutečného zahájení"), Str.t("Procento dokončení je vyplněné, ale skutečné zahájení chybí."), startWithoutActual, total, 5);
        add(out, Str.t("Úkoly bez zdroje"), Str.t("Bez přiřazení nejde plánovat kapacity ani náklady."), noResources, total, 20);
        add(out, Str.t("Milníky bez vazeb"), Str.t("Milník bez vazby nemá v plánu žádnou oporu."), orphanMilestones, total, 0);
        return out;
    }

    /**
     * OK findings are not counted, but the total in the message includes them.
     */
    public static String summary(List<Finding> findings) {
        int warnings = 0, notes = 0;
        for (Finding f : findings) {
            if (f.level() == Level.WARNING) warnings++;
            else if (f.level() == Level.NOTE) notes++;
        }
        if (warnings == 0 && notes == 0) return Str.t("Žádná z kontrol nenašla problém.");
        return Str.t("Varování: ") + warnings + Str.t(", k zamyšlení: ") + notes + Str.t(" (kontrol celkem: ") + findings.size() + ")";
    }

    private static void add(List<Finding> out, String name, String hint, List<Task> tasks, int total, double warningShare) {
        double share = total <= 0 ? 0 : tasks.size() * 100.0 / total;
        // An empty list is OK, a share up to and including the threshold is NOTE, and a higher
        // share is WARNING.
        Level level = tasks.isEmpty() ? Level.OK : share <= warningShare ? Level.NOTE : Level.WARNING;
        // List.copyOf gives the Finding its own unmodifiable copy of the task list.
        out.add(new Finding(name, hint, tasks.size(), total, List.copyOf(tasks), level));
    }

    private static void add(List<Task> list, Task task) {
        // Checking only the last element is enough because run adds all relations of one task in a
        // row.
        if (list.isEmpty() || list.get(list.size() - 1) != task) list.add(task);
    }

    private static List<Relation> safe(List<Relation> relations) {
        return relations == null ? List.of() : relations;
    }

    private static boolean after(LocalDateTime value, LocalDate status) {
        // The time of day is ignored; only a later calendar date counts.
        return value != null && value.toLocalDate().isAfter(status);
    }

    private static double days(Duration duration, ProjectProperties pp) {
        if (duration == null) return 0;
        try {
            // Other units are converted with the project properties; any runtime failure in the
            // conversion counts as zero days.
            return duration.getUnits() == TimeUnit.DAYS ? duration.getDuration()
                    : duration.convertUnits(TimeUnit.DAYS, pp).getDuration();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
