/*
 * Builds the gear settings dialog from a list of Section pages supplied by the host, and provides
 * the widget helpers those pages draw themselves with. showPage asks every section to build into
 * one scrolling vertical box. Save hands each section the game and pad preference editors, applies
 * both, makes the pad reload, then runs each section's after step. Sliders write their key as soon
 * as they move. applyEnv walks the same sections without a dialog, so each can push its settings
 * into the environment.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.system.ErrnoException;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// 游戏设置："齿轮"入口打开的选项对话框。
//
// 每个页面是一个 GearSettings.Section，自己画自己、保存自己的那几个键、存档后需要生效的动作也归它
// 管。画页面用的控件（heading / check / radios / slider / page ……）都在这里。
final class GearSettings {

    final GearHost host;
    final Activity a;
    final Context ui; // UI 文本用的语境：随应用设的语言走，而不是 Android 系统设置里的那一种。

    private AlertDialog dialog;
    /**
     * Radio ids are handed out from here for each instance, so a new GearSettings (reopen, a sub
     * page) starts again at 10000.
     */
    private int nextId = 10000;

    GearSettings(GearHost host) {
        this.host = host;
        this.a = host.activity();
        Context c = a;
        // With port resources the system locale is kept; otherwise an empty ui_lang also leaves
        // the activity itself as the UI context.
        String l = host.gearUsesPortResources() ? ""
            : a.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE).getString("ui_lang", "");
        if (!l.isEmpty()) {
            // The configuration is copied so the activity's own resources keep their locale; only
            // ui sees the override.
            Configuration cf = new Configuration(a.getResources().getConfiguration());
            cf.setLocale(Locale.forLanguageTag(l));
            c = a.createConfigurationContext(cf);
        }
        this.ui = c;
    }

    // 应用设的语言的菜单文本 = 把模板填入本地化消息。
    String s(String key, Object... args) { return GearText.s(a, key, args); }
    // 走 Android 资源的菜单文本；跟着同一个应用设的 locale。
    String str(int res, Object... args) { return args.length == 0 ? ui.getString(res) : ui.getString(res, args); }
    String t(String ru, String en) { return Ui.t(a, ru, en); }

    // "什么时候生效"用统一标签尾巴：现在生效 / 下一场生效。
    String when(String label, boolean now) {
        return s("gear_label_fmt", label, s(now ? "gear_when_now" : "gear_when_next"));
    }
    String whenKey(String key, boolean now) { return when(s(key), now); }

    SharedPreferences gamePrefs() { return host.gamePrefs(); }
    // 当前手柄自己的偏好文件；没有手柄时用全局的那份。
    SharedPreferences padPrefs() {
        FrontMenu.Pad p = host.pad(); return a.getSharedPreferences(p != null
            ? p.prefsName() : DoomPadView.PREFS, Context.MODE_PRIVATE);
    }
    void reloadPad() { FrontMenu.Pad p = host.pad(); if (p != null) p.reloadSettings(); }

    TextView heading(LinearLayout b, String s) { TextView t = new TextView(a); t.setText(s); t.setPadding(0, 24, 0, 0); b.addView(t); return t; }
    TextView text(LinearLayout b, String s) { TextView t = new TextView(a); t.setText(s); b.addView(t); return t; }
    TextView note(LinearLayout b, String s) { TextView t = text(b, s); t.setAlpha(0.7f); return t; }
    CheckBox check(LinearLayout b, String s, boolean on) {
        CheckBox cb = new CheckBox(a); cb.setText(s); cb.setChecked(on); b.addView(cb); return cb;
    }
    Button button(LinearLayout b, String s) { Button x = new Button(a); x.setText(s); b.addView(x); return x; }
    LinearLayout vbox(LinearLayout parent) {
        LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL);
        if (parent != null) parent.addView(b); return b;
    }

    // 一组单选按钮：id 从 nextId 起连号分配，基址记在 tag 上，picked() 靠它换回下标。
    RadioGroup radios(LinearLayout b, String[] labels, int checked, boolean horizontal) {
        // Reserves labels.length + 1 ids, so consecutive groups never share an id, even when a
        // group is empty.
        int base = nextId;
        nextId += labels.length + 1;
        RadioGroup g = new RadioGroup(a);
        g.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        g.setTag(base);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(a); r.setText(labels[i]); r.setId(base + i); g.addView(r);
        }
        // The initial choice is clamped: with three labels, checked 5 selects index 2 and checked
        // -1 selects index 0; an empty group checks nothing.
        if (labels.length > 0) g.check(base + Math.min(Math.max(0, checked), labels.length - 1));
        b.addView(g);
        return g;
    }
    static int picked(RadioGroup g) {
        // A group without the integer tag is treated as having base 0.
        int base = g.getTag() instanceof Integer ? (Integer) g.getTag() : 0;
        int n = g.getChildCount();
        // With nothing checked the id is -1, so the difference is negative and the result clamps
        // to 0; the upper clamp keeps it below the child count.
        return Math.min(Math.max(0, g.getCheckedRadioButtonId() - base), Math.max(0, n - 1));
    }

    String[] keys(String... k) { String[] s = new String[k.length]; for (int i = 0; i < k.length; i++) s[i] = s(k[i]); return s; }

    // 离 x 最近的那一项的下标。
    static int nearest(float[] v, float x) {
        int b = 0;
        // Strict less-than keeps the earlier item on ties; e.g. v = {0.5, 1, 2} and x = 1.4 give
        // 1. An empty array returns 0.
        for (int i = 1; i < v.length; i++) if (Math.abs(v[i] - x) < Math.abs(v[b] - x)) b = i;
        return b;
    }
    static int indexOf(String[] v, String x) {
        for (int i = 0; i < v.length; i++) if (v[i].equals(x)) return i;
        // A missing value falls back to the first entry rather than -1.
        return 0;
    }
    static int indexOf(int[] v, int x, int dflt) {
        for (int i = 0; i < v.length; i++) if (v[i] == x) return i;
        return dflt;
    }

    // 滑块：拖动时即时写进偏好，标签按 fmt 显示当前值。
    SeekBar slider(LinearLayout b, SharedPreferences p, String fmt, String key, int min, int max, int def, Runnable changed) {
        // A stored value outside the range is clamped before display, e.g. 300 with max 150 shows
        // 150.
        int was = Math.max(min, Math.min(max, p.getInt(key, def)));
        TextView label = text(b, String.format(Locale.ROOT, fmt, was));
        SeekBar sb = new SeekBar(a);
        // SeekBar progress starts at 0, so the range is shifted by min: min 50, max 150 and value
        // 100 give max 100 and progress 50.
        sb.setMax(max - min);
        sb.setProgress(was - min);
        b.addView(sb);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int v, boolean user) {
                label.setText(String.format(Locale.ROOT, fmt, min + v));
                // Written on every change, including programmatic ones since user is not checked,
                // and outside the Save path, so Cancel does not undo it.
                p.edit().putInt(key, min + v).apply();
                if (changed != null) changed.run();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        return sb;
    }

    void toast(String s, boolean longer) { Toast.makeText(a, s, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show(); }

    void show() { a.runOnUiThread(() -> showPage(host.gearTitle(this), host.gearSections(this))); }

    void dismiss() {
        if (dialog != null) {
            // A RuntimeException from dismiss is ignored, so reopen still goes on to build a new
            // dialog.
            try { dialog.dismiss(); } catch (RuntimeException ignored) { }
        }
    }

    /**
     * A fresh instance runs the locale lookup again and rebuilds every section from the current
     * preferences.
     */
    void reopen() { dismiss(); new GearSettings(host).show(); }

    private void showPage(String title, List<Section> sections) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 24, 48, 0);
        for (Section s : sections) s.build(this, box);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(box);
        // Save runs save with the same section list that was built; Cancel has no listener and
        // only closes the dialog.
        AlertDialog d = new AlertDialog.Builder(a).setTitle(title).setView(scroll)
            .setPositiveButton(s("gear_save"), (x, w) -> save(sections))
            .setNegativeButton(s("gear_cancel"), null)
            .create();
        dialog = d;
        d.show();
    }

    // 所有页面一起写进游戏与手柄两份偏好，再让手柄重读、各页做保存后的动作。
    private void save(List<Section> sections) {
        SharedPreferences.Editor ge = gamePrefs().edit();
        SharedPreferences.Editor pe = padPrefs().edit();
        for (Section s : sections) s.save(this, ge, pe);
        // Both editors are applied before reloadPad; apply updates the in-memory preferences at
        // once, so the pad reloads the new values, and after steps run last.
        ge.apply();
        pe.apply();
        reloadPad();
        for (Section s : sections) s.after(this);
    }

    // 子页面：在父页上画成一个按钮，点开是只含这些 Section 的新对话框。
    static Section page(String title, Section... sections) {
        List<Section> list = Arrays.asList(sections);
        return new Section() {
            @Override public void build(GearSettings g, LinearLayout box) {
                // The parent page shows only this button; the child sections are not built until
                // it is clicked.
                Button b = g.button(box, title + "\u2026");
                // The sub dialog belongs to a new GearSettings, so its Save handles these sections
                // alone; this Section keeps the default save and after, so the parent's Save does
                // not reach them.
                b.setOnClickListener(v -> new GearSettings(g.host).showPage(title, list));
            }

            // env is forwarded, so applyEnv also reaches sections nested inside pages.
            @Override public void env(GearSettings g) throws ErrnoException {
                for (Section s : list) s.env(g);
            }
        };
    }

    // 不打开对话框，只让每个页面把自己的设置写进环境；单页出错不影响其余。
    static void applyEnv(GearHost h) {
        GearSettings g = new GearSettings(h);
        List<Section> all = new ArrayList<>(h.gearSections(g));
        for (Section s : all) {
            // Each env is isolated: an ErrnoException or RuntimeException is logged with the
            // section's class name, and the loop goes on.
            try {
                s.env(g);
            } catch (ErrnoException | RuntimeException e) {
                Log.e("dm", "gear settings env (" + s.getClass().getSimpleName() + "): " + e);
            }
        }
    }

    /**
     * Only build is required; save, after and env default to doing nothing.
     */
    interface Section {
        default void save(GearSettings g, SharedPreferences.Editor game, SharedPreferences.Editor pad) { }

        default void after(GearSettings g) { }

        default void env(GearSettings g) throws ErrnoException { }

        void build(GearSettings g, LinearLayout box);
    }
}
