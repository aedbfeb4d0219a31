/*
 * Shows a dialog of installed Vulkan driver packages and installs new ones, either from a zip the
 * user picks or from release assets listed by a GitHub-backed source list. show() builds the
 * dialog and fill() renders one row per package. A file pick parks this instance in the static
 * weak slot `waiting`; the activity hands the result to picked(), and installUri() copies the zip
 * on a worker thread before install() unpacks, validates and renames it into place. The download
 * path runs load() → cached() → get() → connect() on a worker thread, render() builds the asset
 * buttons, and download() streams through fetch() with SHA-256 before calling the same install().
 * Every install attempt ends in done() on the UI thread, which refreshes both lists through `list`
 * and `dlRefresh` and sets `dirty`, so `changed` runs once when the main dialog closes.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog that installs Vulkan driver packages: from a zip on the device, or
 * downloaded from the GitHub releases named in a source list. Installed
 * packages live as directories under the drivers directory and are picked in
 * the settings' driver list; deleted ones are remembered in the
 * {@code driver_removed} preference set.
 */
final class DriverManager {
	/** requestCode of the zip file picker. */
	static final int REQ_ZIP = 4712;

	/** Archives bigger than this are refused. */
	static final int MAX_ZIP = 256 << 20;

	/** Cached lists are fetched again after this long. */
	static final long CACHE_MS = 6L * 60 * 60 * 1000;

	/**
	 * Source of preferences, breadcrumb logging, immersive mode, the sources URL and the import
	 * directory used throughout.
	 */
	private final GearHost host;
	private final VkDrivers vk;
	private final Activity activity;
	/** Runs after anything installed/deleted, so the selection list can refresh. */
	private final Runnable changed;

	/**
	 * Container for the installed-package rows. It stays null until show() builds it, so fill()
	 * does nothing on a manager created by picked().
	 */
	private LinearLayout list;
	/**
	 * Non-null only while the download dialog is open. It re-renders that dialog's buttons so
	 * their "installed" markers follow installs and deletes, and its dismiss listener clears it.
	 */
	private Runnable dlRefresh;
	/** Something was installed or deleted: run {@code changed} once on dismiss. */
	private boolean dirty;

	/**
	 * The manager instance waiting for a file-picked zip. Held weakly so the
	 * pending slot never keeps a manager and its activity alive.
	 */
	private static WeakReference<DriverManager> waiting = new WeakReference<>(null);

	/**
	 * onChanged may be null; picked() passes null for the fresh instance it creates, and the
	 * dismiss listener checks for that.
	 */
	DriverManager(VkDrivers drivers, Runnable onChanged) {
		vk = drivers;
		host = drivers.host;
		activity = drivers.host.activity();
		changed = onChanged;
	}

	private File dir() {
		return vk.dir();
	}

	private String userAgent() {
		// Spaces become hyphens, so a data directory named "My Game" gives
		// "My-Game-driver-manager".
		return host.dataDirName().replace(' ', '-') + "-driver-manager";
	}

	private File cacheDir() {
		// Created on every call. The mkdirs result is ignored, so an existing directory is fine.
		File c = new File(dir(), ".cache");
		c.mkdirs();
		return c;
	}

	// ---- small ui helpers ----

	private String localize(String ru, String en) {
		return Ui.t(activity, ru, en);
	}

	private LinearLayout vbox() {
		LinearLayout b = new LinearLayout(activity);
		b.setOrientation(LinearLayout.VERTICAL);
		return b;
	}

	private TextView text(LinearLayout box, String s) {
		TextView v = new TextView(activity);
		v.setText(s);
		box.addView(v);
		return v;
	}

	private TextView heading(LinearLayout box, String s) {
		TextView v = text(box, s);
		v.setPadding(0, 24, 0, 4);
		v.setTypeface(null, android.graphics.Typeface.BOLD);
		return v;
	}

	private Button button(LinearLayout box, String s) {
		Button b = new Button(activity);
		b.setText(s);
		b.setAllCaps(false);
		box.addView(b);
		return b;
	}

	private static String formatMegabytes(long n) {
		// Binary megabytes with one decimal, formatted in Locale.ROOT so the separator is always a
		// dot: 1572864 bytes gives "1.5 MB".
		return String.format(Locale.ROOT, "%.1f MB", n / (1024.0 * 1024.0));
	}

	/** True once the activity is going away; dialogs must not be touched then. */
	private boolean gone() {
		return activity.isFinishing() || activity.isDestroyed();
	}

	String familyName(String f) {
		// Any id not listed, including a source's default "any", falls through to the localized
		// "any GPU" label.
		switch (f) {
			case "adreno": return "Adreno (Qualcomm)";
			case "mali": return "Mali (Arm)";
			case "xclipse": return "Xclipse (Samsung)";
			case "powervr": return "PowerVR (Imagination)";
			default: return localize("любой GPU", "any GPU");
		}
	}

	/** Names backed by the APK ({@code assets/drivers/<name>}), not deletable. */
	private Set<String> bundledNames() {
		Set<String> s = new HashSet<>();
		try {
			// The asset listing decides bundled status, so a package counts as bundled only while
			// a same-named entry exists under assets/drivers.
			String[] n = activity.getAssets().list("drivers");
			if (n != null) Collections.addAll(s, n);
		} catch (IOException ignored) {
			// no assets/drivers/ in this build
		}
		return s;
	}

