/*
 * Finds the game data folder on the device's storage. resolve checks the player's saved path
 * first, then a Downloads/NAME folder and a NAME folder on each storage root that volumes
 * collects, grades each one with check, and keeps the first that is OK. check wants romfs in the
 * folder, plus readable modules and at least one .xgs shader under the directory that runtime
 * picks. The last resolve that found a folder is cached, dir reuses it until forget clears it, and
 * writable and fromTreeUri map that folder or a picked document tree to filesystem paths.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GameFolder {
    static final String NAME = "DOOM Mobile";
    static final String PREF = "game_dir";
    /**
     * OK is 0, so Result.best never reports it. The failure codes after it rise with later steps
     * of check, except UNREADABLE, which check also returns when romfs cannot be listed.
     */
    static final int OK = 0;
    static final int MISSING = 1;
    static final int UNREADABLE = 2;
    static final int NO_ROMFS = 3;
    static final int NO_MODULES = 4;
    static final int NO_SHADERS = 5;

    /**
     * check requires each of these to be readable under the runtime directory's out folder.
     */
    static final String[] MODULES = {
        "main.patched.bin", "main.fixups.tsv", "main.gates.tsv",
        "sdk.patched.bin", "sdk.fixups.tsv", "sdk.gates.tsv"
    };

    /**
     * Set only by resolve when it found a folder, so a failed search is run again on the next dir
     * call; volatile makes a new Result visible to other threads.
     */
    private static volatile Result last;

    private GameFolder() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE);
    }

    /**
     * An empty string means no folder was chosen, which resolve and dir treat as automatic search.
     */
    static String saved(Context ctx) {
        return prefs(ctx).getString(PREF, "");
    }

    static File defaultDir() {
        return new File(android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOWNLOADS), NAME);
    }

    /**
     * The default branch covers NO_SHADERS and any other code.
     */
    static String stateName(int state) {
        switch (state) {
            case OK:            return "complete";
            case MISSING:       return "not found";
            case UNREADABLE:    return "cannot be listed, skipped";
            case NO_ROMFS:      return "no romfs";
            case NO_MODULES:    return "patched modules missing";
            default:            return "shaders missing";
        }
    }

    /**
     * Returns the first dm folder whose main.patched.bin is readable: app-internal files, then app
     * external files, else the game folder's own dm, even if it is absent, so check then reports
     * NO_MODULES.
     */
    static File runtime(Context ctx, File dir) {
        File internal = new File(ctx.getFilesDir(), "dm");
        if (new File(internal, "out/main.patched.bin").canRead()) return internal;
        File ext = ctx.getExternalFilesDir(null);
        if (ext != null && new File(ext, "dm/out/main.patched.bin").canRead())
            return new File(ext, "dm");
        return new File(dir, "dm");
    }

    /**
     * Tests run in order and the first failure returns. Modules and shaders come from runtime,
     * which may be an app-private copy rather than dir. Example: romfs present, all modules
     * readable, shaders holding no .xgs file gives NO_SHADERS.
     */
    static int check(Context ctx, File dir) {
        if (dir == null || !dir.exists()) return MISSING;
        if (dir.list() == null) return UNREADABLE;
        File romfs = new File(dir, "romfs");
        if (!romfs.isDirectory()) return NO_ROMFS;
        if (romfs.list() == null) return UNREADABLE;
        File rt = runtime(ctx, dir);
        for (String m : MODULES)
            if (!new File(rt, "out/" + m).canRead()) return NO_MODULES;
        String[] sh = new File(rt, "shaders").list();
        boolean xgs = false;
        if (sh != null) for (String s : sh) if (s.endsWith(".xgs")) { xgs = true; break; }
        if (!xgs) return NO_SHADERS;
        return OK;
    }

    /**
     * Steps into a NAME subfolder when the picked folder holds neither romfs nor dm. Example:
     * picking Download returns Download/DOOM Mobile if that exists.
     */
    static File normalize(File dir) {
        if (dir == null) return null;
        if (new File(dir, "romfs").isDirectory() || new File(dir, "dm").isDirectory()) return dir;
        File inner = new File(dir, NAME);
        return inner.isDirectory() ? inner : dir;
    }

    /**
     * Maps each root path to a label in insertion order, which is the search order: primary
     * storage first, then StorageManager volumes, then roots cut from the app's external files
     * dirs, then /storage entries. containsKey keeps the first label for a path, and notes gathers
     * diagnostic lines.
     */
    static Map<String, String> volumes(Context ctx, java.util.List<String> notes) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        File primary = android.os.Environment.getExternalStorageDirectory();
        out.put(primary.getAbsolutePath(), "internal");
        List<StorageVolume> vols = null;
        android.os.storage.StorageManager sm = ctx.getSystemService(android.os.storage.StorageManager.class);
        if (sm != null) {
            try { vols = sm.getStorageVolumes(); }
            catch (RuntimeException e) { notes.add("storage volumes: " + e); }
        }
        if (vols != null) for (StorageVolume vol : vols) {
            String desc = "?";
            try { desc = vol.getDescription(ctx); } catch (RuntimeException ignored) {}
            File d = vol.getDirectory();
            notes.add("volume \"" + desc + "\" uuid " + vol.getUuid()
                + (vol.isPrimary() ? " primary" : "") + (vol.isRemovable() ? " removable" : "")
                + " state " + vol.getState() + " -> " + (d != null ? d.getAbsolutePath() : "no directory"));
            if (d != null && !out.containsKey(d.getAbsolutePath()))
                out.put(d.getAbsolutePath(), vol.isPrimary() ? "internal" : "removable " + desc);
        }
        File[] own = null;
        try { own = ctx.getExternalFilesDirs(null); }
        catch (RuntimeException e) { notes.add("external files dirs: " + e); }
        if (own != null) for (File f : own) {
            if (f == null) continue;
            String p = f.getAbsolutePath();
            // Example: /storage/ABCD-1234/Android/data/pkg/files yields the root
            // /storage/ABCD-1234; at > 0 rejects a path that begins with the marker.
            int at = p.indexOf("/Android/data/");
            if (at > 0 && !out.containsKey(p.substring(0, at))) {
                out.put(p.substring(0, at), "removable");
                notes.add("volume from the app's external files dir: " + p.substring(0, at));
            }
        }
        String[] st = new File("/storage").list();
        if (st != null) for (String n : st) {
            // These entries are skipped; the primary volume was already added under its own path.
            if (n.equals("emulated") || n.equals("self")) continue;
            String p = "/storage/" + n;
            if (!out.containsKey(p) && new File(p).isDirectory()) {
                out.put(p, "removable");
                notes.add("volume from /storage: " + p);
            }
        }
        return out;
    }

    /**
     * The saved path is always listed as "chosen", even when missing. seen stops a path from being
     * checked twice, for instance when the saved path equals the primary Downloads/NAME.
     */
    static Result resolve(Context ctx) {
        Result result = new Result();
        result.saved = saved(ctx);
        HashSet<String> seen = new HashSet<>();
        if (!result.saved.isEmpty()) {
            File d = new File(result.saved);
            result.savedState = check(ctx, d);
            seen.add(d.getAbsolutePath());
            result.all.add(new Candidate(d, "chosen", result.savedState));
            if (result.savedState == OK) {
                result.dir = d;
                result.how = "saved choice";
            }
        }
        for (Map.Entry<String, String> entry : volumes(ctx, result.notes).entrySet()) {
            File root = new File(entry.getKey());
            File[] tries = {
                new File(new File(root, android.os.Environment.DIRECTORY_DOWNLOADS), NAME),
                new File(root, NAME)
            };
            for (int i = 0; i < tries.length; i++) {
                File d = tries[i];
                // HashSet.add returns false for a path already seen.
                if (!seen.add(d.getAbsolutePath())) continue;
                int state = check(ctx, d);
                // the folder directly under the volume root is listed only when it exists
                if (i > 0 && state == MISSING) continue;
                result.all.add(new Candidate(d, entry.getValue(), state));
                // The first OK folder wins: the saved choice, then volumes in map order. how
                // records "internal" or "first complete".
                if (result.dir == null && state == OK) {
                    result.dir = d;
                    result.how = entry.getValue().equals("internal") ? "internal" : "first complete";
                }
            }
        }
        if (result.dir != null) last = result;
        return result;
    }

    /**
     * Falls back to the saved path even when incomplete, then to the default Downloads folder, so
     * it never returns null.
     */
    static File dir(Context ctx) {
        Result result = last;
        if (result == null || result.dir == null) result = resolve(ctx);
        if (result.dir != null) return result.dir;
        return result.saved.isEmpty() ? defaultDir() : new File(result.saved);
    }

    static Result last() {
        return last;
    }

    /**
     * Makes the next dir call search again, for example after a new folder is chosen.
     */
    static void forget() {
        last = null;
    }

    // A writable directory under the game folder or the default one, or null
    // without all files access.
    static File writable(Context ctx, String sub) {
        // An exception from the access check counts as no access.
        try { if (!SaveTransfer.allFilesAccess(ctx)) return null; }
        catch (RuntimeException e) { return null; }
        // Tries sub under the resolved folder, then under the default one, creating it if needed,
        // and returns the first that is writable.
        for (File d : new File[] { new File(dir(ctx), sub),
                                   new File(defaultDir(), sub) }) {
            try {
                if (d.isDirectory() || d.mkdirs())
                    if (d.canWrite()) return d;
            } catch (RuntimeException ignored) {}
        }
        return null;
    }

    /**
     * For the external storage provider the tree id is volume:relative path. Example:
     * "primary:Download/DOOM Mobile" gives that folder under primary storage, and "home" maps to
     * Documents. For the downloads provider, a "raw:" id carries an absolute path. Any other
     * authority gives null.
     */
    static File fromTreeUri(Context ctx, Uri tree) {
        if (tree == null) return null;
        String auth = tree.getAuthority();
        final String id;
        try { id = android.provider.DocumentsContract.getTreeDocumentId(tree); }
        catch (RuntimeException e) { return null; }
        if (id == null) return null;
        if ("com.android.externalstorage.documents".equals(auth)) {
            int colon = id.indexOf(':');
            String vol = colon < 0 ? id : id.substring(0, colon);
            String rel = colon < 0 ? "" : id.substring(colon + 1);
            File root;
            if (vol.equalsIgnoreCase("primary")) root = android.os.Environment.getExternalStorageDirectory();
            else if (vol.equalsIgnoreCase("home"))
                root = new File(android.os.Environment.getExternalStorageDirectory(),
                    android.os.Environment.DIRECTORY_DOCUMENTS);
            else root = volumeByUuid(ctx, vol);
            return rel.isEmpty() ? root : new File(root, rel);
        }
        if ("com.android.providers.downloads.documents".equals(auth)) {
            if (id.startsWith("raw:")) return new File(id.substring(4));
            if (id.equals("downloads"))
                return android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
        }
        return null;
    }

    /**
     * Tries a StorageManager volume with this uuid, then a volumes root with that name, and
     * finally /storage/UUID in upper case, so the result is never null.
     */
    static File volumeByUuid(Context ctx, String uuid) {
        android.os.storage.StorageManager sm = ctx.getSystemService(android.os.storage.StorageManager.class);
        if (sm != null) {
            try {
                for (StorageVolume v : sm.getStorageVolumes())
                    if (uuid.equalsIgnoreCase(v.getUuid()) && v.getDirectory() != null)
                        return v.getDirectory();
            } catch (RuntimeException ignored) {}
        }
        for (String root : volumes(ctx, new ArrayList<>()).keySet())
            if (new File(root).getName().equalsIgnoreCase(uuid)) return new File(root);
        return new File("/storage/" + uuid.toUpperCase(Locale.ROOT));
    }

    /**
     * True only under /storage/ outside the primary path and its emulated and self views. Example:
     * /storage/emulated/0/x is false and /storage/ABCD-1234/x is true.
     */
    static boolean removable(File dir) {
        String p = dir.getAbsolutePath();
        String prim = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        return p.startsWith("/storage/") && !p.startsWith(prim)
            && !p.startsWith("/storage/emulated/") && !p.startsWith("/storage/self/");
    }

    /**
     * One checked folder; kind is the volumes label or "chosen".
     */
    static final class Candidate {
        final File dir;
        final String kind;
        final int state;
        Candidate(File d, String k, int s) { dir = d; kind = k; state = s; }
    }

    /**
     * dir stays null when no candidate is OK. savedState keeps OK when nothing was saved.
     */
    static final class Result {
        File dir;
        String how = "";
        String saved = "";
        int savedState = OK;
        final java.util.List<Candidate> all = new ArrayList<>();
        final java.util.List<String> notes = new ArrayList<>();

        /**
         * Returns the highest failure code among candidates, at least MISSING, for a report of how
         * far the best folder got.
         */
        int best() {
            int b = MISSING;
            for (Candidate c : all) if (c.state > b) b = c.state;
            return b;
        }

        /**
         * Writes one line per note and per candidate, then a summary naming the folder used and
         * whether it came from the player's choice.
         */
        String log() {
            StringBuilder sb = new StringBuilder();
            for (String n : notes) sb.append("game folder: ").append(n).append('\n');
            for (Candidate c : all)
                sb.append("game folder: candidate ").append(c.dir).append(" [").append(c.kind)
                  .append("]: ").append(stateName(c.state)).append('\n');
            sb.append("game folder: ")
              .append(dir != null ? "using " + dir + " (" + how + ")"
                                  : "no complete game folder")
              .append(saved.isEmpty() ? ", automatic search" : ", the player's choice " + saved);
            return sb.toString();
        }
    }
}
