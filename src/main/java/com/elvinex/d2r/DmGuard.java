package com.elvinex.d2r;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Watchdog for the game process: when the watched process dies, a fresh
 * graphics-failure marker left behind decides whether the game is started
 * again. An automatic relaunch that dies before its first frames or within
 * QUICK_MS gets no further relaunch, and at most MAX_RELAUNCHES automatic
 * relaunches happen within WINDOW_MS. When the relaunch cannot be started,
 * a notification leads back to the game.
 */
public class DmGuard extends Service {

    /** Automatic relaunches within this window count towards the relaunch limit. */
    static final long WINDOW_MS = 10 * 60_000L;
    /**
     * Example: automatic relaunches at 0, 3 and 6 minutes count 1, 2 and 3, so a fourth one within
     * the window is refused.
     */
    static final int MAX_RELAUNCHES = 3;
    /**
     * An automatic relaunch that dies within this long of the previous
     * relaunch gets no further automatic relaunch.
     */
    static final long QUICK_MS = 20_000L;
    /** How far the marker's time may lie from the death for the marker to count. */
    static final long FRESH_MS = 2 * 60_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private IBinder.DeathRecipient death;
    private IBinder token;
    private String activity = "";
    /**
     * Read by the poller thread and set under the lock in died() and at destroy, so a write must
     * reach the poller without further locking.
     */
    private volatile boolean handled;
    /** The game process being watched and the service start it arrived with. */
    private int pid, lastStart;
    /** Who started the watched run: "guard" for an automatic relaunch. */
    private String startedBy = "";
    private PendingIntent relaunch;
    private Thread poller;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the early returns so that stopSelfResult only ever stops with the newest
        // start id.
        lastStart = startId;
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int newPid = intent.getIntExtra("pid", 0);
        if (newPid <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        PendingIntent rl = intent.getParcelableExtra("relaunch");
        // A start without these extras keeps the values from an earlier start.
        if (rl != null) relaunch = rl;
        String act = intent.getStringExtra("activity");
        if (act != null) activity = act;
        // A pid whose death was already handled is watched afresh, because it may have been handed
        // over again.
        if (newPid == pid && !handled) {
            // Already watching this process.
            return START_NOT_STICKY;
        }
        // Unlinks the old token first; otherwise the old process's death would run died() after
        // pid already names the new process.
        unwatch();
        synchronized (this) {
            pid = newPid;
            handled = false;
        }
        String by = intent.getStringExtra("startedBy");
        startedBy = by != null ? by : "";
        Bundle b = intent.getBundleExtra("token");
        token = b != null ? b.getBinder("token") : null;
        boolean bound = false;
        if (token != null) {
            // Runs on a binder thread, which is why died() is synchronized.
            death = () -> died("binder death");
            try {
                token.linkToDeath(death, 0);
                bound = true;
            } catch (RemoteException e) {
                // linkToDeath throws when the binder is already dead, so this counts as the death.
                died("already gone at start");
                return START_NOT_STICKY;
            }
        }
        if (!bound) {
            // No token: poll /proc for the process instead.
            final int watched = pid;
            poller = new Thread(() -> {
                // Ends once the death is handled or a different pid has been handed over.
                while (!handled && watched == pid) {
                    if (!new File("/proc/" + watched).exists()) {
                        // Under died()'s lock, so a pid handed over meanwhile is not judged dead.
                        synchronized (DmGuard.this) {
                            if (watched == pid) died("/proc gone");
                        }
                        return;
                    }
                    SystemClock.sleep(500);
                }
            }, "dm-guard-poll");
            poller.start();
        }
        note("watching pid " + pid + (bound ? " (binder death)" : " (/proc poll)")
                + (startedBy.isEmpty() ? "" : ", that run was started by " + startedBy));
        return START_NOT_STICKY;
    }

    private void unwatch() {
        if (token != null && death != null) {
            try {
                token.unlinkToDeath(death, 0);
            } catch (RuntimeException ignore) {
            }
        }
        token = null;
        death = null;
    }

    @Override
    public void onDestroy() {
        unwatch();
        // Ends the /proc poller: a stopped service decides nothing.
        handled = true;
        super.onDestroy();
    }

    /** Watches one process at a time; only its first observed death counts. */
    private synchronized void died(String how) {
        if (handled) return;
        handled = true;
        // Copied now, since a new start may change these fields before the worker thread reads
        // them.
        final int dead = pid;
        final int sid = lastStart;
        final String stamp = startedBy;
        final String reason = how;
        new Thread(() -> {
            try {
                decide(dead, stamp, reason);
            } catch (RuntimeException e) {
                note("pid " + dead + ": " + e);
            }
            // Stop only if no newer process has been handed over meanwhile.
            main.post(() -> {
                // stopSelfResult does nothing if a newer start id has arrived since sid.
                if (pid == dead) stopSelfResult(sid);
            });
        }, "dm-guard").start();
    }

    private File file(String n) {
        return new File(getFilesDir(), n);
    }

