/*
 * Lists every named calendar of a loaded project and, for the one selected, fills a weekday table,
 * an exception table and a painted month grid. setProject rebuilds two parallel collections, the
 * calendar list and the list model, then selects an entry; the selection listener calls
 * showCalendar, which stores the calendar in current, fills both tables and ends with setMonth.
 * The grid reads current and month on every paint and tooltip, so it needs a repaint after either
 * changes, which setMonth does. Most calendar-library calls are wrapped in RuntimeException
 * catches that fall back to a simpler query, an empty value or, in the grid, to weekends as the
 * only non-working days.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.mpxj.LocalTimeRange;
import org.mpxj.ProjectCalendar;
import org.mpxj.ProjectCalendarException;
import org.mpxj.ProjectCalendarHours;
import org.mpxj.ProjectFile;
import org.mpxj.Resource;
import org.mpxj.Task;

/**
 * Calendars section: every named calendar in the project with its working
 * week, its exceptions and a month view.
 */
public final class CalendarPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Hours carry no leading zero, so ranges prints times such as 8:00 or 13:30.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");

    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> list = new JList<>(listModel);
    /**
     * Kept parallel to listModel: entry i of the list shows calendars.get(i), and showCalendar
     * depends on that when it maps the selected index back to a calendar.
     */
    private final List<ProjectCalendar> calendars = new ArrayList<>();

    /**
     * Columns are weekday name, day type, working ranges and hour count; showCalendar appends a
     * weekly total row after the seven day rows.
     */
    private final DefaultTableModel weekModel = Ui.readOnlyModel(
            Str.t("Den"), Str.t("Typ"), Str.t("Pracovní doba"), Str.t("Hodin"));
    private final DefaultTableModel exceptionModel = Ui.readOnlyModel(
            Str.t("Název"), Str.t("Od"), Str.t("Do"), Str.t("Pracovní"), Str.t("Pracovní doba"));
    private final JTable weekTable = new JTable(weekModel);
    private final JTable exceptionTable = new JTable(exceptionModel);
    private final JLabel title = new JLabel(" ");
    private final JLabel monthLabel = new JLabel(" ", SwingConstants.CENTER);
    private final MonthGrid grid = new MonthGrid();

    private ProjectFile project;
    /**
     * The calendar on display, or null when nothing is selected; isException, exceptionName and
     * the grid all read it.
     */
    private ProjectCalendar current;
    /**
     * Starts at today's month, is reset to the project start month in setProject and is moved by
     * the navigation buttons.
     */
    private YearMonth month = YearMonth.now();

    public CalendarPanel() {
        super(new BorderLayout());

        list.setFont(Theme.BASE);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            // Adjusting events are skipped, so showCalendar runs once per finished selection
            // change; an index of -1 clears the display.
            if (!e.getValueIsAdjusting()) {
                showCalendar(list.getSelectedIndex());
            }
        });
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setMinimumSize(new Dimension(180, 100));
        listScroll.setPreferredSize(new Dimension(260, 100));

        for (JTable t : new JTable[]{weekTable, exceptionTable}) {
            Ui.styleTable(t);
        }
        weekTable.getColumnModel().getColumn(0).setPreferredWidth(90);
        weekTable.getColumnModel().getColumn(1).setPreferredWidth(90);
        weekTable.getColumnModel().getColumn(2).setPreferredWidth(220);
        weekTable.getColumnModel().getColumn(3).setPreferredWidth(60);
        exceptionTable.getColumnModel().getColumn(0).setPreferredWidth(200);

        title.setFont(Theme.TITLE.deriveFont(15f));
        title.setBorder(BorderFactory.createEmptyBorder(8, 12, 4, 12));

        JPanel weekPanel = new JPanel(new BorderLayout());
        weekPanel.add(Ui.section(Str.t("Pracovní týden")), BorderLayout.NORTH);
        weekPanel.add(new JScrollPane(weekTable), BorderLayout.CENTER);

        JPanel excPanel = new JPanel(new BorderLayout());
        excPanel.add(Ui.section(Str.t("Výjimky (svátky, mimořádné dny)")),
                BorderLayout.NORTH);
        excPanel.add(new JScrollPane(exceptionTable), BorderLayout.CENTER);

        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, weekPanel, excPanel);
        left.setResizeWeight(0.45);
        left.setBorder(null);

        JPanel monthPanel = new JPanel(new BorderLayout());
        JPanel nav = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 4));
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        JButton today = new JButton(Str.t("Dnes"));
        // Each button goes through setMonth so the label and the grid change together.
        prev.addActionListener(e -> setMonth(month.minusMonths(1)));
        next.addActionListener(e -> setMonth(month.plusMonths(1)));
        today.addActionListener(e -> setMonth(YearMonth.now()));
        monthLabel.setFont(Theme.BOLD);
        monthLabel.setPreferredSize(new Dimension(160, 24));
        nav.add(prev);
        nav.add(monthLabel);
        nav.add(next);
        nav.add(today);
        JPanel navHolder = new JPanel(new BorderLayout());
        navHolder.add(Ui.section(Str.t("Měsíc – šedě nepracovní dny, oranžově výjimky, modře dnešek")),
                BorderLayout.NORTH);
        navHolder.add(nav, BorderLayout.CENTER);
        monthPanel.add(navHolder, BorderLayout.NORTH);
        monthPanel.add(grid, BorderLayout.CENTER);

        JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, monthPanel);
        center.setResizeWeight(0.55);
        center.setBorder(null);

        JPanel right = new JPanel(new BorderLayout());
        right.add(title, BorderLayout.NORTH);
        right.add(center, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, right);
        split.setBorder(null);
        split.setDividerLocation(260);
        add(split, BorderLayout.CENTER);
    }

    /**
     * Clears all state first; with a null file it also empties both tables and repaints the grid,
     * which then draws only its weekday header because current is null.
     */
    public void setProject(ProjectFile file) {
        project = file;
        calendars.clear();
        listModel.clear();
        current = null;
        if (file == null) {
            title.setText(" ");
            weekModel.setRowCount(0);
            exceptionModel.setRowCount(0);
            grid.repaint();
            return;
        }
        ProjectCalendar def = null;
        // If the default calendar cannot be read, def stays null, no entry gets the default marker
        // and the first listed calendar is selected.
        try {
            def = file.getDefaultCalendar();
        } catch (RuntimeException ignored) {
            // no default calendar available
        }
        int selectIndex = 0;
        for (ProjectCalendar cal : file.getCalendars()) {
            if (cal.getName() == null || cal.getName().isBlank()) {
                continue;  // unnamed calendars are not listed
            }
            String entry = Fmt.text(cal.getName());
            if (cal == def) {
                entry += Str.t("   (výchozí)");
                // Taken before the add, so this is the calendar's index in the filtered list; for
                // calendars [unnamed, A, default] it is 1, because the skipped unnamed one never
                // enters the list.
                selectIndex = calendars.size();
            } else if (cal.isDerived() && cal.getParent() != null) {
                // Only non-default calendars get the parent suffix, because the else branch is
                // never reached for the default one.
                entry += "   ← " + Fmt.text(cal.getParent().getName());
            }
            // For example, 3 tasks and 1 resource using this calendar give the suffix [4]; a count
            // of zero adds nothing.
            int users = usersOf(file, cal);
            if (users > 0) {
                entry += "   [" + users + "]";
            }
            calendars.add(cal);
            listModel.addElement(entry);
        }
        // Set before the selection below, so the setMonth(month) call at the end of showCalendar
        // opens the grid on the project's start month, or on today's month when no start date is
        // set.
        month = YearMonth.from(file.getProjectProperties().getStartDate() == null
                ? LocalDate.now() : file.getProjectProperties().getStartDate()
                .toLocalDate());
        if (!calendars.isEmpty()) {
            // Fires the selection listener, which fills the tables and grid for this entry.
            list.setSelectedIndex(selectIndex);
        } else {
            title.setText(Str.t("Projekt neobsahuje žádný kalendář."));
        }
    }

    /** Number of tasks and resources this calendar is assigned to. */
    private static int usersOf(ProjectFile file, ProjectCalendar cal) {
        // Counts direct assignments by reference only, so tasks or resources reaching the calendar
        // some other way are not counted; each call scans all tasks and resources once.
        int n = 0;
        for (Task task : file.getTasks()) {
            if (task.getCalendar() == cal) {
                n++;
            }
        }
        for (Resource resource : file.getResources()) {
            if (resource.getCalendar() == cal) {
                n++;
            }
        }
        return n;
    }

    /** The left-hand calendar list. */
    public JList<String> calendarList() {
        return list;
    }

    /** The currently displayed calendar. */
    ProjectCalendar current() {
        return current;
    }

    private void setMonth(YearMonth m) {
        month = m;
        // The label shows the locale's standalone month name followed by the year.
        monthLabel.setText(m.getMonth()
                .getDisplayName(TextStyle.FULL_STANDALONE, Fmt.LOCALE) + " " + m.getYear());
        grid.repaint();
    }

    private void showCalendar(int index) {
        weekModel.setRowCount(0);
        exceptionModel.setRowCount(0);
        // Any index outside the list, including -1 for no selection, yields null and an empty
        // view.
        current = index >= 0 && index < calendars.size() ? calendars.get(index) : null;
        if (current == null) {
            title.setText(" ");
            grid.repaint();
            return;
        }
        ProjectCalendar cal = current;
        StringBuilder head = new StringBuilder(Fmt.text(cal.getName()));
        if (cal.isDerived() && cal.getParent() != null) {
            head.append(Str.t("   —   odvozený z „")).append(Fmt.text(cal.getParent().getName())).append("“");
        }
        if (cal.getMinutesPerDay() != null) {
            // Minutes are converted to hours, so 480 minutes per day shows as 8 hours.
            double hours = cal.getMinutesPerDay().intValue() / 60.0;
            head.append("   —   ").append(Fmt.number(hours)).append(Str.t(" h/den"));
        }
        title.setText(head.toString());

        double weekHours = 0;
        for (DayOfWeek d : DayOfWeek.values()) {
            String type;
            try {
                // A null day type makes the switch throw NullPointerException, which the catch
                // handles like any other failure by asking isWorkingDay directly; any type other
                // than WORKING and NON_WORKING is resolved through isWorkingDay but gets its own
                // label.
                switch (cal.getCalendarDayType(d)) {
                    case WORKING -> type = Str.t("pracovní");
                    case NON_WORKING -> type = Str.t("nepracovní");
                    default -> type = cal.isWorkingDay(d)
                            ? Str.t("pracovní (výchozí)") : Str.t("nepracovní (výchozí)");
                }
            } catch (RuntimeException e) {
                type = cal.isWorkingDay(d) ? Str.t("pracovní") : Str.t("nepracovní");
            }
            ProjectCalendarHours h = null;
            try {
                // If the hours cannot be read, h stays null, and hoursOf then returns 0 while
                // ranges returns an empty string.
                h = cal.getHours(d);
            } catch (RuntimeException ignored) {
                // hours not available
            }
            double hours = hoursOf(h);
            weekHours += hours;
            // A day with zero hours leaves the hours cell empty instead of showing 0.
            weekModel.addRow(new Object[]{
                    d.getDisplayName(TextStyle.FULL_STANDALONE, Fmt.LOCALE),
                    type, ranges(h), hours == 0 ? "" : Fmt.number(hours)});
        }
        weekModel.addRow(new Object[]{Str.t("Týden celkem"), "", "", Fmt.number(weekHours)});

        List<ProjectCalendarException> exc;
        try {
            // The expanded list is tried first; if it throws, the unexpanded list is shown
            // instead.
            exc = cal.getExpandedCalendarExceptions();
        } catch (RuntimeException e) {
            exc = cal.getCalendarExceptions();
        }
        // at most 2000 exceptions are listed
        int shown = 0;
        for (ProjectCalendarException e : exc) {
            // Exceptions without a start date are skipped and do not count towards the 2000-row
            // limit.
            if (e.getFromDate() == null) {
                continue;
            }
            ProjectCalendarHours h = null;
            try {
                // Hours are looked up for the first day only, so a multi-day exception shows that
                // day's hours; non-working exceptions show a dash instead.
                h = cal.getHours(e.getFromDate());
            } catch (RuntimeException ignored) {
                // hours not available
            }
            exceptionModel.addRow(new Object[]{
                    Fmt.orDash(e.getName()),
                    Fmt.DATE.format(e.getFromDate()),
                    e.getToDate() == null ? "" : Fmt.DATE.format(e.getToDate()),
                    e.getWorking() ? Str.t("ano") : Str.t("ne"),
                    e.getWorking() ? ranges(h) : "—"});
            // The pre-increment stops the loop right after the 2000th added row.
            if (++shown >= 2000) {
                break;
            }
        }
        // Keeps the current month but refreshes the label and redraws the grid for the newly
        // selected calendar.
        setMonth(month);
    }

    /**
     * Sums the length of every complete range; a null or empty hours object gives 0.
     */
    private static double hoursOf(ProjectCalendarHours h) {
        if (h == null) {
            return 0;
        }
        double hours = 0;
        for (LocalTimeRange r : h) {
            if (r == null || r.getStart() == null || r.getEnd() == null) {
                continue;
            }
            long minutes = Duration.between(r.getStart(), r.getEnd())
                    .toMinutes();
            if (minutes <= 0) {
                // A non-positive span is taken as wrapping past midnight: 22:00 to 6:00 gives -960
                // minutes, plus 1440 makes 480, which is 8 hours; an equal start and end counts as
                // a full 24 hours.
                minutes += 1440; // shift running through midnight
            }
            hours += minutes / 60.0;
        }
        return hours;
    }

    /**
     * Produces text such as 8:00–12:00, 13:00–17:00, skipping incomplete ranges.
     */
    private static String ranges(ProjectCalendarHours h) {
        if (h == null || h.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (LocalTimeRange r : h) {
            if (r == null || r.getStart() == null || r.getEnd() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            LocalTime end = r.getEnd();
            sb.append(TIME.format(r.getStart())).append("–")
                    .append(end.equals(LocalTime.MIDNIGHT) ? "24:00" : TIME.format(end));
        }
        return sb.toString();
    }

    /** Whether the date falls on an exception of the calendar or of one of its base calendars. */
    private boolean isException(LocalDate date) {
        // Checks current's own exceptions, then at most ten ancestors; the counter also stops the
        // walk if a parent chain loops.
        if (current == null) {
            return false;
        }
        try {
            for (ProjectCalendarException e : current.getExpandedCalendarExceptions()) {
                if (e.contains(date)) {
                    return true;
                }
            }
            // exceptions inherited from base calendars count too
            ProjectCalendar parent = current.getParent();
            for (int i = 0; parent != null && i++ < 10; parent = parent.getParent()) {
                for (ProjectCalendarException e : parent.getExpandedCalendarExceptions()) {
                    if (e.contains(date)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // exceptions cannot be expanded
        }
        return false;
    }

    /** Name of the exception on the date (even an inherited one), or null. */
    private String exceptionName(LocalDate date) {
        // Returns the first match, searching the calendar itself before its ancestors, and looks
        // at the calendar plus at most nine ancestors; a matching exception with no name gives
        // null, and callers also treat a blank name as none.
        if (current == null) {
            return null;
        }
        try {
            ProjectCalendar cal = current;
            for (int i = 0; cal != null && i++ < 10; cal = cal.getParent()) {
                for (ProjectCalendarException e : cal.getExpandedCalendarExceptions()) {
                    if (e.contains(date)) {
                        return e.getName();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // exceptions cannot be expanded
        }
        return null;
    }

    /** One month as a Monday-to-Sunday grid, nonworking days shaded grey. */
    private final class MonthGrid extends JComponent {
        private static final long serialVersionUID = 1L;

        MonthGrid() {
            setOpaque(true);
            setBackground(Theme.BG);
            // A non-null tooltip text registers the component with Swing's tooltip manager, which
            // then asks getToolTipText(MouseEvent) for each mouse position.
            setToolTipText("");
            setPreferredSize(new Dimension(320, 260));
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            // A position outside the day cells, or no calendar on display, returns null so that no
            // tooltip appears.
            LocalDate date = dateAt(e.getX(), e.getY());
            if (date == null || current == null) {
                return null;
            }
            boolean working;
            try {
                working = current.isWorkingDate(date);
            } catch (RuntimeException ignored) {
                working = date.getDayOfWeek() != DayOfWeek.SATURDAY
                        && date.getDayOfWeek() != DayOfWeek.SUNDAY;
            }
            String exc = exceptionName(date);
            String hours = "";
            try {
                // Hours are shown only for working days; a failed lookup leaves the text empty and
                // the day is still labelled as working.
                hours = working ? ranges(current.getHours(date)) : "";
            } catch (RuntimeException ex) {
                // no hours
            }
            return "<html><b>" + Fmt.DATE.format(date) + "</b> "
                    + date.getDayOfWeek().getDisplayName(TextStyle.FULL, Fmt.LOCALE)
                    + "<br>" + (working
                    ? Str.t("pracovní den") + (hours.isEmpty() ? "" : ": " + hours)
                    : Str.t("nepracovní den"))
                    + (exc == null || exc.isBlank() ? ""
                    : "<br>" + Str.t("Výjimka: ") + Fmt.html(exc)) + "</html>";
        }

        /**
         * Must match the geometry in paintComponent: 7 columns of width w/7, a 22-pixel header and
         * 6 rows.
         */
        private LocalDate dateAt(int x, int y) {
            int w = getWidth();
            int h = getHeight();
            int cw = Math.max(1, w / 7);
            int header = 22;
            int ch = Math.max(1, (h - header) / 6);
            int col = x / cw;
            // floorDiv keeps header clicks negative so they give null; for a 320 by 260 grid, cw
            // is 45 and ch is 39, and a point at (100, 70) gives column 2 and row 1, that is the
            // Monday of the first row plus 9 days.
            int row = Math.floorDiv(y - header, ch);
            // Pixels to the right of the seventh column, such as x 315 to 319 at width 320, give
            // column 7 and so return null.
            if (col < 0 || col > 6 || row < 0 || row > 5) {
                return null;
            }
            LocalDate first = month.atDay(1);
            // Steps back to the Monday that opens the grid: a month starting on a Wednesday (value
            // 3) begins 2 days earlier.
            LocalDate monday = first.minusDays(first.getDayOfWeek().getValue() - 1);
            return monday.plusDays(row * 7L + col);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // A copy of the graphics context is drawn on so that hint and font changes do not leak
            // to other painting; it is disposed on both return paths.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            g2.setColor(Theme.BG);
            g2.fillRect(0, 0, w, h);
            int cw = Math.max(1, w / 7);
            int header = 22;
            int ch = Math.max(1, (h - header) / 6);

            g2.setFont(Theme.SMALL.deriveFont(Font.BOLD));
            FontMetrics fm = g2.getFontMetrics();
            // DayOfWeek.of(d + 1) runs Monday through Sunday; each label is centred horizontally,
            // and the baseline formula centres it vertically in the header.
            for (int d = 0; d < 7; d++) {
                String label = DayOfWeek.of(d + 1).getDisplayName(TextStyle.SHORT_STANDALONE, Fmt.LOCALE);
                g2.setColor(Theme.HEADER_BG);
                g2.fillRect(d * cw, 0, cw, header);
                g2.setColor(Theme.MUTED);
                g2.drawString(label, d * cw + (cw - fm.stringWidth(label)) / 2,
                        (header + fm.getAscent() - fm.getDescent()) / 2);
            }
            // Without a calendar only the weekday header is drawn.
            if (current == null) {
                g2.dispose();
                return;
            }
            LocalDate first = month.atDay(1);
            LocalDate monday = first.minusDays(first.getDayOfWeek().getValue() - 1);
            LocalDate today = LocalDate.now();
            g2.setFont(Theme.BASE);
            FontMetrics dfm = g2.getFontMetrics();
            // Six rows of seven days are always enough: a month starts at most 6 days after its
            // grid Monday and has at most 31 days, 37 cells in all.
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 7; col++) {
                    LocalDate d = monday.plusDays(row * 7L + col);
                    int x = col * cw;
                    int y = header + row * ch;
                    boolean inMonth = YearMonth.from(d).equals(month);
                    boolean working;
                    try {
                        working = current.isWorkingDate(d);
                    } catch (RuntimeException ignored) {
                        working = d.getDayOfWeek() != DayOfWeek.SATURDAY
                                && d.getDayOfWeek() != DayOfWeek.SUNDAY;
                    }
                    // Each cell expands its calendar's exceptions again, so one paint runs 42
                    // searches through the calendar chain.
                    boolean exception = isException(d);
                    Color bg = working ? Theme.BG : Theme.WEEKEND;
                    // Exception days take one of two fixed colours depending on whether the day is
                    // working, overriding the weekend shading.
                    if (exception) {
                        bg = working ? new Color(0xFF, 0xED, 0xD5) : new Color(0xFE, 0xD7, 0xAA);
                    }
                    g2.setColor(bg);
                    g2.fillRect(x, y, cw, ch);
                    g2.setColor(Theme.GRID);
                    g2.drawRect(x, y, cw, ch);
                    if (d.equals(today)) {
                        g2.setColor(Theme.STATUS_DATE);
                        // Today is outlined one pixel inside its cell border so the grid line
                        // stays visible.
                        g2.drawRect(x + 1, y + 1, cw - 3, ch - 3);
                    }
                    // Days outside the shown month use the inactive colour whatever their working
                    // status.
                    g2.setColor(!inMonth ? Theme.INACTIVE
                            : working ? Theme.INK : Theme.MUTED);
                    g2.drawString(String.valueOf(d.getDayOfMonth()), x + 6, y + dfm.getAscent() + 4);
                    // Names are drawn only for exception days inside the shown month, at the
                    // bottom of the cell.
                    if (exception && inMonth) {
                        String name = exceptionName(d);
                        if (name != null && !name.isBlank()) {
                            g2.setFont(Theme.SMALL);
                            FontMetrics sfm = g2.getFontMetrics();
                            // the name must not run over the cell borders
                            String label = name;
                            // Each pass cuts two characters and adds an ellipsis: ABCDEFG becomes
                            // ABCDE… and then ABCD…, so after the first pass the text shrinks by
                            // one character per pass until it fits in cw - 10 pixels or has two
                            // characters left.
                            while (label.length() > 2
                                    && sfm.stringWidth(label) > cw - 10) {
                                label = label.substring(0, label.length() - 2) + "…";
                            }
                            g2.setColor(new Color(0x9A, 0x34, 0x12));
                            g2.drawString(label, x + 6, y + ch - 6);
                            // Resets the font so the next cell's day number is drawn in the base
                            // font.
                            g2.setFont(Theme.BASE);
                        }
                    }
                }
            }
            g2.dispose();
        }
    }
}
