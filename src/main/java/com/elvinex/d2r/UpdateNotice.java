package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Release notice: once per process start, the newest GitHub release is fetched in a background thread
 * and the user is told about it when the running version is older. The same start also reads the
 * game-files stamp and raises a notice when the installed game files are older than this APK needs
 * (see Host.requiredGameFiles). A gear switch "check at start" controls the start check (on by
 * default), and checkNow re-checks on demand with a spinner. A failed start check shows nothing and
 * only says so in the crumb trail. Notices never stack: they are queued, shown one at a time once
 * nothing else is on the screen, and whatever could not be shown within fifteen minutes is dropped
 * to the log.
 *
 * Branding, texts and the language are injected through Host.
 */
final class UpdateNotice {

    interface Host {
        Activity activity();
        String appName();
        String repoSlug();
        String currentVersion();
        String text(String en, Object... args);   // a translated text by key
        int requiredGameFiles();     // 0 = nothing to check
        int gameFilesBaseline();     // what an install without a stamp is taken to have
        String gameFilesFeatures(int have, int need);  // what the newer game files add; may be empty
        File gameFilesStamp();       // the stamp file, or null when there is no game folder
        SharedPreferences prefs();
        void crumb(String line);    // the crumb trail for the log
        boolean canShowNotice();    // false while something else is on the screen
        void immersive();           // to restore the screen regime after a dialog closes

        // Sent as User-Agent to GitHub.
        default String userAgent() { return appName().replace(' ', '-') + "-update-check"; }
        // Picks the changelog section.
        default String language() { return Locale.getDefault().getLanguage(); }
        // Or null: no guide button then.
        default String setupGuideUrl() { return null; }
        // true = the hold is taken now.
        default boolean holdGame(boolean on) { return false; }
    }

    static final String P_CHECK = "upd_check";          // at start
    static final String P_ANNOUNCED = "upd_announced";  // the tag that was announced last
    static final String P_CACHE = "upd_cache";          // the latest release, as JSON
    static final String P_CACHE_AT = "upd_cache_at";    // and when it was fetched, epoch ms
    static final String P_GF_ANNOUNCED = "gf_announced"; // the game-files pair that was announced last

    static final long CACHE_MS = 6L * 3600_000;         // how long a fetched release is reused
    static final long SHOW_AFTER_MS = 4000;     // no notice sooner than this after start
    static final long RETRY_MS = 2000;          // at least this long between tries
    static final long SHOW_DEADLINE_MS = 15L * 60_000; // a notice not shown by then is dropped; the
                                                       // check runs again at every start
    static final int MAX_BODY = 1 << 20;        // cap on the API response
    static final int MAX_NOTES = 12000;

    // Only one check per process.
    private static boolean startedThisProcess;

    private final Host h;
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Pending notices, shown one at a time; the game-files notice goes to the front.
    private final ArrayList<Runnable> queue = new ArrayList<>();
    private AlertDialog showing;
    private boolean retrying;
    private long notBefore;      // no notice before this uptime ...
    private long deadline;       // ... and none after this one

    UpdateNotice(Host h) { this.h = h; }

    // ---- A release ----------------------------------------------------------------------------------

    static final class Release {
        String tag = "", url = "", body = "";
        long at;
        boolean cached;     // read from the cache rather than fetched
    }

    // A non-200 answer; an exhausted rate limit is told apart, with the moment it resets.
    static final class HttpError extends IOException {
        final int code;
        final boolean limited;  // 429, or 403 with the counter at zero
        final long reset;       // epoch seconds, or 0
        HttpError(int code, boolean limited, long reset) {
            super("HTTP " + code);
            this.code = code; this.limited = limited; this.reset = reset;
        }
    }

    static String env(String k) {
        // Any failure to read the environment counts as unset. Values are trimmed, so " 0 "
        // matches "0".
        try { String v = Os.getenv(k); return v == null ? "" : v.trim(); }
        catch (Throwable t) { return ""; }
    }

    private String cur() {
        String over = env("DM_UPDATE_AS");   // "what if the running version were X" for a test
        return over.isEmpty() ? h.currentVersion() : over;
    }

    // Tags carry a leading "v".
    private static String vtag(String v) { return v.startsWith("v") || v.startsWith("V") ? v : "v" + v; }

    // ---- The switch ---------------------------------------------------------------------------------

    // Default on.
    boolean startCheckOn() {
        return h.prefs().getBoolean(P_CHECK, true);
    }

