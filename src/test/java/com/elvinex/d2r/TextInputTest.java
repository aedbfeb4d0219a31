/*
 * Exercises the text prompt the engine opens through DmActivity. The private static
 * showNativeInput is called by reflection, the dialog is filled in and answered, and the boot log
 * shows what reached nativeTextResult. The TextInputRules helpers are checked directly. Each test
 * first starts a game with data, so the activity is running when the dialog is shown.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The engine's text input through DmActivity's dialog. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    @Before
    public void startGame() {
        Game.makeData();
        Game.start();
    }

    /** As the engine calls it. */
    static AlertDialog ask(long id, String initial, int maxChars, boolean name, int numericMax) throws Exception {
        // The three empty strings fill parameters these tests don't vary, and the name flag is
        // passed as 1 or 0. invoke takes null because the method is static.
        Method m = DmActivity.class.getDeclaredMethod("showNativeInput", long.class, String.class, String.class,
                String.class, String.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, id, "", "", "", initial, maxChars, name ? 1 : 0, numericMax);
        // The dialog is posted, so the looper must run before the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static int count(String text, String part) {
        int n = 0;
        // Steps one past each hit, so overlapping matches are counted too.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) n++;
        return n;
    }

    @Test
    public void confirmAnswersOnceWithTheText() throws Exception {
        AlertDialog d = ask(7, "", 15, true, -1);
        EditText input = Game.find(d.getWindow().getDecorView(), EditText.class).get(0);
        input.setText("Ada");
        ShadowLooper.idleMainLooper();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        // Exactly one result for id 7 is allowed: confirm must not answer twice.
        assertEquals(1, count(Game.bootLog(), "nativeTextResult 7 "));
        // The result line holds the id, 1 for confirmed, then the text.
        assertTrue(Game.bootLog().contains("nativeTextResult 7 1 Ada\n"));
    }

    @Test
    public void aNameAgainstTheRulesDisablesConfirm() throws Exception {
        AlertDialog d = ask(8, "", 15, true, -1);
        EditText input = Game.find(d.getWindow().getDecorView(), EditText.class).get(0);
        input.setText("A");
        ShadowLooper.idleMainLooper();
        // "A" breaks the name rules, so confirm is disabled.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Ad_");
        ShadowLooper.idleMainLooper();
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A trailing underscore breaks the edge rule and sets dmNameEdge as the field's error.
        assertEquals(Game.context().getString(R.string.dmNameEdge), input.getError().toString());
        input.setText("Ad_a");
        ShadowLooper.idleMainLooper();
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void cancelAnswersOnceAsCancelled() throws Exception {
        AlertDialog d = ask(9, "Ada", 15, true, -1);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count(Game.bootLog(), "nativeTextResult 9 "));
        // Cancel answers 0 with empty text, even though the field began with "Ada".
        assertTrue(Game.bootLog().contains("nativeTextResult 9 0 \n"));
    }

    @Test
    public void rulesKeepWhatTheFieldTakes() {
        // In a numeric field letters are dropped, so "1a2b0" gives "120", and a number over
        // numericMax clamps to 500.
        assertEquals("120", TextInputRules.normalize("1a2b0", 5, false, 500));
        assertEquals("500", TextInputRules.normalize("99999999999999999999", 30, false, 500));
        // In a name field the space, the digit and "!" are dropped, which leaves "Ad-a".
        assertEquals("Ad-a", TextInputRules.normalize("A d-a1!", 15, true, -1));
        // Only the first maxChars, here 3, characters are kept.
        assertEquals("Abc", TextInputRules.normalize("Abcdef", 3, false, -1));
        // The error codes are 0 for empty, 1 for "A" and 2 for a leading hyphen.
        assertEquals(0, TextInputRules.nameError(""));
        assertEquals(1, TextInputRules.nameError("A"));
        assertEquals(2, TextInputRules.nameError("-Ab"));
    }
}
