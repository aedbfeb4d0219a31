/*
 * Checks the update notice end to end. Game.web serves a canned latest-release answer, then the
 * app starts or the pause menu asks. The test waits for the background checks and reads the newest
 * dialog's title and message. It covers the notice at start, the manual check with its failure
 * messages, the switch that turns off the start check, the game files' version prompt,
 * pre-releases, and the version and notes helpers.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update notice: at the start, on demand, and the game files' version. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Key under which Game.web serves the latest-release answer. The .status and .headers suffixes
     * used below set the reply's status and headers.
     */
    static final String LATEST = "api.github.com/repos/example-user/doom-port/releases/latest";
    /**
     * Notes with an English and a Russian section. The doubled backslash puts an escaped newline
     * into the JSON string.
     */
    static final String NOTES = "## English\\n- Faster menus\\n## Русский\\n- Быстрее меню";

    static void latest(String tag, boolean prerelease) throws IOException {
        Game.web(LATEST, ("{\"tag_name\":\"" + tag + "\",\"html_url\":\"https://github.com/example-user/doom-port/releases/"
                + tag + "\",\"body\":\"" + NOTES + "\",\"draft\":false,\"prerelease\":" + prerelease + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    static boolean logged(String start) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("dm")) if (l.msg.startsWith(start)) return true;
        return false;
    }

    /** A start, its checks' threads done, then past the notices' start delay. */
    static AlertDialog startAndWait() throws InterruptedException {
        // The log is cleared first, so the waits only see lines from this start.
        ShadowLog.clear();
        Game.start();
        // Both background checks log a line when they finish.
        Game.waitFor(() -> logged("[java] game files: ") && logged("[java] update check: "));
        Thread.sleep(100);
        // Five seconds of main-looper time gets past the notices' start delay. The result is null
        // when no dialog was shown.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        // Returns null for a missing dialog instead of throwing.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static String title(AlertDialog d) {
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void aNewerReleaseIsAnnouncedOnceAtTheStart() throws Exception {
        Game.makeData();
        latest("v0.6.0", false);
        AlertDialog d = startAndWait();
        assertEquals("New version v0.6.0", title(d));
        // Only the English section of the notes is shown.
        assertTrue(message(d), message(d).contains("Faster menus") && !message(d).contains("Быстрее"));
        d.dismiss();
        // The same dialog is still the latest after a second start, so the release isn't announced
        // again.
        assertSame(d, startAndWait());
    }

    /** "Check for updates", then its answer, after the spinner. */
    static AlertDialog checkFromThePauseMenu(DmActivity a) throws InterruptedException {
        // The dialog from before the check is kept, so the wait can tell a new dialog from it.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SettingsTest.menuRow(a, 7);   // "Check for updates"
        Game.waitFor(() -> {
            String m = message((AlertDialog) ShadowAlertDialog.getLatestDialog());
            // The spinner has no message, which reads as "null", so waiting for a real message
            // skips past it.
            return ShadowAlertDialog.getLatestDialog() != before && !m.isEmpty() && !"null".equals(m);   // not the spinner
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void checkNowAnswersWithTheLatestOrTheFailure() throws Exception {
        Game.makeData();
        latest("v0.5.7", false);
        DmActivity a = Game.start().get();
        assertEquals("You have the latest version (v0.5.7).", message(checkFromThePauseMenu(a)));
        // With the release server down, the check reports no connection. The finally block brings
        // the server back even if the assertion fails.
        stubserver.ReleaseServer.down(true);
        try {
            assertEquals("Could not check for updates: no connection", message(checkFromThePauseMenu(a)));
        } finally {
            stubserver.ReleaseServer.down(false);
        }
        // A 403 with no rate limit left is reported as busy.
        Game.web(LATEST + ".status", "403".getBytes(StandardCharsets.UTF_8));
        Game.web(LATEST + ".headers", "X-RateLimit-Remaining: 0".getBytes(StandardCharsets.UTF_8));
        assertEquals("Could not check for updates: GitHub is busy, try again later", message(checkFromThePauseMenu(a)));
    }

    @Test
    public void withTheSwitchOffTheStartDoesNotCheck() throws Exception {
        Game.makeData();
        latest("v0.6.0", false);
        SettingsTest.prefs("doom_graphics").edit().putBoolean(UpdateNotice.P_CHECK, false).apply();
        assertNull(startAndWait());
        // With the switch off nothing is fetched, so no cache is stored either.
        assertFalse(SettingsTest.prefs("doom_graphics").contains(UpdateNotice.P_CACHE));
    }

    @Test
    public void olderGameFilesAskForTheSetupAgain() throws Exception {
        // game_files 0 marks the data as older than the app expects.
        Files.write(new File(Game.makeData(), "game_files.json").toPath(), "{\"game_files\":0}".getBytes(StandardCharsets.UTF_8));
        AlertDialog d = startAndWait();
        assertEquals("Re-run setup on your PC", title(d));
        assertTrue(message(d), message(d).contains(Game.context().getString(R.string.gf_features_v1)));
        // The game is held while the prompt is shown and released once it is dismissed.
        assertTrue(Game.bootLog().contains("nativeHold 1\n") && !Game.bootLog().contains("nativeHold 0\n"));   // the game waits behind it
        d.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(Game.bootLog().contains("nativeHold 0\n"));
    }

    @Test
    public void aPreReleaseIsNoUpdate() throws Exception {
        Game.makeData();
        latest("v0.6.0", true);
        // A pre-release tag brings no notice, although the same tag as a full release does.
        assertNull(startAndWait());
    }

    @Test
    public void versionsAndNotes() {
        // Version parts compare as numbers, so 0.10.0 beats 0.9.9, and the leading v is ignored.
        assertTrue(UpdateNotice.compareVersions("v0.10.0", "0.9.9") > 0);
        assertEquals(0, UpdateNotice.compareVersions("v0.5.7", "0.5.7"));
        // A suffixed tag sorts before its plain release.
        assertTrue(UpdateNotice.compareVersions("v0.6.0-rc1", "0.6.0") < 0);
        String body = "## English\n- Faster menus\n## Русский\n- Быстрее меню";
        // "ru" picks the Russian section, and "de", which has no section, falls back to English.
        assertEquals("- Быстрее меню", UpdateNotice.changelog(body, "ru"));
        assertEquals("- Faster menus", UpdateNotice.changelog(body, "de"));
    }
}
