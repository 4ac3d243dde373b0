package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.mpxj.Duration;
import org.mpxj.LocalDateTimeRange;
import org.mpxj.ProjectCalendar;
import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Resource;
import org.mpxj.ResourceAssignment;
import org.mpxj.ResourceType;
import org.mpxj.Task;
import org.mpxj.TimeUnit;
import org.mpxj.TimephasedWork;
import org.mpxj.mpp.TimescaleUnits;
import org.mpxj.utility.TimephasedUtility;

/**
 * Využití zdrojů v čase – matice Zdroje × Období (dny / týdny / měsíce). Pod maticí se po výběru
 * zdroje zobrazí rozpad jeho práce po úkolech.
 * <p>
 * Práce se čerpá přímo z časového rozložení přiřazení uloženého v souboru (getTimephased*
 * s časovou jednotkou hodin), k žádnému ručnímu rozkládání nedochází. Přetížené zdroje
 * (práce v období > kapacita zdroje v něm) se zvýrazňují červeně.
 */
public final class ResourceUsagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Maximální počet sloupců = období. */
	private static final int MAX_BUCKETS = 420;

	/** Granularita období. */
	public enum Period {
		/**
		 * Labels are translated once, when the enum class is loaded.
		 */
		DAYS(Str.t("Dny")), WEEKS(Str.t("Týdny")), MONTHS(Str.t("Měsíce"));

		final String label;

		Period(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** Režim zobrazení buněk: hodiny práce, nebo procento kapacity zdroje. */
	public enum Mode {
		HOURS(Str.t("Hodiny práce")), PERCENT(Str.t("% vytížení"));

		final String label;

		Mode(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** Výsledek výpočtu – plně připravený k zobrazení. */
	static final class Usage {
		final List<LocalDateTimeRange> buckets;
		final String[] headers;
		final List<String> names = new ArrayList<>();
		final List<String> detail = new ArrayList<>();
		// hodiny práce zdroje v každém období
		final List<double[]> work = new ArrayList<>();
		// dostupná kapacita zdroje v každém období (hodiny); null = kapacita není známá
		final List<double[]> capacity = new ArrayList<>();
		// zdroj nebo úkol, k němuž řádek patří
		final List<Object> keys = new ArrayList<>();
		int overCells;

		Usage(List<LocalDateTimeRange> buckets, String[] headers) {
			this.buckets = buckets;
			this.headers = headers;
		}

		/** Je práce zdroje v daném období větší než jeho kapacita (přetížení)? */
		boolean isOver(int row, int col) {
			double[] cap = capacity.get(row);
			// A cell counts as overloaded only when work exceeds capacity by more than 0.01 h, so
			// rounding noise between the two figures is not flagged. A null capacity row is never
			// overloaded.
			return cap != null && work.get(row)[col] > cap[col] + 0.01;
		}
	}

	/** Model matice; řádky lze filtrovat na jen přetížené (přes {@link #rows}). */
	private final class UsageModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * rows maps each visible model row to a row index in usage. It holds every row unless only
		 * overloaded ones are shown.
		 */
		Usage usage;
		List<Integer> rows = new ArrayList<>();

		void set(Usage usage, boolean onlyOver) {
			this.usage = usage;
			rows.clear();
			if (usage != null) {
				for (int i = 0; i < usage.names.size(); i++) {
					if (!onlyOver || hasOver(usage, i)) {
						rows.add(i);
					}
				}
			}
			// A structure change is needed because the number of columns follows the bucket count.
			// It also triggers the width listener installed in frozen().
			fireTableStructureChanged();
		}

		private boolean hasOver(Usage u, int row) {
			for (int c = 0; c < u.buckets.size(); c++) {
				if (u.isOver(row, c)) {
					return true;
				}
			}
			return false;
		}

		int usageRow(int modelRow) {
			return rows.get(modelRow);
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return usage == null ? 0 : usage.buckets.size();
		}

		@Override
		public String getColumnName(int col) {
			return usage.headers[col];
		}

		@Override
		public Object getValueAt(int modelRow, int col) {
			int row = rows.get(modelRow);
			double h = usage.work.get(row)[col];
			// Values under 0.005 h show as an empty cell. The renderer then paints the plain
			// background instead of the work colour.
			if (h < 0.005) {
				return "";
			}
			if (mode == Mode.PERCENT) {
				double[] cap = usage.capacity.get(row);
				// With no capacity, or capacity near zero, the percentage cannot be computed, so
				// the hours are shown instead.
				if (cap == null || cap[col] < 0.005) {
					return Fmt.number(h) + " h"; // bez známé kapacity nelze vztáhnout
				}
				// For example, 48 h of work against 40 h of capacity shows as 120 %.
				return Math.round(h / cap[col] * 100) + " %";
			}
			return Fmt.number(h);
		}

		boolean isOver(int modelRow, int col) {
			return usage.isOver(rows.get(modelRow), col);
		}
	}

	/**
	 * Model ztuhlých sloupců vlevo od matice: název, celkové hodiny a detail řádku.
	 */
	private final class NameModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private final UsageModel data;
		private final String title;

		NameModel(UsageModel data, String title) {
			this.data = data;
			this.title = title;
			// The rows come from data, so every change there is a change here too.
			data.addTableModelListener(e -> fireTableDataChanged());
		}

		@Override
		public int getRowCount() {
			return data.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int col) {
			return col == 0 ? title : col == 1 ? Str.t("Celkem h") : Str.t("Detail");
		}

		@Override
		public Object getValueAt(int row, int col) {
			int u = data.usageRow(row);
			if (col == 0) {
				return data.usage.names.get(u);
			}
			if (col == 1) {
				// The total covers only the periods shown, so it is lower when they were cut to
				// MAX_BUCKETS.
				double h = 0;
				double[] worked = data.usage.work.get(u);
				for (double v : worked) {
					h += v;
				}
				return Fmt.number(h);
			}
			return data.usage.detail.get(u);
		}
	}

	private final JComboBox<Period> periodBox = new JComboBox<>(Period.values());
	private final JComboBox<Mode> modeBox = new JComboBox<>(Mode.values());
	private final JCheckBox onlyOver = new JCheckBox(Str.t("Jen přetížené zdroje"));
	private final JLabel summary = new JLabel(" ");
	private final JLabel detailTitle = new JLabel(Str.t("Práce vybraného zdroje po úkolech"));

	private final UsageModel resModel = new UsageModel();
	private final UsageModel taskModel = new UsageModel();
	private final JTable resTable = new JTable(resModel);
	private final JTable resNames = new JTable(new NameModel(resModel, Str.t("Zdroj")));
	private final JTable taskTable = new JTable(taskModel);
	private final JTable taskNames = new JTable(new NameModel(taskModel, Str.t("Úkol")));

	private ProjectFile project;
	private Usage usage;
	private Mode mode = Mode.HOURS;
	private Consumer<Task> navigator;
	private final List<Resource> resources = new ArrayList<>(); // jen zdroje s jménem (= tabulka Zdroje)
	// právě běžící výpočet využití; při novém přepočtu se starý zruší
	private SwingWorker<Usage, Void> worker;

	public ResourceUsagePanel() {
		super(new BorderLayout());

		JPanel h = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
		h.add(label(Str.t("Období:")));
		periodBox.setSelectedItem(Period.WEEKS);
		periodBox.setFont(Theme.BASE);
		periodBox.addActionListener(e -> recompute());
		h.add(periodBox);
		h.add(label("Zobrazit:"));
		modeBox.setFont(Theme.BASE);
		// Cells are formatted when they are read, so a change of mode only needs a repaint, not a
		// recompute.
		modeBox.addActionListener(e -> {
			mode = (Mode) modeBox.getSelectedItem();
			resTable.repaint();
			taskTable.repaint();
		});
		h.add(modeBox);
		onlyOver.setFont(Theme.BASE);
		onlyOver.addActionListener(e -> applyFilter());
		h.add(onlyOver);
		summary.setFont(Theme.BASE);
		summary.setForeground(Theme.MUTED);
		h.add(summary);
		add(h, BorderLayout.NORTH);

		// horní tabulka: zdroje × období
		JScrollPane resPane = frozen(resTable, resNames, new int[] { 220, 70, 120 });

		// spodní tabulka: úkoly vybraného zdroje × období (stejná vizuální rodina)
		JScrollPane taskPane = frozen(taskTable, taskNames, new int[] { 300, 70, 110 });

		// výběr zdroje zobrazí dole jeho práci po úkolech
		resTable.getSelectionModel().addListSelectionListener(e -> {
			// Only the final selection event rebuilds the task table, not each intermediate one
			// while dragging.
			if (!e.getValueIsAdjusting()) {
				showTasks();
			}
		});
		// dvojklik na úkol jej předá navigátoru
		MouseAdapter nav = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Both tables share this listener. The row is taken from the selection, which is
				// shared, and only rows whose key is a Task are passed on.
				if (e.getClickCount() == 2 && navigator != null) {
					int r = ((JTable) e.getSource()).getSelectedRow();
					if (r >= 0 && r < taskModel.getRowCount() && taskModel.usage != null
							&& taskModel.usage.keys.get(taskModel.usageRow(r)) instanceof Task t) {
						navigator.accept(t);
					}
				}
			}
		};
		taskTable.addMouseListener(nav);
		taskNames.addMouseListener(nav);

		detailTitle.setFont(Theme.BOLD);
		detailTitle.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
		JPanel below = new JPanel(new BorderLayout());
		below.add(detailTitle, BorderLayout.NORTH);
		below.add(taskPane, BorderLayout.CENTER);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, resPane, below);
		split.setResizeWeight(0.6);
		split.setBorder(null);
		add(split, BorderLayout.CENTER);

		JLabel legend = new JLabel("<html><span style='background:#fecaca;color:#991b1b'>&nbsp;přetížení&nbsp;</span> práce > kapacita zdroje v období (kalendář zdroje × max. jednotky) · <span style='background:#ffedd5'>&nbsp;práce&nbsp;</span> · hodnoty jsou hodiny práce, podle časového rozložení uloženého v souboru</html>");
		legend.setFont(Theme.SMALL);
		legend.setBorder(BorderFactory.createEmptyBorder(4, 12, 6, 12));
		add(legend, BorderLayout.SOUTH);
	}

	private static JLabel label(String s) {
		JLabel l = new JLabel(s);
		l.setFont(Theme.BASE);
		l.setForeground(Theme.MUTED);
		return l;
	}

	/** Společné vzhledové nastavení + „ztuhnutý" boční popisek řádků u tabulky {@code t}. */
	private JScrollPane frozen(JTable t, JTable names, int[] nameWidths) {
		for (JTable x : new JTable[] { t, names }) {
			x.setFont(Theme.BASE);
			x.setRowHeight(24);
			x.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			x.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			x.getTableHeader().setReorderingAllowed(false);
			x.setShowVerticalLines(true);
			x.setGridColor(Theme.GRID);
			x.setFillsViewportHeight(true);
			x.getTableHeader().setFont(Theme.BOLD.deriveFont(12f));
		}
		// Both tables share one selection model, so clicking a name selects the same row in the
		// matrix. Both read rows through the same UsageModel.rows.
		names.setSelectionModel(t.getSelectionModel());
		names.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable tt, Object value, boolean sel, boolean foc,
					int row, int col) {
				super.getTableCellRendererComponent(tt, value, sel, false, row, col);
				setHorizontalAlignment(col == 1 ? RIGHT : LEFT);
				setFont(col == 0 ? Theme.BOLD : Theme.BASE);
				setForeground(col == 2 ? Theme.MUTED : Theme.INK);
				if (!sel) {
					setBackground(Theme.HEADER_BG);
				}
				return this;
			}
		});
		t.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable tt, Object value, boolean sel, boolean foc,
					int row, int col) {
				super.getTableCellRendererComponent(tt, value, sel, false, row, col);
				setHorizontalAlignment(RIGHT);
				// The cast assumes the table's model is a UsageModel, which holds for both tables
				// built in the constructor. The row is used as a model row because no sorter is
				// installed.
				boolean over = ((UsageModel) tt.getModel()).usage != null && ((UsageModel) tt.getModel()).isOver(row, col);
				boolean hasVal = value != null && !value.toString().isEmpty();
				setForeground(over ? Theme.OVERALLOCATED_INK : Theme.INK);
				if (sel) {
					setBackground(over ? new Color(252, 165, 165) : Theme.SELECTION);
				} else {
					setBackground(over ? Theme.OVERALLOCATED : (hasVal ? Theme.WORK_LIGHT : Theme.BG));
				}
				setFont(over ? Theme.BOLD : Theme.BASE);
				return this;
			}
		});
		names.setPreferredScrollableViewportSize(
				new Dimension(nameWidths[0] + nameWidths[1] + nameWidths[2], 0));
		JScrollPane js = new JScrollPane(t);
		js.setRowHeaderView(names);
		js.setCorner(JScrollPane.UPPER_LEFT_CORNER, names.getTableHeader());
		js.setBorder(null);
		js.getHorizontalScrollBar().setUnitIncrement(40);
		// Every structure change recreates the columns with default widths, so the widths are set
		// again here.
		t.getModel().addTableModelListener(e -> {
			// pevná šířka sloupců období; ztuhlé sloupce dostanou zadané šířky
			for (int i = 0; i < t.getColumnCount(); i++) {
				t.getColumnModel().getColumn(i).setPreferredWidth(64);
			}
			for (int i = 0; i < Math.min(3, names.getColumnCount()); i++) {
				names.getColumnModel().getColumn(i).setPreferredWidth(nameWidths[i]);
			}
		});
		return js;
	}

	/** Volá se při dvojkliku na úkol; předá se mu daný úkol. */
	public void setNavigator(Consumer<Task> nav) {
		this.navigator = nav;
	}

	/** Horní matice s vytížením zdrojů. */
	public JTable table() {
		return resTable;
	}

	public void setProject(ProjectFile project) {
		this.project = project;
		recompute();
	}

	Period period() {
		return (Period) periodBox.getSelectedItem();
	}

	void setPeriod(Period p) {
		periodBox.setSelectedItem(p);
	}

	/** Spočítaný stav. */
	Usage usage() {
		return usage;
	}

	/**
	 * Přepočítá využití zdrojů na pozadí; dosud běžící výpočet se zruší a jeho výsledek se zahodí.
	 */
	private void recompute() {
		resources.clear();
		if (worker != null) {
			// Cancelling without interrupting lets compute run to its end. Its result is then
			// dropped by the identity check in done().
			worker.cancel(false);
			worker = null;
		}
		if (project == null) {
			usage = null;
			applyFilter();
			return;
		}
		for (Resource r : project.getResources()) {
			if (r.getName() != null && !r.getName().isBlank()) {
				resources.add(r);
			}
		}
		usage = null;
		resModel.set(null, false);
		taskModel.set(null, false);
		summary.setText(Str.t("Počítám vytížení…"));
		// The background thread works only on these captured values, so later changes to the
		// project or period combo cannot mix into a running calculation.
		final ProjectFile snapshot = project; // projekt a období v okamžiku spuštění výpočtu
		final Period per = period();
		worker = new SwingWorker<Usage, Void>() {
			@Override
			protected Usage doInBackground() {
				return compute(snapshot, per);
			}

			@Override
			protected void done() {
				// A newer run or waitForCompute has replaced or cleared the worker field, so this
				// result is stale and must not overwrite usage.
				if (this != worker) {
					return; // zastaralý výsledek: mezitím přišla novější úloha
				}
				worker = null;
				try {
					usage = get();
				} catch (Exception e) {
					// On failure the models stay empty, as set before the run, and applyFilter is
					// skipped so the error message stays in the summary.
					usage = new Usage(new ArrayList<>(), new String[0]);
					ErrorLog.write(ErrorLog.describe("vytížení", e));
					summary.setText(Str.t("Vytížení se nepodařilo spočítat."));
					return;
				}
				applyFilter();
			}
		};
		worker.execute();
	}

	/** Počká na probíhající výpočet a hned aplikuje výsledek. */
	void waitForCompute() throws Exception {
		if (worker != null) {
			// This blocks the caller until the result is ready and rethrows any failure from
			// compute. Clearing worker makes the later done() of this worker return early, so it
			// cannot apply the result a second time.
			usage = worker.get();
			worker = null;
			applyFilter();
		}
	}

	private void applyFilter() {
		resModel.set(usage, onlyOver.isSelected());
		taskModel.set(null, false);
		detailTitle.setText(Str.t("Práce vybraného zdroje po úkolech"));
		if (usage == null) {
			summary.setText(" ");
			return;
		}
		int overRows = 0;
		// This counts overloaded resources over all rows, even when the filter hides some of them.
		for (int r = 0; r < usage.names.size(); r++) {
			for (int c = 0; c < usage.buckets.size(); c++) {
				if (usage.isOver(r, c)) {
					overRows++;
					break;
				}
			}
		}
		summary.setText(usage.names.size() + Str.t(" zdrojů · ") + usage.buckets.size() + Str.t(" období · ")
				+ (overRows == 0 ? Str.t("bez přetížení")
						: overRows + Str.t(" přetížených zdrojů, ") + usage.overCells + Str.t(" období")));
		if (resModel.getRowCount() > 0) {
			// Selecting the first row fires the selection listener, which fills the task table
			// below.
			resTable.setRowSelectionInterval(0, 0); // hned ukázat rozpad do úkolů
		}
	}

	/** Dole rozpad vybraného zdroje po úkolech. */
	private void showTasks() {
		int sel = resTable.getSelectedRow();
		if (usage == null || sel < 0 || sel >= resModel.getRowCount()) {
			taskModel.set(null, false);
			return;
		}
		Object k = usage.keys.get(resModel.usageRow(sel));
		// Rows of the top matrix always carry a Resource as key, as added in compute.
		if (!(k instanceof Resource r)) {
			return;
		}
		detailTitle.setText(Fmt.text(Str.t("Práce zdroje „") + r.getName()) + Str.t("“ po úkolech (dvojklik přejde na úkol)"));
		Usage t = new Usage(usage.buckets, usage.headers);
		for (ResourceAssignment a : r.getTaskAssignments()) {
			Task tk = a.getTask();
			if (tk == null || tk.getName() == null) {
				continue;
			}
			// The tasks use the same periods as the top matrix, so the columns line up.
			double[] hours = work(a, usage.buckets);
			t.names.add(Fmt.text((tk.getID() == null ? "" : tk.getID() + " · ") + tk.getName()));
			t.detail.add(Fmt.units(a.getUnits()) + (a.getStart() == null ? ""
					: ", " + Fmt.date(a.getStart()) + " – " + Fmt.date(a.getFinish())));
			t.work.add(hours);
			// A null capacity means isOver is always false for task rows.
			t.capacity.add(null); // u úkolů se kapacita nesleduje; zvýraznění zůstává jen v horní matici
			t.keys.add(tk);
		}
		taskModel.set(t, false);
	}

	/**
	 * Spočítá práci a kapacitu pojmenovaných zdrojů v obdobích pokrývajících všechna přiřazení.
	 */
	static Usage compute(ProjectFile p, Period period) {
		LocalDate min = null;
		LocalDate max = null;
		for (ResourceAssignment a : p.getResourceAssignments()) {
			if (a.getResource() == null || a.getTask() == null) {
				continue;
			}
			LocalDateTime s = a.getStart() != null ? a.getStart() : a.getTask().getStart();
			LocalDateTime f = a.getFinish() != null ? a.getFinish() : a.getTask().getFinish();
			// Dates outside 1900–2200 are skipped, so a single broken date cannot stretch the
			// range into thousands of periods.
			if (s == null || f == null || s.getYear() < 1900 || f.getYear() > 2200) {
				continue;
			}
			LocalDate sd = s.toLocalDate();
			LocalDate fd = f.toLocalDate();
			if (min == null || sd.isBefore(min)) {
				min = sd;
			}
			if (max == null || fd.isAfter(max)) {
				max = fd;
			}
		}
		if (min == null) {
			return new Usage(new ArrayList<>(), new String[0]);
		}
		// při velmi dlouhém projektu zhrubni obdobím, ať je matice zvládnutelná
		Period per = period;
		List<LocalDateTimeRange> buckets = buckets(min, max, per);
		// Coarsening example: three years by days is about 1096 periods, more than 420. By weeks
		// it is about 157.
		while (buckets.size() > MAX_BUCKETS && per != Period.MONTHS) {
			per = per == Period.DAYS ? Period.WEEKS : Period.MONTHS;
			buckets = buckets(min, max, per);
		}
		if (buckets.size() > MAX_BUCKETS) {
			// Only months can still exceed the limit, for spans over 35 years. Later periods are
			// dropped and their work is not shown.
			buckets = buckets.subList(0, MAX_BUCKETS);
		}

		String[] headers = new String[buckets.size()];
		// Month headers use the UI locale, and other periods show the day and month of the
		// period start.
		DateTimeFormatter fmt = per == Period.MONTHS
				? DateTimeFormatter.ofPattern("LLL yy", Fmt.LOCALE)
				: Fmt.DAY_MONTH;
		for (int i = 0; i < buckets.size(); i++) {
			headers[i] = fmt.format(buckets.get(i).getStart());
		}
		Usage u = new Usage(buckets, headers);

		// Kalendář projektu slouží jako náhrada, když zdroj vlastní kalendář nemá.
		// Bez kalendáře se kapacita neurčuje a přetížení se nevyhodnocuje.
		ProjectCalendar projectCal = null;
		try {
			// A failure to read the default calendar just leaves no fallback calendar.
			projectCal = p.getDefaultCalendar();
		} catch (RuntimeException ignored) {
		}
		for (Resource r : p.getResources()) {
			if (r.getName() == null || r.getName().isBlank()) {
				continue;
			}
			double[] hours;
			try {
				hours = new double[buckets.size()];
				// A resource's row is the sum over its assignments to tasks.
				for (ResourceAssignment a : r.getTaskAssignments()) {
					if (a.getTask() != null) {
						double[] w = work(a, buckets);
						for (int i = 0; i < hours.length; i++) {
							hours[i] += w[i];
						}
					}
				}
			} catch (RuntimeException e) {
				// A failure for one resource leaves its row at zeros instead of failing the whole
				// matrix.
				hours = new double[buckets.size()]; // poškozený soubor: řádek zůstane s nulami, než aby shodil celou matici
			}
			double[] cap = null;
			// kapacita se počítá jen u zdroje „práce" (nebo bez typu), ne u materiálového/nákladového
			if (r.getType() == null || r.getType() == ResourceType.WORK) {
				ProjectCalendar cal = r.getCalendar() != null ? r.getCalendar() : projectCal;
				// Max units are in percent, and a missing value counts as 100.
				double units = r.getMaxUnits() == null ? 100 : r.getMaxUnits().doubleValue();
				if (cal != null) {
					cap = new double[buckets.size()];
					for (int i = 0; i < buckets.size(); i++) {
						try {
							Duration d = cal.getWork(buckets.get(i).getStart(), buckets.get(i).getEnd(), TimeUnit.HOURS);
							// Example: a 40 h working week at 50 units gives 20 h of capacity.
							cap[i] = (d == null ? 0 : d.getDuration()) * units / 100.0;
						} catch (RuntimeException e) {
							// With zero capacity, any work in that period counts as overload.
							cap[i] = 0; // nečitelný kalendář: nulová kapacita
						}
					}
				}
				// bez kalendáře kapacitu neumíme určit – zvýrazňovat by znamenalo vymýšlet
			}
			u.names.add(Fmt.text(r.getName()));
			u.detail.add(Labels.resourceType(r.getType()) + ", " + Fmt.units(r.getMaxUnits()));
			u.work.add(hours);
			u.capacity.add(cap);
			u.keys.add(r);
			int row = u.names.size() - 1;
			for (int c = 0; c < buckets.size(); c++) {
				if (u.isOver(row, c)) {
					u.overCells++;
				}
			}
		}
		return u;
	}

	/** Hodiny přiřazení po obdobích: skutečná i zbývající časově rozložená práce v kalendáři přiřazení. */
	private static double[] work(ResourceAssignment a, List<LocalDateTimeRange> buckets) {
		double[] out = new double[buckets.size()];
		TimephasedUtility util = new TimephasedUtility();
		// getTimephasedWork holds only the remaining work, so the actual work is added to it.
		for (List<TimephasedWork> work : Arrays.asList(a.getTimephasedActualWork(), a.getTimephasedWork())) {
			double[] h = hours(util.segmentWork(a.getEffectiveCalendar(), work, TimescaleUnits.DAYS, buckets),
					buckets.size(), a.getParentFile().getProjectProperties());
			for (int i = 0; i < out.length; i++) {
				out[i] += h[i];
			}
		}
		return out;
	}

	/** Převede časově rozloženou práci na pole hodin délky {@code n}; chybějící hodnoty jsou nuly. */
	private static double[] hours(List<Duration> ds, int n, ProjectProperties pp) {
		double[] out = new double[n];
		if (ds == null) {
			return out;
		}
		// Values past n are ignored. A shorter or null list leaves the remaining periods at zero.
		for (int i = 0; i < Math.min(n, ds.size()); i++) {
			Duration d = ds.get(i);
			out[i] = d == null ? 0 : d.convertUnits(TimeUnit.HOURS, pp).getDuration();
		}
		return out;
	}

	/** Období pokrývající zdola zaokrouhlené časové rozpětí. */
	static List<LocalDateTimeRange> buckets(LocalDate min, LocalDate max, Period per) {
		List<LocalDateTimeRange> out = new ArrayList<>();
		LocalDate d = switch (per) {
			case DAYS -> min;
			// Weeks start on Monday. For example, a minimum date on a Wednesday starts the first
			// period two days earlier.
			case WEEKS -> min.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			default -> min.withDayOfMonth(1);
		};
		int guard = 0; // pojistka proti nekonečné smyčce
		// The guard stops the loop after 100,000 periods whatever the dates are.
		while (!d.isAfter(max) && guard++ < 100_000) {
			LocalDate next = per == Period.DAYS ? d.plusDays(1) : (per == Period.WEEKS ? d.plusWeeks(1) : d.plusMonths(1));
			// Each period ends exactly where the next begins, and the last one contains max.
			out.add(new LocalDateTimeRange(d.atStartOfDay(), next.atStartOfDay()));
			d = next;
		}
		return out;
	}
}
