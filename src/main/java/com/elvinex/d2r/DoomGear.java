package com.elvinex.d2r;

import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Gear sections for DOOM: read engine state on open, write prefs on
 *  Apply, apply live changes through JNI and export env on Start. */
final class DoomGear {

    private DoomGear() {}

    // ── shared tables ────────────────────────────────────────────────
    // Render resolution presets.
    static final float[] RES_FRACTIONS = { 1.0f, 0.85f, 0.75f, 0.67f };
    static final String[] RES_LABELS = { "100% (720p)", "85% (612p)", "75% (540p)", "67% (480p)" };
    // Frame-rate caps; there is no "Off" option.
    static final int[] FPS_LIMITS = { 30, 40, 45, 60, 90, 120 };
    static final int FPS_UNEVEN = 45;
    // Default DRS frame-rate target.
    static final int DRS_FPS_DEFAULT = 60;
    // Upscaler: 0=off · 1=FSR · 2=SGSR2 full input · 3=SGSR2 reduced
    // input. Older prefs held a boolean at key "upscale"; the read path
    // migrates it.
    static final int UPSCALER_FSR = 1, UPSCALER_SGSR2 = 2, UPSCALER_SGSR2_LOW = 3;
    static final int[] DRS_FPS = { 30, 45, 60 };
    // Game language codes; "" = don't pass a language.
    static final String[] LANG_CODES  = { "", "ru", "en-US" };
    static final String[] LANG_LABELS = { null, "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "English" };

    // AA strength: 0 = switch off.
    static final float[] AA_STRENGTHS = { 0f, 0.5f, 1f, 1.5f, 2f };
    // The first label is filled in with a localized string at build time.
    static final String[] AA_LABELS = { null, "0.5", "1", "1.5", "2" };
    // Aspect ratio env values, indexed by the "aspect" pref.
    static final String[] ASPECT_ENV = { "auto", "16:9", "4:3" };
    // aspect pref, migrated once from the old 'wide' boolean
    // (wide true = auto, wide false = 16:9). Out-of-range values clamp.
    static int aspectPref(SharedPreferences prefs) {
      // Migration runs on first read and writes the result back, so later reads take the clamped
      // branch. A missing "wide" counts as true, giving auto (0).
      if (!prefs.contains("aspect")) {
        int a = prefs.getBoolean("wide", true) ? 0 : 1;
        prefs.edit().putInt("aspect", a).remove("wide").apply();
        return a;
      }
      // Clamps to the ASPECT_ENV range, e.g. a stored 5 reads as 2 (4:3) and -1 as 0 (auto).
      return Math.min(Math.max(0, prefs.getInt("aspect", 0)),
                      ASPECT_ENV.length - 1);
    }

    // upscaler pref, migrated once from the old 'upscale' boolean.
    static int upscalerPref(SharedPreferences prefs) {
      // Unlike aspectPref, the migration keeps the old "upscale" key, and save() keeps writing it,
      // so anything still reading the boolean sees true only for FSR.
      if (!prefs.contains("upscaler")) {
        int u = prefs.getBoolean("upscale", false) ? UPSCALER_FSR : 0;
        prefs.edit().putInt("upscaler", u).apply();
        return u;
      }
      // The upper bound is UPSCALER_SGSR2_LOW; a stored 7 reads as 3 and -2 as 0.
      return Math.min(Math.max(0, prefs.getInt("upscaler", 0)), UPSCALER_SGSR2_LOW);
    }

    // ── section lists ────────────────────────────────────────────────
    static List<GearSettings.Section> sections(DmActivity a, GearSettings g) {
      Drs drs = new Drs(a);
      Light light = new Light(a);
      Aspect aspect = new Aspect(a);
      AimAssist aim = new AimAssist(a);
      List<GearSettings.Section> s = new ArrayList<>();
      s.add(bcMode());
      s.add(diag());
      s.add(drs);
      s.add(GearPages.renderScale(RES_FRACTIONS, RES_LABELS, "DM_DOOM_RES", g.str(R.string.gear_res_drs_note)));
      s.add(light);
      s.add(GearPages.sharpen());
      s.add(new Upscaler());
      // Frame-rate cap, default 60.
      s.add(GearPages.fpsLimit(FPS_LIMITS, GearDisplay.FPS_LIMIT_DEFAULT, FPS_UNEVEN, new String[]{ "DM_DOOM_TICK_MAX" }));
      s.add(aspect);
      if (a.drivers() != null) s.add(GearPages.driver(a.drivers()));
      s.add(GearPages.safeMode(a));
      s.add(GearPages.gameLanguage(LANG_CODES, LANG_LABELS, true));
      s.add(aim);
      s.add(GearPages.rumble());
      s.add(GearPages.look(null));
      s.add(GearPages.deadzone());
      s.add(GearPages.fpsCounter());
      s.add(GearPages.gearButton());
      s.add(GearPages.padControls());
      s.add(folder(a));
      // Live engine writes that need the native library.
      s.add(live(settings -> {
        // Both Drs.liveFps and Light.live call native code without checking the library
        // themselves, so this guard must stay.
        if (!a.libraryLoaded()) return;
        drs.liveFps();
        light.live(settings);
      }));
      s.add(GearPages.updates(a.updateNotice()));
      // Live engine writes after all sections were applied.
      s.add(live(settings -> {
        drs.live(settings);
        aim.live(settings);
        aspect.live(settings);
      }));
      return s;
    }

    // Section with no views that only runs the given calls in after().
    static GearSettings.Section live(Consumer<GearSettings> calls) {
      return new GearSettings.Section() {
        // No views; the section exists only to run its calls during after(), in list order.
        @Override public void build(GearSettings g, LinearLayout c) {}
        @Override public void after(GearSettings g) { calls.accept(g); }
      };
    }

    // ── Upscaler ─────────────────────────────────────────────────────
    static final class Upscaler implements GearSettings.Section {
      RadioGroup group;

      @Override public void build(GearSettings g, LinearLayout c) {
        g.heading(c, g.whenKey("gear_upscaler", false));
        group = g.radios(c, g.keys("gear_off", "gear_upscaler_fsr",
                                   "gear_upscaler_sgsr2",
                                   "gear_upscaler_sgsr2_low"),
                         upscalerPref(g.gamePrefs()), false);
        g.text(c, g.s("gear_upscaler_note"));
      }

      @Override public void save(GearSettings g, SharedPreferences.Editor game,
                                 SharedPreferences.Editor lp) {
        int v = GearSettings.picked(group);
        game.putInt("upscaler", v);
        // The old boolean key stays in step with the FSR choice.
        game.putBoolean("upscale", v == UPSCALER_FSR);
      }

      @Override public void env(GearSettings g) throws ErrnoException {
        // Any non-zero choice sets DM_GFX_UPSCALE=fsr, the SGSR2 modes included; SGSR2 is added on
        // top through DM_GFX_TU below.
        int v = upscalerPref(g.gamePrefs());
        if (v != 0) Os.setenv("DM_GFX_UPSCALE", "fsr", true);
        else Os.unsetenv("DM_GFX_UPSCALE");
        // SGSR2 variants; low = reduced-resolution input.
        if (v >= UPSCALER_SGSR2) {
          Os.setenv("DM_GFX_TU", "sgsr2", true);
          Os.setenv("DM_GFX_TU_INPUT", v == UPSCALER_SGSR2_LOW
                    ? "reduced" : "full", true);
        } else {
          Os.unsetenv("DM_GFX_TU");
          Os.unsetenv("DM_GFX_TU_INPUT");
        }
      }
    }

    // ── folder ───────────────────────────────────────────────────────
    // Current game folder with a button to choose another one.
    static GearSettings.Section folder(DmActivity a) {
      return new GearSettings.Section() {
        @Override public void build(GearSettings g, LinearLayout c) {
          g.heading(c, g.when(g.str(R.string.gear_folder), false));
          TextView t = g.text(c, a.folderLine());
          Button b = g.button(c, g.str(R.string.folder_choose));
          // The callback refreshes the shown folder after the dialog picks a new one.
          b.setOnClickListener(v -> a.showFolderDialog(() -> t.setText(a.folderLine())));
        }
      };
    }

    // ── RADV test mode ───────────────────────────────────────────────
    // Off: bcMode() exports nothing while this returns false.
    static boolean bcTest() { return false; }

    // Env overrides per RADV test variant.
    static final String[][][] RADV_TEST_ENV = {
        {},
        { { "RADV_XCLIPSE_MTYPE", "3" } },
        { { "RADV_XCLIPSE_DCC", "0" } },
        { { "RADV_XCLIPSE_TFQ", "0" } },
        { { "DM_GFX_UBO_ALIGN", "16" } },
        { { "RADV_XCLIPSE_MTYPE", "3" }, { "RADV_XCLIPSE_DCC", "0" },
          { "RADV_XCLIPSE_TFQ", "0" }, { "DM_GFX_UBO_ALIGN", "16" } }
    };
    // Short names of the RADV test variants.
    static final String[] RADV_TEST_NAME =
        { "off", "MTYPE=3", "DCC=0", "TFQ=0", "UBO 16", "all 1-4" };
    static int radvTest(SharedPreferences prefs) {
      int v = prefs.getInt("radv_test", 0);
      // An out-of-range value falls back to 0 ("off"), not to the nearest variant.
      return v >= 0 && v < RADV_TEST_ENV.length ? v : 0;
    }
    static GearSettings.Section bcMode() {
      return new GearSettings.Section() {
        @Override public void build(GearSettings g, LinearLayout c) {}
        // Exports the chosen variant's env without overriding values
        // that are already set, plus diagnostic logging switches.
        @Override public void env(GearSettings g) throws ErrnoException {
          if (!bcTest()) return;
          SharedPreferences game = g.gamePrefs();
          int variant = radvTest(game);
          Os.setenv("DM_RADV_TEST", String.valueOf(variant), true);
          // overwrite=false lets a value already in the environment win over the variant's, while
          // DM_RADV_TEST above is always replaced.
          for (String[] kv : RADV_TEST_ENV[variant])
            Os.setenv(kv[0], kv[1], false);
          Os.setenv("DM_GFX_VT_DIAG", "1", false);
          Os.setenv("DM_GFX_TEX_DIAG", "1", false);
          Os.setenv("DM_LOG_TIME", "1", false);
          String family = VkDrivers.phoneFamily();
          android.util.Log.i("dm", "[java] RADV test variant "
              + variant + ", gpu family " + family);
        }
      };
    }

    // ── diag ─────────────────────────────────────────────────────────
    // Placeholder section: no views and no env.
    static GearSettings.Section diag() {
      return new GearSettings.Section() {
        @Override public void build(GearSettings g, LinearLayout c) {}
        @Override public void env(GearSettings g) throws ErrnoException {
        }
      };
    }

    // ── DRS ──────────────────────────────────────────────────────────
    // Dynamic resolution scaling: state is read from and written to the
    // engine (nativeGetDrs/nativeSetDrs); the frame-rate target is a pref.
    static final class Drs implements GearSettings.Section {
      final DmActivity activity;
      CheckBox drs;
      RadioGroup fps;
      int was = -1;
      Drs(DmActivity a) { activity = a; }

      @Override public void build(GearSettings g, LinearLayout c) {
        SharedPreferences prefs = g.gamePrefs();
        // The field is only assigned after the native read, so a throw leaves it at -1 and live()
        // sends nothing.
        int was = -1;
        try {
          if (activity.libraryLoaded()) was = DmActivity.nativeGetDrs();
        } catch (Throwable t) { android.util.Log.e("dm", "nativeGetDrs: " + t); }
        this.was = was;
        drs = new CheckBox(g.a);
        // -1 means the engine state is unknown (library not loaded or the call failed); the box is
        // then disabled and never sent.
        if (was >= 0) {
          drs.setText(g.when(g.str(R.string.gear_drs), true));
          drs.setChecked(was == 1);
        } else {
          drs.setText(g.str(R.string.gear_drs_unknown));
          drs.setEnabled(false);
        }
        c.addView(drs);
        TextView fpsH = g.heading(c, g.whenKey("gear_drs_target", true));
        String[] labels = new String[DRS_FPS.length];
        for (int i = 0; i < DRS_FPS.length; i++)
          labels[i] = String.valueOf(DRS_FPS[i]);
        fps = g.radios(c, labels,
                               GearSettings.indexOf(DRS_FPS, prefs.getInt("drs_fps", DRS_FPS_DEFAULT), DRS_FPS.length - 1),
                               true);
        // The frame-rate target only shows while DRS is checked.
        Runnable show = () -> {
          int vis = drs.isChecked() ? View.VISIBLE : View.GONE;
          fpsH.setVisibility(vis);
          fps.setVisibility(vis);
        };
        show.run();
        drs.setOnCheckedChangeListener((b, on) -> show.run());
      }

      @Override public void save(GearSettings g, SharedPreferences.Editor game,
                                 SharedPreferences.Editor lp) {
        // The picked radio index maps back through DRS_FPS, e.g. index 1 stores 45.
        game.putInt("drs_fps", DRS_FPS[GearSettings.picked(fps)]);
      }

      // Sends the picked frame-rate target to the engine.
      void liveFps() {
        // Sent on every apply, even when the target is unchanged.
        try { DmActivity.nativeSetDrsFps(DRS_FPS[GearSettings.picked(fps)]); }
        catch (Throwable t) { android.util.Log.e("dm", "nativeSetDrsFps: " + t); }
      }
      void live(GearSettings g) {
        // Writes only a known state that the user changed from the value read in build().
        if (was < 0 || drs.isChecked() == (was == 1)) return;
        boolean ok = false;
        try { ok = DmActivity.nativeSetDrs(drs.isChecked()); }
        catch (Throwable t) { android.util.Log.e("dm", "nativeSetDrs: " + t); }
        if (!ok) g.toast(g.str(R.string.toast_drs_failed), true);
      }

      // Drops the obsolete "drs" pref and exports the frame-rate target.
      @Override public void env(GearSettings g) throws ErrnoException {
        SharedPreferences prefs = g.gamePrefs();
        // DRS on/off lives in the engine, not in prefs; only the frame-rate target is exported.
        if (prefs.contains("drs")) prefs.edit().remove("drs").apply();
        Os.setenv("DM_DOOM_DRS_FPS",
                  String.valueOf(prefs.getInt("drs_fps", DRS_FPS_DEFAULT)), true);
      }
    }

    // ── Light ────────────────────────────────────────────────────────
    static final class Light implements GearSettings.Section {
      final DmActivity a;
      CheckBox c;
      boolean was;
      Light(DmActivity x) { a = x; }

      @Override public void build(GearSettings g, LinearLayout box) {
        // Unlike DRS, the baseline comes from the pref, not the engine, so live() sends whenever
        // the box differs from the saved value.
        was = g.gamePrefs().getBoolean("light", false);
        c = g.check(box, g.when(g.str(R.string.gear_light), true), was);
      }

      @Override public void save(GearSettings g, SharedPreferences.Editor game,
                                 SharedPreferences.Editor lp) {
        game.putBoolean("light", c.isChecked());
      }

      void live(GearSettings g) {
        if (c.isChecked() == was) return;
        boolean ok = false;
        try { ok = DmActivity.nativeSetLight(c.isChecked()); }
        catch (Throwable t) { android.util.Log.e("dm", "nativeSetLight: " + t); }
        if (!ok) g.toast(g.str(R.string.toast_light_failed), true);
      }

      @Override public void env(GearSettings g) throws ErrnoException {
        // Off unsets the variable instead of writing "0".
        if (g.gamePrefs().getBoolean("light", false))
          Os.setenv("DM_DOOM_LIGHT", "1", true);
        else
          Os.unsetenv("DM_DOOM_LIGHT");
      }
    }

    // ── Aspect ratio ─────────────────────────────────────────────────
    static final class Aspect implements GearSettings.Section {
      final DmActivity a;
      RadioGroup group;
      int was;
      Aspect(DmActivity x) { a = x; }

      @Override public void build(GearSettings g, LinearLayout c) {
        g.heading(c, g.whenKey("gear_aspect", false));
        was = aspectPref(g.gamePrefs());
        group = g.radios(c, new String[] { g.s("gear_aspect_auto"),
                                                       "16:9", "4:3" }, was, true);
        g.text(c, g.s("gear_aspect_note"));
      }

      @Override public void save(GearSettings g, SharedPreferences.Editor game,
                                 SharedPreferences.Editor lp) {
        game.putInt("aspect", GearSettings.picked(group));
      }

      // Switches between auto and 16:9 live where possible; anything
      // involving 4:3 takes effect next session.
      void live(GearSettings g) {
        int m = GearSettings.picked(group);
        if (m == was) return;
        boolean ok = false;
        // The engine switch only covers auto and 16:9; any move to or from 4:3 skips the call and
        // reports "next session".
        if (m != 2 && was != 2) try {
          // Without the library, ok stays false and the user is told the change applies next
          // session.
          ok = a.libraryLoaded() && DmActivity.nativeWideLive(m == 0);
        } catch (Throwable t) { android.util.Log.e("dm", "nativeWideLive: " + t); }
        g.toast(g.s(ok ? "toast_wide_now"
                                                  : "toast_wide_next"), false);
      }

      // DM_DOOM_WIDE is 1 only for auto.
      @Override public void env(GearSettings g) throws ErrnoException {
        int i = aspectPref(g.gamePrefs());
        Os.setenv("DM_DOOM_ASPECT", ASPECT_ENV[i], true);
        Os.setenv("DM_DOOM_WIDE", i == 0 ? "1" : "0", true);
      }
    }

    // ── Auto-Aim + Motion Aiming ─────────────────────────────────────
    // Engine game settings by index: 0 = motion aim, 1 = gyro
    // sensitivity, 2 = aim-assist menu switch; -1 = not readable.
    static final class AimAssist implements GearSettings.Section {
      final DmActivity a;
      CheckBox motionAim, aaMenu;
      RadioGroup group;
      SeekBar gyroS;
      final int[] was = { -1, -1, -1 };
      AimAssist(DmActivity x) { a = x; }

      @Override public void build(GearSettings g, LinearLayout c) {
        // Re-read on every build so stale values from an earlier open are not compared in live().
        for (int i = 0; i < was.length; i++) {
          was[i] = -1;
          try { if (a.libraryLoaded()) was[i] = DmActivity.nativeGetGameSetting(i); }
          catch (Throwable t) { android.util.Log.e("dm", "nativeGetGameSetting: " + t); }
        }

        aaMenu = gameBox(g, c, R.string.gear_aa_menu, was[2]);

        g.heading(c, g.whenKey("gear_aa", false));
        // Cloned so the localized first label does not overwrite the shared static array.
        String[] aaLabels = AA_LABELS.clone();
        aaLabels[0] = g.s("gear_aa_switch");
        group = g.radios(c, aaLabels,
                                     GearSettings.nearest(AA_STRENGTHS, g.gamePrefs().getFloat("aa",
                                         AA_STRENGTHS[2])), true);

        motionAim = gameBox(g, c, R.string.gear_motion_aim, was[0]);
        // Gyro sensitivity slider 0..100; disabled when not readable.
        TextView gyroT = new TextView(g.a);
        c.addView(gyroT);
        gyroS = new SeekBar(g.a);
        // The range is 0..100, the same scale nativeGetGameSetting(1) is shown and written back
        // in.
        gyroS.setMax(100);
        c.addView(gyroS);
        int gs = was[1];
        if (gs >= 0) {
          gyroS.setProgress(gs);
          gyroT.setText(g.str(R.string.gear_gyro_sens_fmt,
              g.when(g.str(R.string.gear_gyro_sens), true), gs));
          gyroS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int v, boolean u) {
              gyroT.setText(g.str(R.string.gear_gyro_sens_fmt,
                  g.when(g.str(R.string.gear_gyro_sens), true), v));
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
          });
        } else {
          gyroT.setText(g.str(R.string.gear_game_unknown_fmt,
              g.str(R.string.gear_gyro_sens)));
          gyroS.setEnabled(false);
        }

        g.text(c, g.str(R.string.gear_game_settings_note));
      }

