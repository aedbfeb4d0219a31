/*
 * Drives VkDrivers through DmActivity's settings dialogs and its start, and checks what lands in
 * filesDir/drivers/NAME. The driver zips are built in memory, and the https answers are files
 * written under Game.web. Packages arrive through the system file picker, through the catalog
 * manifest at start with its sha256 checks, and through release assets listed for a repository; a
 * delete needs a confirm dialog. The driver-trying file holds the chosen driver and a start count,
 * and tests read it to follow the fallback to the system driver. packageChecks builds small ELF
 * files to exercise problem's library checks.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Vulkan driver packages: the manager, the catalog, the releases and the start's choice. */
@RunWith(RobolectricTestRunner.class)
public class DriversTest {
    /**
     * The host and path prefix under which Game.web stores the catalog's manifest.json and
     * sources.json.
     */
    static final String CATALOG = "port.example/doom-port/main/drivers/";

    /** A package zip: meta.json with the given name, and the given files. */
    static byte[] zip(String metaName, String... files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // A null name leaves meta.json out of the zip.
            if (metaName != null) {
                z.putNextEntry(new ZipEntry("pkg/meta.json"));
                z.write(("{\"name\":\"" + metaName + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            for (String f : files) {
                // Every entry sits under pkg/. The picker test shows an install keeps only the
                // names below that folder: pkg/libvulkan_radv.so in radv-test.zip lands at
                // drivers/radv-test/libvulkan_radv.so.
                z.putNextEntry(new ZipEntry("pkg/" + f));
                // Each file's body is three bytes; the installs checked here look only at the
                // names.
                z.write(new byte[] { 1, 2, 3 });
            }
        }
        return b.toByteArray();
    }

    static File installed(String name) {
        return new File(Game.context().getFilesDir(), "drivers/" + name);
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Opens settings, clicks "Manage drivers" and idles the main looper so the manager dialog is
     * the latest one.
     */
    static AlertDialog manager(DmActivity a) {
        AlertDialog settings = SettingsTest.openSettings(a);
        SettingsTest.control(settings, Button.class, "Manage drivers", 0).performClick();
        ShadowLooper.idleMainLooper();
        return latest();
    }

    static ActivityController<DmActivity> game() {
        return SettingsTest.game();
    }

    /** "Install from file (zip)…", with the system picker answering with the given zip. */
    static void pick(DmActivity a, String name, byte[] zip) throws IOException {
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), zip);
        // The button starts the picker for a result. receiveResult answers it with a file Uri to
        // the zip, as a user's pick would.
        SettingsTest.control(manager(a), Button.class, "Install from file", 0).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void aZipInstallsThroughThePicker() throws Exception {
        DmActivity a = game().get();
        pick(a, "radv-test.zip", zip("Radv Test", "libvulkan_radv.so"));
        // The install finishes after the result is handled, so the test polls for the library
        // file.
        Game.waitFor(() -> new File(installed("radv-test"), "libvulkan_radv.so").exists());
        assertTrue(new File(installed("radv-test"), "meta.json").exists());
        // Closes the dialog left after the install before settings are opened again.
        latest().dismiss();
        AlertDialog settings = SettingsTest.openSettings(a);
        // The package's switch in settings is labelled with its meta.json name, "Radv Test", not
        // the folder name.
        assertTrue(SettingsTest.control(settings, CompoundButton.class, "Radv Test", 0).isEnabled());
    }

    @Test
    public void aZipWithoutALibraryIsRefused() throws Exception {
        DmActivity a = game().get();
        pick(a, "empty.zip", zip("Empty", "readme.txt"));
        // Waits until the result dialog is showing and says "Not installed"; the reason text is
        // checked next.
        Game.waitFor(() -> latest().isShowing() && String.valueOf(shadowOf(latest()).getMessage()).contains("Not installed"));
        assertTrue(String.valueOf(shadowOf(latest()).getMessage()).contains("no driver library"));
        assertFalse(installed("empty").exists());
    }

    @Test
    public void theCatalogIsDownloadedAndCheckedAtTheStart() throws Exception {
        // Game.storage also serves the web folder, so the files written next answer the app's
        // https requests.
        Game.storage();
        byte[] good = zip("Catalog", "libvulkan_radv.so"), bad = zip("Bad", "libvulkan_radv.so");
        Game.web("port.example/zips/radv-cat.zip", good);
        Game.web("port.example/zips/radv-bad.zip", bad);
        // Both entries carry the good zip's sha256. radv-bad's body differs from it, so radv-bad
        // must fail the check and stay uninstalled.
        Game.web(CATALOG + "manifest.json", ("{\"packages\":["
                + "{\"name\":\"radv-cat\",\"url\":\"https://port.example/zips/radv-cat.zip\",\"sha256\":\"" + VkDrivers.sha256(good) + "\"},"
                + "{\"name\":\"radv-bad\",\"url\":\"https://port.example/zips/radv-bad.zip\",\"sha256\":\"" + VkDrivers.sha256(good) + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        Game.makeData();
        Game.start();
        Game.waitFor(() -> new File(installed("radv-cat"), "libvulkan_radv.so").exists());
        // Leaves time for the second package to be written, if the check let it through, before
        // the test asserts it is absent.
        Thread.sleep(300);
        assertTrue(new File(installed("radv-cat"), "libvulkan_radv.so").exists());
        assertFalse(installed("radv-bad").exists());
    }

    /** sources.json with one repository whose newest release holds the given asset. */
    static void release(String asset, byte[] body, String digest) throws IOException {
        Game.web(CATALOG + "sources.json",
                "{\"sources\":[{\"repo\":\"someone/drivers\",\"title\":\"Test drivers\",\"family\":\"any\"}]}"
                        .getBytes(StandardCharsets.UTF_8));
        String url = "https://github.com/someone/drivers/releases/download/v1/" + asset;
        Game.web("api.github.com/repos/someone/drivers/releases", ("[{\"tag_name\":\"v1\",\"draft\":false,"
                + "\"prerelease\":false,\"published_at\":\"2026-12-01T10:00:00Z\",\"assets\":[{\"name\":\"" + asset
                + "\",\"browser_download_url\":\"" + url + "\",\"size\":" + body.length + ",\"digest\":\"sha256:"
                + digest + "\"}]}]").getBytes(StandardCharsets.UTF_8));
        // The asset body is stored at the download path the release lists, as host and path
        // without the scheme.
        Game.web("github.com/someone/drivers/releases/download/v1/" + asset, body);
    }

    static void downloadFromManager(DmActivity a, String asset) throws Exception {
        SettingsTest.control(manager(a), Button.class, "Download", 0).performClick();
        AlertDialog list = latest();
        // The release list is filled in after the dialog opens, so the test waits for a button
        // whose text starts with the asset name.
        Game.waitFor(() -> !Game.find(list.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().startsWith(asset)).findAny().isEmpty());
        SettingsTest.control(list, Button.class, asset, 0).performClick();
        ShadowLooper.idleMainLooper();
        // Confirms the download in the dialog the asset button opened.
        SettingsTest.press(latest(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aReleaseAssetInstallsFromTheManager() throws Exception {
        DmActivity a = game().get();
        byte[] body = zip("Release", "libvulkan_radv.so");
        release("radv-rel.zip", body, VkDrivers.sha256(body));
        downloadFromManager(a, "radv-rel.zip");
        Game.waitFor(() -> new File(installed("radv-rel"), "libvulkan_radv.so").exists());
        assertTrue(new File(installed("radv-rel"), "libvulkan_radv.so").exists());
    }

    @Test
    public void aChecksumThatDoesNotMatchInstallsNothing() throws Exception {
        DmActivity a = game().get();
        byte[] body = zip("Release", "libvulkan_radv.so");
        // The listed digest is the hash of a one-byte array, so it differs from the body's hash.
        release("radv-sum.zip", body, VkDrivers.sha256(new byte[1]));
        downloadFromManager(a, "radv-sum.zip");
        Game.waitFor(() -> String.valueOf(shadowOf(latest()).getMessage()).contains("Not installed"));
        String m = String.valueOf(shadowOf(latest()).getMessage());
        // The refusal must name the body's own hash and must not claim a match.
        assertTrue(m, m.contains("the checksum does not match") && m.contains(VkDrivers.sha256(body)) && !m.contains("matches GitHub"));
        assertFalse(installed("radv-sum").exists());
    }

    /**
     * Writes one-byte files into a package folder, creating its folders, so a package exists
     * without going through an install.
     */
    static void put(String name, String... files) throws IOException {
        for (String f : files) {
            File x = new File(installed(name), f);
            x.getParentFile().mkdirs();
            Files.write(x.toPath(), new byte[] { 1 });
        }
    }

    @Test
    public void deleteRemovesThePackage() throws Exception {
        DmActivity a = game().get();
        put("radv-del", "libvulkan_radv.so");
        SettingsTest.control(manager(a), Button.class, "Delete radv-del", 0).performClick();
        ShadowLooper.idleMainLooper();
        // The delete only happens after its confirm dialog is accepted.
        SettingsTest.press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(installed("radv-del").exists());
    }

    /**
     * Returns the driver-trying file's text, or an empty string when the file is absent.
     */
    static String guard() throws IOException {
        File g = new File(Game.context().getFilesDir(), "driver-trying");
        return g.exists() ? new String(Files.readAllBytes(g.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void theChosenDriverIsWhatTheEngineIsTold() throws Exception {
        put("radv-pick", "libvulkan_radv.so");
        SettingsTest.prefs("doom_graphics").edit().putString("driver", "radv-pick").apply();
        SettingsTest.game();
        // After one start the file names radv-pick, with count 1 on the next line.
        assertEquals("radv-pick\n1\n", guard());
        Thread.sleep(100);   // frames are presented
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The engine's status line names radv-pick twice, separated by a tab.
        assertTrue(Game.bootLog(), Game.bootLog().contains("nativeDriverStatus radv-pick\tradv-pick\t"));
        assertEquals("", guard());   // cleared by the first frames
    }

    @Test
    public void twoStartsWithoutAFrameFallBackToTheSystemDriver() throws Exception {
        put("radv-pick", "libvulkan_radv.so");
        SettingsTest.prefs("doom_graphics").edit().putString("driver", "radv-pick").apply();
        // A start that is destroyed before any frame is presented leaves the file in place, and
        // the next start raises its count from 1 to 2.
        SettingsTest.game().pause().stop().destroy();
        assertEquals("radv-pick\n1\n", guard());
        Game.start().pause().stop().destroy();
        assertEquals("radv-pick\n2\n", guard());
        Game.start();
        // The third start finds count 2, removes the file and empties the driver preference.
        assertEquals("", guard());
        assertEquals("", SettingsTest.prefs("doom_graphics").getString("driver", null));
    }

    /** A shared library that needs the given libraries: ELF64, one PT_LOAD and a PT_DYNAMIC. */
    static byte[] elf(String... needed) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(1024).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The ELF identification bytes: magic, class 2 for 64-bit, data 1 for little-endian,
        // version 1.
        b.put(new byte[] { 0x7f, 'E', 'L', 'F', 2, 1, 1 });
        // e_phoff 64 places the program headers right after the 64-byte file header, with two
        // entries of 56 bytes each.
        b.putLong(32, 64).putShort(54, (short) 56).putShort(56, (short) 2);
        b.putInt(64, 1).putLong(72, 0).putLong(80, 0).putLong(96, 1024);        // PT_LOAD: all of it at 0
        b.putInt(120, 2).putLong(128, 256).putLong(152, 16 * (needed.length + 3)); // PT_DYNAMIC at 256
        // Dynamic entries are 16 bytes each, starting at 256. The string table is at 600, and
        // names are written from offset 1 into it.
        int at = 256, str = 600, off = 1;
        for (String n : needed) {
            // Each DT_NEEDED entry, tag 1, holds its name's offset in the string table. The
            // zero-filled buffer ends every name with a NUL, which the + 1 skips.
            b.putLong(at, 1).putLong(at + 8, off);
            at += 16;
            b.position(str + off);
            b.put(n.getBytes(StandardCharsets.US_ASCII));
            off += n.length() + 1;
        }
        // DT_STRTAB (5) points at 600, and DT_STRSZ (10) gives the used size. The zero bytes after
        // them read as DT_NULL, which is why PT_DYNAMIC's size is 16 × (n + 3), or 80 for two
        // names. PT_LOAD maps offset 0 at address 0, so the address 600 is also the file offset.
        b.putLong(at, 5).putLong(at + 8, str).putLong(at + 16, 10).putLong(at + 24, off);
        return b.array();
    }

    @Test
    public void packageChecks() throws Exception {
        // problem returns null for a usable package and otherwise a reason string.
        VkDrivers d = new VkDrivers((GearHost) SettingsTest.game().get());
        put("radv-glibc", "libvulkan_radv.so", "meta.json");
        Files.write(new File(installed("radv-glibc"), "meta.json").toPath(),
                "{\"abi\":\"linux-glibc\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("glibc-build", d.problem("radv-glibc"));
        put("radv-libc", "libvulkan_radv.so");
        // A library that needs libc.so.6 is reported as a glibc build, just as a meta.json abi of
        // linux-glibc is.
        Files.write(new File(installed("radv-libc"), "libvulkan_radv.so").toPath(), elf("libm.so", "libc.so.6"));
        assertEquals("glibc-build", d.problem("radv-libc"));
        put("radv-needs", "libvulkan_radv.so");
        Files.write(new File(installed("radv-needs"), "libvulkan_radv.so").toPath(), elf("libvulkan.so", "libdrm.so.2"));
        // libvulkan.so passes, while libdrm.so.2 is reported missing. After put adds it to the
        // package, problem returns null.
        assertEquals("missing-lib libdrm.so.2", d.problem("radv-needs"));
        put("radv-needs", "libdrm.so.2");
        assertEquals(null, d.problem("radv-needs"));
    }
}
