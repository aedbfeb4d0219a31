package com.elvinex.d2r;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The graphics safe mode on the Java side: reads the native marker of an
 * earlier graphics failure, shows one notice for it once the native
 * decision is known, starts the :guard crash guard and shows the live
 * safe-mode notices.
 */
final class SafeMode {

	/** The preference key (and file name) of the safe-mode choice. */
	static final String PREF = "safe_mode";
	/**
	 * The stored choice; pref() clamps any other stored int into this range, so 5 reads as ON and
	 * -1 as OFF.
	 */
	static final int OFF = 0;
	static final int AUTO = 1;
	static final int ON = 2;
	/** The extra that marks a start made by the crash guard. */
	static final String EXTRA = "dmSafeRelaunch";

	/** The native marker: the count, the pid, the time, the reason. */
	static final String MARKER = "gfx-safe-mode";
	/** The mark saying the notice had been shown; when the last failure is
	 * already in it, it is never shown again. */
	static final String SEEN = "gfx-safe-mode.seen";
	/** The mark saying the run had reached the first frames. */
	static final String FIRST = "guard-first";
	/** Lines the :guard process left for the next start's log. */
	static final String GUARD_LOG = "guard.log";
	static final String RELAUNCH = "guard-relaunch";

	/** A binder handed to the :guard process with its start. */
	private static final Binder TOKEN = new Binder();

	final GearHost host;

	/** Who relaunched this start (the {@link #EXTRA} value), or null. */
	private String relaunchedBy;

	// The failure noticed at the start, waiting for the native decision.
	private Marker pending;
	/** {@code safeModeStatus()} split on tabs; empty when it never came. */
	private String[] status;
	/** The live notices are being polled (every two seconds). */
	private boolean eventsOn;
	/** The notice has been settled for this failure. */
	private boolean noticeDone;
	/** Whether the :guard process has been started. */
	private boolean guardStarted;
	/** The moment the game activity appeared, for the polling deadlines. */
	private long startedAt;

	SafeMode(final GearHost host) {
		this.host = host;
	}

	private Activity activity() {
		return host.activity();
	}

	private File file(final String name) {
		return new File(activity().getFilesDir(), name);
	}

	private String text(final String key, final Object... args) {
		return GearText.s(activity(), key, args);
	}

	/** The safe mode's own preferences. */
	private SharedPreferences own() {
		return activity().getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Writes a text file in UTF-8; a failure is only logged.
	 */
	static void write(final File file, final String text) {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			Log.w("dm", "safe mode: " + file + ": " + e);
		}
	}

	/** Formats a millisecond timestamp for the crumbs. */
	static String stamp(final long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
	}

	// ---- at the start: read the crumbs, stay silent -------------------------

	/**
	 * Reads what the previous run wrote and stays silent: the notice
	 * appears only after the native decision, from the poll started by
	 * {@link #gameStarted}.
	 */
	void atStart(final Intent intent) {
		relaunchedBy = intent != null ? intent.getStringExtra(EXTRA) : null;

		final Marker marker = Marker.read(file(MARKER));
		final String seen = VkDrivers.readText(file(SEEN));
		// A failure is pending only when its time is set and differs from the time last written to
		// SEEN. With no SEEN file nothing matches, so a new failure is always pending.
		if (marker != null && marker.time > 0
				&& !String.valueOf(marker.time)
						.equals(seen == null ? "" : seen.trim())) {
			pending = marker;
		}

		// The :guard process's note is moved into the log and consumed.
		final String guardLog = VkDrivers.readText(file(GUARD_LOG));
		if (guardLog != null) {
			// The note is deleted before its lines are logged, so each note reaches the log at
			// most once.
			file(GUARD_LOG).delete();
			for (final String line : guardLog.split("\n"))
				if (!line.trim().isEmpty())
					host.crumb("safe mode guard: " + line.trim());
		}
		if (relaunchedBy != null)
			host.crumb("safe mode: this start came from the crash guard (" + relaunchedBy + ")");

		if (marker != null)
			host.crumb("safe mode: gfx-safe-mode count " + marker.count
					+ ", last: " + (marker.why.isEmpty() ? "-" : marker.why)
					+ (marker.time > 0 ? " at " + stamp(marker.time) + " (pid " + marker.pid + ")"
							: "")
					+ (pending != null
							? "; not shown yet: the notice comes after the native decision"
							: "; already shown"));
	}

