package com.elvinex.d2r;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Exports the game's {@code files/save} to an external folder and imports
 * an export back before the next start.
 */
final class SaveTransfer implements FrontMenu.Saves {

	/** The import request in the private files dir: a one line text,
	 * the path of the export folder to import. */
	static final String REQUEST = "save-import.txt";

	private final Context context;
	private final File save;
	private final File exports;

	SaveTransfer(final Context context, final File save, final File exports) {
		this.context = context;
		this.save = save;
		this.exports = exports;
	}

	/**
	 * The transfer for a game: the exports go to
	 * "Download/&lt;dataFolder&gt;/saves" when {@link #allFilesAccess all
	 * files access} is granted and that folder is writable, else to
	 * "saves" in the app's external files dir.
	 */
	static SaveTransfer forGame(final Context context, final String dataFolder) {
		final File downloads = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dataFolder + "/saves");
		final File internal = context.getExternalFilesDir(null);
		// The public folder is used only with all files access and a folder that exists or can be
		// made, and that is writable.
		final boolean publicOk = allFilesAccess(context)
				&& (downloads.isDirectory() || downloads.mkdirs())
				&& downloads.canWrite();
		// With no external files dir, the Downloads folder is used even without that access.
		final File exports = publicOk || internal == null
				? downloads : new File(internal, "saves");
		return new SaveTransfer(context, new File(context.getFilesDir(), "save"), exports);
	}

	/**
	 * Whether the "All files access" right is granted.
	 */
	static boolean allFilesAccess(final Context context) {
		return Environment.isExternalStorageManager();
	}

	@Override
	public String where() {
		return exports.getAbsolutePath();
	}

	/**
	 * yyyyMMdd-HHmmss: sorting by the name equals sorting by the time.
	 */
	private static String stamp() {
		// Local time to the second; two exports in the same second get the same name.
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
	}

	/**
	 * {@code {files, bytes}} of a tree; a missing root is an empty tree.
	 */
	private static long[] count(final File root) {
		// A single file counts as 1 with its length; a missing path gives {0, 0}, since its length
		// is 0.
		if (!root.isDirectory())
			return new long[]{root.isFile() ? 1 : 0, root.length()};
		final long[] c = {0, 0};
		final File[] kids = root.listFiles();
		if (kids != null) for (final File kid : kids) {
			final long[] k = count(kid);
			c[0] += k[0];
			c[1] += k[1];
		}
		return c;
	}

	/**
	 * Copies a whole tree and checks each file's length.
	 */
	private static void copyTree(final File from, final File to) throws IOException {
		if (from.isDirectory()) {
			// An unreadable directory fails the copy rather than copying as empty.
			if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to);
			final File[] kids = from.listFiles();
			if (kids == null) throw new IOException("list " + from);
			for (final File kid : kids)
				copyTree(kid, new File(to, kid.getName()));
			return;
		}
		final byte[] buffer = new byte[1 << 16];
		try (InputStream in = new FileInputStream(from);
				OutputStream out = new FileOutputStream(to)) {
			for (int read; (read = in.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
			}
		}
		// Checked after both streams are closed, so the written length is final.
		if (to.length() != from.length()) throw new IOException("short copy " + to);
	}

	/**
	 * Best-effort delete for a file or a tree.
	 */
	static void deleteTree(final File path) {
		// Children go first because a directory is only deleted when empty; failures are ignored.
		final File[] kids = path.isDirectory() ? path.listFiles() : null;
		if (kids != null) for (final File kid : kids) deleteTree(kid);
		path.delete();
	}

	/**
	 * Exports {@code save} into a {@code <name>} folder under
	 * {@code exports} through a {@code .part} folder. Returns the name;
	 * throws when there is nothing to export or the writing fails.
	 */
	private static String exportTo(final File save, final File exports, final String name)
			throws IOException {
		// A save tree without a single file is refused.
		if (count(save)[0] == 0) throw new IOException("no save yet");
		if (!exports.isDirectory() && !exports.mkdirs())
			throw new IOException("cannot create " + exports);
		final File part = new File(exports, name + ".part");
		final File finish = new File(exports, name);
		// A .part left from an earlier failed attempt is cleared first.
		deleteTree(part);
		copyTree(save, part);
		// An existing export is never overwritten; a second export in the same second fails here
		// and its copy is removed.
		if (finish.exists() || !part.renameTo(finish)) {
			deleteTree(part);
			throw new IOException("rename " + finish);
		}
		final long[] stamps = count(finish);
		Log.i("dm", "[saves] exported " + save + " -> " + finish + " (" + stamps[0] + " files, " + stamps[1] + " bytes)");
		return name;
	}

	@Override
	public String export() {
		try {
			return exportTo(save, exports, stamp());
		} catch (final IOException e) {
			Log.e("dm", "[saves] export failed: " + e.getMessage());
			// The leading "!" marks a failure for the caller.
			return "!" + e.getMessage();
		}
	}

	@Override
	public String[] list() {
		final File[] dirs = exports.listFiles();
		final List<String> out = new ArrayList<>();
		if (dirs != null) {
			// Newest first by name; unfinished "*.part" folders and empty
			// ones are skipped.
			Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
			for (final File dir : dirs) {
				if (!dir.isDirectory() || dir.getName().endsWith(".part")) continue;
				final long[] stamps = count(dir);
				// One entry per export: the name, the file count and the byte count, separated by
				// tabs.
				if (stamps[0] > 0) out.add(dir.getName() + "\t" + stamps[0] + "\t" + stamps[1]);
			}
		}
		return out.toArray(new String[0]);
	}

	@Override
	public String requestImport(final String name) {
		final File dir = new File(exports, name);
		// Returns a message on failure and null once the request is written.
		if (!dir.isDirectory() || count(dir)[0] == 0) return "not found: " + dir;
		try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), REQUEST))) {
			out.write(dir.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return e.getMessage();
		}
		Log.i("dm", "[saves] import of " + dir + " requested for the next start");
		return null;
	}

	// ---- applying it, before the game ---------------------------------------

	/**
	 * Applies a pending import request: the current {@code save} is
	 * exported first as a backup, then the export is copied through a
	 * {@code .part} folder and renamed into place. Any failure keeps the
	 * current save.
	 *
	 * @return a one-line status ("!" first on a failure), or {@code null}
	 *         when nothing was asked.
	 */
	String applyPending() {
		final File request = new File(context.getFilesDir(), REQUEST);
		if (!request.isFile()) return null;
		String source = "";
		try {
			source = new String(Files.readAllBytes(request.toPath()),
					StandardCharsets.UTF_8).trim();
		} catch (final IOException ignored) {
		}
		// The request is consumed either way: a failed one must not loop on every start.
		request.delete();

		final File from = new File(source);
		final File next = new File(save.getParentFile(), "save.import.part");
		final File previous = new File(save.getParentFile(), "save.before-import");
		try {
			if (!from.isDirectory() || count(from)[0] == 0)
				throw new IOException("the export is gone: " + source);
			String backup = null;
			if (count(save)[0] > 0) {
				// The current save is backed up first, as a separate export.
				backup = exportTo(save, this.exports, stamp() + "-before-import");
			}
			// The copy completes into save.import.part before the current save is touched.
			deleteTree(next);
			copyTree(from, next);
			deleteTree(previous);
			// A missing save is not an error; there is just nothing to move aside.
			if (save.exists() && !save.renameTo(previous))
				throw new IOException("rename " + save);
			// If the new tree cannot be moved in, the moved-aside save is moved back.
			if (!next.renameTo(save)) {
				previous.renameTo(save);
				throw new IOException("rename " + next);
			}
			// The old tree is dropped only after the swap; the backup export still holds it.
			deleteTree(previous);
			Log.i("dm", "[saves] imported " + from + " -> " + save
					+ (backup == null ? "" : " (the previous saves: " + backup + ")"));
			return Ui.t(context,
					"Сохранение импортировано: " + from.getName()
							+ (backup == null ? ""
							: "\nПрежнее: saves/" + backup),
					"Save imported: " + from.getName()
							+ (backup == null ? "" : "\nThe previous one: saves/" + backup));
		} catch (final IOException e) {
			// Only the partial copy is removed here; save.before-import is kept.
			deleteTree(next);
			Log.e("dm", "[saves] import of " + source
					+ " failed, the current saves are kept: " + e.getMessage());
			return "!" + Ui.t(context,
					"Импорт не удался, текущее сохранение не тронуто: ",
					"The import failed, the current save is kept: ") + e.getMessage();
		}
	}
}
