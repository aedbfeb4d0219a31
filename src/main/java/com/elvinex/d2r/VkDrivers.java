package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Vulkan driver packages: choice, crash guard, checks, zip handling, download and import. */
final class VkDrivers {

    /** Default Turnip package name. */
    static final String DEFAULT_DRIVER = "turnip27";
    /** Packages for the Adreno 710/720/722 class and for Adreno 8xx, see {@link #gpuDefault()}. */
    static final String DRIVER_A710 = "turnip27-a710";
    static final String DRIVER_A8XX = "turnip27-a8xx";
    static final String MANIFEST_URL =
            "https://raw.githubusercontent.com/example-user/doom-port/main/drivers/manifest.json";
    static final String SOURCES_URL =
            "https://raw.githubusercontent.com/example-user/doom-port/main/drivers/sources.json";
    /** File inside a package folder that records where the package came from. */
    static final String ORIGIN = ".dm_origin";

    final GearHost host;
    /** Crash-guard strikes in a row (launches that ended before their first frame)
     *  after which the next start drops back to the system driver. */
    static final int GUARD_STRIKES = 2;

    private boolean guardDone;
    private boolean statusDone;
    private String notice;
    private long startedAt;
    private int watchErrors;
    private final float[] stats0 = new float[4];
    /** Runs once, on the first presented frames or when the watch stops waiting for them. */
    private Runnable onFirstFrames;
    private boolean firstFrameDone;
    /** Set once the Vulkan initialization failure has been handled, see {@link #initFailed}. */
    private boolean initFailHandled;

    VkDrivers(GearHost host) {
        this.host = host;
    }

    private Activity a() {
        return host.activity();
    }

    private String s(String ru, String en) {
        return Ui.t(a(), ru, en);
    }

    File dir() {
        return new File(a().getFilesDir(), "drivers");
    }

    private File guardFile() {
        return new File(a().getFilesDir(), "driver-trying");
    }

    private File fallbackFile() {
        return new File(a().getFilesDir(), "driver-fallback");
    }

    private SharedPreferences prefs() {
        return host.gamePrefs();
    }

    /** Runs before the engine loads: env for the native side, bundled, imported and downloaded packages. */
    void prepare() throws ErrnoException {
        // These variables are set before the engine loads, so the native side can find its
        // libraries and the package folder.
        Os.setenv("DM_NATIVE_LIB_DIR", a().getApplicationInfo().nativeLibraryDir, true);
        File d = dir();
        Os.setenv("DM_DRIVERS_DIR", d.getAbsolutePath(), true);
        // Order matters: bundled packages first, then imports, then downloads. Each later step
        // skips a name that already holds a library.
        extractBundled(d);
        File imp = host.driverImportDir();
        if (imp != null) importDrivers(imp, d);
        if (host.driverManifestUrl() != null) updateInBackground(d);
    }

