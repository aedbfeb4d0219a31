/*
 * A pause menu overlay that the activity feeds with back, key and motion events: opening it holds
 * the game and releases any pad buttons, and closing it releases the game. Its rows are rebuilt on
 * each open from what Host and Pad can serve, and a pick is mapped back through ids to an action
 * on the host or pad. Quit, save import and the on-screen pad sheet run in dialogs. The open and
 * dialog flags together decide when the hold ends: whichever of the menu or a dialog goes away
 * last releases the game. Time stamps keep back presses and stick steps from repeating too fast.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pause menu shared by every engine.
 *
 * Engines reach it through {@link Host} and {@link Pad}; rows that an engine
 * cannot serve are left out of the menu.
 */
final class FrontMenu implements PauseMenu.Listener {

    /** Row ids. */
    static final int
            R_RESUME = 0,
            R_SETTINGS = 1,
            R_PAD = 2,
            R_EDIT = 3,
            R_MODE = 4,
            R_EXPORT = 5,
            R_IMPORT = 6,
            R_QUIT = 7,
            R_UPDATES = 8;

    /** Port rows are numbered from here: row R_PORT + i calls
     *  {@link Host#portRow} with i.  High enough not to meet a row id above. */
    static final int R_PORT = 100;

    /** What {@link Host#modeKind} reports: no mode row, the Switch
     *  docked/handheld mode, or a light/full quality mode. */
    static final int
            MODE_NONE = 0,
            MODE_OPMODE = 1,
            MODE_LIGHT = 2;

    /** What the host does for us. */
    interface Host {
        /** Whether the game runs, so that the menu may open. */
        boolean ready();

        /** Holds (true) or releases (false) the game. */
        void hold(boolean on);

        /** Save export and import, or null when there is none; the rows are hidden then. */
        Saves saves();

        /** Opens the engine's own settings. */
        void gameSettings();

        /** The game's name for the menu header. */
        String gameName();

        /**
         * Called after the menu closes and after every dialog is dismissed.
         */
        void immersive();

        /** Labels of the engine's own rows, or null for none.  Read on every
         *  rebuild, so a label may change. */
        default String[] portRows() { return null; }

        /** Port row i was picked. */
        default void portRow(int i) { }

        /** Colour of port row i; zero leaves the default. */
        default int portRowColor(int i) { return 0; }

        /** Quit the game. */
        void quit();

        /** One of the MODE_ constants; MODE_NONE hides the mode row. */
        int modeKind();

        /**
         * The current mode: read for the mode row's label, and inverted when that row is picked.
         */
        boolean docked();

        /** Whether the switch was accepted. */
        boolean setDocked(boolean docked);

        /** Whether the update check row shows. */
        default boolean updates() { return false; }

        /**
         * Run when the update row is picked; the menu stays open.
         */
        default void checkUpdates() {}
    }

    /** Exports and imports of the game's save. */
    interface Saves {
        /** The exports, each as tab-separated fields: name, file count, size in bytes. */
        String[] list();

        /** The folder where the exports live. */
        String where();

        /** Exports the current save; returns its name, or an error prefixed with "!". */
        String export();

        /** Prepares the import; returns an error, or null.  The game has to be quit afterwards. */
        String requestImport(String name);
    }

    /** What the menu wants from the on-screen gamepad. */
    interface Pad {
        View view();

        /**
         * edit() hides the menu before calling this, and onDone shows it again only if the menu is
         * still open by then.
         */
        void startEdit(Runnable onDone);

        /**
         * While true, key() and motion() keep input from the game, and back() ends the edit
         * instead of toggling the menu.
         */
        boolean editing();

        /**
         * back() passes false, so a back press cancels the edit.
         */
        void endEdit(boolean keep);

        /**
         * Called when the menu opens, so no pad button stays pressed while the game is held.
         */
        void releaseAll();

        /**
         * Called after each preference write in the pad sheet, so every change takes effect at
         * once.
         */
        void reloadSettings();

        /** Whose settings they are, for the SharedPreferences. */
        String prefsName();

        /** The preset layouts, in order. */
        String[] presets();

        /** Preference keys of the opacity and size sliders (null hides one). */
        String[] sliderKeys();

        /** Their defaults in %. */
        int[] sliderDefaults();

        /** Everything back to the default layout. */
        void resetLayout();
    }