	/**
	 * Records that the game activity was created and starts polling for
	 * the native decision.
	 */
	void gameStarted(final View root) {
		// The 15-second wait in poll and the 60-second focus wait in showNotice are both measured
		// from this moment.
		startedAt = SystemClock.uptimeMillis();
		if (root != null)
			root.postDelayed(() -> poll(root), 150);
	}

	/** Starts the :guard process again on resume when it had been started
	 * before and the device is still eligible. */
	void onResume() {
		// Clearing the flag lets startGuard pass its once-only check and send the service start
		// again.
		if (guardStarted && eligible()) {
			guardStarted = false;
			startGuard();
		}
	}

	/** Marks that this run reached its first frames (with its pid). */
	void firstFrames() {
		if (eligible())
			write(file(FIRST), String.valueOf(android.os.Process.myPid()));
	}

	// ---- the native decision ------------------------------------------------

	/**
	 * The native decision split on tabs; the first field "1" means the
	 * safe mode applies this run. {@code null} while it is not known.
	 */
	String[] status() {
		// Only a non-empty cached split is reused. The empty array poll stores after giving up
		// counts as unknown, so the native side is asked again on each call.
		if (status != null && status.length > 0) return status;
		String raw = null;
		try {
			raw = host.safeModeStatus();
		} catch (final Throwable ignored) {
		}
		if (raw == null || raw.isEmpty()) return null;
		// The limit -1 keeps trailing empty fields, so later fields stay at their indexes;
		// "1\t2\t" gives three fields.
		return raw.split("\t", -1);
	}

	/**
	 * Whether the guarded-restart machinery applies to this device.
	 */
	boolean eligible() {
		final String[] st = status();
		// While the decision is unknown, eligibility falls back to the GPU family checks.
		return st != null ? "1".equals(st[0]) : VkDrivers.mali() || VkDrivers.powervr();
	}

