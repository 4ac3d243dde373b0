/*
 * Splits a rendered table image into printed pages: vertically at whole rows, and horizontally
 * into strips when the image is wider than the page. The image's header band is repeated on every
 * page, under a title line and above a footer with the time and page number. factor, rowsPerPage
 * and pagesAcross are recomputed from the page width and height on every call, so pageCount,
 * paintPage, print and renderPage agree as long as they get the same size. Pages run across first,
 * so page = pageRow × cols + col.
 */
package cz.garbevo.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.time.LocalDateTime;

/**
 * Stránkový zlom tiskového výstupu.
 *
 * <p>Vykreslený obrázek se rozdělí svisle po celých řádcích a podle potřeby
 * i vodorovně na části. V režimu {@code fitWidth} se obrázek zmenší tak, aby
 * se vešel na šířku stránky.
 *
 * <p>Hlavička obrázku se opakuje na každé stránce. Každá stránka nese titulek
 * a zápatí s datem a číslem strany.
 */
public final class PrintLayout implements Printable {

    /**
     * Points reserved at the top for the title and at the bottom for the footer, outside the image
     * area.
     */
    private static final int HEADER_PT = 16;
    private static final int FOOTER_PT = 18;

    private final BufferedImage image;
    /**
     * Image pixels per screen pixel; header and row heights in the image are Theme.HEADER and
     * Theme.ROW multiplied by it.
     */
    private final double imageScale;
    private final int rows;
    private final boolean fitWidth;
    private final String title;
    private final String footerLeft;

    public PrintLayout(BufferedImage image, double imageScale, int rows,
            boolean fitWidth, String title) {
        this.image = image;
        this.imageScale = imageScale;
        // Negative row counts become 0. Even with 0 rows, pagesDown still returns one page.
        this.rows = Math.max(0, rows);
        this.fitWidth = fitWidth;
        this.title = title == null ? "" : title;
        // The timestamp is taken once, so every page of one job shows the same time.
        this.footerLeft = "M3K Project View · " + Fmt.dateTime(LocalDateTime.now());
    }

    private double headerSrc() { return Theme.HEADER * imageScale; }
    private double rowSrc() { return Theme.ROW * imageScale; }

    // ----- síť zlomů -------------------------------------------------------------

    private double factor(double w) {
        // 72/96 = 0.75 pt per screen pixel, divided by imageScale to get points per image pixel;
        // e.g. imageScale 2 gives 0.375. With fitWidth the factor only shrinks: a 2000 px image on
        // a 523 pt page gets min(0.375, 0.2615) = 0.2615.
        double base = 0.75 / imageScale; // pixely obrazovky (96 dpi) na body (72 na palec)
        if (!fitWidth) {
            return base;
        }
        // zmenšit jen tolik, aby se obrázek vešel na šířku stránky
        return Math.min(base, w / image.getWidth());
    }

    private int rowsPerPage(double w, double h) {
        double f = factor(w);
        // Height left after title, footer and the scaled image header, divided by the scaled row
        // height. For example, h 770 with a 20 pt header and 15 pt rows gives (770−16−18−20)/15 =
        // 47.7, so 47 rows. At least one row is kept even if it does not fit.
        return Math.max(1, (int) Math.floor(
                (h - HEADER_PT - FOOTER_PT - headerSrc() * f) / (rowSrc() * f)));
    }

    private int pagesAcross(double w) {
        double f = factor(w);
        // The small tolerance stops rounding (e.g. a ratio of 1.0000001) from adding an empty
        // strip. Under fitWidth the ratio is at most 1, so there is one strip.
        return Math.max(1, (int) Math.ceil(image.getWidth() * f / w - 1e-6));
    }

    private int pagesDown(double w, double h) {
        return Math.max(1, (int) Math.ceil((double) rows / rowsPerPage(w, h)));
    }

    /** Celkový počet stran (vodorovné × svislé řezy). */
    public int pageCount(double w, double h) {
        return pagesAcross(w) * pagesDown(w, h);
    }

    // ----- kreslení jedné stránky ------------------------------------------------

    /** Nakreslí stránku {@code page} do oblasti {@code w × h} (body, z [0,0]). */
    public void paintPage(Graphics2D g, int page, double w, double h) {
        int cols = pagesAcross(w);
        int total = cols * pagesDown(w, h);
        if (page < 0 || page >= total) {
            return;
        }
        // For example, with cols 2, page 3 is the right strip (col 1) of the second band of rows
        // (pageRow 1).
        int col = page % cols;
        int pageRow = page / cols;
        double f = factor(w);
        int rpp = rowsPerPage(w, h);
        int firstRow = pageRow * rpp;
        int lastRow = Math.min(rows, firstRow + rpp);

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);

        // ----- hlavička stránky -----
        g.setFont(new Font("Segoe UI", Font.BOLD, 10));
        FontMetrics hm = g.getFontMetrics();
        g.drawString(shorten(title, hm, w), 0, hm.getAscent());

