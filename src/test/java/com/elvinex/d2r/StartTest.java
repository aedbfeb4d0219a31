package com.elvinex.d2r;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheEngineWithThePad() throws Exception {
        Game.storage();
        Game.dataDir().mkdirs();
        ActivityController<DmActivity> c = Game.start();
        String log = Game.bootLog();
        assertTrue(log, log.contains("nativeStart ") && log.contains(Game.dataDir().getAbsolutePath()));
        assertEquals(1, Game.find(c.get().getWindow().getDecorView(), DoomPadView.class).size());
    }

    @Test
    public void missingDataShowsItsMessage() throws Exception {
        // Download/DOOM Mobile is a file here, so no folder can be made there either.
        Game.storage();
        Game.dataDir().getParentFile().mkdirs();
        assertTrue(Game.dataDir().createNewFile());
        ActivityController<DmActivity> c = Game.start();
        assertFalse(Game.dataDir().isDirectory());
        String shown = Game.find(c.get().getWindow().getDecorView(), TextView.class).get(0).getText().toString();
        assertEquals(c.get().getString(R.string.dmAndroidMissingData), shown);
    }
}