    void setStartCheck(boolean on) {
        // The pref is written and logged only on a real change.
        if (on != startCheckOn()) {
            h.prefs().edit().putBoolean(P_CHECK, on).apply();
            h.crumb("update check: at start " + (on ? "on" : "off") + " (gear)");
        }
    }

    // ---- The start check ----------------------------------------------------------------------------

    void start() {
        // Static, so a recreated activity in the same process neither fetches nor announces again.
        if (startedThisProcess) return;
        startedThisProcess = true;
        long now = SystemClock.uptimeMillis();   // uptime, so a clock change does not move the window
        notBefore = now + SHOW_AFTER_MS;
        deadline = now + SHOW_DEADLINE_MS;
        // Independent of the update switch; DM_GAME_FILES_CHECK=0 turns it off, "always" announces
        // even what was announced before.
        String gfCheck = env("DM_GAME_FILES_CHECK");
        if ("0".equals(gfCheck)) {
            h.crumb("game files: check off (DM_GAME_FILES_CHECK=0)");
        } else {
            boolean always = "always".equals(gfCheck);
            new Thread(() -> {
                Runnable n = gameFilesAtStart(always);
                // Added at index 0 on the main thread, so it comes before an update notice that
                // arrived first, unless that one is already showing.
                if (n != null) ui.post(() -> { queue.add(0, n); pump(); });   // goes to the front of the queue
            }, "dm-gamefiles-check").start();
        }
        String check = env("DM_UPDATE_CHECK");
        // A set DM_UPDATE_CHECK overrides the gear switch.
        if ("0".equals(check) || (check.isEmpty() && !startCheckOn())) {
            // The game-files check has already started, whatever happens here.
            h.crumb("update check: off ("
                + ("0".equals(check) ? "DM_UPDATE_CHECK=0" : "gear: not at start") + ")");
            return;
        }
        boolean always = "always".equals(check);   // fetch fresh and announce again, for testing
        new Thread(() -> {
            Runnable n = updateAtStart(always);
            if (n != null) ui.post(() -> { queue.add(n); pump(); });
        }, "dm-update-check").start();
    }

    // The activity is gone: pending notices must not turn up in the next one.
    void dismiss() {
        queue.clear();
        // Its dismiss listener runs as usual, and the pump it posts finds the queue empty.
        if (showing != null) showing.dismiss();
    }

    // Shows the next notice, one at a time, once the start delay is over and nothing else is on the
    // screen; otherwise tries again later, until the deadline.
    private void pump() {
        // The queue, showing and retrying are only touched on the main thread; the check threads
        // hand their notices over through ui.post.
        if (showing != null || queue.isEmpty()) return;
        Activity a = h.activity();
        // A finishing activity cannot host a dialog. Nothing was recorded as announced, so these
        // notices come at the next start.
        if (a.isFinishing() || a.isDestroyed()) { queue.clear(); return; }
        long now = SystemClock.uptimeMillis();
        if (now > deadline) {
            // Too late: the notice is dropped rather than turning up at a random moment.
            h.crumb("notices: no moment to show " + queue.size()
                + " notice(s) in 15 min, they come at the next start");
            queue.clear();
            return;
        }
        if (now < notBefore || !h.canShowNotice()) {
            if (!retrying) {     // the retries do not pile up
                // The first wait lasts until the start delay is over, later ones RETRY_MS. For
                // example, a notice queued 1000 ms after start waits 3000 ms, and every 2000 ms
                // after that.
                retrying = true;
                // At least RETRY_MS between tries, so waiting never becomes a busy loop.
                ui.postDelayed(() -> { retrying = false; pump(); },
                    Math.max(RETRY_MS, notBefore - now));
            }
            return;
        }
        queue.remove(0).run();
    }

    // Shows one dialog, holding the game while it is open if asked; the next notice follows a second
    // after it closes.
    private void show(AlertDialog.Builder b, boolean game) {
        // The hold is released on close only when holdGame(true) reported that it was taken.
        boolean held = game && h.holdGame(true);
        AlertDialog d = b.create();
        d.setOnDismissListener(di -> {
            // Compared first so that only this dialog's own entry is cleared.
            if (showing == d) showing = null;
            if (held) h.holdGame(false);
            h.immersive();
            // A one-second gap before the next notice, which then waits again for canShowNotice.
            ui.postDelayed(this::pump, 1000);
        });
        showing = d;
        d.show();
    }

    // ---- The fetch ----------------------------------------------------------------------------------

    // error != null means the fetch failed; r is then the cached release, if any.
    static final class Fetch { Release r; IOException error; }

