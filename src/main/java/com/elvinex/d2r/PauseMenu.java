/*
 * Full-screen view that dims everything behind it and draws a centered rounded panel with a title,
 * a game name, selectable text rows and an optional note, all sized as fractions of the view
 * height. The owner fills it through setRows, and optionally setColors and setNote, shows it with
 * open, and receives results through Listener. Touch and key input share the highlight index hi.
 * panel, row and rowAt recompute geometry from the current size on every call, so drawing and
 * hit-testing stay in step.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/** Pause menu: one accent color, rounded panel of selectable rows. */
final class PauseMenu extends View {
    interface Listener {
        /**
         * The index refers to the rows array last passed to setRows.
         */
        void onPick(int row);
        void onResume(); /* also sent for a tap outside the panel */
    }

    static final int ACCENT = 0xFF35C4D6;
    static final int ACCENT_DARK = 0xFF1B8FA1;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Listener cb;

    private String title = "";
    private String game = "";
    private String note = "";
    private String[] rows = new String[0];
    /**
     * Null means every row uses the default or danger color.
     */
    private int[] colors;
    /**
     * Row drawn in the warning color unless a per-row color overrides it; -1 marks none.
     */
    private int danger = -1;
    /**
     * Highlighted row, moved by keys and touch; it is -1 while a press has slid off its row.
     */
    private int hi = 0;
    /**
     * rowAt result from the last ACTION_DOWN: a row index, -1 for the empty part of the panel, or
     * -2 outside the panel; -1 again once the gesture ends.
     */
    private int down = -1;

    PauseMenu(Context c, Listener l) {
        super(c);
        cb = l;
        line.setStyle(Paint.Style.STROKE);
        text.setColor(0xFFFFFFFF);
        sub.setColor(0xFFA9D8E0);
        setFocusable(true);
    }

    void setRows(String title, String game, String[] rows, int danger) {
        this.title = title;
        this.game = game;
        this.rows = rows;
        this.danger = danger;
        colors = null;
        // Keeps the highlight if it still names a row; otherwise it returns to the first row.
        if (hi >= rows.length) hi = 0;
        invalidate();
    }

    /** Per-row text colors; 0 keeps the default. Applies to the current rows only. */
    void setColors(int[] c) { colors = c; invalidate(); }

    void open() {
        hi = 0;
        down = -1;
        note = "";
        setVisibility(View.VISIBLE);
        invalidate();
    }

    void setNote(String s) {
        note = s == null ? "" : s;
        invalidate();
    }

    /**
     * For example, with H = 1000, 4 rows give min(0.095, 0.17) × 1000 = 95 px each; 10 rows give
     * 0.068 × 1000 = 68 px, so long lists shrink to fit.
     */
    private float rowH() { return getHeight() * Math.min(0.095f, 0.68f / Math.max(1, rows.length)); }

    private RectF panel() {
        float W = getWidth(), H = getHeight();
        // The panel is 90% of the width but never wider than 1.05 × H; its height is the rows plus
        // 0.20 × H for the title area and note.
        float pw = Math.min(0.9f * W, 1.05f * H);
        float ph = rowH() * rows.length + 0.20f * H;
        return new RectF((W - pw) / 2, (H - ph) / 2, (W + pw) / 2, (H + ph) / 2);
    }

    private RectF row(int i) {
        RectF p = panel();
        float H = getHeight();
        float rh = rowH();
        // Rows start 0.13 × H below the panel top, under the title and its underline; each row
        // rectangle loses 0.012 × H at the bottom as a gap.
        float top = p.top + 0.13f * H;
        return new RectF(p.left + 0.04f * H, top + i * rh, p.right - 0.04f * H,
                top + (i + 1) * rh - 0.012f * H);
    }

    private int rowAt(float x, float y) {
        for (int i = 0; i < rows.length; i++) if (row(i).contains(x, y)) return i;
        // Only -2 (outside the panel) can dismiss; -1 inside the panel does nothing.
        return panel().contains(x, y) ? -1 : -2;
    }

