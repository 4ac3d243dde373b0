package cz.garbevo.viewer;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/** Process entry point. Keeps startup logic out of the minimal launcher class. */
public final class App {

    private App() {
    }

    /**
     * Boots the application or runs the development self-test modes.
     *
     * @param args command-line arguments: an optional file path, {@code --test} or {@code --ui-test}
     */
    public static void main(String[] args) throws Exception {
        // Logging: keep Log4j quiet.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("log4j2.simplelog.level", "OFF");
        Locale.setDefault(Fmt.LOCALE);

        // --test runs the checks before any Look & Feel setup and without opening a window here.
        if (args.length > 0 && args[0].equals("--test")) {
            // Runs before setupLookAndFeel, so the self-test sees no Look & Feel or font changes
            // made by this class.
            SelfTest.run(args);
            return;
        }

        setupLookAndFeel();

        // Unlike --test, the UI test needs the Look & Feel installed first but skips the error log
        // and the main window.
        if (args.length > 0 && args[0].equals("--ui-test")) {
            SelfTest.uiTest(args);
            return;
        }

        ErrorLog.install();

        // An argument that is not a valid path is reported in the new window.
        Path path = null;
        String invalidArg = null;
        // A blank first argument counts as no file, so the window opens empty and shows no error.
        if (args.length > 0 && !args[0].isBlank()) {
            try {
                path = Path.of(args[0]);
            } catch (InvalidPathException e) {
                invalidArg = args[0];
            }
        }
        // Final copies are needed because the lambda below may only capture effectively final
        // locals.
        final Path pathArg = path;
        final String rawArg = invalidArg;
        // The window is created and shown on the event dispatch thread, after all startup setup
        // has finished.
        SwingUtilities.invokeLater(() -> {
            MainWindow w = new MainWindow();
            w.setVisible(true);
            if (pathArg != null) {
                w.open(pathArg);
            } else if (rawArg != null) {
                w.showError(Str.t("Soubor neexistuje nebo není přístupný:\n") + rawArg, null);
            }
        });
    }

    /** User preferences node holding the appearance settings. */
    static Preferences prefs() {
        return Preferences.userNodeForPackage(MainWindow.class);
    }