    private Fetch release(boolean fresh) {
        Fetch out = new Fetch();
        Release cached = cached();
        // Wall-clock time, because the cache stamp is epoch ms and outlives the process. A stamp
        // in the future, or one at least CACHE_MS (21,600,000 ms) old, leads to a fetch; "fresh"
        // always fetches.
        long now = System.currentTimeMillis();
        // a cache time in the future is not trusted
        if (!fresh && cached != null && cached.at <= now && now - cached.at < CACHE_MS) {
            out.r = cached;
            return out;
        }
        try {
            out.r = fetch();
            store(out.r);
        } catch (IOException e) {
            out.error = e;
            // On any failure the cached release stands in whatever its age, and the error is kept
            // so callers can tell the two apart.
            out.r = cached;
        }
        return out;
    }

    private Release cached() {
        String json = h.prefs().getString(P_CACHE, "");
        if (json.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            if (!h.repoSlug().equals(o.optString("repo"))) return null;   // a cache for another repo does not count
            Release r = new Release();
            r.tag = o.optString("tag"); r.url = o.optString("url"); r.body = o.optString("body");
            r.cached = true;
            // Kept under its own key. A missing one reads 0, which lies far outside the cache
            // window, so a fetch follows.
            r.at = h.prefs().getLong(P_CACHE_AT, 0);
            // A cache without a tag counts as none.
            return r.tag.isEmpty() ? null : r;
        } catch (Exception e) { return null; }   // a broken cache at most costs a fetch
    }

    private void store(Release r) {
        try {
            JSONObject o = new JSONObject()
                .put("repo", h.repoSlug()).put("tag", r.tag).put("url", r.url).put("body", r.body);
            h.prefs().edit().putString(P_CACHE, o.toString()).putLong(P_CACHE_AT, r.at).apply();
        } catch (Exception ignored) {}
    }

