/*
 * Keeps named view settings as lines in one Preferences value, each line holding six fields joined
 * by a separator character. load parses every line and drops malformed ones. save and remove
 * reload the full list, change it by case-insensitive name and rewrite it through store, which
 * drops the oldest lines until the text fits.
 */
package cz.garbevo.viewer;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Uložený pohled = kombinace aktuálních voleb:
 * viditelné sloupce, filtr, rozšířený filtr, úroveň a přiblížení.
 *
 * <p>Ukládá se do {@link java.util.prefs.Preferences}.
 */
record SavedView(String name, String columns, String filter, String extra, int level, String zoom) {

    private static final String PREF_KEY = "savedViews";
    private static final String SEP = "\u241F";

    /**
     * Field order here must match the indices deserialize reads: name, columns, filter, extra,
     * level, zoom.
     */
    String serialize() {
        return String.join(SEP, clean(name), clean(columns), clean(filter), clean(extra),
                String.valueOf(level), clean(zoom));
    }

    static SavedView deserialize(String line) {
        String[] p = line.split(SEP, -1); // -1: koncové prázdné položky zůstanou
        // A line with fewer than six fields or a blank name yields null, which load skips; fields
        // past the sixth are ignored.
        if (p.length < 6 || p[0].isBlank()) return null;
        int lv;
        try {
            lv = Integer.parseInt(p[4]);
        } catch (NumberFormatException e) {
            // An unreadable level falls back to 0 instead of dropping the whole view.
            lv = 0;
        }
        return new SavedView(p[0], p[1], p[2], p[3], lv, p[5]);
    }

    static List<SavedView> load(Preferences prefs) {
        List<SavedView> out = new ArrayList<>();
        String raw = prefs.get(PREF_KEY, "");
        if (raw.isBlank()) return out;
        for (String line : raw.split("\n")) {
            SavedView v = deserialize(line);
            if (v != null) out.add(v);
        }
        return out;
    }

    static void save(Preferences prefs, SavedView view) {
        List<SavedView> all = new ArrayList<>(load(prefs));
        // Matching ignores case, so saving "Plan" replaces a stored "plan"; the new view goes to
        // the end, which makes it the newest.
        all.removeIf(v -> v.name().equalsIgnoreCase(view.name())); // přepsat stejný název
        all.add(view);
        store(prefs, all);
    }

    static void remove(Preferences prefs, String name) {
        List<SavedView> all = new ArrayList<>(load(prefs));
        all.removeIf(v -> v.name().equalsIgnoreCase(name));
        store(prefs, all);
    }

    private static void store(Preferences prefs, List<SavedView> all) {
        // Preferences mají strop 8 kB na hodnotu – odříznutí nejstarších.
        StringBuilder sb = new StringBuilder();
        // Each pass rebuilds the whole text and drops the first, oldest view until the text is
        // within Preferences.MAX_VALUE_LENGTH; an empty list stops the loop and stores an empty
        // value.
        while (true) {
            sb.setLength(0);
            for (SavedView v : all) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(v.serialize());
            }
            if (sb.length() <= Preferences.MAX_VALUE_LENGTH || all.isEmpty()) break;
            all.remove(0);
        }
        prefs.put(PREF_KEY, sb.toString());
    }

    private static String clean(String s) {
        // Separator and line breaks become spaces, so no field can split a record or a line; null
        // becomes an empty field.
        return s == null ? "" : s.replace(SEP, " ").replace('\n', ' ').replace('\r', ' ');
    }
}
