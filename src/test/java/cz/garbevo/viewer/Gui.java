package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Test helpers: run code on the event thread, wait for a condition, find an open dialog. */
final class Gui {

    private Gui() {
    }

    static <T> T edt(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (edt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** The showing dialog with the given title; waits for it to appear. */
    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) {
                    found.set(d);
                    return true;
                }
            }
            return false;
        }, "dialog " + title);
        return found.get();
    }

    /** The components of {@code type} inside {@code c}, in tree order. */
    static <T> java.util.List<T> find(java.awt.Container c, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof java.awt.Container k) {
                out.addAll(find(k, type));
            }
        }
        return out;
    }

    /** The menu bar item of {@code window} with the given text. */
    static javax.swing.JMenuItem menuItem(javax.swing.JFrame window, String text) {
        java.util.ArrayDeque<javax.swing.MenuElement> todo = new java.util.ArrayDeque<>(
                java.util.List.of(window.getJMenuBar().getSubElements()));
        while (!todo.isEmpty()) {
            javax.swing.MenuElement e = todo.pop();
            if (e instanceof javax.swing.JMenuItem item && text.equals(item.getText())) {
                return item;
            }
            todo.addAll(java.util.List.of(e.getSubElements()));
        }
        throw new AssertionError("No menu item " + text);
    }

    /** A window with a project loaded from {@code file}, as the program opens it. */
    static MainWindow open(java.nio.file.Path file) throws Exception {
        MainWindow w = edt(() -> {
            MainWindow window = new MainWindow();
            window.setSize(1400, 860);
            window.setVisible(true);
            window.open(file);
            return window;
        });
        waitFor(() -> w.project != null && !w.loading, "the project to load");
        return w;
    }
}
