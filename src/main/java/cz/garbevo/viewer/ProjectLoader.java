package cz.garbevo.viewer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.mpxj.MPXJException;
import org.mpxj.ProjectFile;
import org.mpxj.mpd.MPDFileReader;
import org.mpxj.mpp.MPPReader;
import org.mpxj.mpx.MPXReader;
import org.mpxj.mspdi.MSPDIReader;

/**
 * Načítání projektů MS Project ve formátech MPP, MPT, MPX, XML (MSPDI) a MPD.
 *
 * <p>Před předáním souboru knihovně MPXJ se kontroluje přípona, velikost
 * a signatura obsahu; nesouhlas se neotevře.</p>
 */
public final class ProjectLoader {

    /** Chyba, kterou jde řešit zadáním hesla. */
    public static final class PasswordRequiredException extends Exception {
        private static final long serialVersionUID = 1L;
        PasswordRequiredException() {
            super("Soubor je chráněn heslem.");
        }
    }

    /** Podporované přípony souborů. */
    public static final String[] EXTENSIONS = {"mpp", "mpt", "mpx", "xml", "mpd", "mdb"};

    /** Horní mez velikosti souboru (1 GB). */
    public static final long MAX_FILE_BYTES = 1024L * 1024 * 1024;

    /** Hlavička kontejnerů OLE2 / Compound File ({@code .mpp}, {@code .mpt}). */
    private static final byte[] OLE2 = {
        (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1
    };

    /**
     * Text expected at byte offset 4 of Jet and ACE database files; see signatureMatches.
     */
    private static final byte[] JET = "Standard Jet DB".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ACE = "Standard ACE DB".getBytes(StandardCharsets.US_ASCII);

    private ProjectLoader() {
    }

    static {
        // Omezení pro XML se nastaví ještě před prvním čtením souboru.
        hardenXml();
    }

    /**
     * Nastaví systémové vlastnosti JAXP, které zakazují přístup k externím DTD,
     * schématům a stylům a omezují rozsah entit a dokumentu. Hodnoty, které už
     * jsou nastavené, se nemění.
     */
    static void hardenXml() {
        // Called from the static initializer, so these limits exist before any load call creates
        // an XML parser.
        setIfAbsent("javax.xml.accessExternalDTD", "");
        setIfAbsent("javax.xml.accessExternalSchema", "");
        setIfAbsent("javax.xml.accessExternalStylesheet", "");
        setIfAbsent("jdk.xml.entityExpansionLimit", "1000");
        setIfAbsent("jdk.xml.totalEntitySizeLimit", "200000");
        setIfAbsent("jdk.xml.maxGeneralEntitySizeLimit", "20000");
        setIfAbsent("jdk.xml.maxParameterEntitySizeLimit", "20000");
        setIfAbsent("jdk.xml.elementAttributeLimit", "1000");
        setIfAbsent("jdk.xml.maxElementDepth", "10000");
        setIfAbsent("jdk.xml.maxXMLNameLimit", "5000");
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Rozpoznané formáty – každý se čte vlastní čtečkou. */
    public enum Kind {
        MPP, XML, MPX, MPD
    }

    /** {@code true}, pokud jde o soubor {@code .mpp}/{@code .mpt} – jen u něj se uplatní heslo. */
    public static boolean isMpp(Path path) {
        return kindByExtension(path) == Kind.MPP;
    }

    /** Formát podle přípony, nebo {@code null}, pokud nepodporovaná. {@code .mpt} je MPP, {@code .mdb} je MPD. */
    public static Kind kindByExtension(Path path) {
        // Lower-cased with Locale.ROOT, so FILE.MPP matches under any default locale. A root path
        // (no file name) or a name without a dot gives an empty extension and so null. Only the
        // last extension counts, e.g. plan.backup.xml is XML.
        String n = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1);
        return switch (ext) {
            case "mpp", "mpt" -> Kind.MPP;
            case "mdb" -> Kind.MPD;   // má vlastní Jet signaturu – viz signatureMatches
            case "xml" -> Kind.XML;
            case "mpx" -> Kind.MPX;
            case "mpd" -> Kind.MPD;
            default -> null;
        };
    }

    /**
     * Jsou první bajty souboru tím, co přípona slibuje?
     */
    static boolean signatureMatches(Kind kind, byte[] h) {
        return switch (kind) {
            case MPP -> startsWith(h, 0, OLE2);
            case XML -> {
                // UTF-8 BOM se přeskočí; UTF-16 BOM následovaný '<' stačí.
                // Jinak musí po bílých znacích následovat '<'.
                int i = 0;
                // Skips a three-byte UTF-8 BOM so that the whitespace and '<' test below starts
                // after it.
                if (h.length >= 3 && (h[0] & 0xFF) == 0xEF && (h[1] & 0xFF) == 0xBB
                        && (h[2] & 0xFF) == 0xBF) {
                    i = 3;
                }
                // With a UTF-16 BOM the '<' sits at index 2 in little-endian order and at index 3
                // in big-endian order.
                if (h.length >= 4
                        && (((h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xFE && h[2] == 0x3C)
                        || ((h[0] & 0xFF) == 0xFE && (h[1] & 0xFF) == 0xFF && h[3] == 0x3C))) {
                    yield true;
                }
                // Only whitespace inside the 64 header bytes is skipped. A file whose first '<'
                // comes later, or an empty header, does not match.
                while (i < h.length && (h[i] == 0x20 || h[i] == 0x09 || h[i] == 0x0D
                        || h[i] == 0x0A)) {
                    i++;
                }
                yield i < h.length && h[i] == 0x3C;
            }
            case MPX -> startsWith(h, 0, "MPX".getBytes(StandardCharsets.US_ASCII));
            // Jet and ACE databases both carry their text at offset 4, so .mpd and .mdb share this
            // check.
            case MPD -> startsWith(h, 4, JET) || startsWith(h, 4, ACE);
        };
    }

    private static boolean startsWith(byte[] h, int offset, byte[] sig) {
        // A header shorter than offset plus signature fails to match instead of throwing.
        if (h.length < offset + sig.length) {
            return false;
        }
        return Arrays.equals(
                Arrays.copyOfRange(h, offset, offset + sig.length), sig);
    }

    private static byte[] head(Path path) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path.toFile()))) {
            // Every signature fits in the first 64 bytes. A shorter file yields a shorter array,
            // so the checks see its real length.
            byte[] h = new byte[64];
            int n = in.readNBytes(h, 0, h.length);
            return Arrays.copyOf(h, Math.max(0, n));
        }
    }

    /** Načte projekt ze souboru. U nešifrovaného souboru předejte {@code password} = {@code null}. */
    public static ProjectFile load(Path path, String password) throws Exception {
        // Checks run from cheapest to most expensive: existence, extension, size, then content
        // signature. Only a file that passes all of them reaches a reader.
        if (!Files.isRegularFile(path)) {
            throw new IOException("Soubor neexistuje: " + path);
        }
        Kind kind = kindByExtension(path);
        if (kind == null) {
            throw new MPXJException(Str.t("Nepodporovaná přípona. Podporovány jsou soubory "
                    + "MPP, MPT, MPX, XML (MSPDI) a MPD."));
        }
        long size = Files.size(path);
        if (size == 0) {
            throw new MPXJException("Soubor je prázdný.");
        }
        if (size > MAX_FILE_BYTES) {
            // Size in whole megabytes, e.g. 1.5 GB shows as 1536 MB.
            throw new MPXJException("Soubor je příliš velký (" + size / (1024 * 1024)
                    + " MB); limit je 1024 MB.");
        }
        // Přípona sama nestačí: obsah musí odpovídat formátu, než se předá čtečce.
        if (!signatureMatches(kind, head(path))) {
            throw new MPXJException("Obsah souboru neodpovídá příponě (" + kind
                    + ") – soubor je poškozený, přejmenovaný, nebo jde o jiný formát.");
        }
        return switch (kind) {
            case MPP -> {
                MPPReader reader = new MPPReader();
                reader.setReadPresentationData(false); // nepotřebujeme grafická nastavení
                // The password is set only when given; null means reading without one.
                if (password != null) {
                    reader.setReadPassword(password);
                }
                try {
                    yield reader.read(path.toFile());
                } catch (MPXJException e) {
                    // A failure whose message chain mentions a password becomes
                    // PasswordRequiredException, so the caller can ask for one and retry. Other
                    // errors propagate unchanged.
                    if (isPasswordProblem(e)) {
                        throw new PasswordRequiredException();
                    }
                    throw e;
                }
            }
            case XML -> {
                MSPDIReader reader = new MSPDIReader();
                try (InputStream in = new BufferedInputStream(new FileInputStream(path.toFile()), 65536)) {
                    ProjectFile file = reader.read(in);
                    // A null result means the XML was parsed but holds no MSPDI project.
                    if (file == null) {
                        throw new MPXJException("Soubor XML není projekt Microsoft Project (MSPDI).");
                    }
                    yield file;
                }
            }
            case MPX -> loadMpx(path);
            case MPD -> {
                // Nejdřív jeden projekt; když to selže, vezme se první ze všech projektů v databázi.
                MPDFileReader reader = new MPDFileReader();
                try {
                    // If reading a single project fails, the first project from readAll is used.
                    // If there is none, the original error is rethrown.
                    yield reader.read(path.toFile());
                } catch (MPXJException e) {
                    List<ProjectFile> all = reader.readAll(path.toFile());
                    if (all != null && !all.isEmpty()) {
                        yield all.get(0);
                    }
                    throw e;
                }
            }
        };
    }

    // ----- MPX: postupné zkoušení jazyků ---------------------------------------

    private static ProjectFile loadMpx(Path path) throws Exception {
        MPXJException firstFailure = null;
        // Each locale gets a new reader, English first. The first locale that reads without
        // MPXJException wins, and other exceptions propagate at once.
        String[] locales = {"en", "de", "fr", "it", "pt", "sv", "zh", "es", "ru"};
        for (String tag : locales) {
            Locale locale = Locale.forLanguageTag(tag);
            MPXReader reader = new MPXReader();
            reader.setLocale(locale);
            try {
                return reader.read(path.toFile());
            } catch (MPXJException e) {
                // Jazyk nesedí – zkusí se další; hlásí se první chyba.
                if (firstFailure == null) {
                    firstFailure = e;
                }
            }
        }
        // When every locale fails, the error from English is thrown, since it was recorded first.
        // It is never null because the locale array is not empty.
        throw firstFailure;
    }

    // ----- rozpoznávání důvodů chyby -------------------------------------------

    /** {@code true}, když některá zpráva v řetězu výjimek zmiňuje heslo. */
    private static boolean isPasswordProblem(Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            String msg = cur.getMessage();
            // Case-insensitive match over the messages of the whole cause chain.
            if (msg != null && msg.toLowerCase(Locale.ROOT).contains("password")) {
                return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    /** Nejhlubší příčina v řetězu výjimek. */
    public static Throwable rootCause(Throwable t) {
        Throwable cur = t;
        // Stops at a cause that refers to itself. t must not be null.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }
}
