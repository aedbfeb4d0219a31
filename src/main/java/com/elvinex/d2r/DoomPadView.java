package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The on-screen touch gamepad. It draws the controls (through the skin pack, or a plain
 * fallback), turns touches into key and axis input for the engine's pad device, steers the
 * view with touch look, and hosts the layout editor.
 */
public class DoomPadView extends View implements FrontMenu.Pad, PadSurface.Painter {

    static final String PREFS = "doom_controls";
    static final int PAD_DEVICE = 32000;
    static final int K_BUTTON = 0, K_STICK = 1, K_DPAD = 2, K_MENU = 3;
    static final int SETTINGS = -1;
    static final int OPACITY_DEFAULT = 100, SIZE_DEFAULT = 100;
    static final int FLOAT_ZONE_DEFAULT = 45, FLOAT_ZONE_MIN = 25, FLOAT_ZONE_MAX = 60;
    static final int GEAR_NORMAL = 0, GEAR_FADED = 1;
    static final int GEAR_ALPHA_DEFAULT = 10;

    // ---- geometry: fractions of the view ----
    private static final float ABXY_FX = 0.885f, ABXY_FY = 0.36f;  // A right, X top, B bottom, Y left
    private static final float DPAD_FX = 0.21f,   DPAD_FY = 0.74f;
    private static final float DRAG_SLOP = 0.02f; // gear slop past which a press is a move, not a tap
    private static final float FLOAT_TOP = 0.18f; // the floating-stick zone starts this far down
    private static final float PHONE_ASPECT = 1.9f; // width/height at or above which the wide theme layout is used
    private static final float REACH_MIN = 0.045f;  // minimum hit reach of theme controls, in view heights
    private static final float GAP = 50f;     // offset of a cluster's buttons from its centre, in dp
    private static final float STICK_R = 64f; // radius of the left stick
    private static final float WHEEL_R_DP = 40f; // drag distance in dp that moves the wheel by one stick radius

    // ---- feel ----
    private static final float PLAYOUT_S = 0.05f; // pending look of this size gives full stick deflection
    private static final float DP_PER_TILT_SECOND = 500f; // drag dp per unit of look at gain 1

    private static final float MIN_MM = 10f; // smallest physical size of the theme's A button

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PadSurface surface;
    private final float dp, dpi;

    private final String defPreset;
    private final String defSkin;
    private final int wheelDefault;
    private final int mapDefault;
    private final boolean floatOffered;
    private final boolean floatDefault;
    private final PadSkin skin;

    private final List<Ctl> ctls = new ArrayList<>();
    private final Look look = new Look();
    private final Look fireLook = new Look();
    private final Look wheelLook = new Look();
    private boolean split;
    /**
     * -2 never equals what wantLayout returns (-1, 0 or 1), so setting it forces the next
     * ensureBuilt to rebuild.
     */
    private int builtFor = -2;

    private final Set<Integer> sent = new HashSet<>();
    private final Object lock = new Object();
    private boolean controllerMode;

    private Ctl edSel;        // the selection in the layout editor
    private float edSaved[][]; // every placement at edit start, for cancel

    private float deadzone = 0f, lookGain = 1f;

    private float floatZone = 0.45f;

    private int mapKey;
    private boolean mapOn;

    private boolean floatOn;

    private int wheelKey;
    private float wheelX, wheelY;

    private int lookTakenLog = -1, lookTakenLogs;

    private float lookDx, lookDy;
    private long lookNanos;
    private boolean playoutPosted;

    private boolean tick;
    private String preset = PRESET_GAME;
    static final String PRESET_GAME = "game", PRESET_SWITCH = "switch";

    interface Ticker {
        /** Called right after a touch control's key goes down. */
        void padTick();
    }

    private static boolean hostLook = true; // cleared once the native look hook turns out to be missing

    /**
     * pointer -1 means no finger drives this drag.
     */
    private static final class Look { int pointer = -1; float x, y; }

    /**
     * One control. Its geometry is fixed at build; the rest is press state (pointer -1 = free) and
     * the editor's personal place.
     */
    static final class Ctl {
        final String name;
        final String label;
        final int kind, key;
        final float fx, fy, ox, oy, hw, hh;
        final boolean win; // theme control: hw/hh and ox are fractions of the view height
        int pointer = -1;
        float kx, ky;         // stick knob offset from center
        int dirBits;          // dpad direction bitmask
        float bx = Float.NaN, by; // stick base under a floating press (NaN = anchored at center)
        float px = -1f, py = -1f, ps = 1f; // personal place (0..1) + scale, from the editor
        boolean look;         // pressing it also arms its touch's look drag
        boolean right;        // the right (look) stick
        boolean onKnob;       // current press started on the stick's disc: click eligibility
        float travel;         // farthest the knob moved this press, in px
        String group;         // controls sharing a group move and scale together in the editor
        float grab = 1.6f;    // stick hit radius, as a multiple of its drawn radius
        int clickKey;         // stick: click's key, 0 = none
        long down;            // uptimeMillis() of the last press-down
        Ctl(String n, String l, int k, int kc, float fx, float fy, float ox, float oy,
                float hw, float hh, boolean win) {
            name = n; label = l; kind = k; key = kc; this.fx = fx; this.fy = fy;
            this.ox = ox; this.oy = oy; this.hw = hw; this.hh = hh; this.win = win;
        }
    }

    public DoomPadView(Context c) { this(c, PRESET_GAME, PadSkin.CLASSIC); }

    public DoomPadView(Context c, String defaultPreset, String defaultSkin) {
        this(c, defaultPreset, defaultSkin, 0);
    }

    public DoomPadView(Context c, String defaultPreset, String defaultSkin, int wheelKeyDefault) {
        this(c, defaultPreset, defaultSkin, wheelKeyDefault, 0, false, false);
    }

    /** Offers the floating left stick; {@code floatStickDefault} is its default setting. */
    public DoomPadView(Context c, String defaultPreset, String defaultSkin, int wheelKeyDefault,
            int mapKeyDefault, boolean floatStickDefault) {
        this(c, defaultPreset, defaultSkin, wheelKeyDefault, mapKeyDefault, true, floatStickDefault);
    }

