/*
 * Reads the overlay pad's control catalog from a tab-separated asset into two per-layout arrays,
 * tablet at 0 and phone at 1. It also loads theme packs that place regions of an atlas bitmap onto
 * those controls. The constructor must run before skin, because skin resolves each sprite's
 * control name through index against the loaded catalog and drops sprites it cannot match. packs
 * lists the installed theme folders with display names. All asset text passes through lines, which
 * drops blank and "#" lines.
 */
package com.elvinex.d2r;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The overlay pad: control catalog + themes. */
final class PadTheme {
    /**
     * Values of Ctl.kind, which shares its range with BUTTON, DPAD and MENU (2, 3, 4); the sprite
     * states IDLE, HELD, KNOB and DECOR form a separate range that reuses the same numbers.
     */
    static final int STICK_L = 0, STICK_R = 1;

    /**
     * One control of a layout, built from one catalog row; x, y, w, h are read straight from the
     * row's columns 4 to 7.
     */
    static final class Ctl {
        String name;
        int kind;          // STICK_L, STICK_R, BUTTON, DPAD, MENU
        float ax;          // stick center x
        float x, y, w, h;
        int btn;           // DM_BTN_* bitmask (0 when not a plain button)
        String label;      // face glyph; empty when the file gives "~"
    }

    // Sprite states and control kinds.
    static final int IDLE = 0, HELD = 1, KNOB = 2;
    static final int DPAD = 3, MENU = 4;
    static final int DECOR = 3;                            // sprite state
    static final int RIGHT = 0x4000, LEFT = 0x1000, DOWN = 0x8000, UP = 0x2000;
    /**
     * Holds the same four masks as RIGHT, LEFT, DOWN, UP, in the order of DPAD_PARTS, so a
     * Sprite.dir of 2 ("down") selects 0x8000.
     */
    static final int[] DPAD_BITS = {RIGHT, LEFT, DOWN, UP};
    static final String[] DPAD_PARTS = {"right", "left", "down", "up"};

    // Button bitmasks.
    static final int BUTTON = 2;                           // kind: labelled face button
    /**
     * Every button has its own bit, so masks can be OR-ed together; button maps the catalog's
     * DM_BTN_* names onto these.
     */
    static final int MINUS = 0x800, PLUS = 0x400, A = 0x1, B = 0x2, X = 0x4, Y = 0x8,
            LS = 0x10, RS = 0x20, L = 0x40, R = 0x80, ZL = 0x100, ZR = 0x200;

    /**
     * Indexed by layout to match LAYOUT_NAMES and filled once by the constructor.
     */
    final Ctl[][] layouts = new Ctl[2][];
    static final String[] LAYOUT_NAMES = {"tablet", "phone"};

    PadTheme(AssetManager am) throws IOException {
        List<List<Ctl>> rows = new ArrayList<>();
        rows.add(new ArrayList<>());
        rows.add(new ArrayList<>());
        // A usable row has at least 10 tab-separated fields: layout, name, kind, ax, x, y, w, h,
        // button name, label. Shorter rows, and rows for a layout other than "tablet" or "phone",
        // are skipped without error.
        for (String ln : lines(am, "overlay_default.tsv")) {
            String[] f = ln.split("\t");
            if (f.length < 10) continue;
            int li = f[0].equals("phone") ? 1 : f[0].equals("tablet") ? 0 : -1;
            if (li < 0) continue;
            Ctl c = new Ctl();
            c.name = f[1];
            // Any other kind text, including "button" itself, becomes BUTTON.
            c.kind = f[2].equals("stick_l") ? STICK_L
                   : f[2].equals("stick_r") ? STICK_R
                   : f[2].equals("dpad") ? DPAD
                   : f[2].equals("menu") ? MENU : BUTTON;
            c.ax = Float.parseFloat(f[3]);
            c.x = Float.parseFloat(f[4]);
            c.y = Float.parseFloat(f[5]);
            c.w = Float.parseFloat(f[6]);
            c.h = Float.parseFloat(f[7]);
            c.btn = button(f[8]);
            c.label = f[9].equals("~") ? "" : f[9];
            rows.get(li).add(c);
        }
        // Controls keep file order, and the positions returned by index and stored in Sprite.ctl
        // refer to that order.
        layouts[0] = rows.get(0).toArray(new Ctl[0]);
        layouts[1] = rows.get(1).toArray(new Ctl[0]);
    }

    /**
     * Unlisted names give 0; for example, button("DM_BTN_HOME") returns 0, so the control carries
     * no bit.
     */
    static int button(String s) {
        switch (s) {
            case "DM_BTN_MINUS": return MINUS;
            case "DM_BTN_PLUS": return PLUS;
            case "DM_BTN_A": return A;
            case "DM_BTN_B": return B;
            case "DM_BTN_X": return X;
            case "DM_BTN_Y": return Y;
            case "DM_BTN_LS": return LS;
            case "DM_BTN_RS": return RS;
            case "DM_BTN_L": return L;
            case "DM_BTN_R": return R;
            case "DM_BTN_ZL": return ZL;
            case "DM_BTN_ZR": return ZR;
            default: return 0;
        }
    }

