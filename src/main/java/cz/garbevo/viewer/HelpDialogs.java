/*
 * Shows two modal JOptionPane message dialogs, each holding one HTML string. The first is a guide
 * to opening files, the outline, search and filters, the chart and export. The second is an about
 * box with the version, library licence notes and runtime details. Both bodies start with
 * Theme.HTML_BODY and add a fixed CSS width, so Swing's HTML renderer wraps the text to that width
 * instead of stretching the dialog. Each visible sentence is passed through Str.t on its own, and
 * the results are concatenated in order.
 */
package cz.garbevo.viewer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/** Nápověda ovládání a sekce O aplikaci. */
final class HelpDialogs {

    private HelpDialogs() {}

    static void showHelp(Component parent) {
        // Only the outer <html>/<body> wrapper stays outside Str.t. The <b> and <br> markup sits
        // inside each fragment, so editing a tag changes the string handed to Str.t.
        String html = "<html><body style='" + Theme.HTML_BODY + ";width:520px'>"
                + Str.t("<b>Otevření souboru</b><br>Ctrl+O, tlačítko Otevřít… nebo přetažení souboru do okna. ")
                + Str.t("Podporované formáty: MPP/MPT (Project 98 – 2021/365), XML (MSPDI), MPX, MPD.<br><br>")
                + Str.t("<b>Osnova</b><br>Kliknutí na šipku u souhrnného úkolu, dvojklik nebo mezerník sbalí/rozbalí podúkoly. ")
                + Str.t("Klávesy + a − rozbalí/sbalí vybraný souhrn. Ctrl+Shift+E rozbalí vše, Ctrl+Shift+C sbalí vše. ")
                + Str.t("Pole Osnova rozbalí hierarchii do zvolené úrovně.<br><br>")
                + Str.t("<b>Hledání a filtry</b><br>Ctrl+F přejde do pole Hledat (název, ID, WBS, zdroje, poznámky). ")
                + Str.t("Filtr omezí seznam např. na kritické, zpožděné nebo nedokončené úkoly; nadřazené souhrny zůstávají vidět.<br><br>")
                + Str.t("<b>Diagram</b><br>Měřítko: Dny/Týdny/Měsíce/Čtvrtletí/Roky/Přizpůsobit, Ctrl+kolečko myši přibližuje kolem kurzoru, ")
                + Str.t("Ctrl+0 zobrazí celý projekt, Ctrl+T posune na dnešek, Ctrl+G na vybraný úkol. ")
                + Str.t("Modrá = úkol, červená = kritický úkol, černý pruh = souhrn, kosočtverec = milník, zelená šipka = termín, ")
                + Str.t("šedý pruh = základní plán, červená svislá čára = dnešek, modrá = datum stavu. ")
                + Str.t("Zobrazit → Obarvit pruhy podle obarví úkoly podle zdroje, úrovně osnovy nebo vlastního pole ")
                + Str.t("a pod diagram doplní legendu (kritické úkoly si nechají červený obrys).<br><br>")
                + Str.t("<b>Export</b><br>Ctrl+E uloží zobrazené úkoly do CSV (otevře se v Excelu), Ctrl+Shift+P uloží diagram jako PNG.<br><br>")
                + Str.t("Aplikace soubory pouze čte a nikam je neodesílá.") + "</body></html>";
        // PLAIN_MESSAGE suppresses the standard message icon, so the dialog shows only the HTML
        // text.
        JOptionPane.showMessageDialog(parent, html, Str.t("Ovládání"), JOptionPane.PLAIN_MESSAGE);
    }

    static void showAbout(Component parent) {
        // The inline colour #FF790A equals Icons.ORANGE. MainWindow.VERSION and the java.version
        // and java.vendor system properties are read each time the dialog opens.
        String html = "<html><body style='" + Theme.HTML_BODY + ";width:420px'>"
                + "<div style='font-size:14pt'><b>M<span style='color:#FF790A'>3</span>K</b>"
        + " Project View " + MainWindow.VERSION + "</div>"
        + Str.t("Prohlížeč souborů Microsoft Project (pouze pro čtení).<br>")
        + Str.t("Autor: ") + "ExampleSoft.example" + Str.t(". Freeware – zdarma k použití i šíření v nezměněné podobě (Nápověda → Licence…).<br><br>")
                + Str.t("Čtení souborů zajišťuje knihovna <b>MPXJ</b> (https://www.mpxj.org, licence LGPL 2.1+). ")
        + Str.t("Licence všech knihoven třetích stran: Nápověda → Licence… (a složka <b>licenses</b> vedle programu).<br>")
        + Str.t("Běhové prostředí: Java ") + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ").<br><br>"
                + Str.t("Tato aplikace není produktem společnosti Microsoft. Microsoft Project je ochranná známka Microsoft Corporation.")
                + "</body></html>";
        // The icon is rendered fresh at 64 pixels by Icons.app, which is the variant with the dark
        // badge.
        JOptionPane.showMessageDialog(parent, html, Str.t("O aplikaci"), JOptionPane.PLAIN_MESSAGE,
                new ImageIcon(Icons.app(64)));
    }
}