    // The latest published release of the repo; drafts and pre-releases are rejected.
    private Release fetch() throws IOException {
        URL url = new URL("https://api.github.com/repos/" + h.repoSlug() + "/releases/latest");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent", h.userAgent());
            c.setRequestProperty("Accept", "application/vnd.github+json");
            c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            int code = c.getResponseCode();
            if (code != 200) {
                // rate limit: 429, or 403 with no requests left
                boolean limited = code == 429
                    || code == 403 && "0".equals(c.getHeaderField("X-RateLimit-Remaining"));
                // X-RateLimit-Reset is in epoch seconds; a missing header gives 0, which logWhy
                // leaves out.
                throw new HttpError(code, limited, c.getHeaderFieldLong("X-RateLimit-Reset", 0));
            }
            byte[] data;
            try (InputStream in = c.getInputStream()) { data = readAll(in, MAX_BODY); }
            JSONObject o = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // /releases/latest already promises it; checked once more here.
            if (o.optBoolean("draft") || o.optBoolean("prerelease"))
                throw new IOException("latest is a draft / pre-release");
            Release r = new Release();
            r.tag = o.optString("tag_name", "");
            r.url = o.optString("html_url", "");
            r.body = o.optString("body", "");
            if ("null".equals(r.body)) r.body = "";   // a JSON null body comes back as "null"
            r.at = System.currentTimeMillis();
            // A tag without a leading number cannot be compared, so it counts as a failed fetch
            // and the cache stands in.
            if (versionParts(r.tag).length == 0)
                throw new IOException("no version in the tag \"" + r.tag + "\"");
            return r;
        } catch (JSONException e) {
            // Wrapped so callers only ever handle IOException.
            throw new IOException("bad JSON: " + e.getMessage());
        } finally {
            // Runs on success, on an HTTP error and on bad JSON alike.
            c.disconnect();
        }
    }

    // The whole stream, but capped.
    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
            // Exactly max bytes pass. The check follows each write, so up to one 16384-byte read
            // past the cap is buffered before it throws.
            if (b.size() > max) throw new IOException("larger than " + max + " bytes");
        }
        return b.toByteArray();
    }

    // Errors that mean the network or the server could not be reached.
    private static boolean offline(IOException e) {
        return e instanceof UnknownHostException || e instanceof ConnectException
            || e instanceof SocketTimeoutException || e instanceof NoRouteToHostException
            || e instanceof SSLException;
    }

    // For the crumb trail: the full reason.
    static String logWhy(IOException e) {
        if (e instanceof HttpError) {
            // reset is in epoch seconds, hence the times 1000 for Date. The time is formatted in
            // the device's default time zone.
            HttpError h = (HttpError) e;
            return h.limited ? "GitHub rate limit" + (h.reset > 0 ? ", resets "
                + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(h.reset * 1000)) : "")
                : e.getMessage();
        }
        if (offline(e)) return "no connection (" + e.getClass().getSimpleName()
            + (e.getMessage() != null ? ": " + e.getMessage() : "") + ")";
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    // For the dialog: a short reason, translated where possible.
    private String uiWhy(IOException e) {
        if (e instanceof HttpError) {
            HttpError x = (HttpError) e;
            // A HttpError that is not a rate limit falls through to its message, "HTTP" and the
            // code.
            if (x.limited) return h.text("upd_err_limit");
        }
        if (offline(e)) return h.text("upd_err_offline");
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private String source(Release r) {
        if (!r.cached) return "GitHub";
        // Clamped at zero when the clock was set back. Under 120 minutes the age is shown in
        // minutes, after that in whole hours rounded down: 150 minutes reads "2 h".
        long min = Math.max(0, (System.currentTimeMillis() - r.at) / 60_000);
        return "the cache (" + (min < 120 ? min + " min" : (min / 60) + " h") + " old)";
    }

    // Returns the notice rather than showing it: it waits in the queue. Every outcome goes to the log.
    private Runnable updateAtStart(boolean always) {
        String cur = cur();
        Fetch f = release(always);
        // f.error is always set here: a cache hit or a successful fetch always carries a release.
        if (f.r == null) {
            h.crumb("update check: failed (" + logWhy(f.error) + "), nothing cached");
            return null;   // no cache yet and no network: there is nothing to show
        }
        Release r = f.r;
        String answer = "update check: latest " + r.tag + " from " + source(r)
            + (f.error != null ? " after a failed fetch (" + logWhy(f.error) + ")" : "")
            + ", running " + cur;
        // Equal or older counts as up to date, and so does a pre-release of the running version's
        // numbers.
        if (compareVersions(r.tag, cur) <= 0) {
            h.crumb(answer + ": up to date");
            return null;
        }
        String announced = h.prefs().getString(P_ANNOUNCED, "");
        // Only a tag newer than the last announced one is announced. An empty record means nothing
        // was announced yet, and "always" skips the test.
        if (!always && !announced.isEmpty() && compareVersions(r.tag, announced) <= 0) {
            h.crumb(answer + ": newer, already announced (" + announced + ")");
            return null;
        }
        h.crumb(answer + ": newer, notice queued");
        return () -> showRelease(r, cur, true, "at start");
    }

    // ---- On demand from the gear --------------------------------------------------------------------

    // A spinner at once, a fresh fetch in the background, and always an answer in the end.
    void checkNow() {
        Activity a = h.activity();

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setPadding(48, 32, 48, 16);
        body.addView(new ProgressBar(a));
        TextView text = new TextView(a);
        text.setText(h.text("upd_checking"));
        text.setPadding(32, 0, 0, 0);
        text.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(text, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With a close button, so a network that does not answer traps nobody.
        AlertDialog wait = new AlertDialog.Builder(a)
            .setView(body)
            .setNegativeButton(h.text("upd_close"), null)
            .create();
        // The close button only dismisses. The thread keeps running and its answer still goes to
        // the log.
        wait.setOnDismissListener(di -> h.immersive());
        wait.show();

        String cur = cur();
        new Thread(() -> {
            Fetch f = release(true);
            ui.post(() -> {
                // Read before dismiss, which would make it false. False means the user closed the
                // spinner, so only the log gets the answer.
                boolean waited = wait.isShowing();   // not closed by the user while the thread worked
                wait.dismiss();
                if (a.isFinishing() || a.isDestroyed()) return;
                if (f.error != null || f.r == null) {
                    h.crumb("update check: gear: failed (" + logWhy(f.error) + ")");
                    if (waited) message(h.text("upd_heading"),
                        h.text("upd_failed", uiWhy(f.error)));
                    return;
                }
                boolean newer = compareVersions(f.r.tag, cur) > 0;
                h.crumb("update check: gear: latest " + f.r.tag + " from GitHub, running " + cur
                    + (newer ? ": newer" : ": up to date")
                    + (waited ? "" : " (closed while checking: not shown)"));
                if (!waited) return;   // nobody is waiting for the answer any more
                // Shown at once, past the queue and the start delay, and without holding the game.
                if (newer) showRelease(f.r, cur, false, "from the gear");
                else message(h.text("upd_heading"), h.text("upd_latest", vtag(cur)));
            });
        }, "dm-update-check").start();
    }

    private void message(String heading, String body) {
        AlertDialog d = new AlertDialog.Builder(h.activity())
            .setTitle(heading).setMessage(body)
            .setPositiveButton(h.text("upd_close"), null)
            .create();
        d.setOnDismissListener(di -> h.immersive());
        d.show();
    }

    // ---- Showing the release note -------------------------------------------------------------------

    private void showRelease(Release r, String cur, boolean hold, String source) {
        // The tag is recorded when the dialog is shown, not when it is queued. A notice dropped at
        // the deadline or cleared with the activity therefore comes again at the next start. A
        // gear check records the tag too, which silences the start check for it.
        h.prefs().edit().putString(P_ANNOUNCED, r.tag).apply();
        h.crumb("update check: notice for " + r.tag + " shown " + source);

        String body = changelog(r.body, h.language());
        // Cut before the markdown is rendered, so the limit counts raw characters.
        if (body.length() > MAX_NOTES) body = body.substring(0, MAX_NOTES) + "\n…";
        SpannableStringBuilder msg = new SpannableStringBuilder(
            h.text("upd_message", h.appName(), r.tag, vtag(cur)));
        if (!body.trim().isEmpty()) {
            msg.append("\n\n");
            int at = msg.length();
            msg.append(h.text("upd_whats_new"));
            msg.setSpan(new StyleSpan(Typeface.BOLD), at, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msg.append("\n").append(spanned(render(body)));
        }

        String page = releasePage(r.url);
        AlertDialog.Builder b = new AlertDialog.Builder(h.activity())
            .setTitle(h.text("upd_title", r.tag))
            .setMessage(msg)
            .setPositiveButton(h.text("upd_open"), (d, w) -> open(page))
            .setNegativeButton(h.text("upd_close"), null);
        show(b, hold);
    }

    // The release's own page when it lies under this repo on GitHub, otherwise this repo's latest
    // release.
    private String releasePage(String url) {
        String own = "https://github.com/" + h.repoSlug() + "/";
        // The prefix ends in '/', so a repo whose name merely begins with this slug does not
        // match. A URL containing ".." is refused too, and the repo's latest release page opens
        // instead.
        return url != null && url.startsWith(own) && !url.contains("..")
            ? url : own + "releases/latest";
    }

    private void open(String url) {
        h.crumb("update check: opening " + url);
        try { h.activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (RuntimeException e) {   // no browser installed; the URL stands in the crumb trail
            h.crumb("update check: no app opens " + url + " (" + e + ")");
        }
    }

    // ---- Game files are missing ---------------------------------------------------------------------

    // The installed version comes from the stamp file; without a readable stamp the baseline counts.
    static final class Files {
        int have = -1;          // -1: unknown
        boolean stamped;        // false: the baseline stands in for the stamp
        String log = "";        // for the crumb trail
    }

    Files gameFiles() {
        Files out = new Files();
        // Null leaves have at -1, and the check is skipped. A folder without a usable stamp gets
        // the baseline instead.
        File f = h.gameFilesStamp();
        if (f == null) {
            out.log = "no game folder";
        } else if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                JSONObject o = new JSONObject(new String(
                    readAll(in, 65_536), StandardCharsets.UTF_8));
                int have = o.optInt("game_files", -1);
                if (have < 0) throw new IOException("no \"game_files\"");
                out.have = have;
                out.stamped = true;
                JSONObject c = o.optJSONObject("components");
                out.log = "stamp " + f + ": version " + have
                    + ", setup " + o.optString("setup", "?")
                    + (c != null ? ", components " + c : "");
            } catch (Exception e) {
                out.log = "stamp " + f + " unreadable (" + e + ")";
            }
        } else {
            out.log = "no stamp at " + f + " (an older setup)";
        }
        if (f != null && !out.stamped) {   // a game folder without a usable stamp: assume the baseline
            out.have = h.gameFilesBaseline();
            out.log += ": baseline version " + out.have;
        }
        // For testing: pretend this version.
        String over = env("DM_GAME_FILES_AS");
        // Applies even without a game folder. A value that is not an integer is ignored.
        if (!over.isEmpty()) try {
            out.have = Integer.parseInt(over);
            out.log += "; DM_GAME_FILES_AS=" + over;
        } catch (NumberFormatException ignored) {}
        return out;
    }

    // ---- Shown at start -----------------------------------------------------------------------------

    private Runnable gameFilesAtStart(boolean always) {
        int need = h.requiredGameFiles();
        if (need <= 0) return null;      // nothing to check
        Files g = gameFiles();
        String log = "game files: " + g.log + "; this APK needs " + need;
        if (g.have < 0) {
            h.crumb(log + ": not checked");
            return null;
        } else if (g.have >= need) {
            h.crumb(log + ": ok");
            return null;
        }
        // Announced once per needed version, so a higher need announces again.
        String pair = g.have + ">" + need;
        String announced = h.prefs().getString(P_GF_ANNOUNCED, "");
        int kept;
        try {
            // Only the number after '>' counts, so a stored "3>5" keeps 5. A string without '>' is
            // parsed whole, and an empty or unparsable one gives -1, which never blocks a notice.
            kept = Integer.parseInt(announced.substring(announced.indexOf('>') + 1));
        } catch (RuntimeException e) {
            kept = -1;
        }
        // With "3>5" stored, a need of 5 stays quiet whatever is installed, while a need of 6
        // announces again.
        if (!always && kept >= need) {
            h.crumb(log + ": older, already announced (" + announced + ")");
            return null;
        }
        String features = h.gameFilesFeatures(g.have, need);
        h.crumb(log + ": older, notice queued (" + pair + ")");
        return () -> showGameFiles(pair, features);
    }

    private void showGameFiles(String pair, String features) {
        h.prefs().edit().putString(P_GF_ANNOUNCED, pair).apply();
        h.crumb("game files: notice shown (" + pair + ")");
        String msg = h.text("gf_message")
            + (features.isEmpty() ? "" : "\n" + features)
            + "\n\n" + h.text("gf_howto") + "\n\n" + h.text("gf_note");
        AlertDialog.Builder b = new AlertDialog.Builder(h.activity())
            .setTitle(h.text("gf_title")).setMessage(msg)
            .setPositiveButton(h.text("upd_close"), null);
        String guide = h.setupGuideUrl();
        if (guide != null) b.setNeutralButton(h.text("gf_guide"), (d, w) -> open(guide));
        show(b, true);
    }

    // ---- The status line in the window --------------------------------------------------------------

    // The version line, and the game-files line when game files are checked.
    String statusLine() {
        StringBuilder sb = new StringBuilder(h.text("upd_version_line", vtag(cur())));
        int need = h.requiredGameFiles();
        if (need > 0) {
            Files g = gameFiles();
            // An old version is reported before the stamp state, so an unstamped install below the
            // need reads as old.
            sb.append('\n').append(g.have < 0 ? h.text("gf_line_none")
                : g.have < need ? h.text("gf_line_old", g.have, need)
                : g.stamped ? h.text("gf_line_ok", g.have, need)
                : h.text("gf_line_nostamp", g.have, need));
        }
        return sb.toString();
    }

    // ---- Version comparison -------------------------------------------------------------------------

    // The numeric components of a version string: an optional "v" dropped, everything from the first
    // '-', '+' or space cut off, then the dot-separated numbers up to the first part that is not one.
    static int[] versionParts(String version) {
        if (version == null) return new int[0];
        String s = version.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int cut = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Cut before splitting, so suffixes and build metadata never reach the numbers.
            if (c == '-' || c == '+' || c == ' ') { cut = i; break; }
        }
        List<Integer> parts = new ArrayList<>();
        for (String part : s.substring(0, cut).split("\\.")) {
            // Stops at the first part that is empty, not all digits, or longer than nine digits,
            // so every part fits an int. "1.2.x.4" gives [1, 2], and "v2.10.0-rc1" gives [2, 10,
            // 0].
            if (part.isEmpty() || !part.chars().allMatch(ch -> Character.isDigit(ch)) || part.length() > 9) break;
            parts.add(Integer.parseInt(part));
        }
        int[] out = new int[parts.size()];
        for (int i = 0; i < out.length; i++) out[i] = parts.get(i);
        return out;
    }

    // A pre-release: after the first '-' comes test, rc, beta, alpha, pre, dev or preview.
    static boolean preRelease(String version) {
        if (version == null) return false;
        int dash = version.indexOf('-');
        // A prefix match on the text after the first '-': "1.0-rc2" and "1.0-Beta" count, but
        // "1.0-hotfix" does not.
        if (dash < 0) return false;
        return Pattern.compile("^(test|rc|beta|alpha|pre|dev|preview)", Pattern.CASE_INSENSITIVE)
            .matcher(version.substring(dash + 1)).find();
    }

    // 1 when a > b, -1 when a < b, 0 for the same version. A missing number counts as zero, and of
    // two versions with the same numbers the stable one is the newer one.
    static int compareVersions(String a, String b) {
        int[] x = versionParts(a), y = versionParts(b);
        for (int i = 0, n = Math.max(x.length, y.length); i < n; i++) {
            // "1.2" and "1.2.0" compare equal, while "1.2.0-rc1" is older than "1.2.0". Two
            // strings without numbers differ only by the pre-release mark.
            int p = i < x.length ? x[i] : 0, q = i < y.length ? y[i] : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        boolean pa = preRelease(a), pb = preRelease(b);
        return pa == pb ? 0 : pa ? -1 : 1;
    }

    // ---- The changelog in the user's language -------------------------------------------------------

    // Russian, Ukrainian and Belarusian UIs read the Russian section.
    static boolean russianUi(String lang) {
        String l = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        return l.startsWith("ru") || l.startsWith("uk") || l.startsWith("be");
    }

    // Which section a heading starts: 1 English, 2 Russian, 0 neither.
    private static int languageOf(String heading) {
        // Asterisks are removed so a bold heading such as "**English**" still matches.
        String s = heading.replace("*", "").trim().toLowerCase(Locale.ROOT);
        if (s.equals("english") || s.equals("en") || s.startsWith("english ")) return 1;
        if (s.equals("русский") || s.equals("russian") || s.equals("ru")
            || s.startsWith("русский ") || s.startsWith("на русском")) return 2;
        return 0;
    }

    // The release body reduced to the section in the user's language, after any text before the
    // language headings; without language headings, the whole body. An empty section falls back on
    // the other one. A horizontal rule ends a section.
    static String changelog(String body, String lang) {
        if (body == null) return "";
        String[] lines = body.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        List<String> head = new ArrayList<>(), en = new ArrayList<>(), ru = new ArrayList<>();
        int where = 0;
        boolean split = false;
        for (String line : lines) {
            String t = line.trim();
            // After a rule, lines go to a throwaway list until the next language heading. Without
            // language headings, only the text before the first rule is kept.
            if (t.equals("---") || t.equals("***") || t.equals("___")) { where = -1; continue; }
            Matcher m = HEAD.matcher(t);
            // Only a '#' heading that names a language switches sections. Other headings stay as
            // text of the current section.
            if (m.matches() && t.startsWith("#") && languageOf(m.group(1)) != 0) {
                where = languageOf(m.group(1)); split = true; continue;
            }
            if (SHA_LINE.matcher(t).matches()) continue;   // checksums do not belong in the notes
            (where == 0 ? head : where == 1 ? en : where == 2 ? ru : new ArrayList<String>()).add(line);
        }
        List<String> out = new ArrayList<>();
        if (!split) out.addAll(head);
        else {
            boolean rus = russianUi(lang);
            List<String> section = rus ? ru : en;
            // For example, a Ukrainian UI with an empty Russian section gets the English one.
            if (blank(section)) section = rus ? en : ru;
            if (!blank(head)) { out.addAll(head); out.add(""); }
            out.addAll(section);
        }
        StringBuilder joined = new StringBuilder();
        for (String line : out) joined.append(rstrip(line)).append('\n');
        // Leading blank lines go, but the indent of the first text line stays. Trailing whitespace
        // goes as well.
        return joined.toString().replaceAll("^\\s*\\n", "").replaceAll("\\s+$", "");
    }

    private static boolean blank(List<String> part) {
        for (String line : part) if (!line.trim().isEmpty()) return false;
        return true;
    }

    private static String rstrip(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.substring(0, end);
    }

    // ---- The markdown conversion --------------------------------------------------------------------

    private static final Pattern HEAD = Pattern.compile("^#{1,6}\\s*(.*?)\\s*#*\\s*$");
    private static final Pattern BULLET = Pattern.compile("^[-*+]\\s+(.*)$");
    // GitHub's alert marks such as [!NOTE]; the mark line itself is dropped.
    private static final Pattern NOTE_MARK = Pattern.compile(
        "^\\[!(NOTE|TIP|IMPORTANT|WARNING|CAUTION)\\]$", Pattern.CASE_INSENSITIVE);

    // Checksum lines.
    private static final Pattern SHA_LINE = Pattern.compile(
        "^(SHA-?256|SHA256SUMS?)\\b.*", Pattern.CASE_INSENSITIVE);

    static final class Rich {
        final StringBuilder text = new StringBuilder();
        final ArrayList<int[]> spans = new ArrayList<>(); // { start, end, kind }
    }

    // A small subset of GitHub markdown: headings in bold, bullets nested by two-space indent, quote
    // marks taken away, blank-line runs collapsed, bold, code spans, and links and images shown as
    // their text.
    static final int BOLD = 1, CODE = 2;

    static Rich render(String md) {
        Rich r = new Rich();
        boolean blank = true;
        for (String l : (md == null ? "" : md).split("\n", -1)) {
            l = rstrip(l);
            int lead = 0;
            while (lead < l.length() && (l.charAt(lead) == ' ' || l.charAt(lead) == '\t')) lead++;
            String t = l.trim();
            while (t.startsWith(">")) t = t.substring(1).trim();   // a quote keeps its text
            // Only the mark line is dropped; the quoted text under it stays.
            if (NOTE_MARK.matcher(t).matches()) continue;
            if (t.isEmpty()) {
                // At most one blank line between blocks. Because blank starts as true, blank lines
                // at the top are dropped as well.
                if (!blank) { r.text.append('\n'); blank = true; }   // collapse blank line runs
                continue;
            }
            boolean head = false;
            Matcher hm = HEAD.matcher(t);
            // Headings are tested before bullets, so "# - item" is a bold heading.
            if (t.startsWith("#") && hm.matches()) { head = true; t = hm.group(1); }
            String bullet = "";
            Matcher bm = BULLET.matcher(t);
            if (!head && bm.matches()) {
                // Nested levels are indented and get a hollow bullet.
                int level = Math.min(lead / 2, 3);
                StringBuilder indent = new StringBuilder();
                for (int i = 0; i < level; i++) indent.append("    ");
                bullet = indent + (level == 0 ? "• " : "◦ ");
                t = bm.group(1);
            }
            r.text.append(bullet);
            int mark = r.text.length();
            inline(r, t);
            // The bold covers the heading text only.
            if (head) r.spans.add(new int[]{mark, r.text.length(), BOLD});
            r.text.append('\n');
            blank = false;
        }
        // Trailing newlines are removed, then the spans are clamped so none reaches past the
        // shortened text.
        while (r.text.length() > 0 && r.text.charAt(r.text.length() - 1) == '\n')
            r.text.setLength(r.text.length() - 1);
        for (int[] s : r.spans) { s[0] = Math.min(s[0], r.text.length()); s[1] = Math.min(s[1], r.text.length()); }
        return r;
    }

    private static void inline(Rich r, String s) {
        int bold = -1;
        for (int i = 0; i < s.length();) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()
                && "\\`*_[]()#+-.!>|~".indexOf(s.charAt(i + 1)) >= 0) {
                // The escaped character is copied as is, so "\*" never opens bold.
                r.text.append(s.charAt(i + 1)); i += 2; continue;
            }
            if (c == '*' && s.startsWith("**", i)) {
                if (bold >= 0) { r.spans.add(new int[]{bold, r.text.length(), BOLD}); bold = -1; i += 2; continue; }
                // Bold opens only when a closing "**" follows with text in between; otherwise the
                // stars are copied, so "****" stays literal.
                if (s.indexOf("**", i + 2) > i + 2) { bold = r.text.length(); i += 2; continue; }
            }
            if (c == '`') {
                int e = s.indexOf('`', i + 1);
                // The span covers e - i - 1 characters, the text between the backticks. "``" is
                // copied literally.
                if (e > i + 1) { r.spans.add(new int[]{r.text.length(), r.text.length() + e - i - 1, CODE});
                    r.text.append(s, i + 1, e); i = e + 1; continue; }
            }
            if (c == '[' || (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '[')) {
                int o = c == '!' ? i + 1 : i;
                int mid = s.indexOf("](", o);
                int end = mid > o ? s.indexOf(')', mid + 2) : -1;
                // Link and image text is rendered recursively with its own bold state, and the
                // target is dropped: "![logo](x.png)" shows "logo".
                if (mid > o && end > mid) { inline(r, s.substring(o + 1, mid)); i = end + 1; continue; }
            }
            r.text.append(c); i++;
        }
        // Reached when a link swallowed the closing "**"; the bold then runs to the end of the
        // line.
        if (bold >= 0) r.spans.add(new int[]{bold, r.text.length(), BOLD});
    }

    static CharSequence spanned(Rich r) {
        SpannableStringBuilder b = new SpannableStringBuilder(r.text);
        for (int[] s : r.spans) {
            // Empty and out-of-range spans are skipped.
            if (s[1] <= s[0] || s[1] > b.length()) continue;
            b.setSpan(s[2] == CODE ? new TypefaceSpan("monospace") : new StyleSpan(Typeface.BOLD),
                s[0], s[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }
}