    /**
     * Returns the driver to start with and sets DM_VK_DRIVER, or "" for the system
     * driver. A saved choice that cannot run here is reset, and the crash guard
     * drops back to the system driver after {@link #GUARD_STRIKES} launches in a row
     * that ended before their first frame.
     */
    String choose() throws ErrnoException {
        SharedPreferences p = prefs();
        String forced = host.forcedDriver();
        String drv = forced != null ? forced : p.getString("driver", defaultDriver());
        // Deleting the guard file here only drops old strikes. A forced driver still writes a
        // fresh guard file below.
        if (forced != null) guardFile().delete();   // a forced driver carries no strikes over
        // a failure recorded by the previous process (init-failed-restart) is shown once
        String failedBefore = readText(fallbackFile());
        if (failedBefore != null) {
            fallbackFile().delete();
            failedBefore = failedBefore.trim();
            if (!failedBefore.isEmpty()) notice = GearText.s(a(), "toast_driver_init_failed", label(failedBefore));
        }
        boolean turnipOk = turnipPossible();
        // An empty choice means the system driver and needs no check.
        String why = drv.isEmpty() ? null : problem(drv);
        if (why != null) {
            host.crumb("driver: saved choice " + drv + " cannot run here (" + why + "), this phone has "
                    + hardwareSummary() + ": the system driver is used and the choice reset");
            p.edit().putString("driver", "").apply();
            notice = s("Драйвер Vulkan " + label(drv) + " не подходит: " + reasonText(why)
                    + ". Используется системный драйвер.",
                    "Vulkan driver " + label(drv) + " cannot run here: " + reasonText(why)
                    + ". The system driver is used.");
            drv = "";
        }
        host.crumb("driver: " + (drv.isEmpty() ? "system" : drv) + " (saved "
                + (p.contains("driver") ? "\"" + p.getString("driver", "") + "\"" : "none, default " + defaultDriver())
                + "), turnip possible " + turnipOk + ", " + hardwareSummary());
        File g = guardFile();
        String left = readText(g);
        int strikes = 0;
        if (left != null) {
            String[] parts = left.split("\n");
            String name = parts[0].trim();
            try {
                // the strike count belongs to the package it was taken under
                strikes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
            } catch (NumberFormatException e) {
                strikes = 1;
            }
            // Strikes taken under a different package do not count toward this one.
            if (!name.equals(drv)) strikes = 0;
            Log.w("dm", "driver guard: last launch with " + name
                    + " ended before its first frame (" + strikes + " in a row)");
            if (strikes >= GUARD_STRIKES) {
                // too many strikes: back to the system driver
                p.edit().putString("driver", "").apply();
                drv = "";
                strikes = 0;
                notice = GearText.s(a(), "toast_driver_crashed", label(name));
            }
            g.delete();
        }
        // mark the launch: next time it means "game died in the native driver"
        if (!drv.isEmpty()) {
            try (OutputStream os = new FileOutputStream(g)) {
                // The file is written before the engine starts and deleted once frames appear. If
                // the file is still there at the next start, the launch died first.
                os.write((drv + "\n" + (strikes + 1) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("dm", "driver guard: " + e);
            }
        }
        if (!drv.isEmpty()) Os.setenv("DM_VK_DRIVER", drv, true);
        else Os.unsetenv("DM_VK_DRIVER");
        return drv;
    }

    /** The default driver for this phone, decided by the host. */
    String defaultDriver() {
        return host.defaultDriver(this);
    }

    /**
     * The game's loop is running; v is the view the status checks are posted on.
     * The crash guard is cleared on the first presented frames, or after 20 s in
     * ports that report no frame stats.
     */
    void gameStarted(View v) {
        gameStarted(v, null);
    }

    /** onFirstFrames runs once, on the first presented frames or when the watch stops waiting. */
    void gameStarted(View v, Runnable onFirstFrames) {
        // A notice stored by choose() is shown once, when the game loop starts.
        if (notice != null) {
            fallbackNotice(notice);
            notice = null;
        }
        this.onFirstFrames = onFirstFrames;
        startedAt = SystemClock.uptimeMillis();
        // The first check runs after 1 s. watch() keeps waiting while the host reports the game as
        // not started.
        if (v != null) v.postDelayed(() -> watch(v), 1000);
    }

    private void watch(View v) {
        // Polling stops for good once the activity is destroyed.
        if (a().isDestroyed()) return;
        if (!host.started()) {
            v.postDelayed(() -> watch(v), 1000);
            return;
        }
        try {
            watchTick(v);
        } catch (Throwable t) {
            // retry a few times, then give up and clear the guard
            host.crumb("driver watch: " + t);
            // watchErrors is never reset, so three failed ticks in total end the watch.
            if (++watchErrors < 3) v.postDelayed(() -> watch(v), 1000);
            else {
                // Giving up counts as a good launch. The guard is cleared, so the package takes no
                // strike.
                guardDone = statusDone = true;
                guardFile().delete();
                if (!firstFrameDone) { firstFrameDone = true; firstFrames(); }
            }
        }
    }

    private void watchTick(View v) {
        String[] st = status();
        // This is checked on every tick, not only the first one with a status, because the native
        // side may report an init failure later.
        if (!initFailHandled && st != null && st[2].startsWith("init-failed")) initFailed(st);
        if (!statusDone && st != null) {
            statusDone = true;
            host.crumb("Vulkan driver status: requested \"" + st[0] + "\" active " + st[1]
                    + " reason " + st[2] + (st.length > 3 ? " " + st[3] : ""));
            // The driver was requested but the active one is "system", so the native side already
            // fell back. The guard is cleared, so a later crash does not count as a strike against
            // the requested package.
            if (!st[0].isEmpty() && "system".equals(st[1])) {
                // the fallback happened; a later death is not the requested driver's
                Log.w("dm", "driver " + st[0] + " did not start (" + st[2] + "): system driver");
                fallbackNotice(GearText.s(a(), "toast_driver_fallback", label(st[0]), reasonText(st[2])));
                guardFile().delete();
                guardDone = true;
            }
        }
        if (!guardDone || !firstFrameDone) {
            float[] stats = host.frameStats();
            boolean none = stats == null;
            if (none) {
                // stats0 is a reused buffer. Only slot 0 is zeroed, and slot 1 is read only when
                // slot 0 is above zero.
                stats = stats0;   // no stats: read as zero frames
                stats[0] = 0;
            }
            if (stats[0] > 0 && !guardDone) {
                guardFile().delete();
                guardDone = true;
                Log.i("dm", "driver guard: first frames presented, guard cleared");
            }
            if (stats[0] > 0 && !firstFrameDone) {
                firstFrameDone = true;
                host.crumb(String.format(Locale.ROOT,
                        "first frames presented %.1f s after the game started (%.0f fps, frame %.1f ms)",
                        (SystemClock.uptimeMillis() - startedAt) / 1000.0, stats[0], stats[1]));
                firstFrames();
            }
            // The 20 s limit applies only while the port gives no frame stats at all. With stats,
            // the watch keeps waiting for a frame.
            if (none && SystemClock.uptimeMillis() - startedAt > 20000) {
                if (!guardDone) {
                    guardFile().delete();
                    guardDone = true;
                    Log.i("dm", "driver guard: no frame stats in this port, cleared after 20 s");
                }
                if (!firstFrameDone) { firstFrameDone = true; firstFrames(); }
                // No status has arrived yet and no frame stats exist either, so the watch stops
                // waiting for a status.
                if (st == null) statusDone = true;
            }
        }
        // Polling stops once all three jobs are done. Otherwise it rechecks every second.
        if (guardDone && statusDone && firstFrameDone) return;
        v.postDelayed(() -> watch(v), 1000);
    }

    /** Shows a driver notice in a dialog, or as a toast when no dialog can be shown. */
    private void fallbackNotice(String msg) {
        host.crumb("driver notice: " + msg);
        try {
            new AlertDialog.Builder(a())
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, (d, w) -> host.immersive())
                    .setOnCancelListener(d -> host.immersive())
                    .show();
        } catch (Throwable t) {
            host.crumb("driver notice: no dialog (" + t + "), toast");
            Toast.makeText(a(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a Vulkan initialization failure in the status, if any, and tells
     * whether the app must restart for the fallback (not under a forced driver).
     */
    boolean graphicsFailed() {
        String[] st = status();
        if (st == null || !st[2].startsWith("init-failed")) return false;
        initFailed(st);
        // A restart is asked for only for "init-failed-restart", and never under a forced driver.
        // The other failures fall back within this process.
        return "init-failed-restart".equals(st[2]) && host.forcedDriver() == null;
    }

    private void initFailed(String[] st) {
        if (initFailHandled) return;
        initFailHandled = true;
        statusDone = true;
        String drv = st[0], how = st[2], err = st.length > 3 ? st[3] : "";
        SharedPreferences p = prefs();
        // The saved choice is reset only if it still names the failed driver. commit() writes
        // synchronously, so a restart that follows reads the reset value.
        boolean reset = !drv.isEmpty() && drv.equals(p.getString("driver", defaultDriver()));
        if (reset) p.edit().putString("driver", "").commit();
        guardFile().delete();
        guardDone = true;
        host.crumb("driver: " + drv + " failed to start (Vulkan initialization, " + err
                + "), fell back to system driver "
                + ("init-failed".equals(how) ? "in this process"
                : "init-failed-all".equals(how) ? "in this process, but the system driver failed too (start error)"
                : "by restarting the app (no retry in this process: the engine had started)")
                + (reset ? "; the saved choice is now the system driver"
                        : "; the saved choice (" + p.getString("driver", "") + ") was changed meanwhile, left as is"));
        Log.w("dm", "driver " + drv + " failed to start (" + how + "): system driver");
        if ("init-failed".equals(how)) {
            fallbackNotice(GearText.s(a(), "toast_driver_init_failed", label(drv)));
        } else if ("init-failed-restart".equals(how)) {
            // the restarted process shows the notice, see choose()
            try (OutputStream os = new FileOutputStream(fallbackFile())) {
                // Only the package name is written. choose() in the next process reads it, deletes
                // the file and shows the notice once.
                os.write(drv.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("dm", "driver fallback note: " + e);
            }
        }
    }

    /** Runs the first-frames hook exactly once, whichever of its reasons fired. */
    private void firstFrames() {
        // The hook is cleared before it runs, so a second call from another path does nothing.
        Runnable r = onFirstFrames;
        onFirstFrames = null;
        if (r != null) r.run();
    }

    /** Native driver status fields (requested, active, reason[, error]), or null when
     * the library is not loaded or the answer is unusable. */
    String[] status() {
        if (!host.libraryLoaded()) return null;
        String raw;
        // Any failure of the native call reads as no status.
        try { raw = host.driverStatus(); } catch (Throwable t) { return null; }
        // The -1 limit keeps trailing empty fields. For example, "turnip27\tsystem\t" gives three
        // fields with an empty reason. Fewer than three fields yields null.
        String[] f = raw == null ? new String[0] : raw.split("\t", -1);
        return f.length >= 3 ? f : null;
    }

    /** Driver package for this phone's GPU, or "" for the system driver. */
    String gpuDefault() {
        if (!turnipPossible()) return "";
        File d = dir();
        int model = adrenoModel(gpuModel());
        // 0 means gpu_model was empty or unreadable. In that case the SoC names decide, and only
        // DEFAULT_DRIVER is offered.
        if (model == 0) {
            return qualcommSoc() ? pkgIfPresent(d, DEFAULT_DRIVER) : "";
        }
        // This also covers -1, a model text without an Adreno number.
        if (model < 600) return "";   // no turnip below Adreno 6xx
        // a manifest entry whose "auto" pattern matches gpu_model wins
        String adapted = autoDriverForGpu(d);
        if (adapted != null) return adapted;
        if (model == 710 || model == 720 || model == 722) return pkgIfPresent(d, DRIVER_A710);
        if (model >= 800 && model < 900) return pkgIfPresent(d, DRIVER_A8XX);
        return pkgIfPresent(d, DEFAULT_DRIVER);
    }

    private static String pkgIfPresent(File dir, String name) {
        return hasDriverLib(new File(dir, name)) ? name : "";
    }

    /** Installed package whose manifest "auto" pattern matches gpu_model, or null. */
    private static String autoDriverForGpu(File d) {
        String model = gpuModel();
        if (model.isEmpty()) return null;
        try {
            JSONArray pkgs = new JSONObject(readSmall(new File(d, "manifest.json")))
                    .getJSONArray("packages");
            for (int i = 0; i < pkgs.length(); i++) {
                JSONObject m = pkgs.getJSONObject(i);
                String auto = m.optString("auto", "");
                String fname = m.getString("name");
                if (!auto.isEmpty()
                        && Pattern.compile(auto).matcher(model).find()
                        && hasDriverLib(new File(d, fname))) return fname;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Adreno generation number ("Adreno (TM) 642" -> 642): 0 for an empty model,
     * -1 when the text names no Adreno or no digits follow the word.
     */
    static int adrenoModel(String model) {
        if (model == null || model.isEmpty()) return 0;
        String m = model.toLowerCase(Locale.ROOT);
        int k = m.indexOf("adreno");
        if (k < 0) return -1;
        int i = k + 6;
        while (i < m.length() && !Character.isDigit(m.charAt(i)) && i < k + 12) i++;
        int n = 0, len = 0;
        while (i < m.length() && Character.isDigit(m.charAt(i)) && len < 4) {
            n = n * 10 + (m.charAt(i++) - '0');
            len++;
        }
        return len > 0 ? n : -1;
    }

    /** The kernel's /sys/class/kgsl/kgsl-3d0/gpu_model, or "" when it cannot be read. */
    static String gpuModel() {
        try (BufferedReader r = new BufferedReader(new FileReader("/sys/class/kgsl/kgsl-3d0/gpu_model"))) {
            String l = r.readLine();
            return l == null ? "" : l.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Can turnip run here: a KGSL GPU and an Adreno 6xx+ model, or an unknown model on a Qualcomm SoC. */
    static boolean turnipPossible() {
        if (!kgsl()) return false;
        int model = adrenoModel(gpuModel());
        if (model == 0) return qualcommSoc();
        return model >= 600;
    }

    /** The Qualcomm KGSL GPU node exists. */
    static boolean kgsl() {
        return new File("/dev/kgsl-3d0").exists() || new File("/sys/class/kgsl/kgsl-3d0").exists();
    }

    /** The ARM Mali node /dev/mali0 exists. */
    static boolean mali() {
        return new File("/dev/mali0").exists();
    }

    /** The PowerVR services node /dev/pvrsrvkm exists. */
    static boolean powervr() {
        return new File("/dev/pvrsrvkm").exists();
    }

    /** The SoC manufacturer or hardware name says Qualcomm. */
    static boolean qualcommSoc() {
        String soc = (android.os.Build.SOC_MANUFACTURER + " " + android.os.Build.HARDWARE)
                .toLowerCase(Locale.ROOT);
        return soc.contains("qti") || soc.contains("qualcomm") || soc.contains("qcom");
    }

    /** Hardware line for the log. */
    static String hardwareSummary() {
        String model = gpuModel();
        return "gpu_model=" + (model.isEmpty() ? "-" : model)
                + " kgsl=" + kgsl() + " mali=" + mali()
                + " SoC=" + android.os.Build.SOC_MANUFACTURER + " " + android.os.Build.SOC_MODEL;
    }

    /** Android version ("14") from the API level (34); "12L" for 32, "API n" below 28. */
    static String androidName(int apiLevel) {
        // Examples: 34 -> "14", 33 -> "13", 32 -> "12L", 31 -> "12", 28 -> "9", 27 -> "API 27".
        int major = apiLevel >= 33 ? apiLevel - 20 : apiLevel == 32 ? 12 : apiLevel < 28 ? apiLevel : apiLevel - 19;
        return apiLevel == 32 ? "12L" : apiLevel < 28 ? "API " + apiLevel : String.valueOf(major);
    }

    /** This phone's GPU family word; a phone with none of the known GPU nodes counts as xclipse. */
    static String phoneFamily() {
        return kgsl() ? "adreno" : mali() ? "mali" : powervr() ? "powervr" : "xclipse";
    }

    /** Vendor family word ("mali", "xclipse", "powervr", "adreno") read off a text, or "". */
    static String familyWord(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        if (s.contains("panvk") || s.contains("panfrost") || s.contains("mali")) return "mali";
        if (s.contains("radv") || s.contains("radeon") || s.contains("xclipse")) return "xclipse";
        if (s.contains("powervr") || s.contains("imagination") || s.contains("mesa-pvr")) return "powervr";
        if (s.contains("turnip") || s.contains("freedreno") || s.contains("adreno")) return "adreno";
        return "";
    }

    /** Family a package targets: its name first, then meta.json's name, description and libraryName. */
    static String familyOf(String name, JSONObject meta) {
        String family = familyWord(name);
        if (family.isEmpty() && meta != null) {
            family = familyWord(meta.optString("name", ""));
            if (family.isEmpty()) family = familyWord(meta.optString("description", ""));
            if (family.isEmpty()) family = familyWord(meta.optString("libraryName", ""));
        }
        return family;
    }

    /** Does a package of this family run on this phone; an unknown family does. */
    static boolean familyFits(String f) {
        switch (f) {
            case "adreno":  return turnipPossible();
            case "mali":    return mali();
            // This family has no node of its own: it fits exactly when none of the other three GPU
            // nodes exists.
            case "xclipse": return !kgsl() && !mali() && !powervr();
            case "powervr": return powervr();
            default:        return true;
        }
    }

    /**
     * Why a package cannot run on this phone judged by its name and meta.json
     * (GPU family, glibc build, minimum API level), or null.
     */
    static String packageProblem(String name, JSONObject meta) {
        String family = familyOf(name, meta);
        // An unknown family "" always fits, so "no-" always carries a family word.
        if (!familyFits(family)) return "no-" + family;
        if (meta != null && meta.optString("abi", "").toLowerCase(Locale.ROOT).contains("glibc")) {
            return "glibc-build";
        }
        int minApi = meta != null ? meta.optInt("minApi", 0) : 0;
        if (minApi > android.os.Build.VERSION.SDK_INT) return "min-api " + minApi;
        return null;
    }

    JSONObject meta(String name) {
        try {
            return new JSONObject(readSmall(new File(new File(dir(), name), "meta.json")));
        } catch (Exception e) {
            return null;
        }
    }

    String family(String name) {
        return familyOf(name, meta(name));
    }

    /**
     * Why an installed package cannot run on this phone, or null: the checks of
     * {@link #packageProblem} plus the library's DT_NEEDED entries (glibc libraries,
     * versioned libraries missing from the package).
     */
    String problem(String name) {
        JSONObject m = meta(name);
        String why = packageProblem(name, m);
        if (why != null) return why;
        File lib = driverLib(new File(dir(), name), m);
        if (lib != null) {
            for (String needed : elfNeeded(lib)) {
                if (needed.equals("libc.so.6") || needed.equals("libm.so.6")
                        || needed.equals("libpthread.so.0") || needed.equals("libdl.so.2")
                        || needed.contains("ld-linux")) return "glibc-build";
                // A versioned name such as libfoo.so.1 must ship inside the package. Unversioned
                // names like libvulkan.so are left to the system.
                if (needed.matches(".*\\.so\\.[0-9].*")
                        && !new File(dir(), name + "/" + needed).exists()) return "missing-lib " + needed;
            }
        }
        return null;
    }

    /** Human-readable reason for the notices and the settings line. */
    String reasonText(String r) {
        if (r == null || r.isEmpty()) return "";
        switch (r) {
            case "no-adreno": return s("он только для Adreno 6xx+ (Snapdragon)",
                    "it is for Adreno 6xx+ (Snapdragon) GPUs only");
            case "no-mali": return s("он только для Mali",
                    "it is for Mali GPUs only");
            case "no-xclipse": return s("он только для Samsung Xclipse",
                    "it is for Samsung Xclipse GPUs only");
            case "no-powervr": return s("он только для PowerVR",
                    "it is for PowerVR GPUs only");
            case "glibc-build": return s("это сборка для Linux/glibc (эмуляторы вроде Winlator glibc), нужен Android-пакет этого драйвера (например …-adrenotools.zip)",
                    "this is a Linux glibc build (for Winlator-style glibc containers); use the Android package of this driver (e.g. …-adrenotools.zip)");
            case "not-taken-over": return s("драйвер не загрузился, вместо него работал системный (подробности в логе)",
                    "the driver did not load and the system driver ran instead (details in the log)");
            case "no-gpu": return s("драйвер не видит GPU этого телефона",
                    "the driver sees no GPU on this phone");
            case "no-library": return s("в пакете нет библиотеки драйвера",
                    "the package has no driver library");
            case "load-failed": return s("драйвер не открылся", "the driver could not be opened");
            case "init-failed": case "init-failed-all": case "init-failed-restart": return s(
                    "с ним не запустилась графика игры (ошибка инициализации Vulkan)",
                    "the game's graphics did not start with it (Vulkan initialization failed)");
        }
        if (r.startsWith("missing-lib"))
            return s("в пакете не хватает библиотеки", "the package lacks a library") + r.substring("missing-lib".length());
        if (r.startsWith("min-api")) {
            // shown as Android versions, not API levels
            int need;
            // For example, "min-api 31" reads as Android 12. An unparsable number becomes 0 and is
            // shown as "API 0".
            try { need = Integer.parseInt(r.substring("min-api".length()).trim()); }
            catch (NumberFormatException e) { need = 0; }
            String want = androidName(need), have = androidName(android.os.Build.VERSION.SDK_INT);
            return s("нужен Android " + want + " или новее, а здесь Android " + have,
                    "it needs Android " + want + " or newer, this phone has Android " + have);
        }
        // An unknown reason code is shown as is.
        return r;
    }

    /** Names of the installed packages (folders holding a .so), sorted. */
    String[] packages() {
        File[] all = dir().listFiles();
        ArrayList<String> out = new ArrayList<>();
        if (all != null) for (File d : all) {
            // Hidden folders and ".tmp" staging folders are not packages.
            File[] fs = d.isDirectory() && !d.getName().startsWith(".") && !d.getName().endsWith(".tmp")
                    ? d.listFiles() : null;
            if (fs == null) continue;
            for (File f : fs) if (f.getName().endsWith(".so")) { out.add(d.getName()); break; }
        }
        Collections.sort(out);
        return out.toArray(new String[0]);
    }

    /** meta.json name "X" -> "X (package)"; the bare package name without one. */
    String label(String name) {
        File mf = new File(new File(dir(), name), "meta.json");
        try (FileInputStream in = new FileInputStream(mf)) {
            // At most 64 KiB is read. A longer meta.json fails to parse, and the bare name is
            // used.
            byte[] b = new byte[(int) Math.min(mf.length(), 65536)];
            int n = in.read(b);
            String nm = new JSONObject(new String(b, 0, Math.max(n, 0), "UTF-8")).optString("name", "");
            if (!nm.isEmpty()) return nm + " (" + name + ")";
        } catch (Exception ignored) {
        }
        return name;
    }

    /** The driver's own Vulkan library inside an extracted package. */
    static File driverLib(File d, JSONObject meta) {
        String lib = meta != null ? meta.optString("libraryName", "") : "";
        // A libraryName containing "/" is ignored, which keeps the lookup inside the package
        // folder.
        if (!lib.isEmpty() && !lib.contains("/")) {
            File f = new File(d, lib);
            if (f.isFile()) return f;
        }
        File[] fs = d.listFiles();
        File best = null;
        if (fs != null) for (File f : fs) {
            if (!f.getName().endsWith(".so")) continue;
            // A name containing "vulkan" beats any other .so. Otherwise the first .so listed is
            // used, and listing order is up to the file system.
            if (best == null || f.getName().contains("vulkan") && !best.getName().contains("vulkan")) {
                best = f;
            }
        }
        return best;
    }

    /** DT_NEEDED entries of an ELF64 little-endian object; empty on anything it cannot read. */
    static List<String> elfNeeded(File f) {
        ArrayList<String> out = new ArrayList<>();
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] eh = new byte[64];
            r.readFully(eh);
            // This checks the ELF magic and EI_CLASS 2 (64-bit). The byte order is then read as
            // little-endian.
            if (eh[0] != 0x7f || eh[1] != 'E' || eh[2] != 'L' || eh[3] != 'F' || eh[4] != 2) return out;
            ByteBuffer eb = ByteBuffer.wrap(eh).order(ByteOrder.LITTLE_ENDIAN);
            // ELF64 header fields: e_phoff is at byte 32, e_phentsize at 54 and e_phnum at 56.
            // Both sizes are unsigned 16-bit values, hence the mask.
            long phoff = eb.getLong(32);
            int phentsz = eb.getShort(54) & 0xffff, phnum = eb.getShort(56) & 0xffff;
            // Any header size other than 56 rejects the file. Allowing at most 64 headers bounds
            // the read to 3584 bytes.
            if (phentsz != 56 || phnum == 0 || phnum > 64) return out;
            byte[] ph = new byte[phentsz * phnum];
            r.seek(phoff);
            r.readFully(ph);
            ByteBuffer pb = ByteBuffer.wrap(ph).order(ByteOrder.LITTLE_ENDIAN);
            long dynOff = -1, dynSz = 0;
            for (int i = 0; i < phnum; i++) {
                // ELF64 program headers are 56 bytes each. Type 2 is PT_DYNAMIC: p_offset is at +8
                // and p_filesz is at +32. If several such headers exist, the last one wins.
                if (pb.getInt(i * 56) == 2) { dynOff = pb.getLong(i * 56 + 8); dynSz = pb.getLong(i * 56 + 32); }
            }
            if (dynOff < 0) return out;
            // The dynamic table read is capped at 8 KiB, which is 512 entries.
            byte[] db = new byte[(int) Math.min(dynSz, 8192)];
            r.seek(dynOff);
            r.readFully(db);
            ByteBuffer dbb = ByteBuffer.wrap(db).order(ByteOrder.LITTLE_ENDIAN);
            long strtab = 0, strsz = 0;
            ArrayList<Long> need = new ArrayList<>();
            for (int i = 0; i + 16 <= db.length; i += 16) {
                long tag = dbb.getLong(i), val = dbb.getLong(i + 8);
                // Dynamic entries are 16-byte tag/value pairs, and tag 0 (DT_NULL) ends the table.
                // Tag 5 is DT_STRTAB, 10 is DT_STRSZ and 1 is DT_NEEDED; the value of a DT_NEEDED
                // entry is an offset into the string table.
                if (tag == 0) break;
                if (tag == 5) strtab = val;
                else if (tag == 10) strsz = val;
                else if (tag == 1) need.add(val);
            }
            long strOff = -1;
            for (int i = 0; i < phnum; i++) {
                int b = i * 56;
                if (pb.getInt(b) == 1) {
                    long off = pb.getLong(b + 8), va = pb.getLong(b + 16), fsz = pb.getLong(b + 32);
                    // DT_STRTAB holds a virtual address, not a file offset. It is mapped through
                    // the PT_LOAD (type 1) segment that contains it: file offset = strtab -
                    // p_vaddr + p_offset. For example, strtab 0x2400 in a segment with p_vaddr
                    // 0x2000 and p_offset 0x1000 gives file offset 0x1400.
                    if (strtab >= va && strtab < va + fsz) strOff = strtab - va + off;
                }
            }
            if (strOff < 0) return out;
            for (long nm : need) {
                // Offsets outside the string table are skipped. Each name stops at its NUL
                // terminator or at 128 characters.
                if (nm >= strsz) continue;
                r.seek(strOff + nm);
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = r.read()) > 0 && sb.length() < 128) sb.append((char) c);
                out.add(sb.toString());
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static boolean hasDriverLib(File dir) {
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".so")) return true;
        return false;
    }

    /** The file's text, or null when it is absent or cannot be read. */
    static String readText(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    static String readSmall(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return readStream(in);
        }
    }

    static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int k;
        while ((k = in.read(buf)) > 0) b.write(buf, 0, k);
        return b.toString("UTF-8");
    }

    static long treeSize(File f) {
        // A missing file has length 0, so it adds nothing.
        if (!f.isDirectory()) return f.length();
        long s = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) s += treeSize(c);
        return s;
    }

    // =========================================================================
    // Extraction, origin tracking, update and import.
    // =========================================================================

    /** One line: kind and detail, e.g. "bundled\t<build stamp>" or "download\tmanifest". */
    static void writeOrigin(File dir, String kind, String detail) {
        try (OutputStream os = new FileOutputStream(new File(dir, ORIGIN))) {
            // Newlines in the detail are replaced, so the origin stays one line.
            os.write((kind + "\t" + detail.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("dm", "driver origin " + dir.getName() + ": " + e);
        }
    }

    static String[] readOrigin(File dir) {
        String s = readText(new File(dir, ORIGIN));
        if (s == null || s.trim().isEmpty()) return null;
        // The split is limited to 2, so tabs inside the detail are kept. A line with only a kind
        // gets an empty detail.
        String[] p = s.trim().split("\t", 2);
        return p.length == 2 ? p : new String[] { p[0], "" };
    }

    /** Follows up to five redirects by hand; fails above limit bytes. */
    static byte[] httpGet(String url, int limit) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // Redirects are followed here, up to five hops. A 3xx without a Location header, or a
            // sixth redirect, ends in "too many redirects".
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            if (code / 100 == 3) {
                url = c.getHeaderField("Location");
                c.disconnect();
                if (url == null) break;
                continue;
            }
            if (code != 200) {
                c.disconnect();
                throw new IOException("HTTP " + code + " " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int k;
                while ((k = in.read(buf)) > 0) {
                    b.write(buf, 0, k);
                    // The check runs after each chunk, so the read stops on the first chunk that
                    // passes the limit.
                    if (b.size() > limit) throw new IOException("too large: " + url);
                }
                return b.toByteArray();
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    static String sha256(byte[] d) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(d);
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Unzips one package (flat or under a subfolder): only driver files (.so with
     * version infixes, *.json, *.txt) are taken, strays are skipped. Output is an atomic
     * rename into out.
     */
    static void unzipDriver(InputStream src, File out) throws IOException {
        // The staging folder ends in ".tmp", which packages() skips.
        File tmp = new File(out.getPath() + ".tmp");
        deleteDriverTree(tmp);
        tmp.mkdirs();
        try (ZipInputStream zi = new ZipInputStream(src)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zi.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String fn = new File(e.getName()).getName();
                // Entries are flattened to their file name, so a package zipped under a subfolder
                // lands flat in out. The same name in two folders keeps the last one read.
                // Versioned names such as libvulkan.so.1 pass the filter.
                if (!(fn.endsWith(".so") || fn.matches(".+\\.so\\.[0-9][0-9.]*")
                        || fn.endsWith(".json") || fn.endsWith(".txt"))) continue;
                try (OutputStream os = new FileOutputStream(new File(tmp, fn))) {
                    int k;
                    while ((k = zi.read(buf)) > 0) os.write(buf, 0, k);
                }
            }
        }
        // The old package is deleted only after the new one proves to hold a library. A bad zip
        // leaves the installed package untouched.
        if (!hasDriverLib(tmp)) {
            deleteDriverTree(tmp);
            throw new IOException("no driver library in the package");
        }
        deleteDriverTree(out);
        if (!tmp.renameTo(out)) throw new IOException("rename failed: " + out);
    }

    static void deleteDriverTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteDriverTree(c);
        f.delete();
    }

    /**
     * Extracts assets/drivers/<name> into drivers/<name>, again on a new build;
     * bundled packages that cannot run on this phone are removed instead.
     */
    void extractBundled(File dst) {
        try {
            String stamp = bundleStamp();
            String[] names = a().getAssets().list("drivers");
            if (names == null) return;
            for (String name : names) {
                String[] files = a().getAssets().list("drivers/" + name);
                if (files == null || files.length == 0) continue;
                File out = new File(dst, name);
                String[] org = readOrigin(out);
                JSONObject meta = null;
                try (InputStream in = a().getAssets().open("drivers/" + name + "/meta.json")) {
                    meta = new JSONObject(readStream(in));
                } catch (Exception ignored) {
                }
                String why = packageProblem(name, meta);
                if (why != null) {
                    // Only bundled or origin-less folders are removed. An imported or downloaded
                    // package with the same name stays.
                    if (out.isDirectory() && (org == null || "bundled".equals(org[0]))) {
                        deleteDriverTree(out);
                        Log.i("dm", "bundled driver " + name + ": removed, not for this phone (" + why + ")");
                    }
                    continue;
                }
                // org is non-null here because "bundled".equals(null) is false. A matching stamp
                // plus a library means this build already extracted the package.
                if ("bundled".equals(org != null ? org[0] : null) && stamp.equals(org[1]) && hasDriverLib(out))
                    continue;
                out.mkdirs();
                new File(out, ORIGIN).delete();   // a torn copy must not read as done
                for (String fn : files) {
                    try (InputStream in = a().getAssets().open("drivers/" + name + "/" + fn);
                         OutputStream os = new FileOutputStream(new File(out, fn))) {
                        byte[] buf = new byte[65536];
                        int k;
                        while ((k = in.read(buf)) > 0) os.write(buf, 0, k);
                    }
                }
                // The origin is written last, so a copy cut short has none and is redone on the
                // next start.
                writeOrigin(out, "bundled", stamp);
                Log.i("dm", "bundled driver " + name + ": extracted (" + files.length + " files)");
            }
        } catch (IOException e) {
            Log.e("dm", "bundled drivers: " + e);
        }
    }

    /** Version name plus last update time: a changed package updates the bundled drivers too. */
    String bundleStamp() {
        try {
            PackageInfo pi = a().getPackageManager().getPackageInfo(a().getPackageName(), 0);
            // lastUpdateTime changes on every install, so reinstalling the same version also
            // re-extracts.
            return pi.versionName + "/" + pi.lastUpdateTime;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Imports packages from src: a name.zip is unpacked into dst/name unless that
     * package is installed already, a folder's files are copied into dst/<folder>
     * (files of the same size are skipped).
     */
    static void importDrivers(File src, File dst) {
        File[] ents = src.listFiles();
        if (ents == null) return;
        for (File e : ents) {
            if (e.isFile() && e.getName().endsWith(".zip")) {
                String name = e.getName().substring(0, e.getName().length() - 4);
                File out = new File(dst, name);
                // An installed package with this name blocks the zip, so a newer zip under the
                // same name is not unpacked.
                if (hasDriverLib(out)) continue;
                try (InputStream in = new FileInputStream(e)) {
                    unzipDriver(in, out);
                    writeOrigin(out, "import", e.getPath());
                    Log.i("dm", "driver package " + name + ": unpacked from zip");
                } catch (IOException ex) {
                    Log.e("dm", "driver package " + e.getName() + ": " + ex);
                }
            } else {
                File[] fs = e.isDirectory() ? e.listFiles() : null;
                if (fs == null) continue;
                File out = new File(dst, e.getName());
                out.mkdirs();
                boolean copied = false;
                for (File f : fs) {
                    File o = new File(out, f.getName());
                    // A file already present with the same length counts as copied. The source's
                    // own origin file is never copied.
                    if (o.length() == f.length() || f.getName().equals(ORIGIN)) continue;
                    try (InputStream in = new FileInputStream(f);
                         OutputStream os = new FileOutputStream(o)) {
                        byte[] buf = new byte[65536];
                        int k;
                        while ((k = in.read(buf)) > 0) os.write(buf, 0, k);
                        copied = true;
                        Log.i("dm", "driver package " + e.getName() + ": " + f.getName() + " copied");
                    } catch (IOException ex) {
                        Log.e("dm", "driver package " + e.getName() + ": " + ex);
                    }
                }
                // The origin is rewritten when something was copied, or when the folder has none
                // yet.
                if (copied || readOrigin(out) == null) writeOrigin(out, "import", e.getPath());
            }
        }
    }

    /**
     * Fetches the manifest and downloads its packages that fit this GPU and are
     * neither installed nor removed by the player; each zip is checked against the
     * manifest's SHA-256 before it is unpacked.
     */
    private void updateInBackground(File dir) {
        final String url = host.driverManifestUrl();
        // The removed set is copied on the calling thread before the download thread starts.
        Set<String> removed = new HashSet<>(
                prefs().getStringSet("driver_removed", Collections.emptySet()));
        new Thread(() -> {
            try {
                // Limits: 1 MiB (1 << 20) for the manifest and 64 MiB (64 << 20) per zip.
                byte[] man = httpGet(url, 1 << 20);
                JSONArray pkgs = new JSONObject(new String(man, "UTF-8")).getJSONArray("packages");
                dir.mkdirs();
                // The manifest is saved before any package is fetched. gpuDefault() reads the
                // saved copy on later starts.
                try (FileOutputStream os = new FileOutputStream(new File(dir, "manifest.json"))) {
                    os.write(man);
                }
                for (int i = 0; i < pkgs.length(); i++) {
                    JSONObject m = pkgs.getJSONObject(i);
                    String name = m.getString("name");
                    // The name must be a single path component, not hidden, so it cannot leave
                    // dir.
                    if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) continue;
                    File d = new File(dir, name);
                    // A package the player removed stays listed in driver_removed and is not
                    // downloaded again.
                    if (hasDriverLib(d) || removed.contains(name)) continue;   // present or deliberately removed
                    String fam = m.optString("family", "");
                    // Without an explicit "family", the family is guessed from the name and title.
                    if (fam.isEmpty()) fam = familyWord(name + " " + m.optString("title", ""));
                    if (!familyFits(fam)) {
                        Log.i("dm", "driver " + name + ": for " + fam + ", not this GPU ("
                                + phoneFamily() + "), not downloaded");
                        continue;
                    }
                    byte[] zip = httpGet(m.getString("url"), 64 << 20);
                    String got = sha256(zip);
                    // A hash mismatch skips only this package. Any thrown exception ends the whole
                    // pass, and the remaining packages wait for the next start.
                    if (!got.equalsIgnoreCase(m.getString("sha256"))) {
                        Log.e("dm", "driver " + name + ": SHA-256 mismatch " + got + ", skipped");
                        continue;
                    }
                    unzipDriver(new ByteArrayInputStream(zip), d);
                    writeOrigin(d, "download", "manifest");
                    Log.i("dm", "driver " + name + ": downloaded (" + zip.length + " bytes)");
                }
            } catch (Exception e) {
                Log.i("dm", "driver update skipped: " + e);
            }
        }, "dm-driver-update").start();
    }

}
