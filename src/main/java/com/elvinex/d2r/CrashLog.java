package com.elvinex.d2r;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

/**
 * Crash reports and copies of the native session logs, kept in the {@link #dir} logs directory.
 *
 * <p>The native side writes its session to {@code dm/boot.log}; here that file is
 *  (a) mirrored into the logs directory ({@link #mirrorBootLogs}), and
 *  (b) snapshotted into a crash report - right away through {@link #writeNow}, or on the
 *      next start through {@link #checkPrevious}, from {@code dm-crash.txt}, the session
 *      marker and {@code ApplicationExitInfo}.
 */
final class CrashLog {

    /** A session log longer than this and the head kept is copied with its middle left out. */
    static final long MIRROR_MAX = 8L << 20;
    /** How much of a session's head / tail is kept when it is cut. */
    static final int HEAD_BYTES = 48 << 10, TAIL_BYTES = 512 << 10;
    /** Lines dumped from logcat into a crash report. */
    static final int LOGCAT_LINES = 4000;
    /** Session logs, oldest first. */
    static final String[] RUNS = {"boot.prev2.log", "boot.prev.log", "boot.log"};
    /** Session marker written by {@link #session}: pid, state and start time of the running process. */
    static final String SESSION = "dm-session.txt";
    /** Marker a native crash leaves for the next start. */
    static final String NATIVE_MARK = "dm-crash.txt";

    private static Process logcat;

    private CrashLog() {}

    /** Public folder if writable, app-private otherwise - always exists after the call. */
    static File dir(Context c) {
        File pub = GameFolder.writable(c, "logs");
        if (pub != null) return pub;
        File ext = c.getExternalFilesDir(null);
        File d = ext != null ? new File(ext, "logs") : new File(c.getFilesDir(), "logs");
        // If the external directory cannot be created, fall back to app-private storage.
        if (!d.isDirectory() && !d.mkdirs()) d = new File(c.getFilesDir(), "logs");
        d.mkdirs();
        return d;
    }

    static File report(Context c) {return new File(dir(c), "crash.txt");}

    /** Start dumping logcat to disk. Idempotent. */
    static synchronized void startLogcatCapture(Context c) {
        // The running logcat process is held for the life of this process, so each process starts
        // one capture.
        if (logcat != null) return;
        try {
            File d = dir(c), now = new File(d, "logcat.txt"), prev = new File(d, "logcat.prev.txt");
            // The wipe runs before the rename below. On the first start of a new install, the old
            // logcat.txt is deleted instead of being kept as the previous capture.
            wipeForDiag(c);
            if (now.isFile()) {
                // Keep the previous session's capture too.
                prev.delete();
                now.renameTo(prev);
            }
            // Leftover rotated file from the last capture, so it does not mix with this session.
            new File(d, "logcat.txt.1").delete();
            // -f: logcat writes and rotates the file itself (8192 KiB, one rotated file).
            logcat = new ProcessBuilder("logcat", "-v", "threadtime", "-b", "main,system,crash",
                    "-f", now.getAbsolutePath(), "-r", "8192", "-n", "1")
                    .redirectErrorStream(true).start();
            Log.i("dm", "[diag] logcat capture to " + now + " (pid " + android.os.Process.myPid() + ")");
        } catch (Exception e) {Log.w("dm", "[diag] logcat capture failed: " + e);}
    }