    interface Owner {
        FrontMenu frontMenu();
    }

    /**
     * Held for dialogs, preferences and the UI thread.
     */
    private final Activity act;
    private final Host host;
    private final Pad pad;
    /**
     * The visible menu view; it is created here and never replaced.
     */
    private final PauseMenu menu;
    /**
     * Whether the menu counts as open; it can stay true while the menu is hidden for the editor.
     */
    private boolean open;
    /**
     * Set while one of our dialogs shows; close() then leaves the game held, and back and menu
     * keys are ignored.
     */
    private boolean dialog;
    /**
     * Uptime of the last back press, also stamped when a dialog is dismissed, so the press that
     * dismissed it cannot toggle the menu within 400 ms.
     */
    private long lastBack;
    /**
     * Uptime of the last stick or hat step through the rows, for the 180 ms step rate.
     */
    private long lastHat;
    /** Row ids in the order the menu shows them. */
    private int[] ids = new int[0];

    /**
     * pad may be null, which drops the pad and layout rows and makes edit() and padSettings() do
     * nothing.
     */
    FrontMenu(Activity act, Host host, Pad pad, FrameLayout parent) {
        this.act = act;
        this.host = host;
        this.pad = pad;
        menu = new PauseMenu(act, this);
        menu.setVisibility(View.GONE);
        // The menu fills the parent and starts hidden; open() shows it.
        parent.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    boolean isOpen() { return open; }

    /**
     * Picks the Russian or English text through Ui.t.
     */
    private String t(String ru, String en) { return Ui.t(act, ru, en); }

    private void rebuild() {
        /** A row shows only what would work if chosen: nothing merely greyed out. */
        String[] portRows = host.portRows();
        // Nine is the two leading rows plus the seven fixed ones, so all is exactly full before
        // filtering.
        int[] all = new int[9 + (portRows == null ? 0 : portRows.length)];
        int n = 0;
        // Resume and Settings always lead, then the port rows. For example, two port rows, no
        // saves, no pad, MODE_NONE and no updates give all = [0,1,100,101,2,3,4,5,6,8,7], and the
        // filter leaves [0,1,100,101,7].
        all[n++] = R_RESUME; all[n++] = R_SETTINGS;
        for (int i = 0; portRows != null && i < portRows.length; i++) all[n++] = R_PORT + i;
        /** The order below is the order of the rows. */
        for (int k : new int[]{R_PAD, R_EDIT, R_MODE, R_EXPORT, R_IMPORT,
                R_UPDATES, R_QUIT})
            all[n++] = k;
        // The host is asked on every rebuild, so a row can appear or vanish between openings.
        int[] use = new int[all.length];
        int j = 0;
        for (int k : all) {
            if (k == R_MODE && host.modeKind() == MODE_NONE) continue;
            if ((k == R_EXPORT || k == R_IMPORT) && host.saves() == null) continue;
            if ((k == R_PAD || k == R_EDIT) && pad == null) continue;
            if (k == R_UPDATES && !host.updates()) continue;
            use[j++] = k;
        }
        // ids is what onPick() maps a row index through, so it must match the labels handed to the
        // menu.
        ids = Arrays.copyOf(use, j);

        String[] labels = new String[ids.length];
        // Stays -1 only if R_QUIT is absent, and the filter never drops it.
        int quitAt = -1;
        int[] tint = null;
        for (int i = 0; i < ids.length; i++) {
            labels[i] = label(ids[i]);
            if (ids[i] == R_QUIT) quitAt = i;
            /** The host gives a port row's colour by port index. */
            if (ids[i] < R_PORT) continue;
            // Only port rows can be tinted, and tint is allocated only when one has a nonzero
            // colour, so setColors() is skipped otherwise.
            int c = host.portRowColor(ids[i] - R_PORT);
            if (c != 0) {
                if (tint == null) tint = new int[ids.length];
                tint[i] = c;
            }
        }
        // The header is the localised "Paused" plus the host's game name.
        menu.setRows(t("Пауза", "Paused"), host.gameName(), labels, quitAt);
        if (tint != null) menu.setColors(tint);
    }

    /**
     * Port labels are read again from the host; "?" covers a list that shrank since the last
     * rebuild.
     */
    private String label(int id) {
        if (id >= R_PORT) {
            String[] r = host.portRows();
            return r == null || id - R_PORT >= r.length ? "?" : r[id - R_PORT];
        }
        switch (id) {
            case R_RESUME: return t("Продолжить", "Resume");
            case R_SETTINGS: return t("Настройки игры…", "Game settings…");
            case R_PAD: return t("Экранный геймпад…", "On-screen gamepad…");
            case R_EDIT: return t("Изменить раскладку", "Edit the layout");
            case R_MODE: {
                boolean dock = host.docked();
                // MODE_LIGHT gets the quality wording; MODE_OPMODE, or any other value, gets the
                // Switch wording.
                if (host.modeKind() == MODE_LIGHT) return dock
                        ? t("Режим: док (полное качество)", "Mode: docked (full quality)")
                        : t("Режим: портативный (лёгкий)", "Mode: handheld (light)");
                return dock
                        ? t("Режим Switch: док (TV)", "Switch mode: docked (TV)")
                        : t("Режим Switch: портативный", "Switch mode: handheld");
            }
            case R_EXPORT: return t("Экспорт сохранения", "Export save");
            case R_IMPORT: return t("Импорт сохранения…", "Import save…");
            case R_UPDATES: return t("Проверить обновления", "Check for updates");
            default: return t("Выйти из игры", "Quit game");
        }
    }

    /**
     * Does nothing when already open or while the game is not ready. It rebuilds before showing,
     * so labels such as the mode reflect the current state.
     */
    void open() {
        if (open || !host.ready()) return;
        Log.i("dm", "[java] menu open");
        open = true;
        if (pad != null) pad.releaseAll();
        host.hold(true);
        rebuild();
        menu.open();
        menu.requestFocus();
    }

    /**
     * The hold stays if a dialog is up; that dialog's dismiss listener releases it, because open
     * is false by then.
     */
    void close() {
        if (!open) return;
        Log.i("dm", "[java] menu close");
        open = false;
        menu.setVisibility(View.GONE);
        if (!dialog) host.hold(false);
        host.immersive();
    }

    /**
     * The menu's own resume action simply closes.
     */
    @Override public void onResume() { close(); }

    /**
     * An index outside ids counts as Resume. Port rows go to the host and leave the menu open.
     */
    @Override public void onPick(int row) {
        int id = row >= 0 && row < ids.length ? ids[row] : R_RESUME;
        if (id >= R_PORT) {
            host.portRow(id - R_PORT);
            return;
        }
        switch (id) {
            case R_RESUME: close(); break;
            case R_SETTINGS: host.gameSettings(); break;
            case R_PAD: padSettings(); break;
            case R_EDIT: edit(); break;
            case R_MODE:
                // The request is the opposite of the current mode; the note says whether the host
                // accepted it, and rebuild() refreshes the row's label.
                boolean want = !host.docked();
                menu.setNote(host.setDocked(want)
                        ? t("Игра переключит режим, когда продолжите",
                        "The game switches when it goes on")
                        : t("Режим не переключился",
                        "The mode did not switch"));
                rebuild();
                break;
            // The export runs on its own thread and the note is set back on the UI thread. A
            // result starting with "!" is an error: "!no save yet" gets a translated text, and
            // other errors are shown without the "!".
            case R_EXPORT: {
                Saves s = host.saves();
                menu.setNote(t("Экспорт…", "Exporting…"));
                new Thread(() -> {
                    String r = s.export();
                    act.runOnUiThread(() -> menu.setNote(r.startsWith("!")
                            ? t("Не вышло: ", "Failed: ")
                                + (r.equals("!no save yet")
                                    ? t("сохранения ещё нет", "no save yet")
                                    : r.substring(1))
                            : t("Сохранено: saves/", "Saved: saves/") + r));
                }, "front-export").start();
                break;
            }
            case R_IMPORT: importSave(); break;
            case R_UPDATES: host.checkUpdates(); break;
            case R_QUIT: {
                // Going through dialog() keeps the game held until the question is answered or
                // dismissed.
                AlertDialog dlg = new AlertDialog.Builder(act)
                        .setMessage(t("Выйти из игры? Несохранённый прогресс пропадёт.",
                                "Quit the game? Unsaved progress is lost."))
                        .setPositiveButton(t("Выйти", "Quit"),
                                (d, x) -> host.quit())
                        .setNegativeButton(t("Отмена", "Cancel"), null)
                        .create();
                dialog(dlg);
                break;
            }
        }
    }

    /** Asks before running an action. */
    void confirm(String question, String action, Runnable onYes) {
        // A generic yes/cancel question; running it through dialog() keeps the game held while it
        // shows.
        dialog(new AlertDialog.Builder(act).setMessage(question)
                .setPositiveButton(action, (d, w) -> onYes.run())
                .setNegativeButton(t("Отмена", "Cancel"), null)
                .create());
    }

    /** Shows a dialog; the game stays held until it is dismissed. */
    private void dialog(AlertDialog dlg) {
        // Set before the dialog shows, so close() during it leaves the hold in place.
        dialog = true;
        // On dismiss the game is released only if the menu closed meanwhile; lastBack is stamped
        // so a back press arriving right after the dismiss is dropped.
        dlg.setOnDismissListener(d -> {
            dialog = false;
            lastBack = SystemClock.uptimeMillis();
            if (!open) host.hold(false);
            host.immersive();
            menu.invalidate();
        });
        dlg.show();
    }

    /**
     * Also reached from the pad sheet's edit button, which dismisses the sheet first.
     */
    void edit() {
        if (pad == null) return;
        menu.setVisibility(View.GONE);
        // If the menu was closed during the edit, it stays hidden when the editor finishes.
        pad.startEdit(() -> {
            if (open) {
                menu.setVisibility(View.VISIBLE);
                rebuild();
                menu.requestFocus();
            }
        });
    }

    /** Back cancels the editor, or closes or opens the menu. */
    void back() {
        // Presses under 400 ms apart are dropped. The stamp is taken before the dialog check, so
        // presses during a dialog also restart the window.
        long now = SystemClock.uptimeMillis();
        if (now - lastBack < 400) return;
        lastBack = now;
        if (dialog) return;
        Log.i("dm", "[java] back: " + (pad != null && pad.editing()
                ? "editor cancelled" : open ? "menu closed" : "menu opened"));
        // The editor takes precedence; otherwise back toggles the menu.
        if (pad != null && pad.editing()) pad.endEdit(false);
        else if (open) close();
        else open();
    }

    /** Whether the menu consumes the key. */
    boolean key(KeyEvent e) {
        int key = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Until the game runs, every key goes to the game, Back included.
        if (!host.ready()) return false;

        // Mode, Menu and, before Android 13, Back work as back()
        if (key == KeyEvent.KEYCODE_BUTTON_MODE
                || key == KeyEvent.KEYCODE_MENU
                || (key == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < 33)) {
            // Only the first down event acts; repeats and key-ups are still consumed, so the game
            // never sees them.
            if (down && e.getRepeatCount() == 0) back();
            return true;
        }
        // When the menu shows with no dialog, key downs first go to the menu for navigation; a key
        // it declines falls through to the rules below.
        if (open && !dialog && menu.getVisibility() == View.VISIBLE && down
                && menu.key(key)) return true;
        /** While the menu or the editor is up, the keys do not reach the game. */
        if (!open && (pad == null || !pad.editing())) return false;
        // volume and back pass through; eat everything else
        switch (key) {
            // From Android 13 on, Back is not handled above, so it reaches this switch and passes
            // through.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return true;
        }
    }

    /** Whether a motion belongs to us. */
    boolean motion(MotionEvent e) {
        // While the menu or the editor is up, every motion is consumed, even when it moves
        // nothing.
        if (!open && (pad == null || !pad.editing())) return false;
        if (open && !dialog && menu.getVisibility() == View.VISIBLE
                && (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && e.getAction() == MotionEvent.ACTION_MOVE) {
            float hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float stickY = e.getAxisValue(MotionEvent.AXIS_Y);
            long now = SystemClock.uptimeMillis();
            // The hat wins over the stick, and the stick needs a deeper push (0.7 against 0.5).
            // For example, hat 0 and stick -0.8 give v = -0.8, one step up.
            float v = Math.abs(hatY) > 0.5f ? hatY
                    : Math.abs(stickY) > 0.7f ? stickY : 0;
            // A held stick steps at most once per 180 ms, and only when a move event arrives.
            if (v != 0 && now - lastHat > 180) {
                lastHat = now;
                menu.key(v < 0 ? KeyEvent.KEYCODE_DPAD_UP
                        : KeyEvent.KEYCODE_DPAD_DOWN);
            }
        }
        return true;
    }

    /** Whether a real (not virtual) device reports a gamepad, joystick or D-pad source. */
    static boolean isController(InputDevice d, int src) {
        // Each mask is compared whole, because source constants share class bits, so a single bit
        // in common would match too widely.
        if (d == null || d.isVirtual()) return false;
        return (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (src & InputDevice.SOURCE_DPAD)
                == InputDevice.SOURCE_DPAD;
    }

    // import
    private void importSave() {
        // Only reached through the import row, which exists only when saves() is not null.
        Saves s = host.saves();
        String[] exports = s.list();
        if (exports.length == 0) {
            menu.setNote(t("Нет экспортов в ", "No exports in ") + s.where());
            return;
        }
        String[] items = new String[exports.length];
        for (int i = 0; i < exports.length; i++) {
            // An entry "slot\t12\t3145728" is shown as "slot  (12 files, 3.0 MB)", since 3145728 /
            // 1048576 = 3.0; entries with fewer than three fields show the name alone.
            String[] p = exports[i].split("\t");
            items[i] = p[0] + (p.length > 2
                    ? String.format(Locale.ROOT, "  (%s %s, %.1f MB)",
                    p[1], t("файл.", "files"), Long.parseLong(p[2]) / 1048576.0) : "");
        }
        dialog(new AlertDialog.Builder(act)
                .setTitle(t("Импорт сохранения", "Import a save"))
                .setItems(items, (d, which) -> {
                    // The name is split again from the raw entry, because items holds the
                    // decorated text.
                    String name = exports[which].split("\t")[0];
                    dialog(new AlertDialog.Builder(act)
                            .setMessage(t("Импортировать " + name
                                            + "?\nТекущее сохранение сначала "
                                            + "экспортируется (…-before-import), "
                                            + "игра закроется — запустите её снова.",
                                    "Import " + name + "?\nThe current save is "
                                            + "exported first (…-before-import), "
                                            + "then the game closes: start it again."))
                            .setPositiveButton(t("Импорт", "Import"), (d2, w2) -> {
                                // Runs on the UI thread. On success, the toast shows and the game
                                // quits 1.5 s later, giving the toast time to be seen.
                                String err = s.requestImport(name);
                                if (err != null) {
                                    menu.setNote(t("Не вышло: ", "Failed: ") + err);
                                } else {
                                    Toast.makeText(act,
                                            t("Игра закрывается для импорта — "
                                                    + "запустите её снова",
                                            "Closing for the import: start the game again"),
                                            Toast.LENGTH_LONG).show();
                                    menu.postDelayed(host::quit, 1500);
                                }
                            })
                            .setNegativeButton(t("Отмена", "Cancel"), null)
                            .create());
                })
                .setNegativeButton(t("Отмена", "Cancel"), null)
                .create());
    }

    // options for on-screen joypads
    private void padSettings() {
        // Each control writes its preference as soon as it changes and calls reloadSettings(), so
        // the sheet has no save step.
        if (pad == null) return;
        SharedPreferences cp = act.getSharedPreferences(pad.prefsName(), Context.MODE_PRIVATE);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(56, 16, 56, 16);

        Map<String, String> packs = PadTheme.packs(act.getAssets());
        List<String> keys = PadSkin.packKeys(act, packs);
        String[] skins = new String[keys.size()];
        int pick = 0;
        // When the stored skin is not among the packs, pick stays 0 and the first skin is shown.
        String cur = cp.getString("skin", padDefaultSkin());
        for (int i = 0; i < keys.size(); i++) {
            skins[i] = PadSkin.label(act, packs, keys.get(i));
            if (keys.get(i).equals(cur)) pick = i;
        }
        final TextView skinT = new TextView(act);
        skinT.setTextSize(17);
        skinT.setPadding(0, 16, 0, 8);
        skinT.setTextColor(PauseMenu.ACCENT);
        skinT.setText(t("Скин: ", "Skin: ") + skins[pick] + "  ▸");
        box.addView(skinT);
        // Held in an array so the click lambda can update the checked skin between pickers.
        final int[] skinPick = {pick};
        skinT.setOnClickListener(v -> {
            new AlertDialog.Builder(act)
                    .setTitle(t("Скин геймпада", "Gamepad skin"))
                    .setSingleChoiceItems(skins, skinPick[0], (d, w) -> {
                        skinPick[0] = w;
                        // Writes the key of the chosen skin, not its label.
                        cp.edit().putString("skin", keys.get(w)).apply();
                        pad.reloadSettings();
                        skinT.setText(t("Скин: ", "Skin: ") + skins[w] + "  ▸");
                        d.dismiss();
                    })
                    .show();
        });
        /** Credits the bundled skins. */
        String src = keys.size() - 1 + " " + t("скинов из nx2android "
                        + "(Themed Virtual Controllers, MIT)",
                "skins from nx2android (Themed Virtual Controllers, MIT)");
        note(box, src);

        // Two keys are expected: opacity (5 to 100 %) and size (60 to 160 %), with their defaults
        // at the same indexes.
        String[] sl = pad.sliderKeys();
        int[] def = pad.sliderDefaults();
        if (sl[0] != null) slider(box, cp,
                t("Прозрачность контролов", "Controls' opacity"),
                sl[0], 5, 100, def[0]);
        if (sl[1] != null) slider(box, cp,
                t("Размер контролов", "Controls' size"),
                sl[1], 60, 160, def[1]);

        /** The preset layouts, offered only when there is a choice. */
        String[] presets = pad.presets();
        // Radio ids are 6100 + i, and the listener clamps id - 6100 back into the presets.
        if (presets != null && presets.length > 1) {
            TextView h = new TextView(act);
            h.setText(t("Раскладка:", "Layout:"));
            h.setPadding(0, 16, 0, 0);
            box.addView(h);
            RadioGroup g = new RadioGroup(act);
            g.setOrientation(RadioGroup.VERTICAL);
            String was = cp.getString("preset", presets[0]);
            for (int i = 0; i < presets.length; i++) {
                RadioButton b = new RadioButton(act);
                b.setId(6100 + i);
                b.setText(presetLabel(presets[i]));
                g.addView(b);
                if (presets[i].equals(was)) g.check(6100 + i);
            }
            // When the stored preset is unknown, the first is checked. The listener is attached
            // afterwards, so building the sheet writes nothing.
            if (g.getCheckedRadioButtonId() == View.NO_ID) g.check(6100);
            g.setOnCheckedChangeListener((grp, id) -> {
                int i = Math.max(0, Math.min(presets.length - 1, id - 6100));
                cp.edit().putString("preset", presets[i]).apply();
                pad.reloadSettings();
            });
            box.addView(g);
        }
        // The camera option shows when a value was already stored or the pad is a DoomPadView, and
        // it defaults to on.
        if (cp.contains("look_on") || pad instanceof DoomPadView) {
            CheckBox lk = new CheckBox(act);
            lk.setText(t("Камера свайпом по свободному месту экрана",
                    "Turn the camera by swiping a free spot"));
            lk.setChecked(cp.getBoolean("look_on", true));
            lk.setOnCheckedChangeListener((c, on) -> {
                cp.edit().putBoolean("look_on", on).apply();
                pad.reloadSettings();
            });
            box.addView(lk);
        }
        /** The floating stick is offered only by a DoomPadView that says so. */
        if (pad instanceof DoomPadView
                && ((DoomPadView) pad).floatingOffered()) {
            CheckBox fl = new CheckBox(act);
            fl.setText(t("Плавающий стик движения: появляется под пальцем "
                            + "в левой части экрана",
                    "Floating move stick: appears under the finger on the left part of the screen"));
            // Without a stored value, the pad's own default decides the box.
            fl.setChecked(cp.getBoolean("float_stick",
                    ((DoomPadView) pad).floatingDefault()));
            fl.setOnCheckedChangeListener((c, on) -> {
                cp.edit().putBoolean("float_stick", on).apply();
                pad.reloadSettings();
            });
            box.addView(fl);
            // The zone slider is offered together with the floating stick, within DoomPadView's
            // limits.
            slider(box, cp, t("Зона плавающего стика (доля ширины экрана)",
                    "Floating stick zone (share of the screen width)"),
                    "float_zone", DoomPadView.FLOAT_ZONE_MIN, DoomPadView.FLOAT_ZONE_MAX,
                    DoomPadView.FLOAT_ZONE_DEFAULT);
        }
        CheckBox showPad = new CheckBox(act);
        showPad.setText(t("Показывать геймпад (кнопка меню видна всегда)",
                "Show the gamepad (the menu button always shows)"));
        // Defaults to shown.
        showPad.setChecked(cp.getBoolean("shown", true));
        showPad.setOnCheckedChangeListener((c, on) -> {
            cp.edit().putBoolean("shown", on).apply();
            pad.reloadSettings();
        });
        box.addView(showPad);

        // Its listener is set after dlg exists, because clicking it must dismiss the sheet.
        Button edit = new Button(act);
        edit.setText(t("Изменить раскладку…", "Edit the layout…"));
        box.addView(edit);

        Button reset = new Button(act);
        reset.setText(t("Сбросить раскладку", "Reset the layout"));
        box.addView(reset);
        // Resets the layout only; skin, sliders and checkboxes keep their stored values.
        reset.setOnClickListener(v -> {
            pad.resetLayout();
            Toast.makeText(act, t("Раскладка сброшена", "Layout reset"),
                    Toast.LENGTH_SHORT).show();
        });

        /** The menu language, kept in the "front" preferences. */
        TextView lab = new TextView(act);
        lab.setPadding(0, 24, 0, 0);
        lab.setText(t("Язык меню: ", "Menu language: "));
        box.addView(lab);
        // Ids are 6200 + i. A stored code matching none of the three leaves nothing checked.
        RadioGroup lg = new RadioGroup(act);
        lg.setOrientation(RadioGroup.HORIZONTAL);
        String[] lnames = {t("Как в системе", "System"), "Русский", "English"};
        String[] lcodes = {"", "ru", "en"};
        String lcur = act.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE)
                .getString("ui_lang", "");
        for (int i = 0; i < lnames.length; i++) {
            RadioButton b = new RadioButton(act);
            b.setId(6200 + i);
            b.setText(lnames[i]);
            lg.addView(b);
            if (lcodes[i].equals(lcur)) lg.check(6200 + i);
        }
        // After the write, rebuild() relabels the menu's rows, while this sheet keeps its current
        // texts.
        lg.setOnCheckedChangeListener((grp, id) -> {
            int i = Math.max(0, Math.min(lcodes.length - 1, id - 6200));
            act.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE).edit()
                    .putString("ui_lang", lcodes[i]).apply();
            rebuild();
        });
        box.addView(lg);

        /** The sheet scrolls on a small screen. */
        ScrollView sc = new ScrollView(act);
        sc.addView(box);
        // Done has no handler, so it only dismisses the sheet; the changes are already saved.
        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(t("Экранный геймпад", "On-screen gamepad"))
                .setView(sc)
                .setPositiveButton(t("Готово", "Done"), null)
                .create();
        // The sheet is dismissed first, so its dismiss listener clears the dialog flag before the
        // editor starts.
        edit.setOnClickListener(v -> {
            dlg.dismiss();
            edit();
        });
        dialog(dlg);
    }

    /**
     * Names other than the two known ones are shown as they are.
     */
    private String presetLabel(String name) {
        switch (name) {
            case "game":
                return t("Раскладка игры (как была)", "The game's own layout (as before)");
            case "switch":
                return t("Switch: два стика, раскладка nx2android",
                        "Switch: two sticks, nx2android's layout");
            default:
                return name;
        }
    }

    /**
     * A DoomPadView chooses its own default skin; any other pad uses "classic".
     */
    private String padDefaultSkin() {
        return pad instanceof DoomPadView
                ? ((DoomPadView) pad).defaultSkin() : "classic";
    }

    /**
     * A dimmed line of text below the previous control.
     */
    private void note(LinearLayout box, String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setAlpha(0.7f);
        box.addView(t);
    }

    private void slider(LinearLayout box, SharedPreferences cp,
                        String title, String key, int min, int max, int def) {
        /** First the title, then the bar, in a column. */
        int v = Math.max(min, Math.min(max, cp.getInt(key, def)));
        TextView t = new TextView(act);
        t.setText(title + ": " + v + "%");
        t.setPadding(0, 12, 0, 0);
        box.addView(t);
        SeekBar s = new SeekBar(act);
        s.setMax(max - min);
        s.setProgress(v - min);
        box.addView(s);
        // Attached after setProgress(), so building the slider does not write. From then on, every
        // step while dragging writes and reloads.
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean u) {
                t.setText(title + ": " + (min + p) + "%");
                cp.edit().putInt(key, min + p).apply();
                pad.reloadSettings();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });
    }
}