      // Checkbox for an engine setting; disabled when its state is unknown.
      CheckBox gameBox(GearSettings g, LinearLayout c, int id, int state) {
        CheckBox b = new CheckBox(g.a);
        if (state >= 0) {
          b.setText(g.when(g.str(id), true));
          b.setChecked(state == 1);
        } else {
          b.setText(g.str(R.string.gear_game_unknown_fmt, g.str(id)));
          b.setEnabled(false);
        }
        c.addView(b);
        return b;
      }

      @Override public void save(GearSettings g, SharedPreferences.Editor game,
                                 SharedPreferences.Editor lp) {
        game.putFloat("aa", AA_STRENGTHS[GearSettings.picked(group)]);
      }

      void live(GearSettings g) {
        // Order must match the engine indices: 0 motion aim, 1 gyro sensitivity, 2 aim-assist menu
        // switch.
        int[] pv = { motionAim.isChecked() ? 1 : 0, gyroS.getProgress(),
                     aaMenu.isChecked() ? 1 : 0 };
        boolean err = false;
        for (int i = 0; i < pv.length; i++) {
          // Settings that could not be read are skipped, so their disabled controls are never
          // written.
          if (was[i] < 0 || pv[i] == was[i]) continue;
          boolean ok = false;
          try { ok = DmActivity.nativeSetGameSetting(i, pv[i]); }
          catch (Throwable t) { android.util.Log.e("dm", "nativeSetGameSetting: " + t); }
          // One toast covers any number of failed writes.
          if (!ok) err = true;
        }
        if (err)
          g.toast(g.str(R.string.toast_game_setting_failed), true);
      }

      @Override public void env(GearSettings g) throws ErrnoException {
        Os.setenv("DM_AA_STRENGTH",
                  String.valueOf(g.gamePrefs().getFloat("aa", 1f)), true);
      }
    }

}
