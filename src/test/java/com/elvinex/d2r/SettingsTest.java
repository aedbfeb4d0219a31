/*
 * Runs the full activity under Robolectric and works the gear settings dialog the way a player
 * would. The pause menu is opened with KEYCODE_MENU and driven with the d-pad, controls are found
 * in the dialog's view tree by their label prefix and clicked, and the dialog's buttons are
 * pressed. Results are then read back from the "doom_graphics" and "doom_controls" prefs, the
 * engine's boot log, toasts and the next start. Every helper idles the main looper, so posted work
 * has run before the assertions.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The gear settings, opened from the pause menu, and the game folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Sends a full press, down then up, then runs whatever the activity posted.
     */
    static void key(DmActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the pause menu afresh (past its debounce) and picks its row n with the d-pad. */
    static void menuRow(DmActivity a, int n) {
        // A menu left open is closed first. The 1 s wait beforehand keeps the menu key from being
        // dropped by the debounce.
        if (a.frontMenu().isOpen()) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            key(a, KeyEvent.KEYCODE_MENU);
        }
        // The same 1 s wait lets the reopening press get past the debounce too.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        key(a, KeyEvent.KEYCODE_MENU);
        // n presses of down from the first row reach row n. Row 1 is the settings and row 7 is
        // "Check for updates".
        for (int i = 0; i < n; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The pause menu's "Game settings…". */
    static AlertDialog openSettings(DmActivity a) {
        menuRow(a, 1);
        // The settings dialog is the newest one Robolectric has recorded.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The n-th control of the dialog whose text starts with the given one. */
    static <T extends TextView> T control(AlertDialog d, Class<T> type, String text, int n) {
        // Labels are matched by prefix, so n chooses among controls that share one, such as the
        // two "30" choices.
        List<T> hits = new ArrayList<>();
        for (T v : Game.find(d.getWindow().getDecorView(), type))
            if (v.getText().toString().startsWith(text)) hits.add(v);
        return hits.get(n);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static ActivityController<DmActivity> game() {
        Game.makeData();
        return Game.start();
    }

    static SharedPreferences prefs(String name) {
        return Game.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void saveFromThePauseMenuStoresThePages() {
        DmActivity a = game().get();
        AlertDialog d = openSettings(a);
        assertTrue(d.isShowing());
        control(d, CompoundButton.class, "85% (612p)", 0).performClick();
        control(d, CompoundButton.class, GearText.s(a, "gear_upscaler_fsr"), 0).performClick();
        control(d, CompoundButton.class, "30", 1).performClick();      // the frame-rate limit (the DRS target is first)
        control(d, CompoundButton.class, "1.3", 0).performClick();     // look
        control(d, CompoundButton.class, GearText.s(a, "gear_large"), 0).performClick();
        control(d, CheckBox.class, GearText.s(a, "gear_fps_counter"), 0).performClick();
        control(d, CompoundButton.class, "0.5", 0).performClick();     // aim assist strength
        List<SeekBar> bars = Game.find(d.getWindow().getDecorView(), SeekBar.class);
        bars.get(bars.size() - 1).setProgress(20);                    // controls' size: 80%
        // The positive button stores every page at once.
        press(d, DialogInterface.BUTTON_POSITIVE);

        SharedPreferences game = prefs("doom_graphics"), pad = prefs("doom_controls");
        // res 1 is the "85% (612p)" choice, and upscaler 1 is the FSR one.
        assertEquals(1, game.getInt("res", 0));
        assertEquals(1, game.getInt("upscaler", 0));
        assertEquals(30, game.getInt("fps_limit", 0));
        assertEquals(0.5f, game.getFloat("aa", 0), 0);
        assertEquals(1.3f, pad.getFloat("look", 0), 0);
        // The large dead-zone choice stores 0.25.
        assertEquals(0.25f, pad.getFloat("move_dz", 0), 0);
        // The click turned the FPS counter off, so false was stored.
        assertFalse(pad.getBoolean("fps", true));
        assertEquals(80, pad.getInt("size", 0));

        // The next start exports them all without an error.
        org.robolectric.shadows.ShadowLog.clear();
        // A second start must log no "gear settings env" error for any of the values saved above.
        Game.start();
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogsForTag("dm"))
            assertFalse(l.msg, l.msg.startsWith("gear settings env"));
    }

    @Test
    public void liveSettingsReachTheEngine() throws Exception {
        DmActivity a = game().get();
        AlertDialog d = openSettings(a);
        // DRS, light and motion aim are check boxes turned on here, and 16:9 picks the aspect. All
        // of them are sent to the running engine.
        control(d, CheckBox.class, a.getString(R.string.gear_drs), 0).performClick();
        control(d, CheckBox.class, a.getString(R.string.gear_light), 0).performClick();
        control(d, CompoundButton.class, "16:9", 0).performClick();
        control(d, CheckBox.class, a.getString(R.string.gear_motion_aim), 0).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        String log = Game.bootLog();
        // Each call is matched together with its trailing newline, so "nativeSetDrs 1" can't be
        // satisfied by a longer number.
        for (String call : new String[] { "nativeSetDrs 1", "nativeSetDrsFps 60", "nativeSetLight 1",
                "nativeWideLive 0", "nativeSetGameSetting 0 1" })
            assertTrue(call + " in\n" + log, log.contains(call + "\n"));
        // Only game setting 0 changed, so no call for setting 1 may be sent.
        assertFalse(log, log.contains("nativeSetGameSetting 1 "));
        // Changing the aspect while the game runs shows this toast.
        assertEquals(GearText.s(a, "toast_wide_now"), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("doom_graphics").getBoolean("light", false));
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        DmActivity a = game().get();
        AlertDialog d = openSettings(a);
        control(d, CompoundButton.class, "85% (612p)", 0).performClick();
        control(d, CheckBox.class, a.getString(R.string.gear_light), 0).performClick();
        press(d, DialogInterface.BUTTON_NEGATIVE);
        // Cancel writes no pref and sends no live call, even for choices already clicked in the
        // dialog.
        assertFalse(prefs("doom_graphics").contains("res"));
        assertFalse(Game.bootLog().contains("nativeSetLight"));
    }

    /** The folder page's chooser, with a typed path. */
    static void typeFolder(DmActivity a, String path) {
        AlertDialog settings = openSettings(a);
        // The chooser opens from the folder page's button as a dialog of its own, which becomes
        // the latest one.
        control(settings, Button.class, a.getString(R.string.folder_choose), 0).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The chooser's first text field takes the typed path.
        Game.find(d.getWindow().getDecorView(), EditText.class).get(0).setText(path);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aTypedFolderIsTheOneTheEngineGetsNextTime() throws Exception {
        ActivityController<DmActivity> c = game();
        File mine = new File(Game.storage(), "Games/Mine");
        mine.mkdirs();
        typeFolder(c.get(), mine.getAbsolutePath());
        // The typed path is stored under GameFolder.PREF and also shown in the activity's folder
        // line.
        assertEquals(mine.getAbsolutePath(), prefs("doom_graphics").getString(GameFolder.PREF, ""));
        assertTrue(c.get().folderLine(), c.get().folderLine().contains(mine.getAbsolutePath()));
        // The activity is torn down, so the next start has to read the path back from the pref.
        c.pause().stop().destroy();

        Game.start();
        // Spaces on both sides match the path as a whole argument, not as the prefix of a longer
        // path.
        assertTrue(Game.bootLog(), Game.bootLog().contains(" " + mine.getAbsolutePath() + " "));
    }

    @Test
    public void aPathThatIsNoFolderIsRefused() {
        DmActivity a = game().get();
        File file = new File(Game.storage(), "notes.txt");
        typeFolder(a, file.getAbsolutePath());
        // A file is refused with a toast that names it, and the pref is never written.
        assertEquals(a.getString(R.string.folder_not_path, file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("doom_graphics").contains(GameFolder.PREF));
    }
}
