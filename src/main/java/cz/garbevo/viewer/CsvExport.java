/*
 * Writes task-tree rows to a semicolon-separated file. The column list is copied, then the level
 * column and the notes column are added when they are missing. A header of column titles is
 * written first, then one line per row. Cell text comes from Columns, except notes, which is read
 * whole from the task, and quote() escapes each cell.
 */
package cz.garbevo.viewer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Export řádků stromu do CSV (středník jako oddělovač, UTF-8 s BOM).
 * Sloupce úroveň a poznámka se přidají vždy, pokud ve výběru chybí.
 */
public final class CsvExport {

    private static final String SEP = ";";

    private CsvExport() {
    }

    public static void write(Path target, List<TaskTree.Row> rows, Columns columns,
                             List<Columns.Column> columnList) throws IOException {
        // Works on a copy, so the caller's column list is never modified.
        List<Columns.Column> cols = new ArrayList<>(columnList);
        Columns.Column level = columns.byKey("level");
        Columns.Column notes = columns.byKey("notes");
        if (level != null && !cols.contains(level)) {
            // The insert position is one past the later of ID and NAME, capped at the list size.
            // With ID at 0 and NAME at 2, level goes to index 3. If neither column is present,
            // both indexes are -1, so level goes first.
            int insertAt = Math.min(cols.size(),
                Math.max(cols.indexOf(Columns.ID), cols.indexOf(Columns.NAME)) + 1);
            cols.add(insertAt, level);
        }
        if (notes != null && !cols.contains(notes)) {
            cols.add(notes);   // poznámka na konec
        }
        try (BufferedWriter out = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            out.write('\uFEFF');
            String[] header = new String[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                header[i] = cols.get(i).title;
            }
            writeLine(out, header);
            // One array is reused for every row; each row is written out before the next row
            // overwrites it.
            String[] cells = new String[cols.size()];
            for (TaskTree.Row row : rows) {
                for (int i = 0; i < cols.size(); i++) {
                    Columns.Column c = cols.get(i);
                    // Poznámka se bere celá přímo z úkolu, ne z textu sloupce.
                    cells[i] = c == notes ? Fmt.text(row.task.getNotes())
                        : columns.text(c, row);
                }
                writeLine(out, cells);
            }
        }
    }

    /**
     * Every line, the header and the last line included, ends with CRLF.
     */
    private static void writeLine(BufferedWriter out, String... cells) throws IOException {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                out.write(SEP);
            }
            out.write(quote(cells[i]));
        }
        out.write("\r\n");
    }

    /**
     * Null becomes an empty cell. A cell with the separator, a quote, CR or LF is wrapped in
     * quotes with inner quotes doubled, so a"b becomes "a""b". Other text passes through
     * unchanged.
     */
    private static String quote(String s) {
        if (s == null) {
            return "";
        }
        s = s.replace("\u2014", ""); // dlouhé pomlčky se do CSV nepřenášejí
        if (s.contains(SEP) || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
