/*
 * Draws virtual gamepad controls from a skin pack's atlas, or reports that it cannot, so callers
 * draw the classic look. select picks a pack and a layout and loads the matching PadTheme.Skin.
 * draw then finds the control's index in that layout and paints its decor, knob and idle or held
 * sprites, scaled to the view height. The classic key, or an APK with no themes, leaves skin null,
 * so on() is false and draw returns false.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// 虚拟手柄的皮肤：从 APK 里的主题包（PadTheme）取图集，把每个控件画成对应的贴图。
final class PadSkin {

    static final String CLASSIC = "classic";

    private final Context ctx;

    final PadTheme theme;
    // null = APK 里没有主题。

    private String pack = "";

    private int layout = -1;

    private PadTheme.Skin skin;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Rect src = new Rect();

    private final RectF dst = new RectF();

    PadSkin(Context c) {

        ctx = c;

        PadTheme t = null;
        try { t = new PadTheme(c.getAssets()); }
        catch (Exception e) { Log.i("dm", "[front] no gamepad themes in the APK: " + e); }

        theme = t;
    }
    // 宽高比至少 1.9 的屏幕用布局 1，否则布局 0。
    static int layoutFor(float w, float h) {

        // E.g. 2400x1080 gives 1 (2400 >= 2052), while 1920x1080 gives 0.
        return w >= 1.9f * h ? 1 : 0;
    }
    // 换皮肤包或布局；与当前相同时什么都不做。
    void select(String p, int l) {

        if (p == null) p = CLASSIC;

        // layout starts at -1, so the first select with a real layout always loads.
        if (p.equals(pack) && l == layout) return;

        // skin is reset first, so a failed load leaves the classic look rather than the previous
        // pack.
        pack = p; layout = l; skin = null;

        if (theme != null && !CLASSIC.equals(p))
            skin = theme.skin(ctx.getAssets(), p, l);

        if (theme != null && !CLASSIC.equals(p))
            Log.i("dm", "[front] pad skin " + p + " (" + PadTheme.LAYOUT_NAMES[l] + "): "

                + (skin == null ? "missing, classic" : skin.sprites.size() + " sprites"));

    }
    boolean on() { return skin != null; }
    String pack() { return pack; }
    float packAlpha() { return skin == null ? 1f : skin.alpha; }
    boolean has(String name) { return skin != null && theme.index(layout, name) >= 0; }


    // 用皮肤画一个控件；没有皮肤或皮肤里没有这个控件时返回 false，由调用者按经典样式画。
    boolean draw(Canvas cv, String name, float cx, float cy, float hw, float hh,

                 boolean held, int dpadBits, float knobX, float knobY, float alpha, float viewH) {

        if (skin == null) return false;

        int ci = theme.index(layout, name);
        if (ci < 0) return false;
        PadTheme.Ctl c = theme.layouts[layout][ci];
        float k0 = viewH / skin.dh;
        float dw = c.w * viewH, dh = c.h * viewH;

        // k0 maps skin design units to pixels, and the min factor fits that to the caller's box.
        // E.g. viewH 1080 and skin.dh 720 give k0 1.5; c.w 0.1 gives dw 108, and hw 54 keeps the
        // factor at 1.
        float k = k0 * Math.min(2f * hw / dw, 2f * hh / dh);
        boolean stick = c.kind == PadTheme.STICK_L || c.kind == PadTheme.STICK_R;
        boolean any = false;
        float a = Math.max(0f, Math.min(1f, alpha));
        // 先画状态 3 的底层贴图。
        for (PadTheme.Sprite s : skin.sprites) if (s.ctl == ci && s.state == PadTheme.DECOR) {
            sprite(cv, s, cx, cy, k, a); any = true;
        }
        for (PadTheme.Sprite s : skin.sprites) {
            if (s.ctl != ci || s.state == PadTheme.DECOR) continue;
            if (s.state == PadTheme.KNOB) {  // 摇杆头随推动方向偏移
                sprite(cv, s, cx + skin.travel * knobX * k, cy + skin.travel * knobY * k, k, a);
                any = true; continue;
            }
            // A sprite is drawn only if its state matches: HELD when lit, IDLE otherwise, so each
            // control shows one of the two. Sticks never light up from held.
            boolean on = c.kind == PadTheme.DPAD  // 方向键按方向位点亮
                ? (s.dir >= 0 && (dpadBits & PadTheme.DPAD_BITS[s.dir]) != 0)

                : (held && !stick);
            if (s.state == (on ? PadTheme.HELD : PadTheme.IDLE)) { sprite(cv, s, cx, cy, k, a); any = true; }
        }
        return any;
    }
    // 把图集里的一块按比例 k 画到以 (cx, cy) 为原点的位置。
    private void sprite(Canvas cv, PadTheme.Sprite s, float cx, float cy, float k, float alpha) {

        src.set((int) s.u, (int) s.v, (int) (s.u + s.w), (int) (s.v + s.h));

        float x0 = s.ox * k + cx, y0 = s.oy * k + cy;

        // Atlas pixels divided by skin.scale give design units, then k turns them into view
        // pixels.
        dst.set(x0, y0, x0 + s.w / skin.scale * k, y0 + s.h / skin.scale * k);

        bitmapPaint.setAlpha(Math.round(255f * alpha));

        cv.drawBitmap(skin.atlas, src, dst, bitmapPaint);

    }
    // 皮肤包的键，按显示名排序，classic 排第一。
    static List<String> packKeys(Context c, Map<String, String> packs) {

        List<String> keys = new ArrayList<>(packs.keySet());

        Collections.sort(keys, (a, b) ->

            packs.get(a).compareToIgnoreCase(packs.get(b)));

        // classic is added after sorting, so it stays first whatever the display names are.
        keys.add(0, CLASSIC);

        return keys;

    }
    static String label(Context c, Map<String, String> packs, String key) {

        if (CLASSIC.equals(key))

            return Ui.t(c, "Классический (без скина)", "Classic (no skin)");

        String n = packs.get(key);

        return n == null ? key : n;

    }
}
