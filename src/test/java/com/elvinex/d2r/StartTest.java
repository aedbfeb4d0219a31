/*
 * Launches DmActivity through Game's helpers and checks what reaches the engine's boot log and the
 * screen. The cases are a normal start with data, a start without data, the choice of display mode
 * and later display changes, and the art dump launch. Game.makeData runs before Game.start
 * whenever the engine is expected to start. Without it the activity shows only its missing-data
 * message and no pad.
 */
package com.elvinex.d2r;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheEngineWithThePad() throws Exception {
        Game.makeData();
        ActivityController<DmActivity> c = Game.start();
        String log = Game.bootLog();
        // The engine is started with the data folder's path.
        assertTrue(log, log.contains("nativeStart ") && log.contains(Game.dataDir().getAbsolutePath()));
        // Exactly one on-screen pad is added.
        assertEquals(1, Game.find(c.get().getWindow().getDecorView(), DoomPadView.class).size());
    }

    @Test
    public void missingDataShowsItsMessage() throws Exception {
        ActivityController<DmActivity> c = Game.start();   // no game data: Download/DOOM Mobile has no romfs
        View root = c.get().getWindow().getDecorView();
        // The first TextView in the tree carries the message.
        assertEquals(c.get().getString(R.string.dmAndroidMissingData), Game.find(root, TextView.class).get(0).getText().toString());
        assertEquals(0, Game.find(root, DoomPadView.class).size());
    }

    @Test
    public void theDisplayModeAndItsChangesReachTheGame() throws Exception {
        Game.makeData();
        // Mode 1 runs at 60 Hz and mode 2 at 90 Hz at the same size, so the 90 fps limit set below
        // should select mode 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 800, 400, 60f), new Display.Mode(2, 800, 400, 90f));
        SettingsTest.prefs("doom_graphics").edit().putInt("fps_limit", 90).apply();
        DmActivity a = Game.start().get();
        assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
        Display d = a.getWindow().getDecorView().getDisplay();
        // Refresh rate and rotation changes after the start must be forwarded. 90 Hz is logged as
        // 90.00, and ROTATION_270 is the constant 3.
        shadowOf(d).setRefreshRate(90f);
        shadowOf(d).setRotation(Surface.ROTATION_270);   // the change is reported
        ShadowLooper.idleMainLooper();
        String log = Game.bootLog();
        assertTrue(log, log.contains("nativeRefresh 90.00\n") && log.contains("nativeRotation 3\n"));
    }

    static void png(File f) throws Exception {
        // A blank 64 x 64 PNG is enough to stand as each input image of the dump.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theArtDumpWritesTheOverlayArt() throws Exception {
        File files = Game.context().getFilesDir(), dump = new File(files, "dm/artdump");
        // The dmArtDump extra turns this launch into the art dump.
        Intent launch = new Intent(Game.context(), DmActivity.class).putExtra("dmArtDump", true);
        // It finishes in onCreate, so the system goes on to no other step.
        assertTrue(Robolectric.buildActivity(DmActivity.class, launch).create().get().isFinishing());
        // With no overlay art, the dump logs an IOException and creates no dump folder.
        assertTrue(UpdatesTest.logged("art dump: java.io.IOException: overlay art missing"));
        assertFalse(dump.exists());
        // With these two images in place, the next run logs no error.
        png(new File(files, "dm/overlay/touchart/dm_mobile_socket.png"));
        png(new File(files, "dm/overlay/hud_v4_ui/sil_dm_native_skill_0.png"));
        ShadowLog.clear();
        Robolectric.buildActivity(DmActivity.class, launch).create();
        assertFalse(UpdatesTest.logged("art dump: "));
        // The dump then writes 15 PNG files.
        assertEquals(15, dump.list((dir, name) -> name.endsWith(".png")).length);
    }
}
