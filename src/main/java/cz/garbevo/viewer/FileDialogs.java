/*
 * Shows open and save file dialogs, first through FlatLaf's SystemFileChooser and, if that throws
 * anything, through an equivalent Swing JFileChooser. Both paths start in the folder chosen by
 * directory(startDir), which falls back to the user's home folder. The open path preselects the
 * first given filter and keeps the accept-all filter. The save path then appends the filter's
 * first extension when the name lacks it. It asks before overwriting only when the Swing path was
 * used or the name was changed here.
 */
package cz.garbevo.viewer;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Native OS file dialogs via FlatLaf {@link SystemFileChooser}. Falls back to a
 * Swing {@link JFileChooser} if the native implementation fails.
 */
final class FileDialogs {

    /**
     * Extensions are given without the dot; save relies on extensions()[0] being present and uses
     * it as the extension it enforces on the result.
     */
    record Filter(String description, String... extensions) { }

    private FileDialogs() { }

    /** Returns one file, or null if cancelled. */
    static File open(Component parent, String title, String startDir, List<Filter> filters) {
        // Any Throwable from building or showing the native dialog switches to the Swing dialog,
        // so a native failure still yields a usable chooser.
        try {
            SystemFileChooser c = new SystemFileChooser();
            c.setDialogTitle(title);
            c.setCurrentDirectory(directory(startDir));
            c.setAcceptAllFileFilterUsed(true);
            SystemFileChooser.FileNameExtensionFilter first = null;
            for (Filter f : filters) {
                SystemFileChooser.FileNameExtensionFilter nf =
                        new SystemFileChooser.FileNameExtensionFilter(f.description(), f.extensions());
                c.addChoosableFileFilter(nf);
                if (first == null) first = nf;
            }
            // With an empty filter list nothing is preselected and only the accept-all filter
            // applies.
            if (first != null) c.setFileFilter(first);
            if (c.showOpenDialog(parent) != SystemFileChooser.APPROVE_OPTION) return null;
            return c.getSelectedFile();
        } catch (Throwable t) {
            JFileChooser c = new JFileChooser(directory(startDir));
            c.setDialogTitle(title);
            c.setAcceptAllFileFilterUsed(true);
            FileNameExtensionFilter first = null;
            for (Filter f : filters) {
                FileNameExtensionFilter nf = new FileNameExtensionFilter(f.description(), f.extensions());
                c.addChoosableFileFilter(nf);
                if (first == null) first = nf;
            }
            if (first != null) c.setFileFilter(first);
            return c.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? c.getSelectedFile() : null;
        }
    }

    /** Returns the chosen target file, or null if cancelled / declined overwrite. */
    static File save(Component parent, String title, String startDir, String suggestedName, Filter filter) {
        // Read before any dialog opens, so a filter with no extensions fails here rather than
        // inside either chooser.
        String ext = filter.extensions()[0];
        File target;
        // True means the overwrite confirmation below must be shown by this method; the native
        // path leaves it false for an unchanged pick.
        boolean fallback;
        try {
            SystemFileChooser c = new SystemFileChooser();
            c.setDialogTitle(title);
            c.setCurrentDirectory(directory(startDir));
            c.setSelectedFile(new File(directory(startDir), suggestedName));
            c.setAcceptAllFileFilterUsed(false);
            c.setFileFilter(new SystemFileChooser.FileNameExtensionFilter(filter.description(), filter.extensions()));
            c.putPlatformProperty("windows.defaultExtension", ext);
            if (c.showSaveDialog(parent) != SystemFileChooser.APPROVE_OPTION) return null;
            target = c.getSelectedFile();
            fallback = false;
        } catch (Throwable t) {
            JFileChooser c = new JFileChooser(directory(startDir));
            c.setDialogTitle(title);
            c.setFileFilter(new FileNameExtensionFilter(filter.description(), filter.extensions()));
            c.setSelectedFile(new File(suggestedName));
            if (c.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
            target = c.getSelectedFile();
            fallback = true;
        }
        if (target == null) return null;
        // Case-insensitive check: with ext "csv", "Report.CSV" is kept, "report" becomes
        // "report.csv" and "report.txt" becomes "report.txt.csv".
        if (!target.getName().toLowerCase(Locale.ROOT).endsWith("." + ext)) {
            target = new File(target.getPath() + "." + ext);
            fallback = true; // the name changed, so the overwrite check is ours
        }
        if (fallback && target.exists()) {
            // Any answer other than Yes, including closing the prompt, cancels the save.
            if (JOptionPane.showConfirmDialog(parent,
                    Str.t("Soubor ") + target.getName() + Str.t(" už existuje. Přepsat?"),
                    title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return null;
        }
        return target;
    }

    /**
     * Null, blank, missing or non-directory paths all resolve to the user's home, e.g. a path
     * naming an existing file.
     */
    private static File directory(String startDir) {
        File f = (startDir == null || startDir.isBlank()) ? null : new File(startDir);
        if (f == null || !f.isDirectory()) f = new File(System.getProperty("user.home"));
        return f;
    }
}
