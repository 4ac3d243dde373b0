package cz.garbevo.viewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Tabulka úkolů – zobrazuje pouze viditelné (ne sbalené) řádky TaskTree. Zobrazené sloupce
 *  (Columns.Column) lze měnit za běhu pomocí setShown(). */
public final class TaskTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private final TaskTree tree;
    private final Columns columns;
    /** Aktuálně viditelné sloupce v pořadí zobrazení. Nemutuj přímo – používej setShown(). */
    private final List<Columns.Column> shown = new ArrayList<>();

    /**
     * Starts with the columns listed in Columns.DEFAULT_KEYS, in that order.
     */
    public TaskTableModel(TaskTree t, Columns cols) {
        tree = t;
        columns = cols;
        for (String key : Columns.DEFAULT_KEYS) {
            shown.add(cols.byKey(key));
        }
    }
    
    public Columns columns() {
        return columns;
    }

    /** Aktuálně zobrazené sloupce (jen pro čtení; ke změně slouží setShown). */
    public List<Columns.Column> shown() {
        return Collections.unmodifiableList(shown);
    }

    /** Nastaví zobrazené sloupce v daném pořadí; null a duplicity se vynechají. */
    public void setShown(List<Columns.Column> next) {
        shown.clear();
        for (Columns.Column c : next) {
            // Duplicates are detected with Column.equals, and the first occurrence keeps its
            // position.
            if (c != null && !shown.contains(c)) {
                shown.add(c);
            }
        }
        // The column list is never left empty.
        if (shown.isEmpty()) {
            shown.add(Columns.NAME);	 // bez zvolených sloupců se zobrazí aspoň jméno úkolu
        }
        // A structure event makes the table rebuild its columns, not only repaint the cells.
        fireTableStructureChanged();
    }

    /** Sloupec na daném indexu pohledu, nebo null mimo rozsah. */
    public Columns.Column columnAt(int viewIndex) {
        return viewIndex >= 0 && viewIndex < shown.size() ? shown.get(viewIndex) : null;
    }

    /** Index sloupce mezi zobrazenými, -1 když zobrazen není. */
    public int indexOf(Columns.Column column) {
        return shown.indexOf(column);
    }

    @Override
    public int getRowCount() {
        // The model keeps no copy of the rows; counts and rows are read from tree.visible() on
        // each call.
        return tree.visible().size();
    }

    @Override
    public int getColumnCount() {
        return shown.size();
    }

    @Override
    public String getColumnName(int c) {
        return shown.get(c).title;
    }

    /** Řádek stromu na daném indexu pohledu. */
    public TaskTree.Row row(int r) {
        return tree.visible().get(r);
    }

    @Override
    public Object getValueAt(int r, int c) {
        // Out-of-range indices give an empty string instead of throwing.
        if (r < 0 || r >= tree.visible().size() || c < 0 || c >= shown.size()) {
            return "";
        }
        return columns.text(shown.get(c), row(r));
    }
}
