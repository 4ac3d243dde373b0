/*
 * Turns MPXJ values (dates, numbers, money, durations, rates, task links, resource lists and free
 * text) into display strings for the viewer. The formatters and the two NumberFormat instances are
 * static and built once from Str.locale() and Str.isEnglish(), so the language is fixed when the
 * class loads. Most methods map null to an em dash. text, plain and html return an empty string
 * instead, and percent returns "0 %". duration, rate and the relation methods get their digits
 * from number or money, and text and orDash pass their result through plain so Swing does not
 * render it as HTML.
 */
package cz.garbevo.viewer;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.mpxj.Duration;
import org.mpxj.Rate;
import org.mpxj.Relation;
import org.mpxj.RelationType;
import org.mpxj.ResourceAssignment;
import org.mpxj.Task;
import org.mpxj.TimeUnit;

/**
 * Jednotné formátování hodnot pro zobrazení v aplikaci.
 */
public final class Fmt {

    /**
     * LOCALE comes from Str.locale(), so every formatter and number format below follows the UI
     * language and not necessarily Czech.
     */
    public static final Locale LOCALE = Str.locale();
    /**
     * The pattern is picked by Str.isEnglish() once at class load, and a later language change
     * does not rebuild any of these formatters.
     */
    public static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern(Str.isEnglish() ? "d MMM yyyy" : "d. M. yyyy", LOCALE);
    public static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern(Str.isEnglish() ? "d MMM yyyy H:mm" : "d. M. yyyy H:mm", LOCALE);
    /**
     * LLLL and LLL are standalone month forms, which in Czech give the nominative month name
     * rather than the genitive that MMMM uses inside a full date.
     */
    public static final DateTimeFormatter MONTH_YEAR = DateTimeFormatter.ofPattern("LLLL yyyy", LOCALE);
    public static final DateTimeFormatter MONTH_SHORT = DateTimeFormatter.ofPattern("LLL", LOCALE);
    public static final DateTimeFormatter DAY_MONTH =
            DateTimeFormatter.ofPattern(Str.isEnglish() ? "d MMM" : "d. M.", LOCALE);
    public static final DateTimeFormatter WEEKDAY_SHORT = DateTimeFormatter.ofPattern("EE", LOCALE);

    /**
     * NumberFormat is not thread-safe, so number and money lock on these shared instances while
     * formatting.
     */
    private static final NumberFormat NUMBER = NumberFormat.getNumberInstance(LOCALE);
    private static final NumberFormat MONEY = NumberFormat.getNumberInstance(LOCALE);

    static {
        // NUMBER drops trailing zeros and keeps at most two decimals, so under a Czech locale 2.0
        // prints "2" and 1.234 prints "1,23". MONEY always shows exactly two decimals.
        NUMBER.setMaximumFractionDigits(2);
        MONEY.setMinimumFractionDigits(2);
        MONEY.setMaximumFractionDigits(2);
    }

    private Fmt() {}

    // ------------------------------------------------------------------
    // Základní typy

    public static String date(LocalDateTime value) {
        return value == null ? "—" : DATE.format(value);
    }

    public static String dateTime(LocalDateTime value) {
        return value == null ? "—" : DATE_TIME.format(value);
    }

    public static String number(double value) {
        synchronized (NUMBER) {
            return NUMBER.format(value);
        }
    }

    /** Částka s volitelnou měnou. */
    public static String money(Number value, String currency) {
        if (value == null) return "—";
        String amount;
        synchronized (MONEY) {
            amount = MONEY.format(value.doubleValue());
        }
        // A non-blank currency is trimmed and appended after one space, so 1800 with " Kč " gives
        // the two-decimal amount followed by " Kč". A null or blank currency gives the bare
        // amount.
        return currency == null || currency.isBlank() ? amount : amount + " " + currency.trim();
    }

    public static String percent(Number value) {
        // Unlike the other formatters, null reads as zero here rather than as a dash.
        return value == null ? "0 %" : number(value.doubleValue()) + " %";
    }

    // ------------------------------------------------------------------
    // Trvání (Duration) – vždy v čitelném tvaru „3,5 dne“ / „2 týdny“

