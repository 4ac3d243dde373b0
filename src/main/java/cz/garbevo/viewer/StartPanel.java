/*
 * Shows the screen used while no file is open: a card with title and icon, a hint, a button that
 * runs the chooser callback, a drag-and-drop note and a recent-file list. The constructor builds
 * the fixed part once. setRecent can be called again at any time and rebuilds only the list, whose
 * clickable entries hand their path to the opener callback.
 */
package cz.garbevo.viewer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Úvodní obrazovka bez otevřeného souboru: logo, výzva k otevření/přetažení a seznam nedávných souborů. */
final class StartPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor adds this list empty; each setRecent call fills it anew.
     */
    private final JPanel recentBox = new JPanel();
    /**
     * Receives the path of a clicked recent entry; only entries whose file existed when the list
     * was built call it.
     */
    private final Consumer<Path> opener;
    private final Runnable chooser;

    StartPanel(Consumer<Path> opener, Runnable chooser) {
        super(new GridBagLayout());
        this.opener = opener;
        this.chooser = chooser;
        setBackground(Theme.BG);

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(24, 32, 24, 32));

        JLabel title = new JLabel("<html><span style='font-size:22pt'><b>M<span style='color:#FF790A'>3</span>K</b>"
                + " Project View</span></html>", new ImageIcon(Icons.app(64)), SwingConstants.LEFT);
        title.setIconTextGap(16);
        title.setForeground(Icons.DARK);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(title);

        JLabel hint = new JLabel(Str.t("Prohlížeč souborů Microsoft Project – MPP, MPT, XML, MPX, MPD. Pouze pro čtení."));
        hint.setFont(Theme.BASE);
        hint.setForeground(Theme.MUTED);
        hint.setBorder(BorderFactory.createEmptyBorder(6, 0, 18, 0));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(hint);

        JButton open = new JButton(Str.t("Otevřít soubor…   (Ctrl+O)"));
        open.setFont(Theme.BOLD);
        open.setAlignmentX(Component.LEFT_ALIGNMENT);
        open.addActionListener(e -> chooser.run());
        card.add(open);

        JLabel drop = new JLabel(Str.t("nebo přetáhněte soubor kamkoli do tohoto okna"));
        drop.setFont(Theme.SMALL);
        drop.setForeground(Theme.MUTED);
        drop.setBorder(BorderFactory.createEmptyBorder(6, 2, 20, 0));
        drop.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(drop);

        JLabel recentTitle = new JLabel(Str.t("Nedávné soubory"));
        recentTitle.setFont(Theme.BOLD);
        recentTitle.setForeground(Theme.INK);
        recentTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(recentTitle);

        recentBox.setLayout(new BoxLayout(recentBox, BoxLayout.Y_AXIS));
        recentBox.setOpaque(false);
        recentBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        recentBox.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        card.add(recentBox);
        // Glue below the list takes the card's spare height, so the entries stay packed under the
        // heading.
        card.add(Box.createVerticalGlue());

        // NORTHWEST anchor with both weights at 1 gives this cell all spare panel space while the
        // card keeps its preferred size in the top-left corner, 30 pixels from the top and 40 from
        // the left.
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.NORTHWEST;
        g.insets = new Insets(30, 40, 30, 40);
        g.weightx = 1;
        g.weighty = 1;
        add(card, g);
    }

    /** Znovu vykreslí seznam nedávných souborů; nedostupné položky se nedají otevřít. */
    void setRecent(List<Path> paths) {
        // Old entries are removed first, so repeated calls replace the list instead of appending
        // to it.
        recentBox.removeAll();
        // An empty list shows only a placeholder label, because the loop below then adds nothing.
        if (paths.isEmpty()) {
            JLabel none = new JLabel(Str.t("(zatím žádné)"));
            none.setFont(Theme.BASE);
            none.setForeground(Theme.MUTED);
            recentBox.add(none);
        }
        for (Path p : paths) {
            // Existence is checked once per rebuild; a file deleted afterwards keeps a clickable
            // entry until the next call.
            boolean exists = Files.isRegularFile(p);
            JLabel link = new JLabel("<html><b>" + Fmt.html(p.getFileName().toString())
                    + "</b> &nbsp;<span style='color:" + Theme.MUTED_HEX + "'>"
                    + Fmt.html(String.valueOf(p.getParent()))
                    + (exists ? "" : Str.t(" – soubor nenalezen")) + "</span></html>");
            link.setFont(Theme.BASE);
            link.setForeground(exists ? Theme.STATUS_DATE : Theme.INACTIVE);
            link.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2));
            link.setAlignmentX(Component.LEFT_ALIGNMENT);
            if (exists) {
                link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                link.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        opener.accept(p);
                    }
                });
            }
            recentBox.add(link);
        }
        // Capping the list at its preferred height keeps the card's vertical layout from
        // stretching it. Revalidate and repaint are needed because the children changed after the
        // panel may already be on screen.
        recentBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, recentBox.getPreferredSize().height));
        recentBox.revalidate();
        recentBox.repaint();
    }
}
