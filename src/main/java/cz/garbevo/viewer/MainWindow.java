/*
 * Main window of a read-only viewer for project schedules that MPXJ loads into a ProjectFile. A
 * file is parsed on a SwingWorker, and apply() then hands the result to a TaskTree, the task
 * table, the Gantt chart and each tab panel. The TaskTree is the shared state: search, filter box,
 * extended filter, outline level, sort order and collapse toggles all change the tree first and
 * then call refresh(), which rebuilds the table, restores the selection and tells the chart. The
 * suppressEvents flag lets code set combo boxes and the search field without their listeners
 * filtering again. Column layout, window bounds, recent files and display choices are kept in one
 * per-user Preferences node that every window shares, and open windows are tracked in the static
 * WINDOWS list.
 */
package cz.garbevo.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.mpxj.ProjectFile;
import org.mpxj.ProjectProperties;
import org.mpxj.Task;

/**
 * Each instance is a separate window with its own tree, table and panels. Only the static WINDOWS
 * list, the restarting flag and the Preferences node are shared between instances.
 */
public final class MainWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    public static final String APP_NAME = "M3K Project View";
    /**
     * Shown in the toolbar inside an html wrapper, so the middle character can be coloured while
     * the plain APP_NAME is used for the frame title.
     */
    static final String APP_NAME_HTML = "<b>M<span style='color:#FF790A'>3</span>K</b> Project View";
    public static final String VERSION = "0.4.0";
    public static final String AUTHOR = "vendor.example";

    /**
     * Each window adds itself in its constructor and removes itself in windowClosed. The Window
     * menu, the Quit action and updateRecentMenu iterate over it, and an empty list ends the
     * process.
     */
    static final List<MainWindow> WINDOWS = new ArrayList<>();

    /**
     * This class only reads the flag, in windowClosed, where a true value stops the last closing
     * window from calling System.exit.
     */
    static boolean restarting;


    final TaskTree tree = new TaskTree();
    final Columns columns = new Columns();
    /**
     * The model takes its rows from tree and its cell text from columns, so both must describe the
     * same loaded project. A model column index maps back to a Columns.Column through
     * model.columnAt.
     */
    final TaskTableModel model = new TaskTableModel(tree, columns);
    final JTable table = new JTable(model);
    /**
     * sortBy cycles these two fields: a new column starts ascending, a second click on it sorts
     * descending, and a third click sets sortColumn to null, which restores file order.
     */
    Columns.Column sortColumn;
    boolean sortAscending = true;
    /** The selected row, kept by the selection listener so that refresh() knows it after the tree has changed. */
    private TaskTree.Row lastSelected;
    /**
     * The chart gets the tree and the table so that its bar rows line up one-to-one with the
     * table's visible rows.
     */
    final GanttPanel gantt = new GanttPanel(tree, table);
    final DetailsPanel details = new DetailsPanel();
    final ResourcePanel resources = new ResourcePanel();
    final ResourceUsagePanel usage = new ResourceUsagePanel();
    final CalendarPanel calendars = new CalendarPanel();
    final TimelinePanel timeline = new TimelinePanel();
    final ProjectInfoPanel info = new ProjectInfoPanel();


    final JTextField search = new JTextField(18);
    final JComboBox<TaskTree.Filter> filterBox = new JComboBox<>(TaskTree.Filter.values());
    final JButton extraFilterButton = new JButton(Str.t("Filtr…"));
    /**
     * Null means no extended filter. applyExtraFilter and applyView store null for an empty filter
     * too, so a non-null value always filters something.
     */
    TaskFilter extraFilter;
    /**
     * Index 0 expands all levels and index n expands the outline down to level n. updateLevelBox
     * refills it for each loaded file.
     */
    final JComboBox<String> levelBox = new JComboBox<>();
    final JComboBox<GanttPanel.Zoom> zoomBox = new JComboBox<>(GanttPanel.Zoom.values());
    final JCheckBox linksBox = new JCheckBox(Str.t("Vazby"), true);
    final JCheckBox baselineBox = new JCheckBox(Str.t("Základní plán"), false);
    /**
     * Item i corresponds to columns.baselines().get(i). It is hidden unless the file has more than
     * one baseline.
     */
    final JComboBox<String> baselineSel = new JComboBox<>();
    final JCheckBox labelsBox = new JCheckBox(Str.t("Popisky"), true);
    final JCheckBox slackBox = new JCheckBox(Str.t("Rezerva"), false);
    final JLabel status = new JLabel(Str.t("Otevřete soubor Microsoft Project (Ctrl+O) nebo jej přetáhněte do okna."));
    final JLabel stats = new JLabel(" ");
    final JLabel titleLabel = new JLabel(Str.t("Žádný otevřený soubor"));

    final JTabbedPane tabs = new JTabbedPane();
    final JMenu recentMenu = new JMenu(Str.t("Nedávné soubory"));
    final JMenu windowMenu = new JMenu(Str.t("Okno"));
    /**
     * Shown on the "start" card of center until apply() switches the card to "main". Its open and
     * choose callbacks are this window's own methods.
     */
    final StartPanel start = new StartPanel(this::open, this::chooseFile);
    final JPanel center = new JPanel(new java.awt.CardLayout());

    final JScrollPane tableScroll;
    final JSplitPane mainSplit;
    final JSplitPane verticalSplit;

    /**
     * One node serves every window. Keys used here include columns, autoFitColumns, lastDir, the
     * window bounds, divider, barColorColumn and lang, so the window that saves last decides what
     * the next start sees.
     */
    final Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
    final RecentFiles recent = new RecentFiles(prefs);
    final Exports exports = new Exports(this);

    ProjectFile project;
    Path currentPath;
    /**
     * True while a SwingWorker is parsing a file. load, chooseFile, the drop handler and
     * checkFileChanged all do nothing while it is set, so at most one load runs per window.
     */
    boolean loading;
    /**
     * Read once at construction. It is switched off when the user drags a column border or applies
     * a saved view, and switched on from the column chooser.
     */
    private boolean autoFitWidths = prefs.getBoolean("autoFitColumns", true);

    /**
     * Null means bars keep the default critical-path colours. Otherwise it holds the colour-by
     * column and its legend, and it is passed to the chart.
     */
    private BarColors barColors;
    /**
     * Set around code that changes the search field or combo boxes, so that their listeners skip
     * filtering and refreshing. The caller then updates the tree itself.
     */
    private boolean suppressEvents;

    /**
     * Builds and wires the whole frame and registers it in WINDOWS. The window is not made visible
     * here; newWindow, for example, shows it after sizing it.
     */
    public MainWindow() {
        super(APP_NAME);
        // Closing one window must not end the others. Whether the process exits is decided in
        // windowClosed.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setIconImages(Icons.appImages());
        setMinimumSize(new Dimension(900, 600));
        WINDOWS.add(this);

        table.setFont(Theme.BASE);
        table.setRowHeight(Theme.ROW);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With auto-resize off, each column keeps its own width and the table can be wider than
        // its viewport, which is why the horizontal scrollbar is always shown below.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setShowVerticalLines(false);
        table.setGridColor(Theme.GRID);
        table.setFillsViewportHeight(false);
        // A one-pixel vertical gap with vertical lines turned off draws only horizontal row
        // separators in the grid colour.
        table.setIntercellSpacing(new Dimension(0, 1));
        table.getTableHeader().setReorderingAllowed(true);
        table.getTableHeader().setPreferredSize(new Dimension(0, Theme.HEADER));
        table.getTableHeader().setFont(Theme.BOLD.deriveFont(12f));
        table.getTableHeader().setToolTipText(Str.t("Kliknutí řadí (vzestupně / sestupně / podle souboru), pravé tlačítko vybírá sloupce, tažením se mění pořadí a šířka."));
        table.setSelectionBackground(Theme.SELECTION);
        table.setSelectionForeground(Theme.INK);

        // The details panel formats fields with the same Columns instance, so custom fields of the
        // loaded file appear there as well.
        details.setColumns(columns);

        // Applies the saved layout, or the defaults on first run, before the listeners are
        // installed.
        applyColumns(loadColumnSetting());
        // Only margin changes matter here. The header reports a resizing column only while the
        // user drags a border, so a manual resize switches auto-fit off and stores that choice,
        // while widths set by code leave it on.
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) {
                if (table.getTableHeader().getResizingColumn() != null) setAutoFitWidths(false);
            }
            @Override public void columnAdded(TableColumnModelEvent e) { }
            @Override public void columnRemoved(TableColumnModelEvent e) { }
            @Override public void columnMoved(TableColumnModelEvent e) { }
            @Override public void columnSelectionChanged(ListSelectionEvent e) { }
        });
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Right-button clicks are handled by the popup-trigger checks in mousePressed and
                // mouseReleased, so they never sort.
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) return;
                int viewIndex = table.getTableHeader().columnAtPoint(e.getPoint());
                // Clicks outside a column, double clicks and the click that ends a column drag are
                // ignored, so reordering columns does not also change the sort.
                if (viewIndex < 0 || e.getClickCount() != 1
                        || table.getTableHeader().getDraggedColumn() != null) return;
                // The view index is converted to a model index because the user can reorder
                // columns in the header.
                sortBy(model.columnAt(table.convertColumnIndexToModel(viewIndex)));
            }
            @Override public void mousePressed(MouseEvent e) {
                // Popup triggers are checked on both press and release because platforms differ in
                // which of the two events carries the trigger.
                if (e.isPopupTrigger()) showColumnChooser(e.getX(), e.getY());
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) showColumnChooser(e.getX(), e.getY());
            }
        });

        table.getSelectionModel().addListSelectionListener(e -> {
            // The lead index can point at a row that a Ctrl-click has just deselected, in which
            // case the first selected row is used instead. No selection gives -1, so lastSelected
            // becomes null.
            int row = table.getSelectionModel().getLeadSelectionIndex();
            if (!table.isRowSelected(row)) row = table.getSelectedRow();
            // Kept while the mouse is still down too, so a click on an expander keeps its row.
            lastSelected = row >= 0 && row < tree.visible().size() ? tree.visible().get(row) : null;
            // While a drag selection is still adjusting, only lastSelected is updated. The details
            // panel, status line and chart wait for the final event.
            if (e.getValueIsAdjusting()) return;
            details.show(lastSelected);
            updateSelectionStatus();
            gantt.getChart().repaint();
        });

        table.addMouseListener(new MouseAdapter() {
            // Hit-tests the expander glyph of summary rows in the Name column. The renderer draws
            // it at 6 + depth*16 pixels from the cell's left edge, and the 18-pixel target starts
            // 2 pixels before that; at depth 2 a press between 36 and 54 pixels into the cell
            // toggles the row.
            @Override public void mousePressed(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int viewCol = table.columnAtPoint(e.getPoint());
                if (row < 0 || row >= tree.visible().size()) return;
                TaskTree.Row r = tree.visible().get(row);
                if (viewCol < 0 || model.columnAt(table.convertColumnIndexToModel(viewCol)) != Columns.NAME
                        || !r.isSummary() || e.getClickCount() != 1) return;
                Rectangle cell = table.getCellRect(row, viewCol, false);
                int toggleX = cell.x + 4 + r.depth * 16;
                if (e.getX() >= toggleX && e.getX() <= toggleX + 18) toggle(r);
            }
            // A double click anywhere on a row toggles it. toggle ignores rows that are not
            // summaries.
            @Override public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && row < tree.visible().size()) {
                    toggle(tree.visible().get(row));
                }
            }
        });

        // Ctrl+C copies the selected rows, or all visible rows when nothing is selected, in the
        // same tab-separated form as the menu item.
        Ui.bindKey(table, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copyRows", this::copySelection);
        // Space toggles the selected summary row. Keypad and main-row plus and minus expand or
        // collapse it, and each acts on the first selected row through selectedRow().
        Ui.bindKey(table, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle",
                () -> selectedRow().ifPresent(this::toggle));
        Ui.bindKey(table, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "expand",
                () -> selectedRow().ifPresent(r -> setCollapsed(r, false)));
        Ui.bindKey(table, KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "expand2",
                () -> selectedRow().ifPresent(r -> setCollapsed(r, false)));
        Ui.bindKey(table, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "collapse",
                () -> selectedRow().ifPresent(r -> setCollapsed(r, true)));
        Ui.bindKey(table, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "collapse2",
                () -> selectedRow().ifPresent(r -> setCollapsed(r, true)));

        // The table's own vertical bar is never shown. Its vertical position is driven by the
        // scrollbar model shared with the chart, set just below.
        tableScroll = new JScrollPane(table);
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        tableScroll.setBorder(null);
        // Unit increment of 40 pixels per horizontal scroll step, so the wide table does not creep
        // one pixel at a time.
        tableScroll.getHorizontalScrollBar().setUnitIncrement(40);

        // The chart scrolls vertically together with the table.
        gantt.getScrollPane().getVerticalScrollBar().setModel(tableScroll.getVerticalScrollBar().getModel());
        // When the chart collapses or expands rows itself, the table is rebuilt through the same
        // refresh path as table-side changes.
        gantt.setRowsChangedCallback(this::refresh);
        // The chart reports its current zoom. Null stands for a zoom that matches no preset and is
        // shown as an empty selection, and suppressEvents stops the combo box listener from
        // sending the value back to gantt.setZoom.
        gantt.setZoomListener(z -> {
            suppressEvents = true;
            try {
                if (z == null) zoomBox.setSelectedIndex(-1); else zoomBox.setSelectedItem(z);
            } finally { suppressEvents = false; }
        });

        // Table on the left and chart on the right. A resize weight of 0.45 gives the table 45
        // percent of any extra width; restoreWindowState may replace the 720-pixel start position
        // with the saved divider.
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tableScroll, gantt);
        mainSplit.setResizeWeight(0.45);
        mainSplit.setDividerLocation(720);
        mainSplit.setBorder(null);
        mainSplit.setContinuousLayout(true);

        details.setPreferredSize(new Dimension(100, 210));
        details.setMinimumSize(new Dimension(100, 80));
        // Details sit below the table and chart and get 22 percent of extra height (weight 0.78
        // for the upper part), with an 80-pixel minimum.
        verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainSplit, details);
        verticalSplit.setResizeWeight(0.78);
        verticalSplit.setBorder(null);
        verticalSplit.setContinuousLayout(true);

        // Task links in the details, resource, usage and timeline panels all lead to goToTask,
        // which switches to the Gantt tab and selects the task there.
        details.setNavigator(this::goToTask);
        details.setSubprojectOpener(this::openSubproject);
        resources.setNavigator(this::goToTask);
        usage.setNavigator(this::goToTask);
        timeline.setNavigator(this::goToTask);
        // The timeline exports its own image through the shared PNG saver, with a file name suffix
        // of its own.
        timeline.setExporter(img -> exports.savePng(img, "-casova-osa", Str.t("Uložit časovou osu jako PNG")));

        tabs.setFont(Theme.BASE);
        // Tab index 0 must stay the Gantt view. Search, goToTask and selectTasks select index 0 to
        // show the table.
        tabs.addTab(Str.t("Ganttův diagram"), verticalSplit);
        tabs.addTab(Str.t("Časová osa"), timeline);
        tabs.addTab(Str.t("Zdroje"), resources);
        tabs.addTab(Str.t("Vytížení"), usage);
        tabs.addTab(Str.t("Kalendáře"), calendars);
        tabs.addTab(Str.t("Projekt"), info);

        setJMenuBar(buildMenu());
        add(buildToolbar(), BorderLayout.NORTH);
        center.add(start, "start");
        center.add(tabs, "main");
        add(center, BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);
        // The same handler is set on each component a file may be dropped onto, because a drop is
        // offered to the component under the pointer.
        installDropHandler(getRootPane(), table, gantt.getChart(), gantt.getHeader(),
                resources.table(), usage.table(), usage, calendars, calendars.calendarList(),
                timeline, details, info, tabs, start);

        addWindowListener(new WindowAdapter() {
            // Each time the window is activated, the disk file is checked for changes since it was
            // loaded.
            @Override public void windowActivated(WindowEvent e) { checkFileChanged(); }
            // Window state is saved on a user close. The Close and Quit menu actions call
            // saveWindowState themselves because dispose() does not send windowClosing.
            @Override public void windowClosing(WindowEvent e) { saveWindowState(); }
            @Override public void windowClosed(WindowEvent e) {
                WINDOWS.remove(MainWindow.this);
                // The process ends when its last window closes, unless a restart is in progress.
                if (WINDOWS.isEmpty() && !restarting) System.exit(0);
            }
        });
        // Runs after the split panes exist, since restoring also sets the main divider location.
        restoreWindowState();
        updateLevelBox();
        updateRecentMenu();
        updateStats();
    }


    /**
     * Builds the menu bar. Submenus whose entries depend on prefs, the loaded file or the open
     * windows (saved filters, saved views, bar colouring, window list) are cleared and rebuilt by
     * a MenuListener each time they open.
     */
    private JMenuBar buildMenu() {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu(Str.t("Soubor"));
        file.setMnemonic('S');
        file.add(Ui.item(Str.t("Otevřít…"), KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), this::chooseFile));
        // Opens a fresh window and runs the file chooser there, so the file loads into that window
        // and this one keeps its project.
        file.add(Ui.item(Str.t("Otevřít v novém okně…"), KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), () -> newWindow().chooseFile()));
        file.add(Ui.item(Str.t("Nové okno"), KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), this::newWindow));
        file.add(recentMenu);
        file.add(Ui.item(Str.t("Znovu načíst"), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), this::reload));
        // State is saved before dispose, since dispose alone does not fire windowClosing.
        file.add(Ui.item(Str.t("Zavřít okno"), KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK), () -> { saveWindowState(); dispose(); }));
        file.addSeparator();
        file.add(Ui.item(Str.t("Kopírovat vybrané řádky"), KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), this::copySelection));
        file.add(Ui.item(Str.t("Exportovat zobrazené úkoly do CSV…"), KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), exports::exportCsv));
        file.add(Ui.item(Str.t("Exportovat do Excelu (XLSX)…"), null, exports::exportXlsx));
        file.add(Ui.item(Str.t("Uložit Ganttův diagram jako PNG…"), KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), exports::exportPng));
        file.add(Ui.item(Str.t("Uložit jako PDF…"), KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), exports::exportPdf));
        file.add(Ui.item(Str.t("Tisk…"), KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK), exports::printChart));
        file.addSeparator();
        // Quit saves the state of this window only, then disposes every window. It iterates over a
        // copy because each window's windowClosed removes it from WINDOWS.
        file.add(Ui.item(Str.t("Konec"), KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK), () -> {
            saveWindowState();
            for (MainWindow w : new ArrayList<>(WINDOWS)) w.dispose();
            System.exit(0);
        }));
        bar.add(file);

        JMenu view = new JMenu(Str.t("Zobrazit"));
        view.setMnemonic('Z');
        view.add(Ui.item(Str.t("Hledat"), KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), () -> {
            tabs.setSelectedIndex(0); search.requestFocusInWindow(); search.selectAll();
        }));
        // The modifier masks are distinct bits, so adding them gives the same value as OR-ing
        // them.
        view.add(Ui.item(Str.t("Rozbalit vše"), KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK),
                () -> { tree.expandAll(); refresh(); }));
        view.add(Ui.item(Str.t("Sbalit vše"), KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK),
                () -> { tree.collapseAll(); refresh(); }));
        view.add(Ui.item(Str.t("Rozšířený filtr…"), KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK),
                this::showFilterDialog));
        JMenu savedFilters = new JMenu(Str.t("Uložené filtry"));
        savedFilters.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                savedFilters.removeAll();
                // Read again from prefs on every opening, so filters saved in the filter dialog
                // appear without a restart.
                List<TaskFilter> list = FilterDialog.savedFilters(prefs);
                if (list.isEmpty()) {
                    JMenuItem none = new JMenuItem(Str.t("(žádné – uložte filtr v dialogu Rozšířený filtr)")); none.setEnabled(false);
                    savedFilters.add(none);
                }
                for (TaskFilter f : list) {
                    // Each item shows the filter's name and its description and applies it through
                    // applyExtraFilter, which also refreshes the table.
                    savedFilters.add(Ui.item(f.name() + "   —   " + f.describe(), null, () -> applyExtraFilter(f)));
                }
                savedFilters.addSeparator();
                savedFilters.add(Ui.item(Str.t("Zrušit rozšířený filtr"), null, () -> applyExtraFilter(null)));
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        view.add(savedFilters);
        JMenu views = new JMenu(Str.t("Uložené pohledy"));
        views.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                views.removeAll();
                List<SavedView> list = SavedView.load(prefs);
                if (list.isEmpty()) {
                    JMenuItem none = new JMenuItem(Str.t("(žádné – uložte současné zobrazení níže)"));
                    none.setEnabled(false); views.add(none);
                }
                for (SavedView v : list) {
                    views.add(Ui.item(v.name(), null, () -> applyView(v)));
                }
                views.addSeparator();
                // Inside the anonymous listener, MainWindow.this is needed to reach the window's
                // method.
                views.add(Ui.item(Str.t("Uložit současný pohled…"), null, MainWindow.this::saveCurrentView));
                JMenu del = new JMenu(Str.t("Smazat pohled"));
                // The delete submenu is disabled when nothing is saved. A deleted view disappears
                // from the list the next time the menu opens, because the list is rebuilt then.
                del.setEnabled(!list.isEmpty());
                for (SavedView v : list) {
                    del.add(Ui.item(v.name(), null, () -> {
                        SavedView.remove(prefs, v.name());
                        status.setText(Str.t("Pohled smazán: ") + v.name());
                    }));
                }
                views.add(del);
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        view.add(views);
        JMenu colorBy = new JMenu(Str.t("Obarvit pruhy podle"));
        colorBy.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                colorBy.removeAll();
                // The default entry is checked exactly when no colour-by column is active.
                JCheckBoxMenuItem crit = new JCheckBoxMenuItem(Str.t("Kritické cesty (výchozí)"), barColors == null);
                crit.addActionListener(ev -> setBarColorColumn(null));
                colorBy.add(crit);
                colorBy.addSeparator();
                // Fixed candidate keys. byKey can return null for a key the current Columns lacks,
                // and such keys are left out of the menu.
                for (String key : new String[] {"resources", "level", "kind", "taskType", "priority", "calendar", "wbs"}) {
                    Columns.Column col = columns.byKey(key);
                    if (col != null) colorBy.add(colorItem(col));
                }
                List<Columns.Column> custom = columns.custom();
                colorBy.addSeparator();
                if (custom.isEmpty()) {
                    JMenuItem none = new JMenuItem(Str.t("Vlastní pole (tento soubor žádná nemá)")); none.setEnabled(false); colorBy.add(none);
                } else {
                    JMenu sub = new JMenu(Str.t("Vlastní pole"));
                    for (Columns.Column c : custom) sub.add(colorItem(c));
                    colorBy.add(sub);
                }
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        view.add(colorBy);
        view.add(Ui.item(Str.t("Sloupce tabulky…"), null, () -> showColumnChooser(0, Theme.HEADER)));
        // Clears the sort and returns rows to file order, the same state sortBy reaches on its
        // third click.
        view.add(Ui.item(Str.t("Zrušit řazení"), null, () -> { sortColumn = null; tree.setOrder(null); updateHeaderTitles(); refresh(); }));
        view.addSeparator();
        // Zoom factors 1.25 and 0.8 multiply to 1, so zooming in and then out returns to the same
        // scale.
        view.add(Ui.item(Str.t("Přiblížit"), KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK), () -> gantt.zoomBy(1.25, -1)));
        view.add(Ui.item(Str.t("Oddálit"), KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK), () -> gantt.zoomBy(0.8, -1)));
        // Selecting FIT in the combo box fires its listener, which applies the zoom to the chart.
        view.add(Ui.item(Str.t("Celý projekt"), KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK), () -> zoomBox.setSelectedItem(GanttPanel.Zoom.FIT)));
        view.addSeparator();
        view.add(Ui.item(Str.t("Přejít na dnešek"), KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), () -> gantt.scrollToDate(LocalDate.now())));
        view.add(Ui.item(Str.t("Přejít na vybraný úkol"), KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK), () -> gantt.scrollToRow(table.getSelectedRow())));
        view.addSeparator();
        // The menu check items share state with the toolbar check boxes, whose action listeners
        // change the chart.
        view.add(Ui.check(Str.t("Zobrazit vazby"), linksBox));
        view.add(Ui.check(Str.t("Zobrazit základní plán"), baselineBox));
        view.add(Ui.check(Str.t("Zobrazit popisky zdrojů"), labelsBox));
        view.add(Ui.check(Str.t("Zobrazit celkovou rezervu"), slackBox));
        view.addSeparator();
        JMenu appearance = new JMenu(Str.t("Vzhled"));
        ButtonGroup mode = new ButtonGroup();
        JRadioButtonMenuItem light = new JRadioButtonMenuItem(Str.t("Světlý režim"), !Theme.DARK);
        JRadioButtonMenuItem dark  = new JRadioButtonMenuItem(Str.t("Tmavý režim"), Theme.DARK);
        mode.add(light);
        mode.add(dark);
        // Switching light or dark mode keeps the current font scale, and switching the scale keeps
        // the current mode.
        light.addActionListener(e -> App.applyAppearance(false, Theme.SCALE));
        dark.addActionListener(e -> App.applyAppearance(true, Theme.SCALE));
        appearance.add(light);
        appearance.add(dark);
        appearance.addSeparator();
        ButtonGroup size = new ButtonGroup();
        String[] scaleLabels = { Str.t("Menší písmo"), Str.t("Normální písmo"), Str.t("Větší písmo"), Str.t("Největší písmo") };
        float[] scales = { 0.90f, 1.00f, 1.15f, 1.30f };
        for (int i = 0; i < scales.length; i++) {
            float s = scales[i];
            // Scales are floats, so the current one is matched within 0.01 rather than by exact
            // equality.
            JRadioButtonMenuItem it = new JRadioButtonMenuItem(scaleLabels[i], Math.abs(Theme.SCALE - s) < 0.01f);
            it.addActionListener(e -> App.applyAppearance(Theme.DARK, s));
            size.add(it);
            appearance.add(it);
        }
        appearance.addSeparator();
        // Font scale changes in steps of 0.1, limited to 0.7 to 2.0; at 1.95, a step up gives
        // exactly 2.0.
        appearance.add(Ui.item(Str.t("Zvětšit písmo"), KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                () -> App.applyAppearance(Theme.DARK, Math.min(2.0f, Theme.SCALE + 0.1f))));
        appearance.add(Ui.item(Str.t("Zmenšit písmo"), KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                () -> App.applyAppearance(Theme.DARK, Math.max(0.7f, Theme.SCALE - 0.1f))));
        view.add(appearance);
        JMenu language = new JMenu(Str.t("Jazyk"));
        ButtonGroup langGroup = new ButtonGroup();
        JRadioButtonMenuItem cs = new JRadioButtonMenuItem(Str.t("Čeština"), !Str.isEnglish());
        JRadioButtonMenuItem en = new JRadioButtonMenuItem("English", Str.isEnglish());
        langGroup.add(cs);
        langGroup.add(en);
        cs.addActionListener(e -> changeLanguage("cs"));
        en.addActionListener(e -> changeLanguage("en"));
        language.add(cs);
        language.add(en);
        view.add(language);
        bar.add(view);

        JMenu tools = new JMenu(Str.t("Nástroje"));
        tools.setMnemonic('T');
        tools.add(Ui.item(Str.t("Kontrola kvality plánu…"), null, this::showScheduleCheck));
        tools.add(Ui.item(Str.t("Porovnat s jinou verzí…"), null, this::compareWithFile));
        tools.addSeparator();
        tools.add(Ui.item(Str.t("Exportovat do Excelu (XLSX)…"), null, exports::exportXlsx));
        bar.add(tools);

        windowMenu.setMnemonic('O');
        windowMenu.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                windowMenu.removeAll();
                // One item per open window, labelled with its file name, or a placeholder when it
                // has no file. The item for this window is checked.
                for (MainWindow w : WINDOWS) {
                    JCheckBoxMenuItem it = new JCheckBoxMenuItem(
                            w.currentPath == null ? Str.t("(bez souboru)") : w.currentPath.getFileName().toString(), w == MainWindow.this);
                    // Restores a minimised window before bringing it to the front.
                    it.addActionListener(ev -> { w.setState(Frame.NORMAL); w.toFront(); w.requestFocus(); });
                    windowMenu.add(it);
                }
                windowMenu.addSeparator();
                windowMenu.add(Ui.item(Str.t("Nové okno"), null, MainWindow.this::newWindow));
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        bar.add(windowMenu);

        JMenu help = new JMenu(Str.t("Nápověda"));
        help.setMnemonic('N');
        help.add(Ui.item(Str.t("Ovládání"), KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), () -> HelpDialogs.showHelp(this)));
        help.add(Ui.item(Str.t("Licence…"), null, () -> new LicenseDialog(this).setVisible(true)));
        help.add(Ui.item(Str.t("O aplikaci"), null, () -> HelpDialogs.showAbout(this)));
        bar.add(help);
        return bar;
    }


    /**
     * Builds the two-row header: the application name and current file title on top, and the
     * toolbar with search, filters, outline level, zoom and chart options below.
     */
    private JComponent buildToolbar() {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(Theme.BG);
        wrap.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.GRID_STRONG));

        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 6));
        head.setOpaque(false);
        JLabel app = new JLabel("<html>" + APP_NAME_HTML + "</html>", new ImageIcon(Icons.app(28)), SwingConstants.LEFT);
        app.setFont(Theme.TITLE);
        app.setForeground(Icons.DARK);
        app.setIconTextGap(8);
        head.add(app);
        JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
        sep.setPreferredSize(new Dimension(1, 24));
        sep.setForeground(Theme.GRID_STRONG);
        head.add(sep);
        titleLabel.setFont(Theme.TITLE.deriveFont(Font.PLAIN));
        titleLabel.setForeground(Theme.INK);
        head.add(titleLabel);
        wrap.add(head, BorderLayout.NORTH);

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder(0, 8, 6, 8));

        JButton open = new JButton(Str.t("Otevřít…"));
        open.setFont(Theme.BASE);
        open.addActionListener(e -> chooseFile());
        bar.add(open);
        bar.addSeparator();

        bar.add(Ui.label(Str.t("Hledat:")));
        search.setFont(Theme.BASE);
        // Minimum and maximum widths keep the search field between 140 and 260 pixels as the
        // toolbar resizes.
        search.setMinimumSize(new Dimension(140, search.getPreferredSize().height));
        search.setMaximumSize(new Dimension(260, Integer.MAX_VALUE));
        search.setToolTipText(Str.t("Hledá v názvu, ID, WBS, zdrojích a poznámkách. Esc vymaže."));
        // Every change to the text, including setText calls from code, reaches onSearch. Code that
        // resets the field sets suppressEvents around it and updates the tree query directly.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { onSearch(); }
            @Override public void removeUpdate(DocumentEvent e) { onSearch(); }
            @Override public void changedUpdate(DocumentEvent e) { onSearch(); }
        });
        // Esc clears the field, and the resulting removeUpdate runs the search with an empty
        // query.
        Ui.bindKey(search, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear", () -> search.setText(""));
        // The field's own Ctrl+Shift+O (text direction) would hide the menu's "Otevřít v novém okně…".
        search.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "none");
        bar.add(search);
        bar.add(Box.createHorizontalStrut(8));

        bar.add(Ui.label(Str.t("Filtr:")));
        filterBox.setFont(Theme.BASE);
        // A user change of the quick filter updates the tree and refreshes. Changes made by code
        // under suppressEvents do not.
        filterBox.addActionListener(e -> { if (!suppressEvents) { tree.setFilter((TaskTree.Filter) filterBox.getSelectedItem()); refresh(); } });
        bar.add(filterBox);
        extraFilterButton.setFont(Theme.BASE);
        extraFilterButton.setToolTipText(Str.t("Rozšířený filtr: zdroj, období, % dokončení, text ve sloupci; filtry lze uložit"));
        extraFilterButton.addActionListener(e -> showFilterDialog());
        bar.add(extraFilterButton);
        bar.add(Box.createHorizontalStrut(8));

        bar.add(Ui.label(Str.t("Osnova:")));
        levelBox.setFont(Theme.BASE);
        levelBox.setToolTipText(Str.t("Rozbalí osnovu do zvolené úrovně"));
        // removeAllItems can leave the index at -1, which is ignored. Index 0 expands everything;
        // for example, index 2 expands the outline to level 2.
        levelBox.addActionListener(e -> {
            if (suppressEvents || levelBox.getSelectedIndex() < 0) return;
            int level = levelBox.getSelectedIndex();
            if (level == 0) tree.expandAll(); else tree.expandToLevel(level);
            refresh();
        });
        bar.add(levelBox);
        bar.addSeparator();

        bar.add(Ui.label(Str.t("Měřítko:")));
        zoomBox.setFont(Theme.BASE);
        // FIT is selected before the listener is added, so building the toolbar does not push a
        // zoom to the chart.
        zoomBox.setSelectedItem(GanttPanel.Zoom.FIT);
        zoomBox.addActionListener(e -> { if (!suppressEvents && zoomBox.getSelectedItem() != null) gantt.setZoom((GanttPanel.Zoom) zoomBox.getSelectedItem()); });
        bar.add(zoomBox);
        JButton zoomOut = new JButton("−");
        zoomOut.setToolTipText(Str.t("Oddálit (Ctrl+kolečko myši)"));
        zoomOut.addActionListener(e -> gantt.zoomBy(0.8, -1));
        JButton zoomIn = new JButton("+");
        zoomIn.setToolTipText(Str.t("Přiblížit (Ctrl+kolečko myši)"));
        zoomIn.addActionListener(e -> gantt.zoomBy(1.25, -1));
        bar.add(zoomOut);
        bar.add(zoomIn);
        bar.addSeparator();

        // Shared styling for the four chart option boxes. Their listeners are added separately
        // below.
        for (JCheckBox b : new JCheckBox[] { linksBox, baselineBox, labelsBox, slackBox }) {
            b.setFont(Theme.BASE);
            b.setOpaque(false);
        }
        bar.add(linksBox);
        bar.add(baselineBox);
        linksBox.addActionListener(e -> gantt.setShowLinks(linksBox.isSelected()));
        baselineBox.addActionListener(e -> gantt.setShowBaseline(baselineBox.isSelected()));
        baselineSel.setFont(Theme.BASE);
        baselineSel.setVisible(false);
        baselineSel.setToolTipText(Str.t("Který uložený základní plán se má zobrazit (soubor jich má více)"));
        // The index is checked against columns.baselines() because the items are rebuilt when a
        // file loads. Choosing a baseline turns baseline display on with doClick, which also fires
        // the check box's listener.
        baselineSel.addActionListener(e -> {
            if (!suppressEvents && baselineSel.getSelectedIndex() >= 0 && baselineSel.getSelectedIndex() < columns.baselines().size()) {
                gantt.setBaselineIndex(columns.baselines().get(baselineSel.getSelectedIndex()));
                if (!baselineBox.isSelected()) baselineBox.doClick();
            }
        });
        bar.add(baselineSel);
        labelsBox.addActionListener(e -> gantt.setShowLabels(labelsBox.isSelected()));
        slackBox.addActionListener(e -> gantt.setShowSlack(slackBox.isSelected()));
        baselineBox.setToolTipText(Str.t("Šedý pruh pod úkolem = uložený základní plán"));
        slackBox.setToolTipText(Str.t("Tenká čára za úkolem = celková časová rezerva"));
        bar.addSeparator();

        JButton today = new JButton(Str.t("Dnes"));
        today.setToolTipText(Str.t("Posune diagram na dnešní datum (Ctrl+T)"));
        today.addActionListener(e -> gantt.scrollToDate(LocalDate.now()));
        bar.add(today);

        wrap.add(bar, BorderLayout.CENTER);
        return wrap;
    }

    /**
     * The left side shows messages and the right side the task counts kept by updateStats.
     */
    private JComponent buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.GRID_STRONG),
                BorderFactory.createEmptyBorder(4, 12, 4, 12)));
        status.setFont(Theme.BASE);
        stats.setFont(Theme.BASE);
        stats.setForeground(Theme.MUTED);
        stats.setHorizontalAlignment(SwingConstants.RIGHT);
        bar.add(status, BorderLayout.CENTER);
        bar.add(stats, BorderLayout.EAST);
        return bar;
    }

    /**
     * Installs one drop handler, which accepts dropped file lists, on each target.
     */
    private void installDropHandler(JComponent... targets) {
        TransferHandler handler = new TransferHandler() {
            private static final long serialVersionUID = 1L;

            @Override public boolean canImport(TransferSupport support) {
                // Drops are refused while a file is loading, so the cursor shows that nothing will
                // happen.
                return !loading && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @SuppressWarnings("unchecked")
            @Override public boolean importData(TransferSupport support) {
                // Checked again because importData can also be reached from a paste action, which
                // bypasses the drag-over check.
                if (!canImport(support)) return false;
                try {
                    List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (files.isEmpty()) return false;
                    open(files.get(0).toPath());
                    // The first file loads here, and files two to eight each open in a new window.
                    // With ten dropped files, this window plus seven new ones load, and the last
                    // two files are ignored.
                    for (int i = 1; i < Math.min(files.size(), 8); i++) newWindow().open(files.get(i).toPath());
                    return true;
                } catch (Exception e) {
                    showError(Str.t("Přetažený soubor se nepodařilo převzít."), e);
                    return false;
                }
            }
        };
        for (JComponent c : targets) c.setTransferHandler(handler);
    }


    /**
     * Returns the saved "key:width" list, or the default keys with empty widths when nothing
     * usable is saved.
     */
    private List<String[]> loadColumnSetting() {
        List<String[]> list = parseColumnSetting(prefs.get("columns", ""));
        if (list.isEmpty())
            for (String key : Columns.DEFAULT_KEYS) list.add(new String[] { key, "" });
        return list;
    }

    /**
     * Splits on commas and on the last colon of each item, so a key may itself contain a colon.
     * Items without a colon, or with an empty key, are dropped; "name:240,start:,x" gives
     * {name,240} and {start,""}.
     */
    private static List<String[]> parseColumnSetting(String setting) {
        List<String[]> list = new ArrayList<>();
        if (setting == null || setting.isBlank()) return list;
        for (String item : setting.split(",")) {
            int colon = item.lastIndexOf(':');
            if (colon > 0) list.add(new String[] { item.substring(0, colon), item.substring(colon + 1) });
        }
        return list;
    }

    /**
     * Inverse of parseColumnSetting: it joins the current layout as comma-separated "key:width"
     * items.
     */
    private String columnSettingString() {
        StringBuilder setting = new StringBuilder();
        for (String[] s : currentColumnSetting()) {
            if (setting.length() > 0) setting.append(',');
            setting.append(s[0]).append(':').append(s[1]);
        }
        return setting.toString();
    }

    /**
     * Persists the setting exactly as given, including keys the current file does not know, so
     * those columns come back for a later file. Unknown and duplicate keys are skipped only for
     * display.
     */
    void applyColumns(List<String[]> setting) {
        StringBuilder persist = new StringBuilder();
        List<Columns.Column> shown = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (String[] s : setting) {
            if (persist.length() > 0) persist.append(',');
            persist.append(s[0]).append(':').append(s[1]);
            Columns.Column c = columns.byKey(s[0]);
            if (c == null || shown.contains(c)) continue;
            shown.add(c);
            int w = c.width;
            // An empty or unparsable width keeps the column's default width. Parsed widths are at
            // least 30, so "10" becomes 30 and "abc" gives the default.
            try { if (!s[1].isEmpty()) w = Math.max(30, Integer.parseInt(s[1])); } catch (NumberFormatException ignored) { }
            widths.add(w);
        }
        // Saved before the model changes, so the stored order includes entries that this file
        // cannot show.
        prefs.put("columns", persist.toString());
        // With no known column left, setShown keeps Name, which gets its default width.
        if (shown.isEmpty()) widths.add(Columns.NAME.width);
        // widths is filled in the same order as shown, so widths.get(modelIndex) below assumes
        // each table column's model index equals its position in shown.
        model.setShown(shown);
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn tc = table.getColumnModel().getColumn(i);
            tc.setPreferredWidth(widths.get(tc.getModelIndex()));
            // Each column gets a new renderer, which draws the outline glyphs, stripes and
            // critical colouring.
            tc.setCellRenderer(new TaskCellRenderer());
        }
        updateHeaderTitles();
    }

    /**
     * Returns the table's columns in the order they are shown on screen, with their current
     * widths. A width of 0, which occurs before the first layout, falls back to the preferred
     * width. Saved entries that are not shown (keys the previous project did not know) go back
     * after the saved entry before them, so switching files loses neither them nor their place.
     */
    private List<String[]> currentColumnSetting() {
        List<String[]> setting = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn tc = table.getColumnModel().getColumn(i);
            Columns.Column c = model.columnAt(tc.getModelIndex());
            if (c == null) continue;
            // A width of 0 occurs before the first layout, in which case the preferred width set
            // by applyColumns is saved instead.
            setting.add(new String[] { c.key, String.valueOf(tc.getWidth() > 0 ? tc.getWidth() : tc.getPreferredWidth()) });
            keys.add(c.key);
        }
        // at is the insertion point just after the last saved entry found on screen. For saved
        // a,x,b with x hidden and screen order b,a: a is found at 1 (at=2), x is inserted there
        // giving b,a,x (at=3), and b found at 0 sets at=1.
        int at = 0;
        for (String[] s : loadColumnSetting()) {
            int shown = keys.indexOf(s[0]);
            if (shown >= 0) { at = shown + 1; continue; }
            setting.add(at, s);
            keys.add(at++, s[0]);
        }
        return setting;
    }

    /**
     * Builds a popup of check items grouped by category, plus actions for the default layout and
     * for automatic width fitting.
     */
    private void showColumnChooser(int x, int y) {
        JPopupMenu menu = new JPopupMenu();

        List<Columns.Column> viewColumns = model.shown();
        JMenu[] groups = new JMenu[Columns.Category.values().length];
        for (Columns.Category category : Columns.Category.values())
            groups[category.ordinal()] = new JMenu(category.label);
        // Lists every column Columns knows for the current file, including its custom fields.
        // Categories with no columns are left out below.
        for (Columns.Column column : columns.all()) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(column.title, viewColumns.contains(column));
            item.addActionListener(e -> toggleColumn(column, item.isSelected()));
            groups[column.category.ordinal()].add(item);
        }
        JLabel head = new JLabel(Str.t("  Sloupce tabulky"));
        head.setFont(Theme.BOLD);
        head.setForeground(Theme.MUTED);
        menu.add(head);
        menu.addSeparator();
        for (JMenu group : groups) if (group.getItemCount() > 0) menu.add(group);
        if (columns.custom().isEmpty()) {
            JMenuItem none = new JMenuItem(Str.t("Vlastní pole (tento soubor žádná nemá)"));
            none.setEnabled(false);
            menu.add(none);
        }
        menu.addSeparator();
        // Restores the default keys with their default widths. Columns not in the defaults are
        // dropped from the saved layout.
        menu.add(Ui.item(Str.t("Výchozí sloupce"), null, () -> {
            List<String[]> setting = new ArrayList<>();
            for (String key : Columns.DEFAULT_KEYS) setting.add(new String[] { key, "" });
            applyColumns(setting);
        }));
        // Fitting once also switches auto-fit on for later file loads.
        menu.add(Ui.item(Str.t("Přizpůsobit šířky obsahu"), null, () -> { setAutoFitWidths(true); autoSizeColumns(); }));
        JCheckBoxMenuItem autoFit = new JCheckBoxMenuItem(Str.t("Přizpůsobovat šířky po otevření souboru"), autoFitWidths);
        autoFit.addActionListener(e -> { setAutoFitWidths(autoFit.isSelected()); if (autoFit.isSelected()) autoSizeColumns(); });
        menu.add(autoFit);
        // The header is not on screen with no file open or another tab selected.
        menu.show(table.getTableHeader().isShowing() ? table.getTableHeader() : getRootPane(), x, y);
    }

    /**
     * Works on the full current setting, hidden saved keys included. A column switched off is
     * removed, and a column switched on is appended at the end with its default width.
     */
    private void toggleColumn(Columns.Column column, boolean on) {
        List<String[]> setting = currentColumnSetting();
        setting.removeIf(s -> s[0].equals(column.key));
        if (on) setting.add(new String[] { column.key, "" });
        applyColumns(setting);
    }

    /**
     * Stores the flag in prefs as well, so every window started later uses the same choice.
     */
    private void setAutoFitWidths(boolean autoFit) {
        autoFitWidths = autoFit;
        prefs.putBoolean("autoFitColumns", autoFit);
    }

    /**
     * Each column's width becomes the larger of its header text plus 20 pixels and each cell's
     * text plus an indent, capped at 600. Only the first 500 visible rows are measured, and the
     * bold font is used for all text.
     */
    private void autoSizeColumns() {
        FontMetrics fm = table.getFontMetrics(Theme.BOLD);
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn tc = table.getColumnModel().getColumn(i);
            Columns.Column c = model.columnAt(tc.getModelIndex());
            int w = fm.stringWidth(String.valueOf(tc.getHeaderValue())) + 20;
            int rows = Math.min(tree.visible().size(), 500);
            for (int r = 0; r < rows; r++) {
                TaskTree.Row row = tree.visible().get(r);
                // Name cells also reserve room for the outline indent and glyph; at depth 3 that
                // adds 20 + 48 = 68 pixels, and other columns add 12.
                int indent = c == Columns.NAME ? 20 + row.depth * 16 : 12;
                w = Math.max(w, fm.stringWidth(columns.text(c, row)) + indent);
            }
            tc.setPreferredWidth(Math.min(600, w));
        }
    }


    /**
     * Null is ignored. The comparator sorts within each outline level, as the status text says, so
     * children stay under their summary rows.
     */
    void sortBy(Columns.Column column) {
        if (column == null) return;
        if (sortColumn != column) { sortColumn = column; sortAscending = true; }
        else if (sortAscending) sortAscending = false;
        else sortColumn = null;
        tree.setOrder(sortColumn == null ? null : columns.comparator(sortColumn, sortAscending));
        updateHeaderTitles();
        refresh();
        status.setText(sortColumn == null
                ? Str.t("Řazení zrušeno – pořadí ze souboru.")
                : Str.t("Seřazeno podle „") + sortColumn.title
                + Str.t("“ ") + (sortAscending ? Str.t("vzestupně") : Str.t("sestupně")) + Str.t(" v rámci každé úrovně osnovy."));
    }

    /**
     * The sorted column's header gets an up arrow for ascending or a down arrow for descending.
     * Other headers show their plain title.
     */
    private void updateHeaderTitles() {
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn tc = table.getColumnModel().getColumn(i);
            Columns.Column c = model.columnAt(tc.getModelIndex());
            if (c == null) continue;
            tc.setHeaderValue(c == sortColumn ? c.title + (sortAscending ? " ▲" : " ▼") : c.title);
        }
        table.getTableHeader().repaint();
    }

    /**
     * The new language is stored before the prompt, so even if the user declines the restart, the
     * next start uses it.
     */
    private void changeLanguage(String code) {
        if (code.equals(Str.lang())) return;
        prefs.put("lang", code);
        if (JOptionPane.showConfirmDialog(this,
                Str.t("Změna jazyka se projeví po restartu programu. Restartovat nyní?"),
                Str.t("Jazyk"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            // When the restart cannot be launched, the user is told to restart by hand. The stored
            // language is kept.
            if (!App.restartApplication()) {
                JOptionPane.showMessageDialog(this,
                        Str.t("Restart se nezdařil – ukončete a spusťte program ručně."),
                        Str.t("Jazyk"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Without an open project there is nothing to filter, so the dialog is not shown.
     */
    private void showFilterDialog() {
        if (project == null) {
            JOptionPane.showMessageDialog(this, Str.t("Nejprve otevřete projekt."), Str.t("Rozšířený filtr"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        FilterDialog dialog = new FilterDialog(this, prefs, project, columns, extraFilter);
        dialog.setVisible(true);
        // The result is read once setVisible returns. A null result leaves the current extended
        // filter unchanged.
        if (dialog.result() != null) applyExtraFilter(dialog.result());
    }

    /**
     * Shared by the dialog, the saved-filter menu and goToTask. A null or empty filter clears the
     * extended filter, the button text and colour show whether one is active, and the status line
     * reports the match count after the refresh.
     */
    void applyExtraFilter(TaskFilter filter) {
        extraFilter = filter == null || filter.isEmpty() ? null : filter;
        tree.setExtra(extraFilter == null ? null : extraFilter.predicate(columns));
        extraFilterButton.setText(extraFilter == null ? Str.t("Filtr…") : Str.t("Filtr ●"));
        extraFilterButton.setForeground(extraFilter == null ? Theme.INK : Theme.HIGHLIGHT);
        refresh();
        status.setText(extraFilter == null
                ? Str.t("Rozšířený filtr zrušen.")
                : Str.t("Rozšířený filtr: ") + extraFilter.describe() + "   (" + tree.matchCount() + Str.t(" shod)"));
    }

    /**
     * Treats a path as networked if it starts with two backslashes or two slashes, or with a
     * URL-like scheme followed by "://". A path like "\\\\host\\share\\a.mpp" counts, while a
     * local drive path does not.
     */
    static boolean isNetworkPath(Path path) {
        String s = path.toString();
        return s.startsWith("\\\\") || s.startsWith("//")
                || s.matches("(?i)^[a-z]+://.*");
    }

    /**
     * Tries, in order, the link as written, the link resolved against the open file's folder, and
     * the link's file name alone in that folder. A leading "<>\\" marker is stripped first, and
     * the first candidate that is an existing regular file opens in a new window.
     */
    void openSubproject(String link) {
        if (link == null || link.isBlank()) return;
        List<Path> candidates = new ArrayList<>();
        try {
            String cleaned = link.strip();
            if (cleaned.startsWith("<>\\")) cleaned = cleaned.substring(3);
            Path raw = Path.of(cleaned);
            candidates.add(raw);
            if (currentPath != null && currentPath.getParent() != null) {
                candidates.add(currentPath.getParent().resolve(cleaned));
                candidates.add(currentPath.getParent().resolve(raw.getFileName()));
            }
        } catch (RuntimeException e) {
            showError(Str.t("Cesta k podprojektu je neplatná: ") + link, null);
            return;
        }
        for (Path target : candidates) {
            // A network candidate needs confirmation before it is touched, and declining ends the
            // whole search rather than moving on to the next candidate.
            if (isNetworkPath(target)) {
                int ok = JOptionPane.showConfirmDialog(this, Str.t("Odkaz na podprojekt vede na síťovou cestu:") + "\n"
                        + target + "\n\n" + Str.t("Otevřít ji? Přistupujte jen k serverům, kterým důvěřujete."),
                        Str.t("Podprojekt"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ok != JOptionPane.YES_OPTION) return;
            }
            if (Files.isRegularFile(target)) {
                newWindow().open(target);
                return;
            }
        }
        JOptionPane.showMessageDialog(this,
                "Soubor podprojektu se nepodařilo najít:\n" + link
                        + "\n\nHledáno i ve složce otevřeného souboru. Otevřete ho ručně přes Soubor → Otevřít.",
                Str.t("Podprojekt"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns the first selected row as a tree row, or empty when nothing is selected or the index
     * lies outside the visible rows.
     */
    private java.util.Optional<TaskTree.Row> selectedRow() {
        int row = table.getSelectedRow();
        return row >= 0 && row < tree.visible().size()
                ? java.util.Optional.of(tree.visible().get(row)) : java.util.Optional.empty();
    }

    /**
     * Only summary rows can collapse. Other rows are ignored and do not cause a refresh.
     */
    void toggle(TaskTree.Row row) {
        if (!row.isSummary()) return;
        tree.toggle(row);
        refresh();
    }

    void setCollapsed(TaskTree.Row row, boolean collapsed) {
        if (!row.isSummary()) return;
        tree.setCollapsed(row, collapsed);
        refresh();
    }

    /**
     * Columns in on-screen order, which may differ from model order after the user drags headers.
     */
    private List<Columns.Column> viewColumns() {
        List<Columns.Column> list = new ArrayList<>();
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            Columns.Column c = model.columnAt(table.convertColumnIndexToModel(i));
            if (c != null) list.add(c);
        }
        return list;
    }

    /**
     * With no selection, every visible row is copied. Otherwise the selected view rows are mapped
     * to tree rows in ascending index order.
     */
    private List<TaskTree.Row> rowsToCopy() {
        List<TaskTree.Row> out = new ArrayList<>();
        int[] selected = table.getSelectedRows();
        if (selected.length == 0) { out.addAll(tree.visible()); return out; }
        for (int viewRow : selected)
            if (viewRow >= 0 && viewRow < tree.visible().size()) out.add(tree.visible().get(viewRow));
        return out;
    }

    /**
     * The system clipboard can throw an unchecked exception when another program holds it, and
     * that case only changes the status text.
     */
    void copySelection() {
        String text = selectionAsText();
        if (text.isEmpty()) return;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            status.setText(rowsToCopy().size() + Str.t(" řádků zkopírováno do schránky."));
        } catch (RuntimeException e) {
            status.setText(Str.t("Schránku se nepodařilo otevřít – zkuste to znovu."));
        }
    }

    /**
     * Builds tab-separated text with a header row. Names are indented by four spaces per outline
     * level, capped at 8 levels or 32 spaces, and tabs and newlines inside cells become spaces so
     * each row stays on one line.
     */
    String selectionAsText() {
        List<TaskTree.Row> rows = rowsToCopy();
        if (rows.isEmpty()) return "";
        List<Columns.Column> viewCols = viewColumns();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < viewCols.size(); i++) text.append(i > 0 ? "\t" : "").append(viewCols.get(i).title);
        text.append(System.lineSeparator());
        for (TaskTree.Row row : rows) {
            for (int i = 0; i < viewCols.size(); i++) {
                Columns.Column column = viewCols.get(i);
                String cell = columns.text(column, row);
                if (column == Columns.NAME) cell = "    ".repeat(Math.min(row.depth, 8)) + cell;
                text.append(i > 0 ? "\t" : "").append(cell.replace('\t', ' ').replace('\n', ' '));
            }
            text.append(System.lineSeparator());
        }
        return text.toString();
    }

    /**
     * Empty string when no file is loaded, otherwise the absolute path with a read-only note.
     */
    private String loadedStatus() {
        return currentPath == null ? ""
                : Str.t("Načteno: ") + currentPath.toAbsolutePath() + Str.t("   (pouze pro čtení – soubor se nemění)");
    }

    /**
     * With fewer than two rows selected, the status line shows the loaded-file message. With more,
     * it sums work in hours and cost over the selected non-summary tasks and shows the date span
     * of all selected rows.
     */
    private void updateSelectionStatus() {
        int[] selected = table.getSelectedRows();
        if (selected.length < 2) { if (currentPath != null) status.setText(loadedStatus()); return; }
        ProjectProperties props = project == null ? null : project.getProjectProperties();
        double work = 0, cost = 0;
        int tasks = 0;
        java.time.LocalDateTime first = null, last = null;
        for (int viewRow : selected) {
            if (viewRow < 0 || viewRow >= tree.visible().size()) continue;
            TaskTree.Row row = tree.visible().get(viewRow);
            Task t = row.task;
            // Summary rows still widen the start and finish span. They are skipped only for the
            // task count, work and cost.
            if (t.getStart() != null && (first == null || t.getStart().isBefore(first))) first = t.getStart();
            if (t.getFinish() != null && (last == null || t.getFinish().isAfter(last))) last = t.getFinish();
            if (row.isSummary()) continue;
            tasks++;
            // Work is converted to hours with the project's properties and is skipped when no
            // project properties are available.
            if (t.getWork() != null && props != null)
                work += t.getWork().convertUnits(org.mpxj.TimeUnit.HOURS, props).getDuration();
            if (t.getCost() != null) cost += t.getCost().doubleValue();
        }
        StringBuilder msg = new StringBuilder();
        // For a summary plus its two child tasks, the text reports 3 rows and 2 tasks.
        msg.append(Str.t("Vybráno ")).append(selected.length).append(Str.t(" řádků")).append(" (")
                .append(tasks).append(Str.t(" úkolů bez souhrnů)"));
        if (work > 0) msg.append(Str.t("  •  práce ")).append(Fmt.number(work)).append(Str.t(" h"));
        if (cost > 0) msg.append(Str.t("  •  náklady ")).append(Fmt.money(cost, props == null ? "" : Fmt.text(props.getCurrencySymbol())));
        if (first != null && last != null) msg.append("  •  ").append(Fmt.date(first)).append(" – ").append(Fmt.date(last));
        status.setText(msg.toString());
    }


    /**
     * Ignored while code sets the field. Otherwise the query goes to the tree and the table
     * refreshes.
     */
    private void onSearch() {
        if (suppressEvents) return;
        tree.setQuery(search.getText());
        refresh();
    }

    /**
     * Callers change the tree first, so the selected row object is taken from the selection
     * listener, not from the old index. The model's data change clears the table selection, which
     * is then restored at that row's new index, if the row is still visible.
     */
    void refresh() {
        TaskTree.Row selected = lastSelected;
        model.fireTableDataChanged();
        if (selected != null) {
            int view = tree.indexOfVisible(selected);
            if (view >= 0) table.setRowSelectionInterval(view, view);
        }
        // The chart relayouts after the table so its rows match the new visible list, and the
        // counts in the status bar are updated last.
        gantt.rowsChanged();
        updateStats();
    }

    /**
     * Finds the task's row and, if the active filters hide it, clears the search, quick filter and
     * extended filter. It then expands its ancestors, selects it on the Gantt tab and scrolls both
     * the table and the chart to it.
     */
    void goToTask(Task task) {
        TaskTree.Row row = tree.find(task);
        if (row == null) return;
        if (tree.isFiltering() && tree.indexOfVisible(row) < 0) {
            // suppressEvents keeps setText and setSelectedItem from each refreshing the table. The
            // tree is then reset directly, and applyExtraFilter does its own refresh.
            suppressEvents = true;
            search.setText("");
            filterBox.setSelectedItem(TaskTree.Filter.ALL);
            suppressEvents = false;
            tree.setQuery("");
            tree.setFilter(TaskTree.Filter.ALL);
            if (extraFilter != null) applyExtraFilter(null);
        }
        tree.reveal(row);
        refresh();
        int view = tree.indexOfVisible(row);
        if (view >= 0) {
            tabs.setSelectedIndex(0);
            table.setRowSelectionInterval(view, view);
            table.scrollRectToVisible(table.getCellRect(view, 0, true));
            gantt.scrollToRow(view);
            table.requestFocusInWindow();
        }
    }

    /**
     * Counts cover every row of the tree, whatever the filter. Milestones are counted only among
     * non-summary rows, while critical counts summaries too.
     */
    void updateStats() {
        if (tree.size() == 0) { stats.setText(Str.t("Žádný projekt")); return; }
        int milestones = 0, summaries = 0, critical = 0;
        for (TaskTree.Row row : tree.all()) {
            if (row.isSummary()) summaries++;
            else if (row.task.getMilestone()) milestones++;
            if (row.task.getCritical()) critical++;
        }
        String base = tree.size() + Str.t(" úkolů  •  ") + summaries + Str.t(" souhrnných  •  ") + milestones
                + Str.t(" milníků  •  ") + critical + Str.t(" kritických");
        stats.setText(tree.isFiltering()
                ? base + Str.t("  •  filtr: ") + tree.matchCount() + Str.t(" shod, zobrazeno ") + tree.visible().size() + Str.t(" řádků")
                : base + Str.t("  •  zobrazeno ") + tree.visible().size());
    }

    /**
     * Clears the search and quick filter, expands everything and selects every visible row whose
     * task is in the list. The extended filter stays, so its hidden tasks are reported as not
     * selected.
     */
    void selectTasks(List<Task> tasks) {
        if (tasks == null || tasks.isEmpty()) return;
        suppressEvents = true;
        try {
            search.setText("");
            tree.setQuery("");
            filterBox.setSelectedItem(TaskTree.Filter.ALL);
            tree.setFilter(TaskTree.Filter.ALL);
        } finally { suppressEvents = false; }
        tree.expandAll();
        refresh();
        // The set compares tasks by object identity, so only the very Task objects of this project
        // match.
        java.util.Set<Task> wanted = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        wanted.addAll(tasks);
        table.clearSelection();
        int first = -1, selectedCount = 0;
        for (int view = 0; view < tree.visible().size(); view++) {
            if (wanted.contains(tree.visible().get(view).task)) {
                table.addRowSelectionInterval(view, view);
                selectedCount++;
                if (first < 0) first = view;
            }
        }
        if (first >= 0) {
            tabs.setSelectedIndex(0);
            table.scrollRectToVisible(table.getCellRect(first, 0, true));
            gantt.scrollToRow(first);
        }
        if (selectedCount < tasks.size())
            status.setText(Str.t("Vybráno ") + selectedCount + Str.t(" z ") + tasks.size()
                    + Str.t(" úkolů – ostatní skrývá rozšířený filtr."));
    }


    /**
     * Suggests the next free number as the name, for example "3" when two views are saved. Blank
     * or cancelled input saves nothing.
     */
    void saveCurrentView() {
        String suggested = Str.t("Pohled ") + (SavedView.load(prefs).size() + 1);
        String name = JOptionPane.showInputDialog(this,
                Str.t("Název pohledu (sloupce, filtr, úroveň osnovy a měřítko):"), suggested);
        if (name == null || name.isBlank()) return;
        // An empty zoom selection (a zoom that matches no preset) is stored as an empty string and
        // is not restored later.
        GanttPanel.Zoom zoom = zoomBox.getSelectedIndex() < 0 ? null : (GanttPanel.Zoom) zoomBox.getSelectedItem();
        SavedView view = new SavedView(name.trim(), columnSettingString(),
                filterBox.getSelectedItem() == null ? TaskTree.Filter.ALL.name() : ((TaskTree.Filter) filterBox.getSelectedItem()).name(),
                extraFilter == null ? "" : extraFilter.serialize(),
                Math.max(0, levelBox.getSelectedIndex()),
                zoom == null ? "" : zoom.name());
        SavedView.save(prefs, view);
        status.setText(Str.t("Pohled uložen: ") + view.name());
    }

    /**
     * Applies a saved view under suppressEvents, so setting each combo box does not refresh on its
     * own. The tree is updated directly, and one refresh follows at the end.
     */
    void applyView(SavedView view) {
        suppressEvents = true;
        try {
            List<String[]> setting = parseColumnSetting(view.columns());
            // Saved widths are kept by switching auto-fit off once a view brings its own columns.
            if (!setting.isEmpty()) { applyColumns(setting); setAutoFitWidths(false); }
            try {
                TaskTree.Filter f = TaskTree.Filter.valueOf(view.filter());
                filterBox.setSelectedItem(f);
                tree.setFilter(f);
            } catch (IllegalArgumentException ignored) { }
            TaskFilter extra = view.extra().isBlank() ? null : TaskFilter.deserialize(view.extra());
            extraFilter = extra == null || extra.isEmpty() ? null : extra;
            tree.setExtra(extraFilter == null ? null : extraFilter.predicate(columns));
            extraFilterButton.setText(extraFilter == null ? Str.t("Filtr…") : Str.t("Filtr ●"));
            extraFilterButton.setForeground(extraFilter == null ? Theme.INK : Theme.HIGHLIGHT);
            // The level is applied only when the current file's outline is deep enough. A view
            // saved at level 5 is skipped for a file with three levels.
            if (view.level() >= 0 && view.level() < levelBox.getItemCount()) {
                levelBox.setSelectedIndex(view.level());
                if (view.level() == 0) tree.expandAll(); else tree.expandToLevel(view.level());
            }
            if (!view.zoom().isBlank()) {
                try { GanttPanel.Zoom z = GanttPanel.Zoom.valueOf(view.zoom());
                    zoomBox.setSelectedItem(z); gantt.setZoom(z);
                } catch (IllegalArgumentException ignored) { }
            }
        } finally { suppressEvents = false; }
        refresh();
        updateStats();
        status.setText(Str.t("Pohled: ") + view.name());
    }


    /**
     * Modification time of the file at load, in milliseconds. 0 means unknown, which turns the
     * change check off.
     */
    private long loadedStamp;

    /**
     * Returns 0 for a null path or when the time cannot be read, so callers treat 0 as no
     * information.
     */
    private long fileStamp(Path p) {
        try { return p == null ? 0 : Files.getLastModifiedTime(p).toMillis(); }
        catch (IOException | RuntimeException e) { return 0; }
    }

    void checkFileChanged() {
        if (loading || currentPath == null || loadedStamp == 0) return;
        long now = fileStamp(currentPath);
        if (now == 0 || now == loadedStamp) return;
        // The new stamp is stored before asking, because closing the dialog activates the window
        // again and would otherwise ask about the same change a second time.
        loadedStamp = now;
        int answer = JOptionPane.showConfirmDialog(this,
                Str.t("Soubor se od otevření změnil:") + "\n" + currentPath.getFileName() + "\n\n"
                        + Str.t("Načíst znovu? Neuložené nastavení zobrazení (filtr, sbalení) zůstane."),
                Str.t("Soubor se změnil"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) reload();
        else status.setText(Str.t("Soubor na disku se změnil – zobrazení zůstává podle dřívějšího načtení (F5 načte znovu)."));
    }


    public void open(Path path) {
        load(path, null);
    }

    /**
     * A missing or unreadable file is removed from the recent list. Otherwise the file is parsed
     * on a worker thread, and done() runs back on the event thread to apply the result or report
     * the failure.
     */
    private void load(Path path, String password) {
        if (loading) return;
        if (!Files.isRegularFile(path)) {
            showError(Str.t("Soubor neexistuje nebo není přístupný:\n") + path, null);
            recent.remove(path);
            updateRecentMenu();
            return;
        }
        loading = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        status.setText(Str.t("Načítám ") + path.getFileName() + "…");

        new SwingWorker<ProjectFile, Void>() {
            @Override protected ProjectFile doInBackground() throws Exception {
                return ProjectLoader.load(path, password);
            }
            @Override protected void done() {
                // loading is cleared before apply or askPassword, because askPassword calls load
                // again and load returns at once while the flag is set.
                loading = false;
                setCursor(Cursor.getDefaultCursor());
                try {
                    apply(path, get());
                } catch (java.util.concurrent.ExecutionException ex) {
                    // Unwraps the worker's exception so the password, memory and generic cases can
                    // be told apart.
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    if (cause instanceof ProjectLoader.PasswordRequiredException) {
                        // The second argument is true when a password was already tried, so the
                        // prompt says it was not accepted.
                        askPassword(path, password != null);
                    } else if (ErrorLog.isOutOfMemory(cause)) {
                        status.setText(Str.t("Soubor se nepodařilo načíst."));
                        showError(Str.t("Soubor je příliš velký pro dostupnou paměť. Zavřete ostatní okna programu a zkuste to znovu."), null);
                    } else {
                        // apply was not reached, so any previously loaded project stays on screen,
                        // and the status says so.
                        status.setText(Str.t("Soubor se nepodařilo načíst")
                                + (project == null ? "." : Str.t("; předchozí projekt zůstává otevřený.")));
                        showError("Soubor se nepodařilo otevřít:\n" + path.getFileName()
                                + "\n\nMůže být poškozený, v nepodporované variantě nebo to není soubor Microsoft Project.", cause);
                    }
                } catch (Exception ex) {
                    status.setText(Str.t("Soubor se nepodařilo načíst."));
                    showError(Str.t("Soubor se nepodařilo otevřít."), ex);
                }
            }
        }.execute();
    }

    /**
     * Asks for the read password in an OK/Cancel pane and reloads the file with it. Cancel only
     * changes the status line.
     */
    private void askPassword(Path path, boolean again) {
        status.setText(Str.t("Soubor je chráněn heslem pro čtení."));
        JPasswordField field = new JPasswordField(20);
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new JLabel((again ? Str.t("Heslo nebylo přijato. ") : "") + Str.t("Soubor ") + path.getFileName() + Str.t(" je chráněn heslem pro čtení.")), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        // The option pane gives the focus to its OK button (the default button for Enter) once the
        // dialog has the focus; the field takes it after that.
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override public void selectInitialValue() { super.selectInitialValue(); field.requestFocusInWindow(); }
        };
        javax.swing.JDialog dialog = pane.createDialog(this, Str.t("Heslo pro čtení"));
        dialog.setVisible(true);
        dialog.dispose();
        // The pane's value is an Integer for a button press and something else when the dialog is
        // closed, so comparing from the OK side handles both.
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
            char[] pwd = field.getPassword();
            String password = new String(pwd);
            // The field's char array is zeroed once it has been copied into the String passed to
            // load.
            Arrays.fill(pwd, '\0');
            load(path, password);
        } else {
            status.setText(Str.t("Otevření souboru bylo zrušeno."));
        }
    }

    /**
     * Replaces the displayed project. View state (search, filters, sort, extended filter) is reset
     * before tree.load builds rows from the new file, and columns.setProject runs before
     * applyColumns so that saved keys of this file's custom fields resolve.
     */
    void apply(Path path, ProjectFile loaded) {
        this.project = loaded;
        this.currentPath = path;
        suppressEvents = true;
        try {
            search.setText("");
            filterBox.setSelectedItem(TaskTree.Filter.ALL);
        } finally { suppressEvents = false; }
        tree.setToday(LocalDate.now());
        gantt.setToday(LocalDate.now());
        tree.setQuery("");
        tree.setFilter(TaskTree.Filter.ALL);
        tree.setMaxDepth(0);
        sortColumn = null;
        tree.setOrder(null);
        extraFilter = null;
        tree.setExtra(null);
        extraFilterButton.setText(Str.t("Filtr…"));
        extraFilterButton.setForeground(Theme.INK);
        tree.load(loaded);
        columns.setProject(loaded);

        // Clearing the selection makes the listener set lastSelected to null, so no later refresh
        // tries to restore a row of the old project.
        table.clearSelection();
        // The current layout, hidden saved keys included, is applied again against the new file's
        // columns.
        applyColumns(currentColumnSetting());
        if (autoFitWidths) autoSizeColumns();
        restoreBarColors();
        updateBaselineChoices();
        gantt.setProject(loaded);
        details.setProject(loaded);
        details.show(null);
        resources.setProject(loaded);
        usage.setProject(loaded);
        calendars.setProject(loaded);
        timeline.setProject(loaded, tree);
        info.setProject(loaded, path, tree);
        updateLevelBox();

        String name = path.getFileName().toString();
        titleLabel.setText(name);
        setTitle(name + " — M3K Project View");
        recent.add(path);
        updateRecentMenu();
        updateStats();
        ((java.awt.CardLayout) center.getLayout()).show(center, "main");
        loadedStamp = fileStamp(path);
        status.setText(loadedStatus());

        if (tree.size() == 0) {
            status.setText(Str.t("Soubor byl načten, ale neobsahuje žádné úkoly: ") + path.getFileName());
        }
        // Deferred until pending layout has run, so the first row is selected and the chart is
        // laid out with its final size. A file without tasks selects nothing.
        SwingUtilities.invokeLater(() -> {
            if (tree.size() > 0) table.setRowSelectionInterval(0, 0);
            gantt.layoutChanged();
        });
    }

    /**
     * Fills the baseline chooser with the file's saved baselines and points the chart at the first
     * one, or at index 0 when there are none. The chooser is visible only when there are at least
     * two.
     */
    private void updateBaselineChoices() {
        suppressEvents = true;
        try {
            baselineSel.removeAllItems();
            for (int index : columns.baselines()) baselineSel.addItem(Columns.baselineName(index));
            baselineSel.setVisible(columns.baselines().size() > 1);
            if (baselineSel.getItemCount() > 0) baselineSel.setSelectedIndex(0);
            gantt.setBaselineIndex(columns.baselines().isEmpty() ? 0 : columns.baselines().get(0));
        } finally { suppressEvents = false; }
    }

    /**
     * Item 0 is all levels, followed by one item per outline level, with at least one even for a
     * flat file; a project three levels deep gives four items.
     */
    private void updateLevelBox() {
        suppressEvents = true;
        try {
            levelBox.removeAllItems();
            levelBox.addItem(Str.t("Všechny úrovně"));
            int depth = Math.max(1, tree.maxDepthInProject());
            for (int i = 1; i <= depth; i++) levelBox.addItem(Str.t("Úroveň ") + i);
            levelBox.setSelectedIndex(0);
        } finally {
            suppressEvents = false;
        }
    }

    /**
     * Opens an empty window offset 32 pixels right and down from this one, at the same size, and
     * returns it so the caller can load a file into it.
     */
    MainWindow newWindow() {
        MainWindow w = new MainWindow();
        w.setLocation(getX() + 32, getY() + 32);
        w.setSize(getSize());
        w.setVisible(true);
        return w;
    }

    /**
     * Starts in the last used folder, or the user's home folder on first use, and remembers the
     * chosen file's folder for the next dialog.
     */
    void chooseFile() {
        if (loading) return;
        File chosen = FileDialogs.open(this, Str.t("Otevřít projekt Microsoft Project"),
                prefs.get("lastDir", System.getProperty("user.home")),
                List.of(new FileDialogs.Filter(Str.t("Soubory Microsoft Project (*.mpp, *.mpt, *.mpx, *.xml, *.mpd)"), ProjectLoader.EXTENSIONS),
                        new FileDialogs.Filter("Project (*.mpp, *.mpt)", "mpp", "mpt"),
                        new FileDialogs.Filter("Project XML (*.xml)", "xml"),
                        new FileDialogs.Filter("Project Exchange (*.mpx)", "mpx"),
                        new FileDialogs.Filter("Project Database (*.mpd)", "mpd")));
        if (chosen == null) return;
        if (chosen.getParent() != null) prefs.put("lastDir", chosen.getParent());
        open(chosen.toPath());
    }

    /**
     * Loads the current file again through the normal path, which resets filters and sort in
     * apply.
     */
    void reload() {
        if (currentPath != null) open(currentPath);
    }


    /**
     * With an error given, the message gets the root cause's class and message, and the full error
     * is written to the error log before the dialog shows.
     */
    void showError(String message, Throwable error) {
        String detail = "";
        if (error != null) {
            Throwable cause = ProjectLoader.rootCause(error);
            detail = "\n\n" + Str.t("Technický detail: ") + cause.getClass().getSimpleName()
                    + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
            ErrorLog.write(ErrorLog.describe("dialog", error));
        }
        JOptionPane.showMessageDialog(this, message + detail, Str.t("Chyba"), JOptionPane.ERROR_MESSAGE);
    }


    BufferedImage renderImage() {
        return renderImage(1.0);
    }

    /**
     * In dark mode, the theme is switched to light for the render and restored in finally, so
     * exported images are always drawn with the light colours.
     */
    BufferedImage renderImage(double scale) {
        if (!Theme.DARK) return renderImageNow(scale);
        Theme.init(false, Theme.SCALE);
        try {
            return renderImageNow(scale);
        } finally {
            Theme.init(true, Theme.SCALE);
        }
    }

    /**
     * Composes the image with the table header and rows on the left at the table's preferred
     * width, the chart image on the right and the colour legend below. The table is painted under
     * the scale, while the chart image arrives already scaled; at scale 2 with a 500-pixel table,
     * the chart starts at x = 1000.
     */
    private BufferedImage renderImageNow(double scale) {
        BufferedImage gantt = this.gantt.renderImage(scale);
        int tableWidth = table.getPreferredSize().width;
        int tableHeight = Math.max(1, tree.visible().size() * Theme.ROW);

        int width = (int) Math.ceil(tableWidth * scale) + gantt.getWidth();
        // The body is as tall as the taller of the scaled table and the chart image.
        int bodyHeight = Math.max((int) Math.ceil((Theme.HEADER + tableHeight) * scale), gantt.getHeight());
        BarColors colors = this.gantt.getBarColors();
        // Legend rows are measured at unscaled width, matching how paintLegend wraps them.
        int legendRows = colors == null ? 0 : legendRows(colors, (int) Math.round(width / scale));
        int legendHeight = colors == null ? 0 : (int) Math.ceil((10 + legendRows * 18) * scale);
        int height = bodyHeight + legendHeight;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Theme.BG);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The header and table are resized for the paint to cover every visible row rather than
        // only the viewport, and their old bounds are restored right after.
        Rectangle oldHeader = table.getTableHeader().getBounds();
        Rectangle oldTable = table.getBounds();
        table.getTableHeader().setBounds(0, 0, tableWidth, Theme.HEADER);
        table.setBounds(0, 0, tableWidth, tableHeight);
        g.scale(scale, scale);

        g.setClip(0, 0, tableWidth, Theme.HEADER);
        table.getTableHeader().paint(g);
        // Rows are painted below the header by shifting the origin by the header height and back.
        g.translate(0, Theme.HEADER);
        g.setClip(0, 0, tableWidth, tableHeight);
        table.paint(g);
        g.translate(0, -Theme.HEADER);

        table.getTableHeader().setBounds(oldHeader);
        table.setBounds(oldTable);
        g.setClip(null);
        // The scale is undone before the chart image is drawn, since the chart is already at the
        // target pixel size.
        g.scale(1 / scale, 1 / scale);
        g.drawImage(gantt, (int) Math.ceil(tableWidth * scale), 0, null);
        g.setColor(Theme.GRID_STRONG);
        g.drawLine((int) Math.ceil(tableWidth * scale), 0, (int) Math.ceil(tableWidth * scale), bodyHeight);

        if (colors != null) paintLegend(g, colors, image.getWidth(), bodyHeight, scale);

        g.dispose();
        return image;
    }

    /**
     * Counts legend lines by the same wrapping rule as paintLegend: an item that would cross the
     * right edge starts a new line unless it is first on its line. The right edge is at least 200,
     * so narrow images still fit at least one item per line.
     */
    private int legendRows(BarColors colors, int width) {
        FontMetrics title = table.getFontMetrics(Theme.BOLD.deriveFont(11f));
        FontMetrics text = table.getFontMetrics(Theme.BASE.deriveFont(11f));
        int right = Math.max(200, width - 12);
        int x = 12 + title.stringWidth(colors.column().title + ":") + 14;
        int rows = 1;
        for (java.util.Map.Entry<String, Color> e : colors.legend()) {
            // Each item takes 15 pixels for the swatch and gap, plus its text, plus 16 pixels of
            // spacing.
            int swatch = 15 + text.stringWidth(e.getKey()) + 16;
            if (x > 12 && x + swatch > right) { x = 12; rows++; }
            x += swatch;
        }
        return rows;
    }

    /**
     * Draws a band below the chart with the column title, followed by a colour swatch and label
     * for each value. The band is 10 pixels plus 18 per line, each scaled and rounded up, and
     * lines wrap as in legendRows.
     */
    private void paintLegend(Graphics2D g, BarColors colors, int width, int top, double scale) {
        g.setColor(Theme.HEADER_BG);
        g.fillRect(0, top, width, (int) Math.ceil(10 * scale) + (int) Math.ceil(18 * scale) * legendRows(colors, (int) Math.round(width / scale)));
        g.setColor(Theme.GRID_STRONG);
        g.drawLine(0, top, width, top);

        g.scale(scale, scale);
        int right = Math.max(200, (int) Math.round(width / scale) - 12);
        int y = (int) Math.round(top / scale) + 16;
        int x = 12;
        g.setFont(Theme.BOLD.deriveFont(11f));
        g.setColor(Theme.MUTED);
        String title = colors.column().title + ":";
        g.drawString(title, x, y);
        x += g.getFontMetrics().stringWidth(title) + 14;
        g.setFont(Theme.BASE.deriveFont(11f));
        for (java.util.Map.Entry<String, Color> e : colors.legend()) {
            int itemWidth = 15 + g.getFontMetrics().stringWidth(e.getKey()) + 16;
            if (x > 12 && x + itemWidth > right) { x = 12; y += 18; }
            g.setColor(e.getValue());
            // The 11x10 swatch starts 9 pixels above the text baseline so it lines up with the
            // label.
            g.fillRoundRect(x, y - 9, 11, 10, 3, 3);
            g.setColor(Theme.INK);
            g.drawString(e.getKey(), x + 15, y);
            x += itemWidth;
        }
        g.scale(1 / scale, 1 / scale);
    }


    /**
     * Rebuilds this window's recent-files menu and passes the list to the start panel of every
     * open window, so the start pages agree after any window opens a file.
     */
    private void updateRecentMenu() {
        recentMenu.removeAll();
        List<Path> list = recent.list();
        start.setRecent(list);
        for (MainWindow w : WINDOWS) if (w != this) w.start.setRecent(list);
        if (list.isEmpty()) {
            JMenuItem none = new JMenuItem(Str.t("(žádné)"));
            none.setEnabled(false);
            recentMenu.add(none);
            return;
        }
        int i = 1;
        for (Path p : list) {
            JMenuItem item = new JMenuItem(i + "  " + p.getFileName() + "   —   " + p.getParent());
            // The first nine entries get digit mnemonics 1 to 9.
            if (i <= 9) item.setMnemonic('0' + i);
            item.setToolTipText(Str.t("Shift+kliknutí otevře v novém okně"));
            item.addActionListener(e -> {
                // Shift-click opens in a new window only when this window already shows a project.
                // An empty window loads the file itself.
                if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0 && project != null) newWindow().open(p);
                else open(p);
            });
            recentMenu.add(item);
            i++;
        }
        recentMenu.addSeparator();
        JMenuItem clear = new JMenuItem(Str.t("Vymazat seznam"));
        clear.addActionListener(e -> { recent.clear(); updateRecentMenu(); });
        recentMenu.add(clear);
    }


    /**
     * Falls back to a centred default size, at most 1440x900, when the saved size is below
     * 800x500, no position was saved, or a point 50 pixels inside the saved top-left corner lies
     * outside the usable screen area.
     */
    private void restoreWindowState() {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int w = prefs.getInt("winW", 0), h = prefs.getInt("winH", 0);
        int x = prefs.getInt("winX", Integer.MIN_VALUE), y = prefs.getInt("winY", Integer.MIN_VALUE);
        if (w < 800 || h < 500 || x == Integer.MIN_VALUE || !screen.contains(x + 50, y + 50)) {
            setSize(Math.min(1440, screen.width - 40), Math.min(900, screen.height - 40));
            setLocationRelativeTo(null);
        } else {
            setBounds(x, y, Math.min(w, screen.width), Math.min(h, screen.height));
        }
        if (prefs.getBoolean("winMax", false)) setExtendedState(Frame.MAXIMIZED_BOTH);
        int divider = prefs.getInt("divider", -1);
        // Saved divider positions of 100 pixels or less are ignored.
        if (divider > 100) mainSplit.setDividerLocation(divider);
    }

    /**
     * Bounds are stored only while the window is not maximised, so restoring a maximised window
     * keeps the last normal size. Columns are saved from the current layout, and any failure to
     * flush the preferences is ignored.
     */
    void saveWindowState() {
        boolean maximized = (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        prefs.putBoolean("winMax", maximized);
        if (!maximized) {
            prefs.putInt("winW", getWidth());
            prefs.putInt("winH", getHeight());
            prefs.putInt("winX", getX());
            prefs.putInt("winY", getY());
        }
        prefs.putInt("divider", mainSplit.getDividerLocation());
        prefs.put("columns", columnSettingString());
        try { prefs.flush(); } catch (java.util.prefs.BackingStoreException | RuntimeException ignored) { }
    }

    /**
     * The chosen column is stored even when none of its values are filled in. In that case
     * barColors stays null, bars keep critical-path colours and the status explains why.
     */
    void setBarColorColumn(Columns.Column column) {
        buildBarColors(column);
        if (column == null) prefs.remove("barColorColumn");
        else prefs.put("barColorColumn", column.key);
        if (column == null) status.setText(Str.t("Pruhy se barví podle kritické cesty."));
        else if (barColors == null)
            status.setText(Str.t("Sloupec „") + column.title+ Str.t("“ je u úkolů prázdný – pruhy zůstávají podle kritické cesty."));
        else status.setText(Str.t("Pruhy se barví podle: ") + column.title + "   (" + barColors.legend().size() + Str.t(" hodnot v legendě)"));
    }

    private JCheckBoxMenuItem colorItem(Columns.Column column) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(column.title, barColors != null && barColors.column() == column);
        item.addActionListener(e -> setBarColorColumn(column));
        return item;
    }

    /**
     * Yields null without a column, without a project, or when the column has no values to colour
     * by. The chart always receives the result.
     */
    private void buildBarColors(Columns.Column column) {
        barColors = column == null || project == null ? null : BarColors.of(column, columns, tree.all());
        if (barColors != null && barColors.isEmpty()) barColors = null;
        gantt.setBarColors(barColors);
    }

    /**
     * A stored key that the current file lacks resolves to null, which falls back to critical-path
     * colouring.
     */
    private void restoreBarColors() {
        String key = prefs.get("barColorColumn", "");
        buildBarColors(key.isBlank() ? null : columns.byKey(key));
    }

    /**
     * An empty findings list is reported as a project without tasks. Otherwise the findings open
     * in their own dialog.
     */
    void showScheduleCheck() {
        if (project == null) {
            JOptionPane.showMessageDialog(this, Str.t("Nejprve otevřete projekt."), Str.t("Kontrola kvality plánu"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<ScheduleCheck.Finding> findings = ScheduleCheck.run(project);
        if (findings.isEmpty()) {
            JOptionPane.showMessageDialog(this, Str.t("Projekt neobsahuje žádné úkoly ke kontrole."), Str.t("Kontrola kvality plánu"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        new ScheduleCheckDialog(this, findings).setVisible(true);
    }

    /**
     * Loads a chosen older file on a worker thread and compares it with the open project. Choosing
     * the open file itself is refused before any loading starts.
     */
    void compareWithFile() {
        if (project == null || currentPath == null) {
            JOptionPane.showMessageDialog(this, Str.t("Nejprve otevřete projekt."), Str.t("Porovnání verzí"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        File chosen = FileDialogs.open(this, Str.t("Vyberte starší verzi harmonogramu"),
                prefs.get("lastDir", System.getProperty("user.home")),
                List.of(new FileDialogs.Filter(Str.t("Soubory Microsoft Project (*.mpp, *.mpt, *.mpx, *.xml, *.mpd)"), ProjectLoader.EXTENSIONS),
                        new FileDialogs.Filter("Project (*.mpp, *.mpt)", "mpp", "mpt"),
                        new FileDialogs.Filter("Project XML (*.xml)", "xml"),
                        new FileDialogs.Filter("Project Exchange (*.mpx)", "mpx"),
                        new FileDialogs.Filter("Project Database (*.mpd)", "mpd")));
        if (chosen == null) return;
        if (chosen.getParent() != null) prefs.put("lastDir", chosen.getParent());
        Path olderPath = chosen.toPath();
        if (olderPath.equals(currentPath)) {
            JOptionPane.showMessageDialog(this, Str.t("Vybrali jste tentýž soubor, který je otevřený."),
                    Str.t("Porovnání verzí"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        this.status.setText(Str.t("Porovnávám s ") + olderPath.getFileName() + "…");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<List<ScheduleDiff.Row>, Void>() {
            @Override protected List<ScheduleDiff.Row> doInBackground() throws Exception {
                return ScheduleDiff.compare(ProjectLoader.load(olderPath, null), project);
            }
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    List<ScheduleDiff.Row> rows = get();
                    new CompareDialog(MainWindow.this, olderPath, rows).setVisible(true);
                    MainWindow.this.status.setText(Str.t("Porovnání s ") + olderPath.getFileName() + ": "
                            + ScheduleDiff.summary(rows));
                } catch (java.util.concurrent.ExecutionException ex) {
                    showError(Str.t("Starší verzi se nepodařilo načíst."), ex.getCause());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag rather than swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Renders every table cell. getTableCellRendererComponent stores the glyph kind and position
     * in fields just before Swing paints the cell, and paintComponent draws the glyph from them.
     */
    private final class TaskCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        /** 0 = none, 1 = expanded summary, 2 = collapsed summary, 3 = milestone. */
        private int glyph;
        private int glyphX;

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (glyph == 0) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getForeground());
            int cy = getHeight() / 2;
            int x = glyphX;
            if (glyph == 1) {
                // A downward triangle, 9 pixels wide, marks an expanded summary.
                g2.fillPolygon(new int[] { x, x + 9, x + 4 }, new int[] { cy - 2, cy - 2, cy + 3 }, 3);
            } else if (glyph == 2) {
                // A rightward triangle marks a collapsed summary.
                g2.fillPolygon(new int[] { x + 2, x + 7, x + 2 }, new int[] { cy - 5, cy, cy + 5 }, 3);
            } else {
                // An 8-pixel diamond marks a milestone.
                g2.fillPolygon(new int[] { x + 4, x + 8, x + 4, x }, new int[] { cy - 4, cy, cy + 4, cy }, 4);
            }
            g2.dispose();
        }

        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                boolean focused, int row, int column) {
            // focused is passed as false so no focus border is set, and the border is replaced
            // below anyway.
            super.getTableCellRendererComponent(table, value, selected, false, row, column);
            if (row < 0 || row >= tree.visible().size()) return this;
            TaskTree.Row r = tree.visible().get(row);
            Task task = r.task;
            boolean inactive = !task.getActive();
            Font font = r.isSummary() ? Theme.BOLD : Theme.BASE;
            if (inactive) font = font.deriveFont(Font.ITALIC);
            setFont(font);
            if (!selected) {
                // Unselected rows alternate their background on odd indexes. Inactive tasks get
                // their own colour and an italic font, and only non-summary critical tasks use the
                // critical colour.
                setBackground(row % 2 == 1 ? Theme.STRIPE : Theme.BG);
                setForeground(inactive ? Theme.INACTIVE
                        : task.getCritical() && !r.isSummary() ? Theme.CRITICAL : Theme.INK);
            } else {
                setForeground(Theme.INK);
            }
            int left = 6;
            glyph = 0;
            Columns.Column c = model.columnAt(table.convertColumnIndexToModel(column));
            setHorizontalAlignment(SwingConstants.LEFT);
            if (c == Columns.NAME) {
                glyph = r.isSummary() ? (tree.isCollapsed(r) ? 2 : 1) : task.getMilestone() ? 3 : 0;
                // The glyph starts 6 + depth*16 pixels in, and the text 14 pixels after it; at
                // depth 1 the glyph is at 22 and the text at 36.
                glyphX = 6 + r.depth * 16;
                left = glyphX + 14;
            } else if (c != null && c.align == Columns.Align.RIGHT) {
                setHorizontalAlignment(SwingConstants.RIGHT);
            }
            setBorder(BorderFactory.createEmptyBorder(0, left, 0, 6));
            String text = value == null ? "" : value.toString();
            // The Name column's tooltip shows the full task name. Other cells show a tooltip only
            // when their text is longer than 20 characters.
            setToolTipText(c == Columns.NAME ? Fmt.text(task.getName()) : text.length() > 20 ? text : null);
            return this;
        }
    }

}