    private DoomPadView(Context c, String defaultPreset, String defaultSkin, int wheelKeyDefault,
            int mapKeyDefault, boolean offerFloat, boolean floatStickDefault) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        dpi = c.getResources().getDisplayMetrics().ydpi;
        defPreset = defaultPreset;
        defSkin = defaultSkin;
        wheelDefault = wheelKeyDefault;
        mapDefault = mapKeyDefault;
        floatOffered = offerFloat;
        // The floating default counts only when floating is offered.
        floatDefault = offerFloat && floatStickDefault;
        skin = new PadSkin(c);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f * dp);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(15f * dp);
        reloadSettings();
    }

    /** Moves drawing onto a separate surface; calling it again returns the same surface. */
    PadSurface attachSurface() {
        if (surface == null) {
            surface = new PadSurface(getContext(), this);
            surface.setVisibility(getVisibility());
            // With the surface attached the view stops drawing itself, and onDraw returns early as
            // well.
            setWillNotDraw(true);
        }
        return surface;
    }

    /** Removes the surface and draws the pad on the view's own window again. */
    void detachSurface() {
        // swap under the lock so a paint in progress never sees the surface half detached
        PadSurface s;
        synchronized (lock) { s = surface; surface = null; }
        if (s == null) return;
        if (s.getParent() instanceof ViewGroup)
            ((ViewGroup) s.getParent()).removeView(s);
        setWillNotDraw(false);
        invalidate();
        Log.i("dm", "[java] pad drawn on the window again (HWUI)");
    }

    boolean drawsOnSurface() { return surface != null; }

    /** Asks the surface for a repaint when one is attached, else invalidates the view. */
    private void redraw() { PadSurface s = surface; if (s != null) s.request(); else invalidate(); }

    /** Keeps an attached surface's visibility in step with the view. */
    @Override public void setVisibility(int v) {
        super.setVisibility(v);
        PadSurface s = surface;
        if (s != null) s.setVisibility(v);
    }

    String defaultSkin() { return defSkin; }
    boolean floatingOffered() { return floatOffered; }
    boolean floatingDefault() { return floatDefault; }

    // ---- the placed layout: -1 the built-in one, else a theme layout index ----

    private void build(int layout) {
        ctls.clear();
        builtFor = layout;
        if (layout < 0) {
            // No theme: the fixed built-in layout, sized in dp.
            final int BUTTON = K_BUTTON;
            ctls.add(new Ctl("x", "X", BUTTON, KeyEvent.KEYCODE_R, ABXY_FX, ABXY_FY, 0, -GAP, 26, 26, false));
            ctls.add(new Ctl("a", "A", BUTTON, KeyEvent.KEYCODE_ENTER, ABXY_FX, ABXY_FY, GAP, 0, 28, 28, false));
            ctls.add(new Ctl("b", "B", BUTTON, KeyEvent.KEYCODE_ESCAPE, ABXY_FX, ABXY_FY, 0, GAP, 26, 26, false));
            ctls.add(new Ctl("y", "Y", BUTTON, KeyEvent.KEYCODE_F, ABXY_FX, ABXY_FY, -GAP, 0, 26, 26, false));
            Ctl fire = new Ctl("fire", "FIRE", BUTTON, KeyEvent.KEYCODE_CTRL_LEFT, 0.86f, 0.79f, 0, 0, 44, 44, false);
            fire.look = true;
            ctls.add(fire);
            ctls.add(new Ctl("rs", "R3", BUTTON, KeyEvent.KEYCODE_BUTTON_THUMBR, 0.86f, 0.79f, -2.0f * 44f, 14, 28, 28, false));
            ctls.add(new Ctl("r", "R", BUTTON, KeyEvent.KEYCODE_E, 0.84f, 0.09f, 0, 0, 26, 26, false));
            ctls.add(new Ctl("zr", "ZR", BUTTON, KeyEvent.KEYCODE_CTRL_LEFT, 0.95f, 0.09f, 0, 0, 28, 28, false));
            ctls.add(new Ctl("plus", "+", BUTTON, KeyEvent.KEYCODE_TAB, 0.62f, 0.09f, 0, 0, 22, 22, false));
            if (split) {
                ctls.add(new Ctl("dpad_up", "↑", BUTTON, KeyEvent.KEYCODE_DPAD_UP, DPAD_FX, DPAD_FY, 0, -GAP, 24, 24, false));
                ctls.add(new Ctl("dpad_right", "→", BUTTON, KeyEvent.KEYCODE_DPAD_RIGHT,
                        DPAD_FX, DPAD_FY, GAP, 0, 24, 24, false));
                ctls.add(new Ctl("dpad_down", "↓", BUTTON, KeyEvent.KEYCODE_DPAD_DOWN, DPAD_FX, DPAD_FY, 0, GAP, 24, 24, false));
                ctls.add(new Ctl("dpad_left", "←", BUTTON, KeyEvent.KEYCODE_DPAD_LEFT,
                        DPAD_FX, DPAD_FY, -GAP, 0, 24, 24, false));
            } else {
                ctls.add(new Ctl("dpad", "", K_DPAD, 0, DPAD_FX, DPAD_FY, 0, 0, 74, 74, false));
            }
            ctls.add(new Ctl("l", "L", BUTTON, KeyEvent.KEYCODE_Q, 0.16f, 0.09f, 0, 0, 26, 26, false));
            ctls.add(new Ctl("zl", "ZL", BUTTON, KeyEvent.KEYCODE_SHIFT_LEFT, 0.05f, 0.09f, 0, 0, 28, 28, false));
            ctls.add(new Ctl("minus", "-", BUTTON, KeyEvent.KEYCODE_M, 0.38f, 0.09f, 0, 0, 22, 22, false));
            // The gear opens the menu; it sends no engine key.
            ctls.add(new Ctl("menu", "\u2699", K_MENU, -1, 0.5f, 0.09f, 0, 0, 20, 20, false));
            Ctl st = new Ctl("stick_l", "", K_STICK, 0, 0.12f, 0.42f, 0, 0, STICK_R, STICK_R, false);
            st.clickKey = KeyEvent.KEYCODE_BUTTON_THUMBL;
            ctls.add(st);
        } else if (skin.theme != null) {
            for (PadTheme.Ctl c : skin.theme.layouts[layout]) {
                // theme kinds: 0 left stick, 1 right stick, 3 d-pad, 4 gear, anything else a button
                int kind = (c.kind == PadTheme.STICK_L || c.kind == PadTheme.STICK_R) ? K_STICK
                        : (c.kind == PadTheme.DPAD ? K_DPAD : (c.kind == PadTheme.MENU ? K_MENU : K_BUTTON));
                if (kind == K_DPAD && split) {
                    // split mode: the cross becomes four separate buttons over the same frame
                    float t = c.w / 3f;
                    String[] gl = {"dpad_up", "dpad_right", "dpad_down", "dpad_left"};
                    String[] cl = {"↑", "→", "↓", "←"};
                    int[] cc = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                            KeyEvent.KEYCODE_DPAD_LEFT};
                    float[][] off = {{0, -t}, {t, 0}, {0, t}, {-t, 0}};
                    for (int i = 0; i < 4; i++)
                        ctls.add(new Ctl(gl[i], cl[i], K_BUTTON, cc[i], c.ax, c.y + off[i][1],
                                c.x + off[i][0], 0, t / 2f, t / 2f, true));
                    continue;
                }
                Ctl k = new Ctl(c.name, c.kind == PadTheme.MENU ? "\u2699" : c.label, kind,
                        kind == K_MENU ? -1 : keyOf(c.btn), c.ax, c.y, c.x, 0, c.w / 2f, c.h / 2f, true);
                if (kind == K_STICK) {
                    k.right = c.kind == PadTheme.STICK_R;
                    k.clickKey = k.right ? KeyEvent.KEYCODE_BUTTON_THUMBR : KeyEvent.KEYCODE_BUTTON_THUMBL;
                    k.grab = 1.15f;
                }
                ctls.add(k);
            }
        }
        if (!split) {
            // grouped mode: the ABXY buttons move and scale together in the editor
            for (Ctl c : ctls)
                if (c.kind == K_BUTTON && ("a".equals(c.name) || "b".equals(c.name)
                        || "x".equals(c.name) || "y".equals(c.name)))
                    c.group = "abxy";
        }
        loadPlaces();
    }

    /** Engine key for a theme control's button mask. */
    static int keyOf(int btn) {
        switch (btn) {
            case PadTheme.A: return KeyEvent.KEYCODE_ENTER;
            case PadTheme.B: return KeyEvent.KEYCODE_ESCAPE;
            case PadTheme.X: return KeyEvent.KEYCODE_R;
            case PadTheme.Y: return KeyEvent.KEYCODE_F;
            case PadTheme.LS: return KeyEvent.KEYCODE_BUTTON_THUMBL; case PadTheme.RS: return KeyEvent.KEYCODE_BUTTON_THUMBR;
            case PadTheme.L: return KeyEvent.KEYCODE_Q; case PadTheme.R: return KeyEvent.KEYCODE_E;
            case PadTheme.ZL: return KeyEvent.KEYCODE_SHIFT_LEFT; case PadTheme.ZR: return KeyEvent.KEYCODE_CTRL_LEFT;
            case PadTheme.PLUS: return KeyEvent.KEYCODE_TAB; case PadTheme.MINUS: return KeyEvent.KEYCODE_M;
            default: return 0;
        }
    }

    /** Which layout should be built now: 0/1 = a theme's index, -1 = the built-in. */
    private int wantLayout() {
        // With a theme, the switch preset uses layout 1 when the width is at least 1.9 × the
        // height. 2400×1080 (2.22) gives 1; 1920×1200 (1.6) gives 0. Before the view has a height,
        // the built-in layout is used.
        return (PRESET_SWITCH.equals(preset) && skin.theme != null && getHeight() > 0)
                ? (getWidth() >= getHeight() * PHONE_ASPECT ? 1 : 0) : -1;
    }

    private void ensureBuilt() {
        int l = wantLayout();
        // The old controls may still hold pointers and pressed keys. Releasing them before the
        // list is replaced keeps keys from staying down.
        if (l != builtFor) { releaseAllLocked(); build(l); }
    }

    // ---- personal places: stored per layout name and control name ----

    private String placeKey(Ctl c) {
        // Places are keyed by layout name, so one control name can sit differently in the built-in
        // layout and in each theme layout.
        return "pos_" + (builtFor < 0 ? "game" : PadTheme.LAYOUT_NAMES[builtFor]) + "_" + c.name;
    }

    private SharedPreferences prefs() { return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private void loadPlaces() {
        SharedPreferences p = prefs();
        for (Ctl c : ctls) {
            c.px = c.py = -1f; c.ps = 1f;
            String v = p.getString(placeKey(c), null);
            if (v == null) continue;
            try {
                // The value is "x;y;scale". Fewer than three fields, or a number that does not
                // parse, falls into the catch below.
                String[] f = v.split(";");
                c.px = Float.parseFloat(f[0]);
                c.py = Float.parseFloat(f[1]);
                c.ps = Float.parseFloat(f[2]);
            } catch (Exception ex) { c.px = c.py = -1f; c.ps = 1f; } // a corrupt entry resets that control
        }
    }

    private void savePlaces() {
        SharedPreferences.Editor e = prefs().edit();
        for (Ctl c : ctls) {
            String k = placeKey(c);
            // An entry at the default place and scale is removed rather than stored. A default
            // place with its own scale is stored with -1 coordinates, which box still treats as no
            // place. Locale.ROOT keeps '.' as the decimal separator, which Float.parseFloat needs
            // when loadPlaces reads the value back.
            if (c.px < 0 && c.ps == 1f) e.remove(k);
            else e.putString(k, String.format(Locale.ROOT, "%.5f;%.5f;%.4f", c.px, c.py, c.ps));
        }
        e.apply();
    }

    // ---- screen shape: rounded corner and cutout, kept clear by the FPS readout ----

    private float cornerR; // top-left rounded-corner radius (0 = square)
    private float cornerCx, cornerCy; // that corner arc's center
    private float safeLeft; // left display-cutout inset
    @Override public WindowInsets onApplyWindowInsets(WindowInsets in) {
        cornerR = 0; safeLeft = 0;
        RoundedCorner rc = in.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        if (rc != null) { cornerR = rc.getRadius();
            cornerCx = rc.getCenter().x; cornerCy = rc.getCenter().y; }
        safeLeft = in.getInsets(WindowInsets.Type.displayCutout()).left;
        redraw();
        return super.onApplyWindowInsets(in);
    }

    private float cornerLeft(float y) { // the corner arc's rightmost x at this y
        if (cornerR <= 0 || y >= cornerCy) return 0;
        float d = cornerCy - y;
        // Example: radius 40 centred at (40, 40). At y = 10, d = 30 and x = 40 − √(1600 − 900) ≈
        // 13.5. Where d reaches the radius or more, the arc's full width is returned.
        return d >= cornerR ? cornerCx : cornerCx - (float)Math.sqrt(cornerR * cornerR - d * d);
    }

    // ---- FPS readout in the top-left corner ----

    private boolean showFps;
    private float opacity = 1.0f, sizeK = 1.0f; // layout opacity + overall size, one value each
    private boolean shown = true;
    private boolean lookOn = true;
    private int gearMode = GEAR_NORMAL; // faded: the gear is dimmed to gearAlpha while not pressed
    private int gearAlpha = GEAR_ALPHA_DEFAULT;
    private final float[] fstats = new float[4];
    private final Runnable fpsTick = new Runnable() {
        @Override public void run() {
            if (!showFps) return;
            synchronized (lock) {
                // Stats are read under the paint lock. A missing native method sets the frame rate
                // to 0, which hides the readout in drawFps.
                try { DmActivity.nativeFrameStats(fstats); } catch (UnsatisfiedLinkError e) { fstats[0] = 0; }
            }
            redraw();
            postDelayed(this, 500);
        }
    };

    private void drawFps(Canvas c) {
        if (!showFps || fstats[0] <= 0) return;
        String t = String.format(Locale.ROOT, "%.0f fps  %.1f ms (max %.0f)%s",
                fstats[0], fstats[1], fstats[2],
                fstats[3] >= 0 ? String.format(Locale.ROOT, "  GPU %.1f", fstats[3]) : "");
        text.setTextSize(15f * dp);
        text.setColor(0xd0ffffff);
        float y = text.getTextSize();
        float top = y + text.ascent();
        // top adds the negative ascent, so the top of the text line is checked against the corner.
        // The text starts 6 dp past the cutout or the arc, and never closer than 18 dp to the
        // edge.
        float left = Math.max(18f * dp, Math.max(safeLeft, cornerLeft(top)) + 6f * dp);
        float w = text.measureText(t);
        float x = left + w / 2f;
        fill.setColor(0x80000000);
        c.drawRect(0, 0, x + w / 2f + 6f * dp, y + 5f * dp, fill);
        c.drawText(t, x, y, text);
    }

    /** While a real controller is in use the touch controls are hidden and released. */
    void setControllerMode(boolean on) {
        synchronized (lock) {
            if (on == controllerMode) return;
            controllerMode = on;
            // controllerMode is already set here, so releaseAllLocked releases the keys but leaves
            // the axes alone.
            if (on) releaseAllLocked();
        }
        redraw();
    }

    boolean controllerMode() { return controllerMode; }

    // ---- settings ----

    @Override
    public void reloadSettings() { synchronized (lock) { reloadSettingsLocked(); } redraw(); }

    private void reloadSettingsLocked() {
        SharedPreferences p = prefs();
        deadzone = p.getFloat("move_dz", 0f);
        showFps = p.getBoolean("fps", true);
        // Removing the tick first keeps repeated reloads from stacking several ticks.
        removeCallbacks(fpsTick);
        if (showFps) postDelayed(fpsTick, 500);
        lookGain = p.getFloat("look", 1f);
        wheelKey = p.getInt("wheel_key", wheelDefault); // 0 = off
        mapKey = p.getInt("map_key", mapDefault);
        if (mapKey == 0) mapOn = false;
        floatOn = floatOffered && p.getBoolean("float_stick", floatDefault);
        // The zone is clamped to 25..60 percent of the width.
        floatZone = Math.max(FLOAT_ZONE_MIN, Math.min(FLOAT_ZONE_MAX, p.getInt("float_zone", FLOAT_ZONE_DEFAULT))) / 100f;
        gearMode = p.getInt("gear_mode", GEAR_NORMAL) == GEAR_NORMAL ? GEAR_NORMAL : GEAR_FADED;
        gearAlpha = Math.max(1, Math.min(100, p.getInt("gear_alpha", GEAR_ALPHA_DEFAULT)));
        opacity = Math.max(5, Math.min(100, p.getInt("opacity", OPACITY_DEFAULT))) / 100f;
        sizeK = Math.max(60, Math.min(160, p.getInt("size", SIZE_DEFAULT))) / 100f;
        shown = p.getBoolean("shown", true);
        lookOn = p.getBoolean("look_on", true);
        tick = p.getBoolean("tick", false);
        boolean sp = p.getBoolean("split", false);
        // A split change releases held controls and marks the layout for a rebuild. If nothing was
        // built yet, there is nothing to release.
        if (sp != split) { split = sp; if (builtFor != -2) { releaseAllLocked(); builtFor = -2; } }
        String pr = p.getString("preset", defPreset);
        if (!pr.equals(preset)) { preset = pr; builtFor = -2; } // rebuilt for the new layout
        // Without a rebuild, the existing controls still reread their places, so saved positions
        // apply at once.
        if (builtFor != -2) loadPlaces();
        skinPack = p.getString("skin", defSkin);
        // onDraw does not run while drawing on the surface, so build here
        if (drawsOnSurface() && getHeight() > 0) ensureBuilt();
    }

    private String skinPack = PadSkin.CLASSIC; // the selected skin pack

    @Override
    public String prefsName() { return PREFS; }

    @Override
    public String[] sliderKeys() { return new String[]{ "opacity", "size" }; }

    @Override
    public int[] sliderDefaults() { return new int[]{ OPACITY_DEFAULT, SIZE_DEFAULT }; }

    @Override
    public String[] presets() {
        return skin.theme != null ? new String[]{ PRESET_GAME, PRESET_SWITCH } : null;
    }

    @Override
    public View view() { return this; }

    // ---- geometry ----

    private float u() { return dp * sizeK; } // one unit: button halfsize and gap scale together

    /** Scale for theme controls so the A button is at least MIN_MM across, at most 1.45x. */
    private float faceScale() {
        // Without a theme A button, a width of 0.1 of the height is assumed.
        float face = 0.1f;
        for (Ctl c : ctls) if (c.win && "a".equals(c.name)) face = c.hw * 2;
        // This is the physical width of the A button. With H = 1080 px, face 0.1 and ydpi 400:
        // 1080 × 0.1 / 400 × 25.4 ≈ 6.9 mm, so 10 / 6.9 ≈ 1.46, clamped to 1.45. A button already
        // 10 mm or wider keeps scale 1.
        float mm = (getHeight() * face / dpi) * 25.4f;
        return mm > 0 ? Math.max(1f, Math.min(1.45f, MIN_MM / mm)) : 1f;
    }

    /** Center and half-extents of a control, in pixels. */
    private float[] box(Ctl c) {
        float W = getWidth(), H = getHeight();
        float hw, hh, x, y;
        if (c.win) {
            // The gear ignores the size setting but still gets the face scale.
            float s = faceScale() * (c.kind == K_MENU ? 1f : sizeK);
            hw = c.hw * H * s; hh = c.hh * H * s;
            // Theme x is a fraction of the width plus an offset in view heights, so a cluster
            // keeps its shape on a wider screen.
            x = c.fx * W + c.ox * H; y = c.fy * H;
        } else {
            // the gear keeps its dp size; everything else follows the size setting
            float k = c.kind == K_MENU ? dp : u();
            hw = c.hw * k; hh = c.hh * k;
            x = c.fx * W + c.ox * u(); y = c.fy * H + c.oy * u();
        }
        hw *= c.ps; hh *= c.ps; // the editor's personal scale
        if (c.px >= 0) { x = c.px * W; y = c.py * H; } // explicit personal place
        return new float[]{ keep(x, hw, W), keep(y, hh, H), hw, hh };
    }
    /** Keeps a control of the given half size inside the view along one axis. */
    private static float keep(float p, float half, float extent) {
        // This keeps the whole control on screen. A half size of 30 in an extent of 100 clamps the
        // centre to 30..70. A control larger than the view (half size 80) is centred at 50.
        float lo = Math.min(half, extent / 2);
        return Math.max(lo, Math.min(extent - lo, p));
    }

    /** Signed distance to a rounded box (center+half+uniform radius). */
    private static float boxSdf(float dx, float dy, float hw, float hh, float rad) {
        // The result is negative inside the box, zero on its edge and positive outside. rad rounds
        // the corners, and rad equal to the half size makes a circle.
        float qx = Math.abs(dx) - hw + rad, qy = Math.abs(dy) - hh + rad;
        return (float)Math.sqrt(Math.max(qx,0)*Math.max(qx,0)+Math.max(qy,0)*Math.max(qy,0))
                + Math.min(Math.max(qx,qy),0) - rad;
    }

    private boolean visible(Ctl c) { return c.kind == K_MENU || (shown && !controllerMode); } // the gear always shows

    /** The control under a touch: the nearest non-stick control within its reach (distance
     *  normalized by size plus reach), else the nearest stick whose grab disc holds the point.
     *  {@code any} also finds hidden controls and uses the plain stick radius. */
    private Ctl hit(float x, float y, boolean any) {
        Ctl best = null; float bd = Float.MAX_VALUE; float H = getHeight();
        for (Ctl c : ctls) {
            if (c.kind == K_STICK) continue;
            if (!any && !visible(c)) continue;
            float[] b = box(c); float m = Math.min(b[2], b[3]);
            float rad = (b[2] == b[3]) ? m : 0.35f * m; // round keys round, others rounded boxes
            float d = boxSdf(x - b[0], y - b[1], b[2], b[3], rad);
            // A theme key is hit out to at least REACH_MIN of the view height from its centre.
            // With H = 1000 and m = 20, reach = max(5, 45 − 20) = 25, so the key reaches 45 px
            // from its centre.
            float reach = c.win ? Math.max(0.25f * m, REACH_MIN * H - m) : 0.25f * m;
            // v is 0 at the centre of a round key, m / (m + reach) on its edge and 1 at the reach
            // limit. Controls of different sizes are therefore compared relative to their size.
            if (d < reach) { float v = (d + m) / (m + reach);
                if (v < bd) { bd = v; best = c; } }
        }
        // Any non-stick control within reach wins over a stick, so keys inside a stick's enlarged
        // grab disc can still be pressed.
        if (best != null) return best;
        for (Ctl c : ctls) { // sticks: discs
            if (c.kind != K_STICK) continue;
            if (!any && !visible(c)) continue;
            float[] b = box(c);
            // In play the disc is grab times the drawn radius: 1.6 for the built-in stick and 1.15
            // for theme sticks. The editor uses the plain radius.
            float dx = x - b[0], dy = y - b[1], r = b[2] * (any ? 1f : c.grab);
            if (dx*dx + dy*dy <= r*r && (best == null || Math.hypot(dx,dy)/b[2] < bd)) {
                best = c; bd = (float)Math.hypot(dx,dy)/b[2]; }
        }
        return best;
    }

    /** A stick's box, centered on its floating base while it has one. */
    private float[] stickBox(Ctl s) {
        float[] b = box(s);
        if (!Float.isNaN(s.bx)) { b[0] = s.bx; b[1] = s.by; }
        return b;
    }

    // ---- actions ----

    private void moveStick(Ctl s, float x, float y) {
        float[] b = stickBox(s); float R = b[2];
        float dx = x - b[0], dy = y - b[1], d = (float)Math.sqrt(dx*dx + dy*dy);
        if (d > R) { dx *= R/d; dy *= R/d; }
        s.kx = dx; s.ky = dy;
        s.travel = Math.max(s.travel, d);
    }

    /** Fixed stick: the knob jumps under the finger. */
    private void grab(Ctl s, int id, float x, float y) {
        // onKnob is measured against the stick's home place, not a floating base.
        float[] b = box(s); s.onKnob = Math.hypot(x - b[0], y - b[1]) <= b[2];
        // travel is cleared after moveStick because the knob's jump to the finger is not movement.
        // Without this, a press away from the centre could never count as a click.
        s.bx = Float.NaN; s.pointer = id; s.down = SystemClock.uptimeMillis(); moveStick(s, x, y); s.travel = 0;
    }

    /** Floating stick: the base appears under the finger. */
    private void grabFloat(Ctl s, int id, float x, float y) {
        float[] b = box(s); s.onKnob = Math.hypot(x - b[0], y - b[1]) <= b[2];
        s.bx = x; s.by = y; s.pointer = id; s.down = SystemClock.uptimeMillis(); s.kx = s.ky = 0; s.travel = 0;
    }

    /** Only the left stick floats, and only with the floating-stick setting on. */
    private boolean floats(Ctl s) {
        return floatOn && s.kind == K_STICK && !s.right;
    }

    private Ctl moveCtl() {
        for (Ctl c : ctls) if (c.kind == K_STICK && !c.right) return c;
        return null;
    }

    /** The floating stick's zone: below FLOAT_TOP, on the stick's side of the view,
     *  floatZone of the width wide. */
    private boolean inFloatZone(Ctl s, float x, float y) {
        float W = getWidth(), H = getHeight();
        // Presses in the top 18% of the view never float the stick.
        if (y < FLOAT_TOP * H) return false;
        float ctr = box(s)[0];
        // A stick on the left half takes presses left of floatZone × W; a stick on the right half
        // takes the mirror side.
        return ctr <= W / 2 ? x < floatZone * W : x > (1 - floatZone) * W;
    }

    /** A short tap on the knob that barely moved sends the stick's click key. */
    private void release(Ctl s) {
        float R = box(s)[2];
        // A click needs three things: the press began on the drawn disc, the knob moved less than
        // half the radius, and the press lasted under 300 ms. The key goes to the engine directly,
        // outside the sent set, and is released 120 ms later.
        if (s.onKnob && s.travel < R * 0.5f && SystemClock.uptimeMillis() - s.down < 300 && s.clickKey != 0) {
            int k = s.clickKey; key(k, true);
            postDelayed(() -> key(k, false), 120);
        }
        // Clearing bx sends a floating stick back to its home place.
        s.pointer = -1; s.ky = 0; s.kx = 0; s.bx = Float.NaN;
    }

    /** The d-pad takes the nearest of eight 45° sectors, with a small center dead zone. */
    private void dpadAt(Ctl c, float x, float y) {
        float[] b = box(c);
        float dx = (x - b[0]) / b[2], dy = (y - b[1]) / b[3], m = (float)Math.sqrt(dx*dx + dy*dy);
        c.dirBits = 0;
        // Within a quarter of the half-extent from the centre no direction is set.
        if (m > 0.25f) {
            // Angles are in screen space with y pointing down, so up is −90°. −90 / 45 = −2, and
            // −2 & 7 = 6, so oct[6] is up. Both ±180° round to ±4, and & 7 maps −4 to 4, which is
            // left.
            int s = Math.round((float)Math.atan2(dy, dx) / (float)(Math.PI / 4)) & 7;
            // right, down-right, down, down-left, left, up-left, up, up-right
            int[] oct = { PadTheme.RIGHT, PadTheme.RIGHT | PadTheme.DOWN, PadTheme.DOWN, PadTheme.DOWN | PadTheme.LEFT,
                    PadTheme.LEFT, PadTheme.LEFT | PadTheme.UP, PadTheme.UP, PadTheme.UP | PadTheme.RIGHT };
            c.dirBits = oct[s];
        }
    }

    /** Deadzone (fraction) + idle dead zone + unit clamp. */
    private float[] shape(float x, float y) {
        float m = (float)Math.sqrt(x*x + y*y);
        if (m < 0.04f) return new float[]{ 0, 0 };
        // Past the 0.04 idle zone the output starts at deadzone and rises linearly to 1. With
        // deadzone 0.2, m = 0.5 gives 0.2 + 0.8 × 0.5 = 0.6. The direction is kept; only the
        // length is remapped.
        float o = Math.min(1f, deadzone + (1f - deadzone) * Math.min(1f, m));
        return new float[]{ x / m * o, y / m * o };
    }

    private void lookStart(Look l, int id, float x, float y) { l.pointer = id; l.x = x; l.y = y; }

    private void lookMove(Look l, float x, float y) {
        lookDx += (x - l.x) / dp; lookDy += (y - l.y) / dp; l.x = x; l.y = y;
    }

    /** Hands the accumulated look drag to the host's look channel; if the host declines (or in
     *  map mode) it is queued for the right stick instead. While the wheel is held the drag
     *  steers the wheel. */
    private void flushLook() {
        if (lookDx == 0 && lookDy == 0) return;
        if (wheelOn) { // wheel steering: drag accumulates into the right stick, clamped
            // WHEEL_R_DP of drag moves the wheel by one, so 20 dp to the right adds 0.5 to wheelX.
            // The position keeps adding up across drags until the wheel key is let go.
            wheelX += lookDx / WHEEL_R_DP; wheelY += lookDy / WHEEL_R_DP; // to the unit disc
            float m = (float)Math.sqrt(wheelX*wheelX + wheelY*wheelY);
            if (m > 1) { wheelX /= m; wheelY /= m; }
            lookDx = lookDy = 0; return;
        }
        // k turns dp into look units. At gain 1, a 100 dp drag gives 100 / 500 = 0.2 pending,
        // which is four times what full deflection needs.
        float k = lookGain / DP_PER_TILT_SECOND;
        boolean taken = false;
        // When the native hook is missing, hostLook turns false for good. It is static, so this
        // holds for every pad in the process, and all later look goes to the right stick. In map
        // mode the host is not asked at all.
        if (hostLook && !mapOn) {
            try { taken = DmActivity.nativeLookDelta(lookDx, lookDy, k); }
            catch (UnsatisfiedLinkError e) { hostLook = false; }
        }
        if (!taken) { pendX += lookDx * k; pendY += lookDy * k; }
        if (hostLook && (taken ? 1 : 0) != lookTakenLog && lookTakenLogs < 60) {
            lookTakenLog = taken ? 1 : 0; lookTakenLogs++; // logs each change of route, 60 at most
            Log.i("dm", "[java] touch look -> " + (taken ? "gyro aim channel (host)"
                    : (mapOn ? "right stick (map mode)"
                    : "right stick (host declined: not in gameplay / no gyro reads / DM_TOUCH_LOOK=stick)")));
        }
        lookDy = lookDx = 0;
    }

    /** Map mode: the map key toggles it, any other key but Escape keeps it, Escape turns it off. */
    private void mapKeyPressed(int k) {
        if (mapKey == 0) return;
        boolean on = (k == mapKey) ? !mapOn : (k == KeyEvent.KEYCODE_ESCAPE ? false : mapOn);
        if (on == mapOn) return;
        mapOn = on;
        // Pending look is dropped so it does not carry across routes. Resetting lookTakenLog lets
        // the next route be logged.
        lookDx = lookDy = pendX = pendY = 0; lookTakenLog = -1;
        Log.i("dm", "[java] map mode " + (on ? "on (map key): touch look turns the right stick"
                : "off (" + (k == mapKey ? "map key" : "B") + ")"));
    }

    /** Plays the pending look out through the right stick: the stick is deflected in
     *  proportion to what is still pending, and pending shrinks by what was played. */
    private void updateLook() {
        long now = System.nanoTime();
        float dt = lookNanos == 0 ? 0 : Math.min(0.1f, (now - lookNanos) * 1e-9f);
        lookNanos = now;
        float px = pendX, py = pendY;
        // The drain uses the stick value from the previous call, so pending shrinks by what was
        // actually played out. dt is capped at 0.1 s so that a stall cannot drain a large amount
        // in one step.
        pendX -= lookX * dt; pendY -= lookY * dt;
        if (pendX * px <= 0) pendX = 0; // overshoot settles instead of oscillating
        if (pendY * py <= 0) pendY = 0;
        // Pending of PLAYOUT_S or more gives full deflection: 0.05 gives 1.0 and 0.025 gives 0.5.
        // Below that, pending drains in proportion to itself, so the tail decays with a time
        // constant near 0.05 s instead of stopping hard.
        float x = pendX / PLAYOUT_S, y = pendY / PLAYOUT_S;
        float m = (float)Math.sqrt(x*x + y*y); if (m > 1) { x /= m; y /= m; }
        // Once both axes are under 1e-5 the playout stops and lookNanos resets, so the next drag
        // starts with dt 0 rather than one long gap.
        if (Math.abs(pendX) < 1e-5f && Math.abs(pendY) < 1e-5f) { x = y = 0; pendX = pendY = 0; lookNanos = 0; }
        lookX = x; lookY = y;
    }

    private static void key(int k, boolean down) {
        DmActivity.nativePadKey(PAD_DEVICE, k, down);
    }

    /** Press exactly the held set (diff against what was last sent). */
    private void sendKeys() {
        Set<Integer> want = new HashSet<>();
        for (Ctl c : ctls) {
            if (c.pointer < 0) continue;
            // Key 0 is what keyOf returns for an unknown mask; such buttons press nothing.
            if (c.kind == K_BUTTON && c.key != 0) want.add(c.key);
            else if (c.kind == K_DPAD) {
                if ((c.dirBits & PadTheme.UP) != 0) want.add(KeyEvent.KEYCODE_DPAD_UP);
                if ((c.dirBits & PadTheme.DOWN) != 0) want.add(KeyEvent.KEYCODE_DPAD_DOWN);
                if ((c.dirBits & PadTheme.LEFT) != 0) want.add(KeyEvent.KEYCODE_DPAD_LEFT);
                if ((c.dirBits & PadTheme.RIGHT) != 0) want.add(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
        }
        // Releases go out before presses. The set holds each key once, so a key sent by two
        // controls (the built-in FIRE and ZR share one) stays down until both are let go.
        for (Integer k : new ArrayList<>(sent)) if (!want.contains(k)) { key(k, false); sent.remove(k); }
        boolean fresh = false;
        // mapKeyPressed and the tick run only for keys newly pressed in this call, not for keys
        // still held.
        for (Integer k : want) if (sent.add(k)) { key(k, true); fresh = true; mapKeyPressed(k); }
        if (fresh && tick && getContext() instanceof Ticker) ((Ticker) getContext()).padTick();
    }

    private void axes() {
        updateLook();
        float lx = 0, ly = 0, rx = 0, ry = 0;
        for (Ctl c : ctls) {
            if (c.kind != K_STICK) continue;
            float R = box(c)[2];
            float[] v = shape(c.kx / R, c.ky / R);
            if (c.right) { rx = v[0]; ry = v[1]; } else { lx = v[0]; ly = v[1]; }
        }
        if (wheelOn) { rx += wheelX; ry += wheelY; }
        // Each right-stick axis is playout plus stick plus wheel, clamped to −1..1.
        DmActivity.nativePadAxes(PAD_DEVICE, lx, ly, Math.max(-1f, Math.min(1f, lookX + rx)),
                Math.max(-1f, Math.min(1f, lookY + ry)), 0, 0, 0, 0);
    }

    /** The wheel is on while a button bound to the wheel key is held. */
    private boolean wheelOn;
    private float pendX, pendY, lookX, lookY; // pending touch look and its stick playout

    private void updateWheel() {
        boolean on = false;
        if (wheelKey != 0) { for (Ctl c : ctls)
            if (c.pointer >= 0 && c.kind == K_BUTTON && c.key == wheelKey) { on = true; break; } }
        // A change of wheel state drops the wheel position and pending look, so neither carries
        // into the other mode.
        if (on != wheelOn) { wheelOn = on; wheelX = wheelY = 0; lookDx = lookDy = pendX = pendY = 0; }
    }

    @Override
    public void releaseAll() { synchronized (lock) { releaseAllLocked(); } redraw(); }

    private void releaseAllLocked() {
        for (Ctl c : ctls) { c.pointer = -1; c.ky = c.kx = 0; c.dirBits = 0; c.bx = Float.NaN; }
        look.pointer = fireLook.pointer = wheelLook.pointer = -1; lookDx = lookDy = 0; lookX = lookY = pendX = pendY = 0; lookNanos = 0;
        menuPtr = -1;
        wheelOn = false; wheelX = wheelY = 0;
        for (Integer k : sent) key(k, false);
        sent.clear();
        // In controller mode the zeroing is skipped, so the controller's own stick input is not
        // overwritten.
        if (!controllerMode)
            try { DmActivity.nativePadAxes(PAD_DEVICE, 0, 0, 0, 0, 0, 0, 0, 0); } catch (UnsatisfiedLinkError ignored) { }
    }

    // ---- touch dispatch ----

    private int menuPtr = -1;

    private void openMenu() {
        if (getContext() instanceof FrontMenu.Owner) {
            FrontMenu m = ((FrontMenu.Owner)getContext()).frontMenu();
            if (m != null) m.open();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        synchronized (lock) { touch(e); kickPlayout(); }
        redraw();
        return true;
    }

    private void touch(MotionEvent e) {
        ensureBuilt(); // rebuilds only when the wanted layout changed
        if (edit) { editTouch(e); return; }

        int a = e.getActionMasked();
        int i = e.getActionIndex();
        int id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        switch (a) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
                // Branch order: the gear first; then nothing in controller mode; then a free
                // stick, d-pad or button under the finger; then the floating stick for a miss in
                // its zone; then touch look.
                Ctl c = hit(x, y, false);
                Ctl ms;
                // The gear is checked before controllerMode, so the menu stays reachable while a
                // controller hides everything else.
                if (c != null && c.kind == K_MENU) { // tap = menu; a drag moves the gear
                    c.pointer = id; menuPtr = id; menuMoved = false;
                    menuX0 = x; menuY0 = y;
                    float[] b = box(c);
                    menuGX = b[0] - x; menuGY = b[1] - y; // finger holds the gear where it was grabbed
                } else if (controllerMode) {
                    break;
                } else if (c != null && c.kind == K_STICK && c.pointer < 0) {
                    if (floats(c)) grabFloat(c, id, x, y); else grab(c, id, x, y);
                } else if (c != null && c.kind == K_DPAD && c.pointer < 0) {
                    c.pointer = id; dpadAt(c, x, y);
                } else if (c != null && c.kind == K_BUTTON && c.pointer < 0) {
                    c.pointer = id;
                    // FIRE also starts a look drag on its own finger, so the same finger aims
                    // while it fires.
                    if (c.look && fireLook.pointer < 0) lookStart(fireLook, id, x, y);
                    if (wheelKey != 0 && c.key == wheelKey && wheelLook.pointer < 0)
                        lookStart(wheelLook, id, x, y); // dragging from the wheel key steers the wheel
                } else if (c == null && floatOn && (ms = moveCtl()) != null && ms.pointer < 0
                        && visible(ms) && inFloatZone(ms, x, y)) {
                    // floating joystick: a press on empty space in its zone
                    grabFloat(ms, id, x, y);
                } else if (lookOn && look.pointer < 0) {
                    // Only one finger drives free touch look at a time; further misses do nothing.
                    lookStart(look, id, x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // UP is the last finger leaving and CANCEL ends the gesture, so both release every
                // control, not only the one held by this pointer.
                boolean all = a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_UP;
                for (Ctl c : ctls) if (c.pointer >= 0 && (c.pointer == id || all)) {
                    if (c.kind == K_STICK) { release(c); continue; }
                    if (c.kind == K_MENU) {
                        if (menuMoved) savePlaces(); // a drag persists; a plain tap opens the menu
                        else if (a != MotionEvent.ACTION_CANCEL && c.pointer == id) post(this::openMenu);
                        c.pointer = -1; menuPtr = -1; continue;
                    }
                    c.pointer = -1; c.dirBits = 0;
                }
                if (id == look.pointer || all) look.pointer = -1;
                if (id == fireLook.pointer || all) fireLook.pointer = -1;
                if (id == wheelLook.pointer || all) wheelLook.pointer = -1;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int k = 0; k < e.getPointerCount(); k++) {
                    int pid = e.getPointerId(k); float px = e.getX(k), py = e.getY(k);
                    for (Ctl c : ctls) {
                        if (c.pointer != pid) continue;
                        if (c.kind == K_STICK) moveStick(c, px, py);
                        else if (c.kind == K_DPAD) dpadAt(c, px, py);
                        else if (c.kind == K_MENU && pid == menuPtr) menuDrag(c, px, py);
                    }
                    Look l = pid == look.pointer ? look : (pid == fireLook.pointer ? fireLook
                            : (pid == wheelLook.pointer ? wheelLook : null));
                    if (l != null) {
                        for (int h = 0, n = e.getHistorySize(); h < n; h++)
                            lookMove(l, e.getHistoricalX(k, h), e.getHistoricalY(k, h));
                        lookMove(l, px, py);
                    }
                }
                // Look deltas build up only from moves and are handed on once per event.
                flushLook();
                break;
            }
        }
        if (controllerMode) return; // a real controller owns every axis and key
        updateWheel();
        sendKeys();
        axes();
    }

    private float menuGX, menuGY, menuX0, menuY0;
    private boolean menuMoved;
    /** Moves the gear once the drag passes the slop, clamped to the view. */
    private void menuDrag(Ctl c, float x, float y) {
        // Under the slop (2% of the height, about 22 px at 1080) a gear press stays a tap. Once
        // past it, the gear follows the finger for the rest of the press.
        if (!menuMoved && Math.hypot(x - menuX0, y - menuY0) < getHeight() * DRAG_SLOP) return;
        menuMoved = true;
        // The grab offset keeps the gear where the finger took hold of it, instead of snapping its
        // centre under the finger.
        c.px = Math.max(0, Math.min(1, (menuGX + x) / getWidth()));
        c.py = Math.max(0, Math.min(1, (menuGY + y) / getHeight()));
    }

    // ---- the layout editor (drag to move, a second finger to resize; -/+ resize the
    //      selection or everything; split toggle; reset; cancel restores; save) ----

    private boolean edit;
    private Runnable editDone;
    private int edPtr = -1, edPtr2 = -1, edBtnDown = -1;
    private float edGX, edGY; // grab offset for the drags
    private float edD0, edS0; // finger distance and scale at the start of a two-finger resize
    private static final int ED_BUTTONS = 6;
    private RectF edButton(int k) {
        float H = getHeight(), bw = 0.17f * H, bh = 0.085f * H, gap = 0.02f * H;
        // Six buttons 0.17 H wide with 0.02 H gaps span 1.12 H, centred horizontally.
        float total = ED_BUTTONS * bw + (ED_BUTTONS - 1) * gap;
        float x0 = (getWidth() - total) / 2f, y0 = 0.035f * H;
        return new RectF(x0 + k * (bw + gap), y0, x0 + k * (bw + gap) + bw, y0 + bh);
    }
    private int edButtonAt(float x, float y) {
        for (int k = 0; k < ED_BUTTONS; k++) if (edButton(k).contains(x, y)) return k;
        return -1;
    }
    private void edToggleSplit() {
        // Places go to prefs first because build reloads them from there. The cancel snapshot is
        // then retaken for the new control list, so Cancel after a toggle returns to the state at
        // the toggle.
        savePlaces();
        split ^= true;
        prefs().edit().putBoolean("split", split).apply();
        Log.i("dm", "[java] layout editor: " + (split
                ? "every button on its own" : "ABXY and d-pad grouped"));
        build(builtFor);
        edSel = null; edGroup.clear();
        edSaved = new float[ctls.size()][];
        for (int i = 0; i < ctls.size(); i++) { Ctl c = ctls.get(i); edSaved[i] = new float[]{ c.px, c.py, c.ps }; }
    }
    private void edResize(Ctl c, float s) {
        c.ps = Math.max(0.5f, Math.min(2.5f, s));
    }
    private void edPlace(Ctl c, float cx, float cy) {
        c.px = Math.max(0f, Math.min(1f, cx / getWidth()));
        c.py = Math.max(0f, Math.min(1f, cy / getHeight()));
    }

    private final java.util.List<Ctl> edGroup = new java.util.ArrayList<>();
    private float[][] edStart = new float[0][];
    private float edCX, edCY; // group centroid for scaling
    /** Grab a selection: the whole group rides along (start snapshots per member). */
    private void edGrab(Ctl sel) {
        edGroup.clear();
        if (sel != null)
            for (Ctl c : ctls) if (c == sel || (sel.group != null && sel.group.equals(c.group)))
                edGroup.add(c);
        edStart = new float[edGroup.size()][];
        edCX = edCY = 0;
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i); float[] b = box(c);
            edStart[i] = new float[]{ b[0], b[1], c.ps };
            edCX += b[0]; edCY += b[1];
        }
        if (!edGroup.isEmpty()) { edCX /= edGroup.size(); edCY /= edGroup.size(); }
    }
    private void edMoveGroup(float dx, float dy) {
        for (int i = 0; i < edGroup.size(); i++)
            edPlace(edGroup.get(i), edStart[i][0] + dx, edStart[i][1] + dy);
    }
    private void edScaleGroup(float f) { // factor off each member's grab-time size
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i); edResize(c, edStart[i][2] * f);
            // Example: grab scale 1 with f = 3 clamps to 2.5, so a member 40 px from the centroid
            // moves out to 100 px.
            float k = c.ps / edStart[i][2]; // the factor actually applied after clamping
            if (edGroup.size() > 1) // a group also spreads from its centroid; a single control stays put
                edPlace(c, edCX + (edStart[i][0] - edCX) * k, edCY + (edStart[i][1] - edCY) * k);
        }
    }

    private void editTouch(MotionEvent e) {
        int a = e.getActionMasked(), ai = e.getActionIndex();
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            int id = e.getPointerId(ai);
            float x = e.getX(ai), y = e.getY(ai);
            int bt = edButtonAt(x, y);
            // An editor button is armed on down and acts on up only if the finger is still over
            // that same button.
            if (bt >= 0 && edPtr < 0) { edBtnDown = bt; edPtr = id; redraw(); return; }
            if (edPtr >= 0 && edSel != null && edPtr2 < 0 && edBtnDown < 0) { // second finger: resize
                int k = e.findPointerIndex(edPtr);
                if (k >= 0) {
                    edD0 = (float)Math.hypot(x - e.getX(k), y - e.getY(k));
                    edPtr2 = id; edS0 = edSel.ps;
                    edGrab(edSel);
                }
                return;
            }
            if (edPtr >= 0) return;
            Ctl c = hit(x, y, true);
            edSel = c; edPtr = c != null ? id : -1; edBtnDown = -1;
            if (c != null) {
                float[] b = box(c);
                edGX = b[0] - x; edGY = b[1] - y;
                edGrab(c);
            }
            redraw();
            return;
        }
        if (a == MotionEvent.ACTION_MOVE) {
            if (edPtr < 0 || edBtnDown >= 0 || edSel == null) return;
            int k1 = e.findPointerIndex(edPtr), k2 = edPtr2 >= 0 ? e.findPointerIndex(edPtr2) : -1;
            // A start distance of 1 px or less is skipped so the ratio never divides by nearly
            // zero.
            if (k1 >= 0 && k2 >= 0 && edD0 > 1f) {
                edScaleGroup(((float)Math.hypot(e.getX(k1) - e.getX(k2), e.getY(k1) - e.getY(k2))) / edD0);
            } else if (k1 >= 0) {
                int s = edGroup.indexOf(edSel);
                if (s >= 0) {
                    float fx = e.getX(k1) + edGX, fy = e.getY(k1) + edGY;
                    edMoveGroup(fx - edStart[s][0], fy - edStart[s][1]);
                }
            }
            redraw();
            return;
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP || a == MotionEvent.ACTION_CANCEL) {
            int id = e.getPointerId(ai);
            if (id == edPtr2) { // second finger lifted: re-anchor the remaining drag (no jump)
                edPtr2 = -1;
                if (edSel != null) {
                    edGrab(edSel);
                    int k = e.findPointerIndex(edPtr); int s = edGroup.indexOf(edSel);
                    if (k >= 0 && s >= 0) { edGX = edStart[s][0] - e.getX(k); edGY = edStart[s][1] - e.getY(k); }
                }
                return;
            }
            if (id != edPtr && a != MotionEvent.ACTION_CANCEL) return;
            int bt = edBtnDown;
            edPtr2 = edPtr = -1; edBtnDown = -1;
            if (bt >= 0 && a != MotionEvent.ACTION_CANCEL && bt == edButtonAt(e.getX(ai), e.getY(ai))) {
                switch (bt) {
                    case 0: case 1: { // -/+: the selection when one is picked, else everything
                        // 0.9090909 is 1/1.1, so one − after one + returns to the same size.
                        float f = bt == 1 ? 1.1f : 0.9090909f;
                        if (edSel != null) { edGrab(edSel); edScaleGroup(f); }
                        else for (Ctl c : ctls) edResize(c, c.ps * f);
                        break;
                    }
                    case 2: edToggleSplit(); break; // grouped <-> split
                    case 3: // Reset: every control returns to its default place and size
                        for (Ctl c : ctls) { c.px = -1f; c.py = -1f; c.ps = 1f; }
                        edSel = null; break;
                    case 4: endEdit(false); return; // Cancel
                    default: endEdit(true); return; // Save
                }
            }
            redraw();
        }
    }

    @Override
    public void startEdit(Runnable done) {
        synchronized (lock) {
            // Held controls are released so nothing stays pressed while the editor takes the
            // touches.
            ensureBuilt(); releaseAllLocked();
            edit = true; edSel = null; edPtr2 = edPtr = -1; editDone = done;
            // This snapshot is for Cancel, index-aligned with ctls.
            edSaved = new float[ctls.size()][];
            for (int i = 0; i < ctls.size(); i++) {
                Ctl c = ctls.get(i); edSaved[i] = new float[]{ c.px, c.py, c.ps };
            }
            Log.i("dm", "[java] layout editor open (" + preset + ")");
        }
        redraw();
    }

    @Override
    public boolean editing() { return edit; }

    @Override
    public void endEdit(boolean save) {
        synchronized (lock) {
            if (!edit) return;
            if (save) savePlaces();
            else for (int i = 0; i < ctls.size() && i < edSaved.length; i++) {
                // The length bound guards against a snapshot taken for a different control list.
                Ctl c = ctls.get(i); c.px = edSaved[i][0]; c.py = edSaved[i][1]; c.ps = edSaved[i][2];
            }
            edit = false; edSel = null;
        }
        redraw();
        Log.i("dm", "[java] layout editor " + (save ? "saved" : "cancelled"));
        // done is cleared first and runs outside the lock, so it runs only once per edit.
        Runnable d = editDone; editDone = null;
        if (d != null) d.run();
    }

    @Override
    public void resetLayout() { // every control back to its default place and size
        synchronized (lock) {
            ensureBuilt();
            for (Ctl c : ctls) { c.px = -1f; c.py = -1f; c.ps = 1f; }
            savePlaces();
        }
        redraw();
    }

    // ---- drawing ----

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (drawsOnSurface()) { synchronized (lock) { ensureBuilt(); } redraw(); }
    }

    @Override public Object paintLock() { return lock; }

    @Override
    public long paintSignature() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return Long.MIN_VALUE;
        // While the layout is stale nothing is painted; the repaint follows the posted rebuild.
        if (builtFor != wantLayout()) { // rebuild on the UI thread first, paint afterwards
            post(() -> { synchronized (lock) { ensureBuilt(); } redraw(); });
            return Long.MIN_VALUE;
        }
        long s = 17;
        s = s * 31 + w; s = s * 31 + h; s = s * 31 + builtFor;
        s = s * 31 + ctls.size();
        // The flags share one term: bit 0 edit, bit 1 controllerMode, bit 2 shown, bit 3 showFps,
        // bit 4 split, and gear mode from bit 5.
        s = s * 31 + ((edit ? 1 : 0) | (controllerMode ? 2 : 0) | (shown ? 4 : 0) | (showFps ? 8 : 0) | (split ? 16 : 0) | (gearMode << 5));
        s = s * 31 + Float.floatToIntBits(opacity);
        s = s * 31 + Float.floatToIntBits(sizeK);
        s = s * 31 + gearAlpha;
        s = s * 31 + skinPack.hashCode();
        s = s * 31 + preset.hashCode();
        s = s * 31 + (edSel == null ? -1 : ctls.indexOf(edSel));
        s = s * 31 + edBtnDown;
        // The stats count only while the readout can draw, and drawPad skips it during editing.
        if (showFps && !edit) for (float f : fstats) s = s * 31 + Float.floatToIntBits(f);
        for (Ctl k : ctls) {
            s = s * 31 + (k.pointer >= 0 ? 1 : 0);
            s = s * 31 + k.dirBits;
            s = s * 31 + Float.floatToIntBits(k.kx);
            s = s * 31 + Float.floatToIntBits(k.ky);
            s = s * 31 + Float.floatToIntBits(k.bx);
            s = s * 31 + Float.floatToIntBits(k.by);
            s = s * 31 + Float.floatToIntBits(k.px);
            s = s * 31 + Float.floatToIntBits(k.py);
            s = s * 31 + Float.floatToIntBits(k.ps);
        }
        return s != Long.MIN_VALUE ? s : s + 1; // Long.MIN_VALUE means "nothing to paint"; keep real frames out of it
    }

    @Override
    public void paint(Canvas c) {
        drawPad(c);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (drawsOnSurface()) return;
        ensureBuilt();
        if (pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0) {
            axes(); // the pending touch look keeps feeding the right stick
            postInvalidateOnAnimation(); // next frame, until the playout settles
        }
        drawPad(c);
    }

    /** While drawing on the surface onDraw does not run, so the look playout is stepped once
     *  per animation frame here until it settles. */
    private void kickPlayout() {
        // playoutPosted keeps at most one playout queued. Each run steps the axes and queues the
        // next frame until pending look and stick output are both zero.
        if (!drawsOnSurface() || playoutPosted) return;
        if (pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0) {
            playoutPosted = true;
            postOnAnimation(playout);
        }
    }
    private final Runnable playout = () -> {
        synchronized (lock) {
            playoutPosted = false;
            if (pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0) { axes(); kickPlayout(); }
        }
    };

    private void drawPad(Canvas c) {
        if (!edit) drawFps(c);
        skin.select(skinPack, PadSkin.layoutFor(getWidth(), getHeight()));
        if (edit) c.drawColor(0x55000000); // dim so positions are judgeable
        // pass 1: everything but the gear; pass 2: the gear on top
        for (Ctl k : ctls) if (k.kind != K_MENU && (edit || visible(k))) drawCtl(c, k);
        for (Ctl k : ctls) if (k.kind == K_MENU) drawCtl(c, k);
        if (edit) drawEditor(c);
    }

    private float alphaOf(Ctl k) {
        // a faded gear is dimmed while not pressed
        if (k.kind == K_MENU)
            return (k.pointer < 0 && gearMode == GEAR_FADED) ? gearAlpha / 100f : 1f;
        float a = edit ? Math.max(opacity, 0.7f) : opacity;
        return (!edit || !inSel(k)) ? a : 1f; // the editor's selection draws opaque
    }

    private boolean inSel(Ctl k) {
        return edSel != null && (k == edSel || (edSel.group != null && edSel.group.equals(k.group)));
    }

    private void drawCtl(Canvas c, Ctl k) {
        // a floating stick draws at its base while playing; the editor shows its home place
        float[] b = (k.kind != K_STICK || edit) ? box(k) : stickBox(k);
        float al = alphaOf(k);
        boolean held = k.pointer >= 0;
        float R = b[2];
        float skx = k.kind == K_STICK ? k.kx / R : 0;
        float sky = k.kind == K_STICK ? k.ky / R : 0;
        float sa = al * (k.kind == K_MENU ? 1.0f : skin.packAlpha());
        // built-in shoulders and the gear draw wider than their hit box
        boolean ext = !k.win && (k.name.equals("l") || k.name.equals("r")
                || k.name.equals("zl") || k.name.equals("zr") || k.kind == K_MENU);
        // These controls draw 1.6× wider than their hit box.
        float bw = ext ? b[2] * 1.6f : b[2];
        float bh = b[3];
        if (skin.draw(c, k.name, b[0], b[1], bw, bh, held, k.dirBits, skx, sky, sa, getHeight())) {
            return;
        }
        drawClassic(c, k, b, al, held);
    }

    /** Plain drawing for controls the skin pack does not draw. */
    private void drawClassic(Canvas c, Ctl k, float[] b, float al, boolean held) {
        float x = b[0], y = b[1];
        line.setColor(0x90ffffff); line.setAlpha(Math.round(0x90 * al));
        text.setColor(0xd0ffffff); text.setAlpha(Math.round(0xd0 * al));
        if (k.kind == K_STICK) {
            float R = b[2];
            fill.setColor(0x20ffffff); fill.setAlpha(Math.round(0x20 * al));
            c.drawCircle(x, y, R, fill);
            c.drawCircle(x, y, R, line);
            fill.setColor(held ? 0x80ffffff : 0x40ffffff); fill.setAlpha(Math.round((held ? 0x80 : 0x40) * al));
            c.drawCircle(x + k.kx, y + k.ky, R * 0.42f, fill);
        } else if (k.kind == K_DPAD) {
            // For the built-in d-pad (half size 74) each circle sits 50 units out with radius 24.
            // These are the same places and size the split arrows use (GAP 50, half size 24).
            float g = b[2] * 50f / 74f, W = b[2] - g;
            text.setTextSize(Math.max(10f * dp, W * 0.62f));
            float[][] d = { { 0, -g }, { g, 0 }, { 0, g }, { -g, 0 } };
            String[] lab = { "\u2191", "\u2192", "\u2193", "\u2190" };
            int[] bit = { PadTheme.UP, PadTheme.RIGHT, PadTheme.DOWN, PadTheme.LEFT };
            for (int i = 0; i < 4; i++) {
                boolean on = held && (k.dirBits & bit[i]) != 0;
                fill.setColor(on ? 0x80ffffff : 0x30ffffff); fill.setAlpha(Math.round((on ? 0x80 : 0x30) * al));
                c.drawCircle(x + d[i][0], y + d[i][1], W, fill);
                c.drawCircle(x + d[i][0], y + d[i][1], W, line);
                c.drawText(lab[i], x + d[i][0], y + d[i][1] + text.getTextSize() * 0.35f, text);
            }
        } else {
            // FIRE (look set) gets its own tint.
            int base = held ? 0x80ffffff : (k.look ? 0x40ff6040 : 0x30ffffff);
            fill.setColor(base); fill.setAlpha(Math.round(((base >>> 24) & 0xff) * al));
            text.setTextSize(Math.max(10f * dp, Math.min(15f * dp * sizeK, Math.min(b[2], b[3]) * 0.75f)));
            if (b[2] == b[3]) { // round keys round, others rounded rectangles
                c.drawCircle(x, y, b[2], fill);
                c.drawCircle(x, y, b[2], line);
            } else {
                RectF r = new RectF(x - b[2], y - b[3], x + b[2], y + b[3]);
                float rad = Math.min(b[2], b[3]);
                c.drawRoundRect(r, rad, rad, fill);
                c.drawRoundRect(r, rad, rad, line);
            }
            c.drawText(k.label, x, y + text.getTextSize() * 0.35f, text);
        }
    }

    private void drawEditor(Canvas c) {
        boolean ru = Ui.ru(getContext());
        String[] lab = ru ? new String[]{ "\u2212", "+",
                split ? "Раздельно" : "Группами", "Сброс", "Отмена", "Сохранить" }
                         : new String[]{ "\u2212", "+",
                split ? "Separate" : "Grouped", "Reset", "Cancel", "Save" };
        text.setTextSize(getHeight() * 0.04f);
        for (int k = 0; k < ED_BUTTONS; k++) {
            RectF r = edButton(k);
            fill.setColor(k == edBtnDown ? 0xff1fb6c9 : (k == 5 ? 0xe0157c8a : 0xd0202833));
            line.setColor(0xff7fe3f0); line.setStrokeWidth(1.5f * dp);
            c.drawRoundRect(r, r.height() / 2, r.height() / 2, fill);
            c.drawRoundRect(r, r.height() / 2, r.height() / 2, line);
            text.setColor(0xffffffff);
            c.drawText(lab[k], r.centerX(), r.centerY() + text.getTextSize() * 0.35f, text);
        }
        if (edSel != null) { // the rect encloses the selection's group
            float l = Float.MAX_VALUE, t = l, r = -l, bt = -l;
            for (Ctl c2 : ctls) if (inSel(c2)) {
                float[] b2 = box(c2);
                l = Math.min(l, b2[0] - b2[2]); t = Math.min(t, b2[1] - b2[3]);
                r = Math.max(r, b2[0] + b2[2]); bt = Math.max(bt, b2[1] + b2[3]);
            }
            line.setColor(0xff7fe3f0); line.setStrokeWidth(2f * dp);
            c.drawRoundRect(new RectF(l - 4*dp, t - 4*dp, r + 4*dp, bt + 4*dp), 12*dp, 12*dp, line);
        }
        line.setStrokeWidth(2f * dp);
        text.setColor(0xffffffff);
        text.setTextSize(getHeight() * 0.032f);
        text.setAlpha(220);
        c.drawText(ru
                        ? "Тяните контрол " + (split ? "пальцем (каждая кнопка отдельно)"
                        : "пальцем (ромб ABXY и крестовина — целиком)")
                        + ", второй палец — размер; −/+ без выбора меняют все"
                        : "Drag a control " + (split ? "(every button on its own)"
                        : "(the ABXY diamond and the d-pad move as one)")
                        + "; a second finger resizes it; − / + with none chosen resize all",
                getWidth() / 2f, getHeight() * 0.18f, text);
    }

}
