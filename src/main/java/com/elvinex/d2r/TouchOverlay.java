/*
 * Draws an on-screen touch control layer and forwards its touches to native code, which owns the
 * control layout. Each frame a Choreographer callback asks nativeLayout for a fresh float snapshot
 * and invalidates only when it differs from the one last drawn; onDraw then reads the snapshot
 * again and paints buttons, skill icons, a joystick and a HUD in dp units. Touches are mapped to
 * 16 fixed slots, sent one by one through nativeEvent, and after every event the full set of
 * active slots is published in normalized form. Art is read from the app's files directory when
 * input is enabled and cached in maps that are cleared when they fill. Nothing is drawn, loaded or
 * forwarded until setInputEnabled(true) is called, and nativeResize is only sent once the view has
 * a non-zero size.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TouchOverlay extends View {
    /**
     * HUD is the snapshot index of the HUD visibility flag, and DRAW_FLOATS (185) is the snapshot
     * length. GLYPHS starts six 8-float skill records (ids 0 to 5, indices 119 to 166), which end
     * exactly at HUD: 119 + 6*8 = 167.
     */
    private static final int HUD = 167, DRAW_FLOATS = HUD + 18, GLYPHS = 119;

    /**
     * Callback that paints cached art. The canvas is already scaled so the callback works in dp
     * with a square of size side, while bitmap and scale let it post-process the pixels it just
     * drew, as neutralizeWell does.
     */
    private interface Art { void draw(Canvas c, float side, Bitmap bitmap, float scale); }

    /**
     * Receives the view size and the safe insets, all in dp, plus a flag set when the smallest
     * screen width is at least 600dp.
     */
    private static native void nativeResize(float w, float h, float l, float r, float b,
                                            boolean t);

    /**
     * phase is 0 for down, 1 for move, 2 for up and 3 for cancel; id is the slot index, not the
     * Android pointer id, and x and y are in dp.
     */
    private static native void nativeEvent(int phase, int id, float x, float y);

    /**
     * Fills out with DRAW_FLOATS values, which the rest of this class reads by fixed index.
     */
    private static native void nativeLayout(float[] out);

    /**
     * Shared by caption and the HUD drawing; each user sets the color or alpha it needs before
     * drawing, because state left by the previous user persists.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] layout = new float[DRAW_FLOATS];
    // A frame whose layout snapshot equals the previous draw is not redrawn.
    private final float[] probe = new float[DRAW_FLOATS];
    /**
     * Copy of the snapshot that the last onDraw painted, compared with probe by the frame poll.
     */
    private final float[] drawn = new float[DRAW_FLOATS];
    /**
     * running is true only between attach and detach. Clearing drawnValid makes the next poll
     * invalidate even when the snapshot is unchanged.
     */
    private boolean running, drawnValid;
    /**
     * Re-posts itself every frame while running. It queries native code only while input is
     * enabled and the view is shown, so a hidden or disabled overlay is never invalidated by the
     * poll.
     */
    private final Choreographer.FrameCallback poll = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long now) {
            if (!running) return;
            if (inputEnabled && isShown()) {
                nativeLayout(probe);
                if (!drawnValid || !Arrays.equals(probe, drawn)) invalidate();
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };
    /**
     * Slot index to Android pointer id, with -1 marking a free slot; a pointer that goes down
     * while all 16 slots are taken is never tracked.
     */
    private final int[] pointerIds = new int[16];
    /**
     * Last known position of each slot in dp, reused for cancel events and for publishRaw.
     */
    private final float[] lastX = new float[16], lastY = new float[16];
    /**
     * Scratch arrays that publishRaw packs with the active slots only, so their first count
     * entries are valid.
     */
    private final int[] rawIds = new int[16];
    private final float[] rawX = new float[16], rawY = new float[16];
    private final String[] gameLabels, menuLabels;
    private final String lifeFormat, manaFormat, levelFormat, cancelLabel;
    private final java.io.File overlayRoot;
    /**
     * Decoded files keyed by relative path. Failed loads are cached as null too, so a missing file
     * is not retried until setInputEnabled(true) clears the map.
     */
    private final HashMap<String, Bitmap> images = new HashMap<>();
    /**
     * Rendered art keyed by name plus pixel size; the whole map is dropped when it reaches 64
     * entries.
     */
    private final HashMap<String, Bitmap> art = new HashMap<>();
    /**
     * Holds both atlas crops and glow masks; glowOffsets must be cleared together with it because
     * glow entries look up their offset by the same key.
     */
    private final HashMap<String, Bitmap> glyphs = new HashMap<>();
    private final HashMap<String, int[]> glowOffsets = new HashMap<>();
    /**
     * Indexed by sheet number 0 to 8; glyph uses the silhouette sheet when one was loaded and
     * falls back to the skill sheet.
     */
    private final Bitmap[] skillAtlases = new Bitmap[9];
    private final Bitmap[] silAtlases = new Bitmap[9];
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private JSONObject hudUi;
    private Bitmap circleArt, mapArt, socketArt;
    private final float density = getResources().getDisplayMetrics().density;
    private boolean inputEnabled;
    /**
     * Safe insets converted to dp by setSafeInsets.
     */
    private float safeLeft, safeRight, safeBottom;

    /**
     * Labels are copied so later changes by the caller have no effect here; a null array becomes
     * an array of nulls sized 15 or 5, for which label returns an empty string. All pointer slots
     * start free.
     */
    public TouchOverlay(Context context, String[] gameLabels, String[] menuLabels) {
        super(context);
        Arrays.fill(pointerIds, -1);
        this.gameLabels = gameLabels == null ? new String[15] : gameLabels.clone();
        this.menuLabels = menuLabels == null ? new String[5] : menuLabels.clone();
        lifeFormat = context.getString(R.string.dmHudLife);
        manaFormat = context.getString(R.string.dmHudMana);
        levelFormat = context.getString(R.string.dmAndroidHudLevel);
        cancelLabel = context.getString(R.string.dmTcCancel);
        overlayRoot = new java.io.File(context.getFilesDir(), "dm/overlay");
        setWillNotDraw(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Insets arrive in pixels and are stored in dp, then resent to native code if the view is
     * ready.
     */
    public void setSafeInsets(int left, int right, int bottom) {
        safeLeft = left / density;
        safeRight = right / density;
        safeBottom = bottom / density;
        resizeNative();
    }

    /**
     * Disabling cancels touches before inputEnabled is cleared, because cancelTouches only sends
     * cancel events while input is still enabled. Enabling clears every cache first so the image
     * calls below read the files again.
     */
    public void setInputEnabled(boolean enabled) {
        if (inputEnabled == enabled) return;
        if (!enabled) cancelTouches();
        inputEnabled = enabled;
        drawnValid = false;
        invalidate();
        if (enabled) {
            images.clear();
            art.clear();
            glyphs.clear();
            glowOffsets.clear();
            for (int i = 0; i < skillAtlases.length; i++)
                skillAtlases[i] = image("touchart/dm_native_skill_" + i + ".png");
            for (int i = 0; i < silAtlases.length; i++)
                silAtlases[i] = image("hud_v4_ui/sil_dm_native_skill_" + i + ".png");
            mapArt = image("touchart/dm_native_map.png");
            circleArt = image("touchart/dm_native_circle.png");
            socketArt = image("touchart/dm_mobile_socket.png");
            // A missing or malformed ui.json leaves hudUi null, which turns off both the HUD and
            // the count badges in skill.
            try {
                hudUi = new JSONObject(
                    new String(Files.readAllBytes(new java.io.File(overlayRoot,
                        "hud_v4_ui/ui.json").toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) { hudUi = null; }
            // Runs after inputEnabled is set, since resizeNative does nothing while input is
            // disabled.
            resizeNative();
        }
    }

    /**
     * Sends size in dp; for example 1080x2400 px at density 2.625 becomes about 411.4x914.3 dp. A
     * zero-sized view sends nothing, and onSizeChanged sends again once the size is known.
     */
    private void resizeNative() {
        if (inputEnabled && getWidth() > 0 && getHeight() > 0) {
            boolean tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
            nativeResize(getWidth() / density, getHeight() / density,
                safeLeft, safeRight, safeBottom, tablet);
        }
    }

    /**
     * Slot positions no longer match the new size, so active touches are cancelled before native
     * code gets the new dimensions.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        cancelTouches();
        resizeNative();
    }

    /**
     * Starts the frame poll and forces a first redraw.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        drawnValid = false;
        invalidate();
        Choreographer.getInstance().postFrameCallback(poll);
    }

    /**
     * Stops the poll before cancelling touches; running is cleared first so a callback already
     * queued returns without re-posting itself.
     */
    @Override
    protected void onDetachedFromWindow() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(poll);
        cancelTouches();
        super.onDetachedFromWindow();
    }

    /**
     * While disabled, slots are freed silently with nothing sent to native code. Otherwise each
     * active slot gets a phase 3 event at its last position, and the now empty set is published.
     */
    public void cancelTouches() {
        if (!inputEnabled) {
            Arrays.fill(pointerIds, -1);
            return;
        }
        for (int slot = 0; slot < pointerIds.length; slot++)
            if (pointerIds[slot] >= 0) {
                nativeEvent(3, slot, lastX[slot], lastY[slot]);
                pointerIds[slot] = -1;
            }
        publishRaw();
    }

    /**
     * Reports active slots as slot index plus position normalized to the view: dp is converted
     * back to pixels and divided by the size, so x 200dp at density 2 on an 800 px wide view gives
     * 0.5. With no size yet, a count of 0 is sent.
     */
    private void publishRaw() {
        int count = 0;
        if (getWidth() > 0 && getHeight() > 0)
            for (int slot = 0; slot < pointerIds.length; slot++)
                if (pointerIds[slot] >= 0) {
                    rawIds[count] = slot;
                    rawX[count] = lastX[slot] * density / getWidth();
                    rawY[count++] = lastY[slot] * density / getHeight();
                }
        DmActivity.nativeTouch(count, rawIds, rawX, rawY);
    }

    /**
     * Linear search over the 16 slots; -1 means the pointer is not tracked, for instance when it
     * went down while every slot was full.
     */
    private int slot(int pointerId) {
        for (int i = 0; i < pointerIds.length; i++)
            if (pointerIds[i] == pointerId) return i;
        return -1;
    }

    /**
     * Stores the position before sending so later cancel and publish calls reuse it.
     */
    private void event(MotionEvent e, int index, int phase, int slot) {
        lastX[slot] = e.getX(index) / density;
        lastY[slot] = e.getY(index) / density;
        nativeEvent(phase, slot, lastX[slot], lastY[slot]);
    }

    /**
     * Returning false while disabled leaves the event unconsumed. Otherwise a down takes the first
     * free slot, a move updates every tracked pointer in the event, and an up frees only the slot
     * of the pointer that lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!inputEnabled) return false;
        int action = e.getActionMasked(), index = e.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            for (int slot = 0; slot < pointerIds.length; slot++)
                if (pointerIds[slot] < 0) {
                    pointerIds[slot] = e.getPointerId(index);
                    event(e, index, 0, slot);
                    break;
                }
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                int slot = slot(e.getPointerId(i));
                if (slot >= 0) event(e, i, 1, slot);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            int slot = slot(e.getPointerId(index));
            if (slot >= 0) {
                event(e, index, 2, slot);
                pointerIds[slot] = -1;
            }
            // The final up also goes through performClick so the view takes part in accessibility
            // click handling.
            if (action == MotionEvent.ACTION_UP) performClick();
        } else if (action == MotionEvent.ACTION_CANCEL) cancelTouches();
        // The normalized set is published after every event, including ones that changed no slot.
        publishRaw();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Ids 15 and above become a number counting from 1, so 15 gives "1" and 16 gives "2". Menu
     * labels are used only for ids below 5 while in the menu. Id 13 shows Ⅰ or Ⅱ from layout[3],
     * and id 11 shows cancelLabel while layout[182] is set.
     */
    private String label(int id, boolean menu) {
        if (id >= 15) return Integer.toString(id - 14);
        String[] source = menu && id < 5 ? menuLabels : gameLabels;
        String text = id < source.length && source[id] != null ? source[id] : "";
        if (id == 13) return layout[3] != 0 ? "Ⅱ" : "Ⅰ";
        return id == 11 && layout[182] != 0 ? cancelLabel : text;
    }

    /**
     * Returns the cached result when one exists, even a cached null. A file that is missing or
     * larger than 8 MiB, or one that fails to decode, is stored as null.
     */
    private Bitmap image(String relativePath) {
        if (images.containsKey(relativePath)) return images.get(relativePath);
        java.io.File file = new java.io.File(overlayRoot, relativePath);
        Bitmap bitmap = file.isFile() && file.length() <= 8 * 1024 * 1024
            ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        images.put(relativePath, bitmap);
        return bitmap;
    }

    /**
     * Takes channels in the range 0 to 1 and rounds each one, so (1, 0.5, 0, 1) becomes 0xFFFF8000
     * because 0.5*255 = 127.5 rounds to 128.
     */
    private static int rgba(double r, double g, double b, double a) {
        return Color.argb((int) Math.round(a * 255), (int) Math.round(r * 255),
            (int) Math.round(g * 255), (int) Math.round(b * 255));
    }

    private static RectF inset(float side, float amount) {
        return new RectF(amount, amount, side - amount, side - amount);
    }

    /**
     * Vertical gradient spanning the bounds; with null positions the colors are spread evenly from
     * top to bottom.
     */
    private static Shader vgrad(RectF bounds, int... colors) {
        return new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, null,
            Shader.TileMode.CLAMP);
    }

    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        return p;
    }

    /**
     * Renders at device pixel size so the art stays sharp: side 40dp at density 2.75 gives a 110
     * px bitmap drawn with scale 2.75. The pixel size is part of the key, so one piece of art at
     * two sizes takes two entries.
     */
    private Bitmap artBitmap(String key, float side, Art draw) {
        int pixels = Math.max(1, Math.round(side * density));
        String cacheKey = key + ":" + pixels;
        Bitmap bitmap = art.get(cacheKey);
        if (bitmap == null) {
            if (art.size() >= 64) art.clear();
            bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            float scale = pixels / side;
            c.scale(scale, scale);
            draw.draw(c, side, bitmap, scale);
            art.put(cacheKey, bitmap);
        }
        return bitmap;
    }

    /**
     * Draws cached art into a dp square; the canvas passed in is expected to be already scaled to
     * dp.
     */
    private void drawArt(Canvas canvas, String key, float x, float y, float side, Art draw) {
        canvas.drawBitmap(artBitmap(key, side, draw), null,
            new RectF(x, y, x + side, y + side), bitmapPaint);
    }

    /**
     * Paints a round button in a k-sized square: a gradient body with a dark rim, then a darker
     * inner recess whose outline brightens and thickens when pressed. A highlight ring is added
     * only when enabled, and a disabled button gets a small plus sign whose opacity rises while
     * pressed.
     */
    private static void buttonArt(Canvas c, float k, boolean pressed, boolean disabled,
                                  boolean highlighted) {
        RectF body = inset(k, k * 0.018f), recess = inset(k, k * 0.055f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(vgrad(body, rgba(0.26, 0.28, 0.28, disabled ? 0.22 : 0.90),
            rgba(0.055, 0.065, 0.070, disabled ? 0.22 : 0.95),
            rgba(0.16, 0.11, 0.10, disabled ? 0.16 : 0.70)));
        c.drawOval(body, p);
        c.drawOval(body, stroke(rgba(0.008, 0.012, 0.015, disabled ? 0.38 : 0.90), k * 0.025f));
        p.setShader(vgrad(recess, rgba(0.021, 0.021, 0.021, disabled ? 0.08 : 0.94),
            rgba(0.050, 0.050, 0.050, disabled ? 0.16 : 0.94)));
        c.drawOval(recess, p);
        c.drawOval(recess, stroke(disabled ? rgba(pressed ? 0.72 : 0.62, pressed ? 0.72 : 0.62, pressed ? 0.72 : 0.62, pressed ? 0.80 : 0.60) : rgba(pressed ? 0.64 : 0.26, pressed ? 0.64 : 0.29, pressed ? 0.64 : 0.28, pressed ? 0.72 : 0.55), k * (pressed ? 0.018f : disabled ? 0.012f : 0.009f)));
        if (highlighted && !disabled) c.drawOval(inset(k, k * 0.035f),
            stroke(rgba(0.31, 0.23, 0.22, 0.52), k * 0.012f));
        if (disabled) {
            float m = k * 0.055f, cx = k / 2, cy = k / 2;
            Paint cross = stroke(rgba(0.60, 0.65, 0.64, pressed ? 0.75 : 0.25), k * 0.018f);
            cross.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(cx - m, cy, cx + m, cy, cross);
            c.drawLine(cx, cy - m, cx, cy + m, cross);
        }
    }

    /**
     * Composites the color over mid-gray by its own alpha, then takes luma with weights 0.30, 0.59
     * and 0.11. A fully transparent pixel gives 128 (127.5 rounded) and opaque white gives 255;
     * the result is always opaque.
     */
    private static int neutral(int argb) {
        double alpha = Color.alpha(argb) / 255.0;
        int luma = (int) Math.round(255 * ((1 - alpha) * 0.5 + alpha * ((0.30 * Color.red(argb) + 0.59 * Color.green(argb) + 0.11 * Color.blue(argb)) / 255.0)));
        return Color.argb(255, luma, luma, luma);
    }

    // Blends the inner well of the socket art toward neutral gray
    private static void neutralizeWell(Bitmap bitmap, float side, float scale) {
        // Draws the well oval into an alpha mask using the same scale as the art, so each mask
        // byte is the coverage f of the matching pixel. Opaque neutral gray at coverage f is then
        // laid over the pixel with source-over: the alpha becomes f + (1 - f)*a0 and the color is
        // divided back out of premultiplied form. For example, f = 1 yields opaque neutral gray,
        // and pixels with f = 0 are left unchanged.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(mask);
        c.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawOval(inset(side, side * 0.080f), paint);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] coverage = new byte[pixels.length];
        mask.copyPixelsToBuffer(java.nio.ByteBuffer.wrap(coverage));
        mask.recycle();
        for (int i = 0; i < pixels.length; i++) {
            double f = (coverage[i] & 0xFF) / 255.0;
            if (f == 0) continue;
            int source = pixels[i], gray = neutral(source);
            double a0 = Color.alpha(source) / 255.0, a = f + (1 - f) * a0;
            int red = (int) Math.round((f * Color.red(gray) + (1 - f) * a0 * Color.red(source)) / a);
            int green = (int) Math.round((f * Color.green(gray) + (1 - f) * a0 * Color.green(source)) / a);
            int blue = (int) Math.round((f * Color.blue(gray) + (1 - f) * a0 * Color.blue(source)) / a);
            pixels[i] = Color.argb((int) Math.round(a * 255), red, green, blue);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * The four flags form the cache key, so each combination is rendered once per pixel size. For
     * the socket variant the socket image is drawn first and then grayed inside its well, which is
     * why the callback needs the bitmap and its scale.
     */
    private Bitmap buttonBitmap(float side, boolean held, boolean disabled,
                                boolean primary, boolean socketPart) {
        String key = "skill:" + (held ? 1 : 0) + (disabled ? 1 : 0) + (primary ? 1 : 0)
            + (socketPart ? 1 : 0);
        return artBitmap(key, side, (c, k, bitmap, scale) -> {
            if (socketPart) {
                c.drawBitmap(socketArt, null, new RectF(0, 0, k, k), bitmapPaint);
                neutralizeWell(bitmap, k, scale);
                if (held) c.drawOval(inset(k, k * 0.052f),
                    stroke(rgba(0.64, 0.64, 0.64, 0.72), k * 0.015f));
            } else buttonArt(c, k, held, disabled, primary);
        });
    }

    /**
     * Uses the socket image whenever it was loaded and the button is enabled, and the painted
     * button otherwise. The art is rendered at diameter 2r and stretched over the same square.
     */
    private void button(Canvas c, float x, float y, float r, boolean pressed, boolean disabled,
                        boolean primary) {
        c.drawBitmap(buttonBitmap(r * 2, pressed, disabled, primary, socketArt != null && !disabled),
            null, new RectF(x - r, y - r, x + r, y + r), bitmapPaint);
    }

    // Writes the button, socket, joystick and silhouette composites as PNG files into out.
    void dumpArt(java.io.File out) throws java.io.IOException {
        // Loads the two images that the socket and silhouette outputs need and fails early when
        // either is missing. The renders share the art and glyph caches with onDraw.
        socketArt = image("touchart/dm_mobile_socket.png");
        silAtlases[0] = image("hud_v4_ui/sil_dm_native_skill_0.png");
        if (socketArt == null || silAtlases[0] == null)
            throw new java.io.IOException("overlay art missing");
        if (!out.isDirectory() && !out.mkdirs()) throw new java.io.IOException("mkdir " + out);
        java.util.HashMap<String, Bitmap> all = new java.util.HashMap<>();
        // Writes all eight held, disabled and primary combinations of the painted button, forcing
        // socketPart off so the painted style is written even when socket art exists.
        for (int h = 0; h < 2; h++) for (int d = 0; d < 2; d++) for (int p = 0; p < 2; p++)
            all.put("button_h" + h + "e" + d + "p" + p,
                buttonBitmap(80, h == 1, d == 1, p == 1, false));
        for (int h = 0; h < 2; h++)
            all.put("socket_h" + h, buttonBitmap(80, h == 1, false, false, true));
        // 120 and 46 match onDraw's joystick proportions: the base spans 2r = 120 units and the
        // thumb spans 2*23 = 46 units, where a unit is r/60.
        for (int a = 0; a < 2; a++) {
            final boolean active = a == 1;
            all.put("joybase_a" + a, artBitmap("stick:1:" + a, 120,
                (c, k, bitmap, scale) -> joyBaseArt(c, k, active)));
            all.put("joythumb_a" + a, artBitmap("stick:0:" + a, 46,
                (c, k, bitmap, scale) -> joyThumbArt(c, k, active)));
        }
        // Crops the whole first silhouette sheet. A silhouette sheet gets no inset, so the
        // full-size rectangle passes the bounds check in glyph and is returned grayed.
        Bitmap atlas = silAtlases[0];
        all.put("silver0", glyph(0, 0, 0, atlas.getWidth(), atlas.getHeight()));
        // Each entry is written as its key plus .png in out; any write failure propagates as an
        // IOException.
        for (java.util.Map.Entry<String, Bitmap> e : all.entrySet())
            try (java.io.FileOutputStream o =
                     new java.io.FileOutputStream(new java.io.File(out, e.getKey() + ".png"))) {
                e.getValue().compress(Bitmap.CompressFormat.PNG, 100, o);
            }
    }

    /**
     * Paints a faint radial disc, then four arcs, each sweeping π/2 - 0.40 rad and starting 0.20
     * rad past a quarter turn, so the gaps sit on the axes. At each axis an outward arrow with a
     * short tail fills the gap between arcs.
     */
    private static void joyBaseArt(Canvas c, float k, boolean active) {
        float cx = k / 2, cy = k / 2, r = k * 0.480f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(cx, cy, r, new int[]{
            rgba(0.025, 0.025, 0.025, active ? 0.10 : 0.045),
            rgba(0.025, 0.025, 0.025, active ? 0.22 : 0.12),
            rgba(0.025, 0.025, 0.025, 0.0)}, new float[]{0, 0.78f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, k * 0.480f, p);
        Paint arc = stroke(rgba(0.63, 0.63, 0.63, active ? 0.120 : 0.055), k * 0.004f);
        arc.setStrokeCap(Paint.Cap.ROUND);
        Paint arrow = stroke(rgba(0.68, 0.68, 0.68, active ? 0.25 : 0.13), k * 0.004f);
        arrow.setStrokeCap(Paint.Cap.ROUND);
        float arcR = k * 0.416f;
        RectF bounds = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        for (int i = 0; i < 4; i++) {
            double center = i * Math.PI / 2;
            c.drawArc(bounds, (float) Math.toDegrees(center + 0.20),
                (float) Math.toDegrees(Math.PI / 2 - 0.40), false, arc);
            c.save();
            c.translate(cx, cy);
            c.rotate(i * 90f);
            float arrowR = k * 0.414f, size = k * 0.028f;
            Path path = new Path();
            path.moveTo(arrowR + size, 0);
            path.lineTo(arrowR - size, -size * 0.65f);
            path.lineTo(arrowR - size * 0.42f, 0);
            path.lineTo(arrowR - size, size * 0.65f);
            path.close();
            c.drawPath(path, arrow);
            c.drawLine(arrowR - size * 0.42f, 0, arrowR - size * 2.1f, 0, arrow);
            c.restore();
        }
    }

    /**
     * Paints a gradient thumb disc with a dark rim and two thin arcs. The arcs run from 1.07π to
     * 1.91π and from 1.12π to 1.88π, which on a canvas with y pointing down lies along the top
     * edge. The active state raises every alpha.
     */
    private static void joyThumbArt(Canvas c, float k, boolean active) {
        RectF body = inset(k, k * 0.055f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(vgrad(body, rgba(0.23, 0.23, 0.23, active ? 0.78 : 0.46),
            rgba(0.14, 0.14, 0.14, active ? 0.82 : 0.49),
            rgba(0.065, 0.065, 0.065, active ? 0.84 : 0.52)));
        c.drawOval(body, p);
        c.drawOval(body, stroke(rgba(0.025, 0.025, 0.025, active ? 0.65 : 0.32), k * 0.035f));
        float cx = k / 2, cy = k / 2, arcR = k * 0.437f;
        RectF arcB = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        c.drawArc(arcB, (float) Math.toDegrees(1.07 * Math.PI),
            (float) Math.toDegrees(0.84 * Math.PI), false,
            stroke(rgba(0.64, 0.64, 0.64, active ? 0.40 : 0.22), k * 0.014f));
        arcR = k * 0.410f;
        arcB = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        c.drawArc(arcB, (float) Math.toDegrees(1.12 * Math.PI),
            (float) Math.toDegrees(0.76 * Math.PI), false,
            stroke(rgba(0.42, 0.42, 0.42, active ? 0.20 : 0.10), k * 0.012f));
    }

    /**
     * y is the top of the text: ascent is negative, so subtracting it moves the baseline down by
     * the text's ascent. The typeface is reset afterwards, but size, alignment and color stay on
     * the shared paint.
     */
    private void caption(Canvas c, String text, float x, float y, float size, float alpha) {
        paint.setTypeface(Typeface.SERIF);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(rgba(0.85, 0.79, 0.65, alpha));
        c.drawText(text, x, y - paint.ascent(), paint);
        paint.setTypeface(null);
    }

    /**
     * A skill sheet crop is shrunk by 8% of its width on every side: width 64 gives an inset of 5
     * (5.12 rounded) and a 54x54 crop. A crop that leaves the atlas or becomes empty returns null.
     * Silhouette crops use the full rectangle and are recolored below.
     */
    private Bitmap glyph(int sheet, int x, int y, int width, int height) {
        Bitmap atlas = silAtlases[sheet] != null ? silAtlases[sheet] : skillAtlases[sheet];
        if (atlas == null) return null;
        int inset = silAtlases[sheet] != null ? 0 : Math.round(width * .08f);
        x += inset;
        y += inset;
        width -= 2 * inset;
        height -= 2 * inset;
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > atlas.getWidth() || y + height > atlas.getHeight()) return null;
        String key = sheet + ":" + x + ":" + y + ":" + width + ":" + height;
        Bitmap bitmap = glyphs.get(key);
        if (bitmap != null) return bitmap;
        // The subset is copied into a mutable ARGB_8888 bitmap so setPixels can recolor it.
        bitmap = Bitmap.createBitmap(atlas, x, y, width, height).copy(Bitmap.Config.ARGB_8888, true);
        if (silAtlases[sheet] != null) {
            // Keep the silhouette's alpha and replace its color with neutral gray
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int gray = neutral(pixels[i]);
                pixels[i] = (pixels[i] & 0xFF000000) | (gray & 0x00FFFFFF);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        // Clears both maps together, because glow masks live in glyphs and their offsets in
        // glowOffsets.
        if (glyphs.size() >= 96) {
            glyphs.clear();
            glowOffsets.clear();
        }
        glyphs.put(key, bitmap);
        return bitmap;
    }

    /**
     * Builds a blurred alpha mask of the icon at its drawn pixel size. The key includes the icon
     * object's identity hash and the radius in tenths of a pixel, so a new icon bitmap or a new
     * size gets a new mask.
     */
    private Bitmap glow(Bitmap icon, RectF destination, float radius, int[] offset) {
        int destinationWidth = Math.max(1, Math.round(destination.width() * density));
        int destinationHeight = Math.max(1, Math.round(destination.height() * density));
        String key = "glow:" + System.identityHashCode(icon) + ":" + destinationWidth + ":"
            + destinationHeight + ":" + Math.round(radius * density * 10);
        Bitmap bitmap = glyphs.get(key);
        if (bitmap == null) {
            Bitmap scaled = Bitmap.createScaledBitmap(icon, destinationWidth, destinationHeight, true);
            Paint blur = new Paint();
            // The filter radius is chosen so that 0.57735*radius + 0.5 equals sigma, floored at
            // 0.5: a 3dp radius at density 2 gives sigma 3 and radius about 4.33.
            float sigma = radius * density / 2;
            blur.setMaskFilter(new BlurMaskFilter(Math.max(.5f, (sigma - .5f) / 0.57735f),
                BlurMaskFilter.Blur.NORMAL));
            int[] extraOffset = new int[2];
            // extractAlpha reports, in extraOffset, where the mask's top-left sits relative to the
            // scaled icon, since the blur can spread past its edges.
            bitmap = scaled.extractAlpha(blur, extraOffset);
            scaled.recycle();
            glyphs.put(key, bitmap);
            glowOffsets.put(key, extraOffset);
        }
        // The offset is copied into the caller's array so the cached array itself is never handed
        // out.
        int[] extra = glowOffsets.get(key);
        offset[0] = extra[0];
        offset[1] = extra[1];
        return bitmap;
    }

    /**
     * Reads the 8-float record at GLYPHS + id*8 (id 2 starts at 135): [0] status, [1] sheet,
     * [2..5] crop rectangle, [6] role bits, [7] count. An icon is cut only when status is 2 and
     * the sheet is in range.
     */
    private void skill(Canvas c, int id, float x, float y, float r, boolean pressed, boolean menu) {
        int base = id * 8 + GLYPHS;
        int sheet = (int) layout[base + 1];
        int status = (int) layout[base + 0];
        Bitmap bitmap = status == 2 && sheet >= 0 && sheet < skillAtlases.length
            ? glyph(sheet, (int) layout[base + 2], (int) layout[base + 3],
                (int) layout[base + 4], (int) layout[base + 5]) : null;
        // With no icon, id 0 is always disabled and the other ids only when status is 1; a
        // disabled button gets no content.
        boolean disabled = bitmap == null && (id == 0 || status == 1);
        button(c, x, y, r, pressed, disabled, id == 0);
        if (disabled) return;
        // Without an icon an image label is drawn instead, lbl_main for id 0 and lbl_f plus the
        // id, raised by 4 when layout[3] is set, so id 3 then uses lbl_f7.png. It is centred at
        // half the radius below the button centre, with width taken from the image's aspect ratio.
        if (bitmap == null) {
            String name = id == 0 ? "lbl_main.png"
                : "lbl_f" + (id + (layout[3] != 0 ? 4 : 0)) + ".png";
            Bitmap labeled = image("hud_v4_ui/" + name);
            if (labeled != null) {
                float labelHeight = (id == 0 ? 0.30f : 0.36f) * r;
                float labelWidth = labelHeight * labeled.getWidth() / labeled.getHeight();
                c.drawBitmap(labeled, null, new RectF(x - labelWidth / 2, y + r * 0.5f - labelHeight / 2,
                    x + labelWidth / 2, y + r * 0.5f + labelHeight / 2), bitmapPaint);
            }
            return;
        }
        // The icon's longer side fills 76% of the diameter: r = 30 gives 45.6dp, so a 64x48 crop
        // is scaled by 0.7125 to 45.6x34.2dp.
        float contentDiameter = r * 2 * 0.76f;
        float iconScale = contentDiameter / Math.max(bitmap.getWidth(), bitmap.getHeight());
        RectF iconBounds = new RectF(x - bitmap.getWidth() * iconScale / 2,
            y - bitmap.getHeight() * iconScale / 2,
            x + bitmap.getWidth() * iconScale / 2, y + bitmap.getHeight() * iconScale / 2);
        // An icon is greyed out when role bit 2 is set and the count is zero or below.
        boolean greyedOut = ((int) layout[base + 6] & 2) != 0 && layout[base + 7] <= 0;
        c.save();
        Path clipPath = new Path();
        // Everything up to the matching restore is clipped to a 0.82r circle, so the larger wash
        // circles and the glow stay inside the recess.
        clipPath.addCircle(x, y, 0.82f * r, Path.Direction.CW);
        c.clipPath(clipPath);
        Paint iconPaint = new Paint(bitmapPaint);
        // A gray disc, then the icon in luminosity blend mode at alpha 140, then a 35% black wash.
        if (greyedOut) {
            Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
            wash.setColor(rgba(0.30, 0.30, 0.30, 1.0));
            c.drawCircle(x, y, 0.84f * r, wash);
            iconPaint.setBlendMode(BlendMode.LUMINOSITY);
            iconPaint.setAlpha(140);
            c.drawBitmap(bitmap, null, iconBounds, iconPaint);
            wash.setColor(rgba(0.0, 0.0, 0.0, 0.35));
            c.drawCircle(x, y, 0.88f * r, wash);
        } else {
            // The glow mask is in device pixels, so the canvas is moved to the icon's top-left and
            // scaled back to pixels before the mask is drawn at its offset. The paint color tints
            // the alpha-only mask.
            int[] offset = new int[2];
            Bitmap glowImage = glow(bitmap, iconBounds, (pressed ? 0.100f : 0.055f) * r, offset);
            Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            glowPaint.setColor(rgba(0.65, 0.65, 0.65, 0.32));
            c.save();
            c.translate(iconBounds.left, iconBounds.top);
            c.scale(1 / density, 1 / density);
            c.drawBitmap(glowImage, offset[0], offset[1], glowPaint);
            c.restore();
            iconPaint.setAlpha(pressed ? 255 : 240);
            c.drawBitmap(bitmap, null, iconBounds, iconPaint);
        }
        c.restore();
        // Role bit 1 adds a small dark disc with a gold ring and a Ⅱ at the upper right, at 0.74r
        // from the centre on each axis and with radius 0.30r.
        int role = (int) layout[base + 6];
        if ((role & 1) != 0) {
            float rb = 0.30f * r, bx = x + 0.74f * r, by = y - 0.74f * r;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(rgba(0.110, 0.094, 0.078, 0.95));
            c.drawCircle(bx, by, rb, p);
            float rim = Math.max(1, rb * 0.14f), gap = Math.max(1, rb * 0.08f);
            c.drawCircle(bx, by, rb - gap, stroke(rgba(0.63, 0.50, 0.27, 1.0), rim));
            float numberSize = rb * 1.15f;
            caption(c, "Ⅱ", bx, by - numberSize * 0.62f, numberSize, 1);
        }
        // Converts dp back to HUD design pixels by inverting hudX, px = 1434 + (dp - width/2)/u,
        // and right-aligns the count there. Counts below zero show as 0, and any JSON error only
        // skips the badge.
        if ((role & 2) != 0 && hudUi != null) {
            // Count badge at the lower right of the button, in HUD glyphs
            float u = getHeight() / density / 1320f, hudWidth = getWidth() / density;
            try {
                JSONObject badge = hudUi.getJSONObject("badge");
                hudText(c, Integer.toString(Math.max(0, (int) layout[base + 7])),
                    badge.getJSONObject("glyphs"),
                    1434 + (x + 0.66f * r - hudWidth / 2) / u, (y + 0.42f * r) / u, true, u);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Design x 1434 maps to the horizontal centre, and one design pixel is u dp, with u equal to
     * the view height in dp divided by 1320. On a 900dp wide view with u = 0.3, px 1534 lands at
     * 450 + 30 = 480dp. Y values are only multiplied by u.
     */
    private float hudX(double px, float u) {
        return getWidth() / density / 2 + ((float) px - 1434) * u;
    }

    /**
     * Draws the image at its own pixel size times u. Setting opaque white also resets any alpha
     * left on the shared paint.
     */
    private void hudImage(Canvas c, String name, double x, double y, float u) {
        Bitmap b = image("hud_v4_ui/" + name);
        if (b == null) return;
        float left = hudX(x, u), top = (float) y * u;
        paint.setColor(0xFFFFFFFF);
        c.drawBitmap(b, null, new RectF(left, top, left + b.getWidth() * u, top + b.getHeight() * u),
            paint);
    }

    /**
     * Two passes over the text: the first sums the glyph advances, the second draws from x minus
     * the width (right-aligned) or minus half of it (centred). Characters without an entry add
     * nothing, and an entry whose file is null only advances the pen.
     */
    private void hudText(Canvas c, String text, JSONObject glyphs, double x, double baseline,
                         boolean right, float u) throws Exception {
        double width = 0;
        for (int i = 0; i < text.length(); i++) {
            JSONObject g = glyphs.optJSONObject(text.substring(i, i + 1));
            if (g != null) width += g.optDouble("adv");
        }
        double px = x - (right ? width : width / 2);
        for (int i = 0; i < text.length(); i++) {
            JSONObject g = glyphs.optJSONObject(text.substring(i, i + 1));
            if (g == null) continue;
            if (!g.isNull("file"))
                hudImage(c, g.getString("file"), px + g.optDouble("dx"),
                    baseline + g.optDouble("dy"), u);
            px += g.optDouble("adv");
        }
    }

    /**
     * Draws only when ui.json loaded and the HUD flag is set. Any missing JSON key ends the HUD
     * drawing for that frame, with whatever was already drawn kept.
     */
    private void hud(Canvas c) {
        if (hudUi == null || layout[HUD] == 0) return;
        float u = getHeight() / density / 1320f;
        try {
            JSONObject base = hudUi.getJSONObject("base");
            hudImage(c, "base_full.png", base.getDouble("x"), base.getDouble("y"), u);
            JSONArray slots = hudUi.getJSONArray("slots"), inners =
                hudUi.getJSONArray("inner"), menu = slots.getJSONArray(5);
            // Picks lvl_ or lvl_d by whether layout[179] or layout[180] is positive, plus 0 or 1
            // from layout[58], which is the pressed field of button record 10 (10*5 + 4 + 4). The
            // image is stretched over the rectangle in slot 5.
            boolean available = layout[179] > 0 || layout[180] > 0;
            boolean open = layout[58] != 0;
            Bitmap button = image("hud_v4_ui/" + (available ? "lvl_" : "lvl_d")
                + (open ? 1 : 0) + ".png");
            if (button != null) {
                float left = hudX(menu.getDouble(0), u), top = (float) menu.getDouble(1) * u,
                    right = hudX(menu.getDouble(2), u), bottom = (float) menu.getDouble(3) * u;
                c.drawBitmap(button, null, new RectF(left, top, right, bottom), paint);
            }
            // right holds the bar width. Progress is layout[169] in thousandths, clamped to 0 to
            // 1000, so 437 fills 43.7% of the inner bar. Nineteen dark ticks then split the bar
            // into 20 segments.
            JSONObject exp = hudUi.getJSONObject("exp");
            float left = hudX(exp.getDouble("x0"), u), top = (float) exp.getDouble("y") * u;
            float right = (float) (exp.getDouble("x1") - exp.getDouble("x0")) * u,
                height = (float) exp.getDouble("h") * u;
            paint.setColor(0xFF16120E);
            c.drawRect(left, top, left + right, top + height, paint);
            paint.setColor(0xFFC4A046);
            float progress = Math.max(0f, Math.min(1000f, layout[169])) / 1000f;
            c.drawRect(left + u, top + u, left + u + (right - 2 * u) * progress,
                top + height - u, paint);
            paint.setColor(0xFF463A28);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(u);
            c.drawRect(left, top, left + right, top + height, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF16120E);
            for (int i = 1; i < 20; i++)
                c.drawRect(left + i * right / 20, top + u,
                    left + i * right / 20 + u, top + height - u, paint);

            JSONObject lv = hudUi.getJSONObject("lv"), vital = hudUi.getJSONObject("vital"),
                badge = hudUi.getJSONObject("badge");
            // layout[169] divided by 10 with integer division gives the second number, so 437
            // gives 43.
            String levelText = String.format(Locale.ROOT, levelFormat, (int) layout[168],
                (int) layout[169] / 10);
            hudText(c, levelText, lv.getJSONObject("glyphs"), lv.getDouble("x"),
                lv.getDouble("baseline"), false, u);
            hudText(c, String.format(Locale.ROOT, lifeFormat, (int) layout[175], (int) layout[176]),
                vital.getJSONObject("glyphs"), vital.getDouble("left_x"), vital.getDouble("baseline"),
                false, u);
            hudText(c, String.format(Locale.ROOT, manaFormat, (int) layout[177], (int) layout[178]),
                vital.getJSONObject("glyphs"), vital.getDouble("right_x"),
                vital.getDouble("baseline"), false, u);

            // layout[170] to layout[173] are counts for slots 1 to 4; each positive one is
            // right-aligned at the slot origin plus the inner-rectangle offsets and the badge
            // offset.
            for (int i = 1; i <= 4; i++) if (layout[169 + i] > 0) {
                JSONArray slot = slots.getJSONArray(i);
                hudText(c, Integer.toString((int) layout[169 + i]), badge.getJSONObject("glyphs"),
                    slot.getDouble(0) + inners.getDouble(2) + badge.getDouble("dx"),
                    slot.getDouble(1) + inners.getDouble(3) + badge.getDouble("dy"), true, u);
            }

            // Difficulties 1 to 8 are centred inside the inner rectangle of slot 0, taken as
            // inclusive: with inner x from 10 to 49 and a 20-wide image, the left edge is (10 + 49
            // + 1 - 20)/2 = 20, so the image spans 20 to 40 within 10 to 50.
            int difficulty = (int) layout[174];
            if (difficulty >= 1 && difficulty <= 8) {
                JSONArray slot = slots.getJSONArray(0);
                Bitmap d = image("hud_v4_ui/diff_" + difficulty + ".png");
                if (d != null) hudImage(c, "diff_" + difficulty + ".png",
                    slot.getDouble(0) + (inners.getDouble(0) + inners.getDouble(2) + 1 - d.getWidth()) / 2,
                    slot.getDouble(1) + (inners.getDouble(1) + inners.getDouble(3) + 1 - d.getHeight()) / 2, u);
            }

            // When layout[82] is set, eight picker cells are spaced by pitch at offsets -3.5 to
            // 3.5 pitches from center_x. The current difficulty is drawn at full alpha and the
            // rest at 209, and alpha is restored after each cell.
            if (layout[82] != 0) {
                JSONObject pick = hudUi.getJSONObject("pick");
                Bitmap bg = image("hud_v4_ui/slot.png");
                for (int i = 0; i < 8; i++) {
                    double px = pick.getDouble("center_x") + (i - 3.5) * pick.getDouble("pitch");
                    double py = pick.getDouble("y");
                    paint.setAlpha(i + 1 == difficulty ? 255 : 209);
                    if (bg != null) c.drawBitmap(bg, null,
                        new RectF(hudX(px - bg.getWidth() / 2.0, u),
                            (float) (py - bg.getHeight() / 2.0) * u,
                            hudX(px + bg.getWidth() / 2.0, u),
                            (float) (py + bg.getHeight() / 2.0) * u), paint);
                    Bitmap n = image("hud_v4_ui/diff_" + (i + 1) + ".png");
                    if (n != null) c.drawBitmap(n, null,
                        new RectF(hudX(px - n.getWidth() / 2.0, u),
                            (float) (py - n.getHeight() / 2.0) * u,
                            hudX(px + n.getWidth() / 2.0, u),
                            (float) (py + n.getHeight() / 2.0) * u), paint);
                    paint.setAlpha(255);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reads the snapshot and copies it into drawn so the poll stops invalidating until native
     * state changes. Everything below is drawn in dp under one scale.
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!inputEnabled) return;
        nativeLayout(layout);
        System.arraycopy(layout, 0, drawn, 0, layout.length);
        drawnValid = true;
        c.save();
        c.scale(density, density);
        boolean menu = layout[2] != 0;
        // One unit is the joystick radius layout[66] divided by 60, so text and thumb sizes follow
        // the joystick size.
        float unit = layout[66] / 60f;
        // Button records are 5 floats at id*5 + 4: x, y, radius, visible and pressed. Record 12
        // (indices 64 to 68) is the joystick and is drawn separately; ids 6 to 10 and records with
        // a radius of zero or below are skipped.
        for (int id = 0; id < 14; id++) {
            int base = id * 5 + 4;
            if (layout[base + 3] == 0 || id == 12) continue;
            float cx = layout[base], cy = layout[base + 1], r = layout[base + 2];
            if (r <= 0 || id > 5 && id <= 10) continue;
            boolean pressed = layout[base + 4] != 0;
            // Outside the menu, ids 0 to 5 are skill buttons and id 13 is a painted button with a
            // Ⅰ or Ⅱ caption; everything else falls through to the circle style.
            if (!menu && id <= 5) skill(c, id, cx, cy, r, pressed, menu);
            else if (!menu && id == 13) {
                button(c, cx, cy, r, pressed, false, false);
                float size = unit * 12;
                caption(c, label(id, false), cx, cy - size * 0.65f, size, pressed ? 1f : 0.86f);
            } else {
                RectF bounds = new RectF(cx - r, cy - r, cx + r, cy + r);
                // Id 11 in its cancel state gets a translucent red square behind the circle and a
                // cancel caption instead of the map sprite.
                boolean cancel = !menu && id == 11 && layout[182] != 0;
                if (cancel) {
                    Paint p = new Paint();
                    p.setColor(rgba(0.55, 0.05, 0.04, 0.36));
                    c.drawRect(bounds, p);
                }
                if (circleArt != null) {
                    bitmapPaint.setAlpha(pressed ? 153 : 71);
                    c.drawBitmap(circleArt, null, bounds, bitmapPaint);
                    bitmapPaint.setAlpha(255);
                }
                // The map sprite sheet holds two square frames side by side and must be at least
                // twice as wide as it is high; the pressed state picks the right frame, so for a
                // 64 px high sheet it uses x 64 to 128.
                if (!menu && id == 11 && !cancel && mapArt != null &&
                        mapArt.getWidth() >= mapArt.getHeight() * 2) {
                    int map = mapArt.getHeight(), offset = pressed ? map : 0;
                    float half = 0.62f * r;
                    bitmapPaint.setAlpha(pressed ? 255 : 209);
                    c.drawBitmap(mapArt, new Rect(offset, 0, offset + map, map),
                        new RectF(cx - half, cy - half, cx + half, cy + half), bitmapPaint);
                    bitmapPaint.setAlpha(255);
                } else {
                    // In the menu, id 5 gets an empty caption; captions are 13 units for id 0 and
                    // 10 units for the others.
                    String text = menu && id == 5 ? "" : label(id, menu);
                    float size = (id == 0 ? 13 : 10) * unit;
                    caption(c, text, cx, cy - size * 0.60f, size, pressed ? 1f : 0.84f);
                }
            }
        }
        // The joystick is drawn when record 12 is visible with a positive radius, outside the
        // menu, and while layout[181] is zero.
        if (layout[64 + 3] != 0 && !menu && layout[181] == 0 && layout[64 + 2] > 0) {
            float cx = layout[64], cy = layout[65], r = layout[66];
            boolean active = layout[68] != 0;
            drawArt(c, "stick:1:" + (active ? 1 : 0), cx - r, cy - r, r * 2,
                (ctx, side, bitmap, scale) -> joyBaseArt(ctx, side, active));
            // layout[183] and layout[184] are signed values scaled by 32767 to a fraction of the
            // radius, with y negated so positive values move the thumb up; 16384 on x places the
            // thumb about 0.5r to the right. The thumb square is 46 units, about 0.38 of the
            // base's 2r.
            float thumbX = cx + layout[183] / 32767f * r, thumbY = cy - layout[184] / 32767f * r, thumbSide = unit * 23;
            drawArt(c, "stick:0:" + (active ? 1 : 0), thumbX - thumbSide, thumbY - thumbSide,
                thumbSide * 2, (ctx, side, bitmap, scale) -> joyThumbArt(ctx, side, active));
        }
        // The HUD is drawn last, over the controls, still under the dp scale.
        hud(c);
        c.restore();
    }
}