    /** Tvary slova jednotky: {@code 1 / 2–4 / 5+ / neceločíselně}. */
    private static String[] unitForms(TimeUnit u) {
        // Slot 0 is for exactly one, slot 1 for two to four, slot 2 for zero and five or more, and
        // slot 3 for fractions. Czech needs all four forms, while English repeats the plural in
        // slots 1 to 3.
        if (Str.isEnglish()) {
            return switch (u) {
                case MINUTES, ELAPSED_MINUTES -> new String[] {"minute", "minutes", "minutes", "minutes"};
                case HOURS, ELAPSED_HOURS -> new String[] {"hour", "hours", "hours", "hours"};
                case DAYS, ELAPSED_DAYS -> new String[] {"day", "days", "days", "days"};
                case WEEKS, ELAPSED_WEEKS -> new String[] {"week", "weeks", "weeks", "weeks"};
                case MONTHS, ELAPSED_MONTHS -> new String[] {"month", "months", "months", "months"};
                case YEARS, ELAPSED_YEARS -> new String[] {"year", "years", "years", "years"};
                default -> new String[] {"%", "%", "%", "%"};
            };
        }
        return switch (u) {
            case MINUTES, ELAPSED_MINUTES -> new String[] {"minuta", "minuty", "minut", "minuty"};
            case HOURS, ELAPSED_HOURS -> new String[] {"hodina", "hodiny", "hodin", "hodiny"};
            case DAYS, ELAPSED_DAYS -> new String[] {"den", "dny", "dnů", "dne"};
            case WEEKS, ELAPSED_WEEKS -> new String[] {"týden", "týdny", "týdnů", "týdne"};
            case MONTHS, ELAPSED_MONTHS -> new String[] {"měsíc", "měsíce", "měsíců", "měsíce"};
            case YEARS, ELAPSED_YEARS -> new String[] {"rok", "roky", "let", "roku"};
            // Units without a word, percent among them, fall back to "%".
            default -> new String[] {"%", "%", "%", "%"};
        };
    }

    public static String duration(Duration d) {
        if (d == null) return "—";
        double v = d.getDuration();
        TimeUnit u = d.getUnits();
        // A duration without units shows only the bare number.
        if (u == null) return number(v);
        String[] forms = unitForms(u);
        String word;
        // The 1e-9 tolerance lets floating-point noise on a whole number still count as whole. n
        // is taken from the absolute value, so negative amounts pick the same form as positive
        // ones.
        boolean frac = Math.abs(v - Math.rint(v)) >= 1e-9;
        long n = Math.round(Math.abs(v));
        // Under Czech, 3.5 days is fractional and gives "3,5 dne", 1 gives "1 den", 3 gives "3
        // dny", and 0 or 5 give "dnů".
        if (frac) word = forms[3];
        else if (n == 1) word = forms[0];
        else if (n >= 2 && n <= 4) word = forms[1];
        else word = forms[2];
        // Percent units bypass the word table and always end in " %".
        String result = number(v) + (u == TimeUnit.PERCENT || u == TimeUnit.ELAPSED_PERCENT ? " %" : " " + word);
        // For elapsed units, the result of Str.t is appended after the unit word.
        if (u.isElapsed()) result += Str.t(" (uplynulé)");
        return result;
    }

    /** Hodnota Units v procentech. */
    public static String units(Number v) {
        // The value is taken as already being in percent, so 50 prints "50 %" with no scaling.
        return v == null ? "—" : number(v.doubleValue()) + " %";
    }

    /** Sazba – číslo + měna + perioda (např. „1 800,00 Kč/hod“). */
    public static String rate(Rate rate, String currency) {
        if (rate == null) return "—";
        String per = "";
        if (rate.getUnits() != null) {
            // Only the six listed plain units produce a suffix. Elapsed and other units leave the
            // rate without a period.
            per = switch (rate.getUnits()) {
                case MINUTES -> "/min";
                case HOURS -> Str.isEnglish() ? "/h" : "/hod";
                case DAYS -> Str.isEnglish() ? "/day" : "/den";
                case WEEKS -> Str.isEnglish() ? "/wk" : "/týd";
                case MONTHS -> Str.isEnglish() ? "/mo" : "/měs";
                case YEARS -> Str.isEnglish() ? "/yr" : "/rok";
                default -> "";
            };
        }
        // The amount goes through money, so it always has two decimals and the currency comes
        // before the period: 1800 per HOURS with "Kč" in Czech ends in " Kč/hod".
        return money(rate.getAmount(), currency) + per;
    }

    // ------------------------------------------------------------------
    // Předchůdci / následníci

    public static String relationType(RelationType type) {
        // A null type and every unlisted constant, FINISH_START included, read as FS.
        if (type == null) return "FS";
        return switch (type) {
            case START_START -> "SS";
            case FINISH_FINISH -> "FF";
            case START_FINISH -> "SF";
            default -> "FS";
        };
    }

    public static String relationTypeLong(RelationType type) {
        // This mirrors relationType: null and any unlisted type fall back to the finish–start
        // text.
        if (type == null) return Str.t("konec – začátek");
        return switch (type) {
            case START_START -> Str.t("začátek – začátek");
            case FINISH_FINISH -> Str.t("konec – konec");
            case START_FINISH -> Str.t("začátek – konec");
            default -> Str.t("konec – začátek");
        };
    }

