package cz.garbevo.viewer;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Seznam naposledy otevřených souborů uložený v uživatelském nastavení.
 * Drží nejvýše {@link #MAX} položek, od naposledy přidané.
 */
final class RecentFiles {
    static final int MAX = 8;
    private final Preferences prefs;

    RecentFiles(Preferences prefs) {
        this.prefs = prefs;
    }

    List<Path> list() {
        List<Path> out = new ArrayList<>();
        for (int i = 0; i < MAX; i++) {
            // Entries live under keys recent0 to recent7. Blank values and invalid paths are
            // skipped, so the list can be shorter than MAX and has no gaps.
            String v = prefs.get("recent" + i, null);
            if (v != null && !v.isBlank()) {
                try {
                    out.add(Path.of(v));
                } catch (InvalidPathException ignored) {
                    // neplatná cesta se vynechá
                }
            }
        }
        return out;
    }

    /** Přidá soubor na začátek seznamu (když už je v seznamu, přesune se na začátek). */
    void add(Path file) {
        List<Path> list = list();
        Path abs = absolute(file);
        // Duplicates are matched by normalized absolute path, so relative and absolute forms of
        // one file give one entry. The oldest entries beyond MAX are dropped.
        list.removeIf(p -> absolute(p).equals(abs));
        list.add(0, abs);
        while (list.size() > MAX) {
            list.remove(list.size() - 1);
        }
        store(list);
    }

    void remove(Path file) {
        List<Path> list = list();
        Path abs = absolute(file);
        list.removeIf(p -> absolute(p).equals(abs));
        store(list);
    }

    void clear() {
        store(new ArrayList<>());
    }

    // Absolutní normalizovaná cesta, aby se shodné soubory porovnávaly stejně.
    private static Path absolute(Path p) {
        try {
            return p.toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            return p;   // nelze převést – použije se beze změny
        }
    }

    private void store(List<Path> list) {
        // All MAX keys are rewritten and unused ones removed, so entries left over from a longer
        // earlier list do not remain.
        for (int i = 0; i < MAX; i++) {
            if (i < list.size()) {
                prefs.put("recent" + i, absolute(list.get(i)).toString());
            } else {
                prefs.remove("recent" + i);
            }
        }
    }
}
