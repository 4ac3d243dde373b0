/*
 * Draws a scrollable Gantt chart for the rows of a TaskTree and keeps it in step with a JTable
 * that uses the same row order. setProject records the project, its default calendar and its
 * status date. computeRange then finds a padded date span, applyZoom turns the zoom level into
 * pxPerDay, and layoutChanged turns both into the preferred sizes of the header and the chart. All
 * drawing maps dates to pixels through x() and dateAt() relative to origin, so the header tiers,
 * grid, bars and links line up only while origin and pxPerDay change through those steps. Clicks
 * select table rows, double-clicks toggle summaries, Ctrl+wheel zooms around the cursor, and
 * renderImage paints header and chart into one image.
 */
package cz.garbevo.viewer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.mpxj.ConstraintType;
import org.mpxj.LocalDateTimeRange;
import org.mpxj.ProjectCalendar;
import org.mpxj.ProjectFile;
import org.mpxj.Relation;
import org.mpxj.RelationType;
import org.mpxj.Task;
import org.mpxj.TimeUnit;

/**
 * The Gantt chart: task bars, milestones, summary braces, dependency links,
 * a baseline ghost bar, today/deadline markers, and a two-tier timeline header.
 * <p>
 * The scroll pane's column-header view holds the date header; the chart body
 * lives in the scroll viewport and only paints the rows inside the clip. Row
 * height is {@link Theme#ROW}. A footer shows the colour legend while bar
 * colouring is active.
 */
