/*
 * Shows the task chosen elsewhere in four tabs: an HTML summary grid, a table of resource
 * assignments, a table of predecessor and successor links, and plain notes. Callers set the
 * project (for the currency symbol), the column set (extra baselines and custom fields), a
 * navigator and a subproject opener, then call show with a row or with null. Each show call first
 * empties both tables and the list of linked tasks, then refills them. The link list stays aligned
 * row for row with the link table, and a double click relies on that to hand the right task to the
 * navigator.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.time.LocalDateTime;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.mpxj.ProjectFile;
import org.mpxj.Relation;
import org.mpxj.ResourceAssignment;
import org.mpxj.Task;

/** Detaily vybraného úkolu. */
public final class DetailsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JTabbedPane tabs = new JTabbedPane();
	private final JEditorPane general = new JEditorPane("text/html", "");
	/**
	 * Each row added in show must give these eight values in this order.
	 */
	private final DefaultTableModel assignModel = Ui.readOnlyModel(Str.t("Zdroj"), Str.t("Typ"), Str.t("Jednotky"), Str.t("Práce"), Str.t("Zahájení"), Str.t("Dokončení"), Str.t("% práce"), Str.t("Náklady"));
	/**
	 * Rows here run parallel to linkTasks: row i of the model belongs to entry i of the list.
	 */
	private final DefaultTableModel linkModel = Ui.readOnlyModel(Str.t("Směr"), Str.t("ID"), Str.t("Název úkolu"), Str.t("Typ vazby"), Str.t("Prodleva"), Str.t("Zahájení"), Str.t("Dokončení"));
	private final JTable assignTable = new JTable(assignModel);
	private final JTable linkTable = new JTable(linkModel);
	private final JTextArea notes = new JTextArea();

	/** Volá se po dvojkliku v tabulce vazeb s navázaným úkolem. */
	private java.util.function.Consumer<Task> navigator;
	/** U každé vazby držíme i samotný úkol, abychom ho uměli předat dál. */
	private final java.util.List<Task> linkTasks = new java.util.ArrayList<>();

	/** Navigátor vazeb — dostane úkol z řádku, na který uživatel dvakrát klikl. */
	public void setNavigator(java.util.function.Consumer<Task> nav)
	{
		// While this is null, the double-click handler does nothing.
		this.navigator = nav;
	}

	/**
	 * Read by show when it formats costs, so setProject should come before show; a null project
	 * resets it to an empty symbol.
	 */
	private String currency = "";
	/** Převezme symbol měny z vlastností projektu. */
	public void setProject(ProjectFile file)
	{
		currency = file == null ? "" : Fmt.text(file.getProjectProperties().getCurrencySymbol());
	}

	/** Sloupce pro další základní plány a vlastní pole. */
	private Columns columns;

	public void setColumns(Columns columns)
	{
		// May stay null, and then show leaves out both the extra-baseline rows and the
		// custom-field table.
		this.columns = columns;
	}

	/** Záložky panelu. */
	public JTabbedPane tabs()
	{
		return tabs;
	}

	/** Dostane cestu k podprojektu z odkazu v záložce Obecné. */
	private java.util.function.Consumer<String> subprojectOpener;

	public void setSubprojectOpener(java.util.function.Consumer<String> opener)
	{
		// Until this is set, clicks on the subproject link are ignored.
		this.subprojectOpener = opener;
	}

	public DetailsPanel()
	{
		super(new BorderLayout());

		general.setEditable(false);
		general.setFont(Theme.BASE);
		// odkaz v poli Podprojekt předá cestu k souboru podprojektu
		general.addHyperlinkListener(e ->
		{
			// Only activated events count, so hovering does nothing; for example, a link whose
			// description is subproject:sub.mpp hands sub.mpp to the opener.
			if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED
				&& subprojectOpener != null && e.getDescription() != null
				&& e.getDescription().startsWith("subproject:"))
				{
					subprojectOpener.accept(e.getDescription().substring("subproject:".length()));
				}
		});
		// Makes the HTML pane render with the component's own font (Theme.BASE) instead of the
		// default HTML font.
		general.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		general.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

		notes.setEditable(false);
		notes.setLineWrap(true);
		notes.setWrapStyleWord(true);
		notes.setFont(Theme.BASE);
		notes.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

		for (JTable t : new JTable[]
		{ assignTable, linkTable })
		{
			Ui.styleTable(t);
			// Without sorting, the view row index equals the model row index, which the
			// double-click handler uses directly as an index into linkTasks.
			t.setAutoCreateRowSorter(false);
		}

		// Dvojklik na vazbu skočí na navázaný úkol.
		linkTable.addMouseListener(new java.awt.event.MouseAdapter()
		{
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				if (e.getClickCount() == 2 && navigator != null)
				{
					int row = linkTable.getSelectedRow();
					// Guards against no selection (-1) and against a row with no matching entry in
					// linkTasks.
					if (row >= 0 && row < linkTasks.size())
						navigator.accept(linkTasks.get(row));
				}
			}
		});
		tabs.setFont(Theme.BASE);
		// show changes titles by index 1 to 3, so this tab order must stay fixed.
		tabs.addTab(Str.t("Obecné"), new JScrollPane(general));
		tabs.addTab(Str.t("Zdroje"), new JScrollPane(assignTable));
		tabs.addTab(Str.t("Vazby"), new JScrollPane(linkTable));
		tabs.addTab(Str.t("Poznámky"), new JScrollPane(notes));
		add(tabs, BorderLayout.CENTER);

		// Starts in the empty state, with the hint text and titles without counts.
		show(null);
	}

	public void show(TaskTree.Row row)
	{
		// Clearing comes first, so the null branch also leaves empty tables and an empty link
		// list.
		assignModel.setRowCount(0);
		linkModel.setRowCount(0);
		linkTasks.clear();
		if (row == null)
		{
			general.setText("<html><body style='" + Theme.HTML_MUTED + "'>" + Str.t("Vyberte úkol v tabulce nebo v diagramu. Souhrnné úkoly sbalíte a rozbalíte kliknutím na šipku, ") + Str.t("dvojklikem nebo mezerníkem.</body></html>"));
			notes.setText("");
			tabs.setTitleAt(1, Str.t("Zdroje"));
			tabs.setTitleAt(2, Str.t("Vazby"));
			tabs.setTitleAt(3, Str.t("Poznámky"));
			return;
		}
		Task t = row.task;

		StringBuilder h = new StringBuilder();
		h.append("<html><body style='" + Theme.HTML_BODY + "'>");
		h.append("<div style='font-size:12pt;font-weight:bold;margin-bottom:4px'>");
		// The ID prefix appears only when the task has one; for example, ID 12 named Design gives
		// "12 · Design".
		h.append(t.getID() == null ? "" : t.getID() + " · ");
		// The name is escaped because it goes straight into the HTML, not through cell.
		h.append(Fmt.html(Fmt.text(t.getName())));
		h.append("</div>");

		// Each row holds four label/value pairs, so the grid is eight cells wide.
		h.append("<table cellspacing='0' cellpadding='2'>");
		h.append("<tr>");
		cell(h, Str.t("Typ"), Labels.taskKind(row));
		cell(h, Str.t("WBS"), Fmt.orDash(t.getWBS()));
		cell(h, Str.t("Osnova"), Fmt.orDash(t.getOutlineNumber()));
		cell(h, Str.t("Jedinečné ID"), Fmt.text(t.getUniqueID()));
		h.append("</tr><tr>");
		cell(h, Str.t("Zahájení"), Fmt.dateTime(t.getStart()));
		cell(h, Str.t("Dokončení"), Fmt.dateTime(t.getFinish()));
		cell(h, Str.t("Trvání"), Fmt.duration(t.getDuration()));
		cell(h, Str.t("Dokončeno"), Fmt.percent(t.getPercentageComplete()));
		h.append("</tr><tr>");
		cell(h, Str.t("Skutečné zahájení"), Fmt.date(t.getActualStart()));
		cell(h, Str.t("Skutečné dokončení"), Fmt.date(t.getActualFinish()));
		cell(h, Str.t("Práce"), Fmt.duration(t.getWork()));
		cell(h, Str.t("Práce dokončena"), Fmt.percent(t.getPercentageWorkComplete()));
		h.append("</tr><tr>");
		// A missing baseline start gives a dash; otherwise the cell shows start – finish.
		cell(h, Str.t("Základní plán"), t.getBaselineStart() == null ? "—" : Fmt.date(t.getBaselineStart()) + " – " + Fmt.date(t.getBaselineFinish()));
		cell(h, Str.t("Trvání (zákl. plán)"), Fmt.duration(t.getBaselineDuration()));
		cell(h, Str.t("Náklady"), Fmt.money(t.getCost(), currency));
		cell(h, Str.t("Termín (deadline)"), Fmt.date(t.getDeadline()));
		h.append("</tr><tr>");
		// The constraint date is added in parentheses only when the task has one.
		cell(h, Str.t("Omezení"), Labels.constraint(t.getConstraintType()) + (t.getConstraintDate() == null ? "" : " (" + Fmt.date(t.getConstraintDate()) + ")"));
		cell(h, Str.t("Celková rezerva"), Fmt.duration(t.getTotalSlack()));
		cell(h, Str.t("Volná rezerva"), Fmt.duration(t.getFreeSlack()));
		cell(h, Str.t("Kritický"), Fmt.yesNo(t.getCritical()));
		h.append("</tr><tr>");
		cell(h, Str.t("Priorita"), Labels.priority(t.getPriority()));
		cell(h, Str.t("Kalendář"), t.getCalendar() == null ? "—" : Fmt.orDash(t.getCalendar().getName()));
		cell(h, Str.t("Předchůdci"), Fmt.orDash(Fmt.predecessors(t)));
		cell(h, Str.t("Následníci"), Fmt.orDash(Fmt.successors(t)));
		h.append("</tr>");
		if (t.getHyperlink() != null || t.getContact() != null)
		{
			h.append("<tr>");
			cell(h, Str.t("Odkaz"), Fmt.orDash(t.getHyperlink()));
			cell(h, Str.t("Kontakt"), Fmt.orDash(t.getContact()));
			h.append("</tr>");
		}
		// The value spans seven columns next to the label cell, filling the eight-cell grid; the
		// subproject: href is caught by the hyperlink listener set up in the constructor.
		if (t.getSubprojectFile() != null && !t.getSubprojectFile().isBlank())
			h.append("<tr><td style='color:" + Theme.MUTED_HEX + ";padding-right:4px'>" + Str.t("Podprojekt:") + "</td><td colspan='7'><b>").append(Fmt.html(t.getSubprojectFile())).append("</b> &nbsp; <a href='subproject:").append(Fmt.html(t.getSubprojectFile())).append("'>" + Str.t("otevřít v novém okně") + "</a>").append(t.getSubprojectReadOnly() ? " <span style='color:" + Theme.MUTED_HEX + "'>" + Str.t("(jen pro čtení)") + "</span>" : "").append("</td></tr>");

		// další základní plány (kromě nultého), po dvou na řádek
		if (columns != null && columns.baselines().size() > 1)
		{
			// A separate builder keeps the table untouched when no extra baseline has dates. Two
			// cells per baseline make two baselines per row. For example, with baselines 0, 1, 2
			// and 3, where 2 has no dates: 0 is skipped, 1 opens a row, 2 is skipped, 3 joins the
			// same row, and the closing tag is added after the loop.
			StringBuilder bl = new StringBuilder();
			int n = 0;
			for (int num : columns.baselines())
			{
				if (num == 0)
					continue;
				LocalDateTime s = Columns.baselineStart(t, num);
				LocalDateTime f = Columns.baselineFinish(t, num);
				if (s == null && f == null)
					continue;
				if (n % 2 == 0)
					bl.append(n == 0 ? "<tr>" : "</tr><tr>");
				cell(bl, Columns.baselineName(num), Fmt.date(s) + " – " + Fmt.date(f) + " (" + Fmt.duration(Columns.baselineDuration(t, num)) + ")");
				cell(bl, Str.t("Práce / náklady (ZP ") + num + ")", Fmt.duration(Columns.baselineWork(t, num)) + " / " + Fmt.money(Columns.baselineCost(t, num), currency));
				n++;
			}
			if (n > 0)
				h.append(bl).append("</tr>");
		}

		h.append("</table>");

		// vlastní sloupce s neprázdnou hodnotou, po čtyřech na řádek
		if (columns != null && !columns.custom().isEmpty())
		{
			// Fields with an empty text are skipped, and a new row starts every four values; six
			// filled fields give a row of four and a row of two. The heading and table are added
			// only when n is above zero.
			StringBuilder cv = new StringBuilder();
			int n = 0;
			for (Columns.Column c : columns.custom())
			{
				String v = columns.text(c, row);
				if (v.isEmpty())
					continue;
				if (n % 4 == 0)
					cv.append(n == 0 ? "<tr>" : "</tr><tr>");
				cell(cv, c.title, v);
				n++;
			}
			if (n > 0)
				h.append("<div style='color:" + Theme.MUTED_HEX + ";margin-top:6px'>" + Str.t("Vlastní pole") + "</div>").append("<table cellspacing='0' cellpadding='2'>").append(cv).append("</tr></table>");
		}
		h.append("</body></html>");

		general.setText(h.toString());
		// Moving the caret to the start scrolls the pane back to the top after the text is
		// replaced.
		general.setCaretPosition(0);

		// Only assignments with a resource are counted and listed, so the tab count matches the
		// table rows.
		int na = 0;
		for (ResourceAssignment a : t.getResourceAssignments())
		{
			if (a.getResource() == null)
				continue;
			na++;
			assignModel.addRow(new Object[]
			{ Fmt.text(a.getResource().getName()), Labels.resourceType(a.getResource().getType()), Fmt.units(a.getUnits()), Fmt.duration(a.getWork()), Fmt.date(a.getStart()), Fmt.date(a.getFinish()), Fmt.percent(a.getPercentageWorkComplete()), Fmt.money(a.getCost(), currency) });
		}

		// nl counts predecessors and then successors, in the same order their rows and linkTasks
		// entries are added.
		int nl = 0;
		for (Relation r : t.getPredecessors())
		{
			// A link without its task still gets a row, with "?" and blanks, and a null entry in
			// linkTasks so the indices stay aligned.
			Task other = r.getPredecessorTask();
			nl++;
			linkTasks.add(other);
			linkModel.addRow(new Object[]
			{ Str.t("Předchůdce"), other == null ? "?" : Fmt.text(other.getID()), other == null ? "" : Fmt.text(other.getName()), Fmt.relationType(r.getType()) + " – " + Fmt.relationTypeLong(r.getType()), lag(r), other == null ? "" : Fmt.date(other.getStart()), other == null ? "" : Fmt.date(other.getFinish()) });
		}
		for (Relation r : t.getSuccessors())
		{
			Task other = r.getSuccessorTask();
			nl++;
			linkTasks.add(other);
			linkModel.addRow(new Object[]
			{ Str.t("Následník"), other == null ? "?" : Fmt.text(other.getID()), other == null ? "" : Fmt.text(other.getName()), Fmt.relationType(r.getType()) + " – " + Fmt.relationTypeLong(r.getType()), lag(r), other == null ? "" : Fmt.date(other.getStart()), other == null ? "" : Fmt.date(other.getFinish()) });
		}

		// Whitespace-only notes count as empty, so the title gets no marker.
		String ntext = Fmt.text(t.getNotes()).strip();
		notes.setText(ntext);
		notes.setCaretPosition(0);

		// A non-zero count is appended to the title, for example "Zdroje (3)".
		tabs.setTitleAt(1, na == 0 ? Str.t("Zdroje") : Str.t("Zdroje") + " (" + na + ")");
		tabs.setTitleAt(2, nl == 0 ? Str.t("Vazby") : Str.t("Vazby") + " (" + nl + ")");
		tabs.setTitleAt(3, ntext.isEmpty() ? Str.t("Poznámky") : Str.t("Poznámky ●"));
	}

	private static String lag(Relation r)
	{
		// A missing lag, or one whose size is below 1e-9, shows a dash; negative lags still pass
		// this test and are formatted.
		if (r.getLag() == null || Math.abs(r.getLag().getDuration()) < 1e-9)
			return "—";
		return Fmt.duration(r.getLag());
	}

	private static void cell(StringBuilder h, String label, String value)
	{
		// Adds one label cell and one value cell; only the value goes through Fmt.html.
		h.append("<td style='color:" + Theme.MUTED_HEX + ";padding-right:4px'>").append(label).append(":</td>").append("<td style='padding-right:18px'><b>").append(Fmt.html(value)).append("</b></td>");
	}
}