    private void decide(int dead, String startedBy, String how) {
        long now = System.currentTimeMillis();
        // Give the dying process a moment before reading its marker.
        SystemClock.sleep(300);
        SafeMode.Marker marker = SafeMode.Marker.read(file(SafeMode.MARKER));
        // Age can be negative if the marker's clock lies ahead, so both directions are bounded by
        // FRESH_MS.
        long age = marker != null ? now - marker.time : 0;
        if (marker == null || marker.pid != dead || marker.time <= 0
                || age > FRESH_MS || age < -FRESH_MS) {
            note("pid " + dead + " ended (" + how
                    + ") without a fresh graphics-failure marker: not a graphics crash, nothing to do");
            return;
        }
        // "guard-first" holds the pid of a run that reached its first frames.
        String progress = VkDrivers.readText(file(SafeMode.FIRST));
        boolean fresh = progress != null && progress.trim().equals(String.valueOf(dead));
        String relaunchState = VkDrivers.readText(file(SafeMode.RELAUNCH));
        long lastT = 0;
        int lastN = 0;
        // Missing or unparsable state leaves lastT at 0, so both the QUICK_MS and WINDOW_MS tests
        // fail.
        if (relaunchState != null) {
            for (String line : relaunchState.split("\n")) {
                try {
                    if (line.startsWith("time=")) lastT = Long.parseLong(line.substring(5).trim());
                    else if (line.startsWith("n=")) lastN = Integer.parseInt(line.substring(2).trim());
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // Only automatic relaunches face the quick-death and count limits; any other start resets
        // the count to 1.
        boolean automatic = "guard".equals(startedBy);
        String detail = "pid " + dead + " died with a graphics failure (" + marker.why
                + ", count " + marker.count + ")";
        if (automatic && (!fresh || now - lastT < QUICK_MS)) {
            note(detail + "; it was an automatic relaunch that crashed again "
                    + (!fresh ? "before its first frames"
                    : "within " + (now - lastT) / 1000 + " s")
                    + ": no relaunch, the message waits for the next start");
            return;
        }
        // Example: an automatic relaunch 4 minutes after the last one, with lastN 2, gives n 3;
        // after 12 minutes it gives n 1.
        int n = automatic && now - lastT < WINDOW_MS ? lastN + 1 : 1;
        if (n > MAX_RELAUNCHES) {
            note(detail + "; " + lastN + " relaunches within 10 minutes already: no relaunch");
            return;
        }
        // Written before sending, so a relaunch that dies at once already sees this time and
        // count.
        SafeMode.write(file(SafeMode.RELAUNCH),
                "time=" + now + "\nn=" + n + "\nfrom=" + dead + "\n");

        boolean sent = false;
        if (relaunch != null) {
            try {
                Bundle opts = null;
                // From API 34, the sender must opt in before the PendingIntent may start an
                // activity from the background.
                if (Build.VERSION.SDK_INT >= 34) {
                    ActivityOptions o = ActivityOptions.makeBasic();
                    o.setPendingIntentBackgroundActivityStartMode(Build.VERSION.SDK_INT >= 36
                            ? 3 // MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS (API 36)
                            : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                    opts = o.toBundle();
                }
                relaunch.send(this, 0, null, null, null, null, opts);
                sent = true;
            } catch (PendingIntent.CanceledException | RuntimeException e) {
                note(detail + "; relaunch failed: " + e);
            }
        }
        // "Sent" is not "started": wait up to 5 s for a new game process.
        boolean running = false;
        // At most 25 polls at 200 ms each, for 5 s in all.
        for (int i = 0; sent && i < 25 && !running; i++) {
            SystemClock.sleep(200);
            running = gameRunning(dead);
        }
        if (running) {
            note(detail + "; relaunched the game (" + n + " in a row)");
            return;
        }
        note(detail + "; " + (sent ? "Android did not start the game from the background"
                : "no relaunch intent") + ": " + notifyRestart());
    }

    /** Is an instance of our package alive, apart from the one that just died? */
    private boolean gameRunning(int dead) {
        ActivityManager am = getSystemService(ActivityManager.class);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // The guard's own process is never counted as the game.
            if (p.pid == dead || p.pid == android.os.Process.myPid()) continue;
            if (getPackageName().equals(p.processName)) return true;
        }
        return false;
    }

    private String notifyRestart() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return "no notification manager";
        // From API 33, posting needs the runtime permission.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            return "notification skipped (POST_NOTIFICATIONS not granted)";
        }
        if (!nm.areNotificationsEnabled()) {
            return "notification skipped (notifications off for the app)";
        }
        try {
            // Calling this again with the same id does not create a second channel.
            NotificationChannel ch = new NotificationChannel("safe",
                    GearText.s(this, "notif_safe_channel"),
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
            // Falls back to DmActivity when no activity name was handed over.
            Intent i = new Intent()
                    .setClassName(this, activity.isEmpty() ? getPackageName() + ".DmActivity" : activity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(SafeMode.EXTRA, "notification");
            // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, and
            // notification id 4714 replaces an earlier notice instead of adding another.
            PendingIntent pi = PendingIntent.getActivity(this, 4714, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification note = new Notification.Builder(this, "safe")
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(GearText.s(this, "notif_safe_title",
                            getApplicationInfo().loadLabel(getPackageManager())))
                    .setContentText(GearText.s(this, "notif_safe_text"))
                    .setStyle(new Notification.BigTextStyle().bigText(GearText.s(this, "notif_safe_text")))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ERROR)
                    .build();
            nm.notify(4714, note);
            return "notification posted";
        } catch (RuntimeException e) {
            return "notification failed: " + e;
        }
    }

    private void note(String line) {
        Log.i("dm-guard", line);
        // Appends; write errors are ignored so that logging never interrupts a decision.
        try (OutputStream os = new FileOutputStream(file(SafeMode.GUARD_LOG), true)) {
            os.write((SafeMode.stamp(System.currentTimeMillis()) + " " + line + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
        }
    }
}
