package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/**
 * The standard pages of the Options modal.
 *
 * <p>Each factory returns a section that builds its widgets, saves the picks to the
 * game's or the pad's prefs and, where the engine needs it, exports them to the
 * environment.
 */
final class GearPages {
    /**
     * Indexed by the saved sharpen stop, in the same order as the Off/Low/Medium/High radios;
     * entry 0 is never exported, because Off unsets DM_GFX_SHARPEN instead.
     */
    static final String[] SHARPEN_STOPS = {"", "1.0", "0.5", "0.2"};
    /**
     * LOOK_GAINS and LOOK_LABELS are parallel: radio i shows LOOK_LABELS[i] and saves
     * LOOK_GAINS[i], so both must keep the same length and order.
     */
    static final float[] LOOK_GAINS = {0.6f, 0.8f, 1.0f, 1.3f, 1.7f};
    static final String[] LOOK_LABELS = {"0.6", "0.8", "1.0", "1.3", "1.7"};
    /**
     * One entry per radio key in deadzone(), in the same order; radio i saves DEADZONES[i].
     */
    static final float[] DEADZONES = {0f, 0.08f, 0.15f, 0.25f};

    private GearPages() {}

    // -- the builtins -------------------------------------------------------

    /**
     * Frame rate: the given limits, filtered to what the screen can show
     * ({@link GearDisplay#fpsLimitAvailable}).  Keyed {@code fps_limit}; exported as
     * {@code DM_PRESENT_MAX_HZ} and every name in {@code mirrorEnv}, with the panel
     * vote in {@code DM_PRESENT_VOTE_HZ} when there is one.
     */
    static GearSettings.Section fpsLimit(int[] limits, int def, String... mirrorEnv) {
        // An uneven value of 0 means no limit bypasses the screen filter, and env never sets
        // DM_PRESENT_UNEVEN, since it checks uneven > 0.
        return fpsLimit(limits, def, 0, mirrorEnv);
    }

    /**
     * @param uneven a limit that is listed whatever the screen, exported with
     * {@code DM_PRESENT_UNEVEN=1}; {@code 0} for none
     */
    static GearSettings.Section fpsLimit(int[] limits, int def, final int uneven, final String... mirrorEnv) {
        return new GearSettings.Section() {
            RadioGroup g;
            final ArrayList<Integer> lims = new ArrayList<>();

            @Override public void build(GearSettings s, LinearLayout box) {
                // A limit the screen cannot show is kept only when it is the uneven one. lims
                // holds the radio order, so save indexes it by the picked radio.
                for (int l : limits) if (GearDisplay.fpsLimitAvailable(s.a, l) || l == uneven)
                    lims.add(l);
                String[] labels = new String[lims.size()];
                // cur is the value env would export. If it is not in lims, at stays 0 and the
                // first radio is preselected.
                int cur = GearDisplay.fpsLimit(s.a, s.gamePrefs(), limits, def, uneven), at = 0;
                for (int i = 0; i < labels.length; i++) {
                    int l = lims.get(i);
                    // Only a limit the screen can show gets its bare number; the uneven one gets
                    // the gear_fps_uneven label.
                    labels[i] = GearDisplay.fpsLimitAvailable(s.a, l) ? String.valueOf(l)
                            : s.s("gear_fps_uneven", l);
                    if (l == cur) at = i;
                }
                s.heading(box, s.whenKey("gear_fps_limit", false));
                g = s.radios(box, labels, at, true);
                // A note when the list reaches past 60.
                if (!lims.isEmpty() && lims.get(lims.size() - 1) > 60)
                    s.text(box, s.s("gear_fps_note"));
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                // With no radios there is nothing to read, so the saved fps_limit is left as it
                // was.
                if (!lims.isEmpty()) game.putInt("fps_limit", lims.get(GearSettings.picked(g)));
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // This is read back from the prefs, not from the radio, so only a saved choice
                // reaches the environment.
                int lim = GearDisplay.fpsLimit(s.a, s.gamePrefs(), limits, def, uneven);
                // The uneven limit rides its own variable, not just the number.
                if (uneven > 0 && lim == uneven) Os.setenv("DM_PRESENT_UNEVEN", "1", true);
                else Os.unsetenv("DM_PRESENT_UNEVEN");
                Os.setenv("DM_PRESENT_MAX_HZ", String.valueOf(lim), true);
                // Every mirror name gets the same number as DM_PRESENT_MAX_HZ.
                for (String e : mirrorEnv) Os.setenv(e, String.valueOf(lim), true);
                // The panel vote for this limit, when there is one.
                float v = GearDisplay.voteHz(s.a, lim);
                // The vote is rounded to whole hertz, e.g. 59.94 is exported as "60"; a vote of 0
                // or less clears the variable.
                if (v > 0) Os.setenv("DM_PRESENT_VOTE_HZ", String.valueOf(Math.round(v)), true);
                else Os.unsetenv("DM_PRESENT_VOTE_HZ");
            }
        };
    }

