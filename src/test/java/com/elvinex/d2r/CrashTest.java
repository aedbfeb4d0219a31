/*
 * Runs the app under Robolectric through Game's helpers and checks what it leaves behind when a
 * run ends. It covers crash.txt in the public data folder after a run that ended in front, no
 * report after a quit, the safe-mode dialog shown once per marker file, DmGuard's log and relaunch
 * after a process died of a graphics failure, and the session logs kept and mirrored to
 * CrashLog.dir. The tests share filesDir and the data folder, so each one writes the files its
 * case needs before starting the game.
 */
package com.elvinex.d2r;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crash reports, the session logs, the safe-mode notice and the crash guard. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Game.dataDir resolves against the storage root that Game.storage sets, so this is called
     * only after makeData or start has run.
     */
    static File report() {
        return new File(Game.dataDir(), "logs/crash.txt");
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Used inside a waitFor poll, where the guard log may be half written or absent; a read
     * failure counts as empty text, so the wait keeps polling instead of throwing.
     */
    static String readQuietly(File f) {
        try {
            return read(f);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void aKilledRunIsReportedAtTheNextStart() throws Exception {
        Game.makeData();
        Game.start();       // killed in front: no quit, no stop
        // The second start plays the next launch. The report may appear after start returns, so
        // the test waits on its length before reading it.
        Game.start();
        Game.waitFor(() -> report().length() > 0);
        String r = read(report());
        assertTrue(r, r.startsWith("DOOM Mobile crash report\nreason: the app ended while the game was in front"));
        assertTrue(r, r.contains("\napp: org.doom.port 0.5.7") && r.contains("---- native log ") && r.contains("nativeStart "));
    }

    /** Stops System.exit, which would end the test's JVM, as the quit's last step. */
    static final class NoExit extends SecurityManager {
        /**
         * Every other permission check passes, so installing this manager blocks only exit.
         */
        @Override public void checkPermission(Permission p) {}
        /**
         * The thrown exception unwinds out of the dialog's click handler, and the test catches it
         * there.
         */
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    @Test
    public void aQuitLeavesNoReport() throws Exception {
        Game.makeData();
        DmActivity a = Game.start().get();
        SettingsTest.menuRow(a, 8);   // "Quit game"
        // The earlier manager is put back in finally, so later tests in the same JVM run without
        // NoExit.
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the positive button posted to the main looper, which is where the exit
            // is reached.
            ShadowLooper.idleMainLooper();
        } catch (SecurityException expected) {
            // the quit's System.exit
        } finally {
            System.setSecurityManager(was);
        }
        // The boot log shows the quit reached the engine even though System.exit was stopped.
        assertTrue(Game.bootLog().contains("nativeQuit\n"));
        Game.start();
        // Gives the next start time to write a report, if it would, before the test asserts there
        // is none.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(report().exists());
    }

    @Test
    public void theSafeModeNoticeShowsOnce() throws Exception {
        Game.makeData();
        Game.start().pause().stop().destroy();   // an earlier run of this install
        // The marker holds count, pid, time and why lines, and the dialog's message must carry the
        // why text.
        Files.write(new File(Game.context().getFilesDir(), SafeMode.MARKER).toPath(),
                ("count=1\npid=4242\ntime=" + System.currentTimeMillis() + "\nwhy=vkQueueSubmit: device lost\n")
                        .getBytes(StandardCharsets.UTF_8));
        Game.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Safe graphics mode", String.valueOf(shadowOf(d).getTitle()));
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("device lost"));
        // After dismissing, another start must not show a new dialog: the latest dialog stays the
        // same object, so the notice appears only once for this marker.
        d.dismiss();
        Game.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(d, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void theGuardRelaunchesAfterAGraphicsCrash() throws Exception {
        Context c = Game.context();
        int dead = 99_999_999;   // past any pid: gone
        Files.write(new File(c.getFilesDir(), SafeMode.MARKER).toPath(),
                ("count=1\npid=" + dead + "\ntime=" + System.currentTimeMillis() + "\nwhy=device lost\n")
                        .getBytes(StandardCharsets.UTF_8));
        // The relaunched game is a new process of the package.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(c.getPackageName(), 4321, null);
        // setProcesses makes this the only running process, so the dead pid is absent and one
        // process of the package is present.
        shadowOf(c.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(game));
        Intent relaunch = new Intent(c, DmActivity.class).putExtra(SafeMode.EXTRA, "guard");
        // The start intent carries the pid to watch, the PendingIntent the guard fires to
        // relaunch, a token bundle, the activity class name and an empty startedBy.
        Intent start = new Intent(c, DmGuard.class).putExtra("pid", dead)
                .putExtra("relaunch", PendingIntent.getActivity(c, 4713, relaunch, PendingIntent.FLAG_IMMUTABLE))
                .putExtra("token", new Bundle())
                .putExtra("activity", DmActivity.class.getName()).putExtra("startedBy", "");
        // startCommand begins the watch, and the guard's decision comes later; that is why the log
        // is polled for "relaunched".
        Robolectric.buildService(DmGuard.class, start).create().startCommand(0, 1);
        File log = new File(c.getFilesDir(), SafeMode.GUARD_LOG);
        Game.waitFor(() -> log.isFile() && readQuietly(log).contains("relaunched"));
        String g = read(log);
        assertTrue(g, g.contains("pid " + dead + " died with a graphics failure (device lost, count 1); relaunched the game (1 in a row)"));
        // guard-relaunch counts relaunches in a row, so the first one writes n=1.
        assertTrue(read(new File(c.getFilesDir(), "guard-relaunch")).contains("n=1\n"));
        // Firing the relaunch PendingIntent shows up as the next started activity, which is
        // DmActivity.
        assertEquals(DmActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDestroyedGuardStopsWatching() throws Exception {
        Context c = Game.context();
        // A real OS process gives the guard a live pid; sleep 30 outlives the rest of the test.
        Process game = new ProcessBuilder("sleep", "30").start();
        Intent start = new Intent(c, DmGuard.class).putExtra("pid", (int) game.pid());
        // The service is destroyed before the child is killed, so a guard still watching would log
        // the pid's end.
        Robolectric.buildService(DmGuard.class, start).create().startCommand(0, 1).destroy();
        game.destroy();
        game.waitFor();
        Thread.sleep(2000);   // past the poller's 500 ms turn and the decision's 300 ms wait
        String g = read(new File(c.getFilesDir(), SafeMode.GUARD_LOG));
        // The log must show that the watch began and hold no "ended" line.
        assertTrue(g, g.contains("watching pid " + game.pid()) && !g.contains("ended"));
    }

    @Test
    public void theSessionBeforeIsKeptAndMirroredAtTheStop() throws Exception {
        Game.start();        // no game data yet
        Game.makeData();
        // The second session has data. Its pause and stop must leave the first session's "missing
        // data" text in boot.prev.log and a copy of it in CrashLog.dir.
        Game.start().pause().stop();
        String before = read(new File(Game.context().getFilesDir(), "dm/boot.prev.log"));
        assertTrue(before, before.contains("missing data: ") && !Game.bootLog().contains("missing data: "));
        assertEquals(before, read(new File(CrashLog.dir(Game.context()), "boot.prev.log")));
    }

    /**
     * Sets boot.log to exactly size bytes, mirrors it, and returns the copy's length, which shows
     * whether a cut happened.
     */
    static long mirrored(long size) throws IOException {
        Context c = Game.context();
        File log = new File(c.getFilesDir(), "dm/boot.log");
        log.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
            // setLength also shortens a longer file left by an earlier call, so each call starts
            // at the exact size.
            f.setLength(size);
        }
        CrashLog.mirrorBootLogs(c);
        return new File(CrashLog.dir(c), "boot.log").length();
    }

    @Test
    public void longLogsAreCutOnlyPastTheHeadAndTail() throws Exception {
        Game.makeData();
        // A log of MIRROR_MAX + HEAD_BYTES is copied whole. One more byte makes the copy drop that
        // 1 byte and add the marker naming it, so the copy is whole + marker length. A log of
        // MIRROR_MAX is copied unchanged.
        long whole = CrashLog.MIRROR_MAX + CrashLog.HEAD_BYTES;
        assertEquals(whole, mirrored(whole));
        String marker = "\n---- [1 bytes left out] ----\n";
        assertEquals(whole + marker.length(), mirrored(whole + 1));
        assertEquals(CrashLog.MIRROR_MAX, mirrored(CrashLog.MIRROR_MAX));
    }
}
