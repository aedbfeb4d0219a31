/*
 * Runs DmActivity in an 800x400 dp landscape configuration and checks the game screen's own input
 * paths through the engine calls written to the session log. It covers touches on DoomPadView, the
 * gear's pause menu, the layout editor and its saved layout after a restart, the skin picker and
 * switch preset, the mode row, save export and import, and a gamepad that puts the pad into
 * controller mode. Touches are given as fractions of the pad's width and height and scaled when
 * dispatched, so the positions follow the view's real size.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game screen's own jobs: the on-screen pad, the pause menu, the saves and controllers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PadTest {
    /**
     * Returns the first DoomPadView found in the window's view tree.
     */
    static DoomPadView pad(DmActivity a) {
        return Game.find(a.getWindow().getDecorView(), DoomPadView.class).get(0);
    }

    static void touch(DoomPadView p, int action, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // The fractions are scaled by the view's size: fx 0.86 lands at 0.86 of its width.
        MotionEvent e = MotionEvent.obtain(t, t, action, fx * p.getWidth(), fy * p.getHeight(), 0);
        p.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(DoomPadView p, float fx, float fy) {
        touch(p, MotionEvent.ACTION_DOWN, fx, fy);
        touch(p, MotionEvent.ACTION_UP, fx, fy);
    }

    @Test
    public void padPressesReachTheEngine() throws Exception {
        DmActivity a = SettingsTest.game().get();
        DoomPadView p = pad(a);
        touch(p, MotionEvent.ACTION_DOWN, 0.86f, 0.79f);   // FIRE
        touch(p, MotionEvent.ACTION_MOVE, 0.80f, 0.70f);   // its drag looks
        touch(p, MotionEvent.ACTION_UP, 0.80f, 0.70f);
        String log = Game.bootLog();
        // FIRE sends one press line and one release line for the same key; the drag adds only look
        // lines.
        assertTrue(log, log.contains("nativePadKey 32000 113 1\n") && log.contains("nativePadKey 32000 113 0\n"));
        assertTrue(log, log.contains("nativeLookDelta "));
    }

    @Test
    public void theGearOpensThePauseMenu() {
        DmActivity a = SettingsTest.game().get();
        // Runs a second of main-looper time before the tap on the gear at the top centre.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        tap(pad(a), 0.5f, 0.09f);
        ShadowLooper.idleMainLooper();
        assertTrue(a.frontMenu().isOpen());
    }

    /** The editor's Save button, at the top centre. */
    static void editorSave(DoomPadView p) {
        // Six buttons of 0.17 H with 0.02 H gaps are centred, and the tap hits the sixth button's
        // centre. For an 800 by 400 view: bw 68, gap 8, row 448, x0 176, so x = 176 + 5·76 + 34 =
        // 590 and y = 14 + 17 = 31.
        float h = p.getHeight(), bw = 0.17f * h, gap = 0.02f * h;
        float x0 = (p.getWidth() - (6 * bw + 5 * gap)) / 2f;
        tap(p, (x0 + 5 * (bw + gap) + bw / 2) / p.getWidth(), (0.035f * h + 0.0425f * h) / h);
    }

    @Test
    public void aMovedButtonKeepsItsPlaceAfterARestart() throws Exception {
        ActivityController<DmActivity> c = SettingsTest.game();
        SettingsTest.menuRow(c.get(), 3);   // "Edit the layout"
        DoomPadView p = pad(c.get());
        assertTrue(p.editing());
        // In edit mode, the drag moves the FIRE button from its place to 0.55, 0.55.
        touch(p, MotionEvent.ACTION_DOWN, 0.86f, 0.79f);
        touch(p, MotionEvent.ACTION_MOVE, 0.55f, 0.55f);
        touch(p, MotionEvent.ACTION_UP, 0.55f, 0.55f);
        editorSave(p);
        assertFalse(p.editing());
        // The activity is destroyed, so the next start has to read the saved layout.
        c.pause().stop().destroy();

        DoomPadView again = pad(Game.start().get());
        // On a fresh start, the new spot sends the same key press as FIRE did before.
        tap(again, 0.55f, 0.55f);
        assertTrue(Game.bootLog(), Game.bootLog().contains("nativePadKey 32000 113 1\n"));
    }

    @Test
    public void theSkinPickerOffersThePackAndTheSwitchPresetShowsItsControls() throws Exception {
        DmActivity a = SettingsTest.game().get();
        SettingsTest.menuRow(a, 2);   // "On-screen gamepad…"
        AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SettingsTest.control(sheet, TextView.class, "Skin: ", 0).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog skins = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first skin entry is the plain pad and the second is the pack's Ergo skin.
        assertEquals("Classic (no skin)", skins.getListView().getAdapter().getItem(0).toString());
        assertEquals("Ergo", skins.getListView().getAdapter().getItem(1).toString());
        shadowOf(skins.getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        SettingsTest.control(sheet, RadioButton.class, "Switch: two sticks", 0).performClick();
        ShadowLooper.idleMainLooper();

        DoomPadView p = pad(a);
        // Drawing onto a bitmap the size of the view makes the skin log how many sprites it used.
        p.draw(new Canvas(Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888)));
        boolean drawn = false;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("dm"))
            drawn |= l.msg.matches("\\[front\\] pad skin ergo \\(phone\\): [1-9][0-9]* sprites");
        assertTrue(drawn);
        // The switch preset's A button (overlay_default.tsv, phone): 0.92 W + 0.12 H, 0.5 H.
        tap(p, 0.92f + 0.12f * p.getHeight() / p.getWidth(), 0.5f);
        assertTrue(Game.bootLog(), Game.bootLog().contains("nativePadKey 32000 66 1\n"));
    }

    @Test
    public void modeSwitchesTheLightModeInTheEngine() throws Exception {
        DmActivity a = SettingsTest.game().get();
        SettingsTest.menuRow(a, 4);   // "Mode: docked (full quality)"
        assertTrue(Game.bootLog().contains("nativeSetLight 1\n"));
        assertTrue(SettingsTest.prefs("doom_graphics").getBoolean("light", false));
    }

    @Test
    public void anExportComesBackThroughTheImportAtTheNextStart() throws Exception {
        // A save file under files/save/Ada, with "first" as the content that the export should
        // carry.
        File save = new File(Game.context().getFilesDir(), "save/Ada/Ada.d2s");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        ActivityController<DmActivity> c = SettingsTest.game();
        SettingsTest.menuRow(c.get(), 5);   // "Export save"
        File exports = new File(Game.dataDir(), "saves");
        // Waits until the export folder holds one entry that no longer ends in .part.
        Game.waitFor(() -> exports.list() != null && exports.list().length == 1
                && !exports.list()[0].endsWith(".part"));
        String name = exports.list()[0];
        // The export is named eight digits, a dash and six digits.
        assertTrue(name, name.matches("\\d{8}-\\d{6}"));
        // Changes the file so the imported content can be told apart from what is on disk now.
        Files.write(save.toPath(), "second".getBytes(StandardCharsets.UTF_8));

        SettingsTest.menuRow(c.get(), 6);   // "Import save…"
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(list.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        SettingsTest.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Right after the import is confirmed, the file still reads "second". The next start
        // brings back "first".
        assertEquals("second", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
        c.pause().stop().destroy();

        Game.start();
        assertEquals("first", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
    }

    /** A gamepad as the input manager lists it. */
    static InputDevice gamepad(int id) throws Exception {
        // The builder class is looked up by name and driven through reflection.
        Class<?> b = Class.forName("android.view.InputDevice$Builder");
        Object builder = b.getConstructor().newInstance();
        b.getMethod("setId", int.class).invoke(builder, id);
        b.getMethod("setName", String.class).invoke(builder, "Test pad");
        // Sources include both gamepad and joystick, as a controller reports them.
        b.getMethod("setSources", int.class).invoke(builder, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        return (InputDevice) b.getMethod("build").invoke(builder);
    }

    @Test
    public void aControllerReachesTheEngineAndHidesThePad() throws Exception {
        DmActivity a = SettingsTest.game().get();
        shadowOf(a.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(gamepad(7));
        // The device is registered with the input manager first, so the callback can look it up.
        a.onInputDeviceAdded(7);
        assertTrue(pad(a).controllerMode());
        long t = SystemClock.uptimeMillis();
        KeyEvent press = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        shadowOf(press).setDevice(InputDevice.getDevice(7));   // as the input system fills it in
        a.dispatchKeyEvent(press);
        // Key lines carry the sending device's id, 7 here, where the on-screen pad's lines carry
        // 32000.
        assertTrue(Game.bootLog(), Game.bootLog().contains("nativePadKey 7 96 1\n"));
        shadowOf(a.getSystemService(android.hardware.input.InputManager.class)).removeInputDevice(7);
        // Removing the device and calling the callback turns controller mode off, and the pad
        // shows again.
        a.onInputDeviceRemoved(7);
        assertFalse(pad(a).controllerMode());
    }
}