	/** @return {kind, detail}: origin marker first, then bundled, then manifest, otherwise an import. */
	private String[] origin(String name, Set<String> bundled) {
		// Precedence is fixed: an origin marker in the package folder wins, then bundled assets,
		// then the manifest's "packages" names. A missing or malformed manifest falls through to
		// "import".
		String[] o = VkDrivers.readOrigin(new File(dir(), name));
		if (o != null) return o;
		if (bundled.contains(name)) return new String[]{"bundled", ""};
		try {
			JSONArray pk = new JSONObject(VkDrivers.readSmall(new File(dir(), "manifest.json")))
					.getJSONArray("packages");
			for (int i = 0; i < pk.length(); i++)
				if (name.equals(pk.getJSONObject(i).optString("name")))
					return new String[]{"download", "manifest"};
		} catch (Exception ignored) {
			// no manifest or unreadable one
		}
		return new String[]{"import", ""};
	}

	private String originText(String[] o) {
		// o[1] refines the text. "manifest" marks an automatic download. Any other non-empty
		// detail is appended; download() stores "repo tag", which yields "downloaded: owner/name
		// v2" for a repo owner/name with tag v2.
		switch (o[0]) {
			case "bundled": return localize("в составе APK", "bundled with the APK");
			case "download":
				return "manifest".equals(o[1])
						? localize("скачан автоматически", "downloaded automatically")
						: localize("скачан", "downloaded") + (!o[1].isEmpty() ? ": " + o[1] : "");
			case "file":
				return localize("из файла", "from a file") + (!o[1].isEmpty() ? " " + o[1] : "");
			default:
				return localize("импорт", "imported")
						+ (!o[1].isEmpty() ? localize(" из ", " from ") + o[1] : "");
		}
	}

	// ---- dialog ----

	void show() {
		// Builds the main dialog: a phone summary, the two install buttons and the package list,
		// all inside a ScrollView so long lists stay reachable.
		LinearLayout box = vbox();
		box.setPadding(48, 24, 48, 0);

		text(box, localize("Этот телефон: ", "This phone: ")
				+ familyName(VkDrivers.phoneFamily()) + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")\n" + VkDrivers.hardwareSummary() + "\n"
				+ localize("Выбор драйвера — в списке «Драйвер Vulkan» в настройках, действует "
						+ "со следующего запуска. Драйверы не для Adreno — экспериментальные; "
						+ "если игра с драйвером дважды не дойдёт до первого кадра, включится "
						+ "системный.",
				"Pick the driver in the settings' \"Vulkan driver\" list; it applies on the next "
						+ "launch. Drivers for GPUs other than Adreno are experimental; if the "
						+ "game fails to reach its first frame twice with one, the system driver "
						+ "is used again."));

		Button file = button(box, localize(
				"Установить из файла (zip)…", "Install from file (zip)…"));
		Button dl = button(box, localize("Скачать…", "Download…"));
		// With no source URL there is nowhere to download from, so the button is hidden and
		// showDownloads() cannot be reached from here.
		if (host.driverSourcesUrl() == null) dl.setVisibility(View.GONE);

		heading(box, localize("Установленные пакеты", "Installed packages"));
		list = vbox();
		box.addView(list);
		// Rows are filled before the dialog exists, so they are present on the first show; later
		// installs and deletes call fill() again.
		fill();

		ScrollView sc = new ScrollView(activity);
		sc.addView(box);

		AlertDialog d = new AlertDialog.Builder(activity)
				.setTitle(localize("Драйверы Vulkan", "Vulkan drivers"))
				.setView(sc)
				.setNegativeButton(localize("Закрыть", "Close"), null)
				.create();
		// Restores immersive mode. It runs `changed` once however many installs and deletes
		// happened, and only if at least one did.
		d.setOnDismissListener(x -> {
			host.immersive();
			if (dirty && changed != null) changed.run();
		});
		file.setOnClickListener(v -> pickFile());
		dl.setOnClickListener(v -> showDownloads());
		d.show();
	}

	/**
	 * Rebuilds every row from scratch from vk.packages(). It is called from show(), delete() and
	 * done().
	 */
	private void fill() {
		if (list == null) return;
		list.removeAllViews();
		Set<String> bundled = bundledNames();
		// The "driver" preference names the selected package, which gets the "selected" marker.
		String cur = host.gamePrefs().getString("driver", null);
		String[] names = vk.packages();
		if (names.length == 0)
			text(list, localize(
					"Пакетов нет: работает системный драйвер.",
					"No packages: the system driver is used."));
		for (String n : names) {
			File d = new File(dir(), n);
			JSONObject m = vk.meta(n);
			String[] org = origin(n, bundled);
			String why = vk.problem(n);

			// First line is the label; the second joins details with " · ", e.g. "v1 · package 2 ·
			// Adreno (Qualcomm) · 12.3 MB · from a file x.zip". Missing metadata just drops the
			// version parts.
			StringBuilder sb = new StringBuilder(vk.label(n));
			if (n.equals(cur)) sb.append(localize(" — выбран", " — selected"));
			ArrayList<String> parts = new ArrayList<>();
			String ver = m != null ? m.optString("driverVersion", "") : "";
			String pv = m != null ? m.optString("packageVersion", "") : "";
			if (!ver.isEmpty()) parts.add(ver);
			if (!pv.isEmpty()) parts.add(localize("пакет ", "package ") + pv);
			parts.add(familyName(vk.family(n)));
			parts.add(formatMegabytes(VkDrivers.treeSize(d)));
			parts.add(originText(org));
			sb.append('\n').append(TextUtils.join(" · ", parts));
			String desc = m != null ? m.optString("description", "").trim() : "";
			if (!desc.isEmpty()) {
				sb.append('\n');
				// Longer descriptions are cut to 217 characters plus "...", so the shown text is
				// at most 220 characters.
				if (desc.length() > 220) desc = desc.substring(0, 217) + "...";
				sb.append(desc);
			}
			if (why != null)
				sb.append('\n').append(localize("Не запустится здесь: ", "Cannot run here: "))
						.append(vk.reasonText(why));
			TextView row = text(list, sb.toString());
			row.setPadding(0, 16, 0, 0);

			// Bundled packages come from APK assets, so they get no delete button; every other
			// origin can be deleted.
			if (!"bundled".equals(org[0])) {
				Button del = button(list, localize("Удалить ", "Delete ") + n);
				del.setOnClickListener(x -> confirmDelete(n, org));
			}
		}
	}

