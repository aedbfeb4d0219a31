/*
 * Checks the plain rule helpers behind the settings against a real preferences file and temporary
 * folders. These are DoomGear's reads of the aspect and upscaler prefs, including migration from
 * older boolean keys and clamping of out-of-range ints. They also cover the order in which
 * GameFolder.check reports what a game folder lacks.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the settings pages rest on: pref migrations and the game folder's checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    static SharedPreferences prefs() {
        // The same "doom_graphics" file the settings dialog writes, so each test sees prefs as
        // DoomGear reads them.
        return Game.context().getSharedPreferences("doom_graphics", Context.MODE_PRIVATE);
    }

    @Test
    public void aspectMigratesTheWideFlagOnceAndClamps() {
        prefs().edit().putBoolean("wide", false).apply();
        // wide=false migrates to aspect 1. The old key is then removed, so the migration runs only
        // once.
        assertEquals(1, DoomGear.aspectPref(prefs()));
        assertFalse(prefs().contains("wide"));
        assertEquals(1, prefs().getInt("aspect", -1));
        prefs().edit().putInt("aspect", 7).apply();
        // 7 is above the range and clamps to 2, the highest value.
        assertEquals(2, DoomGear.aspectPref(prefs()));
        prefs().edit().clear().apply();
        // With neither key present the result is 0.
        assertEquals(0, DoomGear.aspectPref(prefs()));
    }

    @Test
    public void upscalerMigratesTheBooleanAndKeepsIt() {
        prefs().edit().putBoolean("upscale", true).apply();
        assertEquals(DoomGear.UPSCALER_FSR, DoomGear.upscalerPref(prefs()));
        // Unlike wide, the old upscale boolean is left in place after the migration.
        assertTrue(prefs().getBoolean("upscale", false));
        prefs().edit().putInt("upscaler", 9).apply();
        // Out-of-range values clamp at both ends: 9 becomes UPSCALER_SGSR2_LOW and -2 becomes 0.
        assertEquals(DoomGear.UPSCALER_SGSR2_LOW, DoomGear.upscalerPref(prefs()));
        prefs().edit().putInt("upscaler", -2).apply();
        assertEquals(0, DoomGear.upscalerPref(prefs()));
    }

    static void touch(File f) throws IOException {
        f.getParentFile().mkdirs();
        // createNewFile must succeed, so a file left over from an earlier step fails the test.
        assertTrue(f.createNewFile());
    }

    @Test
    public void gameFolderStatesFollowWhatIsMissing() throws IOException {
        Context c = Game.context();
        File dir = new File(c.getCacheDir(), "game");
        // Each step below adds just what the previous state lacked, which walks the checks in the
        // order they are made.
        assertEquals(GameFolder.MISSING, GameFolder.check(c, dir));
        File file = new File(c.getCacheDir(), "file");
        touch(file);
        // A plain file where the folder should be reports UNREADABLE, not MISSING.
        assertEquals(GameFolder.UNREADABLE, GameFolder.check(c, file));
        dir.mkdirs();
        assertEquals(GameFolder.NO_ROMFS, GameFolder.check(c, dir));
        touch(new File(dir, "romfs/data.bin"));
        assertEquals(GameFolder.NO_MODULES, GameFolder.check(c, dir));
        for (String m : GameFolder.MODULES) touch(new File(dir, "dm/out/" + m));
        // A shaders folder holding only a .txt file still reports NO_SHADERS. The main.xgs added
        // next turns the result to OK.
        touch(new File(dir, "dm/shaders/readme.txt"));
        assertEquals(GameFolder.NO_SHADERS, GameFolder.check(c, dir));
        touch(new File(dir, "dm/shaders/main.xgs"));
        assertEquals(GameFolder.OK, GameFolder.check(c, dir));
    }
}