    /**
     * Linear search by name. With duplicate names the first one wins, and -1 means the layout has
     * no such control.
     */
    int index(int layout, String name) {
        Ctl[] l = layouts[layout];
        for (int i = 0; i < l.length; i++) if (l[i].name.equals(name)) return i;
        return -1;
    }

    /**
     * One atlas region: u, v, w, h select it in the atlas, ox, oy offset it, and ctl is a position
     * in the catalog array of the skin's layout.
     */
    static final class Sprite {
        int ctl, dir, state;   // dir: index into DPAD_PARTS, or -1
        float u, v, w, h, ox, oy;
    }

    /** A measured sprite layout. alpha is the theme's opacity. scale re-sizes the
     *  sprites; travel is the stick-knob throw. */
    static final class Skin {
        float alpha = 1.0f;
        float scale = 1.0f;
        float travel;
        Bitmap atlas;
        float dw, dh; // layout size
        final List<Sprite> sprites = new ArrayList<>();
    }

    /** Load a theme pack for one layout. Returns null when the theme pieces are missing or
     *  unreadable. */
    Skin skin(AssetManager am, String pack, int layout) {
        String dir = "themes/" + pack + "/";
        final List<String> rows;
        try {
            rows = lines(am, dir + "theme.tsv");
        } catch (IOException e) {
            return null;
        }
        Skin s = new Skin();
        String atlas = null;
        // "alpha" rows apply to every layout, while "layout" and "sprite" rows count only when
        // field 1 names the requested layout; a repeated layout row overwrites the earlier values.
        for (String ln : rows) {
            String[] f = ln.split("\t");
            if (f[0].equals("alpha") && f.length > 1) {
                s.alpha = Float.parseFloat(f[1]);
            } else if (f[0].equals("layout") && f.length >= 7 && f[1].equals(LAYOUT_NAMES[layout])) {
                s.dw = Float.parseFloat(f[2]);
                s.dh = Float.parseFloat(f[3]);
                atlas = f[4];
                s.scale = Float.parseFloat(f[5]);
                s.travel = Float.parseFloat(f[6]);
            } else if (f[0].equals("sprite") && f.length >= 11 && f[1].equals(LAYOUT_NAMES[layout])) {
                Sprite p = new Sprite();
                p.ctl = index(layout, f[2]);
                // Sprites naming a control absent from this layout's catalog are dropped.
                if (p.ctl < 0) continue;
                p.dir = -1;
                // dir stays -1 unless field 3 is exactly one of the part names.
                for (int k = 0; k < 4; k++) if (DPAD_PARTS[k].equals(f[3])) p.dir = k;
                p.state = f[4].equals("held") ? HELD : f[4].equals("knob") ? KNOB
                        : f[4].equals("decor") ? DECOR : IDLE;
                p.u = Float.parseFloat(f[5]);
                p.v = Float.parseFloat(f[6]);
                p.w = Float.parseFloat(f[7]);
                p.h = Float.parseFloat(f[8]);
                p.ox = Float.parseFloat(f[9]);
                p.oy = Float.parseFloat(f[10]);
                s.sprites.add(p);
            }
        }
        // Without a matching layout row, atlas stays null and dh stays 0, so the skin is rejected
        // before any bitmap is opened.
        if (atlas == null || s.dh <= 0) return null;
        // Decode at the bitmap's native size (inScaled=false).
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream is = am.open(dir + atlas)) {
            s.atlas = BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
            return null;
        }
        // decodeStream yields null for undecodable data, which also rejects the skin.
        return s.atlas == null ? null : s;
    }

    /** Installed themes as {pack id -> display name}: each subdirectory of assets/themes/ makes
     *  itself known, named by themes.tsv when it lists the pack. */
    static Map<String, String> packs(AssetManager am) {
        // LinkedHashMap keeps the asset listing order for display.
        Map<String, String> packs = new LinkedHashMap<>();
        try {
            String[] dirs = am.list("themes");
            if (dirs != null)
                for (String d : dirs) if (!d.endsWith(".tsv")) packs.put(d, d);
        } catch (IOException ignored) {}
        try {
            for (String ln : lines(am, "themes/themes.tsv")) {
                String[] f = ln.split("\t");
                // Only packs found as folders and still named by their own id are renamed, so the
                // first themes.tsv row for a pack wins: rows "x\tneon\tNeon" then "x\tneon\tNeo"
                // leave "Neon".
                if (f.length >= 3 && packs.containsKey(f[1]) && packs.get(f[1]).equals(f[1]))
                    packs.put(f[1], f[2]);
            }
        } catch (IOException ignored) {}
        // The ergo pack is always shown as "Ergo".
        if (packs.containsKey("ergo")) packs.put("ergo", "Ergo");
        return packs;
    }

    /**
     * Reads a UTF-8 asset as lines, skipping empty lines and lines starting with "#"; a failure to
     * open the asset propagates as IOException.
     */
    private static List<String> lines(AssetManager am, String name) throws IOException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(am.open(name), StandardCharsets.UTF_8))) {
            String s;
            while ((s = r.readLine()) != null)
                if (!s.isEmpty() && !s.startsWith("#")) out.add(s);
        }
        return out;
    }
}
