package cz.garbevo.viewer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.mpxj.ConstraintType;
import org.mpxj.Duration;
import org.mpxj.ProjectCalendar;
import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Relation;
import org.mpxj.RelationType;
import org.mpxj.Resource;
import org.mpxj.ResourceAssignment;
import org.mpxj.Task;
import org.mpxj.TimeUnit;
import org.mpxj.TimephasedWork;
import org.mpxj.mpx.MPXWriter;
import org.mpxj.mspdi.MSPDIWriter;

/**
 * Sample project files for the tests, written with MPXJ's own writers: the same small project
 * as MSPDI XML (mspdirelations.xml, the file the self-test builds its attacks from, and
 * sample-flags-baselines.xml) and as MPX.
 */
final class Samples {

    /** Monday of the sample's first week. */
    static final LocalDate MONDAY = LocalDate.of(2026, 9, 7);

    private Samples() {
    }

    /** Writes the samples into {@code dir}; returns the MSPDI sample with custom fields and baselines. */
    static Path write(Path dir) throws IOException {
        Files.createDirectories(dir);
        ProjectFile p = project();
        MSPDIWriter xml = new MSPDIWriter();
        xml.setWriteTimephasedData(true);
        xml.setGenerateMissingTimephasedData(true);
        xml.write(p, dir.resolve("mspdirelations.xml").toFile());
        xml.write(p, dir.resolve("sample-flags-baselines.xml").toFile());
        new MPXWriter().write(p, dir.resolve("sample.mpx").toFile());
        return dir.resolve("sample-flags-baselines.xml");
    }

    /** Writes the samples into the folder given as the argument. */
    public static void main(String[] args) throws IOException {
        System.out.println(write(Path.of(args.length > 0 ? args[0] : "target/samples")));
    }

    static ProjectFile project() {
        ProjectFile p = new ProjectFile();
        ProjectProperties pp = p.getProjectProperties();
        pp.setProjectTitle("Ukázkový projekt");
        pp.setCompany("Garbevo");
        pp.setManager("Jana Nováková");
        pp.setStartDate(at(0, 8));
        pp.setCurrencySymbol("Kč");
        ProjectCalendar standard = p.addDefaultBaseCalendar();
        p.setDefaultCalendar(standard);
        // Petr works the standard week but has Wednesday of the first week off.
        ProjectCalendar petrCal = p.addDefaultDerivedCalendar();
        petrCal.setName("Petr");
        petrCal.setParent(standard);
        petrCal.addCalendarException(MONDAY.plusDays(2));

        Resource jana = p.addResource();
        jana.setName("Jana");
        jana.setWork(Duration.getInstance(64, TimeUnit.HOURS));
        jana.setCost(Double.valueOf(9000));
        Resource petr = p.addResource();
        petr.setName("Petr");
        petr.setWork(Duration.getInstance(16, TimeUnit.HOURS));
        petr.setCost(Double.valueOf(12000));
        petr.setCalendar(petrCal);

        // The project summary task that Microsoft Project writes, with the project's totals.
        Task total = p.addTask();
        total.setID(Integer.valueOf(0));
        total.setUniqueID(Integer.valueOf(0));
        total.setName("Ukázkový projekt");
        total.setSummary(true);
        total.setDuration(Duration.getInstance(9, TimeUnit.DAYS));
        total.setWork(Duration.getInstance(80, TimeUnit.HOURS));
        total.setCost(Double.valueOf(21000));
        total.setPercentageComplete(Double.valueOf(25));

        Task phase = p.addTask();
        phase.setName("Fáze 1");
        phase.setSummary(true);

        // 40 h in the first week, half of it done.
        Task t1 = task(phase, "Task 1", 0, 5);
        t1.setPercentageComplete(50);
        t1.setActualStart(t1.getStart());
        t1.setText(1, "A");
        ResourceAssignment a1 = assign(t1, jana, 40, 20);
        a1.setTimephasedActualWork(List.of(work(0, 8, 1, 17, 16, 8), work(2, 8, 2, 12, 4, 4)));
        a1.setTimephasedWork(List.of(work(2, 13, 2, 17, 4, 4), work(3, 8, 4, 17, 16, 8)));

        // Petr's two days of work are spread over three days around his day off.
        Task t2 = task(phase, "Design; spec", 1, 2);
        t2.setFinish(at(3, 17));
        t2.setText(1, "B");
        assign(t2, petr, 16, 0);
        link(t1, t2);

        // Split: two working pieces with a gap of one day, as timephased work with no hours in it.
        Task t3 = task(phase, "Rozdělená práce", 7, 3);
        t3.setFinish(at(10, 17));
        ResourceAssignment a3 = assign(t3, jana, 24, 0);
        a3.setTimephasedWork(List.of(work(7, 8, 8, 17, 16, 8), work(9, 8, 9, 17, 0, 0), work(10, 8, 10, 17, 8, 8)));
        link(t2, t3);
        t3.setDeadline(at(11, 17));
        t3.setConstraintType(ConstraintType.START_NO_EARLIER_THAN);
        t3.setConstraintDate(at(7, 8));

        Task done = task(phase, "Hotovo", 11, 0);
        done.setMilestone(true);
        link(t3, done);

        phase.setStart(t1.getStart());
        phase.setFinish(done.getFinish());
        phase.setDuration(Duration.getInstance(9, TimeUnit.DAYS));
        total.setStart(phase.getStart());
        total.setFinish(phase.getFinish());
        for (Task t : p.getTasks()) {
            t.setCritical(true);
            // The baseline as now, and baseline 1 one week earlier.
            t.setBaselineStart(t.getStart());
            t.setBaselineFinish(t.getFinish());
            t.setBaselineStart(1, t.getStart().minusDays(7));
            t.setBaselineFinish(1, t.getFinish().minusDays(7));
        }
        return p;
    }

    private static LocalDateTime at(int day, int hour) {
        return MONDAY.plusDays(day).atTime(hour, 0);
    }

    private static Task task(Task parent, String name, int day, int days) {
        Task t = parent.addTask();
        t.setName(name);
        t.setStart(at(day, 8));
        t.setFinish(days == 0 ? at(day, 8) : at(day + days - 1, 17));
        t.setDuration(Duration.getInstance(days, TimeUnit.DAYS));
        t.setPercentageComplete(0);
        return t;
    }

    private static ResourceAssignment assign(Task t, Resource r, double hours, double done) {
        ResourceAssignment a = t.addResourceAssignment(r);
        a.setUnits(Double.valueOf(100));
        a.setStart(t.getStart());
        a.setFinish(t.getFinish());
        a.setWork(Duration.getInstance(hours, TimeUnit.HOURS));
        a.setActualWork(Duration.getInstance(done, TimeUnit.HOURS));
        a.setRemainingWork(Duration.getInstance(hours - done, TimeUnit.HOURS));
        t.setWork(a.getWork());
        if (done > 0) {
            a.setActualStart(t.getStart());
        }
        return a;
    }

    private static TimephasedWork work(int fromDay, int fromHour, int toDay, int toHour, double hours, double perDay) {
        TimephasedWork w = new TimephasedWork();
        w.setStart(at(fromDay, fromHour));
        w.setFinish(at(toDay, toHour));
        w.setTotalAmount(Duration.getInstance(hours, TimeUnit.HOURS));
        w.setAmountPerDay(Duration.getInstance(perDay, TimeUnit.HOURS));
        return w;
    }

    private static void link(Task from, Task to) {
        to.addPredecessor(new Relation.Builder().predecessorTask(from).type(RelationType.FINISH_START));
    }
}
