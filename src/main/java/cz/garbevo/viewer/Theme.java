/*
 * Holds the shared palette, metrics and fonts as mutable public statics that every painter reads
 * directly. The static initializer applies the light theme at scale 1 as soon as the class loads.
 * Each call to init overwrites every non-final field in one pass: it clamps the scale, recomputes
 * row and header heights and fonts, picks the dark or light colors, and then derives hex strings
 * and inline HTML style fragments from the new ink, muted and accent colors. Callers that cache a
 * color or font must read it again after init runs.
 */
package cz.garbevo.viewer;

import java.awt.Color;
import java.awt.Font;

/** Central palette and metrics so all painters stay visually consistent. */
public final class Theme {

    private Theme() { }

    public static boolean DARK = false;

    /** UI-wide zoom (clamped to 0.7–2.0); row heights and fonts scale with it. */
    public static float SCALE = 1.0f;

    /**
     * These start at their scale-1 values; init recomputes both, e.g. scale 1.5 gives ROW 39 and
     * HEADER 66.
     */
    public static int ROW = 26, HEADER = 44;

    public static Color BG, INK, MUTED, GRID, GRID_STRONG, STRIPE, STRIPE_ALPHA;
    public static Color SELECTION, HEADER_BG, WEEKEND, TODAY, STATUS_DATE, ACCENT;
    public static Color TASK, TASK_LIGHT, CRITICAL, CRITICAL_LIGHT, SUMMARY;
    public static Color MILESTONE, BASELINE, DEADLINE, LINK, INACTIVE;
    /**
     * Final and never touched by init, so both palettes share the same highlight color.
     */
    public static final Color HIGHLIGHT = new Color(0xFF, 0x79, 0x0A);
    public static Color CONSTRAINT_FLEXIBLE, CONSTRAINT_FIXED, OVERALLOCATED, OVERALLOCATED_INK, WORK_LIGHT;

    // Hex colors and CSS style fragments for inline HTML
    public static String INK_HEX, MUTED_HEX, ACCENT_HEX, HTML_BODY, HTML_MUTED;

    public static Font BASE, BOLD, SMALL, TITLE;

    static {
        // Without this call, every color, font and HTML fragment would stay null until some caller
        // ran init.
        init(false, 1f);
    }