        // ----- obsah: výřez hlavičky obrázku a řádků této stránky -----
        double xSrc = col * w / f;
        double srcW = Math.min(image.getWidth(), xSrc + w / f);
        double top = HEADER_PT;
        // Transform and clip are saved so they can be restored before the footer is drawn.
        AffineTransform at0 = g.getTransform();
        Shape clip0 = g.getClip();
        // The clip keeps the scaled image inside the band between title and footer, even when the
        // last strip or row overflows.
        g.clip(new Rectangle2D.Double(0, top, w, h - top - FOOTER_PT));
        // Translate below the title, scale to points, then shift left by the strip start, so image
        // x from xSrc to xSrc + w/f lands at page x 0 to w.
        g.translate(0, top);
        g.scale(f, f);
        g.translate(-xSrc, 0);
        int ix0 = (int) Math.floor(xSrc);
        int ix1 = (int) Math.ceil(srcW);
        // nejprve hlavička obrázku, pak tělo požadovaných řádků
        int hdr = (int) Math.round(headerSrc());
        // The image header band (source rows 0 to hdr) is drawn at the top of every page, before
        // the body.
        g.drawImage(image, ix0, 0, ix1, hdr, ix0, 0, ix1, hdr, null);
        // The body slice for firstRow to lastRow is placed right under the header with the same
        // source and destination height, so nothing is stretched vertically. srcY1 is clamped to
        // the image height.
        int srcY0 = hdr + (int) Math.round(firstRow * rowSrc());
        int srcY1 = Math.min(image.getHeight(), hdr + (int) Math.round(lastRow * rowSrc()));
        if (srcY1 > srcY0) {
            g.drawImage(image, ix0, hdr, ix1, hdr + (srcY1 - srcY0), ix0, srcY0, ix1, srcY1, null);
        }
        g.setTransform(at0);
        g.setClip(clip0);

        // ----- zápatí stránky (s číslem strany) -----
        g.setFont(new Font("Segoe UI", Font.PLAIN, 8));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(0x64, 0x74, 0x8b));
        // Footer baseline is one ascent plus 4 pt below the top of the footer band.
        double fy = h - FOOTER_PT + fm.getAscent() + 4;
        g.drawString(footerLeft, 0f, (float) fy);
        // Row numbers are 1-based and inclusive (firstRow is 0-based, lastRow exclusive). The part
        // c/cols suffix appears only when the image is split across strips.
        String mid = Str.t("Strana ") + (page + 1) + " / " + total
                + (cols > 1 ? "  (" + Str.t("řádky ") + (firstRow + 1) + "–" + lastRow
                        + Str.t(", část ") + (col + 1) + "/" + cols + ")"
                        : "  (" + Str.t("řádky ") + (firstRow + 1) + "–" + lastRow + ")");
        g.drawString(mid, (float) (w - fm.stringWidth(mid)), (float) fy);
    }

    private static String shorten(String s, FontMetrics fm, double maxW) {
        // Each pass keeps one character fewer and ends with "…". It stops at 4 characters even if
        // the text is still too wide.
        while (s.length() > 4 && fm.stringWidth(s) > maxW) {
            s = s.substring(0, s.length() - 2) + "…";
        }
        return s;
    }

    // ----- Swing Printable -------------------------------------------------------

    @Override
    public int print(Graphics graphics, PageFormat pf, int index) {
        double w = pf.getImageableWidth();
        double h = pf.getImageableHeight();
        // NO_SUCH_PAGE for an index past the end is what tells the print system the job is
        // finished.
        if (index >= pageCount(w, h)) {
            return NO_SUCH_PAGE;
        }
        // A copy takes the translation, so the printer's own Graphics is left unchanged, and the
        // copy is disposed afterwards.
        Graphics2D g = (Graphics2D) graphics.create();
        g.translate(pf.getImageableX(), pf.getImageableY());
        paintPage(g, index, w, h);
        g.dispose();
        return PAGE_EXISTS;
    }

    /** Vykreslí stránku do bitmapy v rozlišení {@code dpi}. */
    public BufferedImage renderPage(int page, double w, double h, int dpi) {
        // Points to pixels at dpi, e.g. 595.28 pt at 150 dpi gives 1240 px; each side is at least
        // 1 px.
        int pw = (int) Math.round(w * dpi / 72.0);
        int ph = (int) Math.round(h * dpi / 72.0);
        BufferedImage img = new BufferedImage(Math.max(1, pw), Math.max(1, ph),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        // A new TYPE_INT_RGB image starts as all zeros (black), so it is painted white first.
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // Scaling by dpi/72 lets paintPage work in points, as it does for print().
        g.scale(dpi / 72.0, dpi / 72.0);
        paintPage(g, page, w, h);
        g.dispose();
        return img;
    }
}
