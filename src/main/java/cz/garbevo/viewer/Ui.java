package cz.garbevo.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/** Drobné továrničky na Swing komponenty s jednotným vzhledem. */
final class Ui {

  private Ui() {}

  /** Popisek ve ztlumené barvě. */
  static JLabel label(String text) {
    // The trailing space separates the label from the field that follows it.
    JLabel l = new JLabel(text + " ");
    l.setFont(Theme.BASE);
    l.setForeground(Theme.MUTED);
    return l;
  }

  /** Nadpis oddílu. */
  static JLabel section(String text) {
    JLabel l = new JLabel(text);
    l.setFont(Theme.BOLD);
    l.setForeground(Theme.MUTED);
    l.setBorder(BorderFactory.createEmptyBorder(6, 12, 4, 12));
    return l;
  }

  /** Model tabulky, jejíž buňky nelze editovat. */
  static DefaultTableModel readOnlyModel(String... columns) {
    return new DefaultTableModel(columns, 0) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(int r, int c) {
        return false;
      }
    };
  }

  /** Společné nastavení vzhledu datových tabulek (zvětšené škálou {@link Theme#SCALE}). */
  static void styleTable(JTable t) {
    t.setFont(Theme.BASE);
    // Row height scales with Theme.SCALE, e.g. 24 px at scale 1.5 becomes 36.
    t.setRowHeight(Math.round(24 * Theme.SCALE));
    t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    t.getTableHeader().setReorderingAllowed(false);
    t.setShowVerticalLines(false);
    t.setGridColor(Theme.GRID);
    t.setFillsViewportHeight(true);
  }

  /** Položka nabídky s volitelnou zkratkou a akcí. */
  static JMenuItem item(String text, KeyStroke accel, Runnable action) {
    JMenuItem it = new JMenuItem(text);
    if (accel != null) {
      it.setAccelerator(accel);
    }
    // accel may be null, but action is not checked and runs on every activation.
    it.addActionListener(e -> action.run());
    return it;
  }

  /** Položka nabídky navázaná na přepínač (obousměrně). */
  static JCheckBoxMenuItem check(String text, JCheckBox box) {
    // A change from the menu clicks the box, so the box's own action listeners run. setSelected on
    // the item fires no ActionEvent, so the two listeners do not trigger each other.
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem(text, box.isSelected());
    mi.addActionListener(e -> {
      if (box.isSelected() != mi.isSelected()) {
        box.doClick(0);
      }
    });
    box.addActionListener(e -> mi.setSelected(box.isSelected()));
    return mi;
  }

  /** Klávesová zkratka navázaná na komponentu, platí když má komponenta fokus. */
  static void bindKey(JComponent comp, KeyStroke ks, String name, Runnable action) {
    // The binding only works while comp has focus. Reusing a name replaces the earlier action.
    comp.getInputMap(JComponent.WHEN_FOCUSED).put(ks, name);
    comp.getActionMap().put(name, new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        action.run();
      }
    });
  }

  /** Základ názvu souboru bez přípony. */
  static String stripExt(String name) {
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps names like ".config" whole. "a.b.mpp" gives "a.b", and a name without a dot is
    // returned unchanged.
    return dot > 0 ? name.substring(0, dot) : name;
  }
}