	private void confirmDelete(String n, String[] org) {
		String msg = localize("Удалить пакет ", "Delete the package ") + vk.label(n) + "?";
		// Imported packages reappear at next start while their source remains. An empty detail
		// falls back to the host's import directory.
		if ("import".equals(org[0]))
			msg += "\n\n" + localize(
					"Он снова появится при следующем запуске, пока лежит в ",
					"It comes back at the next start while it is in ")
					+ (org[1].isEmpty() ? String.valueOf(host.driverImportDir()) : org[1]) + ".";
		new AlertDialog.Builder(activity)
				.setMessage(msg)
				.setPositiveButton(localize("Удалить", "Delete"), (x, w) -> delete(n))
				.setNegativeButton(localize("Отмена", "Cancel"), null)
				.show();
	}

	private void delete(String n) {
		// Removes the folder, clears the selection if it named this package, and records the name
		// in driver_removed. The set is copied first because Android forbids modifying the one
		// getStringSet returns.
		VkDrivers.deleteDriverTree(new File(dir(), n));
		SharedPreferences p = host.gamePrefs();
		SharedPreferences.Editor e = p.edit();
		if (n.equals(p.getString("driver", null))) e.remove("driver");
		Set<String> rm = new HashSet<>(p.getStringSet("driver_removed", Collections.emptySet()));
		rm.add(n);
		e.putStringSet("driver_removed", rm).apply();
		host.crumb("driver manager: " + n + " deleted");
		dirty = true;
		// Both views are refreshed: the package list, and the download dialog's markers when it is
		// open.
		fill();
		if (dlRefresh != null) dlRefresh.run();
	}

	// ---- install from a file ----

