package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class GearDisplay {
    private GearDisplay() {
    }

    static final int FPS_LIMIT_DEFAULT = 60;

    // The frame rate limits offered.
    static final int[] FPS_LIMITS = { 30, 60, 90, 120 };

    // The activity's display, or the default display when it has none.
    static Display display(Activity act) {
        Display d = null;
        try { d = act.getDisplay(); } catch (RuntimeException ignored) {}
        android.hardware.display.DisplayManager dm =
            act.getSystemService(android.hardware.display.DisplayManager.class);
        if (d == null && dm != null) d = dm.getDisplay(Display.DEFAULT_DISPLAY);
        return d;
    }

    // The mode whose refresh rate is a whole multiple of the limit, preferring the
    // current resolution and then the lowest rate, or null when there is none.
    static Display.Mode modeFor(Activity act, int limit) {
        Display d = display(act);
        if (d == null) return null;
        Display.Mode cur = d.getMode();
        Display.Mode best = null;
        boolean bestSame = false;
        for (Display.Mode m : d.getSupportedModes()) {
            float hz = m.getRefreshRate();
            // E.g. 120 Hz at limit 60: div 2, exact, kept. 59.94 Hz at limit 30: div 2, off by
            // 0.06, kept. 90 Hz at limit 60: div 2, off by 30, skipped.
            int div = Math.round(hz / limit);
            if (div < 1 || Math.abs(hz - div * limit) > 1f) continue;
            boolean same = cur != null
                && m.getPhysicalWidth() == cur.getPhysicalWidth()
                && m.getPhysicalHeight() == cur.getPhysicalHeight();
            // && binds tighter than ||. A mode wins when it is the first match, when it matches
            // the current resolution and best does not, or when it ties on that and has a lower
            // rate.
            if (best == null || same && !bestSame
                || same == bestSame && hz < best.getRefreshRate()) {
                best = m;
                bestSame = same;
            }
        }
        return best;
    }

    /**
     * Limits dividing 60, such as 30 or 60, need no mode switch. Zero, negatives, anything above
     * 60 and non-divisors like 45 do.
     */
    static boolean needsMode(int limit) {
        return limit > 60 || limit <= 0 || 60 % limit != 0;
    }

    // A limit is available when it divides 60 or the display has a matching mode.
    static boolean fpsLimitAvailable(Activity act, int limit) {
        return !needsMode(limit) || modeFor(act, limit) != null;
    }

    // The limit actually used. 30 and 60 are kept as they are; any other limit
    // falls back to the highest available one not above it, except keepUneven,
    // which is accepted without a matching mode.
    static int fpsLimit(Activity act, SharedPreferences prefs, int[] limits, int fallback) {
        return fpsLimit(act, prefs, limits, fallback, 0);
    }

    static int fpsLimit(Activity act, SharedPreferences prefs, int[] limits,
                        int fallback, int keepUneven) {
        int want = prefs.getInt("fps_limit", fallback);
        // Every limit that divides 60 collapses to 30 or 60, e.g. a stored 15 becomes 60.
        if (!needsMode(want)) return want == 30 ? 30 : 60;
        Display d = display(act);
        if (d == null) {
            // With no display, the stored limit is returned unchecked.
            Log.i("dm", "fps limit " + want + ": no display yet, kept");
            return want;
        }
        // Starts from 30 or 60, which always work, then rises to the highest offered limit not
        // above want, e.g. want 120 on a display with 90 Hz but no 120 Hz mode gives 90.
        int got = want < 60 ? 30 : 60;
        for (int l : limits)
            if (l > got && l <= want && (fpsLimitAvailable(act, l) || l == keepUneven)) got = l;
        StringBuilder modes = new StringBuilder();
        for (Display.Mode m : d.getSupportedModes())
            modes.append(' ').append(m.getModeId()).append('@').append(m.getRefreshRate());
        Log.i("dm", "fps limit " + want + " -> " + got
            + " (modes" + modes + ", current " + d.getMode().getModeId() + ")");
        return got;
    }

    // Asks the window for a display mode matching the chosen limit when it needs one.
    static void applyDisplayMode(Activity act, SharedPreferences prefs, int[] limits, int fallback) {
        applyDisplayMode(act, prefs, limits, fallback, 0);
    }

    static void applyDisplayMode(Activity act, SharedPreferences prefs, int[] limits,
                                 int fallback, int keepUneven) {
        int lim = fpsLimit(act, prefs, limits, fallback, keepUneven);
        // 30 and 60 leave the window's preferred mode untouched.
        if (!needsMode(lim)) return;
        Display.Mode m = modeFor(act, lim);
        if (m == null) return;   // no fitting mode, no switching
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.preferredDisplayModeId = m.getModeId();
        act.getWindow().setAttributes(lp);
        Log.i("dm", "frame rate limit " + lim + ": display mode " + m.getModeId()
            + " " + m.getPhysicalWidth() + "x" + m.getPhysicalHeight()
            + " @ " + m.getRefreshRate() + " Hz");
    }

    static void applyDisplayMode(Activity act, SharedPreferences prefs) {
        applyDisplayMode(act, prefs, FPS_LIMITS, FPS_LIMIT_DEFAULT);
    }

    // The refresh rate of the matching mode for a limit below 60 that needs one.
    // Returns 0 for no vote.
    static float voteHz(Activity act, int lim) {
        // Limits above 60 and those dividing 60 cast no vote.
        if (!needsMode(lim) || lim > 60) return 0f;
        Display.Mode m = modeFor(act, lim);
        return m != null ? m.getRefreshRate() : 0f;
    }

    // Centers the surface in the frame; with bars true it is limited to 16:9,
    // leaving the rest of the frame as bars.
    static void fitSurface(View surface, FrameLayout frame, boolean bars) {
        if (surface == null || frame == null) return;
        int w = frame.getWidth(), h = frame.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Integer math. E.g. a 2400x1080 frame: 21600 > 17280, so width becomes 1920, leaving bars
        // at the sides.
        if (bars && w > 0 && h > 0 && w * 9 > h * 16) lp.width = h * 16 / 9;
        else if (bars && w > 0 && h > 0 && w * 9 < h * 16) lp.height = w * 9 / 16;
        FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Layout params are replaced only when they change, so repeated calls do not keep
        // requesting layout.
        if (cur == null || cur.width != lp.width || cur.height != lp.height
            || cur.gravity != lp.gravity)
            surface.setLayoutParams(lp);
    }

    // The window bounds in landscape: {long, short}.
    static int[] screenSize(Activity act) {
        android.graphics.Rect b =
            act.getWindowManager().getCurrentWindowMetrics().getBounds();
        return new int[] { Math.max(b.width(), b.height()), Math.min(b.width(), b.height()) };
    }
}
