package cz.garbevo.viewer;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.plaf.basic.BasicHTML;

import org.mpxj.ProjectFile;
import org.mpxj.Resource;
import org.mpxj.Task;

/**
 * Samotest aplikace. Ověřuje, že zadané soubory vytvoří stromovou strukturu,
 * že jde naformátovat každá hodnota sloupce a že filtry, řazení, exporty
 * i ochrana proti škodlivým souborům fungují bez výjimky.
 */
public final class SelfTest {

    private SelfTest() {}

    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    private static TaskTree.Row ancestorAtDepth(TaskTree.Row row, int depth) {
        TaskTree.Row r = row;
        while (r != null && r.depth > depth) r = r.parent;
        return r;
    }

    public static void run(String[] args) throws Exception {
        int total = 0;
        for (int i = 1; i < args.length; i++) {
            Path path = Path.of(args[i]);
            // Soubor chráněný heslem musí bez něj odmítnout načtení.
            ProjectFile mpp;
            if (path.getFileName().toString().toLowerCase(Locale.ROOT).contains("password")) {
                try {
                    ProjectLoader.load(path, null);
                    throw new AssertionError("Chráněný soubor se otevřel bez hesla: " + path);
                } catch (ProjectLoader.PasswordRequiredException ok) {
                    System.out.println(path.getFileName() + ": bez hesla správně vyžádáno heslo");
                }
                // Špatné heslo se musí odmítnout a soubor pak musí jít otevřít se správným.
                try {
                    ProjectLoader.load(path, "spatne-heslo");
                    throw new AssertionError("Chráněný soubor se otevřel se špatným heslem: " + path);
                } catch (ProjectLoader.PasswordRequiredException ok) {
                    System.out.println(path.getFileName() + ": špatné heslo odmítnuto");
                }
                mpp = ProjectLoader.load(path, "password");
            } else {
                mpp = ProjectLoader.load(path, null);
            }
            TaskTree tree = new TaskTree();
            tree.load(mpp);

            check(tree.size() > 0, "Žádné úkoly: " + path);
            int initialVisible = tree.visible().size();
            check(initialVisible > 0, "Žádné viditelné řádky: " + path);

            String currency = Fmt.text(mpp.getProjectProperties().getCurrencySymbol());
            for (TaskTree.Row row : tree.all()) {
                Task t = row.task;
                Fmt.duration(t.getDuration()); Fmt.duration(t.getWork());
                Fmt.date(t.getStart()); Fmt.date(t.getFinish());
                Fmt.predecessors(t); Fmt.successors(t); Fmt.resources(t);
                Fmt.money(t.getCost(), currency); Fmt.percent(t.getPercentageComplete());
                Labels.constraint(t.getConstraintType()); Labels.priority(t.getPriority());
                if (row.parent != null) {
                    check(row.parent.children.contains(row), "Rozbitá hierarchie: " + t.getName());
                    check(row.depth == row.parent.depth + 1, "Špatná hloubka: " + t.getName());
                }
            }

            var columns = new Columns();
            columns.setProject(mpp);
            var model = new TaskTableModel(tree, columns);
            model.setShown(columns.all());
            check(model.getColumnCount() == columns.all().size(), "Model nezobrazil všechny sloupce");
            for (int r = 0; r < model.getRowCount(); r++)
                for (int c = 0; c < model.getColumnCount(); c++)
                    check(model.getValueAt(r, c) != null, "Prázdná buňka");

            // Sloupce podle obsahu konkrétního souboru.
            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
            if (name.contains("flags")) {
                check(!columns.custom().isEmpty(), "Soubor s vlastními poli nevrátil žádné vlastní sloupce: " + path);
            }
            if (name.contains("baseline")) {
                check(!columns.baselines().isEmpty(), "Soubor se základním plánem nenabídl žádný plán");
                System.out.println("  základní plány: " + columns.baselines());
            }
            if (name.contains("baselines")) {
                check(columns.baselines().size() >= 2, "Soubor se základními plány nenabídl více plánů: "
                    + columns.baselines());
                int second = columns.baselines().get(columns.baselines().get(0) == 0 ? 1 : 0);
                check(columns.byKey("baseline" + second + "Start") != null,
                    "Chybí sloupec základního plánu " + second);
            }
            if (!columns.custom().isEmpty()) {
                StringBuilder titles = new StringBuilder();
                for (var c : columns.custom()) titles.append(titles.length() == 0 ? "" : ", ").append(c.title);
                System.out.println("  vlastní pole (" + columns.custom().size() + "): " + titles);
            }
            // Prázdný výběr sloupců musí ponechat sloupec Název.
            model.setShown(new ArrayList<>());
            check(model.getColumnCount() == 1 && model.columnAt(0) == Columns.NAME,
                "Prázdný výběr sloupců nenechal název");

            // Řazení nesmí rozbít hierarchii a musí skutečně seřadit.
            tree.expandAll();
            var before = new ArrayList<>(tree.visible());
            tree.setOrder(columns.comparator(Columns.NAME, false));
            check(tree.visible().size() == before.size(), "Řazení změnilo počet řádků");
            var collator = java.text.Collator.getInstance(Fmt.LOCALE);
            for (var p : tree.all()) {
                TaskTree.Row prev = null;
                for (var r : tree.visible()) {
                    if (r.parent != p) continue;
                    if (prev != null) {
                        String a = Fmt.text(prev.task.getName());
                        String b = Fmt.text(r.task.getName());
                        check(a.isBlank() ? b.isBlank() : b.isBlank() || collator.compare(a, b) >= 0,
                            "Sestupné řazení podle názvu nesedí: " + a + " < " + b);
                    }
                    prev = r;
                }
            }
            // Rozbitá hierarchie by se dala poznat tak, že hloubka jednoho řádku
            // přeskočí o více než o jednu, i kdyby úroveň vyšla.
            for (int k = 1; k < tree.visible().size(); k++) {
                var a = tree.visible().get(k - 1);
                var b = tree.visible().get(k);
                check(b.depth <= a.depth + 1, "Řazení rozbilo hierarchii");
                check(b.depth == 0 || b.parent == (b.depth == a.depth + 1 ? a : ancestorAtDepth(a, b.depth - 1)),
                    "Řazení rozbilo vazbu na rodiče");
            }
            // Vrácení na výchozí pořadí musí vrátit přesně původní strom.
            tree.setOrder(null);
            check(tree.visible().equals(before), "Zrušení řazení nevrátilo pořadí ze souboru");
            // Řazení se skládá s hledáním.
            tree.setOrder(columns.comparator(columns.byKey("start"), true));
            tree.setQuery("a");
            check(tree.visible().size() <= before.size(), "Řazení s hledáním přidalo řádky");
            tree.setQuery("");
            tree.setOrder(null);

            // Filtr podle zdroje musí propustit jen úkoly, na které je přiřazen.
            Resource filterResource = null;
            for (Resource r : mpp.getResources()) {
                if (r.getName() != null && !r.getName().isBlank() && !r.getTaskAssignments().isEmpty()) {
                    filterResource = r; break;
                }
            }
            if (filterResource != null) {
                tree.setExtra(new TaskFilter("", filterResource.getName(), null, null, null, null, "", "", true)
                    .predicate(columns));
                check(tree.hasExtra() && tree.isFiltering(), "Rozšířený filtr se nezapnul");
                for (var r : tree.visible()) {
                    if (r.isSummary()) continue;
                    check(Fmt.resources(r.task).toLowerCase(Locale.ROOT)
                        .contains(filterResource.getName().toLowerCase(Locale.ROOT)),
                        "Filtr podle zdroje propustil úkol bez zdroje: " + r.task.getName());
                }
                check(tree.matchCount() > 0, "Filtr podle zdroje s přiřazeními nenašel nic");
            }
            // Rozsah hodnot 0–0 musí propustit jen úkoly bez rozpracovanosti.
            tree.setExtra(new TaskFilter("", "", null, null, 0, 0, "", "", true).predicate(columns));
            for (var r : tree.visible()) {
                if (r.isSummary()) continue;
                double pct = r.task.getPercentageComplete() == null ? 0 : r.task.getPercentageComplete().doubleValue();
                check(pct == 0, "Filtr 0–0 % propustil rozpracovaný úkol");
            }
            // Období 1900–2200 se musí protnout s každým úkolem, který má datum.
            tree.setExtra(new TaskFilter("", "", java.time.LocalDate.of(1900, 1, 1),
                java.time.LocalDate.of(2200, 12, 31), null, null, "", "", false).predicate(columns));
            int withDates = 0;
            for (var r : tree.all()) if (r.task.getStart() != null || r.task.getFinish() != null) withDates++;
            check(tree.matchCount() == withDates,
                "Filtr období 1900–2200 nevrátil všechny úkoly s daty: " + tree.matchCount() + " ≠ " + withDates);

            // Filtr textu ve sloupci se vzorkem, který nikde není, nesmí propustit nic.
            var nameFilter = new TaskFilter("Test", "", null, null, null, null,
                "name", "THIS_SHOULD_NOT_MATCH", false);
            tree.setExtra(nameFilter.predicate(columns));
            check(tree.visible().isEmpty(), "Filtr textu ve sloupci propustil řádky");
            var restored = TaskFilter.deserialize(nameFilter.serialize());
            check(restored != null && restored.equals(nameFilter), "Serializace filtru není vratná");
            check(TaskFilter.EMPTY.predicate(columns) == null, "Prázdný filtr vrací predikát");
            check(FilterDialog.parseDate("15. 9. 2026").equals(java.time.LocalDate.of(2026, 9, 15))
                && FilterDialog.parseDate("2026-09-15") != null, "Parsování data selhalo");
            tree.setExtra(null);

            int baseline = tree.visible().size();
            check(!tree.hasExtra() && baseline == initialVisible, "Zrušení rozšířeného filtru nevrátilo seznam");
            tree.setQuery("THIS_SHOULD_NOT_MATCH_73423");
            check(tree.visible().isEmpty(), "Hledání nefiltruje");
            tree.setQuery("");
            check(tree.visible().size() == baseline, "Zrušení hledání nevrací seznam");

            // Filtry stavu musí propouštět jen úkoly, se kterými skutečně souvisejí.
            tree.setFilter(TaskTree.Filter.CRITICAL);
            for (var r : tree.visible()) check(r.task.getCritical() || r.isSummary(),
                "Filtr kritických propouští nekritický úkol");
            tree.setFilter(TaskTree.Filter.MILESTONES);
            for (var r : tree.visible()) check(r.task.getMilestone() || r.isSummary(), "Filtr milníků propouští jiný úkol");
            tree.setFilter(TaskTree.Filter.ALL);
            check(tree.visible().size() == baseline, "Zrušení filtru nevrací seznam");

            // Sbalení a rozbalení nesmí nic ztratit.
            tree.collapseAll();
            int collapsed = tree.visible().size();
            for (var r : tree.visible()) check(r.depth == 0, "Po sbalení je vidět vnořený řádek");
            tree.expandAll();
            check(tree.visible().size() == tree.size(), "Po rozbalení nejsou vidět všechny řádky");
            check(collapsed <= tree.size(), "Sbalení zvětšilo seznam");

            // Sbalení jednoho souhrnu a odkrytí jeho dítěte.
            var parent = tree.all().stream().filter(TaskTree.Row::isSummary).findFirst().orElse(null);
            if (parent != null) {
                tree.toggle(parent);
                check(tree.isCollapsed(parent), "Toggle nesbalil souhrn");
                check(tree.visible().size() < tree.size(), "Sbalený souhrn stále zobrazuje děti");
                // Dítě sbaleného souhrnu musí být skryté, dokud ho reveal() neodkryje.
                var child = parent.children.isEmpty() ? null : parent.children.get(0);
                if (child != null) {
                    check(tree.indexOfVisible(child) < 0, "Dítě sbaleného souhrnu je vidět");
                    tree.reveal(child);
                    check(tree.indexOfVisible(child) >= 0, "reveal() neodkryl dítě");
                }
                tree.expandAll();
            }
            // expandToLevel(1) smí zobrazit jen řádky nejvyšší úrovně.
            tree.expandToLevel(1);
            for (var r : tree.visible()) check(r.depth == 0, "Úroveň 1 zobrazuje vnořené řádky");
            tree.expandAll();

            // Export CSV musí dopadnout bez výjimky a obsahovat BOM i hlavičku.
            Path csv = java.nio.file.Files.createTempFile("msproject-viewer-", ".csv");
            try {
                var exportColumns = new ArrayList<Columns.Column>();
                for (String key : Columns.DEFAULT_KEYS) exportColumns.add(columns.byKey(key));
                CsvExport.write(csv, tree.visible(), columns, exportColumns);
                var lines = java.nio.file.Files.readAllLines(csv, java.nio.charset.StandardCharsets.UTF_8);
                check(lines.size() == tree.visible().size() + 1, "CSV má špatný počet řádků");
                check(lines.get(0).startsWith("\ufeffID;"), "CSV bez BOM/hlavičky");
            } finally {
                java.nio.file.Files.deleteIfExists(csv);
            }

            // Vytížení zdrojů v každém období musí vyjít bez výjimky a nesmí mít
            // záporné ani nesmyslné číslo.
            for (var period : ResourceUsagePanel.Period.values()) {
                var u = ResourceUsagePanel.compute(mpp, period);
                check(u.headers.length == u.buckets.size(), "Vytížení: hlavičky nesedí s obdobími");
                check(u.names.size() == u.work.size() && u.names.size() == u.capacity.size(),
                    "Vytížení: řádky nesedí");
                for (int k = 0; k < u.names.size(); k++) {
                    check(u.work.get(k).length == u.buckets.size(), "Vytížení: špatný počet hodnot");
                    for (double v : u.work.get(k)) check(v >= 0 && !Double.isNaN(v), "Vytížení: záporná/NaN práce");
                }
                if (!mpp.getResourceAssignments().isEmpty() && u.buckets.isEmpty()) {
                    check(!mpp.getResourceAssignments().stream().anyMatch(a -> a.getResource() != null
                            && a.getTask() != null && (a.getStart() != null || a.getTask().getStart() != null)
                            && (a.getFinish() != null || a.getTask().getFinish() != null)),
                        "Vytížení: přiřazení s daty, ale žádná období");
                }
                if (period == ResourceUsagePanel.Period.WEEKS && u.overCells > 0) {
                    System.out.println("  vytížení: " + u.names.size() + " zdrojů, "
                        + u.buckets.size() + " týdnů, přetížených období " + u.overCells);
                }
            }

            total += tree.size();
            StringBuilder res = new StringBuilder();
            for (Resource r : mpp.getResources())
                res.append(res.length() == 0 ? "" : ", ").append(r.getID()).append('=').append(r.getName());
            System.out.println("  zdroje: [" + res + "]");
            System.out.println(path.getFileName() + ": " + tree.size() + " úkolů, "
                + mpp.getResources().size() + " zdrojů, formát "
                + mpp.getProjectProperties().getFileType()
                + (mpp.getProjectProperties().getMppFileType() == null ? "" :
                    " MPP" + mpp.getProjectProperties().getMppFileType()));
        }

        check(total > 0, "Nebyly zadány žádné testovací soubory");

        // Text vkládaný do HTML musí být správně escapovaný včetně apostrofu a zalomení.
        check(Fmt.html("a<b>'\"&\n").equals("a&lt;b&gt;&#39;&quot;&amp;<br>"), "Fmt.html neescapuje správně: " + Fmt.html("a<b>'\"&\n"));

        // Popis chyby musí obsahovat typ a zprávu výjimky.
        String logged = ErrorLog.describe("test", new IllegalStateException("x"));
        check(logged.contains("IllegalStateException: x"), "ErrorLog.describe bez výjimky");
        // Vyčerpání paměti zabalené do jiné výjimky se musí poznat přes řetězec příčin.
        check(ErrorLog.isOutOfMemory(new RuntimeException(new OutOfMemoryError()))
            && !ErrorLog.isOutOfMemory(new RuntimeException()), "isOutOfMemory nesedí");

        // Seznam naposledy otevřených souborů nesmí zhavarovat na neplatné uložené
        // cestě, nesmí duplikovat položky a musí mít omezenou délku.
        var prefs = java.util.prefs.Preferences.userRoot().node("m3k-project-view-test");
        try {
            prefs.clear();
            prefs.put("recent0", "C:\\neexistuje\\a.mpp");
            prefs.put("recent1", "C:\\neplatna<>|cesta?*.mpp");
            var recent = new RecentFiles(prefs);
            check(recent.list().size() >= 1, "RecentFiles nevrátil platnou položku");
            recent.add(Path.of("C:\\x\\b.mpp"));
            check(recent.list().get(0).toString().endsWith("b.mpp"), "RecentFiles.add nedal soubor na začátek");
            recent.add(Path.of("C:\\x\\b.mpp"));
            check(recent.list().stream().filter(p -> p.toString().endsWith("b.mpp")).count() == 1,
                "RecentFiles duplikuje položky");
            for (int i = 0; i < 20; i++) recent.add(Path.of("C:\\x\\f" + i + ".mpp"));
            check(recent.list().size() == RecentFiles.MAX, "RecentFiles neomezuje délku");
            recent.clear();
            check(recent.list().isEmpty(), "RecentFiles.clear nevymazal");
        } finally {
            prefs.removeNode();
        }

        // Slovník překladů musí být úplný a nepřeložený text se vrací beze změny.
        check(Str.dictionarySize() > 300, "Slovník překladů je podezřele malý: " + Str.dictionarySize());
        check(Str.isEnglish() ? Str.t("Soubor").equals("File") : Str.t("Soubor").equals("Soubor"),
            "Str.t nevrací očekávaný text");
        check(Str.t("__neexistuje__").equals("__neexistuje__"), "Str.t nevrací nepřeložený text beze změny");

        // Syntetický projekt s 10 000 úkoly – pojistka proti zpomalení stromu,
        // sloupců, třídění a hledání.
        long t0 = System.nanoTime();
        var big = new ProjectFile();
        big.getProjectProperties().setStartDate(java.time.LocalDateTime.of(2026, 1, 5, 8, 0));
        big.setDefaultCalendar(big.addDefaultBaseCalendar());
        var res = big.addResource(); res.setName("Zdroj A");
        Task parent = null, last = null;
        int n = 10_000;
        for (int i = 1; i <= n; i++) {
            if (i % 50 == 1) {
                parent = big.addTask(); parent.setName("Fáze " + (i / 50 + 1));
            } else {
                var t = parent.addTask(); t.setName("Úkol " + i);
                var start = java.time.LocalDateTime.of(2026, 1, 5, 8, 0).plusDays(i % 400);
                t.setStart(start);
                t.setFinish(start.plusDays(3));
                t.setDuration(org.mpxj.Duration.getInstance(3, org.mpxj.TimeUnit.DAYS));
                t.setPercentageComplete(i % 101);
                if (i % 7 == 0) t.setText(1, "vlastní " + i);
                if (last != null && i % 3 == 0)
                    t.addPredecessor(new org.mpxj.Relation.Builder().predecessorTask(last)
                        .type(org.mpxj.RelationType.FINISH_START));
                if (i % 5 == 0) t.addResourceAssignment(res);
                last = t;
            }
        }
        long t1 = System.nanoTime();
        var bigTree = new TaskTree();
        bigTree.load(big);
        long t2 = System.nanoTime();
        check(bigTree.size() == n, "Syntetický projekt: špatný počet řádků " + bigTree.size());
        var bigCols = new Columns();
        bigCols.setProject(big);
        long t3 = System.nanoTime();
        check(!bigCols.custom().isEmpty(), "Syntetický projekt: vlastní pole Text1 nebylo nalezeno");
        bigTree.setOrder(bigCols.comparator(Columns.NAME, false));
        bigTree.setQuery("9");
        long t4 = System.nanoTime();
        bigTree.setQuery("");
        bigTree.setOrder(null);
        // Model tabulky musí tentýž projekt projít bez výjimky.
        var bigModel = new TaskTableModel(bigTree, bigCols);
        bigModel.setShown(bigCols.all());
        for (int r = 0; r < bigModel.getRowCount(); r += 97)
            for (int c = 0; c < bigModel.getColumnCount(); c++) bigModel.getValueAt(r, c);
        // Vyhledání řádku podle úkolu i podle pozice musí vracet odpovídající řádek.
        for (int r = 0; r < bigModel.getRowCount(); r += 1000) {
            check(bigTree.find(bigTree.visible().get(r).task) == bigTree.visible().get(r), "find() nevrací řádek");
            check(bigTree.indexOfVisible(bigTree.visible().get(r)) == r, "indexOfVisible() nesedí");
        }
        long t5 = System.nanoTime();
        System.out.printf(Locale.ROOT, "  výkon 10 000 úkolů: sestavení %.2f s, strom %.2f s, sloupce %.2f s, "
            + "řazení+hledání %.2f s, buňky %.2f s%n",
            (t1 - t0) / 1e9, (t2 - t1) / 1e9, (t3 - t2) / 1e9, (t4 - t3) / 1e9, (t5 - t4) / 1e9);
        check((t2 - t1) < 5e9 && (t3 - t2) < 10e9 && (t4 - t3) < 5e9, "Syntetický projekt: příliš pomalé");

        // Osnova o 20 000 úrovních, na které by rekurzivní průchody přetekly zásobník.
        var deep = new ProjectFile();
        var node = deep.addTask();
        node.setName("L0");
        final int depth = 20_000;
        for (int i = 1; i < depth; i++) {
            node = node.addTask();
            node.setName("L" + i);
        }
        var deepTree = new TaskTree();
        deepTree.load(deep);
        check(deepTree.size() == depth && deepTree.maxDepthInProject() == depth,
            "Hluboká osnova: špatný počet/hloubka");
        deepTree.expandAll();
        check(deepTree.visible().size() == depth, "Hluboká osnova: rozbalení nezobrazilo vše");
        deepTree.setQuery("L19999");
        check(deepTree.matchCount() == 1 && deepTree.visible().size() == depth,
            "Hluboká osnova: filtr nedržel cestu k listu");
        deepTree.setQuery("");
        deepTree.collapseAll();
        check(deepTree.visible().size() == 1, "Hluboká osnova: sbalení");
        var deepLeaf = deepTree.all().get(depth - 1);
        deepTree.reveal(deepLeaf);
        check(deepTree.indexOfVisible(deepLeaf) == depth - 1, "Hluboká osnova: reveal");

        // Rozpoznání síťové (UNC) cesty.
        check(MainWindow.isNetworkPath(Path.of("\\\\server\\share\\x.mpp"))
            && !MainWindow.isNetworkPath(Path.of("C:\\x\\y.mpp")), "isNetworkPath nesedí");

        // Ochrana proti škodlivým souborům. Útoky vycházejí z ukázkového MSPDI
        // souboru, do kterého se vloží upravená hlavička nebo název úkolu;
        // přidané jsou i soubory s podvrženou příponou.
        String ns = "http://schemas.microsoft.com/project";
        String goodXml = java.nio.file.Files.readString(
            Path.of(args[1]).resolveSibling("mspdirelations.xml"), java.nio.charset.StandardCharsets.UTF_8);
        int cut = goodXml.indexOf('\n');
        String prolog = goodXml.substring(0, cut);
        String rest = goodXml.substring(cut + 1);

        Map<String, String> attacks = new LinkedHashMap<>();
        attacks.put("xxe-file.xml", prolog + "\n<!DOCTYPE Project [<!ENTITY xxe SYSTEM \"file:///C:/Windows/win.ini\">]>\n"
            + rest.replace("<Name>Task 1</Name>", "<Name>XXE:&xxe;:END</Name>"));
        attacks.put("xxe-net.xml", prolog + "\n<!DOCTYPE Project [<!ENTITY net SYSTEM \"http://127.0.0.1:9/x\">]>\n"
            + rest.replace("<Name>Task 1</Name>", "<Name>&net;</Name>"));
        attacks.put("xxe-dtd.xml", prolog + "\n<!DOCTYPE Project SYSTEM \"http://127.0.0.1:9/evil.dtd\">\n" + rest);
        // Rozbalovací bomba: malý soubor, který by po expanzi obsadil gigabajty.
        StringBuilder bomb = new StringBuilder("<!ENTITY a0 \"lol\">");
        for (int i = 1; i < 10; i++) bomb.append("<!ENTITY a").append(i).append(" \"")
            .append(("&a" + (i - 1) + ";").repeat(10)).append("\">");
        attacks.put("bomb.xml", prolog + "\n<!DOCTYPE Project [" + bomb + "]>\n"
            + rest.replace("<Name>Task 1</Name>", "<Name>&a9;</Name>"));
        // Neúměrně vnořená osnova – kdo by XML rozbaloval rekurzí, spadne přetečením zásobníku.
        attacks.put("deep.xml", prolog + "\n<Project xmlns=\"" + ns + "\"><Tasks>"
            + "<Task>".repeat(50_000) + "</Task>".repeat(50_000) + "</Tasks></Project>");
        // Přípony podvrhnuté vůči skutečné podobě souboru.
        attacks.put("zip-as.xml", "PK\u0003\u0004zip content pretending to be xml");
        attacks.put("xml-as.mpp", goodXml);
        attacks.put("xml-as.mpx", goodXml);
        attacks.put("junk.mpd", "not an access database at all, just text ......................");
        // Název úkolu s HTML, které by Swing vykreslil.
        attacks.put("script.xml", prolog + "\n"
            + rest.replace("<Name>Task 1</Name>", "<Name>&lt;html&gt;&lt;img src='http://127.0.0.1:9/i'&gt;</Name>"));

        Path dir = java.nio.file.Files.createTempDirectory("m3k-malicious-");
        try {
            for (var a : attacks.entrySet()) {
                Path f = dir.resolve(a.getKey());
                java.nio.file.Files.writeString(f, a.getValue(), java.nio.charset.StandardCharsets.UTF_8);
                long t = System.nanoTime();
                String result;
                boolean rejected;
                try {
                    var mpp = ProjectLoader.load(f, null);
                    StringBuilder names = new StringBuilder();
                    for (var task : mpp.getTasks()) names.append(Fmt.text(task.getName())).append('|');
                    result = "načteno: " + names;
                    rejected = false;
                    // Načtený soubor nesmí obsahovat výsledek útoku.
                    check(!names.toString().contains("[fonts]") && !names.toString().contains("win.ini"),
                        "XXE: obsah lokálního souboru pronikl do dat: " + f);
                    check(!names.toString().contains("lollol"), "Entity bomb: expanze prošla: " + f);
                    if (a.getKey().equals("script.xml"))
                        for (var task : mpp.getTasks()) {
                            String nm = Fmt.text(task.getName());
                            check(!BasicHTML.isHTMLString(nm),
                                "Název úkolu by Swing vykreslil jako HTML: " + nm);
                        }
                } catch (Exception e) {
                    // Který z mechanismů soubor odmítnul, není podstatné – jen to,
                    // aby se nepustil dál.
                    rejected = true;
                    result = "odmítnuto: " + ProjectLoader.rootCause(e).getClass().getSimpleName();
                }
                double seconds = (System.nanoTime() - t) / 1e9;
                check(seconds < 20, "Škodlivý soubor se zpracovával příliš dlouho (" + seconds + " s): " + f);
                check(a.getKey().equals("script.xml") || rejected, "Podvržený soubor nebyl odmítnut: " + f + " (" + result + ")");
                System.out.printf(Locale.ROOT, "  ochrana %-12s %s (%.2f s)%n", a.getKey(),
                    result.length() > 90 ? result.substring(0, 90) + "…" : result, seconds);
            }
        } finally {
            try (var files = java.nio.file.Files.list(dir)) {
                for (Path leftover : files.toList()) java.nio.file.Files.deleteIfExists(leftover);
            }
            java.nio.file.Files.deleteIfExists(dir);
        }

        // Texty z projektu nesmí Swing vykreslit jako HTML, běžný text se nemění.
        check(!BasicHTML.isHTMLString(Fmt.text("<html><img src='http://x/'>")), "Fmt.text nezneškodnil <html>");
        check(!BasicHTML.isHTMLString(Fmt.text("  <HTML>x")), "Fmt.text nezneškodnil <HTML> za mezerami");
        check(Fmt.text("běžný <b>text</b>").equals("běžný <b>text</b>"), "Fmt.text mění běžný text");

        // Signatura obsahu a přípona musí odpovídat druhu souboru.
        check(!ProjectLoader.signatureMatches(
                ProjectLoader.Kind.MPP, "MPX,abc".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
            && ProjectLoader.signatureMatches(
                ProjectLoader.Kind.XML, "\ufeff  <?xml".getBytes(java.nio.charset.StandardCharsets.UTF_8))
            && ProjectLoader.kindByExtension(Path.of("a.MPT")) == ProjectLoader.Kind.MPP
            && ProjectLoader.kindByExtension(Path.of("a.exe")) == null,
            "Kontrola signatury/přípony nesedí");
        check("".equals(System.getProperty("javax.xml.accessExternalDTD")), "Limity XML nejsou nastavené");

        Path invalid = java.nio.file.Files.createTempFile("msproject-viewer-invalid-", ".mpp");
        try {
            java.nio.file.Files.writeString(invalid, "toto není soubor MPP");
            try {
                ProjectLoader.load(invalid, null);
                throw new AssertionError("Neplatný soubor byl přijat");
            } catch (org.mpxj.MPXJException expected) {
                System.out.println("Neplatný MPP odmítnut: " + expected.getMessage());
            }
        } finally {
            java.nio.file.Files.deleteIfExists(invalid);
        }

        Path invalidXml = java.nio.file.Files.createTempFile("msproject-viewer-invalid-", ".xml");
        try {
            java.nio.file.Files.writeString(invalidXml, "<html><body>toto není projekt</body></html>");
            try {
                ProjectLoader.load(invalidXml, null);
                throw new AssertionError("Neplatný XML soubor byl přijat");
            } catch (Exception expected) {
                System.out.println("Neplatný XML odmítnut: " + expected.getClass().getSimpleName());
            }
        } finally {
            try {
                java.nio.file.Files.deleteIfExists(invalidXml);
            } catch (java.io.IOException e) {
                invalidXml.toFile().deleteOnExit();
            }
        }

        System.out.println("PASS: načteno " + total + " úkolů");
    }

    // ====================================================================
    // Test UI: otevře projekt v okně, projde hlavní funkce a vedle
    // zadaného PNG uloží snímky okna a exporty.
    // ====================================================================
    public static void uiTest(String[] args) throws Exception {
        Path mpp = Path.of(args[1]);
        Path png = Path.of(args[2]);
        GanttPanel.Zoom zoom = args.length > 3 ? GanttPanel.Zoom.valueOf(args[3]) : GanttPanel.Zoom.WEEKS;
        var mppFile = ProjectLoader.load(mpp, null);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            var window = new MainWindow();
            try {
                window.setSize(1400, 860);
                window.addNotify();
                window.validate();
                check(MainWindow.WINDOWS.contains(window), "Okno není v seznamu oken");
                // Snímek okna před otevřením projektu.
                var bootImg = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
                var bootG = bootImg.createGraphics();
                window.getRootPane().printAll(bootG);
                bootG.dispose();
                ImageIO.write(bootImg, "png", png.resolveSibling(stripExt(png.getFileName().toString()) + "-start.png").toFile());
                window.apply(mpp, mppFile);
                window.addNotify();
                window.validate();
                window.gantt.setZoom(zoom);

                int rows = window.tree.visible().size();
                check(rows > 0, "Bez řádků");
                check(window.model.getRowCount() == rows, "Model tabulky nesouhlasí");

                // Hledání i filtr v okně se musí projevit ve stromu úkolů.
                window.search.setText("THIS_SHOULD_NOT_MATCH_73423");
                check(window.tree.visible().isEmpty(), "Hledání v okně nefiltruje");
                window.search.setText("");
                check(window.tree.visible().size() == rows, "Vymazání hledání nevrací seznam");
                window.filterBox.setSelectedItem(TaskTree.Filter.CRITICAL);
                for (var r : window.tree.visible())
                    check(r.task.getCritical() || r.isSummary(), "Filtr v okně propouští nekritický úkol");
                window.filterBox.setSelectedItem(TaskTree.Filter.ALL);
                check(window.tree.visible().size() == rows, "Zrušení filtru v okně nevrací seznam");

                // Přepnutí souhrnu musí sbalit i rozbalit.
                window.table.setRowSelectionInterval(0, 0);
                TaskTree.Row first = window.tree.visible().get(0);
                if (first.isSummary()) {
                    window.toggle(first);
                    check(window.tree.visible().size() < rows, "Sbalení v okně nefunguje");
                    window.toggle(first);
                    check(window.tree.visible().size() == rows, "Rozbalení v okně nefunguje");
                }
                // Navigace na poslední úkol stromu.
                window.goToTask(window.tree.all().get(window.tree.all().size() - 1).task);
                check(window.table.getSelectedRow() == window.tree.visible().size() - 1,
                    "goToTask nevybral poslední úkol");
                // Řazení podle sloupce: klik seřadí, druhý klik otočí, třetí zruší.
                int nameCol = window.table.convertColumnIndexToView(
                    window.model.indexOf(Columns.NAME));
                check(nameCol >= 0, "Sloupec Název není zobrazen");
                window.sortBy(Columns.NAME);
                check(window.sortColumn == Columns.NAME && window.sortAscending && window.tree.isSorted(),
                    "Řazení v okně se nezapnulo");
                check(String.valueOf(window.table.getColumnModel().getColumn(nameCol).getHeaderValue()).endsWith("▲"),
                    "Hlavička bez šipky řazení");
                window.sortBy(Columns.NAME);
                check(!window.sortAscending, "Druhé kliknutí nepřepnulo na sestupné řazení");
                window.sortBy(Columns.NAME);
                check(window.sortColumn == null && !window.tree.isSorted(), "Třetí kliknutí nezrušilo řazení");

                // Přidání a odebrání sloupce za běhu; neznámý klíč se vynechá.
                int before = window.table.getColumnCount();
                var wanted = new ArrayList<String[]>();
                for (String k : Columns.DEFAULT_KEYS) wanted.add(new String[]{k, ""});
                wanted.add(new String[]{"deadline", "80"});
                wanted.add(new String[]{"custom:TEXT99", ""});
                window.applyColumns(wanted);
                check(window.table.getColumnCount() == before + 1, "Přidání sloupce Termín se neprojevilo");
                // Hodnota sloupce Termín musí existovat.
                check(window.model.getValueAt(0, window.model.indexOf(window.columns.byKey("deadline"))) != null,
                    "Sloupec Termín nevrací hodnotu");
                wanted.remove(wanted.size() - 1);
                wanted.remove(wanted.size() - 1);
                window.applyColumns(wanted);
                check(window.table.getColumnCount() == before, "Návrat na výchozí sloupce se neprojevil");
                window.table.setRowSelectionInterval(0, 0);

                // Záložka Podrobnosti pro vybraný řádek.
                window.details.tabs().setSelectedIndex(0);
                window.validate();

                // Přepnutí na tmavé a světlé téma a návrat na původní.
                int lightRow = Theme.ROW;
                boolean light = Theme.DARK;
                float lightScale = Theme.SCALE;
                Theme.init(true, lightScale + 0.3f);
                check(Theme.DARK && Theme.ROW > lightRow
                    && !Theme.BG.equals(java.awt.Color.WHITE)
                    && Theme.HTML_BODY.contains(Theme.INK_HEX),
                    "Tmavé téma se nenastavilo");
                Theme.init(false, 1f);
                check(!Theme.DARK && Theme.BG.equals(java.awt.Color.WHITE),
                    "Světlé téma se nenastavilo");
                Theme.init(light, lightScale);
                check(Theme.ROW == lightRow && Theme.DARK == light,
                    "Návrat na původní téma selhal");

                BufferedImage img = window.renderImage();
                check(img.getWidth() > 100 && img.getHeight() > Theme.HEADER,
                    "Prázdný obrázek");
                ImageIO.write(img, "png", png.toFile());

                // Obrázek ve dvojnásobném rozlišení a stránkování tisku.
                BufferedImage big = window.renderImage(2.0);
                check(big.getWidth() >= img.getWidth() * 2 - 2 && big.getHeight() >= img.getHeight() * 2 - 2,
                    "Obrázek 2× nemá dvojnásobné rozměry");
                var layout = new PrintLayout(big, 2.0, window.tree.visible().size(), true, "test");
                int pages = layout.pageCount(770, 520);
                check(pages >= 1, "Stránkování nedalo žádnou stránku");
                var fit = new PrintLayout(big, 2.0, window.tree.visible().size(), false, "test");
                check(fit.pageCount(770, 520) >= pages, "Měřítko 1:1 má méně stránek než přizpůsobení");
                var huge = new PrintLayout(big, 2.0, 5000, true, "test");
                check(huge.pageCount(770, 520) > 1, "5000 řádků se vešlo na jednu stránku");
                BufferedImage page = layout.renderPage(0, 770, 520, 72);
                check(page.getWidth() == 770 && page.getHeight() == 520, "Stránka má špatné rozměry");

                // Export PDF musí mít hlavičku, patičku i strukturu stránek.
                Path pdf = java.nio.file.Files.createTempFile("m3k-print-", ".pdf");
                try {
                    int written = window.exports.writePdf(pdf, true, 0);
                    var bytes = java.nio.file.Files.readAllBytes(pdf);
                    check(written >= 1 && bytes.length > 1000, "PDF je prázdné");
                    String head = new String(bytes, 0, 8, java.nio.charset.StandardCharsets.ISO_8859_1);
                    String tail = new String(bytes, bytes.length - 6, 6, java.nio.charset.StandardCharsets.ISO_8859_1);
                    check(head.startsWith("%PDF-1.4") && tail.contains("%%EOF"), "PDF nemá hlavičku/patičku");
                    String doc = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
                    check(doc.contains("/Count " + written + " ") && doc.contains("/Type /Page ")
                        && doc.contains("startxref"), "PDF nemá strukturu stránek");
                    Path copy = png.resolveSibling(stripExt(png.getFileName().toString()) + ".pdf");
                    java.nio.file.Files.copy(pdf, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    java.nio.file.Files.deleteIfExists(pdf);
                }

                // Excel (XLSX) – sešit je ZIP, jehož XML díly musí jít načíst; list má hodnoty úkolů.
                Path xlsx = png.resolveSibling(stripExt(png.getFileName().toString()) + ".xlsx");
                int exported = window.exports.writeXlsx(xlsx);
                check(exported == window.tree.visible().size(), "XLSX nezapsal všechny řádky úkolů");
                java.util.Set<String> parts = new java.util.HashSet<>();
                String sheet = "";
                try (var zip = new java.util.zip.ZipFile(xlsx.toFile())) {
                    for (var e = zip.entries(); e.hasMoreElements();) {
                        var entry = e.nextElement();
                        parts.add(entry.getName());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels")) {
                            var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            dbf.setNamespaceAware(true);
                            dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data));
                        }
                        if (entry.getName().equals("xl/worksheets/sheet1.xml"))
                            sheet = new String(data, java.nio.charset.StandardCharsets.UTF_8);
                    }
                }
                check(parts.contains("[Content_Types].xml") && parts.contains("xl/workbook.xml")
                    && parts.contains("xl/styles.xml") && parts.contains("xl/worksheets/sheet5.xml"),
                    "XLSX nemá všechny díly: " + parts);
                check(sheet.contains("<sheetData>") && sheet.contains("inlineStr") && sheet.contains("autoFilter"),
                    "List Úkoly nemá očekávaný obsah");
                check(XlsxWriter.colName(1).equals("A")
                    && XlsxWriter.colName(26).equals("Z")
                    && XlsxWriter.colName(27).equals("AA")
                    && XlsxWriter.colName(28).equals("AB"), "Špatné označení sloupce");

                // Kopírování výběru musí vrátit hlavičku i řádky v TSV formátu.
                window.table.setRowSelectionInterval(0, Math.min(2, window.tree.visible().size() - 1));
                String[] lines = window.selectionAsText().split("\\R");
                check(lines.length == Math.min(3, window.tree.visible().size()) + 1,
                    "Kopírování nevrátilo hlavičku a vybrané řádky: " + lines.length);
                check(lines[0].contains("\t") && lines[1].contains("\t"), "Kopírovaný text není oddělený tabulátory");
                window.table.clearSelection();

                // Šířky sloupců se při otevření dopočítaly podle obsahu.
                window.table.setRowSelectionInterval(0, 0);
                int nameViewCol = window.table.convertColumnIndexToView(window.model.indexOf(
                    Columns.NAME));
                check(window.table.getColumnModel().getColumn(nameViewCol).getPreferredWidth() >= 80,
                    "Sloupec Název se po otevření nepřizpůsobil obsahu");

                // Filtry podle data nesmí zobrazit víc řádků než bez filtru.
                for (var f : new TaskTree.Filter[] {
                        TaskTree.Filter.THIS_WEEK,
                        TaskTree.Filter.NEXT_3_WEEKS }) {
                    window.filterBox.setSelectedItem(f);
                    check(window.tree.visible().size() <= rows, "Filtr " + f + " zobrazil víc řádků než bez filtru");
                }
                window.filterBox.setSelectedItem(TaskTree.Filter.ALL);
                check(window.tree.visible().size() == rows, "Zrušení filtru podle data nevrátilo seznam");

                // Kontrola kvality: každý nález musí mít smysluplný počet a závažnost.
                List<ScheduleCheck.Finding> findings = ScheduleCheck.run(mppFile);
                check(findings.size() >= 10, "Kontrola kvality vrátila málo pravidel: " + findings.size());
                for (ScheduleCheck.Finding f : findings) {
                    check(f.count() >= 0 && f.count() <= f.total(), "Nález " + f.rule() + " má nesmyslný počet");
                    check(f.count() == f.tasks().size(), "Nález " + f.rule() + " nesedí se seznamem úkolů");
                    check(f.count() == 0 ? f.level() == ScheduleCheck.Level.OK : f.level() != ScheduleCheck.Level.OK,
                        "Nález " + f.rule() + " má špatnou závažnost");
                }
                check(!ScheduleCheck.summary(findings).isBlank(), "Shrnutí kontroly je prázdné");

                // Porovnání verzí: kontrola proti sobě samému nesmí hlásit žádnou změnu,
                // a změna úkolu se musí najít.
                var re = ProjectLoader.load(mpp, null);
                var cmp = ScheduleDiff.compare(re, mppFile);
                for (var r : cmp) check(r.kind() == ScheduleDiff.Kind.SAME,
                    "Porovnání téhož souboru hlásí změnu: " + r.name() + " " + r.changesText());
                Task victim = null;
                for (var t : re.getTasks())
                    if (t != null && t.getName() != null && t.getStart() != null && t.getFinish() != null
                        && !t.getSummary()) { victim = t; break; }
                if (victim != null) {
                    victim.setStart(victim.getStart().minusDays(7));
                    victim.setFinish(victim.getFinish().minusDays(7));
                    int changed = 0;
                    for (var r : ScheduleDiff.compare(re, mppFile)) {
                        if (r.kind() == ScheduleDiff.Kind.CHANGED) {
                            changed++;
                            check(r.startShift() == 7 && r.finishShift() == 7,
                                "Porovnání spočítalo špatný posun: " + r.startShift());
                        }
                    }
                    check(changed == 1, "Porovnání nenašlo právě jednu změnu: " + changed);
                }

                // Barvení sloupcem: každá hodnota v legendě má vlastní barvu
                // a legenda má omezenou délku.
                var barCol = window.columns.byKey("kind");
                check(barCol != null, "Chybí sloupec Druh úkolu");
                var barColors = BarColors.of(barCol, window.columns,
                    window.tree.all());
                check(!barColors.isEmpty(), "Obarvení podle druhu úkolu nenašlo žádnou hodnotu");
                check(barColors.legend().size() <= 13,
                    "Legenda je příliš dlouhá: " + barColors.legend().size());
                java.util.Set<java.awt.Color> palette = new java.util.HashSet<>();
                for (var leg : barColors.legend()) {
                    check(!leg.getKey().isBlank(), "Prázdný popisek v legendě");
                    check(palette.add(leg.getValue()),
                        "Dvě hodnoty v legendě mají stejnou barvu: " + leg.getKey());
                }
                for (var r : window.tree.visible()) {
                    var c = barColors.color(r);
                    if (r.isSummary()) check(c == null, "Souhrnný úkol se obarvil podle pole");
                    else if (!barColors.value(r).isBlank()) {
                        check(c != null, "Úkol s vyplněnou hodnotou nedostal barvu: " + r.task.getName());
                        check(!BarColors.lighter(c).equals(c),
                            "Světlejší odstín se neliší od plné barvy");
                    }
                }
                int plainHeight = window.renderImage().getHeight();
                window.setBarColorColumn(barCol);
                check(window.gantt.getBarColors() != null, "Obarvení se nepropsalo do diagramu");
                check(window.renderImage().getHeight() > plainHeight, "Export nepřidal pruh s legendou");
                window.setBarColorColumn(null);
                check(window.gantt.getBarColors() == null, "Zrušení obarvení nevrátilo výchozí barvy");
                check(window.renderImage().getHeight() == plainHeight, "Po zrušení obarvení zůstal v exportu pruh navíc");

                // Uložený pohled se musí načíst zpět ve všech svých částech.
                var fields = new SavedView("test-pohled", "id:60,name:300",
                    TaskTree.Filter.MILESTONES.name(), "", 0, GanttPanel.Zoom.MONTHS.name());
                var restored = SavedView.deserialize(fields.serialize());
                check(restored != null && restored.name().equals("test-pohled")
                    && restored.filter().equals("MILESTONES") && restored.zoom().equals("MONTHS"),
                    "Uložený pohled se nenačetl zpět");
                window.applyView(restored);
                check(window.tree.getFilter() == TaskTree.Filter.MILESTONES,
                    "Pohled nenastavil filtr");
                // Návrat do výchozího stavu.
                window.filterBox.setSelectedItem(TaskTree.Filter.ALL);
                var defaults = new ArrayList<String[]>();
                for (String k : Columns.DEFAULT_KEYS) defaults.add(new String[]{k, ""});
                window.applyColumns(defaults);
                check(window.tree.visible().size() == rows, "Návrat k výchozímu pohledu nevrátil seznam");

                // Snímek celého okna.
                BufferedImage winImg = new BufferedImage(window.getWidth(), window.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
                var g2 = winImg.createGraphics();
                window.getRootPane().printAll(g2);
                g2.dispose();
                Path winPng = png.resolveSibling(stripExt(png.getFileName().toString()) + "-window.png");
                ImageIO.write(winImg, "png", winPng.toFile());

                // Měřítko Dny musí diagram rozšířit oproti Týdnům.
                window.gantt.setZoom(GanttPanel.Zoom.DAYS);
                check(Math.abs(window.gantt.getPxPerDay() - GanttPanel.Zoom.DAYS.pxPerDay) < 1e-9,
                    "Měřítko Dny nenastavilo 42 px/den");
                int daysWidth = window.gantt.getChart().getPreferredSize().width;
                window.gantt.setZoom(GanttPanel.Zoom.WEEKS);
                check(window.gantt.getChart().getPreferredSize().width < daysWidth,
                    "Měřítko Týdny nezúžilo diagram");
                // Vlastní přiblížení musí zrušit výběr pojmenovaného měřítka.
                window.gantt.zoomBy(0.5, -1);
                check(window.zoomBox.getSelectedIndex() == -1,
                    "Vlastní přiblížení nezrušilo výběr měřítka");

                // Záložky zdrojů a vytížení zdrojů.
                if (window.resources.table().getRowCount() > 0)
                    window.resources.table().setRowSelectionInterval(0, 0);
                window.tabs.setSelectedIndex(3);
                // Výpočet je na pozadí – počkat s kreslením, než čísla přijdou.
                window.usage.setPeriod(ResourceUsagePanel.Period.WEEKS);
                window.usage.waitForCompute();
                if (window.usage.table().getRowCount() > 0)
                    window.usage.table().setRowSelectionInterval(0, 0);
                window.validate();
                var bl = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
                var gb = bl.createGraphics();
                window.getRootPane().printAll(gb);
                gb.dispose();
                ImageIO.write(bl, "png", png.resolveSibling(stripExt(png.getFileName().toString()) + "-usage.png").toFile());

                // Časová osa se vykreslí do obrázku zadané šířky.
                window.timeline.rebuild();
                BufferedImage tl = window.timeline.renderImage(1200, 1.0);
                check(tl.getWidth() == 1200 && tl.getHeight() > 60,
                    "Časová osa má špatné rozměry");
                ImageIO.write(tl, "png", png.resolveSibling(stripExt(png.getFileName().toString())
                    + "-timeline.png").toFile());

                check(window.calendars.calendarList().getModel().getSize()
                    >= (mppFile.getCalendars().isEmpty() ? 0 : 1), "Seznam kalendářů je prázdný");
                if (window.calendars.calendarList().getModel().getSize() > 0)
                    check(window.calendars.current() != null, "Kalendář není vybrán");
                window.tabs.setSelectedIndex(4);
                window.validate();
                var cl = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
                gb = cl.createGraphics();
                window.getRootPane().printAll(gb);
                gb.dispose();
                ImageIO.write(cl, "png", png.resolveSibling(stripExt(png.getFileName().toString()) + "-calendar.png").toFile());
                window.tabs.setSelectedIndex(0);
                window.validate();

                // Licence: všechny texty musí jít načíst a první musí být
                // licence programu.
                var licenses = LicenseDialog.entries();
                check(licenses.size() >= 20, "Málo licenčních položek: " + licenses.size());
                check(licenses.get(0).resource().equals("LICENSE.txt")
                    && LicenseDialog.text("LICENSE.txt").contains("freeware")
                    && LicenseDialog.text("LICENSE.txt").contains("LGPL"), "Chybí licenční podmínky programu");
                for (var e : licenses)
                    check(LicenseDialog.text(e.resource()).length() > 50, "Prázdný licenční text: " + e.resource());
                // Text k OpenJDK musí uvádět sestavení, zdroj a nabídku zdrojových kódů.
                String jdk = LicenseDialog.text("OPENJDK-SOURCE.txt");
                check(jdk.contains("Temurin") && jdk.contains("adoptium/jdk21u")
                    && jdk.contains("GPLv2") && jdk.contains("@"),
                    "OPENJDK-SOURCE.txt neuvádí sestavení, zdrojáky nebo nabídku jejich poskytnutí");
                var dlg = new LicenseDialog(window);
                check(dlg.currentText().contains("ExampleSoft.example"), "Dialog Licence nezobrazil licenci programu");
                dlg.addNotify();
                dlg.validate();
                var dl = new BufferedImage(dlg.getWidth(), dlg.getHeight(), BufferedImage.TYPE_INT_RGB);
                var dg = dl.createGraphics();
                dlg.getContentPane().printAll(dg);
                dg.dispose();
                ImageIO.write(dl, "png", png.resolveSibling(stripExt(png.getFileName().toString()) + "-licenses.png").toFile());
                dlg.dispose();

                System.out.println("PASS: UI hledání, filtr, sbalení, navigace, vykreslení ("
                    + img.getWidth() + "×" + img.getHeight() + "), měřítko, licence ("
                    + licenses.size() + " položek) → " + png + ", " + winPng);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                window.dispose();
            }
        });
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

}
