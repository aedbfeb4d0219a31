/*
 * Drives PauseMenu directly with synthetic touches, key codes and a recording canvas. It also
 * checks SaveTransfer's export listing and queued import against the app's files directory. Each
 * menu test builds a fresh menu through menu(), whose listener appends every callback to said, so
 * the assertions compare the exact order of picks and resumes. The touch helpers aim at x 500 and
 * at y values from rowY, and lit reads the highlight state by counting what draw would paint.
 */
package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the pause menu and the save transfer. */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
    /**
     * Records listener callbacks in order, as strings such as "pick 1" or "resume". JUnit makes a
     * new test instance per test, so the list starts empty each time.
     */
    final List<String> said = new ArrayList<>();

    /** Four rows on a 1000 x 1000 view: the panel spans y 210..790, rows 95 high from y 340. */
    PauseMenu menu() {
        PauseMenu m = new PauseMenu(Game.context(), new PauseMenu.Listener() {
            @Override public void onPick(int row) { said.add("pick " + row); }
            @Override public void onResume() { said.add("resume"); }
        });
        m.setRows("Paused", "DOOM", new String[] { "Resume", "Settings", "Pad", "Quit" }, 3);
        // The fixed 1000 x 1000 size is what makes rowY's figures and the panel bounds in the
        // comment above hold.
        m.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        m.layout(0, 0, 1000, 1000);
        m.open();
        return m;
    }

    /**
     * Aims 40 px into row i. Row 1 starts at 340 + 95 = 435, so rowY(1) = 475, well inside its
     * 435..530 band.
     */
    static float rowY(int i) {
        return 340 + 95 * i + 40;
    }

    static void touch(PauseMenu m, int action, float y) {
        // The obtain arguments are downTime, eventTime, action, x, y and metaState. The event is
        // recycled after delivery because obtain draws it from a shared pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 500, y, 0);
        m.onTouchEvent(e);
        e.recycle();
    }

    /** Lit rows, counted as the row-wide highlight shapes drawn (the panel is the first shaded shape). */
    static int lit(PauseMenu m) {
        // A one-element array, so the anonymous Canvas subclass can increment the count.
        int[] n = { 0 };
        Canvas c = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
                // Only gradient-filled round rects under 100 high are counted. Rows are 95 high
                // and count, while the 580-high panel is left out.
                if (p.getShader() != null && r.height() < 100) n[0]++;
            }
        };
        m.draw(c);
        return n[0];
    }

    @Test
    public void aPressPicksOnlyWhereItIsReleased() {
        PauseMenu m = menu();
        touch(m, MotionEvent.ACTION_DOWN, rowY(1));
        touch(m, MotionEvent.ACTION_UP, rowY(1));
        // Pressed on row 2 but released on row 0, so the expected list holds no pick for this
        // pair.
        touch(m, MotionEvent.ACTION_DOWN, rowY(2));
        touch(m, MotionEvent.ACTION_UP, rowY(0));
        // y 50 and y 60 lie above the panel, which starts at y 210, so this tap resumes instead of
        // picking.
        touch(m, MotionEvent.ACTION_DOWN, 50);
        touch(m, MotionEvent.ACTION_UP, 60);
        assertEquals(List.of("pick 1", "resume"), said);
    }

    @Test
    public void slidingOffARowClearsItsLight() {
        PauseMenu m = menu();
        touch(m, MotionEvent.ACTION_DOWN, rowY(2));
        assertEquals(1, lit(m));
        // y 50 is outside every row, so the pressed row's highlight must go out. Sliding back onto
        // the row relights it.
        touch(m, MotionEvent.ACTION_MOVE, 50);
        assertEquals(0, lit(m));
        touch(m, MotionEvent.ACTION_MOVE, rowY(2));
        assertEquals(1, lit(m));
    }

    @Test
    public void keysMoveAroundAndPick() {
        PauseMenu m = menu();
        assertTrue(m.key(KeyEvent.KEYCODE_DPAD_UP));       // wraps to the last row
        m.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // From row 3, down wraps to row 0. The expected list shows that B then picks row 0 and A
        // resumes.
        m.key(KeyEvent.KEYCODE_DPAD_DOWN);
        m.key(KeyEvent.KEYCODE_BUTTON_B);
        m.key(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of("pick 3", "pick 0", "resume"), said);
        // A key the menu doesn't handle reports false.
        assertEquals(false, m.key(KeyEvent.KEYCODE_VOLUME_UP));
    }

    static File write(File f, String text) throws Exception {
        // mkdirs lets nested save and export paths be written in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void exportsAreListedNewestFirstAndAnImportKeepsABackup() throws Exception {
        File files = Game.context().getFilesDir();
        write(new File(files, "save/Ada/Ada.d2s"), "mine");
        Game.storage();
        SaveTransfer t = SaveTransfer.forGame(Game.context(), DmActivity.FRONT_DATA_DIR);
        File exports = new File(t.where());
        write(new File(exports, "20260101-100000/Bo/Bo.d2s"), "old");
        write(new File(exports, "20260102-100000/Cy/Cy.d2s"), "newer");
        // Neither a .part folder nor an empty folder may appear in the listing.
        write(new File(exports, "20260103-100000.part/Di/Di.d2s"), "unfinished");
        new File(exports, "20260104-100000").mkdirs();   // empty
        String[] list = t.list();
        assertEquals(2, list.length);
        // Each entry is the name, the file count and the byte total, separated by tabs. One file
        // holding "newer" gives 1 and 5, and the later-sorting name is listed first.
        assertEquals("20260102-100000\t1\t5", list[0]);
        assertEquals("20260101-100000\t1\t3", list[1]);

        // An export name that doesn't exist is refused at once with a message.
        assertTrue(t.requestImport("20260109-000000").startsWith("not found"));
        // null means the import was accepted and queued. Nothing moves on disk until applyPending
        // runs.
        assertNull(t.requestImport("20260101-100000"));
        assertTrue(t.applyPending().startsWith("Save imported: 20260101-100000"));
        assertEquals("old", new String(Files.readAllBytes(new File(files, "save/Bo/Bo.d2s").toPath()), StandardCharsets.UTF_8));
        // The import replaces the whole save folder, so Ada's save is gone rather than merged with
        // Bo's.
        assertTrue(!new File(files, "save/Ada").exists());
        boolean backup = false;
        // The backup export holds the save that was replaced: one file of 4 bytes ("mine").
        for (String e : t.list()) backup |= e.endsWith("-before-import\t1\t4");
        assertTrue(backup);
        assertNull(t.applyPending());   // the request is used up

        write(new File(exports, "20260105-100000/Ed/Ed.d2s"), "x");
        assertNull(t.requestImport("20260105-100000"));
        // Deleting the queued export before it is applied makes the import fail.
        SaveTransfer.deleteTree(new File(exports, "20260105-100000"));
        // A failed import returns a message starting with "!".
        assertTrue(t.applyPending().startsWith("!"));
        assertTrue(new File(files, "save/Bo/Bo.d2s").exists());   // the current save is kept
    }
}