    /** Frame rate with the standard limits, 60 by default. */
    static GearSettings.Section fpsLimit(String... mirrorEnv) {
        return fpsLimit(GearDisplay.FPS_LIMITS, GearDisplay.FPS_LIMIT_DEFAULT, mirrorEnv);
    }

    /** Resolution scale picker, exported through {@code envName}. */
    static GearSettings.Section renderScale(final float[] fractions, final String[] labels,
            final String envName, final String note) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_res", false));
                g = s.radios(box, labels, s.gamePrefs().getInt("res", 0), false);
                if (note != null) s.text(box, note);
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putInt("res", GearSettings.picked(g));
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                int res = s.gamePrefs().getInt("res", 0);
                // Index 0 and any out-of-range saved index clear the variable instead of indexing
                // past fractions. With fractions {1.0, 0.75, 0.5} and res 2, "0.5" is exported.
                if (res > 0 && res < fractions.length)
                    Os.setenv(envName, String.valueOf(fractions[res]), true);
                else Os.unsetenv(envName);
            }
        };
    }

    /**
     * Sharpening, keyed {@code sharpen}: the 0..3 stop is exported as
     * {@code DM_GFX_SHARPEN} through {@link #SHARPEN_STOPS}; "Off" clears the env.
     */
    static GearSettings.Section sharpen() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_sharpen", false));
                g = s.radios(box, s.keys("gear_off", "gear_low", "gear_medium", "gear_high"),
                        s.gamePrefs().getInt("sharpen", 0), true);
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putInt("sharpen", GearSettings.picked(g));
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                int sh = s.gamePrefs().getInt("sharpen", 0);
                // A saved stop outside 1..3 clears the variable instead of throwing.
                if (sh > 0 && sh < SHARPEN_STOPS.length)
                    Os.setenv("DM_GFX_SHARPEN", SHARPEN_STOPS[sh], true);
                else Os.unsetenv("DM_GFX_SHARPEN");
            }
        };
    }

    /**
     * FSR upscale, keyed {@code upscale}: exported as {@code DM_GFX_UPSCALE=fsr};
     * off clears the env.
     */
    static GearSettings.Section upscale() {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                c = s.check(box, s.whenKey("gear_upscale", false), s.gamePrefs().getBoolean("upscale", false));
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putBoolean("upscale", c.isChecked());
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                if (s.gamePrefs().getBoolean("upscale", false))
                    Os.setenv("DM_GFX_UPSCALE", "fsr", true);
                else Os.unsetenv("DM_GFX_UPSCALE");
            }
        };
    }

    /**
     * Safe Mode, keyed {@code safe_mode} (0 Off, 1 Auto - the default, 2 On) and
     * exported through {@link SafeMode#env}.  Shown only when the host's safe mode
     * is eligible.
     */
    static GearSettings.Section safeMode(final GearHost h) {
        return new GearSettings.Section() {
            RadioGroup g;
            // This starts at 1 (Auto), the same default as the prefs, so it has a value even when
            // build returns early.
            int was = SafeMode.AUTO;
            @Override public void build(GearSettings s, LinearLayout box) {
                SafeMode sm = h.safeMode();
                // When the page is not eligible nothing is built, g stays null, and save does
                // nothing.
                if (sm == null || !sm.eligible()) return;
                s.heading(box, s.whenKey("gear_safe_mode", false));
                was = s.gamePrefs().getInt(SafeMode.PREF, SafeMode.AUTO);
                g = s.radios(box, s.keys("gear_safe_off", "gear_safe_auto", "gear_safe_on"), was, true);
                // The safe mode's current state, when it has one to tell.
                String now = sm.nowLine();
                if (now != null) s.text(box, now);
                s.text(box, s.s("gear_safe_note"));
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                // not eligible: nothing was built, and `g` is null
                if (g == null) return;
                int p = GearSettings.picked(g);
                game.putInt(SafeMode.PREF, p);
                // Tell the safe mode about a changed choice.
                SafeMode sm = h.safeMode();
                // choiceChanged is told only on a real change. was then moves to the new pick, so
                // a second save while the modal is open does not repeat it.
                if (p != was && sm != null) sm.choiceChanged(was, p);
                was = p;
            }
            // This exports whenever the host has a safe mode, even when the page was hidden as not
            // eligible.
            @Override public void env(GearSettings s) throws ErrnoException { if (h.safeMode() != null) SafeMode.env(s.gamePrefs()); }
        };
    }

    /**
     * Vulkan driver: the system one, or an installed alternate.  Keyed {@code driver}
     * (a package name, "" = system).  Only drivers without a problem are offered; the
     * others are listed with the reason.  The list is re-filled in place after the
     * driver manager closes.
     */
    static GearSettings.Section driver(final VkDrivers d) {
        return new GearSettings.Section() {
            LinearLayout drvBox;
            RadioGroup g;
            // names[i] belongs to radio i + 1; radio 0 is always the system driver.
            String[] names = {};   // the drivers offered, in radio order

            void fill(GearSettings s, String want) {
                // The box is cleared so a refill after the driver manager replaces the list
                // instead of appending to it.
                drvBox.removeAllViews();
                ArrayList<String> offered = new ArrayList<>();
                StringBuilder hiddenWhy = new StringBuilder();
                for (String n : d.packages()) {
                    String why = d.problem(n);
                    if (why == null) offered.add(n);
                    else hiddenWhy.append("\n- ").append(d.label(n)).append(": ")
                            .append(d.reasonText(why));
                }
                names = offered.toArray(new String[0]);
                if (hiddenWhy.length() > 0) {
                    s.text(drvBox, s.t(
                            "Скрыты (не подходят этому телефону, " + VkDrivers.hardwareSummary() + "):",
                            "Hidden (cannot run on this phone, " + VkDrivers.hardwareSummary() + "):")
                            + hiddenWhy);
                }
                String[] labels = new String[names.length + 1];
                labels[0] = s.s("gear_driver_system");
                for (int i = 0; i < names.length; i++) labels[i + 1] = d.label(names[i]);
                // a wanted driver that is no longer offered falls back to the saved one
                String cur = (want != null && (want.isEmpty() || offered.contains(want)))
                        ? want : s.gamePrefs().getString("driver", d.defaultDriver());
                int at = 0;
                // A saved driver that is now hidden matches no name, so at stays 0 and the system
                // radio is selected.
                for (int i = 0; i < names.length; i++) if (names[i].equals(cur)) at = i + 1;
                g = s.radios(drvBox, labels, at, false);
            }
            String picked() {
                int k = GearSettings.picked(g);
                // Radio 0, or an index past names, yields "", the system driver.
                return (k > 0 && k <= names.length) ? names[k - 1] : "";
            }

            @Override public void build(final GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_driver", false));
                drvBox = s.vbox(box);
                fill(s, null);
                // the last launch's result: the driver asked for, what ran, and why
                String[] st = d.status();
                if (st != null) {
                    // a driver was asked for, but the system one ran
                    boolean fell = !st[0].isEmpty() && "system".equals(st[1]);
                    s.text(box, fell ? s.s("gear_driver_active_fallback", d.label(st[0]))
                                     : s.s("gear_driver_active",
                                           (!st[0].isEmpty() && !"system".equals(st[1]))
                                           ? d.label(st[0]) : s.s("gear_driver_system_short")));
                    // A detail line appears on a fallback, or when a driver was asked for and a
                    // detail exists. On a fallback with a detail, it reads "reason; detail".
                    if (fell || (st.length > 3 && !st[0].isEmpty())) s.text(box,
                            (fell ? d.reasonText(st[2]) + (st.length > 3 ? "; " : "") : "")
                            + (st.length > 3 ? st[3] : ""));
                }
                Button mgr = s.button(box, s.t("Драйверы…", "Manage drivers…"));
                // picked() is evaluated before fill rebuilds g, so a refill keeps the unsaved pick
                // when that driver is still offered.
                mgr.setOnClickListener(v -> new DriverManager(d, () -> fill(s, picked())).show());
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putString("driver", picked());
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // prepare runs before choose.
                d.prepare();
                d.choose();
            }
        };
    }

    /**
     * The title's own display language: a radio over the codes it ships, with
     * "the system's" first when its label is {@code null}.  Keyed {@code lang},
     * exported as {@code DM_LANG} when set.
     */
    static GearSettings.Section gameLanguage(final String[] codes, final String[] labels,
            boolean horizontal) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_lang", false));
                // The clone keeps the system label out of the caller's array, so its null entry is
                // still there on the next build.
                String[] l = labels.clone();
                if (l[0] == null) l[0] = s.s("gear_lang_system");
                // codes and labels are parallel; the saved lang code selects the radio.
                g = s.radios(box, l, GearSettings.indexOf(codes, s.gamePrefs().getString("lang", "")), horizontal);
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putString("lang", codes[GearSettings.picked(g)]);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                String lang = s.gamePrefs().getString("lang", "");
                // An empty lang exports nothing. DM_LANG is only ever set here, never unset.
                if (!lang.isEmpty()) Os.setenv("DM_LANG", lang, true);
            }
        };
    }

    static GearSettings.Section rumble() {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                c = s.check(box, s.whenKey("gear_rumble", false), s.gamePrefs().getBoolean("rumble", false));
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putBoolean("rumble", c.isChecked());
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // Unlike the other pages, this always exports the variable, as "1" or "0".
                Os.setenv("DM_RUMBLE", s.gamePrefs().getBoolean("rumble", false) ? "1" : "0", true);
            }
        };
    }

    /** "Switch mode" - docked or handheld, switched at once through the host.  A
     *  saved {@code front_opmode} of 0 (handheld) is exported as {@code DM_OPMODE=0}. */
    static GearSettings.Section opmode(final FrontMenu.Host fh,
            final String docked, final String handheld) {
        return new GearSettings.Section() {
            RadioGroup g;
            boolean was;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.when(s.t("Режим Switch", "Switch mode"), true));
                // The starting radio comes from the host's live mode, not from the prefs.
                was = fh.docked();
                g = s.radios(box, new String[] {
                        docked != null ? docked : s.t("Док (TV)", "Docked (TV)"),
                        handheld != null ? handheld
                                : s.t("Портативный", "Handheld") }, 1 ^ (was ? 1 : 0), false);
                s.note(box, s.t(
                        "Переключается сразу, как Switch при установке в док; "
                                + "выбор сохраняется",
                        "Switches at once, as a Switch put in its dock; the choice is kept"));
            }
            // The switch happens in after, through the host, and only when the pick differs from
            // the mode at build time.
            @Override public void after(GearSettings s) {
                boolean to = GearSettings.picked(g) == 0;     // radio 0 is Docked
                if (to != was && !fh.setDocked(to))
                    s.toast(s.t("Режим не переключился", "The mode did not switch"), false);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // A missing front_opmode counts as docked (1); only handheld is exported, and
                // docked leaves the variable untouched.
                if (s.gamePrefs().getInt("front_opmode", 1) == 0)
                    Os.setenv("DM_OPMODE", "0", true);
            }
        };
    }

    /**
     * Set the Switch operation mode through the native call and persist it as
     * {@code front_opmode}; {@code false} when the library is not loaded or lacks
     * the native call.
     */
    static boolean setOpmode(GearHost h, boolean docked, IntConsumer nativeSetOpmode) {
        // Without the library there is no native call, and front_opmode is not written.
        if (!h.libraryLoaded()) return false;
        // The pref is written only after the native call returns, so a missing native method
        // leaves the saved mode unchanged.
        try { nativeSetOpmode.accept(docked ? 1 : 0); }
        catch (UnsatisfiedLinkError e) {
            Log.e("dm", "nativeSetOpmode missing: " + e.getMessage());
            return false;
        }
        h.gamePrefs().edit().putInt("front_opmode", docked ? 1 : 0).apply();
        Log.i("dm", "[java] Switch mode -> " + (docked ? "docked" : "handheld"));
        return true;
    }

    /** A picture-shape choice keyed {@code aspect}; {@code env}, when given, exports it. */
    static GearSettings.Section pictureShape(String[] labels, int def, String note,
            Runnable relayout, final Env env) {
        return pictureShape(labels, def, note, relayout, env, null);
    }

    // onPick, when given, hears every selection, not just the saved one.
    static GearSettings.Section pictureShape(final String[] labels, final int def, final String note,
            final Runnable relayout, final Env env, final IntConsumer onPick) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.t("Формат картинки:", "Picture shape:"));
                g = s.radios(box, labels, s.gamePrefs().getInt("aspect", def), false);
                // The listener fires on every change of the checked radio, before anything is
                // saved.
                if (onPick != null) g.setOnCheckedChangeListener((rg, id) -> onPick.accept(GearSettings.picked(rg)));
                if (note != null) s.note(box, note);
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putInt("aspect", GearSettings.picked(g));
            }
            // relayout runs on every after, whether or not the shape changed.
            @Override public void after(GearSettings s) { if (relayout != null) relayout.run(); }
            @Override public void env(GearSettings s) throws ErrnoException {
                if (env != null) env.set(s, s.gamePrefs().getInt("aspect", def));
            }
        };
    }

    /** Exports a picked picture shape to the environment. */
    interface Env { void set(GearSettings s, int choice) throws ErrnoException; }

    /**
     * Touch-look speed gain.  Keyed {@code look} in the pad prefs.
     *
     * @param label the heading; {@code null} uses {@code gear_look}
     */
    static GearSettings.Section look(final String label) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.when(label != null ? label : s.s("gear_look"), true));
                g = s.radios(box, LOOK_LABELS,
                        GearSettings.nearest(LOOK_GAINS, s.padPrefs().getFloat("look", 1f)), true);
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                // The gain goes to the pad prefs, not the game prefs.
                pad.putFloat("look", LOOK_GAINS[GearSettings.picked(g)]);
            }
        };
    }

    /** Left-stick deadzone. Keyed {@code move_dz}; picks the nearest preset. */
    static GearSettings.Section deadzone() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_deadzone", true));
                g = s.radios(box, s.keys("gear_none", "gear_small", "gear_medium_dz", "gear_large"),
                        GearSettings.nearest(DEADZONES, s.padPrefs().getFloat("move_dz", 0f)), true);
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                pad.putFloat("move_dz", DEADZONES[GearSettings.picked(g)]);
            }
        };
    }

    /** The frame-rate counter. Keyed {@code fps} (default on). */
    static GearSettings.Section fpsCounter() {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                c = s.check(box, s.whenKey("gear_fps_counter", true), s.padPrefs().getBoolean("fps", true));
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                pad.putBoolean("fps", c.isChecked());
            }
        };
    }

    /** The gear button's mode and fade. */
    static GearSettings.Section gearButton() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                SharedPreferences cp = s.padPrefs();
                s.heading(box, s.whenKey("gear_button", true));
                g = s.radios(box, s.keys("gear_button_normal", "gear_button_faded"),
                        Math.min(Math.max(0, cp.getInt("gear_mode", 0)), 1), true);
                s.text(box, s.s("gear_button_note"));
                // Alpha runs 1..100. The seek bar runs 0..99 and is offset by one, so progress 0
                // means alpha 1 and alpha 0 is never written.
                int was = Math.max(1, Math.min(100, cp.getInt("gear_alpha", 10)));
                TextView t = s.text(box, s.s("gear_button_alpha", was));
                SeekBar sb = new SeekBar(s.a);
                sb.setMax(99);
                sb.setProgress(was - 1);
                box.addView(sb);
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar b, int v, boolean u) {
                        t.setText(s.s("gear_button_alpha", v + 1));
                        // The alpha is written on every move, not in save, so it stays even when
                        // the modal closes without saving.
                        cp.edit().putInt("gear_alpha", v + 1).apply();  // live preview
                        s.reloadPad();
                    }
                    public void onStartTrackingTouch(SeekBar b) {}
                    public void onStopTrackingTouch(SeekBar b) {}
                });
            }
            @Override public void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                pad.putInt("gear_mode", GearSettings.picked(g));
            }
        };
    }

    /** On-screen controls. The opacity/size sliders write straight to the pad
     *  prefs, so they save nothing of their own. */
    static GearSettings.Section padControls() {
        return new GearSettings.Section() {
            @Override public void build(GearSettings s, LinearLayout box) {
                FrontMenu.Pad pad = s.host.pad();
                SharedPreferences cp = s.padPrefs();
                s.heading(box, s.t("Экранные контролы", "On-screen controls"));
                // Without a pad, the fallback keys are "opacity" and "size", both defaulting to
                // 100. A null key hides that slider.
                String[] k = pad != null ? pad.sliderKeys() : new String[] { "opacity", "size" };
                int[] d = pad != null ? pad.sliderDefaults() : new int[] { 100, 100 };
                // Opacity ranges 5..100 and size 60..160.
                if (k[0] != null) s.slider(box, cp,
                        s.t("Прозрачность контролов: %d%%", "Controls' opacity: %d%%"),
                        k[0], 5, 100, d[0], s::reloadPad);
                if (k[1] != null) s.slider(box, cp,
                        s.t("Размер контролов: %d%%", "Controls' size: %d%%"),
                        k[1], 60, 160, d[1], s::reloadPad);
                Button edit = s.button(box, s.t("Изменить раскладку…", "Edit the layout…"));
                Button reset = s.button(box, s.t("Сбросить раскладку", "Reset the layout"));
                reset.setOnClickListener(v -> {
                    FrontMenu.Pad p = s.host.pad();
                    if (p != null) { p.resetLayout(); s.toast(
                            s.t("Раскладка сброшена", "Layout reset"), false); }
                });
                // Close the modal, then edit through the front menu or, without one, the pad.
                edit.setOnClickListener(v -> {
                    // The modal is dismissed before editing starts; the front menu's editor is
                    // preferred over the pad's.
                    s.dismiss();
                    FrontMenu f = s.host.front();
                    FrontMenu.Pad p = s.host.pad();
                    if (f != null) f.edit();
                    else if (p != null) p.startEdit(null);
                });
            }
        };
    }

    /** The menu's own display language: follow the system, Russian, or English.
     *  A change is saved and the modal reopens in it. */
    static GearSettings.Section menuLanguage() {
        return new GearSettings.Section() {
            RadioGroup g;
            String was;
            // Parallel to the three radios: system, Russian, English.
            final String[] codes = {"", "ru", "en"};
            @Override public void build(GearSettings s, LinearLayout box) {
                was = s.a.getSharedPreferences(Ui.PREFS, Activity.MODE_PRIVATE)
                        .getString("ui_lang", "");
                // Explicit Russian/English labels: they must be readable in either locale.
                s.heading(box, s.when(s.t("Язык меню", "Menu language"), true));
                g = s.radios(box, new String[] { s.s("gear_lang_system"), "Русский", "English" },
                        GearSettings.indexOf(codes, was), true);
            }
            @Override public void after(GearSettings s) {
                String l = codes[GearSettings.picked(g)];
                // An unchanged pick writes nothing and does not reopen.
                if (l.equals(was)) return;
                s.a.getSharedPreferences(Ui.PREFS, Activity.MODE_PRIVATE)
                        .edit().putString("ui_lang", l).apply();
                // The modal reopens only after ui_lang is written, so it is rebuilt in the new
                // language.
                s.reopen();
            }
        };
    }

    /**
     * The updates page: the status line from the last check and the toggle for
     * checking on every start.
     */
    static GearSettings.Section updates(final UpdateNotice u) {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                // With no build, c stays null and after does nothing.
                if (u == null) return;   // no update notice: the page has nothing to show
                s.heading(box, s.s("upd_heading"));
                s.text(box, u.statusLine());
                c = s.check(box, s.whenKey("upd_check_start", false), u.startCheckOn());
            }
            @Override public void after(GearSettings s) {
                if (c != null) u.setStartCheck(c.isChecked());
            }
        };
    }
}
