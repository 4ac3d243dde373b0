package cz.garbevo.viewer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Automatic colouring of the Gantt bars by the most common values of one column. Up to 12
 * colours; everything beyond that falls into the "others" bucket. The colours are assigned once
 * when the colorer is built.
 *
 * <p>The value is the text up to the first {@code ,} or {@code ;}, trimmed, with a trailing
 * {@code [...]} part removed.</p>
 */
public final class BarColors {

    private static final Color[] PALETTE = {
        new Color(0xFF790A), new Color(0x2E7DD7), new Color(0x2FA34F),
        new Color(0x8E5BD0), new Color(0xD2487F), new Color(0x0E9A9A),
        new Color(0xB07B12), new Color(0x5C7896), new Color(0xC1533C),
        new Color(0x4F7A28), new Color(0x7A4FBF), new Color(0x1F6F8B)
    };
    private static final Color OTHERS = new Color(0x8A8A96);

    private final Columns.Column column;
    private final Columns columns;
    /**
     * Insertion order is the rank order, which legend() relies on.
     */
    private final Map<String, Color> colors = new LinkedHashMap<>();
    private boolean others;

    private BarColors(Columns.Column column, Columns columns) {
        this.column = column;
        this.columns = columns;
    }

    /**
     * Builds the colour map for one column and task rows.
     *
     * @param column selected grouping column
     * @param columns column formatter used to read cell text
     * @param rows source rows considered when ranking values
     * @return the configured colorer
     */
    public static BarColors of(Columns.Column column, Columns columns, List<TaskTree.Row> rows) {
        BarColors b = new BarColors(column, columns);
        Map<String, Integer> counts = new HashMap<>();
        for (TaskTree.Row row : rows) {
            // Summary rows are neither counted nor coloured.
            if (row.isSummary()) {
                continue;
            }
            String v = b.value(row);
            if (!v.isEmpty()) {
                counts.merge(v, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> ordered = new ArrayList<>(counts.entrySet());
        // Sorts by count, descending, with ties broken by value, ascending. For example, C:5, A:3,
        // B:3 gives C, A, B, so colours are stable between builds.
        ordered.sort(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
            .reversed().thenComparing(Map.Entry::getKey));
        for (int i = 0; i < ordered.size(); i++) {
            // The 13th value onwards gets no palette colour and only turns on the "others" legend
            // entry.
            if (i >= PALETTE.length) {
                b.others = true;
                break;
            }
            b.colors.put(ordered.get(i).getKey(), PALETTE[i]);
        }
        return b;
    }

    /** Text up to the first {@code ,} or {@code ;}, trimmed, without a trailing {@code [...]} part. */
    String value(TaskTree.Row row) {
        String t = columns.text(column, row);
        if (t == null) {
            return "";
        }
        int cut = t.length();
        for (char d : new char[] {',', ';'}) {
            int i = t.indexOf(d);
            if (i >= 0) {
                cut = Math.min(cut, i);
            }
        }
        String s = t.substring(0, cut).trim();
        int bracket = s.indexOf('[');
        // A '[' at position 0 is not cut, so a value starting with a bracket is kept whole.
        // Example: "Dev [50%]; QA" gives "Dev".
        return bracket > 0 ? s.substring(0, bracket).trim() : s;
    }

    /**
     * Colour of a row bar, or {@code null} when no colouring applies.
     *
     * @param row row being painted
     * @return configured color, fallback color, or {@code null}
     */
    public Color color(TaskTree.Row row) {
        if (row.isSummary()) {
            return null;
        }
        String v = value(row);
        if (v.isEmpty()) {
            return null;
        }
        Color c = colors.get(v);
        // Any non-empty value outside the top twelve, including values not present when the map
        // was built, gets the grey OTHERS colour.
        return c != null ? c : OTHERS;
    }

    /**
     * Legend entries in the same order as the map, with an optional "others" bucket.
     *
     * @return ordered legend entries
     */
    public List<Map.Entry<String, Color>> legend() {
        List<Map.Entry<String, Color>> out = new ArrayList<>(colors.entrySet());
        if (others) {
            // The "others" bucket is always listed last.
            out.add(Map.entry(Str.t("ostatní"), OTHERS));
        }
        return out;
    }

    /**
     * Returns the column selected for bar coloring.
     *
     * @return colored column
     */
    public Columns.Column column() {
        return column;
    }

    /**
     * Returns whether no concrete value-color mapping was built.
     *
     * @return whether no concrete value/colour mapping exists
     */
    public boolean isEmpty() {
        return colors.isEmpty();
    }

    /** Lighter variant of the colour for bar fill: semi-transparent in the dark theme, mixed toward white otherwise. */
    public static Color lighter(Color c) {
        // Alpha 90 of 255 lets the background show through in the dark theme.
        return Theme.DARK ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 90)
            : new Color(mix(c.getRed()), mix(c.getGreen()), mix(c.getBlue()));
    }

    private static int mix(int v) {
        // Moves 68 % of the way toward 255. For example, 46 + 209 × 0.68 = 188.12, which rounds to
        // 188.
        return Math.min(255, (int) Math.round(v + (255 - v) * 0.68));
    }
}