public final class GanttPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Pixel-per-day clamps. */
    private static final double MIN_PX = 0.12, MAX_PX = 240;
    /** Upper bound of the chart width in pixels. */
    private static final int MAX_WIDTH = 2_000_000;

    /** Fixed zoom levels plus a mode that always fits the whole schedule. */
    public enum Zoom {
        /**
         * Each level's pxPerDay also picks the header tiers through scale(): 42 falls in the day
         * tier (18 or more), 14 in the week tier (5 up to 18), both 4.2 and 1.4 in the month tier
         * (1.2 up to 5), and 0.45 in the quarter tier.
         */
        DAYS(Str.t("Dny"), 42),
        WEEKS(Str.t("Týdny"), 14),
        MONTHS(Str.t("Měsíce"), 4.2),
        QUARTERS(Str.t("Čtvrtletí"), 1.4),
        YEARS(Str.t("Roky"), 0.45),
        /**
         * FIT carries 0 because applyZoom never reads it; in that mode the scale is derived from
         * the viewport width instead.
         */
        FIT(Str.t("Přizpůsobit oknu"), 0);

        /**
         * Returned by toString, so any component that renders the enum through toString shows this
         * label rather than the constant name.
         */
        public final String label;
        public final double pxPerDay;

        Zoom(String label, double pxPerDay) {
            this.label = label;
            this.pxPerDay = pxPerDay;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Supplies the rows: tree.visible() is the flat list whose index i is drawn at y = i *
     * Theme.ROW, and tree.all() feeds computeRange so hidden rows still widen the date span.
     */
    private final TaskTree tree;
    /**
     * The chart treats its row indices as the indices of tree.visible(): clicks select that index
     * here, and the table's selected row drives the selection band and the link highlight.
     */
    private final JTable table;

    private final Header header = new Header();
    private final Chart chart = new Chart();
    private final JScrollPane scroll;
    /**
     * Memo of isWorking answers per date. It is cleared in setProject because the answer depends
     * on the calendar, and it gains one entry for each distinct date that gets painted.
     */
    private final Map<LocalDate, Boolean> workingCache = new HashMap<>();
    /**
     * Null when no colouring is active; setBarColors never stores an empty resolver, so the paint
     * code only needs a null check.
     */
    private BarColors barColors;
    /** Footer with the color legend shown while a bar-coloring dimension is active. */
    private final LegendBar legendBar = new LegendBar();
    private ProjectFile project;
    /** Default working calendar (weekends/holidays); null → weekend fallback. */
    private ProjectCalendar calendar;
    /** Project status date; null = no status date line. */
    private LocalDate statusDate;
    /**
     * Placeholder range until setProject runs computeRange; it matches the empty-project fallback
     * there, which then also gets padded.
     */
    private LocalDate origin = LocalDate.now().minusDays(7);
    private LocalDate end = LocalDate.now().plusDays(30);
    private LocalDate today = LocalDate.now();
    /**
     * Starting scale before the first applyZoom. Because the initial zoom is FIT, the first
     * applyZoom replaces it with a value derived from the viewport width.
     */
    private double pxPerDay = Zoom.WEEKS.pxPerDay;
    private Zoom zoom = Zoom.FIT;
    private boolean showLinks = true, showBaseline, showLabels = true, showSlack;
    private boolean showToday = true;
    /** Active baseline for the ghost bar (clamped 0..10). */
    private int baselineIndex;

    /**
     * Clamps into 0..10, the same baseline range computeRange scans, so -1 becomes 0 and 12
     * becomes 10. Only the chart repaints, because the header does not draw baselines.
     */
    public void setBaselineIndex(int index) {
        baselineIndex = Math.max(0, Math.min(10, index));
        chart.repaint();
    }

    public int getBaselineIndex() {
        return baselineIndex;
    }

    /**
     * Notified of zoom changes made inside the panel; zoomBy passes null because a wheel zoom
     * leaves no fixed level selected.
     */
    private Consumer<Zoom> zoomListener;

    public GanttPanel(TaskTree tree, JTable table) {
        super(new BorderLayout());
        this.tree = tree;
        this.table = table;
        scroll = new JScrollPane(chart);
        scroll.setColumnHeaderView(header);
        // With both bars always shown, the viewport does not change size when a bar would
        // otherwise appear or vanish, which in FIT mode would trigger another re-fit.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // One wheel notch moves exactly one task row, matching getScrollableUnitIncrement in
        // Chart.
        scroll.getVerticalScrollBar().setUnitIncrement(Theme.ROW);
        scroll.getHorizontalScrollBar().setUnitIncrement(40);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.BG);
        scroll.getColumnHeader().setBackground(Theme.HEADER_BG);

        // in "fit" mode a width change re-fits the range
        scroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Only FIT depends on the viewport width; fixed levels and free wheel zoom (zoom
                // == null) keep their scale when the window resizes.
                if (GanttPanel.this.zoom == Zoom.FIT) {
                    applyZoom();
                }
            }
        });
        add(scroll, BorderLayout.CENTER);

        // color-legend footer below the chart viewport; hidden until a dimension
        // is active
        legendBar.setOpaque(true);
        legendBar.setBackground(Theme.HEADER_BG);
        legendBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.GRID_STRONG));
        // Stays hidden until setBarColors installs a non-empty resolver.
        legendBar.setVisible(false);
        add(legendBar, BorderLayout.SOUTH);

        setFont(Theme.BASE);
    }

    // --- bar coloring -------------------------------------------------------

    /** Applies a bar-coloring resolver (or null) and rebuilds the color legend. */
    public void setBarColors(BarColors barColors) {
        // An empty resolver is treated like null, so the legend never shows a caption with no
        // chips.
        this.barColors = (barColors != null && !barColors.isEmpty()) ? barColors : null;
        // Chips are rebuilt from scratch on every call, so repeated calls never stack old entries.
        legendBar.removeAll();
        if (this.barColors != null) {
            // The caption is the first component, so LegendBar.place puts it at the start of the
            // first legend row.
            var caption = new JLabel(this.barColors.column().title + ":");
            caption.setFont(Theme.BOLD.deriveFont(11f));
            caption.setForeground(Theme.MUTED);
            legendBar.add(caption);
            for (var entry : this.barColors.legend()) {
                legendBar.add(new LegendChip(entry.getKey(), entry.getValue()));
            }
        }
        // Revalidation makes the BorderLayout ask LegendBar.getPreferredSize again, so the footer
        // height follows the number of wrapped legend rows.
        legendBar.setVisible(this.barColors != null);
        legendBar.revalidate();
        legendBar.repaint();
        // Bars read barColors while painting, so the chart must repaint to pick up the new
        // colours.
        chart.repaint();
    }

    public BarColors getBarColors() {
        return barColors;
    }

    /**
     * Flow bar for the colour legend. It wraps the chips in order and derives the
     * preferred height from that same placement.
     */
    private static final class LegendBar extends JPanel {

        private static final long serialVersionUID = 1L;
        private static final int GAP = 14;
        private static final int ROW = 18;

        /**
         * A null layout manager; positioning is done by doLayout through place(), so preferred
         * size and actual placement come from the same code.
         */
        LegendBar() {
            super(null);
        }

        @Override
        public Dimension getPreferredSize() {
            // Before the bar is first laid out its width is 0, so the height is estimated for 900
            // px. Once it is sized, the real width decides how many rows the chips wrap into and
            // therefore the height.
            return place(getWidth() > 0 ? getWidth() : 900, false);
        }

        @Override
        public void doLayout() {
            place(getWidth(), true);
        }

        /**
         * Walks the chips left to right with GAP spacing and starts a new ROW-high line when a
         * chip would cross the right limit. The limit is width - GAP, but never below 120. The
         * first chip on a line is placed even if it is too wide. Example at width 300 (limit 286):
         * a 150-px chip sits at x 14 and moves x to 178. A following 120-px chip would end at 298,
         * so it wraps to x 14, y 22. The height returned is 22 + 18 = 40.
         */
        private Dimension place(int width, boolean apply) {
            int x = GAP;
            int y = 4;
            int maxX = x;
            for (Component component : getComponents()) {
                Dimension preferred = component.getPreferredSize();
                if (x > GAP && x + preferred.width > Math.max(120, width - GAP)) {
                    x = GAP;
                    y += ROW;
                }
                if (apply) {
                    // Children get at least 14 px of height so the 10-px swatch in LegendChip is
                    // never cut off.
                    component.setBounds(x, y, preferred.width, Math.max(preferred.height, 14));
                }
                x += preferred.width + GAP;
                maxX = Math.max(maxX, x);
            }
            // Width is the end of the widest line, capped at the available width but never below
            // 120.
            return new Dimension(Math.min(maxX, Math.max(120, width)), y + ROW);
        }
    }

    /** One legend swatch: a rounded color square followed by its label (tooltip = full text). */
    private static final class LegendChip extends JComponent {

        private final String text;
        private final Color color;

        LegendChip(String text, Color color) {
            this.text = text;
            this.color = color;
            setFont(Theme.BASE.deriveFont(11f));
            FontMetrics fm = getFontMetrics(getFont());
            // The 20 extra pixels cover the 11-px swatch at x 0, the gap to the text starting at x
            // 15, and a few pixels of right padding.
            setPreferredSize(new Dimension(fm.stringWidth(text) + 20, Math.max(14, fm.getHeight())));
            setToolTipText(text);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int cy = getHeight() / 2;
            g2.setColor(color);
            g2.fillRoundRect(0, cy - 5, 11, 10, 3, 3);
            g2.setColor(Theme.INK);
            g2.setFont(getFont());
            // Adding half the ascent to the vertical centre puts the text baseline so the glyphs
            // sit roughly centred beside the swatch.
            g2.drawString(text, 15, cy + g2.getFontMetrics().getAscent() / 2 - 1);
            g2.dispose();
        }
    }

    public JScrollPane getScrollPane() {
        return scroll;
    }

    public JComponent getChart() {
        return chart;
    }

    public JComponent getHeader() {
        return header;
    }

    public void setZoomListener(Consumer<Zoom> listener) {
        this.zoomListener = listener;
    }

    public double getPxPerDay() {
        return pxPerDay;
    }

    public void setShowLinks(boolean value) {
        showLinks = value;
        chart.repaint();
    }

    public void setShowBaseline(boolean value) {
        showBaseline = value;
        chart.repaint();
    }

    public void setShowLabels(boolean value) {
        showLabels = value;
        chart.repaint();
    }

    public void setShowSlack(boolean value) {
        showSlack = value;
        chart.repaint();
    }

    // --- data ---------------------------------------------------------------

    public void setToday(LocalDate date) {
        today = date;
    }

    /**
     * Everything derived from the previous project is reset first, so a null project leaves no
     * calendar, status date or cached working days behind, and weekends become the only
     * non-working days.
     */
    public void setProject(ProjectFile project) {
        this.project = project;
        linkIndexDirty = true;
        workingCache.clear();
        calendar = null;
        statusDate = null;
        if (project != null) {
            try {
                calendar = project.getDefaultCalendar();
            } catch (RuntimeException ignored) {
                // no/invalid default calendar → weekend fallback
            }
            if (project.getProjectProperties().getStatusDate() != null) {
                statusDate = project.getProjectProperties().getStatusDate().toLocalDate();
            }
        }
        // The order matters: applyZoom divides by totalDays(), which needs the fresh origin and
        // end that computeRange sets.
        computeRange();
        applyZoom();
    }

    /**
     * Span from the earliest to the latest task start/finish, baseline date,
     * deadline and project start/finish, padded by ~4 %.
     */
    private void computeRange() {
        LocalDate min = null;
        LocalDate max = null;
        List<LocalDateTime> candidates = new ArrayList<>();
        for (TaskTree.Row row : tree.all()) {
            Task task = row.task;
            candidates.add(task.getStart());
            candidates.add(task.getFinish());
            // All baselines 0 through 10 are scanned, not only baselineIndex, so switching the
            // ghost-bar baseline later does not move it outside the computed range.
            for (int m = 0; m <= 10; m++) {
                candidates.add(Columns.baselineStart(task, m));
                candidates.add(Columns.baselineFinish(task, m));
            }
            candidates.add(task.getDeadline());
        }
        if (project != null) {
            candidates.add(project.getProjectProperties().getStartDate());
            candidates.add(project.getProjectProperties().getFinishDate());
        }
        for (LocalDateTime time : candidates) {
            if (time == null) {
                continue;
            }
            LocalDate date = time.toLocalDate();
            // ignore implausible years
            if (date.getYear() < 1900 || date.getYear() > 2200) {
                continue;
            }
            if (min == null || date.isBefore(min)) {
                min = date;
            }
            if (max == null || date.isAfter(max)) {
                max = date;
            }
        }
        // With no usable date at all, the range falls back to a week before today through thirty
        // days after, and it is still padded below.
        if (min == null) {
            min = today.minusDays(7);
            max = today.plusDays(30);
        }
        // Padding is 4 % of the span, but at least 3 days. A 100-day span pads 4 days on each
        // side, a 30-day span pads max(3, round(1.2)) = 3, and a span where min equals max uses 1
        // day for the span and so also pads 3.
        long pad = Math.max(3, Math.round(Math.max(1, ChronoUnit.DAYS.between(min, max)) * 0.04));
        origin = min.minusDays(pad);
        // end acts as the exclusive bound in totalDays, so the extra day keeps the whole day
        // column of max, plus its pad, inside the chart.
        end = max.plusDays(pad + 1);
    }

    private long totalDays() {
        // Never less than 1, so the divisions in applyZoom, zoomBy and layoutChanged never divide
        // by zero.
        return Math.max(1, ChronoUnit.DAYS.between(origin, end));
    }

    // --- zoom ---------------------------------------------------------------

    /** Selects a fixed level (or “fit”) from the toolbar. */
    public void setZoom(Zoom value) {
        // A null selection falls back to FIT, so the toolbar can pass null without leaving the
        // panel in free-zoom mode.
        zoom = value == null ? Zoom.FIT : value;
        applyZoom();
    }

    private void applyZoom() {
        long days = totalDays();
        if (zoom == Zoom.FIT) {
            // At least 50 px is used even before the viewport is laid out (width 0). Subtracting 2
            // leaves room for the extra pixel layoutChanged adds. Example: a 1002-px viewport over
            // 200 days gives 1000 / 200 = 5 px per day, which lands in the week tier, and the
            // chart becomes 1001 px wide.
            pxPerDay = Math.max(50, scroll.getViewport().getWidth() - 2) / (double) days;
        } else if (zoom != null) {
            pxPerDay = zoom.pxPerDay;
        }
        pxPerDay = Math.max(MIN_PX, Math.min(MAX_PX, pxPerDay));
        // keep the chart width within MAX_WIDTH pixels
        pxPerDay = Math.min(pxPerDay, MAX_WIDTH / (double) days);
        layoutChanged();
    }

    /** Zooms by the given factor around the given x coordinate in the chart (negative = centre). */
    public void zoomBy(double factor, int anchorX) {
        Rectangle visible = chart.getVisibleRect();
        int anchor = anchorX < 0 ? visible.x + visible.width / 2 : anchorX;
        // The anchor converted into days from origin; after rescaling it is mapped back and offset
        // by its distance from the visible left edge, so the same date stays under the cursor.
        double dateAtAnchor = anchor / pxPerDay;
        // Example: anchor 600 at 10 px/day is day 60, 200 px from the left edge; factor 1.25 gives
        // 12.5 px/day, day 60 lands at 750, and the view scrolls to x 550.
        int relative = anchor - visible.x;

        // Null marks free zoom: applyZoom then keeps pxPerDay, and Chart stops tracking the
        // viewport width, so horizontal scrolling is possible.
        zoom = null;
        pxPerDay = Math.max(MIN_PX, Math.min(MAX_PX, pxPerDay * factor));
        pxPerDay = Math.min(pxPerDay, MAX_WIDTH / (double) totalDays());
        layoutChanged();

        int newX = (int) Math.round(dateAtAnchor * pxPerDay) - relative;
        // The left edge is clamped at 0 so zooming out near the start of the range does not ask
        // for a negative scroll position.
        Rectangle show = new Rectangle(Math.max(0, newX), visible.y, visible.width, visible.height);
        chart.scrollRectToVisible(show);

        if (zoomListener != null) {
            zoomListener.accept(null);
        }
    }

    /** Re-sizes the chart to the current range × pxPerDay and the height of visible rows. */
    public void layoutChanged() {
        // Rounding up and adding one pixel leaves room for a line drawn exactly at the end of the
        // range; 200 days at 5 px gives 1001 px.
        int width = Math.max(1, (int) Math.ceil(totalDays() * pxPerDay) + 1);
        int height = Math.max(1, tree.visible().size() * Theme.ROW);
        chart.setPreferredSize(new Dimension(width, height));
        // The header gets the same width as the chart, so the scroll pane's column header, which
        // follows the viewport horizontally, stays aligned with the bars.
        header.setPreferredSize(new Dimension(width, Theme.HEADER));
        chart.revalidate();
        header.revalidate();
        chart.repaint();
        header.repaint();
    }

    public void rowsChanged() {
        // The row list can change order or content without changing identity or size, so the link
        // index is marked stale explicitly.
        linkIndexDirty = true;
        layoutChanged();
    }

    // --- coordinates --------------------------------------------------------

    public double x(LocalDateTime time) {
        // Minute precision, so times inside a day land inside its column. Example: origin at
        // midnight on the 1st and a time at 12:00 on the 3rd is 3600 minutes, which is 2.5 days,
        // or 35 px at 14 px/day.
        return ChronoUnit.MINUTES.between(origin.atStartOfDay(), time) / 1440.0 * pxPerDay;
    }

    public double x(LocalDate date) {
        // Whole days only: the result is the left edge of the date's column, matching what the
        // midnight-based overload gives for the same day.
        return ChronoUnit.DAYS.between(origin, date) * pxPerDay;
    }

    public LocalDate dateAt(int x) {
        // Flooring makes this the inverse of x(LocalDate) for any pixel inside a column, including
        // negative x before origin; x 35 at 14 px/day is day 2.
        return origin.plusDays((long) Math.floor(x / pxPerDay));
    }

    /**
     * Scrolls the chart so the given date sits one third into the visible width.
     */
    public void scrollToDate(LocalDate date) {
        Rectangle visible = chart.getVisibleRect();
        // Example: a 900-px wide view puts the date 300 px from the left edge; the target is
        // clamped at 0 when the date is near origin.
        int target = (int) Math.round(x(date)) - visible.width / 3;
        chart.scrollRectToVisible(new Rectangle(
                Math.max(0, target), visible.y, visible.width, visible.height));
    }

    /** Scrolls so the given flat row and the start of its bar are visible. */
    public void scrollToRow(int row) {
        // Out-of-range rows, including -1 for "no selection", are ignored.
        if (row < 0 || row >= tree.visible().size()) {
            return;
        }
        Task task = tree.visible().get(row).task;
        Rectangle visible = chart.getVisibleRect();
        // A task without a start keeps the current horizontal position and only scrolls
        // vertically.
        int x = task.getStart() == null ? visible.x : (int) Math.round(x(task.getStart()));
        // The 60-px margin shows a little of the timeline before the bar starts; the rectangle is
        // one row tall so the row is just brought into view.
        chart.scrollRectToVisible(new Rectangle(Math.max(0, x - 60),
                row * Theme.ROW, visible.width, Theme.ROW));
    }

    // --- timeline tiers -----------------------------------------------------

    private enum Scale {DAY, WEEK, MONTH, QUARTER}

    /**
     * from is inclusive and to is the start of the next period; label is tried first and
     * shortLabel is the fallback when the span is too narrow.
     */
    private record Span(LocalDate from, LocalDate to, String label, String shortLabel) {
    }

    /**
     * The tier follows the actual pxPerDay, so a fitted or wheel-zoomed scale gets the same tiers
     * a fixed level with that value would.
     */
    private Scale scale() {
        if (pxPerDay >= 18) {
            return Scale.DAY;
        }
        if (pxPerDay >= 5) {
            return Scale.WEEK;
        }
        if (pxPerDay >= 1.2) {
            return Scale.MONTH;
        }
        return Scale.QUARTER;
    }

    /** Top header tier: month above days/weeks, year above months/quarters. */
    private List<Span> topSpans(LocalDate from, LocalDate to) {
        List<Span> spans = new ArrayList<>();
        switch (scale()) {
            case DAY, WEEK -> {
                // Starting on the 1st of the month means the first span can begin before from, so
                // its grid line and label are drawn for a partly visible month.
                LocalDate month = from.withDayOfMonth(1);
                while (!month.isAfter(to)) {
                    LocalDate next = month.plusMonths(1);
                    spans.add(new Span(month, next, Fmt.MONTH_YEAR.format(month),
                            Fmt.MONTH_SHORT.format(month) + " " + String.valueOf(month.getYear()).substring(2)));
                    month = next;
                }
            }
            default -> {
                // Years are aligned to 1 January in the same way, for the month and quarter tiers.
                LocalDate year = from.withDayOfYear(1);
                while (!year.isAfter(to)) {
                    LocalDate next = year.plusYears(1);
                    spans.add(new Span(year, next, String.valueOf(year.getYear()),
                            String.valueOf(year.getYear()).substring(2)));
                    year = next;
                }
            }
        }
        return spans;
    }

    /** Bottom header tier: day numbers, week dates, month names, or quarters. */
    private List<Span> bottomSpans(LocalDate from, LocalDate to) {
        List<Span> spans = new ArrayList<>();
        switch (scale()) {
            case DAY -> {
                for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                    String num = String.valueOf(day.getDayOfMonth());
                    String weekday = Fmt.WEEKDAY_SHORT.format(day);
                    // Capitalises the first letter of the weekday abbreviation in the display
                    // locale and drops any period the format adds.
                    weekday = weekday.substring(0, 1).toUpperCase(Fmt.LOCALE) + weekday.substring(1).replace(".", "");
                    spans.add(new Span(day, day.plusDays(1), weekday + " " + num, num));
                }
            }
            case WEEK -> {
                // Weeks start on Monday, so a week span's label is its Monday's date even if that
                // Monday lies before from.
                LocalDate week = from.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                while (!week.isAfter(to)) {
                    spans.add(new Span(week, week.plusWeeks(1), Fmt.DAY_MONTH.format(week),
                            String.valueOf(week.getDayOfMonth())));
                    week = week.plusWeeks(1);
                }
            }
            case MONTH -> {
                LocalDate month = from.withDayOfMonth(1);
                while (!month.isAfter(to)) {
                    spans.add(new Span(month, month.plusMonths(1),
                            month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, Fmt.LOCALE),
                            Fmt.MONTH_SHORT.format(month).replace(".", "")));
                    month = month.plusMonths(1);
                }
            }
            default -> {
                // Snaps to the first month of the quarter: a date in August (month 8) gives (7 /
                // 3) * 3 + 1 = 7, so the quarter starts on 1 July.
                LocalDate quarter = from.withDayOfMonth(1).withMonth(((from.getMonthValue() - 1) / 3) * 3 + 1);
                while (!quarter.isAfter(to)) {
                    int q = (quarter.getMonthValue() - 1) / 3 + 1;
                    spans.add(new Span(quarter, quarter.plusMonths(3), q + Str.t(". čtvrtletí"), "Q" + q));
                    quarter = quarter.plusMonths(3);
                }
            }
        }
        return spans;
    }

    // --- task helpers -------------------------------------------------------

    /** True for constraints other than "As Soon As Possible" and "As Late As Possible". */
    static boolean isRealConstraint(Task task) {
        // A null constraint type counts as no constraint, so neither the tooltip nor paintRow
        // shows a constraint for it.
        ConstraintType type = task.getConstraintType();
        return type != null
                && type != ConstraintType.AS_SOON_AS_POSSIBLE
                && type != ConstraintType.AS_LATE_AS_POSSIBLE;
    }

    /**
     * Returns the working ranges of a split task, or an empty list when the task is to be drawn as
     * one plain bar.
     */
    static List<LocalDateTimeRange> splits(Task task) {
        try {
            // The list alternates working and non-working ranges (work, gap, work, ...).
            List<LocalDateTimeRange> ranges = task.getSplits();
            if (ranges == null || ranges.size() < 2) {
                return List.of();
            }
            List<LocalDateTimeRange> usable = new ArrayList<>();
            for (int i = 0; i < ranges.size(); i += 2) {
                LocalDateTimeRange range = ranges.get(i);
                if (range != null && range.getStart() != null && range.getEnd() != null
                        && !range.getEnd().isBefore(range.getStart())) {
                    usable.add(range);
                }
            }
            // Fewer than two usable pieces means there is nothing to split, so callers can test
            // size() > 1 alone. Any runtime exception from the task model also gives an empty
            // list.
            return usable.size() < 2 ? List.of() : usable;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    // --- working calendar ---------------------------------------------------

    /** Default project calendar (weekends/holidays); weekend-only fallback. */
    private boolean isWorking(LocalDate day) {
        // Each date is resolved once: the project calendar answers first, and weekends are the
        // fallback when there is no calendar or it throws.
        return workingCache.computeIfAbsent(day, d -> {
            if (calendar != null) {
                try {
                    return calendar.isWorkingDate(d);
                } catch (RuntimeException ignored) {
                    // fall through to the weekend fallback
                }
            }
            return d.getDayOfWeek() != DayOfWeek.SATURDAY
                    && d.getDayOfWeek() != DayOfWeek.SUNDAY;
        });
    }

    /** Gray non-working day cells (day and week scales only). */
    private void paintNonWorking(Graphics2D g2, Rectangle clip, int yFrom, int height) {
        // Below 5 px per day, where the month and quarter tiers start, the cells are too narrow to
        // be worth shading.
        if (pxPerDay < 5) {
            return;
        }
        // One extra day on each side covers columns only partly inside the clip.
        LocalDate first = dateAt(Math.max(0, clip.x)).minusDays(1);
        LocalDate last = dateAt(clip.x + clip.width).plusDays(1);
        g2.setColor(Theme.WEEKEND);
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            if (isWorking(day)) {
                continue;
            }
            // Both edges are rounded from x(), so adjacent non-working days meet without gaps, and
            // each cell is at least 1 px wide.
            int x1 = (int) Math.round(x(day)), x2 = (int) Math.round(x(day.plusDays(1)));
            g2.fillRect(x1, yFrom, Math.max(1, x2 - x1), height);
        }
    }

    /**
     * Draws text centred between x1 and x2, or nothing when it does not fit with minMargin on both
     * sides. Example: a 40-px span with margin 3 accepts text up to 34 px wide, placed at x1 + (40
     * - width) / 2.
     */
    private static void drawCentered(Graphics2D g2, String text, int x1, int x2, int baseline, int minMargin) {
        int width = g2.getFontMetrics().stringWidth(text);
        if (width > x2 - x1 - 2 * minMargin) {
            return;
        }
        int cx = x1 + (x2 - x1 - width) / 2;
        g2.drawString(text, cx, baseline);
    }

    private final class Header extends JComponent {

        private static final long serialVersionUID = 1L;

        Header() {
            setFont(Theme.SMALL);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            Rectangle clip = g2.getClipBounds();
            // An export prints the whole header off-screen, so its labels use the full clip.
            Rectangle visible = isPaintingForPrint() ? clip : getVisibleRect();
            // The header is split into two equal tiers: the top tier above mid and the bottom tier
            // below it.
            int mid = Theme.HEADER / 2;

            g2.setColor(Theme.HEADER_BG);
            g2.fillRect(clip.x, clip.y, clip.width, clip.height);

            g2.setFont(Theme.SMALL);
            // Dates one day beyond each clip edge make the spans that straddle the edges get their
            // lines and labels too.
            LocalDate from = dateAt(Math.max(0, clip.x)).minusDays(1);
            LocalDate to = dateAt(clip.x + clip.width).plusDays(1);
            FontMetrics fm = g2.getFontMetrics();
            // Centres text vertically within one tier: with mid 20, ascent 11 and descent 3 the
            // baseline is (20 + 8) / 2 = 14, and the bottom tier reuses the same offset below mid.
            int rowTextY = (mid + fm.getAscent() - fm.getDescent()) / 2;
            int bottomTextY = mid + rowTextY;

            for (Span span : topSpans(from, to)) {
                int x1 = (int) Math.round(x(span.from));
                int x2 = (int) Math.round(x(span.to));
                g2.setColor(Theme.GRID_STRONG);
                g2.drawLine(x1, 0, x1, Theme.HEADER);
                // the label stays inside the visible part of the span
                int lx1 = Math.max(x1, visible.x);
                int lx2 = Math.min(x2, visible.x + visible.width);
                g2.setColor(Theme.INK);
                g2.setFont(Theme.BOLD.deriveFont(12f));
                FontMetrics bold = g2.getFontMetrics();
                // The full label needs 8 px of slack and the short one 4 px; when neither fits,
                // the span stays unlabelled.
                if (bold.stringWidth(span.label) + 8 <= lx2 - lx1) {
                    drawCentered(g2, span.label, lx1, lx2, rowTextY, 4);
                } else if (bold.stringWidth(span.shortLabel) + 4 <= lx2 - lx1) {
                    drawCentered(g2, span.shortLabel, lx1, lx2, rowTextY, 2);
                }
                // The bottom tier measures with fm, which was taken from the small font, so the
                // font is restored after each bold label.
                g2.setFont(Theme.SMALL);
            }
            g2.setColor(Theme.GRID_STRONG);
            g2.drawLine(clip.x, mid, clip.x + clip.width, mid);

            Scale scale = scale();
            for (Span span : bottomSpans(from, to)) {
                int x1 = (int) Math.round(x(span.from));
                int x2 = (int) Math.round(x(span.to));
                if (scale == Scale.DAY && !isWorking(span.from)) { // weekend/holiday cells tinted in the header too
                    g2.setColor(Theme.WEEKEND);
                    g2.fillRect(x1, mid + 1, Math.max(1, x2 - x1), mid - 1);
                }
                g2.setColor(Theme.GRID);
                g2.drawLine(x1, mid, x1, Theme.HEADER);
                g2.setColor(Theme.MUTED);
                // Week labels are left-aligned at the start of the week, since they name that
                // week's Monday, while the other tiers centre their labels.
                if (scale == Scale.WEEK) {
                    if (fm.stringWidth(span.label) + 6 <= x2 - x1) {
                        g2.drawString(span.label, x1 + 3, bottomTextY);
                    } else if (fm.stringWidth(span.shortLabel) + 4 <= x2 - x1) {
                        g2.drawString(span.shortLabel, x1 + 2, bottomTextY);
                    }
                } else if (fm.stringWidth(span.label) + 6 <= x2 - x1) {
                    drawCentered(g2, span.label, x1, x2, bottomTextY, 3);
                } else {
                    // drawCentered still drops the short label when even that does not fit within
                    // a 1-px margin.
                    drawCentered(g2, span.shortLabel, x1, x2, bottomTextY, 1);
                }
            }
            g2.setColor(Theme.GRID_STRONG);
            g2.drawLine(clip.x, Theme.HEADER - 1, clip.x + clip.width, Theme.HEADER - 1);
            g2.dispose();
        }
    }

    /**
     * The chart body painted into the scroll viewport; bars are only painted for
     * the rows {@code row0..row1} inside the clip.
     */
    private final class Chart extends JComponent implements Scrollable {

        private static final long serialVersionUID = 1L;

        Chart() {
            setOpaque(true);
            setBackground(Theme.BG);
            setFont(Theme.SMALL);
            // setToolTipText registers the component with the tooltip manager; the text itself
            // comes from getToolTipText(MouseEvent).
            setToolTipText(""); // enables getToolTipText so it can be resolved per-row
            var mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    // The row index comes from y alone; presses below the last row do nothing.
                    int row = event.getY() / Theme.ROW;
                    if (row >= 0 && row < tree.visible().size()) {
                        // Selection lives in the table; the chart reads it back through
                        // getSelectedRow while painting.
                        table.setRowSelectionInterval(row, row);
                        table.requestFocusInWindow();
                    }
                }

                @Override
                public void mouseClicked(MouseEvent event) {
                    int row = event.getY() / Theme.ROW;
                    // Only double-clicks on summary rows do anything; after toggling,
                    // fireRowsChanged hands the change to the registered callback, and the chart
                    // itself does not resize here.
                    if (event.getClickCount() == 2 && row >= 0 && row < tree.visible().size()) {
                        TaskTree.Row collapseRow = tree.visible().get(row);
                        if (collapseRow.isSummary()) {
                            tree.toggle(collapseRow);
                            fireRowsChanged();
                        }
                    }
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent event) {
                    if (event.isControlDown()) {
                        // 1.25 and 0.8 are inverse factors, so one notch in and one notch out
                        // restore the previous scale unless a clamp intervened.
                        double factor = event.getPreciseWheelRotation() < 0 ? 1.25 : 0.8;
                        zoomBy(factor, event.getX());
                        event.consume();
                    } else {
                        // forward the wheel event to the scroll pane
                        scroll.dispatchEvent(SwingUtilities.convertMouseEvent(Chart.this, event, scroll));
                    }
                }
            };
            addMouseListener(mouse);
            addMouseWheelListener(mouse);
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // Returning null outside the rows shows no tooltip there; all task text goes through
            // Fmt.html before it enters the HTML.
            int row = event.getY() / Theme.ROW;
            if (row < 0 || row >= tree.visible().size()) {
                return null;
            }
            var tr = tree.visible().get(row);
            Task task = tr.task;
            var html = new StringBuilder("<html><b>")
                    .append(task.getID() == null ? "" : task.getID() + " · ")
                    .append(Fmt.html(Fmt.text(task.getName()))).append("</b>");
            if (task.getWBS() != null) {
                html.append(" <font color='" + Theme.MUTED_HEX + "'>(WBS ").append(Fmt.html(task.getWBS()))
                        .append(")</font>");
            }
            html.append("<br>").append(Fmt.dateTime(task.getStart())).append(" – ")
                    .append(Fmt.dateTime(task.getFinish()));
            html.append("<br>").append(Str.t("Trvání: ")).append(Fmt.duration(task.getDuration()));
            html.append(Str.t(" · Dokončeno: ")).append(Fmt.percent(task.getPercentageComplete()));
            if (task.getWork() != null) {
                html.append(Str.t(" · Práce: ")).append(Fmt.duration(task.getWork()));
            }
            String resources = Fmt.resources(task);
            if (!resources.isEmpty()) {
                html.append("<br>").append(Str.t("Zdroje: ")).append(Fmt.html(resources));
            }
            String preds = Fmt.predecessors(task);
            if (!preds.isEmpty()) {
                html.append("<br>").append(Str.t("Předchůdci: ")).append(Fmt.html(preds));
            }
            // total slack for non-summary tasks
            if (task.getTotalSlack() != null && !tr.isSummary()) {
                html.append("<br>").append(Str.t("Celková rezerva: ")).append(Fmt.duration(task.getTotalSlack()));
            }
            if (task.getDeadline() != null) {
                html.append("<br>").append(Str.t("Termín: ")).append(Fmt.date(task.getDeadline()));
            }
            // real constraint (beyond "As Soon/Late As Possible")
            if (isRealConstraint(task)) {
                html.append("<br>").append(Str.t("Omezení: ")).append(Labels.constraint(task.getConstraintType()))
                        .append(task.getConstraintDate() == null ? "" : " " + Fmt.date(task.getConstraintDate()));
            }
            // split task → number of segments
            List<LocalDateTimeRange> splits = splits(task);
            if (splits.size() > 1) {
                html.append("<br>").append(Str.t("Rozdělený úkol: ")).append(splits.size()).append(Str.t(" částí"));
            }
            if (task.getCritical()) {
                html.append("<br><font color='#dc2626'>").append(Str.t("Kritický úkol")).append("</font>");
            }
            if (!task.getActive()) {
                html.append("<br><font color='#9ca3af'>").append(Str.t("Neaktivní úkol")).append("</font>");
            }
            return html.append("</html>").toString();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Painting order: background, non-working days, row bands, period grid, links, bars,
            // date lines, and finally the empty-list message, so later steps cover earlier ones.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            Rectangle clip = g2.getClipBounds();
            g2.setColor(Theme.BG);
            g2.fillRect(clip.x, clip.y, clip.width, clip.height);

            List<TaskTree.Row> rows = tree.visible();
            // row1 is exclusive. Example with ROW 26, clip y 70 and height 100: row0 is 2 and row1
            // is min(size, 170 / 26 + 1) = 7, so rows 2 to 6 are painted.
            int row0 = Math.max(0, clip.y / Theme.ROW);
            int row1 = Math.min(rows.size(), (clip.y + clip.height) / Theme.ROW + 1);
            int selectedRow = table.getSelectedRow();

            paintNonWorking(g2, clip, clip.y, clip.height); // weekends/holidays below everything else

            // zebra striping + row separators (only the visible slice)
            for (int i = row0; i < row1; i++) {
                // The selection band replaces the stripe rather than mixing with it.
                if (i == selectedRow) {
                    g2.setColor(Theme.SELECTION);
                    g2.fillRect(clip.x, i * Theme.ROW, clip.width, Theme.ROW);
                } else if (i % 2 == 1) {
                    g2.setColor(Theme.STRIPE_ALPHA);
                    g2.fillRect(clip.x, i * Theme.ROW, clip.width, Theme.ROW);
                }
                g2.setColor(Theme.GRID);
                // The separator sits on the last pixel of each row, so row i covers i * ROW
                // through (i + 1) * ROW - 1.
                g2.drawLine(clip.x, (i + 1) * Theme.ROW - 1, clip.x + clip.width, (i + 1) * Theme.ROW - 1);
            }

            LocalDate firstDay = dateAt(Math.max(0, clip.x)).minusDays(1);
            LocalDate lastDay = dateAt(clip.x + clip.width).plusDays(1);
            // vertical period grid: fine bottom-tier lines, then strong top-tier lines
            g2.setColor(Theme.GRID);
            // Bottom-tier lines are drawn first so the stronger top-tier lines cover them where
            // both fall on the same x.
            for (Span span : bottomSpans(firstDay, lastDay)) {
                int x = (int) Math.round(x(span.from));
                g2.drawLine(x, clip.y, x, clip.y + clip.height);
            }
            g2.setColor(Theme.GRID_STRONG);
            for (Span span : topSpans(firstDay, lastDay)) {
                int x = (int) Math.round(x(span.from));
                g2.drawLine(x, clip.y, x, clip.y + clip.height);
            }

            // Links are drawn before the bars so bars cover the ends of the connectors.
            if (showLinks) {
                paintLinks(g2, rows, row0, row1, clip);
            }
            for (int i = row0; i < row1; i++) {
                paintRow(g2, rows.get(i), i);
            }

            // A 4-on, 4-off dash shared by the status date line and the today line.
            BasicStroke dash = new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4, new float[]{4, 4}, 0);
            if (statusDate != null) { // status date line (dashed, full height)
                int x = (int) Math.round(x(statusDate));
                g2.setStroke(dash);
                g2.setColor(Theme.STATUS_DATE);
                g2.drawLine(x, clip.y, x, clip.y + clip.height);
            }
            if (showToday) {
                // centre of today's day column
                int x = (int) Math.round(x(today) + pxPerDay / 2);
                g2.setStroke(dash);
                g2.setColor(Theme.TODAY);
                g2.drawLine(x, clip.y, x, clip.y + clip.height);
            }

            if (rows.isEmpty()) {
                g2.setStroke(new BasicStroke(1));
                g2.setFont(Theme.BASE);
                g2.setColor(Theme.MUTED);
                // tree.size() == 0 means nothing is loaded; otherwise rows exist but all are
                // hidden by the filter.
                String msg = tree.size() == 0
                        ? Str.t("Otevřete soubor Microsoft Project (Ctrl+O) nebo jej přetáhněte do okna.")
                        : Str.t("Filtru neodpovídá žádný úkol.");
                g2.drawString(msg, 24, 40);
            }
            g2.dispose();
        }

        /** Bars, milestones, summary braces, muted inactive rows, and text labels. */
        private void paintRow(Graphics2D g2, TaskTree.Row tr, int i) {
            Task task = tr.task;
            int y = i * Theme.ROW;
            // A task with only one of the two dates is drawn as a point at that date; with
            // neither, only the markers are drawn.
            LocalDateTime start = task.getStart() != null ? task.getStart() : task.getFinish();
            LocalDateTime finish = task.getFinish() != null ? task.getFinish() : task.getStart();
            // Resets the stroke, since links or an earlier row may have left a thicker or dashed
            // stroke on this shared Graphics2D.
            g2.setStroke(new BasicStroke(1));

            // baseline ghost bar below the plan bar, deadline marker, constraint marker
            LocalDateTime bs = Columns.baselineStart(task, baselineIndex);
            LocalDateTime bf = Columns.baselineFinish(task, baselineIndex);
            if (showBaseline && bs != null && bf != null) {
                int bx1 = (int) Math.round(x(bs));
                int bx2 = (int) Math.round(x(bf));
                g2.setColor(Theme.BASELINE);
                // Milestones and baselines under 2 px become a small diamond, because a bar would
                // be invisible.
                if (task.getMilestone() || bx2 - bx1 < 2) { // diamond for milestones and very short baselines
                    g2.fillPolygon(new int[]{bx1, bx1 + 4, bx1, bx1 - 4}, new int[]{y + 18, y + 22, y + 26, y + 22}, 4);
                } else {
                    g2.fillRect(bx1, y + 20, Math.max(2, bx2 - bx1), 4);
                }
            }
            if (task.getDeadline() != null) {
                int dx = (int) Math.round(x(task.getDeadline()));
                g2.setColor(Theme.DEADLINE);
                // A downward-pointing triangle above the bar, from y + 5 to y + 13.
                g2.fillPolygon(new int[]{dx - 5, dx + 5, dx}, new int[]{y + 5, y + 5, y + 13}, 3);
            }
            // real constraint = vertical tick on the constrained date
            if (isRealConstraint(task) && task.getConstraintDate() != null) {
                int cx = (int) Math.round(x(task.getConstraintDate()));
                // Must-start-on and must-finish-on get a filled box on the tick; every other real
                // constraint gets an outlined one.
                boolean fixed = task.getConstraintType() == ConstraintType.MUST_START_ON
                        || task.getConstraintType() == ConstraintType.MUST_FINISH_ON;
                g2.setColor(fixed ? Theme.CONSTRAINT_FIXED : Theme.CONSTRAINT_FLEXIBLE);
                g2.drawLine(cx, y + 20, cx, y + 25);
                if (fixed) {
                    g2.fillRect(cx - 3, y + 21, 7, 4);
                } else {
                    g2.drawRect(cx - 3, y + 21, 6, 3);
                }
            }
            if (start == null) {
                return;
            }
            int x1 = (int) Math.round(x(start));
            int x2 = (int) Math.round(x(finish));
            boolean inactive = !task.getActive();
            // Inactive tasks never show as critical, so their grey is not overridden by the
            // critical red.
            boolean critical = task.getCritical() && !inactive;
            int labelX;

            // Drawn as a diamond when flagged as a milestone, or when a non-summary task has zero
            // duration and its bar would be under 1 px wide.
            if (task.getMilestone() || (!tr.isSummary() && x2 - x1 < 1
                    && task.getDuration() != null && task.getDuration().getDuration() == 0)) {
                // A flagged milestone with a finish sits on its finish; otherwise the diamond sits
                // at the start.
                int cx = task.getMilestone() && task.getFinish() != null ? x2 : x1;
                int cy = y + 13, size = 7;
                Color bucket = barColors == null ? null : barColors.color(tr);
                // Colour precedence is inactive grey, then the bucket colour, then critical red,
                // then the milestone colour.
                g2.setColor(inactive ? Theme.INACTIVE : bucket != null ? bucket
                        : critical ? Theme.CRITICAL : Theme.MILESTONE);
                g2.fillPolygon(new int[]{cx, cx + size, cx, cx - size},
                        new int[]{cy - size, cy, cy + size, cy}, 4);
                labelX = cx + size + 3;
            } else if (tr.isSummary()) {
                // Summaries are at least 3 px wide: a 6-px bar with triangles hanging down at both
                // ends, and the label starts 8 px after the right end.
                int width = Math.max(3, x2 - x1);
                g2.setColor(inactive ? Theme.INACTIVE : Theme.SUMMARY);
                g2.fillRect(x1, y + 8, width, 6);
                g2.fillPolygon(new int[]{x1, x1 + 6, x1}, new int[]{y + 13, y + 13, y + 19}, 3);
                g2.fillPolygon(new int[]{x1 + width, x1 + width - 6, x1 + width},
                        new int[]{y + 13, y + 13, y + 19}, 3);
                labelX = x1 + width + 8;
            } else {
                // The task bar spans y + 6 to y + 19 inside a row and is at least 3 px wide, so
                // very short tasks stay visible.
                int width = Math.max(3, x2 - x1), height = 13, by = y + 6;
                Color bucket = barColors == null ? null : barColors.color(tr);
                Color fill = bucket != null ? bucket : critical ? Theme.CRITICAL : Theme.TASK;
                Color soft = bucket != null ? BarColors.lighter(bucket)
                        : critical ? Theme.CRITICAL_LIGHT : Theme.TASK_LIGHT;
                // a bucket colour fills the bar; critical tasks keep the red outline
                Color stroke = bucket != null && critical ? Theme.CRITICAL : fill;
                List<LocalDateTimeRange> segments =
                        inactive ? List.of() : splits(task);
                if (inactive) {
                    g2.setColor(Theme.INACTIVE);
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4, new float[]{3, 3}, 0));
                    g2.drawRoundRect(x1, by, width, height, 3, 3);
                    g2.setStroke(new BasicStroke(1));
                } else if (segments.size() > 1) {
                    // split task: one bar per segment + dashed connectors; %Complete fills by bar length
                    double complete = task.getPercentageComplete() == null ? 0
                            : Math.max(0, Math.min(100, task.getPercentageComplete().doubleValue()));
                    int total = 0;
                    int[] edges = new int[segments.size() * 2];
                    for (int s = 0; s < segments.size(); s++) {
                        edges[2 * s] = (int) Math.round(x(segments.get(s).getStart()));
                        // Each segment is at least 2 px wide, and total sums only the segment
                        // widths, not the gaps between them.
                        edges[2 * s + 1] = Math.max(edges[2 * s] + 2, (int) Math.round(x(segments.get(s).getEnd())));
                        total += edges[2 * s + 1] - edges[2 * s];
                    }
                    // The completed width is spread over the segments in order. Example: segments
                    // of 40 and 60 px at 30 % give 30 px, all in the first segment; at 70 % they
                    // give 70 px, filling the first and 30 px of the second.
                    int remainingDone = (int) Math.round(total * complete / 100);
                    // The connector stroke is dotted, the segment is outlined with a solid stroke,
                    // and then the dotted stroke is set again for the next connector.
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4, new float[]{2, 3}, 0));
                    for (int s = 0; s < segments.size(); s++) {
                        int sx = edges[2 * s], sw = edges[2 * s + 1] - sx;
                        if (s > 0) { // dashed connector between segments
                            g2.setColor(fill);
                            g2.drawLine(edges[2 * s - 1], by + height / 2, sx, by + height / 2);
                        }
                        g2.setStroke(new BasicStroke(1));
                        g2.setColor(soft);
                        g2.fillRoundRect(sx, by, sw, height, 3, 3);
                        int fillSegment = Math.min(sw, remainingDone);
                        if (fillSegment > 0) {
                            g2.setColor(fill);
                            g2.fillRoundRect(sx, by, fillSegment, height, 3, 3);
                            remainingDone -= fillSegment;
                        }
                        g2.setColor(stroke);
                        g2.drawRoundRect(sx, by, sw, height, 3, 3);
                        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4, new float[]{2, 3}, 0));
                    }
                    g2.setStroke(new BasicStroke(1));
                    // The label goes after the last segment, even when that ends beyond the x of
                    // the finish.
                    width = Math.max(width, edges[edges.length - 1] - x1); // label goes after the last segment
                } else {
                    g2.setColor(soft);
                    g2.fillRoundRect(x1, by, width, height, 3, 3);
                    // PercentageComplete drives the bar fill
                    int fillWidth = (int) Math.round(width * (task.getPercentageComplete() == null ? 0.0
                            : Math.max(0, Math.min(100, task.getPercentageComplete().doubleValue()))) / 100.0);
                    if (fillWidth > 0) {
                        g2.setColor(fill);
                        g2.fillRoundRect(x1, by, fillWidth, height, 3, 3);
                    }
                    g2.setColor(stroke);
                    g2.drawRoundRect(x1, by, width, height, 3, 3);
                }
                labelX = x1 + width + 8;
                // total slack as a whisker after the bar, in days
                if (showSlack && task.getTotalSlack() != null && project != null) {
                    try {
                        // Converting with the project properties turns slack held in hours or
                        // other units into days; the whisker is days * pxPerDay long, so 2.5 days
                        // at 14 px/day is 35 px.
                        double days = task.getTotalSlack()
                                .convertUnits(TimeUnit.DAYS, project.getProjectProperties()).getDuration();
                        // Near-zero slack draws nothing, so bars without slack get no stray tick.
                        if (days > 0.01) {
                            int slackX = (int) Math.round(days * pxPerDay);
                            g2.setColor(Theme.MUTED);
                            g2.drawLine(x1 + width, by + height + 1, x1 + width + slackX, by + height + 1);
                            g2.drawLine(x1 + width + slackX, by + height - 2, x1 + width + slackX, by + height + 4);
                            // The resource label moves past the whisker tip so the two do not
                            // overlap.
                            labelX = Math.max(labelX, x1 + width + slackX + 8);
                        }
                    } catch (RuntimeException ignored) {
                        // unconvertible slack is not drawn
                    }
                }
            }

            if (showLabels) {
                String resources = Fmt.resources(task);
                if (!resources.isEmpty()) {
                    g2.setFont(Theme.SMALL);
                    g2.setColor(inactive ? Theme.INACTIVE : Theme.MUTED);
                    FontMetrics fm = g2.getFontMetrics();
                    // Resource names are the only text label; they are vertically centred in the
                    // row starting at labelX.
                    g2.drawString(resources, labelX, y + (Theme.ROW + fm.getAscent() - fm.getDescent()) / 2 - 1);
                }
            }
        }

        /** FS/SS/FF/SF arrows from predecessor to successor, two passes (plain first, accent on top). */
        private void paintLinks(Graphics2D g2, List<TaskTree.Row> rows, int row0, int row1, Rectangle clip) {
            // Maps each row's key to its visible index, so predecessors that are collapsed or
            // filtered out are not found and their links are skipped.
            Map<Integer, Integer> rowOf = linkIndex(rows); // task key → visible row index
            int selected = table.getSelectedRow();
            // The second pass draws links touching the selected row with a thicker stroke, on top
            // of all the plain ones.
            for (int pass = 0; pass < 2; pass++) {
                boolean highlight = pass == 1;
                g2.setStroke(new BasicStroke(highlight ? 2.2f : 1.1f));
                // All rows are scanned, not only the clipped slice, because a link between a row
                // above and a row below the clip still crosses it; a link is skipped only when
                // both ends lie on the same side outside the slice.
                for (int i = 0; i < rows.size(); i++) {
                    Task successor = rows.get(i).task;
                    if (successor.getStart() == null || successor.getFinish() == null) {
                        continue;
                    }
                    for (Relation rel : successor.getPredecessors()) {
                        Task predecessor = rel.getPredecessorTask();
                        if (predecessor == null || predecessor.getStart() == null || predecessor.getFinish() == null) {
                            continue;
                        }
                        // The lookup uses the unique ID, or the identity hash when that is null,
                        // so it finds a row only where Row.key() produced the same value.
                        Integer j = rowOf.get(predecessor.getUniqueID() != null ? predecessor.getUniqueID()
                                : System.identityHashCode(predecessor));
                        if (j == null) {
                            continue;
                        }
                        boolean linkSelected = selected >= 0 && (i == selected || j == selected);
                        if (linkSelected != highlight || (i < row0 && j < row0) || (i >= row1 && j >= row1)) {
                            continue;
                        }
                        // A relation without a type is drawn as finish-to-start.
                        RelationType type = rel.getType() == null ? RelationType.FINISH_START : rel.getType();
                        // fromStart is set for SS and SF, and toFinish for FF and SF, giving the
                        // four combinations handled in paintLink.
                        boolean fromStart = type == RelationType.START_START || type == RelationType.START_FINISH;
                        boolean toFinish = type == RelationType.FINISH_FINISH || type == RelationType.START_FINISH;
                        int x1 = (int) Math.round(x(fromStart ? predecessor.getStart() : predecessor.getFinish()));
                        int x2 = (int) Math.round(x(toFinish ? successor.getFinish() : successor.getStart()));
                        // 13 px down is the vertical middle of the task bar, so connectors meet
                        // the bars at their centre.
                        int y1 = j * Theme.ROW + 13;
                        int y2 = i * Theme.ROW + 13;
                        // The selection highlight wins; otherwise a link is red only when both
                        // ends are critical.
                        g2.setColor(linkSelected ? Theme.HIGHLIGHT
                                : successor.getCritical() && predecessor.getCritical() ? Theme.CRITICAL : Theme.LINK);
                        paintLink(g2, x1, y1, x2, y2, fromStart, toFinish);
                    }
                }
            }
        }

        private void paintLink(Graphics2D g2, int x1, int y1, int x2, int y2, boolean fromStart, boolean toFinish) {
            // horizontal detour leg near the row boundary on the predecessor's side
            int midY = y2 > y1 ? y2 - Theme.ROW / 2 + 1 : y2 + Theme.ROW / 2 - 1;
            if (!fromStart && !toFinish) { // FS: out of finish, into successor start
                // The simple elbow is used when the successor starts at least 11 px right of the
                // predecessor's finish. Example: x1 100 and x2 108 fail the test, so the line
                // leaves 8 px right, drops to midY, runs back to 8 px left of the successor and
                // enters it from the left.
                if (x1 + 8 <= x2 - 3) {
                    polyline(g2, x1, y1, x1 + 8, y1, x1 + 8, y2, x2, y2);
                } else {
                    polyline(g2, x1, y1, x1 + 8, y1, x1 + 8, midY, x2 - 8, midY, x2 - 8, y2, x2, y2);
                }
                arrow(g2, x2, y2, true);
            } else if (fromStart && !toFinish) { // SS: both share the left x
                int edge = Math.min(x1, x2) - 8;
                polyline(g2, x1, y1, edge, y1, edge, y2, x2, y2);
                arrow(g2, x2, y2, true);
            } else if (!fromStart) { // FF: both share the right x
                int edge = Math.max(x1, x2) + 8;
                polyline(g2, x1, y1, edge, y1, edge, y2, x2, y2);
                arrow(g2, x2, y2, false);
            } else { // SF
                // The mirror image of the finish-to-start routing, going out left from the
                // predecessor's start and entering the successor's finish from the right.
                if (x1 - 8 >= x2 + 3) {
                    polyline(g2, x1, y1, x1 - 8, y1, x1 - 8, y2, x2, y2);
                } else {
                    polyline(g2, x1, y1, x1 - 8, y1, x1 - 8, midY, x2 + 8, midY, x2 + 8, y2, x2, y2);
                }
                arrow(g2, x2, y2, false);
            }
        }

        private void polyline(Graphics2D g2, int... points) {
            // The points are read as x, y pairs, and each consecutive pair is joined; an odd
            // trailing value is ignored.
            for (int i = 0; i + 3 < points.length; i += 2) {
                g2.drawLine(points[i], points[i + 1], points[i + 2], points[i + 3]);
            }
        }

        private void arrow(Graphics2D g2, int x, int y, boolean pointingLeft) {
            int d = pointingLeft ? -1 : 1;
            // With pointingLeft true (d = -1) the base sits 6 px left of the tip, so the head
            // points rightwards into a bar start; with false it points leftwards into a bar
            // finish.
            g2.fillPolygon(new int[]{x, x + d * 6, x + d * 6}, new int[]{y, y - 4, y + 4}, 3);
        }

        // --- Scrollable (track viewport width in "fit" mode) ---

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(600, 400);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // These match the scroll-bar increments set in the constructor: one row vertically and
            // 40 px horizontally.
            return orientation == SwingConstants.VERTICAL ? Theme.ROW : 40;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step keeps one row or 40 px of the previous view on screen for orientation.
            return orientation == SwingConstants.VERTICAL
                    ? Math.max(Theme.ROW, visibleRect.height - Theme.ROW)
                    : Math.max(40, visibleRect.width - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // In FIT the viewport forces the chart to its own width, so no horizontal scrolling is
            // possible; free and fixed zoom use the preferred width instead.
            return zoom == Zoom.FIT;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Height never tracks the viewport, so rows scroll vertically instead of being
            // squeezed.
            return false;
        }
    }

    // --- cached link index ---------------------------------------------------

    private int linkIndexSize = -1;

    /**
     * Task key → row index of the given rows, rebuilt only when the row list, its
     * size or the dirty flag changed, so repaints don't rebuild it every time.
     */
    private Map<Integer, Integer> linkIndex(List<TaskTree.Row> rows) {
        // The cache is rebuilt when the list object or its size changes. A same-size change inside
        // the same list is caught only through linkIndexDirty, which setProject and rowsChanged
        // set.
        if (linkIndexCache == null || linkIndexRows != rows || linkIndexSize != rows.size() || linkIndexDirty) {
            var map = new HashMap<Integer, Integer>(rows.size() * 2);
            for (int i = 0; i < rows.size(); i++) {
                // If two rows share a key, the later row wins.
                map.put(rows.get(i).key(), i);
            }
            linkIndexCache = map;
            linkIndexRows = rows;
            linkIndexSize = rows.size();
            linkIndexDirty = false;
        }
        return linkIndexCache;
    }

    private Map<Integer, Integer> linkIndexCache;
    private List<TaskTree.Row> linkIndexRows;
    /**
     * Starts dirty so the first linkIndex call always builds the map.
     */
    private boolean linkIndexDirty = true;

    // --- callback after expand/collapse in the chart -------------------------

    private Runnable rowsChangedCallback;

    public void setRowsChangedCallback(Runnable r) {
        rowsChangedCallback = r;
    }

    private void fireRowsChanged() {
        // Without a registered callback a summary toggle changes the tree but nothing refreshes
        // the layout.
        if (rowsChangedCallback != null) {
            rowsChangedCallback.run();
        }
    }

    // --- image export/print -------------------------------------------------

    public BufferedImage renderImage() {
        return renderImage(1);
    }

    /**
     * Renders header + full chart at `scale` resolution. The component bounds are
     * set temporarily to the full chart size and restored afterwards.
     */
    public BufferedImage renderImage(double scale) {
        // Uses the preferred size, so the image covers the whole date range and every visible row,
        // not only what the viewport shows.
        Dimension size = chart.getPreferredSize();
        int width = Math.max(1, size.width), height = Math.max(1, size.height) + Theme.HEADER;
        // Example: a 1001 x 560 logical image at scale 2 becomes 2002 x 1120 pixels.
        int imageW = (int) Math.ceil(width * scale), imageH = (int) Math.ceil(height * scale);
        // The RGB image has no alpha channel, so it is filled with the chart background before
        // anything is painted.
        BufferedImage image = new BufferedImage(imageW, imageH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Theme.BG);
        g2.fillRect(0, 0, imageW, imageH);
        // Scaling before painting lets both components draw in their usual logical units at the
        // higher resolution.
        g2.scale(scale, scale);

        // bounds are swapped without revalidating, then restored
        Rectangle headerBounds = header.getBounds(), chartBounds = chart.getBounds();
        // Bounds sized to the full chart make the components paint their whole area instead of the
        // on-screen part.
        header.setBounds(0, 0, width, Theme.HEADER);
        chart.setBounds(0, 0, width, height - Theme.HEADER);
        g2.setClip(0, 0, width, Theme.HEADER);
        // print() marks the pass as painting for print, so Header uses the full clip rather than
        // its on-screen visible rectangle when placing labels.
        header.print(g2);
        // Shifts the origin below the header so the chart paints its row 0 directly under the date
        // tiers.
        g2.translate(0, Theme.HEADER);
        g2.setClip(0, 0, width, height - Theme.HEADER);
        chart.paint(g2);
        g2.dispose();
        // The saved bounds are restored, so the on-screen layout is unchanged after the export.
        header.setBounds(headerBounds);
        chart.setBounds(chartBounds);
        return image;
    }
}
