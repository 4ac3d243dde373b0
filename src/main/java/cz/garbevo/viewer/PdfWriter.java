/*
 * Writes a PDF file in which each page is one full-page RGB image, without a PDF library. Objects
 * 1 to 3 are the catalog, the page tree and the info dictionary, followed by three objects per
 * page (page dictionary, content stream, image XObject) numbered 4+3i, 5+3i and 6+3i. All objects
 * are written in ascending number, and CountingStream's byte count is recorded just before each,
 * so entry k of offsets belongs to object k+1, which is the order the xref table needs. The image
 * callback is called once per page, in order, while the file is being written.
 */
package cz.garbevo.viewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Minimální zapisovač PDF (verze 1.4): každá stránka je jeden obrázek RGB
 * komprimovaný metodou {@code FlateDecode}. Nepotřebuje žádnou knihovnu.
 */
public final class PdfWriter {

    private PdfWriter() {
    }

    /**
     * Zapíše PDF s {@code pages} stránkami; stránka {@code i} je bitmapa
     * {@code pageImage.apply(i)} položená na stránku {@code pageW × pageH}
     * bodů.
     */
    public static void write(Path path, int pages, IntFunction<BufferedImage> pageImage,
            double pageW, double pageH, String title) throws IOException {
        List<Long> offsets = new ArrayList<>();
        try (CountingStream s = new CountingStream(Files.newOutputStream(path))) {
            // The comment line of high bytes marks the file as binary; write(String) encodes it as
            // ISO-8859-1, one byte per character.
            s.write("%PDF-1.4\n%âãÏÓ\n");

            // objekty: 1 katalog, 2 kořenové Pages, 3 info, pak po stránkách 3 objekty
            int catalog = 1;
            int pagesRoot = 2;
            int info = 3;
            int firstPage = 4;
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages; i++) {
                // Kids lists every page object ahead of time, e.g. 3 pages give "4 0 R 7 0 R 10 0
                // R ". With 0 pages the array is empty and Count is 0.
                kids.append(firstPage + i * 3).append(" 0 R ");
            }

            offsets.add(s.count);
            s.write(catalog + " 0 obj\n<< /Type /Catalog /Pages " + pagesRoot + " 0 R >>\nendobj\n");

            offsets.add(s.count);
            s.write(pagesRoot + " 0 obj\n<< /Type /Pages /Kids [" + kids + "] "
                    + "/Count " + pages + " >>\nendobj\n");

            offsets.add(s.count);
            s.write(info + " 0 obj\n<< /Producer (" + escape("M3K Project View " + MainWindow.VERSION)
                    + ") /Title (" + escape(title) + ") >>\nendobj\n");

            // Locale.ROOT keeps a dot as the decimal separator, which PDF numbers require,
            // whatever the default locale.
            String mw = fmt(pageW);
            String mh = fmt(pageH);
            for (int i = 0; i < pages; i++) {
                int page = firstPage + i * 3;
                int content = page + 1;
                int image = page + 2;
                BufferedImage img = pageImage.apply(i);

                offsets.add(s.count);
                s.write(page + " 0 obj\n<< /Type /Page /Parent " + pagesRoot + " 0 R "
                        + "/MediaBox [0 0 " + mw + " " + mh + "] "
                        + "/Contents " + content + " 0 R "
                        + "/Resources << /XObject << /Im" + i + " " + image
                        + " 0 R >> >> >>\nendobj\n");

                // The image space is the unit square, so the matrix "w 0 0 h 0 0 cm" stretches the
                // image over the whole MediaBox. q and Q save and restore the graphics state
                // around it. For a 595.28 × 841.89 pt page: "q 595.28 0 0 841.89 0 0 cm /Im0 Do
                // Q".
                byte[] def = ("q " + mw + " 0 0 " + mh + " 0 0 cm /Im" + i
                        + " Do Q\n").getBytes(StandardCharsets.US_ASCII);
                offsets.add(s.count);
                s.write(content + " 0 obj\n<< /Length " + def.length + " >>\nstream\n");
                s.write(def);
                s.write("\nendstream\nendobj\n");

                // Compressing before the header is written gives the exact /Length for the
                // dictionary.
                byte[] flate = flate(img);
                offsets.add(s.count);
                s.write(image + " 0 obj\n<< /Type /XObject /Subtype /Image "
                        + "/Width " + img.getWidth() + " /Height " + img.getHeight() + " "
                        + "/ColorSpace /DeviceRGB /BitsPerComponent 8 "
                        + "/Filter /FlateDecode /Length " + flate.length + " >>\nstream\n");
                s.write(flate);
                s.write("\nendstream\nendobj\n");
            }

            // The xref byte position is kept for the startxref line at the end.
            long xref = s.count;
            // The size is one more than the number of objects, for the free entry of object 0.
            // Every entry is exactly 20 bytes (10-digit offset, space, 5-digit generation, space,
            // n or f, space, LF).
            s.write("xref\n0 " + (offsets.size() + 1) + "\n");
            s.write("0000000000 65535 f \n");
            for (long off : offsets) {
                s.write(String.format(Locale.ROOT, "%010d 00000 n \n", off));
            }
            s.write("trailer\n<< /Size " + (offsets.size() + 1) + " "
                    + "/Root " + catalog + " 0 R /Info " + info + " 0 R >>\n"
                    + "startxref\n" + xref + "\n%%EOF\n");
        }
    }

    /** Surové pixely RGB po řádcích, komprimované zlibem (FlateDecode). */
    private static byte[] flate(BufferedImage img) throws IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 4);
        // A Deflater passed into DeflaterOutputStream is not ended when the stream closes, so
        // end() in finally frees its native memory.
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream z = new DeflaterOutputStream(out, def, 65536)) {
            int[] row = new int[w];
            byte[] line = new byte[w * 3];
            for (int y = 0; y < h; y++) {
                // Each ARGB pixel becomes three bytes with the alpha dropped, matching /DeviceRGB
                // at 8 bits with no predictor, e.g. 0xFF336699 gives 0x33 0x66 0x99.
                img.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    line[x * 3] = (byte) (row[x] >> 16);
                    line[x * 3 + 1] = (byte) (row[x] >> 8);
                    line[x * 3 + 2] = (byte) row[x];
                }
                z.write(line);
            }
        } finally {
            def.end();
        }
        // Read only after the try block has closed the stream, which writes the final deflate
        // data.
        return out.toByteArray();
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        // Null becomes "". Parentheses and backslashes are escaped for a PDF literal string, and
        // non-ASCII characters turn into '?', e.g. "Výkres (A)" gives "V?kres \(A\)".
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /** Počítá zapsané bajty kvůli tabulce xref (PDF potřebuje absolutní posuny). */
    private static final class CountingStream extends OutputStream {
        private final OutputStream out;
        long count;

        CountingStream(OutputStream out) {
            this.out = out;
        }

        void write(String text) throws IOException {
            // ISO-8859-1 turns every character into exactly one byte, so count stays equal to the
            // file offset.
            write(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }
}
