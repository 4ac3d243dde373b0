package cz.garbevo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** The XLSX export of a window with the sample open. */
class ExportsTest {

    private static String part(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void xlsxHasTheSheetsAndTheTableValues() throws Exception {
        MainWindow window = Gui.open(Samples.write(Path.of("target/samples")));
        Path out = Path.of("target/samples/export.xlsx");
        int rows = Gui.edt(() -> {
            // An ID from 1000 up, which the table shows with no thousands separator.
            window.tree.visible().get(1).task.setID(Integer.valueOf(1000));
            return window.exports.writeXlsx(out);
        });
        assertEquals(5, rows);
        try (ZipFile zip = new ZipFile(out.toFile())) {
            String book = part(zip, "xl/workbook.xml");
            for (String sheet : new String[] {"Úkoly", "Zdroje", "Přiřazení", "Vytížení (týdny)", "Projekt"}) {
                assertTrue(book.contains("name=\"" + sheet + "\""), sheet);
            }
            String tasks = part(zip, "xl/worksheets/sheet1.xml");
            // Row 3 is "Task 1": ID 1000 as a number, the name indented, the duration as the table shows it.
            assertTrue(tasks.contains("<c r=\"A3\" s=\"3\"><v>1000.0</v></c>"), tasks);
            assertTrue(tasks.contains("<t xml:space=\"preserve\">    Task 1</t>"));
            assertTrue(tasks.contains("<c r=\"C3\" t=\"inlineStr\"><is><t xml:space=\"preserve\">5 dnů</t>"));
            // The summary row is bold.
            assertTrue(tasks.contains("<c r=\"B2\" s=\"1\" t=\"inlineStr\"><is><t xml:space=\"preserve\">Fáze 1</t>"));
            assertTrue(part(zip, "xl/worksheets/sheet2.xml").contains(">Petr</t>"));
            assertTrue(part(zip, "xl/worksheets/sheet3.xml").contains(">Design; spec</t>"));
            // Jana's first week in the usage sheet: 40 h.
            assertTrue(part(zip, "xl/worksheets/sheet4.xml").contains("<c r=\"D2\" s=\"3\"><v>40.0</v></c>"));
            assertTrue(part(zip, "xl/worksheets/sheet5.xml").contains(">Ukázkový projekt</t>"));
        }
    }
}
