/*
 * Robolectric tests for the hero widgets that write made-up save files under the app's files/save
 * folder, place a 2x2 or 4x2 widget through the shadow AppWidgetManager, and check what its views
 * show. save() builds the bytes, put() writes them to save/NAME/NAME.d2s, and settled() polls
 * until the widget footer is filled and has changed, then returns the current view. Saves must be
 * written before the read they are meant to affect, which is placing the widget, pressing refresh
 * or stopping the game. The last test calls SaveSummaryReader directly to count the heroes it
 * accepts and the files it rejects.
 */
package com.elvinex.d2r;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvinex.d2r.widget.HeroWidget2x2Provider;
import com.elvinex.d2r.widget.HeroWidget4x2Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen hero widgets, read from the saves under files/save. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /** A save as notes.md gives its format; the stash is empty, so its zero gold stat is left out. */
    static byte[] save(String name, int clazz, int level, int lastPlayed, long exp, long gold) {
        // The layout, little-endian: signature at 0, version 97 at 4, file length at 8, checksum
        // at 12, last-played time at 32, class at byte 24, level at 27, name from 299, the "gf"
        // marker at 347, and a stat bit stream from byte 349.
        byte[] b = new byte[400];
        ByteBuffer w = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        w.putInt(0, 0xAA55AA55).putInt(4, 97).putInt(8, b.length).putInt(32, lastPlayed);
        b[24] = (byte) clazz;
        b[27] = (byte) level;
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, b, 299, n.length);
        b[347] = 'g';
        b[348] = 'f';
        // The bit cursor sits in a one-element array so that the lambda can advance it. Values go
        // least significant bit first, each set bit landing in byte bit/8 at position bit%8; for
        // example, id 12 in 9 bits sets bits 2 and 3 of byte 349, making it 0x0C.
        int[] bit = { 349 * 8 };
        java.util.function.BiConsumer<Long, Integer> put = (v, width) -> {
            for (int i = 0; i < width; i++, bit[0]++) if ((v >>> i & 1) != 0) b[bit[0] / 8] |= 1 << (bit[0] % 8);
        };
        // Each stat is a 9-bit id and then its value: 12 is the level in 7 bits, 13 the experience
        // in 32 bits, 14 the gold in 25 bits, and nine set bits end the list.
        put.accept(12L, 9); put.accept((long) level, 7);
        put.accept(13L, 9); put.accept(exp, 32);
        // A negative gold leaves the stat out, which the tests expect to read back as gold -1 and
        // show as "Gold: ?".
        if (gold >= 0) { put.accept(14L, 9); put.accept(gold, 25); }
        put.accept(0x1FFL, 9);
        int sum = 0;
        // Each byte is added after rotating the running sum left by one, and bytes 12 to 15 are
        // skipped because the sum is stored there.
        for (int i = 0; i < b.length; i++) sum = Integer.rotateLeft(sum, 1) + (i >= 12 && i < 16 ? 0 : b[i] & 0xff);
        w.putInt(12, sum);
        return b;
    }

    static void put(String name, byte[] bytes) throws IOException {
        File f = new File(Game.context().getFilesDir(), "save/" + name + "/" + name + ".d2s");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Game.context()));
    }

    /** Delivers the pending broadcasts and waits for the widget's background read to show. */
    static View settled(int id, String footerBefore) throws InterruptedException {
        // Comparing against the footer from before lets a caller wait for a new read rather than
        // get back the view it already had.
        Game.waitFor(() -> {
            String f = text(widgets().getViewFor(id), R.id.widget_footer);
            return !f.isEmpty() && !f.equals(footerBefore);
        });
        return widgets().getViewFor(id);
    }

    static View settled(int id) throws InterruptedException {
        return settled(id, "");
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void theWidgetShowsTheNewestHeroes() throws Exception {
        // By last-played time the order is Bo 3000, Ada 2000, Cy 1000 and Di 500, so Cy fills slot
        // 2 and has no gold stat.
        put("Ada", save("Ada", 1, 30, 2000, 1234567, 5000));
        put("Bo", save("Bo", 4, 12, 3000, 45000, 700));
        put("Cy", save("Cy", 0, 2, 1000, 500, -1));
        put("Di", save("Di", 7, 5, 500, 900, 10));
        int id = widgets().createWidget(HeroWidget4x2Provider.class, R.layout.widget_4x2);
        View w = settled(id);
        assertEquals("Bo", text(w, R.id.widget_name_0));
        assertEquals("Level 12 Barbarian", text(w, R.id.widget_stats_0));
        assertEquals("Experience: 45,000", text(w, R.id.widget_exp_0));
        assertEquals("Gold: 700", text(w, R.id.widget_gold_0));
        assertEquals("Ada", text(w, R.id.widget_name_1));
        assertEquals("Level 30 Sorceress", text(w, R.id.widget_stats_1));
        assertEquals("Gold: ?", text(w, R.id.widget_gold_2));
        assertEquals("Heroes: 4", text(w, R.id.widget_footer));
    }

    @Test
    public void aDamagedSaveShowsThePartialWarning() throws Exception {
        put("Ada", save("Ada", 1, 30, 2000, 1234567, 5000));
        byte[] bad = save("Bo", 4, 12, 3000, 45000, 700);
        // The flip happens after the checksum was stored, so the stored sum no longer matches the
        // bytes.
        bad[40] ^= 1;   // the checksum no longer matches
        put("Bo", bad);
        int id = widgets().createWidget(HeroWidget2x2Provider.class, R.layout.widget_2x2);
        View w = settled(id);
        assertEquals("Ada", text(w, R.id.widget_name_0));
        assertEquals("Heroes: 1 (some saves could not be read)", text(w, R.id.widget_footer));
    }

    @Test
    public void noSavesShowTheEmptyMessage() throws Exception {
        int id = widgets().createWidget(HeroWidget2x2Provider.class, R.layout.widget_2x2);
        View w = settled(id);
        assertEquals(View.VISIBLE, w.findViewById(R.id.widget_message).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.widget_content).getVisibility());
        assertEquals("No heroes yet", text(w, R.id.widget_message));
        assertEquals("Create a hero in the game, then come back.", text(w, R.id.widget_footer));
    }

    @Test
    public void refreshReadsAgainAndTheCardOpensTheGame() throws Exception {
        int id = widgets().createWidget(HeroWidget2x2Provider.class, R.layout.widget_2x2);
        View w = settled(id);
        put("Ada", save("Ada", 1, 30, 2000, 1234567, 5000));
        w.findViewById(R.id.widget_refresh).performClick();
        // The footer from before the refresh is passed so that the wait ends only once the new
        // read has shown.
        w = settled(id, text(w, R.id.widget_footer));
        assertEquals("Ada", text(w, R.id.widget_name_0));
        w.findViewById(R.id.widget_card).performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DmActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void leavingTheGameUpdatesThePlacedWidgets() throws Exception {
        int id = widgets().createWidget(HeroWidget2x2Provider.class, R.layout.widget_2x2);
        String empty = text(settled(id), R.id.widget_footer);
        put("Ada", save("Ada", 1, 30, 2000, 1234567, 5000));
        Game.makeData();
        // Stopping the started game is what makes the placed widget read the saves again.
        Game.start().pause().stop();
        assertEquals("Ada", text(settled(id, empty), R.id.widget_name_0));
    }

    @Test
    public void savesAreCheckedBeforeTheyCount() throws Exception {
        Context c = Game.context();
        // Only "Ok" should count. "Old" gets version 96 written after its checksum was computed,
        // "Short" is cut to 346 bytes so it ends before the marker at 347, and "NoName" has an
        // empty name, which gives three rejected files.
        put("Ok", save("Ok", 2, 9, 100, 10, -1));
        byte[] old = save("Old", 2, 9, 100, 10, 1);
        ByteBuffer.wrap(old).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 96);
        put("Old", old);
        put("Short", java.util.Arrays.copyOf(save("Short", 2, 9, 100, 10, 1), 346));
        byte[] noName = save("", 2, 9, 100, 10, 1);
        put("NoName", noName);
        com.elvinex.d2r.widget.SaveSummaryReader.Result r = com.elvinex.d2r.widget.SaveSummaryReader.read(
                new File(c.getFilesDir(), "save").toPath());
        assertEquals(com.elvinex.d2r.widget.SaveSummaryReader.State.PARTIAL, r.state);
        assertEquals(1, r.heroes.size());
        assertEquals(3, r.rejectedFiles);
        assertEquals(10, r.heroes.get(0).experience);
        assertEquals(-1, r.heroes.get(0).gold);
    }
}