    @Override
    protected void onDraw(Canvas c) {
        float H = getHeight();
        float d = getResources().getDisplayMetrics().density;
        c.drawColor(0x99000000); /* dim */
        RectF p = panel();
        float rad = H * 0.035f;
        // The shader is cleared right after use because fill is reused for solid drawing below.
        fill.setShader(new LinearGradient(0, p.top, 0, p.bottom, 0xF20D1A2B, 0xF2081120, Shader.TileMode.CLAMP));
        c.drawRoundRect(p, rad, rad, fill);
        fill.setShader(null);
        line.setColor(ACCENT);
        line.setStrokeWidth(1.5f * d);
        c.drawRoundRect(p, rad, rad, line);

        text.setTextSize(H * 0.05f);
        text.setFakeBoldText(true);
        text.setTextAlign(Paint.Align.LEFT);
        c.drawText(title, p.left + H * 0.05f, p.top + H * 0.085f, text);
        text.setFakeBoldText(false);
        fill.setColor(ACCENT);
        c.drawRect(p.left + H * 0.05f, p.top + H * 0.10f, p.left + H * 0.05f + 0.12f * H,
                p.top + H * 0.10f + 2.5f * d, fill);
        sub.setTextSize(H * 0.03f);
        sub.setTextAlign(Paint.Align.RIGHT);
        c.drawText(game, p.right - 0.05f * H, p.top + H * 0.085f, sub);

        // Text size is capped by the row height, so crowded lists get smaller text.
        text.setTextSize(Math.min(H * 0.042f, rowH() * 0.48f));
        for (int i = 0; i < rows.length; i++) {
            RectF r = row(i);
            boolean on = i == hi;
            if (on) {
                fill.setShader(new LinearGradient(r.left, 0, r.right, 0, ACCENT_DARK, 0x331B8FA1,
                        Shader.TileMode.CLAMP));
                c.drawRoundRect(r, r.height() / 2, r.height() / 2, fill);
                fill.setShader(null);
            }
            // Order of precedence is a nonzero per-row color, then the danger color, then white.
            text.setColor(colors != null && i < colors.length && colors[i] != 0 ? colors[i]
                        : i == danger ? 0xFFFFB4A8 : 0xFFFFFFFF);
            // Offsetting the baseline by 0.35 × the text size roughly centers the glyphs
            // vertically in the row.
            c.drawText(rows[i], r.left + H * 0.03f, r.centerY() + text.getTextSize() * 0.35f, text);
        }
        text.setColor(0xFFFFFFFF);

        if (!note.isEmpty()) {
            sub.setTextAlign(Paint.Align.CENTER);
            sub.setTextSize(H * 0.03f);
            c.drawText(note, p.centerX(), p.bottom - H * 0.03f, sub);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        float x = e.getX(), y = e.getY();
        if (a == MotionEvent.ACTION_DOWN) {
            /* press feedback: the pressed row is highlighted */
            down = rowAt(x, y);
            if (down >= 0) hi = down;
            invalidate();
        } else if (a == MotionEvent.ACTION_MOVE) {
            // Sliding off the pressed row clears the highlight, and sliding back restores it.
            if (down >= 0) { hi = rowAt(x, y) == down ? down : -1; invalidate(); }
        } else if (a == MotionEvent.ACTION_UP) {
            int i = rowAt(x, y);
            int was = down;
            down = -1;
            // A pick needs the press and the release on the same row; onResume needs both outside
            // the panel; anything else only redraws.
            if (was >= 0 && i == was) cb.onPick(i);
            else if (was == -2 && i == -2) cb.onResume();
            else invalidate();
        } else if (a == MotionEvent.ACTION_CANCEL) { down = -1; invalidate(); }
        return true;
    }

    boolean key(int code) {
        int n = Math.max(1, rows.length);
        switch (code) {
            // Wraps around: with 4 rows, UP from row 0 or from -1 gives (0 + 3) % 4 = 3, and DOWN
            // from -1 gives 0.
            case KeyEvent.KEYCODE_DPAD_UP: hi = (Math.max(hi, 0) + n - 1) % n; invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: hi = (hi + 1) % n; invalidate(); return true;
            // These keys choose the highlighted row, or resume when nothing is highlighted.
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                if (hi < 0) cb.onResume(); else cb.onPick(hi);
                return true;
            case KeyEvent.KEYCODE_BUTTON_START: case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_ESCAPE:
                cb.onResume();
                return true;
            default: return false;
        }
    }
}
