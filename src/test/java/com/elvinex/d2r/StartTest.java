package com.elvinex.d2r;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheEngineWithThePad() throws Exception {
        Game.makeData();
        ActivityController<DmActivity> c = Game.start();
        String log = Game.bootLog();
        assertTrue(log, log.contains("nativeStart ") && log.contains(Game.dataDir().getAbsolutePath()));
        assertEquals(1, Game.find(c.get().getWindow().getDecorView(), DoomPadView.class).size());
    }

    @Test
    public void missingDataShowsItsMessage() throws Exception {
        // The chosen game folder is gone, and cannot be made again (a card taken out).
        java.io.File card = new java.io.File(Game.storage(), "card");
        assertTrue(card.createNewFile());
        Game.context().getSharedPreferences("doom_graphics", 0).edit()
                .putString(GameFolder.PREF, card + "/DOOM Mobile").apply();
        ActivityController<DmActivity> c = Game.start();
        String shown = Game.find(c.get().getWindow().getDecorView(), TextView.class).get(0).getText().toString();
        assertEquals(c.get().getString(R.string.dmAndroidMissingData), shown);
    }
}
