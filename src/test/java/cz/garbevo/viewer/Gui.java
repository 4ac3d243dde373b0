package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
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
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof Container k) {
                out.addAll(find(k, type));
            }
        }
        return out;
    }

    /** The menu bar item of {@code window} with the given text. */
    static JMenuItem menuItem(JFrame window, String text) {
        ArrayDeque<MenuElement> todo = new ArrayDeque<>(
                List.of(window.getJMenuBar().getSubElements()));
        while (!todo.isEmpty()) {
            MenuElement e = todo.pop();
            if (e instanceof JMenuItem item && text.equals(item.getText())) {
                return item;
            }
            todo.addAll(List.of(e.getSubElements()));
        }
        throw new AssertionError("No menu item " + text);
    }

    /** A window with a project loaded from {@code file}, as the program opens it. */
    static MainWindow open(Path file) throws Exception {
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