    /** Switches the palette and rescales metrics and fonts. */
    public static void init(boolean dark, float scale) {
        DARK = dark;
        // Out-of-range requests are pinned to the limits, e.g. 3.0 becomes 2.0 and 0.5 becomes
        // 0.7, and the clamped value is stored.
        SCALE = Math.max(0.7f, Math.min(2.0f, scale));
        ROW = Math.round(26f * SCALE);
        HEADER = Math.round(44f * SCALE);

        // The other three fonts are derived from BASE, so they keep its family. SMALL is 11.5
        // times the scale, TITLE is bold at 20 times the scale, and BOLD only changes the style.
        BASE = new Font("Segoe UI", Font.PLAIN, 13).deriveFont(13f * SCALE);
        BOLD = BASE.deriveFont(Font.BOLD);
        SMALL = BASE.deriveFont(11.5f * SCALE);
        TITLE = BASE.deriveFont(Font.BOLD, 20f * SCALE);

        if (dark) {
            BG = new Color(0x2B, 0x2D, 0x30);        // tmavé pozadí
            INK = new Color(0xE6, 0xE6, 0xE6);        // bílý text
            MUTED = new Color(0x9A, 0xA0, 0xA6);
            GRID = new Color(0x3F, 0x43, 0x47);
            GRID_STRONG = new Color(0x55, 0x59, 0x5E);
            STRIPE = new Color(0x30, 0x32, 0x36);
            STRIPE_ALPHA = new Color(255, 255, 255, 12);
            SELECTION = new Color(0x2F, 0x4A, 0x6E);
            HEADER_BG = new Color(0x35, 0x37, 0x3B);
            WEEKEND = new Color(0x34, 0x36, 0x3A);
            TODAY = new Color(0xF8, 0x71, 0x71);
            STATUS_DATE = new Color(0x8A, 0xB4, 0xF8);
            ACCENT = new Color(0x8A, 0xB4, 0xF8);     // světlý link
            TASK = new Color(0x5B, 0x9C, 0xF6);
            TASK_LIGHT = new Color(0x3A, 0x53, 0x78);
            CRITICAL = new Color(0xF0, 0x52, 0x52);
            CRITICAL_LIGHT = new Color(0x6B, 0x2F, 0x2F);
            SUMMARY = new Color(0xD0, 0xD4, 0xDA);
            MILESTONE = new Color(0xE6, 0xE6, 0xE6);
            BASELINE = new Color(0x7B, 0x83, 0x90);
            DEADLINE = new Color(0x4A, 0xDE, 0x80);
            LINK = new Color(0xA0, 0xA8, 0xB3);
            INACTIVE = new Color(0x6B, 0x72, 0x80);
            CONSTRAINT_FLEXIBLE = new Color(0x8A, 0xB4, 0xF8);
            CONSTRAINT_FIXED = new Color(0xF4, 0x72, 0xB6);
            OVERALLOCATED = new Color(0x5A, 0x26, 0x26);
            OVERALLOCATED_INK = new Color(0xFF, 0xB4, 0xB4);
            WORK_LIGHT = new Color(0x4A, 0x3A, 0x25);
        } else {
            BG = Color.WHITE;
            INK = new Color(0x1E, 0x29, 0x3B);
            MUTED = new Color(0x64, 0x74, 0x8B);
            GRID = new Color(0xE2, 0xE8, 0xF0);
            GRID_STRONG = new Color(0xCB, 0xD5, 0xE1);
            STRIPE = new Color(0xF8, 0xFA, 0xFC);
            STRIPE_ALPHA = new Color(0xF8, 0xFA, 0xFC, 0xA0);
            SELECTION = new Color(0xDB, 0xEA, 0xFE);
            HEADER_BG = new Color(0xF1, 0xF5, 0xF9);
            WEEKEND = new Color(0xF3, 0xF4, 0xF6);
            TODAY = new Color(0xDC, 0x26, 0x26);
            STATUS_DATE = new Color(0x25, 0x63, 0xEB);
            ACCENT = new Color(0x1F, 0x4E, 0x8C);
            TASK = new Color(0x3B, 0x82, 0xF6);
            TASK_LIGHT = new Color(0xBF, 0xDB, 0xFE);
            CRITICAL = new Color(0xDC, 0x26, 0x26);
            CRITICAL_LIGHT = new Color(0xFE, 0xCA, 0xCA);
            SUMMARY = new Color(0x1E, 0x29, 0x3B);
            MILESTONE = new Color(0x0F, 0x17, 0x2A);
            BASELINE = new Color(0x94, 0xA3, 0xB8);
            DEADLINE = new Color(0x16, 0xA3, 0x4A);
            LINK = new Color(0x47, 0x55, 0x69);
            INACTIVE = new Color(0x9C, 0xA3, 0xAF);
            CONSTRAINT_FLEXIBLE = new Color(0x25, 0x63, 0xEB);
            CONSTRAINT_FIXED = new Color(0xBE, 0x18, 0x5D);
            OVERALLOCATED = new Color(0xFE, 0xCA, 0xCA);
            OVERALLOCATED_INK = new Color(0x99, 0x1B, 0x1B);
            WORK_LIGHT = new Color(0xFF, 0xED, 0xD5);   // světle oranžová
        }

        // This runs after the palette branch because it reads INK, MUTED and ACCENT. Moved
        // earlier, it would format the previous palette, or hit null fields on the first call.
        INK_HEX = hex(INK);
        MUTED_HEX = hex(MUTED);
        ACCENT_HEX = hex(ACCENT);
        // Rounds the HTML point size half up, e.g. scale 1.25 gives 12.5, which becomes 13pt.
        int sz = Math.round(10f * SCALE);
        HTML_BODY = "font-family:Segoe UI;font-size:" + sz + "pt;color:" + INK_HEX;
        HTML_MUTED = "font-family:Segoe UI;font-size:" + sz + "pt;color:" + MUTED_HEX;
    }

    /** {@code #rrggbb} for inline {@code <font color="…">} HTML fragments. */
    public static String hex(Color c) {
        // Alpha is dropped and the digits are lowercase, e.g. Color(0x1E, 0x29, 0x3B) gives
        // "#1e293b".
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
