/*
 * Draws a project timeline: summary tasks down to a chosen depth appear as rounded bars packed
 * into non-overlapping lanes, and milestones appear as diamonds in a band below, with labels
 * spread over three rows under a month or year header and a dashed line for today. setProject
 * stores the project and tree and calls rebuild, and each toolbar control calls rebuild again.
 * rebuild filters the rows, pads the date range and fills items. The inner Canvas reads that
 * shared state (items, origin, end, lanes, milestoneRows) to paint, to find the item under a
 * double-click and to build tooltips. renderImage reuses the same painting for PNG export.
 */
package cz.garbevo.viewer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.mpxj.ProjectFile;
import org.mpxj.Task;

/**
 * Časová osa: souhrnné úkoly a milníky na vodorovné ose s mřížkou roků/měsíců,
 * linka dnešního data a popisky u milníků. Lze exportovat do PNG.
 */
public final class TimelinePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /* ---- Palety pro bloky úrovní ---- */
  private static final Color[] PALETTE = {
    new Color(0x3B82F6), new Color(0x10B981), new Color(0xF97316), new Color(0x8B5CF6),
    new Color(0xEC4899), new Color(0x14B8A6), new Color(0xEAB308), new Color(0x64748B)
  };

  /**
   * The order of these entries is what maxLevel relies on: indexes 0–2 limit the depth to 1–3, and
   * index 3 means no limit.
   */
  private final JComboBox<String> levelBox = new JComboBox<>(new String[] {
      Str.t("Úroveň 1"), Str.t("Úrovně 1–2"), Str.t("Úrovně 1–3"), Str.t("Všechny souhrny") });
  private final JCheckBox milestonesBox = new JCheckBox(Str.t("Milníky"), true);
  private final JCheckBox criticalBox = new JCheckBox(Str.t("Jen kritické"), false);
  private final JLabel summary = new JLabel(" ");
  private final Canvas canvas = new Canvas();

  /**
   * Both stay null until setProject is called, and rebuild shows nothing while either is null.
   */
  private ProjectFile project;
  private TaskTree tree;

  /** Rozsah zobrazené časové osy. */
  private LocalDate origin = LocalDate.now();
  /**
   * rebuild replaces origin and end with the padded data range; an early return in rebuild leaves
   * the previous values in place.
   */
  private LocalDate end = LocalDate.now().plusMonths(1);
  /** Položky po rozdělení do řad (lane) — souhrny se nepřekrývají. */
  private final List<Item> items = new ArrayList<>();
  /**
   * Kept at least 1, so neededHeight always reserves one bar row.
   */
  private int lanes = 1;
  /**
   * Set to 3 when any milestone is shown and 0 otherwise; it is reset to 1 at the start of every
   * rebuild.
   */
  private int milestoneRows = 1;

  /**
   * Receives the task under a double-click; nothing happens while it is null.
   */
  private Consumer<Task> navigator;
  private Consumer<BufferedImage> exporter;

  public TimelinePanel() {
    super(new BorderLayout());

    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
    JLabel levelLabel = new JLabel(Str.t("Souhrnné úkoly:"));
    levelLabel.setFont(Theme.BASE);
    levelLabel.setForeground(Theme.MUTED);
    top.add(levelLabel);
    levelBox.setFont(Theme.BASE);
    levelBox.addActionListener(ev -> rebuild());
    top.add(levelBox);

    milestonesBox.setFont(Theme.BASE);
    milestonesBox.addActionListener(ev -> rebuild());
    top.add(milestonesBox);

    criticalBox.setFont(Theme.BASE);
    criticalBox.addActionListener(ev -> rebuild());
    top.add(criticalBox);

    JButton exportBtn = new JButton(Str.t("Uložit jako PNG…"));
    exportBtn.setFont(Theme.BASE);
    exportBtn.addActionListener(ev -> {
      if (exporter != null) {
        // The export is at least 1200 logical pixels wide and doubled; a 900 px canvas gives a
        // 2400 px wide image.
        exporter.accept(renderImage(Math.max(1200, canvas.getWidth()), 2));
      }
    });
    top.add(exportBtn);

    summary.setFont(Theme.BASE);
    summary.setForeground(Theme.MUTED);
    top.add(summary);
    add(top, BorderLayout.NORTH);

    JScrollPane scroll = new JScrollPane(canvas);
    scroll.setBorder(null);
    add(scroll, BorderLayout.CENTER);

    JLabel hint = new JLabel(Str.t(
        "Bloky = souhrnné úkoly zvolené úrovně (dvojklik přejde na úkol v Ganttově diagramu),"
            + " kosočtverce = milníky, červeně kritické."));
    hint.setFont(Theme.SMALL);
    hint.setForeground(Theme.MUTED);
    hint.setBorder(BorderFactory.createEmptyBorder(4, 12, 6, 12));
    add(hint, BorderLayout.SOUTH);
  }

  /* ---------------------------------------------------------------- API */

  public void setNavigator(Consumer<Task> navigator) {
    this.navigator = navigator;
  }

  public void setExporter(Consumer<BufferedImage> exporter) {
    this.exporter = exporter;
  }

  public void setProject(ProjectFile project, TaskTree tree) {
    this.project = project;
    this.tree = tree;
    rebuild();
  }

  /** Počet položek na časové ose. */
  int itemCount() {
    // Counts bars and milestones together, as of the last rebuild.
    return items.size();
  }

  /**
   * For bars, lane is the bar row; for milestones it is the label row, 0–2. colorIndex is used
   * only for bars.
   */
  private static final class Item {
    final Task task;
    final LocalDateTime start;
    final LocalDateTime finish;
    final boolean milestone;
    final int lane;
    final int colorIndex;

    Item(Task task, LocalDateTime start, LocalDateTime finish, boolean milestone, int lane,
        int colorIndex) {
      this.task = task;
      this.start = start;
      this.finish = finish;
      this.milestone = milestone;
      this.lane = lane;
      this.colorIndex = colorIndex;
    }
  }

  private int maxLevel() {
    int i = levelBox.getSelectedIndex();
    // Bars need depth < result, so index 0 gives 1 (top level only) and index 1 gives 2 (depths 0
    // and 1).
    return i == 3 ? Integer.MAX_VALUE : i + 1;
  }

  void rebuild() {
    // Resetting first means every early return below leaves an empty timeline.
    items.clear();
    lanes = 1;
    milestoneRows = 1;

    if (project == null || tree == null || tree.size() == 0) {
      summary.setText(" ");
      canvas.revalidate();
      canvas.repaint();
      return;
    }

    LocalDate min = null;
    LocalDate max = null;
    List<Item> spans = new ArrayList<>();
    List<Item> marks = new ArrayList<>();
    int maxLvl = maxLevel();
    int colorCounter = 0;
    boolean onlyCritical = criticalBox.isSelected();
    for (TaskTree.Row row : tree.all()) {
      Task task = row.task;
      if (task.getStart() == null || task.getFinish() == null || !task.getActive()) {
        continue;
      }
      if (onlyCritical && !task.getCritical()) {
        continue;
      }
      // A summary row flagged as a milestone is not drawn as a diamond; it can only appear as a
      // bar if its depth allows.
      boolean isMs = task.getMilestone() && !row.isSummary();
      boolean isSummaryBar = row.isSummary() && row.depth < maxLvl;
      // Milestones hidden by the checkbox are skipped here, before min/max, so they do not widen
      // the range.
      if (!(isMs || isSummaryBar) || (!milestonesBox.isSelected() && isMs)) {
        continue;
      }
      LocalDate s = task.getStart().toLocalDate();
      LocalDate f = task.getFinish().toLocalDate();
      // Dates outside 1900–2200 are dropped entirely and never stretch the axis.
      if (s.getYear() < 1900 || f.getYear() > 2200) {
        continue;
      }
      min = min == null || s.isBefore(min) ? s : min;
      max = max == null || f.isAfter(max) ? f : max;
      if (isMs) {
        marks.add(new Item(task, task.getStart(), task.getFinish(), true, 0, 0));
      } else {
        // Top-level rows take the next counter value and advance it, while deeper rows use counter
        // + depth without advancing it. For example, the first top-level row gets 0 (counter
        // becomes 1) and its child at depth 1 gets 2.
        spans.add(new Item(task, task.getStart(), task.getFinish(), false, 0,
            row.depth == 0 ? colorCounter++ % PALETTE.length : (colorCounter + row.depth) % PALETTE.length));
      }
    }

    if (min == null) {
      summary.setText(Str.t("Žádné souhrnné úkoly ani milníky k zobrazení."));
      canvas.revalidate();
      canvas.repaint();
      return;
    }

    // The padding is days/30, but at least 2. For a range from Jan 1 to Dec 31, days is 365 and
    // the padding 12, so origin moves 12 days earlier and end 13 days later. The extra day keeps a
    // finish time on the last day left of end.
    long days = Math.max(1, ChronoUnit.DAYS.between(min, max));
    origin = min.minusDays(Math.max(2, days / 30));
    end = max.plusDays(Math.max(2, days / 30) + 1);

    // Rozdělení souhrnů do řad tak, aby se nepřekrývaly.
    List<LocalDateTime> laneEnd = new ArrayList<>();
    // First-fit in tree order: an item goes to the first lane whose last finish is at or before
    // its start. Example: A 1–10 takes lane 0, B 5–12 takes lane 1, and C 10–15 goes back to lane
    // 0 because its start is not before 10.
    for (Item item : spans) {
      int lane = -1;
      for (int i = 0; i < laneEnd.size(); i++) {
        if (!item.start.isBefore(laneEnd.get(i))) {
          lane = i;
          break;
        }
      }
      if (lane < 0) {
        lane = laneEnd.size();
        laneEnd.add(item.finish);
      } else {
        laneEnd.set(lane, item.finish);
      }
      items.add(new Item(item.task, item.start, item.finish, false, lane, item.colorIndex));
    }
    lanes = Math.max(1, laneEnd.size());

    // Popisky blízkých milníků se střídají ve 3 řadách, aby byly čitelné.
    marks.sort((a, b) -> a.start.compareTo(b.start));
    int lane = 0;
    LocalDateTime last = null;
    for (Item item : marks) {
      // The gap is measured in whole days at the canvas width at rebuild time. Under 120 px the
      // label row moves on (0, 1, 2, 0 …); a wider gap resets it to 0. At 4 px/day, milestones 20
      // days apart (80 px) move to the next row.
      if (last != null && ChronoUnit.DAYS.between(last, item.start) * canvas.pxPerDay() < 120) {
        lane = (lane + 1) % 3;
      } else {
        lane = 0;
      }
      last = item.start;
      items.add(new Item(item.task, item.start, item.finish, true, lane, 0));
    }
    milestoneRows = marks.isEmpty() ? 0 : 3;

    summary.setText(spans.size() + Str.t(" bloků · ") + marks.size()
        + Str.t(" milníků · ") + Fmt.DATE.format(min) + " – " + Fmt.DATE.format(max));
    canvas.revalidate();
    canvas.repaint();
  }

  /* ------------------------------------------------------------ Export */

  /** Vykreslí časovou osu do obrázku dané šířky (pro PNG export). */
  public BufferedImage renderImage(int width, double scale) {
    // The height comes from the current lane and milestone counts; only the width is chosen by the
    // caller.
    int height = canvas.neededHeight();
    BufferedImage image =
        new BufferedImage((int) (width * scale), (int) (height * scale), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    // Painting stays in logical coordinates, so a scale of 2 doubles the pixel resolution without
    // changing the layout.
    g.scale(scale, scale);
    canvas.paintTimeline(g, width, height);
    g.dispose();
    return image;
  }

  /* ======================================================== Plátno */

  private final class Canvas extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * AXIS is the header height (its band ends at AXIS-6), LANE is one bar row (the bar is LANE-12
     * tall) and MS_ROW is one milestone label row.
     */
    private static final int AXIS = 34;
    private static final int LANE = 40;
    private static final int MS_ROW = 22;

    Canvas() {
      setOpaque(true);
      // A non-null tip registers the component with the tooltip manager, so
      // getToolTipText(MouseEvent) is asked on each hover.
      setToolTipText("");
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent ev) {
          if (ev.getClickCount() == 2 && navigator != null) {
            Item hit = itemAt(ev.getX(), ev.getY(), getWidth());
            if (hit != null) {
              navigator.accept(hit.task);
            }
          }
        }
      });
    }

    double pxPerDay() {
      int w = Math.max(200, getWidth());
      // Same scale as xOf, but the width is floored at 200 so a canvas not yet laid out still
      // gives a usable value; 24 px goes to the side margins.
      return (w - 24) / (double) Math.max(1, ChronoUnit.DAYS.between(origin, end));
    }

    int neededHeight() {
      // With 2 lanes and milestones: 34 + 80 + 16 + 66 + 30 = 226 px.
      return AXIS + lanes * LANE + 16 + milestoneRows * MS_ROW + 30;
    }

    @Override
    public Dimension getPreferredSize() {
      return new Dimension(200, neededHeight());
    }

    private double xOf(LocalDateTime t, int width) {
      double span = Math.max(1, ChronoUnit.DAYS.between(origin, end));
      double ppd = (width - 24) / span;
      double x = 12;
      // Minutes give sub-day placement. At width 1024 over 500 days (2 px/day), noon of day 10
      // lands at 12 + 10.5 × 2 = 33.
      x += ChronoUnit.MINUTES.between(origin.atStartOfDay(), t) / 1440.0 * ppd;
      return x;
    }

    /**
     * Uses the same geometry as paintTimeline. Bars come first in items, so a bar wins over a
     * milestone when both match; a milestone matches within 8 px of its diamond centre.
     */
    private Item itemAt(int px, int py, int width) {
      for (Item item : items) {
        if (item.milestone) {
          int x = (int) xOf(item.start, width);
          // Equals miniTop + 8 in paintTimeline, the centre line of every diamond.
          int centerY = AXIS + lanes * LANE + 16 + 8;
          if (Math.abs(px - x) <= 8 && Math.abs(py - centerY) <= 8) {
            return item;
          }
        } else {
          int x = (int) xOf(item.start, width);
          int x2 = Math.max(x + 4, (int) xOf(item.finish, width));
          int y = AXIS + item.lane * LANE + 6;
          if (px >= x && px <= x2 && py >= y && py <= y + LANE - 12) {
            return item;
          }
        }
      }
      return null;
    }

    @Override
    public String getToolTipText(MouseEvent ev) {
      Item hit = itemAt(ev.getX(), ev.getY(), getWidth());
      if (hit == null) {
        // Returning null suppresses the tooltip away from any item.
        return null;
      }
      Task t = hit.task;
      return "<html><b>" + Fmt.html(Fmt.text(t.getName())) + "</b><br>"
          + Fmt.date(t.getStart()) + " – " + Fmt.date(t.getFinish()) + "<br>"
          + Fmt.duration(t.getDuration()) + " · " + Fmt.percent(t.getPercentageComplete()) + "</html>";
    }

    @Override
    protected void paintComponent(Graphics g0) {
      // Works on a copy so the rendering hints and strokes set while painting do not carry over
      // into Swing's Graphics.
      Graphics2D g = (Graphics2D) g0.create();
      paintTimeline(g, getWidth(), getHeight());
      g.dispose();
    }

    void paintTimeline(Graphics2D g, int width, int height) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setColor(Theme.BG);
      g.fillRect(0, 0, width, height);
      if (items.isEmpty()) {
        g.setFont(Theme.BASE);
        g.setColor(Theme.MUTED);
        g.drawString(project == null
            ? Str.t("Otevřete soubor Microsoft Project.")
            : Str.t("Nic k zobrazení – zvolte jinou úroveň nebo zapněte milníky."), 20, 30);
        return;
      }

      // Hlavička s roky/měsíci a jemná mřížka.
      g.setFont(Theme.SMALL);
      FontMetrics fm = g.getFontMetrics();
      // Starting at the 1st of the month can put the first cell left of x=0; its label then goes
      // into the visible part.
      LocalDate month = origin.withDayOfMonth(1);
      // Over 900 days the header switches to yearly cells. From 2023-12-01 the first cell ends at
      // 2024-01-01 and the next one at 2025-01-01.
      boolean wide = ChronoUnit.DAYS.between(origin, end) > 900;
      while (!month.isAfter(end)) {
        LocalDate next = wide ? month.withDayOfYear(1).plusYears(1) : month.plusMonths(1);
        int x = (int) xOf(month.atStartOfDay(), width);
        int x2 = (int) xOf(next.atStartOfDay(), width);
        g.setColor(Theme.GRID_STRONG);
        g.drawLine(x, 0, x, height);
        g.setColor(Theme.HEADER_BG);
        g.fillRect(x + 1, 0, Math.max(0, x2 - x - 1), AXIS - 6);
        // Clamping to 0 lets a cell that starts off-screen put its label at the visible edge.
        int lx = Math.max(0, x);
        String label = wide ? String.valueOf(month.getYear())
            : (x2 - lx > 70 ? Fmt.MONTH_YEAR.format(month) : Fmt.MONTH_SHORT.format(month));
        g.setColor(Theme.INK);
        // The label is drawn only if it fits with 6 px to spare, so narrow cells stay blank.
        if (fm.stringWidth(label) + 6 < x2 - lx) {
          g.drawString(label, lx + 4, (AXIS - 6 + fm.getAscent() - fm.getDescent()) / 2);
        }
        month = next;
      }
      g.setColor(Theme.GRID_STRONG);
      g.drawLine(0, AXIS - 6, width, AXIS - 6);

      // Linka dnešního data.
      LocalDate today = LocalDate.now();
      // The today line is drawn only when today lies inside origin..end.
      if (!today.isBefore(origin) && !today.isAfter(end)) {
        int x = (int) xOf(today.atStartOfDay(), width);
        g.setColor(Theme.TODAY);
        g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            4f, new float[] {4f, 4f}, 0f));
        g.drawLine(x, AXIS - 6, x, height);
        // Restores a solid stroke for the leader lines drawn under milestones.
        g.setStroke(new BasicStroke(1f));
      }

      // Souhrnné bloky.
      g.setFont(Theme.BASE);
      fm = g.getFontMetrics();
      for (Item item : items) {
        if (item.milestone) {
          continue;
        }
        int x = (int) xOf(item.start, width);
        int x2 = Math.max(x + 4, (int) xOf(item.finish, width));
        int y = AXIS + item.lane * LANE + 6;
        int h = LANE - 12;
        Task t = item.task;
        g.setColor(t.getCritical() ? Theme.CRITICAL : PALETTE[item.colorIndex % PALETTE.length]);
        g.fillRoundRect(x, y, x2 - x, h, 8, 8);
        // A null percentage counts as 0 and the value is clamped to 0–100; at 50 %, a 200 px bar
        // gets a 100 px overlay.
        double pct = t.getPercentageComplete() == null ? 0
            : Math.max(0, Math.min(100, t.getPercentageComplete().doubleValue()));
        if (pct > 0) {
          // Tmavší překryv podle procenta dokončení; název se kreslí až po něm.
          g.setColor(new Color(0, 0, 0, 60));
          g.fillRoundRect(x, y, (int) Math.round((x2 - x) * pct / 100.0), h, 8, 8);
        }
        String name = Fmt.text(t.getName());
        // Each pass drops two characters and adds an ellipsis, so the name shrinks by one per
        // pass, down to at least 2 characters.
        while (name.length() > 2 && fm.stringWidth(name) > x2 - x - 12) {
          name = name.substring(0, name.length() - 2) + "…";
        }
        // Names are drawn only on bars wider than 30 px.
        if (x2 - x > 30) {
          g.setColor(Theme.BG);
          g.drawString(name, x + 6, y + (h + fm.getAscent() - fm.getDescent()) / 2);
        }
      }

      // Milníky s popiskem u každého.
      int miniTop = AXIS + lanes * LANE + 16;
      g.setFont(Theme.SMALL);
      fm = g.getFontMetrics();
      for (Item item : items) {
        if (!item.milestone) {
          continue;
        }
        int x = (int) xOf(item.start, width);
        int y = miniTop + 8;
        Task t = item.task;
        g.setColor(t.getCritical() ? Theme.CRITICAL : Theme.MILESTONE);
        g.fillPolygon(new int[] {x, x + 7, x, x - 7}, new int[] {y - 7, y, y + 7, y}, 4);
        // Each label row is MS_ROW lower, using the row chosen in rebuild.
        int labelY = y + 10 + item.lane * MS_ROW + fm.getAscent();
        g.setColor(Theme.GRID_STRONG);
        // A leader line joins the bottom tip of the diamond to just above the label.
        g.drawLine(x, y + 7, x, labelY - fm.getAscent() - 2);
        g.setColor(Theme.INK);
        String label = Fmt.DAY_MONTH.format(t.getStart()) + " " + Fmt.text(t.getName());
        // Longer labels are cut to 38 characters plus an ellipsis.
        if (label.length() > 40) {
          label = label.substring(0, 38) + "…";
        }
        // The label is centred under the diamond and kept inside the image. If it is wider than
        // the image, the outer max puts it at x = 2.
        int lx = Math.max(2, Math.min(width - fm.stringWidth(label) - 2, x - fm.stringWidth(label) / 2));
        g.drawString(label, lx, labelY);
      }
    }
  }
}