    /**
     * Once per install (keyed on {@code lastUpdateTime}): delete the logs, crash reports and
     * crash markers left by earlier runs.
     */
    static void wipeForDiag(Context c) {
        long stamp = 0;
        try {stamp = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;}
        catch (Exception ignored) {}
        File mark = new File(c.getFilesDir(), "diag-wiped");
        // If the package info is unreadable, the key is "0". An unreadable mark reads as "", which
        // never matches, so the wipe runs again.
        if (String.valueOf(stamp).equals(readSmall(mark))) return;
        File d = dir(c), ext = c.getExternalFilesDir(null);
        int n = 0;
        java.util.List<File> gone = new java.util.ArrayList<>();
        for (String f : new String[]{"crash.txt", "crash.prev.txt", "crash.prev2.txt", "boot.log",
                "boot.prev.log", "boot.prev2.log", "logcat.txt", "logcat.txt.1", "logcat.prev.txt"})
            gone.add(new File(d, f));
        // The per-driver copies, named after their driver.
        File[] perDriver = d.listFiles((x, nm) -> nm.startsWith("boot-") && nm.endsWith(".log"));
        if (perDriver != null) for (File f : perDriver) gone.add(f);
        // Session logs and reports in the app-private locations as well.
        for (File root : new File[]{c.getFilesDir(), ext}) {if (root != null) {
            gone.add(new File(root, "dm/boot.log"));
            gone.add(new File(root, "dm/boot.prev.log"));
            gone.add(new File(root, "dm/boot.prev2.log"));
            gone.add(new File(root, "logs/crash.txt"));
            gone.add(new File(root, "logs/crash.prev.txt"));
            gone.add(new File(root, "logs/crash.prev2.txt"));
        }}
        gone.add(new File(c.getFilesDir(), NATIVE_MARK));
        // With both markers gone, a later checkPrevious treats the last run as a clean exit.
        gone.add(new File(c.getFilesDir(), SESSION));
        for (String sm : new String[]{SafeMode.MARKER, SafeMode.SEEN, SafeMode.FIRST,
                SafeMode.RELAUNCH, SafeMode.GUARD_LOG}) gone.add(new File(c.getFilesDir(), sm));
        for (File f : gone) if (f.delete()) n++;
        // The mark is written after the deletions. If writing fails, the wipe repeats on the next
        // call.
        try (OutputStream os = new java.io.FileOutputStream(mark)) {
            os.write(String.valueOf(stamp).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
        Log.i("dm", "[diag] old logs and crash markers deleted: " + n + " files");
    }

    /** Copies the session logs, and the per-driver copy of the current one, into {@link #dir}. */
    static synchronized void mirrorBootLogs(Context c) {
        File log = bootLog(c), d = dir(c);
        for (String n : RUNS) copyLog(new File(log.getParentFile(), n), new File(d, n));
        copyPerDriver(log, d);
    }

    /**
     * Every driver-tagged session log that exists now, opened here and copied on a
     * background thread. A per-driver copy newer than its source is left alone.
     */
    static void archiveAtStart(Context c) {
        File log = bootLog(c), d = dir(c);
        java.util.List<RandomAccessFile> open = new java.util.ArrayList<>();
        java.util.List<File> src = new java.util.ArrayList<>();
        for (String n : RUNS) {
            File f = new File(log.getParentFile(), n);
            if (!f.isFile()) continue;
            try {
                // Each file is opened on the calling thread, so the handle is tied to the file as
                // it is now. The copy runs later.
                open.add(new RandomAccessFile(f, "r"));
                src.add(f);
            } catch (IOException ignored) {}
        }
        if (open.isEmpty()) return;
        // Modification times taken now, before the thread starts.
        long[] mod = new long[src.size()];
        for (int i = 0; i < mod.length; i++) mod[i] = src.get(i).lastModified();
        // Same lock as the static synchronized methods, so this copy and mirrorBootLogs never
        // write the logs directory at the same time.
        new Thread(() -> {synchronized (CrashLog.class) {
            // Newest session first, so an older one naming the same driver finds its copy current.
            for (int j = open.size() - 1; j >= 0; j--) try (RandomAccessFile in = open.get(j)) {
                String name = driverLogName(in);
                if (name == null) continue;
                File to = new File(d, name);
                // A copy whose time is at least the source's time at the start is already current.
                // This keeps a restart from overwriting a newer mirror.
                if (to.isFile() && to.lastModified() >= mod[j]) continue;
                // copyLog seeks back to 0 itself, so where driverLogName left the file position
                // does not matter.
                copyLog(in, to);
                Log.i("dm", "crash log: " + src.get(j).getName() + " -> " + to);
            } catch (IOException e) {Log.w("dm", "crash log: per-driver copy: " + e);}
        }}, "dm-logarchive").start();
    }

    /** One session, filed under the driver it names. */
    private static void copyPerDriver(File log, File d) {
        if (!log.isFile()) return;
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            String name = driverLogName(in);
            if (name != null) copyLog(in, new File(d, name));
        } catch (IOException e) {Log.w("dm", "crash log: per-driver copy " + log + ": " + e);}
    }

    /** {@code boot-<driver>.log} for this session: the requested driver, else the one the
     *  Vulkan line names. {@code null} when the session names no driver. */
    static String driverLogName(RandomAccessFile in) throws IOException {
        // Capping at 1 MiB keeps the int cast and the buffer small. A driver line further in is
        // not found.
        long n = Math.min(in.length(), 1 << 20); // only the first 1 MB is searched
        byte[] b = new byte[(int) n];
        in.seek(0);
        in.readFully(b);
        String head = new String(b, java.nio.charset.StandardCharsets.UTF_8), drv = null;
        int at;
        if ((at = head.indexOf("[vk] driver choice: requested=")) >= 0) {
            int s0 = at + "[vk] driver choice: requested=".length(), e = s0;
            while (e < head.length() && head.charAt(e) > ' ') e++;
            drv = head.substring(s0, e);
        } else if ((at = head.indexOf("Vulkan driver asked: ")) >= 0) {
            int s0 = at + "Vulkan driver asked: ".length(), e = s0;
            while (e < head.length() && head.charAt(e) > ' ') e++;
            drv = head.substring(s0, e);
        }
        if (drv == null || drv.isEmpty()) return null;
        // Only the last path component goes into the file name.
        int sl = drv.lastIndexOf('/');
        // "a/b/c.so" becomes "c.so". A trailing slash leaves the string whole, and the slashes are
        // then replaced below.
        if (sl >= 0 && sl < drv.length() - 1) drv = drv.substring(sl + 1);
        // Anything outside letters, digits, '.', '_' and '-' becomes '_', so the name cannot point
        // outside the logs directory.
        drv = drv.replaceAll("[^A-Za-z0-9._-]", "_");
        // The result is at most "boot-" + 96 + ".log" = 105 characters.
        if (drv.length() > 96) drv = drv.substring(0, 96);
        return "boot-" + drv + ".log";
    }

    /** {@link #copyLog(RandomAccessFile, File)} from a path. */
    private static void copyLog(File from, File to) {
        if (!from.isFile()) return;
        try (RandomAccessFile in = new RandomAccessFile(from, "r")) {copyLog(in, to);}
        catch (IOException e) {Log.w("dm", "crash log: copy " + from + ": " + e);}
    }

    private static void copyLog(RandomAccessFile in, File to) {
        try (OutputStream out = new java.io.FileOutputStream(to)) {
            in.seek(0);
            long n = in.length();
            byte[] buf = new byte[65536];
            if (n > HEAD_BYTES + MIRROR_MAX) {
                // Too long: keep the head and the last MIRROR_MAX bytes, leave out the middle.
                byte[] head = new byte[HEAD_BYTES];
                in.readFully(head);
                out.write(head);
                // Worked example: a 10 MiB log (10485760 bytes) keeps 49152 head bytes and the
                // last 8388608, so the marker reports 10485760 - 49152 - 8388608 = 2048000 bytes
                // left out.
                out.write(("\n---- [" + (n - HEAD_BYTES - MIRROR_MAX)
                        + " bytes left out] ----\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // From here the loop below copies the last MIRROR_MAX bytes to the end of the
                // file.
                in.seek(n - MIRROR_MAX);
            }
            for (int k; (k = in.read(buf)) > 0; ) out.write(buf, 0, k);
        } catch (IOException e) {Log.w("dm", "crash log: copy to " + to + ": " + e);}
    }

    /** The session log: the newer of the app-private and the external {@code dm/boot.log}. */
    static File bootLog(Context c) {
        File filesLog = new File(c.getFilesDir(), "dm/boot.log");
        File extLog = null;
        File ext = c.getExternalFilesDir(null);
        if (ext != null) extLog = new File(ext, "dm/boot.log");
        if (extLog != null && extLog.isFile()) {
            if (!filesLog.isFile()) return extLog;
            // On equal times the app-private log wins.
            return filesLog.lastModified() >= extLog.lastModified() ? filesLog : extLog;
        }
        // This file may not exist. Callers check isFile, and write() prints length 0 for it.
        return filesLog;
    }

    /** Stamp this process as alive. {@code state} is what the process is doing right now;
     *  {@code "bg"} marks it as in the background. */
    static void session(Context c, String state) {
        try (OutputStream os = new java.io.FileOutputStream(new File(c.getFilesDir(), SESSION))) {
            // time is the moment of this call. Every call rewrites the whole marker.
            os.write(("pid=" + android.os.Process.myPid() + "\nstate=" + state
                    + "\ntime=" + System.currentTimeMillis() + "\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {Log.w("dm", "crash log: session marker: " + e);}
    }

    /** Our process is exiting on purpose: the next start must not report it. */
    static void sessionEnd(Context c) {new File(c.getFilesDir(), SESSION).delete();}

    /** Snapshot the session and write the crash report right now, on this thread. */
    static File writeNow(Context c, String reason, String details, File log) {
        byte[][] snap = snapshot(log);
        // Uses this process's pid and no exit line.
        return write(c, reason, details, log, snap, android.os.Process.myPid(), null);
    }

    /**
     * Called on app start. The session marker left by the last process names its PID, the
     * key into {@code ApplicationExitInfo}; a report is written in the background when the
     * last run did not end normally.
     */
    static String checkPrevious(Context c, Done done) {
        File marker = new File(c.getFilesDir(), NATIVE_MARK), sess = new File(c.getFilesDir(), SESSION);
        String mark = readSmall(marker), session = readSmall(sess);
        // Both markers are deleted before anything else. A previous run is reported at most once,
        // even if this start dies too.
        marker.delete();
        sess.delete();
        // sessionEnd deletes the session marker, so having neither file means the last run ended
        // on purpose.
        if (mark == null && session == null) return null; // clean exit

        int pid = 0;
        String state = "?";
        long started = 0;
        // A malformed line leaves the default: pid 0, state "?", started 0.
        if (session != null) for (String l : session.split("\n")) try {
            if (l.startsWith("pid=")) pid = Integer.parseInt(l.substring(4).trim());
            else if (l.startsWith("state=")) state = l.substring(6).trim();
            else if (l.startsWith("time=")) started = Long.parseLong(l.substring(5).trim());
        } catch (NumberFormatException ignored) {}

        String exit = null, trace = null;
        int reason = -1, status = 0;
        try {
            ActivityManager am = c.getSystemService(ActivityManager.class);
            java.util.List<ApplicationExitInfo> l =
                    am == null ? null : am.getHistoricalProcessExitReasons(c.getPackageName(), pid, 1);
            // A record for another pid belongs to an older process and is ignored.
            if (l != null && !l.isEmpty() && (pid == 0 || l.get(0).getPid() == pid)) {
                ApplicationExitInfo x = l.get(0);
                reason = x.getReason();
                status = x.getStatus();
                exit = "exit reason " + exitName(reason) + " (" + reason + ")"
                        + ", status " + status
                        + ", importance " + x.getImportance()
                        + ", pss " + (x.getPss() >> 10) + " MB, rss " + (x.getRss() >> 10) + " MB"
                        + (x.getDescription() != null ? ", \"" + x.getDescription() + "\"" : "");
                if (reason == ApplicationExitInfo.REASON_ANR) trace = readTrace(x);
            }
        } catch (RuntimeException e) {exit = "exit reason unavailable: " + e;}
        // Only "bg" counts as background. "?" (no session marker) counts as in front.
        boolean front = !"bg".equals(state);

        String why;
        // A native crash marker wins over any exit reason.
        if (mark != null) why = "native crash (" + mark.trim().replace('\n', ' ') + ")";
        else if (reason >= 0) {
            // Crashes are always reported; kills and abnormal exits only when the game was in front.
            boolean crash = reason == ApplicationExitInfo.REASON_CRASH
                    || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    || reason == ApplicationExitInfo.REASON_ANR
                    || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                    || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                    || reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED
                    || (front && (reason == ApplicationExitInfo.REASON_SIGNALED
                        || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        || reason == ApplicationExitInfo.REASON_UNKNOWN
                        || (reason == ApplicationExitInfo.REASON_EXIT_SELF && status != 0)));
            // No report is written; only this line goes back to the caller.
            if (!crash) return "last run (pid " + pid + ", " + state + ") ended normally: " + exit;
            why = "the app was ended while the game was " + (front ? "in front" : "in the background") + ": " + exit;
        } else if (!front) {
            return "last run (pid " + pid + ") ended in the background (Android 10: no exit reason), not reported";
        } else {
            why = "the app ended while the game was in front (state " + state + "; "
                    + (exit != null ? exit : "no exit reason on Android 10") + ")";
        }

        if (started > 0) why += "; that run started " + stamp(started);

        String reasonText = why, extra = trace != null ? "ANR trace:\n" + trace : null;
        File log = bootLog(c);
        // The snapshot is taken on this thread, before the method returns, rather than when the
        // background thread gets to it.
        byte[][] snap = snapshot(log);
        int fpid = pid;
        String exitText = exit;
        // The thread keeps the application context, not the caller's.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            File f = write(app, reasonText, extra, log, snap, fpid, exitText);
            // Runs on the dm-crashlog thread. f is null when the report could not be written.
            if (done != null) done.written(f, reasonText);
        }, "dm-crashlog").start();
        return "last run: " + why;
    }

    interface Done {void written(File f, String reason);}

    // -----------------------------------------------------------------------------------

    private static File write(Context c, String reason, String details,
                              File log, byte[][] snap, int pid, String exit) {
        File f = report(c), prev = new File(f.getParentFile(), "crash.prev.txt"), prev2 = new File(f.getParentFile(), "crash.prev2.txt");
        StringBuilder sb = new StringBuilder(1 << 20);
        sb.append("DOOM Mobile crash report\n").append("reason: ").append(reason).append('\n');
        // Skipped when the reason text already contains the exit line, so it is not printed twice.
        if (exit != null && !reason.contains(exit)) sb.append("exit: ").append(exit).append('\n');
        sb.append("written: ").append(stamp(System.currentTimeMillis())).append('\n');
        header(c, sb);

        if (details != null) sb.append("\n---- details ----\n").append(details).append('\n');

        // The length is read at write time and can differ from the snapshot.
        sb.append("\n---- native log ").append(log.getAbsolutePath()).append(" (").append(log.length()).append(" bytes) ----\n");
        if (snap == null) sb.append("(no log)\n");
        else {
            sb.append(new String(snap[0], java.nio.charset.StandardCharsets.UTF_8));
            if (snap[1] != null) sb.append("\n...\n---- native log, last ").append(snap[1].length >> 10)
                    .append(" KB ----\n").append(new String(snap[1], java.nio.charset.StandardCharsets.UTF_8));
        }

        sb.append("\n---- logcat of the process").append(pid > 0 ? " " + pid : "")
                .append(" (main + crash buffers, last ").append(LOGCAT_LINES).append(" lines) ----\n");
        sb.append(logcat(pid));

        try {
            // Rotate: crash.txt -> crash.prev.txt -> crash.prev2.txt.
            if (prev.isFile()) {prev2.delete(); if (!prev.renameTo(prev2)) prev.delete();}
            if (f.isFile()) {prev.delete(); if (!f.renameTo(prev)) f.delete();}
            try (OutputStream os = new java.io.FileOutputStream(f)) {os.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));}
            // Makes the report show up in media listings. A scanner failure does not fail the
            // report.
            try {MediaScannerConnection.scanFile(c, new String[]{f.getAbsolutePath()}, null, null);}
            catch (RuntimeException ignored) {}
            Log.w("dm", "crash log: " + reason + " -> " + f.getAbsolutePath());
            return f;
        } catch (IOException | RuntimeException e) {
            Log.e("dm", "crash log: cannot write " + f + ": " + e);
            return null;
        }
    }

    /** App, device and environment facts for the report header. */
    static void header(Context c, StringBuilder sb) {
        String ver = "?";
        try {PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0); ver = pi.versionName + " (" + pi.getLongVersionCode() + ")";}
        catch (Exception ignored) {}
        sb.append("app: ").append(c.getPackageName()).append(' ').append(ver).append(", product ")
                .append(BuildConfig.DM_PRODUCT).append(BuildConfig.DEBUG ? ", debug build" : "").append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.PRODUCT).append(")\n");
        sb.append("SoC: ").append(Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + ", ")
                .append("hardware ").append(Build.HARDWARE).append(", board ").append(Build.BOARD).append('\n');
        sb.append("GPU: ").append(DmActivity.hardwareSummary()).append('\n');
        String drv = c.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE).getString("driver", "(default)");
        // An empty setting means the system driver. A missing one prints "(default)".
        sb.append("Vulkan driver setting: ").append(drv.isEmpty() ? "system" : drv).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append("), patch ").append(Build.VERSION.SECURITY_PATCH).append(", build ").append(Build.DISPLAY).append('\n');
        sb.append("fingerprint: ").append(Build.FINGERPRINT).append('\n');
        ActivityManager am = c.getSystemService(ActivityManager.class);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append("memory: ").append(mi.totalMem >> 20).append(" MB, available now ")
                    .append(mi.availMem >> 20).append(" MB").append(mi.lowMemory ? " (low)" : "").append('\n');
        }
        sb.append("ABI: ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
    }

    /** The whole session when it fits in head + tail; otherwise its first {@link #HEAD_BYTES}
     *  and last {@link #TAIL_BYTES}. Returns {@code [head, tail]}; {@code tail} is null when
     *  the whole file fit. */
    static byte[][] snapshot(File log) {
        if (log == null || !log.isFile()) return null;
        try (RandomAccessFile r = new RandomAccessFile(log, "r")) {
            long n = r.length();
            // 48 KiB + 512 KiB = 573440 bytes. A file up to that size is read whole, so the int
            // cast below cannot overflow.
            long budget = TAIL_BYTES + HEAD_BYTES;
            if (n <= budget) {
                byte[] all = new byte[(int) n];
                r.readFully(all);
                return new byte[][]{all, null};
            }
            byte[] head = new byte[HEAD_BYTES], tail = new byte[TAIL_BYTES];
            r.readFully(head);
            r.seek(n - TAIL_BYTES);
            r.readFully(tail);
            return new byte[][]{head, tail};
        } catch (IOException e) {return null;}
    }

    /** The tail of the process's logcat (main and crash buffers). */
    static String logcat(int pid) {
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add("logcat");
        cmd.add("-d");
        cmd.add("-v");
        cmd.add("threadtime");
        cmd.add("-b");
        cmd.add("main");
        cmd.add("-b");
        cmd.add("crash");
        cmd.add("-t");
        cmd.add(String.valueOf(LOGCAT_LINES));
        // Without a pid filter (pid 0), the lines of every process are included.
        if (pid > 0) cmd.add("--pid=" + pid);
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Drain before waitFor, so a full pipe cannot block logcat.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            try (InputStream in = p.getInputStream()) {
                // Reading stops once 4 MiB is collected, possibly up to one 64 KiB read over.
                // destroy() below then ends logcat.
                for (int k; (k = in.read(buf)) > 0 && b.size() < 4 << 20; ) b.write(buf, 0, k);
            }
            // The exit code is ignored. If logcat is still running after 3 s, whatever was read is
            // used.
            p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
            String s = b.toString("UTF-8");
            return s.isEmpty() ? "(no lines of this process left in the log buffer)\n" : s;
        } catch (IOException | InterruptedException e) {return "(logcat failed: " + e + ")\n";}
        finally {if (p != null) p.destroy();}
    }

    /** The ANR trace of an exit, at most 256 KB; null when there is none. */
    private static String readTrace(ApplicationExitInfo x) {
        try (InputStream in = x.getTraceInputStream()) {
            if (in == null) return null;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Same cap pattern: about 256 KiB, up to one 64 KiB read over.
            for (int k; (k = in.read(buf)) > 0 && b.size() < 256 << 10; ) b.write(buf, 0, k);
            return b.toString("UTF-8");
        } catch (IOException e) {return null;}
    }

    private static String exitName(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            // Codes not listed here print as UNKNOWN. The numeric code is shown next to the name.
            default: return "UNKNOWN";
        }
    }

    static String stamp(long ms) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and background
        // threads use it. The time is in the device's time zone.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", java.util.Locale.ROOT)
                .format(new java.util.Date(ms));
    }

    /** {@link DmActivity#readSmall} for markers: null when the file is missing, "" when unreadable. */
    static String readSmall(File f) {
        if (!f.isFile()) return null;
        // "" is non-null, so an unreadable marker still counts as present in checkPrevious.
        try {return DmActivity.readSmall(f);} catch (IOException e) {return "";}
    }

    static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
