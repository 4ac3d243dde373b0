package cz.garbevo.viewer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Zachytí neošetřené výjimky, zapíše je do logu a ukáže uživateli dialog.
 *  <p>Obsluhuje výjimky z vláken i z fronty událostí AWT
 *  ({@code sun.awt.exception.handler}); opakovaný dialog pro stejný typ chyby
 *  se na krátkou dobu potlačí. */
public final class ErrorLog implements Thread.UncaughtExceptionHandler
{
	/**
	 * 512 KiB (524288 bytes). The size is checked before appending, so the file can exceed the
	 * limit by one report before it is rotated.
	 */
	private static final long MAX_LOG_BYTES = 512 * 1024;
	/**
	 * The same exception class shows a dialog at most once per 5 seconds.
	 */
	private static final long DIALOG_INTERVAL_MS = 5_000;

	private static volatile long lastDialog;
	private static volatile String lastKey = "";

	private ErrorLog()
	{
	}

	/** Nastaví obsluhu pro všechna vlákna i pro frontu událostí AWT. */
	public static void install()
	{
		Thread.setDefaultUncaughtExceptionHandler(new ErrorLog());
		// výjimky z fronty událostí AWT se předají do handle(Throwable)
		System.setProperty("sun.awt.exception.handler", ErrorLog.class.getName());
	}

	/** Kam se to zapisuje (ukáže se uživateli v dialogu). */
	public static Path logFile()
	{
		try
		{
			// LOCALAPPDATA is used when set. Otherwise a hidden directory under the user's home is
			// used.
			String base = System.getenv("LOCALAPPDATA");
			Path dir = (base == null || base.isBlank())
				? Path.of(System.getProperty("user.home"), ".m3kprojectview")
				: Path.of(base, "M3K Project View");
			Files.createDirectories(dir);
			return dir.resolve("error.log");
		}
		catch (RuntimeException | IOException e)
		{
			// Null means no log. write then does nothing, and the dialog omits the path.
			return null;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t)
	{
		handle(thread == null ? "?" : thread.getName(), t);
	}

	/** Metoda, kterou si vyhledává sám Swing — jméno i tvar jsou dané zvenku. */
	public void handle(Throwable t)
	{
		handle("AWT-EventQueue", t);
	}

	public static void handle(String thread, Throwable t)
	{
		if (t == null)
			return;
		String report = describe(thread, t);
		// The log and stderr are written before throttling, so every exception is recorded even
		// when its dialog is suppressed.
		write(report);
		System.err.print(report);

		// Stejný typ chyby ukáže dialog nejvýš jednou za interval; nedostatek paměti vždy.
		boolean oom = isOutOfMemory(t);
		String key = t.getClass().getName();
		long now = System.currentTimeMillis();
		// Out-of-memory errors always show a dialog, whatever the interval.
		if (!oom && key.equals(lastKey) && now - lastDialog < DIALOG_INTERVAL_MS)
			return;
		lastKey = key;
		lastDialog = now;

		Runnable show = () ->
		{
			try
			{
				Path log = logFile();
				String message = oom
					? Str.t("Došla paměť. Zavřete jiná okna nebo otevřete menší soubor; pro velmi velké projekty pomůže sbalit osnovu nebo zmenšit měřítko.")
					: Str.t("V programu nastala neočekávaná chyba. Program běží dál, ale zkontrolujte poslední akci.");
				Throwable root = ProjectLoader.rootCause(t);
				javax.swing.JOptionPane.showMessageDialog(null,
					message + "\n\n"
					+ root.getClass().getSimpleName()
					+ (root.getMessage() == null ? "" : ": " + shorten(root.getMessage()))
					+ (log == null ? "" : "\n" + Str.t("Podrobnosti: ") + log),
					"M3K Project View", javax.swing.JOptionPane.ERROR_MESSAGE);
			}
			catch (Throwable ignored)
			{
				// ztráta hlásky je lepší než hlášení chyby při hlášení chyby
			}
		};
		// The dialog must run on the event dispatch thread. From other threads it is queued
		// instead.
		if (javax.swing.SwingUtilities.isEventDispatchThread())
			show.run();
		else
			javax.swing.SwingUtilities.invokeLater(show);
	}

	/** Hledá OutOfMemoryError v řetězu příčin, nejvýš 20 úrovní hluboko. */
	public static boolean isOutOfMemory(Throwable t)
	{
		int i = 0;
		// The 20-level limit also stops the loop on a cause chain that loops back on itself.
		for (Throwable e = t; e != null && i++ < 20; e = e.getCause())
		{
			if (e instanceof OutOfMemoryError)
				return true;
		}
		return false;
	}

	static String describe(String thread, Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
			+ "  M3K Project View " + MainWindow.VERSION
			+ "  Java " + System.getProperty("java.version")
			+ "  vlákno: " + thread);
		t.printStackTrace(pw);
		pw.println();
		pw.flush();
		return sw.toString();
	}

	/**
	 * Synchronized so reports from several threads do not interleave rotation and appending.
	 */
	static synchronized void write(String report)
	{
		Path file = logFile();
		if (file == null)
			return;
		try
		{
			if (Files.exists(file) && Files.size(file) > MAX_LOG_BYTES)
				Files.move(file, file.resolveSibling("error.log.old"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Files.writeString(file, report, java.nio.charset.StandardCharsets.UTF_8,
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		}
		catch (IOException | RuntimeException ignored)
		{
			// chyba při zápisu logu se ignoruje
		}
	}

	/** Krátký řádek a dost — kompletní záznam leží v souboru. */
	private static String shorten(String s)
	{
		String one = s.replace('\r', ' ').replace('\n', ' ');
		// For example, a 500-character message becomes its first 297 characters plus an ellipsis.
		// Line breaks are turned into spaces first.
		return one.length() > 300 ? one.substring(0, 297) + "…" : one;
	}
}