    /**
     * Installs the Look & Feel, scale, and small renderer defaults. If FlatLaf cannot be set up,
     * the system Look & Feel is used instead.
     */
    static void setupLookAndFeel() {
        // Appearance: system properties override the stored preferences.
        Preferences prefs = prefs();
        // Once m3k.dark is set, it wins over the preference; any value other than "true"
        // (case-insensitive) gives light.
        boolean dark = System.getProperty("m3k.dark") != null ? Boolean.getBoolean("m3k.dark")
                : prefs.getBoolean("dark", false);
        // Scale = 100 % by default, restored from the last session (preferences); an invalid
        // property value falls back to 100 %.
        float scale = prefs.getFloat("fontScale", 1.0f);
        try {
            if (System.getProperty("m3k.fontScale") != null) {
                scale = Float.parseFloat(System.getProperty("m3k.fontScale"));
            }
        } catch (NumberFormatException ignored) {
            // An unparsable m3k.fontScale falls back to 100 %, not to the stored preference.
            scale = 1.0f;
        }
        // Theme must be initialised before Theme.BASE and Theme.ROW are read below.
        Theme.init(dark, scale);
        boolean flat = false;
        try {
            flat = dark ? FlatDarkLaf.setup() : FlatLightLaf.setup();
        } catch (Throwable t) {
            // no FlatLaf available -> fall back to the system LaF below
        }
        if (!flat) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) { // keep the current L&F
            }
        }
        // Single default font as a FontUIResource; every font default is replaced with it too,
        // so the scale reaches all elements.
        FontUIResource uiFont = new FontUIResource(Theme.BASE);
        // The defaultFont key is set only when FlatLaf is active.
        if (flat) {
            UIManager.put("defaultFont", uiFont);
        }
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            // Only FontUIResource values are replaced. A plain Font put into the defaults stays as
            // it is.
            if (UIManager.get(k) instanceof FontUIResource) {
                UIManager.put(k, uiFont);
            }
        }
        // Set explicitly so the tooltip font is always replaced, even when its default was not a
        // FontUIResource.
        UIManager.put("ToolTip.font", uiFont);
        UIManager.put("Table.rowHeight", Theme.ROW);
        UIManager.put("TabbedPane.showTabSeparators", Boolean.TRUE);
        UIManager.put("Component.arrowType", "chevron");
    }

    /**
     * Applies and persists appearance changes, then rebuilds windows immediately because Swing UI
     * defaults and component state are partly fixed when components are created.
     */
    static void applyAppearance(boolean dark, float scale) {
        Preferences prefs = prefs();
        prefs.putBoolean("dark", dark);
        prefs.putFloat("fontScale", scale);
        // Rebuild windows immediately: most fonts/colours come from the L&F and from fonts fixed at
        // construction, so the change takes full effect right away (window size/position kept).
        rebuildWindows();
    }

    /**
     * Relaunches the application via the installed launcher, once per open window, and exits.
     *
     * @return {@code true} if the restart was launched
     */
    static boolean restartApplication() {
        String launcher = System.getProperty("jpackage.app-path");
        if (launcher == null || launcher.isBlank() || !Files.isRegularFile(Path.of(launcher))) {
            return false;
        }
        try {
            // Iterates over a copy of WINDOWS. Each window starts its own process with its
            // document path, or with no argument when it has none.
            for (MainWindow window : new ArrayList<>(MainWindow.WINDOWS)) {
                List<String> command = new ArrayList<>();
                command.add(launcher);
                if (window.currentPath != null) {
                    command.add(window.currentPath.toAbsolutePath().toString());
                }
                new ProcessBuilder(command).start();
                window.saveWindowState();
            }
        } catch (IOException e) {
            return false;
        }
        // System.exit does not return normally; the return statement only completes the method.
        System.exit(0);
        return true;
    }

    /**
     * Rebuilds all open windows with the current Look & Feel and appearance defaults while
     * preserving document, geometry, and maximized state.
     */
    static void rebuildWindows() {
        // Paths and geometry are captured before any window is disposed, because the windows are
        // gone afterwards.
        List<MainWindow> old = new ArrayList<>(MainWindow.WINDOWS);
        List<Path> paths = new ArrayList<>();
        List<Rectangle> boundsList = new ArrayList<>();
        List<Boolean> maximized = new ArrayList<>();
        for (MainWindow w : old) {
            paths.add(w.currentPath);
            boundsList.add(w.getBounds());
            // Both maximized bits must be set. A window maximized in one direction only counts as
            // not maximized.
            maximized.add((w.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH);
        }
        // The flag stays set for the whole rebuild and is cleared in finally, even when setup
        // throws.
        MainWindow.restarting = true;
        try {
            for (MainWindow w : old) {
                w.saveWindowState();
                w.dispose();
            }
            MainWindow.WINDOWS.clear();
            // The new Look & Feel is installed only after the old windows are gone and before any
            // new window is created, so every new component picks it up.
            setupLookAndFeel();
            for (int i = 0; i < paths.size(); i++) {
                MainWindow w = new MainWindow();
                w.setBounds(boundsList.get(i));
                if (maximized.get(i)) {
                    w.setExtendedState(Frame.MAXIMIZED_BOTH);
                }
                w.setVisible(true);
                if (paths.get(i) != null) {
                    w.open(paths.get(i));
                }
            }
            // When no window was open, one empty window is still shown.
            if (paths.isEmpty()) {
                new MainWindow().setVisible(true);
            }
        } finally {
            MainWindow.restarting = false;
        }
    }
}