	private void pickFile() {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
				"application/zip", "application/x-zip-compressed", "application/octet-stream"});
		// Set before launching the picker, so picked() can find the instance that asked when the
		// activity returns the result.
		waiting = new WeakReference<>(this);
		try {
			activity.startActivityForResult(i, host.driverZipRequest());
		} catch (ActivityNotFoundException e) {
			host.crumb("driver manager: no file picker");
			Toast.makeText(activity, GearText.s(activity, "folder_no_picker"),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by the activity with the picked zip (or null). Installs it on the
	 * instance that asked, or on a fresh one when that instance is gone or
	 * belongs to another host.
	 */
	static void picked(GearHost h, Uri u) {
		// The slot is cleared on every result, including a cancel, so a later result never reaches
		// a stale instance.
		DriverManager m = waiting.get();
		waiting = new WeakReference<>(null);
		if (u == null) {
			h.crumb("driver manager: file pick cancelled");
			return;
		}
		// With no live requester, or one tied to another host, a fresh manager without an
		// onChanged callback does the install. Its null `list` makes fill() a no-op, but done()
		// still shows the result dialog. If the host has no drivers, the zip is dropped.
		if (m == null || m.host != h) {
			if (h.drivers() == null) return;
			m = new DriverManager(h.drivers(), null);
		}
		m.installUri(u);
	}

	private String displayName(Uri u) {
		// Asks the provider for DISPLAY_NAME. The cursor is closed by try-with-resources, and a
		// null cursor, empty result or null column falls through.
		try (Cursor c = activity.getContentResolver().query(
				u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
		} catch (RuntimeException ignored) {
			// provider refused the query; fall back to the path
		}
		String s = u.getLastPathSegment();
		// Fallback keeps only the text after the last '/', e.g. a segment "primary:Download/x.zip"
		// gives "x.zip"; with no segment the name is "driver.zip".
		return s == null ? "driver.zip" : s.substring(s.lastIndexOf('/') + 1);
	}

	private void installUri(Uri u) {
		String name = displayName(u);
		host.crumb("driver manager: installing " + name + " from " + u);
		// Not cancellable, so the copy always runs to the end or to an error.
		final Progress pg = progress(localize("Установка ", "Installing ") + name, false);
		new Thread(() -> {
			// A fixed temp name inside the drivers directory; the finally block deletes it on
			// every outcome, install included.
			File tmp = new File(dir(), ".install.zip");
			Result r;
			try {
				dir().mkdirs();
				try (InputStream in = activity.getContentResolver().openInputStream(u);
				     OutputStream os = new FileOutputStream(tmp)) {
					if (in == null) throw new IOException("cannot open " + u);
					byte[] b = new byte[65536];
					long total = 0;
					for (int k; (k = in.read(b)) > 0; ) {
						os.write(b, 0, k);
						total += k;
						// Counts bytes as they arrive, so an oversized stream stops just past 256
						// MiB instead of filling storage first.
						if (total > MAX_ZIP)
							throw new IOException("larger than " + formatMegabytes(MAX_ZIP));
					}
				}
				r = install(tmp, name, "file", name);
			} catch (IOException e) {
				r = Result.fail(e.getMessage() == null ? e.toString() : e.getMessage());
			} finally {
				tmp.delete();
			}
			final Result res = r;
			// Views and dialogs may only be touched on the UI thread, so the result is handed back
			// there.
			activity.runOnUiThread(() -> {
				pg.dismiss();
				done(res, name);
			});
		}, "dm-driver-install").start();
	}

	/** Package folder name from an archive name: ".zip" dropped, only safe characters, at most 64. */
	static String folderName(String zip) {
		// "Turnip v24.1.zip" becomes "Turnip_v24.1". Leading dots and underscores are stripped, so
		// a package never starts with '.' like the .cache, .stage-* and temporary zip entries
		// here. "+++.zip" strips to nothing and becomes "driver".
		String s = zip.replaceAll("(?i)\\.zip$", "").replaceAll("[^A-Za-z0-9._-]", "_")
				.replaceAll("^[._]+", "");
		if (s.length() > 64) s = s.substring(0, 64);
		return s.isEmpty() ? "driver" : s;
	}

	/**
	 * Report of one installation attempt. {@code name} is the installed folder
	 * on success; on failure {@code error} says why. {@code sha}/{@code verified}
	 * describe the downloaded archive when there is one.
	 */
	private static final class Result {
		String name;
		String error;
		String sha;
		boolean verified;
		boolean cancelled;

		/**
		 * Only `error` is set; a null `name` is what done() treats as failure.
		 */
		static Result fail(String e) {
			Result r = new Result();
			r.error = e;
			return r;
		}
	}

	/**
	 * Unpacks {@code zip} into a staging directory, validates it, writes the
	 * origin marker, then renames it into the drivers directory, replacing an
	 * installed package of the same name. A name taken by a bundled package
	 * gets a "-user" suffix.
	 */
	private Result install(File zip, String zipName, String kind, String detail) {
		String name = folderName(zipName);
		// A bundled name gets "-user" so the user's copy sits beside the bundled package instead
		// of replacing it.
		if (bundledNames().contains(name)) name += "-user"; // do not shadow the bundled one
		// Staging sits inside the drivers directory, so the later renameTo stays on one
		// filesystem.
		File stage = new File(dir(), ".stage-" + name);
		File out = new File(dir(), name);
		try (InputStream in = new FileInputStream(zip)) {
			// An unzip failure deletes the partial staging tree before reporting, so nothing
			// half-unpacked remains.
			VkDrivers.unzipDriver(in, stage);
		} catch (IOException e) {
			VkDrivers.deleteDriverTree(stage);
			return Result.fail(localize(
					"это не пакет драйвера adrenotools (", "this is not an adrenotools driver package (")
					+ e.getMessage() + ")");
		}
		// Validation runs on the staging folder (".stage-" + name), so a refused archive leaves
		// any installed package of that name untouched.
		String why = vk.problem(stage.getName());
		if (why != null) {
			VkDrivers.deleteDriverTree(stage);
			return Result.fail(localize("не подходит этому телефону: ", "it cannot run on this phone: ")
					+ vk.reasonText(why));
		}
		// The marker is written before the rename, so origin() reports the new source as soon as
		// the folder appears.
		VkDrivers.writeOrigin(stage, kind, detail);
		// The old package is removed first so the rename has a free target. If the rename then
		// fails, the staging tree is deleted too and that name is left without a package.
		VkDrivers.deleteDriverTree(out);
		if (!stage.renameTo(out)) {
			VkDrivers.deleteDriverTree(stage);
			return Result.fail("rename failed: " + out);
		}
		// reinstalling a driver the user had explicitly deleted un-deletes it
		SharedPreferences p = host.gamePrefs();
		Set<String> rm = new HashSet<>(p.getStringSet("driver_removed", Collections.emptySet()));
		// The preference is written only when the name was actually in the set.
		if (rm.remove(name)) p.edit().putStringSet("driver_removed", rm).apply();
		Result r = new Result();
		r.name = name;
		return r;
	}

	private void done(Result r, String what) {
		// A cancel is only logged; no dialog is shown and the lists are not refreshed.
		if (r.cancelled) {
			host.crumb("driver manager: " + what + " cancelled");
			return;
		}
		// Breadcrumb e.g. "driver manager: x.zip installed as x sha256 <hex> (matches GitHub)";
		// the sha part appears only for downloads.
		host.crumb("driver manager: " + what
				+ (r.name != null ? " installed as " + r.name : " not installed: " + r.error)
				+ (r.sha != null ? " sha256 " + r.sha + (r.verified ? " (matches GitHub)"
				: " (no digest)") : ""));
		// Lists are refreshed even when the activity is finishing; only the result dialog below is
		// skipped then.
		if (r.name != null) {
			dirty = true;
			fill();
			if (dlRefresh != null) dlRefresh.run();
		}
		if (gone()) return;
		String msg = r.name != null
				? localize("Установлен: ", "Installed: ") + vk.label(r.name)
				+ "\n\n" + localize(
				"Выберите его в списке «Драйвер Vulkan» в настройках (действует со следующего "
						+ "запуска).",
				"Pick it in the settings' \"Vulkan driver\" list (applies on the next launch).")
				: localize("Не установлено: ", "Not installed: ") + r.error;
		// The checksum note appears only when a digest was computed and the archive passed the
		// check.
		if (r.sha != null)
			msg += "\n\nSHA-256 " + r.sha + "\n" + localize(
					r.verified ? "совпадает с GitHub" : "GitHub не дал контрольной суммы для сверки",
					r.verified ? "matches GitHub" : "GitHub gave no checksum to compare with");
		new AlertDialog.Builder(activity)
				.setTitle(what)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	// ---- progress ----

	private final class Progress {
		/**
		 * Filled in by progress(). `cancelled` is volatile because the Cancel button sets it on
		 * the UI thread while fetch() polls it on the worker.
		 */
		ProgressBar bar;
		TextView text;
		AlertDialog dialog;
		volatile boolean cancelled;

		void dismiss() {
			try {
				// Guards against a window already gone, e.g. after the activity is destroyed
				// during a long transfer.
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
			} catch (RuntimeException ignored) {
				// window gone
			}
		}

		void set(long done, long total) {
			// Called from the worker thread, so the update is posted to the UI thread.
			activity.runOnUiThread(() -> {
				if (total > 0) {
					bar.setIndeterminate(false);
					// The bar runs 0–1000: 3 MiB of 12 MiB gives 250. min() clamps when more
					// arrives than the declared total. With no known total the bar stays
					// indeterminate and only the byte count is shown.
					bar.setProgress((int) Math.min(1000, done * 1000 / total));
					text.setText(formatMegabytes(done) + " / " + formatMegabytes(total));
				} else {
					text.setText(formatMegabytes(done));
				}
			});
		}
	}

	/**
	 * The dialog cannot be closed by back or an outside tap. When cancellable, Cancel dismisses it
	 * and sets the flag, and the worker stops at its next chunk.
	 */
	private Progress progress(String title, boolean cancellable) {
		Progress p = new Progress();
		LinearLayout box = vbox();
		box.setPadding(48, 24, 48, 0);
		p.bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		p.bar.setMax(1000);
		p.bar.setIndeterminate(true);
		box.addView(p.bar);
		p.text = text(box, "");
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(box)
				.setCancelable(false);
		if (cancellable)
			b.setNegativeButton(localize("Отмена", "Cancel"),
					(x, w) -> p.cancelled = true);
		p.dialog = b.show();
		return p;
	}

	// ---- network ----

	/** HTTP failure with enough shape to phrase the two cases a user can act on. */
	private static final class HttpError extends IOException {
		/**
		 * `limited` is true for 429, or 403 with X-RateLimit-Remaining "0". `reset` is the
		 * X-RateLimit-Reset value in epoch seconds, or 0 when absent.
		 */
		final int code;
		final boolean limited;
		final long reset;

		HttpError(int code, boolean limited, long reset, String url) {
			super("HTTP " + code + " " + url);
			this.code = code;
			this.limited = limited;
			this.reset = reset;
		}
	}

	private String describe(Exception e) {
		if (e instanceof HttpError) {
			HttpError h = (HttpError) e;
			// The reset time is turned into milliseconds and shown as HH:mm in the device's
			// default time zone; with no reset header the time is omitted.
			if (h.limited)
				return localize("GitHub временно ограничил запросы без входа", "GitHub's limit for anonymous requests is used up")
						+ (h.reset > 0 ? localize(" (до ", " (until ")
						+ new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(h.reset * 1000))
						+ ")" : "");
			if (h.code == 404) return localize("не найдено (404)", "not found (404)");
			return "HTTP " + h.code;
		}
		// Lookup, connect and timeout failures all become one "no connection" message.
		if (e instanceof UnknownHostException || e instanceof ConnectException
				|| e instanceof SocketTimeoutException)
			return localize("нет связи", "no connection");
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	/** Follows redirects by hand so every hop is re-checked to be HTTPS. */
	static HttpURLConnection connect(String url, boolean api, String ua) throws IOException {
		for (int hop = 0; hop < 6; hop++) {
			if (!url.startsWith("https://")) throw new IOException("not https: " + url);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10_000);
			c.setReadTimeout(30_000);
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("User-Agent", ua);
			// Only the GitHub API calls send these headers; asset downloads pass api false.
			if (api) {
				c.setRequestProperty("Accept", "application/vnd.github+json");
				c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
			}
			int code = c.getResponseCode();
			if (code / 100 == 3) {
				String loc = c.getHeaderField("Location");
				c.disconnect();
				if (loc == null) break;
				// Location is resolved against the current URL, so a relative "/x" keeps the
				// current host.
				url = new URL(new URL(url), loc).toString();
				continue;
			}
			if (code != 200) {
				boolean limited = code == 429 || (code == 403
						&& "0".equals(c.getHeaderField("X-RateLimit-Remaining")));
				long reset = c.getHeaderFieldLong("X-RateLimit-Reset", 0);
				c.disconnect();
				throw new HttpError(code, limited, reset, url);
			}
			return c;
		}
		throw new IOException("too many redirects");
	}

	static byte[] get(String url, int max, boolean api, String ua) throws IOException {
		HttpURLConnection c = connect(url, api, ua);
		// Buffers the whole body in memory. It aborts once the size exceeds max and disconnects in
		// every case.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) {
				b.write(buf, 0, n);
				if (b.size() > max) throw new IOException("too large: " + url);
			}
			return b.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	/** Cache-aside fetch returning text; on failure falls back to the saved copy. */
	private String cached(String url, String file, boolean force, boolean api, StringBuilder err) {
		File c = new File(cacheDir(), file);
		// A copy younger than CACHE_MS (6 hours) is returned without network unless force is set;
		// an unreadable copy falls through to a fetch.
		if (!force && c.isFile() && System.currentTimeMillis() - c.lastModified() < CACHE_MS) {
			try {
				return VkDrivers.readSmall(c);
			} catch (IOException ignored) {
				// refetch
			}
		}
		try {
			byte[] b = get(url, 8 << 20, api, userAgent());
			File tmp = new File(c.getPath() + ".part");
			// The body goes to ".part" first, so a failed write never replaces the saved copy.
			try (OutputStream os = new FileOutputStream(tmp)) {
				os.write(b);
			}
			// A failed rename keeps the older copy on disk, but the fresh text is still returned.
			if (!tmp.renameTo(c)) tmp.delete();
			return new String(b, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A non-empty err together with a non-null return means stale data is shown. The saved
			// copy is used regardless of age, and null only when there is none.
			err.append(describe(e));
			try {
				return c.isFile() ? VkDrivers.readSmall(c) : null;
			} catch (IOException e2) {
				return null;
			}
		}
	}

	// ---- sources ----

	private static final class Src {
		/**
		 * One entry of the source list. `rel` stays null when neither a fetch nor a cached copy
		 * gave releases, and `err` holds the fetch problem text.
		 */
		String title;
		String repo;
		String family;
		String note;
		String gpu;
		Pattern inc;
		Pattern exc;
		JSONArray tags;
		List<Release> rel;
		String err;

		/** Labels of the source's tags whose pattern matches this asset name. */
		String tagsFor(String asset) {
			// Patterns compile on every call; a bad one skips only its own tag. An asset matching
			// two tags gets " · A · B".
			StringBuilder sb = new StringBuilder();
			if (tags != null)
				for (int i = 0; i < tags.length(); i++) {
					JSONObject o = tags.optJSONObject(i);
					if (o == null) continue;
					try {
						if (Pattern.compile(o.optString("match", "$^")).matcher(asset).find())
							sb.append(" · ").append(o.optString("text", ""));
					} catch (RuntimeException ignored) {
						// bad regex in the source file; skip the tag
					}
				}
			return sb.toString();
		}
	}

	private static final class Release {
		/**
		 * releases() keeps only releases with at least one asset that passed the filters.
		 */
		String tag;
		boolean pre;
		String date;
		final List<Asset> assets = new ArrayList<>();
	}

	private static final class Asset {
		String name;
		String url;
		long size;
		String digest; // "sha256:<hex>" from GitHub, verified on download
	}

	/**
	 * A null, empty or invalid pattern falls back to `def`.
	 */
	private static Pattern regex(String s, String def) {
		try {
			return Pattern.compile(s == null || s.isEmpty() ? def : s);
		} catch (RuntimeException e) {
			return Pattern.compile(def);
		}
	}

	/** Loads the source list (cached or downloaded, else the APK's copy) and each source's releases. */
	private List<Src> load(boolean all, boolean force, StringBuilder note) {
		StringBuilder err = new StringBuilder();
		// The source list URL is cached as sources.json; without it, or when nothing is fetched or
		// saved, the APK's driver-sources.json is used.
		String js = host.driverSourcesUrl() == null ? null
				: cached(host.driverSourcesUrl(), "sources.json", force, false, err);
		if (js == null) {
			try (InputStream in = activity.getAssets().open("driver-sources.json")) {
				js = VkDrivers.readStream(in);
			} catch (IOException ignored) {
				// no bundled list either; there is then nothing to download
			}
		}
		if (err.length() > 0)
			note.append(localize("Список источников: ", "Source list: ")).append(err)
					.append(js != null
							? localize(" (показан сохранённый)", " (the saved one is shown)") : "")
					.append('\n');
		List<Src> out = new ArrayList<>();
		if (js == null) return out;

		String fam = VkDrivers.phoneFamily();
		String gpu = VkDrivers.gpuModel();
		try {
			JSONArray a = new JSONObject(js).getJSONArray("sources");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Src s = new Src();
				s.repo = o.optString("repo", "");
				// Only "owner/name" shapes using letters, digits, '_', '.' and '-' pass, since the
				// value is spliced into API and download URLs.
				if (!s.repo.matches("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+"))
					continue; // a typo in the config must not become a URL path
				s.title = o.optString("title", s.repo);
				s.family = o.optString("family", "any");
				s.note = o.optString("note", "");
				s.gpu = o.optString("gpu", "");
				// Without "include" only names ending in .zip (any case) are kept; without
				// "exclude" nothing is excluded.
				s.inc = regex(o.optString("include", ""), "(?i)\\.zip$");
				s.exc = o.optString("exclude", "").isEmpty() ? null
						: regex(o.optString("exclude"), "$^");
				s.tags = o.optJSONArray("tags");

				// A "mali" source on an Adreno phone does not fit and is skipped unless `all` is
				// set. A matching family can be narrowed further by the gpu pattern.
				boolean fits = s.family.equals("any") || s.family.equals(fam);
				if (fits && !s.gpu.isEmpty()) {
					// the gpu pattern narrows a family match to the matching GPU models
					try {
						fits = Pattern.compile(s.gpu).matcher(gpu).find();
					} catch (RuntimeException ignored) {
						// the family match stands on a bad regex
					}
				}
				if (!fits && !all) continue;

				StringBuilder e = new StringBuilder();
				// Latest ten releases per repo, cached per repo: repo "a/b" uses "gh-a_b.json".
				String rj = cached("https://api.github.com/repos/" + s.repo + "/releases?per_page=10",
						"gh-" + s.repo.replace('/', '_') + ".json", force, true, e);
				if (e.length() > 0)
					s.err = e + (rj != null
							? localize(" (показан сохранённый список)", " (the saved list is shown)") : "");
				if (rj != null) s.rel = releases(s, rj);
				out.add(s);
			}
		} catch (Exception e) {
			note.append("sources.json: ").append(e.getMessage()).append('\n');
		}
		return out;
	}

	private static List<Release> releases(Src s, String json) {
		List<Release> out = new ArrayList<>();
		try {
			JSONArray ra = new JSONArray(json);
			String prefix = "https://github.com/" + s.repo + "/releases/download/";
			for (int i = 0; i < ra.length(); i++) {
				JSONObject o = ra.getJSONObject(i);
				// Drafts are skipped; prereleases are kept and marked. The date keeps the first
				// ten characters of published_at, which is its date part.
				if (o.optBoolean("draft")) continue;
				Release r = new Release();
				r.tag = o.optString("tag_name", "?");
				r.pre = o.optBoolean("prerelease");
				String d = o.optString("published_at", "");
				r.date = d.length() >= 10 ? d.substring(0, 10) : d;
				JSONArray as = o.optJSONArray("assets");
				if (as != null) for (int j = 0; j < as.length(); j++) {
					JSONObject x = as.getJSONObject(j);
					Asset t = new Asset();
					t.name = x.optString("name", "");
					t.url = x.optString("browser_download_url", "");
					t.size = x.optLong("size", 0);
					t.digest = x.optString("digest", "");
					// only files hosted under this repo, never an arbitrary URL
					if (t.name.isEmpty() || !t.url.startsWith(prefix)) continue;
					if (!s.inc.matcher(t.name).find()) continue;
					if (s.exc != null && s.exc.matcher(t.name).find()) continue;
					r.assets.add(t);
				}
				if (!r.assets.isEmpty()) out.add(r);
			}
		} catch (Exception ignored) {
			// malformed listing; keep the releases parsed before it
		}
		return out;
	}

	// ---- download dialog ----

	private void showDownloads() {
		LinearLayout box = vbox();
		box.setPadding(48, 24, 48, 0);

		CheckBox all = new CheckBox(activity);
		all.setText(localize("Показать для всех GPU", "Show all GPUs"));
		box.addView(all);
		TextView status = text(box, localize("Загрузка списка…", "Loading the list…"));
		LinearLayout rel = vbox();
		box.addView(rel);
		Button refresh = button(box, localize("Обновить список", "Refresh the list"));
		ScrollView sc = new ScrollView(activity);
		sc.addView(box);

		AlertDialog d = new AlertDialog.Builder(activity)
				.setTitle(localize("Скачать драйвер", "Download a driver"))
				.setView(sc)
				.setNegativeButton(localize("Закрыть", "Close"), null)
				.create();

		// One-element arrays act as mutable cells the lambdas share. shown[0] holds the last
		// loaded list for dlRefresh.
		final List<Src>[] shown = new List[]{null};
		final int[] gen = {0}; // ignore results left over from a dismissed/changed request
		BiConsumer<Boolean, Boolean> loader = (showAll, force) -> {
			// Each load takes a new generation. A result is dropped if a newer load started or the
			// dialog was dismissed, since dismiss also bumps gen[0].
			final int my = ++gen[0];
			status.setText(localize("Загрузка списка…", "Loading the list…"));
			rel.removeAllViews();
			refresh.setEnabled(false);
			new Thread(() -> {
				StringBuilder note = new StringBuilder();
				List<Src> srcs = load(showAll, force, note);
				activity.runOnUiThread(() -> {
					if (my != gen[0] || gone()) return;
					refresh.setEnabled(true);
					shown[0] = srcs;
					status.setText(note.toString().trim()
							+ (srcs.isEmpty()
							? ((note.length() > 0 ? "\n" : "") + localize(
									"Для GPU этого телефона источников нет; отметьте «Показать для всех GPU».",
									"No sources for this phone's GPU; tick \"Show all GPUs\"."))
							: ""));
					render(rel, srcs);
				});
			}, "dm-driver-list").start();
		};
		// Toggling the checkbox may use cached lists; Refresh forces a fetch of every list.
		all.setOnCheckedChangeListener((b, c) -> loader.accept(c, false));
		refresh.setOnClickListener(v -> loader.accept(all.isChecked(), true));

		// Re-renders from the already loaded sources without network, so only the "installed"
		// markers change.
		dlRefresh = () -> {
			if (shown[0] != null) render(rel, shown[0]);
		};
		d.setOnDismissListener(x -> {
			dlRefresh = null;
			gen[0]++;
			host.immersive();
		});
		d.show();
		// The first load shows only sources for this phone's GPU and may use cached data.
		loader.accept(false, false);
	}

	private void render(LinearLayout rel, List<Src> srcs) {
		rel.removeAllViews();
		Set<String> inst = new HashSet<>();
		// A snapshot of installed names, taken once per render, drives the "installed" markers.
		Collections.addAll(inst, vk.packages());
		for (Src s : srcs) {
			heading(rel, s.title + " — " + familyName(s.family));
			if (!s.note.isEmpty()) text(rel, s.note);
			if (s.err != null) text(rel, s.err);
			// A source without releases shows only its heading, note and error text.
			if (s.rel == null) continue;
			if (s.rel.isEmpty()) {
				text(rel, localize(
						"Подходящих zip-пакетов в релизах нет.",
						"No matching zip packages in the releases."));
				continue;
			}
			for (int i = 0; i < s.rel.size(); i++) {
				Release r = s.rel.get(i);
				final LinearLayout as = vbox();
				TextView h = text(rel, "");
				h.setPadding(0, 12, 0, 0);
				String head = r.tag + " · " + r.date
						+ (r.pre ? localize(" · пре-релиз", " · pre-release") : "")
						+ " (" + r.assets.size() + ")";
				// The header prefix shows state: "−" when expanded, "+" when collapsed, with the
				// asset count in parentheses. Only the first release starts expanded.
				Runnable mark = () -> h.setText((as.getVisibility() == View.VISIBLE ? "− " : "+ ") + head);
				as.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
				mark.run();
				h.setOnClickListener(v -> {
					as.setVisibility(as.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					mark.run();
				});
				rel.addView(as);
				for (Asset x : r.assets) {
					// Uses the same name mapping install() applies before any "-user" suffix. The
					// value is captured for the confirmation text.
					boolean have = inst.contains(folderName(x.name));
					Button b = button(as, x.name + " · " + formatMegabytes(x.size) + s.tagsFor(x.name)
							+ (have ? localize(" · установлен", " · installed") : ""));
					b.setOnClickListener(v -> confirmDownload(s, r, x, have));
				}
			}
		}
	}

	private void confirmDownload(Src s, Release r, Asset x, boolean have) {
		// The checksum line depends on whether GitHub supplied a "sha256:" digest for this asset.
		String msg = s.repo + " " + r.tag + "\n" + x.name + " (" + formatMegabytes(x.size) + ")\n\n"
				+ localize(x.digest.startsWith("sha256:")
						? "SHA-256 будет сверена с GitHub." : "GitHub не даёт контрольной суммы для этого файла.",
				x.digest.startsWith("sha256:")
						? "The SHA-256 is checked against GitHub's."
						: "GitHub gives no checksum for this file.")
				+ (have ? "\n" + localize(
						"Установленный пакет с этим именем будет заменён.",
						"The installed package of this name is replaced.") : "");
		new AlertDialog.Builder(activity)
				.setTitle(localize("Скачать?", "Download?"))
				.setMessage(msg)
				.setPositiveButton(localize("Скачать", "Download"), (d, w) -> download(s, r, x))
				.setNegativeButton(localize("Отмена", "Cancel"), null)
				.show();
	}

	private void download(Src s, Release r, Asset x) {
		host.crumb("driver manager: downloading " + x.url);
		final Progress pg = progress(x.name, true);
		new Thread(() -> {
			// A fixed temp name, removed in finally whatever happens, including cancel and failed
			// installs.
			File tmp = new File(dir(), ".download.zip");
			Result res;
			try {
				dir().mkdirs();
				String sha = fetch(x.url, tmp, x.size, pg);
				// A null hash means the user cancelled, which done() only logs.
				if (sha == null) {
					res = new Result();
					res.cancelled = true;
				} else {
					boolean has = x.digest.startsWith("sha256:");
					// substring(7) drops "sha256:". The case-insensitive compare accepts any hex
					// case against fetch()'s lowercase output.
					if (has && !x.digest.substring(7).equalsIgnoreCase(sha)) {
						// The refusal names the computed digest itself; sha and verified stay unset,
						// so done() does not say that it matches.
						res = Result.fail(localize(
								"контрольная сумма не совпала с GitHub",
								"the checksum does not match GitHub's") + " (SHA-256 " + sha + ")");
					} else {
						// The origin detail "repo tag" is what originText() later shows after
						// "downloaded:".
						res = install(tmp, x.name, "download", s.repo + " " + r.tag);
						// verified records that GitHub supplied a digest, which matched.
						res.sha = sha;
						res.verified = has;
					}
				}
			} catch (IOException e) {
				res = Result.fail(describe(e));
			} finally {
				tmp.delete();
			}
			final Result fr = res;
			activity.runOnUiThread(() -> {
				pg.dismiss();
				done(fr, x.name);
			});
		}, "dm-driver-download").start();
	}

	/**
	 * Streams {@code url} to {@code out}, hashing as it goes. Returns the hex
	 * SHA-256, or null when cancelled. Hard-capped at {@link #MAX_ZIP}.
	 */
	private String fetch(String url, File out, long size, Progress pg) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e); // every Java platform must provide SHA-256
		}
		HttpURLConnection c = connect(url, false, userAgent());
		// Content-Length is preferred; when the server sends none, GitHub's listed size drives the
		// progress bar.
		long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : size;
		try (InputStream in = c.getInputStream();
		     OutputStream os = new FileOutputStream(out)) {
			byte[] b = new byte[65536];
			long done = 0, shownAt = 0;
			for (int n; (n = in.read(b)) > 0; ) {
				// Cancel is checked before each chunk is written. A partial file is left for the
				// caller's finally to delete.
				if (pg.cancelled) return null;
				os.write(b, 0, n);
				md.update(b, 0, n);
				done += n;
				// The cap holds regardless of the declared sizes, stopping just past 256 MiB.
				if (done > MAX_ZIP) throw new IOException("larger than " + formatMegabytes(MAX_ZIP));
				long now = SystemClock.uptimeMillis();
				// Progress is posted at most every 150 ms of uptime, so small chunks do not flood
				// the UI thread.
				if (now - shownAt > 150) {
					shownAt = now;
					pg.set(done, total);
				}
			}
		} finally {
			c.disconnect();
		}
		// Checked again after the loop, since Cancel may arrive during the last read.
		if (pg.cancelled) return null;
		StringBuilder sb = new StringBuilder();
		// Two lowercase hex digits per byte; negative bytes format as their unsigned value, giving
		// 64 characters.
		for (byte t : md.digest()) sb.append(String.format("%02x", t));
		return sb.toString();
	}
}