	/**
	 * A field of {@code status} as an integer number; an absent field
	 * or a gibberish one is the default.
	 */
	private static int num(final String[] st, final int at, final int def) {
		try {
			return st != null && st.length > at ? Integer.parseInt(st[at].trim()) : def;
		} catch (final NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The safe-mode line of the gear's "this run" section, or
	 * {@code null} when the decision is not known or the safe mode does
	 * not apply.
	 */
	String nowLine() {
		final String[] st = status();
		// The line gets the step from field 1 and the count from field 4, each 0 when absent or
		// not a number.
		return st != null && "1".equals(st[0])
				? text("gear_safe_now", num(st, 1, 0), num(st, 4, 0))
				: null;
	}

	/** Polls for the native decision, then shows the notice and starts
	 * the live notices. */
	private void poll(final View root) {
		if (activity().isDestroyed() || !host.started()) return;

		if (status == null) {
			String raw = null;
			try {
				raw = host.safeModeStatus();
			} catch (final Throwable ignored) {
			}
			if (raw == null || raw.isEmpty()) {
				// An empty answer means the decision is still coming: ask again every 150 ms for
				// up to 15 s. A null answer or the deadline stores an empty array, and the run
				// goes on without a decision.
				if (raw != null && SystemClock.uptimeMillis() - startedAt < 15_000) {
					root.postDelayed(() -> poll(root), 150);
					return;
				}
				status = new String[0];
			} else {
				status = raw.split("\t", -1);
				host.crumb("safe mode: native decision: eligible " + status[0] + ", step " + num(status, 1, 0)
						+ " (" + (status.length > 2 ? status[2] : "?") + "), family "
						+ (status.length > 3 ? status[3] : "?") + ", count " + num(status, 4, 0)
						+ (status.length > 6 && !status[6].isEmpty() ? ", set " + status[6] : ""));
			}
		}
		// Repeated polls do not restart the guard: startGuard returns at once after its first
		// call.
		if (eligible()) startGuard();

		// An earlier graphics failure while this run is not in safe mode:
		// it is not shown, only marked as seen.
		if (pending != null && !noticeDone && status.length > 0 && !"1".equals(status[0])) {
			noticeDone = true;
			write(file(SEEN), String.valueOf(pending.time));
			host.crumb("safe mode: an earlier graphics failure is not shown: this run is not on Mali / PowerVR");
		}
		// showNotice returns false only while the window has no focus; ask again every 500 ms.
		if (pending != null && !noticeDone && !showNotice()) {
			root.postDelayed(() -> poll(root), 500);
			return;
		}

		// eventsOn keeps a single events chain even though poll may run several times.
		if (status.length > 0 && "1".equals(status[0]) && !eventsOn) {
			eventsOn = true;
			root.postDelayed(() -> events(root), 2000);
		}
	}

	// ---- the dialogue ------------------------------------------------------

	/**
	 * Shows the graphics-failure notice.
	 *
	 * @return {@code true} when the state is settled either way (do not
	 *         ask again), {@code false} while the window focus is away.
	 */
	private boolean showNotice() {
		final Activity activity = activity();
		if (activity.isFinishing() || activity.isDestroyed()) {
			noticeDone = true;
			return true;
		}
		if (!activity.hasWindowFocus()) {
			// Wait up to 60 s from startedAt for focus, then give up without marking the failure
			// as seen.
			if (SystemClock.uptimeMillis() - startedAt < 60_000) return false;
			host.crumb("safe mode: notice not shown (no window focus for a minute)");
			noticeDone = true;
			return true;
		}
		// Settled before the dialog is built, so a failure below is never retried in this run.
		noticeDone = true;

		final Marker marker = pending;
		// The native decision is preferred over the marker's count.
		final String[] st = status != null && status.length > 0 ? status : null;
		// Without a decision the step is the marker's count capped at 3; a count of 5 gives step
		// 3.
		final int step = st != null ? num(st, 1, 0) : Math.min(marker.count, 3);
		final String how = st != null && st.length > 2 ? st[2] : "counted";
		final StringBuilder message = new StringBuilder(text("safe_crash"));
		if (relaunchedBy != null)
			message.append(' ').append(text("safe_relaunched"));
		message.append("\n\n").append(step <= 0
				? text("safe_step_0")
				: step == 1
						? text("safe_step_1")
						: step == 2
								? text("safe_step_2")
								: text("safe_step_3"));
		// The next-step or last-step line is added only when the step came from counting or the
		// "on" choice; step 3 or more gives the last-step line.
		if (step > 0 && ("counted".equals(how) || "on".equals(how)))
			message.append("\n\n")
					.append(step >= 3 ? text("safe_last") : text("safe_next"));
		message.append("\n\n").append(text("safe_gear"));
		final File logs = host.logsDir();
		if (logs != null)
			message.append("\n\n").append(text("safe_logs", logs.getAbsolutePath()));
		if (!marker.why.isEmpty())
			message.append("\n\n(").append(marker.why).append(')');

		try {
			final AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(text("safe_title"))
					.setMessage(message.toString())
					.setPositiveButton(text("safe_ok"), null)
					.create();
			dialog.setOnDismissListener(d -> {
				host.immersive();
				askNotifications();
			});
			dialog.show();
		} catch (final RuntimeException e) {
			// Not shown; the notice is given up and not marked as seen.
			host.crumb("safe mode: notice not shown: " + e);
			// Returning true stops this run's retries. With SEEN unwritten, the next start finds
			// the failure pending again.
			return true;
		}
		// SEEN is written only after show() succeeded.
		write(file(SEEN), String.valueOf(marker.time));
		host.crumb("safe mode: notice shown: step " + step + " of 3 (" + how + ") after the graphics failure "
				+ (marker.why.isEmpty() ? "?" : "\"" + marker.why + "\"") + " at " + stamp(marker.time)
				+ " (count " + marker.count + ")" + (relaunchedBy != null ? "; this start: " + relaunchedBy : ""));
		return true;
	}

	/**
	 * Asks for the notification permission ONCE (Android 13+), for the
	 * crash guard's restart notification.
	 */
	private void askNotifications() {
		if (Build.VERSION.SDK_INT < 33) return;
		if (own().getBoolean("notif_asked", false)) return;
		// The flag is set before the permission check, so the question is never asked again,
		// whether it is granted, refused or fails.
		own().edit().putBoolean("notif_asked", true).apply();
		if (activity().checkSelfPermission("android.permission.POST_NOTIFICATIONS")
				== PackageManager.PERMISSION_GRANTED) return;
		host.crumb("safe mode: asking for the notification permission once"
				+ " (the crash guard's restart notification)");
		try {
			activity().requestPermissions(
					new String[]{"android.permission.POST_NOTIFICATIONS"}, 4712);
		} catch (final RuntimeException ignored) {
		}
	}

	/**
	 * The live safe-mode notices: up to four native events per poll,
	 * each logged and, for a known kind, shown as a toast ("zc" only once
	 * per app version).
	 */
	private void events(final View root) {
		if (activity().isDestroyed() || !host.started()) return;
		// At most four events per poll; any others wait for the next poll two seconds later.
		for (int budget = 0; budget < 4; budget++) {
			String line;
			try {
				line = host.safeModeEvent();
			} catch (final Throwable e) {
				// A throw from the native side ends the chain: nothing is posted again.
				return;
			}
			if (line == null || line.isEmpty()) break;
			// The limit 2 keeps the kind apart and leaves tabs in the rest of the line intact.
			final String[] ev = line.split("\t", 2);
			final String key = "zc".equals(ev[0]) ? "toast_safe_zc"
					: "fence".equals(ev[0]) ? "toast_safe_fence"
					: "pipe".equals(ev[0]) ? "toast_safe_pipe" : null;
			boolean toast = key != null;
			if (toast && "zc".equals(ev[0])) {
				final String version = version();
				final String seen = own().getString("note_zc", "");
				// The "zc" toast is shown once per versionName, and the version that showed it is
				// stored.
				toast = !version.equals(seen);
				if (toast) own().edit().putString("note_zc", version).apply();
			}
			host.crumb("safe mode (live): " + ev[0] + ": " + (ev.length > 1 ? ev[1] : "")
					+ (toast ? " -> message shown"
							: (key == null ? " (unknown kind)" : " (message already shown for this app version)")));
			if (toast) Toast.makeText(activity(), text(key), Toast.LENGTH_LONG).show();
		}
		root.postDelayed(() -> events(root), 2000);
	}

	/** versionName, for the "shown once per app version" notices. */
	private String version() {
		try {
			return activity().getPackageManager()
					.getPackageInfo(activity().getPackageName(), 0).versionName;
		} catch (final Exception e) {
			return "?";
		}
	}

	// ---- the crash guard ----------------------------------------------------

	/**
	 * Starts the :guard process once, handing it this pid, a pending
	 * intent that relaunches this activity, and the binder token.
	 */
	void startGuard() {
		if (guardStarted) return;
		guardStarted = true;
		final Activity activity = activity();
		try {
			// The "guard" extra lets atStart recognize the relaunched start, and CLEAR_TASK starts
			// it in a fresh task.
			final Intent relaunch = new Intent(activity, activity.getClass())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
					.putExtra(EXTRA, "guard");
			// FLAG_UPDATE_CURRENT puts the current extras into an earlier pending intent with the
			// same request code. FLAG_IMMUTABLE keeps the receiver from changing the intent.
			int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			Bundle creatorOptions = null;
			// From API 35 the creator's options allow the pending intent to start the activity
			// from the background.
			if (Build.VERSION.SDK_INT >= 35) {
				final ActivityOptions bg = ActivityOptions.makeBasic();
				// 3: allow always (API 36+), else allowed
				bg.setPendingIntentCreatorBackgroundActivityStartMode(
						Build.VERSION.SDK_INT >= 36 ? 3 :
						ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
				creatorOptions = bg.toBundle();
			}
			final PendingIntent relaunchToken = PendingIntent.getActivity(activity,
					4713, relaunch, flags, creatorOptions);
			final Bundle token = new Bundle();
			// TOKEN is static, so every guard start in this process gets the same binder.
			token.putBinder("token", TOKEN);
			final Intent start = new Intent(activity, DmGuard.class)
					.putExtra("pid", android.os.Process.myPid())
					.putExtra("relaunch", relaunchToken)
					.putExtra("token", token)
					.putExtra("activity", activity.getClass().getName())
					.putExtra("startedBy", relaunchedBy == null ? "" : relaunchedBy);
			activity.startService(start);
			host.crumb("safe mode: crash guard started (process :guard watches pid "
					+ android.os.Process.myPid() + "; relaunch only after a graphics failure, "
					+ "at most once per crash)");
		} catch (RuntimeException e) {
			host.crumb("safe mode: crash guard not started: " + e);
		}
	}

	// ---- front-game state ---------------------------------------------------

	static int pref(final SharedPreferences prefs) {
		// A missing value is AUTO.
		final int v = prefs.getInt(PREF, AUTO);
		return Math.min(Math.max(v, OFF), ON);
	}

	/**
	 * Forwards the choice to the native side through DM_SAFE_MODE.
	 */
	static void env(final SharedPreferences prefs) throws ErrnoException {
		final int v = pref(prefs);
		// OFF sends "0", ON sends "on", and AUTO leaves the variable unset.
		if (v == OFF)
			Os.setenv("DM_SAFE_MODE", "0", true);
		else if (v == ON)
			Os.setenv("DM_SAFE_MODE", "on", true);
		else Os.unsetenv("DM_SAFE_MODE");
	}

	/**
	 * Called when the gear changes the choice: the failure count starts
	 * again.
	 */
	void choiceChanged(final int old, final int v) {
		// reset is true only when a marker existed and was deleted.
		final boolean reset = file(MARKER).delete();
		host.crumb("safe mode: gear choice " + old + " -> " + v + " (0 off, 1 auto, 2 on)"
				+ (reset ? "; the graphics-failure count starts again" : ""));
	}

	/**
	 * A parsed {@code files/gfx-safe-mode}: a "key=value" line file.
	 */
	static final class Marker {
		int count;
		/**
		 * -1 marks a missing "step" line; the other numbers stay 0 when their line is missing.
		 */
		int step = -1;
		int pid;
		long time;
		String family = "";
		String why = "";

		static Marker read(final File file) {
			final String text = VkDrivers.readText(file);
			if (text == null) return null;
			final Marker marker = new Marker();
			for (final String line : text.split("\n")) {
				final int eq = line.indexOf('=');
				// Lines without '=' or with an empty key are skipped. The key is not trimmed; the
				// value is.
				if (eq <= 0) continue;
				final String key = line.substring(0, eq);
				final String value = line.substring(eq + 1).trim();
				try {
					// Unknown keys are ignored. A bad number leaves that field at its default, and
					// the remaining lines are still read.
					switch (key) {
						case "count":
							marker.count = Integer.parseInt(value);
							break;
						case "step":
							marker.step = Integer.parseInt(value);
							break;
						case "pid":
							marker.pid = Integer.parseInt(value);
							break;
						case "time":
							marker.time = Long.parseLong(value);
							break;
						case "family":
							marker.family = value;
							break;
						case "why":
							marker.why = value;
							break;
					}
				} catch (final NumberFormatException ignored) {
				}
			}
			return marker;
		}
	}
}