    /**
     * Formát „ID<typ>+lag“, např. „3“ nebo „7SS+2 dny“.
     * Lag se zobrazuje jen je-li nenulový; typ FS bez lagu se vynechává.
     */
    public static String relation(Relation r, boolean predecessor) {
        // The flag picks which end of the link to show: the predecessor task when listing
        // predecessors, the successor otherwise. A missing task or ID prints "?".
        Task other = predecessor ? r.getPredecessorTask() : r.getSuccessorTask();
        String id = other == null || other.getID() == null ? "?" : String.valueOf(other.getID());
        String type = relationType(r.getType());
        Duration lag = r.getLag();
        // A lag within 1e-9 of zero counts as no lag.
        boolean hasLag = lag != null && Math.abs(lag.getDuration()) > 1e-9;
        StringBuilder sb = new StringBuilder(id);
        // The type code is written whenever there is a lag, even for FS. So ID 7 with FS and a
        // 2-day lag prints "7FS+2 dny", while FS without a lag prints just "7".
        if (!type.equals("FS") || hasLag) sb.append(type);
        if (hasLag) {
            // The sign is written here as a Unicode minus or plus, and the lag is rebuilt from its
            // absolute value so duration does not add a second sign. A lag of −1 day becomes "−1
            // den".
            sb.append(lag.getDuration() < 0 ? "−" : "+");
            sb.append(duration(Duration.getInstance(Math.abs(lag.getDuration()), lag.getUnits())));
        }
        return sb.toString();
    }

    public static String predecessors(Task t) {
        List<String> out = new ArrayList<>();
        // Each link is formatted by relation and the parts are joined with "; ". A task without
        // links yields an empty string.
        for (Relation r : t.getPredecessors()) out.add(relation(r, true));
        return String.join("; ", out);
    }

    public static String successors(Task t) {
        List<String> out = new ArrayList<>();
        for (Relation r : t.getSuccessors()) out.add(relation(r, false));
        return String.join("; ", out);
    }

    /**
     * Zdroje přiřazené k úkolu, bez opakování.
     * Pokud je plnění zdroje na úkolu jiné než 100 %, přidá se za jméno.
     */
    public static String resources(Task t) {
        List<String> out = new ArrayList<>();
        for (ResourceAssignment a : t.getResourceAssignments()) {
            // Assignments with no resource or no resource name are skipped.
            if (a.getResource() == null || a.getResource().getName() == null) continue;
            String name = a.getResource().getName();
            Number u = a.getUnits();
            // Units within 1e-9 of 100 count as full allocation and are left unmarked, while 50
            // turns "Welder" into "Welder [50 %]".
            if (u != null && Math.abs(u.doubleValue() - 100.0) > 1e-9) {
                name += " [" + number(u.doubleValue()) + " %]";
            }
            // Duplicates are detected on the final label, so one resource assigned at two
            // different unit values appears twice.
            if (!out.contains(name)) out.add(name);
        }
        return String.join(", ", out);
    }

    /**
     * Text libovolné hodnoty. Vrací {@code ""} pro {@code null} a aplikuje
     * {@link #plain(String)} – brání Swingu rozpoznat náhodný text jako HTML.
     */
    public static String text(Object value) {
        return value == null ? "" : plain(Objects.toString(value));
    }

    /** Prázdná hodnota se zobrazí jako em-dash. */
    public static String orDash(String value) {
        // A non-blank value keeps its surrounding whitespace, and only the HTML guard is applied.
        return value == null || value.isBlank() ? "—" : plain(value);
    }

    /**
     * Text začínající na {@code <html} doplní o znak nulové šířky, aby ho Swing
     * nevykreslil jako HTML.
     */
    public static String plain(String value) {
        if (value == null) return "";
        int i = 0;
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++;
        if (value.regionMatches(true, i, "<html", 0, 5)) {
            // The zero-width space goes right before the tag while the leading whitespace is kept,
            // so "  <HTML>x" becomes two spaces, U+200B, then "<HTML>x".
            return value.substring(0, i) + '\u200B' + value.substring(i);
        }
        return value;
    }

    public static String yesNo(boolean value) { return value ? Str.t("ano") : Str.t("ne"); }

    /** Escape textu pro vložení do HTML; konce řádků převádí na {@code <br>}. */
    public static String html(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Both quote characters are escaped, so the result fits inside attribute values as
            // well as element text. Only '\n' becomes <br>, and a '\r' is copied unchanged.
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                case '\n' -> sb.append("<br>");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
