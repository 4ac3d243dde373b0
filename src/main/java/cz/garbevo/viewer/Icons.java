/*
 * Paints the application icon as vector shapes on a fixed 64-unit grid scaled to the requested
 * pixel size, so each size is drawn directly rather than resampled from another. app adds a dark
 * rounded-square badge behind the orange shapes, symbol leaves the background transparent, and
 * appImages renders a list of sizes.
 */
package cz.garbevo.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Aplikační ikona: tmavý podklad se stylizovanou osnovou a oranžovým obloukem.
 * Kreslí se vektorově přímo pro požadovaný rozměr.
 */
public final class Icons {

    public static final Color ORANGE = new Color(0xFF, 0x79, 0x0A);
    public static final Color DARK = new Color(0x11, 0x11, 0x15);

    private Icons() {}

    public static BufferedImage app(int size) { return render(size, true); }

    /** Samotný symbol na průhledném pozadí. */
    public static BufferedImage symbol(int size) { return render(size, false); }

    private static BufferedImage render(int size, boolean badge) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Scaling by size/64 keeps every coordinate below in 64-unit space; at 16 pixels s is
        // 0.25.
        double s = size / 64.0;
        g.scale(s, s);
        if (badge) {
            g.setColor(DARK);
            // Arc width and height of 28 give corners of radius 14 on the 64-unit square.
            g.fill(new RoundRectangle2D.Double(0, 0, 64, 64, 28, 28));
        }

        // Dvě odsazené lišty a kosočtverec milníku = osnova projektu.
        g.setColor(ORANGE);
        g.fill(new RoundRectangle2D.Double(9, 20, 22, 8, 4, 4));
        g.fill(new RoundRectangle2D.Double(15, 31, 24, 8, 4, 4));
        Path2D.Double diamond = new Path2D.Double();
        diamond.moveTo(41, 41.5);
        diamond.lineTo(46.5, 47);
        diamond.lineTo(41, 52.5);
        diamond.lineTo(35.5, 47);
        diamond.closePath();
        g.fill(diamond);

        // Oranžový oblouk přes pravou stranu loga.
        g.setStroke(new BasicStroke(3.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        // The bounds from −4 to 52 put the centre at (24, 32) with radius 28. Starting at −62° and
        // sweeping 124° counterclockwise, the arc covers the right side out to x = 52, so the
        // 3.6-wide stroke stays inside 64. It uses the orange colour set above.
        g.draw(new Arc2D.Double(-4, 4, 56, 56, -62, 124, Arc2D.OPEN));
        g.dispose();
        return img;
    }

    public static List<Image> appImages() {
        List<Image> images = new ArrayList<>();
        // Seven sizes from 16 to 256 are each rendered separately, for consumers such as
        // Window.setIconImages that pick the closest size.
        for (int size : new int[] {16, 24, 32, 48, 64, 128, 256}) images.add(app(size));
        return images;
    }
}
